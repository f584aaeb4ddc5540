/*
 * Finishes a ruby text layout: unless the text view already reports its layout done, it detaches a
 * global layout listener from the layout's view tree observer, then calls applyLayout.
 */
package app.tutorial.ui;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

/**
 * ルビ表示用Runnable
 */
public class RubyLayoutRunnable implements Runnable {

	public final RubyTextView textView;
	/**
	 * Layout and listener are held weakly, so this task does not keep them alive; once collected,
	 * get() returns null.
	 */
	public final WeakReference layoutRef;
	public final WeakReference listenerRef;

	public RubyLayoutRunnable(RubyTextView textView, WeakReference layoutRef, WeakReference listenerRef) {
		this.textView = textView;
		this.layoutRef = layoutRef;
		this.listenerRef = listenerRef;
	}

	@Override
	public void run() {
		if (!textView.layoutFinished) {
			RelativeLayout layout = (RubyTextView) layoutRef.get();
			RubyTextView.LayoutListener listener = (RubyTextView.LayoutListener) listenerRef.get();
			// If the layout or listener is gone, only the removal is skipped; applyLayout still
			// runs.
			ViewTreeObserver observer = layout == null ? null : layout.getViewTreeObserver();
			if (observer != null) {
				if (listener != null) {
					observer.removeOnGlobalLayoutListener(listener);
				}
			}
			textView.applyLayout();
		}
	}
}
