/*
 * Handles completed still captures from the Camera2 session. In state 3 with an image available it
 * moves to state 4, stores exposure data, writes plane 0 to the processor's PNG file and records
 * its path in CameraFinder.numberCodeFileNames. A successful write dismisses the progress dialog
 * and may post an ImageProcessTask to the UI thread. Any other completion, and any failed capture,
 * resubmits the same request unless state has reached 4, so capturing repeats until an image is
 * taken.
 */
package app.camera.callback;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.error.ErrorHandler;
import app.kadai.scan.FileUtil;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;

/**
 * キャプチャ画像取得タスク
 */
public class StillCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public final AndroidProcessImage2 processor;

    public StillCaptureCallback(AndroidProcessImage2 processor) {
        this.processor = processor;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // acquireLatestImage is called on every completion, so older images waiting in the reader
        // are dropped, and null means none is ready.
        Image output = processor.getStillImageReader().acquireLatestImage();

        if (processor.state == 3 && output != null) {
            processor.state = 4;
            // 撮影時の露出情報を反映
            if (result.get(CaptureResult.LENS_APERTURE) != null &&
                result.get(CaptureResult.SENSOR_EXPOSURE_TIME) != null &&
                result.get(CaptureResult.SENSOR_SENSITIVITY) != null) {
                // Reached only when the result has all of aperture, exposure time and sensitivity;
                // without them the image is still saved and this step is skipped.
                processor.applyCaptureResult(result.get(CaptureResult.LENS_APERTURE),
                        result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                        result.get(CaptureResult.SENSOR_SENSITIVITY));
            }


            // A null session returns here with state already 4, so nothing is saved and no capture
            // is resubmitted.
            if (session == null) {
                return;
            }

            File pngFile = processor.getPngFile();

            // makeDirs runs before the stream opens, since FileOutputStream throws when a file's
            // parent directory is missing.
            FileUtil.makeDirs(FileUtil.getFilePath(processor.context, "ImageResultGJO"));

            // Only plane 0 is copied; remaining() sizes the array to the bytes left in the buffer,
            // so the whole plane is written as is.
            ByteBuffer byteBuffer = output.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);

            boolean saved = false;
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(pngFile);
                stream.write(bytes);
                saved = true;

                // The list holds this path at index 0: an empty list gets it added and otherwise
                // the first entry is replaced, so repeated captures keep a single entry there.
                if (CameraFinder.numberCodeFileNames.size() <= 0) {
                    CameraFinder.numberCodeFileNames.add(pngFile.getAbsolutePath());
                } else {
                    CameraFinder.numberCodeFileNames.set(0, pngFile.getAbsolutePath());
                }


            } catch (IOException e) {
            } finally {
                // The image is closed in finally, so the reader's buffer is returned whether or
                // not the write succeeded.
                output.close();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A failed write, e.g. on a full storage, starts no processing: ERR0006 is shown on the
            // UI thread, and its OK resets the capture state so the preview runs again.
            if (!saved) {
                ((A02CameraActivity) processor.context).uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processor.showErrorDialog(ErrorHandler.getErrorMessage("ERR0006"),
                                processor.context.getString(R.string.ok), 1, 1, 0);
                    }
                });
                processor.processing = false;
                return;
            }

            // The dialog is dismissed from this callback's thread while the alpha update is posted
            // to the UI handler, and the field is then set to null.
            if (((A02CameraActivity) processor.context).progressDialog != null &&
                       ((A02CameraActivity) processor.context).progressDialog.isShowing()) {
                ((A02CameraActivity) processor.context).uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((A02CameraActivity) processor.context).updateShutterAlpha(1);
                    }
                });
                ((A02CameraActivity) processor.context).progressDialog.dismiss();
                ((A02CameraActivity) processor.context).progressDialog = null;
            }
            // キャプチャに成功した場合
            if (!processor.thresholdSettings.isPanorama() || CameraFinder.enabled) {
                // Processing starts when threshold settings are disabled or the finder is enabled.
                // Auto shot is cancelled first and failures are printed. This callback runs on the
                // camera thread, so the task is started on the UI thread, where its onPreExecute
                // sets up the screen before doInBackground runs.
                ((A02CameraActivity) processor.context).uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((A02CameraActivity) processor.context).cancelAutoShot();
                            processor.new ImageProcessTask(processor.getContext()).execute("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            processor.processing = false;
        } else {
            // An image that is not saved is closed, so the reader gets its buffer back.
            if (output != null) {
                output.close();
            }
            // Any state other than 4 resubmits the same request with processor.captureCallback,
            // and an exception from capture is dropped.
            if (processor.state != 4) {
                try {
                    session.capture(request, processor.captureCallback, null);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // A failed capture is retried the same way as an incomplete one, with exceptions ignored
        // and no retry once state is 4.
        if (processor.state != 4) {
            try {
                session.capture(request, processor.captureCallback, null);
            } catch (Exception e) {
            }
        }
    }

}
