/*
 * Dialog button handler for a capture task. It takes the activity from the task's activityRef and
 * passes it to discardPhoto on the listener's activity. The dialog itself is not dismissed here.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A022ExternalCameraActivity;

public class ExternalCameraCancelListener implements DialogInterface.OnClickListener {
    public final A022ExternalCameraActivity.CaptureListener.CaptureTask task;

    public ExternalCameraCancelListener(A022ExternalCameraActivity.CaptureListener.CaptureTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        A022ExternalCameraActivity externalCameraActivity = this.task.activityRef.get();
        this.task.listener.activity.discardPhoto(externalCameraActivity);
    }
}
