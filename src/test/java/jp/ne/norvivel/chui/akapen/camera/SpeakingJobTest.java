/*
 * Drives the speaking flow between the A04 list, the A010 recording WebView and the stub server.
 * The tests call the page's JavaScript bridge, registered as SpeakingRecorder, in place of its
 * buttons. openRecordingPage waits for the speakingLoginService answer to load the page, record
 * lets the shadow recorder run and writes the answer file, and backToTheList builds a fresh A04
 * from the intent A010 starts. On submit, A04 uploads an encrypted audio zip with the speaking
 * JSON, then the answer sheet. Other tests cover the level poller (through the LevelRecorder
 * shadow), a missing TIFF, an empty list, an expired session and a refused login.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.string;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.TIFF;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.capturePage;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.click;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.dialogWith;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.login;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.error.ErrorHandler;
import app.exam.dao.SpeakingInfoDao;
import app.exam.model.ExamInfo;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;
import net.lingala.zip4j.ZipFile;
import stubserver.StubServer;

/** J18: A010 records the speaking answers, A04 uploads the audio zip and the speaking JSON to the stub. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingJobTest extends WithStubServer {

    /**
     * The kadai code the stub serves the speaking page for; it returns as kadai_code and as the
     * prefix of every audio file name.
     */
    static final String SPEAKING_KADAI = "1001000000000103";
    static final String LOGIN = "/camerabackend/speakingLoginService/";

    @Test
    public void recordedAnswersAreUploadedWithTheAnswerSheet() throws Exception {
        login("0", "0");
        AppDataHelper.saveUserString("speaking_flg", "1");
        // Course "0" is not 2 or 3, so capturePage writes no extra .jpg, and the sheet later
        // reports koza_cd "0"; the returned base name identifies the TIFF in the answer zip.
        String page = capturePage(SPEAKING_KADAI, "中1英語 第2回 スピーキング", "1", "1", "0", TIFF);
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        // Nothing has been recorded yet, so OK starts disabled.
        assertFalse(a04.okButton.isEnabled());

        // the record area of the row opens the recording page; two of the three questions are recorded
        ListView list = a04.findViewById(R.id.lvExam);
        // getView builds row 0 on the spot, and clicking its record area starts A010.
        list.getAdapter().getView(0, null, list).findViewById(R.id.recordDetailArea).performClick();
        Intent recording = nextStarted(a04);
        assertEquals(A010WebViewActivity.class.getName(), recording.getComponent().getClassName());
        // A04 finishes when it opens the recorder, so backToTheList must build a new A04 from the
        // intent A010 starts.
        assertTrue(a04.isFinishing());
        A010WebViewActivity a010 = openRecordingPage(recording);
        record(a010, "1", "1");
        record(a010, "1", "2");
        a04 = backToTheList(a010);
        // The total of 3 is the audio_max value that openRecordingPage asserts; two answers have
        // been recorded so far.
        assertEquals("音声：2問/全3問", speakText(a04));

        // fewer recordings than questions: "record" opens the page again
        a04.okButton.performClick();
        // With 2 of 3 answers recorded, the positive button of this dialog opens the recording
        // page again.
        click(dialogWith(string(R.string.d04_a04_06_content_speaking)), DialogInterface.BUTTON_POSITIVE);
        a010 = openRecordingPage(nextStarted(a04));
        record(a010, "2", "1");
        a04 = backToTheList(a010);
        assertEquals("音声：3問/全3問", speakText(a04));
        assertEquals(3, speakingRows().size());

        // submit: the audio zip and the speaking JSON, then the answer sheet with the speak token
        a04.okButton.performClick();
        // The confirmation text is the two strings joined by a newline; in this dialog the
        // negative button starts the upload.
        click(dialogWith(string(R.string.d04_a03_02_content_top_chuzemi_speaking) + "\n"
                + string(R.string.d04_a03_02_content_bottom_chuzemi_speaking)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A042SubmitionSucessActivity.class.getName(), nextStarted(a04).getComponent().getClassName());
        StubServer.Request audio = server.requests("/camerabackend/submitSpeakingService/").get(0);
        // Opened with the password the test passes, and the assertion below checks the archive is
        // encrypted.
        ZipFile audioZip = new ZipFile(audio.files.get("audiofile"), "AUDIO_ZIP_PASSWORD_PLACEHOLDER".toCharArray());
        assertTrue(audioZip.isEncrypted());
        File out = Files.createTempDirectory("audio").toFile();
        audioZip.extractAll(out.getPath());
        // Audio files are named <kadai>_<daimon>_<shoumon>.m4a, and each holds exactly the bytes
        // record wrote, such as "voice 1-1".
        String answer11 = SPEAKING_KADAI + "_1_1.m4a";
        assertArrayEquals(("voice 1-1").getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(out, answer11).toPath()));
        // There is one entry for each of the three recordings.
        assertEquals(3, audioZip.getFileHeaders().size());
        JSONObject speaking = new JSONObject(audio.fields.get("data"));
        assertEquals("C0", speaking.getString("request_in"));
        JSONObject info = speaking.getJSONObject("teishutsu_info");
        assertEquals("12345678", info.getString("kaiin_code"));
        assertEquals(SPEAKING_KADAI, info.getString("kadai_code"));
        JSONArray daimon = info.getJSONArray("daimon_info");
        // The answers are grouped by daimon: daimon 1 holds shoumon 1 and 2, and daimon 2 holds
        // shoumon 1.
        assertEquals(2, daimon.length());
        assertEquals("1", daimon.getJSONObject(0).getString("daimon_number"));
        assertEquals(2, daimon.getJSONObject(0).getJSONArray("shoumon_info").length());
        assertEquals(answer11, daimon.getJSONObject(0).getJSONArray("shoumon_info").getJSONObject(0).getString("teishutsu_file_name"));
        assertEquals("2", daimon.getJSONObject(1).getString("daimon_number"));
        StubServer.Request sheet = server.requests("/camerabackend/submitAnswerService/").get(0);
        // The answer zip holds only this page's TIFF; the audio goes in the separate speaking
        // request.
        assertEquals(List.of(page + ".tiff"), SubmissionJobTest.tiffsIn(sheet.files.get("zipfile")));
        JSONObject data = new JSONObject(sheet.fields.get("data"));
        assertEquals("0", data.getString("koza_cd"));
        JSONObject sheetData = data.getJSONArray("tiff_data").getJSONObject(0);
        assertEquals(page + ".tiff", sheetData.getJSONArray("tiff_name").getJSONObject(0).getString("file_name"));
        assertFalse(sheetData.getJSONArray("speak_data").getJSONObject(0).getString("speak_token").isEmpty());
    }

    @Test
    @Config(shadows = LevelRecorder.class)
    public void levelPollerKeepsThePeakOfTheRecording() throws Exception {
        login("0", "0");
        AppDataHelper.saveUserString("speaking_flg", "1");
        capturePage(SPEAKING_KADAI, "中1英語 第2回 スピーキング", "1", "1", "0", TIFF);
        A010WebViewActivity a010 = openRecordingPage(new Intent());
        A010WebViewActivity.RecorderBridge page = bridge(a010);

        page.startRecording("1", "1");
        // 3277 is about a tenth of 32767, the largest value getMaxAmplitude returns, and the -20
        // expected below equals 20·log10 of that ratio.
        LevelRecorder.amplitude = 3277;
        // Advancing the main looper by 500 ms lets the poller take a reading.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(-20.0, Double.parseDouble(page.getLevel()), 0.01);
        LevelRecorder.amplitude = 32767;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Full scale gave 0 dB; after the silent reading the level is still 0, so the peak is
        // kept.
        LevelRecorder.amplitude = 0;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.0, Double.parseDouble(page.getLevel()), 0.01);
        page.stopRecording();
        // After stopRecording, a second of readings at 100 leaves the level at 0, so no reading
        // changes it once recording has stopped.
        LevelRecorder.amplitude = 100;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0.0, Double.parseDouble(page.getLevel()), 0.01);
    }

    @Test
    public void aSpeakingPageWhoseTiffIsGoneFromTheStorageIsNotSubmitted() throws Exception {
        login("0", "0");
        AppDataHelper.saveUserString("speaking_flg", "1");
        String page = capturePage(SPEAKING_KADAI, "中1英語 第2回 スピーキング", "1", "1", "0", TIFF);
        A010WebViewActivity a010 = openRecordingPage(new Intent());
        record(a010, "1", "1");
        A04SubmissionActivity a04 = backToTheList(a010);
        // The TIFF is removed after recording, while the page's row stays stored.
        new File(SubmissionFixtures.imageDir(), page + ".tiff").delete();

        // submit with one recording: the answer zip cannot be made, so nothing is sent
        a04.okButton.performClick();
        // With 1 of 3 answers recorded, the negative button here submits anyway, unlike the
        // positive button used at 232.
        click(dialogWith(string(R.string.d04_a04_06_content_speaking)), DialogInterface.BUTTON_NEGATIVE);
        dialogWith(ErrorHandler.getErrorMessage("ERR0023"));
        // Neither upload is sent, not even the audio, so the failure to build the answer zip stops
        // the submission before any request goes out.
        assertTrue(server.requests("/camerabackend/submitSpeakingService/").isEmpty());
        assertTrue(server.requests("/camerabackend/submitAnswerService/").isEmpty());
    }

    @Test
    public void theListWithNoPageYetIsShownWithOkOff() throws Exception {
        login("0", "0");
        AppDataHelper.saveUserString("speaking_flg", "1");
        // the preview's "back to the list" before its speaking page is stored
        A04SubmissionActivity a04 = Robolectric.buildActivity(A04SubmissionActivity.class).setup().get();
        // No page was captured, so the list has no rows.
        assertEquals(0, ((ListView) a04.findViewById(R.id.lvExam)).getAdapter().getCount());
        assertFalse(a04.okButton.isEnabled());
    }

    @Test
    public void expiredSessionIsRefreshedElseTheUserLogsInAgain() throws Exception {
        login("0", "0");
        capturePage(SPEAKING_KADAI, "中1英語 第2回 スピーキング", "1", "1", "0", TIFF);

        // After the stub expires the keys, opening the page takes two speakingLoginService
        // requests, and openRecordingPage still sees the page load.
        server.expireSessions();
        openRecordingPage(new Intent());
        assertEquals(2, server.requests(LOGIN).size());

        server.expireSessions();
        // The refresh is now refused too, so no page loads; that is why A010 is built directly and
        // the test waits for ERR0038 instead.
        server.refuseRefresh();
        A010WebViewActivity a010 = Robolectric.buildActivity(A010WebViewActivity.class).setup().get();
        click(dialogWith(ErrorHandler.getErrorMessage("ERR0038")), DialogInterface.BUTTON_POSITIVE);
        Intent relogin = nextStarted(a010);
        assertEquals(A01LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertEquals("1", relogin.getStringExtra("RELOGIN"));
        assertEquals("1", relogin.getStringExtra("WEBVIEW_SESSION_EXPIRE"));
        // Sending the user to log in again also clears the stored session key.
        assertNull(AppDataHelper.getUserString("session_Key"));
        assertTrue(a010.isFinishing());
    }

    @Test
    public void refusedLoginShowsTheErrorAndReturnsToTheList() throws Exception {
        login("0", "0");
        // a kadai the server does not know
        capturePage("1001000000000999", "中1英語 第9回", "1", "1", "0", TIFF);
        // Only create() runs, and the calling activity is set afterwards; the dialog wait then
        // runs the task, and the error path returns to A04.
        A010WebViewActivity a010 = Robolectric.buildActivity(A010WebViewActivity.class).create().get();
        Shadows.shadowOf(a010).setCallingActivity(new ComponentName(a010, A04SubmissionActivity.class));

        click(dialogWith(ErrorHandler.getErrorMessage("ERR0001")), DialogInterface.BUTTON_POSITIVE);
        assertEquals(A04SubmissionActivity.class.getName(), nextStarted(a010).getComponent().getClassName());
        // The refused login loads no page into the WebView.
        assertNull(Shadows.shadowOf(a010.webView).getLastLoadedUrl());
    }

    /** Starts A010 and waits until its LoginTask has loaded the page that speakingLoginService names. */
    static A010WebViewActivity openRecordingPage(Intent intent) {
        A010WebViewActivity a010 = Robolectric.buildActivity(A010WebViewActivity.class, intent).setup().get();
        // The wait ends once the WebView has loaded any URL; the next line checks that the URL is
        // the speaking page for this kadai.
        TestHost.idleLooperUntil(() -> Shadows.shadowOf(a010.webView).getLastLoadedUrl() != null);
        assertTrue(Shadows.shadowOf(a010.webView).getLastLoadedUrl().endsWith("/akapen/speaking/speaking.html?kadai_code=" + a010.kadaiCode));
        // The login stores audio_max, and the "全3問" texts depend on it being 3.
        assertEquals("3", AppDataHelper.getUserString("audio_max"));
        return a010;
    }

    static A010WebViewActivity.RecorderBridge bridge(A010WebViewActivity a010) {
        // The bridge is the object A010 registers with the WebView under the name
        // SpeakingRecorder.
        return (A010WebViewActivity.RecorderBridge) Shadows.shadowOf(a010.webView).getJavascriptInterface("SpeakingRecorder");
    }

    /** The page's record and stop buttons; in between the device's recorder writes the answer file. */
    static void record(A010WebViewActivity a010, String daimon, String shoumon) throws Exception {
        bridge(a010).startRecording(daimon, shoumon);
        // Idling runs the work startRecording posts, so recorder and recordingFile are set before
        // they are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a010.recordingFile.getPath(), Shadows.shadowOf(a010.recorder).getOutputPath());
        // The shadow recorder writes nothing, so the test writes the answer file itself; these
        // bytes are what the audio-zip assertions later find.
        SubmissionFixtures.write(a010.recordingFile, ("voice " + daimon + "-" + shoumon).getBytes(StandardCharsets.UTF_8));
        bridge(a010).stopRecording();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's finish button: back to A04, started as the app starts it. */
    static A04SubmissionActivity backToTheList(A010WebViewActivity a010) {
        bridge(a010).finishRecording();
        Intent list = nextStarted(a010);
        assertEquals(A04SubmissionActivity.class.getName(), list.getComponent().getClassName());
        // A04 was finished when A010 opened, so a new instance is built from the intent the app
        // started.
        return Robolectric.buildActivity(A04SubmissionActivity.class, list).setup().get();
    }

    static String speakText(A04SubmissionActivity a04) {
        ListView list = a04.findViewById(R.id.lvExam);
        // The row is built fresh, so it shows the counts as the adapter holds them now.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvContentPageSpeak)).getText().toString();
    }

    static List<ExamInfo> speakingRows() {
        SpeakingInfoDao dao = new SpeakingInfoDao(RuntimeEnvironment.getApplication());
        dao.open();
        // Lists the stored speaking rows for the kadai; the first test expects one row per
        // recorded answer.
        List<ExamInfo> rows = dao.findByKadai(SPEAKING_KADAI);
        dao.helper.close();
        return rows;
    }

    /** The device's microphone level as the recorder reports it. */
    @Implements(MediaRecorder.class)
    public static class LevelRecorder extends ShadowMediaRecorder {
        /**
         * Static, so the test can change the value while the shadow instance is in use.
         */
        static int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }
}
