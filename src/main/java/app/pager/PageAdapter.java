package app.pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

/**
 * Base for page adapters; subclasses supply the page count and the start, destroy and finish steps
 * of each update.
 */
public abstract class PageAdapter {
    public PageAdapter() {
        new DataSetObservable();
    }

    public abstract void destroyItem(ViewGroup container, int position, Object item);

    public abstract void finishUpdate(ViewGroup container);

    public abstract int getCount();

    public abstract void startUpdate(ViewGroup container);
}
