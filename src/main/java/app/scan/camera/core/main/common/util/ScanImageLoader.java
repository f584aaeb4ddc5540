/*
 * Forwards to ImagePreview. loadFrom sets the single shared image path, and showIn draws that
 * image into the view.
 */
package app.scan.camera.core.main.common.util;

import android.widget.ImageView;

import app.kadai.scan.ImagePreview;

/**
 * 画像ビューア用の読み込み。ImagePreview と同じ1枚の画像を使う。
 */
public class ScanImageLoader {

    public static void loadFrom(String path) {
        ImagePreview.setPath(path);
    }

    public static void showIn(ImageView view) {
        ImagePreview.showIn(view);
    }
}
