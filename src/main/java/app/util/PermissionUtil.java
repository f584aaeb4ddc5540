/*
 * Reports whether the app currently holds a given runtime permission by comparing
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * パーミッションの許可状態を確認する。
 */
public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
