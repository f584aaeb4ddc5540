/*
 * Runs the camera screen. It picks one of three preview views by device model and whitelist, and
 * switches between in-app shooting and an external camera activity according to the static
 * CameraFinder.enabled flag, which syncPhotoMode keeps in sync with the "photoMode" preference.
 * onCreate reads error-dialog extras; onResume builds the whole layout while firstLaunch is true,
 * sizes the bars, loads the exam list and schedules the focus tip. In manual mode it either waits
 * for the preview to activate and hands it a file prepared by A022ExternalCameraActivity, or
 * launches that activity; onActivityResult records the returned path. setBusy and
 * externalCameraActive gate input while the external camera is in use.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtil;
import app.device.info.DeviceInfo;
import app.ui.CameraCloseListener;
import app.ui.FocusTipRunnable;
import app.ui.OpenUserSettingsListener;
import app.ui.SessionActivity;
import app.camera.callback.CameraEventListener;
import app.kadai.scan.camera.shared.core.device.dialog.NoticeHelper;
import app.views.GuideOverlayView;
import app.camera.preview.CameraPreview;
import app.camera.preview.CameraPreview2;
import app.camera.preview.OverlayView;
import app.camera.preview.ResultHolder;
import app.exam.dao.ExamDao;
import app.exam.model.ExamEntry;
import app.submit.HeaderView;
import app.errorlog.ErrorLogger;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.CameraSettings;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.business.UserSettingActivity;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImageSH01D;

/**
 * Serves as the click listener for the shutter button only; other buttons are wired through layout
 * handlers or their own listeners.
 */
public class A02CameraActivity extends SessionActivity implements View.OnClickListener {

	/**
	 * While true, onResume rebuilds the layout from scratch. onPause clears it only once a preview
	 * view exists, so a pause before setup keeps it true.
	 */
	public boolean firstLaunch = true;

	public GuideOverlayView guideView = null;
	public RelativeLayout cameraLayout = null;
	public FrameLayout rootLayout = null;
	public ImageView shutterButton = null;

	/**
	 * Set by showHelpDialog and cleared when the help cover is tapped. While set, shutter clicks
	 * are ignored and regaining window focus does not restore the header theme.
	 */
	public boolean shotLocked = false;

	/**
	 * Read by onBackPressed and onPause to pick the logged event code: 2 to 5 select specific
	 * codes, any other value the default code.
	 */
	public int screenMode = 1;
	/**
	 * True from the end of showHelpDialog until the help cover is tapped.
	 */
	public boolean showFlag = false;

	public SharedPreferences firstTakePrefs = null;
	public AndroidProcessImage imgCamera01 = null;
	public AndroidProcessImage2 imgCamera2;

	public ImageView darkEvImage = null;

	public HeaderView headerView;
	public long lastTimestamp = 0L;
	public final Handler uiHandler = new Handler();

	/**
	 * Taken from the DIALOG_HELP_SHOW extra, default 0. Value 1 shows the auto-shot help in auto
	 * mode; any nonzero value asks the external camera to show its help.
	 */
	public int helpFlag = 0;

	public List<ExamEntry> paperList = null;

	public ExamDao mDatabase = null;
	/**
	 * While set, no options menu appears, menu items are refused and back does not open the
	 * tutorial.
	 */
	public boolean isLocked = false;

	public AndroidProcessImageSH01D sh01dCamera = null;
	public OverlayView overlay;

	public SharedPreferences prefs;
	public ImageView switchCameraButton;
	public TextView shotModeText;
	public ProgressBar circleProgress;
	public ProgressBar progressBar;
	public TextView percentText;
	public View processView;
	public ResultHolder resultHolder;
	public NoticeHelper noticeHelper;
	public boolean isSH01D;
	public boolean isF05D;
	public ImageView transparentCover;
	/**
	 * SH-01D / F-05D の処理中カバー（transparentCover と同じビュー）。他の端末では null。
	 */
	public ImageView sh01dPreview;
	public ImageView tempCover;
	public FrameLayout.LayoutParams lWrap;
	public FrameLayout.LayoutParams lFull;
	public FrameLayout.LayoutParams lLayout;
	public Button paperListButton;
	public ImageView tempImage;
	public LinearLayout helpTextLayout;

	public ImageView enpitsukunImage;

	/**
	 * Incremented on each resume that reaches the torch step.
	 */
	public int cameraCallCount = 1;
	public boolean checkBackMessage = false;
	public boolean sendLogFlag = false;
	/**
	 * -1 means no pending dialog. onResume shows the camera error dialog when this is zero or more
	 * and sendLogFlag is set, then resets both.
	 */
	public int dialogType = -1;

	/**
	 * Guards scheduleTimeout against stacking posts; cancelAutoShot resets it.
	 */
	public boolean autoShotScheduled = false;

	/**
	 * Carries the delayed FocusTipRunnable; cancelAutoShot removes everything queued on it.
	 */
	public Handler mAutoShotH = new Handler();

	/**
	 * Cancelled by cancelAutoShot if set.
	 */
	public Toast toast;

	/**
	 * Obtained in onCreate, used in onPause to unregister sensorListener, and cleared in
	 * onDestroy.
	 */
	public SensorManager manager;

	/**
	 * カメラ起動の通知を受けるリスナ。AndroidProcessImage はこの型で onCameraActivated を呼ぶ。
	 */
	public interface CameraActivatedHandler extends CameraEventListener.CameraActivatedListener {
	}

	/**
	 * AndroidProcessImage2 が使う型。CameraActivatedHandler でもあるので、どのプレビューにも渡せる。
	 */
	public interface CameraActivatedCallback extends CameraActivatedHandler {
	}


	/**
	 * Handles only TYPE_LIGHT events, reading the first value; any exception there is swallowed.
	 * onPause unregisters it.
	 */
	public SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				try {
					float currentReading = event.values[0];
				} catch (Exception ex) {
					ex.toString();
				}
			}
		}
	};

	/**
	 * Posts one FocusTipRunnable 15 s (15000 ms) later. autoShotScheduled stops repeated calls from
	 * stacking more posts until cancelAutoShot clears it.
	 */
	public void scheduleTimeout() {
		// A second call while a post is pending does nothing, so only one tip is queued at a time.
		if (!autoShotScheduled) {
			autoShotScheduled = true;
			// Recreated if cleared, so postDelayed has a handler to use.
			if (mAutoShotH == null) {
				mAutoShotH = new Handler();
			}

			mAutoShotH.postDelayed(new FocusTipRunnable(this), 15000L);
		}
	}

	/**
	 * Ignored while shotLocked. Dispatches in the same device order as the rest of the class:
	 * SH-01D/F-05D use sh01dCamera, whitelisted devices finish the capture on imgCamera2, and
	 * others mark imgCamera01 as capturing and start autofocus when it supports it.
	 */
	@Override
	public void onClick(View view) {
		if (view == shutterButton && !shotLocked) {
			resetShutter();
			if (!isSH01D && !isF05D) {
				if (AppDataHelper.isDeviceWhitelisted()) {
					imgCamera2.finishCapture();
				} else {
					imgCamera01.capturing = true;
					imgCamera01.setFocusMode(true);
					if (imgCamera01.autoFocus) {
						imgCamera01.startAutoFocus();
					}
				}
			} else {
				sh01dCamera.isVideoCapturing = true;
				sh01dCamera.setFocusMode(true);
				if (sh01dCamera.autoFocus)
					sh01dCamera.startAutoFocus();
			}
		}
	}

	/**
	 * Adds a single item with id 1, which onOptionsItemSelected maps to UserSettingActivity.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is offered while isLocked is set.
        if (isLocked) {
            return false;
        }
        menu.add(0, 1, 1, "設定").setIcon(android.R.drawable.ic_menu_manage);
        return true;
    }

    /**
     * Returns false while locked. Ids 0 and 1 open activities, id 2 shows the package version in
     * an alert; any other id is still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isLocked) {
            return false;
        }
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(this, A06UserScreenActivity.class));
                return true;
            case 1:
                startActivity(new Intent(this, UserSettingActivity.class));
                return true;
            case 2:
                String version = "";
                PackageManager pm = this.getPackageManager();
                try {
                    // If the package lookup fails the stack trace is printed and the alert is
                    // still shown.
                    PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
                    version = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DialogUtil.showAlert(this, "About Us", "Android Example version: " + version, "Ok", null);
                return true;
        }
        return true;
    }


    /**
     * Has three phases: the first-run build guarded by firstLaunch, the manual-mode branch that
     * either waits to show a prepared file or falls through to launch the external camera, and the
     * torch and pending-error handling. Each early exit still calls super.onResume.
     */
    @Override
    public void onResume() {

        // onCreate makes the same check, so in this case no state was initialized and setup is
        // skipped entirely until a later resume passes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (!hasAllPermissions() || AppDataHelper.getUserString("mem_Code") == null)) {
            super.onResume();
            return;
        }

        if (firstLaunch) {

            try {
                String imageSaveDir = FileUtil.getStoragePath(this) + "/";
                String fileOutPutPath = FileUtil.getFilePath(this, "ImageResultGJO") + "/";
                // Output directories are set before any preview is created.
                CameraFinder.setFileOutputPath(imageSaveDir, fileOutPutPath);


                // Loads the saved mode (default true) into CameraFinder.enabled before the help
                // and shutter choices below read it.
                syncPhotoMode(true);

                // A fresh FrameLayout becomes the content view; every overlay below is stacked on
                // it above the inflated camera layout.
                rootLayout = new FrameLayout(getApplicationContext());
                setContentView(rootLayout);

                LayoutInflater inflater = getLayoutInflater();
                View layout2 = null;

                // Four layouts: the whitelist chooses the camera1 or camera2 layout, and app_Cd
                // "2" chooses its own variant of each.
                if (!AppDataHelper.isDeviceWhitelisted()) {
                    if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                        layout2 = inflater.inflate(R.layout.a02_camera_shozemi, rootLayout, false);
                    } else {
                        layout2 = inflater.inflate(R.layout.a02_camera, rootLayout, false);
                    }
                } else {
                    if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                        layout2 = inflater.inflate(R.layout.a02_camera2_shozemi, rootLayout, false);
                    } else {
                        layout2 = inflater.inflate(R.layout.a02_camera2, rootLayout, false);
                    }
                }

                rootLayout.addView(layout2);
                Display display = getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();
                int statusBarHeight = AppUtil.getStatusBarHeight(this);
                int controlOverheadHeight = statusBarHeight ;
                // Example for a 1080x1920 display with a 72 px status bar: usableHeight = 1848,
                // previewHeight = 1920 * 3 / 4 = 1440, barHeight = (1848 - 1440) / 2 = 204. The top
                // and bottom bars each get 204 px. previewHeight comes from the full height, not
                // usableHeight, and integer division truncates.
                int usableHeight = height - controlOverheadHeight;
                int previewHeight = height * 3 / 4;
                int barHeight = usableHeight - previewHeight;
                barHeight = barHeight / 2;
                // Both bars get the same height, so the preview area sits between them.
                LinearLayout ll = (LinearLayout) findViewById(R.id.some_id_if_needed);
                ViewGroup.LayoutParams params22 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
                ll.setLayoutParams(params22);
                LinearLayout ll1 = (LinearLayout) findViewById(R.id.llayout_bottom);
                ViewGroup.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
                ll1.setLayoutParams(params2);

                // The same three-way device order decides which preview field is set below and
                // which one later code calls.
                resultHolder = new ResultHolder();
                // Both MODEL and DEVICE must match. These flags select one of three preview paths
                // used everywhere below: sh01dCamera for these two devices, imgCamera2 for
                // whitelisted devices, imgCamera01 otherwise. Only the chosen field is assigned and the others
                // stay null, so every branch on these flags must follow the same order.
                isSH01D = Build.MODEL.equals("SH-01D") && Build.DEVICE.equals("SH01D");
                isF05D = Build.MODEL.equals("F-05D") && Build.DEVICE.equals("blaze");

                // The guide overlay is built for every device but stays visible only on SH-01D and
                // F-05D.
                guideView = new GuideOverlayView(this, width, height, statusBarHeight, barHeight);
                if (!isSH01D && !isF05D) {
                    guideView.setVisibility(FrameLayout.INVISIBLE);
                }

                // Shared layout params for the covers; startExternalCamera clears them before
                // leaving the screen.
                lFull = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lFull.gravity = Gravity.CENTER;


                lWrap = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lWrap.gravity = Gravity.CENTER;


                // Two thirds of the width (720 px at 1080) and a bottom margin of barHeight / 5
                // (40 px when barHeight is 204).
                lLayout = new FrameLayout.LayoutParams(
                        width * 2 / 3, FrameLayout.LayoutParams.WRAP_CONTENT);
                lLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM | Gravity.CLIP_VERTICAL;
                lLayout.bottomMargin = barHeight / 5;


                // Added to cameraLayout in each device branch; it stays visible only while the
                // auto-shot help is requested.
                transparentCover = new ImageView(this);
                transparentCover.setLayoutParams(lFull);
                transparentCover.setBackgroundResource(R.color.A02CameraTransparent);
                tempImage = new ImageView(getApplicationContext());
                helpTextLayout = new LinearLayout(getApplicationContext());
                if (!isSH01D && !isF05D) {
                    if (!AppDataHelper.isDeviceWhitelisted()) {
                        imgCamera01 = (AndroidProcessImage) findViewById(R.id.cameraLiveView);
                        imgCamera01.setVisibility(ViewGroup.VISIBLE);
                        imgCamera01.setMainActivity(this);
                        cameraLayout = (RelativeLayout) findViewById(R.id.relativeCamera);
                        cameraLayout.addView(transparentCover);
                        if (isSH01D || isF05D) {
                            imgCamera01.setGuideRect(guideView.getGuideRectF());
                        } else {
                            // imgCamera01 computes its guide rectangle from the display size minus
                            // the status bar.
                            imgCamera01.computeGuideRect(width, height, controlOverheadHeight);
                        }
                    } else {
                        imgCamera2 = (AndroidProcessImage2) findViewById(R.id.camera2LiveView);
                        imgCamera2.setVisibility(ViewGroup.VISIBLE);
                        // imgCamera2 sizes its preview from the display and status bar height.
                        imgCamera2.computePreviewRect(width, height, statusBarHeight);
                        cameraLayout = (RelativeLayout) findViewById(R.id.relativeCamera);
                        cameraLayout.addView(transparentCover);
                        darkEvImage = (ImageView) findViewById(R.id.imgEvDark);
                        darkEvImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // SH-01D and F-05D share this view; it is brought to front and its overlay is
                    // added after transparentCover, so the overlay draws above the cover.
                    sh01dCamera = (AndroidProcessImageSH01D) findViewById(R.id.cameraSH01D);
                    sh01dCamera.setVisibility(ViewGroup.VISIBLE);
                    sh01dCamera.bringToFront();
                    overlay = sh01dCamera.overlay;
                    sh01dCamera.setMainActivity(this);

                    cameraLayout = (RelativeLayout) findViewById(R.id.relativeCamera);
                    cameraLayout.addView(transparentCover);
                    // sh01dPreview is set only on this path and refers to the same view as
                    // transparentCover.
                    sh01dPreview = transparentCover;

                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    cameraLayout.addView(overlay, lp);

                }
                switchCameraButton = (ImageView) findViewById(R.id.imgSwCamera);
                LinearLayout l = (LinearLayout) findViewById(R.id.processbar);
                l.bringToFront();
                // Progress indicators start hidden and empty.
                circleProgress = (ProgressBar) findViewById(R.id.progressCircle);
                circleProgress.setVisibility(View.INVISIBLE);
                progressBar = (ProgressBar) findViewById(R.id.progressbar);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);

                percentText = (TextView) findViewById(R.id.tvPercent);
                percentText.setText("");
                if (percentText.isShown()) {
                    percentText.setVisibility(View.INVISIBLE);
                }

                // headerView must exist before showHelpDialog and setBusy run, since both call its
                // control methods.
                headerView = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
                AppDataHelper.setHeaderTitle(this);

                processView = findViewById(R.id.tvProcess);
                processView.setVisibility(View.INVISIBLE);

                // tempCover is the dimming layer of the help display; tapping it dismisses the
                // help.
                tempCover = new ImageView(this);
                tempCover.setLayoutParams(lFull);
                tempCover.setBackgroundResource(R.color.A02CameraIvTemp);

                tempImage.setLayoutParams(lFull);
                // This call replaces the full-size params just set, so tempImage is centred at its
                // own size.
                tempImage.setLayoutParams(lWrap);
                helpTextLayout.setLayoutParams(lLayout);
                helpTextLayout.setOrientation(LinearLayout.VERTICAL);

                // Added in this order so helpTextLayout is on top, then tempImage, the guide and
                // the dimming cover.
                rootLayout.addView(tempCover);
                rootLayout.addView(guideView);
                rootLayout.addView(tempImage);
                rootLayout.addView(helpTextLayout);

                tempImage.setVisibility(View.INVISIBLE);
                tempCover.setVisibility(View.INVISIBLE);
                helpTextLayout.setVisibility(View.INVISIBLE);
                CameraSettings.getFreeSpace(this);


                paperListButton = (Button) findViewById(R.id.btnA04Screen);
                shutterButton = (ImageView) findViewById(R.id.btnCamera);
                // Picks the shutter image by app_Cd; other values keep the image from the inflated
                // layout. For "2" the extra character image is hidden.
                if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                    shutterButton.setImageResource(R.drawable.shutter_element);
                    enpitsukunImage = (ImageView) findViewById(R.id.enpitsukun);
                    enpitsukunImage.setVisibility(View.INVISIBLE);
                } else if ("0".equals(AppDataHelper.getUserString("app_Cd"))) {
                    shutterButton.setImageResource(R.drawable.shutter_middle);
                } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    shutterButton.setImageResource(R.drawable.shutter_middle_moshi);
                } else if ("1".equals(AppDataHelper.getUserString("app_Cd"))) {
                    shutterButton.setImageResource(R.drawable.shutter_hight);
                }
                shutterButton.setOnClickListener(this);
                // With too little space (below 10 in the units getFreeSpace returns), the controls
                // are disabled before the alert appears, so nothing can be started behind it. It
                // runs after the buttons that setBusy touches have been looked up.
                if (CameraSettings.getFreeSpace(this) < 10L) {
                    setBusy(true);
                    DialogUtil.showAlert(this, null, getString(R.string.not_free_space),
                            getString(R.string.ok), new CameraCloseListener(this));
                }
                firstTakePrefs = getSharedPreferences("firstTakePhoto", MODE_PRIVATE);

                Intent intent = getIntent();
                // These extras drive the help display and the back-button rule.
                helpFlag = intent.getIntExtra("DIALOG_HELP_SHOW", 0);
                checkBackMessage = intent.getBooleanExtra("permission_back", false);
                noticeHelper = new NoticeHelper(this);

                shotModeText = (TextView) findViewById(R.id.tvCamera);
                prefs = PreferenceManager.getDefaultSharedPreferences(this);


                // With helpFlag 1 in auto mode the help appears and the SH-01D/F-05D overlay is
                // shown. With any other helpFlag the width ratio is reset to 1.0 and the cover
                // hidden; helpFlag 1 in manual mode leaves both as they are.
                if (helpFlag == 1) {
                    if (CameraFinder.enabled) {
                        showHelpDialog(1);
                        if (isF05D || isSH01D) {
                            overlay.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    AppConstants.widthRatio = 1.0;
                    transparentCover.setVisibility(View.INVISIBLE);
                }
                if (CameraFinder.enabled) {
                    resetShutter();
                } else {
                    releaseShutter();
                }

                // Runs after switchCameraButton and shotModeText have been looked up, since it
                // sets both.
                changeModeIcon();

                // Writes the loaded mode back, so a missing preference is stored as its default.
                syncPhotoMode(false);

                // On GmsCore devices the mode label gets fixed text and size; changeModeIcon then
                // leaves it alone.
                if (DeviceInfo.isGmsCore()) {
                    shotModeText.setText(getString(R.string.a02_camera_auto_shot_chu_device));
                    shotModeText.setTextSize(getResources().getDimension(R.dimen.a02_textsize_auto_shot_chu_device));
                    ViewGroup.LayoutParams textLayParams = shotModeText.getLayoutParams();
                    textLayParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    shotModeText.setLayoutParams(textLayParams);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Loads the user's exam list to decide the paper-list button state; the helper is
            // closed in both branches after the query.
            mDatabase = new ExamDao(this);
            mDatabase.open();
            paperList = mDatabase.findByUser(AppDataHelper.getUserLong("user_Id"));
            // For app_Cd other than "4" the button is enabled only when the list has entries. For
            // "4" it is hidden on GmsCore or turned into a settings button elsewhere.
            if (!"4".equals(AppDataHelper.getUserString("app_Cd"))) {
                if (paperList.size() > 0) {
                    paperListButton.setEnabled(true);
                    paperListButton.setBackgroundResource(R.drawable.paperlistexist);
                } else {
                    paperListButton.setEnabled(false);
                    paperListButton.setBackgroundResource(R.drawable.paperlistnotexist);
                }
                mDatabase.helper.close();
            } else {
                mDatabase.helper.close();
                if (DeviceInfo.isGmsCore()) {
                    paperListButton.setVisibility(View.GONE);
                } else {
                    paperListButton.setEnabled(true);
                    paperListButton.setBackgroundResource(R.drawable.setting_icon);
                    paperListButton.setText(R.string.a02_camera_settings);
                    paperListButton.setOnClickListener(new OpenUserSettingsListener(this));
                }
            }

            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A021.ordinal(), 0, 0);

            // The tip timer starts only when the help cover is not shown; dismissing the help
            // schedules it instead.
            if (tempCover != null) {
                if (tempCover.getVisibility() != View.VISIBLE) {
                    scheduleTimeout();
                }
            }
        } else {
            // Later resumes reschedule; the flag inside scheduleTimeout prevents duplicates.
            scheduleTimeout();
        }


        // Manual mode with a file returned from the external camera: controls stay busy and the
        // usual torch and relaunch steps are skipped.
        if (!CameraFinder.enabled && filepathResultCameraAct != null) {
            setBusy(true);

            CameraEventListener previewView;
            if (!isSH01D && !isF05D) {
                if (AppDataHelper.isDeviceWhitelisted()) {
                    previewView = imgCamera2;
                } else {
                    previewView = imgCamera01;
                }
            } else {
                previewView = sh01dCamera;
            }

            // Held weakly so the callback does not keep the preview view alive.
            final WeakReference<CameraEventListener> ref = new WeakReference<CameraEventListener>(previewView);

            // Hand the prepared file over once the preview camera is ready
            previewView.setOnCameraActivatedListener(new CameraActivatedCallback() {
                @Override
                public void onCameraActivated() {
                    // The listener removes itself and clears the path, so the file is shown once;
                    // if the view is gone or the path already consumed, nothing happens.
                    CameraEventListener target = ref.get();
                    if (target != null && filepathResultCameraAct != null) {
                        target.setOnCameraActivatedListener(null);
                        target.showMessage(filepathResultCameraAct);
                        filepathResultCameraAct = null;
                    }
                }
            });
            super.onResume();
            return;
        }


        // Turns the torch on for camera1 and SH-01D/F-05D previews when the device has a flash and
        // "bFlash" is true (default true); the camera2 path has no torch step here.
        try {
            cameraCallCount++;
            if (!isSH01D && !isF05D) {
                if (!AppDataHelper.isDeviceWhitelisted()) {
                    if (imgCamera01.hasFlash && prefs.getBoolean("bFlash", true)) {
                        CameraPreview preview = imgCamera01;
                        preview.turnOnTorch(preview.parameters);
                    }
                }
            } else {
                if (sh01dCamera.hasFlash && prefs.getBoolean("bFlash", true)) {
                    CameraPreview2 preview = sh01dCamera;
                    preview.turnOnTorch(preview.parameters);
                }
            }

        } catch (Exception e) {
            e.toString();
        }
        super.onResume();
        // Shows the error dialog requested through the onCreate extras once, after cancelling the
        // tip timer; the camera2 or camera1 preview shows it depending on the whitelist.
        if (DeviceInfo.isGmsCore() && sendLogFlag && dialogType >= 0) {
            boolean isCamera2 = AppDataHelper.isDeviceWhitelisted();
            cancelAutoShot();
            if (isCamera2) {
                imgCamera2.showCameraError(dialogType);
            } else {
                imgCamera01.showSendErrorDialog(dialogType);
            }
            sendLogFlag = false;
            dialogType = -1;
        } else if (!CameraFinder.enabled) {
            startExternalCamera(helpFlag != 0);
        }

    }

	/**
	 * opt 1 selects the auto-shot help image and any other value the manual one; the image also
	 * depends on GmsCore, app_Cd and "bShowCS" (default true). It locks the shutter and controls,
	 * shows the cover stack and sets the width ratio to 0.0; tapping the cover reverses each step
	 * and starts the tip timer.
	 */
	public final void showHelpDialog(int opt) {
		// ImageView alpha runs from 0 to 255, so 128 draws the shutter at about half opacity.
		shutterButton.setAlpha(128);
		shutterButton.setEnabled(false);
		shotLocked = true;

        final boolean bShowCS = prefs.getBoolean("bShowCS", true);

        if (opt != 1) {
            if (DeviceInfo.isGmsCore()) {
                if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    tempImage.setImageResource(R.drawable.dialogformanualtake_chu_device_chumoshi);
                } else {
                    tempImage.setImageResource(R.drawable.dialogformanualtake_chu_device);
                }
            } else if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                if (bShowCS) {
                    tempImage.setImageResource(R.drawable.dialogformanualtake_shozemi);
                } else {
                    tempImage.setImageResource(R.drawable.dialogformanualtake_shozemi_no_cs);
                }
            } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                if (bShowCS) {
                    tempImage.setImageResource(R.drawable.dialogformanualtake_chumoshi);
                } else {
                    tempImage.setImageResource(R.drawable.dialogformanualtake_chumoshi_no_cs);
                }
            } else {
                tempImage.setImageResource(R.drawable.dialogformanualtake);
            }
        } else {
            if (DeviceInfo.isGmsCore()) {
                if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    if (bShowCS) {
                        tempImage.setImageResource(R.drawable.dialogforautotake_chu_device_chumoshi);
                    } else {
                        tempImage.setImageResource(R.drawable.dialogforautotake_chu_device_chumoshi_no_cs);
                    }
                } else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                    tempImage.setImageResource(R.drawable.dialogforautotake_chu_device_four_skills);
                } else {
                    if (bShowCS) {
                        tempImage.setImageResource(R.drawable.dialogforautotake_chu_device);
                    } else {
                        tempImage.setImageResource(R.drawable.dialogforautotake_chu_device_no_cs);
                    }
                }
            } else if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                if (bShowCS) {
                    tempImage.setImageResource(R.drawable.dialogforautotake_shozemi);
                } else {
                    tempImage.setImageResource(R.drawable.dialogforautotake_shozemi_no_cs);
                }
            } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                if (bShowCS) {
                    tempImage.setImageResource(R.drawable.dialogforautotake_chumoshi);
                } else {
                    tempImage.setImageResource(R.drawable.dialogforautotake_chumoshi_no_cs);
                }
            } else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                tempImage.setImageResource(R.drawable.dialogforautotake_four_skills);
            } else {
                if (bShowCS) {
                    tempImage.setImageResource(R.drawable.dialogforautotake);
                } else {
                    tempImage.setImageResource(R.drawable.dialogforautotake_no_cs);
                }
            }
        }

		helpTextLayout.setBackgroundResource(R.drawable.btn_gray);
		// Clears earlier text views so repeated calls do not stack lines.
		helpTextLayout.removeAllViewsInLayout();
        final TextView l1 = new TextView(getApplicationContext());

        l1.setText(R.string.a02_btn_start_camera1);
        l1.setTextColor(getResources().getColor(R.color.Black));
        l1.setTextSize(10.0F);
        l1.setGravity(Gravity.CENTER);

        helpTextLayout.addView(l1);

        final View l2;

        // app_Cd "2" uses a RubyTextView for the second line; others use a plain 14-sp TextView.
        if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
            RubyTextView rubyText = new RubyTextView(getApplicationContext(), null);
            l2 = rubyText;
            rubyText.setText(getResources().getString(R.string.a02_btn_start_camera2_ruby));
            rubyText.setTextColor(getResources().getColor(R.color.Black));
            rubyText.setGravity(Gravity.CENTER);
        } else {
            TextView text = new TextView(getApplicationContext());
            l2 = text;
            text.setText(R.string.a02_btn_start_camera2);
            text.setTextColor(getResources().getColor(R.color.Black));
            text.setTextSize(14.0F);
            text.setGravity(Gravity.CENTER);
        }
        helpTextLayout.addView(l2);

		headerView.disableControls();
		paperListButton.setEnabled(false);

		tempCover.setVisibility(View.VISIBLE);
        tempImage.setVisibility(View.VISIBLE);
        helpTextLayout.setVisibility(View.VISIBLE);

        // Held at 0.0 while the help is displayed and restored to 1.0 when it is dismissed.
        AppConstants.widthRatio = 0.0;

        tempCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shotLocked = false;
                shutterButton.setAlpha(255);
                shutterButton.setEnabled(true);
                showFlag = false;
                headerView.enableControls();
                if (!"4".equals(AppDataHelper.getUserString("app_Cd"))) {
                    // paperList comes from the database step in onResume; the button is re-enabled
                    // only if it has entries.
                    if (paperList.size() > 0) {
                        paperListButton.setEnabled(true);
                    }
                } else {
					if (DeviceInfo.isGmsCore()) {
						paperListButton.setVisibility(View.GONE);
					} else {
						paperListButton.setEnabled(true);
					}
                }
                tempCover.setVisibility(View.INVISIBLE);
                tempImage.setVisibility(View.INVISIBLE);
                helpTextLayout.setVisibility(View.INVISIBLE);
                AppConstants.widthRatio = 1.0;


                // Theme 1 and alpha 255 restore the normal look dimmed by the help.
                headerView.setHeaderTheme(1, AppDataHelper.getUserString("app_Cd") );
                updateShutterAlpha(1);

                scheduleTimeout();

            }
        });
        showFlag = true;
    }

    /**
     * true copies the "photoMode" preference (default true) into CameraFinder.enabled; false
     * writes the flag back with commit, which stores it synchronously.
     */
    public final void syncPhotoMode(boolean toSharedPreference) {
        SharedPreferences.Editor editor = null;
        SharedPreferences preferences = null;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            editor = preferences.edit();
        } catch (Exception e) {

        }
        if (toSharedPreference) {
            CameraFinder.enabled = preferences.getBoolean("photoMode", true);
        } else {
            editor.putBoolean("photoMode", CameraFinder.enabled);
            editor.commit();
        }
    }

    /**
     * Created by showProgressDialog; not dismissed in this class.
     */
    public ProgressDialog progressDialog;

    /**
     * Replaces any dialog already showing with a new non-cancelable spinner and dims the controls
     * with theme 2; exceptions are swallowed.
     */
    public void showProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("処理中");
            progressDialog.setMessage("しばらくお待ちください。");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            updateShutterAlpha(2);
        } catch (Exception e) {
            e.toString();
        }
    }

	/**
	 * Returns at once in auto mode or while busy. setBusy sets externalCameraActive, so a second
	 * call before the result returns early. The preview camera is released and the layout params
	 * and temp image cleared before the activity starts with request code 1.
	 */
	public void startExternalCamera(boolean helpDialog) {

		if (CameraFinder.enabled) {
			return;
		} else if (externalCameraActive) {
			return;
		}

		setBusy(true);
		lLayout = null;
		lWrap = null;
		lFull = null;
		tempImage.setImageDrawable(null);

        if (!isSH01D && !isF05D) {
            if (AppDataHelper.isDeviceWhitelisted()) {
                imgCamera2.releaseCamera();
            } else {
                imgCamera01.releaseCamera();
            }
        } else {
            sh01dCamera.releaseCamera();
        }

        Intent intent = new Intent(this, A022ExternalCameraActivity.class);
        intent.putExtra("extra_key_arg_help_dialog_flg", helpDialog);
        intent.putExtra("extra_key_arg_image_save_directory", FileUtil.getFilePath(this, "ImageResultGJO"));
        startActivityForResult(intent, 1);
    }

	/**
	 * Resets the guard so scheduleTimeout can post again, cancels any toast and removes every
	 * callback and message on mAutoShotH, since a null token matches all.
	 */
	public void cancelAutoShot() {

		autoShotScheduled = false;
		if (toast != null) {
			toast.cancel();
		}
		mAutoShotH.removeCallbacksAndMessages(null);
	}

	// No longer changes the shutter image
	@Deprecated
	public void resetShutter() {
        try {
            ImageView button = shutterButton;
        } catch (Exception e) {
            e.toString();
        }
    }

	/**
	 * Ignored while busy. Switching to auto shows the SH-01D/F-05D overlay, opens the auto help,
	 * shows the mode text, hides the shutter and saves the mode; switching to manual hides the
	 * overlay, saves the mode and launches the external camera with help. The view argument is not
	 * read.
	 */
	public void changeModeCamera(View v) {
		if (externalCameraActive)
			return;

		cancelAutoShot();

		ErrorLogger.postEvent(this, ErrorLogger.EventCode.A02A2.ordinal(), 0, 0);

		if (!CameraFinder.enabled) {
			if (isF05D || isSH01D) {
                overlay.setVisibility(View.VISIBLE);
            }

			CameraFinder.enabled = true;
			changeModeIcon();
			showHelpDialog(1);

			shotModeText.setVisibility(View.VISIBLE);
			shutterButton.setVisibility(View.GONE);


			resetShutter();
			syncPhotoMode(false);
		} else {
			if (isF05D || isSH01D) {
				overlay.setVisibility(View.GONE);
			}

			CameraFinder.enabled = false;
			changeModeIcon();
			syncPhotoMode(false);
			startExternalCamera(true);
		}

	}

	/**
	 * Opens the submission screen and finishes this one.
	 */
	public void handlerA04Screen(View v) {
		Intent intent = new Intent(this, A04SubmissionActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Set by onActivityResult and consumed once by the activation callback in onResume.
	 */
	public String filepathResultCameraAct = null;
	/**
	 * Mirrors the busy state from setBusy; while true, keys, mode switching and relaunches are
	 * refused.
	 */
	public boolean externalCameraActive = false;

	/**
	 * Handles request code 1 only. An existing returned file keeps the screen busy for onResume to
	 * show; a missing file releases it. Any other result code releases the screen and switches
	 * back to auto mode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean busy = true;
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				File f = new File(data.getStringExtra("extra_key_ret_prepared_file_path"));
				if (f.exists()) {
					filepathResultCameraAct = f.getAbsolutePath();

					// With this flag set, regaining window focus no longer restores the header
					// theme.
					AppConstants.premiumFlag = Boolean.TRUE;
				} else {
					busy = false;
				}
				// If the activity was recreated, onActivityResult runs before onResume has rebuilt
				// the views, so setBusy throws on the null header; the flag is then set directly.
				try {
					setBusy(busy);
				} catch (NullPointerException e) {
					externalCameraActive = busy;
				}
			} else {
				try {
					setBusy(false);
					changeModeCamera(switchCameraButton);
				} catch (NullPointerException e) {
					externalCameraActive = false;
					CameraFinder.enabled = true;
					syncPhotoMode(false);
				}
			}
		}
	}

	/**
	 * Opens the tutorial when not locked and either checkBackMessage is set or app_Cd is not "4";
	 * super is not called, so back does not finish the screen otherwise. An event chosen by
	 * screenMode is logged in every case.
	 */
	@Override
	public void onBackPressed() {
		if ((checkBackMessage && !isLocked) || (!checkBackMessage && !isLocked && !"4".equals(AppDataHelper.getUserString("app_Cd")))) {
			startActivityAndFinish(A012TutorialActivity.class);
		}
		if (screenMode == 2) {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A02A5.ordinal(), 0, 0);
		} else if (screenMode == 3) {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0212.ordinal(), 0, 0);
		} else if (screenMode == 4) {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0223.ordinal(), 0, 0);
		} else if (screenMode == 5) {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0232A.ordinal(), 0, 0);
		} else {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A023.ordinal(), 0, 0);
		}
	}

	/**
	 * Uses the same permission and mem_Code check as onResume and returns before any setup when it
	 * fails. On GmsCore devices it reads the pending error-dialog extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!hasAllPermissions()
				|| AppDataHelper.getUserString("mem_Code") == null)) {
			return;
		}

		AppDataHelper.saveScreenId(this, "A02");

		if (DeviceInfo.isGmsCore()) {
			Intent intent = getIntent();

			sendLogFlag = intent.getBooleanExtra("chu_device_camera_show_send_log_dialog", false);
			dialogType = intent.getIntExtra("chu_device_camera_dialog_type", -1);
		}

		manager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Detaches drawables under realGraffitiMainLayout after super.onDestroy; any failure is
	 * swallowed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			manager = null;
			lastTimestamp = 0L;
			unbindDrawables(findViewById(R.id.realGraffitiMainLayout));
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Walks the tree depth first, detaching each background's callback and then removing the
	 * children of every group; exceptions, including a null view, are swallowed.
	 */
	public void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Consumes every key while the external camera is active. A long-pressed menu key is reported
	 * as handled whatever super returns.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (externalCameraActive)
			return true;

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			ErrorLogger.postEvent(this, ErrorLogger.EventCode.A024.ordinal(), 0, 0);
		}

        boolean result = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else {
            return result;
        }
    }

    /**
     * Logs an event by screenMode only when the app is going to the background, then unregisters
     * the light sensor and turns off the flash. firstLaunch is cleared only when the relevant
     * preview exists; exceptions are swallowed and super.onPause runs in every case.
     */
    @Override
    public void onPause() {
		try {
			if (AppDataHelper.isAppInBackground(this)) {
				if (screenMode == 2) {
					ErrorLogger.postEvent(this, ErrorLogger.EventCode.A02A4.ordinal(), 0, 0);
				} else if (screenMode == 3) {
					ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0213.ordinal(), 0, 0);
				} else if (screenMode == 4) {
					ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0224.ordinal(), 0, 0);
				} else if (screenMode == 5) {
					ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0233A.ordinal(), 0, 0);
                } else {
                    ErrorLogger.postEvent(this, ErrorLogger.EventCode.A024.ordinal(), 0, 0);
                }
            }

			if (manager != null)
				manager.unregisterListener(sensorListener);
			// SH-01D and F-05D both use sh01dCamera, so the two branches do the same work.
			if (isSH01D) {
				CameraPreview2 preview = sh01dCamera;
				preview.turnOffFlash(preview.parameters);
				this.firstLaunch = false;
			} else if (isF05D) {
				CameraPreview2 preview = sh01dCamera;
				preview.turnOffFlash(preview.parameters);
				this.firstLaunch = false;
			} else {
				if (!AppDataHelper.isDeviceWhitelisted()) {
					CameraPreview preview = imgCamera01;
					if (preview != null) {
						preview.turnOffFlash(preview.parameters);
						this.firstLaunch = false;
					}
				} else {
					// The camera2 preview has no flash-off step here; only firstLaunch is cleared.
					if (imgCamera2 != null) {
						this.firstLaunch = false;
					}
				}
			}

		} catch (Exception e) {
			e.toString();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops the pending tip when the screen is no longer visible.
		cancelAutoShot();
	}

	/**
	 * Does nothing until headerView exists. Losing focus dims with theme 2; regaining focus
	 * restores theme 1 unless premiumFlag or shotLocked is set.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int currentHeaderColorIndex;
		super.onWindowFocusChanged(hasFocus);
		if (headerView == null)
			return;

		if (!hasFocus) {
			currentHeaderColorIndex = 2;
			headerView.setHeaderTheme(currentHeaderColorIndex, AppDataHelper.getUserString("app_Cd") );
			updateShutterAlpha(currentHeaderColorIndex);
		} else {
			if (AppConstants.premiumFlag || shotLocked) {
				return;
			}
			currentHeaderColorIndex = 1;
			headerView.setHeaderTheme(currentHeaderColorIndex, AppDataHelper.getUserString("app_Cd") );
			updateShutterAlpha(currentHeaderColorIndex);
		}
	}

    /**
     * Sets the mode icon from CameraFinder.enabled; on GmsCore devices the label keeps the text
     * set during setup.
     */
    public void changeModeIcon() {
        if (CameraFinder.enabled) {
            switchCameraButton.setImageResource(R.drawable.automode);

            if (DeviceInfo.isGmsCore()) {
                return;
            }

            shotModeText.setText(getString(R.string.a02_camera_auto_shot));
        } else {
            switchCameraButton.setImageResource(R.drawable.manualmode);

            if (DeviceInfo.isGmsCore()) {
                return;
            }

            shotModeText.setText(getString(R.string.a02_camera_manual_shot));
        }
    }

    // No longer changes the shutter image
    @Deprecated
    public void releaseShutter() {
        try {
            ImageView button = shutterButton;
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Also sets externalCameraActive, so busy and external-camera state are one flag. true
     * disables the header and buttons and dims them with theme 2; false re-enables them with theme
     * 1.
     */
    public void setBusy(boolean busying) {
        externalCameraActive = busying;
        if (busying) {
            headerView.disableControls();
            updateShutterAlpha(2);
            switchCameraButton.setEnabled(false);
            shutterButton.setEnabled(false);
            switchCameraButton.setEnabled(false);
            paperListButton.setEnabled(false);
        } else {
            headerView.enableControls();
            updateShutterAlpha(1);
            switchCameraButton.setEnabled(true);
            shutterButton.setEnabled(true);
            switchCameraButton.setEnabled(true);
            paperListButton.setEnabled(true);
        }
    }

    /**
     * Theme 2 shows the "_enable" icon variant and draws the shutter and paper-list background at
     * alpha 128; any other value shows the normal icon at 255.
     */
    public void updateShutterAlpha(int headerTheme) {
        if (headerTheme == 2) {
            if (CameraFinder.enabled) {
                switchCameraButton.setImageResource(R.drawable.automode_enable);
            } else {
                switchCameraButton.setImageResource(R.drawable.manualmode_enable);
            }

            shutterButton.setAlpha(128);
            paperListButton.getBackground().setAlpha(128);
        } else {

            if (CameraFinder.enabled) {
                switchCameraButton.setImageResource(R.drawable.automode);
            } else {
                switchCameraButton.setImageResource(R.drawable.manualmode);
            }

            shutterButton.setAlpha(255);
            paperListButton.getBackground().setAlpha(255);
        }
    }
}
