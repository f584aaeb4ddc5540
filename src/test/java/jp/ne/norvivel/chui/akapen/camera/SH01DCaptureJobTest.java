/*
 * Robolectric tests of A02 on a device reported as the SH-01D, with camera and surface shadows
 * from stubdevice. SyntheticSheet builds each scene. showFrame feeds its nv21 frames through the
 * legacy camera's preview callback, and its JPEG is set as the picture the shadow camera returns
 * when a shot is taken. The tests read the boxes the overlay draws through a ShadowCanvas and
 * drive focus by invoking the autofocus callback. They check the started preview screen, the
 * CameraFinder lists, the error dialogs and the torch after the camera is opened again.
 * startCamera waits until the camera is open and previewing before any test touches the view.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCanvas;

import app.camera.preview.OverlayView;
import app.error.ErrorHandler;
import app.kadai.scan.AppConstants;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.business.SyntheticSheet;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;
import stubdevice.ShadowDeviceCamera;
import stubdevice.ShadowDeviceSurfaceView;

/**
 * J12: the camera screen on the SH-01D, whose view takes the preview frames through the legacy camera's preview
 * callback and draws the corner marks it sees on its overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceSurfaceView.class})
public class SH01DCaptureJobTest extends WithStubServer {

    @Before
    public void setUp() throws Exception {
        // A back camera is added for A02 to open.
        CaptureJobTest.addBackCamera();
        // Model and device as the SH-01D reports them; A02 then uses the AndroidProcessImageSH01D
        // view, as the null checks below confirm.
        ShadowBuild.setModel("SH-01D");
        ShadowBuild.setDevice("SH01D");
        // The static retry counter starts at 0; the ERR0004 test expects 1 after one retry.
        AppConstants.retryCount = 0;
        AppConstants.premiumFlag = false;
    }

    @Test
    public void sheetInThePreviewIsMarkedOnTheOverlayShotReadAndOpensThePreviewScreen() throws Exception {
        CaptureJobTest.login("1", "4");
        String[] kadai = CaptureJobTest.importFourSkillsKadai();
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImageSH01D view = a02.sh01dCamera;
        // On this device the other camera views stay null.
        assertNull(a02.imgCamera01);
        assertNull(a02.imgCamera2);

        // Sheet id "5555", the imported kadai's code and page "12", with its marks drawn; the
        // no-marks tests pass false instead.
        SyntheticSheet sheet = new SyntheticSheet("5555", kadai[0], "12", true);
        Camera.Size picture = view.camera.getParameters().getPictureSize();
        // The picture is made at the camera's picture size, so the shot the view decodes is this
        // sheet.
        ShadowDeviceCamera.setPicture(sheet.jpeg(picture.width, picture.height));
        // Frames are made at the preview size, which can differ from the picture size.
        byte[] frame = frameOf(view, sheet);
        showFrame(view, frame);
        // All three marks seen in one frame are drawn as boxes.
        assertEquals(3, marksDrawn(view.overlay).size());
        // Focus is requested only after frames have been seen, so the same frame is fed until
        // autofocus is asked for.
        showFramesUntilFocusRuns(view, frame);
        // Reporting focus success lets the shot go ahead, returning the picture set above.
        Shadows.shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);

        // The shot is read before A03 starts, so the looper runs until something has been started.
        TestHost.idleUntil(() -> Shadows.shadowOf(a02).peekNextStartedActivity() != null);
        Intent preview = Shadows.shadowOf(a02).getNextStartedActivity();
        assertEquals(A03PreviewScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(a02.isFinishing());
        // The values read from the shot are left at index 0 of CameraFinder's lists for A03.
        assertEquals("5555", CameraFinder.answerFileNames.get(0));
        assertEquals(kadai[0], CameraFinder.imageFileNames.get(0));
        assertEquals("12", CameraFinder.pageFileNames.get(0));
        // The unit name the view keeps is column 1 of the imported kadai.
        assertEquals(kadai[1], view.tangenName);
    }

    @Test
    public void overlayDrawsOnlyTheMarksSeen() throws Exception {
        CaptureJobTest.login("1", "4");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImageSH01D view = a02.sh01dCamera;
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        byte[] frame = frameOf(view, new SyntheticSheet("5555", "40000101", "11", true));
        showFrame(view, frame);
        // The first value is checked against the numbers this test expects (111 with the whole
        // sheet); entries 1 to 4 are used below as x, y, width and height of the upper-left mark.
        List<Double> seen = view.overlay.values;
        assertEquals(111, seen.get(0), 0);
        List<RectF> all = marksDrawn(view.overlay);

        // a finger on the upper-left mark: the boxes of the other two are drawn
        int x = seen.get(1).intValue(), y = seen.get(2).intValue(), w = seen.get(3).intValue(), h = seen.get(4).intValue();
        for (int row = y - 2; row < y + h + 2; row++) {
            // In an NV21 frame the first width*height bytes are the luma plane, so row*width+x
            // addresses one pixel; filling 255 whitens a band two pixels wider than the mark on
            // each side. For x 40 and width 30 that is columns 38 to 71.
            Arrays.fill(frame, row * size.width + x - 2, row * size.width + x + w + 2, (byte) 255);
        }
        showFrame(view, frame);
        // With the upper-left mark hidden the first value becomes 211.
        assertEquals(211, view.overlay.values.get(0), 0);
        // The two remaining boxes are the ones drawn before, in the same order.
        assertEquals(all.subList(1, 3), marksDrawn(view.overlay));
        // no sheet in view: nothing is drawn
        showFrame(view, frameOf(view, new SyntheticSheet(null, null, null, false)));
        assertEquals(222, view.overlay.values.get(0), 0);
        assertEquals(0, marksDrawn(view.overlay).size());
    }

    @Test
    public void photoWithoutMarksShowsErr0004AndOkRestartsThePreview() throws Exception {
        CaptureJobTest.login("1", "4");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImageSH01D view = a02.sh01dCamera;
        Camera.Size picture = view.camera.getParameters().getPictureSize();
        // The photo is of a sheet without marks.
        ShadowDeviceCamera.setPicture(new SyntheticSheet("5555", "40000101", "11", false).jpeg(picture.width, picture.height));

        a02.shutterButton.performClick();
        Shadows.shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);
        AlertDialog error = CaptureJobTest.dialogWith(ErrorHandler.getErrorMessage("ERR0004"));
        // The preview stays stopped while the error is shown.
        assertFalse(Shadows.shadowOf(view.camera).isPreviewing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK restarts the preview on a later looper turn, so the test waits for it.
        TestHost.idleUntil(() -> Shadows.shadowOf(view.camera).isPreviewing());
        // OK also counted one retry.
        assertEquals(1, AppConstants.retryCount);
        // the frames reach the view again
        showFrame(view, frameOf(view, new SyntheticSheet("5555", "40000101", "11", true)));
        assertEquals(3, marksDrawn(view.overlay).size());
    }

    @Test
    public void cameraHeldByAnotherAppShowsTheErrorAndOkClosesTheScreen() throws Exception {
        CaptureJobTest.login("1", "4");
        // The shadow camera refuses to open; the finally block clears this so later tests can open
        // it even if the dialog is not found.
        ShadowDeviceCamera.setHeldElsewhere(true);
        A02CameraActivity a02;
        AlertDialog error;
        try {
            a02 = Robolectric.buildActivity(A02CameraActivity.class, new Intent(TestHost.prepareHost(), A02CameraActivity.class))
                    .setup().get();
            error = SubmissionFixtures.dialogWith("Can't open camera!");
        } finally {
            ShadowDeviceCamera.setHeldElsewhere(false);
        }
        // The view has no camera after the open failed.
        assertNull(a02.sh01dCamera.camera);
        SubmissionFixtures.click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a02.isFinishing());
    }

    @Test
    public void theTorchComesOnAgainOnTheCameraOpenedAfterTheOtherApp() throws Exception {
        CaptureJobTest.login("1", "4");
        // Parameters whose flash mode the test reads; opening the camera is expected to set the
        // torch on them.
        Camera.Parameters flash = ManualCaptureJobTest.cameraWithTorch();
        ActivityController<A02CameraActivity> camera = Robolectric.buildActivity(A02CameraActivity.class,
                new Intent(TestHost.prepareHost(), A02CameraActivity.class)).setup();
        A02CameraActivity a02 = camera.get();
        TestHost.idleLooperUntil(() -> a02.sh01dCamera != null && a02.sh01dCamera.camera != null);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());

        // the other app is left without a photo; the camera opened again has its flash off
        a02.switchCameraButton.performClick();
        // The switch button starts another screen for a result; its intent is kept to hand the
        // result back later.
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(a02).getNextStartedActivityForResult();
        camera.pause().stop();
        // The view's surface is reported gone while the screen is stopped, and created again after
        // the restart.
        ManualCaptureJobTest.surface(a02.sh01dCamera, false);
        // The torch is cleared, so the test shows A02 sets it again on the camera opened after the
        // return.
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // The other screen returns without a photo.
        Shadows.shadowOf(a02).receiveResult(manual.intent, Activity.RESULT_CANCELED, null);
        camera.restart().resume();
        ManualCaptureJobTest.surface(a02.sh01dCamera, true);
        // The camera opened again has the torch on.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a02.sh01dCamera.camera.getParameters().getFlashMode());
        // Undoes what cameraWithTorch set up, for later tests.
        ManualCaptureJobTest.forgetTorch();
    }

    @Test
    public void photoThatCannotBeSavedShowsErr0006AndOkRestartsThePreview() throws Exception {
        CaptureJobTest.login("1", "4");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImageSH01D view = a02.sh01dCamera;
        // Storage is filled so the photo cannot be written.
        CaptureJobTest.fillStorage(a02);
        Camera.Size picture = view.camera.getParameters().getPictureSize();
        ShadowDeviceCamera.setPicture(new SyntheticSheet("5555", "40000101", "11", true).jpeg(picture.width, picture.height));

        a02.shutterButton.performClick();
        Shadows.shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);
        // The positive button is the OK of the ERR0006 dialog.
        CaptureJobTest.dialogWith(ErrorHandler.getErrorMessage("ERR0006")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleLooperUntil(() -> Shadows.shadowOf(view.camera).isPreviewing());
        // The progress dialog shown for the save is closed once the error is handled.
        assertFalse(a02.progressDialog.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts A02; the display creates the preview surface, the view opens the camera and starts the preview. */
    static A02CameraActivity startCamera(Intent intent) {
        A02CameraActivity a02 = Robolectric.buildActivity(A02CameraActivity.class, intent).setup().get();
        // The surface, the camera and the preview come up over several looper turns, so the looper
        // runs until all three are there.
        TestHost.idleUntil(() -> a02.sh01dCamera != null && a02.sh01dCamera.camera != null && Shadows.shadowOf(a02.sh01dCamera.camera).isPreviewing());
        return a02;
    }

    static byte[] frameOf(AndroidProcessImageSH01D view, SyntheticSheet sheet) {
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        // NV21 at the preview size, the legacy camera's default preview format.
        return sheet.nv21(size.width, size.height);
    }

    /** The camera hands one preview frame; the view's result reaches the overlay on the main looper. */
    static void showFrame(AndroidProcessImageSH01D view, byte[] frame) {
        Shadows.shadowOf(view.camera).invokePreviewCallback(frame);
        // Idling the main looper delivers the view's result to the overlay before the caller reads
        // it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void showFramesUntilFocusRuns(AndroidProcessImageSH01D view, byte[] frame) throws InterruptedException {
        // A 20-second wall-clock limit, checked before each frame, fails the test if focus is
        // never requested.
        long end = System.currentTimeMillis() + 20000;
        while (!Shadows.shadowOf(view.camera).hasRequestedAutoFocus()) {
            assertTrue("no focus run after the frames", System.currentTimeMillis() < end);
            showFrame(view, frame);
            // A short pause between frames gives the view's own timing room to reach the focus
            // step.
            Thread.sleep(5);
        }
    }

    /** The rectangles the overlay draws. */
    static List<RectF> marksDrawn(OverlayView overlay) {
        // Bitmap.createBitmap rejects a width of 0, so an overlay not yet laid out is drawn on a
        // canvas 1 pixel wide; the height only needs to be positive.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, overlay.width), 100, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowCanvas drawn = Shadows.shadowOf(canvas);
        List<RectF> rects = new ArrayList<>();
        // Only rectangles drawn on this new canvas are counted, in the order they were drawn.
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            rects.add(drawn.getDrawnRect(i).rect);
        }
        return rects;
    }
}
