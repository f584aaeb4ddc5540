/*
 * Dialog button handler that just dismisses the dialog; the ErrorInfoTask given to the constructor
 * is not kept.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A07ErrorNoticeActivity;

public class NoticeOkListener implements DialogInterface.OnClickListener {

    public NoticeOkListener(A07ErrorNoticeActivity.ErrorInfoTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
