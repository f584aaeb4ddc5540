/*
 * Receives the bytes of a still capture and saves them through the processor. On success it starts
 * an ImageProcessTask, unless panorama mode is on and CameraFinder is disabled. Null bytes or a
 * null camera end the call at once, and no flags or dialogs change.
 */
package app.camera.callback;

import android.hardware.Camera;

import app.error.ErrorHandler;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * インカメラ実行時の画像を取得処理<br>
 *
 */
public class PictureTakenCallback implements Camera.PictureCallback {

    /** 画像処理実行クラス */
    public final AndroidProcessImageSH01D processor;

    /**
     * コンストラクタ。<br>
     */
    public PictureTakenCallback(AndroidProcessImageSH01D processor) {
        this.processor = processor;
    }

    /*
	 * イベント処理<br>
	 *
	 * @param bytes 画像格納変数<br>
	 *
	 * @param camera カメラオブジェクト<br>
	 */
    public void onPictureTaken(byte[] bytes, Camera camera) {


        if (bytes == null) {
            return;
        }

        if (camera == null) {
            return;
        }

        // ■ 画像を保存
        boolean bSaveSucceeded = processor.savePictureData(bytes);
        // On this failure path isVideoCapturing becomes false and isCaptureReady becomes true
        // before ERR0006 is shown. The progress dialog is dismissed even when it is not showing,
        // and the field is not cleared.
        if (!bSaveSucceeded) {
            processor.isVideoCapturing = false;
            // A failed save, e.g. on a full storage: the progress dialog goes and ERR0006 is
            // shown, whose OK restarts the preview for the next shot.
            if (processor.activity.progressDialog != null) {
                processor.activity.progressDialog.dismiss();
            }
            processor.isCaptureReady = true;
            processor.showMessage(ErrorHandler.getErrorMessage("ERR0006"),
                    processor.activity.getString(R.string.ok), 1, 1, 0);
            return;
        }

        // プログレスダイアログ削除
        if (processor.activity.progressDialog != null
            && processor.activity.progressDialog.isShowing()) {

            // Shutter alpha goes back to 1 only when a dialog was actually showing. The field is
            // set to null so later checks skip it.
            processor.activity.updateShutterAlpha(1);

            processor.activity.progressDialog.dismiss();
            processor.activity.progressDialog = null;
        }

        // The task runs when panorama is off, or whenever CameraFinder is enabled. A panorama shot
        // with CameraFinder disabled is saved but not processed here.
        if (!processor.cameraSettings.isPanorama() || CameraFinder.enabled) {

            // 処理結果取得タスク開始(撮影・バーコード読み取り)
            AndroidProcessImageSH01D.ImageProcessTask task = processor.new ImageProcessTask(
                    processor.getContext());
            task.execute("");
        }

        // 撮影中フラグを解除する
        processor.isVideoCapturing = false;
    }
}
