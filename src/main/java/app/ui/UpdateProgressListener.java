/*
 * Shows an update progress dialog when the AppConfigStore work starts. On success it dismisses
 * that dialog, records the current time as lastSyncDate and routes the activity to startup.
 * onStart must run before onSuccess, because progressDialog stays null until onStart sets it.
 */
package app.ui;

import android.app.ProgressDialog;

import java.util.Date;

import app.submit.AppConfigStore;
import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.HomeActivity;

public class UpdateProgressListener implements AppConfigStore.ExternalListener {

    public final HomeActivity.VersionCheckTask task;
    public ProgressDialog progressDialog;

    public UpdateProgressListener(HomeActivity.VersionCheckTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        progressDialog.dismiss();
        AppDataHelper.lastSyncDate = new Date();
        // 初期画面へ
        task.activity.routeStartup(null);
    }

    @Override
    public void onStart() {
        progressDialog = ProgressDialog.show(task.activity, "", "更新中...");
        progressDialog.show();
    }
}
