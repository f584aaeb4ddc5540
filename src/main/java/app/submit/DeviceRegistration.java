/*
 * Registers or unregisters the device's push token with the backend in one POST, with the path
 * chosen by the requestType given to the constructor. The constructor stores the request body,
 * token and user name. sendDeviceRequest then fills the body's TAG, token_id, os_cd and user_name
 * keys, posts it with the stored session key as both header and form field, and hands a 200 body
 * to ApiResponseParser. For unregistration, a 403, 460 or 470 refreshes the session through
 * AuthClient and resends once with refresh off. Network failures become AppException codes, while
 * SSLException passes through to the caller.
 */
package app.submit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import app.error.AppException;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.MultipartWriter;
import app.net.ApiResponseParser;
import app.net.HttpClient;

/**
 *
 * @desc デバイス登録クラス
 */
public class DeviceRegistration {

    //コンテキスト
    public Context context;

    //アクティビティ
    public Activity activity;

    //リクエストボディ
    public JSONObject requestBody = null;

    //レスポンス解析
    public ApiResponseParser responseParser = null;

    //文字列
    private Charset enc = Charset.forName("UTF-8");

    //レスポンス
    public InputStream responseStream = null;

    //デフォルトのレスポンス解析
    public ApiResponseParser defaultResponseParser = null;

    //デバイストークン
    public String deviceToken = null;

    //リクエストURL
    public String requestUrl = null;

    //ユーザ名
    public String userName = null;
    
    //リクエストタイプ
    public int requestType = 1;
    
    //レスポンス値
    public String resultText = null;

    /**
     * @desc デバイス登録のコンストラクタ
     * @param jsonObject リクエストボディ
     * @param context コンテキスト
     * @param deviceToken デバイストークン
     * @param userName ユーザ名
     * @param subClass 未使用
     * @param requestType リクエストタイプ
     */

    public DeviceRegistration(JSONObject jsonObject, Context context,
            String deviceToken, String userName, String subClass, int requestType) {
        // activity stays null when context is not an Activity, and the response parsers then get
        // null for it.
        if (context instanceof Activity)
            this.activity = (Activity)context;

        // The same JSONObject is filled in by each sendDeviceRequest call, so earlier keys are
        // overwritten rather than cleared. It must not be null, because the form data is built by
        // calling toString on it outside the guarded puts.
        this.requestBody = jsonObject;

        this.context = context;

        this.deviceToken = deviceToken;

        this.userName = userName;
        
        // Only 1 (register) and 2 (unregister) get their own handling. Any other value builds an
        // unregister request, skips both non-200 checks and returns NG on a timeout.
        this.requestType = requestType;
        
        // This parser is built once here with the activity resolved above; sendDeviceRequest makes
        // a fresh responseParser for each call instead.
        defaultResponseParser = new ApiResponseParser(context, activity);

    }

    /**
     * @desc プッシュ通知のデバイストークンをサーバに登録（解除）するメソッド
     * @param context コンテキスト
     * @param userRecord ログインユーザ情報
     * @param isErrorDisplay エラーダイアログ表示有無
     * @param refresh 403/460/470 でセッション鍵を更新して送り直すか（送り直しでは false）
     * @return 処理結果
     * @throws AppException
     * @throws SSLException
     */
    public String sendDeviceRequest(Context context, UserRecord userRecord, boolean isErrorDisplay, boolean refresh) throws AppException, SSLException {
        
        HttpURLConnection conn = null;

        // A null or empty token counts as success and returns OK without any network access.
        if(deviceToken==null || deviceToken.isEmpty()) {
            return "OK";
        }

        try{
            //ネットワークチェック処理を呼び出す
            if (!AppDataHelper.isNetworkAvailable(context)) {

                //接続エラー例外を発生させる
                throw new ConnectException();
            }

            //レスポンス解析にセット
            responseParser = new ApiResponseParser(this.context, activity);
            // A new parser per call makes the error-dialog flag apply to this request only. The
            // parser uses this.context, while the network check, preferences, session refresh and
            // user lookup use the context argument.
            responseParser.showErrorDialog = isErrorDisplay;
            
            //リクエストタイプを判別し、リクエストを設定する
            String requestTag = "REGISTER_DEVICE";
            // os_cd starts at 3, and registration sends it unchanged.
            String osCode = "3";
            String typeService = "Register Device ID I/F";
            if (requestType==1) {
                String tokenId = this.deviceToken;
                try {
                    requestBody.put("TAG", requestTag);
                    requestBody.put("token_id", tokenId);
                    requestBody.put("os_cd", osCode);
                    requestBody.put("user_name", this.userName);
                    requestBody.toString(2);
                } catch (Exception e) {
                }

                //Register Device ID I/F
                requestUrl = HttpClient.baseUrl() + "/camerabackend/registDeviceService/";
            }else{
                requestTag = "UNREGISTER_DEVICE";
                typeService = "Unregister Device ID I/F";
                SharedPreferences perf = context.getSharedPreferences("prefMyGCM", Context.MODE_PRIVATE);
                //呼び出し元が設定したキーから値を読み取る
                String currentRegistrationId = perf.getString("currentRegistrationId", "");
                // If the stored registration id differs from this marker, os_cd becomes 2 and the
                // stored id is sent as token_id, which is an empty string when no id is stored. If
                // it equals the marker, os_cd stays 3 and deviceToken is sent instead.
                if (!"gcm_was_deleted".equals(currentRegistrationId)) {
                    osCode = "2";
                }
                if (!osCode.equals("2")) {
                    currentRegistrationId = this.deviceToken;
                }

                try {
                    requestBody.put("TAG", requestTag);
                    requestBody.put("token_id", currentRegistrationId);
                    requestBody.put("os_cd", osCode);
                    requestBody.put("user_name", this.userName);
                    requestBody.toString(2);
                } catch (Exception e) {
                }

                //Unregister Device ID I/F
                requestUrl = HttpClient.baseUrl() + "/camerabackend/deleteDeviceService/";
            }
            
            // requestUrl is chosen by the branch above and stays on the field after the call.
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // Reads may wait 50 seconds and connects 30. Running out of time raises a timeout
            // exception, which the catch below maps to ERR0012 or ERR0014.
            conn.setReadTimeout(50000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            // The session key is read from stored user data on every call, for both the header and
            // the session form field, so the resend after a refresh carries the new key.
            conn.setRequestProperty("X-LOCAL-APP-HTTPS-KEY",
                    AppDataHelper.getUserString("session_Key"));
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            Map<String, String> param = new HashMap<String, String>();
            param.put("session", AppDataHelper.getUserString("session_Key"));
            param.put("data", requestBody.toString());
            MultipartWriter.writeParams(conn, param);
            int responseCode = conn.getResponseCode();

            // For registration, any code other than 200 gives "NG". For unregistration, 403, 460
            // and 470 refresh the session while refresh is true, and other codes give "NG".
            if ((responseCode == HttpURLConnection.HTTP_OK)) {
                // A 200 falls through to reading and parsing the body below.
                ;
            } else if (requestType==2) {
                if (!refresh || HttpURLConnection.HTTP_FORBIDDEN != responseCode
                        && 460 != responseCode
                        && 470 != responseCode) {
                    return "NG";
                }

                //解除リクエストはセッション鍵更新処理を行う
                
                //リクエストクラス
                Activity activity = null;
                if (context instanceof Activity) {
                    activity = (Activity)context;
                }
                // AuthClient gets the context argument and, when that is an Activity, the same
                // object as its activity.
                AuthClient session = new AuthClient(context, activity);

                // リクエストクラス呼び出し
                int result = session.updateSession(context, session, userRecord);

                // セッション鍵更新成功時：ユーザ情報を再取得して、再送信する
                if (result == 0) {
                    // After a successful refresh, the user is reread from the database and the
                    // request is resent with refresh false, so a second 403, 460 or 470 returns NG
                    // instead of refreshing again.
                    UserDao userDao = new UserDao(context);
                    userDao.open();
                    userRecord = userDao.findUserById(userRecord.id);
                    userDao.dbHelper.close();
                    
                    return sendDeviceRequest(context, userRecord, isErrorDisplay, false);
                }
                // セッション更新失敗
                else if (result == 1) {
                    return "SESSION_UPDATE_FAIDED";
                }
                // セッション更新エラー
                else if (result == 2) {
                    return "SESSION_UPDATE_ERROR";
                } 
            } else if (1 == requestType){
                return "NG";
                
            }

            // Reached on a 200, on unregistration after a refresh result other than 0, 1 or 2, or
            // for request types other than 1 and 2.
            responseStream = conn.getInputStream();

            if (requestType==1) {
                // The parser receives the service label for this branch, and the request type as
                // its third argument.
                resultText = responseParser.parseResponse(responseStream, typeService, 1);
            }else {
                resultText = responseParser.parseResponse(responseStream, typeService, 2);
            }
            //disconnect
            conn.disconnect();
            
            // A null parse result becomes NG. Any other text, OK included, is returned as the
            // parser gave it.
            if (resultText==null)
                return "NG";
            else if(resultText.equals("OK"))
                return "OK";
            
            return resultText;

        } catch (Exception e1) {

            e1.printStackTrace();
            // SSLException is rethrown unchanged, as the throws clause allows. A timeout gives
            // ERR0012 for registration, ERR0014 for unregistration and NG for any other type.
            // Every other exception, including the ConnectException raised when no network is
            // available, becomes ERR0002.
            if (e1 instanceof javax.net.ssl.SSLException) {
                throw (SSLException) e1;
            } else if (e1 instanceof TimeoutException || (e1 instanceof ConnectTimeoutException)
                    || (e1 instanceof java.net.SocketTimeoutException)) {
                if (requestType==1) {
                    throw new AppException(e1.getMessage(), "ERR0012");
                }else if (requestType==2) {
                    throw new AppException(e1.getMessage(), "ERR0014");
                }
                return "NG";
            } else if (e1 instanceof ConnectException) {
                throw new AppException(e1.getMessage(), "ERR0002");
            } else {
                throw new AppException(e1.getMessage(), "ERR0002");
            }
        } finally {
            // This runs on every exit, including the early NG returns and after the recursive
            // resend, which opens and closes its own connection.
            if (conn != null)
                conn.disconnect();
        }
    }
}
