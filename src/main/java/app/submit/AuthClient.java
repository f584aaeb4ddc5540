/*
 * Client for the authentication endpoints. The session check runs in an AsyncTask and reports back
 * through ResultCallback on the main thread. Login and session refresh block the caller. Every
 * request sends a JSON object tagged by operation as the form field data. Responses are flattened
 * to string maps, or, for the refresh, written into the users table, the stored user info and the
 * passed UserRecord.
 */
package app.submit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import app.error.AppException;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.net.HttpClient;

/**
 * 認証クライアント。サーバとの通信は HttpClient のフォーム POST（session と data=JSON）で行う。
 * <ul>
 * <li>セッションキーの照合: /camerabackend/checkSessionService/ → {"result":"OK"|"NG"}</li>
 * <li>ID/パスワードによる認証: /camerabackend/loginService/ →
 * {"result":"OK","session_key":…,"auth_key":…} または {"result":"NG","result_code":…}</li>
 * <li>セッションキーの更新（認証キーを使う）: /camerabackend/updateSessionService/ →
 * {"result_code":"0","result":"OK","session_key":…,"auth_key":…}、拒否は "1"、セッション鍵切れは "101"</li>
 * </ul>
 */
public class AuthClient {

    public Context context;
    public HttpClient httpClient = new HttpClient();

    public AuthClient(Context context, Activity activity) {
        this.context = context;
    }

    /**
     * セッションキーが有効かをサーバに照合する。結果はメインスレッドで callback に渡す。
     * 成功時は応答の各キー（"result" が "OK" なら有効）、失敗時は null と例外
     * （AppException の errorCode がエラーコード、または SSLException）。
     */
    public void checkConnectionAsync(final String sessionKey, final ResultCallback callback) {
        // doInBackground runs off the main thread, and onPostExecute runs on it. The error field
        // carries any exception from the first to the second.
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            private Exception error;

            @Override
            protected HashMap<String, String> doInBackground(Void... voids) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("TAG", "CHECK_SESSION");
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("data", data.toString());
                    JSONObject json = httpClient.postForm(context,
                            HttpClient.baseUrl() + "/camerabackend/checkSessionService/",
                            params, sessionKey, 1, "Check Session I/F", 1);
                    // A null response is turned into an AppException with code ERR0001. The
                    // callback then receives a null result together with that exception.
                    if (json == null) {
                        throw new AppException("ERR0001");
                    }
                    return toMap(json);
                } catch (Exception e) {
                    error = e;
                }
                // Any failure leaves the result null with error set. The callback is called in
                // every case.
                return null;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                callback.onResult(result, error);
            }
        }.execute();
    }

    /**
     * ID（会員コード）とパスワードで認証する（同期処理）。
     * 応答の各キーを返す: "result"（"OK"で成功）、"session_key"、"auth_key"、失敗時は "result_code"。
     */
    public HashMap<String, String> confirmAuthentication(String loginId, String password, String terminalId)
            throws AppException, SSLException {
        JSONObject data = new JSONObject();
        try {
            data.put("TAG", "LOGIN");
            data.put("user_name", loginId);
            data.put("password", password);
            data.put("device_cd", terminalId);
        } catch (Exception e) {
            // A failure while building the JSON is wrapped in an AppException with code ERR0001,
            // using the original message.
            throw new AppException(e.getMessage(), "ERR0001");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("data", data.toString());
        // Unlike the other two calls, the login uses postFormBasic and sends no session key.
        JSONObject json = httpClient.postFormBasic(context,
                HttpClient.baseUrl() + "/camerabackend/loginService/", params, "Login I/F");
        return toMap(json);
    }

    /**
     * 認証キーでセッションキーを更新する（同期処理）。成功すると新しいキーを users テーブルに、
     * 現在のユーザならユーザ情報（session_Key, auth_Key）にも保存し、user のフィールドも更新する。
     *
     * @return 0 = 更新した、1 = 拒否された、2 = エラー、101 = セッション鍵切れ
     */
    public int refreshSession(UserRecord user) {
        try {
            JSONObject data = new JSONObject();
            data.put("TAG", "UPDATE_SESSION");
            data.put("user_name", user.memberCode);
            data.put("auth_key", user.authKey);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("data", data.toString());
            JSONObject json = httpClient.postForm(context,
                    HttpClient.baseUrl() + "/camerabackend/updateSessionService/",
                    params, user.sessionKey, 1, "Update Session I/F", 2);
            // No response counts as an error, code 2.
            if (json == null) {
                return 2;
            }
            // optString returns an empty string for a missing key, so a response without
            // result_code falls through to 1. For example, {"result_code":"0","result":"NG"} also
            // returns 1.
            String resultCode = json.optString("result_code");
            if ("0".equals(resultCode) && "OK".equals(json.optString("result"))) {
                // getString throws when either key is missing. The catch below then returns 2
                // before the database or the user fields are touched.
                String sessionKey = json.getString("session_key");
                String authKey = json.getString("auth_key");
                UserDao userDao = new UserDao(context);
                try {
                    // The users table is updated first. The finally block closes the DAO even if
                    // the update throws, and the method then returns 2 with user unchanged.
                    userDao.open();
                    userDao.updateSessionKeys(user.id, sessionKey, authKey);
                } finally {
                    userDao.close();
                }
                // Stored user info is overwritten only when this record is the current user, which
                // is matched by the saved user_Id.
                if (user.id == AppDataHelper.getUserLong("user_Id")) {
                    AppDataHelper.saveUserString("session_Key", sessionKey);
                    AppDataHelper.saveUserString("auth_Key", authKey);
                }
                // The passed record is updated last, so it gets the new keys only after the table
                // write has succeeded.
                user.sessionKey = sessionKey;
                user.authKey = authKey;
                return 0;
            }
            if ("101".equals(resultCode)) {
                return 101;
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    /** = refreshSession(user)（client があればその client で行う） */
    public int updateSession(Context context, AuthClient client, UserRecord user) {
        // Uses client when one is given, otherwise this instance. The result codes are the same as
        // refreshSession's.
        return (client != null ? client : this).refreshSession(user);
    }

    /**
     * Each top-level value is read with optString, so numbers become their text and nested objects
     * become their JSON string. HashMap keeps no key order.
     */
    private static HashMap<String, String> toMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    /** checkConnectionAsync の結果 */
    public interface ResultCallback {
        void onResult(HashMap<String, String> result, Exception e);
    }

    /** AuthenticationTask（ID/パスワード認証）の結果 */
    public interface AuthListener {
        default void onResult(HashMap<String, String> result, Exception e) {
        }
    }

    /** UserScreenCheckTask（セッション更新）の結果 */
    public interface SessionListener {
        default void onResult(Integer result, Exception e) {
        }
    }
}
