package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import app.exam.dao.ExamDao;
import app.exam.model.ExamEntry;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/** The user, the kadai store, the files the capture leaves and the waits that the J13-J16 tests share. */
final class PreviewFixtures {

    private static int pageCounter;

    private PreviewFixtures() {
    }

    /** Logs in through the stub's loginService and stores the user with the issued keys, as A01 does. */
    static UserRecord login(String appMode, String appCd) throws Exception {
        AppDataHelper.setAppMode(appMode);
        AppConstants.debugFlag = false;
        AppConstants.premiumFlag = false;
        return TestHost.login("12345678", "pass1234", "はなこ", appCd);
    }

    /**
     * Leaves what the capture leaves for the preview: the photo <ts>.png, the processed sheet (<ts>_binary.png,
     * or <ts>_binary.jpg for the four-skills and Shozemi courses), the code crop <ts>.bmp, and the lists of
     * CameraFinder (kadai code, sheet id, page code). Returns the base path <dir>/<ts>.
     */
    static String leaveCapture(String kadai, String sheetId, String pageCode) throws IOException {
        File dir = new File(FileUtil.getFilePath(RuntimeEnvironment.getApplication(), "ImageResultGJO"));
        dir.mkdirs();
        String base = new File(dir, String.format("202601021%05d", ++pageCounter)).getPath();
        Bitmap sheet = sheet(480, 640);
        write(sheet, Bitmap.CompressFormat.PNG, new File(base + ".png"));
        write(sheet, Bitmap.CompressFormat.PNG, new File(base + "_binary.png"));
        write(sheet, Bitmap.CompressFormat.JPEG, new File(base + "_binary.jpg"));
        Files.write(new File(base + ".bmp").toPath(), bmp(sheet(320, 40)));
        CameraFinder.numberCodeFileNames.clear();
        CameraFinder.numberCodeFileNames.add(base + ".png");
        CameraFinder.imageFileNames.clear();
        CameraFinder.imageFileNames.add(kadai);
        CameraFinder.answerFileNames.clear();
        CameraFinder.answerFileNames.add(sheetId);
        CameraFinder.pageFileNames.clear();
        CameraFinder.pageFileNames.add(pageCode);
        return base;
    }

    /** A white page with a black frame and a black block in its upper left quarter. */
    static Bitmap sheet(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        canvas.drawRect(width / 8f, height / 8f, width / 2f, height / 2f, ink);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(4);
        canvas.drawRect(2, 2, width - 2, height - 2, ink);
        return bitmap;
    }

    static void write(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 95, out);
        }
    }

    /** The bitmap as a 24-bit BMP file (bottom-up rows, padded to 4 bytes), as the capture writes the code crop. */
    static byte[] bmp(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), row = (w * 3 + 3) & ~3;
        ByteBuffer b = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(54 + row * h).putInt(0).putInt(54);
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * h)
                .putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                b.put((byte) Color.blue(c)).put((byte) Color.green(c)).put((byte) Color.red(c));
            }
            for (int p = w * 3; p < row; p++) {
                b.put((byte) 0);
            }
        }
        return b.array();
    }

    /** The pages stored for the current user. */
    static List<ExamEntry> storedPages() {
        ExamDao dao = new ExamDao(RuntimeEnvironment.getApplication());
        dao.open();
        List<ExamEntry> pages = dao.findByUser(AppDataHelper.getUserLong("user_Id"));
        dao.helper.close();
        return pages;
    }

    /** Clicks a button of the dialog; the dialog hands the click to its listener through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestHost.idleUntil(() -> true);
    }

    /** The button of the screen that shows the text (the keypad's buttons have no ids). */
    static Button button(Activity activity, String text) {
        Button found = find(activity.getWindow().getDecorView(), text);
        assertTrue("no button " + text, found != null);
        return found;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
