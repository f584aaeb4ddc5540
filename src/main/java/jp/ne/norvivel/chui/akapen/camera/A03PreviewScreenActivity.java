/*
 * Shows a captured answer-sheet image for confirmation and lets the user either submit it or go
 * back to the camera. onCreate picks the layout and button styling from the stored app code, reads
 * image paths and page codes from the first entries of CameraFinder's static lists, loads the
 * preview, and fills the static ErrorLogger fields that each postEvent call reports. Pressing OK
 * runs SubmissionTask, which deletes any stored row for the same subject and page and then inserts
 * a new row under a per-app count limit before opening the next screen. In read-only mode the
 * intent's image is shown and the submit buttons are hidden.
 */
package jp.ne.norvivel.chui.akapen.camera;

import app.util.AppUtil;

import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.ImagePreview;
import app.kadai.scan.ImageUtil;
import app.kadai.scan.ZipUtil;
import app.rate.AppEnumUtils;
import app.storage.KadaiDatabase;
import app.submit.HeaderView;
import app.submit.SubmitDialog;
import app.ui.EmptyPreviewListener;
import app.ui.PreviewConfirmListener;
import app.ui.SendLogDialogListener;
import app.ui.SessionActivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

import org.json.JSONObject;

public class A03PreviewScreenActivity extends SessionActivity implements View.OnClickListener{
	
	public HeaderView header;
	public Button okButton = null;
	public Button retakeButton = null;
	public ExamDao dbHelper = null;
	/**
	 * Gate for retake(): it turns false once the confirmation dialog is shown and back to true
	 * when either dialog button is pressed, so repeated taps while the dialog is open do nothing.
	 */
	public Boolean retakeAllowed = true;
	public ImageView examImage = null;
	public boolean isReadOnly = false;
	public SQLiteDatabase database;
	public static final int DEFAULT_FLAG=0;	
	/**
	 * Becomes 1 when deleteStoredPage removed at least one row; onPostExecute then adds the
	 * "Override" extra for A04SubmissionActivity.
	 */
	public int overrideFlag=DEFAULT_FLAG;	
	public TextView userNameView;
	public String answerImagePath;
	
	public String imagePath,tiffPath,pngPath,zipName;
	public String appCode,subjectCode,subjectName,photoId;	 				
	public String baseName;	
	public String subjectKey = "";
	public String subjectLabel;
	public ProgressDialog progressDialog; 	
	public String codeHead,codeTail;
	public LinearLayout previewButtonLayout,previewBackLayout;
	/**
	 * Starts true so OK is ignored until onCreate has wired both buttons; submitExam's path sets
	 * it true again so a second tap cannot start a second SubmissionTask.
	 */
	public boolean submitLocked=true;
	/**
	 * Set by saveSubmission when the count limit blocks the insert, and always passed on as the
	 * "MaxPapers" extra.
	 */
	public boolean maxPapersReached=false;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 23 on, onCreate stops before setContentView when permissions are missing or no
		// member code is stored; no fields are set then, so header and progressDialog stay null,
		// which onWindowFocusChanged and onDestroy check for.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasAllPermissions()) {
				return;
			}
			String memberCode = AppDataHelper.getUserString("mem_Code");
			if (memberCode == null) {				
				return;
			}
		}

		// Under isGooglePlayAvailable one layout serves every app code and only the info banner's
		// text and color vary: "3" gets its own text (a speaking variant when speaking_flg is
		// "1"), "4" reuses that text with its own color, and any other code gets the default text.
		if (AppEnumUtils.isGooglePlayAvailable()) {
			setContentView(R.layout.a03_preview_screen_chu_device);
			if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
				int colorResId = R.color.headerBarChumoshi;
				int stringResId = R.string.a03_overlay_info_chu_device_chumoshi;
				if ("1".equals(AppDataHelper.getUserString("speaking_flg"))) {
					stringResId = R.string.a03_overlay_info_chu_device_chumoshi_speaking;
				}
				TextView infoTextView = (TextView) findViewById(R.id.txtChuDeviceInfo);
				infoTextView.setText(stringResId);
				infoTextView.setBackgroundResource(colorResId);
				
			} else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
				int colorResId = R.color.headerBarFourSkills;
				int stringResId = R.string.a03_overlay_info_chu_device_chumoshi;
				TextView infoTextView = (TextView) findViewById(R.id.txtChuDeviceInfo);
				infoTextView.setText(stringResId);
				infoTextView.setBackgroundResource(colorResId);
			} else {
				int colorResId = R.color.headerBarChuzemi;
				int stringResId = R.string.a03_overlay_info_chu_device;
				TextView infoTextView = (TextView) findViewById(R.id.txtChuDeviceInfo);
				infoTextView.setText(stringResId);
				infoTextView.setBackgroundResource(colorResId);
			}
		} else {
			if("2".equals(AppDataHelper.getUserString("app_Cd"))){
				setContentView(R.layout.a03_preview_screen_shozemi);
			}else{
				setContentView(R.layout.a03_preview_screen);
			}
		}

		// Any exception from here to the end of the try is only printed, and onCreate carries on
		// to the logging and dialog steps with whatever fields had been set by then.
		AppDataHelper.saveScreenId(this, "A03");
		try {

			retakeButton = (Button) findViewById(R.id.btnRetake);
			retakeButton.setOnClickListener(this);
			okButton = (Button) findViewById(R.id.btnOK);
			okButton.setOnClickListener(this);
			// Cleared only after both listeners are attached; if a lookup above throws, the lock
			// stays true and OK taps are ignored.
			submitLocked=false;
			
			 ImageButton zoomButton = (ImageButton)findViewById(R.id.imageView2);			
				
				if (("2").equals(AppDataHelper.getUserString("app_Cd"))){
					okButton.setBackgroundResource(R.drawable.btn_orange);
					zoomButton.setBackgroundResource(R.drawable.btn_shozemi_zoom);

					okButton.setPadding(okButton.getPaddingLeft(), okButton.getPaddingTop(), okButton.getPaddingRight(),
							getResources().getDimensionPixelSize(R.dimen.small_btn_padding_btm));					
				}else if (("0").equals(AppDataHelper.getUserString("app_Cd"))){
					okButton.setBackgroundResource(R.drawable.btn_green);
					zoomButton.setBackgroundResource(R.drawable.btn_middle_zoom);
				}else if (("3").equals(AppDataHelper.getUserString("app_Cd"))){
					okButton.setBackgroundResource(R.drawable.btn_purple);
					zoomButton.setBackgroundResource(R.drawable.btn_middle_moshi_zoom);
					// Only app code "3" fetches the image view here so that it can be resized to
					// full width and wrapped height; the null check below fetches it for the other
					// codes.
					examImage = (ImageView) findViewById(R.id.imgExam);
				    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		                    FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);     
		                examImage.setLayoutParams(params);
				}else if("1".equals(AppDataHelper.getUserString("app_Cd"))){
					okButton.setBackgroundResource(R.drawable.btn_blue);
					zoomButton.setBackgroundResource(R.drawable.btn_hight_zoom);
				}else if("4".equals(AppDataHelper.getUserString("app_Cd"))){
					okButton.setBackgroundResource(R.drawable.btn_scarlet);
					zoomButton.setBackgroundResource(R.drawable.btn_four_skills_zoom);
					okButton.setText(getString(R.string.a04_btn_ok_text));
				}

			previewButtonLayout = (LinearLayout) findViewById(R.id.lnPreviewbutton);
			previewBackLayout = (LinearLayout) findViewById(R.id.lnPreviewBack);

			AppDataHelper.setHeaderTitle(A03PreviewScreenActivity.this);			
			userNameView = (TextView) findViewById(R.id.tvUserName);

			if( examImage == null) {
				examImage = (ImageView) findViewById(R.id.imgExam);
			}

			// While AppConstants.debugFlag is true, taps do nothing; openImageViewer sets that
			// flag, so a tap that opens the viewer blocks further taps until the flag is reset.
			examImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!AppConstants.debugFlag){
						openImageViewer();
					}
				}
			});
			Intent intent = getIntent();

			imagePath=intent.getStringExtra("pathImage");

			isReadOnly = intent.getBooleanExtra("isReadOnly", false);
			subjectName=intent.getStringExtra("SUBJECT_NAME");
			subjectCode=intent.getStringExtra("SUBJECT_CODE");

			// Order matters: resolveImagePaths must set imagePath and answerImagePath before
			// showPreviewImage loads them, and it must set baseName before initPaths trims it.
			if (!isReadOnly) {
				previewButtonLayout.setVisibility(View.VISIBLE);
				previewBackLayout.setVisibility(View.GONE);
				resolveImagePaths();
				showPreviewImage();
				// Each list is read at index 0; an empty list throws, and the outer catch then
				// skips the rest of the setup, including the header.
				subjectKey=CameraFinder.imageFileNames.get(0);// 科目梱包キー
				photoId=CameraFinder.answerFileNames.get(0);// シートID
				// The local copy shadows the field; the field is normalized so that "2" becomes
				// the SHOZEMI code text, "0", "3" and "4" are kept, and any other value, null
				// included, becomes "1".
				String appCode=AppDataHelper.getUserString("app_Cd");
				
				if("2".equals(appCode)){
					this.appCode=AppConstants.KozaType.SHOZEMI.codeText;
				}else if("0".equals(appCode)){
					this.appCode="0";
				}else if("3".equals(appCode)){
					this.appCode="3";
				}else if("4".equals(appCode)){
					this.appCode="4";
				}else{
					this.appCode="1";
				}
				
				String kadai=CameraFinder.pageFileNames.get(0);// ページコード（ページ番号＋総ページ数）
				// The two characters of the page code become codeHead and codeTail. For "12"
				// they are "1" and "2", and the sheet id logged later is "12". If both stay null,
				// the concatenation logs "nullnull".
				codeHead=kadai.substring(0, 1);// ページ番号
				codeTail=kadai.substring(1,2);// 総ページ数

				// showSubjectName reads the normalized appCode field, so it must follow the block
				// above; initPaths runs after it and may replace subjectLabel with the
				// SUBJECT_NAME extra.
				showSubjectName();
				initPaths();
			} else {
				// Read-only mode skips resolveImagePaths, so both preview paths point at the
				// intent's "pathImage" and appCode, codeHead and codeTail stay null.
				answerImagePath = imagePath;
				showPreviewImage();
				showSubjectName();
				previewButtonLayout.setVisibility(View.GONE);
				previewBackLayout.setVisibility(View.GONE);
			}

			/***
			 * 処理ステータス画面を作成
			 */
			header = new HeaderView(A03PreviewScreenActivity.this, AppDataHelper.getUserString("app_Cd"));
			// For app code "2" the red color is turned into hex and its first two digits are
			// dropped before being formatted into both comment strings, e.g. 0xFFCC0000 gives
			// "ffcc0000" and then "cc0000".
			if("2".equals(AppDataHelper.getUserString("app_Cd"))){
				String completeColor = Integer.toHexString(getResources().getColor(R.color.txtRedColor));
				String shozemiColor = completeColor.substring(2,completeColor.length());

				RubyTextView text1 = (RubyTextView) findViewById(R.id.comment1);
				text1.setText(getString(R.string.a03_comment_text_shozemi1,shozemiColor));

				RubyTextView text2 = (RubyTextView) findViewById(R.id.comment2);
				text2.setText(getString(R.string.a03_comment_text_shozemi2,shozemiColor));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 処理中画面用に科目キーを設定		
		ErrorLogger.subjectCode=null;
		// The same three-field block runs again in submitExam and retake so that each event is
		// logged with the current subject, page and sheet values.
		ErrorLogger.subjectCode=subjectKey;

		// ページ番号
		ErrorLogger.pageNo=null;
		ErrorLogger.pageNo=photoId;

		// シートID
		ErrorLogger.sheetId=null;
		ErrorLogger.sheetId=codeHead+codeTail;

		// In the normal path initPaths has already copied subjectCode into subjectKey, so this
		// swap matters mainly in read-only mode, where subjectKey is still empty when logged.
		if(subjectCode!=null){
			subjectKey=subjectCode;
		}

		ErrorLogger.postEvent(this, ErrorLogger.EventCode.A031.ordinal(), 0, 0);
		// Shared with SubmissionTask, which shows and dismisses it; SubmitExamTask replaces it
		// with a new instance.
		progressDialog = new ProgressDialog(A03PreviewScreenActivity.this);

		// chudevice: show the error dialog passed in the intent
		if (AppEnumUtils.isGooglePlayAvailable()) {
			Intent intent = getIntent();
			String admChudeviceErrorCode = intent.getStringExtra("chu_device_preview_error_code");
			String admChudeviceErrorLabel = intent.getStringExtra("chu_device_preview_error_dialog_button_label");
			int dialogType = intent.getIntExtra("chu_device_preview_error_dialog_type", -1);
			// All three extras must be present (the dialog type other than -1). The preview, name
			// and both buttons are hidden or disabled, and SendLogDialogListener handles the
			// single button.
			if (!TextUtils.isEmpty(admChudeviceErrorCode) && !TextUtils.isEmpty(admChudeviceErrorLabel) && dialogType != -1) {
				TextView txt;

				// hide stuff
				txt = (TextView) findViewById(R.id.txtChuDeviceInfo);
				if(txt != null) {
					txt.setVisibility(View.GONE);
				}
				findViewById(R.id.imgExam).setVisibility(View.INVISIBLE);
				findViewById(R.id.tvUserName).setVisibility(View.INVISIBLE);
				findViewById(R.id.btnRetake).setEnabled(false);
				findViewById(R.id.btnOK).setEnabled(false);

				DialogUtil.showAlert(this,
						null,
						admChudeviceErrorCode,
						admChudeviceErrorLabel,
						new SendLogDialogListener(this, dialogType));
			}
		} else {
			// This alert appears only when the extra is "1" and the normalized appCode is the
			// SHOZEMI code; its button only dismisses the dialog.
			String blackBeltFlag = getIntent().getStringExtra("preview_black_belt_flag");
			if (blackBeltFlag != null && blackBeltFlag.equals("1") && appCode.equals(AppConstants.KozaType.SHOZEMI.codeText)) {
				DialogUtil.showAlert(this, null, getString(R.string.a03_black_belt_text), getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			}
		}
	}// end of onCreate method

	// 科目情報取得
	public final void showSubjectName(){
		// Every branch opens the subject database for its code, reads one label for subjectKey and
		// closes it. A null or empty label blanks the name view, and a missing database file
		// leaves the view unchanged.
		KadaiDatabase databaseHelper=null;

		// Without both the SUBJECT_CODE and SUBJECT_NAME extras, the label comes from the subject database for the app code.
		// Otherwise the SUBJECT_NAME extra is shown. In read-only mode the appCode field is never
		// set, so the last branch, which opens database "1", is used.
		if(subjectCode==null || subjectName==null){

		   	if ( "2".equals(appCode)) {
       		 	databaseHelper = AppUtil.openSubjectDatabase(this,"2");

       		 	if(databaseHelper.fileExists()){
       		 		databaseHelper.open();
                    database=databaseHelper.getDatabase();
       		 		// subjectLabel set here is later passed to saveSubmission as the subject name
       		 		// unless initPaths overrides it.
       		 		subjectLabel=databaseHelper.getShoTangenName(subjectKey,database);
       		 		if(subjectLabel == null || subjectLabel.equals("")){
       		 			userNameView.setText("");
       		 		}else{
       		 			userNameView.setText(subjectLabel);
       		 		}
       		 		databaseHelper.close();

       		 	}

       	} else if("0".equals(appCode)){// 中

            // Codes "0" and "1" both use getMainTangenName, but each opens its own database.
            databaseHelper = AppUtil.openSubjectDatabase(this, "0");

       	 	if(databaseHelper.fileExists()){
       	 		databaseHelper.open();
       		 	database=databaseHelper.getDatabase();

       		 	subjectLabel=databaseHelper.getMainTangenName(subjectKey,database);
       		 	if(subjectLabel == null || subjectLabel.equals("")){
       		 		userNameView.setText("");
       		 	}else{
       		 		userNameView.setText(subjectLabel);
       		 	}

       	 		databaseHelper.close();

       	 	}else{
       	 		// Returning here has the same effect as falling through, because nothing follows
       	 		// the if chain.
       	 		return;
       	 	}

            } else if("3".equals(appCode)){///  チュウ問題用        		
        		databaseHelper = AppUtil.openSubjectDatabase(this, "3");
             	 	if(databaseHelper.fileExists()){
             	 		databaseHelper.open();
             	 		database=databaseHelper.getDatabase();
             	 		subjectLabel=databaseHelper.getChumoshiTangenName(subjectKey,database);
             	 		if(subjectLabel == null || subjectLabel.equals("")){
             	 			userNameView.setText("");
             	 		}else{
             	 			userNameView.setText(subjectLabel);
             	 		}

             	 		databaseHelper.close();
             	 	}
            } else if("4".equals(appCode)){///  4技用        		
                    databaseHelper = AppUtil.openSubjectDatabase(this, "4");

                    if(databaseHelper.fileExists()){
                            databaseHelper.open();
                            database=databaseHelper.getDatabase();
                            subjectLabel=databaseHelper.getGjoChumoshiTangenName(subjectKey,database);
                            if(subjectLabel == null || subjectLabel.equals("")){
                                    userNameView.setText("");
                            }else{
                                    userNameView.setText(subjectLabel);
                            }

                            databaseHelper.close();
                    }
            } else {// 高
       	 	databaseHelper = AppUtil.openSubjectDatabase(this, "1");

       	 	if(databaseHelper.fileExists()){
       	 		databaseHelper.open();
       	 		database=databaseHelper.getDatabase();
       	 		subjectLabel=databaseHelper.getMainTangenName(subjectKey,database);
       	 		if(subjectLabel == null || subjectLabel.equals("")){
       	 			userNameView.setText("");
       	 		}else{
       	 			userNameView.setText(subjectLabel);
       	 		}

       	 		databaseHelper.close();
       	 	}else{
       	 		return;
       	 	}
        }

	}else{
		userNameView.setText(subjectName);
	}

}

	/**
	 * Retake is always handled, while OK is handled only while submitLocked is false; exceptions
	 * from either path are printed here.
	 */
	@Override
	public void onClick(View view) {
		try {
			if (view == retakeButton) {
				retake();
			} else if (view == okButton && !submitLocked) {
				// For the four-skills code OK shows a confirmation dialog instead of submitting,
				// and submitLocked is not set on this path.
				if(!AppConstants.KozaType.FOUR_SKILLS.codeText.equals(AppDataHelper.getUserString("app_Cd"))){
					submitLocked=true;
					submitExam();
				}else{
					// 4技はダイアログを出す
					DialogUtil.showAlertWithNegative(this,
							null,
							getString(R.string.d08_a07_content),
							getString(R.string.d04_a03_02_btn_right), new EmptyPreviewListener(A03PreviewScreenActivity.this),
							getString(R.string.d04_a03_02_btn_left), new PreviewConfirmListener(A03PreviewScreenActivity.this));
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int screenState=1;

	/**
	 * Opens a new ExamDao and deletes the rows matching subject key, page head and the stored user
	 * id, returning the count removed. The finally block closes the helper even when deletePage
	 * throws, and the exception is rethrown to the caller.
	 */
	public int deleteStoredPage(String subjectKey,String codeHead) {
		try {
            dbHelper = new ExamDao(A03PreviewScreenActivity.this);
			dbHelper.open();			

			return dbHelper.deletePage(subjectKey,codeHead,AppDataHelper.getUserLong("user_Id"));
		} catch (Exception ex) {
			throw ex;
		} finally {           
			dbHelper.helper.close();
		}
	}

	/**
	 * Every path is built from the first numberCodeFileNames entry; for ".../p.png" app codes "2",
	 * "3" and "4" give imagePath ".../p_binary.jpg", while other codes give ".../p_binary.png".
	 * The TIFF path is empty for "2" and "4", and baseName ".../p" is trimmed later by initPaths.
	 */
	public final void resolveImagePaths() {
		if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
			this.imagePath = CameraFinder.numberCodeFileNames.get(0).replace(".png","_binary") + ".jpg";
			this.tiffPath = "";
			this.pngPath = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".png";
			this.baseName=CameraFinder.numberCodeFileNames.get(0).replace(".png", "");
		} else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
			this.imagePath = CameraFinder.numberCodeFileNames.get(0).replace(".png","_binary") + ".jpg";
			this.tiffPath = CameraFinder.numberCodeFileNames.get(0).replace(".png",".tiff");
			// answerImagePath is set only for app code "3". The other codes leave it null, so
			// previews that use it are only safe for that code.
			// A read-only preview, which skips this method, sets it to the intent's path instead.
			this.answerImagePath = CameraFinder.numberCodeFileNames.get(0).replace(".png","_answer") + ".jpg";
			this.pngPath = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".png";
			this.baseName=CameraFinder.numberCodeFileNames.get(0).replace(".png", "");
		} else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
			this.imagePath = CameraFinder.numberCodeFileNames.get(0).replace(".png","_binary") + ".jpg";
			this.tiffPath = "";
			this.pngPath = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".png";
			this.baseName=CameraFinder.numberCodeFileNames.get(0).replace(".png", "");
		} else {
			this.imagePath = CameraFinder.numberCodeFileNames.get(0).replace(".png","_binary") + ".png";
			this.tiffPath = CameraFinder.numberCodeFileNames.get(0).replace(".png",".tiff");
			this.pngPath = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".png";
			this.baseName=CameraFinder.numberCodeFileNames.get(0).replace(".png", "");
		}
	}

	
	/**
	 * The limit is 3 for app code "2", 5 for "3" and 10 otherwise. Below the limit the row is
	 * inserted; at the limit it is inserted only if findByKadai already returns rows for this
	 * subject; above it nothing is inserted. For example, app "3" with a count of 5 and no rows
	 * for the subject sets maxPapersReached and skips the insert.
	 */
	public void saveSubmission(String subjectKey, String subjectName, String fileName, String baseName, 
			String statusCode, String appCode, String photoId,String codeHead,String codeTail,int ovFlag) {
		try{
			int submittedCount = 0;
            dbHelper = new ExamDao(A03PreviewScreenActivity.this);
			dbHelper.open();
			
			int max = 0;
			
			submittedCount = dbHelper.countKadai(AppDataHelper.getUserLong("user_Id"));
					
			if ("2".equals(AppDataHelper.getUserString("app_Cd")))	{		
				max = 3;
			} else if("3".equals(AppDataHelper.getUserString("app_Cd"))){
				max = 5;
			} else{ 
				max = 10;
			}
			
			if(submittedCount <= max){ 
				if(submittedCount != max){
					dbHelper.insertExam(subjectKey, subjectName, fileName, baseName, 
							AppDataHelper.getUserString("mem_Code"), 1, 
							AppDataHelper.getUserLong("user_Id"),statusCode,appCode,photoId,codeHead,codeTail,ovFlag);
				} else{
					
					ArrayList<?> list = (ArrayList<?>) dbHelper.findByKadai(AppDataHelper.getUserLong("user_Id"),subjectKey);
					
					if(list.size() > 0){
						dbHelper.insertExam(subjectKey, subjectName, fileName, baseName, 
								AppDataHelper.getUserString("mem_Code"), 1, 
								AppDataHelper.getUserLong("user_Id") ,statusCode,appCode,photoId,codeHead,codeTail,ovFlag);
					}else{
						maxPapersReached=true;
					}
					
				}
			} else{
				maxPapersReached=true;
			}

	
		}finally {
            // Closes the helper even when a query throws; exceptions propagate to doInBackground's
            // catch.
            dbHelper.helper.close();
        }
	}

	/**
	 * Logs event A033 and then either jumps to A04SubmissionActivity in read-only mode or starts
	 * SubmissionTask.
	 */
	public void submitExam() {

		// 送信ログ
		ErrorLogger.subjectCode=null;
		ErrorLogger.subjectCode=subjectKey;

		ErrorLogger.pageNo=null;
		ErrorLogger.pageNo=photoId;

		// シートID
		ErrorLogger.sheetId=null;
		ErrorLogger.sheetId=codeHead+codeTail;

		if(subjectCode!=null){
			subjectKey=subjectCode;
		}

		ErrorLogger.postEvent(this, ErrorLogger.EventCode.A033.ordinal(), 0, 0);

		if (isReadOnly) {
			//既にみた画像の場合は画像のプレビューをおこなわない。
        	startActivityAndFinish(A04SubmissionActivity.class);
			return;
		}

		try {
			// For the SHOZEMI and CHUMOSHI codes the binary image is copied to the name without
			// "_binary", e.g. "p_binary.jpg" to "p.jpg", only if the source file exists.
			if (AppConstants.KozaType.SHOZEMI.codeText.equals(AppDataHelper.getUserString("app_Cd")) ||
					AppConstants.KozaType.CHUMOSHI.codeText.equals(AppDataHelper.getUserString("app_Cd"))) {
				File file = new File(imagePath);
				String imagePathTemp = imagePath.replace("_binary", "");
				if(file.exists()) {
					FileUtil.copyFile(file, new File(imagePathTemp));
				}
			}
			// The "" argument is not read by doInBackground.
			SubmissionTask submittingTask = new SubmissionTask();
			submittingTask.execute("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Under isGooglePlayAvailable ImagePreview shows imagePath for app codes "0" and "4" and
	 * answerImagePath otherwise. Otherwise ImageUtil loads answerImagePath for "3" and imagePath
	 * for the others, passing 3 when screen density is exactly 2.0 and 4 otherwise.
	 */
	public void showPreviewImage() {
		try {
			if (AppEnumUtils.isGooglePlayAvailable()) {
				// show image
				ImagePreview.setPath(("0".equals(AppDataHelper.getUserString("app_Cd")) || "4".equals(AppDataHelper.getUserString("app_Cd")))? imagePath: answerImagePath);
				ImagePreview.showIn(examImage);
			} else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {			
				if(getResources().getDisplayMetrics().density == 2.0){
					ImageUtil.loadImageInto(answerImagePath, examImage, 3);
				}else {
					ImageUtil.loadImageInto(answerImagePath, examImage, 4);
				}				
			} else {
				if(getResources().getDisplayMetrics().density == 2.0){
					ImageUtil.loadImageInto(imagePath, examImage, 3);
				}else {
					ImageUtil.loadImageInto(imagePath, examImage, 4);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The field is cleared even on success, so later code must look the view up again by
			// id, as the intent-error block in onCreate does.
			examImage = null;
		}
	}

	/**
	 * Sets debugFlag before starting the viewer with request code 2, which blocks both tap
	 * handlers from opening a second one; app code "3" passes answerImagePath.
	 */
	public void openImageViewer() {

		AppConstants.debugFlag=true;

		Intent i = new Intent(A03PreviewScreenActivity.this, ViewImageActivity.class);
		i.putExtra("pathImage", "3".equals(AppDataHelper.getUserString("app_Cd"))? answerImagePath : imagePath);
		startActivityForResult(i, 2);
	}

	/**
	 * Runs the delete-then-insert off the UI thread behind the shared progress dialog, which
	 * cannot be cancelled. Exceptions in doInBackground are only printed, so onPostExecute always
	 * navigates on.
	 */
	public class SubmissionTask extends AsyncTask<String, String, String> {
		// progress dialog
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog.setTitle("\u51e6\u7406\u4e2d");
			// 処理中しばらくお待ちください
			progressDialog.setMessage("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		public void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public String doInBackground(String... params) {			
			
			try {
	
			   // deleteStoredPage runs deletePage before saveSubmission counts rows, so the count
			   // is read after that call. A non-zero result sets overrideFlag to 1, which only
			   // adds the "Override" extra for the next screen.
			   if(deleteStoredPage(subjectKey,codeHead)==0){
			    	overrideFlag=0;
			   }else{
			    	overrideFlag=1;
			   }
			   	// The row's file name is zipName, its subject name is subjectLabel, its status is
			   	// "3", and the flag is DEFAULT_FLAG rather than overrideFlag.
			   	saveSubmission(subjectKey,subjectLabel,zipName,baseName,"3",appCode,photoId,codeHead, codeTail, DEFAULT_FLAG);
		
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {

			// The dialog may already be gone if onDestroy ran and set the field to null.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			super.onPostExecute(result);

			// When speaking_flg is "1" the web view opens instead of A04SubmissionActivity, and
			// neither the Override nor the MaxPapers extra is sent.
			if("1".equals(AppDataHelper.getUserString("speaking_flg"))){
				A03PreviewScreenActivity.this.startActivityForResult(new Intent(A03PreviewScreenActivity.this, A010WebViewActivity.class), 0);
				A03PreviewScreenActivity.this.finish();
			}else{
				int showOverrideWarning = A03PreviewScreenActivity.this.overrideFlag;
				Intent intent = new Intent(A03PreviewScreenActivity.this, A04SubmissionActivity.class);
				if (showOverrideWarning == 1) {
					intent.putExtra("Override", "Override");
				}

				// tell the next screen whether the paper limit was reached
				intent.putExtra("MaxPapers", maxPapersReached);

				A03PreviewScreenActivity.this.startActivity(intent);
				A03PreviewScreenActivity.this.finish();
			}
		}
		
	}

	@Override
	public void finish() {
		// Releases ImagePreview on every exit that goes through finish, including
		// startActivityAndFinish and both task completions.
		ImagePreview.release();
		super.finish();
	}

	/**
	 * The View parameter is unused; the signature matches what an android:onClick layout attribute
	 * needs.
	 */
	public void handlerA04Screen(View view) {
		
		startActivityAndFinish(A04SubmissionActivity.class);
	}
	
	/**
	 * Logs A032 and A0311, sets screenState to 3 and shows the retake dialog; exceptions are
	 * rethrown to onClick's catch.
	 */
	public void retake() {
		if (!retakeAllowed) return;

		ErrorLogger.subjectCode=null;
		ErrorLogger.subjectCode=subjectKey;

		ErrorLogger.pageNo=null;
		ErrorLogger.pageNo=photoId;

		ErrorLogger.sheetId=null;
		ErrorLogger.sheetId=codeHead+codeTail;

		if(subjectCode!=null){
			subjectKey=subjectCode;
		}
		
		ErrorLogger.postEvent(this, ErrorLogger.EventCode.A032.ordinal(), 0, 0);
		
		try {
			screenState=3;
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0311.ordinal(), 0, 0);
			// The left button logs A0313 and stays on this screen; the right button logs A0312,
			// opens A02CameraActivity and finishes.
			DialogUtil.showAlertWithNegative(this, null,getString(R.string.d02_a03_01_content), 
					getString(R.string.d02_a03_01_btn_left), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    
							ErrorLogger.postEvent(A03PreviewScreenActivity.this, ErrorLogger.EventCode.A0313.ordinal(), 0, 0);
							dialog.dismiss();
							retakeAllowed = true;
						}
					}, 
					getString(R.string.d02_a03_01_btn_right), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							retakeAllowed = true;
							dialog.dismiss();					
							
							ErrorLogger.postEvent(A03PreviewScreenActivity.this, ErrorLogger.EventCode.A0312.ordinal(), 0, 0);
							Intent intent = new Intent(A03PreviewScreenActivity.this, A02CameraActivity.class);
							startActivity(intent);
							A03PreviewScreenActivity.this.finish();
						}
					});
			
			
			// Set after the dialog is shown; button clicks arrive later on the UI thread, so they
			// always find it false and reset it.
			retakeAllowed = false;
			
		} catch (Exception e) {
			throw e;
		}
		}

	@Override
	public void onBackPressed() {
		// super is never called, so Back does not close this screen unless it is read-only, where
		// A04SubmissionActivity opens and this activity finishes. An event is logged in every
		// case: A0314 after the retake or submit dialog (screenState 3 or 2), A034 otherwise.
		if (isReadOnly) {
			//downed subject, go back to result list
			Intent intent = new Intent(this, A04SubmissionActivity.class);
			startActivity(intent);
			finish();
		}
		// data export
		if(screenState==2||screenState==3){
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0314.ordinal(), 0, 0);
		}else{
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A034.ordinal(), 0, 0);
		}
	}

	@Override
	public void onDestroy() {
		// The null check is needed because onCreate can return before the dialog is created.
		super.onDestroy();	
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Home is consumed after logging A035; a long Menu press is consumed after super has run;
		// other keys return super's result.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A035.ordinal(), 0, 0);
			return  true;
		}
		boolean ret = super.onKeyDown(keyCode, event);
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			if(event.isLongPress()){
				return true;
			}
		}
		return ret;
	}

	@Override
	public void onPause(){

		// Logs only when the app is going to the background, choosing A0315 after a dialog state
		// and A035 otherwise.
		if(AppDataHelper.isAppInBackground(this)){
			// data export
			if(screenState==2||screenState==3){
				ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0315.ordinal(), 0, 0);
			}else{
				ErrorLogger.postEvent(this, ErrorLogger.EventCode.A035.ordinal(), 0, 0);
			}
		}

		super.onPause();
	}	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Repeats onCreate's early-exit conditions so that this method returns in the same cases
		// in which onCreate skipped building the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasAllPermissions()) {
				return;
			}
			String memberCode = AppDataHelper.getUserString("mem_Code");
			if (memberCode == null) {
				return;
			}
		}

		if (header == null) return;
		// Theme 2 is used while the window lacks focus and 1 while it has focus. header is
		// null when onCreate returned early or failed.
		header.setHeaderTheme(!hasFocus ? 2 : 1, AppDataHelper.getUserString("app_Cd"));
	}

	@Override
	public void startActivityAndFinish(Class<?> toClass) {
		Intent intent = new Intent(A03PreviewScreenActivity.this, toClass);
		startActivity(intent);
		A03PreviewScreenActivity.this.finish();
	}

	// called from xml
	public void showViewImage(View view) {
		// Shares debugFlag with the image tap listener, so only one viewer is opened.
		if (AppConstants.debugFlag) return;
		openImageViewer();
	}

	/**
	 * Zips the de-binarized image copy and, after a session check, shows SubmitDialog with the zip
	 * path. Exceptions in doInBackground are swallowed, so onPostExecute runs even when no file
	 * was copied or zipped.
	 */
	public class SubmitExamTask extends AsyncTask<String,Integer,String>{
		
		public String zipPath,sessionKey;
		public ArrayList<File> files=new ArrayList<File>();
		
		@Override
		public String doInBackground(String... params) {
			
			try{	

				// The zip name under "ExamResultGJO/" comes from AppDataHelper.getTimestamp(), so
				// each run writes a new file.
				zipPath = FileUtil.getFilePath(A03PreviewScreenActivity.this, "ExamResultGJO/"+AppDataHelper.getTimestamp()+".zip");	
				File imgFile = new  File(imagePath);				
				String copyPath = imagePath.replace("_binary", "");
				if(imgFile.exists()) {
					File copiedFile = new File(copyPath);
					FileUtil.copyFile(imgFile, copiedFile);
					files.add(copiedFile);
				}
				
				// Only the copied file is zipped; if the binary image is missing, the list is
				// empty.
				ZipUtil.zipWithPassword(files,zipPath,"ZIP_PASSWORD");	
			
			}catch(Exception ex){			
			}	
			
			return null;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();	
			progressDialog=new ProgressDialog(A03PreviewScreenActivity.this);
			progressDialog.setTitle("\u9001\u4fe1\u6e96\u5099\u4e2d");
			progressDialog.setMessage("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
			progressDialog.setCancelable(false);		
			progressDialog.show();
		}
		
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);	
			
			UserDao dbHelper = null;

			try {								
				// The user's stored session key is read first; under isGooglePlayAvailable
				// authService is asked for fresh session and auth keys, which are saved for the
				// user.
				dbHelper = new UserDao(A03PreviewScreenActivity.this);
				dbHelper.open();	
				UserRecord user = dbHelper.findUserById(AppDataHelper.getUserLong("user_Id"));
				sessionKey = user.sessionKey;
				// chudevice: if login again needed, try to login
				boolean sessionOk = true;
				if (AppEnumUtils.isGooglePlayAvailable()) {
					try {
						String newSessionKey = authService.getSessionKey();
						String authKey = authService.getAuthKey();
						// An empty new session key, or any exception from authService, shows the
						// connection error and stops before the network check.
						if(TextUtils.isEmpty(newSessionKey)) {
							AppUtil.showConnectionError(A03PreviewScreenActivity.this);
							sessionOk = false;
						} else {
							dbHelper.updateSessionAndAuthKey(newSessionKey, authKey, user.id);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppUtil.showConnectionError(A03PreviewScreenActivity.this);
						sessionOk = false;
					}
				}
				
				if(sessionOk) {
					if(AppDataHelper.isNetworkAvailable(A03PreviewScreenActivity.this)){		
						// State 2 makes onBackPressed and onPause log their dialog-state events;
						// the submit dialog cannot be cancelled.
						screenState=2;				
						Dialog submitDialog=new SubmitDialog(zipPath,sessionKey,new JSONObject(), A03PreviewScreenActivity.this);
						submitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						submitDialog.setCancelable(false);
						submitDialog.show();										
					}else{

						// Without a network AppConstants.retryCount is incremented and a resend
						// dialog is shown.
						AppConstants.retryCount++;
						DialogInterface.OnClickListener cancelDialog = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						};

						DialogInterface.OnClickListener retryRequest = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {										
									// The retry button calls onPostExecute again directly,
									// repeating the session and network checks but not the zip
									// step.
									SubmitExamTask.this.onPostExecute(null);
							}
						};					    
						DialogUtil.showAlertWithNegative(	
							A03PreviewScreenActivity.this, null, 
								ErrorHandler.getErrorMessage("ERR0002"),
								getString(R.string.dialog_resend_message_right_button), cancelDialog,
								getString(R.string.dialog_resend_message_left_button),retryRequest);
							}
				}
			} catch (Exception ex) {		
				
			} finally {
				// The database and the progress dialog are closed on every path, including
				// exceptions that are silently caught above.
				if (dbHelper != null) {
					dbHelper.dbHelper.close();
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	public final void initPaths(){
		// Keeps only the part after the last "/", e.g. "/a/b/p" becomes "p"; with no slash
		// lastIndexOf returns -1, so the whole string is kept.
		baseName=baseName.substring(baseName.lastIndexOf("/")+1, baseName.length());
		// Unlike baseName, zipName keeps the directory, e.g. "/a/b/p.png" becomes "/a/b/p.zip".
		zipName=CameraFinder.numberCodeFileNames.get(0).replace(".png", ".zip");
		// When a SUBJECT_CODE extra is present, both the key and the label come from the intent,
		// replacing the database label read by showSubjectName.
		if(subjectCode!=null){
			subjectKey=subjectCode;
			subjectLabel=subjectName;
		}
	}
}
