/*
 * Gives read access to an FAQ SQLite file stored in the app's file area, returning its faq_master
 * rows for one zemi_kbn value as FaqItem objects. The database is opened lazily by getDatabase or
 * open, and only if the file already exists. close releases it and clears the field, so a later
 * getDatabase reopens it.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.AndroidRuntimeException;

import app.exam.model.FaqItem;
import app.kadai.scan.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaqDatabase {

	public File file;
	public SQLiteDatabase database;
	public static final String [] faqColumns = { "zemi_kbn", "no", "title", "answer" };

	public FaqDatabase(Context context) {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			throw new AndroidRuntimeException("External storage (SD-Card) not mounted");

		file = new File(FileUtil.getFilePath(context, "FAQ_Master.sqlite"));
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public SQLiteDatabase getDatabase() {
		if (database == null)
			open();
		return database;
	}

	/**
	 * Reads the database field directly, so open or getDatabase must have opened the file first;
	 * the cursor is closed before returning, and no match gives an empty list.
	 */
	public List<FaqItem> getFaqsByZemiKbn(int zemiKbn) {
		Cursor cursor = database.query("faq_master", faqColumns, "zemi_kbn = ?", new String[]{
				String.valueOf(zemiKbn)
		}, null, null, null);
		List<FaqItem> faqs = new ArrayList<>();
		while(cursor.moveToNext()) {
			faqs.add(toFaq(cursor));
		}
		cursor.close();
		return faqs;
	}

	public void open() {
		// When the file is missing, database stays null and getDatabase then returns null.
		if (file.exists()) {
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		}
	}

	/**
	 * Looks columns up by name, so the result does not depend on the column order of the query.
	 */
	public final FaqItem toFaq(Cursor cursor) {
		int	zemiKbn		= cursor.getInt(cursor.getColumnIndex("zemi_kbn"));
		int	no			= cursor.getInt(cursor.getColumnIndex("no"));
		String title		= cursor.getString(cursor.getColumnIndex("title"));
		String answer	= cursor.getString(cursor.getColumnIndex("answer"));
		return new FaqItem(zemiKbn, no, title, answer);
	}
}
