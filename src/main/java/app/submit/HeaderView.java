/*
 * Builds and runs the header bar shared by the app's activities. The constructor finds the header
 * views, themes them first by the activity class and then by applicationCd, and wires each button
 * to open another screen. When Google Play is available, the finish button checks through ExamDao
 * whether the stored user_Id has exam rows and asks for confirmation if it does.
 * resetAndOpenTutorial then clears that data, writes applicationCd to the user row, opens the
 * tutorial and finishes the activity. The other methods switch enabled states, colours and icons,
 * and they need the view fields the constructor sets.
 */
package app.submit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.exam.dao.ExamDao;
import app.exam.dao.SpeakingInfoDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.rate.AppEnumUtils;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;
import jp.ne.norvivel.chui.akapen.camera.A022ExternalCameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A06UserScreenActivity;
import jp.ne.norvivel.chui.akapen.camera.A07ErrorNoticeActivity;
import jp.ne.norvivel.chui.akapen.camera.A09ModeSelectActivity;
import jp.ne.norvivel.chui.akapen.camera.A99QAActivity;

public class HeaderView {
	
	/**
	 * The activity whose layout holds the header; resetAndOpenTutorial finishes this one, not the
	 * context it is given.
	 */
	public Activity ctx = null;
	/** 生成時の applicationCd（setUp で使う） */
	public String applicationCd;
	public RelativeLayout quickMenuLayout;
	public Button quickMenuButton;
	public ImageButton helpButton, zemiSwitch, moshiSwitch;
	public ImageView headerIcon;
	public TextView headerText;
	public ImageButton finishButton;
	/**
	 * records and dbHelper are replaced on each database pass by hasUserRecords and
	 * resetAndOpenTutorial, which open a new ExamDao and run a fresh query.
	 */
	public List<ExamEntry> records = null;
	public ExamDao dbHelper = null;
	public SpeakingInfoDao speakingInfoDao = null;
	
	public HeaderView(Activity ctx, String applicationCd) {
		this.ctx = ctx;
		this.applicationCd = applicationCd;
		// Every later lookup goes through this view, so the layout must contain this id and each
		// child id below; a missing id gives null, and the first call on it throws.
		View v = ctx.findViewById(R.id.some_id_if_needed); // Find the root view element of the header layout
		quickMenuLayout = (RelativeLayout) v.findViewById(R.id.quickMenuA06);
		quickMenuButton = (Button) v.findViewById(R.id.quickMenuA07);
		helpButton = (ImageButton) v.findViewById(R.id.quickMenuHelp);
		headerIcon = (ImageView) v.findViewById(R.id.ivHeaderZemi);
		headerText = (TextView) v.findViewById(R.id.tvHeader);
		zemiSwitch = (ImageButton) v.findViewById(R.id.switchMiddleZemi);
		moshiSwitch = (ImageButton) v.findViewById(R.id.switchMiddleMoshi);
		
		// The order of the branches matters: the activity class is tested before applicationCd, so
		// on A01 or A06 the code is ignored. For example, A06 with "2" gets the Kozemi colour and
		// hidden icons, not the Shozemi look.
		if (this.ctx.getClass() == A01LoginActivity.class) {
			v.setBackgroundResource(R.color.headerBar);
			quickMenuButton.setVisibility(View.INVISIBLE);
			helpButton.setVisibility(View.INVISIBLE);
	
		} else if (this.ctx.getClass() == A06UserScreenActivity.class) {
			v.setBackgroundResource(R.color.headerBarKozemi);
			hideHeaderIcons();
			
		} else if (applicationCd == null) {
			v.setBackgroundResource(R.color.headerBarKozemi);
			
		} else if ("2".equals(applicationCd)) {
			v.setBackgroundResource(R.color.headerBarShozemi);
			headerIcon.setBackgroundResource(R.drawable.iv_header_shozemi);
			headerIcon.setVisibility(View.VISIBLE);
			headerText.setBackgroundResource(R.color.headerBarTxtBackShozemi);
			
		} else if ("0".equals(applicationCd)) {
			v.setBackgroundResource(R.color.headerBarChuzemi);
			headerIcon.setBackgroundResource(R.drawable.iv_header_chuzemi);
			headerIcon.setVisibility(View.VISIBLE);
			headerText.setBackgroundResource(R.color.headerBarTxtBackChuzemi);
			// The switch is shown only on the screens isCameraScreen accepts.
			if (isCameraScreen(ctx)) {
				zemiSwitch.setVisibility(View.VISIBLE);
			}
			
		} else if ("3".equals(applicationCd)) {
			v.setBackgroundResource(R.color.headerBarChumoshi);
			headerIcon.setBackgroundResource(R.drawable.iv_header_chuzemi);
			headerIcon.setVisibility(View.VISIBLE);
			headerText.setBackgroundResource(R.color.headerBarTxtBackChumoshi);
			if (isCameraScreen(ctx)) {
				moshiSwitch.setVisibility(View.VISIBLE);
			}	
			
		} else if ("4".equals(applicationCd)){
			v.setBackgroundResource(R.color.headerBarFourSkills);
			hideHeaderIcons();
			quickMenuLayout.setVisibility(View.INVISIBLE);
			quickMenuButton.setVisibility(View.INVISIBLE);
			
		} else {
			v.setBackgroundResource(R.color.headerBarKozemi);
			headerIcon.setBackgroundResource(R.drawable.iv_header_kozemi);
			headerIcon.setVisibility(View.VISIBLE);
			headerText.setBackgroundResource(R.color.headerBarTxtBackKozemi);
		}
		
		// Listeners are set on views even when they are hidden; while a view is invisible, taps
		// are not delivered to it.
		quickMenuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// ユーザー一覧画面へ
				ctx.startActivity(new Intent(ctx, A06UserScreenActivity.class));
			}
		});
		
		quickMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// エラー一覧（お知らせ）画面へ
				ctx.startActivity(new Intent(ctx, A07ErrorNoticeActivity.class));
			}
		});
		
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Q&A画面へ
				ctx.startActivity(new Intent(ctx, A99QAActivity.class));
			}
		});
		
		zemiSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 講座・模試の選択画面へ
				ctx.startActivity(new Intent(ctx, A09ModeSelectActivity.class));
			}
		});
		
		moshiSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 講座・模試の選択画面へ
				ctx.startActivity(new Intent(ctx, A09ModeSelectActivity.class));
			}
		});
		
		finishButton = (ImageButton) v.findViewById(R.id.finishApp);

		// Without Google Play, the finish button keeps its layout visibility and gets no listener.
		if(AppEnumUtils.isGooglePlayAvailable()){
			finishButton.setVisibility(View.VISIBLE);

			finishButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					try {

						// The database query runs on the main thread when the button is clicked.
						final boolean dataExisted = hasUserRecords();


						if(dataExisted) {

							//동화면내에서의 환경보존
							final String oldApplicationCd_ = applicationCd;

							// The right button has an empty handler, so it only closes the dialog.
							// The left button runs the reset with the applicationCd read when the
							// finish button was clicked.
							DialogUtil.showAlertWithNegative(ctx, null, ctx.getString(R.string.dialog_question_message),
									ctx.getString(R.string.dialog_question_right_button), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}
									, ctx.getString(R.string.dialog_question_left_button), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											resetAndOpenTutorial(ctx, oldApplicationCd_, dataExisted);
										}
									});
						}else{
							// With no rows there is nothing to confirm, so the reset goes straight
							// to the user update and the tutorial.
							resetAndOpenTutorial(ctx, applicationCd, dataExisted);
						}

					} catch (Exception e){

					}
				}
			});
		}
	}

	//해당 user.id에 채점 자료가 존재하는가 점검해 boolean변환.
	public final boolean hasUserRecords() {

		// Any exception leaves the result false, and the helper is closed whether or not the query
		// succeeded.
		boolean dataExisted = false;

		try {

			dbHelper = new ExamDao(ctx);
			dbHelper.open();

			long currentAppUserId = AppDataHelper.getUserLong("user_Id");
			records = dbHelper.findByUser(currentAppUserId);

			// For example, 3 rows for the user give true and 0 rows give false.
			int num_of_completed_records = records.size();

			if (num_of_completed_records > 0)
				dataExisted = true;

		} catch (Exception e) {
			e.printStackTrace();
			dataExisted = false;
		} finally {
			dbHelper.helper.close();
		}

		return dataExisted;
	}

	/**
	 * Works in a fixed order: delete the exam rows, then the speaking data, then store
	 * applicationCd_ on the user row, then start A012. Exceptions in each database step are
	 * caught, so the tutorial opens even if a step fails.
	 */
	public final void resetAndOpenTutorial(final Context ctx_, final String applicationCd_, final boolean dataExisted_){


	if (dataExisted_) {
		//reset되야할 기록들이 ExamDB내에 존재하면 이들을 전부 지운다.
		//clear old db records
		try {
			dbHelper = new ExamDao(ctx_);
			dbHelper.open();

			long currentAppUserId = AppDataHelper.getUserLong("user_Id");
			// The rows are read again here instead of reusing records, so the list matches the
			// database at the time of the reset.
			records = dbHelper.findByUser(currentAppUserId);

			//내부DB내의 채점완료된 레코드들 지우기

			for (ExamEntry record : records) {

				// Rows are removed one at a time through deleteExam.
				dbHelper.deleteExam(record);
			}
		} catch (Exception e) {
		} finally {
			dbHelper.helper.close();
		}

		//clear old wav records
		if("1".equals(AppDataHelper.getUserString("speaking_flg"))) {//채점요청한 speaking이 있을때
			// The speaking cleanup sits inside the dataExisted_ branch, so it runs only when exam
			// rows existed and speaking_flg is "1".
			speakingInfoDao = new SpeakingInfoDao(ctx_);
			try {
				speakingInfoDao.open();
				speakingInfoDao.deleteAll();
			} catch (Exception e) {

			} finally {
				if (speakingInfoDao != null) {
					speakingInfoDao.helper.close();
				}
			}
			// The recordings folder under the external directory is deleted recursively, and
			// audio_max is cleared by saving null.
			FileUtil.deleteRecursive(new File(FileUtil.getExternalDir(ctx_), "AudioResult"));//녹음파일들이 놓인 폴더도 지운다.
			AppDataHelper.saveUserString("audio_max", null);//audio_max 속성도 지운다.
		}
	}


		//사용자 정보를 갱신한 뒤 tutorial화면을 연다.
		UserDao userDao = new UserDao(ctx_);
		try {
			userDao.open();
			long currentAppUserId = AppDataHelper.getUserLong("user_Id");
			// The user row is looked up with the same stored user_Id used for the exam rows.
			UserRecord userRecord = userDao.findUserById(currentAppUserId);

			// refresh the local cache object
			AppDataHelper.saveUserInfo(userDao.updateNickAndAppCd(userRecord.id, userRecord.nickName, applicationCd_), ctx_);

		} catch (Exception e) {

		} finally {
			userDao.dbHelper.close();
		}

		// Started only after all database work is done; the header's own activity is finished
		// next.
		ctx_.startActivity(new Intent(ctx_, A012TutorialActivity.class));

		ctx.finish();

	}

	/**
	 * Applies the normal (state 1) theme for the applicationCd given to the constructor.
	 */
	public void setUp() {
		// State 1 is the normal state; any value other than 2 behaves the same way in
		// setHeaderTheme.
		setHeaderTheme(1, applicationCd);
	}

	/**
	 * Disables every header control, including finish and both switches, and dims the text;
	 * enableControls undoes each step with the normal colour.
	 */
	public void disableControls() {
		//set button state
		quickMenuLayout.setEnabled(false);
    	headerIcon.setEnabled(false);
	      
    	int colorLight = ctx.getResources().getColor(R.color.txtLightEnabledColor);
	    headerText.setTextColor(colorLight);
	    
    	headerText.setEnabled(false);
    	quickMenuButton.setEnabled(false);
    	helpButton.setEnabled(false);
		finishButton.setEnabled(false);
    	zemiSwitch.setEnabled(false);
    	moshiSwitch.setEnabled(false);
    	//END
	}

	public void enableControls() {
		//set button state
		quickMenuLayout.setEnabled(true);
    	headerIcon.setEnabled(true);
	      
    	int colorLight = ctx.getResources().getColor(R.color.txtLightColor);
	    headerText.setTextColor(colorLight);
	    
    	headerText.setEnabled(true);
    	quickMenuButton.setEnabled(true);
    	helpButton.setEnabled(true);
		finishButton.setEnabled(true);
    	zemiSwitch.setEnabled(true);
    	moshiSwitch.setEnabled(true);
    	//END
	}
	
	/**
	 * Uses instanceof, so subclasses of A02, A012 and A022 also count as camera screens.
	 */
	public final boolean isCameraScreen(Activity ctx) {
		
		if (ctx instanceof A02CameraActivity ||
			ctx instanceof A012TutorialActivity ||
			ctx instanceof A022ExternalCameraActivity) {
			
			return true;
			
		} else {
		
			return false;
		}	
	}

	/**
	 * Like disableControls, but help and finish stay enabled and the switches are left as they
	 * are.
	 */
	public void disableHeaderButtons() {
		quickMenuLayout.setEnabled(false);
		headerIcon.setEnabled(false);

		int colorLight = ctx.getResources().getColor(R.color.txtLightEnabledColor);
		headerText.setTextColor(colorLight);

		headerText.setEnabled(false);
		quickMenuButton.setEnabled(false);
		helpButton.setEnabled(true);
		finishButton.setEnabled(true);
	}
	
	/**
	 * The quick menu layout is hidden only with Google Play; otherwise it is just disabled. The
	 * text keeps its normal colour, and only finish stays enabled.
	 */
	public void setRestrictedState() {

		if(AppEnumUtils.isGooglePlayAvailable()){
			quickMenuLayout.setVisibility(View.INVISIBLE);
		}

    	quickMenuLayout.setEnabled(false);
    	headerIcon.setEnabled(false);
      
    	int colorLight = ctx.getResources().getColor(R.color.txtLightColor);
	    headerText.setTextColor(colorLight);
	    
    	headerText.setEnabled(false);
    	quickMenuButton.setEnabled(false);
    	helpButton.setEnabled(false);
		finishButton.setEnabled(true);
	}
	
	/**
	 * Only state 2 selects the "_enable" icons, the dimmed text and the disabled finish image. "0"
	 * and "3" share the Chuzemi icon, and null or any other code falls back to Kozemi. Only images
	 * and colours change; enabled flags are left untouched.
	 */
	public void setHeaderTheme(int switchButtonState, String applicationCd) {
		
		//set icon I
		if (switchButtonState == 2) {
			
			if ("2".equals(applicationCd)) {
				headerIcon.setBackgroundResource(R.drawable.header_shozemi_enable);
				
			} else if ("0".equals(applicationCd) || "3".equals(applicationCd)) {
				headerIcon.setBackgroundResource(R.drawable.header_chuzemi_enable);
				
			} else {
				headerIcon.setBackgroundResource(R.drawable.header_kozemi_enable);
			}
			
		} else {
			
			if ("2".equals(applicationCd)) {
				headerIcon.setBackgroundResource(R.drawable.header_shozemi);
				
			} else if ("0".equals(applicationCd) || "3".equals(applicationCd)) {
				headerIcon.setBackgroundResource(R.drawable.header_chuzemi);
				
			} else {
				headerIcon.setBackgroundResource(R.drawable.header_kozemi);
			}
		}
		//END
				
		//set text color
		if (switchButtonState == 2) {
			
			int colorLight = ctx.getResources().getColor(R.color.txtLightEnabledColor);
		    headerText.setTextColor(colorLight);
			
		} else {
			
			int colorLight = ctx.getResources().getColor(R.color.txtLightColor);
		    headerText.setTextColor(colorLight);
		}
		//END
		
		//set btn state
		if (switchButtonState == 2) {
			
			helpButton.setBackgroundResource(R.drawable.qabutton_enable);
			quickMenuButton.setBackgroundResource(R.drawable.errorlistbutton_enable);
			finishButton.setBackgroundResource(R.drawable.header_finish_app_disable);

		} else {
			
			helpButton.setBackgroundResource(R.drawable.qabutton);
			quickMenuButton.setBackgroundResource(R.drawable.errorlistbutton);
			finishButton.setBackgroundResource(R.drawable.header_finish_app_enable);
		}
	}

	/**
	 * Applies the same state rule as setHeaderTheme, limited to the help and finish backgrounds.
	 */
	public void setFinishButtonTheme(int switchButtonState){

		if(switchButtonState == 2){
			helpButton.setBackgroundResource(R.drawable.qabutton_enable);
			finishButton.setBackgroundResource(R.drawable.header_finish_app_disable);
		}else{
			helpButton.setBackgroundResource(R.drawable.qabutton);
			finishButton.setBackgroundResource(R.drawable.header_finish_app_enable);
		}
	}
	
	/**
	 * INVISIBLE keeps each view's space, so the rest of the header does not shift.
	 */
	public void hideHeaderIcons() {
		headerIcon.setVisibility(View.INVISIBLE);
		headerText.setVisibility(View.INVISIBLE);
		moshiSwitch.setVisibility(View.INVISIBLE);
		zemiSwitch.setVisibility(View.INVISIBLE);
	}
}
