/*
 * Static helpers shared across the app: per-user values kept in SharedPreferences, CSV import into
 * the kadai tables with version bookkeeping, choice of the first screen, device and network
 * checks, and navigation shortcuts. Every user value goes through getAppMode on each call. Mode
 * "0" uses the default preferences file and any other mode uses "current_user_info_GJO", so
 * setAppMode must run before values are saved, or reads and writes land in different stores. The
 * save, read and clear helpers must use the same key strings, or a cleared user leaves values
 * behind.
 */
package app.kadai.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.akapen.camera.A013KiyakuActivity;
import jp.ne.norvivel.chui.akapen.camera.A014NotifyGuidanceActivity;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;
import jp.ne.norvivel.chui.akapen.camera.CustomApplication;
import jp.ne.norvivel.chui.akapen.camera.HomeActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import app.util.AppUtil;
import app.rate.AppEnumUtils;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.storage.KadaiDatabase;
import app.submit.CsvReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class
 */
public class AppDataHelper {

    public static Date lastSyncDate;
    public static Date lastCheckDate;
    /**
     * Built by updateCameraModeLabel and kept until the next call; it stays null until that method
     * has run once.
     */
    public static String cameraModeLabel;

    /**
     * Stores the member code encrypted under "memberCode", next to the plain copy that
     * saveUserInfo writes under "mem_Code". In mode "0" the passed context picks the default
     * preferences; other modes always use the application context.
     */
    public static void saveMemberCode(String memberCode, Context context) {
        if ("0".equals(getAppMode())) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            memberCode = CipherUtil.encrypt(context, memberCode);
            preferences.edit().putString("memberCode", memberCode).commit();
        } else {
            SharedPreferences settings = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", Context.MODE_PRIVATE);
            memberCode = CipherUtil.encrypt(context, memberCode);
            settings.edit().putString("memberCode", memberCode).commit();
        }
    }

    /**
     * commit() writes synchronously, so a read right after sees the value. A null value removes
     * the key, which clearUserInfo relies on.
     */
    public static void saveUserString(String key, String value) {
        if ("0".equals(getAppMode())) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
            preferences.edit().putString(key, value).commit();
        } else {
            SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", Context.MODE_PRIVATE);
            preferences.edit().putString(key, value).commit();
        }
    }

    /**
     * Replaces the whole table for one kadai type with the rows of its CSV, inside one
     * transaction. Types "0" and "1" share the "norvivel" table; any other value than "0" to "3" is
     * treated as the four skills type. Returns false only when an exception escapes; a missing
     * database file still returns true.
     */
    public static boolean importKadaiData(final Context context, final String kadaiType, final String newVersion) {
        KadaiDatabase kadaiDatabase = null;
        SQLiteDatabase mDb = null;
        InputStream inputStream = null;
        CsvReader reader = null;


        boolean result = true;
        try {
            // The database is chosen by kadaiType; the CSV is read only when its file exists.
            kadaiDatabase = AppUtil.openDatabase(context, kadaiType);
            if (kadaiDatabase.fileExists()) {
                kadaiDatabase.open();
                mDb = kadaiDatabase.getDatabase();

                // Deletes and inserts share one transaction, so endTransaction in the finally
                // block rolls everything back unless setTransactionSuccessful is reached.
                mDb.beginTransaction();

                // データの削除
                if ("2".equals(kadaiType)) {
                    // A failing delete is only logged, and the import goes on adding rows to
                    // whatever the table still holds.
                    try {
                        mDb.delete("sho_norvivel", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String fileName = FileUtil.getFilePath(context, "kadai_shozemi_data.csv");
                    File file = new File(fileName);
                    inputStream = new FileInputStream(file);

                } else if ("0".equals(kadaiType)) {

                    try {
                        mDb.delete("norvivel", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // SPEAKING_FLG列を作成
                    String SQL = "SELECT * from sqlite_master  where type='table' and name = 'norvivel' " +
                            "and sql like '%SPEAKING_FLG%'";
                    try {
                        Cursor cursor = mDb.rawQuery(SQL, null);
                        if (cursor != null) {
                            int itemCount = cursor.getCount();
                            if (itemCount == 0) {
                                mDb.execSQL("alter table norvivel add SPEAKING_FLG verchar");
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String fileName = FileUtil.getFilePath(context, "kadai_data.csv");
                    File file = new File(fileName);
                    inputStream = new FileInputStream(file);

                } else if ("1".equals(kadaiType)) {

                    try {
                        mDb.delete("norvivel", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String fileName = FileUtil.getFilePath(context, "kadai_kozemi_data.csv");
                    File file = new File(fileName);
                    inputStream = new FileInputStream(file);

                } else if ("3".equals(kadaiType)) {
                    try {
                        mDb.delete("chumoshi_norvivel", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // SPEAKING_FLG列を作成
                    String SQL = "SELECT * from sqlite_master  where type='table' and name = 'chumoshi_norvivel' " +
                            "and sql like '%SPEAKING_FLG%'";
                    try {
                        Cursor cursor = mDb.rawQuery(SQL, null);
                        if (cursor != null) {
                            int itemCount = cursor.getCount();
                            if (itemCount == 0) {
                                mDb.execSQL("alter table chumoshi_norvivel add SPEAKING_FLG text");
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String fileName = FileUtil.getFilePath(context, "kadai_chumoshi_data.csv");
                    File file = new File(fileName);
                    inputStream = new FileInputStream(file);

                } else {
                    try {
                        mDb.delete("gjo_chu_norvivel", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String fileName = FileUtil.getFilePath(context, "kadai_four_skills_data.csv");
                    File file = new File(fileName);
                    inputStream = new FileInputStream(file);
                }

                // The CSV is decoded as UTF-8 no matter what the platform default charset is.
                InputStreamReader fileReader = new InputStreamReader(inputStream, "UTF-8");
                reader = new CsvReader(fileReader);
                // skip the header row
                reader.readFields();

                String[] row;
                while ((row = reader.readFields()) != null) {
                    // Each row needs at least three fields, and four for type "3". A shorter row
                    // throws, the catch sets false, the transaction rolls back and the CSV is
                    // kept.
                    String name = row[1];
                    // Round-trips the name through the platform default charset; on Android that
                    // default is UTF-8, so the text comes back unchanged.
                    byte[] byteName = name.getBytes();
                    String narrowName = new String(byteName);

                    if ("2".equals(kadaiType)) {

                        kadaiDatabase.insertSho(row[0], narrowName, row[2]);

                    } else {
                        if ("0".equals(kadaiType)) {

                            kadaiDatabase.insertMainSpeaking(row[0], narrowName, row[2]);
                        } else if ("1".equals(kadaiType)) {

                            kadaiDatabase.insertMain(row[0], narrowName, row[2]);

                        } else if ("3".equals(kadaiType)) {

                            kadaiDatabase.insertChumoshi(row[0], narrowName, row[2], row[3]);
                        } else {

                            kadaiDatabase.insertGjoChumoshi(row[0], narrowName, row[2]);
                        }
                    }
                }

                // Marked after the last row. The version update below still runs inside the open
                // transaction, so for the table case it commits together with the data.
                mDb.setTransactionSuccessful();

                // Types "2", "3" and "4" record their version in the "prefKadai" preferences. "0",
                // "1" and any unknown type update the database's "version" table, even though an
                // unknown type fills the four skills table.
                if ("2".equals(kadaiType)) {
                    saveKadaiVersion(context, AppConstants.KozaType.SHOZEMI, newVersion);
                } else {
                    if ("3".equals(kadaiType)) {
                        saveKadaiVersion(context, AppConstants.KozaType.CHUMOSHI, newVersion);
                    } else if (!"4".equals(kadaiType)) {
                        ContentValues updateVersion = new ContentValues();
                        updateVersion.put("Version", newVersion);
                        kadaiDatabase.database.update("version", updateVersion, null, null);
                    } else {
                        saveKadaiVersion(context, AppConstants.KozaType.FOUR_SKILLS, newVersion);
                    }
                }

            }

            // Runs after a completed import and also when the database file was missing. Any
            // exception skips it, so the CSV stays for a retry.
            if ("2".equals(kadaiType)) {

                FileUtil.deleteFile(FileUtil.getFilePath(context, "kadai_shozemi_data.csv"));
            } else {
                if ("0".equals(kadaiType)) {

                    FileUtil.deleteFile(FileUtil.getFilePath(context, "kadai_data.csv"));
                } else {
                    if ("1".equals(kadaiType)) {

                        FileUtil.deleteFile(FileUtil.getFilePath(context, "kadai_kozemi_data.csv"));
                    } else if ("3".equals(kadaiType)) {

                        FileUtil.deleteFile(FileUtil.getFilePath(context, "kadai_chumoshi_data.csv"));
                    } else {

                        FileUtil.deleteFile(FileUtil.getFilePath(context, "kadai_four_skills_data.csv"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // The transaction is ended and the database closed only while the handle is still
            // open.
            if ((mDb != null) && (kadaiDatabase != null)) {
                if (mDb.isOpen()) {
                    mDb.endTransaction();
                    kadaiDatabase.close();
                }
            }
            if (reader != null) {
                try {
                    // The CSV reader's source and the raw stream are both closed, and close errors
                    // are ignored so one failure cannot hide the result.
                    reader.source.close();
                } catch (IOException e) {
                    // 何もしない
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // 何もしない
                }
            }
        }
        return result;
    }

    /**
     * Returns the tutorial for a null user. Otherwise it chooses the terms screen, the
     * notification guidance or the tutorial.
     */
    public static Class<?> resolveStartActivity(Context context, UserRecord user) {
        Class<?> startActivity = A012TutorialActivity.class;
        if (user != null) {

            KiyakuData kiyakuData = KiyakuData.getInstance();
            String memberCode = user.memberCode;
            boolean kiyakuFlag = true;
            // With Google Play available the terms check is skipped and the terms count as agreed.
            if (!AppEnumUtils.isGooglePlayAvailable()) {
                // "currentVersions" is a JSON object mapping member codes to their agreed terms
                // version. A missing or broken value becomes an empty object, and a missing entry
                // leaves agreedVersion null.
                String currentVersions = context.getSharedPreferences("prefKiyaku", Context.MODE_PRIVATE)
                        .getString("currentVersions", new JSONObject().toString());
                JSONObject versionJson;
                try {
                    versionJson = new JSONObject(currentVersions);
                } catch (JSONException e) {
                    versionJson = new JSONObject();
                }
                String agreedVersion = null;
                try {
                    agreedVersion = versionJson.getString(memberCode);
                } catch (JSONException e) {
                }
                // Terms count as not agreed when the agreed version is missing or older than the latest one
                String latestVersion = kiyakuData.latestVersion;
                // Example: latest "1.2" with agreed "1.1" gives 1.1 < 1.2, so the flag is false
                // and the terms screen opens. A null or empty latest version counts as agreed. A
                // non-numeric version makes Float.parseFloat throw out of this method.
                kiyakuFlag = !(latestVersion != null && !"".equals(latestVersion)
                        && (agreedVersion == null || "".equals(agreedVersion)
                        || Float.parseFloat(agreedVersion) < Float.parseFloat(latestVersion)));
            }

            if (!kiyakuFlag) {
                startActivity = A013KiyakuActivity.class;
            } else {
                // Only users whose app code is "2" and who have not yet seen the guidance get the
                // guidance screen.
                if ("2".equals(user.appCd) && !user.isNotifyGuidanceShown()) {
                    startActivity = A014NotifyGuidanceActivity.class;
                } else {
                    startActivity = A012TutorialActivity.class;
                }
            }
        }
        return startActivity;
    }

    /**
     * Return application mode
     */
    public static String getAppMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
        // An unset mode reads as "1", so a fresh install uses the "current_user_info_GJO" store.
        return preferences.getString("App_mode", "1");
    }

    /**
     * 端末の対応カメラを判定する
     */
    public static int getDeviceClass() {
        // Returns 0 without Google Play. Otherwise it returns 2 for devices in tabletModelsA, 3
        // for devices in tabletModelsB, and 1 for all others. A is checked first, so a device
        // listed in both gets 2.
        if (AppEnumUtils.isGooglePlayAvailable()) {
            if (Arrays.asList(AppConstants.tabletModelsA).contains(Build.DEVICE)) {
                return 2;
            } else {
                if (Arrays.asList(AppConstants.tabletModelsB).contains(Build.DEVICE)) {
                    return 3;
                } else {
                    return 1;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Get long user variable
     *
     * @param key Key
     * @return Value
     */
    public static long getUserLong(String key) {
        if ("0".equals(getAppMode())) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
            // 0 is returned both for a missing key and for a cleared user.
            return preferences.getLong(key, 0);
        } else {
            final SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", Context.MODE_PRIVATE);
            return preferences.getLong(key, 0);
        }
    }

    /**
     * Get string user variable
     *
     * @param key Key
     * @return Value
     */
    public static String getUserString(String key) {
        if ("0".equals(getAppMode())) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
            // Null means the key was never set or was removed by clearUserInfo.
            return preferences.getString(key, null);
        } else {
            final SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", Context.MODE_PRIVATE);
            return preferences.getString(key, null);
        }
    }

    /**
     * Check whether this device is in the stored white list
     *
     * @return true if the device is white listed
     */
    public static boolean isDeviceWhitelisted() {
        boolean isWhiteListed = false;

        try {
            SharedPreferences preferences;
            if ("0".equals(getAppMode())) {
                // The white list is stored per app mode in its own preferences file, as a JSON
                // array of device names.
                preferences = CustomApplication.appContext.getSharedPreferences("Camera2DeviceInfo", Context.MODE_PRIVATE);
            } else {
                preferences = CustomApplication.appContext.getSharedPreferences("Camera2DeviceInfoGJO", Context.MODE_PRIVATE);
            }
            String whiteList = preferences.getString("white_list", null);
            // A missing list passes null here and a malformed one fails to parse. Either way the
            // constructor throws, and the catch leaves the result false.
            JSONArray jsonArray = new JSONArray(whiteList);

            List<String> deviceArray = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                deviceArray.add(jsonArray.getString(i));
            }

            // 端末名がホワイトリストにない場合はfalseを返す
            isWhiteListed = (deviceArray.contains(Build.DEVICE));
        } catch (Exception e) {
            // 例外が発生した場合は、ホワイトリストにないとみなしてfalseを返す
        }

        return isWhiteListed;
    }

    /**
     * A null id does nothing. Otherwise it deletes the user row and the "ImageResultGJO" directory
     * under the external dir. Failures are ignored, and the stored user values are cleared even
     * when the deletes fail.
     */
    public static void clearImageResults(Context context, Long userId) {
        if (userId != null) {
            UserDao userDao = null;
            try {
                userDao = new UserDao(context);
                userDao.open();
                userDao.deleteUser(userId);

                File dir = new File(FileUtil.getExternalDir(context), "ImageResultGJO");
                FileUtil.deleteRecursive(dir);
            } catch (Exception e) {

            } finally {
                if (userDao != null) {
                    // The DAO's helper is closed even when open or delete threw, as long as the
                    // DAO was built.
                    userDao.dbHelper.close();
                }
            }
            clearUserInfo();
        }
    }

    /**
     * Null-safe wrapper that clears by the record's id.
     */
    public static void clearImageResultsFor(Context context, UserRecord user) {
        if (user == null) {
            return;
        }
        clearImageResults(context, user.id);
    }

    /**
     * Save User Info
     *
     * @param userRecord UserRecord
     * @param context    Context
     */
    public static void saveUserInfo(UserRecord userRecord, Context context) {
        // Each key must match the ones clearUserInfo resets. The member code is written twice:
        // plain under "mem_Code" and encrypted by saveMemberCode.
        saveUserString("nick_Name", userRecord.nickName);
        saveUserString("mem_Code", userRecord.memberCode);
        saveUserString("session_Key", userRecord.sessionKey);
        saveUserString("auth_Key", userRecord.authKey);
        saveUserString("identifier_App", userRecord.identifierApp);
        saveUserString("app_Cd", userRecord.appCd);
        saveUserLong("user_Id", userRecord.id);
        saveMemberCode(userRecord.memberCode, context);
    }

    /**
     * Same keys as saveUserInfo, taken from separate values instead of a record.
     */
    public static void saveUserInfoFields(String nickName, String memberCode,
                                          String sessionKey, String authKey, String identifier, String serviceCode, long userId, Context context) {
        AppDataHelper.saveUserString("nick_Name", nickName);
        AppDataHelper.saveUserString("mem_Code", memberCode);
        AppDataHelper.saveUserString("session_Key", sessionKey);
        AppDataHelper.saveUserString("auth_Key", authKey);
        AppDataHelper.saveUserString("identifier_App", identifier);
        AppDataHelper.saveUserString("app_Cd", serviceCode);
        AppDataHelper.saveUserLong("user_Id", userId);
        AppDataHelper.saveMemberCode(memberCode, context);
    }

    public static void setAppMode(String appMode) {
        // Always stored in the default preferences, because the mode itself decides which store
        // the user values use.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
        preferences.edit().putString("App_mode", appMode).commit();
    }

    /**
     * Example: CameraFinder.enabled true and "bFlash" unset (read as true) gives "(Auto / Flash
     * ON)". There are two spaces before ON, because the flash label already starts with one.
     */
    public static void updateCameraModeLabel(Context context) {
        String manualModeLabel = "";
        if (!CameraFinder.enabled) {
            manualModeLabel = "Manual ";
        } else {
            manualModeLabel = "Auto ";
        }

        String flashLabel = "";
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isUsed = sharedPreferences.getBoolean("bFlash", true);
        if (!isUsed) {
            flashLabel = " OFF";
        } else {
            flashLabel = " ON";
        }

        cameraModeLabel = "(" + manualModeLabel + "/ Flash " + flashLabel + ")";
    }

    /**
     * Expects a TextView with id tvHeader in the activity's layout.
     */
    public static void setHeaderTitle(Activity activity) {
        TextView textHeader = (TextView) activity.findViewById(R.id.tvHeader);
        String nickName = null;
        // With Google Play, app code "0" gets one fixed string and any other code, null included,
        // gets the other.
        if (AppEnumUtils.isGooglePlayAvailable()) {
            if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
                nickName = activity.getString(R.string.txtCheckCyuzemi);
            } else {
                nickName = activity.getString(R.string.txtCheckChumoshi);
            }
        } else {
            // Check user info is null
            if (AppDataHelper.getUserString("nick_Name") == null) {
                // With no nickname stored, it opens the home screen, finishes this activity and
                // returns before setting any text.
                Intent home = new Intent(activity, HomeActivity.class);
                activity.startActivity(home);
                activity.finish();

                return;
            }

            nickName = AppDataHelper.getUserString("nick_Name");
            // Check length of nickName
            if (AppDataHelper.getUserString("nick_Name").length() >= 8) {
                nickName = AppDataHelper.getUserString("nick_Name").substring(0, 7) + "\n" + AppDataHelper.getUserString("nick_Name").subSequence(7, AppDataHelper.getUserString("nick_Name").length());
            }
        }
        textHeader.setText(nickName);
    }

    /**
     * Same mode switch as saveUserString, so longs and strings for one user share a file.
     */
    public static void saveUserLong(String key, long value) {
        if ("0".equals(AppDataHelper.getAppMode())) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.appContext);
            preferences.edit().putLong(key, value).commit();
        } else {
            SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", Context.MODE_PRIVATE);
            preferences.edit().putLong(key, value).commit();
        }
    }

    public static void saveScreenId(Context context, String value) {
        // Saved with the given context's default preferences, whatever the app mode.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("screenID", value).commit();
    }

    /**
     * Versions go to "prefKadai" under the key that getKadaiVersionKey maps from the koza type's
     * position.
     */
    public static void saveKadaiVersion(Context context, AppConstants.KozaType kozaType, String version) {
        String key = getKadaiVersionKey(kozaType);
        context.getSharedPreferences("prefKadai", Context.MODE_PRIVATE)
                .edit()
                .putString(key, version)
                .commit();
    }

    // Check for network
    public static boolean isNetworkAvailable(Context context)
    {
        // True only when there is an active network that reports both available and connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else if (!cm.getActiveNetworkInfo().isAvailable()) {
            return false;
        } else if (!cm.getActiveNetworkInfo().isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes each string key, since a null value removes it, and resets the id to 0, which
     * getUserLong also returns for a missing key.
     */
    public static void clearUserInfo() {
        saveUserString("nick_Name", null);
        saveUserString("mem_Code", null);
        saveUserString("session_Key", null);
        saveUserString("auth_Key", null);
        saveUserString("identifier_App", null);
        saveUserString("app_Cd", null);
        saveUserLong("user_Id", 0);
    }

    /**
     * Get available memory size
     */
    public static long getAvailableMemory()
    {
        // Heap still obtainable: the maximum minus what is in use. Example: max 256 MB, total 64
        // MB and free 16 MB give 256 − 48 = 208 MB.
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        long max = rt.maxMemory();
        return max - (total - free);
    }

    public static String getTimestamp() {
        Date date = new Date();
        @SuppressLint({"SimpleDateFormat", "ConstantLocale"})
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        return sdf.format(date);
    }


    // Preference key by position of the koza type
    public static String getKadaiVersionKey(AppConstants.KozaType kozaType) {
        String key = null;
        // The key depends on the constant's position, so reordering AppConstants.KozaType changes
        // which key each type reads. A position above 4 gives null.
        switch (kozaType.ordinal()) {
            case 0:
                key = "pref_key_kadai_version";
                break;
            case 1:
                key = "pref_key_kadai_hi_version";
                break;
            case 2:
                key = "pref_key_kadai_sho_version";
                break;
            case 3:
                key = "pref_key_kadai_chumoshi_version";
                break;
            case 4:
                key = "pref_key_kadai_four_skills_version";
                break;
        }
        return key;
    }

    public static String getKadaiVersion(Context context, AppConstants.KozaType kozaType) {
        String key = getKadaiVersionKey(kozaType);
        String version = null;
        // A null key gives a null result; a type never saved reads as "0.0".
        if (!TextUtils.isEmpty(key)) {
            version =  context
                    .getSharedPreferences("prefKadai", Context.MODE_PRIVATE)
                    .getString(key, "0.0");
        }
        return version;
    }


    /**
     * アプリケーションをkillする
     * @param isRestart 再起動するか否か
     */
    public static void killApp(boolean isRestart) {
        // With isRestart true, System.exit(0) follows killProcess; neither branch starts the app
        // again here.
        if (isRestart) {
            final int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
            System.exit(0);


        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Home画面に戻る(finishあり)
     * @param activity Activity
     */
    public static void returnToHomeExit(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP removes the activities above an existing HomeActivity instance, and the "EXIT"
        // flag goes with the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        activity.startActivity(intent);
        activity.finish();
        // The user is cleared after the home screen starts, so the values are empty for any screen
        // that opens afterwards.
        clearUserInfo();
    }


    @SuppressWarnings("deprecation")
    public static boolean isAppInBackground(final Context context) {
        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is checked. An empty list counts as foreground, and the result
        // is true only when its top activity is in another package.
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        if (!taskInfos.isEmpty()) {
            ComponentName topActivity = taskInfos.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
            }
        }
        return isInBackground;
    }

    public static void renameFile(String before, String after) {
        File beforeFile = new File(before);
        File afterFile = new File(after);
        // Uses File.renameTo, so both paths must refer to the same filesystem for the move to
        // work.
        beforeFile.renameTo(afterFile);
    }

    /**
     * Line breaks are dropped, so "a\nb" comes back as "ab". On an IOException the text read so
     * far is returned. Closing the reader also closes the source stream.
     */
    public static String readStreamAsString(InputStream source) {
        StringBuilder builder = new StringBuilder();
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(source, "utf-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return builder.toString();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    /**
     * The "RELOGIN" extra marks the login as a repeat. The user's data is cleared before the login
     * screen starts; a null user skips the clearing.
     */
    public static void goToLogin(Activity activity, UserRecord user) {
        Intent intent = new Intent(activity, A01LoginActivity.class);
        intent.putExtra("RELOGIN", "1");
        AppDataHelper.clearImageResultsFor(activity, user);
        activity.startActivity(intent);
        activity.finish();
    }


}
