/*
 * Holds mutable settings for a rate dialog: a stage starting at 1, string resource ids for the
 * title, the message and three buttons, and a callback reference.
 */
package app.rate;

import java.lang.ref.Reference;

import jp.co.norvivel.fourskills.camera.R;

public final class RateDialogConfig {
    public int stage = 1;
    public int titleResId = R.string.rate_dialog_title;
    public int messageResId = R.string.rate_dialog_message;
    public int okResId = R.string.rate_dialog_ok;
    public int cancelResId = R.string.rate_dialog_cancel;
    public int noResId = R.string.rate_dialog_no;

    public Reference<RateCallback> ratingCallback;
}
