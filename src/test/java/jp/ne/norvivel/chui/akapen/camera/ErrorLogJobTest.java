/*
 * Tests the error log's CSV rows written when a screen shows, when ErrorHandler.showError runs and
 * when the crash handler takes an uncaught exception. setUp resets the app state, clears
 * ErrorLogger.looper so the logger starts a new thread, stores a user in mode "0" and starts A01,
 * then waits until the CSV holds its header and the screen's row. rows() re-reads the whole CSV on
 * each call, so tests poll it until the background writes land. The crash tests call the installed
 * default handler under a SecurityManager that refuses System.exit, then read the CSV, the
 * force-close marker and the trace file; tearDown restores the saved handler.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.submit.CsvReader;
import jp.co.norvivel.fourskills.camera.R;

/** J25: the error log's CSV rows and the crash handler that every screen installs (the log is kept in mode "0"). */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogJobTest {

    /**
     * The default handler from before A01 replaced it; tearDown puts it back so the screen's
     * handler does not outlive the test.
     */
    private Thread.UncaughtExceptionHandler handler;
    private Application app;
    private A01LoginActivity screen;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        LaunchJobTest.resetAppState();
        // a new process: the logger starts its own thread again
        ErrorLogger.looper = null;
        app = TestHost.prepareHost();
        AppDataHelper.setAppMode("0");
        TestHost.storeUser("12345678", "0");
        // Setting up A01 installs the screen itself as the default uncaught exception handler, as
        // the crash test checks.
        screen = Robolectric.buildActivity(A01LoginActivity.class, new Intent(app, A01LoginActivity.class)).setup().get();
        // the screen logs that it is displayed
        TestHost.idleUntil(() -> rows().size() == 2);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * A missing CSV yields an empty list; a read or parse error becomes an AssertionError that
     * fails the test.
     */
    private List<String[]> rows() {
        File csv = new File(FileUtil.getFilePath(app, "ErrorLog/errorLog.csv"));
        List<String[]> rows = new ArrayList<>();
        if (csv.isFile()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(csv), StandardCharsets.UTF_8)) {
                CsvReader reader = new CsvReader(in);
                String[] row;
                while ((row = reader.readFields()) != null) {
                    rows.add(row);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return rows;
    }

    @Test
    public void screensAndErrorsWriteTheirRows() throws Exception {
        new ErrorHandler().showError("ERR0002", null, screen, "A01-1", "12345678");
        // Three rows: the header, the "Screen is displayed" row from setUp and this error's row.
        TestHost.idleUntil(() -> rows().size() == 3);

        List<String[]> rows = rows();
        assertEquals("Timestamp", rows.get(0)[0]);
        assertEquals("Event Message", rows.get(0)[11]);
        String[] shown = rows.get(1);
        assertEquals("12345678", shown[5]);
        assertEquals("A01", shown[6]);
        assertEquals("Screen is displayed", shown[11]);
        String[] error = rows.get(2);
        assertEquals("A01-1", error[6]);
        assertEquals("ERR0002", error[7]);
        // The event message is the ERR0002 log text formatted with the member code passed to
        // showError.
        assertEquals(app.getString(R.string.error_log_ERR0002, "12345678"), error[11]);
    }

    @Test
    public void launchAfterASentLogAddsItsRowToTheRowsLoggedSince() {
        // a sent log leaves "0" in the force-close marker
        FileUtil.writeFile("0", FileUtil.getFilePath(app, ".checkForceClose.txt"));
        // Only create() runs, which is enough for the launch row; the marker's "0" sets up the
        // case where a log was sent.
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).create();
        TestHost.idleUntil(() -> rows().stream().anyMatch(row -> row.length == 12 && "Application is launched".equals(row[11])));

        List<String[]> rows = rows();
        // Header, A01's displayed row and the launch row: the launch is appended after the rows
        // logged earlier.
        assertEquals(3, rows.size());
        assertEquals("Timestamp", rows.get(0)[0]);
        assertEquals("A01", rows.get(1)[6]);
    }

    /** Plays the process's end: System.exit is refused, so the handler's work up to it can be looked at. */
    static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /** The screen's handler takes the uncaught exception, up to the process's end. */
    private static void crash(Throwable exception) {
        System.setSecurityManager(new NoExit());
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
            // fail throws an AssertionError, which the catch below does not take, so a handler
            // that returns without exiting fails the test.
            fail("the handler ends the process");
        } catch (SecurityException expected) {
            // System.exit(0)
        } finally {
            // Removed in finally so the exit refusal never outlasts the crash.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void crashHandlerWritesItsRowAndTheForceCloseMarker() throws Exception {
        assertSame(screen, Thread.getDefaultUncaughtExceptionHandler());

        // A wrapped exception: the row's message and the trace both start with the cause, not the
        // outer RuntimeException.
        crash(new RuntimeException(new IllegalStateException("boom")));

        List<String[]> rows = rows();
        assertEquals(3, rows.size());
        String[] crash = rows.get(2);
        assertEquals("A01", crash[6]);
        assertEquals("ERR0001", crash[7]);
        assertTrue(crash[11], crash[11].startsWith("java.lang.IllegalStateException: boom"));
        // "1" marks a forced close, where a sent log leaves "0".
        assertEquals("1", FileUtil.readFirstLine(FileUtil.getFilePath(app, ".checkForceClose.txt")));
        String trace = new String(Files.readAllBytes(new File(FileUtil.getFilePath(app, "test.txt")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void crashWithoutACauseLogsTheExceptionItself() throws Exception {
        // With no cause the handler logs the exception it was given.
        crash(new IllegalStateException("boom"));

        String[] crash = rows().get(2);
        assertEquals("ERR0001", crash[7]);
        assertTrue(crash[11], crash[11].startsWith("java.lang.IllegalStateException: boom"));
    }
}
