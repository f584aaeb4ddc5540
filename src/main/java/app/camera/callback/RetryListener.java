/*
 * Handles the button on the Camera2 processor's error dialog: it logs an event, dismisses the
 * dialog, then either resets the capture state and the activity's timeout for another shot or
 * calls showCameraError with the stored request code. The processor's context is cast to
 * A02CameraActivity on the retry path, so it must be that activity.
 */
package app.camera.callback;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import app.kadai.scan.AppConstants;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;

/**
 * エラーダイアログのボタン押下処理
 */
public class RetryListener implements DialogInterface.OnClickListener {

    public final AndroidProcessImage2 processor;

    public final int retryMode;

    public final int requestCode;

    public RetryListener(AndroidProcessImage2 processor, int retryMode, int requestCode) {
        this.processor = processor;
        this.retryMode = retryMode;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialogIf, int i) {
        // processMode 2 logs event A0231A; every other mode logs A0222.
        if (processor.processMode == 2) {
            ErrorLogger.postEvent(processor.context, ErrorLogger.EventCode.A0231A.ordinal(), 0, 0);
        } else {
            ErrorLogger.postEvent(processor.context, ErrorLogger.EventCode.A0222.ordinal(), 0, 0);
        }

        dialogIf.dismiss();

        // Retry is possible only in retryMode 1 and while the counter AppConstants.retryCount, shared with
        // LegacyRetryListener, is below 2. Otherwise the send-error dialog is shown.
        if (retryMode == 1) {
            // リトライモードが利用できるか
            if (AppConstants.retryCount < 2) {
                // The counter rises only while processor.enabled is true and restarts at 0
                // otherwise; from 0 with enabled true, two presses raise it to 2 and a third shows
                // the camera error.
                if (processor.enabled) {
                    AppConstants.retryCount += 1;
                } else {
                    AppConstants.retryCount = 0;
                }

                // 撮影状態をリセット
                processor.resetCaptureState();
                // カウントダウンをリセット
                ((A02CameraActivity) processor.context).scheduleTimeout();
                return;
            }
        }

        processor.showCameraError(requestCode);
    }

}
