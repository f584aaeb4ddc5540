package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.dialogWith;
import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.nextStarted;
import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.string;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.button;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.click;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.leaveCapture;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.login;
import static jp.ne.norvivel.chui.akapen.camera.TestHost.importKadai;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import jp.co.norvivel.fourskills.camera.R;

/** J16: the read code is corrected on the keypad and looked up in the kadai store. */
@RunWith(RobolectricTestRunner.class)
public class FixCodeJobTest extends WithStubServer {

    /** A05 as it is started: the code that was read ('?' for a digit not read); the code crop beside the photo. */
    static A05PreviewAndFixCodeActivity openFixCode(String read) {
        return Robolectric.buildActivity(A05PreviewAndFixCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), A05PreviewAndFixCodeActivity.class)
                        .putExtra("OCROK", read)).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aDigitNotReadIsTypedOnTheKeypadAndTheFoundCodeOpensThePreview() throws Exception {
        login("0", "0");
        String[] kadai = importKadai("0", "kadai_data.csv").get(1);
        leaveCapture(kadai[0], "5555", "11");
        String read = kadai[0].substring(0, 13) + "?" + kadai[0].substring(14);
        A05PreviewAndFixCodeActivity a05 = openFixCode(read);

        // the code crop, at 1/4; the cells; the '?' in red with the cursor on it
        Bitmap crop = ((BitmapDrawable) ((ImageView) a05.findViewById(R.id.imgNumberCode)).getDrawable()).getBitmap();
        assertEquals(80, crop.getWidth());
        for (int i = 0; i < 16; i++) {
            assertEquals(String.valueOf(read.charAt(i)), a05.getNumberView(i).getText().toString());
        }
        assertEquals(Color.RED, a05.getNumberView(13).getCurrentTextColor());
        assertEquals(13, a05.currentIndex);
        assertNotNull(a05.codeView.getParent());

        // a phone's screen: the keypad is on it and takes a tap at its place
        View key = button(a05, String.valueOf(kadai[0].charAt(13)));
        int[] at = new int[2];
        key.getLocationInWindow(at);
        View window = a05.getWindow().getDecorView();
        assertTrue(key.getHeight() > 0 && at[1] + key.getHeight() <= window.getHeight());
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + key.getWidth() / 2f, at[1] + key.getHeight() / 2f, 0));
        }
        TestHost.idleUntil(() -> true);
        assertEquals(String.valueOf(kadai[0].charAt(13)), a05.getNumberView(13).getText().toString());
        assertEquals(Color.BLACK, a05.getNumberView(13).getCurrentTextColor());
        assertEquals(14, a05.currentIndex);

        button(a05, "決定").performClick();
        Intent preview = nextStarted(a05);
        assertEquals(A03PreviewScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(kadai[0], preview.getStringExtra("SUBJECT_CODE"));
        assertEquals(kadai[1], preview.getStringExtra("SUBJECT_NAME"));
        assertTrue(a05.isFinishing());

        // the preview shows the unit it was given and keeps the page under the corrected code
        A03PreviewScreenActivity a03 = Robolectric.buildActivity(A03PreviewScreenActivity.class, preview).setup().get();
        assertEquals(kadai[1], a03.userNameView.getText().toString());
        assertEquals(kadai[0], a03.subjectKey);
    }

    @Test
    public void aCodeNotFoundAsksToRetypeOrRetake() throws Exception {
        login("0", "0");
        importKadai("0", "kadai_data.csv");
        leaveCapture("1001000000000101", "5555", "11");
        // a short read is filled up with '?', where the cursor starts
        A05PreviewAndFixCodeActivity a05 = openFixCode("100100000000010");
        assertEquals("?", a05.getNumberView(15).getText().toString());
        assertEquals(15, a05.currentIndex);
        button(a05, "9").performClick();
        assertEquals(0, a05.currentIndex);

        button(a05, "決定").performClick();
        // retype keeps the screen
        click(dialogWith(string(R.string.d05_a05_01_content)), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a05.isFinishing());
        assertNull(Shadows.shadowOf(a05).getNextStartedActivity());
        // a tap on a cell moves the cursor there; the arrows move it on, round the ends
        a05.getNumberView(15).performClick();
        assertEquals(15, a05.currentIndex);
        button(a05, "次へ →").performClick();
        assertEquals(0, a05.currentIndex);
        button(a05, "← 前へ").performClick();
        assertEquals(15, a05.currentIndex);

        button(a05, "決定").performClick();
        click(dialogWith(string(R.string.d05_a05_01_content)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(A02CameraActivity.class.getName(), nextStarted(a05).getComponent().getClassName());
        assertTrue(a05.isFinishing());
    }
}
