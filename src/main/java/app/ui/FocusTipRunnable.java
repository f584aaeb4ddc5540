/*
 * Shows a long, centred toast suggesting tap-to-focus on the camera screen, but only if the
 * activity's autoShotScheduled flag is still set when the runnable runs.
 */
package app.ui;

import android.view.Gravity;
import android.widget.Toast;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;

public class FocusTipRunnable implements Runnable {
    public final A02CameraActivity activity;

    public FocusTipRunnable(A02CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.autoShotScheduled) {
            // A toast still stored on the activity is cancelled first, so messages do not pile up;
            // the new one then replaces it in the shared field.
            if (activity.toast != null) {
                activity.toast.cancel();
            }
            activity.toast = Toast.makeText(
                    activity,
                    activity.getString(R.string.a02_suggest_tap_focus),
                    Toast.LENGTH_LONG
            );
            activity.toast.setGravity(Gravity.CENTER, 0, 0);
            activity.toast.show();
        }
    }
}
