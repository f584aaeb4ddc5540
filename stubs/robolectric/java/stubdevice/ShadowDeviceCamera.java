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

    @RealObject
    private Camera camera;

    /** 次の撮影でカメラが返す JPEG */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    @Resetter
    public static void resetPicture() {
        picture = null;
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
