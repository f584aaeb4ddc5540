/*
 * Confirm button handler for the preview screen that starts a new SubmitExamTask bound to that
 * activity; the dialog itself is not dismissed here.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;

public class PreviewConfirmListener implements DialogInterface.OnClickListener {
    public final A03PreviewScreenActivity activity;

    public PreviewConfirmListener(A03PreviewScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.new SubmitExamTask().execute();
    }

}
