/*
 * Dialog button listener whose click only dismisses the dialog that raised it, whichever button
 * was pressed.
 */
package app.camera.callback;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;

/**
 * ダイアログを閉じる
 */
public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(AndroidProcessImage.ProcessTask baseProcessTask) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
