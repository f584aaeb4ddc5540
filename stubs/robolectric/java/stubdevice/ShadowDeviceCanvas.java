// Stand-in for the device's renderer (not app code): Robolectric's legacy Canvas, but drawColor and
// drawBitmap(Bitmap, Matrix, Paint) really paint the canvas's bitmap; register with @Config(shadows = ...).
package stubdevice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * 塗りつぶし（drawColor）と、行列で写したビットマップの描画（drawBitmap(Bitmap, Matrix, Paint)、Paint の
 * ColorMatrixColorFilter 付き）を画素で行う。出力の各画素を逆行列で元画像へ写し、最も近い画素を取る。
 */
@Implements(Canvas.class)
public class ShadowDeviceCanvas extends ShadowLegacyCanvas {

    private Bitmap target;

    @Implementation
    @Override
    protected void __constructor__(Bitmap bitmap) {
        super.__constructor__(bitmap);
        target = bitmap;
    }

    @Implementation
    @Override
    protected void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        target = bitmap;
    }

    @Implementation
    @Override
    protected void drawColor(int color) {
        super.drawColor(color);
        if (target != null) {
            // The whole bitmap is overwritten with the color, ignoring the clip and any alpha,
            // whereas Android's drawColor blends the color over the existing pixels (SRC_OVER).
            int[] pixels = new int[target.getWidth() * target.getHeight()];
            java.util.Arrays.fill(pixels, color);
            target.setPixels(pixels, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
        }
    }

    @Implementation
    @Override
    protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        super.drawBitmap(bitmap, matrix, paint);
        if (target != null) {
            draw(target, bitmap, matrix, paint);
        }
    }

    /** source を matrix で target に写して描く（Paint の ColorMatrixColorFilter があれば色を変換する）。 */
    static void draw(Bitmap target, Bitmap source, Matrix matrix, Paint paint) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return;
        }
        float[] m = new float[9];
        inverse.getValues(m);
        float[] cm = null;
        if (paint != null && paint.getColorFilter() instanceof ColorMatrixColorFilter) {
            ColorMatrix colorMatrix = new ColorMatrix();
            ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(colorMatrix);
            cm = colorMatrix.getArray();
        }
        int sw = source.getWidth(), sh = source.getHeight(), tw = target.getWidth(), th = target.getHeight();
        int[] src = new int[sw * sh];
        source.getPixels(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[tw * th];
        target.getPixels(dst, 0, tw, 0, 0, tw, th);
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                double u = x + 0.5, v = y + 0.5;
                double w = m[6] * u + m[7] * v + m[8];
                int sx = (int) Math.floor((m[0] * u + m[1] * v + m[2]) / w);
                int sy = (int) Math.floor((m[3] * u + m[4] * v + m[5]) / w);
                if (sx >= 0 && sy >= 0 && sx < sw && sy < sh) {
                    // Each covered pixel is replaced by the nearest source pixel, with no
                    // filtering and no alpha blending. Of the Paint, only a ColorMatrixColorFilter
                    // is used, whereas Android draws through the Paint's alpha and transfer mode.
                    dst[y * tw + x] = filter(src[sy * sw + sx], cm);
                }
            }
        }
        target.setPixels(dst, 0, tw, 0, 0, tw, th);
    }

    /** 4x5 の色行列（R, G, B, A の行）を掛け、0..255 に収める。 */
    private static int filter(int color, float[] cm) {
        if (cm == null) {
            return color;
        }
        int[] in = {(color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24};
        int out = 0;
        for (int row = 0; row < 4; row++) {
            float c = cm[row * 5 + 4];
            for (int k = 0; k < 4; k++) {
                c += cm[row * 5 + k] * in[k];
            }
            int value = Math.max(0, Math.min(255, Math.round(c)));
            out |= value << (row == 3 ? 24 : 16 - row * 8);
        }
        return out;
    }
}
