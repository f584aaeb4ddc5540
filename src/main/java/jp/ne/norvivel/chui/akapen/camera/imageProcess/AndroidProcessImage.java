/*
 * Runs a camera preview view that draws an overlay on each preview frame, decides when to shoot,
 * and hands each saved photo to a background task that reads the sheet's codes and checks them
 * against a local database. Each preview frame goes through decodeFrame. That method picks one
 * CameraFinder call from the capturing, autoFocusing and CameraFinder.enabled flags, and once ten
 * frames have reported 111 it starts a capture through startAutoFocus or takePicture. showMessage
 * receives the saved photo path and starts a ProcessTask. The task's onPreExecute locks the UI and
 * configures CameraFinder, runProcessing fills the code and result fields, and onPostExecute
 * validates them and either shows an error screen or opens A03PreviewScreenActivity. Slot 0 of
 * CameraFinder.numberCodeFileNames holds the current photo path for all of these steps. Most
 * methods dereference activity, which setMainActivity assigns.
 */
package jp.ne.norvivel.chui.akapen.camera.imageProcess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import app.rate.AppEnumUtils;
import app.rate.AppRate;

import app.util.AppUtil;

import app.camera.preview.CameraPreview;

import app.camera.dialog.ErrorNotifier;
import app.camera.dialog.LogUploadDialog;

import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.exam.model.UserRecord;

import app.storage.KadaiDatabase;
import app.storage.SettingsPreferences;

import app.error.AppException;
import app.error.ErrorHandler;

import app.camera.callback.CameraEventListener;
import app.camera.callback.DelayedRunnable;
import app.camera.callback.DismissListener;
import app.camera.callback.LegacyRetryListener;
import app.camera.callback.PhotoSaver;
import app.camera.callback.PreviewRunnable;

import app.errorlog.ErrorLogger;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DateUtils;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.ImageUtil;
import app.kadai.scan.ScanStateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/**
 * Fields are public and are read and written directly by the inner FocusCallback and ProcessTask,
 * so changing one field's meaning affects both the preview loop and the processing task.
 */
public class AndroidProcessImage extends CameraPreview implements CameraEventListener {
	public static final int zeroIndex = 0;
	/**
	 * Timestamp name of the last photo written by savePhoto; the file is ImageResultGJO/<name>.png
	 * under the app's file path.
	 */
	public String imageFileName;
	/**
	 * Outcome label written by runProcessing and routed on in onPostExecute: "OK", "NG", "NC",
	 * "jpeg_save_failed", "tiff_header_invalid", "bad_alloc" or "start_coordinate_is_not_gray".
	 */
	public String processResult;
	/**
	 * Database check result written by runProcessing: "OK", "NG" or "NFDB"; onPostExecute opens
	 * the preview screen only when it is "OK".
	 */
	public String checkResult;
	public SQLiteDatabase database;
	/**
	 * Name looked up for candidateNumber; a null or empty value makes checkResult "NG".
	 */
	public String tangenName;

	/**
	 * Cleared in onPostExecute just before the preview screen is opened for a passing scan.
	 */
	public boolean previewPending = true;

	/**
	 * Used by showSendErrorDialog to raise "ERR0002"; its errorCode is then handed to an
	 * ErrorNotifier.
	 */
	public ErrorHandler dialogHelper = new ErrorHandler();
	/**
	 * Output array of CameraFinder.imageProcessing; runProcessing reads slot 17 into
	 * AppConstants.scaleFactor.
	 */
	public double[] measurements = new double[30];
	/**
	 * Shared with the native preview calls on every frame: decodeFrame fills slots 0 to 3 before
	 * the call, and writeCaptureLog later prints slots 0 and 3 to 7.
	 */
	public double[] statistics = new double[30];
	/**
	 * True from the moment startAutoFocus issues a request until FocusCallback runs; while it is
	 * true decodeFrame only calls autoFocusRunShowing and cannot trigger a capture.
	 */
	public boolean autoFocusing = false;
	/**
	 * Set by a touch-started focus and cleared in FocusCallback, so further touches are ignored
	 * until the running focus completes.
	 */
	public boolean focusLocked = false;
	/**
	 * Set when the tenth 111 frame triggers a capture; while it is true decodeFrame takes the
	 * videoShowing branch, which yields result 0, so no second capture can be triggered.
	 */
	public boolean capturing = false;
	/**
	 * Cleared by takePicture and showMessage and set again in onPostExecute; FocusCallback and
	 * decodeFrame only start a shot while it is true.
	 */
	public boolean readyForCapture = true;
	/**
	 * Marks a focus started by a touch, so FocusCallback takes no picture for it and resets the
	 * flag instead.
	 */
	public boolean focusFromTouch = false;

	/**
	 * Duration of the last processing run, persisted as "UsedTime" in the "user_infor"
	 * preferences; onPreExecute loads it and onPostExecute stores the new value measured from
	 * startTimeMillis.
	 */
	public long usedTimeMillis = 0;
	public long startTimeMillis = 0;

	/**
	 * Codes read from the sheet by runProcessing; each is reset to a placeholder at the start of a
	 * run and validated in onPostExecute.
	 */
	public String candidateNumber = "";
	public String sheetIdCode = "";
	public String pageNumberCode = "";
	/**
	 * Flag fetched from the database for the candidate; it is passed to the ScanStateUtil checks
	 * and saved as "speaking_flg" on success.
	 */
	public String speakingFlag = "";
	/**
	 * Unsplit string read for app codes 2 and 3, which runProcessing slices into the candidate,
	 * page and sheet codes.
	 */
	public String rawCode = "";

	/**
	 * True from onPreExecute until onPostExecute; the touch listener starts no focus while it is
	 * set.
	 */
	public Boolean isProcessing = Boolean.FALSE;
	public int screenMode = 1;
	/**
	 * Counts frames for which videoProcessing returned 111. Other results do not clear it, so the
	 * tenth such frame, consecutive or not, triggers a capture and the count restarts at zero.
	 */
	public int frameCount = 0;
	/**
	 * 1 when CameraFinder.appName is "Akapen" at construction, else 0; it is passed to the native
	 * preview calls and is not updated when runProcessing later changes appName.
	 */
	public int akapenMode = 1;
	/**
	 * Parsed from the stored "app_Cd" string at construction and parsed again from the user record
	 * in onPreExecute and runProcessing.
	 */
	public int appCode = 0;
	/**
	 * Picture callback handed to camera.takePicture; the constructor binds it to this view through
	 * PhotoSaver.
	 */
	public Camera.PictureCallback imageSaver = null;
	/**
	 * Total page count looked up for the candidate; it is compared with the second character of
	 * pageNumberCode.
	 */
	public String totalPage = null;
	/**
	 * False while startAutoFocus issues its request and true afterwards, including when the
	 * request threw.
	 */
	public Boolean focusDone = Boolean.FALSE;
	/**
	 * When set, it is notified on the main looper after every decoded frame.
	 */
	public CameraEventListener.CameraActivatedListener activation = null;

	/**
	 * Passed to camera.takePicture as the shutter callback.
	 */
	public Camera.ShutterCallback shutterReceiver = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {

		}
	};

	public Context hostContext;
	public SettingsPreferences settings;

	public AndroidProcessImage(Context context, AttributeSet attrs) {
		super(context, attrs);

		hostContext = context;
		settings = new SettingsPreferences(context);
		// Integer.parseInt throws if "app_Cd" is missing or not numeric, and this line runs before
		// the try and the isInEditMode check.
		appCode = Integer.parseInt(AppDataHelper.getUserString("app_Cd"));
		imageSaver = new PhotoSaver(this);

		if ((settings.getTypeFile() != 1) && (settings.getTypeFile() != 2)) {
			settings.getTypeFile();
		}

		try {
			// In the layout editor construction stops here, before the touch listener is installed
			// and akapenMode is read.
			if(isInEditMode()) return;

			// Only ACTION_DOWN counts, and only while autofocus is enabled, no touch focus is
			// running and no processing task is active; returning false lets other handlers see
			// the event too.
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (autoFocus && !focusLocked && !isProcessing) {

							focusFromTouch = true;


							// Locked before startAutoFocus, so taps during focusing are ignored
							// until FocusCallback clears the lock.
							focusLocked = true;

							activity.noticeHelper.dismiss();

							startAutoFocus();
						}
					}
					return false;
				}
			});

			String appName = CameraFinder.appName;

			// akapenMode is fixed here; a later change of CameraFinder.appName in runProcessing
			// does not reach this field.
			if (appName != null && appName.equals("Akapen")) akapenMode = 1;
			else akapenMode = 0;

			settings.isTiffDenoise();
			settings.getSizeOfNoise();
			settings.getWidthExportPhoto();
			settings.getHeightExportPhoto();
		}
		catch( Exception ex )
		{
			ex.toString();
		}
	}

	/**
	 * Every branch shows the error screen with callback 1 and errorType 2, so showErrorScreen uses
	 * screen modes 2 and 5. A code containing '?' gives the ERR0007 message and log code 1, and
	 * any other code gives ERR0008 and log code 2. The _FOUR_SKILLS variants are used when
	 * "app_Cd" is "4". Example: page code "1?" on app 4 shows ERR0007_FOUR_SKILLS and logs A0234A.
	 */
	public static void showErrorCode(AndroidProcessImage image, String code) {
		String msg;
		int errResultCode;
		boolean isFourSkillsApp = "4".equals(AppDataHelper.getUserString("app_Cd"));

		// Without '?' the code was not recognized, with '?' the paper was read badly
		int haveQuestionMark = code.indexOf("?");

		if (isFourSkillsApp) {
			if (haveQuestionMark == -1) {
				msg = ErrorHandler.getErrorMessage("ERR0008_FOUR_SKILLS");
				errResultCode = 2;
				image.showErrorScreen(msg, image.activity.getString(R.string.ok), 1, 2, errResultCode);
			} else {
				msg = ErrorHandler.getErrorMessage("ERR0007_FOUR_SKILLS");
				errResultCode = 1;
				image.showErrorScreen(msg, image.activity.getString(R.string.ok), 1, 2, errResultCode);
			}
		} else {
			if (haveQuestionMark == -1) {
				msg = ErrorHandler.getErrorMessage("ERR0008");
				errResultCode = 2;
				image.showErrorScreen(msg, image.activity.getString(R.string.ok), 1, 2, errResultCode);
			} else {
				msg = ErrorHandler.getErrorMessage("ERR0007");
				errResultCode = 1;
				image.showErrorScreen(msg, image.activity.getString(R.string.ok), 1, 2, errResultCode);
			}
		}
	}

	/**
	 * Writes the raw picture bytes under a new timestamp name in ImageResultGJO and makes that
	 * path slot 0 of CameraFinder.numberCodeFileNames. Returns false on any exception, and slot 0
	 * is then left unchanged if the write itself failed.
	 */
	public static boolean savePhoto(AndroidProcessImage image, byte[] data) {
		try {
			image.imageFileName = AppDataHelper.getTimestamp();
			FileUtil.makeDirs(FileUtil.getFilePath(image.hostContext, "ImageResultGJO"));
			String filePath = FileUtil.getFilePath(image.hostContext, "ImageResultGJO/" + image.imageFileName + ".png");
			FileOutputStream stream = new FileOutputStream(filePath);
			// The finally closes the stream even when write throws, and the exception still
			// reaches the outer catch.
			try {
				stream.write(data);
			} finally {
				stream.close();
			}


			// Later readers all use get(0), so replacing slot 0 makes every later step work on
			// this photo.
			if(CameraFinder.numberCodeFileNames.size() <= 0) CameraFinder.numberCodeFileNames.add(filePath);
			else CameraFinder.numberCodeFileNames.set(0, filePath);
		} catch (Exception e) {
			e.toString();
			return false;
		}
		return true;
	}

	/**
	 * Runs once per preview frame. It sizes the overlay, hands the frame to exactly one
	 * CameraFinder call, posts a PreviewRunnable and counts capture-ready frames. Any exception is
	 * caught, the activation listener is still notified afterwards, and the method returns null in
	 * every case.
	 */
	@Override
	public Bitmap decodeFrame(byte[] data)
	{
		try
		{
			// Starts the capture timer on the first frame after a reset; writeCaptureLog turns it
			// into elapsed seconds and sets it back to 0.
			if( activity.lastTimestamp == 0 ) activity.lastTimestamp = System.currentTimeMillis();

			// The preview size goes to fitSize as (height, width), while the CameraFinder calls
			// below take (width, height).
			Size inputSize = new Size(getPreviewSizeHeight(), getPreviewSizeWidth());
	    	Size outputSize = new Size( getWidth(), getHeight() );
			Size fittedSize = ImageUtil.fitSize(String.valueOf(appCode), inputSize, outputSize);

			// Slots 0 to 3 pass to the native side the width ratio, the fitted overlay size, and 1
			// when "bShowCS" is true or missing, otherwise -1.
			statistics[0] = AppConstants.widthRatio;
			statistics[1] = fittedSize.getWidth();
			statistics[2] = fittedSize.getHeight();
			statistics[3] = (prefs.getBoolean("bShowCS", true) ? 1.0 : -1.0);



			int length = data.length;

			int result;

			// The branch order sets priority: a capture in progress comes first, then a running
			// autofocus, then full processing in video mode. Only the full-processing branch can
			// return a nonzero result.
			if (capturing) {
				// Capturing state: only compute blur and preview
				CameraFinder.videoShowing(getHolder().getSurface(), getPreviewSizeWidth(), getPreviewSizeHeight(), data, statistics, appCode);
				result = 0;
			} else if(autoFocusing){
				//autofocus cycle
				CameraFinder.autoFocusRunShowing(getHolder().getSurface(), getPreviewSizeWidth(), getPreviewSizeHeight(), data, statistics, akapenMode, appCode);
				result = 0;
			} else if (CameraFinder.enabled) {

				// Full processing

     			result = CameraFinder.videoProcessing(getHolder().getSurface(),
						getPreviewSizeWidth(), getPreviewSizeHeight(), data,
						statistics, akapenMode, appCode,
						settings.getBlurThresholdForAutoFocus(),
						settings.getBlurThresholdForTakePicture(),
						settings.getDetectionLoop());

			} else {
				// Not processing states: Just compute blur and preview
				CameraFinder.imageModeShowing(getHolder().getSurface(), getPreviewSizeWidth(), getPreviewSizeHeight(), data,
						statistics, akapenMode, appCode);
				result = 0;
			}

			activity.uiHandler.post(new PreviewRunnable(this));

			boolean enabled = CameraFinder.enabled;

			if (result == 0) {
				if(enabled) {
					activity.uiHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}


			// Camera controller
			if (result == 111) {
				// Example: results 111, 0, 111 advance the count only on the two 111 frames. On
				// the tenth 111 frame capturing is set, so later frames take the first branch.
				frameCount++;

				if (frameCount == 10) {

					// Device classes 2 and 3 shoot at once. Other devices first switch to a
					// close-focus mode; with autofocus on and a capture allowed they focus and
					// leave the shot to FocusCallback, and with autofocus off they shoot directly.
					capturing = true;

					// For Image mode
					if (AppDataHelper.getDeviceClass() == 2 || AppDataHelper.getDeviceClass() == 3) {
                        takePicture();
					} else {
						//Video mode
						setFocusMode(true);

						if (autoFocus) {

							if (readyForCapture) {
								startAutoFocus();
							}
						} else {
							takePicture();
						}
					}

	                frameCount = 0;
	            }
			}
		}
		catch( Exception ex )
		{
			ex.toString();
		}

	    if( (activation != null) )
	    {
	        // This runs after the try even when the try failed. The listener is read again on the
	        // main thread, so one cleared in between is skipped, and the cast requires it to be an
	        // A02CameraActivity.CameraActivatedHandler.
	        Handler backgroundHandler = new Handler(Looper.getMainLooper());
	        backgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					CameraEventListener.CameraActivatedListener listener = activation;

					if (listener != null) {
						((A02CameraActivity.CameraActivatedHandler) listener).onCameraActivated();
					}
				}
			});
	    }

		return null;
	}

	/**
	 * errorType 2 sets local screenMode 2 and activity screenMode 5, and posts A0230A. Any other
	 * value sets 1 and 4 and posts A0221. logCode 1 or 2 also copies the read codes into
	 * AppConstants before posting A0234A or A0235A.
	 */
	public void showErrorScreen(String msg, String uItem, int callback, int errorType, int logCode) {

		if (errorType == 2) {
			activity.screenMode = 5;
			screenMode = 2;

			ErrorLogger.postEvent(hostContext, ErrorLogger.EventCode.A0230A.ordinal(), 0, 0);

		} else {

			screenMode = 1;
			activity.screenMode = 4;

			ErrorLogger.postEvent(hostContext, ErrorLogger.EventCode.A0221.ordinal(), 0, 0);
		}

		if(logCode == 1){

			AppConstants.userId = candidateNumber;
			AppConstants.sheetId = sheetIdCode;
			AppConstants.pageCode = pageNumberCode;

			ErrorLogger.postEvent(hostContext, ErrorLogger.EventCode.A0234A.ordinal(), 0, 0);

		} else if(logCode == 2){

			AppConstants.userId = candidateNumber;
			AppConstants.sheetId = sheetIdCode;
			AppConstants.pageCode = pageNumberCode;

			ErrorLogger.postEvent(hostContext, ErrorLogger.EventCode.A0235A.ordinal(), 0, 0);
		}


		// With Google Play available, the message, button label and errorType go to
		// A03PreviewScreenActivity as extras and this activity finishes. Otherwise an alert is
		// shown whose LegacyRetryListener receives callback and errorType.
		if (AppEnumUtils.isGooglePlayAvailable()) {
            Intent intent = new Intent(getContext(), A03PreviewScreenActivity.class);
            intent.putExtra("chu_device_preview_error_code", msg);
            intent.putExtra("chu_device_preview_error_dialog_button_label", uItem);
			intent.putExtra("chu_device_preview_error_dialog_type", errorType);
            getContext().startActivity(intent);
            activity.finish();
        } else {
            DialogUtil.showAlert(activity, null, msg, uItem, new LegacyRetryListener(this, callback, errorType));
        }

	}

	/**
	 * Completes a focus started by startAutoFocus. autoFocusing and focusLocked are cleared first
	 * so new focus requests can start. On success, with autofocus on and a capture allowed, it
	 * shoots only for a focus not started by a touch, with the notice hidden and shotLocked false.
	 * On failure it leaves close-focus mode if a capture was under way and, in image mode,
	 * releases the shutter. capturing is cleared on every path that does not throw.
	 */
	public class FocusCallback implements Camera.AutoFocusCallback {

		@Override
		public void onAutoFocus(boolean focused, Camera cameraDev)
		{
			// A null camera returns before any flag is touched.
			if (cameraDev == null) return;

			try
			{
				autoFocusing = false;

				focusLocked = false;

				if (focused) {

					if(autoFocus){

						Handler autoFocusHandler = new Handler();

						if(readyForCapture){
							// A touch-started focus ends here with the flag reset and no picture,
							// so a tap only refocuses.
							if(!focusFromTouch && !activity.noticeHelper.isShowing()){

								if(activity.shotLocked){

									focusFromTouch = false;


								} else {


									takePicture();
								}
							} else {

								focusFromTouch = false;

							}
						}

					}

				}
				else
				{
					if( capturing)
					{
						setFocusMode(false);
					}

					// Runs on the UI thread and releases the shutter only in image mode, when
					// CameraFinder.enabled is false.
					activity.uiHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							if( !CameraFinder.enabled)
							{
								activity.releaseShutter();
							}

						}
					});
				}

				// Cleared after takePicture has been issued as well, so decodeFrame returns to its
				// normal branches while the picture is saved.
				capturing = false;
			}
			catch( Exception ex )
			{
				ex.toString();
			}
		}
	}


	/**
	 * Issues one autofocus request only when the camera is open and lists FOCUS_MODE_AUTO. If the
	 * mode is absent, no request is made and no FocusCallback will follow.
	 */
	public void startAutoFocus()
	{
		focusDone = false;

		activity.uiHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
			}
		});

		try
		{
			if(camera != null)
			{
			    FocusCallback autoFocusReceiver = new FocusCallback();

			    Camera.Parameters parameters = camera.getParameters();


			    List<String> availableModes = parameters.getSupportedFocusModes();

			    // autoFocusing is set before the request, so the next frames switch to
			    // autoFocusRunShowing until the callback clears it.
			    if (availableModes != null && availableModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				    autoFocusing = true;
				    camera.autoFocus(autoFocusReceiver);
			    }
			}

		}
		catch(Exception ex)
		{

			ex.toString();

		}
		finally
		{
			focusDone = true;
		}
	}

	@Override
	public void onPreviewSizeChanged(int width, int height) {

		try
		{
			Date t1 = new Date();

		}
		catch( Exception ex )
		{
			ex.toString();
		}
	}

	/**
	 * Background job for one captured photo. onPreExecute runs on the UI thread to lock the
	 * controls and configure CameraFinder, doInBackground reads and checks the codes through
	 * runProcessing, and onPostExecute runs on the UI thread to restore the camera and controls
	 * and route on processResult. The parameters, dbHelper, ansList and ansInfo fields carry state
	 * between these phases.
	 */
	public class ProcessTask extends AsyncTask<String, Integer, String>
	{

		public final Context taskContext;

		/** The view that runs this task. */
		public final AndroidProcessImage outer = AndroidProcessImage.this;

	    public ProcessTask(Context context) {
	    	taskContext = context;
	    }

	    /**
	     * values[0] is the percentage given to publishProgress; runProcessing sends 20, 40 and 60,
	     * sends 80 only on result 3, and always ends with 100.
	     */
	    @Override
	    public void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);

			activity.progressBar.setProgress(values[0]);
			activity.percentText.setText(values[0] + "%");
		}

	    @Override
	    public String doInBackground(String... params) {

	       return runProcessing();

		}

	    @Override
		public void onPreExecute() {

	    	// Held true for the whole run and set back to false at the start of onPostExecute.
	    	AppConstants.premiumFlag = Boolean.TRUE;

	    	String appCd = AppDataHelper.getUserString("app_Cd");

	    	// App codes 2 and 3 share one JPEG setting and code 4 has its own; other codes leave
	    	// CameraFinder's setting unchanged.
	    	if ("2".equals(appCd) || "3".equals(appCd)) {

				CameraFinder.setJpegStatus(200, 1);

			} else if("4".equals(appCd)) {

				CameraFinder.setJpegStatus(180, 2);
			}

			// Opened for the current app code; runProcessing uses it for the name, page and flag
			// lookups, and onPostExecute passes it to ScanStateUtil.
			dbHelper = AppUtil.openDatabase(taskContext, appCd);

			activity.transparentCover.setBackgroundResource(R.color.A02CameraWhite);
			activity.transparentCover.setVisibility(View.VISIBLE);

			// Screen mode 3 and event A0211 mark the start of processing; showErrorScreen later
			// replaces the mode on failure.
			activity.screenMode = 3;

			ErrorLogger.postEvent(taskContext, ErrorLogger.EventCode.A0211.ordinal(), 0, 0);

	    	// Together with activity.isLocked this blocks touch focus and shooting until
	    	// onPostExecute clears both.
	    	isProcessing = true;

	    	activity.isLocked = true;

	    	activity.processView.setVisibility(View.VISIBLE);

			if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {

				activity.enpitsukunImage.setVisibility(View.VISIBLE);

				AnimationDrawable animation = (AnimationDrawable) activity.enpitsukunImage.getBackground();
				animation.start();
			}

			activity.circleProgress.setVisibility(View.VISIBLE);

			activity.progressBar.setProgress(0);

			activity.progressBar.setVisibility(View.VISIBLE);

			activity.percentText.setText("0%");

			activity.percentText.setVisibility(View.VISIBLE);

			activity.paperListButton.setEnabled(false);

			activity.updateShutterAlpha(2);

            activity.shutterButton.setEnabled(false);

            activity.switchCameraButton.setEnabled(false);

			activity.headerView.disableControls();
			activity.resetShutter();

			// The torch is switched off during processing; onPostExecute turns it back on when
			// "bFlash" allows.
			if (torchOn) turnOffFlash(parameters);

			resultCode = 0;

	    	SharedPreferences prefs = taskContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE);
	    	//read processing time
	    	usedTimeMillis = prefs.getLong("UsedTime", System.currentTimeMillis() + 20000);

	    	// A missing "UsedTime" reads as now plus 20000, any stored value below 16000 is raised
	    	// to 16000, and the very first run uses 16000. Example: a stored 9000 becomes 16000,
	    	// and a stored 25000 is kept.
	    	if(usedTimeMillis < 16000) {
				usedTimeMillis = 16000;
			}

			if(activity.firstTakePrefs.getBoolean("firstrun", true)){
				activity.firstTakePrefs.edit().putBoolean("firstrun", false).commit();
				usedTimeMillis = 16000;
			}

			startTimeMillis = System.currentTimeMillis();

			UserDao userDb = new UserDao(taskContext);
			userDb.open();

			// The user row for "user_Id" must exist, because its appCd is parsed without a null
			// check.
			UserRecord user = userDb.findUserById(AppDataHelper.getUserLong("user_Id"));

			appCode = Integer.parseInt(user.appCd);
			userDb.db.close();

			int[] processingSizes = new int[4];

			// Pick the processing parameters from the export picture resolution
			int widthPic = settings.getWidthExportPhoto();
			int heightPic = settings.getHeightExportPhoto();

			// Without Google Play, sizes start at sizeTable row 0 and move one row down for each
			// threshold the pixel count exceeds, stopping at the first one it does not. Example:
			// if thresholds were {1000000, 4000000}, a 1920x1080 export (2073600 pixels) exceeds
			// only the first and ends on row 1. sizeTable therefore needs one row more than the
			// thresholds that can be passed.
			int norResolution = widthPic * heightPic;

			if (!AppEnumUtils.isGooglePlayAvailable()){

				for (int it = 0; it < AppConstants.sizeTable[0].length; it++) {
					processingSizes[it] = AppConstants.sizeTable[0][it];
				}

				int indexFinder = 0;

				while ((indexFinder < AppConstants.thresholds.length) &&
						(norResolution > AppConstants.thresholds[indexFinder])) {

					for (int itFinder = 0; itFinder < AppConstants.sizeTable[indexFinder].length; itFinder++) {

						processingSizes[itFinder] = AppConstants.sizeTable[indexFinder + 1][itFinder];
					}

					indexFinder += 1;
				}
			} else {
				// With Google Play, the resolution is ignored and defaultSize is used.
				processingSizes = AppConstants.defaultSize;
			}


			// Both paths are stored in AppUtil fields before setParamater receives them below.
			AppUtil.cascadePath = FileUtil.getFilePath(taskContext, "cornnerstonesCascade.xml");
			AppUtil.trianglePath = FileUtil.getFilePath(taskContext, "Triangle.xml");

			SharedPreferences defaultPrefs = null;
			SharedPreferences.Editor editor = null;

			try {
			   defaultPrefs = PreferenceManager.getDefaultSharedPreferences(taskContext);
			   editor = defaultPrefs.edit();

			} catch (Exception e) {}


			// Slots 0 to 2 and 3 of processingSizes go to separate parameters with a fixed 0
			// between them; "photoMode" defaults to true when unset.
			CameraFinder.setParamater(processingSizes[0], processingSizes[1],
					processingSizes[2], AppUtil.cascadePath , AppUtil.trianglePath, 0,
					processingSizes[3], appCode, defaultPrefs.getBoolean("photoMode", true), AppDataHelper.getDeviceClass());

	    }

	    /**
	     * Always deletes the photo at slot 0 and its .bmp sibling, restores the camera, torch and
	     * controls, and stores the run time before routing on processResult. Only a result that
	     * passes every check below reaches A03PreviewScreenActivity.
	     */
	    @Override
		public void onPostExecute(String result) {

			// Passed to showErrorWithCallback for the "NC" case.
			ErrorHandler.ErrorCode currentError = ErrorHandler.ErrorCode.ERR0004;

			ArrayList<String> fileNames = CameraFinder.numberCodeFileNames;


			// showMessage puts the photo path in slot 0 before the task starts, so get(0) finds an
			// entry here.
			String fileName = fileNames.get(0);

			String delFileFront = fileName;
			String delFileBack = delFileFront.replace(".png", ".bmp");

			File pngFile = new File(delFileFront);

			if (pngFile.exists()) pngFile.delete();

			File bmpFile = new File(delFileBack);

			if (bmpFile.exists()) bmpFile.delete();

			AppConstants.premiumFlag = Boolean.FALSE;

			activity.transparentCover.setBackgroundResource(R.color.A02CameraIvTemp);
			activity.transparentCover.setVisibility(View.INVISIBLE);

			// With Google Play the camera is reopened and the FrameLoop thread restarted here, so
			// frames resume before any error screen is shown.
			if(AppEnumUtils.isGooglePlayAvailable())
			{
				//Open Camera with app
					try {


					    openCamera();
						configureCamera(getPreviewSizeWidth(), getPreviewSizeHeight());

						running = true;
						thread = new Thread(new FrameLoop());
						thread.start();

					 }
					 catch( Exception ex1000 )
					 {

						ex1000.toString();
					 }
			}

			// An off torch follows "bFlash" (on when unset); an on torch is switched off.
			if( !torchOn ){

				if( prefs.getBoolean("bFlash", true) ) {
					turnOnTorch(parameters);
				} else {
					turnOffFlash(parameters);
				}

			} else {
				turnOffFlash(parameters);
			}

			isProcessing = false;

			activity.isLocked = false;

			readyForCapture = true;

			SharedPreferences userPrefs = taskContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userPrefs.edit();

			// Measured from startTimeMillis in onPreExecute and written back for the next run's
			// estimate.
			usedTimeMillis = System.currentTimeMillis() - startTimeMillis;
			editor.putLong("UsedTime", usedTimeMillis);
			editor.commit();

			activity.updateShutterAlpha(1);
			activity.shutterButton.setEnabled(true);
			activity.switchCameraButton.setEnabled(true);

			activity.headerView.enableControls();

			// The paper list button is enabled only when the list has entries.
			if(activity.paperList.size() > 0) activity.paperListButton.setEnabled(true);
	        else activity.paperListButton.setEnabled(false);

			activity.circleProgress.setVisibility(View.GONE);
			activity.progressBar.setVisibility(View.INVISIBLE);
			activity.percentText.setText("");
			activity.percentText.setVisibility(View.GONE);
			activity.processView.setVisibility(View.GONE);

			if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {

				AnimationDrawable animation = (AnimationDrawable) activity.enpitsukunImage.getBackground();
				animation.stop();
				activity.enpitsukunImage.setVisibility(View.GONE);
			}


			// "NC" shows ERR0004 with errorType 1; a retryCount of 2 or more passes callback 2
			// instead of 1.
			if (processResult.equals("NC")) {

				if (AppConstants.retryCount >= 2) {
					showErrorWithCallback(ErrorHandler.getErrorMessage("ERR0004"),
							activity.getString(R.string.ok), currentError, 2, 1, 0);
				} else {
					showErrorWithCallback(ErrorHandler.getErrorMessage("ERR0004"),
							activity.getString(R.string.ok), currentError, 1, 1, 0);
				}

			} else if (processResult.equals("jpeg_save_failed") || processResult.equals("tiff_header_invalid")) {

				showErrorScreen(ErrorHandler.getErrorMessage("ERR0006"),
						activity.getString(R.string.ok), 1, 1, 0);

			} else if (processResult.equals("bad_alloc")) {

				// This case stays on this screen: it shows an alert, restarts the preview and
				// returns, unlike the other outcomes, which go through showErrorScreen.
				DialogUtil.showAlert(activity, null,
						getContext().getString(R.string.txt_error_kill_app), "はい",
						new DismissListener(this));

				restartPreview();

				return;

			} else if (processResult.equals("start_coordinate_is_not_gray")) {

				// The ERR0033 event is posted through the AAA code with the static screen, code
				// and message fields set just before it.
				ErrorLogger.screenId = "A02-1";
				ErrorLogger.errorCode = "ERR0033";
				ErrorLogger.eventMessage = "Start Coordinate is not gray";
				ErrorLogger.postEvent(taskContext, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);

				showErrorScreen(ErrorHandler.getErrorMessage("ERR0033"),
						activity.getString(R.string.ok), 1, 1, 0);

			} else {

				// Only the six listed sheet codes continue; any other code goes to showErrorCode,
				// which picks its message by whether the code contains '?'.
				boolean knownSheetId = false;

				if("2929".equals(sheetIdCode) || "5555".equals(sheetIdCode) || "3333".equals(sheetIdCode) || "1009".equals(sheetIdCode)
						|| "0000".equals(sheetIdCode) || "0423".equals(sheetIdCode)){

					knownSheetId = true;
				}

				if (!knownSheetId) {

					// System don't recognize sheet id.
					showErrorCode(AndroidProcessImage.this, sheetIdCode);

					return;
				}

				// The page code is two non-zero digits, the second not smaller than the first
				boolean pageCodeValid;

				// Example: "12" and "22" pass, "21" fails because 1 < 2, "10" fails on the zero,
				// and "1?" fails on the '?'.
				if (pageNumberCode.indexOf("?") == -1 && pageNumberCode.indexOf("0") == -1 && pageNumberCode.length() == 2) {
					String firstDigit = pageNumberCode.substring(0, 1);
					String secondDigit = pageNumberCode.substring(1, 2);
					try {
						pageCodeValid = Integer.parseInt(secondDigit) >= Integer.parseInt(firstDigit);
					} catch (NumberFormatException e) {
						pageCodeValid = false;
					}
				} else {
					pageCodeValid = false;
				}

				if (!pageCodeValid) {

					// Recognize page number is error.
					showErrorCode(AndroidProcessImage.this, pageNumberCode);

					return;
				}

				// The candidate number length depends on the application
				boolean candidateValid;

				if (candidateNumber.indexOf("?") == -1) {
					String app = AppDataHelper.getUserString("app_Cd");
					int length = candidateNumber.length();
					// Apps other than 3 and 4 need 16 characters, app 3 accepts 13 or 16, and app
					// 4 needs 8. Example: a 13-character number passes for app 3 and fails for app
					// 2.
					candidateValid = ("3".equals(app) || "4".equals(app) || length == 16)
							&& (!"3".equals(app) || length == 13 || length == 16)
							&& (!"4".equals(app) || length == 8);
				} else {
					candidateValid = false;
				}

				// A valid number still fails here unless runProcessing set checkResult to "OK";
				// either failure shows showErrorCode for the candidate number.
				if (!candidateValid || !checkResult.equals("OK")) {

					showErrorCode(AndroidProcessImage.this, candidateNumber);

					return;

				} else if (!ScanStateUtil.checkUploadAllowed(taskContext, dbHelper, speakingFlag)) {

					// Both ScanStateUtil checks receive speakingFlag; an upload refusal shows
					// ERR0035 and an item refusal ERR0036, and each returns without leaving the
					// camera screen.
					showErrorScreen(ErrorHandler.getErrorMessage("ERR0035"),
							activity.getString(R.string.ok), 1, 1, 0);

					return;

				} else if (!ScanStateUtil.checkItemAllowed(taskContext, candidateNumber, dbHelper, speakingFlag)) {

					showErrorScreen(ErrorHandler.getErrorMessage("ERR0036"),
							activity.getString(R.string.ok), 1, 1, 0);

					return;
				}


				if( "3".equals(AppDataHelper.getUserString("app_Cd")) ){
					// The first ten characters must match the user's first exam entry
					UserDao userDb = new UserDao(taskContext);
					ExamDao examDb = new ExamDao(taskContext);
					boolean sameCandidate;
					try {
						examDb.open();
						userDb.open();
						ArrayList<ExamEntry> entries = (ArrayList<ExamEntry>) examDb.findByUser(
								userDb.findUserById(AppDataHelper.getUserLong("user_Id")).id);
						// An empty entry list passes. Otherwise the first entry's kadai and the
						// candidate number must share their first ten characters, so both strings
						// need at least ten characters.
						sameCandidate = entries.size() == 0
								|| entries.get(0).kadai.substring(0, 10).equals(candidateNumber.substring(0, 10));
					} finally {
						// Both databases are closed even when the lookup throws.
						examDb.db.close();
						userDb.db.close();
					}

					if(!sameCandidate){
						showErrorScreen(ErrorHandler.getErrorMessage("ERR0034"),
								activity.getString(R.string.ok), 1, 1, 0);
						return;
					}
				}

				// A passing scan clears retryCount, saves speaking_flg, and opens the preview
				// screen with ansInfo[0] as "preview_black_belt_flag", after which this activity
				// finishes.
				previewPending = false;

				AppConstants.retryCount = 0;

				String speakCandidate = speakingFlag;

				AppDataHelper.saveUserString("speaking_flg", speakCandidate);

				Intent intent = new Intent(getContext(), A03PreviewScreenActivity.class);

				String answer = ansInfo[0];


	            intent.putExtra("preview_black_belt_flag", answer);
				getContext().startActivity(intent);

				activity.finish();
			}
		}

		/**
		 * Initialized when the task is constructed, so the camera must be open then; onPreExecute
		 * and onPostExecute use it to switch the torch.
		 */
		public Camera.Parameters parameters = camera.getParameters();

		/**
		 * Return code of CameraFinder.imageProcessing: 3 leads to reading codes, 23 and 24 map to
		 * their own labels, and any other value ends as "NC".
		 */
		public int resultCode = 0;

		/**
		 * Output files whose existence decides the result; which of them are set depends on the
		 * app code.
		 */
		public File tiffFile = null;
		public File jpgFile = null;
		public File ansFile = null;

		public KadaiDatabase dbHelper;

		/**
		 * Output arrays of sizes 24 and 1 filled by imageProcessing; onPostExecute reads only
		 * ansInfo[0].
		 */
		public String[] ansList;
		public String[] ansInfo;

		/**
		 * Runs on the background thread. It resets the codes, stitches a panorama when configured,
		 * runs imageProcessing on the photo at slot 0, and on result 3 reads the codes from images
		 * CameraFinder writes, saves the app's output files and checks the candidate in the
		 * database. It returns "None executed" only when stitching fails, otherwise "Executed".
		 */
		public String runProcessing() {
			activity.runOnUiThread(new DelayedRunnable(this));

			resultCode = 0;

			String defaultSheetId = "0000";

			// Placeholders give every field a value even when reading stops early or a branch
			// below does not assign it.
			sheetIdCode = "0000";
			candidateNumber = "0000";
			pageNumberCode = "00";
			// Results of an earlier run are cleared, so an early return or an exception ends as "NC".
			processResult = "NC";
			checkResult = "NG";
			speakingFlag = "";

			try {


				// Add default value for sheet id and page number for faster image processing.

				if(CameraFinder.imageFileNames.size() <= 0) CameraFinder.imageFileNames.add("0000");

				if(CameraFinder.answerFileNames.size() <= 0) CameraFinder.answerFileNames.add("0000");

				if(CameraFinder.pageFileNames.size() <= 0) CameraFinder.pageFileNames.add("00");

				// Stitching runs only in panorama mode in image mode, the same condition under
				// which showMessage starts no task, so it applies only to a task started
				// elsewhere.
				if( settings.isPanorama() && !CameraFinder.enabled) {
					ArrayList<String> photoArray = CameraFinder.numberCodeFileNames;

					String mainPhoto = photoArray.get(0);

					int result = CameraFinder.imageStitching(mainPhoto, true, false);

                    CameraFinder.addImageFileNameStitching("", false);

                    // If stitching fails, the task ends here and processResult stays "NC".
                    if( result != 0 ) return "None executed";
                }

				//Get Application code from database

				UserDao userDb = new UserDao(taskContext);
		 		userDb.open();

		 		UserRecord user = userDb.findUserById( AppDataHelper.getUserLong("user_Id") );
                appCode = Integer.parseInt(user.getAppCode());

                userDb.close();

                // Local copy of the field just updated from the user record, passed to
                // imageProcessing.
                int appCode = AndroidProcessImage.this.appCode;

                //Check selection paper type
                boolean selectTypePaper = settings.isExamType();
                int mode;

                // 0: paper type detected while processing, 1: Akapen paper, 2: other paper
                if(selectTypePaper) {
                	mode = 0;
                }
                else {
                	String appName = CameraFinder.appName;

                	if (appName != null && appName.equals("Akapen")) {
    					mode = 1;
    				}
    				else {
    					mode = 2;
    				}
                }

                String filePath = CameraFinder.numberCodeFileNames.get(0);

                publishProgress(20);


                int buffer_len = 24;
                int ext_buffer_len = 1;
                ansList = new String[buffer_len];
                ansInfo = new String[ext_buffer_len];

                // Fills measurements, ansList and ansInfo from the photo; mode selects paper
                // detection as described above.
                resultCode = CameraFinder.imageProcessing(filePath, mode, appCode, measurements, ansList, ansInfo);

                publishProgress(40);

                double imageQuality = measurements[2];
                double contrastLevel = measurements[3];
                double pan = measurements[4];
                double tilt = measurements[5];
                double rotation = measurements[6];
                long rotationDoneCode = (long)measurements[17];
                // measurements[17] is truncated to a long before it is stored.
                AppConstants.scaleFactor = rotationDoneCode;

                // When the paper type was left to detection, appName becomes "Akapen" for exam
                // paper type 1 and "Mock" for any other type; akapenMode is not recomputed.
                if (mode == 0) {
					if (CameraFinder.getExamPaperType() == 1) {
						CameraFinder.appName = "Akapen";
					}
					else {
						CameraFinder.appName = "Mock";
					}
				}

				// Results 21, 10 and 22 only post ERR0004 log events here; they match none of the
				// branches below and end as "NC".
				if(resultCode == 21)
				{
					double badThree = measurements[20];

					ErrorLogger.screenId = "A02-1";
					ErrorLogger.errorCode = "ERR0004";
					ErrorLogger.eventMessage = "Detect answer paper error";
					ErrorLogger.postEvent(taskContext, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
				}

				if(resultCode == 10)
                {
                    ErrorLogger.screenId = "A02-1";
					ErrorLogger.errorCode = "ERR0004";
					ErrorLogger.eventMessage = "Detect answer paper error";
					ErrorLogger.postEvent(taskContext, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
                }

				if(resultCode == 22)
                {
                    ErrorLogger.screenId = "A02-1";
					ErrorLogger.errorCode = "ERR0004";
					ErrorLogger.eventMessage = "Detect answer paper error(angle check))";
					ErrorLogger.postEvent(taskContext, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
                }

                publishProgress(60);

				//confirm imageProcessing
				if (resultCode == 3) {
					double badThree = measurements[20];

					// For app 2 one string is read and sliced: characters 0 to 15 are the
					// candidate, 16 and 17 the page, and the rest the sheet. Example: a
					// 17-character read sets only the candidate and leaves page "00" and sheet
					// "0000".
					if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {

						String processFile = CameraFinder.numberCodeFileNames.get(0)
						.replace(".png", "") + ".bmp";
						CameraFinder.writeShozemiComplexNumberCodeImage(processFile);

						String candidateNo = null;

						rawCode = AppUtil.readCode(taskContext, processFile, 22);

						// A null or empty read becomes "0000", which is shorter than 16, so all
						// three placeholders stay.
						if(rawCode == null || rawCode.length() <= 0) rawCode = "0000";



						//Get candidate number
						if(rawCode.length() >= 16){
							candidateNo = rawCode.substring(0, 16);
							candidateNumber = candidateNo;
						}

						//Get page number
						if(rawCode.length() >= 18) {
							pageNumberCode = rawCode.substring(16, 18);
						}

						//Get sheet id code
						if(rawCode.length() > 18) {
							sheetIdCode = rawCode.substring(18);
						}

						CameraFinder.imageFileNames.set(0, candidateNumber);
						CameraFinder.pageFileNames.set(0, pageNumberCode);
						CameraFinder.answerFileNames.set(0, sheetIdCode);
					}
					else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {

						String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".bmp";

						CameraFinder.writeChumoshiComplexNumberCodeImage(processFile);

						String candidateNo = null;

						// For app 3, a 15-character read splits into a 13-character candidate and
						// a 2-character page with sheet "0000". A 16-character read becomes the
						// whole candidate with page "11" and sheet "2929". Any other length leaves
						// the placeholders.
						rawCode = AppUtil.readCodeRange(taskContext, processFile, 15, 16);

						if(rawCode == null || rawCode.length() <= 0) rawCode = "0000";



						//Get candidate number
						if(rawCode.length() == 15) {
							candidateNo = rawCode.substring(0, 13);
							candidateNumber = candidateNo;

							pageNumberCode = rawCode.substring(13, 15);

							sheetIdCode = defaultSheetId;
						}
						else if(rawCode.length() == 16) {
							candidateNo = rawCode;
							candidateNumber = candidateNo;

							pageNumberCode = "11";

							defaultSheetId = "2929";
							sheetIdCode = defaultSheetId;
						}

						CameraFinder.imageFileNames.set(0, candidateNumber);
						CameraFinder.pageFileNames.set(0, pageNumberCode);
						CameraFinder.answerFileNames.set(0, sheetIdCode);
					}
					else {
						//Get Sheet ID code

						String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_sheet_id.bmp";
						CameraFinder.writeSheetIdImage(processFile);

						sheetIdCode = AppUtil.readCode(taskContext, processFile, 4);

						if(sheetIdCode == null || sheetIdCode.length() <= 0) sheetIdCode = "0000";

						CameraFinder.answerFileNames.set(0, sheetIdCode);

						//Get candidate number

						processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".bmp";

						// writeNumberCodeImage takes the sheet code as input, so the sheet code
						// must be read first.
						CameraFinder.writeNumberCodeImage(processFile, sheetIdCode);

						int digit = 0;

						// App 4 reads an 8-digit candidate number; all other apps in this branch
						// read 16 digits.
						if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
							digit = 8;
						}
						else
						{
							digit = 16;
						}
						candidateNumber = AppUtil.readCode(taskContext, processFile, digit);

						if(candidateNumber == null || candidateNumber.length() <= 0) candidateNumber = "0000";

						CameraFinder.imageFileNames.set(0, candidateNumber);

						// Sheet "5555" reads its page code from a separate image, "2929", "3333"
						// and "0423" get page "11", and every other sheet keeps the placeholder
						// "00".
						if ("5555".equals(sheetIdCode)) {
							//Get page number
							processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_page_code.bmp";

							CameraFinder.writePagesImage(processFile);

							pageNumberCode = AppUtil.readCode(taskContext, processFile, 2);

							if(pageNumberCode == null || pageNumberCode.length() <= 0) pageNumberCode = "00";

							CameraFinder.pageFileNames.set(0, pageNumberCode);
						}
						else if("2929".equals(sheetIdCode) || "3333".equals(sheetIdCode) || "0423".equals(sheetIdCode)) {
							//Set default page code
							pageNumberCode = "11";

							CameraFinder.pageFileNames.set(0, pageNumberCode);
						}
					}


					// Apps 2 and 4 write _binary.jpg, app 3 writes _binary.jpg and _answer.jpg,
					// and any other app writes _binary.png, which is not kept in a File field.
					if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {

						String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.jpg";

						CameraFinder.writeColorJpegImage(processFile);
						jpgFile = new File(processFile);

					}
					else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {

						String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.jpg";

						CameraFinder.writeColorJpegImage(processFile);
						jpgFile = new File(processFile);

						processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_answer.jpg";
						CameraFinder.writeColorJpegImageAnswer(processFile);
						ansFile = new File(processFile);
					}
					else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {

						String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.jpg";

						CameraFinder.writeColorJpegImage(processFile);
						jpgFile = new File(processFile);
					}
					else {

						String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.png";

						CameraFinder.writeBinaryImage(processFile);
					}


                    publishProgress(80);

                    // Apps 2 and 4 produce no TIFF. For the others an exception from saveTiff is
                    // swallowed, and the existence check below decides the result.
                    if("2".equals(AppDataHelper.getUserString("app_Cd"))|| "4".equals(AppDataHelper.getUserString("app_Cd"))) {
                    	//Not create tiff file

                    } else {
                    	//Save Tiff file
                    	String processFile = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".tiff";
                    	try {
                            CameraFinder.saveTiff(processFile);

                        }
                    	catch( Exception ex1000 )
                    	{

                    		ex1000.toString();
                    	}

                    	tiffFile = new File(processFile);
                    }

				    // Required outputs per app: 0 and 1 need the TIFF, 2 and 4 the JPEG, and 3 the
				    // JPEG, the answer JPEG and the TIFF. Any other app code matches none and ends
				    // in the else branch as "NC".
				    if((("0".equals(AppDataHelper.getUserString("app_Cd"))||"1".equals(AppDataHelper.getUserString("app_Cd")))&& tiffFile.exists())||
					   (("2".equals(AppDataHelper.getUserString("app_Cd")) && jpgFile.exists()))||
					   (("3".equals(AppDataHelper.getUserString("app_Cd")) && jpgFile.exists() && ansFile.exists() && tiffFile.exists()))||
					   (("4".equals(AppDataHelper.getUserString("app_Cd")) && jpgFile.exists()))) {

						// Apps 2 and 4 skip the TIFF header check; for the others
						// isValidTiffHeader decides, and a bad header sets "tiff_header_invalid"
						// and deletes the TIFF.
						if (candidateNumber == null) {
							processResult = "NC";
						}
						else if (("2".equals(AppDataHelper.getUserString("app_Cd"))||"4".equals(AppDataHelper.getUserString("app_Cd"))) ||
							AppUtil.isValidTiffHeader(tiffFile)) {
							//New candidate number 16 digit
							if (candidateNumber.length() == 16 && !"3".equals(AppDataHelper.getUserString("app_Cd"))) {
								// Candidate length picks the lookup: 16 outside app 3 uses the
								// main or Sho tables, 13 or 16 for app 3 the Chumoshi tables, 8
								// the Gjo table, and any other length gives "NG". processResult is
								// "OK" even when the database check later fails.
								processResult = "OK";

								// A missing database file gives "NFDB"; an existing one is opened,
								// queried and closed again.
								if (dbHelper.fileExists()) {
									dbHelper.open();
									database = dbHelper.getDatabase();

									//Get candidate name
									if("2".equals(AppDataHelper.getUserString("app_Cd")))
									{
										tangenName = dbHelper.getShoTangenName(candidateNumber, database);
									}
									else
									{
										tangenName = dbHelper.getMainTangenName(candidateNumber, database);
									}

									// Sheet "2929" passes on the name alone and fetches the
									// speaking flag. Other sheets pass only when the page code's
									// second character equals the total page count, which comes
									// from the Sho table for sheet "1009". Example: page "13" with
									// total "3" passes, and "12" fails.
									if (tangenName == null || tangenName.equals("")) {
										//Set check result equals NG
										checkResult = "NG";
									}
									else if("2929".equals(sheetIdCode)){

										checkResult = "OK";

										speakingFlag = dbHelper.getMainSpeakingFlg(candidateNumber, database);
									}
									else {
										//Check page code
										if("1009".equals(sheetIdCode))
										{
											totalPage = dbHelper.getShoTotalPage(candidateNumber, database);
										}
										else
										{
											totalPage = dbHelper.getMainTotalPage(candidateNumber, database);
										}
										//Check page number against total pages
										if (pageNumberCode.substring(1, pageNumberCode.length())
											.equals(totalPage)) {
											checkResult = "OK";
										}
										else {
											checkResult = "NG";
										}
									}

									dbHelper.close();
								}
								else {
									//Didn't find data file
									checkResult = "NFDB";
								}
							}
							else if(candidateNumber.length() == 13 || candidateNumber.length() == 16) {
								processResult = "OK";

								// In this branch a missing database file leaves checkResult at its
								// reset value "NG".
								if (dbHelper.fileExists()) {
									dbHelper.open();
									database = dbHelper.getDatabase();
									//Get name tangen
									tangenName = dbHelper.getChumoshiTangenName(candidateNumber, database);

									if (tangenName == null || tangenName.equals("")) {
										//Set check result equals NG
										checkResult = "NG";
									}
									else {
										//Check page code
										totalPage = dbHelper.getChumoshiTotalPage(candidateNumber, database);

										//Check page number against total pages
										if (pageNumberCode.substring(1, pageNumberCode.length())
											.equals(totalPage)) {
											// Uses the same page rule as above, and the speaking
											// flag is fetched only when it passes.
											checkResult = "OK";

											//Get speaking flag
											speakingFlag = dbHelper.getChumoshiSpeakingFlg(candidateNumber, database);
										}
										else {
											checkResult = "NG";
										}
									}

									dbHelper.close();
								}
							}
							else if (candidateNumber.length() == 8) {
								// Eight-character candidates need only a non-empty name to pass.
								processResult = "OK";

								if (dbHelper.fileExists()) {

									dbHelper.open();

									database = dbHelper.getDatabase();

									String ten = dbHelper.getGjoChumoshiTangenName(candidateNumber, database);

									tangenName = ten;

									if (tangenName == null || tangenName.equals("")) {
										//Set check result equals NG
										checkResult = "NG";
									}
									else {
										checkResult = "OK";
									}

									dbHelper.close();
								}
								else {
									//Didn't find data file
									checkResult = "NFDB";
								}
							}
							else {
								processResult = "NG";
							}
						}
						else {
							processResult = "tiff_header_invalid";

							tiffFile.delete();
						}

					}
					else {
						// A missing JPEG for apps 2 and 4, or a missing JPEG or answer JPEG for
						// app 3, gives "jpeg_save_failed"; a missing TIFF alone gives "NC".
						if("2".equals(AppDataHelper.getUserString("app_Cd"))&&!jpgFile.exists())
						{
							processResult = "jpeg_save_failed";
						}
						else if("3".equals(AppDataHelper.getUserString("app_Cd"))&&(!jpgFile.exists()||!ansFile.exists()))
						{
							processResult = "jpeg_save_failed";
						}
						else if("4".equals(AppDataHelper.getUserString("app_Cd")) && !jpgFile.exists()) {
							processResult = "jpeg_save_failed";
						}
						else{
							processResult = "NC";
						}

					}
				}
				else if (resultCode == 23) {
					processResult = "bad_alloc";
				}
				else if (resultCode == 24) {
					processResult = "start_coordinate_is_not_gray";
				}
				else {
					processResult = "NC";
				}
			}
			catch( Exception ex )
			{

				// A failed step ends as "NC", not with a result set before it.
				processResult = "NC";
			}

			// Sent on every path that reaches here, including after an exception.
			publishProgress(100);
			return "Executed";
	    }

	}

	/**
	 * Blocks further shots, shows the progress dialog on the UI thread, and writes the capture
	 * log. Only when logging succeeds does it detach the preview callback and call
	 * camera.takePicture with imageSaver; otherwise it clears capturing and takes no picture.
	 */
	public void takePicture() {
		AppDataHelper.updateCameraModeLabel(hostContext);

        ErrorLogger.postEvent(hostContext, ErrorLogger.EventCode.A02A3.ordinal(), 0, 0);

		readyForCapture = false;

		activity.uiHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				activity.showProgressDialog();
			}
		});

		try
		{

			boolean isLog = writeCaptureLog();

			if(isLog) {

				// Detaching the preview callback stops decodeFrame calls while the picture is
				// taken; restartPreview and showSendErrorDialog install it again.
				camera.setPreviewCallback(null);
				camera.addCallbackBuffer(null);

				camera.takePicture(shutterReceiver, null, imageSaver);
	        } else {
	        	capturing = false;
	        }

		}
		catch( Exception ex )
		{

			ex.toString();
		}
	}

	/**
	 * Appends a block of capture details to system_log.txt and returns false on an IOException. On
	 * success lastTimestamp is reset to 0, so the next frame in decodeFrame starts a new timer.
	 */
	public final boolean writeCaptureLog() {
		// Converts the stored start time into elapsed whole seconds with integer division.
		// Example: a start 12345 ms ago gives 12.
		activity.lastTimestamp = (System.currentTimeMillis() - activity.lastTimestamp) / 1000;
		FileWriter fstream;

		try {

			Camera.Parameters parameters = camera.getParameters();
			String fileName = FileUtil.getFilePath(hostContext, "system_log.txt");
			fstream = new FileWriter(fileName, true);
			PrintWriter out = new PrintWriter(fstream);
			DecimalFormat df = new DecimalFormat("#.##");

			out.println();
			out.println("***************************");
			out.println("Log Time: " + DateUtils.getCurrentTime());
			out.println("Used time for capture picture: " + df.format(activity.lastTimestamp) + " seconds");

			if (CameraFinder.enabled) out.println("Capture type: Video mode (automatic)");
			else out.println("Capture type: Image mode (manual)");

			out.println("Camera focus mode: " + parameters.getFocusMode());
			out.println("Picture size (H,W) pixel: " + parameters.getPictureSize().height + "," + parameters.getPictureSize().width);
			out.println("Blur level: " + df.format(statistics[0]));

			// Contrast as a percentage of 255 from statistics[3] minus statistics[7]. Example: 200
			// and 45 give 155 * 100 / 255, printed as 60.78.
			double contrast = (statistics[3]-statistics[7])*100.0/255.0;

			out.println("Contrast level (%): " + df.format(contrast));
			out.println("Pan (degree): " + df.format(statistics[4]));
			out.println("Tilt (degree): " + df.format(statistics[5]));
			out.println("Rotation (degree): " + df.format(statistics[6]));
			out.println("Blur level threshold for take picture: " + df.format(settings.getBlurThresholdForTakePicture()));
			out.println("Blur level threshold for run focus: " + df.format(settings.getBlurThresholdForAutoFocus()));
			out.println("Consecutive detection loop: " + Integer.toString(settings.getDetectionLoop()));

			out.close();
			fstream.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		activity.lastTimestamp = 0;

		return true;
	}

	/**
	 * Receives the saved photo path as result. It stops preview frames, makes the path slot 0 of
	 * numberCodeFileNames, closes the progress dialog, and starts a ProcessTask unless panorama
	 * mode is on in image mode. capturing is cleared at the end either way.
	 */
	@Override
	public void showMessage(String result) {

		AppDataHelper.updateCameraModeLabel(hostContext);

		ErrorLogger.postEvent(hostContext, ErrorLogger.EventCode.A02A3.ordinal(), 0, 0);

		readyForCapture = false;

		try
		{
			camera.setPreviewCallback(null);
			camera.addCallbackBuffer(null);
		}
		catch( Exception e )
		{

			e.toString();
		}



		// Set default value for shooting.
		if(CameraFinder.numberCodeFileNames.size() <= 0) CameraFinder.numberCodeFileNames.add(result);
		else CameraFinder.numberCodeFileNames.set(0, result);


		// The dialog is dismissed and dropped only when it exists and is showing.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.updateShutterAlpha(1);
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}

		// In panorama image mode no task starts here, so preview frames stay detached until
		// something else restarts them.
		if( !settings.isPanorama() || CameraFinder.enabled)
		{
			try
			{
				activity.cancelAutoShot();
	            // Constructing the task reads camera parameters, so the camera must still be open
	            // at this point.
	            new ProcessTask( getContext() ).execute("");
			}
			catch( Exception ex1 )
			{

				ex1.printStackTrace();
			}
		}

		capturing = false;
    }

	/**
	 * Posts to the UI thread. It reinstalls the preview callback, restarts the preview, clears the
	 * busy state, and in image mode releases the shutter and restarts the external camera with
	 * false.
	 */
	public final void restartPreview()
	{
		activity.uiHandler.post( new Runnable()
		{
			@Override
			public void run()
			{

				installPreviewCallback();

				camera.startPreview();

				activity.setBusy(false);

				// Remove dialog = no display shutter button.
                if (!CameraFinder.enabled) {

                    activity.releaseShutter();
                    activity.startExternalCamera(false);
                }

			}
		});
	}

	public void showErrorWithCallback(String msg, String uItem, ErrorHandler.ErrorCode errorCode,
									  int callback, int errorType, int logCode) {

		showErrorScreen(msg, uItem, callback, errorType, logCode);

	}

	/**
	 * With a network, it shows a non-cancelable LogUploadDialog whose dismissal restarts the
	 * preview and schedules the timeout. Without one, it shows an app-specific alert: for app 4
	 * the button only restarts the preview, and for other apps it raises ERR0002 through
	 * dialogHelper and an ErrorNotifier. Apps other than 4 also call restartPreview from the
	 * finally block, whether or not showing the alert threw.
	 */
	public void showSendErrorDialog(final int kind) {

		if (AppDataHelper.isNetworkAvailable(activity)) {

            AlertDialog errorSelectDialog = new LogUploadDialog(activity,
	        		getContext().getString(R.string.dialog_send_error_file_content_one),
					getContext().getString(R.string.dialog_send_error_file_button_one),
					1);

            // Requested before show, since Android accepts window features only before the
            // dialog's content is set.
            errorSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorSelectDialog.show();

            DialogUtil.applyCallback(errorSelectDialog);
            errorSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                	activity.uiHandler.post( new Runnable()
					{
						@Override
						public void run()
						{

							installPreviewCallback();

							camera.startPreview();

							activity.setBusy(false);

							// Remove dialog = no display shutter button.
                            if (!CameraFinder.enabled) {

                                activity.releaseShutter();
                                activity.startExternalCamera(false);
                            }

                            activity.scheduleTimeout();
						}
					});
                }
            });
            errorSelectDialog.setCancelable(false);

        } else {

            try {

				String txtMsg = "";

				if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {

					txtMsg = getContext().getString(R.string.txt_error_message_chu_moshi);

				}else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {

					txtMsg = getContext().getString(R.string.txt_error_message_four_skills);

				}else {

					txtMsg = getContext().getString(R.string.txt_error_message);
				}

                    // The button handler clears the busy state, releases the shutter in image mode
                    // and schedules the timeout for every app after its app-specific step.
                    DialogUtil.showAlert(activity, null, txtMsg, "はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        	if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {

								AppConstants.retryCount = 0;
								installPreviewCallback();
								camera.startPreview();
							} else {

								try {

									// kind 2 leads to screen "A02-3" and any other value to
									// "A02-2".
									String nextScreen = kind == 2 ? "A02-3" :"A02-2";
									dialogHelper.showError("ERR0002", null, activity,nextScreen, "");
									new ErrorNotifier(dialogHelper.errorCode, activity, 1);

								} catch( AppException ex ){
									ex.printStackTrace();
								}

							}

							activity.setBusy(false);

							// Remove dialog = no display shutter button.
                            if (!CameraFinder.enabled) {
                                activity.releaseShutter();
                                activity.startExternalCamera(false);
                            }

                            activity.scheduleTimeout();
                        }
                    });

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if(!"4".equals(AppDataHelper.getUserString("app_Cd")))
                {
					// This restarts the preview as soon as the alert is shown, without waiting for
					// the button.
					restartPreview();
                }
            }

        }
    }

	/** Shows the app's rate dialog (AppRate.showRatingDialog). */
	public void showRatingDialog() {
		AppRate.showRatingDialog(activity);
	}

	@Override
	public void onCameraReleased() {

	}

	/**
	 * A null camera returns with nothing changed, and any exception is swallowed, including one
	 * from a null mode list.
	 */
	public void setFocusMode(boolean macro) {

		try {

			if (camera == null) return;

			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();

			// autoFocusable follows FOCUS_MODE_AUTO support on every call, whichever mode is
			// chosen below.
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) setAutoFocusable(true); else setAutoFocusable(false);

			// For close focus, AUTO comes before MACRO with Google Play and MACRO before AUTO
			// without it. Otherwise the order is FIXED, then INFINITY, then AUTO.
			if( macro ) {

				if (AppEnumUtils.isGooglePlayAvailable()) {

					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {

                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    }
				}
				else {

					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)){

						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
	                }
					else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){

						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	                }
				}
            } else {

            	if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)){

					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}
				else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)){
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				}
				else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}

			}

			// Applied even when no listed mode matched, in which case the focus mode stays as it
			// was.
			camera.setParameters(parameters);
		}
		catch( Exception ex )
		{
			ex.toString();
		}
	}

	/**
	 * Assigns the activity used by almost every method here and in the inner classes, so it must
	 * be set before frames, touches or tasks arrive.
	 */
	public void setMainActivity(A02CameraActivity mainActivity) {
		activity = mainActivity;
	}

	/**
	 * A null listener stops the per-frame notification that decodeFrame posts to the main looper.
	 */
	@Override
	public void setOnCameraActivatedListener(CameraEventListener.CameraActivatedListener listener) {
		activation = listener;
	}
}
