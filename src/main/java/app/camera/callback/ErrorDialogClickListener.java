/*
 * Handles the button press on a camera error dialog. It logs which dialog was closed, dismisses
 * it, and then either restarts the preview for a retry or shows a follow-up message before the
 * camera resumes. It reads and writes state on the image processor given to the constructor, and
 * it uses the static retry counter in AppConstants. Because of that counter, whether a retry is
 * allowed depends on how many retries came before in the same run. With mode 1 and fewer than two
 * retries counted, the retry path returns early. Otherwise the overlay turns white and the network
 * state picks between an upload dialog and a plain alert.
 */
package app.camera.callback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import app.error.AppException;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.camera.dialog.ErrorNotifier;
import app.camera.dialog.LogUploadDialog;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * All three fields are final and set once in the constructor. The mode field decides whether the
 * retry path is tried, and kind picks the screen id reported by the offline alert.
 */
public class ErrorDialogClickListener implements DialogInterface.OnClickListener {

    /** 画像処理実行クラス */
    public final AndroidProcessImageSH01D processor;

    /** 再生画面制御 */
    public final int mode;

    /** 種類 */
    public final int kind;

    /**
     * コンストラクタ
     */
    public ErrorDialogClickListener(
            AndroidProcessImageSH01D processor,
            final int mode, final int kind) {
        // The processor is not checked for null here. It is dereferenced on every click, so a null
        // would fail only when the dialog is answered.
        this.processor = processor;
        this.mode = mode;
        this.kind = kind;
    }

    /**
     * イベント処理<br>
     *
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        /** ダイアログ復帰をログに残します。 */
        int dialogMode = processor.dialogMode;
        Context context2 = processor.context2;

        // dialogMode 2 logs A0231A; any other value logs A0222.
        if(dialogMode == 2) {
            app.errorlog.ErrorLogger.postEvent(
                    context2,
                    app.errorlog.ErrorLogger.EventCode.A0231A.ordinal(), 0,0);
        } else {
            app.errorlog.ErrorLogger.postEvent(
                    context2,
                    app.errorlog.ErrorLogger.EventCode.A0222.ordinal(), 0, 0);
        }


        // ダイアログを閉じる
        dialog.dismiss();

        // The retry path runs only with mode 1 and a retryCount of 0 or 1. The count goes up only
        // while the preview is active and otherwise drops to 0. With the preview running, clicks
        // move it 0 to 1 to 2, and at 2 the next click falls through to the message dialogs below.
        if (mode == 1) {
            // インカメ画像破棄リトライ
            if (AppConstants.retryCount < 2) {
                // リトライonインカメ画面の場合counterアップ
                if (processor.previewActive) {
                    AppConstants.retryCount ++;

                }else{
                    AppConstants.retryCount = 0;
                }

                // インカメ画面再開UIスレッドから再開は
                processor.activity.uiHandler.post(new  Runnable() {
                    // Runs on the activity's UI handler. The processor is registered again as
                    // preview callback before startPreview, so new frames reach it once the
                    // preview is back.
                    public void run() {
                        // 画像を取り込んでコードを検出する用
                        processor.camera.setPreviewCallback(processor);
                        processor.camera.startPreview();

                        // シャッターボタンを再度有効にします。
                        if (!CameraFinder.enabled) {
                            processor.activity.releaseShutter();
                        }
                        // タイマースケジュール
                        processor.activity.scheduleTimeout();
                    }
                });
                // Returning here skips the white overlay and both follow-up dialogs, so a retry
                // shows nothing apart from the logged event.
                return;
            }
        }

        // This point is reached when mode is not 1 or the retry limit has been hit. The overlay
        // stays white while the next dialog is up. Only the upload dialog's dismissal sets it back
        // to transparent.
        processor.overlay.postInvalidate();
        processor.overlay.setBackgroundResource(R.color.A02CameraWhite);
        // Both branches pick the same message from the stored app_Cd. Online shows a
        // LogUploadDialog, and offline shows an alert through DialogUtil.
        if(AppDataHelper.isNetworkAvailable(processor.activity)){
            String msg;
            /** スキャン種類が「3」(中学模試)の場合 */
            if("3".equals(AppDataHelper.getUserString("app_Cd"))){
                msg = processor.getContext().getString(R.string.txt_error_message_chu_moshi);
            }else{
                msg = processor.getContext().getString(R.string.txt_error_message);
            }

            AlertDialog uploadDialog = new LogUploadDialog(processor.activity, msg, "\u306f\u3044", 1);
            //ダイアログの表示
            uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            uploadDialog.show();
            /**アップロード可動　*/
            boolean bUpload = AppConstants.uploadEnabled;
            // The dismiss listener is attached after show(). Restarting the preview, clearing the
            // busy state and rescheduling the timeout all wait until the upload dialog closes. The
            // timeout is scheduled directly, not through the posted Runnable.
            uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Undoes the white background set before the dialog appeared.
                    processor.overlay.setBackgroundResource(R.color.A02CameraTransparent);
                    // インカメ画面再開
                    processor.activity.uiHandler.post(new  Runnable() {
                        public void run() {
                            // 画像を取り込んでコードを検出する用
                            processor.camera.setPreviewCallback(processor);
                            processor.camera.startPreview();
                            // シャッターボタンを再度有効にします。
                            processor.activity.setBusy(false);
                            if (!CameraFinder.enabled) {
                                // インカメ画面再開
                                processor.activity.startExternalCamera(false);
                            }
                        }
                    });
                    // 【ログ集取得】タイマースケジュール
                    processor.activity.scheduleTimeout();
                }
            });

            //設定
            uploadDialog.setCancelable(false);
        }
        else
        {
            // The catch only prints the trace for any exception raised while the message is chosen
            // or the alert is built. The finally block still calls postUiUpdate on the processor,
            // whether or not the alert was shown.
            try {
                String msg;
                /** スキャン種類が「3」(中学模試)の場合 */
                if("3".equals(AppDataHelper.getUserString("app_Cd"))){
                    msg = processor.getContext().getString(R.string.txt_error_message_chu_moshi);
                }else{
                    msg = processor.getContext().getString(R.string.txt_error_message);
                }

                // In the offline case the camera resumes only from this alert's button handler,
                // after the user answers.
                DialogUtil.showAlert(processor.activity, null, msg, "\u306f\u3044",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    // A kind of 2 reports screen A02-3, and any other kind reports
                                    // A02-2.
                                    String screenId = (kind == 2) ?
                                            "A02-3" : "A02-2";
                                    // If showError throws AppException, the ErrorNotifier is never
                                    // created. The camera still resumes below, because the catch
                                    // only prints the trace.
                                    processor.resourceHelper.showError("ERR0002",
                                            null, processor.activity, screenId, "");

                                    // ログ出力
                                    new ErrorNotifier(processor.resourceHelper.errorCode,
                                            processor.activity,
                                            1);

                                } catch (AppException e) {
                                    e.printStackTrace();
                                }

                                /** カメラ開始１ */
                                processor.activity.setBusy(false);
                                if (!CameraFinder.enabled) {
                                    // インカメ画面再開
                                    processor.activity.startExternalCamera(false);
                                }
                                // 【ログ集取得】タイマースケジュール
                                processor.activity.scheduleTimeout();
                            }
                        });
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                processor.postUiUpdate();
            }
        }
    }
}
