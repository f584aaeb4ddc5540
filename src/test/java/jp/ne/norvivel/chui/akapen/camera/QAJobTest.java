/*
 * Robolectric tests of the Q&A screen A99. The online test starts from A04's help button and
 * builds A99 from the intent it started. It checks that the WebView loads the stub's faq.html,
 * fetches that page over HTTP to confirm the stub serves it, and calls onPageFinished to hide the
 * loading overlay. The offline test reports a disconnected network and expects no page load and a
 * resend dialog. The dialog's positive button restarts A99 and its negative button closes it, and
 * no request reaches the stub.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;

/** J23: the header's help button opens the Q&A page (A99), loaded from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class QAJobTest extends WithStubServer {

    @Before
    public void setUp() throws Exception {
        TestHost.storeUser("12345678", "4");
    }

    @After
    public void tearDown() {
        // Clears the static scan flag after each test so its value is not carried into other
        // tests.
        AppConstants.scanEnabled = false;
    }

    @Test
    public void helpButtonOpensQaPageFromTheServer() throws Exception {
        // A04 is opened for the user stored in setUp, whose help button is in the quick menu.
        Activity list = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        list.findViewById(R.id.quickMenuHelp).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(A99QAActivity.class.getName(), next.getComponent().getClassName());

        A99QAActivity qa = Robolectric.buildActivity(A99QAActivity.class, next).setup().get();
        WebView webView = qa.findViewById(R.id.listCheckPoin);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/akapen/camera/faq.html", url);
        // the address is the stub's Q&A page
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A 200 from a real HTTP call shows the stub serves the address, not only that the address
        // was built.
        assertEquals(200, connection.getResponseCode());
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("よくある質問"));

        // the loading overlay goes once the page has loaded
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // After the activity's own client reports the page finished, the overlay is GONE.
        assertEquals(View.GONE, qa.findViewById(R.id.linearProcessLoading).getVisibility());
    }

    @Test
    public void offlineOffersRetryWhichRestartsAndCloseWhichFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network in the DISCONNECTED state, so A99 sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        A99QAActivity qa = Robolectric.buildActivity(A99QAActivity.class).setup().get();
        // No URL is loaded while offline.
        assertNull(shadowOf((WebView) qa.findViewById(R.id.listCheckPoin)).getLastLoadedUrl());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(qa.getString(R.string.dialog_resend_message), String.valueOf(shadowOf(retry).getMessage()));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is handled on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(qa.isFinishing());
        // Retry finishes this A99 and starts a new one.
        assertEquals(A99QAActivity.class.getName(), shadowOf(qa).getNextStartedActivity().getComponent().getClassName());

        A99QAActivity again = Robolectric.buildActivity(A99QAActivity.class).setup().get();
        // The second instance's dialog is the latest one; its negative button closes the screen
        // without restarting it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // Neither run sends any request to the stub.
        assertTrue(server.requests().isEmpty());
    }
}
