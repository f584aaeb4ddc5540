/*
 * Tests the terms screen, which downloads its text from the URL held by KiyakuData after the
 * version check. Each test starts from a fresh app, logs in, runs the version check and, where
 * needed, points KiyakuData at a failing URL before building the activity. A good download enables
 * agree, and agree stores the terms version per user. A failed download shows ERR0032 with a retry
 * button, and a TLS failure shows ERR0047 with agree hidden. hostAnswering opens a one-shot
 * loopback socket that writes a fixed reply, used to cut a chunked response short or to answer a
 * TLS client in plain text.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.error.ErrorHandler;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.KiyakuData;
import jp.co.norvivel.fourskills.camera.R;

/** J3: the terms screen downloads the terms from the URL in AppVersion.json, agree stores the version. */
@RunWith(RobolectricTestRunner.class)
public class TermsJobTest extends WithStubServer {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets new application state before the login fixture runs.
        app = OnboardingFixtures.freshApp("0");
    }

    @Test
    public void termsFromTheStubAreShownAndAgreeStoresTheVersionAndGoesOn() throws Exception {
        UserRecord user = OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        // The version check fetches the stub's version data, which sets the terms URL and
        // kiyaku_version used below.
        OnboardingFixtures.checkVersion();
        // a user who has not agreed to the latest terms starts at the terms screen
        assertEquals(A013KiyakuActivity.class, AppDataHelper.resolveStartActivity(app, user));

        A013KiyakuActivity activity = Robolectric.buildActivity(A013KiyakuActivity.class,
                new Intent(app, A013KiyakuActivity.class)).setup().get();
        Button agree = activity.findViewById(R.id.btnConfirm);
        // idleUntil runs until the download has finished and enabled agree.
        TestHost.idleUntil(agree::isEnabled);
        StringBuilder expected = new StringBuilder();
        // The expected text is the stub's file with a newline after every line, the last one
        // included.
        for (String line : Files.readAllLines(new File("stubs/server/data/kiyaku.txt").toPath(), StandardCharsets.UTF_8)) {
            expected.append(line).append('\n');
        }
        assertEquals(expected.toString(), ((TextView) activity.findViewById(R.id.textViewKiyaku)).getText().toString());
        // Exactly one request for the terms file.
        assertEquals(1, server.requests("/akapen/kiyaku.txt").size());

        agree.performClick();
        assertEquals(A012TutorialActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        assertTrue(activity.isFinishing());
        JSONObject agreed = new JSONObject(app.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE)
                .getString("currentVersions", "{}"));
        // Agreed versions are stored in prefKiyaku as a JSON object keyed by user name; here
        // 12345678 maps to the stub's kiyaku_version.
        assertEquals(server.appVersion.get("kiyaku_version"), agreed.getString("12345678"));
        // With the version stored, this user's start activity moves on to the tutorial.
        assertEquals(A012TutorialActivity.class, AppDataHelper.resolveStartActivity(app, user));
    }

    @Test
    public void aFailedDownloadShowsTheRetryDialogAndRetryDownloadsAgain() throws Exception {
        OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        OnboardingFixtures.checkVersion();
        // The working URL is saved so the final retry can restore it.
        String termsUrl = KiyakuData.getInstance().url;
        // The stub does not serve this path, so the first download fails.
        KiyakuData.getInstance().setPath(server.baseUrl() + "/akapen/no-such-terms.txt");

        A013KiyakuActivity activity = Robolectric.buildActivity(A013KiyakuActivity.class,
                new Intent(app, A013KiyakuActivity.class)).setup().get();
        AlertDialog retry = OnboardingFixtures.dialogWith(ErrorHandler.getErrorMessage("ERR0032"));
        assertEquals("リトライ", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Button agree = activity.findViewById(R.id.btnConfirm);
        assertFalse(agree.isEnabled());

        // the retry meets a host that refuses the connection: the dialog comes again
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket right away leaves that port
        // with no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        KiyakuData.getInstance().setPath("http://127.0.0.1:" + closedPort + "/akapen/kiyaku.txt");
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog first = retry;
        // The retry fails later, so the test waits for a dialog other than first before looking it
        // up.
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        retry = OnboardingFixtures.dialogWith(ErrorHandler.getErrorMessage("ERR0032"));
        assertFalse(first.isShowing());
        assertFalse(agree.isEnabled());

        KiyakuData.getInstance().setPath(termsUrl);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(agree::isEnabled);
        assertTrue(((TextView) activity.findViewById(R.id.textViewKiyaku)).getText().length() > 0);
        // Still one request on the real path, because the failed attempts went to other URLs.
        assertEquals(1, server.requests("/akapen/kiyaku.txt").size());
    }

    @Test
    public void termsCutOffByADroppedConnectionShowTheRetryDialogAndNoAgree() throws Exception {
        OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        OnboardingFixtures.checkVersion();
        // the host sends the start of the terms, then the connection drops before the rest
        try (ServerSocket host = hostAnswering("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n第1条（目的）\n")) {
            // The reply declares a chunk of hex 400 (1024) bytes but sends only a few before the
            // socket closes.
            KiyakuData.getInstance().setPath("http://127.0.0.1:" + host.getLocalPort() + "/akapen/kiyaku.txt");

            A013KiyakuActivity activity = Robolectric.buildActivity(A013KiyakuActivity.class,
                    new Intent(app, A013KiyakuActivity.class)).setup().get();
            OnboardingFixtures.dialogWith(ErrorHandler.getErrorMessage("ERR0032"));
            assertFalse(activity.findViewById(R.id.btnConfirm).isEnabled());
        }
    }

    @Test
    public void anSslFailureShowsItsDialogWithoutRetryOrAgree() throws Exception {
        OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        OnboardingFixtures.checkVersion();
        // an https terms URL whose host answers in plain text: the TLS handshake fails
        try (ServerSocket plain = hostAnswering("HTTP/1.1 400 Bad Request\r\n\r\n")) {
            KiyakuData.getInstance().setPath("https://127.0.0.1:" + plain.getLocalPort() + "/akapen/kiyaku.txt");

            A013KiyakuActivity activity = Robolectric.buildActivity(A013KiyakuActivity.class,
                    new Intent(app, A013KiyakuActivity.class)).setup().get();
            OnboardingFixtures.dialogWith(ErrorHandler.getErrorMessage("ERR0047"));
            // After a TLS failure agree is hidden, not just disabled, and the progress bar is made
            // invisible.
            assertEquals(View.GONE, activity.findViewById(R.id.btnConfirm).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        }
    }

    /** A host on the loopback interface that answers its one connection with the text, then closes it. */
    static ServerSocket hostAnswering(String answer) throws IOException {
        // Port 0 lets the system pick a free port; backlog 1 fits the single connection.
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Accept runs on its own thread so the caller can go on to build the activity that
        // connects.
        new Thread(() -> {
            // The try closes the socket right after the write, which drops the connection; an
            // IOException is ignored because the client may hang up first.
            try (Socket socket = host.accept()) {
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }).start();
        return host;
    }
}
