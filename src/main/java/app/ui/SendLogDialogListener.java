package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.errorlog.ErrorLogger;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;

/**
 * Returns from the preview screen to the camera screen, passing on the dialog type.
 */
public class SendLogDialogListener implements DialogInterface.OnClickListener {
    public final A03PreviewScreenActivity activity;
    /**
     * Dialog type passed on to the camera screen.
     */
    public final int dialogType;

    public SendLogDialogListener(A03PreviewScreenActivity activity, int dialogType) {
        this.activity = activity;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Dialog type 2 logs event 2; any other type logs event 31.
        ErrorLogger.EventCode eventCode;
        if (dialogType == 2) {
            eventCode = ErrorLogger.EventCode.A0231A;
        } else {
            eventCode = ErrorLogger.EventCode.A0222;
        }
        ErrorLogger.postEvent(activity, eventCode.ordinal(), 0, 0);
        dialogInterface.dismiss();

        // The counter is incremented before the check, so a count of 2 before this click sends
        // true.
        AppConstants.retryCount++;

        // the send log dialog is offered from the third retry on
        Intent intent = new Intent(activity, A02CameraActivity.class);
        intent.putExtra("chu_device_camera_show_send_log_dialog", AppConstants.retryCount >= 3);
        intent.putExtra("chu_device_camera_dialog_type", dialogType);
        // Only app code 4 adds the permission_back flag.
        if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
            intent.putExtra("permission_back", true);
        }
        activity.startActivity(intent);
        // Finishing the preview screen keeps it from staying under the new camera screen.
        activity.finish();
    }
}
