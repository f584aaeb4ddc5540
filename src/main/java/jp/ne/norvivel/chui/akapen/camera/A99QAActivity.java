/*
 * Shows a FAQ page, loaded from the server into a WebView, with a loading overlay that is hidden
 * once a page finishes. If no network is available, it reports ERR0002 and shows a dialog that
 * either restarts this same screen without animation or closes it. Creation, back and Home each
 * post their own event code through ErrorLogger.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.camera.dialog.ErrorNotifier;
import app.error.AppException;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.net.HttpClient;

import jp.co.norvivel.fourskills.camera.R;

public class A99QAActivity extends Activity {
  public LinearLayout loadingLayout;
  public WebView webView;
  public ErrorHandler errorReporter = new ErrorHandler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.a99_qa_screen);
    // Stores "A99" as the current screen id before any loading; the same id is passed to showError
    // in the offline branch.
    AppDataHelper.saveScreenId(this, "A99");
    loadingLayout = findViewById(R.id.linearProcessLoading);
    // The WebView is only configured and loaded when a network is available; otherwise it is never
    // looked up and the retry dialog takes its place.
    if (AppDataHelper.isNetworkAvailable(this)) {
      getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
      webView = findViewById(R.id.listCheckPoin);
      WebSettings webSettings = webView.getSettings();
      webSettings.setSupportZoom(false);  //Zoom Control on web (You don't need this
      //if ROM  support  Zoom only  )
      webSettings.setBuiltInZoomControls(true);
      // The FAQ path is appended to whatever HttpClient.baseUrl() returns, so the page follows the
      // same server as the app's other requests.
      webView.loadUrl(HttpClient.baseUrl() + "/akapen/camera/faq.html");
      // PageClient hides loadingLayout when the page finishes and keeps links inside this WebView.
      webView.setWebViewClient(new PageClient());
    } else {
      try {
        // An AppException from either call is only printed, so the retry dialog below is still
        // shown.
        errorReporter.showError("ERR0002", null, this, "A99", "");
        new ErrorNotifier(errorReporter.errorCode, this, 1);
      } catch (AppException e) {
        e.printStackTrace();
      }
      // The left button restarts this screen and the right button just closes it.
      DialogUtil.showAlertWithNegative(this, null, getString(R.string.dialog_resend_message),
              getString(R.string.dialog_resend_message_left_button), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  // Reuses the intent that started this screen, so the restarted instance gets the
                  // same extras; transitions are suppressed before and after finish() so the
                  // restart does not animate.
                  Intent intent = getIntent();
                  overridePendingTransition(0, 0);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  finish();
                  overridePendingTransition(0, 0);
                  startActivity(intent);
                }
              }, getString(R.string.dialog_resend_message_right_button), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              });
    }
    // A991 is posted on every creation, whether or not the network was available.
    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A991.ordinal(), 0, 0);
  }

  public class PageClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Runs for every finished page, including links followed inside the view, and hides the
      // overlay each time.
      loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Loading the URL here and returning true keeps every link in this WebView instead of
      // passing it to another app.
      view.loadUrl(url);
      return true;
    }
  }

  public void backScreen(View view) {
    finish();
  }

  @Override
  public void onBackPressed() {
    // Posts A992 before closing, so back is logged unlike backScreen().
    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A992.ordinal(), 0, 0);
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Home posts A993 and is consumed, so it never reaches the superclass handler.
    if (keyCode == KeyEvent.KEYCODE_HOME) {
      // Home押下
      ErrorLogger.postEvent(this, ErrorLogger.EventCode.A993.ordinal(), 0, 0);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
