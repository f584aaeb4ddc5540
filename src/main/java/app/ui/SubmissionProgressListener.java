package app.ui;

import android.content.DialogInterface;
import android.view.Window;

import app.submit.SubmitDialog2;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmissionProgressListener implements DialogInterface.OnClickListener {

    public final A04SubmissionActivity.SpeakingUploadTask task;

    public SubmissionProgressListener(A04SubmissionActivity.SpeakingUploadTask task) {
        this.task = task;
    }

    /**
     * Replaces this dialog with the speaking submit dialog, built from the activity's exam fields.
     * The argument order must match SubmitDialog2's constructor.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        SubmitDialog2 dialog2 = new SubmitDialog2(task.
                activity.getApplicationContext(),
                task.activity.audioZipPath,
                task.activity.resultZipPath,
                task.activity.examIdentifier,
                task.activity.requestJson,
                task.activity.kadaiCode,
                task.activity.examName,
                task.activity.formType,
                task.activity.tiffFileNames,
                task.activity.examCodeList,
                task.activity.answerCodeList,
                task.activity.pageNumbers,
                task.activity.pageFileNames,
                task.activity);
        // The activity keeps the new dialog in speakingDialog. The title feature is requested
        // before show, and back or outside taps cannot cancel it.
        task.activity.speakingDialog = dialog2;
        task.activity.speakingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        task.activity.speakingDialog.setCancelable(false);
        task.activity.speakingDialog.show();
        // This dialog closes only after the new one is shown.
        dialog.dismiss();
    }
}
