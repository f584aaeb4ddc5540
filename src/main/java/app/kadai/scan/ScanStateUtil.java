/*
 * Decides whether upload or item selection is allowed from the speaking flags of the current
 * user's exams, and decodes image bounds or regions from streams. Both checks get the course's
 * store from openStore, which exists only for course codes "0" and "3"; for any other course they
 * return true without reading anything. Otherwise they open the exam and user DAOs, find the user
 * by the stored user_Id, and close all three stores in a finally block.
 */
package app.kadai.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import app.util.AppUtil;
import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.storage.KadaiDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ScanStateUtil {

    /**
     * True when any of the user's exams has speaking flag "1", and also when the user has no
     * exams. Otherwise the result depends only on speakingFlg: with every exam flagged "0",
     * speakingFlg "1" gives false and "0" gives true.
     */
    public static boolean checkUploadAllowed(Context context, KadaiDatabase kadaiDb, String speakingFlg) {
        UserDao userDao = new UserDao(context);
        ExamDao dao = new ExamDao(context);
        KadaiDatabase database = openStore(context);
        if (null == database) {
            return true;
        }
        try {
            dao.open();
            userDao.open();
            ArrayList<ExamEntry> exams = (ArrayList<ExamEntry>) dao.findByUser(userDao.findUserById(AppDataHelper.getUserLong("user_Id")).id);
            if (exams.size() > 0) {
                for (ExamEntry e : exams) {
                    database.open();
                    // Course "0" reads the main speaking flag; any other course reaching here,
                    // which can only be "3", reads the chumoshi flag.
                    String examSpeakingFlg = "0".equals(AppDataHelper.getUserString("app_Cd")) ? database.getMainSpeakingFlg(e.kadai, database.getDatabase()) : database.getChumoshiSpeakingFlg(e.kadai, database.getDatabase());
                    if ("1".equals(examSpeakingFlg)) {
                        //フラグが"1"の受験が１つでもあれば許可する
                        return true;
                    }
                }
                //該当する受験が無い場合は引数のフラグで判定する
                return !"1".equals(speakingFlg);
            }
            return true;
        } finally {
            dao.db.close();
            userDao.db.close();
            database.close();
        }
    }


    /**
     * Walks the exams in order, and the first exam whose flag is not "1" allows the choice. A
     * flagged exam is skipped only when speakingFlg is "1" and its kadai equals examId; any other
     * flagged exam refuses. If every exam is flagged and each one is skipped, the loop ends and
     * the result is true.
     */
    public static boolean checkItemAllowed(Context context, String examId, KadaiDatabase kadaiDb, String speakingFlg) {
        UserDao userDao = new UserDao(context);
        ExamDao dao = new ExamDao(context);
        KadaiDatabase database = openStore(context);
        if (null == database) {
            return true;
        }
        try {
            dao.open();
            userDao.open();
            ArrayList<ExamEntry> exams = (ArrayList<ExamEntry>) dao.findByUser(userDao.findUserById(AppDataHelper.getUserLong("user_Id")).id);
            if (exams.size() > 0) {
                for (ExamEntry e : exams) {
                    database.open();
                    String examSpeakingFlg = "0".equals(AppDataHelper.getUserString("app_Cd")) ? database.getMainSpeakingFlg(e.kadai, database.getDatabase()) : database.getChumoshiSpeakingFlg(e.kadai, database.getDatabase());
                    if (!"1".equals(examSpeakingFlg)) {
                        //フラグが"1"でない受験があれば選択は許可する
                        return true;
                    }
                    if ("1".equals(speakingFlg) && e.kadai.equals(examId)) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        } finally {
            dao.db.close();
            userDao.db.close();
            database.close();
        }
    }

    /**
     * Returns null for every course code except "0" and "3", including when no code is stored.
     */
    public static KadaiDatabase openStore(Context context) {
        String appCd = AppDataHelper.getUserString("app_Cd");
        if ("0".equals(appCd) || "3".equals(appCd)) {
            return AppUtil.openDatabase(context, appCd);
        }
        return null;
    }

    /**
     * With inJustDecodeBounds set, only the image header is decoded and no pixel bitmap is built.
     * The returned rect runs from the origin to outWidth × outHeight. The call reads from is, so
     * decoding the image afterwards needs the stream positioned at its start again.
     */
    public static Rect readBounds(InputStream is, int rate) {
        // 画像を読み込むオプションを設定.
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 画像のサイズのみ読み取る.
        options.inJustDecodeBounds = true;
        options.inSampleSize = rate;
        BitmapFactory.decodeStream(is, null, options);

        // 分割領域を設定.
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * A null region means the whole image, taken from the decoder's own size, and rate shrinks the
     * result: rate 2 on a 2000×1000 region gives about 1000×500. The decoder is recycled in
     * finally, even when decodeRegion throws.
     */
    public static Bitmap decodeRegion(InputStream is, Rect region, int rate) throws IOException {
        // 画像を読み込むオプション設定.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = rate;

        // BitmapRegionDecoder オブジェクトを生成する.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
        try {
            if (region == null) {
                region = new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
            }

            // 第一引数で指定された範囲の画像を読み込む.
            return decoder.decodeRegion(region, options);
        } finally {
            // BitmapRegionDecoder のリソースを解放する.
            decoder.recycle();
        }
    }
}
