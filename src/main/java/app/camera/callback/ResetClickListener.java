package app.camera.callback;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * 撮影時エラー再撮影ダイアログのリスナ
 *
 */
public class ResetClickListener implements DialogInterface.OnClickListener {

	/** ImageProcessTaskクラス*/
	public final AndroidProcessImageSH01D.ImageProcessTask task;

	/**
	 * コンストラクタ
	 */
	public ResetClickListener(AndroidProcessImageSH01D.ImageProcessTask task) {
		this.task = task;
	}

	/**
	 * Dismisses the retake dialog, then posts a UI update through the task's processor.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The function dismiss() will do the same as calling cancel() if the dialog is cancelable.
		dialog.dismiss();
		((A02CameraActivity) task.context).sh01dCamera.postUiUpdate();

	}

}
