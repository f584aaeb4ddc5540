/*
 * Robolectric tests of the app's launch against the stub server. launch builds the launcher
 * activity, follows it to HomeActivity and idles until Home either starts a screen or shows a
 * dialog. The tests then check which screen comes next, which requests reached the server, and
 * what was imported or left on disk. resetAppState clears static state before each test, and
 * between two launches in one test. The default uncaught-exception handler is saved before each
 * test and put back after it. alert, click and message are also used by the login tests.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.kadai.scan.KiyakuData;
import app.storage.KadaiDatabase;
import app.ui.BaseGuardActivity;
import app.util.AppUtil;

/** J1: the launch, from the launcher through HomeActivity's version check, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest extends WithStubServer {

    /**
     * Holds the default uncaught-exception handler found before the test, so tearDown can restore
     * it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        resetAppState();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** The app's static state lives as long as the process: a new launch starts without it. */
    static void resetAppState() {
        AppDataHelper.lastSyncDate = null;
        AppDataHelper.lastCheckDate = null;
        BaseGuardActivity.permissionDenied = false;
        KiyakuData terms = KiyakuData.getInstance();
        // The chained assignment sets all four fields of the terms singleton to null, so the next
        // launch fetches them anew.
        terms.version = terms.latestVersion = terms.url = terms.text = null;
    }

    /**
     * Starts the app from its launcher intent (host prepared as a user has it) and runs HomeActivity until it
     * starts the next screen or shows a dialog.
     */
    static HomeActivity launch() {
        Application app = TestHost.prepareHost();
        // The launcher intent comes from the package manager, so the test starts whatever the
        // manifest declares; that activity must be A015AppSelectActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity select = Robolectric.buildActivity(A015AppSelectActivity.class, launcher).setup().get();
        // The select screen finishes itself once it has forwarded to Home.
        assertTrue(select.isFinishing());
        Intent home = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The version check ends either in a started screen or in a dialog. peek leaves the intent
        // in place, so callers can still take it with getNextStartedActivity.
        TestHost.idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null || alert() != null);
        return activity;
    }

    /** The showing dialog that asks the user something (not a progress dialog), or null. */
    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded by name; a dialog that is not
        // showing also yields null.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /** The user presses the dialog's button (the dialog hands the press on through the main looper). */
    static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The press is handled through the main looper, so idling it makes the button's effects
        // visible to the assertions that follow.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private int csvDownloads() {
        // Counts requests, across all URLs, whose path ends with the four-skills CSV name.
        return (int) server.requests().stream().filter(r -> r.path.endsWith("/kadai_four_skills_data.csv")).count();
    }

    @Test
    public void launchImportsNewerKadaiDataAndReachesLogin() {
        HomeActivity home = launch();

        assertEquals(A01LoginActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals(1, server.requests("/akapen/fourskills/camera/android/AppVersion.json").size());
        // Exactly one version check and one CSV download took place during the first launch.
        assertEquals(1, csvDownloads());
        // the imported kadai code is found where the capture looks it up
        Application app = TestHost.prepareHost();
        KadaiDatabase store = AppUtil.openDatabase(app, "4");
        // Code "40000101" now resolves in the store opened for "4", which shows that the CSV rows
        // were written.
        assertEquals("Unit1 自己紹介をしよう", store.getGjoChumoshiTangenName("40000101", store.getDatabase()));
        store.close();
        assertEquals("1.0", AppDataHelper.getKadaiVersion(app, AppConstants.KozaType.FOUR_SKILLS));
        assertTrue(new File(FileUtil.getFilePath(app, "FAQ_Master.sqlite")).isFile());

        // the next launch finds the same versions: nothing is downloaded again, and it still reaches login
        resetAppState();
        HomeActivity again = launch();
        assertEquals(A01LoginActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, server.requests("/akapen/fourskills/camera/android/AppVersion.json").size());
        // The version check counts 2 after the second launch, but the download count stays at 1.
        assertEquals(1, csvDownloads());
    }

    @Test
    public void chumoshiImportDeletesItsOwnCsvAndKeepsAPendingFourSkillsOne() throws Exception {
        Application app = TestHost.prepareHost();
        File pending = new File(FileUtil.getFilePath(app, "kadai_four_skills_data.csv"));
        // A four-skills CSV is left in place before the chumoshi import for "3" runs.
        Files.copy(new File("stubs/server/data/kadai_four_skills_data.csv").toPath(), pending.toPath());

        TestHost.importKadai("3", "kadai_chumoshi_data.csv");

        assertFalse(new File(FileUtil.getFilePath(app, "kadai_chumoshi_data.csv")).exists());
        // The chumoshi import removed only its own CSV; the four-skills file is still there.
        assertTrue(pending.isFile());
    }

    @Test
    public void newerKadaiDataThatTheServerCannotSendIsNotImported() throws Exception {
        // an earlier download left its file (the app closed before the import); now the server has no file (404)
        Application app = TestHost.prepareHost();
        Files.copy(new File("stubs/server/data/kadai_four_skills_data.csv").toPath(),
                new File(FileUtil.getFilePath(app, "kadai_four_skills_data.csv")).toPath());
        // The server now points the four-skills path at a file it does not have.
        server.appVersion.put("kadai_four_skills_path", server.baseUrl() + "/akapen/kadai/missing.csv");

        HomeActivity home = launch();
        assertEquals(A01LoginActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The version stays "0.0", so the file left by the earlier download was not imported.
        assertEquals("0.0", AppDataHelper.getKadaiVersion(app, AppConstants.KozaType.FOUR_SKILLS));
    }

    @Test
    public void maintenancePeriodShowsTheMaintenanceDialogAndEnds() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The maintenance window runs from one hour before now to one hour after, in the format
        // the test gives the server.
        server.appVersion.put("maintenance_term_from", format.format(new Date(System.currentTimeMillis() - 3600000)));
        server.appVersion.put("maintenance_term_to", format.format(new Date(System.currentTimeMillis() + 3600000)));

        HomeActivity home = launch();

        AlertDialog dialog = alert();
        assertNotNull(dialog);
        assertEquals(server.appVersion.get("maintenance_message"), message(dialog));
        // During maintenance, no CSV is downloaded.
        assertEquals(0, csvDownloads());
        click(dialog);
        assertTrue(home.isFinishing());
        // The button finishes Home without starting another screen.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void newerAppVersionShowsTheUpdateDialogAndOpensTheStore() {
        server.appVersion.put("app_version", "1.0.1");

        HomeActivity home = launch();

        AlertDialog dialog = alert();
        assertNotNull(dialog);
        assertEquals(server.appVersion.get("app_version_message"), message(dialog));
        assertEquals(0, csvDownloads());
        click(dialog);
        Intent store = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a market URI built from the app's own package name.
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertTrue(home.isFinishing());
    }
}
