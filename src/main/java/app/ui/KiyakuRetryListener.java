/*
 * Retry button handler on the terms screen: a click starts a new terms download task on the
 * activity, then closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A013KiyakuActivity;

public class KiyakuRetryListener implements DialogInterface.OnClickListener {
    public final A013KiyakuActivity activity;

    public KiyakuRetryListener(A013KiyakuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.new TermsDownloadTask().execute(new String[0]);
        dialog.dismiss();
    }
}
