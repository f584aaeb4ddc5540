/*
 * Posts JSON to the backend as a form carrying the session key, and turns the reply into a short
 * status string or an AppException with an error code. postRequest is the single network path: it
 * checks connectivity, sends the request, and on selected error codes asks AuthClient to refresh
 * the session, reloads the user through UserDao and calls itself once more with refresh off.
 * registerNotificationControl builds the notification payload and hands it to postRequest.
 * registerNotificationControlAsync runs that call on an AsyncTask and reduces every outcome to
 * null or an error code, which it passes to ResultCallback.
 */
package app.session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.error.AppException;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.MultipartWriter;
import app.net.HttpClient;
import app.push.FcmTokenReader;
import app.submit.AuthClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is used through the class itself.
 */
public abstract class SessionApi {
    /**
     * Returns "OK" when the body's result is OK, otherwise its result_code, "NG" for an empty body
     * or an unhandled status, or one of the two session strings; network and parse failures
     * surface as AppException with ERR0001 or ERR0002, and SSL failures as SSLException.
     */
    public static String postRequest(Context context, String endPoint, JSONObject json, UserRecord user, boolean refresh)
            throws AppException, SSLException {
        String responseData;
        // Starts as null so the finally block disconnects only a connection that was actually
        // opened.
        HttpURLConnection httpURLConnection = null;
        try {
            // A missing network is raised as ConnectException so the catch below maps it to
            // ERR0002 before any connection is opened.
            if (!AppDataHelper.isNetworkAvailable(context)) {
                throw new ConnectException();
            }
            httpURLConnection = (HttpURLConnection) new URL(endPoint).openConnection();
            httpURLConnection.setDefaultUseCaches(false);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);
            // A read stalling past 50 s or a connect past 30 s throws SocketTimeoutException,
            // which becomes ERR0001.
            httpURLConnection.setReadTimeout(50000);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setRequestMethod("POST");
            // The session key is sent both in this header and as the session form field below.
            httpURLConnection.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", user.sessionKey);
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // The form has two fields: session, and the serialized JSON under data.
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("session", user.sessionKey);
            hashMap.put("data", json.toString());
            MultipartWriter.writeParams(httpURLConnection, hashMap);
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            // Only 403, 460 and 470 start a session refresh, and only while refresh is true. Any
            // other non-200 code returns "NG" without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // && binds tighter than ||, so this reads !refresh || (code is none of 403, 460,
                // 470); with refresh true and code 460 the test is false and the refresh path
                // runs.
                if (!refresh || HttpURLConnection.HTTP_FORBIDDEN != responseCode && 460 != responseCode && 470 != responseCode) {
                    return "NG";
                }
                // AuthClient gets a null activity when the caller passed a context that is not an
                // Activity, such as an application context.
                Activity activity = context instanceof Activity ? (Activity) context : null;
                AuthClient authClient = new AuthClient(context, activity);
                // Result 0 retries once, 1 and 2 return fixed strings, and any other value falls
                // through to reading the body of this non-200 response.
                int updateResult = authClient.updateSession(context, authClient, user);
                if (updateResult == 0) {
                    // The user is reloaded by id after the refresh, so the retry uses the record
                    // as it is now stored rather than the one passed in.
                    UserDao userDao = new UserDao(context);
                    UserRecord updatedUser;
                    try {
                        userDao.open();
                        updatedUser = userDao.findUserById(user.id);
                    } finally {
                        // The database is closed even when the lookup throws.
                        userDao.db.close();
                    }
                    // release this connection before retrying with the refreshed session
                    httpURLConnection.disconnect();
                    // The retry is a full new request that does not refresh again.
                    return postRequest(context, endPoint, json, updatedUser, false);
                }
                if (updateResult == 1) {
                    return "SESSION_UPDATE_FAIDED";
                }
                if (updateResult == 2) {
                    return "SESSION_UPDATE_ERROR";
                }
                // any other result goes on to read the response body
            }
            // For status codes of 400 and above, HttpURLConnection.getInputStream throws an
            // IOException, which the catch turns into ERR0001.
            InputStream inputStream = httpURLConnection.getInputStream();
            try {
                // Lines are rejoined with \n, so CRLF replies come out with \n endings and any
                // non-empty body ends with a newline.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                try {
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        sb.append(readLine + "\n");
                    }
                    responseData = sb.toString();
                } finally {
                    bufferedReader.close();
                }
            } finally {
                inputStream.close();
            }
            // Only a body with no lines at all is empty; a single blank line gives "\n", which
            // then fails JSON parsing and becomes ERR0001.
            if (responseData.isEmpty()) {
                return "NG";
            }
            JSONObject jsonObject = new JSONObject(responseData);
            // getString throws JSONException when result or result_code is missing, and the catch
            // maps that to ERR0001.
            if ("OK".equals(jsonObject.getString("result"))) {
                return "OK";
            }
            return jsonObject.getString("result_code");
        } catch (Exception e) {
            // SSLException is an IOException, so it is tested before the general mapping and
            // rethrown unchanged, as the signature declares.
            if (e instanceof SSLException) {
                throw (SSLException) e;
            }
            // An AppException from the retry keeps its code.
            if (e instanceof AppException) {
                throw (AppException) e;
            }
            if (e instanceof TimeoutException || e instanceof ConnectTimeoutException
                    || e instanceof SocketTimeoutException) {
                throw new AppException(e.getMessage(), "ERR0001");
            }
            if (e instanceof ConnectException) {
                throw new AppException(e.getMessage(), "ERR0002");
            }
            // Anything else is rethrown with ERR0001.
            throw new AppException(e.getMessage(), "ERR0001");
        } finally {
            // Runs on every return and throw, so the connection is released even when reading or
            // parsing fails.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent calls, including those from several async tasks,
     * send their requests one at a time.
     */
    public static synchronized String registerNotificationControl(Context context, UserRecord userRecord,
            String deviceToken, boolean isSetNotify)
            throws AppException,
            SSLException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_name", userRecord.memberCode);
            jsonObject.put("token_id", deviceToken);

            // The control code is fixed at "01"; only the value varies, "1" when isSetNotify is
            // true and "0" otherwise.
            jsonObject.put("notify_control_code",
                    "01");
            jsonObject.put("notify_control_value",
                    isSetNotify ? "1" : "0");

        } catch (JSONException e2) {
            // A JSONException is wrapped as an unchecked IllegalArgumentException rather than an
            // AppException, so async callers see it as the default ERR0001.
            throw new IllegalArgumentException(e2);
        }
        // refresh is true, so postRequest may refresh the session and retry once.
        return postRequest(context, HttpClient.baseUrl() + "/camerabackend/registNotificationControlService/", jsonObject, userRecord, true);
    }

    /**
     * Returns at once; the request runs on a background thread and the outcome arrives through
     * callback. The lock covers only creating and starting the task.
     */
    public static synchronized void registerNotificationControlAsync(Context context, UserRecord userRecord,
            boolean isSetNotify, ResultCallback callback) {
        // A weak reference lets the task avoid keeping the context alive. The user and the callback
        // are held by the task itself: nothing else may hold them until it ends.
        Reference<Context> contextRef = new WeakReference<>(context);
        // Boolean.valueOf returns the shared Boolean.TRUE or Boolean.FALSE, which stay strongly
        // reachable, so this reference is not cleared and notifiSetOn is never null.
        Reference<Boolean> notifyRef = new WeakReference<>(Boolean.valueOf(isSetNotify));
        new AsyncTask<Void, Void, String>() {
            // Set in the background before the request, then read in onPostExecute so onError can
            // report the token that was sent.
            public String token = null;

            @Override
            public String doInBackground(Void... voidArr) {
                // Stays ERR0001 for any result other than "OK" and for exceptions that are not
                // AppException, such as SSLException or IllegalArgumentException; only an
                // AppException supplies its own code.
                String error = "ERR0001";
                // Null once the context has been collected; it is passed on as is.
                Context ctx = contextRef.get();
                UserRecord user = userRecord;
                Boolean notifiSetOn = notifyRef.get();
                String deviceToken = this.token = FcmTokenReader.getToken(ctx);
                try {
                    if ("OK".equals(registerNotificationControl(ctx, user, deviceToken, notifiSetOn))) {
                        error = null;
                    }
                } catch (Exception ex) {
                    if (ex instanceof AppException) {
                        error = ((AppException) ex).errorCode;
                    }
                }
                return error;
            }

            @Override
            public void onPostExecute(String error) {
                super.onPostExecute(error);
                ResultCallback resultCallback = callback;
                if (resultCallback != null) {
                    // Can be null here too if the context was collected while the request ran.
                    Context ctx = contextRef.get();
                    Boolean notifiSetOn = notifyRef.get();
                    UserRecord user = userRecord;
                    if (error == null) {
                        resultCallback.onSuccess(ctx, user, notifiSetOn);
                    } else {
                        resultCallback.onError(ctx, error, user, this.token, notifiSetOn);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Implemented by callers of registerNotificationControlAsync; one of these methods is called
     * per task, on the main thread, and only when the callback given is not null.
     */
    public interface ResultCallback {
        void onError(Context context, String errorCode, UserRecord userRecord, String token, boolean notifiSet);

        void onSuccess(Context context, UserRecord userRecord, boolean notifiSet);
    }
}
