/*
 * Dialog button handler for the error-notice screen. It dismisses the dialog, then reaches the
 * activity through the given ErrorInfoTask and finishes it with Activity.RESULT_OK by calling
 * finishWithResult.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A07ErrorNoticeActivity;

public class ErrorNoticeCloseListener implements DialogInterface.OnClickListener {

    public final A07ErrorNoticeActivity.ErrorInfoTask task;

    public ErrorNoticeCloseListener(A07ErrorNoticeActivity.ErrorInfoTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.task.activity.finishWithResult(Activity.RESULT_OK);
    }
}
