/*
 * Runs the launch screen. On the first resume after hasAllPermissions() returns true, it copies
 * the bundled FAQ database if it is absent. It then either loads settings straight away, when a
 * check ran within SYNC_INTERVAL, or runs VersionCheckTask. VersionCheckTask registers a receiver
 * for the service's broadcast, starts CheckVersionService and launches DownloadTask, which holds a
 * progress dialog while it waits off the main thread. When the wait ends, onChecked unregisters
 * the receiver and shows the maintenance or new-version dialog, or loads settings. routeStartup
 * picks the login screen, the user list or the user's start screen, then finishes this activity.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.errorlog.ErrorLogger;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.submit.AppConfigStore;
import app.submit.BackgroundTaskRunner;
import app.ui.BaseGuardActivity;
import app.ui.HomeExitListener;
import app.ui.HomeMarketListener;
import app.ui.UpdateDismissListener;
import app.ui.UpdateProgressListener;
import jp.co.norvivel.fourskills.camera.R;

/**
 * 起動画面。パーミッションを確認し、CheckVersionService でバージョン確認（メンテナンス・新アプリ・
 * 課題データのダウンロードと取込み）を行ってから、ログイン画面・ユーザ一覧・開始画面へ振り分ける。
 * extra "EXIT" が true のときはそのまま終了する。
 */
public class HomeActivity extends BaseGuardActivity {

    /** 前回のバージョン確認からこの時間内なら確認を省く（SessionActivity と同じ10分）。 */
    public static final long SYNC_INTERVAL = 600000L;
    /** バージョン確認サービスの結果を待つ上限。 */
    public static final long CHECK_TIMEOUT = 180000L;

    /**
     * Created anew on each real start in onResume and handed to UpdateProgressListener on the skip
     * path, so listeners can reach the activity through it.
     */
    public VersionCheckTask versionCheckTask;
    public DownloadTask downloadTask;
    /**
     * Nothing here sets this back to false, so the check or settings load runs at most once per
     * activity instance, however often onResume is called.
     */
    public boolean started = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An EXIT launch finishes before the version lookup and the event post, so it leaves no
        // trace.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        // クラッシュログのアプリバージョン欄
        try {
            // If the package lookup fails, deviceTag keeps whatever value it already held.
            AppConstants.deviceTag = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Posted once per creation that is not an EXIT launch, whether or not the permissions are
        // in place yet.
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A00.ordinal(), 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // パーミッションが揃うまで待つ（許可後に再び onResume が呼ばれる）
        if (isFinishing() || started || !hasAllPermissions()) {
            return;
        }
        started = true;
        // 同梱の FAQ データを FaqDatabase が開く場所へ置く
        if (!new File(FileUtil.getFilePath(this, "FAQ_Master.sqlite")).exists()) {
            new FileUtil().copyAsset("FAQ_Master.sqlite", this, FileUtil.getStoragePath(this));
        }
        versionCheckTask = new VersionCheckTask(this);
        Date lastSyncDate = AppDataHelper.lastSyncDate;
        // Example: a sync 5 minutes ago gives 300000 < 600000, so the service is skipped. A null
        // date, meaning no sync in this process, or one 11 minutes old runs the full check.
        if (lastSyncDate != null && new Date().getTime() - lastSyncDate.getTime() < SYNC_INTERVAL) {
            // 確認済み：設定を読み込んで初期画面へ
            new BackgroundTaskRunner(new AppConfigStore(this), new UpdateProgressListener(versionCheckTask)).execute();
        } else {
            versionCheckTask.execute();
        }
    }

    /**
     * 初期画面へ遷移する。user が null のときは、アプリモード "0" なら hash_data（会員コードのハッシュ）の
     * ユーザ、いなければ登録済みユーザの一覧（ユーザがいない場合とモード "1" ではログイン画面）。
     */
    public void routeStartup(UserRecord user) {
        String appMode = AppDataHelper.getAppMode();
        boolean hasUsers = false;
        UserDao userDao = new UserDao(this);
        try {
            userDao.open();
            // The hash lookup runs only when no user was passed and the mode is "0". In mode "1",
            // hasUsers stays false and routing falls to the login screen.
            if (user == null && "0".equals(appMode)) {
                String hashData = getIntent().getStringExtra("hash_data");
                if (hashData != null) {
                    user = userDao.findUserByMemberCodeHash(hashData);
                }
                // True only when the hash matched no one and at least one user is stored, which
                // sends the user to the user list.
                hasUsers = user == null && !userDao.getAllUsers().isEmpty();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, so the DAO is closed before the
            // next screen starts.
            userDao.close();
        }

        Class<?> next;
        if (user != null) {
            // The user is stored before the start screen is resolved from it.
            AppDataHelper.saveUserInfo(user, this);
            next = AppDataHelper.resolveStartActivity(this, user);
        } else if (hasUsers) {
            next = A06UserScreenActivity.class;
        } else {
            next = A01LoginActivity.class;
        }
        startActivity(new Intent(this, next));
        // Finishing removes the launch screen, so Back from the next screen does not land here.
        finish();
    }

    /**
     * CheckVersionService を起動し、その結果（放送の case と msg）で分岐する。
     * maintain：メッセージと終了、appversion：メッセージとストアへ、それ以外：設定を読み込んで初期画面へ。
     */
    public static class VersionCheckTask {

        public final HomeActivity activity;
        public String caseValue;
        public String message;
        /**
         * Count 1: the first accepted broadcast releases it, and DownloadTask's wait polls it.
         */
        public final CountDownLatch received = new CountDownLatch(1);

        public final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Broadcasts with no "case" extra are ignored, and so are any that arrive after
                // the latch is released, so the first result wins.
                if (extras == null || extras.getString("case") == null || received.getCount() == 0) {
                    return;
                }
                caseValue = extras.getString("case");
                message = extras.getString("msg");
                received.countDown();
            }
        };

        public VersionCheckTask(HomeActivity activity) {
            this.activity = activity;
        }

        public void execute() {
            IntentFilter filter = new IntentFilter("jp.ne.norvivel.chui");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED limits the receiver
                // to broadcasts sent from within the app.
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            activity.startService(new Intent(activity, CheckVersionService.class));
            // Stored on the activity so the task and its dialog stay reachable from it.
            activity.downloadTask = new DownloadTask(this);
            // 待つだけのタスク：直列の実行キューを塞ぐとサービス側の AsyncTask が動かない
            activity.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void onChecked(DownloadTask task) {
            // This is the only unregister, and it runs once per DownloadTask, which balances the
            // single register in execute.
            activity.unregisterReceiver(receiver);
            // If the activity is already going away, only the dialog is closed and no further
            // screen or dialog is opened.
            if (activity.isFinishing()) {
                task.progressDialog.dismiss();
                return;
            }
            // A timeout or interruption leaves caseValue null, so it takes the final branch like a
            // normal result. Only that branch hands the still-open dialog to the settings load.
            if ("maintain".equals(caseValue)) {
                task.progressDialog.dismiss();
                DialogUtil.showAlert(activity, null, message, activity.getString(R.string.ok), new HomeExitListener(this));
            } else if ("appversion".equals(caseValue)) {
                task.progressDialog.dismiss();
                DialogUtil.showAlert(activity, null, message, activity.getString(R.string.ok), new HomeMarketListener(this));
            } else {
                // 新しい課題データはサービスが取込み済み
                new BackgroundTaskRunner(new AppConfigStore(activity), new UpdateDismissListener(task)).execute();
            }
        }
    }

    /**
     * バージョン確認サービスの処理（課題CSVのダウンロードと取込みを含む）が終わるまで、
     * 進捗ダイアログを出して待つ。サービスは結果を放送するか、AppDataHelper.lastSyncDate を更新して終わる。
     */
    public static class DownloadTask extends AsyncTask<Void, Void, Void> {

        public final HomeActivity activity;
        public final VersionCheckTask checkTask;
        public ProgressDialog progressDialog;
        /**
         * A snapshot of the reference, taken on the main thread before the wait starts.
         */
        public Date syncDateAtStart;

        public DownloadTask(VersionCheckTask checkTask) {
            this.checkTask = checkTask;
            this.activity = checkTask.activity;
        }

        @Override
        protected void onPreExecute() {
            syncDateAtStart = AppDataHelper.lastSyncDate;
            progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.d06_a08_02_please_wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The absolute deadline: at most 180 seconds of waiting.
            long limit = System.currentTimeMillis() + CHECK_TIMEOUT;
            try {
                // await returns true once the receiver counts down, which ends the loop. Otherwise
                // the loop checks every 200 ms whether lastSyncDate now refers to a different
                // object, or whether the deadline has passed. With neither a broadcast nor a new
                // sync, that is about 900 polls before the loop breaks.
                while (!checkTask.received.await(200, TimeUnit.MILLISECONDS)) {
                    if (AppDataHelper.lastSyncDate != syncDateAtStart || System.currentTimeMillis() > limit) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait in the same way as a timeout; onPostExecute still
                // runs.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so onChecked may touch the receiver, the dialogs and the
            // activity.
            checkTask.onChecked(this);
        }
    }
}
