/*
 * onShow copies the time captured when the listener was created into the owner's lastShownTime,
 * rather than the moment the dialog actually appears.
 */
package app.kadai.scan;

import android.content.DialogInterface;

public class ShowTimeListener implements DialogInterface.OnShowListener {
    public final long showTime;
    public final DialogPeriods owner;

    public ShowTimeListener(DialogPeriods owner, long showTime) {
        this.owner = owner;
        this.showTime = showTime;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        owner.lastShownTime = showTime;
    }
}
