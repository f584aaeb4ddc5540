/*
 * Dismisses the dialog, clears the stored session key and saves the user info. It then starts
 * A01LoginActivity with RELOGIN and WEBVIEW_SESSION_EXPIRE both set to "1", and finishes the web
 * view activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.A010WebViewActivity;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;

public class ReloginListener implements DialogInterface.OnClickListener {

    public final A010WebViewActivity activity;

    public ReloginListener(A010WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
        UserRecord userInfo = activity.userInfo;
        // 一旦ログイン画面を経由 再度ログイン処理を行う為
        Intent intent = new Intent(activity, A01LoginActivity.class);
        intent.putExtra("RELOGIN", "1");
        intent.putExtra("WEBVIEW_SESSION_EXPIRE", "1");
        // sessionKey is set to null before saveUserInfo, so the saved record carries no key;
        // userInfo must not be null here.
        userInfo.sessionKey = null;
        AppDataHelper.saveUserInfo(userInfo, activity);
        activity.startActivity(intent);
        activity.finish();
    }
}
