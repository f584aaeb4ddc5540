/*
 * Lists the FAQ items for the current app code and opens the detail screen for a tapped item.
 * onCreate wires the back button, list and an initially empty adapter, then starts FaqLoadTask.
 * The task shows a non-cancellable spinner, loads items on a background thread by parsing the
 * stored app_Cd as the zemi_kbn value, and back on the UI thread either adds them to the adapter
 * or shows an alert. It holds the activity and adapter only weakly. onScroll hides each edge
 * overlay while the list is fully scrolled to that end.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import app.exam.adapter.FaqListAdapter;
import app.exam.model.FaqItem;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.storage.FaqDatabase;
import app.submit.HeaderView;
import jp.co.norvivel.fourskills.camera.R;

/**
 * Lists the FAQ entries of the current app.
 */
public class FaqSummaryActivity
        extends SessionActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public Button backButton;
    public HeaderView headerView;

    public ArrayAdapter faqAdapter;
    public ListView faqList;
    public View upperOverlay, lowerOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.a091_faq_summary);

		AppDataHelper.saveScreenId(this, "A09");

        // some initialisations
        headerView = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
        headerView.setRestrictedState();
        upperOverlay = findViewById(R.id.scroll_overlay_upper);
        lowerOverlay = findViewById(R.id.scroll_overlay_lower);

        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        faqList = (ListView) findViewById(R.id.listFAQ);
        faqList.setOnItemClickListener(this);
        faqList.setOnScrollListener(this);

        // Starts empty; rows appear only after FaqLoadTask has finished and added them.
        faqAdapter = new FaqListAdapter(this, R.layout.a091_list_item);
        faqList.setAdapter(faqAdapter);

        // the four skills app has its own header title
        if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
            ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.a091_list_title_four_skills));
        }

        // Retrieve FAQ list from the database
        new FaqLoadTask(this, faqAdapter).execute();
    }

    @Override
    public boolean isNotErrorNotice() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            this.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter only receives FaqItem objects from FaqLoadTask, so this cast matches what
        // onPostExecute inserts.
        FaqItem item = (FaqItem) adapterView.getItemAtPosition(position);

        int categoryId = item.categoryId;
        int faqNo = item.faqNo;

        // go to FAQ detail
        Intent intent = new Intent(this, FaqDetailActivity.class);
        // Both keys are read back by FaqDetailActivity, including the faqd_etail spelling, so the
        // two sides must change together.
        intent.putExtra("faq_detail_zemi_kbn", categoryId);
        intent.putExtra("faqd_etail_faq_no", faqNo);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Shows the overlays unless the list is scrolled to the respective end
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean isAtTop, isAtBottom;
        // Test whether the list is already scrolled down before the top list item
        if (absListView.getFirstVisiblePosition() == 0) {
            View topChild = absListView.getChildAt(0);
            // An empty list has no child and counts as at the top. Otherwise the first child's top
            // is compared with the list's getTop() plus its top padding; e.g. with getTop 0 and
            // padding 8, a child top of 8 counts as at top and 5 does not.
            isAtTop = topChild == null || topChild.getTop() >= absListView.getTop() + absListView.getPaddingTop();
        } else {
            isAtTop = false;
        }
        if (isAtTop) {
            upperOverlay.setVisibility(View.INVISIBLE);
        } else {
            upperOverlay.setVisibility(View.VISIBLE);
        }

        // Test whether the list is already scrolled up so the last list item is fully visible
        if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
            // With no children the index is -1 and getChildAt returns null, which is treated as
            // being at the bottom.
            View bottomChild = absListView.getChildAt(absListView.getChildCount() - 1);
            // Example: list getBottom 800 and bottom padding 10 give a limit of 790; a last child
            // ending at 790 hides the lower overlay, one ending at 795 keeps it visible.
            isAtBottom = bottomChild == null || bottomChild.getBottom() <= absListView.getBottom() - absListView.getPaddingBottom();
        } else {
            isAtBottom = false;
        }
        if (isAtBottom) {
            lowerOverlay.setVisibility(View.INVISIBLE);
        } else {
            lowerOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads FAQ data asynchronously
     */
    public static class FaqLoadTask extends AsyncTask {
        /**
         * Weak references let the screen be collected while the load runs; onPreExecute and
         * onPostExecute check get() for null before using them.
         */
        public WeakReference<Activity> activityRef;
        public WeakReference<ArrayAdapter> adapterRef;
        /**
         * Created only if the activity was still present in onPreExecute, which is why
         * onPostExecute checks it before dismissing.
         */
        public ProgressDialog progressDialog;

        public FaqLoadTask(Activity activity, ArrayAdapter adapter) {
            activityRef = new WeakReference(activity);
            adapterRef = new WeakReference(adapter);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Activity activity = activityRef.get();
            if(activity!=null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(R.string.a091_wait_dialog_title);
                progressDialog.setMessage(activity.getString(R.string.a091_wait_dialog_content));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Non-cancellable, so the spinner stays up until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        public Object doInBackground(Object[] params) {

            FaqDatabase faqDatabase = null;
            List<FaqItem> results = null;

            // An exception from the database or from parseInt on a non-numeric app_Cd leaves
            // results null, which onPostExecute turns into the cannot-get-FAQ alert.
            try {
                faqDatabase = new FaqDatabase(activityRef.get());
                faqDatabase.open();

                // get the Faq list
                results = faqDatabase.getFaqsByZemiKbn(
                        Integer.parseInt(AppDataHelper.getUserString("app_Cd"))
                );

            } catch (Exception ignored) {
                // a failed load is reported as an empty result
            } finally {
                if (faqDatabase != null) {
                    faqDatabase.close();
                }
            }

            return results;
        }

        @Override
        public void onPostExecute(Object result) {
            // Unchecked cast of the raw AsyncTask result; doInBackground returns either a
            // List<FaqItem> or null.
            List<FaqItem> items = (List<FaqItem>) result;
            super.onPostExecute(items);

            // Dismissed before the activity check, so the spinner is closed even when the screen
            // has already been collected.
            if(progressDialog !=null) {
                progressDialog.dismiss();
            }

            Activity activity = activityRef.get();
            ArrayAdapter adapter = adapterRef.get();

            // With the activity gone nothing is shown; the adapter reference is checked separately
            // below, since either one can be cleared independently.
            if(activity ==null) {
                return;
            }

            // check whether we received a FAQ
            if (items == null || items.isEmpty()) {
                // The alert's button only dismisses it, so the list stays empty until the user
                // leaves the screen.
                DialogUtil.showAlert(
                        activity,
                        null,
                        activity.getString(R.string.chuzemi_new_device_dialog_cannot_get_faq),
                        activity.getString(R.string.ok_button_error_dialog),
                        new DismissDialogListener(this)
                );
                return;
            }

            // fill the list
            if(adapter!=null) {
                // Items are added in the order the database returned them, followed by a single
                // notifyDataSetChanged to refresh the list.
                for (FaqItem item : items) {
                    adapter.add(item);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

}
