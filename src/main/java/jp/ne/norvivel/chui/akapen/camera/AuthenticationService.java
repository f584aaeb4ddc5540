/*
 * Re-validates the login and broadcasts the outcome inside the app. On start, when AppEnumUtils
 * reports that Google Play is not available and the intent has extras, app mode "0" first checks
 * the "session" extra with AuthClient and falls back to ID/password authentication, while any
 * other mode goes straight to ID/password. Results go out on action "jp.ne.norvivel.chui" as
 * "authResult" (OK, NG or ORTHER), or on "create_dialog_reauth" with DATA_ERROR for communication
 * errors. On success, the keys are saved through AppDataHelper, and the ID/password path also
 * writes them to the user's database record.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.error.AppException;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.rate.AppEnumUtils;
import app.storage.ExamDbHelper;
import app.submit.AuthClient;
import app.submit.AuthenticationTask;

import java.util.HashMap;

/**
 * 認証通信を行います。
 */
public class AuthenticationService extends Service {

  public static final int defaultResult = 0;

  
  public AuthenticationService() {
    super();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    
    // When Google Play is reported available, nothing is checked; the service only stops itself.
    if (!AppEnumUtils.isGooglePlayAvailable()) {
      // 認証クライアント
      final AuthClient client;
      client = new AuthClient(this.getApplicationContext(), null);
      "0".equals(AppDataHelper.getAppMode());
      // Opened here and closed in the finally below, even if reading the extras throws.
      ExamDbHelper helper = new ExamDbHelper(this);

      try {

        // 認証処理。
        // ①まず以下の方法でセッションキーを照合する。
        // ②セッションキーの照合に失敗した場合、ID/PASSによる再認証を行う。

        Bundle bundle = intent.getExtras();

        // Without extras, nothing is checked and no result is broadcast.
        if(bundle != null) {
          // Null when the extra is absent; the value is handed as is to whichever path runs.
          final String session = (String) bundle.get("session");
          if("0".equals(AppDataHelper.getAppMode())){
            // セッションキーの照合
            client.checkConnectionAsync(session, new AuthClient.ResultCallback() {

              @Override
              public void onResult(HashMap<String, String> result, Exception exception) {

                if (exception != null) {
                  // The error is cast to AppException to read its code; if the cast or the
                  // broadcast throws, the stack trace is printed and no broadcast is sent.
                  try {
                    // 通信エラー
                    AppException error = (AppException) exception;
                    String detail = error.errorCode;
                    // エラーメッセージを配信
                    {
                      Intent responseIntent = new Intent("create_dialog_reauth");
                      responseIntent.setPackage(AuthenticationService.this.getPackageName());
                      responseIntent.putExtra("DATA_ERROR", detail);
                      sendBroadcast(responseIntent);
                    }
                  } catch (Exception exp) {
                    exp.printStackTrace();
                  }
                  // Returns so that the result map is not read after an error.
                  return;
                }

                // セッションキーの照合成功
                if(result.get("result").equals("OK")){
                  {
                    // The session key is stored as the active one before the result is broadcast,
                    // so receivers already see it.
                    // ログイン実行中のセッション情報を登録します。
                    AppDataHelper.saveUserString("session_Key", session);
                    sendAuthResult(AuthenticationService.this, result.get("result"));
                  }
                }
                // セッションキーの照合失敗→ID/PASSでの再認証へ
                else{
                  {
                    // Any result other than "OK" falls back to ID/password authentication with the
                    // same session.
                    // ID/PASSでの再認証を行う。
                    runAuthentication(client, session, intent);
                  }
                }
              }
            });
          }
          else{
            // 認証サービスの呼び出し。
            runAuthentication(client, session, intent);
          }
        }
      }
      finally {
        helper.close();
      }
    }
    // サービスを終了
    stopSelf();
    
    // stopSelf() has already been requested above, whichever branch ran.
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * 認証を実施させます。
   * 
   * @param client 認証クライアント
   * @param session セッションキー
   */
  public final void runAuthentication(final AuthClient client,
      final String session, final Intent intent) {

    // Starts as null so the finally block skips close() when the constructor itself threw.
    UserDao userDao = null;

    try {
      // ID、パスワードの読み込み。
      userDao = new UserDao(this);
      userDao.open();
      // The user is looked up by the id saved under "user_Id"; if no record matches, the "ORTHER"
      // result is broadcast instead of attempting a login.
      long userId = AppDataHelper.getUserLong("user_Id");
      UserRecord user = userDao.findUserById(userId);

      // IDとパスワードが取得できた場合
      if (user != null) {
        final String id = user.memberCode;
        final String passwd = user.password;
        // 自動ログイン処理の実施。
        final long lUserId = user.id;
        AuthClient.AuthListener listener = new AuthClient.AuthListener() {
          @Override
          public void onResult(HashMap<String, String> result, Exception exception) {
            onAuthenticationResult(lUserId, result, exception);
          }
        };
        // Runs asynchronously; onAuthenticationResult broadcasts the result.
        new AuthenticationTask(client, id, passwd, user.identifierApp, listener)
            .execute();
      }else{
        // 認証処理の失敗を通知
        sendAuthResult(this, "ORTHER");
      }
    } catch (Exception exp) {
      // 例外時は何もしない
    } finally {
      // Closes the DAO on every path, including the swallowed exception.
      if (userDao != null) {
        userDao.close();
      }
    }
  }

  /**
   * ID/PASSによる再認証の結果。成功なら新しいキーを保存して OK、拒否なら NG、
   * 通信エラーなら再認証ダイアログ（DATA_ERROR）を配信します。
   */
  public final void onAuthenticationResult(long userId, HashMap<String, String> result, Exception exception) {
    // A null result is treated like a communication error. For example, a null result with no
    // exception sends DATA_ERROR "ERR0001", while an AppException sends its own errorCode.
    if (exception != null || result == null) {
      Intent responseIntent = new Intent("create_dialog_reauth");
      responseIntent.setPackage(getPackageName());
      responseIntent.putExtra("DATA_ERROR", exception instanceof AppException ? ((AppException) exception).errorCode : "ERR0001");
      sendBroadcast(responseIntent);
      return;
    }
    // Any value other than "OK", including a missing "result" key, yields NG, and nothing is
    // stored.
    if (!"OK".equals(result.get("result"))) {
      sendAuthResult(this, "NG");
      return;
    }
    String sessionKey = result.get("session_key");
    String authKey = result.get("auth_key");
    // The database record is updated first and the preferences second, so both hold the new keys
    // before OK is broadcast.
    UserDao userDao = new UserDao(this);
    try {
      userDao.open();
      userDao.updateSessionKeys(userId, sessionKey, authKey);
    } finally {
      userDao.close();
    }
    AppDataHelper.saveUserString("session_Key", sessionKey);
    AppDataHelper.saveUserString("auth_Key", authKey);
    sendAuthResult(this, "OK");
  }

  /**
   * 認証結果のIntentを発行します。 引数は、認証結果。
   */
  public static void sendAuthResult(AuthenticationService service, String value) {
    {
      // 認証結果の応答処理。
      Intent responseIntent = new Intent("jp.ne.norvivel.chui");
      // setPackage limits delivery to receivers inside this app.
      responseIntent.setPackage(service.getPackageName());
      responseIntent.putExtra("authResult", value);
      service.sendBroadcast(responseIntent);
    }
  }

}
