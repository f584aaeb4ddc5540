/*
 * Tests A07, the error notice screen, against the stub server from WithStubServer in app mode "0".
 * Each test logs in through login(), which authenticates with AuthClient and stores the user with
 * the issued keys, optionally imports the kadai CSV, then opens A07 and polls the main looper for
 * its list, a dialog or its finish. The stub's request log is checked for how many list and
 * refresh requests were made and which session key each carried. The tests cover the filled lists,
 * no errors, no network, a failed TLS handshake, an expired session, a refused refresh and a
 * session refused even after the refresh.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.error.ErrorHandler;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.submit.AuthClient;
import jp.co.norvivel.fourskills.camera.R;
import stubserver.StubServer;

/** J20: error notices (A07) against the stub server, in app mode "0". */
@RunWith(RobolectricTestRunner.class)
public class ErrorNoticeJobTest extends WithStubServer {

    /**
     * The path under which the stub records the error list requests.
     */
    static final String ERROR_SERVICE = "/camerabackend/getAnswerErrorListService/";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepareHost();
        AppDataHelper.setAppMode("0");
        // Statics shared across tests are reset here; scanEnabled is cleared again in tearDown so
        // later tests start with it off.
        AppConstants.scanEnabled = false;
        AppDataHelper.lastSyncDate = null;
    }

    @After
    public void tearDown() {
        AppConstants.scanEnabled = false;
    }

    @Test
    public void headerButtonOpensNoticesWithErrorsAndReturnsTabs() throws Exception {
        // Two entries with contents 12 and 95: the 12 goes to the errors tab, the 95 to the
        // returns tab.
        server.addError("12345678", "1201000000000101", "12", "2025/04/10 10:00:00");
        server.addError("12345678", "1201000000000102", "95", "2025/04/11 09:30:00");
        String sessionKey = login("12345678", "pass1234", "2");
        // The kadai data supplies the unit name shown for the code 1201000000000101.
        importKadai("2", "kadai_shozemi_data.csv");

        // the header's error-list button on the submission list opens A07
        Activity list = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        // The submission list's header button only starts A07; the started intent is taken and
        // built into the activity.
        list.findViewById(R.id.quickMenuA07).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(A07ErrorNoticeActivity.class.getName(), next.getComponent().getClassName());

        A07ErrorNoticeActivity a07 = Robolectric.buildActivity(A07ErrorNoticeActivity.class, next).setup().get();
        View tabBar = a07.findViewById(R.id.a07_notices_tab);
        // The tab bar becomes visible only after the list response has been shown, so this waits
        // for the request to finish.
        TestHost.idleLooperUntil(() -> tabBar.getVisibility() == View.VISIBLE);

        // the request carries the session the stub issued, for the member code
        StubServer.Request request = last(server.requests(ERROR_SERVICE));
        // The same key goes both in the header and in the "session" form field.
        assertEquals(sessionKey, request.header);
        assertEquals(sessionKey, request.fields.get("session"));
        assertTrue(request.fields.get("data").contains("\"user_name\":\"12345678\""));

        // errors tab: reception date section, then nickname / unit name / content
        ListAdapter errors = ((ListView) a07.findViewById(R.id.lvErrorNotice)).getAdapter();
        // Two items: the reception date section at position 0 and the one error row at 1.
        assertEquals(2, errors.getCount());
        // The stub's "2025/04/10 10:00:00" is shown as the date only, in year/month/day form after
        // the label.
        assertEquals(a07.getString(R.string.a07_receptiondate) + "2025年4月10日",
                text(errors, 0, R.id.list_item_section_text));
        // The nickname comes from the stored user, "はなこ" for member 12345678.
        assertEquals("はなこ" + a07.getString(R.string.a07_nomenclature), text(errors, 1, R.id.tvNickName));
        assertEquals("小5国語 第1回 漢字の読み書き", text(errors, 1, R.id.tvErrorKadai));
        assertEquals(a07.getString(R.string.a07_content) + a07.getString(R.string.exam_error_content_E12),
                text(errors, 1, R.id.tvErrorContent));

        // returns tab: the returned sheet
        a07.findViewById(R.id.a07_btn_tab_returns).performClick();
        // The tab switch is posted to the main looper, so it must run before the returns list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter returns = ((ListView) a07.findViewById(R.id.lvReturnNotice)).getAdapter();
        assertEquals(1, returns.getCount());
        assertEquals(a07.getString(R.string.exam_error_content_E95), text(returns, 0, R.id.tvReturnContent));
    }

    @Test
    public void noErrorsShowsTheNoErrorDialogWhoseButtonCloses() throws Exception {
        // Member 87654321 has no entries at the stub, so the list comes back empty.
        login("87654321", "pass5678", "0");
        A07ErrorNoticeActivity a07 = Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        AlertDialog dialog = awaitDialog(a07.getString(R.string.a07_dialog_no_error_message));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a07.isFinishing());
        // The dialog's button finishes A07 with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a07).getResultCode());
    }

    @Test
    public void offlineShowsErr0002WithoutRequest() throws Exception {
        login("12345678", "pass1234", "0");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network disconnected, A07 must show ERR0002 before any request reaches
        // the stub.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup();
        awaitDialog(ErrorHandler.getErrorMessage("ERR0002"));
        assertTrue(server.requests(ERROR_SERVICE).isEmpty());
    }

    @Test
    public void sslFailureShowsErr0047() throws Exception {
        login("12345678", "pass1234", "0");
        // the server's address answers in plain text where the app expects TLS: the handshake fails
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = plain.accept()) {
                    s.setSoTimeout(20000);
                    byte[] buffer = new byte[4096];
                    // Reads what the client sends first, then answers in plain HTTP text, which is
                    // not a TLS record, so the handshake fails.
                    s.getInputStream().read(buffer);
                    s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Ending output but draining input keeps the socket open until the app closes
                    // its side.
                    s.shutdownOutput();
                    while (s.getInputStream().read(buffer) >= 0) {
                        // until the app closes the connection
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // Points the app at the plain socket; finally restores the stub's URL for the tests
            // that follow.
            System.setProperty("server.url", "https://localhost:" + plain.getLocalPort());
            Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup();
            awaitDialog(ErrorHandler.getErrorMessage("ERR0047"));
        } finally {
            System.setProperty("server.url", server.baseUrl());
        }
    }

    @Test
    public void expiredSessionIsRefreshedAndTheListLoaded() throws Exception {
        server.addError("12345678", "1201000000000101", "12", "2025/04/10 10:00:00");
        String oldKey = login("12345678", "pass1234", "2");
        importKadai("2", "kadai_shozemi_data.csv");
        server.expireSessions();

        A07ErrorNoticeActivity a07 = Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        TestHost.idleLooperUntil(() -> {
            ListView list = a07.findViewById(R.id.lvErrorNotice);
            return list != null && list.getAdapter() != null;
        });

        List<StubServer.Request> requests = server.requests(ERROR_SERVICE);
        // The first request with the expired key fails, the refresh issues a new key and the
        // second request carries it.
        assertEquals(2, requests.size());
        assertEquals(oldKey, requests.get(0).header);
        String newKey = AppDataHelper.getUserString("session_Key");
        assertEquals(newKey, requests.get(1).header);
        assertTrue(!oldKey.equals(newKey));
    }

    @Test
    public void refusedRefreshSendsTheUserToLogin() throws Exception {
        login("12345678", "pass1234", "0");
        server.expireSessions();
        // The refresh itself is refused: A07 finishes and starts A01 with RELOGIN "1".
        server.refuseRefresh();

        A07ErrorNoticeActivity a07 = Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup().get();
        TestHost.idleLooperUntil(a07::isFinishing);
        Intent relogin = shadowOf(a07).getNextStartedActivity();
        assertEquals(A01LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertEquals("1", relogin.getStringExtra("RELOGIN"));
    }

    @Test
    public void aSessionStillRefusedAfterTheRefreshIsAskedOnceMoreThenShowsErr0025() throws Exception {
        login("12345678", "pass1234", "0");
        server.refuseSessions();

        Robolectric.buildActivity(A07ErrorNoticeActivity.class).setup();
        awaitDialog(ErrorHandler.getErrorMessage("ERR0025"));
        // Exactly one refresh and one repeated request are made before ERR0025 is shown.
        assertEquals(2, server.requests(ERROR_SERVICE).size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
    }

    /** Logs in at the stub and stores the user and its keys as A01 does; returns the session key. */
    String login(String memberCode, String password, String appCd) throws Exception {
        HashMap<String, String> keys = new AuthClient(app, null).confirmAuthentication(memberCode, password, "device");
        // The stub must accept the login, or the stored keys would be empty.
        assertEquals("OK", keys.get("result"));
        UserDao dao = new UserDao(app);
        dao.open();
        // The stub's session and auth keys are stored on the user record with the given appCd,
        // then saved as the current user.
        UserRecord user = dao.insertUser(memberCode.equals("12345678") ? "はなこ" : "たろう", password, memberCode, "",
                keys.get("session_key"), keys.get("auth_key"), "device", "2025/04/01 00:00:00", 1, appCd, "0", "1", "0");
        dao.close();
        AppDataHelper.saveUserInfo(user, app);
        AppDataHelper.lastCheckDate = new Date();
        return keys.get("session_key");
    }

    /** Puts the stub's kadai CSV where the version check leaves it and imports it with the app's import. */
    void importKadai(String kadaiType, String csv) throws Exception {
        // Fetches the CSV from the stub, copies it into the app's files, replacing an earlier
        // copy, then the import must report success.
        try (InputStream in = new URL(server.baseUrl() + "/akapen/kadai/" + csv).openStream()) {
            Files.copy(in, new java.io.File(FileUtil.getFilePath(app, csv)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertTrue(AppDataHelper.importKadaiData(app, kadaiType, "1.0"));
    }

    static AlertDialog awaitDialog(String message) {
        // Polls until the latest dialog is showing with exactly this message, then returns that
        // dialog.
        TestHost.idleLooperUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(ListAdapter adapter, int position, int id) {
        // No convert view and no parent, so each call inflates a fresh row.
        View row = adapter.getView(position, null, null);
        assertNotNull(row);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static <T> T last(List<T> list) {
        // Fails the test on an empty list, where get would throw.
        assertTrue(!list.isEmpty());
        return list.get(list.size() - 1);
    }
}
