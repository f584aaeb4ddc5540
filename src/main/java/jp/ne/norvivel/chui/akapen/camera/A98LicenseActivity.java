/*
 * Shows the license screen, records its screen id "A98", and closes when the cancel button is
 * pressed.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.kadai.scan.AppDataHelper;
import app.ui.SessionActivity;

import jp.co.norvivel.fourskills.camera.R;

public class A98LicenseActivity  extends SessionActivity implements View.OnClickListener {

	@Override
	public boolean isEnabled() {
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.a98_license);
		AppDataHelper.saveScreenId(this, "A98");

		Button btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		// finish() returns to the previous activity; falling through into default only breaks.
		case R.id.btnCancel: finish();
		default:
			break;
		}
	}
}
