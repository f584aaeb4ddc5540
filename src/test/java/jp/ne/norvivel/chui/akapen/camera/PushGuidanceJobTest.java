/*
 * Robolectric tests of the notification guidance screen A014 against the stub server. setUp
 * creates a fresh app and a logged-in user, stores the push token that is sent with each answer,
 * enables notifications and runs the version check. Each answer posts a JSON data field to the
 * notification control path and leads on to the tutorial. lastControl reads the newest posted
 * body, and OnboardingFixtures.storedUser reads the stored flags. Other tests cover notifications
 * turned off, where yes first opens the app settings, and expired or refused sessions, where one
 * refresh is tried before the request is sent again.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import app.error.ErrorHandler;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;
import stubserver.StubServer;

/** J4: the push guidance sends yes / no to the stub's notification control and goes on to the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class PushGuidanceJobTest extends WithStubServer {

    /**
     * Path of the stub's notification control service, the key under which its requests are looked
     * up.
     */
    private static final String CONTROL = "/camerabackend/registNotificationControlService/";

    private Application app;
    private UserRecord user;

    @Before
    public void setUp() throws Exception {
        app = OnboardingFixtures.freshApp("0");
        user = OnboardingFixtures.login("12345678", "pass1234", "はなこ", "2");
        // the token the push service stores
        app.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE).edit().putString("fcm_token_key", "fcm-token-1").commit();
        // Enabled, so yes can register at once; one test turns it off before starting the screen.
        notificationsEnabled(true);
        OnboardingFixtures.checkVersion();
    }

    @Test
    public void yesAndNoBothReachTheStubAndGoOnToTheTutorial() throws Exception {
        // Both answers are run in one test on new A014 instances; lastControl takes the newest
        // request, so each pass reads its own body.
        for (boolean yes : new boolean[] {true, false}) {
            A014NotifyGuidanceActivity activity = start();
            activity.findViewById(yes ? R.id.push_yes : R.id.push_no).performClick();

            assertEquals(A012TutorialActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
            JSONObject sent = lastControl();
            assertEquals("12345678", sent.getString("user_name"));
            assertEquals("fcm-token-1", sent.getString("token_id"));
            // The control code is always "01"; only the value follows the answer.
            assertEquals("01", sent.getString("notify_control_code"));
            assertEquals(yes ? "1" : "0", sent.getString("notify_control_value"));
            UserRecord stored = OnboardingFixtures.storedUser(user.id);
            assertEquals(yes ? "1" : "0", stored.returnNotifyFlg);
            // The shown flag is "1" after either answer, while the notify flag follows the answer.
            assertEquals("1", stored.returnNotifyGuidanceShownFlg);
        }
    }

    @Test
    public void yesWithNotificationsOffOpensTheAppSettingsAndRegistersOnReturn() throws Exception {
        // Turned off before the screen starts, so yes cannot register at once.
        notificationsEnabled(false);
        A014NotifyGuidanceActivity activity = start();
        activity.findViewById(R.id.push_yes).performClick();

        Intent settings = OnboardingFixtures.nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Nothing is sent before the user comes back from the settings.
        assertTrue(server.requests(CONTROL).isEmpty());

        // the user allows notifications in the settings and comes back
        notificationsEnabled(true);
        // The settings screen comes back with RESULT_CANCELED; with notifications now on, the
        // screen sends yes and goes on.
        Shadows.shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(A012TutorialActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        assertEquals("1", lastControl().getString("notify_control_value"));
    }

    @Test
    public void anExpiredSessionIsRefreshedAndTheAnswerSentAgain() throws Exception {
        // The stub rejects the current session key, so the first control request fails.
        server.expireSessions();
        A014NotifyGuidanceActivity activity = start();
        activity.findViewById(R.id.push_no).performClick();

        assertEquals(A012TutorialActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        List<StubServer.Request> sent = server.requests(CONTROL);
        // Sent twice: once with the expired key and once after the single refresh.
        assertEquals(2, sent.size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        UserRecord stored = OnboardingFixtures.storedUser(user.id);
        assertNotEquals(user.sessionKey, stored.sessionKey);
        // The retry carries the new key in its header, and the same key is stored in the user row
        // and in AppDataHelper.
        assertEquals(stored.sessionKey, sent.get(1).header);
        assertEquals(stored.sessionKey, AppDataHelper.getUserString("session_Key"));
        assertEquals("1", stored.returnNotifyGuidanceShownFlg);
    }

    @Test
    public void aRefusedRefreshKeepsTheGuidanceOpen() throws Exception {
        server.expireSessions();
        // The refresh itself is refused as well.
        server.refuseRefresh();
        A014NotifyGuidanceActivity activity = start();
        activity.findViewById(R.id.push_yes).performClick();

        TestHost.idleUntil(() -> server.requests("/camerabackend/updateSessionService/").size() == 1);
        // No event marks the end, so the looper runs for one more second of wall time to let a
        // late step show before asserting that nothing moved on.
        long settle = System.currentTimeMillis() + 1000;
        TestHost.idleUntil(() -> System.currentTimeMillis() > settle);
        assertFalse(activity.isFinishing());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // Flag still "0": the answer was never recorded.
        assertEquals("0", OnboardingFixtures.storedUser(user.id).returnNotifyGuidanceShownFlg);
    }

    @Test
    public void aSessionStillRefusedAfterTheRefreshIsSentOnceMoreThenShowsTheError() {
        // Sessions are refused even after the refresh.
        server.refuseSessions();
        A014NotifyGuidanceActivity activity = start();
        activity.findViewById(R.id.push_no).performClick();

        OnboardingFixtures.dialogWith(ErrorHandler.getErrorMessage("ERR0001"));
        // Two control requests and one refresh: the retry happens once, then the error is shown.
        assertEquals(2, server.requests(CONTROL).size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        assertFalse(activity.isFinishing());
    }

    private A014NotifyGuidanceActivity start() {
        return Robolectric.buildActivity(A014NotifyGuidanceActivity.class,
                new Intent(app, A014NotifyGuidanceActivity.class)).setup().get();
    }

    private void notificationsEnabled(boolean enabled) {
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(enabled);
    }

    private JSONObject lastControl() throws Exception {
        List<StubServer.Request> sent = server.requests(CONTROL);
        // The body is the JSON text in the form field "data" of the newest request.
        return new JSONObject(sent.get(sent.size() - 1).fields.get("data"));
    }
}
