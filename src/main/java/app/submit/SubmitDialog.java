/*
 * Progress dialog that uploads files in the background and opens the submission-complete screen on
 * success. onCreate builds the bar and starts a SubmitTask, whose doInBackground calls send, which
 * calls postFile. Progress goes back through publish and onProgressUpdate to showProgress on the
 * UI thread. postFile reads and may replace the sessionKey field, and relies on userRecord, loaded
 * in the constructor, to refresh the session on a rejected request. onPostExecute closes the
 * dialog and, only for a non-null result, starts the success screen and finishes the host
 * activity.
 */
package app.submit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import app.camera.dialog.ErrorNotifier;
import app.error.ErrorHandler;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.MultipartWriter;
import app.net.ApiResponseParser;
import app.net.HttpClient;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A042SubmitionSucessActivity;

/**
 * 解答用紙の送信ダイアログ。表示すると進捗を出しながら、パスワード付き zip と送信データ（JSON）を
 * multipart で送信し、成功したら提出完了画面（A04-2）へ遷移する。
 * 送信項目: session（セッション鍵）、data（JSON）、zipfile（zip）。応答は parseSubmitResponse で読む。
 */
public class SubmitDialog extends MessageHost {

    /** 解答用紙の送信先（HttpClient.baseUrl() の後に付ける） */
    public static final String SUBMIT_PATH = "/camerabackend/submitAnswerService/";

    /**
     * Signed-in user's record, read once at construction; refreshSession is given this record, and
     * postFile then copies its sessionKey into the field below.
     */
    public UserRecord userRecord;
    public String zipPath;
    /**
     * Sent both as the X-LOCAL-APP-HTTPS-KEY header and as the session form field; overwritten
     * after a successful refresh so later posts on this dialog use the new key.
     */
    public String sessionKey;
    public JSONObject submitData;
    public ApiResponseParser responseParser;
    public ErrorHandler errorHandler = new ErrorHandler();
    public ProgressBar progressBar;
    public TextView percentText;

    public SubmitDialog(String zipPath, String sessionKey, JSONObject submitData, Activity activity) {
        super(activity);
        this.zipPath = zipPath;
        this.sessionKey = sessionKey;
        this.submitData = submitData;
        this.responseParser = new ApiResponseParser(activity, activity);
        UserDao userDao = new UserDao(activity);
        userDao.open();
        // The database is opened only for this lookup and closed right after, so the dialog keeps
        // no open handle.
        this.userRecord = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));
        userDao.dbHelper.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_update);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The views must be found before showProgress(0) and before the task starts, since
        // progress updates write to them.
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setMax(100);
        percentText = (TextView) findViewById(R.id.tvPercent);
        showProgress(0);
        new SubmitTask(this).execute();
    }

    public void showProgress(int percent) {
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
    }

    /**
     * 送信処理（バックグラウンドで呼ばれる）。成功時は応答の JSON、失敗時は null。
     */
    public JSONObject send(SubmitTask task) {
        JSONObject result = postFile(task, SUBMIT_PATH, "zipfile", zipPath, submitData, true);
        // Reported even when the upload failed; the dialog is dismissed afterwards either way.
        task.publish(100);
        return result;
    }

    /**
     * path へ session・data・ファイルを multipart で送り、parseSubmitResponse の結果を返す。
     * 403/460/470 は refresh が true ならセッション鍵を更新して一度だけ送り直す（送り直しは false）。
     * エラーはダイアログで知らせて null を返す。
     */
    public JSONObject postFile(SubmitTask task, String path, String fileField, String filePath, JSONObject data, boolean refresh) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(HttpClient.baseUrl() + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Read timeout 50 s and connect timeout 30 s; a timeout surfaces as an exception
            // handled in the catch block below.
            connection.setReadTimeout(50000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", sessionKey);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + MultipartWriter.BOUNDARY);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // Parts are written in the order session, data, file, then the closing boundary; the
            // body is complete once the stream is closed.
            MultipartWriter.writeField(outputStream, "session", sessionKey, "US-ASCII");
            MultipartWriter.writeField(outputStream, "data", data.toString(), "UTF-8");
            MultipartWriter.writeFile(outputStream, fileField, new File(filePath));
            MultipartWriter.finish(outputStream);
            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return responseParser.parseSubmitResponse(connection.getInputStream());
            }
            // refresh is true only on the first attempt, so the nested call made after a refresh
            // never refreshes again; a second rejection there falls through to the ERR0023 path.
            if (refresh && (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == 460 || responseCode == 470)) {
                // セッション鍵を更新する（refreshSession が userRecord の鍵も新しくする）
                int result = new AuthClient(activity, activity).refreshSession(userRecord);
                if (result == 0) {
                    // 新しい鍵で送り直す
                    sessionKey = userRecord.sessionKey;
                    connection.disconnect();
                    // The nested call opens its own connection; its result, success or null, is
                    // returned unchanged.
                    return postFile(task, path, fileField, filePath, data, false);
                } else if (result == 1) {
                    // 再ログインが必要
                    activity.runOnUiThread(new ErrorDialogTask(task));
                } else if (result == 2) {
                    new ErrorNotifier("ERR0018", activity, 1);
                }
                // Any refresh result other than 0 ends here with null, including values other than
                // 1 and 2, which show nothing.
                return null;
            }
            errorHandler.showError("ERR0023", null, activity, "A04-3", "");
            // The notifier takes its code from errorHandler.errorCode rather than repeating the
            // literal.
            new ErrorNotifier(errorHandler.errorCode, activity, 1);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            String errorCode;
            // Exceptions map to codes by type: timeouts to ERR0022, refused connections to
            // ERR0002, TLS failures to ERR0047, everything else, including URL and I/O errors, to
            // ERR0001.
            if (e instanceof TimeoutException || e instanceof ConnectTimeoutException) {
                errorCode = "ERR0022";
            } else if (e instanceof ConnectException) {
                errorCode = "ERR0002";
            } else if (e instanceof SSLException) {
                errorCode = "ERR0047";
            } else {
                errorCode = "ERR0001";
            }
            // A failure inside showError is only printed, so the notifier below still runs and the
            // method still returns null.
            try {
                errorHandler.showError(errorCode, null, activity, "A04-3", "");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            new ErrorNotifier(errorCode, activity, 1);
            return null;
        } finally {
            // Also runs after a retry, on the connection that was already disconnected before the
            // nested call.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 送信を行う AsyncTask。終わるとダイアログを閉じ、成功時は提出完了画面へ遷移する。
     */
    public class SubmitTask extends AsyncTask<Void, Integer, JSONObject> {

        public final SubmitDialog submitDialog;

        public SubmitTask(SubmitDialog submitDialog) {
            this.submitDialog = submitDialog;
        }

        /**
         * publishProgress is protected, so this wrapper lets send report progress from the
         * background thread; AsyncTask delivers each value to onProgressUpdate on the UI thread.
         */
        public void publish(int percent) {
            publishProgress(percent);
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            return submitDialog.send(this);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            submitDialog.showProgress(values[0]);
        }

        @Override
        public void onPostExecute(JSONObject result) {
            // The dialog may already be gone, so it is dismissed only if still showing.
            if (submitDialog.isShowing()) {
                submitDialog.dismiss();
            }
            if (result != null) {
                submitDialog.activity.startActivity(new Intent(submitDialog.activity, A042SubmitionSucessActivity.class));
                // Finishing the host activity removes it from behind the success screen.
                submitDialog.activity.finish();
            }
        }
    }
}
