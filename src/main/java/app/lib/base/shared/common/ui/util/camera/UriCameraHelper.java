/*
 * Capture target for API 24 and above. The intent carries read and write grant flags, and each
 * activity that resolves the intent is also granted explicit permission on the content URI.
 */
package app.lib.base.shared.common.ui.util.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * API 24以上用。カメラアプリにはFileProviderのcontent URIを渡し、読み書きを許可する。
 */
public class UriCameraHelper extends ExternalCameraHelper {

    @Override
    public Intent prepareIntent(Intent intent, Activity activity, Uri uri) {
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        intent.addFlags(flags);
        // MATCH_DEFAULT_ONLY limits the list to activities that could answer an implicit start.
        // Each of their packages is granted the same flags so that the chosen camera app can write
        // to uri.
        List<ResolveInfo> resolvers = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolvers) {
            activity.grantUriPermission(info.activityInfo.packageName, uri, flags);
        }
        return intent;
    }
}
