package app.camera.callback;

import android.view.MotionEvent;
import android.view.View;

/**
 * タッチリスナ
 *
 */
public class PreviewTouchListener implements View.OnTouchListener {

    /**
     * Returns false so the touch is not consumed and other handlers still receive it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

}
