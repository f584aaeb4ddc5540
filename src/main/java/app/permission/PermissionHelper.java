package app.permission;

import androidx.core.app.ActivityCompat;

/**
 * パーミッション要求の結果を受け取る側の型。androidx の ActivityCompat.OnRequestPermissionsResultCallback
 * と同じもの（FragmentActivity が既に実装している）。
 */
public class PermissionHelper {

    public interface PermissionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {
    }
}
