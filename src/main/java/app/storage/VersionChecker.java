/*
 * Compares a given dotted version string with the one stored in the exam database's
 * exams_db_version table and reports whether an update is needed. When no stored version can be
 * read, it seeds "0.0" into that table and reports that an update is required.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;

import app.exam.dao.ExamDbVersionDao;
import app.exam.model.ExamBase;

import java.util.List;

public class VersionChecker {
    
    public Context context;

    public boolean isUpdateRequired(String version) {
        boolean updateRequired=false;
        ExamDbVersionDao versionDao = new ExamDbVersionDao(context);
        versionDao.db = versionDao.helper.getWritableDatabase();
        try {
            List<ExamBase> versions = versionDao.getAllVersions();
            String currentVersion = versions.get(0).getLabel();
            versionDao.helper.close();

            // Compares part by part up to the shorter length: a stored "1.2" against "1.3" gives
            // 1<1 false, then 2<3 true, so an update is required; a non-numeric part throws
            // NumberFormatException.
            String[] currentVersionArray = currentVersion.split("\\.");
            String[] thisVersionArray = version.split("\\.");

            // loop through the number and compare if up-to-date or not
            for (int i = 0; i < currentVersionArray.length && i < thisVersionArray.length; i++) {
                if (Integer.parseInt(currentVersionArray[i]) < Integer.parseInt(thisVersionArray[i])) {
                    updateRequired = true;
                }
            }

        } catch (IndexOutOfBoundsException e){
            //バージョンを入れる
            ContentValues	values = new ContentValues();
            // Reached when versions.get(0) throws on an empty list. The helper is still open at
            // that point, because the close after it did not run, so the insert can still use
            // versionDao.db.
            values.put("version", "0.0");

            versionDao.db.insert("exams_db_version", null, values);
            versionDao.findVersion("0.0");
            updateRequired = true;
        } finally {
            versionDao.helper.close();
        }

        return updateRequired;
    }

    public VersionChecker(Context context) {
        this.context = context;
    }

}
