/*
 * Shows the title and answer of one FAQ record, chosen by the category and number passed in the
 * launching intent. onCreate reads both extras, sets up the header and back button, then opens
 * FaqDatabase, queries faq_master for a matching row and converts the first row with toFaq. If no
 * row matches, an alert is shown and the text views are left unfilled; the database is closed on
 * every path through the finally block. The back button finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.exam.model.FaqItem;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.storage.FaqDatabase;
import app.submit.HeaderView;
import jp.co.norvivel.fourskills.camera.R;

/**
 * Displays the FAQ item that was selected on {@link FaqSummaryActivity}.
 */
public class FaqDetailActivity
        extends SessionActivity
        implements View.OnClickListener {

    public HeaderView headerView;
    public Button backButton;

    public int categoryId;

    public int faqNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras default to -1 when absent, so the query then searches for zemi_kbn -1 and no
        // -1 and ends in the alert unless such a row exists.
        categoryId = intent.getIntExtra("faq_detail_zemi_kbn", -1);
        // This key, spelling included, must match the one FaqSummaryActivity puts into the intent,
        // or faqNo silently stays -1.
        faqNo = intent.getIntExtra("faqd_etail_faq_no", -1);

        setContentView(R.layout.a092_faq_detail);

        AppDataHelper.saveScreenId(this, "A09");

        // some initialisations
        headerView = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
        headerView.disableHeaderButtons();
        headerView.setRestrictedState();

        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        // set the corresponding header text
        if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
            ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.a091_list_title_four_skills));
        }

        FaqDatabase faqDatabase = null;
        FaqItem faq = null;

        try {
            faqDatabase = new FaqDatabase(this);
            faqDatabase.open();

            // get the Faq Item
            Cursor cursor = faqDatabase.database.query(
                    "faq_master",
                    FaqDatabase.faqColumns,
                    "zemi_kbn = ? AND no = ?",
                    new String[] {
                            String.valueOf(categoryId),
                            String.valueOf(faqNo),
                    },
                    null,
                    null,
                    null
            );

            // Only the first matching row is used; any further rows with the same category and
            // number are ignored.
            if (cursor.moveToNext()) {
                faq = faqDatabase.toFaq(cursor);
            }
            cursor.close();

            // faq is still null when the cursor had no rows, so the method stops before reading
            // faq.title.
            if (faq == null) {
                DialogUtil.showAlert(
                        this,
                        null,
                        getString(R.string.chuzemi_new_device_dialog_cannot_get_faq),
                        getString(R.string.ok_button_error_dialog),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                // Returning here still runs the finally block, so the database is closed while the
                // screen stays open showing only its layout.
                return;
            }
        } finally {
            // faqDatabase is null only if the constructor threw; the guard keeps a
            // NullPointerException from replacing that original exception.
            if (faqDatabase != null) {
                faqDatabase.close();
            }
        }

        // Reached only with a non-null faq; its fields are read after the database has already
        // been closed.
        TextView title = (TextView) findViewById(R.id.txtFAQTitle);
        TextView answer = (TextView) findViewById(R.id.txtFAQAnswer);
        title.setText(faq.title);
        answer.setText(faq.answer);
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

}
