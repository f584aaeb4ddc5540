package app.ui;

import android.content.DialogInterface;
import android.view.Window;

import app.submit.SpeakingSubmitDialog;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmissionProgressListener implements DialogInterface.OnClickListener {

    public final A04SubmissionActivity.SpeakingUploadTask task;

    public SubmissionProgressListener(A04SubmissionActivity.SpeakingUploadTask task) {
        this.task = task;
    }

    /**
     * Replaces this dialog with the speaking submit dialog, built from the activity's exam fields.
     * The argument order must match SpeakingSubmitDialog's constructor.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        task.activity.speakingSubmitDialog = new SpeakingSubmitDialog(task.
                activity.getApplicationContext(),
                task.activity.amZipPath,
                task.activity.resultZipPath,
                task.activity.sessionKey,
                task.activity.speakingSubmitJson,
                task.activity.memberCode,
                task.activity.deviceCode,
                task.activity.kozaCode,
                task.activity.fileNames,
                task.activity.examCodeList,
                task.activity.answerCodeList,
                task.activity.pageNumberList,
                task.activity.pageFileNameList,
                task.activity);
        // The activity keeps the new dialog in speakingSubmitDialog. The title feature is requested
        // before show, and back or outside taps cannot cancel it.
        task.activity.speakingSubmitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        task.activity.speakingSubmitDialog.setCancelable(false);
        task.activity.speakingSubmitDialog.show();
        // This dialog closes only after the new one is shown.
        dialog.dismiss();
    }
}
