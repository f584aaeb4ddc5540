/*
 * Dialog button handler for the user settings screen: it closes the dialog, then posts event A0613
 * by its enum ordinal through ErrorLogger, ignoring which button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import jp.ne.norvivel.chui.akapen.camera.A08UserSettingsActivity;

public class ConfirmDismissListener implements DialogInterface.OnClickListener {
    public final A08UserSettingsActivity activity;

    public ConfirmDismissListener(A08UserSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A0613.ordinal(), 0, 0);
    }
}
