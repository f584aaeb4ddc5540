package app.tutorial.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.camera.tutorial.ExamNavigationListener;
import jp.co.norvivel.fourskills.camera.R;

public class ThirdPageFragment extends androidx.fragment.app.Fragment {
	public ExamNavigationListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.a012_first_page_3_shozemi,
				null);

		final Button button = (Button) view
				.findViewById(R.id.a012_goto_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled before the listener is notified, so a second tap cannot
				// call moveToCamera again. Nothing in this class enables it again.
				button.setEnabled(false);

				listener.moveToCamera();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);

		// listener is set only when ctx implements ExamNavigationListener; otherwise it keeps its
		// previous value, initially null.
		if (ctx instanceof ExamNavigationListener) {
			listener = (ExamNavigationListener) ctx;
		}

	}

}
