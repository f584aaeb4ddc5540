// Stand-in for the device's image decoder (not app code): Robolectric's BitmapRegionDecoder, but decodeRegion
// returns the real pixels of the region, reduced by inSampleSize; register with @Config(shadows = ...).
package stubdevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * ストリームの画像を覚えておき、decodeRegion で範囲の画素を inSampleSize ごとに1画素取って返す。
 */
@Implements(BitmapRegionDecoder.class)
public class ShadowDeviceBitmapRegionDecoder extends ShadowBitmapRegionDecoder {

    private byte[] data;

    @Implementation
    protected static BitmapRegionDecoder newInstance(InputStream is, boolean isShareable) throws IOException {
        byte[] bytes = is.readAllBytes();
        BitmapRegionDecoder decoder = ShadowBitmapRegionDecoder.newInstance(bytes, 0, bytes.length, isShareable);
        if (decoder.getWidth() == 0) {
            // 読めない画像（空のファイルなど）は端末のデコーダと同じく IOException
            throw new IOException("Image format not supported");
        }
        ((ShadowDeviceBitmapRegionDecoder) Shadow.extract(decoder)).data = bytes;
        return decoder;
    }

    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Only inSampleSize is read: inPreferredConfig and inBitmap are ignored, and a new
        // ARGB_8888 bitmap always comes back. A region wholly outside the image repeats the edge
        // pixels here, where Android throws IllegalArgumentException.
        int sample = Math.max(1, options == null ? 1 : options.inSampleSize);
        int w = Math.max(1, rect.width() / sample), h = Math.max(1, rect.height() / sample);
        int[] row = new int[image.getWidth()];
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            image.getPixels(row, 0, image.getWidth(), 0, Math.min(image.getHeight() - 1, rect.top + y * sample + sample / 2), image.getWidth(), 1);
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = row[Math.min(image.getWidth() - 1, rect.left + x * sample + sample / 2)];
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
