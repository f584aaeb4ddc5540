// Stand-in for the native library "Norvivel" behind CameraFinder: a Robolectric shadow, registered in
// src/test/resources/robolectric.properties for the tests and the start. CameraFinder.java stays as it is.
package jp.ne.norvivel.chui.akapen.camera.business;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * CameraFinder のネイティブ関数の Java 版。静的初期化子（loadLibrary）はそのまま残し、呼び出し側が使う関数だけを置き換える。
 * <ul>
 * <li>プレビュー（videoProcessing ほか）: NV21 の Y 面から用紙の3つの角マーク（左上・右上・左下の黒い正方形）を探し、
 * ratios にぼけ・明暗・傾き・マークの枠を書き、状態（左上/右上/左下の3桁、1 = あり・2 = なし。111 = 3つとも、222 = なし）を返す。</li>
 * <li>撮影画像（imageProcessing）: パスの JPEG を読み、マークから用紙を補正して保持し、3（処理済み）か 10/21/22（用紙なし）を返す。</li>
 * <li>write*: 保持した用紙からコード欄の BMP、二値化 PNG、JPEG を書く。saveTiffFile は二値の TIFF を書く。</li>
 * </ul>
 * 用紙のレイアウトは下の表（A4 縦、mm）。SyntheticSheet も同じ表で用紙を描く。
 */
@Implements(CameraFinder.class)
public class ShadowCameraFinder {

    // ---------------------------------------------------------------- 用紙のレイアウト（mm）

    public static final double SHEET_WIDTH = 210;
    public static final double SHEET_HEIGHT = 297;
    /** 角マーク（黒い正方形）の一辺 */
    public static final double MARK_SIZE = 12;
    /** 角マークの中心：左上、右上、左下 */
    public static final double[][] MARKS = {{16, 16}, {194, 16}, {16, 281}};
    /** 左上→左下の距離と左上→右上の距離の比 */
    static final double MARK_RATIO = (MARKS[2][1] - MARKS[0][1]) / (MARKS[1][0] - MARKS[0][0]);
    /** コード欄：左、上、幅、高さ、桁数。数字は桁ごとの枠に7セグメントで1行に印刷する */
    public static final double[] SHEET_ID_AREA = {30, 30, 44, 18, 4};
    public static final double[] PAGE_AREA = {150, 30, 22, 18, 2};
    public static final double[] NUMBER_AREA = {24, 54, 172, 18, 16};
    /** 解答欄（writeColorJpegImageAnswer）：左、上、幅、高さ */
    public static final double[] ANSWER_AREA = {10, 80, 190, 190};
    /** 黒帯の欄：半分以上が暗ければ info[0] = "1" */
    public static final double[] BLACK_BELT_AREA = {30, 288, 150, 8};

    /** 3つのマークの直角からのずれ（度）の上限。これを超える用紙は 22（角度エラー） */
    static final double MAX_SKEW = 15;

    // ---------------------------------------------------------------- 状態

    private static volatile boolean rotation270;
    private static volatile int outputDpi = 200;
    private static volatile Sheet lastSheet;

    @Resetter
    public static void reset() {
        rotation270 = false;
        outputDpi = 200;
        lastSheet = null;
    }

    // ---------------------------------------------------------------- 設定

    /** センサーが 270 度（true）か 90 度（false）か。プレビューの正立の向きを決める */
    @Implementation
    protected static void setRotationImage(boolean horizontal) {
        rotation270 = horizontal;
    }

    @Implementation
    protected static void setParamater(int processType, int paperType, double resolution, String cascadePath,
                                       String trianglePath, int sidePosition, double minNumber, int appCode,
                                       boolean photoMode, int deviceClass) {
        // 検出のしきい値は画像から決めるので、ここで使う値はない
    }

    @Implementation
    protected static void setFileOutputPath(String path, String name) {
        // 出力先は write* ごとにパスで渡される
    }

    /** 出力する用紙画像の解像度（dpi）。2つ目の値は使わない */
    @Implementation
    protected static void setJpegStatus(int dpi, int mode) {
        if (dpi > 0) {
            outputDpi = dpi;
        }
    }

    /** 直前の imageProcessing で見つけた用紙：1 = 赤ペンの用紙（3つの角マークの用紙しか扱わない）、0 = なし */
    @Implementation
    protected static int getExamPaperType() {
        return lastSheet != null ? 1 : 0;
    }

    /** 1枚の写真なのでつなぎ合わせるものはない */
    @Implementation
    protected static int imageStitching(String exePath, boolean horizontal, boolean use3dcorrect) {
        return 0;
    }

    @Implementation
    protected static void addImageFileNameStitching(String fileName, boolean isRotateDisplay) {
    }

    // ---------------------------------------------------------------- プレビュー

    /**
     * ratios[0] は入力では表示倍率（ヘルプ表示中・処理中は 0 で、そのときは何も見ずに 0）。出力は
     * [0] ぼけ（マークの縁の幅 px）、[3] 明るさ、[7] 暗さ、[4..6] パン・チルト・回転（度）、[8..19] マークの枠（x, y, w, h）。
     */
    @Implementation
    protected static int videoProcessing(Surface sf, int width, int height, byte[] data, double[] ratios,
                                         int akapenMode, int appCode, double blurThresholdForAutoFocus,
                                         double blurThresholdForTakePicture, int detectionLoop) {
        if (data == null || data.length < width * height || ratios == null || ratios.length < 20 || ratios[0] == 0) {
            return 0;
        }
        Analysis a = analyse(lumaOf(data, width, height), width, height);
        writeRatios(a, ratios, width, height);
        if (a.marks.isEmpty()) {
            return 222;
        }
        if (a.corners != null && Math.abs(a.pan) <= MAX_SKEW) {
            return a.blur <= blurThresholdForTakePicture ? 111 : 0;
        }
        int[] found = {2, 2, 2};
        for (Mark m : a.marks) {
            int corner = corner(m, width, height);
            if (corner >= 0) {
                found[corner] = 1;
            }
        }
        return found[0] * 100 + found[1] * 10 + found[2];
    }

    @Implementation
    protected static void videoShowing(Surface sf, int width, int height, byte[] data, double[] ratios, int appCode) {
        showing(width, height, data, ratios);
    }

    @Implementation
    protected static void autoFocusRunShowing(Surface sf, int width, int height, byte[] data, double[] ratios,
                                              int akapenMode, int appCode) {
        showing(width, height, data, ratios);
    }

    @Implementation
    protected static void imageModeShowing(Surface sf, int width, int height, byte[] data, double[] ratios,
                                           int akapenMode, int appCode) {
        showing(width, height, data, ratios);
    }

    /** 表示だけの呼び出しも、撮影ログのために ratios を書く（画面への描画は Robolectric にはない） */
    private static void showing(int width, int height, byte[] data, double[] ratios) {
        if (data == null || data.length < width * height || ratios == null || ratios.length < 20) {
            return;
        }
        writeRatios(analyse(lumaOf(data, width, height), width, height), ratios, width, height);
    }

    // ---------------------------------------------------------------- 撮影画像

    /**
     * path の画像（拡張子に関係なく JPEG/PNG）を読み、マークから用紙を補正して保持する。
     * 3 = 処理済み、10 = 画像が読めない、21 = マークが3つ揃わない、22 = マークの角度が大きくずれている。
     * meas[2] ぼけ、[3] コントラスト（%）、[4..6] パン・チルト・回転、[17] 用紙を90度以上回したか（0/1）、[20] 見つかったマークの数。
     * info[0] は黒帯があれば "1"。
     */
    @Implementation
    protected static int imageProcessing(String path, int mode, int appCode, double[] meas, String[] ans, String[] info) {
        lastSheet = null;
        Bitmap bitmap;
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        if (bitmap == null || bitmap.getWidth() < 8 || bitmap.getHeight() < 8) {
            return 10;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        bitmap.recycle();
        int[] gray = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            gray[i] = luminance(argb[i]);
        }
        Analysis a = analyse(gray, w, h);
        if (meas != null && meas.length > 20) {
            meas[20] = a.marks.size();
        }
        if (a.corners == null) {
            return 21;
        }
        if (Math.abs(a.pan) > MAX_SKEW) {
            return 22;
        }
        Sheet sheet = Sheet.warp(argb, w, h, a.corners, outputDpi);
        if (meas != null && meas.length > 20) {
            meas[2] = a.blur;
            meas[3] = (a.light - a.dark) * 100.0 / 255.0;
            meas[4] = a.pan;
            meas[5] = a.tilt;
            meas[6] = a.rotation;
            meas[17] = Math.abs(a.rotation) > 45 ? 1 : 0;
        }
        if (info != null && info.length > 0) {
            info[0] = sheet.darkFraction(BLACK_BELT_AREA) > 0.5 ? "1" : "0";
        }
        lastSheet = sheet;
        return 3;
    }

    @Implementation
    protected static void writeSheetIdImage(String exePath) {
        writeCrop(exePath, SHEET_ID_AREA);
    }

    @Implementation
    protected static void writePagesImage(String exePath) {
        writeCrop(exePath, PAGE_AREA);
    }

    /** 受験番号の欄（16桁、四技能は8桁が左から印刷される） */
    @Implementation
    protected static void writeNumberCodeImage(String exePath, String sheetId) {
        writeCrop(exePath, NUMBER_AREA);
    }

    /** 小学講座：受験番号・ページ・用紙IDを1行に並べる（読み取りは 16 + 2 + 4 桁） */
    @Implementation
    protected static void writeShozemiComplexNumberCodeImage(String exePath) {
        writeCrop(exePath, NUMBER_AREA, PAGE_AREA, SHEET_ID_AREA);
    }

    /** 中学模試：受験番号とページを1行に並べる（13 + 2 桁、または16桁の番号だけ） */
    @Implementation
    protected static void writeChumoshiComplexNumberCodeImage(String exePath) {
        writeCrop(exePath, NUMBER_AREA, PAGE_AREA);
    }

    /** 補正した用紙のカラー JPEG */
    @Implementation
    protected static void writeColorJpegImage(String exePath) {
        Sheet sheet = lastSheet;
        if (sheet != null) {
            compress(sheet.argb, sheet.width, sheet.height, Bitmap.CompressFormat.JPEG, exePath);
        }
    }

    /** 解答欄のカラー JPEG */
    @Implementation
    protected static void writeColorJpegImageAnswer(String exePath) {
        Sheet sheet = lastSheet;
        if (sheet != null) {
            int[] r = sheet.rect(ANSWER_AREA);
            compress(sheet.crop(r), r[2], r[3], Bitmap.CompressFormat.JPEG, exePath);
        }
    }

    /** 補正した用紙の二値 PNG */
    @Implementation
    protected static void writeBinaryImage(String exePath) {
        Sheet sheet = lastSheet;
        if (sheet != null) {
            boolean[] ink = sheet.binary();
            int[] px = new int[ink.length];
            for (int i = 0; i < px.length; i++) {
                px[i] = ink[i] ? 0xFF000000 : 0xFFFFFFFF;
            }
            compress(px, sheet.width, sheet.height, Bitmap.CompressFormat.PNG, exePath);
        }
    }

    /** 補正した用紙の二値 TIFF（無圧縮 1bit、"II*\0"） */
    @Implementation
    protected static void saveTiffFile(String pathOrigin) {
        Sheet sheet = lastSheet;
        if (sheet == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(pathOrigin)) {
            out.write(tiff(sheet.binary(), sheet.width, sheet.height, sheet.dpi));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- 解析

    static final class Mark {
        final double cx, cy;
        final int minX, minY, maxX, maxY, count;

        Mark(double cx, double cy, int minX, int minY, int maxX, int maxY, int count) {
            this.cx = cx;
            this.cy = cy;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.count = count;
        }
    }

    static final class Analysis {
        List<Mark> marks = new ArrayList<>();
        /** 左上、右上、左下（3つ揃ったときだけ） */
        Mark[] corners;
        double light, dark, blur, pan, tilt, rotation;
    }

    /** 大津の閾値で暗い部分を分け、マークらしい連結領域を探し、L字に並んだ3つを角とする */
    static Analysis analyse(int[] gray, int w, int h) {
        Analysis a = new Analysis();
        int threshold = otsu(gray);
        long lightSum = 0, darkSum = 0;
        int lightCount = 0, darkCount = 0;
        for (int g : gray) {
            if (g > threshold) {
                lightSum += g;
                lightCount++;
            } else {
                darkSum += g;
                darkCount++;
            }
        }
        a.light = lightCount > 0 ? (double) lightSum / lightCount : 0;
        a.dark = darkCount > 0 ? (double) darkSum / darkCount : 0;
        if (a.light - a.dark < 32) {
            return a;
        }
        a.marks = findMarks(gray, w, h, threshold);
        a.corners = lShape(a.marks);
        if (a.corners != null) {
            Mark lt = a.corners[0], rt = a.corners[1], lb = a.corners[2];
            double ux = rt.cx - lt.cx, uy = rt.cy - lt.cy, vx = lb.cx - lt.cx, vy = lb.cy - lt.cy;
            double cos = (ux * vx + uy * vy) / (Math.hypot(ux, uy) * Math.hypot(vx, vy));
            a.pan = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) - 90;
            double ratio = Math.hypot(vx, vy) / Math.hypot(ux, uy) / MARK_RATIO;
            a.tilt = Math.toDegrees(Math.acos(Math.min(ratio, 1 / ratio)));
            a.rotation = Math.toDegrees(Math.atan2(uy, ux));
            double dark = 0, edge = 0;
            for (Mark m : a.corners) {
                dark += meanInside(gray, w, m);
                edge += edgeWidth(gray, w, h, m, a.light);
            }
            a.dark = dark / 3;
            a.blur = edge / 3;
        }
        return a;
    }

    /** 暗い連結領域のうち、画像の縁に触れず、縦横がほぼ等しく、中が詰まったもの */
    static List<Mark> findMarks(int[] gray, int w, int h, int threshold) {
        List<Mark> marks = new ArrayList<>();
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        for (int start = 0; start < gray.length; start++) {
            if (seen[start] || gray[start] > threshold) {
                continue;
            }
            int sp = 0, count = 0, minX = w, minY = h, maxX = -1, maxY = -1;
            long sumX = 0, sumY = 0;
            stack[sp++] = start;
            seen[start] = true;
            while (sp > 0) {
                int p = stack[--sp];
                int x = p % w, y = p / w;
                count++;
                sumX += x;
                sumY += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (x > 0 && !seen[p - 1] && gray[p - 1] <= threshold) { seen[p - 1] = true; stack[sp++] = p - 1; }
                if (x < w - 1 && !seen[p + 1] && gray[p + 1] <= threshold) { seen[p + 1] = true; stack[sp++] = p + 1; }
                if (y > 0 && !seen[p - w] && gray[p - w] <= threshold) { seen[p - w] = true; stack[sp++] = p - w; }
                if (y < h - 1 && !seen[p + w] && gray[p + w] <= threshold) { seen[p + w] = true; stack[sp++] = p + w; }
            }
            int bw = maxX - minX + 1, bh = maxY - minY + 1;
            boolean border = minX == 0 || minY == 0 || maxX == w - 1 || maxY == h - 1;
            double aspect = (double) bw / bh;
            if (!border && bw >= 4 && bh >= 4 && aspect >= 0.75 && aspect <= 1.33
                    && count * 2 >= bw * bh && count * 20 <= w * h) {
                marks.add(new Mark((double) sumX / count, (double) sumY / count, minX, minY, maxX, maxY, count));
            }
        }
        marks.sort((m1, m2) -> m2.count - m1.count);
        return marks;
    }

    /** 大きい順に6つまでの中から、直角の頂点と2辺の長さの比がレイアウトに合う3つを選ぶ（左上、右上、左下） */
    static Mark[] lShape(List<Mark> marks) {
        int n = Math.min(6, marks.size());
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = j + 1; k < n; k++) {
                    Mark[] t = {marks.get(i), marks.get(j), marks.get(k)};
                    if (t[0].count > 3 * t[2].count) {
                        continue;
                    }
                    for (int c = 0; c < 3; c++) {
                        Mark corner = t[c], p = t[(c + 1) % 3], q = t[(c + 2) % 3];
                        double ux = p.cx - corner.cx, uy = p.cy - corner.cy, vx = q.cx - corner.cx, vy = q.cy - corner.cy;
                        double lu = Math.hypot(ux, uy), lv = Math.hypot(vx, vy);
                        if (lu == 0 || lv == 0 || Math.abs((ux * vx + uy * vy) / (lu * lv)) > 0.5) {
                            continue;
                        }
                        // 画像の y は下向き：左上→右上 と 左上→左下 の外積は正
                        Mark right = ux * vy - uy * vx > 0 ? p : q, bottom = right == p ? q : p;
                        double ratio = Math.hypot(bottom.cx - corner.cx, bottom.cy - corner.cy)
                                / Math.hypot(right.cx - corner.cx, right.cy - corner.cy);
                        if (ratio > MARK_RATIO * 0.7 && ratio < MARK_RATIO * 1.3) {
                            return new Mark[]{corner, right, bottom};
                        }
                    }
                }
            }
        }
        return null;
    }

    private static double meanInside(int[] gray, int w, Mark m) {
        long sum = 0;
        int count = 0;
        int x0 = (int) Math.round(m.cx - (m.maxX - m.minX) / 4.0), x1 = (int) Math.round(m.cx + (m.maxX - m.minX) / 4.0);
        int y0 = (int) Math.round(m.cy - (m.maxY - m.minY) / 4.0), y1 = (int) Math.round(m.cy + (m.maxY - m.minY) / 4.0);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                sum += gray[y * w + x];
                count++;
            }
        }
        return count > 0 ? (double) sum / count : 0;
    }

    /** マークの左右の縁を横切る線で、暗さと明るさの 1/4〜3/4 の間にある画素の数の平均（くっきりなら 0〜1） */
    private static double edgeWidth(int[] gray, int w, int h, Mark m, double light) {
        double dark = meanInside(gray, w, m);
        double lo = dark + (light - dark) / 4, hi = dark + (light - dark) * 3 / 4;
        int y = (int) Math.round(m.cy), size = m.maxX - m.minX + 1;
        int from = Math.max(0, m.minX - size / 2), to = Math.min(w - 1, m.maxX + size / 2);
        int count = 0;
        for (int x = from; x <= to; x++) {
            int g = gray[y * w + x];
            if (g > lo && g < hi) {
                count++;
            }
        }
        return count / 2.0;
    }

    private static void writeRatios(Analysis a, double[] ratios, int width, int height) {
        ratios[3] = a.light;
        ratios[7] = a.dark;
        ratios[0] = a.blur;
        ratios[4] = a.pan;
        ratios[5] = a.tilt;
        // 回転は正立の画面での角度
        ratios[6] = a.corners == null ? 0 : Math.IEEEremainder(a.rotation + (rotation270 ? -90 : 90), 360);
        for (int i = 8; i < 20; i++) {
            ratios[i] = 0;
        }
        Mark[] boxes = new Mark[3];
        if (a.corners != null) {
            boxes = a.corners;
        } else {
            for (Mark m : a.marks) {
                int corner = corner(m, width, height);
                if (corner >= 0 && boxes[corner] == null) {
                    boxes[corner] = m;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            Mark m = boxes[i];
            if (m != null) {
                ratios[8 + i * 4] = m.minX;
                ratios[9 + i * 4] = m.minY;
                ratios[10 + i * 4] = m.maxX - m.minX + 1;
                ratios[11 + i * 4] = m.maxY - m.minY + 1;
            }
        }
    }

    /** 正立したシートで印がある角：0 左上、1 右上、2 左下、-1 右下 */
    private static int corner(Mark m, int width, int height) {
        double[] p = upright(m.cx, m.cy, width, height);
        boolean left = p[0] < height / 2.0, top = p[1] < width / 2.0;
        return left && top ? 0 : top ? 1 : left ? 2 : -1;
    }

    /** センサーの横長フレームの点を、正立（縦長、幅 height・高さ width）の座標にする */
    private static double[] upright(double x, double y, int width, int height) {
        return rotation270 ? new double[]{y, width - 1 - x} : new double[]{height - 1 - y, x};
    }

    static int[] lumaOf(byte[] nv21, int width, int height) {
        int[] gray = new int[width * height];
        for (int i = 0; i < gray.length; i++) {
            gray[i] = nv21[i] & 0xff;
        }
        return gray;
    }

    static int luminance(int c) {
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    static int otsu(int[] gray) {
        int[] hist = new int[256];
        for (int g : gray) {
            hist[g]++;
        }
        long total = gray.length, sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * hist[i];
        }
        long sumB = 0, wB = 0;
        double best = -1;
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            long wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB, mF = (double) (sum - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    // ---------------------------------------------------------------- 補正した用紙

    /** 3つのマークの中心から mm → 画素のアフィン変換で切り出した、正立の用紙（dpi の解像度） */
    static final class Sheet {
        final int[] argb;
        final int width, height, dpi;
        final double pxPerMm;
        private boolean[] binary;

        private Sheet(int[] argb, int width, int height, int dpi) {
            this.argb = argb;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
            this.pxPerMm = dpi / 25.4;
        }

        static Sheet warp(int[] src, int w, int h, Mark[] corners, int dpi) {
            double ppmm = dpi / 25.4;
            int width = (int) Math.round(SHEET_WIDTH * ppmm), height = (int) Math.round(SHEET_HEIGHT * ppmm);
            Mark lt = corners[0], rt = corners[1], lb = corners[2];
            // 用紙の 1mm あたりの元画像の移動量
            double ux = (rt.cx - lt.cx) / (MARKS[1][0] - MARKS[0][0]), uy = (rt.cy - lt.cy) / (MARKS[1][0] - MARKS[0][0]);
            double vx = (lb.cx - lt.cx) / (MARKS[2][1] - MARKS[0][1]), vy = (lb.cy - lt.cy) / (MARKS[2][1] - MARKS[0][1]);
            int[] out = new int[width * height];
            for (int oy = 0; oy < height; oy++) {
                double my = (oy + 0.5) / ppmm - MARKS[0][1];
                for (int ox = 0; ox < width; ox++) {
                    double mx = (ox + 0.5) / ppmm - MARKS[0][0];
                    double sx = lt.cx + mx * ux + my * vx, sy = lt.cy + mx * uy + my * vy;
                    out[oy * width + ox] = sample(src, w, h, sx, sy);
                }
            }
            return new Sheet(out, width, height, dpi);
        }

        /** 双線形補間。画像の外は白 */
        private static int sample(int[] src, int w, int h, double x, double y) {
            int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
            if (x0 < 0 || y0 < 0 || x0 >= w - 1 || y0 >= h - 1) {
                return 0xFFFFFFFF;
            }
            double fx = x - x0, fy = y - y0;
            int c00 = src[y0 * w + x0], c10 = src[y0 * w + x0 + 1], c01 = src[(y0 + 1) * w + x0], c11 = src[(y0 + 1) * w + x0 + 1];
            int result = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                double v = ((c00 >> shift) & 0xff) * (1 - fx) * (1 - fy) + ((c10 >> shift) & 0xff) * fx * (1 - fy)
                        + ((c01 >> shift) & 0xff) * (1 - fx) * fy + ((c11 >> shift) & 0xff) * fx * fy;
                result |= ((int) Math.round(v) & 0xff) << shift;
            }
            return result;
        }

        /** 大津の閾値で二値化（true = インク） */
        synchronized boolean[] binary() {
            if (binary == null) {
                int[] gray = new int[argb.length];
                for (int i = 0; i < gray.length; i++) {
                    gray[i] = luminance(argb[i]);
                }
                int threshold = otsu(gray);
                binary = new boolean[gray.length];
                for (int i = 0; i < gray.length; i++) {
                    binary[i] = gray[i] <= threshold;
                }
            }
            return binary;
        }

        /** 欄（mm）の画素の矩形：x, y, 幅, 高さ */
        int[] rect(double[] area) {
            int x0 = (int) Math.round(area[0] * pxPerMm), y0 = (int) Math.round(area[1] * pxPerMm);
            int x1 = Math.min(width, (int) Math.round((area[0] + area[2]) * pxPerMm));
            int y1 = Math.min(height, (int) Math.round((area[1] + area[3]) * pxPerMm));
            return new int[]{x0, y0, x1 - x0, y1 - y0};
        }

        int[] crop(int[] r) {
            int[] out = new int[r[2] * r[3]];
            for (int y = 0; y < r[3]; y++) {
                System.arraycopy(argb, (r[1] + y) * width + r[0], out, y * r[2], r[2]);
            }
            return out;
        }

        double darkFraction(double[] area) {
            int[] r = rect(area);
            boolean[] ink = binary();
            int count = 0;
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) {
                    if (ink[y * width + x]) count++;
                }
            }
            return r[2] * r[3] > 0 ? (double) count / (r[2] * r[3]) : 0;
        }
    }

    // ---------------------------------------------------------------- ファイル

    /** 欄を横に並べて 24bit の BMP に書く */
    private static void writeCrop(String path, double[]... areas) {
        Sheet sheet = lastSheet;
        if (sheet == null) {
            return;
        }
        int width = 0, height = 0;
        List<int[]> rects = new ArrayList<>();
        for (double[] area : areas) {
            int[] r = sheet.rect(area);
            rects.add(r);
            width += r[2];
            height = Math.max(height, r[3]);
        }
        int[] px = new int[width * height];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        int left = 0;
        for (int[] r : rects) {
            int[] part = sheet.crop(r);
            for (int y = 0; y < r[3]; y++) {
                System.arraycopy(part, y * r[2], px, y * width + left, r[2]);
            }
            left += r[2];
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bmp(px, width, height));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static byte[] bmp(int[] px, int width, int height) {
        int stride = (width * 3 + 3) / 4 * 4;
        ByteBuffer b = ByteBuffer.allocate(54 + stride * height).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(54 + stride * height).putInt(0).putInt(54);
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
                .putInt(stride * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int row = height - 1; row >= 0; row--) {
            int start = b.position();
            for (int x = 0; x < width; x++) {
                int c = px[row * width + x];
                b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16));
            }
            b.position(start + stride);
        }
        return b.array();
    }

    static byte[] tiff(boolean[] ink, int width, int height, int dpi) {
        int rowBytes = (width + 7) / 8;
        int entries = 12, ifdEnd = 8 + 2 + entries * 12 + 4, xRes = ifdEnd, yRes = ifdEnd + 8, data = ifdEnd + 16;
        ByteBuffer b = ByteBuffer.allocate(data + rowBytes * height).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        b.putShort((short) entries);
        tag(b, 256, 4, width);                 // ImageWidth
        tag(b, 257, 4, height);                // ImageLength
        tag(b, 258, 3, 1);                     // BitsPerSample
        tag(b, 259, 3, 1);                     // Compression: なし
        tag(b, 262, 3, 0);                     // Photometric: WhiteIsZero（1 = 黒）
        tag(b, 273, 4, data);                  // StripOffsets
        tag(b, 277, 3, 1);                     // SamplesPerPixel
        tag(b, 278, 4, height);                // RowsPerStrip
        tag(b, 279, 4, rowBytes * height);     // StripByteCounts
        b.putShort((short) 282).putShort((short) 5).putInt(1).putInt(xRes);   // XResolution
        b.putShort((short) 283).putShort((short) 5).putInt(1).putInt(yRes);   // YResolution
        tag(b, 296, 3, 2);                     // ResolutionUnit: inch
        b.putInt(0);
        b.putInt(dpi).putInt(1).putInt(dpi).putInt(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (ink[y * width + x]) {
                    int p = data + y * rowBytes + x / 8;
                    b.put(p, (byte) (b.get(p) | (0x80 >> (x % 8))));
                }
            }
        }
        return b.array();
    }

    private static void tag(ByteBuffer b, int tag, int type, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(1);
        if (type == 3) {
            b.putShort((short) value).putShort((short) 0);
        } else {
            b.putInt(value);
        }
    }

    private static void compress(int[] px, int width, int height, Bitmap.CompressFormat format, String path) {
        Bitmap bitmap = Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }
}
