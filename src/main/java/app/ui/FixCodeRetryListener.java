/*
 * Dialog button handler on the preview-and-fix-code screen. After dismissing the dialog, it stores
 * the normalized OCR result in the static ErrorLogger.subjectCode and posts event A0513 with two
 * zero values.
 */
package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import jp.ne.norvivel.chui.akapen.camera.A05PreviewAndFixCodeActivity;

public class FixCodeRetryListener implements DialogInterface.OnClickListener {
    public final A05PreviewAndFixCodeActivity activity;

    public FixCodeRetryListener(A05PreviewAndFixCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // subjectCode is set before postEvent so that the value is already in place when the event
        // is posted.
        ErrorLogger.subjectCode = this.activity.normalizeCode(this.activity.ocrResult);
        ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0513.ordinal(), 0, 0);
    }
}
