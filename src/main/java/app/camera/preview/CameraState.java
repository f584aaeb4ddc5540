/*
 * Shows a camera2 preview of the back camera inside this SurfaceView and runs a focus and exposure
 * sequence before taking a JPEG still. surfaceCreated opens the camera on a background
 * HandlerThread. surfaceChanged chooses the YUV preview size and the JPEG still size and builds
 * both ImageReaders. Whichever of onOpened or configurePreview finishes last creates the capture
 * session with both reader surfaces and starts the repeating preview. startCapture sends triggers,
 * and previewCallback reads each result and advances state until captureStill stops the preview
 * and hands the still to the subclass's callback. The preview only resumes after resetPreview, and
 * releaseCamera tears everything down.
 */
package app.camera.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * camera2 のプレビュー基底クラス
 *
 * Opens the back camera through CameraManager. Preview frames go to a YUV ImageReader whose
 * listener the subclass sets (setPreviewImageAvailableListener); the subclass draws them onto this
 * view's Surface itself. The still goes to a JPEG ImageReader and its capture is reported to the
 * subclass's callback (setCaptureCallback).
 *
 * state: 0 preview, 1 waiting for the focus lock, 2 waiting for the exposure precapture, 3 still
 * capture requested, 4 still taken (processing).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraState extends SurfaceView implements SurfaceHolder.Callback {

	/** The activity that holds this view (A02CameraActivity). */
	public Context activity;
	/**
	 * Same object as activity; used for system services, preferences and file paths.
	 */
	public Context context;

	/**
	 * Written from the caller's thread and from the camera background thread without a lock;
	 * previewCallback acts only on 1 and 2, so in 0, 3 and 4 it ignores results.
	 */
	public int state = 0;
	/** True while the repeating preview runs. */
	public boolean ready = false;
	/** True when the sensor is mounted at 270 degrees. */
	public boolean sensorRotation = false;
	/** Preview size in sensor orientation. */
	public Size previewSize;
	/**
	 * Set in onConfigured, and closed and nulled by createPreviewSession and releaseCamera;
	 * startCapture and captureStill do nothing while it is null.
	 */
	public CameraCaptureSession captureSession;

	/** Exposure of the last still (applyCaptureResult). */
	public Float aperture;
	public Long exposureTime;
	public Integer sensitivity;

	/**
	 * Set only by onOpened for the current stateCallback. onConfigured checks it so that a session
	 * from a closed camera is dropped.
	 */
	private CameraDevice cameraDevice;
	/**
	 * Used as an identity token: openCamera replaces it and releaseCamera nulls it, so onOpened
	 * can tell an open it no longer wants.
	 */
	private CameraDevice.StateCallback stateCallback;
	/**
	 * Null means no camera is open; configurePreview opens one first in that case.
	 */
	private String cameraId;
	/**
	 * True only when continuous-picture AF is offered; when false, startCapture goes straight to
	 * captureStill and no AF trigger is ever sent.
	 */
	private boolean autoFocus = false;
	private Size stillSize;
	/**
	 * Its being non-null tells onOpened that configurePreview has already chosen the sizes.
	 */
	private ImageReader previewImageReader;
	private ImageReader stillImageReader;
	/**
	 * Kept so that a reader rebuilt by configurePreview gets the listener that was set earlier.
	 */
	private ImageReader.OnImageAvailableListener previewImageAvailableListener;
	private CameraCaptureSession.CaptureCallback captureCallback;
	/**
	 * Reused to send one-shot trigger captures; each trigger key is set back to IDLE right after
	 * its build, so later builds don't repeat the trigger.
	 */
	private CaptureRequest.Builder previewRequestBuilder;
	private CaptureRequest previewRequest;
	/**
	 * backgroundHandler receives the camera callbacks and the preview reader's frames;
	 * imageDrawHandler is only handed out to the subclass.
	 */
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	private HandlerThread imageDrawThread;
	private Handler imageDrawHandler;
	/**
	 * In state 2, set once AE has entered precapture; only after that does leaving precapture
	 * count as done.
	 */
	private boolean precaptureStarted = false;
	/**
	 * Cleared by captureStill so that the next getPngFile call makes a new timestamped name.
	 */
	private File pngFile;

	public CameraState(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.activity = context;
		this.context = context;

		// In the layout editor no surface callbacks are registered, so no camera is opened there.
		if (!isInEditMode()) {
			getHolder().addCallback(this);
		}
	}

	public void setPreviewImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
		this.previewImageAvailableListener = listener;
		if (previewImageReader != null) {
			previewImageReader.setOnImageAvailableListener(listener, backgroundHandler);
		}
	}

	public void setCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
		this.captureCallback = callback;
	}

	/** Handler of the thread that analyses the preview frames. */
	public Handler getImageDrawHandler() {
		return imageDrawHandler;
	}

	public ImageReader getStillImageReader() {
		return stillImageReader;
	}

	/** The repeating preview request (null until the session is configured). */
	public CaptureRequest getCaptureRequest() {
		return previewRequest;
	}

	/** ImageResultGJO/<yyyyMMddHHmmss>.png of the current still; the same file until the next still. */
	public File getPngFile() {
		// The name is fixed at the first call after captureStill, so every call until the next
		// still returns the same file.
		if (pngFile == null) {
			pngFile = new File(FileUtil.getFilePath(context, "ImageResultGJO/" + AppDataHelper.getTimestamp() + ".png"));
		}
		return pngFile;
	}

	// 撮影時の露出情報を保持
	public void applyCaptureResult(Float aperture, Long exposureTime, Integer sensitivity) {
		this.aperture = aperture;
		this.exposureTime = exposureTime;
		this.sensitivity = sensitivity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each size change rebuilds the readers and the session.
		configurePreview(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Opens the back camera. The preview session starts once the camera is open and
	 * configurePreview has chosen the sizes, whichever comes last.
	 */
	private synchronized boolean openCamera() {
		try {
			// Release runs first so that a reopen drops the old session, device, readers and
			// threads; the threads are then started again because release stopped them.
			releaseCamera();
			startBackgroundThreads();

			CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			cameraId = getBackCameraId(manager);
			if (cameraId == null) {
				return false;
			}
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			// Only exactly 270 sets the flag; 90 or a missing value leaves it false.
			sensorRotation = orientation != null && orientation == 270;
			int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
			autoFocus = false;
			if (afModes != null) {
				for (int mode : afModes) {
					if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
						autoFocus = true;
					}
				}
			}

			stateCallback = new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					// Uses the same monitor as openCamera, configurePreview and releaseCamera, so
					// this check cannot interleave with a release.
					synchronized (CameraState.this) {
						// A camera opened for an earlier, already released request is closed again.
						if (stateCallback != this) {
							camera.close();
							return;
						}
						cameraDevice = camera;
						// When the readers don't exist yet, configurePreview creates the session
						// later.
						if (previewImageReader != null) {
							createPreviewSession();
						}
					}
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					// Drops the device and marks the preview not ready; cameraId and the readers
					// are left as they are.
					camera.close();
					cameraDevice = null;
					ready = false;
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					cameraDevice = null;
					ready = false;
				}
			};
			// State callbacks arrive on backgroundHandler.
			manager.openCamera(cameraId, stateCallback, backgroundHandler);
			return true;
		} catch (CameraAccessException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * Chooses the preview and still sizes for this view and (re)starts the preview session.
	 */
	public synchronized void configurePreview(int width, int height) {
		try {
			// Handles a surfaceChanged that arrives with no camera open, for example after a
			// release; if the open fails, nothing is configured.
			if (cameraId == null) {
				if (!openCamera()) {
					return;
				}
			}
			CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
					.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

			Size[] previewSizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
			Size[] stillSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);

			// The larger side is passed as the width: a 1080x1920 surface is passed as 1920, 1080
			// to match the sensor-oriented sizes.
			previewSize = choosePreviewSize(previewSizes, Math.max(width, height), Math.min(width, height));
			stillSize = chooseStillSize(stillSizes, previewSize);

			// Old readers are closed because the session is rebuilt with the new surfaces.
			if (previewImageReader != null) {
				previewImageReader.close();
			}
			if (stillImageReader != null) {
				stillImageReader.close();
			}
			// Holds at most two images, so the listener has to close each Image it acquires.
			previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
					ImageFormat.YUV_420_888, 2);
			previewImageReader.setOnImageAvailableListener(previewImageAvailableListener, backgroundHandler);
			stillImageReader = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(),
					ImageFormat.JPEG, 2);

			// Same crosswise keys as CameraPreview: heightExportPhoto holds the still width.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("heightExportPhoto", Integer.toString(stillSize.getWidth()));
			editor.putString("widthExportPhoto", Integer.toString(stillSize.getHeight()));
			// commit writes synchronously before the session is created.
			editor.commit();

			// If the camera is not open yet, onOpened creates the session instead.
			if (cameraDevice != null) {
				createPreviewSession();
			}
		} catch (CameraAccessException e) {
		} catch (RuntimeException e) {
		}
	}

	private synchronized void createPreviewSession() {
		try {
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}
			ready = false;
			previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			// The repeating preview targets only the YUV reader; the still reader is part of the
			// session but is targeted only by captureStill.
			previewRequestBuilder.addTarget(previewImageReader.getSurface());

			cameraDevice.createCaptureSession(
					Arrays.asList(previewImageReader.getSurface(), stillImageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							// The session can be configured after releaseCamera closed the device;
							// in that case it is not kept.
							if (cameraDevice == null) {
								return;
							}
							captureSession = session;
							previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
							if (autoFocus) {
								previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
										CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
							}
							previewRequest = previewRequestBuilder.build();
							// Any capture that was in progress when the session was rebuilt is
							// abandoned.
							state = 0;
							try {
								captureSession.setRepeatingRequest(previewRequest, previewCallback, backgroundHandler);
								ready = true;
							} catch (CameraAccessException e) {
							} catch (IllegalStateException e) {
							}
						}

						// On failure captureSession stays null and ready stays false, so
						// startCapture just resets state to 0.
						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
						}
					}, backgroundHandler);
		} catch (CameraAccessException e) {
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Starts a capture from the preview: locks the focus (state 1), runs the exposure precapture
	 * when needed (state 2), then takes the still (captureStill).
	 */
	public void startCapture() {
		if (captureSession == null || previewRequestBuilder == null) {
			state = 0;
			return;
		}
		if (!autoFocus) {
			captureStill();
			return;
		}
		try {
			state = 1;
			precaptureStarted = false;
			// Starts the focus lock in one capture whose results reach previewCallback in state 1;
			// the repeating previewRequest was built earlier and never carries the trigger.
			previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			captureSession.capture(previewRequestBuilder.build(), previewCallback, backgroundHandler);
			previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
		} catch (CameraAccessException e) {
			state = 0;
		} catch (IllegalStateException e) {
			state = 0;
		}
	}

	/**
	 * Called by previewCallback when focus is locked but exposure has not converged; any failure
	 * returns to the preview.
	 */
	private void runPrecapture() {
		try {
			state = 2;
			precaptureStarted = false;
			previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			captureSession.capture(previewRequestBuilder.build(), previewCallback, backgroundHandler);
			previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
		} catch (CameraAccessException e) {
			resetPreview();
		} catch (IllegalStateException e) {
			resetPreview();
		}
	}

	/**
	 * Takes the still into the JPEG reader (state 3). The subclass's capture callback saves it to
	 * getPngFile().
	 */
	public void captureStill() {
		try {
			if (cameraDevice == null || captureSession == null) {
				return;
			}
			// State 3 makes previewCallback ignore later results.
			state = 3;
			pngFile = null;
			CaptureRequest.Builder stillBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			stillBuilder.addTarget(stillImageReader.getSurface());
			stillBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
			if (autoFocus) {
				stillBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			}
			stillBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

			// The repeating request is stopped and in-flight captures are aborted so the still
			// comes next; the preview stays stopped until resetPreview.
			captureSession.stopRepeating();
			captureSession.abortCaptures();
			captureSession.capture(stillBuilder.build(), captureCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			resetPreview();
		} catch (IllegalStateException e) {
			resetPreview();
		}
	}

	/**
	 * Releases the focus lock and returns to the repeating preview (state 0).
	 */
	public void resetPreview() {
		// State is reset first so that late AF or AE results are ignored.
		state = 0;
		precaptureStarted = false;
		try {
			if (captureSession == null || previewRequestBuilder == null) {
				return;
			}
			if (autoFocus) {
				// Cancel releases the focus lock before the repeating request restarts.
				previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
				captureSession.capture(previewRequestBuilder.build(), previewCallback, backgroundHandler);
				previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			}
			captureSession.setRepeatingRequest(previewRequest, previewCallback, backgroundHandler);
			ready = true;
		} catch (CameraAccessException e) {
		} catch (IllegalStateException e) {
		}
	}

	public synchronized void releaseCamera() {
		ready = false;
		// Closes the session, then the device, then the readers; an exception stops the closing
		// early, but cameraId, stateCallback and the threads are still cleared below.
		try {
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}
			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}
			if (previewImageReader != null) {
				previewImageReader.close();
				previewImageReader = null;
			}
			if (stillImageReader != null) {
				stillImageReader.close();
				stillImageReader = null;
			}
		} catch (Exception e) {
		}
		cameraId = null;
		// A pending onOpened then sees a different stateCallback and closes the camera it
		// receives.
		stateCallback = null;
		// quitSafely lets messages already queued finish first.
		stopBackgroundThreads();
	}

	/** Moves the capture on from states 1 and 2 as the focus and exposure settle. */
	private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
		private void process(CaptureResult result) {
			// A null AF state goes straight to the still; a locked state, focused or not, moves on
			// to checking exposure; any other AF state waits for a later result.
			if (state == 1) {
				Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
				if (afState == null) {
					captureStill();
				} else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
						|| afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					// Converged or absent AE goes to the still; anything else needs the precapture
					// sequence.
					if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
						captureStill();
					} else {
						runPrecapture();
					}
				}
			} else if (state == 2) {
				Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				// Two phases. Example: CONVERGED (ignored), PRECAPTURE (sets the flag), PRECAPTURE
				// (waits), CONVERGED (captureStill).
				if (!precaptureStarted) {
					if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
							|| aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
						precaptureStarted = true;
					}
				} else if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
					captureStill();
				}
			}
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
			// Partial results are processed too, so the steps advance sooner; once captureStill
			// has set state 3, a later call for the same frame does nothing.
			process(partialResult);
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			process(result);
		}
	};

	/**
	 * Returns the first back-facing camera, otherwise the first listed camera, or null when there
	 * are none.
	 */
	private String getBackCameraId(CameraManager manager) throws CameraAccessException {
		String[] ids = manager.getCameraIdList();
		for (String id : ids) {
			Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
			if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
				return id;
			}
		}
		return ids.length > 0 ? ids[0] : null;
	}

	/**
	 * Same rule as CameraPreview: the largest 4:3 size narrower than the display width times 4/3
	 * (at most 1000 wide on device class 3); the given size when there is no 4:3 size.
	 */
	private Size choosePreviewSize(Size[] sizes, int width, int height) {
		// Insertion keeps the list in descending area order, with equal areas in arrival order:
		// 640x480, 1920x1440, 1280x960 become 1920x1440, 1280x960, 640x480.
		ArrayList<Size> pSizes = new ArrayList<>();
		if (sizes != null) {
			for (Size size : sizes) {
				// Uses integer division: for 1920x1440, 1440*4/3 is 1920 and it matches; for
				// 1920x1080, 1440 is not 1920 and it is rejected.
				if (Math.max(size.getWidth(), size.getHeight())
						== Math.min(size.getWidth(), size.getHeight()) * 4 / 3) {
					int counter = 0;
					for (Size tSize : pSizes) {
						if (tSize.getWidth() * tSize.getHeight() >= size.getWidth() * size.getHeight()) {
							counter++;
						} else {
							break;
						}
					}
					pSizes.add(counter, size);
				}
			}
		}
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width4to3 = display.getWidth() * 4 / 3;

		// This fallback is returned only when no 4:3 size exists.
		Size chosen = new Size(width, height);
		// Walks from the largest size and stops at the first one that fits; if none fits, the
		// smallest 4:3 size is kept. Example: with width4to3 1440, 1920 and 1440 are not below
		// 1440, so 1280x960 is chosen.
		for (Size tSize : pSizes) {
			chosen = tSize;
			if (tSize.getWidth() < width4to3
					&& (AppDataHelper.getDeviceClass() != 3 || tSize.getWidth() <= 1000)) {
				break;
			}
		}
		return chosen;
	}

	/** The largest JPEG size within 0.11 of the preview's aspect; the preview size when none. */
	private Size chooseStillSize(Size[] sizes, Size preview) {
		// For example, a 1280x960 preview has a ratio of 1.333: 4032x3024 (1.333) passes, while
		// 1920x1080 (1.778, off by 0.44) fails.
		float previewRatio = (float) preview.getWidth() / (float) preview.getHeight();
		Size chosen = null;
		if (sizes != null) {
			for (Size size : sizes) {
				float ratio = (float) size.getWidth() / (float) size.getHeight();
				if (Math.abs(ratio - previewRatio) < 0.11
						&& (chosen == null || size.getWidth() * size.getHeight() > chosen.getWidth() * chosen.getHeight())) {
					chosen = size;
				}
			}
		}
		return chosen != null ? chosen : preview;
	}

	private void startBackgroundThreads() {
		// Threads are created only when missing, so repeated calls reuse them.
		if (backgroundThread == null) {
			backgroundThread = new HandlerThread("CameraBackground");
			backgroundThread.start();
			backgroundHandler = new Handler(backgroundThread.getLooper());
		}
		if (imageDrawThread == null) {
			imageDrawThread = new HandlerThread("CameraImageDraw");
			imageDrawThread.start();
			imageDrawHandler = new Handler(imageDrawThread.getLooper());
		}
	}

	private void stopBackgroundThreads() {
		if (backgroundThread != null) {
			// The handlers are nulled too, so getImageDrawHandler returns null after a release.
			backgroundThread.quitSafely();
			backgroundThread = null;
			backgroundHandler = null;
		}
		if (imageDrawThread != null) {
			imageDrawThread.quitSafely();
			imageDrawThread = null;
			imageDrawHandler = null;
		}
	}
}
