/*
 * Reads the exams_db_version table through its single version column, wrapping each value in an
 * ExamBase whose label holds the version text.
 */
package app.exam.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.model.ExamBase;
import app.storage.ExamDbHelper;

import java.util.ArrayList;
import java.util.List;

public class ExamDbVersionDao {

	// データベース情報
	public ExamDbHelper helper;
	public SQLiteDatabase db;
	/* 操作するカラム名 */
	public String[] columns = {
			"version",
	};

	public ExamDbVersionDao(Context context) {
		helper = new ExamDbHelper(context);
	}

	/**
	 * dbのversionを先頭1件取得
	 */
	public List<ExamBase> getAllVersions() {
		// Uses if rather than while, so the list holds at most one entry, from the first row the
		// cursor returns; an empty table gives an empty list.
		List<ExamBase> examBases = new ArrayList<ExamBase>();
		Cursor cursor = db.query("exams_db_version", columns, null, null, null,
				null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ExamBase examBase = new ExamBase();
			examBase.label = cursor.getString(0);
			examBases.add(examBase);
			cursor.moveToNext();
		}
		cursor.close();
		return examBases;
	}

	/**
	 * versionをwhere句で検索
	 */
	public ExamBase findVersion(String version) {

		// Any exception is printed and turned into null, so a caller gets the same null for no
		// matching row and for a failed query.
		try {
			ExamBase examBase = null;
			Cursor cursor = db.query("exams_db_version", columns,
					"version = ?", new String[]{String.valueOf(version)}, null, null, null);
			if (cursor.moveToFirst()) {
				examBase = new ExamBase();
				examBase.label = cursor.getString(0);
			}
			cursor.close();
			return examBase;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
