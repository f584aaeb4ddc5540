/*
 * Hosts the speaking page in a WebView and records microphone answers when the page asks for them.
 * onCreate loads the current user and the first exam entry, sets up the WebView with
 * RecorderBridge, and then starts LoginTask. LoginTask makes a background POST, and its
 * onPostExecute loads the returned page URL. The page calls startRecording and stopRecording
 * through the bridge. Both run on the UI thread and share recorder, recordingFile and the
 * daimon/shoumon fields, so each stop writes the row for the question that was started. Back,
 * finishRecording and onPause each pass through stopRecording, so an open recording is saved
 * before leaving.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import app.error.ErrorHandler;
import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.MultipartWriter;
import app.net.HttpClient;
import app.storage.ExamDbHelper;
import app.submit.AuthClient;
import app.ui.AudioLevelPoller;
import app.ui.ErrorDialogRunnable;
import app.ui.ErrorResendRunnable;
import app.ui.ReloginListener;
import app.ui.SessionActivity;
import jp.co.norvivel.fourskills.camera.R;

/**
 * A010 スピーキング録音画面。
 * 課題のスピーキングページにログイン（LoginTask）し、そのページを WebView に表示する。
 * ページは JavaScript の "SpeakingRecorder" から録音の開始・終了を指示する。録音した問題は
 * speaking_info（kadai_number, daimon_number, shoumon_number, path）に保存し、
 * 問題数は user の audio_max に保存する。終わると提出一覧（A04）に戻る。
 */
public class A010WebViewActivity extends SessionActivity {

	/** スピーキングページへのログイン（HttpClient.baseUrl() の後に付ける） */
	public static final String LOGIN_PATH = "/camerabackend/speakingLoginService/";

	public Context appContext;
	/**
	 * Loaded in onCreate from the saved user_Id. LoginTask reads its memberCode and sessionKey,
	 * and passes the record to refreshSession on a session error.
	 */
	public UserRecord userInfo;
	/**
	 * Kadai of the first entry returned by findByUser, or null when the user has no entries. It is
	 * used in the login request and in each recording file name.
	 */
	public String kadaiCode;
	public WebView webView;

	/** 録音中のレコーダ（録音していないときは null） */
	public MediaRecorder recorder;
	/** 録音中の最大音量（dB、32767 が 0） */
	public double peakLevel = Double.NEGATIVE_INFINITY;
	/**
	 * Bound to the main looper, so the level poller runs on the UI thread, the same thread that
	 * starts and stops the recorder.
	 */
	public Handler audioHandler = new Handler(Looper.getMainLooper());
	public AudioLevelPoller levelPoller;
	public File recordingFile;
	/**
	 * Question of the recording in progress. stopRecording writes these with recordingFile, so
	 * they change only when a new recording starts.
	 */
	public String daimonNumber;
	public String shoumonNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 23+ this returns right after super.onCreate, before any field is set, when
		// hasAllPermissions is false or no member code is stored. In that case no WebView or login
		// is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!hasAllPermissions() || AppDataHelper.getUserString("mem_Code") == null)) {
			return;
		}
		appContext = getApplicationContext();
		AppDataHelper.saveScreenId(this, "A010");
		levelPoller = new AudioLevelPoller(this);

		UserDao userDao = new UserDao(this);
		userDao.open();
		userInfo = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));
		userDao.dbHelper.close();

		// 録音する課題は提出一覧の先頭の課題
		ExamDao examDao = new ExamDao(this);
		examDao.open();
		List<ExamEntry> entries = examDao.findByUser(AppDataHelper.getUserLong("user_Id"));
		examDao.helper.close();
		if (!entries.isEmpty()) {
			kadaiCode = entries.get(0).kadai;
		}

		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Lets the page play media without a user tap.
		settings.setMediaPlaybackRequiresUserGesture(false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		// Exposes RecorderBridge to the page as the global SpeakingRecorder. Only its
		// @JavascriptInterface methods can be called from the page.
		webView.addJavascriptInterface(new RecorderBridge(), "SpeakingRecorder");
		setContentView(webView);

		// Login runs in the background, and the page is loaded only after it returns a URL.
		new LoginTask().execute("");
	}

	/**
	 * 問題（大問・小問）の録音を始める。録音中のものがあれば先に終える。
	 */
	public void startRecording(String daimon, String shoumon) {
		// Stops and saves the previous question first, while daimonNumber and shoumonNumber still
		// hold its values.
		stopRecording();
		try {
			File dir = new File(FileUtil.getExternalDir(this), "AudioResult");
			dir.mkdirs();
			daimonNumber = daimon;
			shoumonNumber = shoumon;
			// One path per question: kadai K1, daimon 2 and shoumon 3 give AudioResult/K1_2_3.m4a.
			// Recording the same question again reuses that path.
			recordingFile = new File(dir, kadaiCode + "_" + daimon + "_" + shoumon + ".m4a");
			recorder = new MediaRecorder();
			// MediaRecorder requires this order: audio source, output format, encoder, output
			// file, then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(recordingFile.getPath());
			recorder.prepare();
			recorder.start();
			// Reset only after start succeeds. The poller first runs 500 ms later.
			peakLevel = Double.NEGATIVE_INFINITY;
			audioHandler.postDelayed(levelPoller, 500L);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the partly set-up recorder is released and nulled, so stopRecording sees
			// no active recording and writes no row.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
	}

	/**
	 * 録音を終え、録音した問題を speaking_info に保存する（同じ問題は置き換える）。
	 */
	public void stopRecording() {
		// Nothing is stopped or saved when no recording is active. Repeated calls from pause, back
		// and the bridge therefore do nothing.
		if (recorder == null) {
			return;
		}
		// Cancels the pending level poll before the recorder is released.
		audioHandler.removeCallbacks(levelPoller);
		try {
			// MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
			// example when it is stopped right after start. It is caught so that release and the
			// database write still run.
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;

		ExamDbHelper helper = new ExamDbHelper(this);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("kadai_number", kadaiCode);
			values.put("daimon_number", daimonNumber);
			values.put("shoumon_number", shoumonNumber);
			values.put("path", recordingFile.getPath());
			// The row holds kadai, daimon, shoumon and file path. CONFLICT_REPLACE deletes a
			// conflicting row and inserts this one instead of failing.
			db.insertWithOnConflict("speaking_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally, so the helper is released even when the write fails.
			helper.close();
		}
	}

	/**
	 * 録音を終えて提出一覧（A04）に戻る。
	 */
	public void backToSubmission() {
		stopRecording();
		startActivityAndFinish(A04SubmissionActivity.class);
	}

	/**
	 * セッション切れ：再ログインを求めるダイアログ（OK でログイン画面へ）。
	 */
	public void showReloginDialog() {
		DialogUtil.showAlert(this, null, ErrorHandler.getErrorMessage("ERR0038"),
				getString(R.string.ok), new ReloginListener(this));
	}

	@Override
	public void onBackPressed() {
		backToSubmission();
	}

	@Override
	public void onPause() {
		stopRecording();
		super.onPause();
	}

	/**
	 * スピーキングページから呼ばれる（JavaScript の SpeakingRecorder）。
	 */
	public class RecorderBridge {

		/**
		 * JavaScript interface calls arrive on a WebView background thread, so each action here is
		 * posted to the UI thread with runOnUiThread.
		 */
		@JavascriptInterface
		public void startRecording(final String daimon, final String shoumon) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					A010WebViewActivity.this.startRecording(daimon, shoumon);
				}
			});
		}

		@JavascriptInterface
		public void stopRecording() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					A010WebViewActivity.this.stopRecording();
				}
			});
		}

		/** 録音中の最大音量（dB） */
		@JavascriptInterface
		public String getLevel() {
			// Read directly on the calling thread. Before any level is recorded it returns the
			// string -Infinity.
			return String.valueOf(peakLevel);
		}

		/** 録音を終えて提出一覧に戻る */
		@JavascriptInterface
		public void finishRecording() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backToSubmission();
				}
			});
		}

		@JavascriptInterface
		public void sessionExpired() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showReloginDialog();
				}
			});
		}

		/** エラーコード（ERRxxxx）のダイアログを出し、OK で呼び出し元に戻る */
		@JavascriptInterface
		public void showError(String errorCode) {
			runOnUiThread(new ErrorDialogRunnable(A010WebViewActivity.this, errorCode));
		}
	}

	/**
	 * スピーキングページへのログイン。
	 * 送信: session、data={"TAG":"SPEAKING_LOGIN","user_name":会員コード,"kadai_code":課題コード}。
	 * 応答: {"result_code":"0","speaking_url":ページのURL,"audio_max":問題数}。
	 */
	public class LoginTask extends AsyncTask<String, Void, String> {

		/**
		 * The enclosing activity, used as the Context for the network check, AuthClient, logging
		 * and dialogs.
		 */
		public final A010WebViewActivity activity = A010WebViewActivity.this;
		/** 失敗時のエラーコード（"RELOGIN" はセッション切れ） */
		public String errorCode = null;

		@Override
		public String doInBackground(String... params) {
			try {
				if (!AppDataHelper.isNetworkAvailable(activity)) {
					errorCode = "ERR0002";
					return null;
				}
				// Passing true allows one session refresh on an authentication error.
				return login(true);
			} catch (SSLException e) {
				e.printStackTrace();
				errorCode = "ERR0047";
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				errorCode = "ERR0024";
			} catch (ConnectException e) {
				e.printStackTrace();
				errorCode = "ERR0002";
			} catch (Exception e) {
				e.printStackTrace();
				errorCode = "ERR0001";
			}
			return null;
		}

		/**
		 * Returns the page URL, or null with errorCode set. refresh is true only on the first
		 * call, so a second authentication failure cannot loop.
		 */
		public final String login(boolean refresh) throws Exception {
			JSONObject data = new JSONObject();
			data.put("TAG", "SPEAKING_LOGIN");
			data.put("user_name", userInfo.memberCode);
			data.put("kadai_code", kadaiCode);

			HttpURLConnection connection = (HttpURLConnection) new URL(HttpClient.baseUrl() + LOGIN_PATH).openConnection();
			try {
				connection.setDefaultUseCaches(false);
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				// Read timeout is 50 s and connect timeout is 30 s. Either expiry surfaces as
				// SocketTimeoutException and maps to ERR0024.
				connection.setReadTimeout(50000);
				connection.setConnectTimeout(30000);
				connection.setRequestMethod("POST");
				// The session key is sent both in this header and as the session form field.
				connection.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", userInfo.sessionKey);
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				Map<String, String> param = new HashMap<String, String>();
				param.put("session", userInfo.sessionKey);
				param.put("data", data.toString());
				MultipartWriter.writeParams(connection, param);

				int responseCode = connection.getResponseCode();
				// 403, 460 and 470 are treated as session errors. Trace: the first call gets 460,
				// refreshSession returns 0, and login(false) retries. If the retry also gets 460,
				// result is forced to 1 and errorCode becomes RELOGIN. A refresh result of 2 gives
				// ERR0018.
				if (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == 460 || responseCode == 470) {
					// セッション鍵を更新して1度だけやり直す
					int result = refresh ? new AuthClient(activity, activity).refreshSession(userInfo) : 1;
					if (result == 0) {
						return login(false);
					}
					errorCode = (result == 2) ? "ERR0018" : "RELOGIN";
					return null;
				}
				// Any other status but 200 gives ERR0025 without reading the body.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					errorCode = "ERR0025";
					return null;
				}
				StringBuilder body = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with a newline before logging and JSON parsing.
					body.append(line).append("\n");
				}
				reader.close();
				FileUtil.appendLog(activity, body.toString(), "Speaking Login I/F");
				JSONObject json = new JSONObject(body.toString());
				// optString yields an empty string when result_code is absent, so a missing code
				// also fails.
				if (!"0".equals(json.optString("result_code"))) {
					errorCode = "ERR0001";
					return null;
				}
				// getString throws if audio_max or speaking_url is missing, and doInBackground
				// turns that into ERR0001.
				AppDataHelper.saveUserString("audio_max", json.getString("audio_max"));
				String pageUrl = json.getString("speaking_url");
				// A relative URL such as /page gets the base URL prefixed. An absolute URL is used
				// as is.
				return pageUrl.startsWith("/") ? HttpClient.baseUrl() + pageUrl : pageUrl;
			} finally {
				// Also runs after a retry, so the outer connection is closed once the inner call
				// returns.
				connection.disconnect();
			}
		}

		@Override
		public void onPostExecute(String pageUrl) {
			if (pageUrl != null) {
				webView.loadUrl(pageUrl);
				return;
			}
			// A null result always has errorCode set by this point. ERR0002 comes from no network
			// or a refused connection, and RELOGIN leads to the login dialog. All other codes go
			// to the error handler and then a dialog.
			if ("ERR0002".equals(errorCode)) {
				// 再送／戻る
				new ErrorResendRunnable(this).run();
			} else if ("RELOGIN".equals(errorCode)) {
				showReloginDialog();
			} else {
				// Guarded so the dialog below is still shown if showError throws.
				try {
					new ErrorHandler().showError(errorCode, null, activity, "A010", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				new ErrorDialogRunnable(activity, errorCode).run();
			}
		}
	}
}
