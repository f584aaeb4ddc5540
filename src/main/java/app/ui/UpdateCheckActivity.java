/*
 * Guarded activity that, while permissions are granted, listens for update broadcasts and starts a
 * version check. onResume registers messageReceiver and starts CheckVersionService at most once
 * per ten minutes. onPause unregisters the receiver. A broadcast whose "case" extra is anything
 * but "annouce" shows its "msg" text, and pressing OK exits to home and opens the app's store
 * page.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.CheckVersionService;

public class UpdateCheckActivity extends BaseGuardActivity
{
    /**
     * Set to "A06UserScreenBase" in the constructor and not read in this class.
     */
    public String screenName;

    public UpdateCheckActivity()
    {
        super();
        screenName="A06UserScreenBase";
        this.messageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final Bundle extras = intent.getExtras();
                if (extras == null)
                {
                    return;
                }
                // A broadcast with no extras or no "case" value is ignored, as is the "annouce"
                // case.
                final String caseValue = extras.getString("case");
                final String message = extras.getString("msg");
                if (caseValue == null)
                {
                    return;
                }
                if (caseValue.equals("annouce"))
                {
                    return;
                }
                Activity activity = UpdateCheckActivity.this;
                DialogUtil.showAlert(activity, null, message, activity.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dlg, final int which)
                    {
                        dlg.dismiss();
                        // The app exits to home before the store page is opened.
                        AppDataHelper.returnToHomeExit(UpdateCheckActivity.this);
                        // A market: URI for the app's own package; opening it relies on an app
                        // that handles the scheme.
                        final Uri uri = Uri.parse("market://details?id=" + UpdateCheckActivity.this.getPackageName());
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        UpdateCheckActivity.this.startActivity(intent);
                    }
                });
            }
        };
    }

    public BroadcastReceiver messageReceiver;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()
    {

        // The superclass pause runs first. The permission check mirrors onResume, which registers
        // the receiver only when all permissions are held.
        super.onPause();
        if(!hasAllPermissions())
        {
            return;
        }
        this.unregisterReceiver(this.messageReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // With missing permissions, neither the receiver nor the version check is started,
        // matching the early return in onPause.
        if(!hasAllPermissions())
        {
            return;
        }

        // From API 33, the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.messageReceiver, new IntentFilter("jp.ne.norvivel.chui"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.messageReceiver, new IntentFilter("jp.ne.norvivel.chui"));
        }
        // AppDataHelper.lastSyncDate is static; while it is null the check always runs.
        final Date lastSyncDate = AppDataHelper.lastSyncDate;
        Intent intent;
        if (lastSyncDate == null)
        {
            intent = new Intent(this, CheckVersionService.class);
        }
        else
        {
            lastSyncDate.toString();
            final Date now = new Date();
            now.toString();
            // skip the version check if the last one was less than ten minutes ago
            if (now.getTime() - AppDataHelper.lastSyncDate.getTime() < 600000L)
            {
                // For example, a sync nine minutes ago gives 540000 ms, which is under 600000, so
                // the service is not started.
                return;
            }
            intent = new Intent(this, CheckVersionService.class);
        }
        // The service is started again on each resume once the interval has passed.
        this.startService(intent);
    }
}
