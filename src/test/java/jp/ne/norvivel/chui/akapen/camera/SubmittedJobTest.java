/*
 * Checks the completion screen shown after a submit. Building it clears the stored pages and
 * deletes files in the sent-zip and error-log folders. Its close button leads to the camera, or,
 * for a four-skills user, to login with that user and its captured image removed. The third test
 * drives the rate dialog over several builds of the screen, editing the rate preferences between
 * builds to get past the one-day wait and the launch count. It uses lastA042 to reach the activity
 * that showed a given dialog.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static jp.ne.norvivel.chui.akapen.camera.OnboardingFixtures.string;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.TIFF;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.capturePage;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.click;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.imageDir;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.login;
import static jp.ne.norvivel.chui.akapen.camera.SubmissionFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import jp.co.norvivel.fourskills.camera.R;

/** J19: A04-2 after a submit: the pages and folders cleared, close, and the rate dialog's buttons. */
@RunWith(RobolectricTestRunner.class)
public class SubmittedJobTest extends WithStubServer {

    @Test
    public void submittedPagesAreClearedAndCloseGoesBackToTheCamera() throws Exception {
        login("0", "1");
        capturePage("1101000000000101", "高1数学 第1回 数と式", "1", "1", "1", TIFF);
        File ext = FileUtil.getExternalDir(RuntimeEnvironment.getApplication());
        File sentZip = new File(ext, "ExamResultGJO/20260101120000.zip");
        File errorLog = new File(ext, "ErrorLog/error.csv");
        // The files are written before the screen is built, so the assertions below show that
        // setup itself deletes them.
        write(sentZip, new byte[]{'P', 'K', 5, 6});
        write(errorLog, new byte[]{'1'});

        A042SubmitionSucessActivity a042 = Robolectric.buildActivity(A042SubmitionSucessActivity.class).setup().get();
        assertTrue(PreviewFixtures.storedPages().isEmpty());
        assertFalse(sentZip.exists());
        assertFalse(errorLog.exists());
        assertEquals(string(R.string.d04_a04_02_title), ((TextView) a042.findViewById(R.id.tvTitle)).getText().toString());
        // The four-skills section stays hidden for this user.
        assertEquals(View.GONE, a042.findViewById(R.id.lyt_four_skill).getVisibility());

        a042.findViewById(R.id.btnClose).performClick();
        Intent camera = Shadows.shadowOf(a042).getNextStartedActivity();
        assertEquals(A02CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(a042.isFinishing());
    }

    @Test
    public void fourSkillsCloseGoesToLoginWithoutRateDialog() throws Exception {
        UserRecord user = login("1", "4");
        String page = capturePage("40000101", "Unit1 自己紹介をしよう", "1", "1", "4", TIFF);

        A042SubmitionSucessActivity a042 = Robolectric.buildActivity(A042SubmitionSucessActivity.class).setup().get();
        assertTrue(PreviewFixtures.storedPages().isEmpty());
        assertEquals(string(R.string.d04_a04_02_content_top_four_skills),
                ((TextView) a042.findViewById(R.id.tvContentTop)).getText().toString());
        assertEquals(View.VISIBLE, a042.findViewById(R.id.lyt_four_skill).getVisibility());
        assertEquals(View.GONE, a042.findViewById(R.id.lyt_four_skill_other).getVisibility());
        // This user gets no rate dialog at all: the latest dialog is still null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        a042.findViewById(R.id.btnClose).performClick();
        Intent next = Shadows.shadowOf(a042).getNextStartedActivity();
        assertEquals(A01LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a042.isFinishing());
        // the four-skills user and the captured images are gone
        UserDao users = new UserDao(a042);
        users.open();
        assertNull(users.findUserById(user.id));
        users.close();
        // The captured TIFF is looked for in ImageResultGJO, in the folder above imageDir.
        assertFalse(new File(imageDir().getParentFile(), "ImageResultGJO/" + page + ".tiff").exists());
    }

    @Test
    public void rateDialogButtonsDoWhatTheySay() throws Exception {
        login("0", "1");
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

        // first completed submit: the dialog; "later" waits a day
        AlertDialog first = openAndFindRateDialog();
        click(first, DialogInterface.BUTTON_NEUTRAL);
        // Building the screen again right after "later" shows no new dialog, so the latest is
        // still first.
        assertSame(first, openAndFindRateDialogOrLast());
        // Setting the remind interval to two days ago (2 × 86,400,000 ms) lets the next build pass
        // the one-day wait.
        rate.edit().putLong("android_rate_remind_interval", System.currentTimeMillis() - 2 * 86400000L).commit();

        // a day later: "rate" opens the store page and asks again only after five more submits
        AlertDialog second = openAndFindRateDialog();
        // Saved before the click because the store intent is started by the activity that showed
        // this dialog, and lastA042 changes on the next build.
        A042SubmitionSucessActivity shown = lastA042;
        click(second, DialogInterface.BUTTON_POSITIVE);
        Intent store = Shadows.shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());
        // The positive button sets app_rate_launch_times in the default preferences to 5.
        assertEquals(5, defaults.getInt("app_rate_launch_times", 0));
        assertSame(second, openAndFindRateDialogOrLast());
        // A launch count of 4 makes the next build the fifth, which shows the dialog again.
        rate.edit().putInt("android_rate_launch_times", 4).commit();

        // the fifth: "never" ends the dialog for good
        AlertDialog third = openAndFindRateDialog();
        assertNotSame(second, third);
        click(third, DialogInterface.BUTTON_NEGATIVE);
        // The negative button clears the agree flag, so even a launch count of 50 brings no new
        // dialog.
        assertFalse(rate.getBoolean("android_rate_is_agree_show_dialog", true));
        rate.edit().putInt("android_rate_launch_times", 50).commit();
        assertSame(third, openAndFindRateDialogOrLast());
    }

    /**
     * Set by each openAndFindRateDialogOrLast call to the activity it built, so a test can read
     * the intent that activity started.
     */
    A042SubmitionSucessActivity lastA042;

    /**
     * Fails unless this build shows a dialog that differs from the latest one before it, that
     * carries the rate message and that is showing.
     */
    AlertDialog openAndFindRateDialog() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog dialog = openAndFindRateDialogOrLast();
        assertNotSame(before, dialog);
        assertEquals(string(R.string.a042_rate_dialog_message), Shadows.shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Builds a new completion screen and returns the latest dialog, which is the earlier one if
     * this build showed none.
     */
    AlertDialog openAndFindRateDialogOrLast() {
        lastA042 = Robolectric.buildActivity(A042SubmitionSucessActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
