/*
 * A Runnable that shows an alert with the stored message and an OK button whose click handler does
 * nothing, on the activity of the given MessageHost.
 */
package app.submit;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.norvivel.fourskills.camera.R;

import app.kadai.scan.DialogUtil;

public class MessageDialogTask implements Runnable {
        public final MessageHost host;
        public final String message;

        /**
         * メッセージダイアログを開く
         */
        @Override
        public void run() {
            // The host's activity is read when run executes, not when the task is built. It
            // supplies both the dialog's window and the OK label from resources, so it must not be
            // null at that point.
            Activity activity = this.host.activity;
            DialogUtil.showAlert(
                activity, null, this.message, activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                });
        }

        public MessageDialogTask(MessageHost host, String message) {
            this.host = host;
            this.message = message;
        }
    }
