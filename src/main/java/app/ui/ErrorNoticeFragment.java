/*
 * Fragment that lists a user's error records grouped by date. onCreateView reads the user id, the
 * kadai code and two flags from the arguments. onViewCreated then colours the header by kadai code
 * unless the fragment is shown as a tab. It asks ErrorExamDao for the non-E95 dates, and for each
 * date that date's records, then fills a ListView with one SectionItem header per date followed by
 * its ErrorItem rows.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.exam.adapter.ErrorItem;
import app.exam.adapter.SectionItem;
import app.exam.adapter.SectionListAdapter;
import app.exam.dao.ErrorExamDao;
import app.exam.model.ErrorExamRecord;
import app.kadai.scan.DialogUtil;
import jp.co.norvivel.fourskills.camera.R;

public class ErrorNoticeFragment extends Fragment {
    public static final String tag = ErrorNoticeFragment.class.getSimpleName();
    public Context context = null;
    /**
     * Holds -1 only until onCreateView reads the argument; Bundle.getLong returns 0 when the key
     * is absent.
     */
    public long userId = -1;
    public String kadaiCode = null;
    public boolean allowDialog = true;
    /**
     * When true, the header keeps whatever background the layout gives it.
     */
    public boolean displayedAsTab = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        userId = args.getLong("bundle_key_user_id");
        kadaiCode = args.getString("bundle_key_kadai_code");
        allowDialog = args.getBoolean("bundle_key_is_allowed_dialog");
        displayedAsTab = args.getBoolean("bundle_key_is_displayed_tab");

        return inflater.inflate(R.layout.a07_1_error_notice, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.context == null) {
            this.context = getActivity();
        }
        if (!this.displayedAsTab) {
            int backgroundResId;
            // kadaiCode must be non-null here, because a switch on a null String throws
            // NullPointerException outside the try. Codes other than "0" to "3" fall to resource
            // id 0, which removes the header background.
            switch (this.kadaiCode) {
                case "0":
                    backgroundResId = R.color.headerBarTxtBackChuzemi;
                    break;
                case "1":
                    backgroundResId = R.color.headerBarTxtBackKozemi;
                    break;
                case "2":
                    backgroundResId = R.color.headerBarTxtBackShozemi;
                    break;
                case "3":
                    backgroundResId = R.color.headerBarTxtBackChumoshi;
                    break;
                default:
                    backgroundResId = 0;
                    break;
            }
            view.findViewById(R.id.a07_tab_content_errors_header).setBackgroundResource(backgroundResId);
        }

        // The DAO is opened inside try and its helper is closed in finally, so the database is
        // released on the early empty-dates return and on any exception.
        ErrorExamDao errorExamDao = new ErrorExamDao(this.context);
        try {
            errorExamDao.open();
            ArrayList<String> dates = (ArrayList) errorExamDao.findDatesExcludingE95(this.userId);
            // With no dates there is nothing to list; the alert appears only when allowDialog is
            // set, and the ListView is left without an adapter.
            if (dates.isEmpty()) {
                if (this.allowDialog) {
                    DialogUtil.showAlert(this.context, null,
                            this.getString(R.string.a07_dialog_no_error_message),
                            this.getString(R.string.a07_dialog_no_error_btn), null);
                }
                return;
            }

            ArrayList errorItems = new ArrayList<>();
            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL, Locale.JAPAN);
            for (String dateString : dates) {
                String longDateTitle;
                String shortDateTitle;

                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).parse(dateString);
                longDateTitle = dateFormatter.format(date); // Full style date in the Japanese locale
                // Keeps the full date up to and including the first occurrence of the a07_date
                // string, dropping the weekday after it. If that string is absent, indexOf gives
                // -1, so substring(0, 0) yields an empty title before the reception prefix is
                // added.
                shortDateTitle = longDateTitle.substring(0, longDateTitle.indexOf(this.getString(R.string.a07_date)) + 1); // short date without weekday
                shortDateTitle = this.getString(R.string.a07_receptiondate) + shortDateTitle;
                errorItems.add(new SectionItem(shortDateTitle));

                // This date's rows are added right after its header, so headers and their rows
                // follow the order in which the DAO returns the dates.
                ArrayList<ErrorExamRecord> errorExams = (ArrayList) errorExamDao.findErrorExamsExcludingE95(dateString, this.userId);
                for (ErrorExamRecord err : errorExams) {
                    errorItems.add(new ErrorItem(
                            err.nickName + this.getString(R.string.a07_nomenclature),
                            err.subjectCode,
                            this.getString(R.string.a07_content) + err.errorContent));
                }
            }

            SectionListAdapter sectionAdapter = new SectionListAdapter(this.context, R.layout.a07_1_error_notice, errorItems);
            ListView listView = (ListView) view.findViewById(R.id.lvErrorNotice);
            listView.setAdapter(sectionAdapter);
        } catch (Exception e) {
        } finally {
            // Any exception, including a ParseException on a malformed date, is swallowed and
            // leaves the list unset or partly built; the helper is still closed.
            errorExamDao.helper.close();
        }
    }
}
