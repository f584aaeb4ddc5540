/*
 * Robolectric tests of the image viewer. The viewer is opened from the preview's image or from a
 * path, then driven with synthetic touch events built by pinch, twoFingers and drag. Each helper
 * reads viewWidth and viewHeight, so its gestures start at the view's centre. values copies the
 * view's imageMatrix, so that scale and translation can be compared with the fitted scale worked
 * out from the bitmap's size. pinch moves two fingers apart or together along a vertical line, and
 * drag moves one finger sideways. Both send their moves in small steps with rising event times.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.nextStarted;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.leaveCapture;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.TouchImageView;

/** J15: the viewer opens the image the preview shows, zooms it 1-3x with two fingers and pans it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerJobTest extends WithStubServer {

    @Test
    public void thePreviewOpensTheViewerWhichZoomsPansAndCloses() throws Exception {
        login("0", "1");
        // leaveCapture returns the base path of the saved capture; for this user the preview hands
        // the viewer the base path plus "_binary.png".
        String base = leaveCapture("1101000000000101", "5555", "11");
        A03PreviewScreenActivity a03 = PreviewJobTest.openPreview();
        a03.findViewById(R.id.imgExam).performClick();
        Intent intent = nextStarted(a03);
        assertEquals(ViewImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base + "_binary.png", intent.getStringExtra("pathImage"));
        // while the viewer is up a second tap opens nothing
        a03.findViewById(R.id.imgExam).performClick();
        assertNull(Shadows.shadowOf(a03).getNextStartedActivity());

        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
        TouchImageView image = viewer.imageView;
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
        // the whole image fits the view at first
        float fit = values(image)[Matrix.MSCALE_X];
        // The fitted scale is the smaller of the two ratios, so both sides fit; a 360x640 view,
        // for example, gives min(360/480, 640/640) = 0.75.
        assertEquals(Math.min((float) image.viewWidth / 480, (float) image.viewHeight / 640), fit, 1e-4);

        // spreading two fingers far zooms in up to three times
        pinch(image, 100, 600);
        assertEquals(3f, image.getCurrentScale(), 0f);
        assertEquals(fit * 3, values(image)[Matrix.MSCALE_X], 1e-4);

        // one finger pans the zoomed image, up to its edge
        float x = values(image)[Matrix.MTRANS_X];
        // A drag of -40 moves the translation by -40, within half a pixel.
        drag(image, -40);
        assertEquals(x - 40, values(image)[Matrix.MTRANS_X], 0.5f);
        // A drag of 2000 goes far past the image's edge, so the translation is held at 0 with the
        // left edge flush to the view.
        drag(image, 2000);
        assertEquals(0f, values(image)[Matrix.MTRANS_X], 0.5f);

        // closing the fingers zooms out, not below the fitted size
        pinch(image, 900, 200);
        assertEquals(1f, image.getCurrentScale(), 0f);
        assertEquals(fit, values(image)[Matrix.MSCALE_X], 1e-4);

        viewer.findViewById(R.id.btnClose).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void forShozemiTheZoomHintFadesAtTheFirstTouch() throws Exception {
        login("0", "2");
        String base = leaveCapture("1201000000000101", "5555", "11");
        ViewImageActivity viewer = openViewer(base + "_binary.jpg");
        View hint = viewer.findViewById(R.id.imgZoom);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // A drag of 0 is a touch without motion, which is enough to hide the hint; the view's
        // touch listener field is null afterwards.
        drag(viewer.imageView, 0);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertNull(viewer.imageView.onImageViewTouchListener);
    }

    @Test
    public void forShozemiAMissingImageLeavesTheViewerOpenAndEmpty() throws Exception {
        login("0", "2");
        // No file exists at the "_gone.jpg" path, so the viewer opens with no drawable, yet its
        // close button still works.
        ViewImageActivity viewer = openViewer(leaveCapture("1201000000000101", "5555", "11") + "_gone.jpg");
        assertNull(viewer.imageView.getDrawable());
        viewer.findViewById(R.id.btnClose).performClick();
        assertTrue(viewer.isFinishing());
    }

    /** The viewer as the preview opens it, for the image file at the path. */
    static ViewImageActivity openViewer(String path) {
        // The extra key is "pathImage", the same key the preview puts in its intent.
        return Robolectric.buildActivity(ViewImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class).putExtra("pathImage", path)).setup().get();
    }

    static float[] values(TouchImageView image) {
        // The 3x3 matrix comes back as 9 floats, indexed by constants such as Matrix.MSCALE_X and
        // Matrix.MTRANS_X.
        float[] v = new float[9];
        image.imageMatrix.getValues(v);
        return v;
    }

    /** Two fingers on the view's vertical centre line, from the first span to the second, in small steps. */
    static void pinch(TouchImageView image, int fromSpan, int toSpan) {
        float cx = image.viewWidth / 2f, cy = image.viewHeight / 2f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(twoFingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The action code is combined with pointer index 1 shifted into the index bits, so the
        // event says that the second finger came down; the count rises from 1 to 2.
        image.dispatchTouchEvent(twoFingers(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            // The span is interpolated in integer steps; from 100 to 600 step i gives 100 + 500 *
            // i / 20 = 100 + 25i, which reaches 600 at i = 20, with events 10 ms apart.
            image.dispatchTouchEvent(twoFingers(t, t + i * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / steps));
        }
        // The second finger (index 1) lifts first, and then the last finger lifts with ACTION_UP,
        // both at the final span.
        image.dispatchTouchEvent(twoFingers(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        image.dispatchTouchEvent(twoFingers(t, t + 300, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    /**
     * Both arrays always hold two pointers, and obtain uses only the first count of them. Finger 0
     * sits at cy - span/2 and finger 1 at cy + span/2, so their distance equals span.
     */
    static MotionEvent twoFingers(long down, long time, int action, int count, float cx, float cy, int span) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = cx;
            pc[i].y = cy + (i == 0 ? -span / 2f : span / 2f);
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, count, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger from the view's centre, moved sideways by dx in small steps. */
    static void drag(TouchImageView image, int dx) {
        float cx = image.viewWidth / 2f, cy = image.viewHeight / 2f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // Four moves of a quarter each; with dx = -40 the x offsets are -10, -20, -30 and -40.
        for (int i = 1; i <= 4; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, cx + dx * i / 4f, cy, 0));
        }
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, cx + dx, cy, 0));
    }
}
