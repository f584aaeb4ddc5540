package jp.ne.norvivel.chui.akapen.camera;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.exam.dao.ExamDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.rate.AppRate;

/** The user, the captured pages and the waits that the submission job tests share. */
final class SubmissionFixtures {

    /** the start of a TIFF file as the capture writes it (little endian, first IFD at 8, no entries) */
    static final byte[] TIFF = {'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int pageCounter;

    private SubmissionFixtures() {
    }

    /** Logs in through the stub's loginService and stores the user with the issued keys, as A01 does. */
    static UserRecord login(String appMode, String appCd) throws Exception {
        AppDataHelper.setAppMode(appMode);
        AppConstants.retryCount = 0;
        AppRate.instance = null;
        return TestHost.login("12345678", "pass1234", "はなこ", appCd);
    }

    /** The folder where the capture leaves its files. */
    static File imageDir() {
        File dir = new File(FileUtil.getExternalDir(RuntimeEnvironment.getApplication()), "ImageResultGJO");
        dir.mkdirs();
        return dir;
    }

    /**
     * Leaves the files of one captured page as the capture does (<ts>.png, <ts>_binary.png, <ts>_binary.jpg,
     * <ts>.tiff, and A03's <ts>.jpg) and stores the page as A03's OK does; returns the file base name (<ts>).
     */
    static String capturePage(String kadai, String unit, String pageNo, String totalPage, String koza, byte[] tiff)
            throws IOException {
        String ts = String.format("202601011%05d", ++pageCounter);
        File dir = imageDir();
        Bitmap sheet = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        writeImage(sheet, Bitmap.CompressFormat.PNG, new File(dir, ts + ".png"));
        writeImage(sheet, Bitmap.CompressFormat.PNG, new File(dir, ts + "_binary.png"));
        writeImage(sheet, Bitmap.CompressFormat.JPEG, new File(dir, ts + "_binary.jpg"));
        write(new File(dir, ts + ".tiff"), tiff);
        if ("2".equals(koza) || "3".equals(koza)) {
            // A03's OK copies the binary image to <ts>.jpg for these courses
            writeImage(sheet, Bitmap.CompressFormat.JPEG, new File(dir, ts + ".jpg"));
        }
        ExamDao dao = new ExamDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insertExam(kadai, unit, new File(dir, ts + ".zip").getPath(), ts, AppDataHelper.getUserString("mem_Code"), 1,
                AppDataHelper.getUserLong("user_Id"), "3", koza, "0001", pageNo, totalPage, 0);
        dao.helper.close();
        return ts;
    }

    static void writeImage(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** The next activity that the screen starts (waiting for the app's tasks). */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        TestHost.idleLooperUntil(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The alert dialog showing the message (waiting for the app's tasks). */
    static AlertDialog dialogWith(String message) {
        TestHost.idleLooperUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the dialog; the dialog hands the click to its listener through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
