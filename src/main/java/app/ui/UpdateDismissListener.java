/*
 * Reacts to AppConfigStore events. On success it dismisses the download task's progress dialog and
 * routes the activity to its startup screen with a null argument; onStart does nothing.
 */
package app.ui;

import app.submit.AppConfigStore;
import jp.ne.norvivel.chui.akapen.camera.HomeActivity;

public class UpdateDismissListener implements AppConfigStore.ExternalListener {

    public final HomeActivity.DownloadTask task;

    public UpdateDismissListener(HomeActivity.DownloadTask task) {
        this.task = task;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess() {
        // ダウンロード進捗ダイアログ消去
        task.progressDialog.dismiss();
        // 初期画面へ
        task.activity.routeStartup(null);
    }
}
