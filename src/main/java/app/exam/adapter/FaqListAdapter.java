/*
 * Shows each FaqItem's title in one row, recycling rows through a view holder kept in the view's
 * tag. The constructor passes no list, so items must be added through ArrayAdapter's own methods.
 */
package app.exam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.exam.model.FaqItem;
import jp.co.norvivel.fourskills.camera.R;

public class FaqListAdapter extends ArrayAdapter<FaqItem> {

	public LayoutInflater inflater = null;

	public FaqListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FaqItem item = getItem(position);

		FaqViewHolder holder = null;

		// A reused convertView must be one built here, since its tag is cast back to
		// FaqViewHolder.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.a091_list_item, parent, false);
			holder = new FaqViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.txtFAQTitle);
			convertView.setTag(holder);
		} else {
			holder = (FaqViewHolder) convertView.getTag();
		}
		if (item != null) {
			holder.titleView.setText(item.title);
		}
		return convertView;
	}

	public static class FaqViewHolder {
		public TextView titleView = null;
	}

}
