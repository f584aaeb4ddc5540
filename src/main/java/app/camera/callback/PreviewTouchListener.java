/*
 * Touch listener returning false for every event, so no touch is consumed.
 */
package app.camera.callback;

import android.view.MotionEvent;
import android.view.View;

/**
 * タッチのバインド
 *
 */
public class PreviewTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return false;
    }

}
