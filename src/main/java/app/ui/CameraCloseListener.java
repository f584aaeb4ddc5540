/*
 * Dialog button handler that dismisses the dialog and then finishes the A02CameraActivity it was
 * built with, which closes the camera screen.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;

public class CameraCloseListener implements DialogInterface.OnClickListener {
    public final A02CameraActivity activity;

    public CameraCloseListener(A02CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.finish();
    }
}
