/*
 * Shows the preference screen loaded from user_setting_prefs and, when the app mode is not "0",
 * swallows some input while inputBlocked is true. inputBlocked starts true, turns false in
 * onResume, and turns true again when another activity is started or Back is pressed, so only a
 * resumed screen with nothing launched on top accepts that input.
 */
package jp.ne.norvivel.chui.akapen.camera.business;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import app.kadai.scan.AppDataHelper;

import app.tutorial.ui.WindowCallbackWrapper;

import jp.co.norvivel.fourskills.camera.R;

public class UserSettingActivity extends PreferenceActivity {
	public boolean inputBlocked = true;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if ("0".equals(AppDataHelper.getAppMode())) {
	      return super.dispatchKeyEvent(event);
	    }

		KeyEvent.keyCodeToString(event.getKeyCode());

		// While blocked, only BACK key down and up events are swallowed; every other key is passed
		// on.
		if (!(((event.getAction() == KeyEvent.ACTION_DOWN) || (event.getAction() == KeyEvent.ACTION_UP))
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) || !inputBlocked) {
			return super.dispatchKeyEvent(event);
		}

        return true;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      if ("0".equals(AppDataHelper.getAppMode())) {
        return super.dispatchTouchEvent(event);
      }
      // Touch DOWN and UP are swallowed while blocked, but moves and other actions still pass, so
      // a gesture can arrive without its DOWN.
      if (!((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) || !inputBlocked) {
        return super.dispatchTouchEvent(event);
      }
      return true;
    }

	@Override
	    public void onBackPressed() {
		super.onBackPressed();
		inputBlocked = true;

        finish();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_setting_prefs);

        if (!"0".equals(AppDataHelper.getAppMode())) {
        	Window window = getWindow();
    	    Window.Callback callback = window.getCallback();
    	    window.setCallback(new WindowCallbackWrapper(callback));
    	}
    }
	@Override
	public void onResume() {
		super.onResume();

		inputBlocked = false;
	}
	@Override
	public void startActivity(Intent intent) {
		inputBlocked = true;
		super.startActivity(intent);
	}
}
