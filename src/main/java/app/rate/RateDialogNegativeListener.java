/*
 * Handles the rate dialog's negative button: it clears the rate-shown flag with
 * AppUtil.setRateShown(context, false), then passes the clicked button's which value to the
 * callback when one is given.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;

import app.util.AppUtil;

public final class RateDialogNegativeListener implements DialogInterface.OnClickListener {

    public final Context context;

    public final RateCallback callback;

    public RateDialogNegativeListener(Context context, RateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtil.setRateShown(context, false);
        if (this.callback != null) {
            this.callback.onChoice(which);
        }
    }
}
