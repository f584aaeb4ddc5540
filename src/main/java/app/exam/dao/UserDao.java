/*
 * Reads and writes the users table through an ExamDbHelper, encrypting the password, member code,
 * session key and auth key with CipherUtil on write and decrypting them in readUser. open must run
 * before any other method, because db is only assigned there. Most writers update or insert, then
 * query the row again and map it with readUser, whose column indexes follow the columns array.
 * Because the encrypted member code cannot be matched in SQL, a SHA-256 hash of it is stored as
 * well for lookup, and deleteUser also clears the user's exam rows.
 */
package app.exam.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.storage.ExamDbHelper;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.CipherUtil;
import app.rate.AppEnumUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UserDao {
	/**
	 * Created in the constructor; close() closes it, which also closes db.
	 */
	public ExamDbHelper dbHelper;
	public Context context;
	/**
	 * Null until open() is called; every query and update goes through it.
	 */
	public SQLiteDatabase db;
	/** アプリモードが"0"の場合のみ error_exams テーブルも削除対象とする。 */
	public boolean hasErrorExamTable = "0".equals(AppDataHelper.getAppMode());

	// users テーブルから取得するカラム（readUser の読み出し順と一致させる）
	public String[] columns = { "_id", "nick_name", "password", "member_code", "telephone", "session_key", "auth_key",
			"identifier_app", "last_login", "status", "app_cd", "member_code_hash", "slide_view",
			"return_notify_guidance_shown_flg", "return_notify_flg" };

	/**
	 * Builds the helper only. The app mode behind hasErrorExamTable is read once, when this
	 * instance is created, as a field initializer.
	 */
	public UserDao(Context context) {
		this.context = context;
		dbHelper = new ExamDbHelper(context);
	}

	public void open() {
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * ユーザを登録します。
	 *
	 * @param nickName
	 * @param password
	 * @param member_code
	 * @param telephone
	 * @param sessionKey
	 * @param authKey
	 * @param appCd
	 * @param slideView
	 * @return UserRecord
	 */
	public UserRecord insertUser(String nickName, String password, String member_code, String telephone,
			String sessionKey, String authKey, String identifier_app, String lastLogin, int status, String appCd,
			String slideView, String returnNotifyGuidanceShownFlg, String returnNotifyFlg) {

		// 会員コードをハッシュ化
		String memberCodeHash = null;
		// The hash is the hex form of SHA-256 over the member code with a constant suffix
		// appended, turned into bytes in the platform default charset; findUserByMemberCodeHash
		// needs a value built the same way to match.
		try {
			// SHA-256のインスタンス生成
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// digestを生成 char型をバイト型でデータを更新する+ソルトを付ける
			byte[] bytes = (member_code + "YOUR_SALT_HERE").getBytes();
			md.update(bytes);

			memberCodeHash = CipherUtil.toHexString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			// ハッシュ化できない場合は null のまま登録する
		}

		// 会員コードを暗号化
		String member_code_encrypt = CipherUtil.encrypt(this.context, member_code);

		// セッションキーを暗号化
		String sessionKey_encrypt = CipherUtil.encrypt(this.context, sessionKey);
		// 認証キーを暗号化
		String authKey_encrypt = CipherUtil.encrypt(this.context, authKey);

		// Only the password, member code, session key and auth key are encrypted; the other
		// columns, telephone and status included, are stored as given.
		ContentValues values = new ContentValues();
		values.put("nick_name", nickName);
		// パスワードは暗号化して保存する（AuthenticationService の再認証で復号して使う）
		values.put("password", CipherUtil.encrypt(this.context, password));
		values.put("member_code", member_code_encrypt);
		values.put("telephone", telephone);
		values.put("session_key", sessionKey_encrypt);
		values.put("auth_key", authKey_encrypt);
		values.put("identifier_app", identifier_app);
		values.put("last_login", lastLogin);
		values.put("status", status);
		values.put("app_cd", appCd);
		values.put("member_code_hash", memberCodeHash);
		values.put("slide_view", slideView);
		values.put("return_notify_guidance_shown_flg", returnNotifyGuidanceShownFlg);
		values.put("return_notify_flg", returnNotifyFlg);

		// レコード挿入
		long id = db.insert("users", null, values);

		// 返す対象のカラムを指定して取得し、挿入結果を返す。
		Cursor cursor = db.query("users", this.columns, "_id = " + id, null, null, null, null);
		cursor.moveToFirst();
		UserRecord newRecord = readUser(cursor);
		cursor.close();
		return newRecord;
	}

	/**
	 * @param nickName
	 */
	public UserRecord updateNickAndAppCd(long _id, String nickName, String appCd) {
		// Changes only nick_name and app_cd, then returns the whole row re-read and decrypted.
		ContentValues values = new ContentValues();
		values.put("nick_name", nickName);
		values.put("app_cd", appCd);
		// レコード更新
		db.update("users", values, "_id = '" + _id + "'", null);
		// 返す対象のカラムを指定して取得し、更新結果を返す。
		Cursor cursor = db.query("users", this.columns, "_id = '" + _id + "'", null, null, null, null);
		cursor.moveToFirst();
		UserRecord newRecord = readUser(cursor);
		cursor.close();
		return newRecord;
	}

	/**
	 * @param isShown
	 */
	public UserRecord setReturnNotifyGuidanceShown(long _id, boolean isShown) {
		ContentValues values = new ContentValues();
		// Flags are stored as the strings "1" and "0", which readUser hands back unchanged.
		values.put("return_notify_guidance_shown_flg", isShown ? "1" : "0");
		// レコード更新
		db.update("users", values, "_id = '" + _id + "'", null);
		// 返す対象のカラムを指定して取得し、更新結果を返す。
		Cursor cursor = db.query("users", this.columns, "_id = '" + _id + "'", null, null, null, null);
		cursor.moveToFirst();
		UserRecord newRecord = readUser(cursor);
		cursor.close();
		return newRecord;
	}

	/**
	 * @param isNotify
	 */
	public UserRecord setReturnNotifyFlag(long _id, boolean isNotify) {
		ContentValues values = new ContentValues();
		// Same "1"/"0" encoding as the guidance flag.
		values.put("return_notify_flg", isNotify ? "1" : "0");
		// レコード更新
		db.update("users", values, "_id = '" + _id + "'", null);
		// 返す対象のカラムを指定して取得し、更新結果を返す。
		Cursor cursor = db.query("users", this.columns, "_id = '" + _id + "'", null, null, null, null);
		cursor.moveToFirst();
		UserRecord newRecord = readUser(cursor);
		cursor.close();
		return newRecord;
	}

	/**
	 * セッションキーをアップデートします。
	 *
	 * @param user_id
	 * @param session_key
	 * @param auth_key
	 * @return 更新件数
	 */
	public int updateSessionKeys(long user_id, String session_key, String auth_key) {
		// セッションキーを暗号化
		String session_key_encrypt = CipherUtil.encrypt(this.context, session_key);
		// 認証キーを暗号化
		String auth_key_encrypt = CipherUtil.encrypt(this.context, auth_key);

		ContentValues values = new ContentValues();
		values.put("session_key", session_key_encrypt);
		values.put("auth_key", auth_key_encrypt);

		// Unlike updateSessionAndAuthKey, this binds the id as a parameter and returns the updated
		// row count, 0 when no user has that id, without re-reading the row.
		String where = "_id = ? ";
		String[] params = { Long.toString(user_id) };
		return this.db.update("users", values, where, params);
	}

	/**
	 * セッションキーをアップデートします。
	 *
	 * @param sessionKey
	 * @param authKey
	 * @param user_id
	 * @return UserRecord
	 */
	public UserRecord updateSessionAndAuthKey(String sessionKey, String authKey, long user_id) {
		// セッションキーを暗号化
		String session_key_encrypt = CipherUtil.encrypt(this.context, sessionKey);
		// 認証キーを暗号化
		String auth_key_encrypt = CipherUtil.encrypt(this.context, authKey);

		// ContentValuesオブジェクトにセット
		ContentValues values = new ContentValues();
		values.put("session_key", session_key_encrypt);
		values.put("auth_key", auth_key_encrypt);

		// usersテーブルを更新する
		db.update("users", values, "_id = '" + user_id + "'", null);

		// 返す対象のカラムを指定して取得し、更新結果を返す。
		Cursor cursor = db.query("users", this.columns, "auth_key = '" + auth_key_encrypt + "'", null, null, null, null);
		// The row is read back by the encrypted auth key just written, not by user_id, so the
		// result is whichever row stores that exact value.
		cursor.moveToFirst();
		UserRecord newRecord = readUser(cursor);
		cursor.close();
		return newRecord;
	}

	/**
	 * ユーザを削除します。 examsテーブル（条件によりerror_examsテーブル）からも削除します。
	 *
	 * @param id
	 */
	public void deleteUser(long id) {

		// Removes the user row first, then exam rows whose user_id matches, and error_exams rows
		// only when hasErrorExamTable is set.
		this.db.delete("users", "_id = " + id, null);
		this.db.delete("exams", "user_id = '" + id + "'", null);

		if (this.hasErrorExamTable) {
			this.db.delete("error_exams", "user_id = '" + id + "'", null);
		}
	}

	/**
	 * ユーザを検索します。
	 *
	 * @param id
	 * @return UserRecord
	 */
	public UserRecord findUserById(long id) {
		UserRecord user = null;
		// Returns null when no row has this id or when the query throws.
		try {
			Cursor cursor = this.db.query("users", this.columns, "_id = '" + id + "'", null, null, null, null);
			if (cursor.moveToFirst()) {
				user = readUser(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * ユーザを検索します。
	 *
	 * @param nickName
	 * @return UserRecord
	 */
	public UserRecord findUserByNickName(String nickName) {
		UserRecord user = null;
		try {
			// If several users share the nickname, only the first row returned is mapped.
			Cursor cursor = this.db.query("users", this.columns, "nick_name = ?", new String[] { nickName }, null,
					null, null);
			if (cursor.moveToFirst()) {
				user = readUser(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * ユーザを取得します。
	 *
	 * @param member_code
	 * @return UserRecord
	 */
	public UserRecord findUserByMemberCode(String member_code) {

		UserRecord user = null;

		// member_code is stored encrypted, so it can't be matched in SQL. Every row is decrypted
		// and compared here instead. A row whose member code decrypts to null matches nothing.
		try {
			// 全ユーザーのリストを取得する
			List<UserRecord> allUsers = getAllUsers();

			// Scans in getAllUsers order and returns the first match; a null member_code throws
			// inside the try and ends with null.
			for (int i = 0; i < allUsers.size(); i++) {

				// 指定した会員コードと一致するユーザーが見つかった場合はそれを返す
				if (member_code.equals(allUsers.get(i).memberCode)) {
					return allUsers.get(i);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return user;
	}

	// ユーザー一覧を取得します。
	public List<UserRecord> getAllUsers() {
		List<UserRecord> users = new ArrayList<UserRecord>();
		String orderby = null;
		// Sorted by last_login, newest first, only when AppEnumUtils.isGooglePlayAvailable() is
		// true; otherwise SQLite's own order is used.
		if (AppEnumUtils.isGooglePlayAvailable()) {
			orderby = "last_login desc";
		}
		Cursor cursor = this.db.query("users", this.columns, null, null, null, null, orderby);
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UserRecord user = readUser(cursor);
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}

	/**
	 * ユーザを取得します。
	 *
	 * @param member_code_hash
	 * @return UserRecord
	 */
	public UserRecord findUserByMemberCodeHash(String member_code_hash) {

		UserRecord user = null;

		try {
			// Uses the hash column, so no decryption is needed; null is returned when nothing
			// matches or the query throws.
			Cursor cursor = this.db.query("users", this.columns, "member_code_hash = ?", new String[] { member_code_hash }, null, null, null);
			if (cursor.moveToFirst()) {
				user = readUser(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return user;
	}

	/**
	 * Reads by column index in the order of columns: 0 is _id, 1 is nick_name, 2 is password, and
	 * so on up to 14, return_notify_flg. Password and member code stay null if CipherUtil.decrypt
	 * returns null, while null session and auth keys become empty strings.
	 */
	public final UserRecord readUser(Cursor cursor) {

		UserRecord user = new UserRecord();

		user.id = cursor.getLong(0);
		user.nickName = cursor.getString(1);
		String pwd = cursor.getString(2);
		user.password = CipherUtil.decrypt(this.context, pwd);
		user.memberCode = CipherUtil.decrypt(this.context, cursor.getString(3));

		String telephone = cursor.getString(4);
		String sessionKey = CipherUtil.decrypt(this.context, cursor.getString(5));
		String authKey = CipherUtil.decrypt(this.context, cursor.getString(6));

		// 復号結果がnullの場合は空文字にする
		if (authKey == null) {
			authKey = "";
		}

		// 復号結果がnullの場合は空文字にする
		if (sessionKey == null) {
			sessionKey = "";
		}

		user.authKey = authKey;
		user.sessionKey = sessionKey;

		String identifier_app = cursor.getString(7);
		String lastLogin = cursor.getString(8);
		int status = cursor.getInt(9);
		String appCd = cursor.getString(10);
		String memberCodeHash = cursor.getString(11);
		String slideViewPriority = cursor.getString(12);
		String returnNotifyGuidanceShown = cursor.getString(13);
		String returnNotifyFlg = cursor.getString(14);

		user.identifierApp = identifier_app;
		user.appCd = appCd;
		user.memberCodeHash = memberCodeHash;
		user.slideViewPriority = slideViewPriority;
		user.returnNotifyGuidanceShownFlg = returnNotifyGuidanceShown;
		user.returnNotifyFlg = returnNotifyFlg;

		return user;
	}
}
