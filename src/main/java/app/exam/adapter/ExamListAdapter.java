/*
 * Builds each row of the exam list from an ExamEntry, picking a speaking layout or a normal layout
 * from the user setting speaking_flg and the entry's kozaCode. Both paths fill an error line, the
 * subject name, a page or audio label and an arrow icon, reading app_Cd, speaking_flg and
 * audio_max from AppDataHelper on each call. In the speaking layout three tappable areas pass
 * their clicks to the hosting ListView with the area's resource id as the item id. A fresh view is
 * inflated every time, and convertView is not reused.
 */
package app.exam.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.exam.model.ExamEntry;
import app.exam.model.ExamInfo;
import app.kadai.scan.AppDataHelper;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

public class ExamListAdapter extends ArrayAdapter<ExamEntry> {

	/**
	 * Same list given to the superclass; getView reads its rows from here by position.
	 */
	public List<ExamEntry> items = null;
	/**
	 * Only its size is used here, as the count in the audio label.
	 */
	public List<ExamInfo> examInfos = null;
	public final Context context;

	public ExamListAdapter(Context context, int textViewResourceId, List<ExamEntry> entries, List<ExamInfo> infos) {

		super(context, textViewResourceId, entries);
		this.context = context;
		this.items = entries;
		this.examInfos = infos;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Read before the try block, so a position outside items throws out of getView instead of
		// being caught.
		ExamEntry entry = this.items.get(position);
		View view = null;

		try {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Read once for the layout choice; the normal branch reads the flag again later.
			String sFlg = AppDataHelper.getUserString("speaking_flg");
			// The speaking layout is used only when speaking_flg is "1" and the entry's kozaCode
			// is "0". Every other case uses the normal layout.
			if (("1".equals(sFlg)) && ("0".equals(entry.kozaCode))) {

				view = inflater.inflate(R.layout.a04_list_item_speaking, parent, false);
				TextView contentError = (TextView) view.findViewById(R.id.tvContentError);

				// errorInfo 0 hides the message and 1 shows the broken header message in red.
				// Other values leave the layout's default.
				switch (entry.errorInfo) {
				case 0:
					contentError.setVisibility(View.GONE);
					break;
				case 1:
					contentError.setVisibility(View.VISIBLE);
					contentError.setText(R.string.a04_list_error_info_tiff_header_broken);
					contentError.setTextColor(this.context.getResources().getColor(R.color.txtRedColor));
					break;
				default:
					break;
				}

				TextView contentName = (TextView) view.findViewById(R.id.tvContentName);
				contentName.setText(entry.subjectCode);

				TextView contentPage = (TextView) view.findViewById(R.id.tvContentPage);
				// Fixed text: the speaking layout shows one answer sheet of one, whatever the
				// entry holds.
				contentPage.setText("解答用紙：1枚目/全1枚");

				TextView contentPageSpeak = (TextView) view.findViewById(R.id.tvContentPageSpeak);
				StringBuffer c = new StringBuffer();
				// Example: with three ExamInfo rows and audio_max "5" the label reads 音声：3問/全5問;
				// when audio_max is null the total falls back to "0".
				c.append("音声：").append(this.examInfos.size()).append("問/全").append(AppDataHelper.getUserString("audio_max") == null ? "0" : AppDataHelper.getUserString("audio_max")).append("問");
				contentPageSpeak.setText(c.toString());

				ImageView arrowRight = (ImageView) view.findViewById(R.id.arrow_right);
				ImageView arrowRightSpeak = (ImageView) view.findViewById(R.id.arrow_right_speak);

				// Both arrows change together, to the middle arrow for errorInfo 0 and the
				// exclamation mark for 1; other values keep the layout's icons.
				switch (entry.errorInfo) {
				case 0:
					arrowRight.setImageResource(R.drawable.list_arrow_middle);
					arrowRightSpeak.setImageResource(R.drawable.list_arrow_middle);
					break;
				case 1:
					arrowRight.setImageResource(R.drawable.exclamation);
					arrowRightSpeak.setImageResource(R.drawable.exclamation);
					break;
				default:
					break;
				}

				LinearLayout kadaiNameArea = (LinearLayout) view.findViewById(R.id.kadaiNameArea);
				// The cast means parent must be a ListView. Passing the area id as the item id
				// lets the list's item-click listener tell the name area from the detail and
				// record areas.
				kadaiNameArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View self) {
						((ListView) parent).performItemClick(self, position, R.id.kadaiNameArea);
					}
				});

				// 長押し対応。常時falseで返す。
				kadaiNameArea.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return false;
					}
				});

				LinearLayout kadaiDetailArea = (LinearLayout) view.findViewById(R.id.kadaiDetailArea);
				kadaiDetailArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View self) {
						((ListView) parent).performItemClick(self, position, R.id.kadaiDetailArea);
					}
				});

				// 長押し対応。常時falseで返す。
				kadaiDetailArea.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return false;
					}
				});

				LinearLayout recordDetailArea = (LinearLayout) view.findViewById(R.id.recordDetailArea);
				recordDetailArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View self) {
						((ListView) parent).performItemClick(self, position, R.id.recordDetailArea);
					}
				});

				// 長押し対応。常時falseで返す。
				recordDetailArea.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return false;
					}
				});

			} else {
				// Normal layout: its page line is a RubyTextView and there is a single arrow.
				view = inflater.inflate(R.layout.a04_list_item, parent, false);
				TextView contentError = (TextView) view.findViewById(R.id.tvContentError);

				switch (entry.errorInfo) {
				case 0:
					contentError.setVisibility(View.GONE);
					break;
				case 1:
					contentError.setVisibility(View.VISIBLE);
					contentError.setText(R.string.a04_list_error_info_tiff_header_broken);
					contentError.setTextColor(this.context.getResources().getColor(R.color.txtRedColor));
					break;
				default:
					break;
				}

				TextView contentName = (TextView) view.findViewById(R.id.tvContentName);
				contentName.setText(entry.subjectCode);

				RubyTextView contentPage = (RubyTextView) view.findViewById(R.id.tvContentPage);
				StringBuffer c = new StringBuffer();

				// The first character of pageNo must be a digit, otherwise the parse throws and
				// the row is null. For example, "3A" gives 3, which is odd, so the front side is
				// shown.
				if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {

					Integer number = Integer.parseInt(String.valueOf(entry.pageNo.charAt(0)));
					Resources resource = this.context.getResources();
					// An odd first digit selects the front-side text and an even one the back
					// side: "3A" gives front, while "4A" and "0A" give back.
					c.append(number % 2 == 1 ? //
							resource.getString(R.string.a04_page_format_shozemi_front_side) : //
							resource.getString(R.string.a04_page_format_shozemi_back_side));

				} else {

					// This branch is reached here only when the entry's kozaCode is not "0" or
					// app_Cd is not "2".
					if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {

						// Same audio label as the speaking layout, used when speaking_flg is "1",
						// app_Cd is not "2" and the entry did not get the speaking layout.
						c.append("音声：").append(this.examInfos.size()).append("問/全").append(AppDataHelper.getUserString("audio_max") == null ? "0" : AppDataHelper.getUserString("audio_max")).append("問");

					} else if ("0".equals(entry.kozaCode)) {
						// ページ表示なし
					} else if ("3".equals(entry.kozaCode)) {
						// ページコードの先頭が奇数なら表面、偶数なら裏面の表記を使用する
						Integer front_back_flg = Integer.parseInt(String.valueOf(entry.pageNo.charAt(0)));
						// For pageNo "2B" the digit is 2, so the back-side text is filled with
						// totalPage.
						if (front_back_flg % 2 == 1) {
							c.append(this.context.getString(R.string.a04_page_format_chumoshi_front_side, entry.totalPage));
						} else {
							c.append(this.context.getString(R.string.a04_page_format_chumoshi_back_side, entry.totalPage));
						}
					} else {
						// The default text takes both pageNo and totalPage.
						c.append(this.context.getString(R.string.a04_page_format, entry.pageNo, entry.totalPage));
					}
				}
				// When kozaCode is "0", speaking_flg is not "1" and app_Cd is not "2", nothing was
				// appended and the page line is set to empty text.
				contentPage.setText(c.toString());

				ImageView arrowRight = (ImageView) view.findViewById(R.id.arrow_right);

				// app_Cd "2" ignores errorInfo. Unmatched codes keep the layout's default arrow.
				if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
					arrowRight.setImageResource(R.drawable.list_arrow_shozemi);
				} else if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
					// For app_Cd "0", "3" and "1" only the normal-state arrow differs; in these
					// three cases errorInfo 1 shows the exclamation mark.
					switch (entry.errorInfo) {
					case 0:
						arrowRight.setImageResource(R.drawable.list_arrow_middle);
						break;
					case 1:
						arrowRight.setImageResource(R.drawable.exclamation);
						break;
					default:
						break;
					}
				} else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
					switch (entry.errorInfo) {
					case 0:
						arrowRight.setImageResource(R.drawable.list_arrow_middle_moshi);
						break;
					case 1:
						arrowRight.setImageResource(R.drawable.exclamation);
						break;
					default:
						break;
					}
				} else if ("1".equals(AppDataHelper.getUserString("app_Cd"))) {
					switch (entry.errorInfo) {
					case 0:
						arrowRight.setImageResource(R.drawable.list_arrow_hight);
						break;
					case 1:
						arrowRight.setImageResource(R.drawable.exclamation);
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			// A failure after inflation returns the view with whatever was filled before the
			// exception; a failure before inflation returns null.
			e.printStackTrace();
		}
		return view;
	}
}
