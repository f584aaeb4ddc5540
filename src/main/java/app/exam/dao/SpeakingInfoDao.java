/*
 * Looks up speaking_info rows, each identified by kadai, daimon and shoumon numbers plus a path,
 * and maps them to ExamInfo through cursorToSpeaking. Reads either walk all rows of one kadai in
 * daimon then shoumon order, or fetch one row by all three numbers. The delete methods remove one
 * such triple or the whole table. open() must be called before any of them, because db is assigned
 * only there.
 */
package app.exam.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.model.ExamInfo;
import app.storage.ExamDbHelper;

import java.util.ArrayList;
import java.util.List;

public class SpeakingInfoDao {

	// データベース情報
	public ExamDbHelper helper;
	public SQLiteDatabase db;
	/* 操作するカラム名 */
	public String[] columns = {
			"kadai_number",
			"daimon_number",
			"shoumon_number",
			"path"
	};

	public SpeakingInfoDao(Context context) {
		helper = new ExamDbHelper(context);
	}

	/*
	 * mapして返す
	 */
	public final ExamInfo cursorToSpeaking(Cursor cursor) {
		// Columns map as: daimon_number to daimonNumber, shoumon_number to shoumonNumber, and
		// path to path. kadai_number is read but not stored.
		ExamInfo speaking = new ExamInfo();
		cursor.getString(0);
		speaking.daimonNumber = cursor.getString(1);
		speaking.shoumonNumber = cursor.getString(2);
		speaking.path = cursor.getString(3);
		return speaking;
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	/**
	 * KADAIの件数を取得する
	 */
	public int countByKadai(String kadai) {
		// Counts by stepping through the rows one by one; the sort order has no effect on the
		// result, and an unknown kadai gives 0.
		Cursor cursor = db.query(
				"speaking_info",
				columns,
				"kadai_number = ?",
				new String[]{String.valueOf(kadai)},
				null,
				null,
				"daimon_number ASC , shoumon_number ASC");
		int result = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result = result + 1;
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * 指定KADAIの情報を取得する
	 */
	public List<ExamInfo> findByKadai(String kadai) {
		List<ExamInfo> speakings = new ArrayList<ExamInfo>();
		Cursor cursor = db.query("speaking_info", columns,
				"kadai_number = ?", new String[]{String.valueOf(kadai)},
				null, null, "daimon_number ASC , shoumon_number ASC");

		// An empty result skips the loop and returns an empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ExamInfo speaking = cursorToSpeaking(cursor);
			speakings.add(speaking);
			cursor.moveToNext();
		}
		cursor.close();
		return speakings;
	}

	/**
	 * 1件情報を取得する
	 */
	public ExamInfo findSpeaking(String kadai, String daimon, String shoumon) {
		// All three values must match; if several rows do, the first in sort order is returned,
		// and null when none do.
		String where = "kadai_number = ?" + " AND " + "daimon_number = ?" + " AND " + "shoumon_number = ?";
		Cursor cursor = db.query("speaking_info", columns,
				where, new String[]{String.valueOf(kadai), String.valueOf(daimon), String.valueOf(shoumon)},
				null, null, "daimon_number ASC , shoumon_number ASC");

		ExamInfo result = null;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			result = cursorToSpeaking(cursor);
		}
		cursor.close();
		return result;
	}

	public int deleteSpeaking(String kadai, String daimon, String shoumon) {
		String where = "kadai_number = ?" + " AND " + "daimon_number = ?" + " AND " + "shoumon_number = ?";
		// Returns the number of rows deleted, 0 when the triple is absent.
		return db.delete("speaking_info", where,
				new String[]{String.valueOf(kadai), String.valueOf(daimon), String.valueOf(shoumon)});
	}

	public void deleteAll() {
		// A null where clause deletes every row in the table.
		db.delete("speaking_info", null, null);
	}

}
