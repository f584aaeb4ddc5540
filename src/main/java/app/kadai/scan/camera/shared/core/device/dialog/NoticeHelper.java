/*
 * Holds the notice dialog shown over the camera screen, so isShowing and dismiss can check it and
 * close it through one shared field.
 */
package app.kadai.scan.camera.shared.core.device.dialog;

import android.app.Dialog;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;

/**
 * 撮影画面のお知らせダイアログ。表示中は自動撮影のシャッターを切らない。
 * プレビューをタッチすると閉じる。
 */
public class NoticeHelper {

    public final A02CameraActivity activity;

    /** 表示中のお知らせ（無ければ null） */
    public Dialog dialog;

    public NoticeHelper(A02CameraActivity activity) {
        this.activity = activity;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog was already hidden, so a stale Dialog is never
        // kept.
        dialog = null;
    }
}
