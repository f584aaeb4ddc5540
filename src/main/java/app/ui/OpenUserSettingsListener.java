/*
 * Click handler on the camera screen that starts UserSettingActivity with a plain intent and no
 * extras; the camera activity is not finished and stays beneath it.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.business.UserSettingActivity;

/**
 * Opens the user settings screen from the camera screen.
 */
public class OpenUserSettingsListener implements View.OnClickListener {
    public final A02CameraActivity activity;

    public OpenUserSettingsListener(A02CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, UserSettingActivity.class);
        activity.startActivity(intent);
    }
}
