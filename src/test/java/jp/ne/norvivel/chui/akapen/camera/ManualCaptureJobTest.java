package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.dialogWith;
import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.string;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.click;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.login;
import static jp.ne.norvivel.chui.akapen.camera.TestHost.importKadai;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.error.ErrorHandler;
import app.kadai.scan.AppConstants;
import app.kadai.scan.FileUtil;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.business.SyntheticSheet;
import me.pqpo.smartcropperlib.view.CropImageView;
import stubdevice.ShadowDeviceBitmap;
import stubdevice.ShadowDeviceBitmapRegionDecoder;
import stubdevice.ShadowDeviceCamera;
import stubdevice.ShadowDeviceCanvas;
import stubdevice.ShadowDeviceSurfaceView;

/**
 * J13: manual capture. Another camera app takes the photo of a synthetic sheet, A022 finds its corners, crops it and
 * hands the file back to A02, which processes it once its camera is up and opens A03.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceSurfaceView.class, ShadowDeviceBitmap.class, ShadowDeviceCanvas.class,
        ShadowDeviceBitmapRegionDecoder.class})
public class ManualCaptureJobTest extends WithStubServer {

    /** the other app's photo: landscape as the sensor gives it, the sheet upright when turned right by 90 degrees */
    static final int PHOTO_W = 1600, PHOTO_H = 1200;

    @Before
    public void setUp() throws Exception {
        CaptureJobTest.addBackCamera();
        AppConstants.retryCount = 0;
        // each test gets new app folders, but FileProvider keeps the roots it read first in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void theOtherAppsPhotoIsCroppedProcessedAndPreviewed() throws Exception {
        login("1", "4");
        List<String[]> rows = importKadai("4", "kadai_four_skills_data.csv");
        String[] kadai = rows.get(rows.size() - 1);
        ActivityController<A02CameraActivity> camera = startCamera();
        A02CameraActivity a02 = camera.get();

        // the mode button switches to manual: A022 is started for its result, with the help
        a02.switchCameraButton.performClick();
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(a02).getNextStartedActivityForResult();
        assertEquals(A022ExternalCameraActivity.class.getName(), manual.intent.getComponent().getClassName());
        assertTrue(manual.intent.getBooleanExtra("extra_key_arg_help_dialog_flg", false));
        assertFalse(CameraFinder.enabled);
        leaveForeground(camera);

        A022ExternalCameraActivity a022 = Robolectric.buildActivity(A022ExternalCameraActivity.class, manual.intent).setup().get();
        // the guide for taking the photo; a tap on it starts the other app
        assertEquals(View.VISIBLE, a022.findViewById(R.id.a022_view_guide_frame).getVisibility());
        a022.findViewById(R.id.a022_img_guide).performClick();
        takePhoto(a022, new SyntheticSheet("5555", kadai[0], "11", true));

        // the corners of the sheet, found on the photo decoded at 1/4 and turned upright (300 x 400)
        CropImageView crop = a022.findViewById(R.id.a022_img_photo);
        assertCorners(crop.getCropPoints(), 23, 20, 277, 380);
        // the guide for the crop frame, closed by a tap
        assertEquals(View.VISIBLE, a022.findViewById(R.id.a022_view_guide_frame).getVisibility());
        a022.findViewById(R.id.a022_img_guide).performClick();
        assertEquals(View.GONE, a022.findViewById(R.id.a022_view_guide_frame).getVisibility());

        a022.findViewById(R.id.a022_btn_ok).performClick();
        TestHost.idleUntil(a022::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a022).getResultCode());
        Intent result = Shadows.shadowOf(a022).getResultIntent();
        String prepared = result.getStringExtra("extra_key_ret_prepared_file_path");
        assertEquals(new File(FileUtil.getFilePath(a022, "ImageResultGJO")), new File(prepared).getParentFile());
        assertSheetCropped(prepared, false);

        // back in A02: once its camera is up again the file is processed and the preview opens
        Shadows.shadowOf(a02).receiveResult(manual.intent, Activity.RESULT_OK, result);
        returnToForeground(camera);
        Intent preview = showFramesUntilStarted(a02);
        assertEquals(A03PreviewScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(prepared, CameraFinder.numberCodeFileNames.get(0));
        assertEquals(kadai[0], CameraFinder.imageFileNames.get(0));
        assertEquals("11", CameraFinder.pageFileNames.get(0));
        assertEquals("5555", CameraFinder.answerFileNames.get(0));
        A03PreviewScreenActivity a03 = Robolectric.buildActivity(A03PreviewScreenActivity.class, preview).setup().get();
        assertEquals(kadai[1], a03.userNameView.getText().toString());
    }

    @Test
    public void aCancelledCaptureReturnsToAutoMode() throws Exception {
        login("1", "4");
        ActivityController<A02CameraActivity> camera = startCamera();
        A02CameraActivity a02 = camera.get();
        a02.switchCameraButton.performClick();
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(a02).getNextStartedActivityForResult();
        leaveForeground(camera);

        A022ExternalCameraActivity a022 = Robolectric.buildActivity(A022ExternalCameraActivity.class, manual.intent).setup().get();
        a022.findViewById(R.id.a022_img_guide).performClick();
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(a022).getNextStartedActivityForResult();
        File photo = new File(a022.cameraHelper.photoPath);
        assertTrue(photo.exists());
        // the other app is left without a photo: its empty file goes
        Shadows.shadowOf(a022).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
        click(dialogWith(string(R.string.a022_dialog_load_photo_failed_message)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a022.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(a022).getResultCode());

        Shadows.shadowOf(a02).receiveResult(manual.intent, Activity.RESULT_CANCELED, Shadows.shadowOf(a022).getResultIntent());
        returnToForeground(camera);
        assertTrue(CameraFinder.enabled);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(a02).getBoolean("photoMode", false));
        assertFalse(a02.externalCameraActive);
    }

    @Test
    public void theTorchComesOnAgainOnTheCameraOpenedAfterTheOtherApp() throws Exception {
        login("1", "4");
        Camera.Parameters flash = cameraWithTorch();
        ActivityController<A02CameraActivity> camera = startCamera();
        A02CameraActivity a02 = camera.get();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());

        // the other app is left without a photo; the camera opened again has its flash off
        a02.switchCameraButton.performClick();
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(a02).getNextStartedActivityForResult();
        leaveForeground(camera);
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        Shadows.shadowOf(a02).receiveResult(manual.intent, Activity.RESULT_CANCELED, null);
        returnToForeground(camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a02.imgCamera01.camera.getParameters().getFlashMode());
        forgetTorch();
    }

    @Test
    public void aSkewedOrCrossedFrameIsRefusedAndRetakeStartsTheOtherAppAgain() throws Exception {
        login("1", "4");
        A022ExternalCameraActivity a022 = openExternalCamera();
        // without the help the other app is started at once
        takePhoto(a022, new SyntheticSheet("5555", "40000101", "11", true));
        CropImageView crop = a022.findViewById(R.id.a022_img_photo);

        // the right side dragged to 60% of the left one
        dragCorner(a022, new Point(277, 380), new Point(277, 236));
        a022.findViewById(R.id.a022_btn_ok).performClick();
        click(dialogWith(ErrorHandler.getErrorMessage("ERR0040")), DialogInterface.BUTTON_POSITIVE);
        // a corner dragged inside the frame: not a four-sided crop
        dragCorner(a022, new Point(277, 236), new Point(60, 60));
        a022.findViewById(R.id.a022_btn_ok).performClick();
        click(dialogWith(ErrorHandler.getErrorMessage("ERR0039")), DialogInterface.BUTTON_POSITIVE);
        assertFalse(a022.isFinishing());
        assertTrue(a022.findViewById(R.id.a022_btn_ok).isEnabled());

        // retake: the other app again, and the frame found again on its photo
        a022.findViewById(R.id.a022_btn_retake).performClick();
        takePhoto(a022, new SyntheticSheet("5555", "40000101", "11", true));
        assertCorners(crop.getCropPoints(), 23, 20, 277, 380);
    }

    @Test
    public void theGuideOpensAndBackClosesItAndRotateTurnsThePhotoAndTheSavedSheet() throws Exception {
        login("1", "4");
        A022ExternalCameraActivity a022 = openExternalCamera();
        takePhoto(a022, new SyntheticSheet("5555", "40000101", "11", true));
        CropImageView crop = a022.findViewById(R.id.a022_img_photo);
        a022.findViewById(R.id.a022_btn_guide).performClick();
        assertEquals(View.VISIBLE, a022.findViewById(R.id.a022_view_guide_frame).getVisibility());
        a022.onBackPressed();
        assertEquals(View.GONE, a022.findViewById(R.id.a022_view_guide_frame).getVisibility());
        assertFalse(a022.isFinishing());
        // the top left mark of the sheet
        assertTrue(luma(crop.getBitmap(), 42, 39) < 80);

        a022.findViewById(R.id.a022_btn_rotate).performClick();
        assertTrue(luma(crop.getBitmap(), 257, 360) < 80);
        assertTrue(luma(crop.getBitmap(), 42, 39) > 200);
        assertCorners(crop.getCropPoints(), 23, 20, 277, 380);

        a022.findViewById(R.id.a022_btn_ok).performClick();
        TestHost.idleUntil(a022::isFinishing);
        assertSheetCropped(Shadows.shadowOf(a022).getResultIntent().getStringExtra("extra_key_ret_prepared_file_path"), true);
    }

    @Test
    public void aPhotoThatCannotBeReadCanBeLeftAlsoAfterTheDeviceTurned() throws Exception {
        login("1", "4");
        A022ExternalCameraActivity a022 = openExternalCamera();
        takeEmptyPhoto(a022);
        click(dialogWith(string(R.string.a022_dialog_load_photo_failed_message)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a022.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(a022).getResultCode());

        // the screen is made again while the dialog is up: the photo is read again and fails again, back leaves
        ActivityController<A022ExternalCameraActivity> controller = externalCamera();
        takeEmptyPhoto(controller.get());
        A022ExternalCameraActivity turned = controller.recreate().get();
        TestHost.idleUntil(() -> turned.photoBitmap != null);
        turned.onBackPressed();
        assertTrue(turned.isFinishing());
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheLandscapePhotoUprightAndCropsItSo() throws Exception {
        login("1", "4");
        ActivityController<A022ExternalCameraActivity> controller = externalCamera();
        takePhoto(controller.get(), new SyntheticSheet("5555", "40000101", "11", true));
        A022ExternalCameraActivity turned = controller.recreate().get();
        CropImageView crop = turned.findViewById(R.id.a022_img_photo);
        TestHost.idleUntil(() -> !turned.busy);
        assertEquals(PHOTO_H / 4, crop.getBitmap().getWidth());
        assertCorners(crop.getCropPoints(), 23, 20, 277, 380);

        turned.findViewById(R.id.a022_btn_ok).performClick();
        TestHost.idleUntil(turned::isFinishing);
        assertSheetCropped(Shadows.shadowOf(turned).getResultIntent().getStringExtra("extra_key_ret_prepared_file_path"), false);
    }

    // ---------------------------------------------------------------- helpers

    /** A022 as A02 starts it in manual mode, without the help. */
    static A022ExternalCameraActivity openExternalCamera() {
        return externalCamera().get();
    }

    static ActivityController<A022ExternalCameraActivity> externalCamera() {
        return Robolectric.buildActivity(A022ExternalCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), A022ExternalCameraActivity.class)
                        .putExtra("extra_key_arg_help_dialog_flg", false)
                        .putExtra("extra_key_arg_image_save_directory",
                                FileUtil.getFilePath(RuntimeEnvironment.getApplication(), "ImageResultGJO"))).setup();
    }

    /** The other camera app reports OK but leaves its file empty; A022 says it cannot read the photo. */
    static void takeEmptyPhoto(A022ExternalCameraActivity a022) {
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(a022).getNextStartedActivityForResult();
        Shadows.shadowOf(a022).receiveResult(capture.intent, Activity.RESULT_OK, null);
        dialogWith(string(R.string.a022_dialog_load_photo_failed_message));
    }

    /** A finger moves a corner of the crop frame (points of the photo as shown); the buttons wait meanwhile. */
    static void dragCorner(A022ExternalCameraActivity a022, Point from, Point to) {
        CropImageView crop = a022.findViewById(R.id.a022_img_photo);
        Matrix toView = new Matrix(crop.getImageMatrix());
        toView.preScale((float) crop.getDrawable().getIntrinsicWidth() / crop.getBitmap().getWidth(),
                (float) crop.getDrawable().getIntrinsicHeight() / crop.getBitmap().getHeight());
        toView.postTranslate(crop.getPaddingLeft(), crop.getPaddingTop());
        float[] p = {from.x, from.y, to.x, to.y};
        toView.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        assertFalse(a022.findViewById(R.id.a022_btn_ok).isEnabled());
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p[2], p[3], 0));
        assertTrue(a022.findViewById(R.id.a022_btn_ok).isEnabled());
        boolean moved = false;
        for (Point point : crop.getCropPoints()) {
            moved |= Math.abs(point.x - to.x) <= 2 && Math.abs(point.y - to.y) <= 2;
        }
        assertTrue(moved);
    }

    /** A02 as the tutorial opens it; the display creates the preview surface, the preview starts the camera. */
    static ActivityController<A02CameraActivity> startCamera() {
        ActivityController<A02CameraActivity> camera = Robolectric.buildActivity(A02CameraActivity.class,
                new Intent(TestHost.prepareHost(), A02CameraActivity.class)).setup();
        TestHost.idleUntil(() -> camera.get().imgCamera01 != null && camera.get().imgCamera01.camera != null
                && Shadows.shadowOf(camera.get().imgCamera01.camera).isPreviewing());
        return camera;
    }

    /**
     * A back camera with a torch, on a device with a flash (the flash setting is on by default): the parameters it
     * keeps when it is opened again, which the test forgets at its end (forgetTorch).
     */
    static Camera.Parameters cameraWithTorch() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        Shadows.shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.release();
        return parameters;
    }

    /** Robolectric keeps a camera's parameters from test to test: the next test's camera starts from its defaults. */
    static void forgetTorch() {
        ShadowCamera.clearCameraInfo();
        CaptureJobTest.addBackCamera();
    }

    /** The system while A022 is in front: A02 pauses, stops and its preview surface goes. */
    static void leaveForeground(ActivityController<A02CameraActivity> camera) {
        camera.pause().stop();
        surface(camera.get().imgCamera01, false);
    }

    /** The system when A022 has finished: A02 starts and resumes and its preview surface comes back. */
    static void returnToForeground(ActivityController<A02CameraActivity> camera) {
        // the starts seen so far (A022, the other app) were checked through their results
        while (Shadows.shadowOf(camera.get()).getNextStartedActivity() != null) {
            continue;
        }
        camera.restart().resume();
        surface(camera.get().imgCamera01, true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void surface(SurfaceView view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        if (created) {
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
        }
    }

    /** The camera hands preview frames until the screen starts the next one. */
    static Intent showFramesUntilStarted(A02CameraActivity a02) {
        Intent[] next = new Intent[1];
        TestHost.idleUntil(() -> {
            Camera device = a02.imgCamera01.camera;
            if (device != null && Shadows.shadowOf(device).isPreviewing()) {
                Camera.Size size = device.getParameters().getPreviewSize();
                Shadows.shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            }
            return (next[0] = Shadows.shadowOf(a02).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** The other camera app: the IMAGE_CAPTURE intent's output URI gets the JPEG of the sheet, then RESULT_OK. */
    static void takePhoto(A022ExternalCameraActivity a022, SyntheticSheet sheet) throws Exception {
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(a022).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(sheet.jpeg(PHOTO_W, PHOTO_H));
        }
        Shadows.shadowOf(a022).receiveResult(capture.intent, Activity.RESULT_OK, null);
        CropImageView crop = a022.findViewById(R.id.a022_img_photo);
        TestHost.idleUntil(() -> !a022.busy && crop.getBitmap() != null && crop.getBitmap().getWidth() == PHOTO_H / 4);
    }

    static void assertCorners(Point[] points, int left, int top, int right, int bottom) {
        int[][] expected = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        for (int i = 0; i < 4; i++) {
            assertEquals("x of corner " + i, expected[i][0], points[i].x, 3);
            assertEquals("y of corner " + i, expected[i][1], points[i].y, 3);
        }
    }

    /**
     * The saved JPEG: the four-skills sheet size (1654 x 2307) turned back to the sensor's landscape, in a black
     * margin of 3% (50 px); the three corner marks where the sheet puts them (turned by 180 degrees if asked) and
     * white paper between.
     */
    static void assertSheetCropped(String path, boolean turned) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        Bitmap out = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(out);
        assertEquals(2307 + 100, out.getWidth());
        assertEquals(1654 + 100, out.getHeight());
        assertTrue(luma(out, 10, 10) < 30);
        // marks: top left, top right and bottom left of the upright sheet, none at its bottom right
        int[][] marks = {{174, 1578}, {174, 173}, {2232, 1578}};
        int[] none = {2232, 173};
        if (turned) {
            marks = new int[][]{{2232, 173}, {2232, 1578}, {174, 173}};
            none = new int[]{174, 1578};
        }
        for (int[] mark : marks) {
            assertTrue(luma(out, mark[0], mark[1]) < 80);
        }
        assertTrue(luma(out, none[0], none[1]) > 200);
        assertTrue(luma(out, 1215, 875) > 200);
    }

    static int luma(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }
}
