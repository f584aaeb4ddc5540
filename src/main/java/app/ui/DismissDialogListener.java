/*
 * Closes the dialog it is attached to; the FaqLoadTask passed to the constructor is accepted but
 * never stored.
 */
package app.ui;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
	public DismissDialogListener(FaqSummaryActivity.FaqLoadTask outer) {}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
