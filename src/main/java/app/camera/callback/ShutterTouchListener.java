/*
 * Starts a still capture on a press-down of the shutter view, only when the processor is ready,
 * not yet processed and in state 0.
 */
package app.camera.callback;

import android.view.MotionEvent;
import android.view.View;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;

/**
 * シャッター押下タスク
 */
public class ShutterTouchListener implements View.OnTouchListener {

    public final AndroidProcessImage2 processor;

    public ShutterTouchListener(AndroidProcessImage2 processor) {
        this.processor = processor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (processor.ready && !processor.processed) {
                if (processor.state == 0) {
                    // Setting state to 1 before startCapture makes further presses do nothing
                    // until state returns to 0; the activity's notice is dismissed first.
                    processor.state = 1;
                    ((A02CameraActivity) processor.context).noticeHelper.dismiss();
                    processor.startCapture();
                }
            }
        }
        return false;
    }
}
