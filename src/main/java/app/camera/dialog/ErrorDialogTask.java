/*
 * Shows an alert on the UI thread carrying the message of the ErrorNotifier that queued it, with a
 * single OK button whose action depends on kind. While the alert is up, the shared static
 * AppConstants.scanEnabled is true, and every OK handler sets it back to false. Kind 1 dismisses
 * the alert, and kind 3 only clears the flag. Any other kind may broadcast a kill action and then
 * sends the activity home through AppDataHelper.returnToHomeExit.
 */
package app.camera.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.rate.AppEnumUtils;

import java.util.Objects;

import jp.co.norvivel.fourskills.camera.R;

public class ErrorDialogTask implements Runnable {
    /**
     * Selects the OK action: 1 and 3 have their own handlers, and every other value takes the
     * exit-to-home handler.
     */
    public final int kind;
    public final ErrorNotifier info;

    public ErrorDialogTask(ErrorNotifier info, int kind) {
        this.info = info;
        this.kind = kind;
    }

    @Override
    public void run() {
        Activity activity;
        String message;
        String okButton;
        DialogInterface.OnClickListener listener;
        if (kind == 1) {
            AppConstants.scanEnabled = true;
            activity = info.activity;
            message = info.message;
            okButton = info.activity.getString(R.string.ok);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppConstants.scanEnabled = false;
                    dialogInterface.dismiss();
                }
            };
        } else {
            AppConstants.scanEnabled = true;
            if (kind == 3) {
                activity = info.activity;
                message = info.message;
                okButton = info.activity.getString(R.string.ok);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppConstants.scanEnabled = false;
                        Objects.requireNonNull(info);
                    }
                };
            } else {
                activity = info.activity;
                message = info.message;
                okButton = info.activity.getString(R.string.ok);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppConstants.scanEnabled = false;

                        // The kill broadcast goes out only when the app mode is anything but "0"
                        // and isGooglePlayAvailable is true, while the return home happens in
                        // every case.
                        if (!"0".equals(AppDataHelper.getAppMode()) && AppEnumUtils.isGooglePlayAvailable()) {
                            Intent intent = new Intent("chuzemi_device.KILL_APP_ACTION");
                            intent.putExtra("outerAppDestination", "HOME_APP");
                            info.activity.sendBroadcast(intent);
                        }

                        AppDataHelper.returnToHomeExit(info.activity);
                    }
                };
            }
        }

        // All three branches fill the same four locals, and the title is passed as null.
        DialogUtil.showAlert(activity, null, message, okButton, listener);
    }
}
