/*
 * Builds an alert dialog whose message is looked up from an error code through ErrorHandler. Code
 * ERR0002 gets two buttons: one only closes the dialog, and the other closes it and, when a stored
 * session key exists, starts AuthenticationService with that key. Every other code gets a single
 * button that closes the dialog.
 */
package app.camera.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.AuthenticationService;

import app.error.ErrorHandler;
import app.kadai.scan.AppDataHelper;

//エラー表示
public class ErrorDialog extends AlertDialog {
	/**
	 * Keeps the looked-up text so callers can read, after construction, the message being shown.
	 */
	public String mErrorMessage = null;

    /**
     * errorCode must not be null, because it is compared with equals after the message lookup.
     */
    public ErrorDialog(final Activity activity, final String errorCode) {
			super(activity);

			setTitle(null);
			mErrorMessage = ErrorHandler.getErrorMessage(errorCode);
			setMessage(mErrorMessage);

			//セッション切れ
			if (errorCode.equals("ERR0002")) {
				setButton(AlertDialog.BUTTON_NEGATIVE, activity
						.getString(R.string.dialog_resend_message_right_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
								dismiss();
							}
						});
				setButton(AlertDialog.BUTTON_POSITIVE, activity
						.getString(R.string.dialog_resend_message_left_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
								dismiss();

								//再認証処理
								String session = AppDataHelper
										.getUserString("session_Key");
								// With no stored session key, this button only closes the dialog
								// and no service is started.
								if (session != null) {
									Intent intent = new Intent(activity,
											AuthenticationService.class);
									intent.putExtra("session", AppDataHelper.getUserString("session_Key"));
									activity.startService(intent);
								}
							}
						});
			}else{
				setButton(AlertDialog.BUTTON_NEGATIVE, activity
						.getString(R.string.dialog_question_left_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
								dismiss();
							}
						});
			}
	}
}
