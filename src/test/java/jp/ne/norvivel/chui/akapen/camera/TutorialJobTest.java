/*
 * Covers the tutorial screen A012 against the stub server. Each test builds a fresh app, logs a
 * user in, runs the version check, and only then starts the activity, so every screen reads state
 * that these calls stored. The pager is driven by the next button or by setCurrentItem. Each step
 * checks which page-indicator views are enabled and how visible the next button is. The third
 * page's goto button must start A02 with its extras and finish the tutorial. The stored
 * slideViewPriority then decides what a second start shows: only the closing page once it is "1",
 * the first page again while it is "0".
 */
package jp.ne.norvivel.chui.akapen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.exam.model.UserRecord;
import app.tutorial.pages.ThirdPageFragment;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

/** J5: the tutorial's pager with its dots and next button, the last page to the camera, the closing page later. */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest extends WithStubServer {

    /**
     * Assigned by each test through freshApp before start() builds its intent from it, so start()
     * must not run before that assignment.
     */
    private Application app;

    @Test
    public void pagesAndNextLeadToTheCameraAndALaterVisitShowsTheClosingPage() throws Exception {
        app = OnboardingFixtures.freshApp("0");
        UserRecord user = OnboardingFixtures.login("12345678", "pass1234", "はなこ", "2");
        OnboardingFixtures.checkVersion();

        A012TutorialActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.a012_second_page).getVisibility());
        ViewPager pager = activity.findViewById(R.id.a012_view_pager);
        Button next = activity.findViewById(R.id.btnNext);
        // In app mode "0" with a course "2" user the pager has three pages, and only the first
        // indicator starts enabled.
        assertEquals(3, pager.getAdapter().getCount());
        assertDots(activity, true, false, false);
        next.performClick();
        // The page change settles on the main looper, so the test idles until the pager reports
        // page 1. TestHost.idleUntil also runs any started services and fails after 20 s.
        TestHost.idleUntil(() -> pager.getCurrentItem() == 1);
        assertDots(activity, false, true, false);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        TestHost.idleUntil(() -> pager.getCurrentItem() == 2);
        assertDots(activity, false, false, true);
        // On the last page the next button is INVISIBLE rather than GONE, so it keeps its space,
        // and it is also disabled.
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertFalse(next.isEnabled());

        // The goto button is looked up inside the ThirdPageFragment's own view, not the
        // activity's, because lastPage returns that fragment.
        lastPage(activity).getView().findViewById(R.id.a012_goto_button).performClick();
        assertCamera(activity);
        // Finishing the three pages stores "1" for this user, and the later start below shows only
        // the closing page.
        assertEquals("1", OnboardingFixtures.storedUser(user.id).slideViewPriority);

        // a later visit shows only the closing page, whose button also opens the camera
        A012TutorialActivity later = start();
        assertEquals(View.GONE, later.findViewById(R.id.a012_first_page).getVisibility());
        assertEquals(View.GONE, later.findViewById(R.id.layout_nextBtn).getVisibility());
        View closing = later.findViewById(R.id.a012_normal_page);
        assertEquals(View.VISIBLE, closing.getVisibility());
        // A non-empty rubyText shows that the closing page's text was actually filled in, not just
        // that its view is visible.
        assertTrue(((RubyTextView) closing.findViewById(R.id.a012_txt_1_1)).rubyText.length() > 0);
        closing.findViewById(R.id.a012_goto_button).performClick();
        assertCamera(later);
    }

    @Test
    public void theFourSkillsTutorialHasTwoPagesAndIsShownOnEveryVisit() throws Exception {
        app = OnboardingFixtures.freshApp("1");
        UserRecord user = OnboardingFixtures.login("12345678", "pass1234", "はなこ", "4");
        OnboardingFixtures.checkVersion();

        A012TutorialActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.a012_view_pager);
        // In mode "1" with course "4" there are two pages: the third indicator and the whole
        // next-button area are gone, so the test moves the pager itself.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.a012_now_page_3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_nextBtn).getVisibility());
        pager.setCurrentItem(1);
        // The second indicator turning enabled is the sign that page 1 is shown and its fragment
        // can be reached.
        TestHost.idleUntil(() -> activity.findViewById(R.id.a012_now_page_2).isEnabled());
        lastPage(activity).getView().findViewById(R.id.a012_goto_button).performClick();
        assertCamera(activity);
        // Here the value stays "0", which matches the later start showing the first page again.
        assertEquals("0", OnboardingFixtures.storedUser(user.id).slideViewPriority);

        A012TutorialActivity later = start();
        assertEquals(View.VISIBLE, later.findViewById(R.id.a012_first_page).getVisibility());
    }

    /**
     * Each call builds a new activity through setup() with an explicit intent from app, so "later"
     * is a separate instance from the first one.
     */
    private A012TutorialActivity start() {
        return Robolectric.buildActivity(A012TutorialActivity.class, new Intent(app, A012TutorialActivity.class))
                .setup().get();
    }

    /**
     * The enabled indicator marks the current page: for example (false, true, false) means pager
     * item 1.
     */
    private static void assertDots(A012TutorialActivity activity, boolean first, boolean second, boolean third) {
        assertEquals(first, activity.findViewById(R.id.a012_now_page_1).isEnabled());
        assertEquals(second, activity.findViewById(R.id.a012_now_page_2).isEnabled());
        assertEquals(third, activity.findViewById(R.id.a012_now_page_3).isEnabled());
    }

    /**
     * Searches the attached support fragments and throws an AssertionError when no
     * ThirdPageFragment is attached yet.
     */
    private static Fragment lastPage(A012TutorialActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ThirdPageFragment) {
                return fragment;
            }
        }
        throw new AssertionError("the last page is not shown");
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each launch can be
     * checked only once. DIALOG_HELP_SHOW defaults to 0 here, so a missing extra fails the check,
     * and permission_back defaults to false for the same reason.
     */
    private static void assertCamera(A012TutorialActivity activity) {
        Intent camera = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(A02CameraActivity.class.getName(), OnboardingFixtures.target(camera));
        assertEquals(1, camera.getIntExtra("DIALOG_HELP_SHOW", 0));
        assertTrue(camera.getBooleanExtra("permission_back", false));
        assertTrue(activity.isFinishing());
    }
}
