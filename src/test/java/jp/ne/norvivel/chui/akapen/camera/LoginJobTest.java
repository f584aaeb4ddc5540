/*
 * Robolectric tests of the login screen against the stub server. setUp resets static state,
 * prepares the host, stores a device token in the prefMyGCM preferences and runs a full launch. It
 * then builds A01LoginActivity from the intent HomeActivity started, so each test begins where a
 * real launch lands. enter fills both fields, clicks login and idles the main looper. storedUser
 * reads a user through UserDao and closes it even when the lookup throws. The tests cover the next
 * screen, the encrypted user row, the device registration request, and the dialogs for a wrong
 * password and an empty member code.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import app.error.ErrorHandler;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.CipherUtil;
import stubserver.StubServer;

/** J2: the login screen against the stub server, opened as HomeActivity opens it after the launch. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends WithStubServer {

    private Thread.UncaughtExceptionHandler handler;
    private Application app;
    private A01LoginActivity login;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        LaunchJobTest.resetAppState();
        app = TestHost.prepareHost();
        // the push service's part: the device token it has handed to the app
        app.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE).edit().putString("fcm_token_key", "token-1").commit();
        HomeActivity home = LaunchJobTest.launch();
        login = Robolectric.buildActivity(A01LoginActivity.class, Shadows.shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void enter(String memberCode, String password) {
        login.memberCodeEdit.setText(memberCode);
        login.passwordEdit.setText(password);
        login.loginButton.performClick();
        // Idling runs the tasks already posted; the server answer may come later, so callers wait
        // further where they need it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private UserRecord storedUser(String memberCode) {
        UserDao dao = new UserDao(app);
        dao.open();
        try {
            // Returns null for a member code that has no row; the wrong-password test relies on
            // this.
            return dao.findUserByMemberCode(memberCode);
        } finally {
            dao.close();
        }
    }

    @Test
    public void userLogsInIsStoredRegistersTheDeviceAndReachesTheTerms() throws Exception {
        enter("12345678", "pass1234");
        // The login ends either in a started screen or in a dialog, so the loop waits for
        // whichever comes first.
        TestHost.idleUntil(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null || LaunchJobTest.alert() != null);

        assertEquals(A013KiyakuActivity.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        UserRecord user = storedUser("12345678");
        assertEquals("12345678", AppDataHelper.getUserString("mem_Code"));
        assertEquals(user.id, AppDataHelper.getUserLong("user_Id"));
        assertEquals(user.sessionKey, AppDataHelper.getUserString("session_Key"));
        assertEquals("4", user.appCd);
        // the row holds the member code and the keys encrypted
        UserDao dao = new UserDao(app);
        dao.open();
        // A raw query on dao.db reads the columns as stored, while user holds the values the DAO
        // returned.
        Cursor row = dao.db.rawQuery("SELECT member_code, session_key, auth_key FROM users WHERE _id = ?",
                new String[] {String.valueOf(user.id)});
        row.moveToFirst();
        String[] plain = {"12345678", user.sessionKey, user.authKey};
        for (int i = 0; i < plain.length; i++) {
            // Each plain value is non-empty, so the comparisons below are made against real
            // content.
            assertFalse(plain[i].isEmpty());
            assertNotEquals(plain[i], row.getString(i));
            assertEquals(plain[i], CipherUtil.decrypt(app, row.getString(i)));
        }
        row.close();
        dao.close();
        // the device token is registered for the user, with the new session
        List<StubServer.Request> registrations = server.requests("/camerabackend/registDeviceService/");
        assertEquals(1, registrations.size());
        JSONObject data = new JSONObject(registrations.get(0).fields.get("data"));
        assertEquals("token-1", data.getString("token_id"));
        assertEquals("12345678", data.getString("user_name"));
        // The registration request carries the session key in its header, and its data field
        // carries the token and the member code as JSON.
        assertEquals(user.sessionKey, registrations.get(0).header);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheLoginButtonComesBack() {
        enter("12345678", "wrong");
        // The button is disabled as soon as the click happens, before the server answers.
        assertFalse(login.loginButton.isEnabled());
        TestHost.idleUntil(() -> LaunchJobTest.alert() != null);

        AlertDialog dialog = LaunchJobTest.alert();
        assertEquals(ErrorHandler.getErrorMessage("ERR0013"), LaunchJobTest.message(dialog));
        LaunchJobTest.click(dialog);
        assertTrue(login.loginButton.isEnabled());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertNull(storedUser("12345678"));
        // One login request reached the server, and it was not repeated.
        assertEquals(1, server.requests("/camerabackend/loginService/").size());
    }

    @Test
    public void emptyMemberCodeIsRefusedWithoutAsking() {
        // An empty member code is refused on the screen itself: the dialog is there without
        // waiting, and no login request is sent.
        enter("", "pass1234");

        AlertDialog dialog = LaunchJobTest.alert();
        assertEquals(ErrorHandler.getErrorMessage("ERR0003"), LaunchJobTest.message(dialog));
        assertTrue(login.loginButton.isEnabled());
        assertTrue(server.requests("/camerabackend/loginService/").isEmpty());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }
}
