/*
 * Runs a version check on each start command. An AsyncTask fetches the mode-specific
 * AppVersion.json, parses it into versionInfo and compares its versions with the installed app
 * version and the local kadai data versions. The outcomes are ranked: maintenance first, then an
 * app-update notice, then downloading and importing every newer kadai CSV, and otherwise saving
 * the version info and broadcasting the announcement. versionInfo and resultData are fields filled
 * by the task and read by downloadVersionData and broadcastAnnouncement, so those two must only
 * run after the task has set them. AppDataHelper.lastSyncDate is refreshed on most outcomes.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.net.HttpClient;
import app.storage.KadaiDatabase;
import app.submit.AppConfigStore;
import app.submit.UpdateInfoParser;
import app.submit.VersionComparator;
import app.util.AppUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches AppVersion.json, compares the app and kadai data versions, downloads newer CSVs, and
 * broadcasts "case" and "msg" on "jp.ne.norvivel.chui".
 */
public class CheckVersionService extends Service {

  /**
   * Rebuilt for each check; holds the "case" and "msg" values that are broadcast.
   */
  public HashMap<String, String> resultData;
  /**
   * Parsed server info; the path, version and message keys used below are all read from it.
   */
  public HashMap<String, String> versionInfo;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start command launches a new task; doInBackground does not read the "" argument.
    VersionCheckTask checkTask = new VersionCheckTask();
    checkTask.execute("");
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Maps versionKey to a server path key, a local CSV name and a kadai type. For example,
   * "kadai_high_version" gives kadai_high_path, kadai_kozemi_data.csv and type "1". Any key other
   * than the four named ones falls through to the four_skills entries.
   */
  public void downloadVersionData(final String versionKey) {
    try {
      URL url = null;

      if ("kadai_sho_version".equals(versionKey)) {
        url = new URL(versionInfo.get("kadai_sho_path"));
      } else if ("kadai_version".equals(versionKey)) {
        url = new URL(versionInfo.get("kadai_path"));
      } else if ("kadai_high_version".equals(versionKey)) {
        url = new URL(versionInfo.get("kadai_high_path"));
      }  else if ("kadai_chumoshi_version".equals(versionKey)) {
        url = new URL(versionInfo.get("kadai_chumoshi_path"));
      }  else {
        url = new URL(versionInfo.get("kadai_four_skills_path"));
      }
      java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url
              .openConnection();

      // Read timeout 50 s and connect timeout 30 s, the same as the AppVersion.json request.
      conn.setReadTimeout(50000);
      conn.setConnectTimeout(30000);
      conn.setDefaultUseCaches(false);
      conn.setUseCaches(false); // キャッシュはしない
      conn.setRequestProperty("Cache-Control", "no-cache");
      conn.setRequestMethod("GET");
      conn.connect();

      // Only an HTTP 200 response writes the file; any other status returns before the import.
      if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
        InputStream is = conn.getInputStream();
        String filePath = null;

        if ("kadai_sho_version".equals(versionKey)) {
          filePath = FileUtil.getFilePath(CheckVersionService.this,
                  "kadai_shozemi_data.csv");
        } else if ("kadai_version".equals(versionKey)) {
          filePath = FileUtil.getFilePath(CheckVersionService.this,
                  "kadai_data.csv");
        } else if ("kadai_high_version".equals(versionKey)) {
          filePath = FileUtil
                  .getFilePath(CheckVersionService.this, "kadai_kozemi_data.csv");
        }  else if ("kadai_chumoshi_version".equals(versionKey)) {
          filePath = FileUtil
                  .getFilePath(CheckVersionService.this, "kadai_chumoshi_data.csv");
        } else {
          filePath = FileUtil
                  .getFilePath(CheckVersionService.this, "kadai_four_skills_data.csv");
        }
        // Overwrites the local CSV in chunks of up to 1024 bytes until read() returns -1.
        OutputStream os = new FileOutputStream(filePath);
        byte buffer[] = new byte[1024];

        int numRead = 0;
        while ((numRead = is.read(buffer)) != -1) {
          os.write(buffer, 0, numRead);
        }
        os.flush();
        os.close();
        is.close();
      } else {
        // Without the new file nothing is imported and no version is saved.
        conn.disconnect();
        return;
      }
      conn.disconnect();

      // These defaults are replaced in every branch below.
      String kadaiType = "2";
      String kadaiVersion = versionInfo.get("kadai_sho_version");
      if ("kadai_sho_version".equals(versionKey)) {
        kadaiType = "2";
        kadaiVersion = versionInfo.get("kadai_sho_version");
      } else if ("kadai_version".equals(versionKey)) {
        kadaiType = "0";
        kadaiVersion = versionInfo.get("kadai_version");
      } else if ("kadai_high_version".equals(versionKey)) {
        kadaiType = "1";
        kadaiVersion = versionInfo.get("kadai_high_version");
      } else if ("kadai_chumoshi_version".equals(versionKey)) {
        kadaiType = "3";
        kadaiVersion = versionInfo.get("kadai_chumoshi_version");
      } else {
        kadaiType = "4";
        kadaiVersion = versionInfo.get("kadai_four_skills_version");
      }
      // Imports the CSV just written, tagged with the server's version for that set.
      AppDataHelper.importKadaiData(this, kadaiType,
              kadaiVersion);

      // バージョン情報を更新します。
      AppConfigStore store = new AppConfigStore(this);
      // All of versionInfo is saved after each successful download, so with several newer sets it
      // is saved once per download.
      store.saveVersionInfo(versionInfo);
      // 変更を反映
      store.commit();
      // アプリ内お知らせのbroadcastを送る
      broadcastAnnouncement(this);
      // 以上で、バージョンチェック処理を終了します。

      stopSelf();
    } catch (Exception exp) {
      // Any failure in the URL, the I/O or the import is only printed; nothing is saved or
      // broadcast for that set.
      exp.printStackTrace();
    }
  }

  /**
   * Writes into the shared resultData, so "case" becomes "annouce"; after this, the null check in
   * doInBackground's finally does not reset lastSyncDate.
   */
  public static void broadcastAnnouncement(CheckVersionService service) {
    service.resultData.put("case", "annouce");
    service.resultData.put("msg", service.versionInfo.get("annouce_message"));
    service.broadcastResult(service.resultData);
  }

  public class VersionCheckTask extends AsyncTask<String, Void, Void> {

    public Void doInBackground(String... params) {
      // From Android M on, nothing runs unless storage is mounted; in that case there is no fetch,
      // no broadcast and no lastSyncDate update.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || FileUtil.isStorageMounted()) {
        final UpdateInfoParser parser = new UpdateInfoParser();
        HttpURLConnection conn;
        String json = null;
        JSONObject jsonObj = null;
        try {
          URL versionUrl;
          // Mode "0" reads the camera path; every other mode reads the fourskills path.
          if("0".equals(AppDataHelper.getAppMode())){
            versionUrl = new URL(HttpClient.baseUrl() + "/akapen/camera/android/AppVersion.json");
          }else{
            versionUrl = new URL(HttpClient.baseUrl() + "/akapen/fourskills/camera/android/AppVersion.json");
          }
          conn = (HttpURLConnection) versionUrl.openConnection();
          conn.setReadTimeout(50 * 1000);
          conn.setConnectTimeout(30 * 1000);
          conn.setDefaultUseCaches(false);
          conn.setUseCaches(false); // キャッシュはしない
          conn.setRequestProperty("Cache-Control", "no-cache");
          conn.setRequestMethod("GET"); // HTTPメソッドの指定
          conn.connect(); // 接続の実行

          // A non-200 response leaves json null.
          if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
            InputStream in = conn.getInputStream();
            json = AppDataHelper.readStreamAsString(in);
            in.close();
          }
          conn.disconnect();
          // For sdkVersion from 7 to 13 the first character is dropped before parsing; for
          // example, sdkVersion 10 with body "Xab" parses "ab".
          if (json != null && AppConstants.sdkVersion >= 7
                  && AppConstants.sdkVersion < 14) {
            json = json.substring(1, json.length());
          }
          // A null or malformed body throws here; the exception is swallowed and jsonObj stays
          // null.
          jsonObj = new JSONObject(json);
        } catch (Exception exp) {
          // 取得できなかった場合はnullのまま解析する
        }
        // Receives null when the fetch or the parse failed.
        versionInfo = parser.parseUpdateInfo(jsonObj);

        resultData = new HashMap<String, String>();

        try {
          // ダウンロードするファイルがあるかどうかのチェック
          VersionComparator comparator = new VersionComparator();

          PackageManager pm = getPackageManager();
          // Remains empty if the package lookup fails.
          String appVersion = "";
          try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
          } catch (PackageManager.NameNotFoundException e) {
          }

          // The server version is passed first and the local one second; only a result of 1 is
          // acted on below.
          int appComparison = comparator.compareVersions(versionInfo.get("app_version"),
                  appVersion);

          // Comparisons for the mode that is not checked stay 0, so they never trigger a download.
          int kadaiComparison = 0;
          int kadaiHighComparison = 0;
          int kadaiShoComparison = 0;
          int kadaiChumoshiComparison = 0;
          int kadaiFourSkillsComparison = 0;
          if("0".equals(AppDataHelper.getAppMode())) {
          KadaiDatabase db = AppUtil.openDatabase(CheckVersionService.this, "0");

            String kadaiVersion = null;
            // When the database file is missing, the local version stays null and null is what
            // gets compared.
            if (db.fileExists()) {
              db.open();
              db.getDatabase();
              kadaiVersion = db.getVersion();
              db.close();
            }

            kadaiComparison = comparator.compareVersions(versionInfo.get("kadai_version"),
                    kadaiVersion);

            //高校の問題集のバージョンを確認する
            KadaiDatabase dbHigh = AppUtil.openDatabase(CheckVersionService.this, "1");

            String kadaiHighVersion = null;
            if (dbHigh.fileExists()) {
              dbHigh.open();
              dbHigh.getDatabase();
              kadaiHighVersion = dbHigh.getVersion();
              dbHigh.close();
            }

            kadaiHighComparison = comparator.compareVersions(versionInfo.get("kadai_high_version"),
                    kadaiHighVersion);

            //小学の問題集のバージョンを確認する
            String kadaiShozemiVersion;
            kadaiShozemiVersion = AppDataHelper.getKadaiVersion(CheckVersionService.this, AppConstants.KozaType.SHOZEMI);

            kadaiShoComparison = comparator.compareVersions(versionInfo.get("kadai_sho_version"),
                    kadaiShozemiVersion);

            //中学の問題集のバージョンを確認する
            String kadaiChumoshiVersion;
            kadaiChumoshiVersion = AppDataHelper.getKadaiVersion(CheckVersionService.this, AppConstants.KozaType.CHUMOSHI);

            kadaiChumoshiComparison = comparator.compareVersions(versionInfo.get("kadai_chumoshi_version"),
                    kadaiChumoshiVersion);
          }
          else{
            String kadaiFourSkillsVersion;
            kadaiFourSkillsVersion = AppDataHelper.getKadaiVersion(CheckVersionService.this, AppConstants.KozaType.FOUR_SKILLS);

            kadaiFourSkillsComparison = comparator.compareVersions(versionInfo.get("kadai_four_skills_version"),
                    kadaiFourSkillsVersion);
          }

          // メンテナンス情報がセットされていた場合（is_maintain = 1）
          if (versionInfo.get("is_maintain").equals(
                  "1")) {
            // Maintenance outranks the app and data checks; nothing is downloaded or saved.
            resultData.put("case", "maintain");
            resultData.put("msg", versionInfo.get("maitain_message"));
            broadcastResult(resultData);
            stopSelf();
          }

          else {

            // アプリバージョンがUPしている可能性があれば、お知らせとして表示
            if (appComparison == 1) {
              // A newer app version blocks data downloads in this run, even if newer data is also
              // available.
              resultData.put("case", "appversion");
              resultData.put("msg", versionInfo.get("app_version_message"));
              broadcastResult(resultData);
              stopSelf();
            }

            // 問題集バージョンがUPしている場合はダウンロードする
            else {
              // 問題集データが新しい場合
              if (kadaiComparison == 1
                      || kadaiHighComparison == 1
                      || kadaiShoComparison == 1
                      || kadaiChumoshiComparison == 1
                      || kadaiFourSkillsComparison == 1) {
                // kadai_versionの問題集が新しい場合
                if (kadaiComparison == 1) {
                  // Newer sets are downloaded in a fixed order: kadai, high, sho, chumoshi, four
                  // skills. lastSyncDate is set after each attempt, even if the download failed.
                  downloadVersionData("kadai_version");
                  AppDataHelper.lastSyncDate = new Date();
                }
                // 高校の問題集が新しい場合
                if (kadaiHighComparison == 1) {
                  downloadVersionData("kadai_high_version");
                  AppDataHelper.lastSyncDate = new Date();
                }
                // 小学の問題集が新しい場合
                if (kadaiShoComparison == 1) {
                  downloadVersionData("kadai_sho_version");
                  AppDataHelper.lastSyncDate = new Date();
                }
                // 中学の問題集が新しい場合
                if (kadaiChumoshiComparison == 1) {
                  downloadVersionData("kadai_chumoshi_version");
                  AppDataHelper.lastSyncDate = new Date();
                }
                // four_skillsの問題集が新しい場合
                if (kadaiFourSkillsComparison == 1) {
                  downloadVersionData("kadai_four_skills_version");
                  AppDataHelper.lastSyncDate = new Date();
                }
              } else {
                // アプリバージョン情報、問題集バージョン情報をここで保存
                AppConfigStore store = new AppConfigStore(CheckVersionService.this);
                // Even when nothing is newer, the fetched version info is saved.
                store.saveVersionInfo(versionInfo);
                // 変更を反映
                store.commit();

                AppDataHelper.lastSyncDate = new Date();
                broadcastAnnouncement(CheckVersionService.this);
                stopSelf();
              }
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Covers runs in which no case was set, such as an exception before any broadcast or
          // downloads that all failed.
          if (resultData.get("case") == null) {
            AppDataHelper.lastSyncDate = new Date();
          }
        }
      }
      return null;
    }
  }

  /**
   * Sends "case" and "msg" only to receivers in this package.
   */
  public final void broadcastResult(HashMap<String, String> result) {
    Intent responseIntent = new Intent("jp.ne.norvivel.chui");
    responseIntent.setPackage(getPackageName());
    responseIntent.putExtra("case", result.get("case"));
    responseIntent.putExtra("msg", result.get("msg"));
    sendBroadcast(responseIntent);
  }
}
