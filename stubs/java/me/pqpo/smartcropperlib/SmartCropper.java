// Stand-in for the native SmartCropper library (libsmart_cropper.so is not available here): pure Java, same API as A022 uses.
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

/**
 * 用紙の四隅の検出（scan）と台形補正の切り出し（crop）。
 * scan は縮小画像を大津の閾値で二値化し、用紙にあたる最大の連結領域の四隅（左上・右上・右下・左下の極値点）を返す。
 */
public class SmartCropper {

    /** 検出に使う縮小画像の長辺 */
    private static final int SCAN_SIZE = 400;

    /**
     * 四隅を TL, TR, BR, BL の順で返す。検出できない場合は null 4 つの配列。
     */
    public static Point[] scan(Bitmap srcBmp) {
        if (srcBmp == null) {
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        Point[] result = new Point[4];
        int srcW = srcBmp.getWidth();
        int srcH = srcBmp.getHeight();
        // Unlike the library, whose native scan finds the outline with OpenCV edge and contour
        // detection, this stub works differently. It thresholds a copy scaled so its long side is
        // at most 400 px with Otsu's method and takes the extreme points of the largest
        // 4-connected region, so its corners can differ from the library's.
        float scale = Math.min(1f, (float) SCAN_SIZE / Math.max(srcW, srcH));
        int w = Math.max(1, Math.round(srcW * scale));
        int h = Math.max(1, Math.round(srcH * scale));
        Bitmap small = (w == srcW && h == srcH) ? srcBmp : Bitmap.createScaledBitmap(srcBmp, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != srcBmp) {
            small.recycle();
        }

        // 輝度と大津の閾値
        int[] gray = new int[w * h];
        int[] hist = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int g = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            gray[i] = g;
            hist[g]++;
        }
        int threshold = otsu(hist, gray.length);
        boolean[] bright = new boolean[w * h];
        for (int i = 0; i < gray.length; i++) {
            bright[i] = gray[i] > threshold;
        }

        // 画像の縁で少ない方の側（明るい用紙 / 暗い四角形）を前景とする
        int edgeBright = 0, edgeCount = 0;
        for (int x = 0; x < w; x++) {
            edgeBright += (bright[x] ? 1 : 0) + (bright[(h - 1) * w + x] ? 1 : 0);
            edgeCount += 2;
        }
        for (int y = 0; y < h; y++) {
            edgeBright += (bright[y * w] ? 1 : 0) + (bright[y * w + w - 1] ? 1 : 0);
            edgeCount += 2;
        }
        boolean foreground = edgeBright * 2 <= edgeCount;

        // 最大の連結領域（4近傍）
        int[] label = new int[w * h];
        int[] queue = new int[w * h];
        int bestLabel = 0, bestSize = 0, next = 0;
        for (int start = 0; start < label.length; start++) {
            if (label[start] != 0 || bright[start] != foreground) continue;
            next++;
            int head = 0, tail = 0;
            queue[tail++] = start;
            label[start] = next;
            while (head < tail) {
                int p = queue[head++];
                int px = p % w, py = p / w;
                if (px > 0) tail = visit(p - 1, next, foreground, bright, label, queue, tail);
                if (px < w - 1) tail = visit(p + 1, next, foreground, bright, label, queue, tail);
                if (py > 0) tail = visit(p - w, next, foreground, bright, label, queue, tail);
                if (py < h - 1) tail = visit(p + w, next, foreground, bright, label, queue, tail);
            }
            if (tail > bestSize) {
                bestSize = tail;
                bestLabel = next;
            }
        }
        // 画像の2%未満の領域は用紙とみなさない
        if (bestLabel == 0 || bestSize < w * h / 50) {
            return result;
        }

        // 四隅 = x+y 最小(左上)、x-y 最大(右上)、x+y 最大(右下)、x-y 最小(左下)
        int tl = -1, tr = -1, br = -1, bl = -1;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != bestLabel) continue;
            int x = i % w, y = i / w;
            if (tl < 0 || x + y < tl % w + tl / w) tl = i;
            if (tr < 0 || x - y > tr % w - tr / w) tr = i;
            if (br < 0 || x + y > br % w + br / w) br = i;
            if (bl < 0 || x - y < bl % w - bl / w) bl = i;
        }
        int[] corners = {tl, tr, br, bl};
        for (int k = 0; k < 4; k++) {
            int x = corners[k] % w, y = corners[k] / w;
            result[k] = new Point(Math.min(srcW, Math.round(x / scale)), Math.min(srcH, Math.round(y / scale)));
        }
        return result;
    }

    /**
     * cropPoints（TL, TR, BR, BL）で囲まれた四角形を、透視変換（ホモグラフィ）で長方形に切り出す。
     * 出力の各画素を元画像の座標へ逆写像し、双線形補間で色を取る（画素の計算のみで Canvas は使わない）。
     */
    public static Bitmap crop(Bitmap srcBmp, Point[] cropPoints) {
        if (srcBmp == null || cropPoints == null) {
            throw new IllegalArgumentException("srcBmp and cropPoints cannot be null");
        }
        if (cropPoints.length != 4) {
            throw new IllegalArgumentException("The length of cropPoints must be 4 , and sort by leftTop, rightTop, rightBottom, leftBottom");
        }
        Point lt = cropPoints[0], rt = cropPoints[1], rb = cropPoints[2], lb = cropPoints[3];
        // The library sizes the output by the mean of each pair of opposite sides, but this stub
        // takes the longer side of each pair. A skewed quadrilateral therefore gives a larger
        // bitmap here: a top of 100 and a bottom of 80 give width 100 instead of 90.
        int width = (int) Math.round(Math.max(distance(lt, rt), distance(lb, rb)));
        int height = (int) Math.round(Math.max(distance(lt, lb), distance(rt, rb)));
        // Clamping to 1 keeps coincident points from failing here. In the library a zero size
        // reaches Bitmap.createBitmap, which throws IllegalArgumentException.
        width = Math.max(1, width);
        height = Math.max(1, height);

        // 出力の四隅 -> 元画像の四隅 の射影変換
        double[] h = homography(new double[]{0, 0, width, 0, width, height, 0, height},
                new double[]{lt.x, lt.y, rt.x, rt.y, rb.x, rb.y, lb.x, lb.y});
        int srcW = srcBmp.getWidth(), srcH = srcBmp.getHeight();
        int[] src = new int[srcW * srcH];
        srcBmp.getPixels(src, 0, srcW, 0, 0, srcW, srcH);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double u = x + 0.5, v = y + 0.5;
                double w = h[6] * u + h[7] * v + 1;
                double sx = (h[0] * u + h[1] * v + h[2]) / w - 0.5;
                double sy = (h[3] * u + h[4] * v + h[5]) / w - 0.5;
                dst[y * width + x] = bilinear(src, srcW, srcH, sx, sy);
            }
        }
        Bitmap cropBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cropBitmap.setPixels(dst, 0, width, 0, 0, width, height);
        return cropBitmap;
    }

    /** from の4点を to の4点へ写す射影変換 h[0..7]（h[8] = 1）。8元連立方程式をガウスの消去法で解く。 */
    private static double[] homography(double[] from, double[] to) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[i * 2], y = from[i * 2 + 1], u = to[i * 2], v = to[i * 2 + 1];
            a[i * 2] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[i * 2 + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        for (int c = 0; c < 8; c++) {
            int pivot = c;
            for (int r = c + 1; r < 8; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) pivot = r;
            }
            double[] t = a[c];
            a[c] = a[pivot];
            a[pivot] = t;
            if (Math.abs(a[c][c]) < 1e-12) continue;
            for (int r = 0; r < 8; r++) {
                if (r == c) continue;
                double f = a[r][c] / a[c][c];
                for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
            }
        }
        double[] h = new double[8];
        for (int i = 0; i < 8; i++) {
            h[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][8] / a[i][i];
        }
        return h;
    }

    /** (x, y) の色を周囲4画素から補間する。画像の外は透明。 */
    private static int bilinear(int[] pixels, int w, int h, double x, double y) {
        if (x < -0.5 || y < -0.5 || x > w - 0.5 || y > h - 0.5) return 0;
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        int xa = Math.max(0, x0), xb = Math.min(w - 1, x0 + 1), ya = Math.max(0, y0), yb = Math.min(h - 1, y0 + 1);
        int c00 = pixels[ya * w + xa], c10 = pixels[ya * w + xb], c01 = pixels[yb * w + xa], c11 = pixels[yb * w + xb];
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double top = ((c00 >>> shift) & 0xff) * (1 - fx) + ((c10 >>> shift) & 0xff) * fx;
            double bottom = ((c01 >>> shift) & 0xff) * (1 - fx) + ((c11 >>> shift) & 0xff) * fx;
            out |= ((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
        }
        return out;
    }

    private static int visit(int q, int id, boolean foreground, boolean[] bright, int[] label, int[] queue, int tail) {
        if (label[q] == 0 && bright[q] == foreground) {
            label[q] = id;
            queue[tail++] = q;
        }
        return tail;
    }

    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * hist[i];
        long sumB = 0;
        int wB = 0, best = 127;
        double maxVar = -1;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            int wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB;
            double mF = (double) (sum - sumB) / wF;
            double var = (double) wB * wF * (mB - mF) * (mB - mF);
            if (var > maxVar) {
                maxVar = var;
                best = t;
            }
        }
        return best;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
