/*
 * Wraps a window's callback and forwards every call to the delegate unchanged, except touch and
 * back-key dispatch. For those, unless the app mode is "0", an up event starts a 200 ms lock, and
 * any down or up event arriving while the lock is set is consumed and never reaches the delegate.
 * The lock flag is static, so one lock covers every wrapper instance at once.
 */
package app.tutorial.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import app.kadai.scan.AppDataHelper;

public class WindowCallbackWrapper implements Window.Callback {
	public Window.Callback delegate;
	/**
	 * Set by lockInput and cleared by a delayed runnable; shared across all wrappers.
	 */
	public static boolean inputLocked = false;

	public WindowCallbackWrapper(Window.Callback delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns true when the event should be swallowed; the event that starts a lock gets false and
	 * still passes through.
	 */
	public final boolean lockInput(boolean shouldBeLocked) {
		if (inputLocked) {
			return true;
		}

		if (shouldBeLocked) {
			inputLocked = true;

			// 200msecの間は入力規制する。
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					inputLocked = false;
				}
			};
			// Example: a tap's up at 0 ms passes and locks; a second tap's down at 120 ms and up
			// at 180 ms are consumed; later input passes again. A consumed up starts no new lock,
			// because the locked check returns first.
			handler.postDelayed(runnable, 200);
		}

		return false;
	}

	/**
	 * SuppressLint only silences lint's API-level check; runtime behaviour is unchanged.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return delegate.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In mode "0" keys go straight to the delegate with no lock check.
		if ("0".equals(AppDataHelper.getAppMode())) {
			return delegate.dispatchKeyEvent(event);
		}

		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_UP) {
			// Only the back key is checked, so other keys pass even while locked; a back up also
			// starts the lock that blocks taps.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (lockInput(event.getAction() == KeyEvent.ACTION_UP)) {
					return true;
				}
			}
		}

		return delegate.dispatchKeyEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return delegate.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if ("0".equals(AppDataHelper.getAppMode())) {
			return delegate.dispatchTouchEvent(event);
		}

		// Only plain ACTION_DOWN and ACTION_UP are checked, so move events and secondary-pointer
		// actions reach the delegate even during a lock.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			if (lockInput(event.getAction() == MotionEvent.ACTION_UP)) {
				return true;
			}
		}

		return delegate.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return delegate.dispatchTrackballEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActionModeFinished(android.view.ActionMode mode) {
		delegate.onActionModeFinished(mode);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActionModeStarted(android.view.ActionMode mode) {
		delegate.onActionModeStarted(mode);
	}

	@Override
	public void onAttachedToWindow() {
		delegate.onAttachedToWindow();
	}

	@Override
	public void onContentChanged() {
		delegate.onContentChanged();
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return delegate.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return delegate.onCreatePanelView(featureId);
	}

	@Override
	public void onDetachedFromWindow() {
		delegate.onDetachedFromWindow();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return delegate.onMenuItemSelected(featureId, item);

    }

    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return delegate.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		delegate.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return delegate.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return delegate.onSearchRequested();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return delegate.onSearchRequested(searchEvent);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		delegate.onWindowAttributesChanged(params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		delegate.onWindowFocusChanged(hasFocus);
	}

	@SuppressLint("NewApi")
	@Override
	public android.view.ActionMode onWindowStartingActionMode(
			ActionMode.Callback callback) {
		return delegate.onWindowStartingActionMode(callback);
	}

	@SuppressLint("NewApi")
	@Override
	public android.view.ActionMode onWindowStartingActionMode(
			ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback,type);
	}

}
