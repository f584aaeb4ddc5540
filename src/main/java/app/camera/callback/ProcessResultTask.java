/*
 * Runs once image processing is done. It deletes the scanned code files, unlocks the camera screen
 * and restores its controls, and stores the elapsed use time. It then branches on the processor's
 * sheetCode. Known failure codes show a dialog and leave the camera open. Every other code must
 * pass the exam id, page and answer number checks. Only then is the preview screen opened and the
 * camera activity finished. The owner's context is cast to A02CameraActivity throughout, so that
 * activity must be the one that created the task.
 */
package app.camera.callback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.rate.AppEnumUtils;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage2;

/**
 * 画像処理が完了後の削除処理とエラー処理を担当
 *
 */
public class ProcessResultTask implements Runnable {

    /**
     * The task that produced the result. Its context, processor, dbHelper and resultBuffer are all
     * read in run.
     */
    public final AndroidProcessImage2.ImageProcessTask 	owner;

    public ProcessResultTask(AndroidProcessImage2.ImageProcessTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        // エラーコード
        app.error.ErrorHandler.ErrorCode code = app.error.ErrorHandler.ErrorCode.ERR0004;

        // 読み取ったコードファイルを削除する
        ArrayList<String> imagePaths = CameraFinder.numberCodeFileNames;
        // Only the first entry of CameraFinder.numberCodeFileNames is used, so an empty list
        // throws here. The .bmp file shares the path with the extension swapped, e.g. "scan.png"
        // gives "scan.bmp".
        String pngPath = imagePaths.get(0);
        String bmpPath = pngPath.replace(".png", ".bmp");
        // Each file is deleted only if it exists, and the result of delete is not checked. The
        // same steps run for both extensions.
        File pngFile = new File(pngPath);
        if (pngFile.exists()) {
            pngFile.delete();
        }
        File bmpFile = new File(bmpPath);
        if (bmpFile.exists()) {
            bmpFile.delete();
        }

        // This static flag is cleared on every completion, whatever the sheetCode turns out to be.
        app.kadai.scan.AppConstants.premiumFlag = false;

        ((A02CameraActivity)owner.context).transparentCover.setBackgroundResource(R.color.A02CameraIvTemp);
        ((A02CameraActivity)owner.context).transparentCover.setVisibility(View.INVISIBLE);

        // The preview is reset to the processor's current width and height only when
        // isGooglePlayAvailable is true. Any exception from that is swallowed, so the rest of the
        // cleanup always runs.
        if(AppEnumUtils.isGooglePlayAvailable()){
            try{
                owner.processor.configurePreview(owner.processor.getWidth(), owner.processor.getHeight());
            } catch (Exception e) {
                e.toString();
            }
        }

        /** 画像処理終了 */
        owner.processor.processed = false;

        /** コード解析処理をロックを解除する。 */
        ((A02CameraActivity)owner.context).isLocked = false;

        /** 使用時間を保存する */
        SharedPreferences pref = owner.context.getSharedPreferences("user_infor", Context.MODE_PRIVATE);

        SharedPreferences.Editor sEditor;
        sEditor = pref.edit();
        // Stores the elapsed milliseconds since processor.startTime. For example, a start at 1,000
        // and a current time of 6,500 store 5,500 under UsedTime. commit writes the value before
        // returning.
        owner.processor.usedTime = System.currentTimeMillis()- owner.processor.startTime;
        sEditor.putLong("UsedTime", owner.processor.usedTime);
        sEditor.commit();

        /**　解析途中処理　*/
        ((A02CameraActivity)owner.context).updateShutterAlpha(1);
        ((A02CameraActivity)owner.context).shutterButton.setEnabled(true);
        ((A02CameraActivity)owner.context).switchCameraButton.setEnabled(true);
        ((A02CameraActivity)owner.context).headerView.enableControls();

        // 問題用紙一覧
        if (((A02CameraActivity)owner.context).paperList.size() > 0) {
            ((A02CameraActivity)owner.context).paperListButton.setEnabled(true);
        } else {
            ((A02CameraActivity)owner.context).paperListButton.setEnabled(false);
        }

        ((A02CameraActivity)owner.context).circleProgress.setVisibility(View.GONE);
        ((A02CameraActivity)owner.context).progressBar.setVisibility(View.INVISIBLE);
        ((A02CameraActivity)owner.context).percentText.setText("");
        ((A02CameraActivity)owner.context).percentText.setVisibility(View.GONE);
        ((A02CameraActivity)owner.context).processView.setVisibility(View.GONE);

        // The pencil animation exists only for app_Cd 2, so it is stopped and hidden only then.
        // Its background must be an AnimationDrawable or the cast fails.
        if("2".equals( app.kadai.scan.AppDataHelper.getUserString("app_Cd"))){
            ((AnimationDrawable)((A02CameraActivity)owner.context).enpitsukunImage.getBackground()).stop();
            ((A02CameraActivity)owner.context).enpitsukunImage.setVisibility(View.GONE);
        }

        // With CameraFinder enabled, the shutter release and busy reset are left to other code.
        if (!CameraFinder.enabled) {
            // シャッターボタンを再度有効にします。
            ((A02CameraActivity)owner.context).releaseShutter();
            // カメラの表示を再開する
            ((A02CameraActivity)owner.context).setBusy(false);
        }

        /** シートコードが「NC」の場合、読取り回数に応じて再読取リダイアログを表示する */
        if (owner.processor.sheetCode.equals("NC")) {

            // The two NC dialogs differ only in the fourth argument. It is 2 once the shared
            // retryCount has reached 2, and 1 before that.
            if (app.kadai.scan.AppConstants.retryCount >= 2) {
                owner.processor.showErrorDialogWithCallback(app.error.ErrorHandler.getErrorMessage("ERR0004"),
                        owner.processor.context.getString(R.string.ok), code,
                        2, 1, 0);
            } else {
                owner.processor.showErrorDialogWithCallback(app.error.ErrorHandler.getErrorMessage("ERR0004"),
                        owner.processor.context.getString(R.string.ok), code,
                        1, 1, 0);
            }
        } else if (owner.processor.sheetCode.equals("jpeg_save_failed") || owner.processor.sheetCode.equals("tiff_header_invalid")) {
            // 画像保存エラーの場合は、エラーダイアログ表示する
            owner.processor.showErrorDialog(app.error.ErrorHandler.getErrorMessage("ERR0006"),
                    owner.processor.context.getString(R.string.ok), 1, 1, 0);
        } else if (owner.processor.sheetCode.equals("bad_alloc")) {

            // Out-of-memory result. The alert's button only closes the dialog, and the capture
            // state is reset at once without waiting for the click.
            app.kadai.scan.DialogUtil.showAlert(owner.context, null,
                    owner.processor.getContext().getString(R.string.txt_error_kill_app),
                    "\u306f\u3044", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            owner.processor.resetCaptureState();
        } else if (owner.processor.sheetCode.equals("start_coordinate_is_not_gray")) {
            // ログ出力して、エラーダイアログを表示し、再読取りにする
            app.errorlog.ErrorLogger.screenId = "A02-1";
            // The screen id, error code and message go into static ErrorLogger fields. postEvent
            // itself gets only the context, an event ordinal and two zeros.
            app.errorlog.ErrorLogger.errorCode = "ERR0033";
            app.errorlog.ErrorLogger.eventMessage = "Start Coordinate is not gray";
            app.errorlog.ErrorLogger.postEvent(owner.context, app.errorlog.ErrorLogger.EventCode.AAA.ordinal(), 0, 0);
            owner.processor.showErrorDialog(
                    app.error.ErrorHandler.getErrorMessage("ERR0033"),
                    ((A02CameraActivity)owner.processor.context).getString(R.string.ok),
                    1, 1, 0);
        } else {
            // 試験コードが対象のいずれかであるか判定する
            String examCode = owner.processor.sheetId;
            // The sheet id must equal one of these six four-character codes. Any other id,
            // including a null one, goes to showErrorByCode with the sheet id.
            boolean bCMCode = "2929".equals(examCode)
                    || "5555".equals(examCode)
                    || "3333".equals(examCode)
                    || "1009".equals(examCode)
                    || "0000".equals(examCode)
                    || "0423".equals(examCode);
            if (bCMCode) {
                boolean bPage = false;	// ページのチェック結果

                // (1) ページ
                String pageCode = owner.processor.pageCode;
                // pageCode must be exactly two characters, with no '?' and no '0'. The first is
                // the read page, the second the write page, and the check passes when write is at
                // least read. For example, "12" passes (2 >= 1), "21" fails, "10" fails on its
                // zero, and "1a" fails in parseInt.
                if (pageCode.indexOf("?") == -1 && pageCode.indexOf("0") == -1 && pageCode.length() == 2) {

                    String pageRead = pageCode.substring(0, 1);
                    String pageWrite = pageCode.substring(1, 2);

                    try {
                        if (Integer.parseInt(pageWrite) >= Integer.parseInt(pageRead)) {
                            bPage = true;
                        }
                    } catch (NumberFormatException e) {
                        bPage = false;
                    }
                }

                if (bPage) {
                    boolean bAnswer = false; // 答案番号のチェック結果

                    // (2) 答案番号
                    String answer = owner.processor.answerCode;
                    // answerCode must have no '?' and a length that fits app_Cd. That is 13 or 16
                    // for "3", 8 for "4", and 16 for any other value. For example, a 13-character
                    // code passes for "3" but fails for "4" or "2".
                    if (answer.indexOf("?") == -1) {
                        String appCd = app.kadai.scan.AppDataHelper.getUserString("app_Cd");
                        if (("3".equals(appCd) || "4".equals(appCd) || answer.length() == 16)
                                && (!"3".equals(appCd) || answer.length() == 13 || answer.length() == 16)
                                && (!"4".equals(appCd) || answer.length() == 8)) {

                            bAnswer = true;
                        }
                    }

                    // Both the answer check and an OK resultStatus are needed. After that, upload
                    // must be allowed (ERR0035 otherwise) and the item must be allowed (ERR0036
                    // otherwise).
                    if (bAnswer && owner.processor.resultStatus.equals("OK")) {
                        // 判定結果が許可されている場合
                        if (app.kadai.scan.ScanStateUtil.checkUploadAllowed(
                                owner.context, owner.dbHelper, owner.processor.speakingFlag)) {
                            // テスト項目の認可判定が許可されている場合
                            if (app.kadai.scan.ScanStateUtil.checkItemAllowed(owner.context, owner.processor.answerCode,
                                    owner.dbHelper, owner.processor.speakingFlag)) {

                                // 中学生模試の場合、前回の答案番号と今回の答案番号の先頭10桁が一致するか確認する
                                if ("3".equals(app.kadai.scan.AppDataHelper.getUserString("app_Cd"))) {
                                    // For app_Cd "3", the first exam found for the current user
                                    // must share its first ten characters with the new answer
                                    // code. When no exams are found the check passes. Both DAO
                                    // helpers are closed in finally, even when a query throws.
                                    UserDao userDao = new UserDao(owner.context);
                                    ExamDao examDao = new ExamDao(owner.context);
                                    boolean bFind;
                                    try {
                                        examDao.open();
                                        userDao.open();

                                        List<ExamEntry> examList = examDao.findByUser(userDao.findUserById(
                                                app.kadai.scan.AppDataHelper.getUserLong("user_Id")).id);

                                        bFind = examList.size() == 0 ? true : examList.get(0).kadai.substring(0, 10)
                                                .equals(owner.processor.answerCode.substring(0, 10));
                                    } finally {
                                        examDao.helper.close();
                                        userDao.dbHelper.close();
                                    }
                                    // On a mismatch ERR0034 is shown. Like every error return
                                    // here, it skips the success steps below and leaves the camera
                                    // activity open for another scan.
                                    if (!bFind) {
                                        // エラーダイアログを表示
                                        owner.processor.showErrorDialog(app.error.ErrorHandler.getErrorMessage("ERR0034"),
                                                owner.processor.context.getString(R.string.ok),
                                                1, 1, 0);
                                        return;
                                    }
                                }
                            } else {
                                // エラーダイアログを表示
                                owner.processor.showErrorDialog(app.error.ErrorHandler.getErrorMessage("ERR0036"),
                                        owner.processor.context.getString(R.string.ok), 1, 1,
                                        0);
                                return;
                            }
                        } else {
                            owner.processor.showErrorDialog(app.error.ErrorHandler.getErrorMessage("ERR0035"),
                                    owner.processor.context.getString(R.string.ok), 1, 1, 0);
                            return;
                        }
                    } else {
                        // エラーダイアログを表示
                        AndroidProcessImage2.showErrorByCode(owner.processor, owner.processor.answerCode);
                        return;
                    }
                } else { // ページが規定外の場合
                    // エラーダイアログを表示
                    AndroidProcessImage2.showErrorByCode(owner.processor, owner.processor.pageCode);
                    return;
                }
            } else {
                // エラーダイアログを表示
                AndroidProcessImage2.showErrorByCode(owner.processor, owner.processor.sheetId);
                return;
            }

            // Reached only when every check has passed. The processor is disabled, the shared
            // retry count is reset to 0, and the speaking flag is saved before the preview screen
            // starts.
            owner.processor.enabled = false;
            app.kadai.scan.AppConstants.retryCount = 0;
            app.kadai.scan.AppDataHelper.saveUserString("speaking_flg", owner.processor.speakingFlag);

            // ★黒帯ありをPutextra
            Intent intent = new Intent(owner.processor.getContext(), A03PreviewScreenActivity.class);
            // Only the first element of the owner's resultBuffer is passed on, as
            // preview_black_belt_flag.
            intent.putExtra("preview_black_belt_flag", owner.resultBuffer[0]);
            owner.processor.getContext().startActivity(intent);

            // 圧滅
            ((A02CameraActivity) owner.context).finish();
        }
    }

}
