/*
 * Supplies tutorial pages to a pager and creates a new fragment for each requested position. The
 * page count is read from the stored app_Cd on every getCount call, and getItem uses it to skip
 * the middle page.
 */
package app.camera.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.kadai.scan.AppDataHelper;
import app.tutorial.pages.FirstPageFragment;
import app.tutorial.pages.SecondPageFragment;
import app.tutorial.pages.ThirdPageFragment;

/**
 * チュートリアルのページ。3ページ（app_Cd "4" は2ページ）で、最後のページにカメラへ進むボタンがある。
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

    public TutorialPagerAdapter(FragmentManager fragmentManager) {
        // Only the page on screen is moved to the resumed state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new FirstPageFragment();
        } else if (position == 1 && getCount() == 3) {
            return new SecondPageFragment();
        }
        return new ThirdPageFragment();
    }

    @Override
    public int getCount() {
        // A null or any other value gives 3.
        return "4".equals(AppDataHelper.getUserString("app_Cd")) ? 2 : 3;
    }
}
