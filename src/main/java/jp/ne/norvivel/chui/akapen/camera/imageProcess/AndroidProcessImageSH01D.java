/*
 * Shows the camera preview, runs each preview frame through CameraFinder to draw an overlay and
 * check for a sheet, focuses and shoots when the checks ask for it, then reads the captured image
 * in a background task. Frames enter decodeFrame. Ten frames with status 111 switch the focus mode
 * and start autofocus. A successful focus in AutoFocusListener calls takePicture. The picture path
 * arrives in showMessage(String), which starts ImageProcessTask. Its onPostExecute either shows an
 * error dialog or opens A03PreviewScreenActivity. The flags isCaptureReady, isFocusing,
 * isProcessing and isVideoCapturing pass between these steps, and index 0 of the static
 * CameraFinder lists holds the current image path and decoded codes.
 */
package jp.ne.norvivel.chui.akapen.camera.imageProcess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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

import app.camera.callback.CameraEventListener;
import app.camera.callback.ErrorDialogClickListener;
import app.camera.callback.IdleTask;
import app.camera.callback.PictureTakenCallback;
import app.camera.callback.PreviewRestartTask;
import app.camera.callback.PreviewTouchListener2;
import app.camera.callback.ResetClickListener;
import app.camera.preview.CameraPreview2;
import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.exam.model.UserRecord;
import app.storage.KadaiDatabase;
import app.storage.SettingsPreferences;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DateUtils;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.ImageUtil;
import app.kadai.scan.ScanStateUtil;
import app.util.AppUtil;
import jp.co.norvivel.fourskills.camera.R;
import app.rate.AppEnumUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/**
 * プレビュー表示をするクラス。
 */
public class AndroidProcessImageSH01D extends CameraPreview2 implements CameraEventListener {

	/**
	 * Set to false only just before the result screen is started in onPostExecute.
	 */
	public boolean previewActive = true;
	public static final int unusedFlag = 0;

	public ErrorHandler resourceHelper = new ErrorHandler();

	/**
	 * Timestamp from savePictureData, used as the captured file's base name.
	 */
	public String imageFileId;
	/**
	 * Filled by CameraFinder.imageProcessing; doInBackground reads indices 2 to 6, 17 and 20.
	 */
	public double[] processingResults = new double[30];
	/**
	 * decodeFrame writes indices 0 to 3 (width ratio, overlay width and height, corner-stone flag)
	 * before each CameraFinder call, and returns indices 8 to 19 afterwards; writeCaptureLog logs
	 * indices 0 and 3 to 7.
	 */
	public double[] overlayValues = new double[30];
	/**
	 * doInBackground sets these and onPostExecute reads them. resultStatus is "NC", "OK", "NG",
	 * "jpeg_save_failed", "bad_alloc" or "start_coordinate_is_not_gray"; checkStatus is "OK", "NG"
	 * or "NFDB".
	 */
	public String resultStatus, checkStatus;
	public SQLiteDatabase database;
	public String tangenName;

	/**********************************cameramodule*****************************************/
	public boolean isAutoFocusing = false;
	/**
	 * Set on a touch-started focus and cleared in onAutoFocus; while true, another touch cannot
	 * start a focus.
	 */
	public boolean isFocusing = false;
	public boolean isVideoCapturing = false;
	/**
	 * Cleared by takePicture and set back by showMessage(String) and onPostExecute; onAutoFocus
	 * and the ten-frame trigger shoot only while it is true.
	 */
	public boolean isCaptureReady = true;
	/**
	 * True from onPreExecute to onPostExecute; touches do not start focusing in that time.
	 */
	public Boolean isProcessing = false;
	/**
	 * Marks a focus started by touch, so its onAutoFocus callback clears the flag instead of
	 * taking a picture.
	 */
	public boolean isFocusPending = false;
	/**
	 * Counts decodeFrame results of 111 and goes back to 0 on the tenth.
	 */
	public int focusRetryCount = 0;

	/**
	 * Milliseconds. onPreExecute loads it from the "UsedTime" preference, and onPostExecute stores
	 * the measured processing time back.
	 */
	public long usedTime = 0;
	public long startTime = 0;
	/**
	 * 1 when CameraFinder.appName is "Akapen", otherwise 0. Passed to the CameraFinder display and
	 * processing calls.
	 */
	public int appMode = 1;
	/**
	 * Parsed from "app_Cd" here, then replaced in onPreExecute and doInBackground by the logged-in
	 * user's app code.
	 */
	public int appCode = 0;

	public String studentCode = "";
	public String sheetId = "";
	public String pageCode = "";
	public String speakingFlag = "";
	public String decodedCode = "";
	public String totalPage;
	/**
	 * 2 when showMessage gets messageStatus 2, otherwise 1.
	 */
	public int dialogMode = 1;
	public Camera.PictureCallback pictureCallback = null;
	/**
	 * Set false when startAutoFocus begins and true once the autoFocus request has been issued,
	 * which is before the focus result arrives.
	 */
	public Boolean focusCompleted = false;
	public Context context2;
	public SettingsPreferences cameraSettings;

	/**
	 * Notified after every frame and on preview size changes.
	 */
	public CameraActivatedListener activatedListener = null;
	/**********************************cameramodule*****************************************/

	public AndroidProcessImageSH01D(Context context, AttributeSet attrs) {
		// The parseInt call below is outside the try block, so a non-numeric "app_Cd" throws out
		// of the constructor.
		super(context, attrs);

		context2 = context;
		cameraSettings = new SettingsPreferences(context2);
		appCode = Integer.parseInt(AppDataHelper.getUserString("app_Cd"));
		pictureCallback = new PictureTakenCallback(this);

		if (cameraSettings.getTypeFile() == 1 || cameraSettings.getTypeFile() == 2) {
		}
		else if (cameraSettings.getTypeFile() == 0) {
		}

		try {
			// In the layout editor, the constructor stops here, before the touch listener and the
			// CameraFinder and settings reads.
			if (isInEditMode()) {
				return;
			}

			// 画面のタッチイベントの検知
			this.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(final View v, MotionEvent event) {
					// Only ACTION_DOWN starts a focus. Returning false leaves the event
					// unconsumed, so other handlers still get it.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (autoFocus && !isFocusing && !isProcessing) {
							// Set before focusing so that the focus result does not fire the
							// shutter; touches only refocus.
							isFocusPending = true;
							isFocusing = true;
							activity.noticeHelper.dismiss();
							startAutoFocus();
						}
					}
					return false;
				}
			});

			// Any app name other than "Akapen", including null, selects mode 0.
			String appName = CameraFinder.appName;
			if (appName != null && appName.equals("Akapen")) {
				appMode = 1;
			}
			else {
				appMode = 0;
			}

			boolean tiffDenoise = cameraSettings.isTiffDenoise();
			double sizeOfNoise = cameraSettings.getSizeOfNoise();
			int widthExportPhoto = cameraSettings.getWidthExportPhoto();
			int heightExportPhoto = cameraSettings.getHeightExportPhoto();
		}
		catch (Exception ex) {
			ex.toString();
		}
	}

	// 撮影した画像データをPNGファイルとして保存する
	public boolean savePictureData(byte[] data) {
		// The bytes are written exactly as received, under ImageResultGJO with a ".png" name built
		// from a new timestamp. Later steps find the file through index 0 of
		// CameraFinder.numberCodeFileNames.
		try {
			imageFileId = AppDataHelper.getTimestamp();
			String imageFolderPath = FileUtil.getFilePath(context2, "ImageResultGJO");
			FileUtil.makeDirs(imageFolderPath);

			String jpegFolderPath = FileUtil.getFilePath(context2, "ImageResultGJO/" + imageFileId + ".png");
			FileOutputStream fileOutputStream = new FileOutputStream(jpegFolderPath);
			try {
				fileOutputStream.write(data);
			} finally {
				fileOutputStream.close();
			}
			// Index 0 is appended when the list is empty and overwritten otherwise, so later steps
			// always read the newest capture from get(0).
			ArrayList<String> numberCodeFileNames = CameraFinder.numberCodeFileNames;
			if (numberCodeFileNames.size() <= 0) {
				numberCodeFileNames.add(jpegFolderPath);
			}
			else {
				numberCodeFileNames.set(0, jpegFolderPath);
			}
		}
		catch (Exception e) {
			// Any failure, whether creating the folder or writing the file, returns false; the
			// stream is closed in the inner finally first.
			e.toString();
			return false;
		}
		return true;
	}

	@Override
	public ArrayList<Double> decodeFrame(byte[] data) {
		// Stays 0 unless the detection branch below runs, because only
		// CameraFinder.videoProcessing returns a status.
		int detectionStatus = 0;
		
		ArrayList<Double> rResultData = new ArrayList<Double>();

		try {
			//check time process frame
			
			if (activity.lastTimestamp == 0) 
				activity.lastTimestamp = System.currentTimeMillis();

			// Passes the frame height as the width and the frame width as the height before
			// fitting the frame to the view size.
			Size actual = new Size(getFrameHeight(), getFrameWidth());
			Size desired = new Size(getWidth(), getHeight());

			Size newSize = ImageUtil.fitSize(String.valueOf(appCode), actual, desired);

			// onPreExecute sets AppConstants.widthRatio to 0 and onPostExecute sets it back to 1,
			// so this slot shows whether processing is running.
			overlayValues[0] = AppConstants.widthRatio;
			overlayValues[1] = newSize.getWidth(); //1 -> w cua overlay
			overlayValues[2] = newSize.getHeight(); //2 -> h cua overlay
			boolean enabled = CameraFinder.enabled;

			// In automatic mode, slot 3 is -1 when the "bShowCS" preference is off; otherwise it
			// is 1.
			if (enabled) {
				boolean showCornerStones = preferences.getBoolean("bShowCS", true);
				overlayValues[3] = (double) (!showCornerStones ? -1 : 1);
			}
			else {
				overlayValues[3] = 1;
			}
			
			// Only one routine runs per frame, in this priority: capture display, autofocus
			// display, automatic detection, then plain image display.
			if (isVideoCapturing) {
				CameraFinder.videoShowing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(), data, overlayValues, appCode);
			}
			else if (isAutoFocusing) {
				CameraFinder.autoFocusRunShowing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(), data, overlayValues, appMode, appCode);
			}
			else if (CameraFinder.enabled) {
				detectionStatus = CameraFinder.videoProcessing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(), data, overlayValues, appMode, appCode, cameraSettings.getBlurThresholdForAutoFocus(), cameraSettings.getBlurThresholdForTakePicture(), cameraSettings.getDetectionLoop());
			}
			else {
				CameraFinder.imageModeShowing(getHolder().getSurface(), getFrameWidth(), getFrameHeight(), data, overlayValues, appMode, appCode);
			}
			
			// An IdleTask is queued on the activity's UI handler for every frame, whichever branch
			// ran.
			activity.uiHandler.post(new IdleTask(this));		

			
			// The status always comes first in the result, as a double; for example, 111 becomes
			// 111.0.
			rResultData.add(Double.valueOf(String.valueOf(detectionStatus)));
			
			// Statuses 0 and 222 return the status alone. Any other status adds overlayValues[8]
			// to [19], for a list of 13 numbers.
			if ((detectionStatus != 0) && (detectionStatus != 222)) {
				for (int i = 8; i < 20; i++) {
					rResultData.add(overlayValues[i]);
				}
			}

			if ((detectionStatus == 0) && (CameraFinder.enabled)) {
				activity.uiHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			
			// The counter is only reset on its tenth 111, so the ten need not be consecutive
			// frames. Status 0 frames in between do not clear it.
			if (detectionStatus == 111) {
				focusRetryCount++;

				// On the tenth 111, capture mode is marked, focus switches to macro or auto, the
				// detection preview is hidden, and autofocus starts if a shot is allowed.
				if (focusRetryCount == 10) {
					isVideoCapturing = true;  //Start capture								
					setFocusMode(true);

					if (autoFocus) {
						activity.sh01dPreview.setVisibility(View.GONE);
						if (isCaptureReady){
							startAutoFocus();
						}						
					}
					focusRetryCount = 0;
				}
			}

		} catch (Exception ExceptionObject) {
			ExceptionObject.toString();
		}

		// The listener is called on the main looper after every frame, even when the frame threw
		// an exception above.
		if (activatedListener != null) {
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because the listener may be replaced with null before the
					// posted task runs.
					if (activatedListener != null)
						activatedListener.onCameraActivated();
				}
			});
		}

		return rResultData;
	}

	/**
	 * Handles focus results from startAutoFocus. Its constructor ignores its argument, and it
	 * works through the outer view's fields.
	 */
	public class AutoFocusListener implements Camera.AutoFocusCallback {
		public AutoFocusListener(PreviewTouchListener2 previewTouchListener2) {
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Nothing is reset when no camera is supplied, so the focus flags keep their values.
			if (camera == null) {
				return;
			}

			try {
				// Both focus flags are cleared before the outcome is checked, so the next touch or
				// frame can start a new focus.
				isAutoFocusing = false;
				isFocusing = false;
				if (success) {
					// A shot needs a successful focus, autofocus support, isCaptureReady, no
					// pending touch focus, no visible notice and no shot lock; if any of the last
					// four fails, only the pending flag is cleared.
					if (autoFocus && isCaptureReady) {
						if (!isFocusPending && !activity.noticeHelper.isShowing() && !activity.shotLocked) {
							takePicture();
						}
						else {
							isFocusPending = false;
						}
					}
				}
				else {
					// fail
					if (isVideoCapturing) {
						// When a capture-mode focus fails, the focus mode goes back to fixed,
						// infinity or auto through setFocusMode(false).
						setFocusMode(false);
					}
					// The shutter is released only in manual mode; in automatic mode, detection
					// simply continues.
					activity.uiHandler.post(new Runnable() {

						@Override
						public void run() {
							if (!CameraFinder.enabled) {
								activity.releaseShutter();
							}
						}
					});
				}
				// Cleared whether focus succeeds or fails, so decodeFrame goes back to detection
				// on the next frame.
				isVideoCapturing = false;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A new AutoFocusListener is created for every request.
	 */
	public void startAutoFocus() {
		focusCompleted = false;
		activity.uiHandler.post(new Runnable() {
			@Override
			public void run() {
			}

		});

		try {
			if (camera != null) {
				Camera.AutoFocusCallback cameraAutoFocusCallback = new AutoFocusListener(null);

				Camera.Parameters params = camera.getParameters();
				List<String> focusModes = params.getSupportedFocusModes();
				
				// Focus is requested only when FOCUS_MODE_AUTO is supported. Without it, no
				// callback comes back and isAutoFocusing stays false.
				if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					isAutoFocusing = true;
					camera.autoFocus(cameraAutoFocusCallback);
				}				
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Set in finally, so it becomes true even when the request threw.
			focusCompleted = true;
		}
	}

	/**
	 * messageStatus 2 sets screen mode 5 and dialog mode 2, and any other value sets 4 and 1.
	 * origin 1 or 2 also copies the current codes into AppConstants and logs a separate event for
	 * each origin; origin 0 copies nothing.
	 */
	public void showMessage(String message, String title, int status, int messageStatus, int origin) {		
		if (messageStatus == 2) {
			activity.screenMode = 5;
			dialogMode = 2;
			ErrorLogger.postEvent(context2, ErrorLogger.EventCode.A0230A.ordinal(), 0, 0);
		}
		else {
			dialogMode = 1;
			activity.screenMode = 4;
			ErrorLogger.postEvent(context2, ErrorLogger.EventCode.A0221.ordinal(), 0, 0);
		}
		
		if (origin == 1) {			
			AppConstants.userId = studentCode;
			AppConstants.sheetId = sheetId;
			AppConstants.pageCode = pageCode;
			ErrorLogger.postEvent(context2, ErrorLogger.EventCode.A0234A.ordinal(), 0, 0);
		}
		else if (origin == 2) {
			AppConstants.userId = studentCode;
			AppConstants.sheetId = sheetId;
			AppConstants.pageCode = pageCode;
			ErrorLogger.postEvent(context2, ErrorLogger.EventCode.A0235A.ordinal(), 0, 0);
		}		
		// ErrorDialogClickListener gets status and messageStatus, and they decide what happens
		// when the dialog is closed.
		DialogUtil.showAlert(activity, null, message, title, new ErrorDialogClickListener(this, status, messageStatus));
	}

	/**
	 * Passes on every argument except errorCode to showMessage.
	 */
	public void showMessageWithCode(String message, String buttonTitle, ErrorHandler.ErrorCode errorCode, int status, int messageStatus, int origin) {
		showMessage(message, buttonTitle, status, messageStatus, origin);
	}

	/**
	 * Logs the shot, blocks further automatic shots, shows progress, then captures only if the
	 * capture log was written.
	 */
	public void takePicture() {
		AppDataHelper.updateCameraModeLabel(context2);
		ErrorLogger.postEvent(context2, ErrorLogger.EventCode.A02A3.ordinal(), 0, 0);
		// Blocks further automatic shots until showMessage or the processing task sets it back
		// to true.
		isCaptureReady = false;
		// Posted so that the dialog is shown on the UI thread, whichever thread calls this method.
		activity.uiHandler.post(new Runnable() {
			public void run() {
				activity.showProgressDialog();
			}
		});
		try {
			if (writeCaptureLog()) {
				// Removing the preview callback stops decodeFrame from getting frames while the
				// picture is taken.
				camera.setPreviewCallback(null);
				camera.addCallbackBuffer(null);

				// The JPEG goes to pictureCallback, a PictureTakenCallback bound to this view.
				camera.takePicture(shutterCallback, null, pictureCallback);
			}
			else {
				isVideoCapturing = false;
			}
		} catch (Exception ExceptionObject) {
			ExceptionObject.printStackTrace();
		}
	}

	public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {

		}
	};

	/**
	 * Writes one block per shot to system_log.txt: elapsed time, capture mode, camera settings,
	 * the last overlay values and the thresholds from settings.
	 */
	public final boolean writeCaptureLog() {

		// lastTimestamp holds a start time in milliseconds until here and then becomes whole
		// seconds by integer division. For example, a start at 1,000,000 ms and a shot at
		// 1,012,345 ms give 12.
		activity.lastTimestamp = (System.currentTimeMillis() - activity.lastTimestamp) / 1000;

		try {
			Camera.Parameters params = camera.getParameters();			
			DecimalFormat oDF = new DecimalFormat("#.##");
			// The true argument opens the file in append mode, so each shot adds to the earlier
			// entries.
			FileWriter oFW = new FileWriter(FileUtil.getFilePath(context2, "system_log.txt"), true);
			PrintWriter oPW = new PrintWriter(oFW);

			oPW.println();
			oPW.println("***************************");
			oPW.println("Log Time: " + DateUtils.getLogTime());
			oPW.println("Used time for capture picture: " + oDF.format(activity.lastTimestamp) + " seconds");
						
			if (CameraFinder.enabled)
				oPW.println("Capture type: Video mode (automatic)");
			else
				oPW.println("Capture type: Image mode (manual)");

			//camera's settings
			oPW.println("Camera focus mode: " + params.getFocusMode());
			oPW.println("Picture size (H,W) pixel: " + params.getPictureSize().height + "," + params.getPictureSize().width);
			
			oPW.println("Blur level: " + oDF.format(overlayValues[0]));
			// Contrast is the gap between slots 3 and 7 as a percentage of 255. For example, 200
			// and 73 give 100 × 127 / 255, which prints as 49.8.
			oPW.println("Contrast level (%): " + oDF.format(100 * (overlayValues[3] - overlayValues[7])/255));
			oPW.println("Pan (degree): " + oDF.format(overlayValues[4]));
			oPW.println("Tilt (degree): " + oDF.format(overlayValues[5]));
			oPW.println("Rotation (degree): " + oDF.format(overlayValues[6]));
			oPW.println("Blur level threshold for take picture: " + oDF.format(cameraSettings.getBlurThresholdForTakePicture()));
			oPW.println("Blur level threshold for run focus: " + oDF.format(cameraSettings.getBlurThresholdForAutoFocus()));
			oPW.println("Consecutive detection loop: " + Integer.toString(cameraSettings.getDetectionLoop()));

			oPW.close();
			oFW.close();
		} catch (IOException ioFileWriter) {
			ioFileWriter.printStackTrace();
			return false;
		}
		
		// Reset to 0 so that the next decodeFrame records a new start time.
		activity.lastTimestamp = 0;
		return true;
	}

	@Override
	public void showMessage(String jpegFileName1) {


		// Receives the saved picture's path, stops frame delivery, closes the progress dialog and
		// starts processing.
		AppDataHelper.updateCameraModeLabel(context2);

		ErrorLogger.postEvent(context2, ErrorLogger.EventCode.A02A3.ordinal(), 0, 0);
		// Ends true because of the finally block below, even if detaching the callbacks fails.
		isCaptureReady = false;
		try {

			camera.setPreviewCallback(null);
			camera.addCallbackBuffer(null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			isCaptureReady = true;
		}

		// The shutter alpha is restored only when a dialog is still showing, and the reference is
		// cleared.
		if ((activity.progressDialog != null) && activity.progressDialog.isShowing()) {
			activity.updateShutterAlpha(1);
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}		
		

		// Stores the picture path in index 0, which ImageProcessTask reads.
		ArrayList<String> numberCodeFileNames = CameraFinder.numberCodeFileNames;
		if (numberCodeFileNames.size() <= 0) {
			numberCodeFileNames.add(jpegFileName1);
		}
		else {
			numberCodeFileNames.set(0, jpegFileName1);
		}


		// Processing starts unless panorama is on in manual mode; in that case no task runs for
		// this picture.
		if (!cameraSettings.isPanorama() || CameraFinder.enabled) {
			new ImageProcessTask(getContext()).execute(new String[]{""});
		}
		// Clears capture mode so that decodeFrame goes back to detection when frames arrive again.
		isVideoCapturing = false;
	}

	@Override
	public void onPreviewSizeChanged(int width, int height) {
		try {
			new Date();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Unlike decodeFrame, this calls the listener directly on the current thread.
		if (activatedListener != null) {
			activatedListener.onCameraActivated();
		}
	}

	@Override
	public void onCameraClosed() {
	}

	/**
	 * onPreExecute locks the UI and sets CameraFinder's sizes, doInBackground reads the codes and
	 * checks them against the result database, and onPostExecute unlocks the UI and shows an error
	 * or opens the next screen. They pass results through the outer view's fields.
	 */
	public class ImageProcessTask extends AsyncTask {

		public Context context;
		public KadaiDatabase resultInfo;
		public int processResult = 0;
		public File tiffFile = null;
		public File binaryJpegFile = null;
		public File answerJpegFile = null;
		/**
		 * Read when the task is created, so the camera must be open at that point; onPreExecute
		 * and onPostExecute use it to switch the flash.
		 */
		public Camera.Parameters cameraParams = camera.getParameters();
		public String[] decodedBlocksStringArray;
		public String[] orientationOfPaperArray;

		public ImageProcessTask(Context context1) {
			context = context1;
		}

		@Override
		public void onPreExecute() {
			// The result database opened here for the current app code is also used by
			// onPostExecute for the upload and item checks.
			AppConstants.premiumFlag = true;  
			String userStr = AppDataHelper.getUserString("app_Cd");  
			resultInfo = AppUtil.openResultDatabase(context, userStr);
			// A width ratio of 0 reaches overlayValues[0] in decodeFrame during processing;
			// onPostExecute sets it back to 1.
			AppConstants.widthRatio = 0;
			overlay.postInvalidate();
			overlay.setBackgroundResource(R.color.A02CameraWhite);
			activity.guideView.setVisibility(View.INVISIBLE);
			activity.sh01dPreview.setVisibility(View.VISIBLE);

			if("2".equals(AppDataHelper.getUserString("app_Cd"))){
				activity.enpitsukunImage.setVisibility(View.VISIBLE);
				((AnimationDrawable) activity.enpitsukunImage.getBackground()).start();
			}
			activity.screenMode = 3;
			ErrorLogger.postEvent(context, ErrorLogger.EventCode.A0211.ordinal(), 0, 0);
			// Stops touches from starting a focus, and locks the activity while processing runs.
			isProcessing = true;
			activity.isLocked = true;

			activity.circleProgress.setVisibility(View.VISIBLE);
			activity.processView.setVisibility(View.VISIBLE);

			activity.progressBar.setProgress(0);
			activity.progressBar.setVisibility(View.VISIBLE);
			activity.percentText.setText("0%");
			activity.percentText.setVisibility(View.VISIBLE);
			activity.progressBar.invalidate();

			activity.paperListButton.setEnabled(false);
			activity.updateShutterAlpha(2);
			activity.shutterButton.setEnabled(false);
			activity.switchCameraButton.setEnabled(false);
			activity.headerView.disableControls();
			activity.resetShutter();
			// The torch is turned off for processing; onPostExecute chooses the flash state again.
			if (torchOn) {
				turnOffFlash(cameraParams);
			}	
			processResult = 0;
			
			//check time for process Photo
			SharedPreferences prefs = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE);
			// A missing value defaults to the current time plus 20 seconds; values under 16000 are
			// raised to 16000, so a stored 9000 becomes 16000.
			usedTime = prefs.getLong("UsedTime", System.currentTimeMillis() + 20 * 1000);
			if (usedTime < 16000)
				usedTime = 16000;
			
			// The first run sets the time to 16000 and clears the flag in that preference file.
			if (activity.firstTakePrefs.getBoolean("firstrun", true)) {
				// Dim lan dau la 16s
				activity.firstTakePrefs.edit().putBoolean("firstrun", false).commit();
				usedTime = 16000;
			}
			
			startTime = System.currentTimeMillis();
			
			// Replaces appCode with the logged-in user's app code before it is passed to
			// setParamater.
			UserDao user = new UserDao(context);
			user.open();
			UserRecord userModel = user.findUserById(AppDataHelper.getUserLong("user_Id"));
			user.dbHelper.close();
			appCode = Integer.parseInt(userModel.appCd);

			//set 4 size for processing
			long maxSize = 0;
			int[] sizeImage = new int[4];
			
			maxSize = cameraSettings.getHeightExportPhoto() * cameraSettings.getWidthExportPhoto();
			if (AppEnumUtils.isGooglePlayAvailable()) {
				// The shared default array is used itself, not a copy.
				sizeImage = AppConstants.defaultSize;
			}
			else {
				for (int i = 0; i < AppConstants.sizeTable[0].length; i++) {
					sizeImage[i] = AppConstants.sizeTable[0][i];
				}
				
				// Starts from row 0 and moves to row i+1 for each threshold the limit exceeds,
				// stopping at the first one it does not exceed. A limit above thresholds[0] and
				// [1] but not [2] uses row 2.
				for (int i = 0; i < AppConstants.thresholds.length; i++) {
					int th = AppConstants.thresholds[i];
					if (maxSize > th)
						for (int pars = 0; pars < AppConstants.sizeTable[i].length; pars++) {
							sizeImage[pars] = AppConstants.sizeTable[i + 1][pars];
						}
					else
						break;
				}				
			}		
			
			AppUtil.cascadeFilePath = FileUtil.getFilePath(context, "cornnerstonesCascade.xml");
			AppUtil.triangleFilePath = FileUtil.getFilePath(context, "Triangle.xml");
			
			SharedPreferences sharedPref = null;
			try {
				sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			}
			catch (Exception e) {
			}

			// Passes sizes 0 to 2, then 0, then size 3, with the app code, the "photoMode"
			// preference (default true) and the device class.
			CameraFinder.setParamater(sizeImage[0], sizeImage[1], sizeImage[2], AppUtil.cascadeFilePath, AppUtil.triangleFilePath, 0, sizeImage[3], appCode, sharedPref.getBoolean("photoMode", true), AppDataHelper.getDeviceClass());
		}

		@Override
		public Object doInBackground(Object[] params) {
			// Placeholder values, so a run that stops early still reports "0000"/"00" codes and
			// status "NC".
			processResult = 0;
			sheetId = "0000";
			studentCode = "0000";
			pageCode = "00";
			resultStatus = "NC";
			checkStatus = "NG";
			speakingFlag = "";

			try {
				// Later steps call set(0, …) on these lists, so each must have an entry at index
				// 0.
				ArrayList<String> imageFileNames = CameraFinder.imageFileNames;
				if (imageFileNames.size() <= 0) {
					imageFileNames.add("0000");
				}
				ArrayList<String> answerFileNames = CameraFinder.answerFileNames;
				if (answerFileNames.size() <= 0) {
					answerFileNames.add("0000");
				}
				ArrayList<String> pageFileNames = CameraFinder.pageFileNames;
				if (pageFileNames.size() <= 0) {
					pageFileNames.add("00");
				}

				// Panorama stitching runs only in manual mode.
				if (cameraSettings.isPanorama() && !CameraFinder.enabled) {
					//panorama mode is checked
					int checkStitchImage = CameraFinder.imageStitching(CameraFinder.numberCodeFileNames.get(0), true, false);
					CameraFinder.addImageFileNameStitching("", false);
					
					// A failed stitch returns early with resultStatus still "NC", so onPostExecute
					// shows ERR0004; progress stops before 100%.
					if (checkStitchImage != 0) {
						return ("None executed");
					}
				}
				
				// The mode is 0 for exam type, 1 when the app name is "Akapen", and 2 otherwise.
				int mockMode;
				UserDao user = new UserDao(context);
				user.open();
				UserRecord userModel = user.findUserById(AppDataHelper.getUserLong("user_Id"));
				user.close();
				appCode = Integer.parseInt(userModel.getAppCode());

				boolean isExamType = cameraSettings.isExamType();

				if (isExamType) {
					mockMode = 0;
				}
				else {
					String appName = CameraFinder.appName;
					if (appName != null && appName.equals("Akapen")) {
						mockMode = 1;
					}
					else {
						mockMode = 2;
					}
				}
				// Progress moves 20, 40, 60, 80 and 100, and each step updates the bar in
				// onProgressUpdate.
				publishProgress(new Integer[]{20}); //20%
				
				decodedBlocksStringArray = new String[24];
				orientationOfPaperArray = new String[1];
				// Fills processingResults, the 24 decoded block strings and the paper orientation
				// that is later sent to the preview screen.
				processResult = CameraFinder.imageProcessing(CameraFinder.numberCodeFileNames.get(0), mockMode, appCode, processingResults, decodedBlocksStringArray, orientationOfPaperArray);
				publishProgress(new Integer[]{40}); //40%

				double area = processingResults[2];
				double contrast = processingResults[3];
				double brightness = processingResults[4];
				double skewAngle = processingResults[5];
				double faceBlurThreshold = processingResults[6];
				// The cast to long drops the fraction, so 1.7 is stored as 1.
				double version = (long) processingResults[17];

				AppConstants.scaleFactor = version;
				

				// After an exam-type run, the app name is set from the exam paper type; non-exam
				// runs later use it to pick mode 1 or 2.
				if (mockMode == 0) {
					CameraFinder.appName = CameraFinder.getExamPaperType() != 1 ? "Mock" : "Akapen";
				}
					
				// Results 21, 10 and 22 are only logged here; they are not 3, so they end with
				// status "NC".
				if (processResult == 21) {
					double resultDetail = processingResults[20];
					ErrorLogger.screenId = "A02-1";
					ErrorLogger.errorCode = "ERR0004";
					ErrorLogger.eventMessage = "Detect answer paper error";
					ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
				}

				if (processResult == 10) {
					ErrorLogger.screenId = "A02-1";
					ErrorLogger.errorCode = "ERR0004";
					ErrorLogger.eventMessage = "Detect answer paper error";
					ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
				}

				if (processResult == 22) {
					ErrorLogger.screenId = "A02-1";
					ErrorLogger.errorCode = "ERR0004";
					ErrorLogger.eventMessage = "Detect answer paper error(angle check)";
					ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
				}

				publishProgress(new Integer[]{60});	//60%

				// Codes are decoded only when imageProcessing returns 3. 23 and 24 get their own
				// labels, and any other result ends with resultStatus "NC".
				if (processResult == 3) {
					int valueImageSize = (int) processingResults[20];

					// App "2" reads a 22-character code: characters 0–15 are the student code,
					// 16–17 the page code, and the rest the sheet id. A fallback "0000" is too
					// short, so all three keep their placeholders.
					if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
						String bmpFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + ".bmp";
						CameraFinder.writeShozemiComplexNumberCodeImage(bmpFileName);
						decodedCode = AppUtil.decodeNumberCode(context, bmpFileName, 22);

						if (decodedCode == null || decodedCode.length() <= 0) {
							decodedCode = "0000";
						}
						// Each part is taken only when the code is long enough; for example, an
						// 18-character code sets the student and page codes but keeps sheet
						// "0000".
						if ((decodedCode.length() >= 16)) {
							studentCode = decodedCode.substring(0, 16);
						}
						if (decodedCode.length() >= 18) {
							pageCode = decodedCode.substring(16, 18);
						}
						if (decodedCode.length() > 18) {
							sheetId = decodedCode.substring(18);
						}
						CameraFinder.imageFileNames.set(0, studentCode);
						CameraFinder.pageFileNames.set(0, pageCode);
						CameraFinder.answerFileNames.set(0, sheetId);
					}
					else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {					
						String bmpFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + ".bmp";
						CameraFinder.writeChumoshiComplexNumberCodeImage(bmpFileName);
						decodedCode = AppUtil.decodeNumberCodeRange(context, bmpFileName, 15, 16);
						if (decodedCode == null || decodedCode.length() <= 0) {
							decodedCode = "0000";
						}
						// 15 characters split into a 13-character student code and a 2-character
						// page code. The 16-character form uses fixed page "11" and sheet "2929".
						if ((decodedCode.length() == 15)) {
							studentCode = decodedCode.substring(0, 13);
							pageCode = decodedCode.substring(13, 15);
							sheetId = "0000";
						}
						else if (decodedCode.length() == 16) { //16桁
							studentCode = decodedCode;
							pageCode = "11";
							sheetId = "2929";
						}
						CameraFinder.imageFileNames.set(0, studentCode);
						CameraFinder.pageFileNames.set(0, pageCode);
						CameraFinder.answerFileNames.set(0, sheetId);
					}
					else {						
						// Other apps read a 4-character sheet id from its own image first; the
						// student code image is then written using that sheet id.
						String bmpFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_sheet_id" + ".bmp";
						CameraFinder.writeSheetIdImage(bmpFileName);
						sheetId = AppUtil.decodeNumberCode(context, bmpFileName, 4);
						if (sheetId == null || sheetId.length() <= 0) {
							sheetId = "0000";
						}						
						CameraFinder.answerFileNames.set(0, sheetId);

						bmpFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + ".bmp";
						CameraFinder.writeNumberCodeImage(bmpFileName, sheetId);
						// The student code is 8 characters for app "4" and 16 otherwise.
						int studentCodeExpectedCodeLength = "4".equals(AppDataHelper.getUserString("app_Cd")) ? 8 : 16;
						studentCode = AppUtil.decodeNumberCode(context, bmpFileName, studentCodeExpectedCodeLength);
						if (studentCode == null || studentCode.length() <= 0) {
							studentCode = "0000";
						}
						CameraFinder.imageFileNames.set(0, studentCode);
						
						// A page code is read from the image only for sheet "5555". Sheets "2929",
						// "3333" and "0423" always get "11", and all others keep "00".
						if ("5555".equals(sheetId)) {
							bmpFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_page_code" + ".bmp";
							CameraFinder.writePagesImage(bmpFileName);
							pageCode = AppUtil.decodeNumberCode(context, bmpFileName, 2);
							if (pageCode == null || pageCode.length() <= 0) {
								pageCode = "00";
							}
							CameraFinder.pageFileNames.set(0, pageCode);							
						}
						else if (("2929".equals(sheetId)) || ("3333".equals(sheetId)) || ("0423".equals(sheetId))) {
							pageCode = "11";
							CameraFinder.pageFileNames.set(0, pageCode);
						}
					}
					// Which files are written depends on the app code, and the check below tests
					// exactly these files.
					if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
						String jpegFileName2 = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_binary" + ".jpg";
						CameraFinder.writeColorJpegImage(jpegFileName2);
						binaryJpegFile = new File(jpegFileName2);
					}
					else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
						String jpegFileName2 = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_binary" + ".jpg";
						CameraFinder.writeColorJpegImage(jpegFileName2);
						binaryJpegFile = new File(jpegFileName2);
						jpegFileName2 = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_answer" + ".jpg";
						CameraFinder.writeColorJpegImageAnswer(jpegFileName2);
						answerJpegFile = new File(jpegFileName2);
					}
					else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
						String jpegFileName2 = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_binary" + ".jpg";
						CameraFinder.writeColorJpegImage(jpegFileName2);
						binaryJpegFile = new File(jpegFileName2);
					}
					else {
						// Apps other than 2, 3 and 4 write only a binary PNG, so binaryJpegFile
						// stays null for them.
						CameraFinder.writeBinaryImage(CameraFinder.numberCodeFileNames.get(0).replace(".png","") + "_binary" + ".png");
					}
					publishProgress(new Integer[]{80});	//80%
					
					// The TIFF is written for apps other than "2" and "4". A save error is ignored
					// here, and a missing file is caught by the exists check below.
					if (!"2".equals(AppDataHelper.getUserString("app_Cd")) && !"4".equals(AppDataHelper.getUserString("app_Cd"))) {
						String tiffFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png","") + ".tiff";
						try {
							CameraFinder.saveTiff(tiffFileName);
						}
						catch (Exception ex) {
							ex.toString();
						}
						tiffFile = new File(tiffFileName);
					}
					
					// Required output files per app code: "0" and "1" need the TIFF; "2" and "4" need
					// the binary JPEG; "3" needs both JPEGs and the TIFF.
					if ((("0".equals(AppDataHelper.getUserString("app_Cd")) || "1"
							.equals(AppDataHelper.getUserString("app_Cd"))) && tiffFile.exists())
							|| ("2".equals(AppDataHelper.getUserString("app_Cd")) && binaryJpegFile.exists())
							|| ("3".equals(AppDataHelper.getUserString("app_Cd")) && binaryJpegFile.exists()
							&& answerJpegFile.exists() && tiffFile.exists())
							|| ("4".equals(AppDataHelper.getUserString("app_Cd")) && binaryJpegFile.exists())) {
						String studentDataFileName = studentCode;
						if (studentDataFileName != null) {
							// A 16-character code outside app "3" is looked up in the main table,
							// or the sho table for app "2". Sheet "2929" passes on the name alone
							// and also reads the speaking flag.
							if (studentDataFileName.length() == 16 && !"3".equals(AppDataHelper.getUserString("app_Cd"))) {
								resultStatus = "OK";
								if (!resultInfo.fileExists()) {
									checkStatus = "NFDB";
								}
								else {
									resultInfo.open();
									database = resultInfo.getDatabase();
									if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
										tangenName = resultInfo.getShoTangenName(studentCode, database);
									}
									else {
										tangenName = resultInfo.getMainTangenName(studentCode, database);
									}
									if (tangenName != null && !tangenName.equals("")) {
										if ("2929".equals(sheetId)) {
											checkStatus = "OK";
											speakingFlag = resultInfo.getMainSpeakingFlg(studentCode, database);
										}
										else {
											if ("1009".equals(sheetId)) {
												totalPage = resultInfo.getShoTotalPage(studentCode, database);
											}
											else {
												totalPage = resultInfo.getMainTotalPage(studentCode, database);
											}
											// The second page character must equal the total page
											// count. For example, page "23" with total "3" gives
											// "OK", and page "22" gives "NG".
											String secondPageCode = pageCode.substring(1, pageCode.length());
											if (secondPageCode.equals(totalPage)) {
												checkStatus = "OK";
											}
											else {
												checkStatus = "NG";
											}
										}
									}
									else {
										checkStatus = "NG";
									}
									resultInfo.close();
								}
							}
							else if (studentDataFileName.length() == 13 || studentDataFileName.length() == 16) {
								resultStatus = "OK";
								if (!resultInfo.fileExists()) {
									checkStatus = "NFDB";
								}
								else {
									resultInfo.open();
									database = resultInfo.getDatabase();
									tangenName = resultInfo.getChumoshiTangenName(studentCode, database);
									if (tangenName != null && !tangenName.equals("")) {
										totalPage = resultInfo.getChumoshiTotalPage(studentCode, database);
										String secondPageCode = pageCode.substring(1, pageCode.length());
										if (secondPageCode.equals(totalPage)) {
											checkStatus = "OK";
											speakingFlag = resultInfo.getChumoshiSpeakingFlg(studentCode, database);
										}
										else {
											checkStatus = "NG";
										}
									}
									else {
										checkStatus = "NG";
									}
									resultInfo.close();
								}
							}
							else if (studentDataFileName.length() == 8) {
								resultStatus = "OK";
								if (!resultInfo.fileExists()) {
									checkStatus = "NFDB";
								}
								else {
									resultInfo.open();
									database = resultInfo.getDatabase();
									tangenName = resultInfo.getGjoChumoshiTangenName(studentCode, database);
									checkStatus = (tangenName != null && !tangenName.equals("")) ? "OK" : "NG";
									resultInfo.close();
								}
							}
							else {
								resultStatus = "NG";
							}
						}
						else {
							resultStatus = "NC";
						}
					}
					else if ("2".equals(AppDataHelper.getUserString("app_Cd")) && !binaryJpegFile.exists()
							|| "3".equals(AppDataHelper.getUserString("app_Cd"))
							&& (!binaryJpegFile.exists() || !answerJpegFile.exists())
							|| "4".equals(AppDataHelper.getUserString("app_Cd")) && !binaryJpegFile.exists()) {
						resultStatus = "jpeg_save_failed";
					}
					else {						
						resultStatus = "NC";
					}
				}
				else if (processResult == 23) {
					resultStatus = "bad_alloc";
				}
				else if (processResult == 24) {
					resultStatus = "start_coordinate_is_not_gray";
				}
				else {
					resultStatus = "NC";
				}
			}
			catch (Exception com) {
				com.printStackTrace();
				// A failed step ends as "NC", not with a result set before it.
				resultStatus = "NC";
			}

			// Reached after success and after a caught exception, but not after the early panorama
			// return.
			publishProgress(new Integer[]{100});

			return "Executed";
		}

		@Override
		public void onProgressUpdate(Object[] progress) {
			// publishProgress is called with Integer arrays, so the varargs array really is an
			// Integer[] and this cast holds.
			Integer[] numbers = (Integer[]) progress;
			super.onProgressUpdate(numbers);
			activity.progressBar.setProgress(numbers[0]);
			activity.percentText.setText(numbers[0] + "%");
		}

		@Override
		public void onPostExecute(Object result) {


			// Passed with each ERR0004 message below.
			ErrorHandler.ErrorCode resultCode = ErrorHandler.ErrorCode.ERR0004;

			// Deletes the captured PNG and its matching BMP. The _binary, _answer, _sheet_id and
			// TIFF files are not deleted here.
			ArrayList<String> numberCodeFileNames = CameraFinder.numberCodeFileNames;
			String numberCodeFileName = numberCodeFileNames.get(0);
			String bmpFileName = numberCodeFileName.replace(".png", ".bmp");

			File file = new File(numberCodeFileName);
			if (file.exists()) {
				file.delete();
			}
			File bmpFile = new File(bmpFileName);
			if (bmpFile.exists()) {
				bmpFile.delete();
			}		

			AppConstants.premiumFlag = false;			
			AppConstants.widthRatio = 1;			
			overlay.setBackgroundResource(R.color.A02CameraTransparent);
			activity.guideView.setVisibility(View.VISIBLE);

			// The detection preview stays visible in automatic mode.
			if (!CameraFinder.enabled) {
				activity.sh01dPreview.setVisibility(View.GONE);
			}
			// With the torch on, the flash is turned off. Otherwise the "bFlash" preference,
			// default true, decides whether the torch is turned on.
			if (!torchOn){
				if (preferences.getBoolean("bFlash", true)) {
					turnOnTorch(cameraParams);
				}
				else {
					turnOffFlash(cameraParams);
				}
			}else{
				turnOffFlash(cameraParams);
			}

			isProcessing = false;
			activity.isLocked = false;
			isCaptureReady = true;
			SharedPreferences prefs = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE);
			long endTime = System.currentTimeMillis();
			// The measured time is saved for the next onPreExecute, which raises it to at least
			// 16000.
			usedTime = endTime - startTime;
			prefs.edit().putLong("UsedTime", usedTime).commit();
			
			activity.updateShutterAlpha(1);
			activity.shutterButton.setEnabled(true);	
			activity.switchCameraButton.setEnabled(true);	
			activity.headerView.enableControls();
			if (activity.paperList.size() > 0) {
				activity.paperListButton.setEnabled(true);
			}
			else {
				activity.paperListButton.setEnabled(false);
			}

			activity.circleProgress.setVisibility(View.INVISIBLE);
			activity.progressBar.setVisibility(View.INVISIBLE);
			activity.percentText.setText("");
			activity.percentText.setVisibility(View.GONE);
			
			activity.processView.setVisibility(View.GONE);
			if("2".equals(AppDataHelper.getUserString("app_Cd"))){
				((AnimationDrawable) activity.enpitsukunImage.getBackground()).stop();
				activity.enpitsukunImage.setVisibility(View.GONE);
			}

			// With a retry count of 2 or more, status 2 is passed to the dialog listener;
			// otherwise status 1.
			if (resultStatus.equals("NC")) {
				if (AppConstants.retryCount >= 2) {
					showMessageWithCode(ErrorHandler.getErrorMessage("ERR0004"), activity.getString(R.string.ok), resultCode, 2, 1, 0);
				}
				else {
					showMessageWithCode(ErrorHandler.getErrorMessage("ERR0004"), activity.getString(R.string.ok), resultCode, 1, 1, 0);
				}
			}			
			else if (resultStatus.equals("jpeg_save_failed")) {
				showMessage(ErrorHandler.getErrorMessage("ERR0006"), activity.getString(R.string.ok), 1, 1, 0);
			}
			else if (resultStatus.equals("bad_alloc")) {
				DialogUtil.showAlert(activity, null, activity.getString(R.string.txt_error_kill_app),
						"はい",
						new ResetClickListener(this));
				postUiUpdate();
				activity.guideView.setVisibility(View.VISIBLE);
			}
			else if (resultStatus.equals("start_coordinate_is_not_gray")) {
				// The same four-field logging pattern as in doInBackground, with code ERR0033.
				ErrorLogger.screenId = "A02-1";
				ErrorLogger.errorCode = "ERR0033";
				ErrorLogger.eventMessage = "Start Coordinate is not gray";
				ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
				showMessage(ErrorHandler.getErrorMessage("ERR0033"), activity.getString(R.string.ok), 1, 1, 0);
			}
			else {
				// Only sheet ids "2929", "5555", "3333", "1009", "0000" and "0423" continue to the
				// page and student checks.
				if (!"2929".equals(sheetId) && !"5555".equals(sheetId) && !"3333".equals(sheetId) && !"1009".equals(sheetId) && !"0000".equals(sheetId) && !"0423".equals(sheetId)) {
					// The unknown sheet id is passed to showErrorDialog, which picks its message
					// by whether the id contains "?".
					showErrorDialog(sheetId);
				}
				else {
					String tempWorkPageCode = pageCode;
					boolean pageCodeValid = true;

					// A page code must be two digits from 1 to 9, the first no greater than the
					// second. "12" passes; "21", "10" and the placeholder "00" fail.
					if (tempWorkPageCode.indexOf("?") != -1 || tempWorkPageCode.indexOf("0") != -1) {
						pageCodeValid = false;
					}
					else if (tempWorkPageCode.length() == 2) {
						String fPage, lPage;
						fPage = tempWorkPageCode.substring(0, 1);
						lPage = tempWorkPageCode.substring(1, 2);
						try {
							if (Integer.parseInt(fPage) > Integer.parseInt(lPage)) {
								pageCodeValid = false;
							}
						}
						catch (NumberFormatException nfe) {
							pageCodeValid = false;
						}
					}
					else {
						pageCodeValid = false;
					}

					// Each failed check shows one dialog and returns, so later checks and the
					// screen change do not run.
					if (!pageCodeValid) {
						showErrorDialog(pageCode);
						return;
					}

					String tempStudentCode = studentCode;

					boolean studentCodeValid = true;

					if (tempStudentCode.indexOf("?") != -1) {
						studentCodeValid = false;
					}
					else {
						String appCode = AppDataHelper.getUserString("app_Cd");
						int len = tempStudentCode.length();
						// App code "3" requires 13 or 16 characters, "4" exactly 8, and all others
						// exactly 16.
						if (!(("3".equals(appCode) || "4".equals(appCode) || len == 16) && !("3".equals(appCode) && !(len == 13 || len == 16)) && !("4".equals(appCode) && len != 8))) {
							studentCodeValid = false;
						}
					}
					// Only "OK" passes, so "NFDB" (no database file) fails here like "NG".
					if (!studentCodeValid || (!checkStatus.equals("OK"))) {
						showErrorDialog(studentCode);
						return;
					}
					// Both checks use the result database opened in onPreExecute and the speaking
					// flag from doInBackground.
					if (!ScanStateUtil.checkUploadAllowed(context, resultInfo, speakingFlag)) {
						showMessage(ErrorHandler.getErrorMessage("ERR0035"), activity.getString(R.string.ok), 1, 1, 0);
						return;
					}
					if (!ScanStateUtil.checkItemAllowed(context, studentCode, resultInfo, speakingFlag)) {
						showMessage(ErrorHandler.getErrorMessage("ERR0036"), activity.getString(R.string.ok), 1, 1, 0);
						return;
					}
					
					if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
						boolean checkCode = checkStudentCode(studentCode, context);
						if (!checkCode) {
							showMessage(ErrorHandler.getErrorMessage("ERR0034"), activity.getString(R.string.ok), 1, 1, 0);
							return;
						}
					}					

					// On success, the retry count is cleared, the speaking flag is saved, and the
					// camera activity finishes once the preview screen starts.
					previewActive = false;

					AppConstants.retryCount = 0;
					AppDataHelper.saveUserString("speaking_flg", speakingFlag);

					// The orientation string from imageProcessing goes to the preview screen as
					// "preview_black_belt_flag".
					Intent mIntentDoPreview = new Intent(getContext(), A03PreviewScreenActivity.class);
					mIntentDoPreview.putExtra("preview_black_belt_flag", orientationOfPaperArray[0]);
					getContext().startActivity(mIntentDoPreview);
					activity.finish();
				}
			}				
		}

		//end ImageProcessTask
	}

	/**
	 * All dialogs from here use status 1 and messageStatus 2, which sets screen mode 5.
	 */
	public void showErrorDialog(String code) {
		String noticeMessage;
		String noticeDialogTitle = activity.getString(R.string.ok);
		int noticeDialogMessageType = 2;

		// A "?" marks an unread character and gives the ERR0007 message with origin 1; any other
		// code gives ERR0008 with origin 2. App "4" uses the _FOUR_SKILLS keys.
		if (code.indexOf("?") != -1) {
			noticeMessage = ErrorHandler.getErrorMessage("4".equals(AppDataHelper.getUserString("app_Cd")) ? "ERR0007_FOUR_SKILLS" : "ERR0007");
			noticeDialogMessageType = 1;
		}
		else {
			noticeMessage = ErrorHandler.getErrorMessage("4".equals(AppDataHelper.getUserString("app_Cd")) ? "ERR0008_FOUR_SKILLS" : "ERR0008");
		}
		showMessage(noticeMessage, noticeDialogTitle, 1, 2, noticeDialogMessageType);	
	}

	/**
	 * Compares the first 10 characters of the user's first exam entry with the current student
	 * code; a user with no entries passes. It is reached only with 13- or 16-character codes,
	 * which are long enough for the student code's substring.
	 */
	public boolean checkStudentCode(String studentCode1, Context context) {

		// Init DB
		UserDao user = new UserDao(context);
		ExamDao db = new ExamDao(context);
		boolean finalCheck = false;

		try {
			db.open();
			user.open();
			long userId = AppDataHelper.getUserLong("user_Id");			
			UserRecord userModel = user.findUserById(userId);
			long nUserID = userModel.id;
			ArrayList<ExamEntry> tmpList = (ArrayList<ExamEntry>) db.findByUser(nUserID);
			// Only the first entry returned by findByUser is compared.
			if (tmpList.size() != 0) {
				String substr1 = tmpList.get(0).kadai.substring(0, 10);
				String substr2 = studentCode.substring(0, 10);
				if (substr1.equals(substr2)) {
					finalCheck = true;
				}
			}
			else {
				finalCheck = true;
			}			
		}
		finally {
			// Both helpers are closed even when opening or a lookup throws.
			db.helper.close();
			user.dbHelper.close();
		}
		return finalCheck;
	}

	public void postUiUpdate() {
		activity.uiHandler.post(new PreviewRestartTask(this));
	}

	/**
	 * true picks macro focus, or auto; false picks fixed, then infinity, then auto. The autoFocus
	 * flag follows whether auto is supported.
	 */
	public void setFocusMode(boolean bool) {
		try {
			// set init focus mode
			if (camera == null)
				return;

			parameters = camera.getParameters();
			List<String> supportedMode = parameters.getSupportedFocusModes();

			// Refreshed on every call, so touch focus and capture mode follow the camera in use.
			if(supportedMode.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				autoFocus = true;
			else
				autoFocus = false;
			// Called with true by the ten-frame trigger in decodeFrame, and with false after a
			// failed capture-mode focus.
			if (bool) {
				if (supportedMode.contains(Camera.Parameters.FOCUS_MODE_MACRO))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				else if (supportedMode.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			else {
				// If none of the listed modes is supported, the current mode is kept and the
				// parameters are still written back.
				if (supportedMode.contains(Camera.Parameters.FOCUS_MODE_FIXED))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				else if (supportedMode.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
				}
				else if (supportedMode.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			// Any exception from reading or applying the parameters is printed and the camera
			// keeps its previous settings.
			camera.setParameters(parameters);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Must be called before frames or touches arrive, since decodeFrame, the touch handler and the
	 * task all use this activity.
	 */
	public void setMainActivity(A02CameraActivity cameraActivity) {
		activity = cameraActivity;
	}

	@Override
	public void setOnCameraActivatedListener(CameraActivatedListener listener) {
		activatedListener = listener;
	}
}
