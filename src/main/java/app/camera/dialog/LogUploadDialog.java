/*
 * Asks the user whether to send the error log and uploads it when the negative button is tapped.
 * The constructor reads the session key from the stored user record, tags the JSON request with
 * the member code and picks the message by app_Cd. The button starts LogUploadTask. Its
 * onPreExecute clears AppConstants.uploadEnabled and, when Google Play is available, stores fresh
 * session and auth keys from the bound auth service. Its doInBackground calls uploadLog, which
 * zips the renamed CSV log, posts it as multipart form data and leaves the server's answer in
 * resultMessage. Its onPostExecute restores the flag and acts on an "OK" result.
 */
package app.camera.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import app.error.AppException;
import app.error.ErrorHandler;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.kadai.scan.MultipartWriter;
import app.kadai.scan.AuthServiceConnection;
import app.kadai.scan.ZipUtil;
import app.net.ApiResponseParser;
import app.net.HttpClient;
import app.rate.AppEnumUtils;
import app.submit.AuthClient;
import app.ui.BaseGuardActivity;

import app.util.AppUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class LogUploadDialog extends AlertDialog implements View.OnClickListener {
    public static final int DEFAULT_STATE;
    public Activity activity;
    public UserDao database;
    /**
     * Read from the user record at construction and replaced before a retry; it goes out both as
     * the X-LOCAL-APP-HTTPS-KEY header and as the session form field.
     */
    public String sessionKey;
    /**
     * Fixed once at construction as yyyyMMddHHmmss, so the renamed CSV, the zip and any retry all
     * use the same file names.
     */
    public String timestamp;
    public UserRecord userRecord;
    public String uploadUrl;
    /**
     * Set only when Google Play is available and the owner is a BaseGuardActivity. onPreExecute
     * reads it under the same Play check, and a null here makes that call throw, which its catch
     * turns into the network error and a cancel.
     */
    public AuthServiceConnection credentials;
    public ErrorHandler errorHandler;
    /**
     * Sent as the data form field; the constructor adds the log tag built from mem_Code.
     */
    public JSONObject requestData;
    public ApiResponseParser logStore;
    public ArrayList<File> attachments;
    public InputStream responseStream;
    /**
     * Null until uploadLog sets it to the parsed response body, or to "OK" when the app mode is
     * not "0"; onPostExecute reads it to choose between success and a plain dismiss.
     */
    public String resultMessage;
    public ApiResponseParser logReader;
    public int errorMode;

    static {
        DEFAULT_STATE = 0;
    }

    public LogUploadDialog(Activity owner, String tag, String extra, int error_id) {
        super(owner);
        uploadUrl = HttpClient.baseUrl() + "/camerabackend/remotelogManagementService/";
        Charset utf8 = Charset.forName("UTF-8");
        requestData = new JSONObject();
        logStore = null;
        attachments = new ArrayList<>();
        responseStream = null;
        resultMessage = null;
        logReader = null;
        errorHandler = new ErrorHandler();
        errorMode = 1;
        activity = owner;
        errorMode = error_id;
        if (AppEnumUtils.isGooglePlayAvailable() && owner instanceof BaseGuardActivity) {
            BaseGuardActivity baseGuardActivity = (BaseGuardActivity) owner;
            credentials = baseGuardActivity.authService;
        }
        logStore = new ApiResponseParser(activity, activity);
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentDate = new Date();
        timestamp = dateFormat.format(currentDate);
        database = new UserDao(activity);
        database.open();
        // A record must exist for the stored user_Id, because its sessionKey is read directly on
        // the next line; the helper is closed right after the read.
        userRecord = database.findUserById(AppDataHelper.getUserLong("user_Id"));
        sessionKey = userRecord.sessionKey;
        database.dbHelper.close();
        logReader = new ApiResponseParser(activity, activity);
        logStore.addLogTag(requestData, AppDataHelper.getUserString("mem_Code"));
        String message;
        setTitle(null);
        // app_Cd "3" and "4" get their own message text, and any other value, including null, gets
        // the default.
        if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
            message = owner.getString(R.string.txt_error_message_chu_moshi);
        } else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
            message = owner.getString(R.string.txt_error_message_four_skills);
        } else {
            message = owner.getString(R.string.txt_error_message);
        }
        setMessage(message);
        String yesButton = "はい";
        setButton(BUTTON_NEGATIVE, yesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LogUploadTask().execute(new String[]{""});
            }
        });
    }

    /**
     * Every path returns null, and the outcome travels through resultMessage, through dialogs
     * raised via ErrorNotifier or through a jump to the login screen. flag is false on the first
     * call and true on the single retry, and optional_param is only handed on to that retry.
     */
    public final String uploadLog(long optional_param, boolean flag) {
        String uploadLogs = "Log I/F";
        // Outside app mode "0" nothing is sent and resultMessage becomes "OK", so onPostExecute
        // takes the success path.
        if (!"0".equals(AppDataHelper.getAppMode())) {
            resultMessage = "OK";
            return null;
        }
        String logsDir = FileUtil.getStoragePath(activity) + "/ErrorLog/";
        String logPath = logsDir + "errorLog.csv";
        String csvSuffix = "_error.csv";
        // errorLog.csv is renamed to <logsDir><timestamp>_error.csv before the upload, and the
        // attachment below points at this renamed file.
        String backupPath = new StringBuilder().append(logsDir).append(timestamp).append(csvSuffix).toString();
        AppDataHelper.renameFile(logPath, backupPath);

        try {
            URL url = new URL(uploadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Reads may wait 50 seconds and the connect 30 seconds; running out raises a
            // SocketTimeoutException that the catch below handles.
            int socketTimeout = 50000;
            connection.setReadTimeout(socketTimeout);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", sessionKey);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            String boundary = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

            connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            String keySession = sessionKey.toString();
            // The session field is written as US-ASCII and the data field as UTF-8 JSON. A null
            // sessionKey throws at the toString call and ends in the generic ERR0001 branch.
            MultipartWriter.writeField(outputStream, "session", keySession, "US-ASCII");
            MultipartWriter.writeField(outputStream, "data", requestData.toString(), "UTF-8");
            File attachment = new File(logsDir + timestamp + csvSuffix);
            // attachments is a field; it is refilled on every call, so the retry below zips the log once.
            attachments.clear();
            attachments.add(attachment);
            String password = "ZIP_PASSWORD";
            // The renamed CSV is zipped with a password into <timestamp>_error.zip in the same
            // folder, and that zip is sent as the logfile part.
            ZipUtil.zipWithPassword(attachments, logsDir + timestamp + "_error.zip", password);
            MultipartWriter.writeFile(outputStream, "logfile", new File(logsDir + timestamp + "_error.zip"));
            // The body must be finished and the stream closed before getResponseCode, which sends
            // the request and waits for the status.
            MultipartWriter.finish(outputStream);
            outputStream.flush();
            outputStream.close();

            int responseCode = connection.getResponseCode();
            int responseOk = HttpURLConnection.HTTP_OK;
            if (responseOk != responseCode) {
                try {
                    int unauthorized = HttpURLConnection.HTTP_FORBIDDEN;
                    int extractFailed = 460;
                    int codeExpired = 470;
                    // Only 403, 460 and 470 lead to a session refresh, and only before the retry
                    // (flag false). Any other non-200 code shows ERR0023 and stops.
                    if (flag || unauthorized != responseCode && extractFailed != responseCode && codeExpired != responseCode) {
                        String error = "ERR0023";
                        AppException response = null;
                        String controlId = "A04-3";
                        errorHandler.showError(error, response, activity, controlId, resultMessage);
                        // Kind 1 gives an alert whose OK only dismisses it.
                        ErrorNotifier notifier = new ErrorNotifier(errorHandler.errorCode, activity, 1);
                        return null;
                    }
                    // The key is re-read from the database so that refreshSession gets the current
                    // user record.
                    database = new UserDao(activity);
                    database.open();
                    userRecord = database.findUserById(AppDataHelper.getUserLong("user_Id"));
                    sessionKey = userRecord.sessionKey;
                    database.dbHelper.close();
                    AuthClient authClient = new AuthClient(activity, activity);
                    // 0 retries once with the refreshed key. 1 sends the user to login, 2 shows
                    // ERR0018, and 101 stops silently. Any other value falls through to reading
                    // the body.
                    int response = authClient.refreshSession(userRecord);
                    if (response == 0) {
                        // Session refreshed: retry the upload with the new key
                        sessionKey = AppDataHelper.getUserString("session_Key");
                        return uploadLog(optional_param, true);
                    } else if (response == 1) {
                        Intent loginIntent = new Intent(activity, A01LoginActivity.class);
                        String relogin = "RELOGIN";
                        String reloginValue = "1";
                        loginIntent.putExtra(relogin, reloginValue);
                        activity.startActivity(loginIntent);
                        activity.finish();
                        return null;
                    } else if (response == 2) {
                        new ErrorNotifier("ERR0018", activity, 1);
                        return null;
                    } else if (response == 101) {
                        return null;
                    }
                    // Any other result goes on to read the response body
                } finally {
                    connection.disconnect();
                }
            }
            responseStream = connection.getInputStream();
            // The body is parsed with the "Log I/F" label, and what comes back becomes the result
            // that onPostExecute checks against "OK".
            String message = logReader.parseResponse(responseStream, uploadLogs, 4);
            resultMessage = message;
            connection.disconnect();
            return null;
        } catch (Exception exception) {
            String errorCode;
            Exception appError;
            // Timeouts and refused connections only print an AppException. No dialog appears and
            // resultMessage keeps its earlier value, so a first attempt ends with a plain dismiss.
            if (exception instanceof TimeoutException || exception instanceof SocketTimeoutException) {
                String message = exception.getMessage();
                errorCode = "ERR0022";
                appError = new AppException(message, errorCode);
                appError.printStackTrace();
                return null;
            } else if (exception instanceof ConnectTimeoutException) {
                String message = exception.getMessage();
                errorCode = "ERR0022";
                appError = new AppException(message, errorCode);
                appError.printStackTrace();
                return null;
            } else if (exception instanceof ConnectException) {
                String message = exception.getMessage();
                errorCode = "ERR0002";
                appError = new AppException(message, errorCode);
                appError.printStackTrace();
                return null;
            } else if (exception instanceof SSLException) {
                // An SSL failure is the only exception that shows a dialog, through ErrorHandler
                // and then ErrorNotifier with kind 1.
                errorCode = "ERR0047";
                Activity context = activity;
                String systemArea = "A02";
                String response = "";
                try {
                    errorHandler.showError(errorCode, null, context, systemArea, response);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                new ErrorNotifier(errorHandler.errorCode, activity, 1);
                return null;
            } else {
                // Every other exception becomes an ERR0001 AppException that is only printed.
                if (1 == errorMode) {
                    appError = new AppException(exception.getMessage(), "ERR0001");
                } else {
                    appError = new AppException(exception.getMessage(), "ERR0001");
                }
                appError.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Runs onPreExecute and onPostExecute or onCancelled on the main thread and doInBackground on
     * a worker thread, as AsyncTask does.
     */
    public class LogUploadTask extends AsyncTask {
        public LogUploadTask() {
            super();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // onPreExecute may already have cancelled the task; this check then skips the upload.
            if (!this.isCancelled()) {
                // uploadLog runs here off the main thread; ErrorNotifier posts its alerts through
                // runOnUiThread, so they can be raised from this thread.
                uploadLog(0, false);
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            try {
                // A cancelled task gets onCancelled instead of this method, which restores
                // uploadEnabled as well.
                AppConstants.uploadEnabled = true;
                // A null or empty resultMessage only dismisses the dialog.
                if (resultMessage != null && !resultMessage.toString().equals("")) {
                    // Surrounding whitespace is ignored, so " OK\n" also counts as success.
                    if (resultMessage.toString().trim().equals("OK")) {
                        LogUploadDialog.this.dismiss();
                        Objects.requireNonNull(LogUploadDialog.this);
                        // Success resets AppConstants.retryCount and writes "0" into
                        // .checkForceClose.txt under the app's file path before returning.
                        AppConstants.retryCount = 0;
                        Objects.requireNonNull(LogUploadDialog.this);
                        FileUtil.writeFile("0", FileUtil.getFilePath(activity, ".checkForceClose.txt"));
                        return;
                    }

                    Objects.requireNonNull(LogUploadDialog.this);
                }

                // Any result other than "OK" only closes the dialog; nothing here reports an
                // error.
                LogUploadDialog.this.dismiss();
            } catch (Exception e) {
                e.toString();
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled(Object result) {
            AppConstants.uploadEnabled = true;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Cleared for the life of the task and set back in onPostExecute or onCancelled.
            AppConstants.uploadEnabled = false;
            if (AppEnumUtils.isGooglePlayAvailable()) {
                UserDao db = new UserDao(activity);

                try {
                    String sessionKey = credentials.getSessionKey();
                    String authKey = credentials.getAuthKey();
                    // An empty session key from the service means no upload: the network error is
                    // shown and the task is cancelled, which routes to onCancelled.
                    if (TextUtils.isEmpty(sessionKey)) {
                        AppUtil.showNetworkError(activity);
                        this.cancel(true);
                        return;
                    }

                    db.open();
                    UserRecord userRecord = db.findUserById(AppDataHelper.getUserLong("user_Id"));
                    // The keys are written to the user's row, and the record that
                    // updateSessionAndAuthKey returns is saved through AppDataHelper.
                    AppDataHelper.saveUserInfo(db.updateSessionAndAuthKey(sessionKey, authKey, userRecord.id), activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtil.showNetworkError(activity);
                    this.cancel(true);
                    return;
                } finally {
                    // Runs on every path, including both early returns, so the helper is closed
                    // even when open was never reached.
                    db.dbHelper.close();
                }

            }
        }

        @Override
        public void onProgressUpdate(Object[] values) {
        }
    }
}
