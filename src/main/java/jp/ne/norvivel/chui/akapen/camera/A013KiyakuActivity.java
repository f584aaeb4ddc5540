/*
 * Terms-of-use screen. onCreate disables the confirm button and starts TermsDownloadTask, which
 * fetches the text from KiyakuData.url on a background thread and stores it in KiyakuData.text. On
 * success onPostExecute shows the text and enables confirm. On failure it shows an error, with a
 * retry dialog for every failure except SSL errors. Confirm saves the accepted version under the
 * member code and opens the notification guide or the tutorial. Cancel opens the user screen or,
 * for app_Cd "4", clears the user's image results and returns to login.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.SessionActivity;
import app.ui.KiyakuRetryListener;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.KiyakuData;
import app.camera.dialog.ErrorNotifier;
import app.error.AppException;
import app.error.ErrorHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.co.norvivel.fourskills.camera.R;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 規約画面の画面制御を行います。
 *
 */
public class A013KiyakuActivity extends SessionActivity implements View.OnClickListener {

	public static final String TAG = A013KiyakuActivity.class.getSimpleName();

	/** ErrorHandlerクラス */
	public ErrorHandler errorReporter = new ErrorHandler();

	/**-------------------------------------------------------------------------------------------------
	 * onCreate
	 * 初期画面セットアップ
     *-------------------------------------------------------------------------------------------------
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without all permissions it returns before setContentView, so no buttons are wired and no
		// download starts.
		if(!hasAllPermissions()){
			return;
		}

		setContentView(R.layout.a01_3_kiyaku);

		// スクリーンIDを保存
		AppDataHelper.saveScreenId(this, "A01-3");

		Button btn = findViewById(R.id.btnConfirm);
		btn.setEnabled(false);			// 規約のロードが終わるまで同意ボタンを無効化
		btn.setOnClickListener(this);

		btn = findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);

		//  利用規約を取得するタスクを別スレッドで起動
		new TermsDownloadTask().execute();
	}

	// リスナーを実装化
	@Override
	public void onClick(final View view) {
		// Confirm is reachable only after a successful load, because only the OK branch of
		// onPostExecute enables it.
		if(R.id.btnConfirm == view.getId()) {
			Intent intent = null;

			if (!"4".equals(AppDataHelper.getUserString("app_Cd"))) {

				final String memberCode = AppDataHelper.getUserString("mem_Code");
				// Without a stored member code nothing is saved and the screen stays open.
				if (memberCode == null) {
					return;
				}

				// 現在のバージョンを規約データ、ユーザＩＤをキーと見立てて設定に保存
				KiyakuData data = KiyakuData.getInstance();
				boolean enabled = false;
				SharedPreferences prefs = getSharedPreferences("prefKiyaku", MODE_PRIVATE);
				// "currentVersions" holds one JSON object mapping member code to accepted version.
				// For example, {"M1":"3"} becomes {"M1":"3","M2":"4"} when M2 accepts "4", and a
				// repeat acceptance by a code overwrites its entry. If the stored text cannot be
				// parsed, a fresh object replaces it and earlier entries are lost.
				String savedVersions = prefs.getString("currentVersions", new JSONObject().toString());
				JSONObject versions;
				try {
					versions = new JSONObject(savedVersions);
				} catch (JSONException e) {
					versions = new JSONObject();
				}
				try {
					versions.put(memberCode, data.version);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("currentVersions", versions.toString());
					// commit() writes synchronously, so the version is stored before the next
					// activity starts.
					editor.commit();
				} catch (JSONException e) {
				}

				// ユーザＩＤをキーにＤＢより情報を取得
				UserDao dao = new UserDao(view.getContext());
				// Any DAO exception is swallowed and enabled stays false. The helper is closed in
				// finally on every path.
				try {
					dao.open();
					UserRecord user = dao.findUserByMemberCode(memberCode);

					if (user != null) {
						enabled = user.isNotifyGuidanceShown();
					}
				} catch (Exception e) {
				} finally {
					dao.dbHelper.close();
				}

				// Only app_Cd "2" with the notify guidance not yet shown goes to A014. Everything
				// else, including a missing user record, goes to the tutorial.
				if ("2".equals(AppDataHelper.getUserString("app_Cd")) && ( ! enabled )) {
					intent = new Intent(this, A014NotifyGuidanceActivity.class);
				} else {
					intent = new Intent(this, A012TutorialActivity.class);
				}
			} else {
				intent = new Intent(this, A012TutorialActivity.class);
			}

			startActivity(intent);
			// finish() means Back from the next screen does not return to the terms screen.
			finish();
		} else if(R.id.btnCancel == view.getId()) {
			// Cancel opens the user screen, or for app_Cd "4" clears the user's image results and
			// returns to login.
			if(!"4".equals(AppDataHelper.getUserString("app_Cd"))){
			// ユーザー画面へ遷移
				startActivity(new Intent(this, A06UserScreenActivity.class));
			}else{
				UserDao dao = null;
				try {
					dao = new UserDao(view.getContext());
					dao.open();

					// ユーザＩＤよりユーザレコードを取得
					final String memberCode = AppDataHelper.getUserString("mem_Code");
					// If no record matches the member code, or an exception occurs, the screen
					// stays open with no message.
					UserRecord user = dao.findUserByMemberCode(memberCode);
					if (user != null) {
						AppDataHelper.clearImageResultsFor(view.getContext(), user);

						startActivity(new Intent(this, A01LoginActivity.class));

						finish();
					}
				} catch (Exception e) {
					return;
				} finally {
					if (null != dao) {
						dao.dbHelper.close();
					}
				}
			}
		}
	}

	/** KEYCODE_HOME　制御 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME is reported as handled without calling super. A long press on Menu is also reported
		// as handled.
		boolean result = true;
		if (KeyEvent.KEYCODE_HOME == keyCode) {
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		//メニューキー処理
		if(KeyEvent.KEYCODE_MENU == keyCode){
			if(event.isLongPress()){
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		// isAppInBackground is called before super.onPause, while the activity is still the one
		// being paused.
		AppDataHelper.isAppInBackground(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen without opening the user screen, unlike Cancel.
		finish();
	}

	/**
	 * 利用規約通信結果
	 *
	 */
	public enum ConnectionResult {
		OK,						// データ読み込み成功
		DATA_NULL,				// データNULL
		UNKHOWN_ERR,			// エラー
		TIME_OUT,				// タイムアウト
		NETWORK_ERR,			// ネットワークエラー
		SSL_ERR					// SSLエラー
	}


	/**
	 * 規約ファイルダウンロードＴＡＳＫ
	 */
	public class TermsDownloadTask extends AsyncTask<String, String, ConnectionResult> {

		/** 通信タイムアウト */
		private final int TIMEOUT_MSEC = 1000 * 50;
		/** 接続ﾀｲﾑｱｳﾄ */
		private final int CONNECTTIMEOUT_MSEC = 1000 * 30;

		/**-------------------------------------------------------------------------------------------------
		 * doInBackground
		 * 通信処理
         *-------------------------------------------------------------------------------------------------
         */
		@Override
		public ConnectionResult doInBackground(final String... params) {
			// result changes only in the outer catch. A read error caught inside is passed on to
			// it, so no partial text is stored.
			ConnectionResult result = ConnectionResult.OK;
			// A malformed or null data.url makes new URL throw MalformedURLException, which ends
			// as UNKHOWN_ERR.
			try {
				// データ保持クラスの初期化
				KiyakuData data = KiyakuData.getInstance();

				final String endPoint = data.url;// 規約ファイルＵＲＬ
				final URL url = new URL(endPoint);
				final HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setReadTimeout(TIMEOUT_MSEC);
				con.setConnectTimeout(CONNECTTIMEOUT_MSEC);
				// Caching is disabled for this connection and as the default, and no-cache is
				// requested, so each attempt, including a retry, asks the server again.
				con.setDefaultUseCaches(false);
				con.setUseCaches(false);
				con.setRequestProperty("Cache-Control", "no-cache");
				con.setRequestMethod("GET");
				con.connect();

				// Any status other than 200, such as 304 or 404, returns DATA_NULL without reading
				// the body; the UI shows the same retry dialog as other failures.
				final int resp = con.getResponseCode();
				// 200 以外の場合は DATA_NULL を返却して終了
				if (HttpURLConnection.HTTP_OK != resp) {
					con.disconnect();
					return ConnectionResult.DATA_NULL;
				}

				InputStream in = con.getInputStream();

				// 行ごとのデータを取り出す
				BufferedReader reader = null;
				StringBuilder sb = new StringBuilder();
				try {
					// The body is decoded as UTF-8 and rebuilt line by line with "\n". A body of
					// "a\r\nb" becomes "a\nb\n", always ending with a newline when the body is not
					// empty.
					reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
						sb.append("\n");
					}
				} catch (final IOException e) {
					// A read error is logged and passed on: the partial text is not stored.
					e.printStackTrace();
					throw e;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}

				// データを取り出した後、クローズ
				data.text = sb.toString();
				in.close();
				con.disconnect();

			} catch (Exception e) {
				// Only these types get their own result. Any other exception becomes UNKHOWN_ERR.
				if(e instanceof SSLException)
				{
					result = ConnectionResult.SSL_ERR;
				}else if(e instanceof TimeoutException || e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException)
				{
					result = ConnectionResult.TIME_OUT;
				}else if(e instanceof ConnectException )
				{
					result = ConnectionResult.NETWORK_ERR;
				}else {
					result = ConnectionResult.UNKHOWN_ERR;
				}
			}
			return result;
		}

		/**-------------------------------------------------------------------------------------------------
		 * onPostExecute
		 * 通信終了後画面動作
		 * @param result   成功・エラー条件
         *-------------------------------------------------------------------------------------------------
         */
		@Override
		public void onPostExecute(ConnectionResult result) {
			// Runs on the UI thread. Four of the results show ERR0032 and then an alert whose
			// "リトライ" button gets a KiyakuRetryListener. SSL_ERR shows ERR0047, hides the confirm
			// button and the progress bar, and offers no retry.
			switch (result){
				case OK:
				{
					KiyakuData data = KiyakuData.getInstance();

					// ProgressBarを隠す
					ProgressBar p = findViewById(R.id.progressBar);
					p.setVisibility(View.INVISIBLE);

					// テキストを登録
					TextView t = findViewById(R.id.textViewKiyaku);
					t.setText(data.text);

					// ボタンを有効化
					Button b = findViewById(R.id.btnConfirm);
					b.setEnabled(true);
					break;
				}
				case DATA_NULL: {
					//再接続うながしダイヤログ表示
					try {
						// An AppException from showError is ignored, so the retry alert is still
						// shown.
						errorReporter.showError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
					} catch (AppException e) {
					}
					String message = ErrorHandler.getErrorMessage("ERR0032");
					DialogUtil.showAlert(A013KiyakuActivity.this, null, message, "リトライ", new KiyakuRetryListener(A013KiyakuActivity.this));
					break;
				}
				case UNKHOWN_ERR: {
					try {
						errorReporter.showError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
					} catch (AppException e) {
					}
					String message = ErrorHandler.getErrorMessage("ERR0032");
					DialogUtil.showAlert(A013KiyakuActivity.this, null, message, "リトライ", new KiyakuRetryListener(A013KiyakuActivity.this));
					break;
				}
				case TIME_OUT:
				{
					//タイムアウトエラー
					try {
						errorReporter.showError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
					} catch (AppException e) {
					}
					String message = ErrorHandler.getErrorMessage("ERR0032");
					DialogUtil.showAlert(A013KiyakuActivity.this, null, message, "リトライ", new KiyakuRetryListener(A013KiyakuActivity.this));
					break;
				}
				case NETWORK_ERR:
				{
					//ネットワークエラー
					try {
						errorReporter.showError("ERR0032", null, A013KiyakuActivity.this, "A01-3", "");
					} catch (AppException e) {
					}
					String message = ErrorHandler.getErrorMessage("ERR0032");
					DialogUtil.showAlert(A013KiyakuActivity.this, null, message, "リトライ", new KiyakuRetryListener(A013KiyakuActivity.this));
					break;
				}
				case SSL_ERR:
				{
					//SSLエラーの場合
					try {
						errorReporter.showError("ERR0047", null, A013KiyakuActivity.this, "A01-3", "");
					} catch (AppException e) {
					}
					Button b = findViewById(R.id.btnConfirm);
					b.setVisibility(View.GONE);

					ProgressBar p = findViewById(R.id.progressBar);
					p.setVisibility(View.INVISIBLE);

					// The ErrorNotifier instance is created with the code and flag 1 and is not
					// kept.
					new ErrorNotifier("ERR0047", A013KiyakuActivity.this, 1);
					break;
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(final String... params) {
		}
	}

	/**
	 * Returns false unconditionally for this screen.
	 */
	@Override
	public boolean isEnabled() {
		return false;
	}
}
