/*
 * A Robolectric test that stores a user, opens the licence screen with the intent a settings tap
 * produces, and checks that the screen stays open until its cancel button is clicked.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.norvivel.fourskills.camera.R;

/** J22: the licence screen opens from the settings and its close button finishes it. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobTest {

    @Test
    public void licenceOpensAndCloses() {
        TestHost.storeUser("12345678", "4");
        A98LicenseActivity licence = Robolectric.buildActivity(A98LicenseActivity.class, TestHost.tapSetting("ライセンス"))
                .setup().get();
        // This is checked before the click, so the finish that follows is known to come from the
        // button.
        assertFalse(licence.isFinishing());
        licence.findViewById(R.id.btnCancel).performClick();
        assertTrue(licence.isFinishing());
    }
}
