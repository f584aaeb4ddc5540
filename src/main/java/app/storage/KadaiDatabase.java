/*
 * Wraps an SQLite file at a caller-supplied path holding kadai lookup tables (norvivel,
 * chumoshi_norvivel, sho_norvivel, gjo_chu_norvivel) plus a version table. The writers and
 * getVersion use the database field, which open or getDatabase sets only when the file exists. The
 * lookup getters instead query whatever SQLiteDatabase the caller passes in. Each getter selects
 * one column for a KADAI_CODE and returns it as a string, or an empty string when nothing matches.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.AndroidRuntimeException;

import java.io.File;

public class KadaiDatabase {

	public File				file;
	public SQLiteDatabase		database;

	/**
	 * Single column read by getVersion from the version table.
	 */
	public String []			versionColumns	= { "Version" };

	/**
	 * Passed to the constructor by the callers; no callback is made through it.
	 */
	public interface Listener {
	}

	/**
	 * The listener argument is not stored; only the path is kept, and the file need not exist yet,
	 * which fileExists can check.
	 */
	public KadaiDatabase(String databaseFullPath, KadaiDatabase.Listener listener) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			throw new AndroidRuntimeException("External storage (SD-Card) not mounted");

		file = new File(databaseFullPath);
	}

	/**
	 * Returns null when the file is missing, because open then leaves database unset.
	 */
	public SQLiteDatabase getDatabase() {
		if (database == null)
			open();
		return database;
	}

	/**
	 * Setting the field back to null lets a later getDatabase reopen the file.
	 */
	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public boolean fileExists() {
		return file.exists();
	}

	/**
	 * Uses the passed db rather than the database field, so it works on any open handle; the first
	 * matching row's value is returned, and no match yields an empty string.
	 */
	public String getChumoshiSpeakingFlg(String iCode, SQLiteDatabase db) {

		Cursor c = db.rawQuery("SELECT  SPEAKING_FLG FROM chumoshi_norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				result = c.getString(0);
			}
			c.close();
		}

		return result;
	}

	/**
	 * When several rows share the code, the loop overwrites result each time, so the last row's
	 * TANGEN_NAME is returned; with a single row it is that row's value.
	 */
	public String getChumoshiTangenName(String iCode, SQLiteDatabase db) {

		Cursor c = db.rawQuery("SELECT  TANGEN_NAME FROM chumoshi_norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	/**
	 * Same last-row rule as getChumoshiTangenName, reading TOTAL_PAGE instead.
	 */
	public String getChumoshiTotalPage(String iCode, SQLiteDatabase db) {

		Cursor c = db.rawQuery("SELECT  TOTAL_PAGE FROM chumoshi_norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	/**
	 * Reads gjo_chu_norvivel, the table insertGjoChumoshi fills; the last matching row wins.
	 */
	public String getGjoChumoshiTangenName(String iCode, SQLiteDatabase db) {

		Cursor c = db.rawQuery("SELECT  TANGEN_NAME FROM gjo_chu_norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	/**
	 * Reads sho_norvivel, the table insertSho fills; the last matching row wins.
	 */
	public String getShoTangenName(String iCode, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT  TANGEN_NAME FROM sho_norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	public String getShoTotalPage(String iCode, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT  TOTAL_PAGE FROM sho_norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	/**
	 * Returns the first matching row's flag; rows written by insertMain put no SPEAKING_FLG value,
	 * only those from insertMainSpeaking do.
	 */
	public String getMainSpeakingFlg(String iCode, SQLiteDatabase db) {

		Cursor c = db.rawQuery("SELECT  SPEAKING_FLG FROM norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				result = c.getString(0);
			}
			c.close();
		}

		return result;
	}

	/**
	 * If both insertMain and insertMainSpeaking wrote rows for one code, the row that comes last
	 * in cursor order supplies the name.
	 */
	public String getMainTangenName(String iCode, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT  TANGEN_NAME FROM norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	public String getMainTotalPage(String iCode, SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT  TOTAL_PAGE FROM norvivel WHERE KADAI_CODE = ?", new String[]{String.valueOf(iCode)});
		String result = "";

		if (c != null) {
			c.moveToFirst();
			if (c.moveToFirst()) {
				do {
					result = c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		}

		return result;
	}

	/**
	 * Any exception, including a missing table or an unopened database, is caught and logged, so
	 * null means either no row or a failed read; the finally block closes the cursor whenever one
	 * was created.
	 */
	public String getVersion() {
		String	version = null;
		Cursor	cursor	= null;
		try {
			cursor	= database.query("version", versionColumns, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				version = cursor.getString(0);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return version;
	}

	/**
	 * Needs the database field opened by open or getDatabase first, as do the other insert
	 * methods.
	 */
	public void insertChumoshi(String ikadai_code, String itangen_name,
			String itotal_page, String ispeaking_flg) {
		ContentValues values = new ContentValues();
		values.put("KADAI_CODE", ikadai_code);
		values.put("TANGEN_NAME", itangen_name);
		values.put("TOTAL_PAGE", itotal_page);
		values.put("SPEAKING_FLG", ispeaking_flg);

		database.insert("chumoshi_norvivel", null, values);
	}

	/**
	 * Like insertChumoshi but writes to gjo_chu_norvivel and sets no SPEAKING_FLG.
	 */
	public void insertGjoChumoshi(String ikadai_code, String itangen_name,
									 String itotal_page) {
		ContentValues values = new ContentValues();
		values.put("KADAI_CODE", ikadai_code);
		values.put("TANGEN_NAME", itangen_name);
		values.put("TOTAL_PAGE", itotal_page);

		database.insert("gjo_chu_norvivel", null, values);
	}

	public void insertMain(String ikadai_code, String itangen_name,
			String itotal_page) {
		ContentValues values = new ContentValues();
		values.put("KADAI_CODE", ikadai_code);
		values.put("TANGEN_NAME", itangen_name);
		values.put("TOTAL_PAGE", itotal_page);

		database.insert("norvivel", null, values);
	}

	public void insertSho(String ikadai_code, String itangen_name,
			String itotal_page) {
		ContentValues values = new ContentValues();
		values.put("KADAI_CODE", ikadai_code);
		values.put("TANGEN_NAME", itangen_name);
		values.put("TOTAL_PAGE", itotal_page);

		database.insert("sho_norvivel", null, values);
	}

	/**
	 * Writes to the same norvivel table as insertMain but without TOTAL_PAGE.
	 */
	public void insertMainSpeaking(String ikadai_code, String itangen_name,
			String ispeaking_flg) {
		ContentValues values = new ContentValues();
		values.put("KADAI_CODE", ikadai_code);
		values.put("TANGEN_NAME", itangen_name);
		values.put("SPEAKING_FLG", ispeaking_flg);

		database.insert("norvivel", null, values);
	}

	/**
	 * openOrCreateDatabase is reached only for an existing file, so a missing file is not created
	 * here.
	 */
	public void open() {
		if (file.exists()) {
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		}
	}

}
