package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.ne.norvivel.chui.akapen.camera.HomeActivity;
import app.fft.FftMath;

public class HomeMarketListener implements DialogInterface.OnClickListener {

    public final HomeActivity.VersionCheckTask task;

    public HomeMarketListener(HomeActivity.VersionCheckTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // google play へ
        StringBuilder builder = FftMath.newBuilder("market://details?id=");
        String packageName = task.activity.getPackageName();
        Uri uri = Uri.parse(builder.append(packageName).toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The activity is started before dismiss and finish; if no app handles market links,
        // startActivity throws ActivityNotFoundException and neither later step runs.
        task.activity.startActivity(intent);
        dialog.dismiss();
        task.activity.finish();
    }
}
