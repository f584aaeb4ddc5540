/*
 * Renders a mixed list of section headers and error entries, choosing the layout for each row from
 * isSection. Headers show their title in the normal text color and typeface. Every other item is
 * cast to ErrorItem, and its nickName, errorKadai and errorContent fill the row. A new view is
 * inflated on each call, and a null item or an exception before inflation yields a null view.
 */
package app.exam.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.norvivel.fourskills.camera.R;

public class SectionListAdapter extends ArrayAdapter<ListItem> {

	public Context context;
	public ArrayList<ListItem> items = null;

	public SectionListAdapter(Context context, int textViewResourceId, ArrayList<ListItem> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.items = entries;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = null;
		try {

			ListItem item = this.items.get(position);

			if (item != null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (item.isSection()) {
					SectionItem section = (SectionItem) item;
					view = inflater.inflate(R.layout.list_item_section, parent, false);
					view.setOnClickListener(null);
					view.setOnLongClickListener(null);
					view.setLongClickable(false);
					TextView listItemSectionText = (TextView) view.findViewById(R.id.list_item_section_text);
					listItemSectionText.setText(section.title);
					listItemSectionText.setTextColor(context.getResources().getColor(R.color.txtColor));
					// Color and typeface are set explicitly on every header row.
					listItemSectionText.setTypeface(null, Typeface.NORMAL);
				} else {
					// A non-section item that is not an ErrorItem fails this cast before
					// inflation, so the exception is caught and the row comes back null.
					ErrorItem errorItem = (ErrorItem) item;
					view = inflater.inflate(R.layout.a07_1_item, parent, false);
					TextView tvNickName = (TextView) view.findViewById(R.id.tvNickName);
					tvNickName.setText(errorItem.nickName);

					TextView tvErrorKadai = (TextView) view.findViewById(R.id.tvErrorKadai);
					tvErrorKadai.setText(errorItem.errorKadai);

					TextView tvErrorContent = (TextView) view.findViewById(R.id.tvErrorContent);
					tvErrorContent.setText(errorItem.errorContent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

}
