/*
 * Tests the mode select screen under Robolectric. setUp makes a fresh app in mode "0", logs in a
 * user with course "0" and plays the version check, in that order. Each test reaches A09 through
 * start(), which taps the course switch that A012 shows. It then checks that A012 is started next
 * and that the same course appears in the prefs and in the stored users row.
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.exam.dao.ExamDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;

/** J21: the mode select, opened by the camera screens' course switch, sets the course in the prefs and the users row and goes to the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ModeSelectJobTest extends WithStubServer {

    private Application app;
    private UserRecord user;

    @Before
    public void setUp() throws Exception {
        app = OnboardingFixtures.freshApp("0");
        user = OnboardingFixtures.login("12345678", "pass1234", "はなこ", "0");
        OnboardingFixtures.checkVersion();
    }

    @Test
    public void eachButtonSetsTheCourseAndGoesToTheTutorial() {
        // Paired by index with courses: the moshi button sets "3", the akapen button sets "0".
        int[] buttons = {R.id.a09_button_moshi, R.id.a09_button_akapen};
        String[] courses = {"3", "0"};
        for (int i = 0; i < buttons.length; i++) {
            // start() reads the app_Cd left by the previous round, so the second round opens from
            // course "3" through the moshi switch.
            A09ModeSelectActivity activity = start();
            activity.findViewById(buttons[i]).performClick();
            assertEquals(A012TutorialActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
            assertTrue(activity.isFinishing());
            assertEquals(courses[i], AppDataHelper.getUserString("app_Cd"));
            assertEquals(courses[i], OnboardingFixtures.storedUser(user.id).appCd);
        }
    }

    @Test
    public void storedPagesChooseTheirCourseByThemselves() {
        ExamDao dao = new ExamDao(app);
        dao.open();
        // A stored exam for this user; with it, A09 starts A012 without any button tap and the
        // course ends as "3".
        dao.insertExam("1234567", "単元", "sheet.zip", "20260101000000", "12345678", 1, user.id, "3", "3", "0001",
                "1", "1", 0);
        dao.helper.close();

        A09ModeSelectActivity activity = start();
        assertEquals(A012TutorialActivity.class.getName(), OnboardingFixtures.target(OnboardingFixtures.nextStarted(activity)));
        assertEquals("3", AppDataHelper.getUserString("app_Cd"));
        assertEquals("3", OnboardingFixtures.storedUser(user.id).appCd);
    }

    /** The mode select as the camera screens' header switch of the course ("0" or "3") opens it. */
    private A09ModeSelectActivity start() {
        A012TutorialActivity camera = Robolectric.buildActivity(A012TutorialActivity.class).setup().get();
        View zemi = camera.findViewById(R.id.switchMiddleZemi);
        View moshi = camera.findViewById(R.id.switchMiddleMoshi);
        // Course "3" shows only the moshi switch, and any other value shows only the zemi switch;
        // the visible one is tapped.
        boolean chumoshi = "3".equals(AppDataHelper.getUserString("app_Cd"));
        assertEquals(chumoshi ? View.GONE : View.VISIBLE, zemi.getVisibility());
        assertEquals(chumoshi ? View.VISIBLE : View.GONE, moshi.getVisibility());
        (chumoshi ? moshi : zemi).performClick();
        // A09 is built from the intent A012 started on that tap, so it gets whatever extras the
        // switch puts there.
        return Robolectric.buildActivity(A09ModeSelectActivity.class, OnboardingFixtures.nextStarted(camera))
                .setup().get();
    }
}
