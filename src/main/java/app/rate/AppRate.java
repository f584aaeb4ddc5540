package app.rate;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Date;

/**
 * Settings of the rate dialog shared by the whole app: the dialog texts and the thresholds that
 * decide when it is shown (days since install, launch count, days since "later").
 */
public final class AppRate {

    public static AppRate instance;

    public final Context context;
    public final RateDialogConfig config = new RateDialogConfig();
    /** days after the install date */
    public int installDays = 10;
    /** launch count */
    public int launchTimes = 10;
    /** days after "later" was pressed */
    public int remindInterval = 1;

    private AppRate(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppRate with(Context context) {
        if (instance == null) {
            instance = new AppRate(context);
        }
        return instance;
    }

    /** True when at least the given number of days has passed since targetDate (ms). */
    public static boolean isOverDate(long targetDate, int threshold) {
        return new Date().getTime() - targetDate >= threshold * 24L * 60 * 60 * 1000;
    }

    /**
     * Shows the rate dialog with the preset texts: the positive button opens the store listing, the
     * negative one only closes it.
     */
    public static void showRatingDialog(Context context) {
        RateDialogConfig config = new RateDialogConfig();
        new AlertDialog.Builder(context)
                .setTitle(config.titleResId)
                .setMessage(config.messageResId)
                .setPositiveButton(config.okResId, new RateDialogPositiveListener(config, context, null))
                .setNegativeButton(config.noResId, new RateDialogNegativeListener(context, null))
                .show();
    }
}
