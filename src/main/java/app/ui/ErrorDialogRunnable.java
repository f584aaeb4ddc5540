/*
 * Shows an alert whose text comes from ErrorHandler.getErrorMessage for the given message key,
 * with a single OK button. Pressing it starts an intent aimed at the activity that called this
 * one, then finishes this activity.
 */
package app.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import app.error.ErrorHandler;
import app.kadai.scan.DialogUtil;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A010WebViewActivity;

public class ErrorDialogRunnable implements Runnable {

    public final A010WebViewActivity activity;
    public final String message;

    public ErrorDialogRunnable(A010WebViewActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        DialogUtil.showAlert(activity, null, ErrorHandler.getErrorMessage(message),
                activity.appContext.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // getCallingActivity has a value only when this activity was started for a
                        // result.
                        ComponentName component = activity.getCallingActivity();
                        intent.setComponent(component);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
    }
}
