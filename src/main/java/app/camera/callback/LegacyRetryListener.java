/*
 * Handles the button on the legacy processor's error dialog: it logs an event chosen by screen
 * mode (2 gives A0231A, others A0222), dismisses the dialog, then retries or shows the send-error
 * dialog with the stored request code. A retry needs retryMode 1 and the shared static
 * AppConstants.retryCount below 2; it restarts the preview on the UI handler and reschedules the
 * activity's timeout.
 */
package app.camera.callback;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import app.kadai.scan.AppConstants;

import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;

/**
 * エラーダイアログのボタン押下処理
 */
public class LegacyRetryListener implements DialogInterface.OnClickListener {

    public final AndroidProcessImage processor;

    public final int retryMode;

    public final int requestCode;

    public LegacyRetryListener(AndroidProcessImage processor, int retryMode, int requestCode) {
        this.processor = processor;
        this.retryMode = retryMode;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialogIf, int i) {
        if (processor.screenMode == 2) {
            ErrorLogger.postEvent(processor.hostContext, ErrorLogger.EventCode.A0231A.ordinal(), 0, 0);
        } else {
            ErrorLogger.postEvent(processor.hostContext, ErrorLogger.EventCode.A0222.ordinal(), 0, 0);
        }

        dialogIf.dismiss();

        if (retryMode == 1) {
            // リトライモードが利用できるか
            if (AppConstants.retryCount < 2) {
                // retryCount rises only while a preview is pending and resets to 0 otherwise; from
                // 1 with previewPending true it becomes 2, so the next press falls through to the
                // send-error dialog.
                if (processor.previewPending) {
                    AppConstants.retryCount += 1;
                } else {
                    AppConstants.retryCount = 0;
                }

                // プレビューを再開
                processor.activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processor.installPreviewCallback();
                        processor.camera.startPreview();

                        processor.activity.setBusy(false);

                        if (!CameraFinder.enabled) {
                            processor.activity.releaseShutter();
                            processor.activity.startExternalCamera(false);
                        }
                    }
                });

                // カウントダウンをリセット
                processor.activity.scheduleTimeout();
                // Returning here keeps the send-error dialog from opening once a retry has been
                // set up.
                return;
            }
        }

        processor.showSendErrorDialog(requestCode);
    }

}
