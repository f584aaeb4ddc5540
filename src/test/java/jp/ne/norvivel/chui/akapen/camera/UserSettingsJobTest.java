/*
 * Covers the user settings screen A08 in mode "0" with two users logged in; the last login,
 * hanako, is the one the screen shows. setUp also stores the push token in preferences. The tests
 * check three things: a duplicate nickname is refused while a new nickname and course are saved,
 * the return-notify toggle works with the A014 guidance and the system's app settings, and delete
 * unregisters the device at the stub. The delete tests also check what happens when the session is
 * expired, refresh is refused, or the session is still refused after a refresh. Outcomes are read
 * from started intents, dialogs, stub requests, the user DAO and preferences.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

import app.error.ErrorHandler;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import jp.co.norvivel.fourskills.camera.R;
import stubserver.StubServer;

/** J7: the user settings (mode "0"): nickname and course saved, the notify toggle, delete with the device unregistered. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsJobTest extends WithStubServer {

    /**
     * Path of the device-unregister endpoint; the number of requests to it shows how many delete
     * attempts reached the server.
     */
    private static final String UNREGISTER = "/camerabackend/deleteDeviceService/";

    private Application app;
    private UserRecord taro;
    private UserRecord hanako;

    @Before
    public void setUp() throws Exception {
        app = OnboardingFixtures.freshApp("0");
        taro = OnboardingFixtures.login("87654321", "pass5678", "たろう", "0");
        // Logged in last, so it is the user the settings screen opens on, as the nickname check
        // below shows.
        hanako = OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        OnboardingFixtures.checkVersion();
        // the token the push service stores
        app.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE).edit().putString("fcm_token_key", "fcm-token-1").commit();
    }

    @Test
    public void theNicknameAndCourseAreSavedButAnotherUsersNicknameIsRefused() {
        A08UserSettingsActivity activity = start();
        EditText nickname = activity.findViewById(R.id.txt_nickname);
        assertEquals("はなこ", nickname.getText().toString());
        // With course "0" the chuzemi check starts out checked.
        assertTrue(activity.chuzemiCheck.isChecked());

        // Another stored user's nickname: saving shows the overlap dialog, the screen stays open
        // and the stored nickname is unchanged.
        nickname.setText("たろう");
        activity.findViewById(R.id.button_save).performClick();
        OnboardingFixtures.dialogWith(OnboardingFixtures.string(R.string.d01_a08_nickname_overlap_message));
        assertFalse(activity.isFinishing());
        assertEquals("はなこ", OnboardingFixtures.storedUser(hanako.id).nickName);

        nickname.setText("はなちゃん");
        // Choosing chumoshi clears chuzemi, so the course checks act as a single choice; the saved
        // appCd becomes "3".
        activity.findViewById(R.id.check_chumoshi).performClick();
        assertTrue(activity.chumoshiCheck.isChecked());
        assertFalse(activity.chuzemiCheck.isChecked());
        activity.findViewById(R.id.button_save).performClick();
        assertEquals(A06UserScreenActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        assertTrue(activity.isFinishing());
        UserRecord stored = OnboardingFixtures.storedUser(hanako.id);
        assertEquals("はなちゃん", stored.nickName);
        assertEquals("3", stored.appCd);
    }

    @Test
    public void courseTwoSendsTheNotifyToggleOrOpensTheGuidanceNotYetShown() throws Exception {
        // Notifications are enabled first, so the guidance path is tested without the app-settings
        // detour.
        notificationsEnabled(true);
        // course "2" before the guidance was shown: saving opens it, and its OK goes on to the user list
        A08UserSettingsActivity activity = start();
        // Selecting shozemi gives course "2"; the notify panel stays hidden while the guidance has
        // not been shown yet.
        activity.findViewById(R.id.check_shozemi).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.return_notify_settings_panel).getVisibility());
        activity.findViewById(R.id.button_save).performClick();
        Intent guidance = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(A014NotifyGuidanceActivity.class.getName(), OnboardingFixtures.target(guidance));
        // Delivering RESULT_OK to the activity lets the save finish and go on to the user list.
        assertTrue(guidance.getBooleanExtra("extra_not_goto_next_view_flg", false));
        Shadows.shadowOf(activity).receiveResult(guidance, Activity.RESULT_OK, null);
        assertEquals(A06UserScreenActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));

        // the guidance has been shown (A014 stores it): the toggle is offered and its value sent on save
        UserDao dao = new UserDao(app);
        dao.open();
        // Marks the guidance as shown directly in the DAO, so the next screen offers the toggle.
        dao.setReturnNotifyGuidanceShown(hanako.id, true);
        dao.close();
        A08UserSettingsActivity again = start();
        assertEquals(View.VISIBLE, again.findViewById(R.id.return_notify_settings_panel).getVisibility());
        assertFalse(again.notifyToggle.isChecked());
        // turned on while notifications are off: the app settings open, and a return with them still off
        // turns the toggle off again
        notificationsEnabled(false);
        again.notifyToggle.performClick();
        Intent settings = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        Shadows.shadowOf(again).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(again.notifyToggle.isChecked());
        notificationsEnabled(true);
        // With notifications on, the toggle turns on without starting any activity.
        again.notifyToggle.performClick();
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
        again.findViewById(R.id.button_save).performClick();
        assertEquals(A06UserScreenActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(again)));
        List<StubServer.Request> sent = server.requests("/camerabackend/registNotificationControlService/");
        // The save sends exactly one notify-control request. Its data field is JSON carrying the
        // member code and the value "1", and the same flag is stored on the user.
        assertEquals(1, sent.size());
        JSONObject data = new JSONObject(sent.get(0).fields.get("data"));
        assertEquals("12345678", data.getString("user_name"));
        assertEquals("1", data.getString("notify_control_value"));
        assertEquals("1", OnboardingFixtures.storedUser(hanako.id).returnNotifyFlg);
    }

    @Test
    public void deleteUnregistersTheDeviceAndRemovesTheUserThenTheLastOneLeadsToLogin() throws Exception {
        // both users agreed to the terms (A013 stores it), and the camera left images
        app.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE).edit()
                .putString("currentVersions", "{\"12345678\":\"1.0\",\"87654321\":\"1.0\"}").commit();
        // An image folder under the external directory with one file; the assertion further down
        // expects the whole folder to be removed by the delete.
        File images = new File(FileUtil.getExternalDir(app), "ImageResultGJO");
        images.mkdirs();
        new File(images, "sheet.png").createNewFile();

        A08UserSettingsActivity activity = start();
        delete(activity);
        assertEquals(A06UserScreenActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        List<StubServer.Request> sent = server.requests(UNREGISTER);
        assertEquals(1, sent.size());
        JSONObject data = new JSONObject(sent.get(0).fields.get("data"));
        // The unregister request names the tag and the member code, and carries the deleted user's
        // session key as its header.
        assertEquals("UNREGISTER_DEVICE", data.getString("TAG"));
        assertEquals("12345678", data.getString("user_name"));
        assertEquals(hanako.sessionKey, sent.get(0).header);
        // The user row is gone, and only that member's terms agreement is removed; the other
        // member's stays.
        assertNull(OnboardingFixtures.storedUser(hanako.id));
        JSONObject agreed = new JSONObject(app.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE)
                .getString("currentVersions", "{}"));
        assertFalse(agreed.has("12345678"));
        assertTrue(agreed.has("87654321"));
        assertNull(AppDataHelper.getUserString("mem_Code"));
        assertFalse(images.exists());

        // the user list makes たろう current; deleting the last user leads to the login
        AppDataHelper.saveUserInfo(taro, app);
        A08UserSettingsActivity last = start();
        delete(last);
        // Deleting the last remaining user opens the login instead of the list; the second
        // unregister request is taro's.
        assertEquals(A01LoginActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(last)));
        assertEquals("87654321", new JSONObject(server.requests(UNREGISTER).get(1).fields.get("data")).getString("user_name"));
        assertNull(OnboardingFixtures.storedUser(taro.id));
    }

    @Test
    public void deleteWithARefusedSessionRefreshSendsTheUserToLogin() {
        // The session is expired and the refresh is refused, so the delete ends at the login with
        // RELOGIN "1" after one refresh request, and the user's data is cleared.
        server.expireSessions();
        server.refuseRefresh();
        A08UserSettingsActivity activity = start();
        delete(activity);
        Intent login = OnboardingFixtures.nextStarted(activity);
        assertEquals(A01LoginActivity.class.getName(), OnboardingFixtures.target(login));
        assertEquals("1", login.getStringExtra("RELOGIN"));
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        // the login screen is reached with the user's data cleared
        assertNull(OnboardingFixtures.storedUser(hanako.id));
        assertNull(AppDataHelper.getUserString("mem_Code"));
    }

    @Test
    public void deleteWithASessionStillRefusedAfterTheRefreshShowsErr0015AndKeepsTheUser() {
        // Every session is refused: the unregister is sent, refreshed once and sent again, then
        // ERR0015 is shown and the user row is kept.
        server.refuseSessions();
        A08UserSettingsActivity activity = start();
        delete(activity);
        OnboardingFixtures.dialogWith(ErrorHandler.getErrorMessage("ERR0015"));
        assertEquals(2, server.requests(UNREGISTER).size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        assertNotNull(OnboardingFixtures.storedUser(hanako.id));
    }

    /**
     * Opens A08 for whichever user is current at the time of the call.
     */
    private A08UserSettingsActivity start() {
        return Robolectric.buildActivity(A08UserSettingsActivity.class, new Intent(app, A08UserSettingsActivity.class))
                .setup().get();
    }

    /** Delete, then the confirmation's delete button. */
    private static void delete(A08UserSettingsActivity activity) {
        // The confirmation's delete action is its NEGATIVE button, not the positive one.
        activity.findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = OnboardingFixtures.dialogWith(OnboardingFixtures.string(R.string.d06_a08_01_content));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Sets what the shadow NotificationManager reports as notifications enabled, which decides
     * whether turning the toggle on opens the app settings.
     */
    private void notificationsEnabled(boolean enabled) {
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(enabled);
    }
}
