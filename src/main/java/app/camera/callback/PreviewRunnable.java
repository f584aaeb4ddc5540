/*
 * Runnable whose run method performs no action when posted or executed.
 */
package app.camera.callback;

import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;

public class PreviewRunnable implements Runnable {

    public PreviewRunnable(AndroidProcessImage baseProcessImage) {
    }

    @Override
    public void run() {
    }
}
