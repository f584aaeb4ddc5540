/*
 * Shows an error-notice screen with two tabs, error history and returned items, and shows each by
 * swapping a fragment into one content container. onCreate reads the member code and user ID from
 * a notification intent or from stored user data, then loads the user record. Once authentication
 * succeeds, or right away when the Play check is false, it starts ErrorInfoTask if a network is
 * available. The task syncs error exams in the background, then picks the tab to open by calling
 * onClick on the UI thread. When the screen was opened from a notification, the back paths clear
 * the user's stored data and go to A06UserScreenActivity instead of just finishing.
 */
package jp.ne.norvivel.chui.akapen.camera;

import androidx.fragment.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.rate.AppEnumUtils;
import app.ui.SessionActivity;
import app.submit.HeaderView;
import app.submit.ErrorExamSync;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.ui.ErrorNoticeFragment;
import app.error.ErrorHandler;
import app.ui.ReturnNoticeFragment;
import app.ui.ErrorNoticeCloseListener;
import app.ui.NoticeDismissListener;
import app.ui.NoticeCancelListener;
import app.ui.NoticeOkListener;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.AuthServiceConnection;
import app.kadai.scan.AppConstants;
import app.errorlog.ErrorLogger;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.exam.dao.ErrorExamDao;
import app.storage.ExamDbHelper;
import app.util.AppUtil;

import java.io.File;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import jp.co.norvivel.fourskills.camera.R;

public class A07ErrorNoticeActivity extends SessionActivity implements View.OnClickListener {
	/**
	 * 戻るボタン
	 */
	public Button cameraButton = null;

	/**
	 * ヘッダー
	 */
	public HeaderView header = null;


	/** 次の画面で必要なインテント */
	public Intent nextIntent = null;
	/** ログタグ */
	public String logTag = "A07ErrorNoticeActivity";
	
	/**
	 * Set true only after a sync when app_Cd is "2" and returned items exist; it is passed to
	 * ErrorNoticeFragment in its bundle.
	 */
	public boolean isDisplayedTab = false;


	public static final int DEFAULT = 0;

	/**
	 *　ユーザ情報取得
	 */
	public UserDao userDao;
	public UserRecord userRecord;
	public String userName;
	
	public Intent intent;
	/**
	 * True when launched with extra_key_is_notification; onClick, onBackPressed and
	 * finishWithResult use it to choose between finishing and clearing data to go to A06.
	 */
	public boolean isNotification;

	public ErrorHandler errorHandler;

	public String memberCode = "";
	public long userId;
	/**
	 * Stays false unless the intent carries a nonzero extra_key_notice_type; in the app_Cd "2"
	 * case it makes the returns tab win even when errors exist.
	 */
	public boolean noticeTypeFlag = false;
	/**
	 * Set true after a successful sync when scanning is enabled or any errors or returns exist;
	 * handed to ErrorNoticeFragment.
	 */
	public boolean isAllowedDialog = false;

      @Override
      public void onClick(View v) {
  		// Views are matched by identity against cameraButton and freshly looked-up tab buttons;
  		// any exception is printed and swallowed, so a failed fragment swap leaves the screen as
  		// it was.
  		try {
  			//戻るボタン
  			if (v == cameraButton) {
  				if (isNotification) {
  					clearUserDataAndExit();
  				} else {
  					finish();
  				}
  				// finish() does not stop this method, so the event is still posted after either
  				// exit path.
  				ErrorLogger.postEvent(this, ErrorLogger.EventCode.A072.ordinal(), 0, 0);
  			}else if (v == findViewById(R.id.a07_btn_tab_errors)) {
				// The selected tab is disabled so it cannot be pressed again, and the other tab is
				// re-enabled.
				findViewById(R.id.a07_btn_tab_errors).setEnabled(false);
				findViewById(R.id.a07_btn_tab_returns).setEnabled(true);

				Bundle bundle = new Bundle();
				//ユーザIDキー
				bundle.putLong("bundle_key_user_id", userId);
				bundle.putString("bundle_key_kadai_code", AppDataHelper.getUserString("app_Cd"));
				
				bundle.putBoolean("bundle_key_is_allowed_dialog", isAllowedDialog);
				bundle.putBoolean("bundle_key_is_displayed_tab", isDisplayedTab);
				Fragment fragment = new ErrorNoticeFragment();
				fragment.setArguments(bundle);
				// Each click builds a new fragment and replaces whatever a07_contents holds, so
				// tab state is not kept between switches.
				getSupportFragmentManager().beginTransaction().replace(R.id.a07_contents, fragment).commit();
			} else if (v == findViewById(R.id.a07_btn_tab_returns)) {
				findViewById(R.id.a07_btn_tab_errors).setEnabled(true);
				findViewById(R.id.a07_btn_tab_returns).setEnabled(false);

				Bundle bundle = new Bundle();
				//ユーザIDキー
				bundle.putLong("bundle_key_user_id", userId);
				bundle.putString("bundle_key_kadai_code", AppDataHelper.getUserString("app_Cd"));

				// The returns fragment gets only the user ID and code, not the dialog or tab
				// flags.
				Fragment fragment = new ReturnNoticeFragment();
				fragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(R.id.a07_contents, fragment).commit();
			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
      }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 23 and above, the screen stops here if permissions are missing or no member code
		// is stored. No layout is set and header stays null; onWindowFocusChanged relies on
		// that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		//端末のOSが６．０以上の場合
			if (!hasAllPermissions()) {
				return;
			}
			else if (AppDataHelper.getUserString("mem_Code") == null) {
				return;
			}
		}

		// The layout is set only after the guards above pass.
		setContentView(R.layout.a07_notices_tab);
		
		AppDataHelper.saveScreenId(this, "A07");

		header = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
		
		//button with out Quickmenu
		if(!AppEnumUtils.isGooglePlayAvailable()){
			header.quickMenuLayout.setEnabled(true); 
		}
		header.headerIcon.setEnabled(true);
		header.headerText.setTextColor(header.ctx.getResources().getColor(R.color.txtLightColor));
		header.headerText.setEnabled(true);
		header.quickMenuButton.setEnabled(false);
		header.helpButton.setEnabled(true);
		header.finishButton.setEnabled(true);

		// The tab bar stays hidden until onPostExecute shows it.
		findViewById(R.id.a07_notices_tab).setVisibility(View.GONE);

		findViewById(R.id.a07_btn_tab_errors).setOnClickListener(this);
		findViewById(R.id.a07_btn_tab_returns).setOnClickListener(this);

		
		intent = getIntent();
		 // Notification from Intent
		isNotification = intent.getBooleanExtra("extra_key_is_notification", false);
		// In notification mode the user comes from the extras; userId falls back to 0 when the _ID
		// extra is absent.
		if(isNotification)
		{
			memberCode = intent.getStringExtra("member_code");
			userId = intent.getLongExtra(BaseColumns._ID, 0);
			isNotification = true;
			
			if(intent.hasExtra("extra_key_notice_type"))
			{			      
			    // Notice type 0 gives false and any other value gives true, for example 1 gives
			    // true; without the extra the flag keeps its default false.
			    if(intent.getIntExtra("extra_key_notice_type", 0) == 0) 
			    {
			    	this.noticeTypeFlag = false;
			    }
			    else
			    {
			    	this.noticeTypeFlag = true;
			    }					
			}
		}
		else
		{
			// Otherwise the currently stored member code and user ID are used.
			memberCode = AppDataHelper.getUserString("mem_Code");
			userId = AppDataHelper.getUserLong("user_Id");
		}
				
	     //Instance for User table
		userDao = new UserDao(A07ErrorNoticeActivity.this);
		userDao.open();
		//retrieves one user
		userRecord = userDao.findUserById(userId);
		userName = userRecord.memberCode;
		// The helper is closed right after the single lookup.
		userDao.dbHelper.close();
		
		// The loaded record is written back to stored user data before the header title is
		// refreshed from it.
		AppDataHelper.saveUserInfo(userRecord, this);	
		AppDataHelper.setHeaderTitle(this);
	     
		// onAuthFailure does nothing, so on failure the screen stays with its tabs hidden and no
		// sync runs.
		AuthServiceConnection.AuthServiceListener listener = new AuthServiceConnection.AuthServiceListener() {

			@Override
			public void onAuthFailure() {
			}

			@Override
			public void onAuthSuccess() {
				//セッションＩＤＵＤ取得する。
				if (AppEnumUtils.isGooglePlayAvailable()) {
					UserDao dao = null;//create UserDao Obj
					try {
						String sessionid = A07ErrorNoticeActivity.this.authService.getSessionKey();
						String authkey = A07ErrorNoticeActivity.this.authService.getAuthKey();
						// An empty session key shows a session error and skips the sync entirely.
						if (TextUtils.isEmpty(sessionid)) {
							//エラー
							AppUtil.showSessionError(A07ErrorNoticeActivity.this);
							return;
						} else {
							dao = new UserDao(A07ErrorNoticeActivity.this);
							dao.open();
							// The new keys are saved on the user row and the record is reread, so
							// userRecord.sessionKey is current when ErrorInfoTask runs.
							dao.updateSessionAndAuthKey(sessionid, authkey, userRecord.id);
							userRecord = dao.findUserById(userRecord.id); //user record
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						AppUtil.showSessionError(A07ErrorNoticeActivity.this);
						return;
					} finally {
						// The finally block closes the DAO on both early-return paths as well.
						if (dao != null) {
							dao.dbHelper.close();
						}
					}
				}
				
				// Offline, the ERR0002 alert is shown and A077 is logged; no tab is ever selected
				// in that case.
				if (AppDataHelper.isNetworkAvailable(A07ErrorNoticeActivity.this))
				{
					new ErrorInfoTask().execute("");
				}
				else
				{
					DialogUtil.showAlert(A07ErrorNoticeActivity.this, null, ErrorHandler.getErrorMessage("ERR0002"),
							getString(R.string.ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
								}
							});
					ErrorLogger.postEvent(A07ErrorNoticeActivity.this, ErrorLogger.EventCode.A077.ordinal(), 0, 0);
				}	
			}
		};

		// Here the service is bound and the sync waits for the callback. In the other branch,
		// onAuthSuccess runs synchronously, and AsyncTask.execute runs onPreExecute at once, so
		// the progress dialog appears before cameraButton is wired.
		if (AppEnumUtils.isGooglePlayAvailable()) {
			bindAuthService(listener);
		} else {
			listener.onAuthSuccess();
		}

		cameraButton = findViewById(R.id.btnCamera);
		cameraButton.setOnClickListener(this);
		
		//通知の有無に関わらずA07画面表示成功をログに送信する
		ErrorLogger.postEvent(this, ErrorLogger.EventCode.A071.ordinal(), 0, 0);

	}//end of onCreate()
	
	/**
	 * ユーザ保存領域をクリアし、ログイン成功時のユーザ画面（A0６画面）へ遷移する
	 */
	public final void clearUserDataAndExit() {
		// Rereads the user record, deletes that user's exam rows, and optionally clears the
		// speaking table. It then deletes the result image folder, saves the record and moves to
		// A06.
		userDao = new UserDao(A07ErrorNoticeActivity.this);
		userDao.open();
		//retrieves one user
		userRecord = userDao.findUserById(userId);
		userName = userRecord.memberCode;
		userDao.dbHelper.close();

		
		// 対象ユーザ保存領域の全テストリストをクリアする
		if ( AppDataHelper.getUserString("mem_Code") != null ) {
			// Rows are deleted for the stored user_Id, which is read separately from the userId
			// field set in onCreate.
			long id = AppDataHelper.getUserLong("user_Id");
			SQLiteOpenHelper helperExam = new ExamDbHelper(A07ErrorNoticeActivity.this);
			helperExam.getWritableDatabase().delete("exams", "user_id = '" + id + "'", null);
			helperExam.close();
			// The speaking_info table is cleared completely, and only when speaking_flg is "1".
			if( "1".equals(AppDataHelper
					.getUserString("speaking_flg")) ) {
				SQLiteOpenHelper helperSpeaking = new ExamDbHelper(A07ErrorNoticeActivity.this);
				helperSpeaking.getWritableDatabase().delete("speaking_info", null, null);
				helperSpeaking.close();
			}
			
		}
		
		//Delete Image from SD Card
		final String RESULT_IMAGE_FOLDER = "ImageResultGJO";
		// The image folder sits under FileUtil's external directory and is removed with everything
		// inside it.
		File sdCardDir = new File(FileUtil.getExternalDir(A07ErrorNoticeActivity.this), RESULT_IMAGE_FOLDER);
		FileUtil.deleteRecursive(sdCardDir);
		
		// ユーザ情報を更新後、A０６画面に遷移
		AppDataHelper.saveUserInfo(userRecord, A07ErrorNoticeActivity.this);
		startActivityAndFinish(A06UserScreenActivity.class);
	}
	
	
	/**
	 * ERROR_NOTICEタブダイアログ通信タスク
	 *
	 */
	public class ErrorInfoTask extends AsyncTask<String, String, Boolean> {
		public final A07ErrorNoticeActivity activity = A07ErrorNoticeActivity.this;
		// プログレス　ダイアログ
		public ProgressDialog progressDialog;

		/**
		 * null means a general exception, "SSL_ERROR" an SSL failure, and "OK" that the sync call
		 * returned; onPostExecute branches on it.
		 */
		public String resultCode = null;
		/**
		 * 処理開始前のＵＩスレッド処理
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled by the user and is dismissed only in onPostExecute.
			progressDialog = new ProgressDialog(A07ErrorNoticeActivity.this);
			// Set progress dialog title
			progressDialog.setTitle("\u30a8\u30e9\u30fc\u60c5\u5831\u306e\u78ba\u8a8d");
			// Set progress dialog message
			progressDialog.setMessage("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002");
			// Set progress dialog style spinner
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Progress dialog unable to dismiss using Back button
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * バックグランドの非同期処理
		 *
		 * @param args パラメータ
		 * @return 結果
		 */
		@Override
		public Boolean doInBackground(String... args) {
			boolean result = false;
			try {
				/*
				 * 現在ログイン中の会員コードとログインユーザのユーザＩＤを使って
				 * 最新のエラー情報を取得して、OK/NG 結果を返す
				 */
				userDao = new UserDao(A07ErrorNoticeActivity.this);
				// This runs on a background thread and reassigns the activity's userDao and
				// userRecord fields.
				userDao.open();
				//retrieves one user
				userRecord = userDao.findUserById(userId);

				// The local copy shadows the field for the sync call.
				String memberCode = A07ErrorNoticeActivity.this.memberCode;
				// The user is read again so the sync is sent the current session key.
				A07ErrorNoticeActivity.this.userName = A07ErrorNoticeActivity.this.userRecord.memberCode;
				userDao.dbHelper.close();

				//エラー情報取得処理(Sync)
				result = new ErrorExamSync(memberCode, userId, userRecord.sessionKey, A07ErrorNoticeActivity.this).syncErrorExams(true);
				// "OK" only means no exception was thrown; the boolean result separately says
				// whether error data was fetched.
				resultCode = "OK";
			} catch (SSLException e) {
				// SSL_エラー
				e.printStackTrace();
				resultCode = "SSL_ERROR";
			} catch (Exception e) {
				// ネットワーク系のエラー
				e.printStackTrace();
			}
			// After an exception the result stays false and resultCode is null or "SSL_ERROR".
			return result;
		}


		/**
		 * 処理終了後のＵＩスレッド処理
		 *
		 * @param result 処理結果
		 */
		@Override
		public void onPostExecute(final Boolean result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// 失敗の場合
			if (resultCode == null) {
				// A general failure shows ERR0001 with NoticeOkListener.
				DialogUtil.showAlert(A07ErrorNoticeActivity.this, null, ErrorHandler.getErrorMessage("ERR0001"),
						getString(R.string.ok), new NoticeOkListener(this));
			} else if (resultCode.equals("OK")) {
				// 成功の場合

				boolean isErrorExist = false;
				boolean isReturnExist = false;
				// Local dates are queried only when the sync returned true; otherwise both flags
				// stay false, no "no error" dialog appears, and a tab is still chosen below.
				if (result) {
					ErrorExamDao errorExamDB = new ErrorExamDao(
							A07ErrorNoticeActivity.this);
					try {
						errorExamDB.open();
						// Dates excluding E95 count as errors and E95 dates count as returns, each
						// for this user; a non-empty list sets its flag.
						ArrayList<String> examDates = (ArrayList<String>) errorExamDB.findDatesExcludingE95(A07ErrorNoticeActivity.this.userId);
						isErrorExist = !examDates.isEmpty();
						
						ArrayList<String> returnDates = (ArrayList<String>) errorExamDB.findDatesE95(A07ErrorNoticeActivity.this.userId);
						isReturnExist = !returnDates.isEmpty();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The helper is closed even if a query throws, leaving the flags as far as
						// they were set.
						errorExamDB.helper.close();
					}
					
					// With no scanning and no errors or returns, a "no error" alert with
					// ErrorNoticeCloseListener is shown instead of allowing the dialog.
					if (AppConstants.scanEnabled || isErrorExist || isReturnExist) {
						isAllowedDialog = true;
					} else {
						DialogUtil.showAlert(A07ErrorNoticeActivity.this,
								null,
								getString(R.string.a07_dialog_no_error_message),
								getString(R.string.a07_dialog_no_error_btn),
								new ErrorNoticeCloseListener(this));
					}
				}
				//ログインしたユーザがお子様の場合、交信後のエラー情報が0でもエラーのタブに遷移しない（添削のタブに遷移する）
				//2:お子様
				if("2".equals(AppDataHelper.getUserString("app_Cd"))){
					//返却済みエラーが一つでもあれば、添削タブを表示
					if(isReturnExist){
						findViewById(R.id.a07_notices_tab).setVisibility(View.VISIBLE);
						isDisplayedTab = true;
					}
					//添削タブを選択
					//E95とE95以外のエラーがある場合、遷移通知ダイアログから遷移する場合は、添削のタブに遷移する
					if(isReturnExist && (!isErrorExist || noticeTypeFlag)){
						// For example, with returns and errors present, a flag of false opens
						// errors and true opens returns; with returns but no errors, returns
						// opens.
						onClick(findViewById(R.id.a07_btn_tab_returns));
					}else{//それ以外はエラー履歴のタブに遷移する
						onClick(findViewById(R.id.a07_btn_tab_errors));
					}
				}else{//それ以外の場合、エラー履歴のタブを選択状態にする。
					// Other app codes always open the errors tab, and the tab bar stays hidden.
					onClick(findViewById(R.id.a07_btn_tab_errors));
				}

			} else if ("SSL_ERROR".equals(resultCode)) {
				/*
				 * ERR0047
				 */
				try{
					// The handler is created on first use and kept for later errors.
					if (errorHandler == null) {
						errorHandler = new ErrorHandler();
					}
					errorHandler.showError("ERR0047", null, A07ErrorNoticeActivity.this, "A07", "");
				}catch(Throwable e){
					e.printStackTrace();
				}

				// ERR0047 is shown both through the handler and as an alert closed by
				// NoticeDismissListener.
				DialogUtil.showAlert(A07ErrorNoticeActivity.this, null, ErrorHandler.getErrorMessage("ERR0047"),
						getString(R.string.ok), new NoticeDismissListener(this));
			} else {
				// 失敗の場合
				DialogUtil.showAlert(A07ErrorNoticeActivity.this, null, ErrorHandler.getErrorMessage("ERR0001"),
						getString(R.string.ok), new NoticeCancelListener(this));
			}
		}

	}

	@Override
	public void onBackPressed(){
		//ハードウェアバックキーが押されたのでログ送信する
		ErrorLogger.postEvent(this, ErrorLogger.EventCode.A073.ordinal(), 0, 0);
		// In notification mode back clears data and opens A06; otherwise
		// finishWithResult(RESULT_OK) sets the result and finishes, since isNotification is false.
		if(isNotification)
		{
		    clearUserDataAndExit();
		}
		else
		{
			finishWithResult(RESULT_OK);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The home key is logged and consumed.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Ｈｏｍｅ ボタンクリック
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A074.ordinal(), 0, 0);
			return true;
		}
		// The superclass handles the key first; a long-pressed menu key is then reported as
		// consumed regardless of that result.
		boolean ret = super.onKeyDown(keyCode, event);
		// メニューキーの長押しを無効にする
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				return true;
			}
		}
		return ret;
	}
	
	// Ｈｏｍｅ ボタンクリック
	@Override
	public void onPause() {
		// A074 is logged when the whole app is going to the background, not on every pause.
		if (AppDataHelper.isAppInBackground(A07ErrorNoticeActivity.this)) {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A074.ordinal(), 0, 0);
		}
		super.onPause();
	}

	@Override
	public void startActivityAndFinish(Class<?> clazz) {
		// The intent is kept in nextIntent before the activity starts and this screen finishes.
		nextIntent = new Intent(A07ErrorNoticeActivity.this, clazz);
		startActivity(nextIntent);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This repeats onCreate's guards, and the header null check below covers the other early
		// returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		//端末のOSが６．０以上の場合
			if (!hasAllPermissions()) {
				return;
			}
			else if (AppDataHelper.getUserString("mem_Code") == null) {
				return;
			}
		}

		if (header == null) {
			return;
		}
		
		// Focus gives theme 1; focus loss gives theme 2.
		header.setFinishButtonTheme(hasFocus ? 1 : 2);
	}

	public final void finishWithResult(int retCode) {
		// In notification mode RESULT_OK clears data and goes to A06, a code of 2 sets the result
		// and finishes, and any other code returns without finishing; for example RESULT_CANCELED
		// does nothing.
		if (isNotification) {
			if (retCode == RESULT_OK) {
				clearUserDataAndExit();
				return;
			} else if (retCode != 2) {
				return;
			}
		}

		// Outside notification mode every code is set as the result before finishing.
		setResult(retCode);
		finish();
	}

}//end of class
