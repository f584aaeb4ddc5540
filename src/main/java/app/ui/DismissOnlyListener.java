/*
 * Only closes its dialog; the settings activity given to the constructor is not kept and nothing
 * is logged.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A08UserSettingsActivity;

public class DismissOnlyListener implements DialogInterface.OnClickListener {

    public DismissOnlyListener(A08UserSettingsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
