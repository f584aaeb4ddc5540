/*
 * Click handler that swaps the host screen for the camera screen. It disables the holder's button,
 * sets the static CameraFinder.appName, starts A02CameraActivity with the DIALOG_HELP_SHOW and
 * permission_back extras, and then finishes the host activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

public class CameraButtonListener implements View.OnClickListener {
    public final PageViewHolder holder;

    public CameraButtonListener(PageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        this.holder.button.setEnabled(false);
        CameraFinder.appName = "Akapen";
        Intent intent = new Intent(this.holder.host, A02CameraActivity.class);
        intent.putExtra("DIALOG_HELP_SHOW", 1);
        intent.putExtra("permission_back", true);
        this.holder.host.startActivity(intent);
        this.holder.host.finish();
    }
}
