/*
 * Capture target for devices below API 24. EXTRA_OUTPUT is a file URI built from photoPath, not
 * from the uri argument, and without photoPath the intent is returned unchanged.
 */
package app.lib.base.shared.common.ui.util.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * API 24未満用。カメラアプリにはファイルのURIを渡す。
 */
public class FileCameraHelper extends ExternalCameraHelper {

    @Override
    public Intent prepareIntent(Intent intent, Activity activity, Uri uri) {
        if (photoPath != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        }
        return intent;
    }
}
