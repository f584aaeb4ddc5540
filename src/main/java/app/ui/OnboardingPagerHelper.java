package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import jp.co.norvivel.fourskills.camera.R;

/**
 * Drives a three-page pager with page dots and a next button. The constructor sets none of pager,
 * the dots or nextButton, so all must be assigned before page changes arrive.
 */
public class OnboardingPagerHelper {

    public androidx.fragment.app.FragmentActivity activity;
    public ViewPager pager;
    public View firstPageView;
    public ImageView indicator1;
    public ImageView indicator2;
    public ImageView indicator3;
    public Button nextButton;

    public OnboardingPagerHelper(androidx.fragment.app.FragmentActivity activity) {
        this.activity = activity;
        firstPageView = activity.findViewById(R.id.a012_first_page);
    }

    /**
     * Each onPageSelected(position) call updates the dots and shows or hides the next button.
     */
    public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            updateIndicators(position);
            if (nextButton != null) {
                int count = pager.getAdapter().getCount();
                // Position + 1 equal to the adapter's getCount() value marks the last page, e.g. position
                // 2 of 3. The button is disabled as well as hidden there, so it takes no clicks.
                if (position + 1 == count) {
                    // The last page
                    nextButton.setEnabled(false);
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Enables exactly one of the three dots; positions above 2 leave all dots unchanged.
     */
    public final void updateIndicators(int position) {
        switch (position) {
            case 0:
                indicator1.setEnabled(true);
                indicator2.setEnabled(false);
                indicator3.setEnabled(false);
                break;
            case 1:
                indicator1.setEnabled(false);
                indicator2.setEnabled(true);
                indicator3.setEnabled(false);
                break;
            case 2:
                indicator1.setEnabled(false);
                indicator2.setEnabled(false);
                indicator3.setEnabled(true);
                break;
        }
    }
}
