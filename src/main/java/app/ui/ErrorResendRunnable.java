/*
 * Shows the ERR0002 error alert for a LoginTask with two buttons. Each listener is passed right
 * after the label it belongs to: the right-button listener returns to the calling activity and
 * finishes this one, and the left-button listener retries the login.
 */
package app.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import app.error.ErrorHandler;
import app.kadai.scan.DialogUtil;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A010WebViewActivity;

public class ErrorResendRunnable implements Runnable {

    public final A010WebViewActivity.LoginTask task;

    public ErrorResendRunnable(A010WebViewActivity.LoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DialogUtil.showAlertWithNegative(task.
                activity, null,
                ErrorHandler.getErrorMessage("ERR0002"),
                task.activity.getString(R.string.dialog_resend_message_right_button),
                new DialogInterface.OnClickListener() {
            // Dismisses the dialog before leaving, then starts an intent aimed at the activity
            // that started this one for a result, and finishes this activity.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                ComponentName component = task.activity.getCallingActivity();
                intent.setComponent(component);
                task.activity.startActivity(intent);
                task.activity.finish();
            }
        }, task.activity.getString(R.string.dialog_resend_message_left_button),
                new DialogInterface.OnClickListener() {
            // Retries the login by building a new inner LoginTask on the same activity and running
            // it with an empty string; task itself is not run again.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //再送
                task.activity.
                        new LoginTask().execute("");

            }
        });
    }
}
