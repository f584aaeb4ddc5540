/*
 * Lists the user's stored answer-sheet entries and lets them open an image, delete an entry,
 * retake, or submit. When OK is pressed, onClick checks that every multi-page set is complete and
 * picks a confirmation dialog based on app_Cd and speaking_flg. confirmSubmission then reloads the
 * entries from ExamDao and fills the public list and string fields, then starts SpeakingUploadTask
 * or ResultUploadTask. Each task zips the files in the background, checks the TIFFs with
 * validateTiffFiles where that applies, and refreshes the session key. It then hands the zip paths
 * and JSON to a submit dialog, or shows a retry prompt when there is no network. screenState
 * records which dialog is showing, and the back, pause and key handlers log an event chosen from
 * it.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.camera.dialog.ErrorNotifier;
import app.ui.DeleteSubmissionListener;
import app.ui.DismissOnClickListener;
import app.ui.DismissSubmissionListener;
import app.ui.SessionActivity;
import app.ui.SubmissionProgressListener;
import app.ui.SubmissionAdapterRefreshListener;
import app.ui.SubmissionCancelListener;
import app.ui.SubmissionCloseListener;
import app.ui.SubmissionDismissListener;
import app.ui.DeleteCancelListener;
import app.ui.SubmissionExitListener;
import app.ui.SubmitDialogListener;
import app.ui.SubmissionListRefreshListener;
import app.error.AppException;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.adapter.ExamListAdapter;
import app.exam.dao.ExamDao;
import app.exam.dao.SpeakingInfoDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.exam.model.ExamInfo;
import app.exam.model.UserRecord;
import app.net.ApiResponseParser;
import app.submit.HeaderView;
import app.submit.SpeakingSubmitDialog;
import app.submit.SubmitDialog;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.ImagePreview;
import app.kadai.scan.ZipUtil;
import app.util.AppUtil;
import app.rate.AppEnumUtils;
import app.fft.FftMath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields are public so the inner upload tasks and the listener classes given `this` can reach
 * them. Most of them hold the state of a single submission. confirmSubmission fills them and the
 * task it starts reads them, so they must be set before a task is executed.
 */
public class A04SubmissionActivity extends SessionActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public static final int INDEX_NONE = 0;
    public int position;
    public String resultZipPath;
    public String amZipPath;
    public SubmitDialog submitDialog;
    public SpeakingSubmitDialog speakingSubmitDialog;
    public String pngPath;
    public String binaryImagePath;
    public String tiffPath;
    public File tiffFile;
    public HeaderView headerView;
    public String overrideExtra;
    public UserDao userDao;
    public UserRecord userRecord;
    public String sessionKey;
    public Intent launchIntent;
    public ProgressDialog progressDialog;
    /**
     * Set to 1 when the list is shown, 2 when a submit dialog is shown, 3 when the no-entries
     * dialog is shown, and 4 when the delete dialog is shown. onBackPressed and onPause map it to
     * a logged event code.
     */
    public int screenState = 1;
    public ErrorHandler errorHandler = new ErrorHandler();
    public ExamListAdapter examListAdapter = null;
    public Button retakeButton = null;
    public Button okButton = null;
    public ExamDao examDao = null;
    public SpeakingInfoDao speakingInfoDao = null;
    public Dialog progressUpdateDialog = null;
    public List<ExamEntry> examEntries = null;
    public List<ExamInfo> speakingInfos = null;
    /**
     * Each submission path of confirmSubmission replaces this list with a fresh one, then
     * collectResultFiles adds the existing answer files found for each entry.
     */
    public ArrayList<File> resultFiles = new ArrayList<>();
    /**
     * Replaced only on the speaking path, and holds only the audio files that exist on disk.
     */
    public ArrayList<File> audioFiles = new ArrayList<>();
    public ListView examListView = null;
    public ProgressBar progressBar = null;
    /**
     * These three strings are built by appending one separator-terminated value per entry. onClick
     * resets them to empty before each OK press, and confirmSubmission trims the last character
     * before logging them.
     */
    public String examCodes = "";
    public String answerCodes = "";
    public String sheetIds = "";
    public String kozaCode = "";
    public String deviceCode = "";
    public String memberCode = "";
    public String resultFileName = "";
    /**
     * Three parallel lists filled from speaking records. Index i of each list describes the same
     * record, and SpeakingUploadTask groups them into the daimon_info JSON.
     */
    public ArrayList<String> daimonNumbers = new ArrayList<>();
    public ArrayList<String> shoumonNumbers = new ArrayList<>();
    public ArrayList<String> audioFileNames = new ArrayList<>();
    public String speakingKaiinCode = null;
    public String speakingKadaiCode = null;
    /**
     * Parallel per-sheet lists. Index i of each describes one stored entry. They are passed to
     * buildSubmitData or to SpeakingSubmitDialog.
     */
    public ArrayList<String> fileNames = new ArrayList<>();
    public ArrayList<String> examCodeList = new ArrayList<>();
    public ArrayList<String> answerCodeList = new ArrayList<>();
    public ArrayList<String> pageNumberList = new ArrayList<>();
    public ArrayList<String> pageFileNameList = new ArrayList<>();
    public ApiResponseParser apiParser = null;
    /**
     * Reused across submissions. put replaces any existing key, so a later submission overwrites
     * the same fields.
     */
    public JSONObject submitJson = new JSONObject();
    public JSONObject speakingSubmitJson = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On Android M and later, if any permission is missing or no mem_Code is stored, onCreate
        // returns right after super, and the layout, DAOs and headerView stay unset. This is why
        // onPause and onResume null-check the DAOs and onWindowFocusChanged repeats the same
        // guard.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!hasAllPermissions() || AppDataHelper.getUserString("mem_Code") == null)) {
            return;
        }
        // Any exception in this setup is printed and swallowed. The activity stays open with
        // whatever fields were set before the failure.
        try {
            int warningResId;
            // Both DAOs are opened here and closed in onPause, then reopened in onResume, so they
            // are open for the whole time the activity is in the foreground.
            this.examDao = new ExamDao(this);
            this.examDao.open();
            this.speakingInfoDao = new SpeakingInfoDao(this);
            this.speakingInfoDao.open();
            // In speaking mode with no stored row, speakingInfos is empty, which keeps OK off.
            this.examEntries = this.examDao.findByUser(AppDataHelper.getUserLong("user_Id"));
            // speakingInfos is loaded only when speaking_flg is "1". Otherwise it stays null and
            // is passed to the adapter as null. The lookup uses the kadai of the first stored
            // entry.
            if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
                this.speakingInfos = this.examEntries.isEmpty() ? new ArrayList<ExamInfo>() : this.speakingInfoDao.findByKadai(this.examEntries.get(0).kadai);
            }
            // Layout choice: app_Cd "2" gets the shozemi layout, app_Cd "0" or "3" with
            // speaking_flg "1" gets the speaking layout, and every other combination gets the
            // default layout.
            if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                setContentView(R.layout.a04_submission_screen_shozemi);
            } else if (("0".equals(AppDataHelper.getUserString("app_Cd")) || "3".equals(AppDataHelper.getUserString("app_Cd"))) && "1".equals(AppDataHelper.getUserString("speaking_flg"))) {
                setContentView(R.layout.a04_submission_screen_speaking);
            } else {
                setContentView(R.layout.a04_submission_screen);
            }
            this.apiParser = new ApiResponseParser(this, this);
            AppDataHelper.saveScreenId(this, "A04");
            AppDataHelper.setHeaderTitle(this);
            // The adapter is given the same examEntries list and speakingInfos list that this
            // activity keeps, so positions passed to the click handlers index examEntries
            // directly.
            this.examListAdapter = new ExamListAdapter(this, R.layout.a04_list_item, this.examEntries, this.speakingInfos);
            this.examListView = (ListView) findViewById(R.id.lvExam);
            this.examListView.setAdapter(this.examListAdapter);
            this.examListView.setOnItemClickListener(this);
            this.examListView.setOnItemLongClickListener(this);
            this.okButton = (Button) findViewById(R.id.btnOK);
            this.okButton.setOnClickListener(this);
            // If any entry has errorInfo 1, OK starts disabled. validateTiffFiles sets this flag
            // when it finds a broken TIFF.
            for (ExamEntry entry : this.examEntries) {
                if (entry.errorInfo == 1) {
                    this.okButton.setEnabled(false);
                    break;
                }
            }
            this.retakeButton = (Button) findViewById(R.id.btnRetake);
            // In speaking mode the retake button gets no click listener, so onClick never sees it.
            // OK is also disabled and dimmed to half opacity when no speaking records exist.
            if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
                if (this.speakingInfos.size() == 0) {
                    this.okButton.setEnabled(false);
                    this.okButton.setAlpha(0.5f);
                }
                TextView offerTextView = (TextView) findViewById(R.id.offer_text);
                if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
                    // toHexString of an opaque ARGB color gives eight hex digits, for example
                    // 0xFF336699 gives "ff336699". substring(2) drops the alpha byte to leave
                    // "336699" for the HTML string.
                    offerTextView.setText(Html.fromHtml(getString(R.string.a04_footer_offer_text, Integer.toHexString(getResources().getColor(R.color.headerBarChuzemi)).substring(2))));
                } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    offerTextView.setText(Html.fromHtml(getString(R.string.a04_footer_offer_text, Integer.toHexString(getResources().getColor(R.color.headerBarChumoshi)).substring(2))));
                }
            } else {
                this.retakeButton.setOnClickListener(this);
            }
            View textView = findViewById(R.id.tvFirst);
            // Button and header-strip colors depend on app_Cd. App_Cd "2" also sets the OK
            // button's bottom padding to small_btn_padding_btm, and an unknown code keeps the
            // layout defaults.
            if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                this.okButton.setBackgroundResource(R.drawable.btn_orange);
                textView.setBackgroundResource(R.color.headerBarTxtBackShozemi);
                Button button = this.okButton;
                button.setPadding(button.getPaddingLeft(), this.okButton.getPaddingTop(), this.okButton.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.small_btn_padding_btm));
            } else if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
                this.okButton.setBackgroundResource(R.drawable.btn_green);
                textView.setBackgroundResource(R.color.headerBarTxtBackChuzemi);
            } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                this.okButton.setBackgroundResource(R.drawable.btn_purple);
                textView.setBackgroundResource(R.color.headerBarTxtBackChumoshi);
            } else if ("1".equals(AppDataHelper.getUserString("app_Cd"))) {
                this.okButton.setBackgroundResource(R.drawable.btn_blue);
                textView.setBackgroundResource(R.color.headerBarTxtBackKozemi);
            }
            this.launchIntent = getIntent();
            // The MaxPapers extra shows a page-limit warning. The message is over_3 for app_Cd
            // "2", the moshi variant for "3", and over_10 for every other code.
            if (this.launchIntent.getBooleanExtra("MaxPapers", false)) {
                warningResId = R.string.a04_warning_over_10_paper;
                if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                    warningResId = R.string.a04_warning_over_3_paper;
                } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    warningResId = R.string.a04_warning_over_10_paper_moshi;
                }
                DialogUtil.showAlert(this, null, getString(warningResId), getString(R.string.d06_a06_01_btn_left), new SubmissionDismissListener(this));
            }
            this.overrideExtra = this.launchIntent.getStringExtra("Override");
            // POS defaults to -1 when absent. Any other value deletes every stored entry for the
            // user and empties the list on screen.
            this.position = this.launchIntent.getIntExtra("POS", -1);
            if (this.position != -1) {
                this.examDao.deleteByUser(AppDataHelper.getUserLong("user_Id"));
                this.examListAdapter.clear();
                this.examListAdapter.notifyDataSetChanged();
            }
            this.headerView = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
            // A non-null Override extra, whatever its value, shows the overwrite notice.
            if (this.overrideExtra != null) {
                DialogUtil.showAlert(this, null, getString(R.string.a04_overide_message_answerpaper), getString(R.string.a04_overide_btn_answerpaper), new DismissOnClickListener(this));
            }
            // The UserDao uses the application context. It is opened only around each user lookup
            // in the upload tasks and closed right after.
            this.userDao = new UserDao(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so it executes even when setup above failed. The same hex
        // trick strips the alpha byte from the red text color.
        if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
            String hexString = Integer.toHexString(getResources().getColor(R.color.txtRedColor));
            ((RubyTextView) findViewById(R.id.head_shozemi)).setText(getString(R.string.a04_under_description_top_shozemi, hexString.substring(2, hexString.length())));
        }
        // Marks the list state and logs the A041 screen event once per creation.
        this.screenState = 1;
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A041.ordinal(), 0, 0);
    }

    /**
     * @brief TIFFファイルが正しいフォーマットかをチェック
     */
    public static boolean validateTiffFiles(A04SubmissionActivity activity, File targetDir) {

        // For each entry, this looks for a file in targetDir whose name minus ".tiff" equals
        // entry.timestamp. For example, the file "abc.tiff" matches timestamp "abc". When
        // AppUtil.isValidTiff rejects that file, the entry is flagged and the search for that
        // entry stops. An entry with no matching file counts as valid.
        File[] files = new File(targetDir.getPath()).listFiles();
        // Stays true unless at least one matching file fails the check, so the caller submits only
        // when every matched TIFF passed.
        boolean allValid = true;

        for (ExamEntry entry : activity.examEntries) {
            for (File file : files) {
                if (entry.timestamp.equals(file.getName().replace(".tiff", "")) && !AppUtil.isValidTiff(file)) {
                    // The row is deleted and inserted again with a final argument of 1, so the
                    // stored flag matches entry.errorInfo.
                    activity.examDao.deleteExam(entry);
                    // The in-memory flag is set as well, so the list and the OK-button logic see
                    // the error without a reload.
                    entry.errorInfo = 1;
                    activity.examDao.insertExam(entry.kadai, entry.subjectCode, entry.pathZip, entry.timestamp, entry.memberCode, entry.status, entry.userId, entry.deviceCd, entry.kozaCode, entry.sheetId, entry.pageNo, entry.totalPage, 1);
                    allValid = false;
                    break;
                }
            }
        }
        return allValid;
    }

    /**
     * Handles only the OK and retake buttons. Any other view falls through without effect.
     */
    @Override
    public void onClick(View view) {
        DialogInterface.OnClickListener cancelListener;
        DialogInterface.OnClickListener submitListener;
        if (view == this.okButton) {
            // confirmSubmission appends to these strings, so they are cleared here before each
            // attempt.
            this.examCodes = "";
            this.answerCodes = "";
            this.sheetIds = "";
            this.memberCode = "";
            // Entries are reloaded from the database rather than taken from examEntries, so
            // deletions made since onCreate are respected.
            ArrayList<ExamEntry> arrayList = (ArrayList<ExamEntry>) this.examDao.findByUser(AppDataHelper.getUserLong("user_Id"));
            if (arrayList.size() > 0) {
                ArrayList<ExamEntry> arrayList2 = new ArrayList<>();
                boolean flag = true;
                // Completeness check: an entry with totalPage 1 is accepted alone. For a
                // multi-page entry, every row with the same kadai is counted against totalPage.
                // For example, totalPage "3" with only two rows leaves temp at 1, so flag becomes
                // false and an alert stops the submission. More rows than totalPage make temp
                // negative and still pass. A non-numeric totalPage makes parseInt throw.
                for (ExamEntry examentry : arrayList) {
                    int temp = Integer.parseInt(examentry.totalPage);
                    if (temp == 1) {
                        arrayList2.add(examentry);
                        continue;
                    }
                    // Skips rows already added while counting an earlier row of the same kadai
                    // group, so each group is counted once.
                    if (arrayList2.contains(examentry)) {
                        continue;
                    }
                    String examCode = examentry.kadai;
                    for (ExamEntry examentry1 : arrayList) {
                        if (examentry1.kadai.equals(examCode)) {
                            arrayList2.add(examentry1);
                            temp--;
                        }
                    }

                    if (temp > 0) {
                        flag = false;
                        break;
                    }
                }

                if (!flag) {
                    DialogUtil.showAlert(this, null, getString(R.string.d04_a04_06_content), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                // In speaking mode, when fewer records are stored than audio_max allows, this
                // dialog offers to open the web view with the left button or to submit anyway with
                // the right button. The kadai comes from the first entry loaded in onCreate.
                if ("1".equals(AppDataHelper.getUserString("speaking_flg"))
                        && ((ArrayList<ExamInfo>) this.speakingInfoDao.findByKadai(this.examEntries.get(0).kadai)).size() < Integer.parseInt(AppDataHelper.getUserString("audio_max"))) {
                    DialogUtil.showAlertWithNegative(this, null, getString(R.string.d04_a04_06_content_speaking), getString(R.string.d04_a04_06_content_speaking_btn_left), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            A04SubmissionActivity.this.openWebView();
                        }
                    }, getString(R.string.d04_a04_06_content_speaking_btn_right), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmSubmission(A04SubmissionActivity.this, dialog);
                        }
                    });
                    return;
                } else if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                    View dialogView = getLayoutInflater().inflate(R.layout.a04_confirm_send_file_shozemi, (ViewGroup)
                            findViewById(R.id.dialog_root));
                    int displayWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                    ViewGroup widthSpacer = (ViewGroup) dialogView.findViewById(R.id.width_spacer);
                    widthSpacer.getLayoutParams().width = displayWidth;
                    final AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setView(dialogView, 0, 0, 0, 0);
                    Button btn_negative = (Button) dialogView.findViewById(R.id.btn_negative);
                    btn_negative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramView) {
                            dialog.dismiss();
                        }
                    });
                    Button btn_positive = (Button) dialogView.findViewById(R.id.btn_positive);
                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramView) {
                            confirmSubmission(A04SubmissionActivity.this, dialog);
                        }
                    });
                    WindowManager.LayoutParams layout_params = dialog.getWindow().getAttributes();
                    layout_params.width = displayWidth;
                    dialog.getWindow().setAttributes(layout_params);
                    dialog.show();
                    return;
                } else {
                    // Message choice: app_Cd "3" with speaking, "3" without speaking, "0" with
                    // speaking, and everything else. Every branch labels the cancel action with
                    // btn_right and the submit action with btn_left.
                    int txt_1;
                    int txt_2;
                    int txt_3;
                    int txt_4;

                    if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                        if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
                            txt_1 = R.string.d04_a03_02_content_top_chumoshi_speaking;
                            txt_2 = R.string.d04_a03_02_content_bottom_chumoshi_speaking;
                            txt_3 = R.string.d04_a03_02_btn_right;
                            txt_4 = R.string.d04_a03_02_btn_left;
                            cancelListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };
                            submitListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmSubmission(A04SubmissionActivity.this, dialog);
                                }
                            };
                            DialogUtil.showAlertWithNegative(this, null, getString(txt_1) + "\n" + getString(txt_2), getString(txt_3), cancelListener, getString(txt_4), submitListener);
                            return;
                        }
                        txt_1 = R.string.d04_a03_02_content_top;
                        txt_2 = R.string.d04_a03_02_content_bottom_chumoshi;
                        txt_3 = R.string.d04_a03_02_btn_right;
                        txt_4 = R.string.d04_a03_02_btn_left;
                        cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                        submitListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmSubmission(A04SubmissionActivity.this, dialog);
                            }
                        };
                        DialogUtil.showAlertWithNegative(this, null, getString(txt_1) + "\n" + getString(txt_2), getString(txt_3), cancelListener, getString(txt_4), submitListener);
                        return;
                    } else if ("0".equals(AppDataHelper.getUserString("app_Cd")) && "1".equals(AppDataHelper.getUserString("speaking_flg"))) {
                        txt_1 = R.string.d04_a03_02_content_top_chuzemi_speaking;
                        txt_2 = R.string.d04_a03_02_content_bottom_chuzemi_speaking;
                        txt_3 = R.string.d04_a03_02_btn_right;
                        txt_4 = R.string.d04_a03_02_btn_left;
                        cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                        submitListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmSubmission(A04SubmissionActivity.this, dialog);
                            }
                        };
                        DialogUtil.showAlertWithNegative(this, null, getString(txt_1) + "\n" + getString(txt_2), getString(txt_3), cancelListener, getString(txt_4), submitListener);
                        return;
                    } else {
                        txt_1 = R.string.d04_a03_02_content_top;
                        txt_2 = R.string.d04_a03_02_content_bottom;
                        txt_3 = R.string.d04_a03_02_btn_right;
                        txt_4 = R.string.d04_a03_02_btn_left;
                        cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                        submitListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmSubmission(A04SubmissionActivity.this, dialog);
                            }
                        };
                        DialogUtil.showAlertWithNegative(this, null, getString(txt_1) + "\n" + getString(txt_2), getString(txt_3), cancelListener, getString(txt_4), submitListener);
                        return;
                    }

                }
            } else {
                // No stored entries: the state becomes 3, A0431 is logged, and a dialog offers to
                // dismiss or exit through the two listener classes.
                this.screenState = 3;
                ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0431.ordinal(), 0, 0);
                try {
                    DialogUtil.showAlertWithNegative(this, null, getString(R.string.d02_a04_03_content), getString(R.string.d02_a04_03_btn_left), new DismissSubmissionListener(this), getString(R.string.d02_a04_03_btn_right), new SubmissionExitListener(this));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        } else if (view == this.retakeButton) {
            // Retake logs A042, opens the camera screen and finishes this one, so back does not
            // return here.
            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A042.ordinal(), 0, 0);
            try {
                startActivity(new Intent(this, A02CameraActivity.class));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so the dialog listeners can call it with the activity. It dismisses the confirmation
     * dialog, reloads entries, fills the shared fields, and starts exactly one upload task. The
     * speaking branch returns before the non-speaking code is reached.
     */
    public static void confirmSubmission(A04SubmissionActivity activity, DialogInterface dialog) {
        dialog.dismiss();
        // 前回の送信で残ったリストを空にする
        activity.fileNames.clear(); activity.examCodeList.clear(); activity.answerCodeList.clear(); activity.pageNumberList.clear(); activity.pageFileNameList.clear();
        // These three lists, together with the five cleared above, are shared across submissions.
        // Clearing them first keeps a repeated attempt from doubling their contents.
        activity.daimonNumbers.clear(); activity.shoumonNumbers.clear(); activity.audioFileNames.clear();
        if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
            activity.audioFiles = new ArrayList<>();
            try {
                // The kaiin and kadai codes come from the first entry loaded in onCreate. With no
                // entries, get(0) throws, the catch prints it, and nothing is submitted.
                activity.speakingKaiinCode = activity.examEntries.get(0).memberCode;
                activity.speakingKadaiCode = activity.examEntries.get(0).kadai;
                ArrayList<ExamInfo> arrayList = (ArrayList<ExamInfo>) activity.speakingInfoDao.findByKadai(activity.examEntries.get(0).kadai);
                for (ExamInfo examInfo : arrayList) {
                    // daimonNumbers, shoumonNumbers and audioFileNames are filled together, so
                    // index i describes one record in all three. They are cleared at the start of
                    // confirmSubmission and after SpeakingUploadTask builds its JSON. audioFileNames keeps every record's
                    // name, while audioFiles gets only files that exist, so the two can differ in
                    // length.
                    activity.daimonNumbers.add(examInfo.daimonNumber);
                    activity.shoumonNumbers.add(examInfo.shoumonNumber);
                    // Only the file name is sent, not the full path.
                    activity.audioFileNames.add(new File(examInfo.path).getName());
                    File file = new File(examInfo.path);
                    if (file.exists()) {
                        activity.audioFiles.add(file);
                    }
                }
                // The audio zip gets its own timestamped path under AudioExamResult.
                activity.amZipPath = FileUtil.getFilePath(activity, "AudioExamResult/" + AppDataHelper.getTimestamp() + ".zip");
                activity.resultFiles = new ArrayList<>();
                ArrayList<ExamEntry> entries = (ArrayList<ExamEntry>) activity.examDao.findByUser(AppDataHelper.getUserLong("user_Id"));
                // memberCode, deviceCode and kozaCode are overwritten on every entry, so the
                // values of the last entry are the ones submitted.
                for (ExamEntry examEntry : entries) {
                    activity.memberCode = examEntry.memberCode;
                    activity.deviceCode = examEntry.deviceCd;
                    activity.kozaCode = examEntry.kozaCode;
                    activity.examCodeList.add(examEntry.kadai);
                    activity.answerCodeList.add(examEntry.sheetId);
                    activity.fileNames.add(examEntry.timestamp + ".tiff");
                    activity.pageNumberList.add(examEntry.totalPage);
                    activity.pageFileNameList.add(examEntry.pageNo);
                    activity.examCodes = activity.examCodes + activity.appendSeparator(examEntry.kadai);
                    activity.answerCodes = activity.answerCodes + activity.appendSeparator(examEntry.sheetId);
                    // pageNo and totalPage are joined without a separator, for example "1" and "3"
                    // give "13".
                    activity.sheetIds = activity.sheetIds + activity.appendSeparator(examEntry.pageNo + examEntry.totalPage);
                    // setFilePaths must run before collectResultFiles, because collectResultFiles
                    // reads the paths it sets.
                    activity.setFilePaths(examEntry.pathZip);
                    activity.collectResultFiles();
                }
                ErrorLogger.subjectCode = null;
                // The trailing separator is dropped and commas become "/", for example "A,B,"
                // becomes "A/B". The ErrorLogger statics are set before the A043 event is posted
                // so that it carries them.
                ErrorLogger.subjectCode = activity.examCodes.substring(0, activity.examCodes.length() - 1).replaceAll(",", "/");
                ErrorLogger.pageNo = null;
                ErrorLogger.pageNo = activity.answerCodes.substring(0, activity.answerCodes.length() - 1).replaceAll(",", "/");
                ErrorLogger.sheetId = null;
                ErrorLogger.sheetId = activity.sheetIds.substring(0, activity.sheetIds.length() - 1).replaceAll(",", "/");
                activity.examCodes.substring(0, activity.examCodes.length() - 1).replaceAll(",", "/");
                ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A043.ordinal(), 0, 0);
                activity.resultZipPath = FileUtil.getFilePath(activity, "ExamResultGJO/" + AppDataHelper.getTimestamp() + ".zip");
                // AsyncTask.execute must be called on the UI thread, which is the thread running
                // the dialog click that reached here.
                activity.new SpeakingUploadTask().execute(new String[]{""});
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Non-speaking path: the same collection as above, but the file name depends on sheetId
        // and koza code.
        activity.resultFiles = new ArrayList<>();
        ArrayList<ExamEntry> arrayList2 = (ArrayList<ExamEntry>) activity.examDao.findByUser(AppDataHelper.getUserLong("user_Id"));
        for (ExamEntry examEntry2 : arrayList2) {
            activity.memberCode = examEntry2.memberCode;
            activity.deviceCode = examEntry2.deviceCd;
            activity.kozaCode = examEntry2.kozaCode;
            activity.examCodeList.add(examEntry2.kadai);
            activity.answerCodeList.add(examEntry2.sheetId);
            // The file name sent for each sheet depends on answerCode: "0000" uses the bare base
            // name, "1009" adds ".jpg", and any other code adds ".tiff" (koza "3" gets its ".tiff"
            // and ".jpg" names from buildSubmitData). The speaking path above always adds ".tiff".
            if ("0000".equals(examEntry2.sheetId)) {
                // The bare timestamp is used with no extension.
                activity.fileNames.add(examEntry2.timestamp);
                activity.pageNumberList.add(examEntry2.totalPage);
                activity.pageFileNameList.add(examEntry2.pageNo);
                activity.examCodes += activity.appendSeparator(examEntry2.kadai);
                activity.answerCodes += activity.appendSeparator(examEntry2.sheetId);
                activity.sheetIds += activity.appendSeparator(examEntry2.pageNo + examEntry2.totalPage);
            } else if ("1009".equals(examEntry2.sheetId)) {
                activity.fileNames.add(examEntry2.timestamp + ".jpg");
                activity.pageNumberList.add(examEntry2.totalPage);
                activity.pageFileNameList.add(examEntry2.pageNo);
                activity.examCodes += activity.appendSeparator(examEntry2.kadai);
                activity.answerCodes += activity.appendSeparator(examEntry2.sheetId);
                activity.sheetIds += activity.appendSeparator(examEntry2.pageNo + examEntry2.totalPage);
            } else {
                activity.fileNames.add("3".equals(examEntry2.kozaCode) ? examEntry2.timestamp : examEntry2.timestamp + ".tiff");
                activity.pageNumberList.add(examEntry2.totalPage);
                activity.pageFileNameList.add(examEntry2.pageNo);
                activity.examCodes += activity.appendSeparator(examEntry2.kadai);
                activity.answerCodes += activity.appendSeparator(examEntry2.sheetId);
                activity.sheetIds += activity.appendSeparator(examEntry2.pageNo + examEntry2.totalPage);
            }
            activity.setFilePaths(examEntry2.pathZip);
            activity.collectResultFiles();
        }
        // The logger codes are derived the same way as on the speaking path, from the
        // trailing-separator strings built above.
        ErrorLogger.subjectCode = null;
        ErrorLogger.subjectCode = activity.examCodes.substring(0, activity.examCodes.length() - 1).replaceAll(",", "/");
        ErrorLogger.pageNo = null;
        ErrorLogger.pageNo = activity.answerCodes.substring(0, activity.answerCodes.length() - 1).replaceAll(",", "/");
        ErrorLogger.sheetId = null;
        ErrorLogger.sheetId = activity.sheetIds.substring(0, activity.sheetIds.length() - 1).replaceAll(",", "/");
        activity.examCodes.substring(0, activity.examCodes.length() - 1).replaceAll(",", "/");
        ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A043.ordinal(), 0, 0);
        activity.resultZipPath = FileUtil.getFilePath(activity, "ExamResultGJO/" + AppDataHelper.getTimestamp() + ".zip");
        // ResultUploadTask zips only the answer files. No audio zip is built on this path.
        activity.new ResultUploadTask().execute(new String[]{""});
    }

    /**
     * Builds both zips off the UI thread, checks the answer TIFFs, assembles speakingSubmitJson
     * from the three parallel lists, and opens SpeakingSubmitDialog.
     */
    public class SpeakingUploadTask extends AsyncTask<String, String, String> {
        public final A04SubmissionActivity activity = A04SubmissionActivity.this;

        /**
         * Zip作成
         */
        @Override
        public String doInBackground(String... strings) {
            // Runs on a worker thread. It reads audioFiles, resultFiles, amZipPath and
            // resultZipPath, which confirmSubmission set before execute.
            try {
                // Audio files and answer sheets go into separate zips. The answer zip is unzipped
                // again so onPostExecute can check the TIFFs. A failure here is logged and
                // returned, and onPostExecute then submits nothing.
                ZipUtil.zip(audioFiles, amZipPath, "AUDIO_ZIP_PASSWORD_PLACEHOLDER");
                ZipUtil.zip(resultFiles, resultZipPath, "RESULT_ZIP_PASSWORD_PLACEHOLDER");
                // The unzip target is the directory that onPostExecute scans and then deletes.
                ZipUtil.unzip(resultZipPath, FileUtil.getFilePath(A04SubmissionActivity.this, "UnZipResultGJO"), "RESULT_ZIP_PASSWORD_PLACEHOLDER");
            } catch (Exception e) {
                e.printStackTrace();
                return "NG";
            }
            return null;
        }

        /**
         * Zip作成後の処理
         */
        @Override
        public void onPostExecute(String r) {
            // Runs on the UI thread after doInBackground. The spinner is always dismissed first,
            // then a non-null result means zipping failed and ERR0023 is raised.
            super.onPostExecute(r);
            progressDialog.dismiss();
            if (r != null) {
                new ErrorNotifier("ERR0023", A04SubmissionActivity.this, 1);
                return;
            }

            // TIFFファイル解凍先を一時保存
            File targetDir = new File(FileUtil.getExternalDir(A04SubmissionActivity.this), "UnZipResultGJO");

            // 解凍されたファイルを検査
            boolean isValidateTiffList = validateTiffFiles(A04SubmissionActivity.this, targetDir);

            // UnZip一時ファイル破棄
            FileUtil.deleteRecursive(targetDir);

            if (!isValidateTiffList) {
                // 不正なTIFFファイルが含まれていた場合、提出しない
                okButton.setEnabled(false);
                // The dialog's listener receives the task and handles the refresh. Submission is
                // abandoned on this path.
                DialogUtil.showAlert(A04SubmissionActivity.this,
                        "エラー", A04SubmissionActivity.this.getString(R.string.a04_list_error_info_tiff_header_broken_dialog),
                        "OK",
                        new SubmissionAdapterRefreshListener(this));
            } else {
                // The stored session key is read with the UserDao opened only for this lookup.
                userDao.open();
                userRecord = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));
                sessionKey = userRecord.sessionKey;
                userDao.dbHelper.close();
                // request_in and request_out are fixed codes, and teishutsu_info holds the codes
                // and the grouped file names.
                JSONObject jsonObject = speakingSubmitJson;
                try {
                    jsonObject.put("request_in", "C0");
                    jsonObject.put("request_out", "W0");
                    JSONObject teishutsuInfo = new JSONObject();
                    teishutsuInfo.put("kaiin_code", speakingKaiinCode);
                    teishutsuInfo.put("kadai_code", speakingKadaiCode);
                    JSONArray daimonInfo = new JSONArray();
                    JSONObject daimon = null;
                    String daimonNumber = null;
                    JSONArray shoumonInfo = null;
                    int lastDaimonNumber = 0;
                    // Records must arrive ordered by daimon number, because a new group starts
                    // only when the number increases. For example, daimons [1,1,2] with shoumons
                    // [a,b,c] give two groups: daimon_number "1" with shoumons a and b, and
                    // daimon_number "2" with shoumon c. A later record with a smaller or equal
                    // number joins the current group.
                    for (int i = 0; i < daimonNumbers.size(); i++) {
                        int currentDaimonNumber = Integer.parseInt(daimonNumbers.get(i));
                        // 大問番号が変わったら前の大問を確定して新しい大問を始める
                        if (lastDaimonNumber < currentDaimonNumber) {
                            if (daimon != null) {
                                daimon.put("daimon_number", daimonNumber);
                                daimonInfo.put(daimon);
                            }
                            daimon = new JSONObject();
                            shoumonInfo = new JSONArray();
                            lastDaimonNumber = currentDaimonNumber;
                        }
                        JSONObject shoumon = new JSONObject();
                        shoumon.put("shoumon_number", shoumonNumbers.get(i));
                        shoumon.put("teishutsu_file_name", audioFileNames.get(i));
                        shoumonInfo.put(shoumon);
                        // shoumon_info is re-put on every pass, but it is the same array, so the
                        // group keeps every shoumon added so far.
                        daimon.put("shoumon_info", shoumonInfo);
                        // Remembers the current record's string so that it can be written as
                        // daimon_number when the group is closed.
                        daimonNumber = daimonNumbers.get(i);
                    }
                    // The loop closes a group only when the next one starts, so the last group is
                    // closed here.
                    if (daimon != null) {
                        daimon.put("daimon_number", daimonNumber);
                        daimonInfo.put(daimon);
                    }
                    teishutsuInfo.put("daimon_info", daimonInfo);
                    jsonObject.put("teishutsu_info", teishutsuInfo);
                    jsonObject.toString(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These lists are cleared only after the JSON has copied their values, so the next
                // attempt starts empty.
                daimonNumbers.clear();
                shoumonNumbers.clear();
                audioFileNames.clear();
                // When AppEnumUtils.isGooglePlayAvailable() is true, new session and auth keys
                // from authService are saved to the user row. An empty session key or any
                // exception calls handleAuthError and stops before submitting.
                if (AppEnumUtils.isGooglePlayAvailable()) {
                    UserDao sessionUserDao = new UserDao(A04SubmissionActivity.this);
                    try {
                        String newSessionKey = authService.getSessionKey();
                        String authKey = authService.getAuthKey();
                        if (TextUtils.isEmpty(newSessionKey)) {
                            AppUtil.handleAuthError(A04SubmissionActivity.this);
                            return;
                        }
                        sessionUserDao.open();
                        userRecord = sessionUserDao.updateSessionAndAuthKey(newSessionKey, authKey, userRecord.id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtil.handleAuthError(A04SubmissionActivity.this);
                        return;
                    } finally {
                        // The finally block closes the helper even on the early return for an
                        // empty key.
                        sessionUserDao.dbHelper.close();
                    }
                }
                // With a network connection, the state becomes 2 and a non-cancelable dialog
                // receives both zip paths, the JSON and the per-sheet lists.
                if (AppDataHelper.isNetworkAvailable(A04SubmissionActivity.this)) {
                    screenState = 2;
                    speakingSubmitDialog = new SpeakingSubmitDialog(getApplicationContext(), amZipPath, resultZipPath, sessionKey, speakingSubmitJson, memberCode, deviceCode, kozaCode, fileNames, examCodeList, answerCodeList, pageNumberList, pageFileNameList, A04SubmissionActivity.this);
                    speakingSubmitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    speakingSubmitDialog.setCancelable(false);
                    speakingSubmitDialog.show();
                    return;
                }
                // Without a network connection, the retry count is raised, ERR0002 is reported,
                // and a dialog lets the user cancel or retry through the two listeners.
                AppConstants.retryCount = AppConstants.retryCount + 1;
                try {
                    errorHandler.showError("ERR0002", null, A04SubmissionActivity.this, "A04-3", "");
                } catch (AppException e) {
                    e.printStackTrace();
                }
                DialogUtil.showAlertWithNegative(A04SubmissionActivity.this, null, ErrorHandler.getErrorMessage("ERR0002"), A04SubmissionActivity.this.getString(R.string.dialog_resend_message_right_button), new SubmissionCancelListener(this), A04SubmissionActivity.this.getString(R.string.dialog_resend_message_left_button), new SubmissionProgressListener(this));
            }
        }

        /**
         * Zip作成前の処理
         */
        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so progressDialog exists by the time
            // onPostExecute dismisses it.
            super.onPreExecute();
            progressDialog = new ProgressDialog(A04SubmissionActivity.this);
            progressDialog.setTitle("送信準備中");
            progressDialog.setMessage("しばらくお待ちください...");
            // The dialog is not cancelable, so it stays
            // until onPostExecute dismisses it.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /**
     * @class ResultUploadTask
     * 共通の解答用紙を送信するASyncTask
     */
    public class ResultUploadTask extends AsyncTask<String, String, String> {
        /**
         * Zips the answer files, checks the TIFFs unless app_Cd is "2", fills submitJson with
         * buildSubmitData, and opens SubmitDialog.
         */
        public final A04SubmissionActivity activity = A04SubmissionActivity.this;

        /**
         * Zip作成
         */
        @Override
        public String doInBackground(String... r) {
            // For app_Cd "2" the unzip is skipped, which matches onPostExecute skipping the TIFF
            // check for that code.
            try {
                ZipUtil.zip(resultFiles, resultZipPath, "RESULT_ZIP_PASSWORD_PLACEHOLDER");
                if (!"2".equals(AppDataHelper.getUserString("app_Cd"))) {
                    ZipUtil.unzip(resultZipPath, FileUtil.getFilePath(A04SubmissionActivity.this, "UnZipResultGJO"), "RESULT_ZIP_PASSWORD_PLACEHOLDER");
                }
            } catch (Exception e) {
                // A failure is returned, and onPostExecute then submits nothing.
                e.printStackTrace();
                return "NG";
            }
            return null;
        }

        /**
         * Zip作成後の処理
         */
        @Override
        public void onPostExecute(String r) {
            super.onPostExecute(r);
            // Same order as the speaking task: dismiss the spinner, then stop with ERR0023 if
            // zipping failed.
            progressDialog.dismiss();
            if (r != null) {
                new ErrorNotifier("ERR0023", A04SubmissionActivity.this, 1);
                return;
            }

            // For app_Cd "2", collectResultFiles adds no TIFF, so no check is run.
            if (!"2".equals(AppDataHelper.getUserString("app_Cd"))) {
                // TIFFファイル解凍先を一時保存
                File targetDir = new File(FileUtil.getExternalDir(A04SubmissionActivity.this), "UnZipResultGJO");
                // 解凍されたファイルを検査
                boolean isValidateTiffList = validateTiffFiles(A04SubmissionActivity.this, targetDir);
                // UnZip一時ファイル破棄
                FileUtil.deleteRecursive(targetDir);

                if (!isValidateTiffList) {
                    // 不正なTIFFファイルが含まれていた場合、提出しない
                    okButton.setEnabled(false);
                    // Unlike the speaking task, this uses SubmissionListRefreshListener, and the
                    // submission is abandoned.
                    DialogUtil.showAlert(A04SubmissionActivity.this,
                            "エラー", A04SubmissionActivity.this.getString(R.string.a04_list_error_info_tiff_header_broken_dialog),
                            "OK",
                            new SubmissionListRefreshListener(this));
                    return;
                }
            }

            userDao.open();
            userRecord = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));
            sessionKey = userRecord.sessionKey;
            userDao.dbHelper.close();
            // submitJson is filled from the per-sheet lists, and the lists are cleared only after
            // buildSubmitData has been given them.
            apiParser.buildSubmitData(submitJson, memberCode, deviceCode, kozaCode, fileNames, examCodeList,
                    answerCodeList, pageNumberList, pageFileNameList, null);
            fileNames.clear();
            examCodeList.clear();
            answerCodeList.clear();
            pageNumberList.clear();
            pageFileNameList.clear();
            // Same session refresh as the speaking task: an empty key or an exception ends in
            // handleAuthError without submitting.
            if (AppEnumUtils.isGooglePlayAvailable()) {
                UserDao sessionUserDao = new UserDao(A04SubmissionActivity.this);
                try {
                    String newSessionKey = authService.getSessionKey();
                    String authKey = authService.getAuthKey();
                    if (TextUtils.isEmpty(newSessionKey)) {
                        AppUtil.handleAuthError(A04SubmissionActivity.this);
                        return;
                    }
                    sessionUserDao.open();
                    userRecord = sessionUserDao.updateSessionAndAuthKey(newSessionKey, authKey, userRecord.id);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtil.handleAuthError(A04SubmissionActivity.this);
                    return;
                } finally {
                    sessionUserDao.dbHelper.close();
                }
            }
            if (AppDataHelper.isNetworkAvailable(A04SubmissionActivity.this)) {
                screenState = 2;
                submitDialog = new SubmitDialog(resultZipPath, sessionKey, submitJson, A04SubmissionActivity.this);
                // The title feature must be requested before show. The
                // dialog is not cancelable, so back cannot dismiss it.
                submitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // screenState was set to 2 above, so a back press while this dialog is open logs
                // A0412.
                submitDialog.setCancelable(false);
                submitDialog.show();
                return;
            }
            // Offline: same retry handling as the speaking task, but with the close and
            // submit-dialog listeners.
            AppConstants.retryCount = AppConstants.retryCount + 1;
            try {
                errorHandler.showError("ERR0002", null, A04SubmissionActivity.this, "A04-3", "");
            } catch (AppException e) {
                e.printStackTrace();
            }
            DialogUtil.showAlertWithNegative(A04SubmissionActivity.this, null, ErrorHandler.getErrorMessage("ERR0002"), A04SubmissionActivity.this.getString(R.string.dialog_resend_message_right_button), new SubmissionCloseListener(this), A04SubmissionActivity.this.getString(R.string.dialog_resend_message_left_button), new SubmitDialogListener(this));
        }

        /**
         * Only calls super. Nothing in this class calls publishProgress.
         */
        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Zip作成前の処理
         */
        @Override
        public void onPreExecute() {
            // Identical to the speaking task's setup. The spinner is non-cancelable, so it stays
            // until onPostExecute.
            super.onPreExecute();
            progressDialog = new ProgressDialog(A04SubmissionActivity.this);
            progressDialog.setTitle("送信準備中");
            progressDialog.setMessage("しばらくお待ちください...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The callers in confirmSubmission drop the last character of the joined string, so they rely
     * on each result ending with the separator.
     */
    public final String appendSeparator(String value) {
        return FftMath.concat(value, ",");
    }

    /**
     * The activity finishes right after starting the web view, so it is no longer around to
     * receive the result for request code 0.
     */
    public void openWebView() {
        startActivityForResult(new Intent(this, A010WebViewActivity.class), 0);
        finish();
    }

    /**
     * @fn setFilePaths
     * @param examFilePath ファイルパス
     * @brief ファイルパスに応じて、パラメータを設定する。
     */
    public final void setFilePaths(String examFilePath) {
        // Paths are derived from the entry's zip path by app_Cd. App_Cd "2" gets a jpg binary
        // image and an empty tiffPath, "3" gets a jpg binary image plus a tiff, and other codes
        // get a png binary image and a tiff. For example, ".../abc.zip" gives the tiffPath
        // ".../abc.tiff" in the last branch.
        if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
            binaryImagePath = FftMath.appendReplaced(examFilePath, ".zip", "_binary",
                    new StringBuilder(), ".jpg");
            tiffPath = "";
            pngPath = FftMath.appendReplaced(examFilePath, ".zip", "",
                    new StringBuilder(), ".png");
            // String.replace removes every ".zip" occurrence, so ".../abc.zip" becomes ".../abc".
            resultFileName = examFilePath.replace(".zip", "");
        } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
            binaryImagePath = FftMath.appendReplaced(examFilePath, ".zip", "_binary",
                    new StringBuilder(), ".jpg");
            tiffPath = FftMath.appendReplaced(examFilePath, ".zip", "",
                    new StringBuilder(), ".tiff");
            pngPath = FftMath.appendReplaced(examFilePath, ".zip", "",
                    new StringBuilder(), ".png");
            resultFileName = examFilePath.replace(".zip", "");
        } else {
            binaryImagePath = FftMath.appendReplaced(examFilePath, ".zip", "_binary",
                    new StringBuilder(), ".png");
            tiffPath = examFilePath.replace(".zip", ".tiff");
            pngPath = FftMath.appendReplaced(examFilePath, ".zip", "",
                    new StringBuilder(), ".png");
            resultFileName = examFilePath.replace(".zip", "");
        }
    }

    /**
     * @fn collectResultFiles
     * @brief 解答用紙のファイルをリストに追加する。
     */
    public final void collectResultFiles() {
        // Keeps only the part after the last "/", for example "/x/y/abc" becomes "abc". A value
        // with no slash gives lastIndexOf -1, so the whole string is kept.
        String name = resultFileName;
        resultFileName = name.substring(name.lastIndexOf("/") + 1,
                resultFileName.length());
        // Files are added only if they exist, and a missing file is skipped without notice. App_Cd
        // "3" without speaking adds the image and the tiff. App_Cd "3" with speaking falls to the
        // else branch and adds only the tiff.
        if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
            String path = binaryImagePath.replace("_binary", "");
            File pngBTFile = new File(path);
            if (pngBTFile.exists()) {
                resultFiles.add(pngBTFile);
            }
        } else if ("3".equals(AppDataHelper.getUserString("app_Cd")) && !"1".equals(AppDataHelper.getUserString("speaking_flg"))) {
            String path = binaryImagePath.replace("_binary", "");
            File pngBTFile = new File(path);
            if (pngBTFile.exists()) {
                resultFiles.add(pngBTFile);
            }
            tiffFile = new File(tiffPath);
            if (tiffFile.exists()) {
                resultFiles.add(tiffFile);
            }
        } else {
            tiffFile = new File(tiffPath);
            if (tiffFile.exists()) {
                resultFiles.add(tiffFile);
            }
        }
    }

    /**
     * Releases ImagePreview before passing the result on, for example after ViewImageActivity
     * returns from request 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImagePreview.release();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super is not called, so the back key only logs an event chosen from screenState and does not
     * close the screen.
     */
    @Override
    public void onBackPressed() {
        ErrorLogger.EventCode event;
        if (this.screenState == 2) {
            event = ErrorLogger.EventCode.A0412;
        } else if (this.screenState == 3) {
            event = ErrorLogger.EventCode.A0434;
        } else if (this.screenState == 4) {
            event = ErrorLogger.EventCode.A0444;
        } else {
            event = ErrorLogger.EventCode.A045;
        }
        ErrorLogger.postEvent(this, event.ordinal(), 0, 0);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only id 1 builds a dialog; other ids return null. A transparent ColorDrawable makes the window
        // background transparent, and a max of 100 lets progress be set as a percentage.
        this.progressUpdateDialog = new Dialog(this);
        // Only id 1 shows a dialog. The progressUpdateDialog field is replaced on every call, even
        // when null is returned.
        switch (id) {
            case 1:
                this.progressUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.progressUpdateDialog.setContentView(R.layout.dialog_progress_update);
                this.progressUpdateDialog.setCancelable(false);
                this.progressUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                this.progressBar = (ProgressBar) this.progressUpdateDialog.findViewById(R.id.progressbar);
                this.progressBar.setMax(100);
                TextView.class.cast(this.progressUpdateDialog.findViewById(R.id.tvPercent));
                this.progressUpdateDialog.show();
                return this.progressUpdateDialog;
            default:
                return null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME is logged and consumed.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A046.ordinal(), 0, 0);
            return true;
        }
        // super runs before the long-press check, so the default MENU handling happens even when
        // true is returned.
        boolean result = super.onKeyDown(keyCode, event);
        // A long press of MENU is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return result;
    }

    /**
     * The ErrorLogger statics are set from this one entry before both events are posted. The state
     * becomes 4, and DeleteSubmissionListener gets the position so it can remove that entry.
     * Returning true consumes the long press, so onItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        ExamEntry entry = this.examEntries.get(position);
        ErrorLogger.subjectCode = null;
        ErrorLogger.subjectCode = entry.kadai;
        ErrorLogger.pageNo = null;
        ErrorLogger.pageNo = entry.sheetId;
        ErrorLogger.sheetId = null;
        ErrorLogger.sheetId = entry.pageNo + entry.totalPage;
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A044.ordinal(), 0, 0);
        try {
            this.screenState = 4;
            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0441.ordinal(), 0, 0);
            DialogUtil.showAlertWithNegative(this, null, getString(R.string.d02_a04_04_content), getString(R.string.d02_a04_04_btn_right), new DeleteCancelListener(this), getString(R.string.d02_a04_04_btn_left), new DeleteSubmissionListener(this, position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Entries flagged with errorInfo 1 are ignored. The image path replaces the extension after
     * the last "." with a suffix, for example "/d/abc.zip" gives "/d/abc_binary.png" for the
     * default case. A path with no "." makes substring throw, which the catch swallows.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            ExamEntry entry = this.examEntries.get(position);
            if (entry.errorInfo == 1) {
                return;
            }
            String filePath = entry.pathZip;
            StringBuilder baseName;
            if (AppConstants.KozaType.SHOZEMI.codeText.equals(entry.kozaCode)) {
                baseName = new StringBuilder();
                baseName.append(filePath.substring(0, filePath.lastIndexOf(".")));
                baseName.append("_binary");
                baseName.append(".jpg");
            } else if (AppConstants.KozaType.CHUMOSHI.codeText.equals(entry.kozaCode)) {
                baseName = new StringBuilder();
                baseName.append(filePath.substring(0, filePath.lastIndexOf(".")));
                baseName.append("_answer");
                baseName.append(".jpg");
            } else {
                baseName = new StringBuilder();
                baseName.append(filePath.substring(0, filePath.lastIndexOf(".")));
                baseName.append("_binary");
                baseName.append(".png");
            }
            String str = baseName.toString();
            Intent intent;
            // In speaking mode, non-CHUZEMI entries go to the web view. For CHUZEMI entries, the
            // clicked view's id selects image preview, a toast, or the web view, and any other id
            // does nothing.
            if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
                if (!AppConstants.KozaType.CHUZEMI.codeText.equals(entry.kozaCode)) {
                    openWebView();
                    return;
                }
                switch (view.getId()) {
                    case R.id.kadaiDetailArea:
                        ImagePreview.release();
                        intent = new Intent(this, ViewImageActivity.class);
                        intent.putExtra("pathImage", str);
                        break;
                    case R.id.kadaiNameArea:
                        Toast.makeText(getApplicationContext(), getString(R.string.a04_toast_kadai_name_area), Toast.LENGTH_SHORT).show();
                        return;
                    case R.id.recordDetailArea:
                        openWebView();
                        return;
                    default:
                        return;
                }
            } else {
                ImagePreview.release();
                intent = new Intent(this, ViewImageActivity.class);
                intent.putExtra("pathImage", str);
            }
            // Started with request code 2. onActivityResult releases ImagePreview when it returns.
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The database helpers are closed before the activity leaves the foreground, and onResume
        // reopens them. The null checks cover the early return in onCreate.
        if (this.examDao != null) this.examDao.helper.close();
        if (this.speakingInfoDao != null) this.speakingInfoDao.helper.close();
        // The event is logged only when the app itself is going to the background, and it is
        // chosen from screenState.
        if (AppDataHelper.isAppInBackground(this)) {
            ErrorLogger.EventCode event;
            if (screenState == 2) {
                event = ErrorLogger.EventCode.A0413;
            } else if (screenState == 3) {
                event = ErrorLogger.EventCode.A0435;
            } else if (screenState == 4) {
                event = ErrorLogger.EventCode.A0445;
            } else {
                event = ErrorLogger.EventCode.A046;
            }
            ErrorLogger.postEvent(this, event.ordinal(), 0, 0);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The DAOs are reopened before super.onResume, so they are usable once the activity is
        // resumed.
        if (this.examDao != null) this.examDao.open();
        if (this.speakingInfoDao != null) this.speakingInfoDao.open();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Same guard as onCreate. The header is themed only if setup ran and set headerView.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ((!hasAllPermissions()) || (AppDataHelper.getUserString("mem_Code") == null))) {
            return;
        }
        HeaderView header = this.headerView;
        if (header == null) {
            return;
        }
        // Theme 2 is applied when focus is lost, for example behind a dialog, and theme 1 when
        // focus is regained.
        header.setHeaderTheme(!hasFocus ? 2 : 1, AppDataHelper.getUserString("app_Cd"));
    }

    /**
     * Opens targetClass and finishes this screen, so back does not return here.
     */
    @Override
    public void startActivityAndFinish(Class<?> targetClass) {
        startActivity(new Intent(this, targetClass));
        finish();
    }
}
