package app.kadai.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.kadai.scan.AppConstants.KozaType;

public class DialogPeriods {
    public Period chuPeriod, kozoPeriod, shoPeriod, chumoshiPeriod, fourSkillsPeriod;
    public long lastShownTime = 0;
    public static DialogPeriods instance;

    static {
        instance = new DialogPeriods();
    }

    public interface DialogConditions {
        boolean skipsShowInterval();

        boolean isEnabled();
    }

    public static class Period {
        public AppConstants.KozaType type = null;
        public long startTime = Long.MAX_VALUE;
        public long endTime = Long.MIN_VALUE;
        public String message;
    }

    /**
     * Returns null when the activity reports disabled, when a dialog was shown within the last 30
     * minutes on a screen that does not skip that interval, or when the user's course has no
     * active period with a non-blank message.
     */
    public AlertDialog createDialog(Activity activity, String buttonText, DialogInterface.OnClickListener listener) {
        long currentTime = System.currentTimeMillis();

        // The activity must implement DialogConditions; any other activity makes this cast throw
        // ClassCastException.
        DialogConditions cond = (DialogConditions) activity;
        if (!cond.isEnabled())
            return null;
        // 30 * 60 * 1000 = 1,800,000 ms. Screens that skip the interval skip this check, and
        // lastShownTime starts at 0, so the first call is not blocked by it.
        if (!cond.skipsShowInterval() && currentTime - lastShownTime <= 30 * 60 * 1000) {
            //前回表示時間から30分以内
            return null;
        }

        AlertDialog dialog = null;
        // ユーザー未選択（ログイン前など）はコースがないので表示しない
        if (AppDataHelper.getUserString("app_Cd") == null) {
            return null;
        }
        KozaType koza = KozaType.fromCode(Integer.parseInt(AppDataHelper.getUserString("app_Cd")));
        Period period = null;
        if (KozaType.CHUZEMI.equals(koza)) {
            period = chuPeriod;
        } else if (KozaType.KOZEMI.equals(koza)) {
            period = kozoPeriod;
        } else if (KozaType.SHOZEMI.equals(koza)) {
            period = shoPeriod;
        } else if (KozaType.CHUMOSHI.equals(koza)) {
            period = chumoshiPeriod;
        } else if (KozaType.FOUR_SKILLS.equals(koza)) {
            period = fourSkillsPeriod;
        }

        // Both window ends are inclusive. A whitespace-only message shows nothing.
        if (period != null && period.message != null && !TextUtils.isEmpty(period.message.trim())
                && (period.startTime <= currentTime && currentTime <= period.endTime)) {
                final String message = period.message;
                dialog =
                        new AlertDialog.Builder(activity)
                                .setTitle(null)
                                .setMessage(message)
                                .setPositiveButton(buttonText, listener)
                                .setCancelable(false)
                                .create();
                // lastShownTime changes only when the dialog is shown, so a dialog that is created
                // but never shown does not restart the 30-minute wait.
                dialog.setOnShowListener(new ShowTimeListener(this, currentTime));
        }

        return dialog;
    }

    /**
     * A later call for the same course replaces the earlier period. A code outside 0–4 changes
     * nothing, and non-numeric text throws NumberFormatException.
     */
    public void setPeriod(String koza, String startTime, String endTime, String message) {
        Period period = new Period();
        period.type = KozaType.fromCode(Integer.parseInt(koza));
        period.startTime = DateUtils.parseDate(startTime).getTime();
        period.endTime = DateUtils.parseDate(endTime).getTime();
        period.message = message;
        if (KozaType.CHUZEMI.equals(period.type)) {
            chuPeriod = period;
        } else if (KozaType.KOZEMI.equals(period.type)) {
            kozoPeriod = period;
        } else if (KozaType.SHOZEMI.equals(period.type)) {
            shoPeriod = period;
        } else if (KozaType.CHUMOSHI.equals(period.type)) {
            chumoshiPeriod = period;
        } else if (KozaType.FOUR_SKILLS.equals(period.type)) {
            fourSkillsPeriod = period;
        }
    }
}
