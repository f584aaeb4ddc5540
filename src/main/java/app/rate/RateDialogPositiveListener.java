/*
 * Handles the rate dialog's positive button. It opens this app's Play Store details page, then
 * clears the rate-shown flag and reports the clicked button to the optional callback, in the same
 * order as the negative listener.
 */
package app.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import app.util.AppUtil;

public final class RateDialogPositiveListener implements DialogInterface.OnClickListener {

    public final RateDialogConfig config;

    public final Context context;

    public final RateCallback callback;

    public RateDialogPositiveListener(RateDialogConfig config, Context context, RateCallback callback) {
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String packageName = context.getPackageName();
        // When getPackageName returns null, the intent is built with null data.
        Uri data = packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        PackageManager pckMngr = context.getPackageManager();
        // Scans the installed applications for the Play Store package, com.android.vending. When
        // it is found, the intent is limited to that package; otherwise any app that handles the
        // https link may open it.
        List<ApplicationInfo> packages = pckMngr.getInstalledApplications(0);
        boolean isPresent = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.android.vending")) {
                isPresent = true;
                break;
            }
        }
        if (isPresent) {
            // The package is found
            intent.setPackage("com.android.vending");
        }
        // The activity is started before the flag and the callback; if startActivity throws, for
        // example ActivityNotFoundException, neither of those steps runs.
        context.startActivity(intent);
        AppUtil.setRateShown(this.context, false);
        if (this.callback != null) {
            this.callback.onChoice(which);
        }
    }
}
