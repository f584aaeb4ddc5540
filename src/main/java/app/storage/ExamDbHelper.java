/*
 * Opens and versions the local SQLite store of users and scanned exam records, choosing between
 * two database files by the app mode. When the mode is "0" the main file is used and
 * useMainDatabase is true, which also enables the error_exams and speaking_info tables; any other
 * mode uses the second file without them. SQLiteOpenHelper calls onCreate for a fresh file, which
 * builds the version-5 schema in one go. For an older file it calls onUpgrade instead, which
 * replays the schema steps from the stored version forward.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.kadai.scan.AppDataHelper;

public class ExamDbHelper extends SQLiteOpenHelper {

    /**
     * Decides whether the mode-specific tables are created in onCreate and onUpgrade; the
     * constructor sets it from the same mode check used to pick the file name, so the two agree at
     * construction.
     */
    public boolean useMainDatabase = true;

    public ExamDbHelper(Context context) {
        // The schema version passed here is 5, and onUpgrade handles stored versions 1 to 4, so
        // raising this number needs a matching new case there.
        super(context, ("0".equals(AppDataHelper.getAppMode()))? "NorvivelProduction.db" : "NorvivelProductionGJO.db", null, 5);
        // onCreate and onUpgrade run only when a database is first obtained through
        // getWritableDatabase or getReadableDatabase, after this constructor returns, so the flag
        // set here is already in place when they read it.
        useMainDatabase = ("0".equals(AppDataHelper.getAppMode()));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //ユーザ
        db.execSQL("create table users("
                        +"_id integer primary key autoincrement, "
                        +"nick_name text not null, "
                        +"password text not null, "
                        +"member_code text not null, "
                        +"telephone text not null, "
                        +"session_key text not null, "
                        +"auth_key text not null, "
                        +"identifier_app text not null, "
                        +"last_login datetime not null, "
                        +"status text not null, "
                        +"app_cd text not null, "
                        +"member_code_hash text not null, "
                        +"slide_view text, "
                        +"return_notify_guidance_shown_flg text, "
                        +"return_notify_flg text"
                        +");");
        //問題
        db.execSQL("create table exams("
                +"_id integer primary key autoincrement, "
                +"kadai text not null, "
                +"subject_code text not null, "
                +"path_zip text not null, "
                +"timestamp text not null, "
                +"member_code text not null, "
                +"status integer not null, "
                +"user_id integer not null, "
                +"device_cd text not null, "
                +"koza_code text not null, "
                +"sheet_id text not null, "
                +"page_no text not null, "
                +"total_page text not null,"
                +"error_info integer not null"
                +");");
        // Created empty here; VersionChecker inserts a "0.0" row into it when no stored version
        // can be read.
        db.execSQL("create table exams_db_version(version text primary key);");

        //エラー問題
        if(useMainDatabase) {
            // Created only in main mode; with any other mode neither this table nor speaking_info
            // exists in the file.
            db.execSQL("create table error_exams("
                    + "_id integer primary key autoincrement, "
                    + "kadai text not null, "
                    + "subject_code text not null, "
                    + "created_date text not null, "
                    + "error_content text not null, "
                    + "member_code text not null, "
                    + "status integer not null, "
                    + "user_id inetger not null"
                    + ");");
            // The composite key allows one row per kadai, daimon and shoumon number combination,
            // so inserting a duplicate triple fails.
            db.execSQL("create table speaking_info(" +
                    "kadai_number text not null, " +
                    "daimon_number text not null, " +
                    "shoumon_number text not null, " +
                    "path text, " +
                    "primary key(kadai_number, daimon_number, shoumon_number) );");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < newVersion){
            // The cases have no break, so execution falls through from the stored version to the
            // end: a file at version 3 gets error_info added in case 3 and then runs the case 4
            // steps, reaching the version-5 schema.
            switch(oldVersion){
                case 1:
                    db.execSQL("create table exams_db_version(version text primary key);");
                    // SQLite only accepts an added not null column when it has a non-null default,
                    // which also fills existing rows; the 0 and 'unknown' defaults in these steps
                    // serve that purpose.
                    db.execSQL("alter table exams add user_id integer not null default 0");
                    db.execSQL("alter table error_exams add user_id integer not null default 0");
                case 2:
                    db.execSQL("alter table users add app_cd text not null default 'unknown'");
                    db.execSQL("alter table users add member_code_hash text not null default 'unknown'");
                    db.execSQL("alter table users add slide_view text");
                    db.execSQL("alter table exams add device_cd text not null default 'unknown'");
                    db.execSQL("alter table exams add sheet_id text not null default 'unknown'");
                    db.execSQL("alter table exams add koza_code text not null default 'unknown'");
                    db.execSQL("alter table exams add page_no text not null default 'unknown'");
                    db.execSQL("alter table exams add total_page text not null default 'unknown'");
                case 3:
                    db.execSQL("alter table exams add error_info integer not null default 0");
                case 4:
                    // Gated by the same flag as in onCreate, so the second database file does not
                    // get this table on upgrade either.
                    if(useMainDatabase) {
                        db.execSQL("create table speaking_info(" +
                                "kadai_number text not null, " +
                                "daimon_number text not null, " +
                                "shoumon_number text not null, " +
                                "path text, " +
                                "primary key(kadai_number, daimon_number, shoumon_number) );");
                    }
                    // These two columns are nullable, so they are added without a default and read
                    // as null in existing rows.
                    db.execSQL("alter table users add return_notify_guidance_shown_flg text");
                    db.execSQL("alter table users add return_notify_flg text");
            }
        }
    }

}
