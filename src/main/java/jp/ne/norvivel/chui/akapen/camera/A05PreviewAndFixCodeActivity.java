/*
 * Lets the user correct a 16-digit code read by OCR, one cell per digit in text views tvNumber1 to
 * tvNumber16. onCreate sizes the cells from the screen width and fills them from the padded or
 * truncated OCR text, marking "?" in red. It places a BarView cursor on the first unknown cell and
 * loads the code image. Buttons move the cursor with wrap-around or write a digit and advance.
 * Submit joins the 16 cells, looks up a name in KadaiDatabase, and either opens
 * A03PreviewScreenActivity with name and code or shows a retry dialog and switches mode to 2 for
 * later logging.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.SessionActivity;
import app.ui.OpenCameraListener;
import app.submit.HeaderView;
import app.ui.FixCodeRetryListener;
import app.views.BarView;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.ImageUtil;
import app.errorlog.ErrorLogger;
import app.storage.KadaiDatabase;

import app.util.AppUtil;

import java.util.ArrayList;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/**
 * 数字コード修正画面
 */
public class A05PreviewAndFixCodeActivity extends SessionActivity {
  
  public BarView codeView ;
  
  public int currentIndex ;
  
  public int screenWidth ;
  
  public int screenHeight ;
  
  public int cellWidth ;
  
  public int cellSize ;
  
  public String subjectName ;
  
  public String subjectCode ;
  
  public RelativeLayout previewLayout ;
  
  public ImageView numberCodeImage ;
  
  public String ocrResult ;
  
  //ログ送信画面遷移origin判別用フラグ
  public int mode = 1;
  
  //DB
  public SQLiteDatabase database = null ;
  
  public TextView getNumberView(int position) {
    // position is zero-based, so position 0 maps to the view id named tvNumber1 and position 15 to
    // tvNumber16.
    String name = "tvNumber" + Integer.toString(position + 1) ;
    return (TextView) findViewById(getResources().getIdentifier(name, "id", getPackageName())) ;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState) ;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      if(!hasAllPermissions()){
        return;
      }else{
        if(AppDataHelper.getUserString("mem_Code") == null){
          return;
        }
      }
    }
    
    this.setContentView(R.layout.a05_preview_and_fix_code_screen) ;
    previewLayout = (RelativeLayout) findViewById(R.id.rlPriviewCode) ;

    // Every BarView created in this class gets this fixed size of 220.
    this.cellSize = 220 ;
    numberCodeImage = (ImageView) findViewById(R.id.imgNumberCode) ;
    Intent intent = getIntent() ;
    // normalizeCode calls length() on this value, so a missing OCROK extra fails at the
    // normalizeCode call below.
    ocrResult = intent.getStringExtra("OCROK") ;

    Display d = this.getWindowManager().getDefaultDisplay() ;
    screenWidth = d.getWidth() ;
    screenHeight = d.getHeight() ;
    // Integer division first, e.g. width 1080 gives 1080 / 16 = 67, minus 1 = 66, so each cell is
    // 66 wide and 132 high.
    cellWidth = Math.round(screenWidth / 16) - 1 ;

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth , cellWidth * 2) ;
    // set layout for text views
    for (int i = 0 ; i < 16 ; i++) {
      // The first failed lookup stops the loop, so later cells keep their layout defaults.
      try {
        TextView tv = getNumberView(i) ;
        tv.setLayoutParams(params) ;
        tv.setGravity(Gravity.CENTER) ;
      } catch (Exception e) {
        e.printStackTrace() ;
        break ;
      }
    }
    AppDataHelper.setHeaderTitle(this);
    // set value for text view
    String code = normalizeCode(ocrResult) ;
    boolean firstFound = true ;
    // This loop does no such check and expects all 16 cells to exist.
    for (int i = 0 ; i < 16 ; i++) {
      TextView tv = getNumberView(i) ;
      String value = String.valueOf(code.charAt(i)) ;
      if (value.equals("?")) {
        tv.setTextColor(Color.RED) ;
        // Only the first "?" gets the cursor; later ones are just coloured red.
        if (firstFound) {
          currentIndex = i ;
          codeView = new BarView(this , currentIndex , cellWidth , cellSize) ;
          previewLayout.addView(codeView) ;
          firstFound = false ;
        }
      }
      tv.setText(String.valueOf(code.charAt(i))) ;
    }
    // When no "?" was found the cursor starts on the first cell.
    if (firstFound) {
      // focus on the first input
      currentIndex = 0 ;
      codeView = new BarView(this , currentIndex , cellWidth , cellSize) ;
      previewLayout.addView(codeView) ;
    }
    // get image file for number code
    ArrayList<String> fileNames = CameraFinder.numberCodeFileNames ;
    // At least one name must be in CameraFinder.numberCodeFileNames. The ".png" name is switched
    // to ".bmp" before loading, and a load failure is only printed.
    String numbercodefilename = fileNames.get(0) ;
    numbercodefilename = numbercodefilename.replace(".png" , ".bmp") ;
    try {
      // load to image view
      ImageUtil.loadImageInto(numbercodefilename , numberCodeImage , 4) ;
    } catch (Exception e) {
      e.printStackTrace() ;
    }
    //ヘッダーの生成
    new HeaderView(this,AppDataHelper.getUserString("app_Cd"));
    
    //ログ送信（画面表示）（トラッキング）にOCR結果をセットする
    ErrorLogger.subjectCode = normalizeCode(ocrResult) ;
    // The A051 event carries the normalized OCR text set on ErrorLogger.subjectCode just above.
    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A051.ordinal(), 0, 0);
  }

  /**
   * コードを16桁に切り詰め、不足分を"?"で埋める
   */
  public final String normalizeCode(String code) {
    // Longer input keeps its first 16 characters, and shorter input is padded with "?", e.g.
    // "12345" becomes "12345" plus 11 "?".
    int len = code.length() ;
    if (len > 16) {
      code = code.substring(0 , 16) ;
    } else if (len < 16) {
      // add additional "?"
      String add = "" ;
      for (int i = 0 ; i < 16 - len ; i++) {
        add = add + "?" ;
      }
      code = code + add ;
    }
    return code ;
  }
  
  public void updateCodeView(int index , int cellWidth) {
    // The old bar is removed before the new one is added, so the layout holds one cursor at a
    // time.
    previewLayout.removeView(codeView) ;
    codeView = new BarView(this , index , cellWidth , cellSize) ;
    previewLayout.addView(codeView) ;
  }
  
  @Override
  public boolean onKeyDown(int keyCode , KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_HOME) {
      //ログ送信（トラッキング）
      ErrorLogger.postEvent(this, ErrorLogger.EventCode.A054.ordinal(), 0, 0);
      return true ;
    }
    return super.onKeyDown(keyCode , event) ;
  }

  @Override
  public void onPause() {
    if(AppDataHelper.isAppInBackground(this)) {
      //ログ送信（トラッキング）
      if(this.mode == 2){
        // After a failed lookup in onSubmitClick (mode 2) pause logs A0515, otherwise A054.
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0515.ordinal(), 0, 0);
      } else {
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A054.ordinal(), 0, 0);
      }
    }
    super.onPause() ;
  }
  
  public void retakePicture(View view) {
    try {
      Intent intent = new Intent(this , A02CameraActivity.class) ;
      startActivity(intent) ;
      finish() ;
    } catch (Exception e) {
      e.printStackTrace() ;
    }
  }

  public void onPreviousButtonClick(View view) {
    // Moving back from cell 0 wraps to cell 15.
    currentIndex = currentIndex > 0 ? currentIndex - 1 : 15 ;
    updateCodeView(currentIndex , cellWidth) ;
  }

  public void onNextButtonClick(View view) {
    // Moving on from cell 15 wraps to cell 0.
    currentIndex = currentIndex < 15 ? currentIndex + 1 : 0 ;
    updateCodeView(currentIndex , cellWidth) ;
  }

  public void onNumberButtonClick(View view) {
    TextView tv = getNumberView(currentIndex) ;
    Button button = (Button) view ;
    // The pressed button's label becomes the digit and the cell turns black. The cursor then
    // advances with the same wrap as the next button, so typing in cell 15 moves to cell 0.
    tv.setText(button.getText()) ;
    tv.setTextColor(Color.BLACK) ;
    currentIndex = currentIndex < 15 ? currentIndex + 1 : 0 ;
    updateCodeView(currentIndex , cellWidth) ;
  }

  public void onTvNumberClick(View view) {
    TextView tv = (TextView) view ;
    // The cell's hint holds its 1-based number, e.g. hint "7" selects index 6. A hint that is not
    // a number throws here.
    currentIndex = Integer.parseInt(String.valueOf(tv.getHint())) - 1 ;
    updateCodeView(currentIndex , cellWidth) ;
  }

  public void onSubmitClick(View view) {
    //ログ送信（トラッキング）
    ErrorLogger.subjectCode = normalizeCode(ocrResult) ;
    // A052 still carries the normalized OCR text, not the edited code; the edited code is only
    // sent with A0511 below.
    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A052.ordinal(), 0, 0);

    // create subject code
    String code = "" ;
    for (int i = 0 ; i < 16 ; i++) {
      TextView tv = getNumberView(i) ;
      // Cells still showing "?" are joined into the code as they are.
      code = code + tv.getText() ;
    }
    subjectCode = code ;
    // open db
    KadaiDatabase db = AppUtil.openDatabase(this , "0") ;
    // When the database file does not exist nothing happens and the screen stays as it is.
    if (db.fileExists()) {
      db.open() ;
      database = db.getDatabase() ;
      // search name
      subjectName = db.getMainTangenName(subjectCode , database) ;
      // check tangen name
      if (subjectName == null || subjectName.equals("")) {
        //ログ送信（トラッキング）
        ErrorLogger.subjectCode = subjectCode ;
        // Mode 2 switches the later back and pause logs to events A0514 and A0515.
        mode = 2;
        // The name lookup returned null or empty; the dialog offers retaking the picture or fixing
        // the code again.
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0511.ordinal(), 0, 0);
        try {
          //確認ダイアログを表示する
          DialogUtil.showAlertWithNegative(this, null, getString(R.string.d05_a05_01_content), 
              getString(R.string.d05_a05_01_btn_left), new OpenCameraListener(this), 
              getString(R.string.d05_a05_01_btn_right), new FixCodeRetryListener(this));                                   
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        // intent with tangen code for A3 screen
        Intent intent = new Intent(this , A03PreviewScreenActivity.class) ;
        intent.putExtra("SUBJECT_NAME" , subjectName) ;
        intent.putExtra("SUBJECT_CODE" , subjectCode) ;
        startActivity(intent) ;
        finish() ;
      }
      // Runs in both branches. startActivity and finish do not end this method, so the database is
      // closed after navigation too.
      db.close() ;// close database
    }
  }
  
  @Override
  public void onBackPressed() {
    //戻るボタン押下ログ送信
    if(this.mode == 2){
      // Back is only logged, A0514 after a failed lookup and A053 otherwise; super is not called,
      // so the screen stays.
      ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0514.ordinal(), 0, 0);
    } else {
      ErrorLogger.postEvent(this, ErrorLogger.EventCode.A053.ordinal(), 0, 0);
    }
    return ;
  }
}
