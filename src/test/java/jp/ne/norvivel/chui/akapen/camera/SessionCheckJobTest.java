/*
 * Opens the terms screen A013KiyakuActivity with a stored user and lets the version and session
 * checks it starts on resume run against the stub server. Each test seeds the user with storeUser,
 * opens the screen, and then waits with TestHost.idleUntil until the checks leave a visible trace:
 * the check dates, a started activity or a dialog. The test then asserts the requests the stub
 * received and what the app stored, started or finished. setUp clears the static app state before
 * each test, and tearDown puts back the default uncaught-exception handler saved in setUp.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import stubserver.StubServer;

/**
 * J9: the background checks that a SessionActivity screen (here the terms screen, as the login opens it) starts
 * on resume: the version check and the session check, and what their answers do.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCheckJobTest extends WithStubServer {

    /**
     * Saved before the test runs so that tearDown can restore it, undoing any default handler
     * installed while the test ran.
     */
    private Thread.UncaughtExceptionHandler handler;
    private Application app;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Static state such as AppDataHelper.lastCheckDate outlives a test; clearing it first
        // stops the idleUntil conditions from being met by an earlier test's values.
        LaunchJobTest.resetAppState();
        app = TestHost.prepareHost();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** A user as the login leaves it (current user, its keys), with the password the server knows. */
    private UserRecord storeUser(String password, String appCd) {
        UserDao dao = new UserDao(app);
        dao.open();
        // Member code 12345678 is what storedUser looks up later; "old-session" and "old-auth" are
        // the keys the tests expect to see replaced, and "device" returns as device_cd in the
        // login request.
        UserRecord user = dao.insertUser("はなこ", password, "12345678", "", "old-session", "old-auth", "device",
                "2026/01/01 00:00:00", 1, appCd, "0", "0", "0");
        dao.close();
        // Makes this user the current one, so the checks read its keys and password from
        // AppDataHelper.
        AppDataHelper.saveUserInfo(user, app);
        return user;
    }

    /**
     * Returns null once the row is gone, which the refused-user test asserts; the finally block
     * closes the DAO even if the lookup throws.
     */
    private UserRecord storedUser() {
        UserDao dao = new UserDao(app);
        dao.open();
        try {
            return dao.findUserByMemberCode("12345678");
        } finally {
            dao.close();
        }
    }

    private A013KiyakuActivity openScreen() {
        // setup() drives create, start and resume, so the on-resume checks are already queued when
        // this returns.
        return Robolectric.buildActivity(A013KiyakuActivity.class, new Intent(app, A013KiyakuActivity.class)).setup().get();
    }

    @Test
    public void versionAndSessionChecksRunAndRenewTheKeys() throws Exception {
        storeUser("pass1234", "4");

        A013KiyakuActivity screen = openScreen();
        // Both dates must be set before the assertions, because the test treats each date as the
        // sign that one of the two checks has finished.
        TestHost.idleUntil(() -> AppDataHelper.lastCheckDate != null && AppDataHelper.lastSyncDate != null);

        assertEquals(1, server.requests("/akapen/fourskills/camera/android/AppVersion.json").size());
        // four-skills mode checks the user by member code and password
        JSONObject login = new JSONObject(server.requests("/camerabackend/loginService/").get(0).fields.get("data"));
        assertEquals("12345678", login.getString("user_name"));
        assertEquals("pass1234", login.getString("password"));
        assertEquals("device", login.getString("device_cd"));
        UserRecord user = storedUser();
        // The key was renewed, and the new value was written both to the user row and to the user
        // strings the app reads.
        assertNotEquals("old-session", user.sessionKey);
        assertEquals(user.sessionKey, AppDataHelper.getUserString("session_Key"));
        assertEquals(user.authKey, AppDataHelper.getUserString("auth_Key"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedUserIsDeletedAndSentToLoginWithRelogin() {
        // The stub accepts pass1234 in the other tests, so this password makes the login check
        // fail.
        storeUser("changed-password", "4");

        A013KiyakuActivity screen = openScreen();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still receives it.
        TestHost.idleUntil(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(A01LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("RELOGIN"));
        assertTrue(screen.isFinishing());
        // The refusal deletes the user row, and it sets no check date (setUp cleared the date).
        assertNull(storedUser());
        assertNull(AppDataHelper.lastCheckDate);
    }

    @Test
    public void akapenModeChecksTheSessionFirstAndRenewsAnExpiredOneByPassword() throws Exception {
        // The mode is set before the user is stored, so the checks run in akapen mode with app
        // code 0.
        AppDataHelper.setAppMode("0");
        storeUser("pass1234", "0");

        A013KiyakuActivity screen = openScreen();
        TestHost.idleUntil(() -> AppDataHelper.lastCheckDate != null);

        StubServer.Request check = server.requests("/camerabackend/checkSessionService/").get(0);
        // The session check sends the old key in its header; the single loginService call and the
        // changed key that follow show the key was replaced by a login with the stored password.
        assertEquals("old-session", check.header);
        assertEquals(1, server.requests("/camerabackend/loginService/").size());
        assertNotEquals("old-session", storedUser().sessionKey);
        assertEquals(storedUser().sessionKey, AppDataHelper.getUserString("session_Key"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void maintenanceFoundByTheScreensVersionCheckShowsTheMessageThenLeaves() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // 3600000 ms is one hour, so the maintenance window runs from an hour ago to an hour ahead
        // and contains the current time.
        server.appVersion.put("maintenance_term_from", format.format(new Date(System.currentTimeMillis() - 3600000)));
        server.appVersion.put("maintenance_term_to", format.format(new Date(System.currentTimeMillis() + 3600000)));
        storeUser("pass1234", "4");

        A013KiyakuActivity screen = openScreen();
        // (the terms screen's own download has no terms address before a version check: its retry dialog lies beneath)
        String maintenance = server.appVersion.get("maintenance_message");
        // The wait matches the stub's exact maintenance message, because another dialog can be
        // showing at the same time.
        TestHost.idleUntil(() -> LaunchJobTest.alert() != null && maintenance.equals(LaunchJobTest.message(LaunchJobTest.alert())));

        AlertDialog dialog = LaunchJobTest.alert();
        LaunchJobTest.click(dialog);
        // Home (to exit) and then the store (the shadow hands back the latest start first)
        assertEquals("market://details?id=" + screen.getPackageName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
        // The second call returns the earlier start, Home, which carries EXIT=true so the app
        // closes.
        Intent home = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("EXIT", false));
        assertTrue(screen.isFinishing());
    }
}
