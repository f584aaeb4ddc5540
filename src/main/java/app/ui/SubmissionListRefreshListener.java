package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

/**
 * Dismisses, then redraws the submission list after the result upload; examListAdapter must already be
 * set.
 */
public class SubmissionListRefreshListener implements DialogInterface.OnClickListener {

    public final A04SubmissionActivity.ResultUploadTask task;

    public SubmissionListRefreshListener(A04SubmissionActivity.ResultUploadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        task.activity.examListAdapter.notifyDataSetChanged();
    }
}
