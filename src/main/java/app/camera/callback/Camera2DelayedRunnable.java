/*
 * Runnable that asks the outer processor of the given image-process task to show the rating
 * dialog, but only when Google Play is available.
 */
package app.camera.callback;

import app.rate.AppEnumUtils;

import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;

public class Camera2DelayedRunnable implements Runnable {

    public final AndroidProcessImage2.ImageProcessTask delegate;

    public Camera2DelayedRunnable(AndroidProcessImage2.ImageProcessTask delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        if (AppEnumUtils.isGooglePlayAvailable()) {
            delegate.outer.showRatingDialog();
        }
    }
}
