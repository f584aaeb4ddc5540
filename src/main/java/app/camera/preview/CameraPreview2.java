/*
 * Shows the back camera's preview on a SurfaceView and feeds each preview frame to a subclass
 * decoder whose result an OverlayView draws. The surface callbacks drive the camera's life.
 * surfaceCreated releases any old camera, opens a new one and attaches the holder and frame
 * callback. surfaceChanged runs configurePreview to pick preview and picture sizes, focus and
 * flash and to start the preview, and surfaceDestroyed releases the camera. The activity field has
 * to be set before configurePreview runs, since it is dereferenced there, and decoded results
 * reach the overlay on the main looper through publishTask.
 */
package app.camera.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.kadai.scan.AppConstants;
import app.kadai.scan.DialogUtil;

import app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

public abstract class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Latest decodeFrame result, written in onPreviewFrame and copied to the overlay by
     * publishTask.
     */
    public ArrayList<Double> points;
    public Context context;
    /**
     * True once a preview size exactly as wide as previewWidthLimit is found, which ends the size
     * search.
     */
    public boolean exactWidth = false;
    public boolean hasFlash = true;
    public Handler handler = new Handler(Looper.getMainLooper());
    public SurfaceHolder holder;
    public A02CameraActivity activity;
    public boolean autoFocus = false;
    public Camera camera;
    public Camera.Parameters parameters;
    /**
     * Four thirds of the screen width; preview sizes wider than this are never chosen.
     */
    public int previewWidthLimit;
    public int screenWidth;
    public int frameWidth;
    public int frameHeight;
    public int screenHeight;
    /**
     * Tracks the requested torch state. turnOnTorch and turnOffFlash return early when it already
     * matches, and releaseCamera clears it.
     */
    public boolean torchOn;
    public SharedPreferences preferences;
    /**
     * Set only while publishTask runs; onPreviewFrame skips frames while it is true.
     */
    public boolean busy;
    public OverlayView overlay;

    /**
     * @param context The application context.
     * @param attrs The attribute set for this view.
     */
    public CameraPreview2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        try {
            // In a layout editor the holder, callback and overlay are never set up.
            if (isInEditMode()) {
                return;
            }
            holder = this.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();
            int displayRotation = AppUtil.getDisplayRotation(context);
            overlay = new OverlayView(context, displayWidth, displayHeight, displayRotation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void configurePreview(int frameWidth, int frameHeight) {
        // If the preferences can't be opened, editor stays null, and the first putString below
        // throws into the outer catch after the parameters are set but before startPreview.
        SharedPreferences.Editor editor = null;
        try {
            editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        } catch (Exception e1) {
        }
        try {
            if (camera == null) {

            } else {
                parameters = camera.getParameters();
                List<Camera.Size> listPreviewSizes = parameters.getSupportedPreviewSizes();
                List<Camera.Size> listPictureSizes = parameters.getSupportedPreviewSizes();

                // Drop the 16:9 preview sizes
                int position = 0;
                // position follows the current size's index in listPictureSizes as entries are
                // removed from it. With integer division, 1920x1080 gives 1080*16/9 = 1920 and is
                // dropped, while 1440x1080 gives 1920, not 1440, and stays.
                Iterator<Camera.Size> iterator = listPreviewSizes.iterator();
                while (iterator.hasNext()) {
                    Camera.Size size = iterator.next();
                    if (size.width == (size.height * 16 / 9)) {
                        listPictureSizes.remove(position);
                    } else {
                        position++;
                    }
                }
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;
                // mismatch starts at Integer.MAX_VALUE so the first size passes the height test;
                // after each pick it becomes the gap between the chosen height and the frameHeight
                // argument.
                int mismatch = Integer.MAX_VALUE;
                for (Camera.Size size : listPictureSizes) {
                    int pictureSize = size.width;
                }
                WindowManager manager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
                Display dispDisplay = manager.getDefaultDisplay();
                screenHeight = dispDisplay.getHeight();
                screenWidth = dispDisplay.getWidth();
                // For a 1080-pixel-wide screen the limit is 4*1080/3 = 1440.
                this.previewWidthLimit = (4 * screenWidth) / 3;
                exactWidth = false;
                // Sizes are taken in list order, and each acceptable one replaces the last pick.
                // With a 1080-wide screen and frameHeight 1080, a 1280x960 size is taken and sets
                // mismatch to 120. A later 1440x1080 passes with a gap of 0 and equals the limit,
                // so the loop stops there.
                for (Camera.Size size : listPictureSizes) {
                    if (Math.abs(size.height - screenWidth) > mismatch) continue;
                    if (size.width > previewWidthLimit) {
                    } else {
                        this.frameWidth = size.width;
                        this.frameHeight = size.height;
                        if (size.width == previewWidthLimit) {
                            exactWidth = true;
                        }
                        mismatch = Math.abs(frameHeight - this.frameHeight);
                    }
                    if (exactWidth) {
                        break;
                    }
                }
                parameters.setPreviewSize(getFrameWidth(), getFrameHeight());
                int display_scale = 320;
                int subject_area = 297;
                int A4_width = 210;
                int A4_height = 297;
                // Both values come from the chosen preview width: 640 gives legacyScale =
                // 640*297/320 = 594 and legacyRatio = 594*210/297 = 420.0.
                AppConstants.legacyScale = (getFrameWidth() * subject_area) / display_scale;
                AppConstants.legacyRatio = (1.0 * AppConstants.legacyScale * A4_width) / A4_height;


                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // Autofocus mode is supported
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoFocus = true;
                } else {
                    autoFocus = false;
                }

                // Keeps the last listed picture size whose ratio is within 0.11 of the preview's
                // and that is taller or wider than the previous pick. For a 640x480 preview
                // (1.333), 1920x1080 (1.778) is rejected and 1600x1200 (1.333) is accepted; if
                // none passes, 0 by 0 is set.
                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                float targetRatio = (float) this.frameWidth / (float) this.frameHeight;
                int picHeight = 0;
                int picWidth = 0;
                for (Camera.Size size : sizes) {
                    float pictureRatio = (float) size.width / (float) size.height;
                    if ((size.height > picHeight || size.width > picWidth) && Math.abs(pictureRatio - targetRatio) < 0.11) {
                        picWidth = size.width;// width pic
                        picHeight = size.height;// picture height
                    }
                }
                parameters.setPictureSize(picWidth, picHeight);
                parameters.setJpegQuality(100);

                preferences = PreferenceManager.getDefaultSharedPreferences(activity);

                hasFlash = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                if (hasFlash) {
                    // The torch is lit only when bFlash is true or unset and premiumFlag is false.
                    // bFlash false turns the flash off, which does nothing unless torchOn is
                    // already true.
                    if (preferences.getBoolean("bFlash", true)) {
                        if (!AppConstants.premiumFlag) {
                            turnOnTorch(parameters);
                        }
                    } else {
                        turnOffFlash(parameters);
                    }
                }
                camera.setParameters(parameters);
                camera.setDisplayOrientation(90);
                // Tell subclasses the size of the camera preview
                onPreviewSizeChanged(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                // The picture width is stored under heightExportPhoto and the height under
                // widthExportPhoto, each committed on its own.
                editor.putString("heightExportPhoto", Integer.toString(parameters.getPictureSize().width));
                editor.commit();
                editor.putString("widthExportPhoto", Integer.toString(parameters.getPictureSize().height));
                editor.commit();
                camera.startPreview();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Called with the preview size chosen for the camera.
     *
     * @param width The width of the camera preview.
     * @param height The height of the camera preview.
     */
    public abstract void onPreviewSizeChanged(int width, int height);
    /**
     * Called at the end of every releaseCamera, whether or not a camera was open.
     */
    public abstract void onCameraClosed();
    /**
     * Receives the bytes of each accepted preview frame; the list it returns becomes the overlay's
     * values.
     */
    public abstract ArrayList<Double> decodeFrame(byte[] frame);

    /**
     * Release the {@link Camera} to be used by other applications.
     */
    public void releaseCamera() {
        // The callback is cleared before release so no frame reaches onPreviewFrame afterwards.
        // The next camera's torch starts off, so turnOnTorch lights it again. onCameraClosed runs
        // even when no camera was held.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            torchOn = false;
        }

        // Tell subclasses that the camera has been closed and is no longer available.
        onCameraClosed();
    }

    /**
     * Returns without change unless the torch was on, a camera is held and params is given.
     * torchOn becomes false even when FLASH_MODE_OFF is not supported, but stays true when the
     * camera reports no flash modes.
     */
    public void turnOffFlash(Camera.Parameters params) {
        if (!torchOn) return ;
        if (camera == null) return ;
        if (params == null) return ;

        List<String> modes = params.getSupportedFlashModes();
        String flashMode = params.getFlashMode();

        if (modes == null) {
            return ;
        }
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        }

        torchOn = false;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void turnOnTorch(Camera.Parameters params) {
        // Same guards as turnOffFlash, reversed: torchOn is set even if FLASH_MODE_TORCH is
        // missing from the modes, but not when the modes list is null.
        if (torchOn) return;
        if (camera == null) return;
        if (params == null) return;

        List<String> modes = params.getSupportedFlashModes();
        if (modes == null) {
            return;
        }

        String flashMode = params.getFlashMode();

        // Only switch when the torch is not already on
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
            }
        }

        torchOn = true;
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        // Frames that arrive while busy is set, or while CameraFinder.enabled is false, are
        // dropped without decoding.
        if ((!busy) && CameraFinder.enabled) {
            points = decodeFrame(frame);
            handler.post(publishTask);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview is rotated by 90 degrees, so height and width are passed swapped
            configurePreview(height, width);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface is ready, acquire the camera and tell it where to draw the preview.
        releaseCamera();
        // releaseCamera above frees any camera left from an earlier surface, so only one camera is
        // held at a time.
        boolean open = false;
        // Camera.open() returns null when the device has no back-facing camera, and throws when
        // another app or process holds the camera. Both cases lead to the dialog that finishes
        // the activity.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) { open = false; } else { open = true; }
        if (!open) {
            DialogUtil.showAlert(getContext(), "Fatal error", "Can't open camera!", "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    activity.finish();
                }
            });
            return;
        }
        try {
            // If attaching the holder fails, the camera is released and left null, so
            // configurePreview later skips its setup.
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
        } catch (IOException exception) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        try {
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main looper: hands the latest points to the overlay and requests a redraw, with
     * busy set around the copy.
     */
    public Runnable publishTask = new Runnable() {
        @Override
        public void run() {
            busy = true;
            overlay.values = points;
            overlay.postInvalidate();
            busy = false;
        }
    };
}
