/*
 * Drives the camera screen through the camera2 path under Robolectric shadows for the device,
 * image readers and capture session. setUp registers one back camera, with autofocus modes and YUV
 * and JPEG streams, and resets the static retry and premium settings. Each test logs in and runs
 * the real CheckVersionService against a stub that lists this device, so startCamera2 may assume
 * camera2. Tests then feed synthetic sheet frames or set the still the session returns. They
 * follow the result through the view state, error dialogs, CameraFinder lists and the next
 * activity.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.error.ErrorHandler;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.business.SyntheticSheet;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;
import stubdevice.ShadowDeviceCaptureSession;
import stubdevice.ShadowDeviceImageReader;
import stubdevice.ShadowDeviceSurfaceView;

/**
 * J11: the camera screen on a device that AppVersion.json white-lists for camera2. The camera2 device streams
 * the preview frames of a synthetic sheet into the app's YUV reader and its still into the JPEG reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceSurfaceView.class, ShadowDeviceImageReader.class, ShadowDeviceCaptureSession.class})
public class Camera2CaptureJobTest extends WithStubServer {

    @Before
    public void setUp() throws Exception {
        Application app = TestHost.prepareHost();
        // Built through the shadow, because real characteristics cannot be created or filled in a
        // test.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics device = Shadow.extract(back);
        device.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        device.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        device.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        // Two YUV preview sizes and one JPEG size at 640×480.
        device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(
                new int[]{ImageFormat.YUV_420_888, 640, 480}, new int[]{ImageFormat.YUV_420_888, 320, 240},
                new int[]{0x21 /* JPEG (BLOB) */, 640, 480}));
        // Registered under id "0" as the only camera the manager reports.
        Shadows.shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        // Static values carry over between tests. The ERR0004 test expects 1 after one failure,
        // then 0 after a read, so each test must start from 0.
        AppConstants.retryCount = 0;
        AppConstants.premiumFlag = false;
    }

    @Test
    public void whiteListedDeviceReadsTheSheetWithCamera2AndOpensThePreviewScreen() throws Exception {
        CaptureJobTest.login("1", "4");
        checkVersionWithWhiteList();
        // -1 picks the last data row of the CSV.
        String[] kadai = kadaiRow("kadai_four_skills_data.csv", -1);
        A02CameraActivity a02 = startCamera2(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImage2 view = a02.imgCamera2;
        // A null camera1 view shows that the white-listed camera2 path was taken.
        assertNull(a02.imgCamera01);

        // The assertions below pair "5555" with answerFileNames, the kadai code with
        // imageFileNames and "12" with pageFileNames. A last argument of false yields the sheet
        // rejected with ERR0004.
        SyntheticSheet sheet = new SyntheticSheet("5555", kadai[0], "12", true);
        // The session answers the next still request with this sheet's JPEG.
        ShadowDeviceCaptureSession.setStill(sheet::jpeg);
        showFramesUntilCaptured(view, sheet);

        // The capture and read finish off the main thread, so the test waits until A02 has started
        // the next screen.
        TestHost.idleUntil(() -> Shadows.shadowOf(a02).peekNextStartedActivity() != null);
        Intent preview = Shadows.shadowOf(a02).getNextStartedActivity();
        assertEquals(A03PreviewScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(a02.isFinishing());
        assertEquals("5555", CameraFinder.answerFileNames.get(0));
        assertEquals(kadai[0], CameraFinder.imageFileNames.get(0));
        assertEquals("12", CameraFinder.pageFileNames.get(0));
        assertEquals(kadai[1], view.tangenName);
        // Starts A03 from the intent A02 sent, to check that the unit name reaches the next
        // screen.
        A03PreviewScreenActivity a03 = Robolectric.buildActivity(A03PreviewScreenActivity.class, preview).setup().get();
        assertEquals(kadai[1], a03.userNameView.getText().toString());
        // The system log records the automatic capture mode for this capture.
        assertTrue(CaptureJobTest.read(new File(FileUtil.getFilePath(a02, "system_log.txt")))
                .contains("Capture type: Video mode (automatic)"));
    }

    @Test
    public void photoWithoutMarksShowsErr0004AndOkRestartsThePreview() throws Exception {
        CaptureJobTest.login("1", "4");
        checkVersionWithWhiteList();
        String code = kadaiRow("kadai_four_skills_data.csv", 0)[0];
        A02CameraActivity a02 = startCamera2(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImage2 view = a02.imgCamera2;
        SyntheticSheet blank = new SyntheticSheet("5555", code, "11", false);

        // the shutter takes the still at once
        ShadowDeviceCaptureSession.setStill(blank::jpeg);
        // The shutter takes the still without waiting for any preview frame.
        a02.shutterButton.performClick();
        AlertDialog error = CaptureJobTest.dialogWith(ErrorHandler.getErrorMessage("ERR0004"));
        // The failed read leaves "NC" as the sheet code.
        assertEquals("NC", view.sheetCode);
        // showPreviewFrame returns false when the view does not take the frame, which shows the
        // preview is held while the dialog is up.
        assertFalse("the preview stands still behind the dialog", ShadowDeviceCaptureSession.showPreviewFrame(blank::nv21));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the view returns to state 0 and takes frames again; that retry counts once.
        TestHost.idleUntil(() -> view.state == 0 && ShadowDeviceCaptureSession.showPreviewFrame(blank::nv21));
        assertEquals(1, AppConstants.retryCount);

        // the frames are looked at again: the sheet in view is shot and read
        SyntheticSheet sheet = new SyntheticSheet("5555", code, "11", true);
        ShadowDeviceCaptureSession.setStill(sheet::jpeg);
        showFramesUntilCaptured(view, sheet);
        TestHost.idleUntil(() -> Shadows.shadowOf(a02).peekNextStartedActivity() != null);
        // A successful read sets the retry count back to 0.
        assertEquals(0, AppConstants.retryCount);
    }

    @Test
    public void chumoshiSheetStoresTheSpeakingFlagOfItsCodeAndShowsItsUnit() throws Exception {
        // akapen mode, course 3: a 13-digit code and the page in one line
        CaptureJobTest.login("0", "3");
        checkVersionWithWhiteList();
        String[] row = kadaiRow("kadai_chumoshi_data.csv", 0);
        A02CameraActivity a02 = startCamera2(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImage2 view = a02.imgCamera2;

        // a tap on the preview runs the focus and takes the still
        ShadowDeviceCaptureSession.setStill(new SyntheticSheet(null, row[0], "11", true)::jpeg);
        // Touch down at (100, 100); state above 0 means the focus and capture have begun.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(view.state > 0);
        TestHost.idleUntil(() -> Shadows.shadowOf(a02).peekNextStartedActivity() != null);
        assertEquals(row[0], view.answerCode);
        // This sheet was built with a null id, and the view holds "0000" for it.
        assertEquals("0000", view.sheetId);
        assertEquals(row[1], view.tangenName);
        // The fourth CSV column is stored as the user's speaking_flg.
        assertEquals(row[3], AppDataHelper.getUserString("speaking_flg"));
    }

    @Test
    public void stillThatCannotBeSavedShowsErr0006AndOkRestartsThePreview() throws Exception {
        CaptureJobTest.login("1", "4");
        checkVersionWithWhiteList();
        A02CameraActivity a02 = startCamera2(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImage2 view = a02.imgCamera2;
        // Storage is filled so the still cannot be saved, which raises ERR0006 rather than a read
        // error.
        CaptureJobTest.fillStorage(a02);
        SyntheticSheet sheet = new SyntheticSheet("5555", "40000101", "11", true);

        ShadowDeviceCaptureSession.setStill(sheet::jpeg);
        a02.shutterButton.performClick();
        CaptureJobTest.dialogWith(ErrorHandler.getErrorMessage("ERR0006")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleLooperUntil(() -> view.state == 0 && ShadowDeviceCaptureSession.showPreviewFrame(sheet::nv21));
    }

    // ---------------------------------------------------------------- helpers

    /** The app's own version check against the stub, which white-lists this device: it stores the list and
     *  imports the kadai data of the app mode. */
    void checkVersionWithWhiteList() {
        // This device's Build.DEVICE name is placed in the stub's white list next to one other
        // name, so the service marks the device as white-listed.
        server.appVersion.put("white_list", "sailfish," + Build.DEVICE);
        Application app = TestHost.prepareHost();
        // Runs the service directly: onCreate, then one start command with flags 0 and start id 1.
        Robolectric.buildService(CheckVersionService.class, new Intent(app, CheckVersionService.class)).create().startCommand(0, 1);
        // The service works asynchronously; the wait ends once the white-list result is stored.
        TestHost.idleUntil(AppDataHelper::isDeviceWhitelisted);
    }

    /** Code, unit (and the other columns) of a data row of the stub's kadai CSV; -1 is the last row. */
    static String[] kadaiRow(String csv, int row) throws Exception {
        List<String> lines = Files.readAllLines(new File("stubs/server/data/" + csv).toPath(), StandardCharsets.UTF_8);
        // Index row+1 skips the header line, so row 0 is the first data line and -1 is the last
        // line. Cells are split on each comma.
        return lines.get(row < 0 ? lines.size() - 1 : row + 1).split(",");
    }

    /** Starts A02; the display creates the surface, the camera opens and the repeating preview runs. */
    static A02CameraActivity startCamera2(Intent intent) {
        assertTrue(AppDataHelper.isDeviceWhitelisted());
        A02CameraActivity a02 = Robolectric.buildActivity(A02CameraActivity.class, intent).setup().get();
        // The camera opens asynchronously; the view is ready only once the repeating preview runs.
        TestHost.idleUntil(() -> a02.imgCamera2 != null && a02.imgCamera2.ready);
        return a02;
    }

    /** The device streams frames of the sheet until the view takes the still. */
    static void showFramesUntilCaptured(AndroidProcessImage2 view, SyntheticSheet sheet) throws InterruptedException {
        // A 20-second limit: the loop fails the test instead of hanging if no still is ever taken.
        long end = System.currentTimeMillis() + 20000;
        // Each pass pushes one NV21 frame, sleeps 20 ms for the background analysis, and idles the
        // main looper to deliver its callbacks, until the view leaves state 0.
        while (view.state == 0) {
            assertTrue("no still after the frames", System.currentTimeMillis() < end);
            ShadowDeviceCaptureSession.showPreviewFrame(sheet::nv21);
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The output streams of the camera: {format, width, height} each. */
    static StreamConfigurationMap streams(int[]... outputs) {
        StreamConfiguration[] configurations = new StreamConfiguration[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            // The last argument, false, marks each configuration as an output stream.
            configurations[i] = new StreamConfiguration(outputs[i][0], outputs[i][1], outputs[i][2], false);
        }
        // No frame or stall durations are given; the remaining arguments are passed null or false.
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(configurations, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false, false);
    }
}
