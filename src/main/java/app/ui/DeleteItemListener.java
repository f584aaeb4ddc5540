/*
 * Confirm handler for deleting a user on the settings screen: it starts the activity's
 * DeleteUserTask for the stored id, closes the dialog, then posts event A0612.
 */
package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import jp.ne.norvivel.chui.akapen.camera.A08UserSettingsActivity;

public class DeleteItemListener implements DialogInterface.OnClickListener {

    public final A08UserSettingsActivity activity;

    public final long itemId;

    public DeleteItemListener(A08UserSettingsActivity activity, long itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // DeleteUserTask is an inner class, so it is created through and bound to this activity
        // instance.
        activity.new DeleteUserTask().execute(itemId);

        dialogInterface.dismiss();
        ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A0612.ordinal(), 0, 0);
    }
}
