/*
 * Stores and reads exams rows, each holding one page of a kadai for a user, keyed by user, kadai
 * and page_no. insertExam encodes the member code with CipherUtil before writing, then reads the
 * new row back through cursorToExam, which decodes it, so callers see the plain value. Every query
 * uses the shared columns array, whose order fixes the indexes cursorToExam reads. open() must be
 * called first, since db is assigned only there.
 */
package app.exam.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.model.ExamEntry;
import app.storage.ExamDbHelper;
import app.kadai.scan.CipherUtil;

import java.util.ArrayList;
import java.util.List;

public class ExamDao {

	public Context context;

	// データベース情報
	public ExamDbHelper helper;
	public SQLiteDatabase db;
	/* 操作するカラム名 */
	public String[] columns = {
			"_id",
			"kadai",
			"subject_code",
			"path_zip",
			"timestamp",
			"member_code",
			"status",
			"user_id",
			"device_cd",
			"koza_code",
			"sheet_id",
			"page_no",
			"total_page",
			"error_info",
	};

	public ExamDao(Context context) {
		this.context = context;
		helper = new ExamDbHelper(context);
	}

	/*
	 * mapして返す
	 */
	public final ExamEntry cursorToExam(Cursor cursor) {
		// Index i reads columns[i], so adding or reordering a column in the array needs the same
		// change here; column 0, _id, is read but not kept.
		ExamEntry exam = new ExamEntry();
		cursor.getLong(0);
		exam.kadai = cursor.getString(1);
		exam.subjectCode = cursor.getString(2);
		exam.pathZip = cursor.getString(3);
		exam.timestamp = cursor.getString(4);
		exam.memberCode = CipherUtil.decrypt(context, cursor.getString(5));
		exam.status = cursor.getInt(6);
		exam.userId = cursor.getLong(7);
		exam.deviceCd = cursor.getString(8);
		exam.kozaCode = cursor.getString(9);
		exam.sheetId = cursor.getString(10);
		exam.pageNo = cursor.getString(11);
		exam.totalPage = cursor.getString(12);
		exam.errorInfo = cursor.getInt(13);
		return exam;
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public ExamEntry insertExam(String kadai, String subjectCode,
			String pathZip, String timestamp, String memberCode, int status,
			long userId, String deviceCd, String kozaCd, String sheetId,
			String pageNo, String totalPage, int errorInfo) {

		// Only the parameter is reassigned, so the caller's string is unchanged; the encoded form
		// goes to the database.
		memberCode = CipherUtil.encrypt(context, memberCode);

		// db insert
		ContentValues values = new ContentValues();
		values.put("kadai", kadai);
		values.put("subject_code", subjectCode);
		values.put("path_zip", pathZip);
		values.put("timestamp", timestamp);
		values.put("member_code", memberCode);
		values.put("status", status);
		values.put("user_id", userId);
		values.put("device_cd", deviceCd);
		values.put("koza_code", kozaCd);
		values.put("sheet_id", sheetId);
		values.put("page_no", pageNo);
		values.put("total_page", totalPage);
		values.put("error_info", errorInfo);

		// insert returns the new row id, or -1 on failure; that id selects the row read back
		// below.
		long insertId = db.insert("exams", null, values);
		Cursor cursor = db.query(
				"exams",
				columns,
				"_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		// The returned entry is built from the stored row, not from the arguments.
		ExamEntry newExam = cursorToExam(cursor);
		cursor.close();
		return newExam;
	}

	public void deleteByUser(long userId) {
		// Removes every page of every kadai for the user.
		db.delete("exams", "user_id = '" + userId + "'",
				null);
	}

	/**
	 * 指定したkadai、ページを削除する
	 */
	public int deletePage(String kadaiNo, String pageNo, long userId) {
		// The user id is inlined into the SQL while kadai and page_no are bound as arguments; the
		// return value is the number of rows removed, 0 when nothing matched.
		String where = "user_id = '" + userId + "' AND "
				+ "kadai"
				+ " = ?" + " AND " + "page_no" + " = ?";
		return db.delete("exams", where,
				new String[]{String.valueOf(kadaiNo), String.valueOf(pageNo)});
	}

	/**
	 * ユーザーのexamを全て取得する
	 */
	public List<ExamEntry> findByUser(long userId) {
		List<ExamEntry> exams = new ArrayList<ExamEntry>();
		// Sorted by kadai then page_no, so the pages of one kadai come out together.
		Cursor cursor = db.query("exams", columns, "user_id"
						+ " = '" + userId + "'", null, null,
				null, "kadai ASC , page_no ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ExamEntry exam = cursorToExam(cursor);
			exams.add(exam);
			cursor.moveToNext();
		}
		cursor.close();
		return exams;
	}

	/**
	 * KADAIの件数を取得する
	 */
	public int countKadai(long userId) {
		// countKadai depends on this order, because it counts how often kadai changes between
		// consecutive rows: kadai 01, 01, 02, 03, 03 gives 3, while an unsorted 01, 02, 01 would
		// also give 3 instead of 2.
		Cursor cursor = db.query("exams", columns, "user_id"
						+ " = '" + userId + "'", null, null,
				null, "kadai ASC , page_no ASC");
		int result = 0;
		cursor.moveToFirst();
		// The empty start value makes the first row count as a new kadai.
		String lastKadai = "";
		while (!cursor.isAfterLast()) {
			ExamEntry exam = cursorToExam(cursor);
			String kadai = exam.kadai;
			if (!lastKadai.equals(kadai)) {
				result = result + 1;
			}
			lastKadai = kadai;
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * 指定KADAIのexamを取得する
	 */
	public List<ExamEntry> findByKadai(long userId, String kadai) {
		List<ExamEntry> exams = new ArrayList<ExamEntry>();
		// kadai is bound as an argument; through String.valueOf a null kadai is bound as the text
		// "null".
		Cursor cursor = db.query("exams", columns, "user_id"
						+ " = '" + userId + "' and " + "kadai" + " = ?",
				new String[]{String.valueOf(kadai)}, null, null, "kadai ASC , page_no ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ExamEntry exam = cursorToExam(cursor);
			exams.add(exam);
			cursor.moveToNext();
		}
		cursor.close();
		return exams;
	}

	/**
	 * examのページを削除
	 */
	public void deleteExam(ExamEntry exam) {
		// Deletes by kadai, page and user rather than by _id, so every row sharing those three
		// values goes, not just this entry.
		deletePage(exam.kadai, exam.pageNo, exam.userId);
	}

}
