/*
 * Fragment that lists only the E95 error records of a user. onCreateView reads the user id from
 * the arguments. onViewCreated fetches the E95 dates from ErrorExamDao, then each date's E95
 * records, and shows just their errorContent in a ListView through ReturnListAdapter, without date
 * headers.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import app.exam.adapter.ReturnListAdapter;
import app.exam.dao.ErrorExamDao;
import app.exam.model.ErrorExamRecord;
import jp.co.norvivel.fourskills.camera.R;

public class ReturnNoticeFragment extends Fragment {
    /**
     * Takes ErrorNoticeFragment's simple name, so both fragments share the tag value
     * "ErrorNoticeFragment".
     */
    public static final String tag = ErrorNoticeFragment.class.getSimpleName();
    public Context context = null;
    public long userId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        this.userId = args.getLong("bundle_key_user_id");

        return inflater.inflate(R.layout.a07_2_return_notice, container, false);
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

        ErrorExamDao errorExamDao = new ErrorExamDao(this.context);
        try {
            errorExamDao.open();
            ArrayList<String> dates = (ArrayList) errorExamDao.findDatesE95(this.userId);
            // With no dates, the ListView gets no adapter; the finally block still closes the
            // helper.
            if (dates.isEmpty()) return;

            ArrayList<ReturnListAdapter.ReturnItem> errorItems = new ArrayList<>();
            for (String dateString : dates) {
                // Items end up ordered by date first, then by the DAO's record order within each
                // date.
                ArrayList<ErrorExamRecord> errorExams = (ArrayList) errorExamDao.findErrorExamsE95(dateString, this.userId);
                for (ErrorExamRecord err : errorExams) {
                    ReturnListAdapter.ReturnItem item = new ReturnListAdapter.ReturnItem();

                    item.content = err.errorContent;
                    errorItems.add(item);
                }
            }

            ReturnListAdapter returnAdapter = new ReturnListAdapter(this.context, R.layout.a07_2_return_notice, errorItems);
            ListView listView = (ListView) view.findViewById(R.id.lvReturnNotice);
            listView.setAdapter(returnAdapter);
        } catch (Exception e) {
        } finally {
            // Exceptions are swallowed above; this close runs on every exit, including the early
            // return on empty dates.
            errorExamDao.helper.close();
        }
    }
}
