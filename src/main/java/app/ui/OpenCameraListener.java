/*
 * Dialog button handler that sends the user from the preview-and-fix-code screen back to the
 * camera. It starts A02CameraActivity, finishes the current activity and dismisses the dialog,
 * then records the normalized OCR code and posts event A0512.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.errorlog.ErrorLogger;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A05PreviewAndFixCodeActivity;

public class OpenCameraListener implements DialogInterface.OnClickListener {
    public final A05PreviewAndFixCodeActivity activity;

    public OpenCameraListener(A05PreviewAndFixCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.activity, A02CameraActivity.class);
        this.activity.startActivity(intent);
        this.activity.finish();
        dialog.dismiss();
        // These lines still run after finish(), because finish() only schedules the activity's
        // end, so ocrResult and normalizeCode remain reachable.
        ErrorLogger.subjectCode = this.activity.normalizeCode(this.activity.ocrResult);
        ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0512.ordinal(), 0, 0);
    }
}
