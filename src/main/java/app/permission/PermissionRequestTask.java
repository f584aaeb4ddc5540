/*
 * Answers a permission request without prompting the user. It checks each permission's current
 * state through PackageManager and hands the results straight to the activity's
 * onRequestPermissionsResult. The activity must implement OnRequestPermissionsResultCallback, or
 * the cast at the end fails.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * ActivityCompat.requestPermissions の Android M 未満の経路：要求せずに現在の許可状態を調べ、
 * 結果をアクティビティの onRequestPermissionsResult に渡す。
 */
public class PermissionRequestTask implements Runnable {

    public final String[] permissions;
    public final Activity activity;
    public final int requestCode;

    public PermissionRequestTask(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // The array matches permissions by index. Each entry is PERMISSION_GRANTED or
        // PERMISSION_DENIED for this app's package, and an empty permissions array yields an empty
        // result.
        int[] grantResults = new int[permissions.length];
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
        }
        ((ActivityCompat.OnRequestPermissionsResultCallback) activity)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
