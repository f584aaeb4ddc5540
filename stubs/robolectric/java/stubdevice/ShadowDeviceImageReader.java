// Stand-in for the camera2 image streams (not app code): Robolectric's ShadowImageReader, but the reader hands out
// the images that the camera (ShadowDeviceCaptureSession) puts in it; register both with @Config(shadows = ...).
package stubdevice;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * カメラが入れた画像を acquireLatestImage / acquireNextImage で返し、入れたときにリスナへ知らせる（実機と同じくリスナの Handler で）。
 * Surface からその ImageReader を引けるようにして、カメラがリクエストの出力先に画像を入れられるようにする。
 */
@Implements(ImageReader.class)
public class ShadowDeviceImageReader extends ShadowImageReader {

    private static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;

    private final LinkedList<Image> queue = new LinkedList<>();

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        READERS.put(surface, reader);
        return surface;
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (queue) {
            Image latest = queue.pollLast();
            queue.clear();
            return latest;
        }
    }

    @Implementation
    protected Image acquireNextImage() {
        synchronized (queue) {
            return queue.pollFirst();
        }
    }

    /** 出力先の Surface の ImageReader（ImageReader の Surface でなければ null） */
    static ImageReader readerOf(Surface surface) {
        return READERS.get(surface);
    }

    /** カメラが画像を入れ、リスナがあれば知らせる */
    static void put(final ImageReader reader, Image image) {
        ShadowDeviceImageReader shadow = Shadow.extract(reader);
        synchronized (shadow.queue) {
            shadow.queue.add(image);
        }
        final ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        if (listener != null && executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onImageAvailable(reader);
                }
            });
        }
    }

    /** NV21 のフレームを YUV_420_888 の画像に：Y 面と、並んだ VU の上の U 面・V 面（画素の間隔 2、NV21 で持つカメラと同じ） */
    static Image yuv(int width, int height, byte[] nv21) {
        int luma = width * height, chroma = nv21.length - luma;
        return new DeviceImage(ImageFormat.YUV_420_888, width, height, new DevicePlane(nv21, 0, luma, width, 1),
                new DevicePlane(nv21, luma + 1, chroma - 1, width, 2), new DevicePlane(nv21, luma, chroma - 1, width, 2));
    }

    /** JPEG の画像：1つの面にファイルのバイト列 */
    static Image jpeg(int width, int height, byte[] jpeg) {
        return new DeviceImage(ImageFormat.JPEG, width, height, new DevicePlane(jpeg, 0, jpeg.length, 0, 0));
    }

    static final class DeviceImage extends Image {
        private final int format, width, height;
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        DeviceImage(int format, int width, int height, Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    static final class DevicePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        DevicePlane(byte[] data, int offset, int length, int rowStride, int pixelStride) {
            this.buffer = ByteBuffer.wrap(data, offset, length).slice();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
