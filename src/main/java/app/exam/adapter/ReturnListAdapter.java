/*
 * Shows notification text rows from a list of ReturnItem. It overrides getCount and getItem to
 * read the same list handed to the superclass, and it reuses convertView when one is given.
 */
package app.exam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvivel.fourskills.camera.R;

/** 通知アイテムのアダプタ */
public class ReturnListAdapter extends ArrayAdapter {

	public Context context;
	public List<ReturnItem> items;

	public ReturnListAdapter(Context context, int textViewResourceId, ArrayList<ReturnItem> entries) {
		super(context, textViewResourceId, entries);
		this.context = context;
		this.items = entries;
	}

	/** データの件数を取得します。 */
	@Override
	public int getCount() {
		// Reads the caller's list directly, so its current size is the row count.
		return this.items.size();
	}

	/**
	 * 通知の表示項目
	 */
	public static class ReturnItem {
		/** 表示内容 */
		public String content;
	}

	/** 指定位置のデータを取得します。 */
	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	/** 指定位置に基づいてビューを表示します。 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.a07_2_item, parent, false);
		}

		// Listeners are cleared on every bind, reused views included, so no row keeps a handler of
		// its own and long press stays off.
		convertView.setOnClickListener(null);
		convertView.setOnLongClickListener(null);
		convertView.setLongClickable(false);

		TextView tvReturnNotification = (TextView) convertView.findViewById(R.id.tvReturnContent);
		ReturnItem returnItem = this.items.get(position);
		tvReturnNotification.setText(returnItem.content);

		return convertView;
	}

}
