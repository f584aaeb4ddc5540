/*
 * Shows the first tutorial page by inflating a fixed layout, with no logic of its own.
 */
package app.tutorial.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.norvivel.fourskills.camera.R;

public class FirstPageFragment extends androidx.fragment.app.Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// With a null root no parent is given, so the returned view is not attached here.
		return inflater.inflate(R.layout.a012_first_page_1_shozemi, null);
	}
}
