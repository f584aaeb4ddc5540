package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void applicationRegistersItsNotificationChannel() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplication);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("channel_id"));
    }

    @Test
    public void everyActivityOfTheManifestReachesItsFirstFrame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        List<String> failed = new ArrayList<>();
        // a version check made just now: no screen starts another, whose wait would outlive this test
        AppDataHelper.lastSyncDate = new Date();
        // the photo whose code A05 shows, as the capture leaves it
        CameraFinder.numberCodeFileNames.add(app.getCacheDir() + "/sheet.png");
        for (ActivityInfo a : info.activities) {
            // A015 deletes the four-skills user it finds, as the launcher does: each screen gets one
            TestHost.storeUser("12345678", "4");
            try {
                Intent intent = new Intent(app, Class.forName(a.name));
                // A05 is opened with the code that was read, '?' where a digit was not
                intent.putExtra("OCROK", "123456789012345?");
                Activity activity = Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class), intent)
                        .setup().get();
                assertNotNull(activity.getWindow().getDecorView());
            } catch (Throwable e) {
                failed.add(a.name + ": " + e);
                e.printStackTrace();
            }
        }
        AppDataHelper.lastSyncDate = null;
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
