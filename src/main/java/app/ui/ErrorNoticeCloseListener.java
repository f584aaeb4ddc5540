package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A07ErrorNoticeActivity;

public class ErrorNoticeCloseListener implements DialogInterface.OnClickListener {

    public final A07ErrorNoticeActivity.ErrorInfoTask adapter;

    public ErrorNoticeCloseListener(A07ErrorNoticeActivity.ErrorInfoTask adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.adapter.activity.finishWithResult(Activity.RESULT_OK);
    }
}
