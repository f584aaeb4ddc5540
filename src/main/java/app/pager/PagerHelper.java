package app.pager;

import android.graphics.Rect;

import androidx.viewpager.widget.ViewPager;

import b.c.d.c_2;

/**
 * Keeps the pager it was built for and one Rect that is allocated once per helper, not per use.
 */
public class PagerHelper implements c_2 {
    public final ViewPager pager;
    public final Rect rect;

    public PagerHelper(ViewPager viewPager) {
        this.pager = viewPager;
        this.rect = new Rect();
    }
}
