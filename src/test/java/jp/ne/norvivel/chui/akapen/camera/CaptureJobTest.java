package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.dialog.LogUploadDialog;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.business.SyntheticSheet;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import stubdevice.ShadowDeviceCamera;
import stubdevice.ShadowDeviceSurfaceView;
import stubserver.StubServer;

/**
 * J10: the camera screen on the legacy camera. The device hands preview frames and the photo of a synthetic
 * sheet; the native stand-in finds the marks and crops the codes, AppUtil.readCode reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceSurfaceView.class})
public class CaptureJobTest extends WithStubServer {

    static final String REMOTE_LOG = "/camerabackend/remotelogManagementService/";

    @Before
    public void setUp() throws Exception {
        addBackCamera();
        AppConstants.retryCount = 0;
        AppConstants.premiumFlag = false;
    }

    /** The device's one camera: the back camera, its sensor turned by 90 degrees as on a phone. */
    static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void sheetFoundInThePreviewIsShotReadAndOpensThePreviewScreen() throws Exception {
        login("1", "4");
        String[] kadai = importFourSkillsKadai();
        // as the tutorial opens the camera: the help cover first, a tap on it starts the camera
        Intent intent = new Intent(TestHost.prepareHost(), A02CameraActivity.class)
                .putExtra("DIALOG_HELP_SHOW", 1).putExtra("permission_back", true);
        A02CameraActivity a02 = startCamera(intent);
        a02.tempCover.performClick();
        AndroidProcessImage view = a02.imgCamera01;

        SyntheticSheet sheet = new SyntheticSheet("5555", kadai[0], "12", true);
        ShadowDeviceCamera.setPicture(sheet.jpeg(pictureSize(view).width, pictureSize(view).height));
        showFramesUntilFocusRuns(view, sheet);
        Shadows.shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);

        TestHost.idleUntil(() -> Shadows.shadowOf(a02).peekNextStartedActivity() != null);
        Intent preview = Shadows.shadowOf(a02).getNextStartedActivity();
        assertEquals(A03PreviewScreenActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(a02.isFinishing());
        assertEquals(kadai[0], CameraFinder.imageFileNames.get(0));
        assertEquals("12", CameraFinder.pageFileNames.get(0));
        assertEquals("5555", CameraFinder.answerFileNames.get(0));
        assertEquals(kadai[1], view.tangenName);
        // A03 shows the unit of the code that was read
        A03PreviewScreenActivity a03 = Robolectric.buildActivity(A03PreviewScreenActivity.class, preview).setup().get();
        assertEquals(kadai[1], a03.userNameView.getText().toString());
        String base = CameraFinder.numberCodeFileNames.get(0).replace(".png", "");
        assertTrue(new File(base + "_binary.jpg").length() > 0);
        assertFalse(new File(base + ".png").exists());
        assertTrue(read(new File(FileUtil.getFilePath(a02, "system_log.txt"))).contains("Capture type: Video mode (automatic)"));
    }

    @Test
    public void photoWithoutMarksShowsErr0004AndOkRestartsThePreview() throws Exception {
        login("1", "4");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImage view = a02.imgCamera01;

        AlertDialog error = shoot(a02, new SyntheticSheet("5555", "40000101", "11", false),
                ErrorHandler.getErrorMessage("ERR0004"));
        assertFalse(Shadows.shadowOf(view.camera).isPreviewing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> Shadows.shadowOf(view.camera).isPreviewing());
        assertEquals(1, AppConstants.retryCount);
        // the frames are looked at again: a sheet in view starts the focus run for the next shot
        showFramesUntilFocusRuns(view, new SyntheticSheet("5555", "40000101", "11", true));
    }

    @Test
    public void afterTheRetriesTheSendLogDialogUploadsTheLog() throws Exception {
        // the send-log dialog uploads only in the akapen mode, where the log is written
        login("0", "1");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        AndroidProcessImage view = a02.imgCamera01;
        SyntheticSheet blank = new SyntheticSheet("2929", "1101000000000101", "11", false);
        for (int retry = 0; retry < 2; retry++) {
            shoot(a02, blank, ErrorHandler.getErrorMessage("ERR0004")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idleUntil(() -> Shadows.shadowOf(view.camera).isPreviewing());
        }
        assertEquals(2, AppConstants.retryCount);
        // the third failure: a code with a digit that cannot be read
        shoot(a02, new SyntheticSheet("2929", "11010000?0000101", "11", true), ErrorHandler.getErrorMessage("ERR0007"))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog sendLog = dialogWith(a02.getString(jp.co.norvivel.fourskills.camera.R.string.txt_error_message));
        File csv = new File(FileUtil.getFilePath(a02, "ErrorLog/errorLog.csv"));
        TestHost.idleUntil(() -> csv.exists() && read(csv).contains("OCR misreading error"));

        // the session has expired meanwhile: the 403 leads to the refresh and the upload again
        server.expireSessions();
        sendLog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idleUntil(() -> AppConstants.retryCount == 0);
        List<StubServer.Request> uploads = server.requests(REMOTE_LOG);
        assertEquals(2, uploads.size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        StubServer.Request upload = uploads.get(1);
        assertEquals(AppDataHelper.getUserString("session_Key"), upload.header);
        assertEquals("LOG", new org.json.JSONObject(upload.fields.get("data")).getString("TAG"));
        ZipFile zip = new ZipFile(upload.files.get("logfile"), "ZIP_PASSWORD".toCharArray());
        FileHeader entry = zip.getFileHeaders().get(0);
        assertTrue(entry.isEncrypted());
        assertTrue(entry.getFileName().endsWith("_error.csv"));
        String log = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Detect answer paper error"));
        // the misread row: member, screen, error, code read, sheet id, page
        String misread = log.lines().filter(l -> l.endsWith("OCR misreading error")).findFirst().get();
        assertTrue(misread, misread.endsWith(",12345678,A02-3,ERR0007,11010000?0000101,2929,11,OCR misreading error"));
        TestHost.idleUntil(() -> Shadows.shadowOf(view.camera).isPreviewing());
    }

    @Test
    public void aLogUploadThatTheServerStillRefusesAfterTheRefreshIsSentOnceMore() throws Exception {
        login("0", "1");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        ErrorLogger.appendLogRow(a02, "20260101000000", "1.0", "device", "id", "1", "12345678", "A02-3", "ERR0004",
                "", "", "", "Detect answer paper error");
        AlertDialog sendLog = new LogUploadDialog(a02, "", "はい", 1);
        sendLog.show();

        // no session is accepted, the refreshed one neither: one refresh, one more upload, then ERR0023
        server.refuseSessions();
        sendLog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialogWith(ErrorHandler.getErrorMessage("ERR0023"));
        assertEquals(2, server.requests(REMOTE_LOG).size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
    }

    @Test
    public void codeWithAnUnreadableDigitShowsErr0007() throws Exception {
        login("1", "4");
        importFourSkillsKadai();
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));

        shoot(a02, new SyntheticSheet("5555", "4000?101", "11", true),
                ErrorHandler.getErrorMessage("ERR0007_FOUR_SKILLS"));
        assertEquals("4000?101", CameraFinder.imageFileNames.get(0));
        assertEquals(5, a02.screenMode);
    }

    @Test
    public void codesThatAreReadButNotAcceptedShowErr0008() throws Exception {
        login("1", "4");
        String code = importFourSkillsKadai()[0];
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        String err0008 = ErrorHandler.getErrorMessage("ERR0008_FOUR_SKILLS");

        // a sheet id the app does not know
        shoot(a02, new SyntheticSheet("1234", code, "11", true), err0008).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1234", CameraFinder.answerFileNames.get(0));
        TestHost.idleUntil(() -> Shadows.shadowOf(a02.imgCamera01.camera).isPreviewing());
        // a page number after the total
        shoot(a02, new SyntheticSheet("5555", code, "21", true), err0008).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("21", CameraFinder.pageFileNames.get(0));
        TestHost.idleUntil(() -> Shadows.shadowOf(a02.imgCamera01.camera).isPreviewing());
        // a code that is not in the kadai data
        shoot(a02, new SyntheticSheet("5555", "49999999", "11", true), err0008);
        assertEquals("49999999", CameraFinder.imageFileNames.get(0));
        assertEquals(null, Shadows.shadowOf(a02).getNextStartedActivity());
    }

    @Test
    public void photoThatCannotBeSavedShowsErr0006AndOkRestartsThePreview() throws Exception {
        login("1", "4");
        A02CameraActivity a02 = startCamera(new Intent(TestHost.prepareHost(), A02CameraActivity.class));
        fillStorage(a02);
        SyntheticSheet sheet = new SyntheticSheet("5555", "40000101", "11", true);
        shoot(a02, sheet, ErrorHandler.getErrorMessage("ERR0006")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(a02.progressDialog.isShowing());
        TestHost.idleLooperUntil(() -> Shadows.shadowOf(a02.imgCamera01.camera).isPreviewing());
        showFramesUntilFocusRuns(a02.imgCamera01, sheet);
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in through the stub's loginService and stores the user with the issued keys, as A01 does. */
    static UserRecord login(String appMode, String appCd) throws Exception {
        AppDataHelper.setAppMode(appMode);
        return TestHost.login("12345678", "pass1234", "はなこ", appCd);
    }

    /** Imports the stub's four-skills CSV as the version check does; returns the last row's code and unit. */
    static String[] importFourSkillsKadai() throws Exception {
        List<String[]> rows = TestHost.importKadai("4", "kadai_four_skills_data.csv");
        String[] row = rows.get(rows.size() - 1);
        return new String[]{row[0], row[1]};
    }

    /** Starts A02; the display creates the preview surface, the preview opens and starts the camera. */
    static A02CameraActivity startCamera(Intent intent) {
        A02CameraActivity a02 = Robolectric.buildActivity(A02CameraActivity.class, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a02.imgCamera01);
        TestHost.idleUntil(() -> a02.imgCamera01.camera != null && Shadows.shadowOf(a02.imgCamera01.camera).isPreviewing());
        return a02;
    }

    static Camera.Size pictureSize(AndroidProcessImage view) {
        return view.camera.getParameters().getPictureSize();
    }

    /** The device hands preview frames of the sheet until the preview starts the focus run for the shot. */
    static void showFramesUntilFocusRuns(AndroidProcessImage view, SyntheticSheet sheet) throws InterruptedException {
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        byte[] frame = sheet.nv21(size.width, size.height);
        long end = System.currentTimeMillis() + 20000;
        while (!Shadows.shadowOf(view.camera).hasRequestedAutoFocus()) {
            assertTrue("no focus run after the frames", System.currentTimeMillis() < end);
            Shadows.shadowOf(view.camera).invokePreviewCallback(frame);
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The shutter, the focus, the device's photo of the sheet, then the dialog with the message. */
    static AlertDialog shoot(A02CameraActivity a02, SyntheticSheet sheet, String message) {
        AndroidProcessImage view = a02.imgCamera01;
        ShadowDeviceCamera.setPicture(sheet.jpeg(pictureSize(view).width, pictureSize(view).height));
        a02.shutterButton.performClick();
        Shadows.shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);
        return dialogWith(message);
    }

    /** The camera screens' photo folder cannot be written, as on a full storage: a file stands in its place. */
    static void fillStorage(Context context) throws java.io.IOException {
        File photos = new File(FileUtil.getFilePath(context, "ImageResultGJO"));
        photos.delete();
        assertTrue(photos.createNewFile());
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog dialogWith(String message) {
        BooleanSupplier shown = () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(Shadows.shadowOf(d).getMessage()));
        };
        TestHost.idleUntil(shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
