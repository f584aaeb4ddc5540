// Stand-in for the camera device (not app code): Robolectric's ShadowCamera, but takePicture hands the picture
// that the test or the start put in, as a device hands its JPEG; register it with @Config(shadows = ...).
package stubdevice;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * 撮影では、シャッター音の通知のあとプレビューを止め、置かれた JPEG を jpeg コールバックに
 * メインスレッドで渡す（実機と同じく非同期）。写真が置かれていなければ ShadowCamera と同じ空の配列。
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    private static volatile byte[] picture;
    private static volatile boolean heldElsewhere;

    @RealObject
    private Camera camera;

    /** 次の撮影でカメラが返す JPEG */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /** 別のアプリ（別のプロセス）がカメラを使っている間は、実機と同じく open が RuntimeException を投げる */
    public static void setHeldElsewhere(boolean held) {
        heldElsewhere = held;
    }

    @Resetter
    public static void resetPicture() {
        picture = null;
        heldElsewhere = false;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (heldElsewhere) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        stopPreview();
        final byte[] data = picture != null ? picture.clone() : new byte[0];
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }
}
