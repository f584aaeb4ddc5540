/*
 * Builds one row per UserRecord: an icon and course label chosen from appCd, the account text from
 * displayMemberCode, and the nickname wrapped after seven characters. The settings area passes its
 * click to the hosting ListView with goto_settings as the item id. Every call inflates a new view
 * and a new ViewHolder, so convertView is never reused.
 */
package app.exam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.exam.model.UserRecord;
import jp.co.norvivel.fourskills.camera.R;

public class UserListAdapter extends ArrayAdapter<UserRecord> {

	public List<UserRecord> users = null;
	public Context context;
	/**
	 * Overwritten on each getView call and never stored in the view's tag, so it only refers to
	 * the most recently built row.
	 */
	public ViewHolder holder;

	public UserListAdapter(Context context, int textViewResourceId, List<UserRecord> user) {

		super(context, textViewResourceId, user);
		this.context = context;
		this.users = user;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		this.holder = null;

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.a06_list_item, parent, false);
		this.holder = new ViewHolder();
		this.holder.settingsArea = (LinearLayout) view.findViewById(R.id.goto_settings);
		this.holder.zemiIcon = (ImageView) view.findViewById(R.id.zemi_icon);
		this.holder.nickName = (TextView) view.findViewById(R.id.tvNickName);
		this.holder.account = (TextView) view.findViewById(R.id.tvAccount);
		this.holder.zemiKind = (TextView) view.findViewById(R.id.tvZemiKbn);

		// No try block here: an out-of-range position, or a null nickName below, throws out of
		// getView.
		UserRecord user = this.users.get(position);

		String app_cd = user.appCd;
		// Codes "2", "0" and "3" pick their own icon and label; any other value, null included,
		// falls through to the last pair.
		if ("2".equals(app_cd)) {
			this.holder.zemiIcon.setImageResource(R.drawable.iv_userlist_shozemi);
			this.holder.zemiKind.setText(R.string.txtCheckShozemi);
		} else if ("0".equals(app_cd)) {
			this.holder.zemiIcon.setImageResource(R.drawable.iv_userlist_chuzemi);
			this.holder.zemiKind.setText(R.string.txtCheckCyuzemi);
		} else if ("3".equals(app_cd)) {
			this.holder.zemiIcon.setImageResource(R.drawable.iv_userlist_chumoshi);
			this.holder.zemiKind.setText(R.string.txtCheckChumoshi);
		} else {
			this.holder.zemiIcon.setImageResource(R.drawable.iv_userlist_kozemi);
			this.holder.zemiKind.setText(R.string.txtCheckKozemi);
		}

		this.holder.zemiIcon.setEnabled(true);

		this.holder.account.setText(user.displayMemberCode());

		String nickName = user.nickName;
		// Example: a 10-character name becomes its first 7 characters, a line break, then the last
		// 3; an 8-character name leaves one character on the second line.
		if (nickName.length() >= 8) {
			// 8文字以上の場合は7文字目の後で改行する。
			this.holder.nickName.setText(nickName.substring(0, 7) + "\n" + nickName.subSequence(7, nickName.length()));
		} else {
			this.holder.nickName.setText(nickName);
		}

		// parent must be a ListView for the cast in onClick.
		this.holder.settingsArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View self) {
				((ListView) parent).performItemClick(self, position, R.id.goto_settings);
			}
		});

		return view;
	}

	public static class ViewHolder {
		public LinearLayout settingsArea = null;
		public ImageView zemiIcon = null;
		public TextView nickName = null;
		public TextView account = null;
		public TextView zemiKind = null;
	}
}
