/*
 * Performs the app's HTTP exchanges with HttpURLConnection. fetchCookies issues a GET and collects
 * login cookies from a redirect. The POST methods send an empty JSON body, form parameters with a
 * session key, or plain form parameters, and each returns the reply parsed as a JSONObject.
 * Replies pass through the static fields responseStream, responseText and responseJson, which
 * every call and instance shares and overwrites. Failures become AppException with an error code
 * chosen by exception type, while SSLException is rethrown unchanged.
 */
package app.net;

import android.content.Context;

import app.error.AppException;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.kadai.scan.MultipartWriter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Shared by all instances; each post method stores the last reply body here before parsing it.
     */
    public static String responseText = "";
    public static JSONObject responseJson;
    /**
     * Set from the connection just before the body is read, and closed after a successful read.
     */
    public static InputStream responseStream;

    /**
     * サーバのアドレス（スキームとホスト、末尾の "/" なし）。システムプロパティ "server.url" で指定し、
     * 未指定の場合は "http://localhost:8080"。アプリの通信先 URL はすべてこれにパスを付けて作る。
     */
    public static String baseUrl() {
        String url = System.getProperty("server.url", "http://localhost:8080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // ログイン情報を取得
    public String fetchCookies(String params) throws AppException,
            SSLException {

        // Stays null only if an exception is thrown, and every catch branch throws, so a normal
        // return always carries a string.
        String cookies = null;

        try {
            // 接続先の情報を入れておきます。
            URL urlObj = new URL(params);
            // コネクションを接続します。
            HttpURLConnection connecterObj = (HttpURLConnection) urlObj
                    .openConnection();
            // キャッシュの使用設定です。リクエストごとにキャッシュを無視するようにします。
            connecterObj.setDefaultUseCaches(false);
            connecterObj.setUseCaches(false);

            // 通信をハンドリングするための設定です。以下の的に通信するという意味です。
            connecterObj.setDoOutput(false);
            connecterObj.setReadTimeout(50000);
            connecterObj.setConnectTimeout(30000);
            connecterObj.setRequestMethod("GET");
            // Redirects are not followed, so the 302 response and its Set-Cookie headers stay
            // visible here.
            connecterObj.setInstanceFollowRedirects(false);
            connecterObj.connect();

            // 接続できたかチェックします。レスポンスコードが302でなかったら、AppExceptionを発行します。
            if (connecterObj.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new AppException("ERR0016");
            }
            // ログイン情報を入れておきます。
            Map<String, List<String>> headers = connecterObj.getHeaderFields();
            Iterator<String> iterator = headers.keySet().iterator();
            StringBuilder stringBuilder = new StringBuilder();

            while (iterator.hasNext()) {

                String name = iterator.next();
                // Header names are matched case-insensitively; an entry with a null key, such as
                // the status line, never matches because equalsIgnoreCase(null) is false.
                if ("Set-Cookie".equalsIgnoreCase(name)) {

                    List<String> values = headers.get(name);
                    for (String cookie : values) {

                        final String delimiter = ";\\s*";
                        // Keeps only the name=value part before the first semicolon and joins
                        // cookies with ";": "a=1; Path=/" and "b=2; HttpOnly" give "a=1;b=2". A
                        // reply without Set-Cookie gives an empty string.
                        String value = cookie.split(delimiter)[0];

                        if (stringBuilder.length() != 0) {

                            stringBuilder.append(";");
                        }
                        stringBuilder.append(value);
                    }
                }
            }
            cookies = stringBuilder.toString();
        } catch (Exception e) { // 例外処理
            // The ERR0016 thrown above also lands here and is rebuilt with the same code. Timeouts
            // map to ERR0009, refused connections to ERR0002, and anything else to ERR0001.
            if (e instanceof SSLException)
                throw (SSLException) e;
            else if (e instanceof TimeoutException
                    || e instanceof ConnectTimeoutException
                    || e instanceof SocketTimeoutException) {
                throw new AppException(e.getMessage(), "ERR0009");
            } else if (e instanceof ConnectException) {
                throw new AppException(e.getMessage(), "ERR0002");
            } else if (e instanceof AppException) {
                throw new AppException(e.getMessage(), ((AppException) e).errorCode);
            } else {
                e.printStackTrace();
                throw new AppException(e.getMessage(), "ERR0001");
            }
        }
        return cookies; // ログイン情報を返します。
    }

    // 情報の送信
    public JSONObject postJson(String strUrl, String cookies)
            throws AppException, SSLException {
        try {
            // 接続先の情報を入れておきます。
            URL url = new URL(strUrl);
            // コネクションを接続します。
            HttpURLConnection con0 = (HttpURLConnection) url.openConnection();
            // キャッシュの使用設定です。リクエストごとにキャッシュを無視するようにします。
            con0.setDefaultUseCaches(false);
            con0.setUseCaches(false);

            // 通信をハンドリングするための設定です。以下のように通信するという意味です。
            con0.setDoOutput(true);
            // The read timeout here is 70 s, against 50 s in the other methods.
            con0.setReadTimeout(70000);
            con0.setConnectTimeout(30000);

            // 直前で取得したcookieを設定しあす。
            con0.setRequestProperty("Cookie", cookies);

            con0.setRequestMethod("POST");
            con0.setRequestProperty("Connection", "Keep-Alive");
            con0.setRequestProperty("Cache-Control", "no-cache");
            // Content-Typeを設定しています。これでJSONを送信している事が伝わります。
            con0.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            // JSONを送信します。
            // JSONObjectを作ります。
            JSONObject json = new JSONObject();

            // JSONObjectをPOSTで送信します。
            String send = json.toString();
            // The body is always the empty object {}, so the request carries only the cookie and
            // the headers.
            OutputStream os = con0.getOutputStream();
            PrintStream ps = new PrintStream(os);
            ps.print(send);
            ps.close();
            os.close();

            // 接続できたかチェックします。レスポンスコードが200
            // でなかったら、AppExceptionを発行します。
            int responseCode = con0.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK ) {
                // A 403, 460 or 470 status returns a new object with return_status
                // "expired_session" and leaves the body unread. Any other non-200 status throws
                // ERR0001, which the catch below wraps again as ERR0001.
                if(HttpURLConnection.HTTP_FORBIDDEN == responseCode || responseCode == 460 || responseCode == 470) {
                    JSONObject sessionException =new JSONObject();
                    sessionException.put("return_status", "expired_session");
                    return sessionException;
                } else {
                    throw new AppException("ERR0001");
                }
            }
            responseStream = con0.getInputStream();

        } catch (Exception e) { // 例外処理
            if (e instanceof SSLException)
                throw (SSLException) e;
            else if (e instanceof TimeoutException
                    || e instanceof ConnectTimeoutException
                    || e instanceof SocketTimeoutException) {
                // Timeouts map to ERR0041 here, unlike ERR0009 in fetchCookies.
                throw new AppException(e.getMessage(), "ERR0041");
            } else if (e instanceof ConnectException) {
                throw new AppException(e.getMessage(), "ERR0002");
            } else {
                e.printStackTrace();
                throw new AppException(e.getMessage(), "ERR0001");
            }
        }

        // レスポンスを読み込みます。
        try {
            // 収穫したデータをReaderに代入します。一応、エンコードはUTF-8に指定しています。
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(responseStream, "UTF-8"), 8);
            // 収穫した末編を変えんようのStringBuilderを作ります。
            StringBuilder builder = new StringBuilder();
            // 読み込み用のString
            String line = null;
            // 最後の行まで読み込みます。
            while ((line = bufferedReader.readLine()) != null) {
                // 改行コードを付けて次の行を読み込みます。
                builder.append(line + "\n");
            }
            responseStream.close();
            // The text and the parsed JSON are kept in the static fields before returning; a read
            // or parse error becomes ERR0001.
            responseText = builder.toString();
            // 変換します。
            responseJson = new JSONObject(responseText);

        } catch (Exception e) {
            throw new AppException(e.getMessage(), "ERR0001");
        }
        return responseJson; // レスポンスデータを返します。
    }

    /**
     * Posts form parameters with the stored session key and returns the parsed reply. It returns
     * null when the status is not 200, when a timeout occurs with retryLevel outside 1 to 3, or
     * when the reply does not parse as JSON.
     */
    public JSONObject postForm(Context context, String strUrl,
                               HashMap<String, String> map,
                               String keyCode, int keyCodeSetting, String logTag,
                               int retryLevel) throws AppException, SSLException {
        try {
            // 接続先の情報を入れておきます。
            URL url = new URL(strUrl);
            // コネクションを接続します。
            HttpURLConnection con0 = (HttpURLConnection) url.openConnection();
            // キャッシュの使用設定です。リクエストごとにキャッシュを無視するようにします。
            con0.setDefaultUseCaches(false);
            con0.setUseCaches(false);

            // 通信をハンドリングするための設定です。以下のように通信するという意味です。
            con0.setDoOutput(true);
            con0.setReadTimeout(50000);// 50秒でタイムアウト
            con0.setConnectTimeout(30000);
            con0.setRequestMethod("POST");
            con0.setRequestProperty("Connection", "Keep-Alive");
            con0.setRequestProperty("Cache-Control", "no-cache");

            // 指定があればキーをヘッダーに設定します。
            if (keyCodeSetting == 1){
                // Sent only when keyCodeSetting is exactly 1.
                con0.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", keyCode);
            }
            // Content-Typeを設定しています。これで普通のフォームを送信している事が伝わります。
            con0.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");

            // セッションを付けてパラメータを書き込みます。
            map.put("session", AppDataHelper.getUserString("session_Key"));
            // The session entry was put into the caller's map, so it remains there after the call
            // and replaces any session value the caller set.
            MultipartWriter.writeParams(con0, map);

            con0.connect();

            // 接続できたかチェックします。レスポンスコードが200でなかったら、nullを返します。
            if (con0.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            responseStream = con0.getInputStream();

        } catch (Exception e) { // 例外処理
            if (e instanceof SSLException)
                throw (SSLException) e;
            else if (e instanceof TimeoutException
                    || e instanceof ConnectTimeoutException
                    || e instanceof SocketTimeoutException) {
                // retryLevel picks the timeout code: 1 gives ERR0009, 2 gives ERR0016 and 3 gives
                // ERR0026; any other value returns null instead of throwing.
                if (retryLevel == 1) {
                    throw new AppException(e.getMessage(),"ERR0009");
                } else if (retryLevel == 2) {
                    throw new AppException(e.getMessage(),"ERR0016");
                } else if (retryLevel == 3) {
                    throw new AppException(e.getMessage(),"ERR0026");
                } else {
                    return null;
                }
            } else if (e instanceof ConnectException) {
                throw new AppException(e.getMessage(),"ERR0002");
            } else {
                e.printStackTrace();
                throw new AppException(e.getMessage(),"ERR0001");
            }
        }

        try {
            // 収穫したデータをReaderに代入します。一応、エンコードはUTF-8に指定しています。
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(responseStream, "UTF-8"), 8);
            // 収穫した末編を変えんようのStringBuilderを作ります。
            StringBuilder builder = new StringBuilder();
            // 読み込み用のString
            String line = null;
            // 最後の行まで読み込みます。
            while ((line = bufferedReader.readLine()) != null) {
                // 改行コードを付けて次の行を読み込みます。
                builder.append(line + "\n");
            }
            responseStream.close();
            responseText = builder.toString();
            // 一応、ログは出しておきます。
            FileUtil.appendLog(context, responseText, logTag);
        } catch (Exception e) { // 何らかの例外が発生しても、そのまま続けます。
            e.toString();
        }

        // Parses the static responseText; when the read above failed, it still holds the text
        // stored by an earlier call.
        try{
            // 変換します。
            responseJson = new JSONObject(responseText);
            return responseJson;
        } catch (JSONException err){ // 変換できなかったら、nullを返します。
            err.toString();
            return null;
        }
    }

    /**
     * Sends the same request as postForm, but without a session key, a key header or retry levels.
     * Every failure except SSLException becomes AppException ERR0001, including a non-200 status,
     * and the map is passed to writeParams as given.
     */
    public JSONObject postFormBasic(Context context, String strUrl, HashMap map, String logTag)
            throws AppException, SSLException {
        try {
            // 接続先の情報を入れておきます。
            URL url = new URL(strUrl);
            // コネクションを接続します。
            HttpURLConnection con0 = (HttpURLConnection) url.openConnection();
            // キャッシュの使用設定です。リクエストごとにキャッシュを無視するようにします。
            con0.setDefaultUseCaches(false);
            con0.setUseCaches(false);

            // 通信をハンドリングするための設定です。以下のように通信するという意味です。
            con0.setDoOutput(true);
            con0.setReadTimeout(50000);// 50秒でタイムアウト
            con0.setConnectTimeout(30000);
            con0.setRequestMethod("POST");
            con0.setRequestProperty("Connection", "Keep-Alive");
            con0.setRequestProperty("Cache-Control", "no-cache");
            // Content-Typeを設定しています。これで普通のフォームを送信している事が伝わります。
            con0.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // パラメータを書き込みます。
            MultipartWriter.writeParams(con0, map);

            con0.connect();

            // 接続できたかチェックします。レスポンスコードが200でなかったら、AppExceptionを発行します。
            if (con0.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Thrown inside the try, so the catch wraps it again, keeping ERR0001 and printing
                // the stack trace.
                throw new AppException("ERR0001");
            }
            responseStream = con0.getInputStream();
        } catch (Exception e) { // 例外処理
            if (e instanceof SSLException)
                throw (SSLException) e;
            else {
                e.printStackTrace();
                throw new AppException(e.getMessage(),"ERR0001");
            }
        }
        // レスポンスを読み込みます。
        try {
            // 収穫したデータをReaderに代入します。一応、エンコードはUTF-8に指定しています。
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(responseStream, "UTF-8"), 8);
            // 収穫した末編を変えんようのStringBuilderを作ります。
            StringBuilder builder = new StringBuilder();
            // 読み込み用のString
            String line = null;
            // 最後の行まで読み込みます。
            while ((line = bufferedReader.readLine()) != null) {
                // 改行コードを付けて次の行を読み込みます。
                builder.append(line + "\n");
            }
            responseStream.close();
            responseText = builder.toString();
            // 一応、ログは出しておきます。
            FileUtil.appendLog(context, responseText, logTag);

            // 変換します。
            responseJson = new JSONObject(responseText);
            return responseJson;
        } catch (Exception e) { // 何らかの例外が発生したら、AppExceptionを発行します。
            e.toString();
            throw new AppException(e.getMessage(),"ERR0001");
        }
    }
}
