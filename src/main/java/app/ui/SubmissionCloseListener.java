/*
 * Closes the dialog on click and does nothing else; it holds no state.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmissionCloseListener implements DialogInterface.OnClickListener {

    public SubmissionCloseListener(A04SubmissionActivity.ResultUploadTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
