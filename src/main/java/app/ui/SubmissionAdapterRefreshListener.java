package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmissionAdapterRefreshListener implements DialogInterface.OnClickListener {

    public final A04SubmissionActivity.SpeakingUploadTask task;

    public SubmissionAdapterRefreshListener(A04SubmissionActivity.SpeakingUploadTask task) {
        this.task = task;
    }

    /**
     * Dismisses, then redraws the submission list from its current data; the activity's
     * examListAdapter must already be set.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        task.activity.examListAdapter.notifyDataSetChanged();
    }
}
