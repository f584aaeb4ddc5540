/*
 * Runnable for the older processing path that shows the rating dialog through the process task's
 * outer processor when the Google Play availability check passes.
 */
package app.camera.callback;

import app.rate.AppEnumUtils;

import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;

public class DelayedRunnable implements Runnable {

    public final AndroidProcessImage.ProcessTask delegate;

    public DelayedRunnable(AndroidProcessImage.ProcessTask delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {

        if (AppEnumUtils.isGooglePlayAvailable()) {
            delegate.outer.showRatingDialog();
        }
    }
}
