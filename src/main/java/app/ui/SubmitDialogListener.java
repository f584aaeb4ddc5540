/*
 * Dialog button handler that starts submission. It builds a SubmitDialog from the activity's
 * result zip path, session key and submit JSON, stores it on the activity, shows it untitled and
 * non-cancelable, and then dismisses the original dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.Window;

import app.submit.SubmitDialog;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmitDialogListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity.ResultUploadTask owner;

    public SubmitDialogListener(A04SubmissionActivity.ResultUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int selectedIndex) {
        this.owner.activity.submitDialog = new SubmitDialog(
                this.owner.activity.resultZipPath,
                this.owner.activity.sessionKey,
                this.owner.activity.submitJson,
                this.owner.activity);
        // requestWindowFeature has to come before show(), because window features are fixed once
        // the dialog sets its content.
        this.owner.activity.submitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.owner.activity.submitDialog.setCancelable(false);
        this.owner.activity.submitDialog.show();
        dialog.dismiss();
    }
}
