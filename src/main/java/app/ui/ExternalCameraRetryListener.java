/*
 * Dialog button handler for a capture task that starts the camera again. It takes the activity
 * from the task's activityRef and passes it as both arguments to launchCamera on the listener's
 * activity; the dialog is not dismissed here.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A022ExternalCameraActivity;

public class ExternalCameraRetryListener implements DialogInterface.OnClickListener {
    public final A022ExternalCameraActivity.CaptureListener.CaptureTask task;

    public ExternalCameraRetryListener(A022ExternalCameraActivity.CaptureListener.CaptureTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        A022ExternalCameraActivity externalCameraActivity = this.task.activityRef.get();
        this.task.listener.activity.launchCamera(externalCameraActivity, externalCameraActivity);
    }
}
