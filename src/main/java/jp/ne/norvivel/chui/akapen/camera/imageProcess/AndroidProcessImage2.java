/*
 * Turns Camera2 preview frames into detection calls and, after a capture, into decoded sheet
 * codes, saved image files and a database result. ImageAvailableListener posts an ImageReaderTask
 * to the draw handler for each available image. That task packs the YUV planes into one array and,
 * depending on the camera state, hands it to a CameraFinder drawing or detection routine; ten
 * returns of 111 lead through finishCapture and writeSystemLog to captureStill. showMessage stops
 * the session, stores its argument as numberCodeFileNames[0] and starts ImageProcessTask. That
 * task configures CameraFinder on the UI thread, then fills this view's public code and status
 * fields in the background for ProcessResultTask.
 */
package jp.ne.norvivel.chui.akapen.camera.imageProcess;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.camera.callback.Camera2DelayedRunnable;
import app.camera.callback.CameraEventListener;
import app.camera.callback.ProcessResultTask;
import app.camera.callback.RetryListener;
import app.camera.callback.ShutterTouchListener;
import app.camera.callback.StillCaptureCallback;
import app.camera.dialog.ErrorNotifier;
import app.camera.dialog.LogUploadDialog;
import app.camera.preview.CameraState;
import app.error.AppException;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.fft.FftMath;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DateUtils;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.ImageUtil;
import app.rate.AppEnumUtils;
import app.rate.AppRate;
import app.storage.KadaiDatabase;
import app.storage.SettingsPreferences;
import app.util.AppUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/**
 * This class contains the whole logic of image capturing/processing. It is also
 * an extended class of View that implements CameraEvent Listener.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidProcessImage2 extends CameraState implements CameraEventListener {

    public static final int ZERO_INDEX = 0;

    // LISTENERS
    public CameraEventListener.CameraActivatedListener activatedListener = null;

    /**
     * Registered with CameraState in the constructor; the constructor argument is ignored, so null
     * is harmless. Each image the reader reports becomes one ImageReaderTask on the draw handler.
     */
    public ImageAvailableListener imageListener = new ImageAvailableListener(null);

    /**
     * Assigned a StillCaptureCallback bound to this view in the constructor and handed to
     * setCaptureCallback, so still captures report back to this instance.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = null;

    /**
     * Counts frames for which videoProcessing returned 111. The count is not reset by other return
     * values, so the ten frames that trigger finishCapture need not be consecutive; it returns to
     * 0 right after the call.
     */
    public int frameCount;

    /**
     * Guard shared by ImageReaderTask and showMessage. While it is true, newly posted frames
     * return at once, so at most one frame is converted and analysed at a time.
     */
    public boolean processing;

    // AKAPEN VARIABLES
    public double[] analysisResults = new double[30];

    /**
     * Starts as 1, is recomputed from CameraFinder.appName in the constructor, and is passed to
     * the CameraFinder preview routines. ImageProcessTask uses its own local exam type, which can
     * also be 2.
     */
    public int examType = 1;

    /**
     * The app code (app_Cd of the user record), passed where the native calls take the app code.
     */
    public int appCode = 0;

    /**
     * Milliseconds read from the "UsedTime" preference in onPreExecute. Values below 16000 are
     * raised to 16000, and the first capture after install is forced to 16000.
     */
    public long usedTime = 0L;

    /**
     * Set to the current time in onPreExecute, just before CameraFinder is configured for the
     * capture being processed.
     */
    public long startTime = 0L;

    /**
     * Outcome label written by processImage: "OK", "NG", "NC", "jpeg_save_failed",
     * "tiff_header_invalid", "bad_alloc" or "start_coordinate_is_not_gray". It is reset to "NC" at
     * the start of each run.
     */
    public String sheetCode;

    /**
     * Decoded answer code, "0000" until a decode succeeds. Its length selects the database lookup
     * in processImage: 16 (outside app code 3) goes to the main or sho lookup, 13 or 16 to the
     * chumoshi lookup, 8 to the gjo chumoshi lookup, and any other length gives "NG".
     */
    public String answerCode = "";

    /**
     * Decoded sheet identifier, "0000" by default. The values "5555", "2929", "3333", "0423" and
     * "1009" change how the page code and total page count are obtained.
     */
    public String sheetId = "";

    /**
     * Two-character page code, "00" by default. processImage compares everything after its first
     * character with the total page count from the database.
     */
    public String pageCode = "";

    public String speakingFlag = "";

    /**
     * Database outcome: "OK", "NG" or "NFDB" when the database file is absent. It starts at "NG"
     * in each run.
     */
    public String resultStatus;

    /**
     * Combined code decoded for app codes "2" and "3", then split into the answer code, page code
     * and sheet id.
     */
    public String numberCode = "";

    /**
     * Set to 2 when showErrorDialog runs with mode 2, otherwise to 1.
     */
    public int processMode = 1;

    /**
     * Handle returned by dbHelper.getDatabase() after open; each lookup in processImage receives
     * it together with the answer code.
     */
    public SQLiteDatabase database;

    /**
     * Unit name returned by the lookup that matches the app code and answer length; null or empty
     * makes the result status "NG".
     */
    public String tangenName;

    /**
     * Total page count from the database, stored as a string and compared with the page code
     * without its first character.
     */
    public String dataCode = null;

    /**
     * Filled by CameraFinder.imageProcessing. processImage reads indices 2 to 6, 17 and 20
     * afterwards, and index 17 becomes AppConstants.scaleFactor.
     */
    public double[] measures = new double[30];

    public boolean enabled = true;


    /**
     * Set to Boolean.TRUE in onPreExecute each time a processing run starts.
     */
    public Boolean processed = Boolean.FALSE;


    /**
     * Used by showCameraError to raise ERR0002; its errorCode is then handed to ErrorNotifier.
     */
    public ErrorHandler errorHelper = new ErrorHandler();


    /**
     * Field initializers run after the CameraState constructor returns, so this and
     * thresholdSettings use whatever activity that constructor stored. ImageReaderTask reads
     * "bShowCS" from here for every frame.
     */
    public SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

    /**
     * Supplies the panorama, exam-type, export-photo size, blur-threshold and detection-loop
     * settings read by capture, frame handling and processing.
     */
    public SettingsPreferences thresholdSettings = new SettingsPreferences(activity);

    // constructor
    public AndroidProcessImage2(Context context, AttributeSet attrs) {
        // CameraState is set up first; the user lookup below depends on the activity it provides.
        super(context, attrs);

        UserDao userDao = new UserDao(activity);
        // The DAO's database is closed in finally even when the lookup or parse throws. If
        // findUserById returns null or appCode is not numeric, the exception leaves the constructor
        // after the close.
        try {
            userDao.open();

            UserRecord userRecord = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));


            // appCode comes from the user record's app code string; a non-numeric value throws
            // NumberFormatException out of the constructor after the finally block.
            appCode = Integer.parseInt(userRecord.appCd);

        } finally {
            userDao.db.close();
        }

        // examType is 1 only when CameraFinder.appName equals the literal exactly; a null or
        // different name gives 0. The same rule is applied again inside the non-edit-mode block.
        examType = getExamType();

        // Forwards constructor parameter upwards into CameraState.
        this.setPreviewImageAvailableListener(imageListener);

        // Custom capture callback.
        captureCallback=new StillCaptureCallback(this);
        // Registering here means every still capture issued by CameraState reports to
        // StillCaptureCallback, which holds this view.
        this.setCaptureCallback(captureCallback);

        // Skipped in the layout editor.
        if(!this.isInEditMode()) {


            try {
                // Shutter handling is attached only outside the layout editor, together with the
                // preference reads below.
                this.setOnTouchListener(new ShutterTouchListener(this));

                /* judgement if the application is Akapen released or non-Akapen application released */
                String akapenAppName = CameraFinder.appName;

                if(akapenAppName != null && akapenAppName.equals("Akapen"))
                {
                    examType = 1;
                }
                else
                {
                    examType = 0;
                }

                // reads TIFF denoising settings from shared preferences
                boolean tiffDenoise = this.thresholdSettings.isTiffDenoise();
                // reads TIFF denoising size filter from shared preferences
                double tiffDenoiseSize = this.thresholdSettings.getSizeOfNoise();
                // reads JPEG photo height setting
                int photoHeight = this.thresholdSettings.getHeightExportPhoto();
                // reads JPEG photo width setting
                int photoWidth = this.thresholdSettings.getWidthExportPhoto();
            }
            catch (Exception e)
            {
                // Any exception from listener setup or settings reads is swallowed, so the view is
                // still constructed with the examType computed above.
                e.toString();
            }
        }
    }

    /**
     * Show error dialog.
     */
    public static void showErrorByCode(AndroidProcessImage2 image, String errorCode) {
        // The message key depends on two things. App code "4" selects the four-skills variants,
        // and an error code containing "?" selects ERR0007 with retryMode 1; any other code
        // selects ERR0008 with retryMode 2. For example, code "E?1" under app code "4" gives
        // ERR0007_FOUR_SKILLS and retryMode 1.
        int retryMode;
        String message;
        String button;

        boolean isFourSkills = "4".equals(AppDataHelper.getUserString("app_Cd"));
        if(isFourSkills){
            if (errorCode.indexOf("?") == -1) {
                message = ErrorHandler.getErrorMessage("ERR0008_FOUR_SKILLS");
                //"OK"
                button = image.activity.getString(jp.co.norvivel.fourskills.camera.R.string.ok);
                retryMode = 2;
            } else {
                message = ErrorHandler.getErrorMessage("ERR0007_FOUR_SKILLS");
                //"OK"
                button = image.activity.getString(jp.co.norvivel.fourskills.camera.R.string.ok);
                retryMode = 1;
            }
        }else{
            if (errorCode.indexOf("?") == -1) {
                message = ErrorHandler.getErrorMessage("ERR0008");
                //"OK"
                button = image.activity.getString(jp.co.norvivel.fourskills.camera.R.string.ok);
                retryMode = 2;
            } else {
                message = ErrorHandler.getErrorMessage("ERR0007");
                //"OK"
                button = image.activity.getString(jp.co.norvivel.fourskills.camera.R.string.ok);
                retryMode = 1;
            }
        }

        // dispMode 1 and mode 2 are fixed, so showErrorDialog always takes its mode-2 branch from
        // here: screenMode 5, processMode 2 and event A0230A.
        image.showErrorDialog(message, button, 1, 2, retryMode);
    }


    public static void updatePreviewScale(AndroidProcessImage2 image) {
        // displaySize is the default display's width in pixels. The cast applies to the preview
        // height before dividing, so the division is in double.
        int displaySize = ((WindowManager) image.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        // legacyScale = previewHeight / displayWidth × previewRect height. For example, 1080 /
        // 1080 × 800 = 800. previewRect must be non-null here.
        AppConstants.legacyScale = (double) image.previewSize.getHeight()/displaySize * image.previewRect.height();
        // legacyRatio scales legacyScale by the rect's width-to-height ratio; a 600×800 rect with
        // scale 800 gives 800 × 0.75 = 600.
        AppConstants.legacyRatio = AppConstants.legacyScale * (image.previewRect.width() / image.previewRect.height());
    }

    /**
     * Packs the Y plane followed by the chroma planes into one array.
     */
    public static byte[] planesToBytes(AndroidProcessImage2 image, Image.Plane[] planes) {
        // Plane 0 is luma, planes 1 and 2 are the two chroma planes. Their buffers' capacities set
        // the output size, and relative puts below read each buffer from its current position.
        ByteBuffer buffer0 = planes[0].getBuffer();
        ByteBuffer buffer1 = planes[1].getBuffer();
        ByteBuffer buffer2 = planes[2].getBuffer();
        ByteBuffer data;
        // A chroma pixel stride of 1 means separate U and V planes. Two interleaved copies are
        // built with absolute puts: uv holds U0 V0 U1 V1… and vu holds V0 U0 V1 U1…. The output is
        // Y, then vu, then uv.
        if (planes[1].getPixelStride() == 1) {
            int buffer0_size = buffer0.capacity();
            int buffer1_size = buffer1.capacity();
            // Size check: with a 16-byte Y plane and 4-byte chroma planes, (4 + 4) × 2 + 16 = 32
            // bytes, exactly Y (16) + vu (8) + uv (8).
            data = ByteBuffer.allocate((buffer2.capacity() + buffer1_size) * 2 + buffer0_size);
            buffer1_size = buffer1.capacity();
            ByteBuffer buffer_uv = ByteBuffer.allocate(buffer2.capacity() + buffer1_size);
            ByteBuffer buffer_vu = ByteBuffer.allocate(buffer_uv.capacity());
            // The loop runs over plane 1's capacity and reads plane 2 at the same index, so both
            // chroma buffers need at least that many bytes.
            for(int j=0; j < buffer1.capacity();j++){
                buffer_uv.put(j*2,buffer1.get(j));
                buffer_vu.put(j*2,buffer2.get(j));

                buffer_uv.put(j*2+1,buffer2.get(j));
                buffer_vu.put(j*2+1,buffer1.get(j));
            }
            data.put(buffer0);
            data.put(buffer_vu);
            data.put(buffer_uv);

        } else {
            // Otherwise the chroma planes are already interleaved. The output is Y, then plane 2,
            // then plane 1, with a total size equal to the three capacities summed.
            int buffer0_size = buffer0.capacity();
            int buffer1_size = buffer1.capacity() + buffer0_size;
            data = ByteBuffer.allocate(buffer2.capacity() + buffer1_size);
            data.put(buffer0);
            data.put(buffer2);
            data.put(buffer1);
        }

        // array() returns the heap buffer's backing array, whose length is the allocated size even
        // if fewer bytes were written.
        return data.array();
    }

    /**
     * Calculates the coordinates of the cropping rectangle.
     * @deprecated
     */
    @Deprecated
    public void computePreviewRect(int previewWidth, int previewHeight, int h2) {
        // The three branches share one shape and differ only in the constants handed to
        // FftMath.scaledDifferenceInt. App codes "2" and "3" have their own branches, and every
        // other code uses the last one.
        RectF rect;
        if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
            // Integer arithmetic throughout. With previewHeight 1280, frameHeight = 1280 × 3 × 297
            // / 1280 = 891, and with h2 = 0 the top becomes (1280 − 891) / 2 = 194 and the bottom
            // 1085.
            int frameHeight = previewHeight * 3 * 297 / 1280;
            int t = (previewHeight - h2 - frameHeight) / 2;
            int b = frameHeight + t;
            int h = FftMath.scaledDifferenceInt(b, t, 192, 297);
            int l = (previewWidth - h) / 2;
            int r = h + l;

            // If the derived width exceeds 14/16 of the preview width, the rect is rebuilt from
            // the width instead. With previewWidth 720 the limit is 720 / 16 × 14 = 630.
            if((r-l)>(previewWidth/16*14)){
                final int h_1 = (previewWidth * 210 / 297);
                l=(previewWidth - h_1) / 2;
                r=(l+h_1);
                final int h_1_1 = FftMath.scaledDifferenceInt(r,l,400,260);
                t = ((previewHeight - h_1_1) / 2);
                b = (t + h_1_1);
            }
            rect = new RectF(l, t, r, b);
        } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
            int frameHeight = previewHeight * 3 * 297 / 1280;
            int t = (previewHeight - h2 - frameHeight) / 2;
            int b = frameHeight + t;
            int h = FftMath.scaledDifferenceInt(b, t, 257, 364);
            int l = (previewWidth - h) / 2;
            int r = h + l;

            if((r-l)>(previewWidth/16*14)){
                final int h_1 = (previewWidth * 257 / 364);
                l=(previewWidth - h_1) / 2;
                r=(l+h_1);
                final int h_1_1 = FftMath.scaledDifferenceInt(r,l,364,257);
                t = ((previewHeight - h_1_1) / 2);
                b = (t + h_1_1);
            }
            rect = new RectF(l, t, r, b);
        } else {
            // Default branch, used by every app code other than "2" and "3".
            int frameHeight = previewHeight * 3 * 297 / 1280;
            int t = (previewHeight - h2 - frameHeight) / 2;
            int b = frameHeight + t;
            int h = FftMath.scaledDifferenceInt(b, t, 210, 297);
            int l = (previewWidth - h) / 2;
            int r = h + l;

            if((r-l)>(previewWidth/16*14)){
                // Width-first fallback: with previewWidth 720, h_1 = 720 × 210 / 297 = 509, so l =
                // (720 − 509) / 2 = 105 and r = 614; the height then comes from
                // scaledDifferenceInt and is centred vertically.
                final int h_1 = (previewWidth * 210 / 297);
                l=(previewWidth - h_1) / 2;
                r=(l+h_1);
                final int h_1_1 = FftMath.scaledDifferenceInt(r,l,297,210);
                t = ((previewHeight - h_1_1) / 2);
                b = (t + h_1_1);
            }
            rect = new RectF(l, t, r, b);
        }

        // Replaces the field that updatePreviewScale reads on every frame.
        previewRect = rect;
    }

    private int getExamType() {
        // Returns 1 only for an exact match with the app name literal; null or any other name
        // returns 0.
        String akapenReleased = CameraFinder.appName;

        /* judgement of the application is Akapen released or non-Akapen application released */
        if(akapenReleased != null && akapenReleased.equals("Akapen"))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }


    /**
     * Show error dialog.
     */
    public void showErrorDialog(String msgErr, String btnRetry, int dispMode, int mode, int retryMode) {
        // The mode sets the activity's screenMode and this view's processMode, and posts its own
        // event code: mode 2 gives 5, 2 and A0230A; any other mode gives 4, 1 and A0221.
        if(mode == 2){
            ((A02CameraActivity)this.activity).screenMode = 5;
            processMode = 2;
            ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0230A.ordinal(), 0, 0);
        }else{
            processMode = 1;
            ((A02CameraActivity)this.activity).screenMode = 4;
            ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0221.ordinal(), 0, 0);
        }
        // Only retryMode 1 and 2 copy answerCode, sheetId and pageCode into AppConstants.userId,
        // sheetId and pageCode. Other values leave those fields as they were.
        if(retryMode == 1){
            AppConstants.userId = answerCode;
            AppConstants.sheetId = sheetId;
            AppConstants.pageCode = pageCode;
            ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0234A.ordinal(), 0, 0);
        }
        else if(retryMode == 2)
        {
            AppConstants.userId = answerCode;
            AppConstants.sheetId = sheetId;
            AppConstants.pageCode = pageCode;
            ErrorLogger.postEvent(this.activity, ErrorLogger.EventCode.A0235A.ordinal(), 0, 0);
        }

        // When isGooglePlayAvailable returns true, the message, button label and mode go as extras
        // to A03PreviewScreenActivity and the camera activity is finished. Otherwise an alert is
        // shown in place, and its RetryListener receives dispMode and mode.
        if (AppEnumUtils.isGooglePlayAvailable()) {
            final Intent previewIntent = new Intent(getContext(), A03PreviewScreenActivity.class);

            previewIntent.putExtra("chu_device_preview_error_code", msgErr);
            previewIntent.putExtra("chu_device_preview_error_dialog_button_label", btnRetry);
            previewIntent.putExtra("chu_device_preview_error_dialog_type", mode);

            getContext().startActivity(previewIntent);
            ((A02CameraActivity) activity).finish();
        } else {
            DialogUtil.showAlert(this.activity, null, msgErr, btnRetry, new RetryListener(this, dispMode, mode));
        }
    }

    /**
     * Stops capturing and starts processing of the captured image.
     */
    @Override
    public void showMessage(final String showMsg) {
        // Does its work once per capture. Moving state from 3 or lower to 4 makes later calls
        // return without effect until something lowers state again.
        Context context = AndroidProcessImage2.this.activity;

        if(state <= 3) {
            state = 4;
            try {
                if (captureSession != null) {
                    // Repeating preview requests are stopped before pending captures are aborted.
                    // On CameraAccessException the method returns with state already 4, so no
                    // processing task starts.
                    captureSession.stopRepeating();
                    captureSession.abortCaptures();
                }
            } catch (CameraAccessException e) {
                return;
            }



            // Slot 0 holds the current capture's name; every output file name in processImage is
            // derived from it by stripping ".png" and adding a suffix.
            if(CameraFinder.numberCodeFileNames.size()<=0){
                CameraFinder.numberCodeFileNames.add(showMsg);
            }else{
                CameraFinder.numberCodeFileNames.set(0,showMsg);
            }

            // A visible progress dialog is dismissed and cleared, and the shutter alpha is
            // restored on the UI thread through uiHandler.
            ProgressDialog progressDialog = ((A02CameraActivity)context).progressDialog;
            if(progressDialog!=null && progressDialog.isShowing()){
                ((A02CameraActivity)context).uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((A02CameraActivity) activity).updateShutterAlpha(1);
                    }
                });
                ((A02CameraActivity)context).progressDialog.dismiss();
                ((A02CameraActivity)context).progressDialog=null;
            }


            // Processing starts unless the panorama setting is on while CameraFinder.enabled is
            // false. Auto-shot is cancelled first, and the empty argument is ignored by
            // doInBackground.
            if(!thresholdSettings.isPanorama() || CameraFinder.enabled){
                try {
                    ((A02CameraActivity)activity).cancelAutoShot();
                    ImageProcessTask Processor= new ImageProcessTask(this.getContext());
                    Processor.execute("");
                } catch (Exception Ae) {
                    Ae.printStackTrace();
                }
            }
            // Cleared even when no task was started, so frame handling in ImageReaderTask is not
            // left blocked.
            processing=false;
        }
    }

    /**
     * AsyncTask for image processing (complicated).
     *
     */
    public class ImageProcessTask extends AsyncTask<String, Integer, String> {

        /**
         * Assigned in onPreExecute by AppUtil.openNorvivelDatabase for the user's app code, then
         * opened and closed around each lookup in processImage.
         */
        public KadaiDatabase dbHelper;

        /**
         * Twenty-four slots filled by CameraFinder.imageProcessing; resultBuffer has one slot for
         * the same call.
         */
        public String[] results;

        public String[] resultBuffer;

        /**
         * Return value of CameraFinder.imageProcessing. Only 3 leads to decoding and file output;
         * 23 and 24 have their own labels, and any other value gives "NC".
         */
        public int resultCode = 0;

        /**
         * Set only for result code 3 under app codes other than "2" and "4"; it is assigned even
         * when saveTiff throws, so the existence check decides.
         */
        public File tiffFile = null;
        /** JPEG Image. */
        public File jpegFile = null;

        /**
         * Set only for app code "3", which writes a second color JPEG with the "_answer.jpg"
         * suffix.
         */
        public File answerFile = null;

        public final Context context;

        /** The view that runs this task (= getOuter()). */
        public final AndroidProcessImage2 processor = AndroidProcessImage2.this;
        /** = processor */
        public final AndroidProcessImage2 outer = AndroidProcessImage2.this;

        /**
         * @param context
         */
        public ImageProcessTask(final Context context) {
            // The context must be an A02CameraActivity; onProgressUpdate and onPreExecute cast it
            // without a check.
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute(String result) {
            ((A02CameraActivity) AndroidProcessImage2.this.activity).uiHandler
                    .post(new ProcessResultTask(this));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            // Receives 20, 40, 60, 80 and 100 from processImage. The first value is shown both on
            // the progress bar and as percent text, for example "60%".
            super.onProgressUpdate(values);
            ((A02CameraActivity) this.context).progressBar.setProgress(values[0].intValue());
            ((A02CameraActivity) this.context).percentText.setText(values[0]+"%");
        }

        /**
         * Runs on the background thread through doInBackground. It reports progress in steps of 20
         * and returns "Executed", or "None executed" when panorama stitching fails.
         */
        public String processImage() {

            ((A02CameraActivity) getActivityContext(getOuter())).runOnUiThread(new Camera2DelayedRunnable(this));


            // Cleared here as well as in onPreExecute, so a failure before imageProcessing leaves
            // 0 rather than a previous run's code.
            this.resultCode = 0;

            // Placeholders are set first, so a failed decode or a later exception leaves "0000",
            // "0000" and "00" and the result "NC" rather than values from the previous capture.
            setSheetId(getOuter(), "0000");
            setAnswerCode(getOuter(), "0000");
            setPageCode(getOuter(), "00");
            setSheetCode(getOuter(), "NC");
            // resultStatus and speakingFlag are reset together with the codes, so a run that never
            // reaches the database reports "NG" and an empty flag.
            setResultStatus(getOuter(), "NG");
            setSpeakingFlag(getOuter(), "");


            try {
                // Each list gets a slot 0 if empty, because later steps call set(0, …), which
                // throws IndexOutOfBoundsException on an empty list.
                if(CameraFinder.imageFileNames.size()<=0){
                    CameraFinder.imageFileNames.add("0000");
                }

                if(CameraFinder.answerFileNames.size()<=0){
                    CameraFinder.answerFileNames.add("0000");
                }

                if(CameraFinder.pageFileNames.size()<=0){
                    CameraFinder.pageFileNames.add("00");
                }

                // In panorama mode without video detection, the current image is stitched and the
                // next stitching name is registered. A nonzero stitching result ends the run
                // before any progress is reported.
                if(getThresholdSettings(getOuter()).isPanorama() && !CameraFinder.enabled){
                    int iStitching = CameraFinder.imageStitching(CameraFinder.numberCodeFileNames.get(0), true, false);
                    CameraFinder.addImageFileNameStitching("",false);
                    if(iStitching != 0){
                        return "None executed";
                    }
                }

                /*******************************USER***********************************/
                UserDao userDao = new UserDao(this.context);
                userDao.open();
                UserRecord userRecord = userDao.findUserById(
                        AppDataHelper.getUserLong("user_Id"));
                // The app code is read again from the user record. A missing record or a
                // non-numeric code throws into the outer catch, which gives "NC".
                setAppCode(getOuter(), Integer.parseInt(userRecord.getAppCode()));
                userDao.close();


                // A local exam type shadows the field: 0 when the exam-type setting is on,
                // otherwise 1 for the app name literal and 2 for anything else. The field's rule
                // gives 0 where this gives 2.
                boolean examTypeSetting = getThresholdSettings(getOuter()).isExamType();

                int examType;
                if (examTypeSetting) {
                    examType = 0;
                } else {
                    String akapenReleased = CameraFinder.appName;

                    if (akapenReleased != null && akapenReleased.equals("Akapen")) {
                        examType = 1;
                    } else {
                        examType = 2;
                    }
                }

                publishProgress(20);


                results = new String[24];

                resultBuffer = new String[1];
                // Slot 0 of numberCodeFileNames names the capture to analyse. measures, results
                // and resultBuffer are filled in place, and the return value becomes resultCode.
                this.resultCode = CameraFinder.imageProcessing(CameraFinder.numberCodeFileNames.get(0), examType,
                        getAppCode(getOuter()), getMeasures(getOuter()), results, resultBuffer);

                publishProgress(40);

                double lastTag=getMeasures(getOuter())[2];
                double page_size = getMeasures(getOuter())[3];
                double bbox_visible = getMeasures(getOuter())[4];
                double user_id = getMeasures(getOuter())[5];
                double max_area_hull_size_ratio = getMeasures(getOuter())[6];
                // The cast to long drops the fraction, so a measured 1.7 is stored as 1.0 and any
                // value in (−1, 1) as 0.0.
                final double scale = (long) getMeasures(getOuter())[17];
                // Global state: later readers of AppConstants.scaleFactor see this capture's
                // truncated value.
                AppConstants.scaleFactor = scale;


                if (examType == 0) {
                    // With exam type 0, CameraFinder.appName is replaced from the paper type: 1
                    // gives the app name literal and any other value gives "Mock". This changes
                    // what getExamType and the constructor return later.
                    CameraFinder.appName = CameraFinder.getExamPaperType() != 1 ? "Mock" : "Akapen";
                }

                // Codes 21, 10 and 22 are only logged under screen A02-1 with ERR0004. None of
                // them is 3, 23 or 24, so the branch below labels them "NC".
                if (this.resultCode == 21) {
                    double page_ratio = getMeasures(getOuter())[20];

                    ErrorLogger.screenId = "A02-1";
                    ErrorLogger.errorCode = "ERR0004";
                    ErrorLogger.eventMessage = "Detect answer paper error";
                    ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
                }

                if (this.resultCode == 10) {
                    ErrorLogger.screenId = "A02-1";
                    ErrorLogger.errorCode = "ERR0004";
                    ErrorLogger.eventMessage = "Detect answer paper error";
                    ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
                }

                if (this.resultCode == 22) {
                    ErrorLogger.screenId = "A02-1";
                    ErrorLogger.errorCode = "ERR0004";
                    ErrorLogger.eventMessage = "Detect answer paper error(angle check))";
                    ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
                }

                publishProgress(60);

                // Only code 3 writes output files and reads the codes off the sheet.
                int code = this.resultCode;
                if (code == 3) {

                    double orientation = getMeasures(getOuter())[20];

                    // App code "2" decodes one 22-character number code. Answer code = chars 0–15,
                    // page code = 16–17, sheet id = the rest. For example,
                    // "ABCDEFGHIJKLMNOP12WXYZ" gives answer "ABCDEFGHIJKLMNOP", page "12" and
                    // sheet "WXYZ".
                    if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".bmp";

                        CameraFinder.writeShozemiComplexNumberCodeImage(fileName);
                        setNumberCode(getOuter(), AppUtil.decodeImageCode(this.context,fileName, 22));

                        // An empty or null decode becomes "0000". At four characters none of the
                        // length checks below pass, so the placeholders "0000", "00" and "0000"
                        // stay.
                        if (getNumberCode(getOuter()) == null || getNumberCode(getOuter()).length() <= 0) {
                            // Code(0000)
                            setNumberCode(getOuter(), "0000");
                        }

                        if (getNumberCode(getOuter()).length() >= 16) {
                            setAnswerCode(getOuter(), getNumberCode(getOuter()).substring(0, 16));
                        }
                        if (getNumberCode(getOuter()).length() >= 18) {
                            setPageCode(getOuter(), getNumberCode(getOuter()).substring(16, 18));
                        }
                        if (getNumberCode(getOuter()).length() > 18) {
                            setSheetId(getOuter(), getNumberCode(getOuter()).substring(18));
                        }

                        // The three lists mirror the codes at index 0: imageFileNames takes the
                        // answer code, pageFileNames the page code and answerFileNames the sheet
                        // id.
                        CameraFinder.imageFileNames.set(0,getAnswerCode(getOuter()));
                        CameraFinder.pageFileNames.set(0,getPageCode(getOuter()));
                        CameraFinder.answerFileNames.set(0,getSheetId(getOuter()));

                    } else if (!"3".equals(AppDataHelper.getUserString("app_Cd"))) {
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_sheet_id.bmp";
                        CameraFinder.writeSheetIdImage(fileName);
                        setSheetId(getOuter(), AppUtil.decodeImageCode(this.context, fileName, 4));

                        if (getSheetId(getOuter()) == null || getSheetId(getOuter()).length() <= 0) {
                            // Code(0000)
                            setSheetId(getOuter(), "0000");
                        }
                        CameraFinder.answerFileNames.set(0,getSheetId(getOuter()));

                        fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".bmp";

                        CameraFinder.writeNumberCodeImage(fileName, getSheetId(getOuter()));
                        // App code "4" expects an 8-character answer code and every other code in
                        // this branch 16; the length later selects the database lookup.
                        int codeLength = "4".equals(AppDataHelper.getUserString("app_Cd")) ? 8 : 16;
                        setAnswerCode(getOuter(), AppUtil.decodeImageCode(this.context,fileName, codeLength));

                        if (getAnswerCode(getOuter()) == null || getAnswerCode(getOuter()).length() <= 0) {
                            // Code(0000)
                            setAnswerCode(getOuter(), "0000");
                        }
                        CameraFinder.imageFileNames.set(0,getAnswerCode(getOuter()));

                        // If sheet ID is 5555, the page code image is read as well.
                        if ("5555".equals(getSheetId(getOuter()))) {
                            fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_page_code.bmp";
                            CameraFinder.writePagesImage(fileName);
                            setPageCode(getOuter(), AppUtil.decodeImageCode(this.context,fileName, 2));

                            if (getPageCode(getOuter()) == null || getPageCode(getOuter()).length() <= 0) {
                                // Code(00)
                                setPageCode(getOuter(), "00");
                            }
                            CameraFinder.pageFileNames.set(0,getPageCode(getOuter()));
                        } else if ("2929".equals(getSheetId(getOuter()))
                                || "3333".equals(getSheetId(getOuter()))
                                || "0423".equals(getSheetId(getOuter()))) {
                            setPageCode(getOuter(), "11");
                            CameraFinder.pageFileNames.set(0, getPageCode(getOuter()));
                        }
                    } else {
                        // App code "3" decodes a number code of 15 or 16 characters. For example,
                        // "123456789012305" splits into answer "1234567890123" and page "05" with
                        // sheet "0000". A 16-character code becomes the answer with page "11" and
                        // sheet "2929".
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".bmp";

                        CameraFinder.writeChumoshiComplexNumberCodeImage(fileName);
                        setNumberCode(getOuter(), AppUtil.decodeImageCode(this.context,fileName, 15,16));

                        if (getNumberCode(getOuter()) == null || getNumberCode(getOuter()).length() <= 0) {
                            // Code(0000)
                            setNumberCode(getOuter(), "0000");
                        }


                        // Any other length, including the "0000" fallback, matches neither case,
                        // so the placeholders set at the start remain.
                        if (getNumberCode(getOuter()).length() == 15) {
                            setAnswerCode(getOuter(), getNumberCode(getOuter()).substring(0, 13));
                            setPageCode(getOuter(), getNumberCode(getOuter()).substring(13, 15));
                            setSheetId(getOuter(), "0000");
                        } else if (getNumberCode(getOuter()).length() == 16) {
                            setAnswerCode(getOuter(), getNumberCode(getOuter()));
                            setPageCode(getOuter(), "11");
                            setSheetId(getOuter(), "2929");
                        }

                        CameraFinder.imageFileNames.set(0,getAnswerCode(getOuter()));
                        CameraFinder.pageFileNames.set(0,getPageCode(getOuter()));
                        CameraFinder.answerFileNames.set(0,getSheetId(getOuter()));

                    }

                    // Output image per app code: "2" and "4" write a color JPEG with the
                    // "_binary.jpg" suffix; "3" writes that plus "_answer.jpg"; every other code
                    // writes a binary PNG.
                    if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.jpg";

                        CameraFinder.writeColorJpegImage(fileName);
                        jpegFile = new File(fileName);

                    } else if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.jpg";
                        CameraFinder.writeColorJpegImage(fileName);
                        jpegFile = new File(fileName);

                        String answerFileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_answer.jpg";

                        CameraFinder.writeColorJpegImageAnswer(answerFileName);

                        answerFile = new File(answerFileName);
                    }else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.jpg";

                        CameraFinder.writeColorJpegImage(fileName);
                        jpegFile = new File(fileName);
                    }else {
                        CameraFinder.writeBinaryImage(CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + "_binary.png");
                    }


                    publishProgress(80);

                    // A TIFF is written for every app code except "2" and "4"; an exception from
                    // saveTiff is swallowed.
                    if (!"2".equals(AppDataHelper.getUserString("app_Cd")) && !"4".equals(AppDataHelper.getUserString("app_Cd"))) {
                        String fileName = CameraFinder.numberCodeFileNames.get(0).replace(".png", "") + ".tiff";
                        try {
                            CameraFinder.saveTiff(fileName);

                        } catch (Exception e) {
                            e.toString();
                        }
                        tiffFile = new File(fileName);
                    }

                    // True when this app code's required files are absent. "0"/"1" need the TIFF,
                    // "2"/"4" the JPEG, and "3" the JPEG, answer JPEG and TIFF. Codes outside
                    // "0"–"4" make every clause true and end as "NC". Under "3", a missing TIFF
                    // alone gives "NC", while a missing JPEG gives "jpeg_save_failed".
                    if ((!"0".equals(AppDataHelper.getUserString("app_Cd")) && !"1".equals(AppDataHelper.getUserString("app_Cd")) || !tiffFile.exists())
                            && (!"2".equals(AppDataHelper.getUserString("app_Cd")) || !jpegFile.exists())
                            && (!"3".equals(AppDataHelper.getUserString("app_Cd")) || !jpegFile.exists() || !answerFile.exists() || !tiffFile.exists())
                            && (!"4".equals(AppDataHelper.getUserString("app_Cd")) || !jpegFile.exists())) {
                        // The output image of this app was not written.
                        if ("2".equals(AppDataHelper.getUserString("app_Cd")) && !jpegFile.exists()
                                || "3".equals(AppDataHelper.getUserString("app_Cd")) && (!jpegFile.exists() || !answerFile.exists())
                                || "4".equals(AppDataHelper.getUserString("app_Cd")) && !jpegFile.exists()) {
                            setSheetCode(getOuter(), "jpeg_save_failed");
                        } else {
                            setSheetCode(getOuter(), "NC");
                        }
                    } else if (getAnswerCode(getOuter()) != null) {
                        // For codes that wrote a TIFF, a header rejected by
                        // AppUtil.getIsValidTiffFile deletes the file before any database work.
                        if (!"2".equals(AppDataHelper.getUserString("app_Cd")) && !"4".equals(AppDataHelper.getUserString("app_Cd"))
                                && !AppUtil.getIsValidTiffFile(this.tiffFile)) {
                            setSheetCode(getOuter(), "tiff_header_invalid");
                            tiffFile.delete();
                        } else if (getAnswerCode(getOuter()).length() == 16 && !"3".equals(AppDataHelper.getUserString("app_Cd"))) {

                            setSheetCode(getOuter(), "OK");

                            // A missing database file still leaves sheetCode "OK"; only
                            // resultStatus shows "NFDB".
                            if (!dbHelper.fileExists()) {
                                // db not found.
                                setResultStatus(getOuter(), "NFDB");
                            } else {
                                dbHelper.open();

                                setDatabase(getOuter(), dbHelper.getDatabase());

                                // App code "2" uses the sho name table and every other code in
                                // this branch the main table.
                                if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                                    setTangenName(getOuter(), dbHelper
                                            .getShoTangenName(getAnswerCode(getOuter()),
                                                    getDatabase(getOuter())));

                                } else {
                                    setTangenName(getOuter(), dbHelper
                                            .getMainTangenName(
                                                    getAnswerCode(getOuter()),
                                                    getDatabase(getOuter())));
                                }

                                if (getTangenName(getOuter()) != null && !getTangenName(getOuter()).equals("")) {

                                    // For "2929" the name lookup goes to tangenName and the
                                    // speaking flag is read as well, as in the last branch below.
                                    if ("2929".equals(getSheetId(getOuter()))) {
                                        setResultStatus(getOuter(), "OK");
                                        setResultStatus(getOuter(), "OK");

                                        setSpeakingFlag(getOuter(), dbHelper
                                                .getMainSpeakingFlg(
                                                        getAnswerCode(getOuter()),
                                                        getDatabase(getOuter())));

                                    } else {
                                        // checks sheet code 1009
                                        if ("1009".equals(getSheetId(getOuter()))) {
                                            // Sheet id "1009" takes its total page count from the
                                            // sho table and any other sheet id from the main
                                            // table.
                                            setDataCode(getOuter(), dbHelper.getShoTotalPage(getAnswerCode(getOuter()),getDatabase(getOuter())));
                                        } else {
                                            setDataCode(getOuter(), dbHelper.getMainTotalPage(getAnswerCode(getOuter()),getDatabase(getOuter())));
                                        }
                                        // Compares the page code without its first character with
                                        // the stored total. Page "05" against stored "5" gives
                                        // "OK"; a null total gives "NG", since equals(null) is
                                        // false.
                                        if (getPageCode(getOuter()).substring(1, getPageCode(getOuter()).length()).equals(getDataCode(getOuter()))){
                                            setResultStatus(getOuter(), "OK");
                                        }else {
                                            setResultStatus(getOuter(), "NG");
                                        }
                                    }
                                }else{
                                    setResultStatus(getOuter(), "NG");
                                }

                                // Closed on both the "OK" and "NG" paths of this branch; an
                                // exception before this line skips the close.
                                dbHelper.close();
                            }
                        } else if (getAnswerCode(getOuter()).length() != 13
                                && getAnswerCode(getOuter()).length() != 16) {
                            if (getAnswerCode(getOuter()).length() != 8) {
                                setSheetCode(getOuter(), "NG");
                            } else {
                                setSheetCode(getOuter(), "OK");

                                if (!dbHelper.fileExists()) {
                                    // db not found...
                                    setResultStatus(getOuter(), "NFDB");
                                } else {
                                    dbHelper.open();

                                    setDatabase(getOuter(), dbHelper.getDatabase());

                                    // Eight-character answers, as requested under app code "4",
                                    // are looked up in the gjo chumoshi table; a non-empty name
                                    // alone gives "OK".
                                    setTangenName(getOuter(), dbHelper.getGjoChumoshiTangenName(
                                            getAnswerCode(getOuter()),
                                            getDatabase(getOuter())));

                                    if (getTangenName(getOuter()) != null && !getTangenName(getOuter()).equals("")) {
                                        setResultStatus(getOuter(), "OK");
                                    } else {
                                        setResultStatus(getOuter(), "NG");
                                    }

                                    dbHelper.close();
                                }
                            }
                        } else {
                            // Reached for 13-character answers under any app code and for
                            // 16-character answers under app code "3".
                            setSheetCode(getOuter(), "OK");

                            if (!dbHelper.fileExists()) {
                                // db not found...
                                setResultStatus(getOuter(), "NFDB");
                            } else {
                                dbHelper.open();

                                setDatabase(getOuter(), dbHelper.getDatabase());
                                // tangenName holds the name; speakingFlag is set only on a page
                                // match.
                                setTangenName(getOuter(), dbHelper.getChumoshiTangenName(
                                        getAnswerCode(getOuter()), getDatabase(getOuter())));

                                if (getTangenName(getOuter()) != null && !getTangenName(getOuter()).equals("")) {

                                    setDataCode(getOuter(), dbHelper.getChumoshiTotalPage(
                                            getAnswerCode(getOuter()),
                                            getDatabase(getOuter())));
                                    // Same page check as above; only on a match is the speaking
                                    // flag read from the chumoshi table.
                                    if (getPageCode(getOuter()).substring(1, getPageCode(getOuter()).length()).equals(getDataCode(getOuter()))) {
                                        setResultStatus(getOuter(), "OK");
                                        setSpeakingFlag(getOuter(), dbHelper.getChumoshiSpeakingFlg(
                                                getAnswerCode(getOuter()), getDatabase(getOuter())));
                                    }
                                    else {
                                        setResultStatus(getOuter(), "NG");
                                    }
                                } else {
                                    setResultStatus(getOuter(), "NG");
                                }

                                dbHelper.close();
                            }
                        }

                    } else {
                        // Reached only when answerCode is null.
                        setSheetCode(getOuter(), "NC");
                    }

                } else if (code == 23) {
                    setSheetCode(getOuter(), "bad_alloc");
                } else if (code == 24) {
                    setSheetCode(getOuter(), "start_coordinate_is_not_gray");
                } else {
                    setSheetCode(getOuter(), "NC");
                }

            } catch (final Exception e) {
                e.toString();
                // A failed step ends as "NC", not with a result set before it.
                setSheetCode(getOuter(), "NC");
            }
            // Reported after a caught exception too; only the stitching early return skips it.
            publishProgress(100);

            return "Executed";

        }// end of processImage

        /**
         * {@inheritDoc}
         */
        @Override
        public String doInBackground(String... files) {
            // The arguments are ignored; all input comes from CameraFinder's name lists and this
            // view's fields.
            return processImage();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecute() {
            // The anonymous Runnable below is called directly with run(), not posted, so its body
            // executes synchronously inside onPreExecute.
            final ImageProcessTask task=this;

            // Runs here on the UI thread, before doInBackground can read the database and codes.
            new Runnable() {
                @Override
                public void run() {
                    // The assignment stores TRUE in AppConstants.premiumFlag and also yields the
                    // value kept as processedFlag.
                    Boolean processedFlag = AppConstants.premiumFlag = Boolean.TRUE;
                    String appCode = AppDataHelper.getUserString("app_Cd");
                    // JPEG parameters are set for app codes "2", "3" and "4" only; other codes
                    // leave CameraFinder's previous JPEG status in place.
                    if ("2".equals(appCode) || "3".equals(appCode)) {
                        CameraFinder.setJpegStatus(200, 1);
                    } else if ("4".equals(appCode)) {
                        CameraFinder.setJpegStatus(180, 2);
                    }

                    // opens the kadai database of this app code
                    task.dbHelper = AppUtil.openNorvivelDatabase(task.context, appCode);

                    ((A02CameraActivity) task.context).darkEvImage.setVisibility(View.INVISIBLE);
                    // set transparent div to white background
                    ((A02CameraActivity) task.context).transparentCover.setBackgroundResource(jp.co.norvivel.fourskills.camera.R.color.A02CameraWhite);
                    ((A02CameraActivity) task.context).transparentCover.setVisibility(View.VISIBLE);

                    ((A02CameraActivity)task.context).screenMode = 3;
                    ErrorLogger.postEvent(task.context, ErrorLogger.EventCode.A0211.ordinal(), 0, 0);

                    getOuter().processed = processedFlag;

                    A02CameraActivity cameraActivity = (A02CameraActivity) task.context;
                    // Locks the activity and disables the paper list, shutter, camera switch and
                    // header controls below while processing runs.
                    cameraActivity.isLocked = true;

                    cameraActivity.processView.setVisibility(View.VISIBLE);

                    // Start Enpitsukun animation
                    if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                        ((A02CameraActivity) task.context).enpitsukunImage.setVisibility(View.VISIBLE);

                        // The enpitsukun image's background must be an AnimationDrawable; the cast
                        // fails otherwise.
                        final AnimationDrawable background = (AnimationDrawable) ((A02CameraActivity) task.context).enpitsukunImage
                                .getBackground();
                        background.start();
                    }

                    ((A02CameraActivity) task.context).circleProgress.setVisibility(View.VISIBLE);
                    ((A02CameraActivity) task.context).progressBar.setProgress(0);
                    ((A02CameraActivity) task.context).progressBar.setVisibility(View.VISIBLE);
                    ((A02CameraActivity) task.context).percentText.setText("0%");
                    ((A02CameraActivity) task.context).percentText.setVisibility(View.VISIBLE);

                    ((A02CameraActivity) task.context).paperListButton.setEnabled(false);

                    ((A02CameraActivity) task.context).updateShutterAlpha(2);
                    ((A02CameraActivity) task.context).shutterButton.setEnabled(false);

                    ((A02CameraActivity) task.context).switchCameraButton.setEnabled(false);

                    ((A02CameraActivity) task.context).headerView.disableControls();

                    ((A02CameraActivity)task.context).resetShutter();

                    ImageProcessTask.this.resultCode = 0;

                    SharedPreferences prefs = task.context.getSharedPreferences(
                            "user_infor", Context.MODE_PRIVATE);
                    // With no stored value, the default is the current time plus 20 s, which
                    // passes the 16000 floor below unchanged.
                    getOuter().usedTime = prefs.getLong("UsedTime", System.currentTimeMillis()+20000L);

                    // Floor of 16000 ms: a stored 9000 becomes 16000.
                    if(getOuter().usedTime < 16000L) {
                        getOuter().usedTime = 16000L;
                    }

                    boolean firstrun = ((A02CameraActivity)task.context).firstTakePrefs.getBoolean("firstrun", true);
                    // commit() writes the first-run flag synchronously, so only the first capture
                    // after install is forced to 16000.
                    if (firstrun){
                        ((A02CameraActivity)task.context).firstTakePrefs.edit().putBoolean("firstrun", false).commit();
                        getOuter().usedTime = 16000L;
                    }

                    getOuter().startTime = System.currentTimeMillis();
                    UserDao userDao = new UserDao(ImageProcessTask.this.context);
                    userDao.open();

                    UserRecord userRecord = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));

                    // appCode is refreshed here, before it is passed to setParamater below.
                    getOuter().appCode = Integer.parseInt(userRecord.appCd);
                    userDao.db.close();

                    int[] resizeDimension = new int[4];
                    // Area of the export photo setting, for example 1920 × 1080 = 2073600.
                    int photoArea = thresholdSettings.getWidthExportPhoto() * thresholdSettings.getHeightExportPhoto();

                    // When isGooglePlayAvailable returns false, sizeTable row 0 is the starting
                    // point. Each threshold the area exceeds, in order, moves one row further, and
                    // the first threshold not exceeded stops the loop. Otherwise defaultSize is
                    // shared by reference, not copied.
                    if(!AppEnumUtils.isGooglePlayAvailable()) {
                        // PARAMETER LIST  resolution (width, height) and edge detection threshold
                        for (int p = 0; p < AppConstants.sizeTable[0].length; p++) {
                            resizeDimension[p] = AppConstants.sizeTable[0][p];
                        }
                        // Loads each resolution level.
                        for(int thi = 0; thi < AppConstants.thresholds.length && photoArea > AppConstants.thresholds[thi]; thi++) {
                            for(int p=0; p < AppConstants.sizeTable[thi].length; p++) {
                                resizeDimension[p] = AppConstants.sizeTable[thi+1][p];
                            }
                        }
                    }else{
                        resizeDimension=AppConstants.defaultSize;
                    }

                    // Both XML paths are stored globally in AppUtil before setParamater receives
                    // them.
                    AppUtil.cornerstonesCascadePath = FileUtil.getFilePath(ImageProcessTask.this.context, "cornnerstonesCascade.xml");
                    AppUtil.trianglePath = FileUtil.getFilePath(ImageProcessTask.this.context, "Triangle.xml");

                    SharedPreferences s = null;
                    Context context = ImageProcessTask.this.context;
                    try {
                        s = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = s.edit();
                    } catch (Exception e) {
                    }

                    // resizeDimension slots 0–2 and 3 go in separate positions around the fixed 0.
                    // photoMode defaults to true when the preference is absent.
                    CameraFinder.setParamater(
                            resizeDimension[0],
                            resizeDimension[1],
                            resizeDimension[2],
                            AppUtil.cornerstonesCascadePath,
                            AppUtil.trianglePath,
                            0,
                            resizeDimension[3],
                            getOuter().appCode,
                            s.getBoolean("photoMode", true),
                            AppDataHelper.getDeviceClass());
                }
            }.run();
        }

        /**
         * @return the AndroidProcessImage2
         */
        final AndroidProcessImage2 getOuter() {

            // The same instance as the processor and outer fields; the static accessors receive it
            // to reach the view's state.
            return AndroidProcessImage2.this;
        }

    }

    /**
     * Runs on the draw handler for one image reader callback. It converts the newest image, draws
     * or detects on the view's surface according to state, and then notifies the activated
     * listener.
     */
    public class ImageReaderTask implements Runnable {

        public ImageReader imageReader;

        /**
         * The shutter listener argument is ignored; only the reader is kept.
         */
        public ImageReaderTask(ImageReader imageReader, ShutterTouchListener shutterTouchListener) {
            this.imageReader = imageReader;
        }

        @Override
        public void run() {
            final Context context = activity;
            // Frame timing starts at the first frame after lastTimestamp is 0. writeSystemLog
            // turns it into elapsed seconds and sets it back to 0 after a successful write.
            if(((A02CameraActivity)context).lastTimestamp == 0L) ((A02CameraActivity)context).lastTimestamp = System.currentTimeMillis();

            Image image = null;
            try {
                // acquireLatestImage returns the newest queued image and discards older ones, so
                // frames that arrive while busy are dropped rather than queued.
                image = imageReader.acquireLatestImage();
                // Returns inside this try skip the processing reset and the listener notification
                // below; the finally block still closes any acquired image.
                if (image == null) return;

                final Image.Plane[] planes = image.getPlanes();
                if (planes == null) return;

                // Skips handling while the previous frame isn't completed.
                if(processing) return;
                // Set only after a valid image is confirmed, so an empty reader never blocks later
                // frames.
                processing = true;

                // Updates sensor orientation.
                CameraFinder.setRotationImage(sensorRotation);

                // Updates camera preview scale.
                updatePreviewScale(AndroidProcessImage2.this);

                // Unifies into byte array.
                byte[] imgBuffer = planesToBytes(AndroidProcessImage2.this, planes);

                // Size of original bitmap.
                Size size = new Size(previewSize.getHeight(),
                        previewSize.getWidth());

                // The view's on-screen size; fitSize combines it with the swapped preview size and
                // the app code string to get the crop size.
                Size realSize = new Size(getWidth(), getHeight());
                // Size of cropped region.
                Size fitSize = ImageUtil.fitSize(String.valueOf(appCode), size, realSize);

                // Slots 0–3 are inputs for the CameraFinder call below. writeSystemLog later reads
                // slots 0 and 3–7 of the same array.
                analysisResults[0] = AppConstants.widthRatio;
                analysisResults[1] = fitSize.getWidth();
                analysisResults[2] = fitSize.getHeight();
                // bShowCS = StartCoordinatePosition on/off switch.
                analysisResults[3] = ((preferences.getBoolean("bShowCS", true)) ? 1.0 : -1.0);

                previewSize.getWidth();
                previewSize.getHeight();
                int dataLen = imgBuffer.length;

                // State decides the routine: 3 gives videoShowing, 1 or 2 gives
                // autoFocusRunShowing, and any other state gives videoProcessing when
                // CameraFinder.enabled is true, else imageModeShowing.
                int currentState = state;
                int ret;
                if (currentState == 3) {// Video processing
                    final Surface surface = getHolder().getSurface();
                    CameraFinder.videoShowing(surface, previewSize.getWidth(), previewSize.getHeight(), imgBuffer, analysisResults, appCode);
                    ret = 0;
                } else if (currentState != 2 && currentState != 1) {
                    if (CameraFinder.enabled) {// video mode
                        final Surface surface = getHolder().getSurface();
                        ret = CameraFinder.videoProcessing(surface, previewSize.getWidth(), previewSize.getHeight(), imgBuffer, analysisResults, examType, appCode, thresholdSettings.getBlurThresholdForAutoFocus(), thresholdSettings.getBlurThresholdForTakePicture(),thresholdSettings.getDetectionLoop());
                    } else {//no video mode
                        final Surface surface = getHolder().getSurface();
                        CameraFinder.imageModeShowing(surface, previewSize.getWidth(), previewSize.getHeight(), imgBuffer, analysisResults, examType, appCode);
                        ret = 0;
                    }
                } else {
                    // Preview-processing + AF-Running.
                    final Surface surface = getHolder().getSurface();
                    CameraFinder.autoFocusRunShowing(surface, previewSize.getWidth(), previewSize.getHeight(), imgBuffer, analysisResults, examType, appCode);
                    ret = 0;
                }

                // Only videoProcessing's return can be 111; every other path sets ret to 0.
                if (ret == 111) {
                    frameCount++;
                    if(frameCount==10)
                    {
                        // finishCapture acts only in state 0, so reaching ten counts in another
                        // state resets the counter without a capture.
                        finishCapture();
                        frameCount = 0;
                    }
                }
            } catch (Exception e) {
            } finally {

                if (image != null) {
                    image.close();
                }
            }
            // Reached after normal completion or a swallowed exception, letting the next posted
            // frame run.
            processing = false;
            // Notifies the activated listener on the main thread.
            if(activatedListener != null) {
                // The listener field is read again inside the posted Runnable, so one cleared in
                // the meantime is skipped. It must be an
                // A02CameraActivity.CameraActivatedCallback, or the cast throws.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CameraEventListener.CameraActivatedListener listener = activatedListener;
                        if(listener != null)
                            ((A02CameraActivity.CameraActivatedCallback) listener).onCameraActivated();
                    }
                });
            }
        }
    }

    /**
     * Receives the platform's image-available callback and defers the work to the draw handler.
     */
    public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        public ImageAvailableListener(ShutterTouchListener shutterTouchListener) {
        }

        @Override
        public void onImageAvailable(final ImageReader imageReader) {

            // Without a draw handler nothing is posted and the image is not acquired here.
            if(getImageDrawHandler() != null) {
                getImageDrawHandler()
                        .post(new ImageReaderTask(imageReader,null));
            }
        }
    }

    /**
     * Cropping rectangle of the preview.
     * @deprecated
     */
    @Deprecated
    public RectF previewRect;

    @Override
    public void setOnCameraActivatedListener(CameraEventListener.CameraActivatedListener activatedListener) {
        // ImageReaderTask posts onCameraActivated to this listener on the main thread after each
        // fully handled frame.
        this.activatedListener = activatedListener;
    }

    /**
     * Called once the capture is complete.
     */
    public void finishCapture()
    {
        // Ignored unless state is 0, the state in which ImageReaderTask counts detections toward a
        // capture.
        if(state != 0)
            return;

        AppDataHelper.updateCameraModeLabel(activity);

        ErrorLogger.postEvent(activity, ErrorLogger.EventCode.A02A3.ordinal(), 0, 0);

        try {
            // The still is taken only when the log was written.
            if (writeSystemLog()) {
                captureStill();
            }
        } catch (Exception Ae) {
            // An exception from the log write or captureStill is swallowed, and no further capture
            // step follows.
            Ae.toString();
        }
    }

    /**
     * Writes the System Log for the whole Process
     */
    public final boolean writeSystemLog() {
        ((A02CameraActivity)activity).lastTimestamp = (System.currentTimeMillis() - ((A02CameraActivity)activity).lastTimestamp) / 1000L;

        // lastTimestamp now holds elapsed whole seconds: a start 12500 ms earlier gives 12,
        // printed as "12". It is set back to 0 only after a successful write.
        FileWriter outFile = null;
        try {

            // Opened in append mode, so each capture adds one block to system_log.txt.
            outFile = new FileWriter(
                    FileUtil.getFilePath(this.activity, "system_log.txt"),true);
            PrintWriter out = new PrintWriter(outFile);
            DecimalFormat df = new DecimalFormat("#.##");

            out.println();
            out.println("***************************");
            out.println("Log Time: " + DateUtils.getLogTimestamp());

            out.println("Used time for capture picture: " + df.format(((A02CameraActivity)activity).lastTimestamp) +
                    " seconds");

            out.println((CameraFinder.enabled) ? "Capture type: Video mode (automatic)"
                    : "Capture type: Image mode (manual)");
            // Logs the CONTROL_MODE value of the capture request currently held by CameraState.
            out.println("Camera focus mode: " +
                    getCaptureRequest().get(CaptureRequest.CONTROL_MODE));
            out.println("Picture size (H,W) pixel: " + previewSize.getHeight()
                    + "," + previewSize.getWidth());
            out.println("Blur level: " + df.format(analysisResults[0]));
            // Difference of slots 3 and 7 as a percentage of 255: 200 − 55 = 145 gives 56.86.
            out.println("Contrast level (%): " + df.format((analysisResults[3]-analysisResults[7])*100d/255d));
            out.println("Pan (degree): " + df.format(analysisResults[4]));
            out.println("Tilt (degree): " + df.format(analysisResults[5]));
            out.println("Rotation (degree): " + df.format(analysisResults[6]));
            out.println("Blur level threshold for take picture: "
                    + df.format(thresholdSettings.getBlurThresholdForTakePicture()));
            out.println("Blur level threshold for run focus: "
                    + df.format(thresholdSettings.getBlurThresholdForAutoFocus()));
            out.println("Consecutive detection loop: "
                    + Integer.toString(thresholdSettings.getDetectionLoop()));

            out.close();
            outFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure no still is taken.
            return false;
        }

        ((A02CameraActivity)activity).lastTimestamp = 0L;

        return true;
    }

    /**
     * Static accessors that let ImageProcessTask and helper callbacks read and write this view's
     * fields; each setter returns the value it stored.
     */
    public static String getNumberCode(AndroidProcessImage2 image){ return image.numberCode; }
    public static String setNumberCode(AndroidProcessImage2 image, String numberCode){ image.numberCode = numberCode; return numberCode; }

    public static String setSheetCode(AndroidProcessImage2 image, String sheetCode){ image.sheetCode = sheetCode; return sheetCode; }

    public static SQLiteDatabase getDatabase(AndroidProcessImage2 image){ return image.database; }
    public static SQLiteDatabase setDatabase(AndroidProcessImage2 image, SQLiteDatabase db){ image.database = db; return db; }

    public static String getTangenName(AndroidProcessImage2 image){ return image.tangenName; }
    public static String setTangenName(AndroidProcessImage2 image, String tangenName){ image.tangenName = tangenName; return tangenName; }

    public static String setResultStatus(AndroidProcessImage2 image, String s){ image.resultStatus = s; return s; }

    public static String setSpeakingFlag(AndroidProcessImage2 image, String speakingFlag){ image.speakingFlag = speakingFlag; return speakingFlag; }

    public static String getDataCode(AndroidProcessImage2 image){ return image.dataCode; }
    public static String setDataCode(AndroidProcessImage2 image, String dataCode){ image.dataCode = dataCode; return dataCode; }

    public static int getAppCode(AndroidProcessImage2 image){ return image.appCode; }
    public static int setAppCode(AndroidProcessImage2 image, int appCode){ image.appCode = appCode; return appCode; }

    /**
     * Used by processImage to read the panorama and exam-type settings.
     */
    public static SettingsPreferences getThresholdSettings(AndroidProcessImage2 image){
        return image.thresholdSettings;
    }

    /**
     * Returns the activity held by CameraState; processImage casts it to A02CameraActivity to run
     * Camera2DelayedRunnable on the UI thread.
     */
    public static Context getActivityContext(AndroidProcessImage2 image){ return image.activity; }

    public static String getSheetId(AndroidProcessImage2 image){ return image.sheetId; }
    public static String setSheetId(AndroidProcessImage2 image, String sheetId){ image.sheetId = sheetId; return sheetId; }

    public static String getAnswerCode(AndroidProcessImage2 image){ return image.answerCode; }
    public static String setAnswerCode(AndroidProcessImage2 image, String answerCode){ image.answerCode = answerCode; return answerCode; }

    public static String getPageCode(AndroidProcessImage2 image){ return image.pageCode; }
    public static String setPageCode(AndroidProcessImage2 image, String pageCode){ image.pageCode = pageCode; return pageCode; }

    /**
     * Returns the field's own array, so values written into it by CameraFinder.imageProcessing are
     * read back through this call.
     */
    public static double[] getMeasures(AndroidProcessImage2 image){ return image.measures; }

    //
    // LOW-LEVEL FUNCTIONS
    public final void resetCaptureState(){
        ((A02CameraActivity) activity).uiHandler.post(new Runnable() {
            // The UI work is posted, but resetPreview below runs at once on the calling thread
            // without waiting for it.
            @Override
            public void run() {
                // Resets shutter controller.
                ((A02CameraActivity) activity).setBusy(false);

                // Only in image mode, when CameraFinder.enabled is false, are the shutter released
                // and the external camera restarted with false.
                if (!CameraFinder.enabled) {
                    ((A02CameraActivity) activity).releaseShutter();

                    ((A02CameraActivity) activity).startExternalCamera(false);
                }
            }
        });
        resetPreview();
    }

    public void showErrorDialogWithCallback(String arg0, String arg1, final ErrorHandler.ErrorCode ercs, final int dispMode, final int processMode, final int processPhase) {

        // processPhase is passed as retryMode and ercs is not forwarded, so only retryMode values
        // 1 and 2 copy the codes into AppConstants.
        showErrorDialog(arg0,arg1, dispMode, processMode,processPhase);

    }// end of showErrorDialog

    /** Shows the app's rate dialog (AppRate.showRatingDialog). */
    public void showRatingDialog() {
        AppRate.showRatingDialog(activity);
    }

    /**
     * Error dialog for camera error.
     */
    public void showCameraError(final int processPhase) {
        // With a network connection a log-upload dialog is shown; without one a plain alert with a
        // message chosen by app code is shown.
        if (AppDataHelper.isNetworkAvailable(this.activity)) {

            AlertDialog errDialog = new LogUploadDialog((A02CameraActivity) this.activity,
                    this.getContext().getString(
                            jp.co.norvivel.fourskills.camera.R.string.dialog_send_error_file_content_one),
                    this.getContext().getString(
                            jp.co.norvivel.fourskills.camera.R.string.dialog_send_error_file_button_one),
                    1);

            // requestWindowFeature has to come before show(), because the platform rejects window
            // features once content is added.
            errDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errDialog.show();
            // Applies callback
            DialogUtil.applyCallback(errDialog);

            // Applies dismiss handler.
            errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the upload dialog is the step that resets capture in this branch.
                    resetCaptureState();
                }
            });

            errDialog.setCancelable(false);
        } else {

            try {

                String alertMessage = "";
                // Message by app code: "3" and "4" have their own strings, and every other code
                // uses the general error message.
                if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    alertMessage = this.getContext().getString(
                            jp.co.norvivel.fourskills.camera.R.string.txt_error_message_chu_moshi);
                } else if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                    alertMessage = this
                            .getContext()
                            .getString(
                                    jp.co.norvivel.fourskills.camera.R.string.txt_error_message_four_skills);
                } else {
                    alertMessage = this.getContext().getString(
                            jp.co.norvivel.fourskills.camera.R.string.txt_error_message);
                }
                DialogUtil.showAlert(AndroidProcessImage2.this.activity, null,
                        alertMessage, "はい",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // App code "4" resets the retry count and preview without an error
                                // screen. Other codes raise ERR0002 with screen id "A02-3" when
                                // processPhase is 2 and "A02-2" otherwise.
                                if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                                    AppConstants.retryCount = 0;
                                    resetPreview();
                                } else {
                                    try {
                                        String errorFlag = "A02-2";
                                        if (processPhase == 2) {
                                            errorFlag = "A02-3";
                                        }
                                        errorHelper.showError("ERR0002", null, AndroidProcessImage2.this.activity, errorFlag, "");
                                        new ErrorNotifier(errorHelper.errorCode, (A02CameraActivity) AndroidProcessImage2.this.activity, 1);
                                    }catch(AppException ace){
                                        ace.printStackTrace();
                                    }
                                }

                                ((A02CameraActivity) activity).uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resets shutter controller.
                                        ((A02CameraActivity) activity).setBusy(false);

                                        if (!CameraFinder.enabled) {
                                            ((A02CameraActivity) activity).releaseShutter();

                                            ((A02CameraActivity) activity).startExternalCamera(false);
                                        }
                                    }
                                });
                                ((A02CameraActivity) activity).scheduleTimeout();
                            }
                        });

            } catch (Exception Ae) {
                // A failure while building the alert is only printed; the finally block below
                // still runs.
                Ae.printStackTrace();

            } finally {
                // Release shutter.
                if(!"4".equals(AppDataHelper.getUserString("app_Cd")))
                    resetCaptureState();
            }
        }
    }

}
