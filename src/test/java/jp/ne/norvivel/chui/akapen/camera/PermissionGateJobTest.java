/*
 * Robolectric tests of the camera permission gate that guarded screens pass through, run with
 * external storage reported as mounted and the app state reset before each test. The first test
 * goes from the launcher screen, which asks for nothing, into HomeActivity. HomeActivity asks for
 * the camera, opens the system permission screen and starts no service until the answer comes;
 * granting leads to the login screen after one version check against the stub server. The second
 * test denies the request and checks the dialog whose button asks again. tearDown puts back the
 * default uncaught exception handler saved in setUp, so a handler replaced during a test does not
 * reach later tests.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import app.ui.BaseGuardActivity;
import jp.co.norvivel.fourskills.camera.R;
import stubserver.StubServer;

/** J26: the permission gate of BaseGuardActivity on a host where the camera is not yet allowed. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGateJobTest {

    /**
     * The permissions array compared with each recorded request and passed back in the simulated
     * results.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private Thread.UncaughtExceptionHandler handler;
    private Application app;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Clears what earlier tests left in the shared app state, so each test starts from the
        // same point.
        LaunchJobTest.resetAppState();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void firstGuardedScreenAsksForTheCameraAndGoesOnOnceAllowed() throws Exception {
        // The stub server answers the flow's network calls; the finally block stops it even when
        // an assertion fails.
        StubServer server = StubServer.start();
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() runs create, start and resume, so a permission request made on opening would
            // already be recorded here.
            A015AppSelectActivity select = Robolectric.buildActivity(A015AppSelectActivity.class, launcher).setup().get();
            // the launcher is outside the gate
            assertNull(Shadows.shadowOf(select).getLastRequestedPermission());
            ActivityController<HomeActivity> controller =
                    Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(select).getNextStartedActivity()).setup();
            HomeActivity home = controller.get();

            ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
            assertArrayEquals(CAMERA, request.requestedPermissions);
            // Request code 0 is the code handed back in the results below, so the activity matches
            // them to its own request.
            assertEquals(0, request.requestCode);
            // the system's permission screen is opened, and nothing is checked before the answer
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Shadows.shadowOf(home).getNextStartedActivity().getAction());
            // No service has been started yet: nothing is checked before the user answers.
            assertNull(Shadows.shadowOf(app).peekNextStartedService());

            // the user allows it in the system's dialog, which pauses the screen and hands back the result
            controller.pause();
            // Granted in the shadow application first, so any later permission check agrees with
            // the result passed to the callback.
            Shadows.shadowOf(app).grantPermissions(CAMERA);
            home.onRequestPermissionsResult(0, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
            // Resuming after the result follows the real order, in which the system dialog had
            // paused the screen.
            controller.resume();
            // The next screen is not started at once, so the looper runs until HomeActivity has
            // started something.
            TestHost.idleUntil(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);

            assertEquals(A01LoginActivity.class.getName(),
                    Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // Exactly one version check reaches the stub after the grant.
            assertEquals(1, server.requests("/akapen/fourskills/camera/android/AppVersion.json").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void denialShowsTheDialogWhoseRetryAsksAgain() {
        // Built without a stub server, so only the permission request and the denial dialog are
        // exercised.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest first = Shadows.shadowOf(home).getLastRequestedPermission();

        // A denied result carrying the same request code 0 as the first request.
        home.onRequestPermissionsResult(0, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = LaunchJobTest.alert();
        assertEquals(app.getString(R.string.four_skills_dialog_permission_message), LaunchJobTest.message(dialog));
        assertEquals(app.getString(R.string.dialog_permission_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(BaseGuardActivity.permissionDenied);
        LaunchJobTest.click(dialog);
        ShadowActivity.PermissionsRequest again = Shadows.shadowOf(home).getLastRequestedPermission();
        // A new PermissionsRequest object shows that the click made a second request and that the
        // first one was not simply read again.
        assertNotSame(first, again);
        assertArrayEquals(CAMERA, again.requestedPermissions);
    }
}
