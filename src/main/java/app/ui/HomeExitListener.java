/*
 * Dismisses the dialog, then either broadcasts the chuzemi_device.KILL_APP_ACTION action with
 * outerAppDestination set to HOME_APP or just finishes the activity. The broadcast is sent only
 * when the app mode is not "0" and isGooglePlayAvailable returns true; a null mode counts as not
 * "0".
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.HomeActivity;
import app.rate.AppEnumUtils;

public class HomeExitListener implements DialogInterface.OnClickListener {

    public final HomeActivity.VersionCheckTask task;

    public HomeExitListener(HomeActivity.VersionCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String appMode = AppDataHelper.getAppMode();
        if (!"0".equals(appMode) && AppEnumUtils.isGooglePlayAvailable()) {
            Intent intent = new Intent("chuzemi_device.KILL_APP_ACTION");
            intent.putExtra("outerAppDestination", "HOME_APP");
            task.activity.sendBroadcast(intent);
        } else {
            task.activity.finish();
        }
    }
}
