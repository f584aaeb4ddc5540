/*
 * Keeps at most one decoded Bitmap in a static field shared across the process. setPath drops the
 * old reference before decoding, and showIn does nothing unless both the view and the bitmap are
 * non-null.
 */
package app.kadai.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * プレビュー画像を1枚だけ保持する。setPath で読み込み、showIn でビューに表示し、release で手放す。
 */
public class ImagePreview {

    public static Bitmap bitmap = null;

    /**
     * 表示する画像ファイルを指定して読み込む（前の画像は手放す）。ファイルがなければ画像なし。
     */
    public static void setPath(String filePath) {
        release();
        if (filePath != null && new File(filePath).exists()) {
            // decodeFile returns null for a file it cannot decode, which leaves no image.
            bitmap = BitmapFactory.decodeFile(filePath);
        }
    }

    /**
     * 読み込んだ画像をビューに表示する。
     */
    public static void showIn(ImageView view) {
        if (view != null && bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * 保持している画像を手放す。
     */
    public static void release() {
        // Only the reference is dropped; recycle is not called, so a view that still shows the
        // image keeps working.
        bitmap = null;
    }
}
