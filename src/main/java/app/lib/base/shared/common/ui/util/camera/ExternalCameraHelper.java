/*
 * Supports taking photos with an external camera app. createImageFile makes an empty JPEG file
 * under captureDir for the camera to write into, and a subclass's prepareIntent attaches the
 * output target to the capture intent. The instance fields hold the state of one pending capture
 * until reset clears it. decodeBitmap and readBounds open the resulting URI and pass the stream to
 * ScanStateUtil. cleanup deletes leftover files in the same directory.
 */
package app.lib.base.shared.common.ui.util.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;

import app.kadai.scan.ScanStateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 外部カメラアプリでの撮影を補助するクラス。
 * 撮影先の一時ファイルを作り、撮影インテントを準備し、撮影画像をURIから読み込む。
 */
public abstract class ExternalCameraHelper {

    /** FileProviderのauthority（マニフェストの&lt;provider&gt;と同じ値） */
    public static final String AUTHORITY = "jp.co.norvivel.fourskills.camera.fileprovider";

    /** 撮影画像の一時保存ディレクトリ名 */
    public static final String CAPTURE_DIR = "ExternalCamera";

    /** 撮影結果の受け取り先 */
    public interface Callback {
        void onPhotoCaptured(Context context, int requestCode, Uri uri);

        void showLoadFailedDialog(Context context, int requestCode);
    }

    /**
     * -1 means no capture is pending. reset restores this value and nulls the other state fields.
     */
    public int requestCode = -1;  // -1: 撮影要求なし
    public String photoPath = null;
    public Uri photoUri = null;
    public Reference<Activity> activityRef = null;
    public Callback callback = null;

    /**
     * 撮影画像の保存先となる空の一時ファイルを作成する（FileProviderで公開する外部ファイル領域）。
     */
    public static File createImageFile(Context context) throws IOException {
        File dir = captureDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(new Date());
        // The second-resolution timestamp is only a prefix. createTempFile adds its own unique
        // part, so two captures within the same second still get different files.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
    }

    public static File captureDir(Context context) {
        // getExternalFilesDir can return null when external storage is unavailable. In that case
        // the capture folder falls back to internal app storage.
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, CAPTURE_DIR);
    }

    /**
     * 撮影インテントに出力先を設定する。
     */
    public abstract Intent prepareIntent(Intent intent, Activity activity, Uri uri);

    public void reset() {
        requestCode = -1;
        photoPath = null;
        photoUri = null;
        activityRef = null;
        callback = null;
    }

    /**
     * 一時保存ディレクトリに残った撮影画像を削除する。
     */
    public void cleanup(Context context) {
        if (context == null) return;
        // listFiles returns null when the directory does not exist, so the method does nothing.
        // Subdirectories are skipped, and only plain files are deleted.
        File[] files = captureDir(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * URIの画像を読み込む。region（元画像の座標）がnullなら全体、sampleSizeで縮小する。
     */
    public Bitmap decodeBitmap(Context context, Uri uri, Rect region, int sampleSize) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        // When the resolver gives no stream, the result is null rather than an exception. The
        // finally block closes the stream even if decoding throws.
        if (is == null) return null;
        try {
            return ScanStateUtil.decodeRegion(is, region, sampleSize);
        } finally {
            is.close();
        }
    }

    /**
     * URIの画像のサイズ（sampleSizeで縮小した大きさ）を返す。
     */
    public Rect readBounds(Context context, Uri uri, int sampleSize) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        // A missing stream gives an empty Rect, whose width and height are 0, instead of null.
        if (is == null) return new Rect();
        try {
            return ScanStateUtil.readBounds(is, sampleSize);
        } finally {
            is.close();
        }
    }

    /**
     * 背面カメラのセンサーが逆向き（270度）に取り付けられた端末ならtrue。
     * その端末では撮影画像が上下逆になるため、180度回転を加える。
     */
    public boolean isReversedCamera(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Only the first back-facing camera in the ID list decides the result. For example, a
            // sensor orientation of 90 gives false and 270 gives true. When there is no back
            // camera, the method returns false.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    return orientation != null && orientation == 270;
                }
            }
        } catch (Exception e) {
            // Any failure to query the camera service, for example an access error, is logged and
            // treated as not reversed.
            e.printStackTrace();
        }
        return false;
    }
}
