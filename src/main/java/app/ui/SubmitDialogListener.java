package app.ui;

import android.content.DialogInterface;

import app.submit.SubmitDialog;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmitDialogListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity.ResultUploadTask owner;

    public SubmitDialogListener(A04SubmissionActivity.ResultUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int selectedIndex) {
        this.owner.activity.resultDialog = new SubmitDialog(
                this.owner.activity.resultZipPath,
                this.owner.activity.examIdentifier,
                this.owner.activity.resultJson,
                this.owner.activity);
        this.owner.activity.resultDialog.requestWindowFeature(1);
        this.owner.activity.resultDialog.setCancelable(false);
        this.owner.activity.resultDialog.show();
        dialog.dismiss();
    }
}
