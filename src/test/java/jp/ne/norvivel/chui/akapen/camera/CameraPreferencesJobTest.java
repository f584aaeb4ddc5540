/*
 * Checks the camera settings screen through a real Android preference screen. The first test logs
 * in in mode "0", runs the version check, and opens the screen. It checks the keys and preference
 * types and that the defaults match SettingsPreferences. It then checks that edits reach a new
 * SettingsPreferences and the default SharedPreferences. The second test, in mode "1", shows the
 * Back key is swallowed until the screen is resumed, and finishes it afterwards.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.storage.SettingsPreferences;
import jp.ne.norvivel.chui.akapen.camera.business.UserSettingActivity;

/** J8: the camera preference screen shows the keys that SettingsPreferences and the camera read. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreferencesJobTest extends WithStubServer {

    /**
     * Set by each test from its fixture, so the readers use that test's fresh app.
     */
    private Application app;

    @Test
    public void theScreenFromTheUserListShowsTheCameraKeysAndItsChangesReachTheirReaders() throws Exception {
        app = OnboardingFixtures.freshApp("0");
        OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        OnboardingFixtures.checkVersion();
        UserSettingActivity screen = TestHost.openSettings();
        // Six toggle keys must be checkboxes, and the seven keys below must be text entries.
        for (String key : new String[] {"photoMode", "bFlash", "bShowCS", "bPanorama", "examType", "tiffDenoise"}) {
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
        }
        for (String key : new String[] {"blurThresholdForAutoFocus", "blurThresholdForTakePicture", "sizeOfNoise",
                "detectionLoop", "typeFile", "widthExportPhoto", "heightExportPhoto"}) {
            assertTrue(key, screen.findPreference(key) instanceof EditTextPreference);
        }
        // the screen's defaults are the values the readers fall back to
        SettingsPreferences settings = new SettingsPreferences(app);
        // A zero delta: the default text must parse to exactly the reader's fallback value.
        assertEquals(settings.getSizeOfNoise(), Double.parseDouble(((EditTextPreference) screen.findPreference("sizeOfNoise")).getText()), 0);
        assertEquals(settings.getDetectionLoop(), Integer.parseInt(((EditTextPreference) screen.findPreference("detectionLoop")).getText()));

        ((EditTextPreference) screen.findPreference("blurThresholdForAutoFocus")).setText("7.5");
        ((EditTextPreference) screen.findPreference("widthExportPhoto")).setText("1200");
        ((CheckBoxPreference) screen.findPreference("bPanorama")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("bFlash")).setChecked(false);
        // A new instance reads what the preference edits above stored.
        settings = new SettingsPreferences(app);
        assertEquals(7.5, settings.getBlurThresholdForAutoFocus(), 0);
        assertEquals(1200, settings.getWidthExportPhoto());
        assertTrue(settings.isPanorama());
        // The fallback is true, so a false result can only come from the stored value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bFlash", true));
    }

    @Test
    public void outsideModeZeroBackIsHeldUntilTheScreenIsResumed() throws Exception {
        app = OnboardingFixtures.freshApp("1");
        ActivityController<UserSettingActivity> controller = Robolectric.buildActivity(UserSettingActivity.class,
                new Intent(app, UserSettingActivity.class)).create().start().visible();
        UserSettingActivity screen = controller.get();
        assertNotNull(screen.findPreference("photoMode"));
        // True means the screen consumed the key instead of passing it on.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Runs anything the key posted, so a deferred finish would show up before the assertion.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        controller.resume();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Once resumed, Back finishes the screen; the finish may be posted, so the test waits for
        // it.
        TestHost.idleUntil(screen::isFinishing);
    }
}
