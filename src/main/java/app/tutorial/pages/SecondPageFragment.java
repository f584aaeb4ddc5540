/*
 * Shows the second tutorial page and fills its middle RubyTextView with an HTML string that embeds
 * the red text colour as hex digits.
 */
package app.tutorial.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

public class SecondPageFragment extends androidx.fragment.app.Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.a012_first_page_2_shozemi,
				null);

		// 色の16進文字列から先頭2桁(アルファ値)を除いたものをHTMLに埋め込む
		final String colorFormat = Integer.toHexString(getResources().getColor(
				R.color.txtRedColor));
		// Example: an ARGB colour 0xFFCC0000 gives "ffcc0000", and dropping two characters leaves
		// "cc0000"; this needs an eight-digit result, which holds when alpha is at least 0x10.
		final String requiredFormat = colorFormat.substring(2,
				colorFormat.length());

		((RubyTextView) view.findViewById(R.id.a012_middle_txt))
				.setText(getString(R.string.a012_first_page_3_middle_htm_format_shozemi, requiredFormat));

		return view;
	}

}
