/*
 * Chooses which normal-page view in the host activity to show and makes it visible. Two tests
 * combine into four ids: isGooglePlayAvailable picks the _device variants, and a stored app_Cd of
 * "3" picks the chu_moshi variants.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import app.kadai.scan.AppDataHelper;
import app.rate.AppEnumUtils;
import androidx.fragment.app.FragmentActivity;
import jp.co.norvivel.fourskills.camera.R;

public class PageViewHolder {
    public FragmentActivity host;
    public View view;
    public Button button;

    public PageViewHolder(FragmentActivity host) {
        int targetId;
        this.host = host;
        if (AppEnumUtils.isGooglePlayAvailable())
        {
            if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                targetId = R.id.a012_normal_page_chu_moshi_chu_device;
            } else {
                targetId = R.id.a012_normal_page_chu_device;
            }
        }
        else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
            targetId = R.id.a012_normal_page_chu_moshi;
        } else {
            targetId = R.id.a012_normal_page;
        }
        // findViewById returns null when the id is not in the host's current layout, so the host
        // must have set its content view before this holder is built.
        this.view = this.host.findViewById(targetId);
        this.view.setVisibility(View.VISIBLE);
    }
}
