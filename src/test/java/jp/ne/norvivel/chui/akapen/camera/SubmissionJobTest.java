/*
 * Drives the answer-sheet submission flow under Robolectric against a stub HTTP server. Each test
 * logs in through the fixtures, stores captured pages, builds the submission list activity (or the
 * preview activity) and clicks through its dialogs. It then inspects the requests the stub
 * recorded for the submit path: the uploaded zip is opened with zip4j to check which files were
 * sent, and the data form field is parsed as JSON to check how pages are grouped per kadai.
 * CameraFinder's static name lists outlive a single test, so tearDown empties them after each one.
 * Dialogs are found by their message text, so each step must act on the dialog that the previous
 * click opened.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.string;
import static jp.ne.norvivel.chui.akapen.camera.PreviewFixtures.storedPages;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.TIFF;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.capturePage;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.click;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.dialogWith;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.imageDir;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.login;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.error.ErrorHandler;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import stubserver.StubServer;

/** J17 (submission list and upload) and the four-skills submit from A03, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionJobTest extends WithStubServer {

    /**
     * Path passed to server.requests to fetch the upload requests the stub recorded.
     */
    static final String SUBMIT = "/camerabackend/submitAnswerService/";
    /**
     * Kadai codes passed to capturePage; pages sharing a code are grouped into one tiff_data entry
     * of the upload, as the first test checks with two ENGLISH pages.
     */
    static final String MATH = "1101000000000101";
    static final String ENGLISH = "1101000000000102";

    @After
    public void tearDown() {
        // These lists are static on CameraFinder and the four-skills test fills them directly, so
        // clearing all four here keeps one test's names out of the next activity built in the same
        // process.
        CameraFinder.numberCodeFileNames.clear();
        CameraFinder.imageFileNames.clear();
        CameraFinder.answerFileNames.clear();
        CameraFinder.pageFileNames.clear();
    }

    @Test
    public void pagesAreListedPreviewedDeletedAndSubmitted() throws Exception {
        UserRecord user = login("0", "1");
        capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        String english1 = capturePage(ENGLISH, "高1英語 第1回 文の構造", "1", "2", "1", TIFF);
        String english2 = capturePage(ENGLISH, "高1英語 第1回 文の構造", "2", "2", "1", TIFF);
        // The activity is built only after the three pages are stored, so its list already holds
        // all three right after setup.
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();

        // the list: unit and page text of each stored page
        ListView list = a04.findViewById(R.id.lvExam);
        // One row per stored page in capture order, so row 1 is the first English page.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("高1英語 第1回 文の構造", ((TextView) row.findViewById(R.id.tvContentName)).getText().toString());
        // The page text comes from the page number and page total given to capturePage ("1" of
        // "2"), read through RubyTextView's inner textView.
        assertEquals("解答用紙：1枚目/全2枚", ((RubyTextView) row.findViewById(R.id.tvContentPage)).textView.getText().toString());
        // The error row stays hidden while the page has no error mark; the broken-TIFF test shows
        // the case where it becomes visible.
        assertEquals(View.GONE, row.findViewById(R.id.tvContentError).getVisibility());

        // preview: the binary image of the tapped page
        list.performItemClick(row, 1, 1);
        // nextStarted returns the intent the list activity launched for the tapped row.
        Intent preview = nextStarted(a04);
        assertEquals(ViewImageActivity.class.getName(), preview.getComponent().getClassName());
        // The preview points at the page's _binary.png in imageDir, not at the TIFF that gets
        // uploaded.
        assertEquals(new File(imageDir(), english1 + "_binary.png").getPath(), preview.getStringExtra("pathImage"));

        // delete the math page through the long-press confirmation
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // In this confirmation the negative button is the one that deletes; afterwards both the
        // adapter and storage hold two pages.
        click(dialogWith(string(R.string.d02_a04_04_content)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, storedPages().size());

        // submit: confirmation, password zip of the TIFFs and the JSON to the stub, then A04-2
        a04.okButton.performClick();
        // The send confirmation comes first; no upload and no next activity happen until its
        // button is clicked.
        confirm();
        Intent done = nextStarted(a04);
        assertEquals(A042SubmitionSucessActivity.class.getName(), done.getComponent().getClassName());
        List<StubServer.Request> uploads = server.requests(SUBMIT);
        // Exactly one request: both remaining pages travel in a single upload.
        assertEquals(1, uploads.size());
        // The session key goes out twice, as the header and as the session form field, and both
        // equal the key from login.
        assertEquals(user.sessionKey, uploads.get(0).header);
        assertEquals(user.sessionKey, uploads.get(0).fields.get("session"));
        // Only the two English TIFFs remain after the delete, listed in page order; tiffsIn also
        // checks that their bytes equal the fixture.
        assertEquals(List.of(english1 + ".tiff", english2 + ".tiff"), tiffsIn(uploads.get(0).files.get("zipfile")));
        JSONObject data = new JSONObject(uploads.get(0).fields.get("data"));
        assertEquals("SUBMIT", data.getString("TAG"));
        assertEquals("12345678", data.getString("user_name"));
        assertEquals("1", data.getString("koza_cd"));
        assertEquals("3", data.getString("device_cd"));
        JSONArray sheets = data.getJSONArray("tiff_data");
        // One tiff_data entry per kadai code: the two English pages share ENGLISH, so a single
        // entry carries total_page "2".
        assertEquals(1, sheets.length());
        assertEquals(ENGLISH, sheets.getJSONObject(0).getString("kadai_code"));
        assertEquals("2", sheets.getJSONObject(0).getString("total_page"));
        // tiff_name lists the entry's pages as file_name and page_no pairs in page order.
        JSONArray names = sheets.getJSONObject(0).getJSONArray("tiff_name");
        assertEquals(english1 + ".tiff", names.getJSONObject(0).getString("file_name"));
        assertEquals("1", names.getJSONObject(0).getString("page_no"));
        assertEquals(english2 + ".tiff", names.getJSONObject(1).getString("file_name"));
        assertEquals("2", names.getJSONObject(1).getString("page_no"));
    }

    @Test
    public void incompleteMultiPageKadaiIsRefusedAndRetaken() throws Exception {
        login("0", "1");
        capturePage(ENGLISH, "高1英語 第1回 文の構造", "1", "2", "1", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();

        a04.okButton.performClick();
        // With only page 1 of a two-page kadai stored, OK opens the incomplete-kadai dialog
        // instead of the send confirmation. Its positive button closes it without sending, and the
        // list stays open.
        click(dialogWith(string(R.string.d04_a04_06_content)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.requests(SUBMIT).isEmpty());
        assertFalse(a04.isFinishing());

        // retake: back to the camera for the missing page
        a04.retakeButton.performClick();
        assertEquals(A02CameraActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        // Retake both starts the camera and finishes the list activity.
        assertTrue(a04.isFinishing());
    }

    @Test
    public void offlineSubmitOffersTheResendThatUploads() throws Exception {
        login("0", "1");
        String page = capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) a04.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is kept in online so it can be restored; with no active network
        // the submit stops before any request.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);

        a04.okButton.performClick();
        confirm();
        // Offline is reported as ERR0002, and the resend action sits on the negative button.
        AlertDialog resend = dialogWith(ErrorHandler.getErrorMessage("ERR0002"));
        assertEquals(string(R.string.dialog_resend_message_left_button),
                resend.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(server.requests(SUBMIT).isEmpty());

        // The network is restored before resend is pressed, so the retried upload goes through,
        // carrying the single page's TIFF as the only zip entry.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        click(resend, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        assertEquals(List.of(page + ".tiff"), tiffsIn(server.requests(SUBMIT).get(0).files.get("zipfile")));
    }

    @Test
    public void failedUploadShowsItsErrorAndKeepsThePages() throws Exception {
        login("0", "1");
        capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        // the server cannot be reached (nothing listens on that loopback port)
        System.setProperty("server.url", "http://127.0.0.1:1");

        a04.okButton.performClick();
        confirm();
        // An unreachable server shows the same ERR0002 message. Its positive button dismisses the
        // dialog without starting A04-2, and the stored page is kept.
        click(dialogWith(ErrorHandler.getErrorMessage("ERR0002")), DialogInterface.BUTTON_POSITIVE);
        assertNull(Shadows.shadowOf(a04).getNextStartedActivity());
        assertFalse(a04.isFinishing());
        assertEquals(1, storedPages().size());
    }

    @Test
    public void brokenTiffBlocksTheSubmitUntilItsPageIsDeleted() throws Exception {
        login("0", "1");
        String good = capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        // The English page is stored with a six-byte array instead of the TIFF fixture, and the
        // TIFF check rejects it.
        capturePage(ENGLISH, "高1英語 第1回 文の構造", "1", "1", "1", new byte[]{'P', 'K', 3, 4, 0, 0});
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        ListView list = a04.findViewById(R.id.lvExam);

        // the TIFF check marks the page (error_info), shows the error row and keeps OK off
        a04.okButton.performClick();
        confirm();
        click(dialogWith(string(R.string.a04_list_error_info_tiff_header_broken_dialog)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.requests(SUBMIT).isEmpty());
        assertFalse(a04.okButton.isEnabled());
        // The English page is at index 1; its errorInfo of 1 is the mark the list reads to show
        // the error row.
        assertEquals(1, storedPages().get(1).errorInfo);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvContentError).getVisibility());
        assertEquals(string(R.string.a04_list_error_info_tiff_header_broken),
                ((TextView) row.findViewById(R.id.tvContentError)).getText().toString());

        // deleting the broken page frees OK (the error_info column decides), the next submit sends the rest only
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        click(dialogWith(string(R.string.d02_a04_04_content)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a04.okButton.isEnabled());
        a04.okButton.performClick();
        confirm();
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        JSONArray sheets = new JSONObject(server.requests(SUBMIT).get(0).fields.get("data")).getJSONArray("tiff_data");
        // Only the math page is sent: one tiff_data entry naming the good page's TIFF.
        assertEquals(1, sheets.length());
        assertEquals(good + ".tiff", sheets.getJSONObject(0).getJSONArray("tiff_name").getJSONObject(0).getString("file_name"));
    }

    @Test
    public void expiredSessionIsRefreshedOrSendsTheUserToLogin() throws Exception {
        UserRecord user = login("0", "1");
        capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();

        // 403: the session is refreshed with the auth key and the upload sent again with the new key
        server.expireSessions();
        a04.okButton.performClick();
        confirm();
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        List<StubServer.Request> uploads = server.requests(SUBMIT);
        // Two uploads: the refused first one and the retry made after the session refresh.
        assertEquals(2, uploads.size());
        // The refreshed key is stored under session_Key, and the retry's header carries it instead
        // of the login key.
        String newKey = AppDataHelper.getUserString("session_Key");
        assertNotEquals(user.sessionKey, newKey);
        assertEquals(newKey, uploads.get(1).header);

        // 403 and the refresh refused: the relogin alert, whose OK opens the login screen
        server.expireSessions();
        server.refuseRefresh();
        // A fresh list activity is built for the second round, with the page still stored.
        a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        a04.okButton.performClick();
        confirm();
        click(dialogWith(ErrorHandler.getErrorMessage("ERR0038")), DialogInterface.BUTTON_POSITIVE);
        assertEquals(A01LoginActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        // Three uploads in total: two from the first round and the single refused one here, since
        // a refused refresh ends in ERR0038 with no retry.
        assertEquals(3, server.requests(SUBMIT).size());
    }

    @Test
    public void aSessionStillRefusedAfterTheRefreshIsSentOnceMoreThenShowsErr0023() throws Exception {
        login("0", "1");
        capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();

        // Unlike expireSessions, refuseSessions keeps rejecting the session even after a refresh.
        server.refuseSessions();
        a04.okButton.performClick();
        confirm();
        dialogWith(ErrorHandler.getErrorMessage("ERR0023"));
        // Upload, one refresh, one more upload, then ERR0023: the upload is retried only once, and
        // the page stays stored.
        assertEquals(2, server.requests(SUBMIT).size());
        assertEquals(1, server.requests("/camerabackend/updateSessionService/").size());
        assertEquals(1, storedPages().size());
    }

    @Test
    public void aPageWhoseTiffIsGoneFromTheStorageIsNotSubmitted() throws Exception {
        login("0", "1");
        String page = capturePage(MATH, "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        // Deleting the TIFF after capture leaves the page row in storage with no file to put in
        // the zip.
        new File(imageDir(), page + ".tiff").delete();
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();

        // nothing to zip: the error, and the page stays in the list
        a04.okButton.performClick();
        confirm();
        // ERR0023 is shown without any request reaching the stub.
        dialogWith(ErrorHandler.getErrorMessage("ERR0023"));
        assertTrue(server.requests(SUBMIT).isEmpty());
        assertEquals(1, storedPages().size());
        assertFalse(a04.isFinishing());
    }

    @Test
    public void chumoshiSendsTiffAndJpegNamedOnceEach() throws Exception {
        login("0", "3");
        String page = capturePage("1301000000001", "中3模試 英語", "1", "1", "3", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        ListView list = a04.findViewById(R.id.lvExam);
        // For this user type the page text names the front side and the total, with no page-of
        // count.
        assertEquals("解答用紙（表面）：全1枚",
                ((RubyTextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvContentPage)).textView.getText().toString());

        a04.okButton.performClick();
        // This type's confirmation has a different bottom line, so confirm() would not match it
        // and the dialog is clicked here directly.
        click(dialogWith(string(R.string.d04_a03_02_content_top) + "\n" + string(R.string.d04_a03_02_content_bottom_chumoshi)),
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        StubServer.Request upload = server.requests(SUBMIT).get(0);
        // The zip holds the page's JPEG and its TIFF, each exactly once, listed with the jpg
        // first.
        assertEquals(List.of(page + ".jpg", page + ".tiff"), namesIn(upload.files.get("zipfile")));
        JSONObject sheet = new JSONObject(upload.fields.get("data")).getJSONArray("tiff_data").getJSONObject(0);
        assertEquals(page + ".tiff", sheet.getJSONArray("tiff_name").getJSONObject(0).getString("file_name"));
        // The sheet lists the TIFF under tiff_name and the JPEG under jpeg_name.
        assertEquals(page + ".jpg", sheet.getJSONArray("jpeg_name").getJSONObject(0).getString("file_name"));
    }

    @Test
    public void shozemiConfirmsInItsOwnDialogAndSendsTheImage() throws Exception {
        login("0", "2");
        String page = capturePage("1201000000000101", "小5国語 第1回 漢字の読み書き", "1", "1", "2", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();

        a04.okButton.performClick();
        // This confirmation uses a custom layout, so it is taken as the latest dialog and
        // confirmed through its btn_positive view rather than a DialogInterface button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btn_positive).performClick();
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        // Only the JPEG is zipped for this type; there is no TIFF entry.
        assertEquals(List.of(page + ".jpg"), namesIn(server.requests(SUBMIT).get(0).files.get("zipfile")));
    }

    @Test
    public void fourSkillsOkInThePreviewSubmitsAPageOfATwoPageKadai() throws Exception {
        UserRecord user = login("1", "4");
        String ts = "20260101120000";
        File dir = imageDir();
        // A 40×30 JPEG is written as the binary image the preview reads; its bytes are kept to
        // compare with the zip's contents.
        SubmissionFixtures.writeImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888),
                Bitmap.CompressFormat.JPEG, new File(dir, ts + "_binary.jpg"));
        byte[] jpeg = Files.readAllBytes(new File(dir, ts + "_binary.jpg").toPath());
        // what the capture leaves for A03: the photo, the kadai code, the sheet id and the page code
        CameraFinder.numberCodeFileNames.clear();
        CameraFinder.numberCodeFileNames.add(new File(dir, ts + ".png").getPath());
        CameraFinder.imageFileNames.clear();
        CameraFinder.imageFileNames.add("40000201");
        CameraFinder.answerFileNames.clear();
        CameraFinder.answerFileNames.add("0001");
        CameraFinder.pageFileNames.clear();
        CameraFinder.pageFileNames.add("11");
        // The lists are filled before the activity is built, so setup already finds the capture.
        A03PreviewScreenActivity a03 = Robolectric.buildActivity(A03PreviewScreenActivity.class,
                new Intent().putExtra("preview_black_belt_flag", 0)).setup().get();

        a03.okButton.performClick();
        // The four-skills send confirmation has its own text, and its negative button sends.
        click(dialogWith(string(R.string.d08_a07_content)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a03).getComponent().getClassName());
        StubServer.Request upload = server.requests(SUBMIT).get(0);
        assertEquals(user.sessionKey, upload.header);
        ZipFile zip = new ZipFile(upload.files.get("zipfile"), "ZIP_PASSWORD".toCharArray());
        assertTrue(zip.isEncrypted());
        // The zip entry is named from the timestamp with .jpg, not _binary.jpg, and it extracts to
        // exactly the bytes written above.
        assertEquals(ts + ".jpg", zip.getFileHeaders().get(0).getFileName());
        File out = Files.createTempDirectory("a03zip").toFile();
        zip.extractAll(out.getPath());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(out, ts + ".jpg").toPath()));
        // the preview sends the page with empty data (the submission list builds the data)
        assertEquals("{}", upload.fields.get("data"));
    }

    /** Clicks the submit confirmation's send button (the confirm text of a Kozemi user). */
    static void confirm() {
        // The message is two resource strings joined by a newline; dialogWith matches the full
        // text, so the activity must join them the same way.
        click(dialogWith(string(R.string.d04_a03_02_content_top) + "\n" + string(R.string.d04_a03_02_content_bottom)), DialogInterface.BUTTON_NEGATIVE);
    }

    /** The names in the uploaded zip, which opens only with the app's password; every TIFF in it is whole. */
    static List<String> tiffsIn(File upload) throws Exception {
        List<String> names = namesIn(upload);
        // Extracts into a new temp directory so each entry can be compared byte for byte with the
        // TIFF fixture; any entry that is not that TIFF fails the comparison.
        File out = Files.createTempDirectory("a04zip").toFile();
        new ZipFile(upload, "RESULT_ZIP_PASSWORD_PLACEHOLDER".toCharArray()).extractAll(out.getPath());
        for (String name : names) {
            assertArrayEquals(TIFF, Files.readAllBytes(new File(out, name).toPath()));
        }
        return names;
    }

    /** The names in the uploaded answer zip, which is encrypted with the app's password. */
    static List<String> namesIn(File upload) throws Exception {
        ZipFile zip = new ZipFile(upload, "RESULT_ZIP_PASSWORD_PLACEHOLDER".toCharArray());
        // Checking isEncrypted makes an unencrypted zip fail, even though its names could still be
        // listed.
        assertTrue(zip.isEncrypted());
        List<String> names = new ArrayList<>();
        // Headers come back in the order stored in the zip, which the List.of comparisons rely on.
        for (FileHeader header : zip.getFileHeaders()) {
            names.add(header.getFileName());
        }
        return names;
    }
}
