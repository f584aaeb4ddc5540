/*
 * Stores the application context in the static appContext at startup. Also, when AppEnumUtils
 * reports that Google Play is not available and the device runs Android O or later, it registers
 * the high-importance "channel_id" notification channel if it does not exist yet.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.kadai.scan.EncodedData;
import app.rate.AppEnumUtils;

public class CustomApplication extends Application {

  // コンテキスト
  public static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // ライセンスキーの読み込み
    try {
      byte[] tmpLic = EncodedData.licenceKeyValue;
    }catch (SecurityException e) {
      // 例外は無視
    }

    // アプリ起動時にコンテキストを格納
    appContext = this.getApplicationContext();
    if (!AppEnumUtils.isGooglePlayAvailable()) {
      //Android O以上の場合、NotificationChannelの登録をする
      if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only when missing, so later launches leave the existing channel and its user
        // settings alone.
        if (manager.getNotificationChannel("channel_id") == null) {
          NotificationChannel channel = new NotificationChannel("channel_id", "PUSH\u901a\u77e5",
                  NotificationManager.IMPORTANCE_HIGH);
          // The lock screen shows these notifications with private visibility.
          channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
          manager.createNotificationChannel(channel);
        }
      }
    }
  }
}
