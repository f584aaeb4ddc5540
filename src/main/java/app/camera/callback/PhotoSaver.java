/*
 * Receives the picture bytes from the legacy camera and saves them through
 * AndroidProcessImage.savePhoto. On success it closes any showing progress dialog and may start a
 * ProcessTask; on failure it shows ERR0006 and marks the processor ready for another capture. Null
 * data or a null camera returns at once and leaves processor.capturing untouched, while every
 * other path clears it at the end.
 */
package app.camera.callback;

import android.app.ProgressDialog;
import android.hardware.Camera;

import app.error.ErrorHandler;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;

/**
 * 撮影画像の保存
 */
public class PhotoSaver implements Camera.PictureCallback {

    public final AndroidProcessImage processor;

    public PhotoSaver(AndroidProcessImage processor) {
        this.processor = processor;
    }

    /**
     * 撮影画像の受け取り
     * @param byteData バイトデータ
     * @param camera カメラ
     */
    @Override
    public void onPictureTaken(byte[] byteData, Camera camera) {


        if (byteData == null) {
            return;
        }
        if (camera == null) {
            return;
        }

        // 保存
        if (AndroidProcessImage.savePhoto(processor, byteData)) {
            ProgressDialog dialog = processor.activity.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                // Shutter alpha is restored to 1 only when a progress dialog is actually showing,
                // and the field is then nulled so later checks see no dialog.
                processor.activity.updateShutterAlpha(1);
                processor.activity.progressDialog.dismiss();
                processor.activity.progressDialog = null;
            }
            // Processing starts unless the settings are panorama; with CameraFinder enabled it
            // starts even for panorama.
            if (!processor.settings.isPanorama() || CameraFinder.enabled) {
                try {
                    processor.activity.cancelAutoShot();
                    processor.new ProcessTask(processor.getContext()).execute("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A failed save, e.g. on a full storage: the progress dialog goes and ERR0006 is
            // shown, whose OK restarts the preview for the next shot.
            if (processor.activity.progressDialog != null) {
                processor.activity.progressDialog.dismiss();
            }
            processor.readyForCapture = true;
            processor.showErrorScreen(ErrorHandler.getErrorMessage("ERR0006"),
                    processor.activity.getString(R.string.ok), 1, 1, 0);
        }
        processor.capturing = false;
    }

}
