/*
 * Covers the user list A06 in mode "0" with two users logged in at the stub server during setUp.
 * Each test reaches the list the way the tutorial's quick menu opens it, then inspects the
 * recorded server requests, stored user data and the intents started. A tap with a valid session
 * sends one session check carrying the tapped user's key and makes that user current. An expired
 * session is refreshed first and needs a second tap. Adding users stops at ten with a warning, and
 * the settings controls open the preference screen or the per-user settings.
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
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.UserSettingActivity;
import stubserver.StubServer;

/** J6: the user list (mode "0"): a tap checks the session at the stub and goes to the user's start screen. */
@RunWith(RobolectricTestRunner.class)
public class UserListJobTest extends WithStubServer {

    /**
     * Path of the session-check endpoint; its recorded requests are counted and their headers
     * compared with session keys.
     */
    private static final String CHECK = "/camerabackend/checkSessionService/";

    private Application app;
    /**
     * Holds the record as login returned it, so its sessionKey stays the old key when the stored
     * copy is refreshed.
     */
    private UserRecord taro;

    @Before
    public void setUp() throws Exception {
        app = OnboardingFixtures.freshApp("0");
        taro = OnboardingFixtures.login("87654321", "pass5678", "たろう", "0");
        // Two logins give the list exactly two rows, as the first test asserts.
        OnboardingFixtures.login("12345678", "pass1234", "はなこ", "2");
        OnboardingFixtures.checkVersion();
    }

    @Test
    public void theUsersAreListedAndATapWithAValidSessionGoesToTheStartScreen() {
        A06UserScreenActivity activity = start();
        ListView list = activity.findViewById(R.id.lvUser);
        assertEquals(2, list.getAdapter().getCount());

        tap(list, "たろう");
        Intent next = OnboardingFixtures.nextStarted(activity);
        // たろう has not agreed to the terms that AppVersion.json names
        assertEquals(A013KiyakuActivity.class.getName(), OnboardingFixtures.target(next));
        assertTrue(activity.isFinishing());
        // Exactly one check request, and its header is taro's key: the tap checks the tapped
        // user's session, whoever was current before.
        List<StubServer.Request> checks = server.requests(CHECK);
        assertEquals(1, checks.size());
        assertEquals(taro.sessionKey, checks.get(0).header);
        // After the tap the tapped user is the current one, since both its member code and its
        // session key were saved.
        assertEquals("87654321", AppDataHelper.getUserString("mem_Code"));
        assertEquals(taro.sessionKey, AppDataHelper.getUserString("session_Key"));
    }

    @Test
    public void aTapWithAnExpiredSessionRefreshesItAndTheNextTapGoesOn() {
        // Set before the list starts, so the stub answers the session check as expired.
        server.expireSessions();
        A06UserScreenActivity activity = start();
        ListView list = activity.findViewById(R.id.lvUser);

        tap(list, "たろう");
        // The refresh finishes asynchronously, so the test polls until the stored key differs from
        // the key in taro, which still holds the old one.
        TestHost.idleUntil(() -> !taro.sessionKey.equals(OnboardingFixtures.storedUser(taro.id).sessionKey));
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        String refreshed = OnboardingFixtures.storedUser(taro.id).sessionKey;
        assertEquals(refreshed, AppDataHelper.getUserString("session_Key"));
        // After a refresh the list stays open and nothing is started; the user has to tap again.
        assertFalse(activity.isFinishing());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        tap(list, "たろう");
        assertEquals(A013KiyakuActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        List<StubServer.Request> checks = server.requests(CHECK);
        // The last check carries the refreshed key, which shows that the second tap uses the newly
        // stored session.
        assertEquals(refreshed, checks.get(checks.size() - 1).header);
    }

    @Test
    public void addUserOpensTheLoginUntilTheListHoldsTenUsers() {
        A06UserScreenActivity activity = start();
        activity.findViewById(R.id.btnAddUsr).performClick();
        assertEquals(A01LoginActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        // With two users, adding one opens the login and closes the list.
        assertTrue(activity.isFinishing());

        UserDao dao = new UserDao(app);
        dao.open();
        // Adds users 3 to 10, giving 10 in total; member codes run from "10000003" up to
        // "100000010".
        for (int i = 3; i <= 10; i++) {
            dao.insertUser("ユーザー" + i, "pass", "1000000" + i, "", "session", "auth", "device",
                    "2026/01/01 00:00:00", 1, "0", "0", "0", "0");
        }
        dao.close();
        A06UserScreenActivity full = start();
        full.findViewById(R.id.btnAddUsr).performClick();
        // At ten users the warning dialog is shown instead, no activity is started, and the list
        // stays open.
        AlertDialog warning = OnboardingFixtures.dialogWith(OnboardingFixtures.string(R.string.d06_a06_01_warning_over_10_user));
        assertNull(Shadows.shadowOf(full).getNextStartedActivity());
        assertFalse(full.isFinishing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button dismisses the warning; the test idles until it is no longer showing.
        TestHost.idleUntil(() -> !warning.isShowing());
    }

    @Test
    public void theSettingsAreaOpensTheUserSettingsAndTheMenuTheCameraPreferences() {
        A06UserScreenActivity activity = start();
        activity.findViewById(R.id.settingMenu).performClick();
        assertEquals(UserSettingActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));

        ListView list = activity.findViewById(R.id.lvUser);
        int position = position(list, "たろう");
        // The row view is built directly from the adapter, so its goto_settings control can be
        // clicked without laying out the list.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.goto_settings).performClick();
        assertEquals(A08UserSettingsActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        // The row's settings control makes its user current by user_Id before A08 opens.
        assertEquals(taro.id, AppDataHelper.getUserLong("user_Id"));
    }

    /** The user list as the header's user control opens it (from the camera screens' tutorial). */
    private A06UserScreenActivity start() {
        // Opens the tutorial and clicks its quickMenuA06 control. nextStarted returns that launch
        // intent, and the list is rebuilt from it as that control opens it.
        A012TutorialActivity screen = Robolectric.buildActivity(A012TutorialActivity.class).setup().get();
        screen.findViewById(R.id.quickMenuA06).performClick();
        return Robolectric.buildActivity(A06UserScreenActivity.class, OnboardingFixtures.nextStarted(screen))
                .setup().get();
    }

    /**
     * Matches on UserRecord.nickName and throws when no row has that name.
     */
    private static int position(ListView list, String nickName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nickName.equals(((UserRecord) list.getAdapter().getItem(i)).nickName)) {
                return i;
            }
        }
        throw new AssertionError(nickName + " is not listed");
    }

    private static void tap(ListView list, String nickName) {
        int position = position(list, nickName);
        // Passes the position as the item id as well, as the list's own click handling receives
        // it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
