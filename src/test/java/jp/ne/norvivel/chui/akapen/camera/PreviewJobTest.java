/*
 * Robolectric tests of the preview screen A03 as it opens after a capture. Each test logs a user
 * in and imports kadai where needed. PreviewFixtures.leaveCapture writes the photo, the processed
 * sheet and the code crop, and fills the static lists of CameraFinder that A03 reads as if the
 * capture had just finished. The tests then press OK, retake or the image. They check the started
 * intent and the pages ExamDao holds for the current user: a page shot again replaces the stored
 * one, a full course keeps only pages of kadai already stored, and retake stores nothing.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.dialogWith;
import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.nextStarted;
import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.string;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.leaveCapture;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.login;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.storedPages;
import static jp.ne.norvivel.chui.akapen.camera.TestHost.importKadai;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import app.exam.dao.ExamDao;
import app.exam.model.ExamEntry;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;

/** J14: the preview shows the processed sheet and its unit, OK keeps the page and opens A04, retake returns to A02. */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobTest extends WithStubServer {

    /** A03 as the capture opens it, after the sheet was processed. */
    static A03PreviewScreenActivity openPreview() {
        // setup() returns A03 already resumed, with the sheet loaded from the files leaveCapture
        // wrote.
        return preview(previewIntent()).get();
    }

    static Intent previewIntent() {
        // The flag is passed as the string "0", the form every test here gives it.
        return new Intent(RuntimeEnvironment.getApplication(), A03PreviewScreenActivity.class).putExtra("preview_black_belt_flag", "0");
    }

    static ActivityController<A03PreviewScreenActivity> preview(Intent intent) {
        return Robolectric.buildActivity(A03PreviewScreenActivity.class, intent).setup();
    }

    @Test
    public void okStoresThePageAndOpensTheListAndTheSamePageAgainOverridesIt() throws Exception {
        // App mode "0" and app code "1", the course whose limit of ten kadai the limit test relies
        // on.
        login("0", "1");
        // Row 1 of the imported kadai; column 0 is the kadai code and column 1 the unit name
        // checked below.
        String[] kadai = importKadai("1", "kadai_kozemi_data.csv").get(1);
        // Sheet id "5555" and page code "12"; the stored page below is expected to read page "1"
        // of total "2".
        String first = leaveCapture(kadai[0], "5555", "12");
        A03PreviewScreenActivity a03 = openPreview();

        // the processed sheet, decoded at 1/4, and the unit of the code that was read
        Bitmap shown = ((BitmapDrawable) ((ImageView) a03.findViewById(R.id.imgExam)).getDrawable()).getBitmap();
        // leaveCapture draws a 480 by 640 sheet, so a decode at 1/4 gives 120 by 160.
        assertEquals(120, shown.getWidth());
        assertEquals(160, shown.getHeight());
        assertEquals(kadai[1], a03.userNameView.getText().toString());

        a03.okButton.performClick();
        Intent list = nextStarted(a03);
        assertEquals(A04SubmissionActivity.class.getName(), list.getComponent().getClassName());
        assertNull(list.getStringExtra("Override"));
        // The lookup defaults to true, so false here means A03 put the extra as false.
        assertFalse(list.getBooleanExtra("MaxPapers", true));
        assertTrue(a03.isFinishing());
        List<ExamEntry> pages = storedPages();
        assertEquals(1, pages.size());
        assertEquals(kadai[0], pages.get(0).kadai);
        assertEquals(kadai[1], pages.get(0).subjectCode);
        assertEquals("1", pages.get(0).pageNo);
        assertEquals("2", pages.get(0).totalPage);
        assertEquals("5555", pages.get(0).sheetId);
        // The stored timestamp is the file name of the base path leaveCapture returned, without
        // its directory.
        assertEquals(new File(first).getName(), pages.get(0).timestamp);

        // the same page shot again replaces the stored one
        String second = leaveCapture(kadai[0], "5555", "12");
        A03PreviewScreenActivity again = openPreview();
        again.okButton.performClick();
        list = nextStarted(again);
        // A second OK for the same kadai and page code puts Override on the A04 intent, and the
        // page count stays at one.
        assertEquals("Override", list.getStringExtra("Override"));
        pages = storedPages();
        assertEquals(1, pages.size());
        assertEquals(new File(second).getName(), pages.get(0).timestamp);
    }

    @Test
    public void aPreviewDestroyedWhileItsPageIsSavedStillOpensTheList() throws Exception {
        login("0", "1");
        leaveCapture("1101000000000101", "5555", "11");
        ActivityController<A03PreviewScreenActivity> preview = preview(previewIntent());
        // OK starts the saving; the screen is torn down before it reports, and the save must still
        // finish and start A04.
        preview.get().okButton.performClick();
        // the screen goes (the device turned) before the saving task reports
        preview.pause().stop().destroy();
        assertEquals(A04SubmissionActivity.class.getName(), nextStarted(preview.get()).getComponent().getClassName());
        assertEquals(1, storedPages().size());
    }

    @Test
    public void aReadOnlyChumoshiPreviewShowsAndOpensTheImageItWasGiven() throws Exception {
        login("0", "3");
        String image = leaveCapture("1301000000000101", "5555", "11") + "_binary.jpg";
        A03PreviewScreenActivity a03 = preview(previewIntent().putExtra("pathImage", image).putExtra("isReadOnly", true)).get();
        assertNotNull(((ImageView) a03.findViewById(R.id.imgExam)).getDrawable());
        a03.findViewById(R.id.imgExam).performClick();
        // Clicking the image opens a screen that carries the same path it was given.
        assertEquals(image, nextStarted(a03).getStringExtra("pathImage"));
    }

    @Test
    public void atTheCourseLimitOnlyPagesOfAStoredKadaiAreKept() throws Exception {
        login("0", "1");
        // ten kadai are kept already, the limit of the Kozemi course
        ExamDao dao = new ExamDao(RuntimeEnvironment.getApplication());
        dao.open();
        for (int i = 0; i < 10; i++) {
            // Ten kadai codes, 1101000000000210 through 1101000000000219, all for the current
            // user.
            dao.insertExam("11010000000002" + (10 + i), "単元" + i, "/x/p" + i + ".zip", "p" + i,
                    "12345678", 1, AppDataHelper.getUserLong("user_Id"), "3", "1", "0001", "1", "2", 0);
        }
        dao.helper.close();

        // Kadai ending 0299 is not among the ten, so at the limit A04 opens with MaxPapers true
        // and nothing is added.
        leaveCapture("1101000000000299", "0001", "12");
        A03PreviewScreenActivity a03 = openPreview();
        a03.okButton.performClick();
        assertTrue(nextStarted(a03).getBooleanExtra("MaxPapers", false));
        assertEquals(10, storedPages().size());

        // the second page of a kept kadai still fits
        leaveCapture("1101000000000210", "0001", "22");
        A03PreviewScreenActivity more = openPreview();
        more.okButton.performClick();
        assertFalse(nextStarted(more).getBooleanExtra("MaxPapers", true));
        assertEquals(11, storedPages().size());
    }

    @Test
    public void retakeAsksFirstAndThenReturnsToTheCamera() throws Exception {
        login("0", "1");
        leaveCapture("1101000000000101", "5555", "11");
        A03PreviewScreenActivity a03 = openPreview();

        a03.retakeButton.performClick();
        // cancel keeps the preview
        PreviewFixtures.click(dialogWith(string(R.string.d02_a03_01_content)), DialogInterface.BUTTON_POSITIVE);
        assertFalse(a03.isFinishing());
        a03.retakeButton.performClick();
        // The negative button confirms the retake: A02 is started and A03 finishes.
        PreviewFixtures.click(dialogWith(string(R.string.d02_a03_01_content)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A02CameraActivity.class.getName(), nextStarted(a03).getComponent().getClassName());
        assertTrue(a03.isFinishing());
        // Retake leaves nothing in the page store.
        assertEquals(0, storedPages().size());
    }
}
