/*
 * Runnable that does nothing; it ignores its processor argument and run is empty.
 */
package app.camera.callback;

import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;

/**
 *処理不要
 *
 */
public class IdleTask implements Runnable {

    public IdleTask(AndroidProcessImageSH01D processor) {}

    @Override
    public void run() {
    }
}
