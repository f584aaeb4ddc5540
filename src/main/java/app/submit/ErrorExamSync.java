/*
 * Replaces the locally stored error-question rows for one user with the list the backend returns.
 * syncErrorExams deletes the user's rows from error_exams, posts an ERROR_INFORMATION request with
 * the session key, and on a 200 passes the body to parseErrorExams. That method builds an
 * ErrorExamRecord per entry, taking error text from string resources and a subject name from up to
 * four local exam databases. The records are then inserted with the member code encrypted. A 403,
 * 460 or 470 refreshes the session once through AuthClient and reruns the whole sync, while other
 * failures show an error dialog and return false, except SSLException, which is rethrown.
 */
package app.submit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;
import jp.ne.norvivel.chui.akapen.camera.CustomApplication;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtil;
import app.camera.dialog.ErrorNotifier;
import app.error.AppException;
import app.error.ErrorHandler;
import app.exam.dao.UserDao;
import app.exam.model.ErrorExamRecord;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.CipherUtil;
import app.kadai.scan.MultipartWriter;
import app.net.ApiResponseParser;
import app.net.HttpClient;
import app.rate.AppEnumUtils;
import app.storage.KadaiDatabase;
import app.storage.ExamDbHelper;

/**
 * 
 * @desc
 * エラー問題を取得する処理かのクラス
 */
public class ErrorExamSync {

    //ユーザ
    public String userName;

    //ログインユーザ情報
    public UserRecord userRecord;

    //ユーザID
    public long userId;

    //コンテキスト
    public Activity activity;

    //エラー情報
    public ErrorHandler errorInfo = new ErrorHandler();

    //リクエスト
    public JSONObject requestBody = new JSONObject();;

    //レスポンス解析
    public ApiResponseParser responseParser = null;

    //セッション鍵
    public String sessionKey;

    //レスポンスボディー
    public InputStream responseStream = null;

    //レスポンスの値
    public String responseText = "";

    //JSONオブジェクトレスポンスの値
    public JSONObject responseJson = new JSONObject();

    //ユーザDAO
    public UserDao userDatabase;

    /**
     * The activity serves as context for the databases, dialogs and login screen, so it must
     * remain usable for the whole sync.
     */
    public ErrorExamSync(String userName, long userId, String sessionKey, Activity activity) {
        this.userName = userName;
        this.userId = userId;
        this.activity = activity;
        this.sessionKey = sessionKey;
        responseParser = new ApiResponseParser(activity, activity);
    }

    /**
     * 
     * @desc
     * エラー問題を取得する処理
     */
    public boolean syncErrorExams(boolean refresh) throws SSLException {
        //ユーザIDをキーにすべてのエラー問題を削除する。
        ExamDbHelper dbHelper = new ExamDbHelper(activity);
        // The delete runs before any network call, so the user's rows are already gone when a
        // later step fails. A failure in the delete itself returns false before anything is sent.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            //where句
            String whereClause = "user_id = '" + userId + "'";

            //Delete文を発行
            db.delete("error_exams", whereClause, null);
        } catch (Exception e) {
            return false;
        } finally {
            dbHelper.close();
        }

        HttpURLConnection connection = null;
        try {
            //リクエストを設定する
            String tag = "ERROR_INFORMATION";
            try {
                // Failed puts are ignored, and the body is sent with whatever keys were set. The
                // rerun after a refresh reuses requestBody and overwrites the same two keys.
                requestBody.put("TAG", tag);
                requestBody.put("user_name", userName);
                requestBody.toString(2);
            } catch (Exception e) {
            }

            URL url = new URL(HttpClient.baseUrl() + "/camerabackend/getAnswerErrorListService/");
            connection = (HttpURLConnection) url.openConnection();

            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Reads may wait 50 seconds and connects 30. Running out of time reaches the ERR0024
            // case in the catch below.
            connection.setReadTimeout(50000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            // Header and session form field both take the sessionKey field, which a successful
            // refresh replaces before the rerun.
            connection.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", sessionKey);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            Map<String, String> param = new HashMap<String, String>();
            param.put("session", sessionKey);
            param.put("data", requestBody.toString());
            MultipartWriter.writeParams(connection, param);

            // Only 200 goes straight to reading the body. 403, 460 and 470 go through the session
            // refresh while refresh is true. Any other code shows ERR0025 and returns false.
            int responseCode = connection.getResponseCode();
            //レスポンスコードが200の場合
            if (responseCode == HttpURLConnection.HTTP_OK)
                ;
            //セッション鍵更新処理を行う
            else if (refresh && ((HttpURLConnection.HTTP_FORBIDDEN == responseCode)
                    || (460 == responseCode)
                    || (470 == responseCode))) {

                //セッション管理エンティティクラス取得処理を行う
                userDatabase = new UserDao(activity);
                userDatabase.open();
                // The record is looked up by the stored user_Id rather than the userId field, and
                // its session key is copied to the field before refreshSession runs.
                userRecord =
                        this.userDatabase.findUserById(
                                AppDataHelper.getUserLong("user_Id"));
                sessionKey = userRecord.sessionKey;
                userDatabase.dbHelper.close();

                //リクエストクラス
                AuthClient session = new AuthClient(activity, activity);

                //リクエストクラス呼び出し
                int result = session.refreshSession(userRecord);

                //セッション鍵更新成功時
                if (result == 0) {
                    // On refresh success the new key is read back from stored user data and the
                    // whole sync runs once more, including the delete, without another refresh.
                    sessionKey =
                            AppDataHelper.getUserString("session_Key");
                    return syncErrorExams(false);
                }
                //セッション更新失敗
                else if (result == 1) {
                    // A failed refresh opens the login screen with RELOGIN set to 1 and finishes
                    // this activity.
                    Intent intent = new Intent(activity, A01LoginActivity.class);
                    intent.putExtra("RELOGIN", "1");
                    activity.startActivity(intent);
                    activity.finish();
                    return false;
                }
                //セッション更新エラー
                else if (result == 2) {
                    //エラー名を指定してダイアログ表示
                    new ErrorNotifier("ERR0018", activity, 1);
                    return false;
                }
                //セッション鍵切れ
                else if (result == 101) {
                    // Result 101 returns false without showing any dialog.
                    return false;
                }
                //それ以外の結果では接続を切断したうえでレスポンス読み込みへ進む
                connection.disconnect();
            }
            //200,403,460,470以外のエラー発生時
            else {

                //指定されたエラーコードのエラーメッセージ情報をセット
                errorInfo.showError("ERR0025", null, activity, "A04-3", "");

                //通信エラーダイアログを表示
                new ErrorNotifier(errorInfo.errorCode, activity, 1);
                // This branch also takes 403, 460 and 470 when refresh is false, as in the rerun
                // after a successful refresh.
                return false;
            }
            // The body is read after a 200, or after a refresh result other than 0, 1, 2 or 101.
            responseStream = connection.getInputStream();

            //レスポンスからエラー一覧を取得する
            List<ErrorExamRecord> records =
                    this.parseErrorExams(responseStream, userName, userId);

            // Null means an empty body or a parse failure. Both count as failure, with nothing
            // inserted after the earlier delete.
            if (records == null) {
                return false;
            }

            // A new helper is opened for the inserts because the one used for the delete was
            // closed in its finally block.
            dbHelper = new ExamDbHelper(activity);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            //エラー一覧のレコードごとに繰り返す。
            for (ErrorExamRecord errorExamRecord : records) {
                try {
                    //必要なデータを抽出する
                    String kadai = errorExamRecord.kadai;
                    String subjectCode = errorExamRecord.subjectCode;
                    String receiptDate = errorExamRecord.createdDate;
                    // Slashes become hyphens and only the first ten characters are kept, so a
                    // value shaped YYYY/MM/DD hh:mm is stored as YYYY-MM-DD. A null or shorter
                    // value throws, and the catch below skips only that record.
                    receiptDate =
                            receiptDate.replace("/", "-").substring(0, 10);
                    String errorContent = errorExamRecord.errorContent;
                    String memberCode = errorExamRecord.memberCode;
                    // This local shadows the field and holds the userId that parseErrorExams
                    // copied from its argument.
                    long userId = errorExamRecord.userId;

                    // The member code is encrypted before it is stored, so the plain value in the
                    // record never reaches the table.
                    memberCode = CipherUtil.encrypt(activity, memberCode);

                    //データをセット
                    ContentValues values = new ContentValues();
                    values.put("kadai", kadai);
                    values.put("subject_code", subjectCode);
                    values.put("created_date", receiptDate);
                    values.put("error_content", errorContent);
                    values.put("member_code", memberCode);
                    // Every row inserted here gets status 1.
                    values.put("status", 1);
                    values.put("user_id", userId);

                    //Insert文を発行
                    db.insert("error_exams", null, values);
                } catch (Exception e) {
                    // A failing record is logged and skipped, so the method can still return true
                    // with only some rows inserted.
                    e.printStackTrace();
                }
            }
            dbHelper.close();
        } catch (Exception e) {
            // SSLException only records ERR0047 for screen A07, with no dialog, and is rethrown.
            // Timeouts map to ERR0024, ConnectException to ERR0002 and anything else to ERR0025,
            // each followed by a dialog, and those cases return false. ErrorNotifier takes
            // errorInfo.errorCode, so showError has to run before it.
            if (e instanceof javax.net.ssl.SSLException) {
                try {
                    //指定されたエラーコードのエラーメッセージ情報をセット
                    errorInfo.showError("ERR0047", null, activity, "A07", "");
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                throw (SSLException) e;
            } else if (e instanceof TimeoutException || e instanceof ConnectTimeoutException
                    || e instanceof SocketTimeoutException) {
                try {
                    //指定されたエラーコードのエラーメッセージ情報をセット
                    errorInfo.showError("ERR0024", null, activity, "A07", "");
                    //通信エラーダイアログを表示
                    new ErrorNotifier(errorInfo.errorCode, activity, 1);
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            } else if (e instanceof ConnectException) {
                try {
                    //指定されたエラーコードのエラーメッセージ情報をセット
                    errorInfo.showError("ERR0002", null, activity, "A07", "");
                    new ErrorNotifier(errorInfo.errorCode, activity, 1);
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    //指定されたエラーコードのエラーメッセージ情報をセット
                    errorInfo.showError("ERR0025", null, activity, "A07", "");
                    new ErrorNotifier(errorInfo.errorCode, activity, 1);
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return false;
        } finally {
            // The connection is disconnected on every exit, including the early returns and after
            // the recursive rerun.
            if (connection != null)
                connection.disconnect();
        }
        // True means the delete, request and parse all succeeded. It also follows an empty list,
        // for example when the primary exam database file is missing.
        return true;
    }

    /**
     * 
     * @desc
     * レスポンスボディーからすべてのエラー問題を取得する。
     * @param inputStream レスポンスボディー
     * @param userName ユーザ
     * @param userId ユーザID
     * @return エラー一覧（レスポンスが空の場合または失敗時はnull）
     */
    public final List<ErrorExamRecord> parseErrorExams(InputStream inputStream, String userName, long userId) {
        String readLine;
        try {
            // The whole body is read line by line into one string, with a newline after each line,
            // and kept in responseText. The stream is closed once it has been read.
            StringBuilder result = new StringBuilder();
            java.io.BufferedReader in =
                    new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, "UTF-8"), 8);
            while ((readLine = in.readLine()) != null)
                result.append(readLine + "\n");
            inputStream.close();

            responseText = result.toString();
            //レスポンスがない場合、nullを返す。
            if (responseText == null || responseText.isEmpty())
                return null;
            // A body that is not a JSON object, or that has no errors array, throws, and the
            // method returns null.
            responseJson = new JSONObject(responseText);

            // errorsのノードを取得
            JSONArray errors = responseJson.getJSONArray("errors");

            // 各エラーのノードを繰り返す。
            List<ErrorExamRecord> list = new ArrayList<>();

            KadaiDatabase norvivel0db = null;
            KadaiDatabase norvivel1db = null;
            KadaiDatabase shodb = null;
            KadaiDatabase chumoshidb = null;
            // An app_Cd of 0 makes database 0 the primary and 1 the fallback, and any other value
            // swaps them; for example, app_Cd 5 gives primary 1 and fallback 0. Databases 2 and 3
            // are the last two fallbacks, in that order.
            if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
                norvivel0db = AppUtil.getNorvivelDatabase(
                        this.activity, "0");
                norvivel1db = AppUtil.getNorvivelDatabase(
                        this.activity, "1");
            } else {
                norvivel0db = AppUtil.getNorvivelDatabase(
                        this.activity, "1");
                norvivel1db = AppUtil.getNorvivelDatabase(
                        this.activity, "0");
            }
            shodb = AppUtil.getNorvivelDatabase(
                    this.activity, "2");
            chumoshidb = AppUtil.getNorvivelDatabase(
                    this.activity, "3");

            // Entries are read only when the primary database file exists. Otherwise the list
            // comes back empty rather than null, and the caller reports success with no rows.
            if (norvivel0db.fileExists()) {
                norvivel0db.open();
                // The primary stays open for the whole loop and is closed after it, while each
                // fallback is opened and closed around its single lookup.
                SQLiteDatabase dbconnect = norvivel0db.getDatabase();

                for (int i = 0; i < errors.length(); ++i) {
                    // エラーのノードを取得
                    JSONObject errorsObj = errors.getJSONObject(i);

                    //必要なデータを取り出す
                    String kadai = errorsObj.getString("kadai_code");
                    // The "E" prefix matches the form returned by errorString. An unmatched code
                    // leaves 0, meaning no content text.
                    String errorCode = "E" + errorsObj.getString("content_error_code");
                    int errorCodeContent = 0;
                    for (int ix : AppEnumUtils.errorValues()) {
                        if (errorCode.equals(AppEnumUtils.errorString(ix))) {
                            errorCodeContent = ix;
                            break;
                        }
                    }

                    String errorContent = null;
                    // Content text comes from string resources through the application context,
                    // not the activity.
                    if (errorCodeContent != 0) {
                        errorContent = CustomApplication.appContext.getString(
                            AppEnumUtils.errorContentResId(errorCodeContent));
                    }

                    String subjectCode = null;
                    // Entries with no content text, such as those whose code matched nothing, are
                    // left out of the list.
                    if (!TextUtils.isEmpty(errorContent)) {
                        String receiptDate = errorsObj.getString("receipt_date");

                        //科目コードを取得する。
                        subjectCode = norvivel0db.getMainTangenName(kadai, dbconnect);
                        // The lookup moves down the chain only while the name is still null or
                        // empty: the primary's getMainTangenName, then the fallback's
                        // getMainTangenName, then getShoTangenName on database 2, then
                        // getChumoshiTangenName on database 3. A database whose file is missing is
                        // skipped, so subjectCode can end up null.
                        if (subjectCode == null || subjectCode.equals("")) {
                            if (norvivel1db.fileExists()) {
                                norvivel1db.open();
                                subjectCode =
                                        norvivel1db.getMainTangenName(kadai, norvivel1db.getDatabase());
                                norvivel1db.close();
                            }

                            if (TextUtils.isEmpty(subjectCode)) {
                                if (shodb.fileExists()) {
                                    shodb.open();
                                    subjectCode = shodb.getShoTangenName(kadai, shodb.getDatabase());
                                    shodb.close();
                                }
                            }

                            if (TextUtils.isEmpty(subjectCode)) {
                                if (chumoshidb.fileExists()) {
                                    chumoshidb.open();
                                    subjectCode = chumoshidb.getChumoshiTangenName(kadai, chumoshidb.getDatabase());
                                    chumoshidb.close();
                                }
                            }
                        }

                        //一覧に行を追加する
                        ErrorExamRecord record = new ErrorExamRecord();
                        // The memberCode field receives the userName argument.
                        record.memberCode = userName;
                        record.kadai = kadai;
                        record.subjectCode = subjectCode;
                        record.errorContent = errorContent;
                        // receipt_date is kept as given here; syncErrorExams converts and shortens
                        // it when inserting.
                        record.createdDate = receiptDate;
                        record.userId = userId;

                        list.add(record);
                    }
                }
                norvivel0db.close();
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception, which is only logged.
        return null;
    }
}
