package jp.ne.norvivel.chui.akapen.camera;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/** A job test against the stub server: each test gets a new one, and leaves it as OnboardingFixtures.leave does. */
public abstract class WithStubServer {

    StubServer server;

    @Before
    public void startStubServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void leaveStubServer() {
        OnboardingFixtures.leave(server);
    }
}
