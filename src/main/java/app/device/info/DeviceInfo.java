/*
 * One static check of Google Play services availability, delegated to AppEnumUtils.
 */
package app.device.info;

import app.rate.AppEnumUtils;

/**
 * 端末の情報。
 */
public class DeviceInfo {

    /**
     * Google Play 開発者サービスのある端末かどうか。AppEnumUtils.isGooglePlayAvailable() と同じ値を返す。
     */
    public static boolean isGmsCore() {
        return AppEnumUtils.isGooglePlayAvailable();
    }
}
