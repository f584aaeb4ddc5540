/*
 * Reads error_exams rows for one user, split into two groups by whether error_content equals the
 * localized E95 string from resources. The date queries list distinct created_date values newest
 * first. The record queries return one date's rows, joined with users for the nickname, and map
 * them through cursorToErrorExam. open() must run before any query, because db stays null until
 * then. Rows whose error_content is NULL match neither the IN nor the NOT IN filter, so they
 * appear in no result.
 */
package app.exam.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.model.ErrorExamRecord;
import app.storage.ExamDbHelper;
import app.kadai.scan.CipherUtil;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvivel.fourskills.camera.R;

public class ErrorExamDao {

	// データベース情報
	public ExamDbHelper helper;
	/**
	 * Assigned only by open() and shared by every query of this instance.
	 */
	public SQLiteDatabase db;

	/**
	 * Used both to read the E95 resource string and to decrypt member codes.
	 */
	public Context context = null;

	public ErrorExamDao(Context context) {
		helper = new ExamDbHelper(context);
		this.context = context;
	}

	/*
	 * errorExam recordを引数にとりmapして返す
	 */
	public final ErrorExamRecord cursorToErrorExam(Cursor cursor) {
		// Indexes follow the column order of the two join queries below, where index 4 is
		// users.nick_name, so this mapper fits only cursors from those queries; columns 0 (_id)
		// and 7 (status) are read but not kept.
		ErrorExamRecord errorExam = new ErrorExamRecord();
		cursor.getLong(0);
		errorExam.kadai = cursor.getString(1);
		errorExam.subjectCode = cursor.getString(2);
		errorExam.createdDate = cursor.getString(3);
		errorExam.nickName = cursor.getString(4);
		errorExam.errorContent = cursor.getString(5);
		// member_code is stored encoded and passes through CipherUtil.decrypt with the context
		// before it reaches the record.
		errorExam.memberCode = CipherUtil.decrypt(context, cursor.getString(6));
		cursor.getInt(7);
		errorExam.userId = cursor.getLong(8);
		return errorExam;
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public List<String> findDatesExcludingE95(long userId) {

		List<String> listDate = new ArrayList<String>();
		// String.format fills both %s slots, so the user id and the E95 text become literals in
		// the SQL; DISTINCT collapses several errors on one date into a single entry.
		String format = "SELECT DISTINCT created_date FROM error_exams WHERE user_id = '%s' AND error_content NOT IN('%s') ORDER  BY created_date DESC";
		String sql = String.format(format,
				userId,
				context.getString(R.string.exam_error_content_E95));

		Cursor cursor = db.rawQuery(sql, null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list comes back.
		cursor.moveToFirst();
		cursor.getCount();
		while (!cursor.isAfterLast()) {
			String date = cursor.getString(0);
			listDate.add(date);
			cursor.moveToNext();
		}
		cursor.close();
		return listDate;
	}

	public List<String> findDatesE95(long userId) {

		List<String> listDate = new ArrayList<String>();
		// Same query with IN instead of NOT IN, so the two methods split dates by error kind; a
		// date holding both kinds appears in both lists.
		String format = "SELECT DISTINCT created_date FROM error_exams WHERE user_id = '%s' AND error_content IN('%s') ORDER  BY created_date DESC";
		String sql = String.format(format,
				userId,
				context.getString(R.string.exam_error_content_E95));

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		cursor.getCount();
		while (!cursor.isAfterLast()) {
			String date = cursor.getString(0);
			listDate.add(date);
			cursor.moveToNext();
		}
		cursor.close();
		return listDate;
	}

	public List<ErrorExamRecord> findErrorExamsExcludingE95(String date, long userId) {

		List<ErrorExamRecord> list = new ArrayList<ErrorExamRecord>();
		String format = "SELECT f1._id, f1.kadai, f1.subject_code, f1.created_date, f2.nick_name, f1.error_content, f1.member_code, f1.status, f1.user_id FROM error_exams f1 JOIN users f2 ON ";
		// String.format fills the %s slots but leaves the ? for rawQuery to bind to the date; rows
		// are ordered by kadai descending.
		format += " f1.user_id = f2._id WHERE f1.user_id = '%s' AND f1.created_date = ? AND f1.error_content NOT IN('%s') ORDER  BY kadai DESC";

		String sql = String.format(format,
				userId,
				context.getString(R.string.exam_error_content_E95));

		// String.valueOf turns a null date into the text "null", which is then bound as an
		// ordinary string.
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ErrorExamRecord errorExam = cursorToErrorExam(cursor);
			list.add(errorExam);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	public List<ErrorExamRecord> findErrorExamsE95(String date, long userId) {
		String format = "SELECT f1._id, f1.kadai, f1.subject_code, f1.created_date, f2.nick_name, f1.error_content, f1.member_code, f1.status, f1.user_id FROM error_exams f1 JOIN users f2 ON ";
		// Differs from findErrorExamsExcludingE95 only in IN versus NOT IN.
		format += " f1.user_id = f2._id WHERE f1.user_id = '%s' AND f1.created_date = ? AND f1.error_content IN('%s') ORDER  BY kadai DESC";
		String sql = String.format(format,
				userId,
				context.getString(R.string.exam_error_content_E95));

		List<ErrorExamRecord> list = new ArrayList<ErrorExamRecord>();
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(date)});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ErrorExamRecord errorExam = cursorToErrorExam(cursor);
			list.add(errorExam);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
}
