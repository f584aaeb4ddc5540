/*
 * Dialog button handler for the submission screen that closes the dialog and then posts event
 * A0432 by its enum ordinal through ErrorLogger; the clicked button index is unused.
 */
package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class DismissSubmissionListener implements DialogInterface.OnClickListener {
    public final A04SubmissionActivity activity;

    public DismissSubmissionListener(A04SubmissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A0432.ordinal(), 0, 0);
    }
}
