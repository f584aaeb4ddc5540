/*
 * Static helpers shared across the app: opening per-type assignment SQLite files and seeding an
 * empty one when missing, reading a row of seven-segment digits from a code image, checking TIFF
 * headers, and screen, notification, rating-preference and error-dialog helpers. Digit reading
 * runs loadInk, which decodes through BmpReader or falls back to BitmapFactory and binarizes, then
 * SevenSegmentReader.read, then pads with '?'. Many public methods are aliases that only forward
 * to one implementation, so behaviour changes belong in that implementation.
 */
package app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.error.ErrorHandler;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.storage.KadaiDatabase;
import jp.co.norvivel.fourskills.camera.R;

/**
 * アプリ共通のユーティリティ。
 * 課題マスタ(KadaiDatabase)の取得、コード画像の数字読取り、TIFFヘッダ確認、画面・通知・評価ダイアログ設定など。
 */
public class AppUtil {

    /** cornnerstonesCascade.xml のパス（各画像処理クラスが自分の名前で設定してから使う） */
    public static String cascadePath;
    public static String cascadeFilePath;
    public static String cornerstonesCascadePath;
    /** Triangle.xml のパス */
    public static String trianglePath;
    public static String triangleFilePath;

    // ---------------------------------------------------------------- 課題マスタ

    /**
     * 課題種別（app_Cd "0"～"4"）の課題マスタを返す。ファイルはFileUtilの保存先に種別ごとに置く。
     * ファイルがなければ空のマスタ（テーブルとバージョン"0.0"）を作るので、次のバージョン確認で取り込まれる。
     */
    public static KadaiDatabase openDatabase(Context context, String kadaiType) {
        // The path comes from FileUtil for the type's file name; seeding runs only when the file
        // is absent and storage is mounted, otherwise the object is returned as is.
        KadaiDatabase database = new KadaiDatabase(FileUtil.getFilePath(context, kadaiFileName(kadaiType)), null);
        if (!database.fileExists() && FileUtil.isStorageMounted()) {
            createKadaiStore(database.file);
        }
        return database;
    }

    /**
     * Each of these four methods forwards to openDatabase unchanged.
     */
    public static KadaiDatabase openSubjectDatabase(Context context, String kadaiType) {
        return openDatabase(context, kadaiType);
    }

    public static KadaiDatabase getNorvivelDatabase(Context context, String kadaiType) {
        return openDatabase(context, kadaiType);
    }

    public static KadaiDatabase openNorvivelDatabase(Context context, String kadaiType) {
        return openDatabase(context, kadaiType);
    }

    public static KadaiDatabase openResultDatabase(Context context, String kadaiType) {
        return openDatabase(context, kadaiType);
    }

    /** 種別ごとのファイル名（CSVの名前に合わせる）。"0"～"3"以外は四技能。 */
    private static String kadaiFileName(String kadaiType) {
        // equals is called on the literal, so a null type does not throw and, like "4" or any
        // unknown value, gets the four-skills file.
        if ("0".equals(kadaiType)) {
            return "kadai_data.sqlite";
        } else if ("1".equals(kadaiType)) {
            return "kadai_kozemi_data.sqlite";
        } else if ("2".equals(kadaiType)) {
            return "kadai_shozemi_data.sqlite";
        } else if ("3".equals(kadaiType)) {
            return "kadai_chumoshi_data.sqlite";
        }
        return "kadai_four_skills_data.sqlite";
    }

    private static void createKadaiStore(File file) {
        SQLiteDatabase db = null;
        try {
            // openOrCreateDatabase creates the file; the tables use IF NOT EXISTS, so a rerun on a
            // partly created file does not fail on them.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS version (Version TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT, SPEAKING_FLG TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sho_norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS chumoshi_norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT, SPEAKING_FLG TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS gjo_chu_norvivel (KADAI_CODE TEXT, TANGEN_NAME TEXT, TOTAL_PAGE TEXT)");
            ContentValues values = new ContentValues();
            // One version row is inserted each time this runs; exceptions are printed and
            // swallowed, leaving whatever was already created.
            values.put("Version", "0.0");
            db.insert("version", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // ---------------------------------------------------------------- コード画像の読取り

    /**
     * コード画像(BMP)の数字を読む。1行に並んだ7セグメントの数字（白地に黒）を左から読み、
     * 読めない数字は'?'。見つかった数字が digits より少なければ'?'で埋める。画像が読めなければ null。
     */
    public static String readCode(Context context, String bmpPath, int digits) {
        // The fixed-length form passes the same count as minimum and maximum.
        return readCodeRange(context, bmpPath, digits, digits);
    }

    /** 桁数が minDigits～maxDigits のコード。minDigits に満たなければ'?'で埋める。 */
    public static String readCodeRange(Context context, String bmpPath, int minDigits, int maxDigits) {
        boolean[][] ink = loadInk(bmpPath);
        if (ink == null) {
            return null;
        }
        // Padding only lengthens: with minDigits 4, a read of "12" becomes "12??", while a longer
        // read is returned whole; an image with no ink gives "" and so all '?'.
        StringBuilder code = new StringBuilder(SevenSegmentReader.read(ink));
        while (code.length() < minDigits) {
            code.append('?');
        }
        return code.toString();
    }

    /**
     * These four decode methods forward to readCode or readCodeRange unchanged.
     */
    public static String decodeNumberCode(Context context, String bmpPath, int digits) {
        return readCode(context, bmpPath, digits);
    }

    public static String decodeNumberCodeRange(Context context, String bmpPath, int minDigits, int maxDigits) {
        return readCodeRange(context, bmpPath, minDigits, maxDigits);
    }

    public static String decodeImageCode(Context context, String bmpPath, int digits) {
        return readCode(context, bmpPath, digits);
    }

    public static String decodeImageCode(Context context, String bmpPath, int minDigits, int maxDigits) {
        return readCodeRange(context, bmpPath, minDigits, maxDigits);
    }

    /** 画像を読み、明るさの中間で二値化する（true=インク）。白黒が逆なら反転する。 */
    private static boolean[][] loadInk(String path) {
        // BmpReader handles uncompressed BMP; for anything it rejects, BitmapFactory decodes the
        // file and each ARGB pixel's red, green and blue bytes go through the same luminance
        // formula.
        int[][] gray = BmpReader.read(path);
        if (gray == null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return null;
            }
            gray = new int[bitmap.getHeight()][bitmap.getWidth()];
            for (int y = 0; y < gray.length; y++) {
                for (int x = 0; x < gray[0].length; x++) {
                    int c = bitmap.getPixel(x, y);
                    gray[y][x] = BmpReader.luminance((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
                }
            }
        }
        int min = 255, max = 0;
        for (int[] row : gray) {
            for (int v : row) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        boolean[][] ink = new boolean[gray.length][gray[0].length];
        // With too little contrast the all-false array is returned, which SevenSegmentReader reads
        // as no digits.
        if (max - min < 32) {
            return ink;
        }
        // Midpoint threshold: with darkest 20 and brightest 220 it is 120, so a pixel of 119 is
        // ink and 120 is not.
        int threshold = (min + max) / 2;
        int count = 0;
        for (int y = 0; y < gray.length; y++) {
            for (int x = 0; x < gray[0].length; x++) {
                ink[y][x] = gray[y][x] < threshold;
                if (ink[y][x]) count++;
            }
        }
        // If more than half the pixels came out as ink, the image is taken as light digits on dark
        // and flipped, for example 1,100 ink pixels out of 2,000.
        if (count * 2 > gray.length * gray[0].length) {
            for (boolean[] row : ink) {
                for (int x = 0; x < row.length; x++) row[x] = !row[x];
            }
        }
        return ink;
    }

    // ---------------------------------------------------------------- TIFF

    /** ファイルの先頭が TIFF ヘッダ（"II*\0" または "MM\0*"）なら true。 */
    public static boolean isValidTiffHeader(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        byte[] head = new byte[4];
        // A file shorter than four bytes, or a read that returns fewer, counts as not TIFF.
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) != 4) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // A byte-order mark followed by the value 42 in the matching byte order, as the TIFF
        // format defines.
        return (head[0] == 'I' && head[1] == 'I' && head[2] == 42 && head[3] == 0)
                || (head[0] == 'M' && head[1] == 'M' && head[2] == 0 && head[3] == 42);
    }

    public static boolean isValidTiff(File file) {
        return isValidTiffHeader(file);
    }

    public static boolean getIsValidTiffFile(File file) {
        return isValidTiffHeader(file);
    }

    // ---------------------------------------------------------------- 画面・通知

    /** 画面の回転（Surface.ROTATION_0～270）。 */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /** ステータスバーの高さ(px)。 */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The dimension is looked up by name in the system package; 0 is returned when the
        // platform has no such resource.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // ---------------------------------------------------------------- 評価ダイアログ

    /** 評価ダイアログを今後表示するか（android_rate_pref_file / android_rate_is_agree_show_dialog）。 */
    public static void setAgreeShowDialog(Context context, boolean isAgree) {
        // apply writes to disk in the background, but the new value is readable from the same
        // preferences at once.
        context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .edit().putBoolean("android_rate_is_agree_show_dialog", isAgree).apply();
    }

    public static void setRateShown(Context context, boolean isAgree) {
        setAgreeShowDialog(context, isAgree);
    }

    /** ストアのこのアプリのページを開く。 */
    public static void openStorePage(Activity activity) {
        // The market: scheme with this package name opens the app's page in whichever store app
        // handles it.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // ---------------------------------------------------------------- エラー表示

    /** 認証（セッション）エラー：ERR0018を表示し、OKでHomeに戻る。 */
    public static void showSessionError(Activity activity) {
        showErrorAndExit(activity, "ERR0018");
    }

    public static void handleAuthError(Activity activity) {
        showSessionError(activity);
    }

    /** 接続エラー：ERR0019を表示し、OKでHomeに戻る。 */
    public static void showConnectionError(Activity activity) {
        showErrorAndExit(activity, "ERR0019");
    }

    public static void showNetworkError(Activity activity) {
        showConnectionError(activity);
    }

    private static void showErrorAndExit(final Activity activity, String errorCode) {
        // The dialog has no title, only the message for the code and an OK button; home is reached
        // only through that button.
        DialogUtil.showAlert(activity, null, ErrorHandler.getErrorMessage(errorCode),
                activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppDataHelper.returnToHomeExit(activity);
                    }
                });
    }

    // ---------------------------------------------------------------- 内部クラス

    /** 無圧縮 BMP（1/4/8/24/32 bit）を明るさ(0-255)の配列[y][x]で読む。BMPでなければ null。 */
    static class BmpReader {
        static int luminance(int r, int g, int b) {
            // Weighted sum whose weights total 1000, so white (255,255,255) gives 255 and pure red
            // (255,0,0) gives 76.
            return (r * 299 + g * 587 + b * 114) / 1000;
        }

        static int[][] read(String path) {
            byte[] data;
            try {
                // Any read failure, including a missing file, returns null so loadInk can fall
                // back to BitmapFactory.
                data = Files.readAllBytes(new File(path).toPath());
            } catch (Exception e) {
                return null;
            }
            // 54 bytes is the smallest file holding the 14-byte file header and a 40-byte info
            // header; the fields below are read little-endian at their BMP header offsets.
            if (data.length < 54 || data[0] != 'B' || data[1] != 'M') {
                return null;
            }
            int offset = int32(data, 10);
            int headerSize = int32(data, 14);
            int width = int32(data, 18);
            int height = int32(data, 22);
            int bpp = int16(data, 28);
            int compression = int32(data, 30);
            // 32bitのBI_BITFIELDS(3)はBGRA並びとして読む
            if (width <= 0 || height == 0 || (compression != 0 && !(compression == 3 && bpp == 32))) {
                // Rejected when width is not positive or height is 0 (a negative height means
                // top-down rows), or when data is compressed other than as 32-bit bitfields.
                return null;
            }
            int[] palette = null;
            if (bpp <= 8) {
                // The palette starts right after the file header and the info header, four bytes
                // per entry in blue, green, red order; a colour count of 0 means the full 2^bpp.
                int colors = int32(data, 46) != 0 ? int32(data, 46) : 1 << bpp;
                palette = new int[colors];
                for (int i = 0; i < colors; i++) {
                    int p = 14 + headerSize + i * 4;
                    palette[i] = luminance(data[p + 2] & 0xff, data[p + 1] & 0xff, data[p] & 0xff);
                }
            } else if (bpp != 24 && bpp != 32) {
                return null;
            }
            boolean topDown = height < 0;
            height = Math.abs(height);
            // Rows are padded to a multiple of four bytes: width 10 at 24 bits needs 30 bytes, so
            // the stride is 32.
            int stride = ((bpp * width + 31) / 32) * 4;
            // Computed in long so a large declared size cannot wrap around in int and pass this
            // check.
            if (offset + (long) stride * height > data.length) {
                return null;
            }
            int[][] gray = new int[height][width];
            for (int row = 0; row < height; row++) {
                // With a positive height the first stored row is the bottom one, so it goes to
                // index height - 1.
                int y = topDown ? row : height - 1 - row;
                int base = offset + row * stride;
                for (int x = 0; x < width; x++) {
                    if (bpp <= 8) {
                        int bit = x * bpp;
                        // For packed pixels the high bits come first: at 1 bit per pixel, x = 10
                        // reads byte 1 shifted right by 5 and masked to one bit.
                        int index = ((data[base + bit / 8] & 0xff) >> (8 - bpp - bit % 8)) & ((1 << bpp) - 1);
                        // Indices past the palette read as 0, black.
                        gray[y][x] = index < palette.length ? palette[index] : 0;
                    } else {
                        int p = base + x * (bpp / 8);
                        gray[y][x] = luminance(data[p + 2] & 0xff, data[p + 1] & 0xff, data[p] & 0xff);
                    }
                }
            }
            return gray;
        }

        static int int32(byte[] d, int p) {
            return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
        }

        static int int16(byte[] d, int p) {
            return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
        }
    }

    /**
     * 7セグメント数字の読取り。インクのある列のかたまりを1文字とし、行全体のインクの上端～下端を文字の高さとする。
     * 幅が高さの1/4未満のかたまりは、高さの7割以上あれば"1"、3割未満ならごみとして捨てる。
     */
    static class SevenSegmentReader {
        // セグメント a,b,c,d,e,f,g のビット(a=1 ... g=64)と数字
        static final int[] PATTERNS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

        static String read(boolean[][] ink) {
            // top and bottom are the first and last rows with any ink across the whole image;
            // every character is measured against this shared band.
            int height = ink.length, width = ink[0].length;
            int top = -1, bottom = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (ink[y][x]) {
                        if (top < 0) top = y;
                        bottom = y;
                        break;
                    }
                }
            }
            StringBuilder result = new StringBuilder();
            if (top < 0) {
                return result.toString();
            }
            // 列ごとのかたまり [開始, 終了]
            List<int[]> spans = new ArrayList<>();
            int start = -1;
            // x runs one past the last column, where no ink is checked, so a span touching the
            // right edge is still closed and added.
            for (int x = 0; x <= width; x++) {
                boolean any = false;
                for (int y = top; x < width && y <= bottom && !any; y++) {
                    any = ink[y][x];
                }
                if (any && start < 0) {
                    start = x;
                } else if (!any && start >= 0) {
                    spans.add(new int[]{start, x - 1});
                    start = -1;
                }
            }
            int h = bottom - top + 1;
            for (int[] s : spans) {
                // With a band height of 40, spans at most 9 columns wide count as narrow: ink over
                // 28 or more rows gives '1', 12 to 27 gives '?', and fewer is dropped as noise.
                if ((s[1] - s[0] + 1) * 4 < h) {
                    int inkHeight = inkHeight(ink, s[0], s[1], top, bottom);
                    if (inkHeight * 10 >= h * 7) {
                        result.append('1');
                    } else if (inkHeight * 10 >= h * 3) {
                        result.append('?');
                    }
                    continue;
                }
                int bits = segments(ink, s[0], s[1], top, bottom);
                char digit = '?';
                for (int d = 0; d < PATTERNS.length; d++) {
                    // Bits matching no pattern leave '?'; the loop has no break, but the patterns
                    // are distinct, so at most one matches.
                    if (PATTERNS[d] == bits) digit = (char) ('0' + d);
                }
                result.append(digit);
            }
            return result.toString();
        }

        static int inkHeight(boolean[][] ink, int x0, int x1, int top, int bottom) {
            int first = -1, last = -1;
            for (int y = top; y <= bottom; y++) {
                for (int x = x0; x <= x1; x++) {
                    if (ink[y][x]) {
                        if (first < 0) first = y;
                        last = y;
                        break;
                    }
                }
            }
            // Rows are scanned only between the band's top and bottom; a span with no ink there
            // gives 0.
            return first < 0 ? 0 : last - first + 1;
        }

        static int segments(boolean[][] ink, int x0, int x1, int y0, int y1) {
            int w = x1 - x0 + 1, h = y1 - y0 + 1;
            // For a 20 by 40 box: the horizontal segments sample columns 5 to 14, the side
            // segments the outer 3 columns; the top and bottom segments use 4 edge rows, the
            // others 5 rows centred 10, 20 and 30 rows down.
            int midX0 = x0 + w / 4, midX1 = x1 - w / 4;
            int leftX1 = x0 + Math.max(0, w / 6 - 1), rightX0 = x1 - Math.max(0, w / 6 - 1);
            int band = Math.max(1, h / 10);
            int upper = y0 + h / 4, lower = y0 + 3 * h / 4, mid = y0 + h / 2;
            int bits = 0;
            if (on(ink, midX0, midX1, y0, y0 + band - 1)) bits |= 1;                 // a
            if (on(ink, rightX0, x1, upper - band / 2, upper + band / 2)) bits |= 2;  // b
            if (on(ink, rightX0, x1, lower - band / 2, lower + band / 2)) bits |= 4;  // c
            if (on(ink, midX0, midX1, y1 - band + 1, y1)) bits |= 8;                  // d
            if (on(ink, x0, leftX1, lower - band / 2, lower + band / 2)) bits |= 16;  // e
            if (on(ink, x0, leftX1, upper - band / 2, upper + band / 2)) bits |= 32;  // f
            if (on(ink, midX0, midX1, mid - band / 2, mid + band / 2)) bits |= 64;    // g
            return bits;
        }

        /** 範囲の半分以上がインクなら点灯 */
        static boolean on(boolean[][] ink, int x0, int x1, int y0, int y1) {
            int total = 0, count = 0;
            for (int y = Math.max(0, y0); y <= Math.min(ink.length - 1, y1); y++) {
                for (int x = Math.max(0, x0); x <= Math.min(ink[0].length - 1, x1); x++) {
                    total++;
                    if (ink[y][x]) count++;
                }
            }
            // An area clamped to nothing counts as off.
            return total > 0 && count * 2 >= total;
        }
    }
}
