package app.rate;

import android.content.Context;
import android.content.DialogInterface;

import java.util.Date;

/**
 * "Later" button of the rate dialog: stores now as the start of the remind interval, then passes
 * the pressed button to the callback if one was given.
 */
public final class RateDialogLaterListener implements DialogInterface.OnClickListener {

    public final Context context;

    public final RateCallback callback;

    public RateDialogLaterListener(Context context, RateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_remind_interval", new Date().getTime()).apply();
        if (this.callback != null) {
            this.callback.onChoice(which);
        }
    }
}
