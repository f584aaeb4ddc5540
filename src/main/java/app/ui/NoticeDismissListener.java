/*
 * Dialog button handler whose only action is dismissing the dialog; the constructor ignores its
 * ErrorInfoTask argument.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A07ErrorNoticeActivity;

public class NoticeDismissListener implements DialogInterface.OnClickListener {

    public NoticeDismissListener(A07ErrorNoticeActivity.ErrorInfoTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
