// Stand-in for the camera2 device (not app code): Robolectric's ShadowCameraCaptureSessionImpl, but the session
// answers its requests as a camera does: the repeating preview streams the frames that the test or the start shows,
// a capture fills the JPEG readers it targets with the picture put in and reports its completion. Register it with
// @Config(shadows = {ShadowDeviceCaptureSession.class, ShadowDeviceImageReader.class}).
package stubdevice;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * setRepeatingRequest から stopRepeating / close までプレビューを流す（フレームは showPreviewFrame で1枚ずつ）。
 * capture は出力先の JPEG の ImageReader に setStill の画像を入れ、onCaptureCompleted をリクエストの Handler で呼ぶ。
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowDeviceCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** カメラの見ているもの：大きさを受けて画像のバイト列（フレームは NV21、写真は JPEG）を返す */
    public interface Scene {
        byte[] image(int width, int height);
    }

    private static volatile Scene still;
    private static volatile ShadowDeviceCaptureSession streaming;

    @RealObject
    private CameraCaptureSessionImpl session;

    private volatile CaptureRequest repeating;

    @Resetter
    public static void resetDevice() {
        still = null;
        streaming = null;
    }

    /** 次からの撮影でカメラが写すもの */
    public static void setStill(Scene scene) {
        still = scene;
    }

    /** プレビューのフレームを1枚、流れているプレビューの YUV の ImageReader に渡す。プレビューが流れていなければ false */
    public static boolean showPreviewFrame(Scene nv21) {
        ShadowDeviceCaptureSession current = streaming;
        CaptureRequest request = current == null ? null : current.repeating;
        boolean shown = false;
        if (request != null) {
            for (Surface target : request.getTargets()) {
                ImageReader reader = ShadowDeviceImageReader.readerOf(target);
                if (reader != null && reader.getImageFormat() == ImageFormat.YUV_420_888) {
                    byte[] frame = nv21.image(reader.getWidth(), reader.getHeight());
                    ShadowDeviceImageReader.put(reader, ShadowDeviceImageReader.yuv(reader.getWidth(), reader.getHeight(), frame));
                    shown = true;
                }
            }
        }
        return shown;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        repeating = request;
        streaming = this;
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
    }

    /**
     * Empty body: pending captures are neither discarded nor failed, unlike a device session,
     * where abortCaptures drops in-flight requests as fast as it can.
     */
    @Implementation
    protected void abortCaptures() {
    }

    @Implementation
    @Override
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        Scene scene = still;
        for (Surface target : request.getTargets()) {
            ImageReader reader = ShadowDeviceImageReader.readerOf(target);
            if (reader != null && reader.getImageFormat() == ImageFormat.JPEG) {
                byte[] jpeg = scene != null ? scene.image(reader.getWidth(), reader.getHeight()) : new byte[0];
                ShadowDeviceImageReader.put(reader, ShadowDeviceImageReader.jpeg(reader.getWidth(), reader.getHeight(), jpeg));
            }
        }
        if (callback != null) {
            // With no handler, this falls back to the main looper when the calling thread has
            // none, where Android's capture would throw IllegalArgumentException.
            Looper looper = handler != null ? handler.getLooper() : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    // The result carries empty metadata and sequence id 0, unlike a device result,
                    // which holds the values the camera used.
                    callback.onCaptureCompleted(session, request, new TotalCaptureResult(new CameraMetadataNative(), 0));
                }
            });
        }
        return super.capture(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        repeating = null;
        if (streaming == this) {
            streaming = null;
        }
        super.close();
    }
}
