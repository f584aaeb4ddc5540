/*
 * Edits the current user's nickname, course code and notification choice, and also offers deletion
 * of that user. onCreate loads the user record by the stored user id and fills a FieldStateHolder,
 * or reuses one from saved state. It then styles the screen from the stored app code. Clicks
 * update the holder. Save writes the nickname and course through UserDao, then opens guidance,
 * runs push registration or goes to the user list. Delete shows a confirm dialog. DeleteUserTask
 * sends a device request off the main thread and, on "OK", removes local data and picks login or
 * the user list.
 */
package jp.ne.norvivel.chui.akapen.camera;

import app.util.AppUtil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.error.AppException;
import app.error.ErrorHandler;
import app.camera.dialog.ErrorNotifier;
import app.errorlog.ErrorLogger;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.KiyakuData;
import app.push.FcmTokenReader;
import app.session.SessionApi;
import app.submit.DeviceRegistration;
import app.submit.HeaderView;
import app.ui.ConfirmDismissListener;
import app.ui.DeleteItemListener;
import app.ui.DismissOnlyListener;
import app.ui.NotificationControlCallback;
import app.ui.SessionActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.net.ssl.SSLException;

import jp.co.norvivel.fourskills.camera.R;

import org.json.JSONObject;

/**
 * ユーザ情報設定の編集画面
 */
public class A08UserSettingsActivity extends SessionActivity implements View.OnClickListener {
	public static final String TAG = A08UserSettingsActivity.class.getSimpleName();

	public TextView nicknameText;
	public CheckBox shozemiCheck;
	public CheckBox chuzemiCheck;
	public CheckBox chumoshiCheck;
	public CheckBox kozemiCheck;
	public Button deleteButton;
	public Button saveButton;
	/**
	 * Stays null when onCreate returns early; save returns at once in that case, and otherwise
	 * this holder is the single source of the values save writes.
	 */
	public FieldStateHolder stateHolder = null;
	public EditText nicknameEdit;
	public View notifyPanel;
	public ToggleButton notifyToggle;
	/**
	 * Copied from the record's isNotifyGuidanceShown() in onCreate; while true, picking the course
	 * "2" box shows the notify panel. It is cleared when the guidance screen returns RESULT_OK.
	 */
	public boolean guidanceRequired = false;
	/** NotificationControlCallback holds it only weakly, so the activity keeps it until the registration answers. */
	public Runnable navigateToUserList;

	@Override
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Returns early, leaving stateHolder null, when a permission is missing or no member code is
	 * stored (Android 6.0 and later only), or when the user record can't be read; the first two
	 * returns happen before setContentView, so every view field stays null too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android6.0の場合
		// 許可されなかったパーミッションがある場合は処理を進めないようにする
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 許可されなかったパーミッションがある場合処理を進めない
			if (!hasAllPermissions()) {
				return;
			}

			// メンバーコードが取得できなかった場合は処理を進めない
			if (AppDataHelper.getUserString("mem_Code") == null) {
				return;
			}
		}

		setContentView(R.layout.a08_user_settings);

		// The header is built from the stored app code, with its buttons disabled and its icons
		// hidden.
		HeaderView header = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
		header.disableHeaderButtons();
		header.hideHeaderIcons();

		// 画面遷移してきた生徒のカリキュラムに合わせて画面を変更するための準備
		ImageView iconKoza = findViewById(R.id.koza_icon);
		TextView zemiColor = findViewById(R.id.zemi_backcolor);
		TextView memberCodeText = findViewById(R.id.member_code);

		nicknameText = findViewById(R.id.nickname);
		nicknameText.setOnClickListener(this);

		// All four boxes start unchecked; the app-code branch further down checks exactly one of
		// them.
		shozemiCheck = findViewById(R.id.check_shozemi);
		shozemiCheck.setOnClickListener(this);
		shozemiCheck.setChecked(false);

		chuzemiCheck = findViewById(R.id.check_chuzemi);
		chuzemiCheck.setOnClickListener(this);
		chuzemiCheck.setChecked(false);

		chumoshiCheck = findViewById(R.id.check_chumoshi);
		chumoshiCheck.setOnClickListener(this);
		chumoshiCheck.setChecked(false);

		kozemiCheck = findViewById(R.id.check_kozemi);
		kozemiCheck.setOnClickListener(this);
		kozemiCheck.setChecked(false);

		deleteButton = findViewById(R.id.button_delete);
		deleteButton.setOnClickListener(this);

		saveButton = findViewById(R.id.button_save);
		saveButton.setOnClickListener(this);

		// ニックネーム変更用のノード
		nicknameEdit = findViewById(R.id.txt_nickname);
		nicknameEdit.setOnClickListener(this);

		//ソフトキーボード制御
		nicknameEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ENTER on key-down is consumed, which hides the soft keyboard; every other
				// key returns false and is handled by the EditText as usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						//ソフトキーボードを隠す
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});
		nicknameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Save is enabled for any non-empty nickname, whitespace included. The setText at
				// the end of onCreate also runs this watcher, which sets the initial button state.
				if (s.length() > 0) {
					saveButton.setEnabled(true);
				} else {
					saveButton.setEnabled(false);
				}
				// Mirrors each edit into the holder, so save and the saved instance state see the
				// current text.
				stateHolder.nickname = s.toString();
			}
		});

		notifyPanel = findViewById(R.id.return_notify_settings_panel);
		notifyToggle = findViewById(R.id.btn_return_notify_receivable);
		notifyToggle.setOnClickListener(this);

		// 対象ユーザ情報の取得
		UserDao dao = new UserDao(this);
		// Any exception from open or the lookup is swallowed and leaves user null, which ends
		// onCreate below; the finally closes the database handle in both cases.
		UserRecord user = null;
		try {
			dao.open();
			user = dao.findUserById(AppDataHelper.getUserLong("user_Id"));
		} catch (Exception e) {
		} finally {
			dao.db.close();
		}
		if (user == null) {
			// ユーザが見つからない場合は処理を進めない
			return;
		}

		// A holder saved by onSaveInstanceState is reused; a fresh one is built from the record
		// only when there is none.
		if (savedInstanceState != null && savedInstanceState.containsKey("instance_state_field_state_holder")) {
			stateHolder = savedInstanceState.getParcelable("instance_state_field_state_holder");
		}

		if (stateHolder == null) {
			// The course code starts as the record's appCd, and the notify choice is true only
			// when returnNotifyFlg is "1".
			stateHolder = new FieldStateHolder(user.nickName, user.appCd, "1".equals(user.returnNotifyFlg));
		}
		guidanceRequired = user.isNotifyGuidanceShown();
		// The notification panel is shown only when the selected course code is "2" and the user
		// has already seen the notify guidance.
		notifyPanel.setVisibility("2".equals(stateHolder.courseCode) && guidanceRequired ? View.VISIBLE : View.GONE);

		// Colors, icon, check-box drawables, save button and the initially checked box follow the
		// app code stored in AppDataHelper: "2" gives shozemi, "0" chuzemi, "3" chumoshi, and any
		// other value, null included, kozemi.
		if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
			zemiColor.setBackgroundResource(R.color.headerBarShozemi);
			iconKoza.setImageResource(R.drawable.user_element);
			shozemiCheck.setButtonDrawable(R.drawable.chk_shozemi);
			chuzemiCheck.setButtonDrawable(R.drawable.chk_shozemi);
			chumoshiCheck.setButtonDrawable(R.drawable.chk_shozemi);
			kozemiCheck.setButtonDrawable(R.drawable.chk_shozemi);
			shozemiCheck.setChecked(true);
			saveButton.setBackgroundResource(R.drawable.btn_orange_user_settings);
		} else if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
			zemiColor.setBackgroundResource(R.color.headerBarChuzemi);
			iconKoza.setImageResource(R.drawable.user_middle);
			shozemiCheck.setButtonDrawable(R.drawable.chk_chuzemi);
			chuzemiCheck.setButtonDrawable(R.drawable.chk_chuzemi);
			chumoshiCheck.setButtonDrawable(R.drawable.chk_chuzemi);
			kozemiCheck.setButtonDrawable(R.drawable.chk_chuzemi);
			chuzemiCheck.setChecked(true);
			saveButton.setBackgroundResource(R.drawable.btn_green_user_settings);
		} else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
			zemiColor.setBackgroundResource(R.color.headerBarChumoshi);
			iconKoza.setImageResource(R.drawable.user_middle);
			shozemiCheck.setButtonDrawable(R.drawable.chk_chumoshi);
			chuzemiCheck.setButtonDrawable(R.drawable.chk_chumoshi);
			chumoshiCheck.setButtonDrawable(R.drawable.chk_chumoshi);
			kozemiCheck.setButtonDrawable(R.drawable.chk_chumoshi);
			chumoshiCheck.setChecked(true);
			saveButton.setBackgroundResource(R.drawable.btn_purple_user_settings);
		} else {
			zemiColor.setBackgroundResource(R.color.headerBarKozemi);
			iconKoza.setImageResource(R.drawable.user_hight);
			shozemiCheck.setButtonDrawable(R.drawable.chk_kozemi);
			chuzemiCheck.setButtonDrawable(R.drawable.chk_kozemi);
			chumoshiCheck.setButtonDrawable(R.drawable.chk_kozemi);
			kozemiCheck.setButtonDrawable(R.drawable.chk_kozemi);
			kozemiCheck.setChecked(true);
			saveButton.setBackgroundResource(R.drawable.btn_blue_user_settings);
		}

		nicknameText.setText(user.nickName);
		// Setting the text fires the watcher, which enables save for a non-empty name and copies
		// it into stateHolder.nickname.
		nicknameEdit.setText(user.nickName);
		notifyToggle.setChecked("1".equals(user.returnNotifyFlg));
		// The member code is shown in the record's display form.
		memberCodeText.setText(user.displayMemberCode());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 returns from the system app settings opened by the notify toggle, and request 2
		// returns from the guidance screen opened on save.
		if (requestCode == 1) {
			// アプリ環境設定画面からの復帰時
			if (stateHolder != null && notifyToggle != null) {
				// If the user comes back without allowing notifications, the toggle and the holder
				// both fall back to off; if they are allowed, the toggle keeps the user's choice.
				if (!AppUtil.areNotificationsEnabled(this)) {
					// NG -> 無効化
					notifyToggle.setChecked(false);
					stateHolder.notifyReceivable = false;
				}
			}
		} else if (requestCode == 2) {
			if (stateHolder != null && notifyPanel != null && notifyToggle != null) {
				// Only RESULT_OK moves on. Any other result leaves the user here, although save
				// has already written the nickname and course and stored the user info.
				if (resultCode == RESULT_OK) {
					// オプトインガイダンスを表示した場合
					guidanceRequired = false;
					startActivityAndFinish(A06UserScreenActivity.class);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Branches on the clicked view's id. The four course boxes act as one radio group: each
		// click checks its own box, clears the other three and sets the matching course code.
		if (R.id.button_save == v.getId()) {
			if (stateHolder == null) {
				return;
			}

			navigateToUserList = new Runnable() {
				@Override
				public void run() {
					startActivityAndFinish(A06UserScreenActivity.class);
				}
			};

			final long userId = AppDataHelper.getUserLong("user_Id");
			UserRecord savedUser = null;
			UserDao dao = new UserDao(this);
			try {
				dao.open();
				UserRecord user = dao.findUserById(userId);
				if (user != null) {
					// DBにユーザ情報はあるのでデータの保存を行う

					// 同じニックネームの情報が別のユーザで存在しないかを検索
					UserRecord sameNameUser = dao.findUserByNickName(stateHolder.nickname);
					// A match on the current user's own id is not a conflict. For example, user 5
					// saving an unchanged nickname finds itself (id 5) and goes on to the update.
					if (sameNameUser != null && sameNameUser.id != AppDataHelper.getUserLong("user_Id")){

						DialogUtil.showAlert(
								this, "",
								getString(R.string.d01_a08_nickname_overlap_message),
								getString(R.string.d01_a08_nickname_overlap_button),
								new DismissOnlyListener(this)
						);

					}else{
						// Writes the nickname and course together. The returned record, not the
						// holder, decides the branch below.
						savedUser = dao.updateNickAndAppCd(userId, stateHolder.nickname, stateHolder.courseCode);
						// For course "2", when isNotifyGuidanceShown() is false, user info is stored
						// and the guidance screen opens under request 2. Its RESULT_OK then moves
						// to the user list. Otherwise push registration runs with the toggle's
						// current choice.
						if ("2".equals(savedUser.appCd)) {
							if (!savedUser.isNotifyGuidanceShown()) {
								AppDataHelper.saveUserInfo(savedUser, this);
								Intent intent = new Intent(this, A014NotifyGuidanceActivity.class);
								// The guidance screen's answer comes back as request 2 in
								// onActivityResult.
								intent.putExtra("extra_not_goto_next_view_flg", true);
								startActivityForResult(intent, 2);
							} else {
								SessionApi.registerNotificationControlAsync(this, savedUser, stateHolder.notifyReceivable, new NotificationControlCallback(this, new WeakReference<>(navigateToUserList)));
							}
						} else {
							// Courses other than "2" skip notification handling and go straight to
							// the user list.
							navigateToUserList.run();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// An exception anywhere in the save is swallowed, so the screen stays put with no
				// message; the database is closed either way.
				dao.db.close();
			}

		} else if (R.id.btn_return_notify_receivable == v.getId()) {
			// The holder takes the toggle's new state before the system check, so turning it on is
			// recorded even while notifications are blocked; request 1 in onActivityResult resets
			// it if they stay blocked.
			stateHolder.notifyReceivable = notifyToggle.isChecked();
			if (notifyToggle.isChecked()) {
				// アプリの環境設定でのチェック
				if (!AppUtil.areNotificationsEnabled(v.getContext())) {
					// アプリの設定画面に遷移し、通知を許可にする
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The package URI names this app, so the settings intent opens this app's own
					// details page.
					Uri uri = Uri.fromParts("package", v.getContext().getPackageName(), null);
					intent.setData(uri);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivityForResult(intent, 1);
				}
			}
		} else if (R.id.button_delete == v.getId()) {
			long userId = AppDataHelper.getUserLong("user_Id");

			// The event is posted before the dialog appears, so it is logged even if the user then
			// cancels.
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0611.ordinal(), 0, 0);

			// The first button label (right) is paired with ConfirmDismissListener, and the second
			// (left) with DeleteItemListener, which carries the user id.
			DialogUtil.showAlertWithNegative(
					this,
					null,
					getString(R.string.d06_a08_01_content),
					getString(R.string.d06_a08_01_btn_right),
					new ConfirmDismissListener(this),
					getString(R.string.d06_a08_01_btn_left),
					new DeleteItemListener(this, userId)
			);
		} else if (R.id.check_shozemi == v.getId()) {
			shozemiCheck.setChecked(true);
			chuzemiCheck.setChecked(false);
			chumoshiCheck.setChecked(false);
			kozemiCheck.setChecked(false);
			// As in onCreate, course "2" shows the notify panel only when guidanceRequired is set;
			// the other three boxes always hide it.
			if (guidanceRequired) {
				notifyPanel.setVisibility(View.VISIBLE);
			}
			// Box-to-code mapping: shozemi "2", chuzemi "0", chumoshi "3", kozemi "1".
			stateHolder.courseCode = "2";
		} else if (R.id.check_chuzemi == v.getId()) {
			shozemiCheck.setChecked(false);
			chuzemiCheck.setChecked(true);
			chumoshiCheck.setChecked(false);
			kozemiCheck.setChecked(false);
			notifyPanel.setVisibility(View.GONE);
			stateHolder.courseCode = "0";
		} else if (R.id.check_chumoshi == v.getId()) {
			shozemiCheck.setChecked(false);
			chuzemiCheck.setChecked(false);
			chumoshiCheck.setChecked(true);
			kozemiCheck.setChecked(false);
			notifyPanel.setVisibility(View.GONE);
			stateHolder.courseCode = "3";
		} else if (R.id.check_kozemi == v.getId()) {
			shozemiCheck.setChecked(false);
			chuzemiCheck.setChecked(false);
			chumoshiCheck.setChecked(false);
			kozemiCheck.setChecked(true);
			notifyPanel.setVisibility(View.GONE);
			stateHolder.courseCode = "1";
		}
	}

	/**
	 * Sends a device request for one user on a background thread, then deletes that user's local
	 * data on success. doInBackground returns "OK", a server response string, "SSL_ERROR" or null,
	 * and onPostExecute picks the next screen or the error display from that value.
	 */
	public class DeleteUserTask extends AsyncTask<Long, Integer, String> {

		/**
		 * Set in doInBackground from the first parameter and read again in onPostExecute for the
		 * local deletion.
		 */
		public long userId;

		public ProgressDialog progressDialog;
		public ErrorHandler errorHandler = new ErrorHandler();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(A08UserSettingsActivity.this);
			progressDialog.setTitle(getString(R.string.d06_a08_02_now_delete));
			progressDialog.setMessage(getString(R.string.d06_a08_02_please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the spinner stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public String doInBackground(Long... params) {
			String ret = "OK";
			try {
				userId = params[0];
				UserDao dao = new UserDao(getApplicationContext());
				dao.open();
				UserRecord user = dao.findUserById(userId);

				// Closed before the network request, so no database handle is held while it runs.
				dao.db.close();
				DeviceRegistration deviceReq = new DeviceRegistration(new JSONObject(),
						A08UserSettingsActivity.this,
						FcmTokenReader.getToken(A08UserSettingsActivity.this),
						user.memberCode,
						user.sessionKey,
						2);

				// Any response other than "OK" becomes the task result. onPostExecute matches it
				// against the session codes or reports it as ERR0015.
				String response = deviceReq.sendDeviceRequest(A08UserSettingsActivity.this, user, true, true);

				if (!"OK".equals(response)) {
					ret = response;
				}
			} catch (SSLException se) {
				try {
					// onPostExecute later reads errorHandler.errorCode when it sees "SSL_ERROR".
					errorHandler.showError("ERR0001", null, A08UserSettingsActivity.this, "A06-1", "");
				} catch (Throwable e) {
					e.printStackTrace();
				}
				ret = "SSL_ERROR";
			} catch (AppException ae) {
				try {
					errorHandler.showError(null, ae, A08UserSettingsActivity.this, "A06-1", "");
					new ErrorNotifier(ae.errorCode, A08UserSettingsActivity.this, 1);
				} catch (AppException e1) {
					e1.printStackTrace();
				}
				// A null result makes onPostExecute just dismiss the progress dialog, because this
				// error was already handled here.
				ret = null;
			}
			return ret;
		}

		@Override
		public void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result == null) {
				return;
			}
			if (result.equals("OK")) {
				UserDao dao = new UserDao(getApplicationContext());
				dao.open();
				UserRecord user = dao.findUserById(userId);

				// The user is read again for its member code before the row is deleted, because
				// the record is gone afterwards.
				KiyakuData.getInstance().deleteCurrentVersion(getApplicationContext(), user.memberCode);

				dao.deleteUser(userId);

				AppDataHelper.clearUserInfo();
				FileUtil.deleteRecursive(new File(FileUtil.getExternalDir(A08UserSettingsActivity.this), "ImageResultGJO"));
				AppDataHelper.clearUserInfo();

				// The remaining users decide where to go: with none left the app returns to login,
				// otherwise to the user list.
				List<UserRecord> list = dao.getAllUsers();
				dao.db.close();
				if (list.size() == 0) {
					//全員削除したらログイン画面へ
					startActivityAndFinish(A01LoginActivity.class);
				} else {
					startActivityAndFinish(A06UserScreenActivity.class);
				}
			} else if ("SESSION_UPDATE_FAIDED".equals(result)) {
				// On a failed session update, the user's record is passed to goToLogin.
				UserDao dao = new UserDao(getApplicationContext());
				dao.open();
				UserRecord user = dao.findUserById(userId);
				dao.db.close();
				AppDataHelper.goToLogin(A08UserSettingsActivity.this, user);
			} else if ("SESSION_UPDATE_ERROR".equals(result)) {
				new ErrorNotifier("ERR0018", A08UserSettingsActivity.this, 1);
			} else if (result.equals("SSL_ERROR")) {
				new ErrorNotifier(errorHandler.errorCode, A08UserSettingsActivity.this, 1);
			} else {
				// Any other server response is reported as ERR0015, with the response text
				// attached.
				try {
					errorHandler.showError("ERR0015", null, A08UserSettingsActivity.this, "A06-1", result);
					new ErrorNotifier(errorHandler.errorCode, A08UserSettingsActivity.this, 1);
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Back always goes to the user list rather than popping the stack, so unsaved edits are
	 * dropped.
	 */
	@Override
	public void onBackPressed() {
		startActivityAndFinish(A06UserScreenActivity.class);
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// Saves the edits so a recreated activity resumes them in onCreate.
		outBundle.putParcelable("instance_state_field_state_holder", stateHolder);
	}

	/**
	 * 例外ケースにおいて破棄された stateHolder の復帰を行うための実装
	 */
	public static class FieldStateHolder implements Parcelable {

		public final String originalNickname;
		public String nickname;
		public final String originalCourseCode;
		public String courseCode;
		public final boolean initialNotifyReceivable;
		public boolean notifyReceivable;

		/**
		 * originalNickname and initialNotifyReceivable stay fixed while nickname, courseCode and
		 * notifyReceivable track edits. originalCourseCode is set from the appCode argument.
		 */
		public FieldStateHolder(String nickname, String appCode, boolean notifyReceivable) {
			this.originalNickname = nickname;
			this.nickname = nickname;
			this.originalCourseCode = appCode;
			this.courseCode = appCode;
			this.initialNotifyReceivable = notifyReceivable;
			this.notifyReceivable = notifyReceivable;
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them, with each boolean
		 * carried as a byte of 1 or 0; changing one method without the other shifts every later
		 * field.
		 */
		public FieldStateHolder(Parcel in) {
			this.originalNickname = in.readString();
			this.nickname = in.readString();
			this.originalCourseCode = in.readString();
			this.courseCode = in.readString();
			this.initialNotifyReceivable = (in.readByte() == 1);
			this.notifyReceivable = (in.readByte() == 1);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(originalNickname);
			dest.writeString(nickname);
			dest.writeString(originalCourseCode);
			dest.writeString(courseCode);
			dest.writeByte((byte) (this.initialNotifyReceivable ? 1 : 0));
			dest.writeByte((byte) (this.notifyReceivable ? 1 : 0));
		}

		/**
		 * Parcelable needs this creator; onCreate relies on it when it calls getParcelable to
		 * restore the holder.
		 */
		public static final Parcelable.Creator<FieldStateHolder> CREATOR = new Parcelable.Creator<FieldStateHolder>() {
			@Override
			public FieldStateHolder createFromParcel(Parcel in) {
				return new FieldStateHolder(in);
			}

			@Override
			public FieldStateHolder[] newArray(int size) {
				return new FieldStateHolder[size];
			}
		};
	}
}
