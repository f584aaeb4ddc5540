// Stand-in for the device's renderer (not app code): Robolectric's legacy Bitmap, but createBitmap with a matrix
// really turns and scales the pixels (drawn as the device does, through ShadowDeviceCanvas); register both.
package stubdevice;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Bitmap.createBitmap(source, x, y, width, height, matrix, filter)：写した範囲の大きさの新しいビットマップに、
 * 切り出した source を matrix で描く。
 */
@Implements(Bitmap.class)
public class ShadowDeviceBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
        }
        Bitmap part = (x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight())
                ? source : ShadowLegacyBitmap.createBitmap(source, x, y, width, height, null, filter);
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        Bitmap bitmap = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
        Matrix draw = new Matrix(m);
        draw.postTranslate(-bounds.left, -bounds.top);
        ShadowDeviceCanvas.draw(bitmap, part, draw, null);
        bitmap.setHasAlpha(source.hasAlpha());
        return bitmap;
    }
}
