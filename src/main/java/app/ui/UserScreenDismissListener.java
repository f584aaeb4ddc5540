/*
 * Dialog button handler for the user screen that only dismisses the dialog; the constructor's
 * activity argument is neither stored nor used.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A06UserScreenActivity;

public class UserScreenDismissListener implements DialogInterface.OnClickListener {
    public UserScreenDismissListener(A06UserScreenActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
