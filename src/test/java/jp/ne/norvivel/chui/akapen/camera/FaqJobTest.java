/*
 * Robolectric tests of the FAQ screens. One test lets the start screen place the FAQ store file,
 * then checks that the summary list is filled from that store and that tapping a row starts the
 * detail screen, which shows that row's question and answer. The other test starts the summary
 * with no store, and then the detail with an entry the store lacks, and expects the cannot-get-FAQ
 * dialog both times. setUp stores a user and prepares the host before each test. tearDown clears
 * the static lastSyncDate, so a date set by one test does not reach the next.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;

import app.exam.model.FaqItem;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.ui.FaqDetailActivity;
import app.ui.FaqSummaryActivity;
import jp.co.norvivel.fourskills.camera.R;

/** J24: the FAQ list reads the shipped FAQ store; a tap shows the answer. */
@RunWith(RobolectricTestRunner.class)
public class FaqJobTest {

    /**
     * The application returned by TestHost.prepareHost, used to build file paths and to load
     * strings.
     */
    Application app;

    @Before
    public void setUp() {
        TestHost.storeUser("12345678", "4");
        app = TestHost.prepareHost();
    }

    @After
    public void tearDown() {
        // lastSyncDate is static and outlives a test; leaving a recent date set would make a later
        // start screen skip its sync check.
        AppDataHelper.lastSyncDate = null;
    }

    @Test
    public void listShowsStoreQuestionsAndTapShowsAnswer() {
        // the start screen puts the shipped store where FaqDatabase opens it (recent check: no download)
        AppDataHelper.lastSyncDate = new Date();
        // setup runs the start screen through its lifecycle; with the recent sync date it puts the
        // shipped store in place without a download, which the next line checks on disk.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(new File(FileUtil.getFilePath(app, "FAQ_Master.sqlite")).exists());

        FaqSummaryActivity summary = Robolectric.buildActivity(FaqSummaryActivity.class,
                TestHost.tapSetting("よくある質問")).setup().get();
        ListView list = summary.findViewById(R.id.listFAQ);
        // The list fills after the first frame, so the looper is idled until the adapter has rows
        // before they are counted.
        TestHost.idleLooperUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("答案用紙がうまく読み取れません。", ErrorNoticeJobTest.text(list.getAdapter(), 0, R.id.txtFAQTitle));
        assertEquals(4, ((FaqItem) list.getAdapter().getItem(0)).categoryId);

        // Row 1 is clicked with position 1 and id 1; the summary starts the detail for a result,
        // so the intent is taken from that record.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertEquals(FaqDetailActivity.class.getName(), next.getComponent().getClassName());

        // The detail is built from the very intent the summary sent, so the title and answer it
        // shows come from that intent's extras.
        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class, next).setup().get();
        assertEquals("提出した答案はどこで確認できますか。",
                ((TextView) detail.findViewById(R.id.txtFAQTitle)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.txtFAQAnswer)).getText().toString()
                .startsWith("提出一覧画面で、提出前の答案を確認できます。"));
        detail.findViewById(R.id.btnBack).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void missingStoreOrEntryShowsCannotGetFaq() {
        String cannot = app.getString(R.string.chuzemi_new_device_dialog_cannot_get_faq);
        // No store file exists in this test, so the summary has nothing to read; the looper runs
        // until the latest alert is showing with the cannot-get-FAQ message.
        FaqSummaryActivity summary = Robolectric.buildActivity(FaqSummaryActivity.class).setup().get();
        TestHost.idleLooperUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && cannot.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        assertEquals(0, ((ListView) summary.findViewById(R.id.listFAQ)).getAdapter().getCount());

        // The store is copied from the assets first, so that the detail's failure below comes from
        // the unknown entry and not from a missing file.
        new FileUtil().copyAsset("FAQ_Master.sqlite", summary, FileUtil.getStoragePath(app));
        // The extra keys are spelled exactly as the detail screen reads them; number 99 under
        // category 4 is the entry expected to be absent.
        Intent unknown = new Intent(app, FaqDetailActivity.class).putExtra("faq_detail_zemi_kbn", 4)
                .putExtra("faqd_etail_faq_no", 99);
        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class, unknown).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(cannot, String.valueOf(shadowOf(dialog).getMessage()));
        assertFalse(detail.isFinishing());
        // Pending main-looper tasks are drained so that none of them runs after the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
