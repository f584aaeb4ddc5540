/*
 * Shows the back camera's preview and hands each preview frame to a subclass's decodeFrame on a
 * worker thread. surfaceCreated opens the camera through openCamera and starts FrameLoop.
 * surfaceChanged then calls configureCamera, which picks sizes, focus and flash, allocates
 * callbackBuffer and frameData, installs the preview callback and starts the preview. The callback
 * copies each frame into frameData and notifies the instance monitor, which FrameLoop waits on
 * before decoding, so camera, buffers and frame data are shared under that one lock. releaseCamera
 * ends the loop before freeing the camera, and surfaceDestroyed runs it before dropping the
 * buffers.
 */
package app.camera.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.fft.FftMath;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;

/**
 * Preview class for handle Camera preview
 */

public abstract class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The open device: null before openCamera succeeds and after releaseCamera. configureCamera
	 * and releaseCamera touch it under the instance monitor.
	 */
	public Camera camera;
	public boolean autoFocus = false;
	/**
	 * True once turnOnTorch has run for the current camera. Both torch methods return early
	 * depending on it, and releaseCamera resets it.
	 */
	public boolean torchOn;
	public Context context;
	public boolean hasFlash = true;
	public Camera.Parameters parameters;
	public A02CameraActivity activity;
	public SurfaceHolder holder;
	public SharedPreferences prefs;
	public Thread thread;

	@Deprecated
    public RectF guideRect;

	// Camera specs
	public byte[] callbackBuffer;
	/**
	 * Latest frame, copied in by the preview callback and read by FrameLoop, both under the
	 * instance monitor. It is allocated with the same size as callbackBuffer.
	 */
	public byte[] frameData;
	/**
	 * Keeps FrameLoop going; set in surfaceCreated and cleared by releaseCamera.
	 */
	public boolean running;
	/**
	 * Preview size chosen by configureCamera and returned by getPreviewSizeWidth and
	 * getPreviewSizeHeight.
	 */
	public int previewWidth;
	public int previewHeight;
	public SurfaceTexture texture;

	public CameraPreview(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;

        // isInEditMode is true when layout tools draw the view, so no surface callback is
        // registered there.
        if (!isInEditMode()) {
            holder = getHolder();
            holder.addCallback(this);
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// openCamera first runs releaseCamera, which stops any earlier loop thread and camera.
		boolean cameraPresent = openCamera();

		try {
			// Must follow openCamera, because the releaseCamera call inside it clears running. The
			// thread starts even when no camera opened, and then waits until releaseCamera
			// notifies it.
			running = true;
			thread = new Thread(new FrameLoop());
			thread.start();

			// On failure an alert is shown whose OK button also finishes the activity.
			if (!cameraPresent) {
				DialogUtil.showAlert(getContext(), "Fatal error", "Can't open camera!",
						"OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each pass waits on the preview's monitor until the preview callback or releaseCamera calls
	 * notify, then decodes frameData while still holding the lock, so the callback cannot
	 * overwrite the array mid-decode. A wake-up from releaseCamera still runs one decodeFrame
	 * before running is checked again.
	 */
	public class FrameLoop implements Runnable {
		public void run() {
			while (running) {
				synchronized (CameraPreview.this) {
					try {
						CameraPreview.this.wait();
						decodeFrame(frameData);
					} catch (InterruptedException e) { /* ok */
					}
				}
			}
		}
	}

	// Computes the guide frame from the screen size; the proportions depend on the "app_Cd" setting.
	// If the frame gets wider than 14/16 of the screen, it is fitted to the width instead.
	@Deprecated
	public void computeGuideRect( int width, int height, int phase ) {
		// The result goes only to the guideRect field, which configureCamera reads to set
		// AppConstants.legacyScale and legacyRatio.
		RectF guideRect;
		int ratioBase;

		if ( "2".equals( AppDataHelper.getUserString( "app_Cd" ) ) ) {
			// Frame height is 3 × 297 / 1280 of the screen height. Height 1280 gives 891, and with
			// phase 0 that gives top = (1280 − 891) / 2 = 194 and bottom = 1085; a larger phase
			// moves the frame up by half of it.
			ratioBase = height *3 *297/1280;
			int top, bottom;
			top = ( height - phase - ratioBase ) / 2;
			bottom = top + ratioBase;

			int left, right;
			int guideWidth = FftMath.scaledDifferenceInt( bottom, top, 192, 297 );
			left = ( width - guideWidth ) / 2;
			right = left + guideWidth;

			// width / 16 is divided first, so width 1080 gives 67 × 14 = 938. The fallback width
			// is then 210 × 1080 / 297 = 763, giving left 158 and right 921.
			if ( right - left > width / 16 * 14 ) {
				left = ( width - 210 * width / 297 ) / 2;
				right = left + 210 * width / 297;
				int guideHeight = FftMath.scaledDifferenceInt( right, left, 400, 260 );
				top = ( height - guideHeight ) / 2;
				bottom = top + guideHeight;

			}

			guideRect = new RectF( left, top, right, bottom );
		} else if ( "3".equals( AppDataHelper.getUserString( "app_Cd" ) ) ) {
			ratioBase = height * 3 * 297/1280;
			int top, bottom;
			top = ( height - phase - ratioBase ) / 2;
			bottom = top + ratioBase;

			int left, right;
			int guideWidth = FftMath.scaledDifferenceInt( bottom, top, 257, 364 );
			left = ( width - guideWidth ) / 2;
			right = left + guideWidth;

			if ( right - left > width / 16 * 14 ) {
				left = ( width - 257 * width / 364 ) / 2;
				right = left + 257 * width / 364;
				int guideHeight = FftMath.scaledDifferenceInt( right, left, 364, 257 );
				top = ( height - guideHeight ) / 2;
				bottom = top + guideHeight;

			}

			guideRect = new RectF( left, top, right, bottom );
		} else {
			ratioBase = height * 3 * 297/1280;
			int top, bottom;
			top = ( height - phase - ratioBase ) / 2;
			bottom = top + ratioBase;

			int left, right;
			int guideWidth = FftMath.scaledDifferenceInt( bottom, top, 210, 297 );
			left = ( width - guideWidth ) / 2;
			right = left + guideWidth;

			if ( right - left > width / 16 * 14 ) {
				left = ( width - 210 * width / 297 ) / 2;
				right = left + 210 * width / 297;
				int guideHeight = FftMath.scaledDifferenceInt( right, left, 297, 210 );
				top = ( height - guideHeight ) / 2;
				bottom = top + guideHeight;

			}

			guideRect = new RectF( left, top, right, bottom );
		}

		this.guideRect = guideRect;

	}

	/**
	 * Picks preview and picture sizes, sets focus and flash, installs the
	 * preview callback and starts the preview.
	 */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void configureCamera(int width, int height) {
		// Preferences editor, used near the end to store the chosen picture size; it stays null if
		// fetching it throws.
		SharedPreferences.Editor editor = null;
		try {
			editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		} catch (Exception ex) {
		}


		try {
			// Held for the whole setup. It is the same lock the preview callback and FrameLoop
			// use, so the buffers are never swapped while a frame is copied or decoded. With no
			// open camera the method returns without changes.
			synchronized (CameraPreview.this) {
				if (camera == null) return;

				parameters = camera.getParameters();

				//Set the best preview size
				List<Camera.Size> previewSizes =
						parameters.getSupportedPreviewSizes();

				// 4:3 sizes, sorted from the largest area down
				ArrayList< Camera.Size > pSizes = new ArrayList<>( );

				// Integer test for 4:3: 1440×1080 passes since 1080 × 4 / 3 = 1440, while
				// 1920×1080 fails. Each passing size is inserted after every kept size of equal or
				// larger area, so pSizes stays in descending area and equal areas keep their
				// order.
				for ( Camera.Size size : previewSizes ) {
					if ( Math.max( size.width, size.height )
							== Math.min( size.width, size.height ) * 4 / 3 ) {
						int counter = 0;
						for ( Camera.Size tSize: pSizes ) {
							if ( tSize.width * tSize.height
									>= size.width * size.height ) {
								counter ++;
							} else {
								break;
							}
						}
						pSizes.add( counter, size );
					}
				}

				// These arguments remain the preview size only when the camera offers no 4:3 size;
				// otherwise the loop below overwrites them.
				this.previewWidth = width;
				this.previewHeight = height;

				WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
				Display display = wm.getDefaultDisplay();

				int displayHeight, width4to3;
                displayHeight = display.getHeight();
				// The display width times 4/3; e.g. 1080 gives 1440.
				width4to3 = display.getWidth() * 4/3;

				// largest size narrower than the 4:3 display width (at most 1000 wide on device class 3)
				for ( Camera.Size tSize: pSizes ) {
					// Each candidate is assigned before the test, so when none qualifies the
					// smallest 4:3 size remains. Example: display width 1080 gives 1440; from
					// 1920×1440, 1440×1080 and 1280×960, only 1280 is below 1440, so 1280×960 is
					// chosen.
					this.previewWidth= tSize.width;
					this.previewHeight = tSize.height;
					if ( previewWidth < width4to3
							&& ( AppDataHelper.getDeviceClass() != 3 || tSize.width <= 1000) ) {
						break;
					}
				}


				//Set the preview size
				parameters.setPreviewSize( getPreviewSizeWidth(), getPreviewSizeHeight() );

				// Needs guideRect set beforehand by computeGuideRect or setGuideRect; otherwise
				// the outer catch ends the setup here and the preview is not started. Preview
				// height 960, display width 1080 and guide height 891 give legacyScale 792.
				// legacyRatio comes to preview height / display width × guide width, since the
				// guide heights cancel.
				AppConstants.legacyScale =
						( getPreviewSizeHeight() / (double) display.getWidth() )
							* guideRect.height();

				AppConstants.legacyRatio =
						AppConstants.legacyScale * ( guideRect.width( ) / guideRect.height() );

				List<String> cameraModes = parameters.getSupportedFocusModes();
				// if auto-focus is possible use it
				if (cameraModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					autoFocus = true;
                }else{
					autoFocus = false;
				}

				//Set the best picture size
				List<Camera.Size> pictureSizes =
						parameters.getSupportedPictureSizes();
				float previewRatio =
						(float) previewWidth / (float) previewHeight;

				int pictureWidth = 0;
				int pictureHeight = 0;
				// Takes a size whose width-to-height ratio is within 0.11 of the preview's and
				// that is taller or wider than the current pick, so a later size only has to beat
				// one dimension. Preview 1280×960 gives 1.333: 1920×1080 (1.778) is skipped and
				// 2592×1944 (1.333) accepted. If nothing matches, 0 by 0 is passed to
				// setPictureSize.
				for (Camera.Size size : pictureSizes) {
					float pictureRatio =
							(float) size.width / (float) size.height;

					if (size.height > pictureHeight || size.width > pictureWidth) {
						if (Math.abs(pictureRatio - previewRatio) < 0.11) {
							pictureWidth = size.width;
							pictureHeight = size.height;
						}
					}
				}
				parameters.setPictureSize(pictureWidth, pictureHeight);
				// Set maximum quality
				parameters.setJpegQuality(100);

				//Restore the last used flash setting
				prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				hasFlash =
					activity.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH
					);
				// The stored flag defaults to on. With it on, the torch is lit unless
				// AppConstants.premiumFlag is set. With it off, turnOffFlash runs, which does
				// nothing while torchOn is false, as it is after releaseCamera. Both torch methods
				// make their own setParameters call before the one below.
				if (hasFlash) {
					if (prefs.getBoolean("bFlash", true)) {
						if (!AppConstants.premiumFlag) {
							this.turnOnTorch( this.parameters );
						}
					} else {
						this.turnOffFlash( this.parameters );
					}
				}

				// Save config
				camera.setParameters( parameters );

				// Read back after setParameters, so the buffers match the size the camera took;
				// these locals hide the fields of the same name.
				int previewWidth = parameters.getPreviewSize().width;
				int previewHeight = parameters.getPreviewSize().height;

				int previewFormat = parameters.getPreviewFormat();

				// Bytes per frame: NV21, the default preview format, has 12 bits per pixel, so
				// 1280×960 needs 1280 × 960 × 12 / 8 = 1843200 bytes. frameData gets the same size
				// so the callback's arraycopy fits.
				int dataSize = previewWidth * previewHeight
						* ImageFormat.getBitsPerPixel(previewFormat) / 8;
				callbackBuffer = new byte[ dataSize ];
				frameData = new byte[ dataSize ];

				// Must follow the buffer allocation, since it queues callbackBuffer with the
				// camera.
				installPreviewCallback();

				// Stores the picture size as strings in the default preferences, committing after
				// each key.
				editor.putString(
					"heightExportPhoto",
					Integer.toString( parameters.getPictureSize().width )
				);
				editor.commit();

				editor.putString(
					"widthExportPhoto",
					Integer.toString( parameters.getPictureSize().height )
				);
				editor.commit();

				// Runs while the monitor is still held, before the preview starts.
				onPreviewSizeChanged(
					parameters.getPreviewSize().width,
					parameters.getPreviewSize().height
				);

				// Preview into an offscreen texture
				try {
					// Frames reach the app only through the preview callback; the texture just
					// gives the preview the target startPreview needs. The camera keeps the one it
					// has until releaseCamera releases it.
					if ( texture == null ) {
						texture = new SurfaceTexture( 10 );
					}
					camera.setPreviewTexture( texture );
				} catch ( Exception e ) {
					// Do nothing.
				}

				// Sensor orientation 90 with the display at 180 degrees gives 270 for the back
				// camera, which sets the CameraFinder flag.
				if ( getCameraRotation( activity ) == 270 ) {
					CameraFinder.setRotationImage(true);
				}

				// Started last, once the callback, buffer and texture are in place.
				camera.startPreview();

			}

		} catch ( Exception e ) {
		}

	}

    /**
     * Returns 0 when there are fewer than two cameras or none faces back; otherwise it returns the
     * first back-facing index.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getBackCameraId() {
        int backCameraId = 0;
        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        if( 1 < numberOfCameras ){
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            for( int i = 0; i < numberOfCameras; i++ ){
                android.hardware.Camera.getCameraInfo( i, cameraInfo );
                if( cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK ){
                    backCameraId = i;
                    break;
                }
            }
        }
        return backCameraId;
    }

    // カメラの向き取得
    public int getCameraRotation( Activity activity ) {
        //CameraInfo情報をCameraIdをもとに取得
        Camera.CameraInfo info = new Camera.CameraInfo();
        int backCameraId = getBackCameraId();
        Camera.getCameraInfo( backCameraId, info );
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        //デバイスからの撮影向き計算
        int degrees = 0;
        switch ( rotation ) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        //端末の向きから、画像の実際の向きを算出
        int result;
        // Adding 360 before % keeps the back-camera result non-negative, since Java's % keeps the
        // dividend's sign: orientation 90 at display 180 gives (−90 + 360) % 360 = 270. The front
        // branch mirrors instead: orientation 270 at display 0 gives 270, then (360 − 270) % 360 =
        // 90.
        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            result = ( info.orientation + degrees ) % 360;
            result = ( 360 - result ) % 360;
        } else {
            result = ( (info.orientation - degrees) + 360 ) % 360;
        }
        return result;
    }

	/**
	 * Called from configureCamera, while the instance monitor is held, with the preview size the
	 * camera accepted.
	 */
	public abstract void onPreviewSizeChanged( int width, int height );

	/**
	 * Called at the end of releaseCamera, outside the lock, even when no camera was open.
	 */
	public abstract void onCameraReleased();

    /**
     * Releases any earlier camera and loop thread first. Returns false when Camera.open throws
     * (the exception is swallowed) or yields null.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean openCamera() {
        boolean cameraPresent = false;

        try {
            releaseCamera();

            camera = Camera.open( getBackCameraId() );

            if ( camera == null ) {
                return false;
            } else {
                cameraPresent = true;
            }


        } catch ( Exception e ) {
        }
        return cameraPresent;
    }

    /**
     * Runs on the FrameLoop thread while it holds the instance monitor, so a slow decode delays
     * the preview callback's copy of the next frame. FrameLoop does not use the returned bitmap.
     */
    public abstract Bitmap decodeFrame( byte[] data );

	public void releaseCamera() {
		// The loop is stopped before the camera goes: running is cleared, the waiting thread is
		// woken, then joined. join sits outside the synchronized block because the loop needs the
		// monitor to return from wait and finish its decode.
		running = false;
		try {
			synchronized (CameraPreview.this) {
				CameraPreview.this.notify();
			}

			if ( thread != null ) {
				thread.join();
			}
		} catch ( InterruptedException e ) {
			/* ok */
		} finally {
			thread = null;
		}

		try {
			synchronized ( CameraPreview.this ) {
				// Under the lock, so the preview callback is not mid-copy when the camera is
				// stopped and its callback removed.
				if ( camera != null ) {
					camera.stopPreview();
					camera.setPreviewCallback( null ); // Free the reference to Preview.callback
					camera.release();
					camera = null;
					// The next camera's torch starts off, so turnOnTorch lights it again.
					torchOn = false;
					// configureCamera gives the next camera a new texture.
					if ( texture != null ) {
						texture.release();
						texture = null;
					}

				}
			}

			onCameraReleased();
		} catch ( Exception ex ) {
		}
	}

	public int getPreviewSizeHeight() {
		return previewHeight;
	}

	public int getPreviewSizeWidth() {
		return previewWidth;
	}

	/**
	 * Requires an open camera and an allocated callbackBuffer. With one queued buffer, the camera
	 * drops frames that arrive before that buffer is handed back.
	 */
	public void installPreviewCallback() {
        // Preview.callbackを割り当てる
		camera.addCallbackBuffer( callbackBuffer );
		camera.setPreviewCallbackWithBuffer( new Camera.PreviewCallback() {
			public void onPreviewFrame( byte[] data, Camera camera) {
				synchronized ( CameraPreview.this ) {
					// Copy and notify happen under the lock, so FrameLoop wakes to a complete
					// frame.
					System.arraycopy( data, 0, frameData, 0, data.length );
					CameraPreview.this.notify();
				}
				// The buffer is re-queued through the field, so nothing is queued once
				// releaseCamera has set camera to null.
				if ( null != CameraPreview.this.camera ) {
					CameraPreview.this.camera.addCallbackBuffer( callbackBuffer );
				}
			}
		} );
	}


	// Turn off the torch (flash, LEDs etc) on the camera device
	public void turnOffFlash( Camera.Parameters params ) {

		// Acts only after turnOnTorch has marked the torch on. setParameters runs only when the
		// mode is not already off and off is supported; torchOn is cleared either way.
		if ( !this.torchOn ) {
			return;
		}

		if ( this.camera == null ) {
			return;
		}

		if ( params == null ) {
			return;
		}

		List<String> flashModes = params.getSupportedFlashModes();
		String flashMode = params.getFlashMode();

		if ( flashModes == null ) {
			return;
		}

		if ( !Camera.Parameters.FLASH_MODE_OFF.equals( flashMode ) ) {
			if ( flashModes.contains( Camera.Parameters.FLASH_MODE_OFF ) ) {
				params.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
				this.camera.setParameters( params );

			}
		}

		this.torchOn = false;
	}

	// Turn on the torch (flash, LEDs etc) on the camera device
	public void turnOnTorch( Camera.Parameters params ) {
		// torchOn is set even when torch mode is unsupported or already active. Repeated calls
		// then return at this check until turnOffFlash or releaseCamera clears it.
		if ( this.torchOn ) {
			return;
		}

		if ( this.camera == null ) {
			return;
		}

		if ( params == null ) {
			return;
		}

		List<String> flashModes = params.getSupportedFlashModes();

		if ( flashModes == null ) {
			// Device does not appear to have a flash LED
			return;
		}

		String flashMode = params.getFlashMode();

		if ( !Camera.Parameters.FLASH_MODE_TORCH.equals( flashMode ) ) {
			if ( flashModes.contains( Camera.Parameters.FLASH_MODE_TORCH ) ) {
				params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
				this.camera.setParameters( params );
			}
		}

		this.torchOn = true;
	}

	public void setAutoFocusable( boolean b )
	{
		autoFocus = b;
	}

	/**
	 * Alternative to computeGuideRect; configureCamera needs guideRect set before it runs.
	 */
	@Deprecated
	public void setGuideRect( RectF rect ) {
		this.guideRect = rect;
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		// If your preview can change or rotate, take care of those
		// events here.
		// Make sure to stop the preview before resizing or reformatting it.

		// If the surface doesn't exist bail
		if ( this.holder.getSurface() == null ) {
			return;
		}

		// stop preview before making changes
		try {
			// A null camera throws here and is ignored, like a stop with no preview running.
			camera.stopPreview();
		} catch ( Exception e ) {
			// ignore: tried to stop a non-existent preview
		}

		// start preview with new settings
		try {
			// Height is passed as configureCamera's width and width as its height. configureCamera
			// keeps them as the preview size only when no 4:3 size exists.
			configureCamera( height, width );
		} catch ( Exception e ) {
		}
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		// releaseCamera stops the loop and callback before the buffers are dropped; the next
		// configureCamera allocates new ones.
		try {
			releaseCamera();

			if ( callbackBuffer != null ) {
				callbackBuffer = null;
			}
			if ( frameData != null ) {
				frameData = null;
			}
		} catch ( Exception e ) {
			// ignore
		}
	}
}
