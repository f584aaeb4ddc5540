/*
 * Dialog button handler on the login screen. It dismisses the dialog, re-enables the login button
 * so the user can try again, and posts ErrorLogger event A0112 with two zero values.
 */
package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;

public class LoginRetryListener implements DialogInterface.OnClickListener {
    public final A01LoginActivity activity;

    public LoginRetryListener(A01LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.loginButton.setEnabled(true);
        ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0112.ordinal(), 0, 0);
    }
}
