/*
 * Static helpers for the app's storage location: the free space in megabytes and recreating the
 * ErrorLog folder.
 */
package app.kadai.scan;

import android.content.Context;

import java.io.File;

import jp.ne.norvivel.chui.akapen.camera.CustomApplication;

/**
 * 撮影データの保存先（アプリのストレージ）の状態。
 */
public class CameraSettings {

    public CameraSettings() {
    }

    /**
     * 保存先の空き容量（MB）。ストレージが使えない場合は 0。
     */
    public static long getFreeSpace(Context context) {
        String storagePath = FileUtil.getStoragePath(context);
        if (storagePath == null || storagePath.length() == 0) {
            return 0L;
        }
        // Integer division drops the remainder: 1,572,864 bytes gives 1.
        return new File(storagePath).getUsableSpace() / (1024L * 1024L);
    }

    /**
     * ログを書く前に保存先のフォルダ（ErrorLog）を用意し直す。ストレージが使えない場合は何もしない。
     */
    public static void refresh() {
        Context context = CustomApplication.appContext;
        // Skips the work when the application context is not set yet or storage is not mounted.
        if (context == null || !FileUtil.isStorageMounted()) {
            return;
        }
        FileUtil.makeDirs(FileUtil.getFilePath(context, "ErrorLog"));
    }
}
