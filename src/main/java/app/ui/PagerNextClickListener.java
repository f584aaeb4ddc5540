package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

/**
 * Advances the pager by one page when the next button is clicked. The pager is held weakly, so
 * once it is collected the click does nothing.
 */
public class PagerNextClickListener implements View.OnClickListener {

    public final OnboardingPagerHelper pagerHelper;
    public final WeakReference pagerRef;

    public PagerNextClickListener(OnboardingPagerHelper pagerHelper, WeakReference pagerRef) {
        this.pagerHelper = pagerHelper;
        this.pagerRef = pagerRef;
    }

    @Override
    public void onClick(View view) {
        if (view == pagerHelper.nextButton) {
            ViewPager pager = (ViewPager) pagerRef.get();
            if (pager != null) {
                // Change to next page
                int count = pager.getAdapter().getCount();
                int next = pager.getCurrentItem() + 1;
                // The step stops at the adapter's getCount() value. For example, with 3 and current item
                // 2, next is 3 and is not set.
                if (next < count) {
                    pager.setCurrentItem(next);
                }
            }
        }
    }
}
