/*
 * Shows the screen after a submission. It picks the layout, header colour and texts from the
 * stored app_Cd and speaking_flg. It deletes this user's exams rows (and speaking_info when
 * speaking_flg is "1") and empties the answer image, error log and audio folders. For app_Cd "2"
 * it also shows a return date three days ahead. It then may count a launch in the rate preference
 * file and show a rating dialog whose RateCallback rewrites the launch-times threshold. onClick
 * routes the close, registration and link buttons, back and home are only logged, and
 * onWindowFocusChanged recolours the headerView built in onCreate, behind the same permission and
 * mem_Code guard.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.rate.AppRate;
import app.rate.RateDialogPositiveListener;
import app.rate.RateDialogLaterListener;
import app.rate.RateDialogNegativeListener;
import app.rate.RateDialogConfig;
import app.rate.RateCallback;
import app.rate.AppEnumUtils;

import app.ui.SessionActivity;
import app.submit.HeaderView;
import app.storage.ExamDbHelper;
import app.errorlog.ErrorLogger;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;

import app.util.AppUtil;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import jp.co.norvivel.fourskills.camera.R;

/**
 * A04-2 提出完了画面
 */
public class A042SubmitionSucessActivity extends SessionActivity implements OnClickListener {
  public HeaderView headerView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On API 23 and above this returns before setContentView when permissions are missing or no
    // mem_Code is stored, so the screen gets no layout and headerView stays null.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      if(!hasAllPermissions()){
        return;
      }else{
        if(AppDataHelper.getUserString("mem_Code") == null){
          return;
        }
      }
    }
    //アプリ区分に応じてレイアウトを切り替える
    int layoutId;
    // Only app_Cd "2" uses the shozemi layout; the return-date views and image buttons looked up
    // further down are read only for that same app_Cd.
    if("2".equals(AppDataHelper.getUserString("app_Cd"))){
      layoutId = R.layout.a042_submition_sucess_shozemi;
    }else{
      layoutId = R.layout.a042_submition_sucess;
    }
    setContentView(layoutId);

    //ログ送信（画面表示）（トラッキング）
    AppDataHelper.saveScreenId(this, "A04-2");
 // get title
    final TextView tvHeader = (TextView)findViewById(R.id.tvTitle);
    //アプリ区分ごとにタイトル部分の背景色を設定する
    if("0".equals(AppDataHelper.getUserString("app_Cd"))){
      // Any app_Cd other than 0, 3, 1 or 4, including "2" or a null value, keeps the layout's own
      // header background.
      tvHeader.setBackgroundResource(R.color.headerBarTxtBackChuzemi);
    }else if("3".equals(AppDataHelper.getUserString("app_Cd"))){
      tvHeader.setBackgroundResource(R.color.headerBarTxtBackChumoshi);
    }else if("1".equals(AppDataHelper.getUserString("app_Cd"))){
      tvHeader.setBackgroundResource(R.color.headerBarTxtBackKozemi);
    }else if("4".equals(AppDataHelper.getUserString("app_Cd"))){
      tvHeader.setBackgroundResource(R.color.headerBarTxtBackFourSkills);
    }
    // Any exception here is swallowed, so the A0421 event and the rating dialog logic after the
    // catch still run even if setup or cleanup failed part way.
    try {
      ((Button) findViewById(R.id.btnClose)).setOnClickListener(this);
      final TextView contentTop = (TextView) findViewById(R.id.tvContentTop);
      if("3".equals(AppDataHelper.getUserString("app_Cd"))) {
        // For app_Cd "3" the registration listener is set in both cases, but the button is only
        // visible when speaking_flg is not "1"; with the flag set the generic title and speaking
        // text are used instead.
        if (!"1".equals(AppDataHelper.getUserString("speaking_flg"))) {  // 通常の中マー
          //高校入学申し込み登録のボタンイベントを設定する
          findViewById(R.id.btnRegistHighSchool).setOnClickListener(this);
          findViewById(R.id.btnRegistHighSchool).setVisibility(View.VISIBLE);
          tvHeader.setText(R.string.d04_a04_02_title_chu_moshi);
          contentTop.setText(R.string.d04_a04_02_content_top_chu_moshi);
        } else {    // スピーキング解放済み
          //高校入学申し込み登録のボタンイベントを設定する
          findViewById(R.id.btnRegistHighSchool).setOnClickListener(this);
          findViewById(R.id.btnRegistHighSchool).setVisibility(View.GONE);
          tvHeader.setText(R.string.d04_a04_02_title);
          contentTop.setText(R.string.d04_a04_02_content_top_speaking);
        }
      } else {
        //FourSkill対応(ADD)
        if("4".equals(AppDataHelper.getUserString("app_Cd"))){
          // app_Cd "4" hides the other-apps group and shows the four-skill group; its bottom text
          // resource is parsed with Html.fromHtml so markup in the string renders.
          findViewById(R.id.lyt_four_skill_other).setVisibility(View.GONE);
          findViewById(R.id.lyt_four_skill).setVisibility(View.VISIBLE);
          contentTop.setText(R.string.d04_a04_02_content_top_four_skills);
          final TextView txtBottomFourSkill = (TextView) findViewById(R.id.txt_content_bottom_four_skills);
          txtBottomFourSkill.setText(Html.fromHtml(getString(R.string.d04_a04_02_content_bottom_four_skills)));
        }else if("1".equals(AppDataHelper.getUserString("speaking_flg"))){
          contentTop.setText(R.string.d04_a04_02_content_top_speaking);
        }
      }
      AppConstants.retryCount = 0;//リトライカウントをリセットする

      //現在受験情報DBクリア
      final SQLiteOpenHelper helper = new ExamDbHelper(this);
      // The exams database stays open while speaking_info is deleted through a second helper,
      // which is opened and closed inside the if before the exams delete runs.
      final SQLiteDatabase database = helper.getWritableDatabase();
      //スピーキング中の場合は、スピーキング確認情報を削除する
      if ("1".equals(AppDataHelper.getUserString("speaking_flg"))){
        SQLiteOpenHelper speakingHelper = new ExamDbHelper(this);
        SQLiteDatabase speakingDatabase = speakingHelper.getWritableDatabase();
        speakingDatabase.delete("speaking_info",null,null);
        speakingHelper.close();
      }
      // The user id is written into the where clause as a quoted string, e.g. 42 gives user_id =
      // '42', so every exams row for that user is removed.
      final long userId = AppDataHelper.getUserLong("user_Id");
      database.delete("exams", "user_id = '" + userId + "'", null);
      helper.close();
      //解答画像を消す
      File imgDir = new File(FileUtil.getExternalDir(this), "ExamResultGJO");
      //エラーログを消す
      File errorDir = new File(FileUtil.getExternalDir(this), "ErrorLog");
      //解答音声を消す
      File audioDir = new File(FileUtil.getExternalDir(this), "AudioExamResult");
      // Answer images, error logs and answer audio are removed only after the DB rows. An
      // exception anywhere earlier in this try skips the rest of the block, including the creation
      // of headerView.
      FileUtil.clearDirectory(imgDir);
      FileUtil.clearDirectory(errorDir);
      FileUtil.clearDirectory(audioDir);

      // headerView is assigned only here. onWindowFocusChanged checks it for null because the
      // try block can exit before this line.
      headerView = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
      AppDataHelper.setHeaderTitle(this);
    } catch (Exception e) {
    }
    // Posted after the catch, so it is sent whether or not the try block finished.
    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0421.ordinal(), 0, 0);
    if("2".equals(AppDataHelper.getUserString("app_Cd"))){
      // 画面に返却日付を表示する
      final TextView rtnMonth = (TextView) findViewById(R.id.txtRtnDateMonth);
      final TextView rtnDay = (TextView) findViewById(R.id.txtRtnDateDay);

      // The date is now plus three days, and Calendar.add rolls over months and years: 30 December
      // becomes 2 January, shown as "01" and "02". MONTH is zero-based, hence the +1 below.
      Date rtnDate = new Date(System.currentTimeMillis());
      Calendar cal = Calendar.getInstance();
      cal.setTime(rtnDate);
      cal.add(Calendar.DATE, 3);

      // 返却日の月と日を設定する
      rtnMonth.setText(String.format("%02d", cal.get(Calendar.MONTH) + 1));
      rtnDay.setText(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
      
      //小ゼミコースのリンクに遷移可能とする
      ((ImageButton) findViewById(R.id.imgbtnReturnMail)).setOnClickListener(this);
      ((ImageButton) findViewById(R.id.imgbtnChallengeWeb)).setOnClickListener(this);
      ((ImageButton) findViewById(R.id.imgbtnChallengeTouch)).setOnClickListener(this);
    }

    //ダイアログ設定
    boolean isRateDialog = false;
    // The rating dialog is skipped when AppEnumUtils.isGooglePlayAvailable() is true or app_Cd is "4".
    if(!AppEnumUtils.isGooglePlayAvailable() && !"4".equals(AppDataHelper.getUserString("app_Cd"))){
      isRateDialog = true;
    }
    if(isRateDialog){
      // The threshold kept under LAUNCH_TIMES_KEY defaults to 1. A positive choice raises it to 5,
      // and "later" sets it back to 1.
      final int DEFAULT_LAUNCH_TIMES_VALUE = 1;
      final int LAUNCH_TIMES = 5;
      final String LAUNCH_TIMES_KEY = "app_rate_launch_times";
      final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(A042SubmitionSucessActivity.this);
      AppRate rateDialog = AppRate.with(A042SubmitionSucessActivity.this);
      rateDialog.installDays = 0;//インストールしてから何日後にダイアログを表示するか
      // With the default threshold of 1 the dialog can show on the first counted launch.
      rateDialog.launchTimes = shared.getInt(LAUNCH_TIMES_KEY, DEFAULT_LAUNCH_TIMES_VALUE);//起動回数がこの値以上でダイアログを表示する
      rateDialog.remindInterval = 1;//「後で」をクリックしてから何日後にダイアログを表示するか
      RateDialogConfig config = rateDialog.config;
      config.titleResId = R.string.a042_rate_dialog_title;
      config.messageResId = R.string.a042_rate_dialog_message;
      config.cancelResId = R.string.a042_rate_dialog_later_button;
      config.noResId = R.string.a042_rate_dialog_never_button;
      config.okResId = R.string.a042_rate_dialog_ok_button;
      // Positive stores the agree flag as true, removes the install date and launch count from the
      // rate file so counting restarts, and stores threshold 5. Neutral only resets the threshold
      // to 1. Negative stores the agree flag as false.
      RateCallback ratingCallback = new RateCallback() {
        @Override
        public void onChoice(int buttonType) {
          switch (buttonType){
            case DialogInterface.BUTTON_POSITIVE://評価する
              // dialog show off
              AppRate rateDialog = AppRate.with(A042SubmitionSucessActivity.this);
              AppUtil.setAgreeShowDialog(rateDialog.context, true);
              // The rate file name used here is the same one read and written below for install
              // date, launch count, agree flag and remind interval.
              @SuppressLint("CommitPrefEdits") SharedPreferences.Editor ed = rateDialog.context.getSharedPreferences("android_rate_pref_file", Activity.MODE_PRIVATE).edit();
              ed.remove("android_rate_install_date");
              ed.remove("android_rate_launch_times");
              ed.apply();
              shared.edit().putInt(LAUNCH_TIMES_KEY, LAUNCH_TIMES).apply();
              break;
            case DialogInterface.BUTTON_NEUTRAL://後で
              shared.edit().putInt(LAUNCH_TIMES_KEY, DEFAULT_LAUNCH_TIMES_VALUE).apply();
              break;
            case DialogInterface.BUTTON_NEGATIVE://しない
              // dialog show off
              rateDialog = AppRate.with(A042SubmitionSucessActivity.this);
              AppUtil.setAgreeShowDialog(rateDialog.context, false);
              break;
          }
        }
      };
      // config.ratingCallback keeps only a WeakReference to the callback. It is read back below while
      // ratingCallback is still in scope, so get() returns it there.
      config.ratingCallback = new WeakReference<>(ratingCallback);

      //初回の場合はインストール日時を保存する
      if(rateDialog.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L){
        // The install date is written only when none is stored (read as 0L). After a positive
        // choice removed it, the next pass here stores the current time again.
        SharedPreferences.Editor editor = rateDialog.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putLong("android_rate_install_date", new Date().getTime());
        editor.apply();
      }
      //起動回数を加算する
      Context rateContext = rateDialog.context;
      // Each pass adds one to the stored count, e.g. 0 becomes 1, which already meets the default
      // threshold of 1.
      int launchTimes = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
      SharedPreferences.Editor editor = rateContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
      editor.putInt("android_rate_launch_times", launchTimes);
      editor.apply();

      //表示条件を満たす場合はダイアログを表示する
      AppRate rateInstance = AppRate.instance;
      // The show conditions are read through AppRate.instance and its context, not through the
      // local rateDialog.
      SharedPreferences ratePrefs = rateInstance.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
      // All four must hold. The agree flag defaults to true when absent, the launch count must
      // reach the threshold, and both the install date and the remind-interval date must pass
      // AppRate.isOverDate for their day counts.
      if(ratePrefs.getBoolean("android_rate_is_agree_show_dialog", true)
          && ratePrefs.getInt("android_rate_launch_times", 0) >= rateInstance.launchTimes
          && AppRate.isOverDate(ratePrefs.getLong("android_rate_install_date", 0L), rateInstance.installDays)
          && AppRate.isOverDate(ratePrefs.getLong("android_rate_remind_interval", 0L), rateInstance.remindInterval)){
        // Skips the dialog while the activity is finishing, so no dialog is attached to a closing
        // window.
        if(!isFinishing()){
          RateDialogConfig dialogConfig = AppRate.instance.config;
          int sdk = Build.VERSION.SDK_INT;
          // API 21 and 22 get the custom dialog style. Other versions pass theme 0, which makes
          // AlertDialog.Builder use its default dialog theme.
          AlertDialog.Builder builder = new AlertDialog.Builder(this,
              (sdk == Build.VERSION_CODES.LOLLIPOP || sdk == Build.VERSION_CODES.LOLLIPOP_MR1) ? R.style.CustomLollipopDialogStyle : 0);
          builder.setMessage(getString(dialogConfig.messageResId));
          builder.setTitle(getString(dialogConfig.titleResId));
          // Not cancelable, so the dialog only closes through one of its three buttons.
          builder.setCancelable(false);
          RateCallback clickListener = null;
          Reference<RateCallback> callbackRef = dialogConfig.ratingCallback;
          // When the reference is unset or cleared, each listener receives a null callback.
          if(callbackRef != null){
            clickListener = callbackRef.get();
          }
          builder.setPositiveButton(getString(dialogConfig.okResId), new RateDialogPositiveListener(dialogConfig, this, clickListener));
          builder.setNeutralButton(getString(dialogConfig.cancelResId), new RateDialogLaterListener(this, clickListener));
          builder.setNegativeButton(getString(dialogConfig.noResId), new RateDialogNegativeListener(this, clickListener));
          builder.create().show();
        }
      }
    }

  }

  @Override
  public void onClick(View v) {
    // i stays null for ids that set no intent, so those clicks end at the null check without
    // starting anything.
    Intent i = null;
    switch (v.getId()) {
      case R.id.btnClose:
        // ログ送信（トラッキング）
        try{
          // For app_Cd "4", when AppEnumUtils.isGooglePlayAvailable() is true this delegates to the header's finish button.
          // Otherwise it clears this user's image results and returns to login. Other apps go back
          // to the camera. This screen is finished either way.
          ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0422.ordinal(), 0, 0);
          if("4".equals(AppDataHelper.getUserString("app_Cd"))){
            if(AppEnumUtils.isGooglePlayAvailable()){
              // If headerView was never built because onCreate's try exited early, this throws,
              // the catch swallows it and the screen stays open.
              this.headerView.finishButton.performClick();
              return;
            }else{
              // Clears this user's image results before the intent to the login screen is built;
              // both paths below start the new screen and finish this one.
              AppDataHelper.clearImageResults(getApplicationContext(),AppDataHelper.getUserLong("user_Id"));
              i = new Intent(getApplicationContext(), A01LoginActivity.class);
            }
          }else{
            i = new Intent(this, A02CameraActivity.class);
          }
          // intent called
          startActivity(i);
          finish();
        }catch (Exception e){
        }
        return;
      case R.id.btnRegistHighSchool:
        // When AppEnumUtils.isGooglePlayAvailable() is true, a broadcast is sent instead of opening the browser, and no
        // activity is started.
        if(AppEnumUtils.isGooglePlayAvailable()){
          // Only a broadcast is sent, with extra outerAppDestination set to "HOME_APP"; this
          // screen is not finished.
          Intent intent = new Intent("chuzemi_device.KILL_APP_ACTION");
          String toActivityStr = "HOME_APP";
          intent.putExtra("outerAppDestination", toActivityStr);
          this.sendBroadcast(intent);
          return;
        }else{
          Uri uriUrl = Uri.parse("https://member-portal.example/kw/member/shiboukoureg/top.do");
          i = new Intent(Intent.ACTION_VIEW, uriUrl);
        }
        break;
      // These three link buttons get listeners only for app_Cd "2"; each opens a URL from a string
      // resource and leaves this screen open.
      case R.id.imgbtnReturnMail:
        Uri uriUrl = Uri.parse(this.getString(R.string.d04_a04_02_url_mail_magagine));
        i = new Intent(Intent.ACTION_VIEW, uriUrl);
        break;
      case R.id.imgbtnChallengeWeb:
        uriUrl = Uri.parse(this.getString(R.string.d04_a04_02_url_challenge_web));
        i = new Intent(Intent.ACTION_VIEW, uriUrl);
        break;
      case R.id.imgbtnChallengeTouch:
        uriUrl = Uri.parse(this.getString(R.string.d04_a04_02_url_challenge_touch));
        i = new Intent(Intent.ACTION_VIEW, uriUrl);
        break;
      default:
        break;
    }
    if(i == null){
      return;
    }
    startActivity(i);
  }

  @Override
  public void onBackPressed() {
    //ログ送信（トラッキング）
    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0423.ordinal(), 0, 0);
    // super is not called, so the back key never closes this screen; btnClose is the way out.
    return;
  }
  
  /***
   * Handles Home Button Event
   *  (non-Javadoc)
   * @see app.ui.SessionActivity#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The home key is logged and consumed here without reaching the superclass.
    if (keyCode == KeyEvent.KEYCODE_HOME) {
      ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0424.ordinal(), 0, 0);
      return true;
    }
    boolean retVal = super.onKeyDown(keyCode, event);
    // A long press of the menu key is reported as handled whatever the superclass returned.
    if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
      retVal = true;
    }
    return retVal;
  }
  
  /****
   * onPause
   * (non-Javadoc)
   * @see app.ui.SessionActivity#onPause()
   */
  @Override
  public void onPause() {
    // Logs only when AppDataHelper reports the app is going to the background, not on every pause.
    if(AppDataHelper.isAppInBackground(this)) {
      // A0424 is the same event logged for the home key in onKeyDown.
      ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0424.ordinal(), 0, 0);
    }
    super.onPause();
  }

  //FourSkill対応ADD
  //ヘッダーテーマの変更を行う
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Same guard as onCreate, so nothing below runs on a screen whose setup was skipped.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      if(!hasAllPermissions()){
        return;
      }else{
        if(AppDataHelper.getUserString("mem_Code") == null){
          return;
        }
      }
    }
    if(this.headerView == null){
      return;
    }
    // Theme 1 is applied while the window has focus and theme 2 when it loses it.
    this.headerView.setHeaderTheme(hasFocus?1:2,AppDataHelper.getUserString("app_Cd"));
  }

}
