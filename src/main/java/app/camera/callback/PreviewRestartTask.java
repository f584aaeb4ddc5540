/*
 * Restarts the camera preview with the processor as frame callback, clears the busy state, and
 * restarts the external camera when CameraFinder is disabled. Unlike the matching steps in
 * ErrorDialogClickListener, it schedules no timeout.
 */
package app.camera.callback;

import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;

/**
 *
 * プレビューを再開する
 *
 */
public class PreviewRestartTask implements Runnable {

    /** 画像処理実行クラス */
    public final AndroidProcessImageSH01D processor;

    /**
     * コンストラクタ
     */
    public PreviewRestartTask(AndroidProcessImageSH01D processor) {
        this.processor = processor;
    }

    @Override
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

}
