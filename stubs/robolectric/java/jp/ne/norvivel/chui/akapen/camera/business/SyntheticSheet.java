// Synthetic answer sheet for the tests and the start (not app code): drawn from ShadowCameraFinder's layout table.
package jp.ne.norvivel.chui.akapen.camera.business;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 白い用紙に3つの黒い角マーク（左上・右上・左下）と、コード欄ごとの数字（7セグメント、1行、桁の間は空ける）を描く。
 * カメラの見た画像は、机（暗い灰色）の上の用紙を、センサーの向き（正立を左に90度回した横長）で返す。
 * コードの '?' は数字にない形（上・中・下の横棒だけ）で描く。画素は自分で塗る（Robolectric の描画モードに依らない）。
 */
public final class SyntheticSheet {

    /** セグメント a..g（ビット 0..6）。AppUtil.readCode と同じ並び */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int UNREADABLE = 0x49;
    private static final int DESK = 0xFF484848, PAPER = 0xFFFFFFFF, INK = 0xFF101010;

    public final String sheetId;
    public final String number;
    public final String page;
    public final boolean marks;

    public SyntheticSheet(String sheetId, String number, String page, boolean marks) {
        this.sheetId = sheetId;
        this.number = number;
        this.page = page;
        this.marks = marks;
    }

    /** カメラの見た画像の画素（width x height の横長。用紙は正立を左に90度回した向き） */
    public int[] cameraPixels(int width, int height) {
        // 正立の画像（幅 height、高さ width）に、用紙を 9 割の大きさで中央に描く
        int uw = height, uh = width;
        int[] upright = new int[uw * uh];
        java.util.Arrays.fill(upright, DESK);
        double scale = 0.9 * Math.min(uw / ShadowCameraFinder.SHEET_WIDTH, uh / ShadowCameraFinder.SHEET_HEIGHT);
        double left = (uw - scale * ShadowCameraFinder.SHEET_WIDTH) / 2, top = (uh - scale * ShadowCameraFinder.SHEET_HEIGHT) / 2;
        fill(upright, uw, uh, left, top, scale, new double[]{0, 0, ShadowCameraFinder.SHEET_WIDTH, ShadowCameraFinder.SHEET_HEIGHT}, PAPER);
        for (double[] r : inkRects()) {
            fill(upright, uw, uh, left, top, scale, r, INK);
        }
        // 左に90度：正立の (X, Y) はフレームの (Y, height - 1 - X)
        int[] frame = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = upright[x * uw + (height - 1 - y)];
            }
        }
        return frame;
    }

    /** プレビューのフレーム（NV21：Y 面のあとに VU を 128 で） */
    public byte[] nv21(int width, int height) {
        int[] px = cameraPixels(width, height);
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < px.length; i++) {
            data[i] = (byte) ShadowCameraFinder.luminance(px[i]);
        }
        // Each V and U byte is set to the fixed value 128, so every pixel in this frame is grey,
        // unlike a real NV21 camera preview, whose chroma bytes follow the colours of the scene;
        // the sheet is drawn only in the Y plane.
        for (int i = px.length; i < data.length; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }

    /** 撮影画像（JPEG） */
    public byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(cameraPixels(width, height), width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** 黒く塗る矩形（mm：左、上、右、下） */
    private List<double[]> inkRects() {
        List<double[]> rects = new ArrayList<>();
        if (marks) {
            double half = ShadowCameraFinder.MARK_SIZE / 2;
            for (double[] m : ShadowCameraFinder.MARKS) {
                rects.add(new double[]{m[0] - half, m[1] - half, m[0] + half, m[1] + half});
            }
        }
        addCode(rects, ShadowCameraFinder.SHEET_ID_AREA, sheetId);
        addCode(rects, ShadowCameraFinder.NUMBER_AREA, number);
        addCode(rects, ShadowCameraFinder.PAGE_AREA, page);
        return rects;
    }

    /** 欄の枠ごとに1桁：枠の幅の 6 割・高さの 8 割の数字、線の太さは数字の幅の 2 割 */
    private static void addCode(List<double[]> rects, double[] area, String code) {
        if (code == null) {
            return;
        }
        double cell = area[2] / area[4], ch = area[3];
        for (int i = 0; i < code.length() && i < area[4]; i++) {
            char c = code.charAt(i);
            int bits = c >= '0' && c <= '9' ? DIGITS[c - '0'] : UNREADABLE;
            double w = cell * 0.6, h = ch * 0.8, t = w * 0.2;
            double x = area[0] + cell * i + cell * 0.2, y = area[1] + ch * 0.1, mid = y + h / 2;
            double[][] segments = {
                    {x, y, x + w, y + t},                        // a
                    {x + w - t, y, x + w, mid + t / 2},          // b
                    {x + w - t, mid - t / 2, x + w, y + h},      // c
                    {x, y + h - t, x + w, y + h},                // d
                    {x, mid - t / 2, x + t, y + h},              // e
                    {x, y, x + t, mid + t / 2},                  // f
                    {x, mid - t / 2, x + w, mid + t / 2},        // g
            };
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) {
                    rects.add(segments[s]);
                }
            }
        }
    }

    private static void fill(int[] px, int w, int h, double left, double top, double scale, double[] r, int color) {
        int x0 = Math.max(0, (int) Math.round(left + r[0] * scale)), x1 = Math.min(w, (int) Math.round(left + r[2] * scale));
        int y0 = Math.max(0, (int) Math.round(top + r[1] * scale)), y1 = Math.min(h, (int) Math.round(top + r[3] * scale));
        for (int y = y0; y < y1; y++) {
            java.util.Arrays.fill(px, y * w + x0, Math.max(x0, x1) + y * w, color);
        }
    }
}
