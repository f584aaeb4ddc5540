/*
 * Speaking upload that runs two multipart posts in sequence on the submit task's background
 * thread. send first posts the audio zip with the speaking JSON through the inherited postFile,
 * reads speak_token from the reply and reports 50 percent. It then passes the token to
 * buildSubmitData and hands over to SubmitDialog.send for the answer-sheet zip. Because postFile
 * may replace the shared sessionKey field after a session refresh, the second upload uses whatever
 * key the first one ended with. A null from either step lets the dialog close without moving to
 * the success screen.
 */
package app.submit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import app.error.ErrorHandler;

/**
 * スピーキングの送信ダイアログ。先に音声の zip とスピーキングの JSON を送って speak_token を受け取り、
 * その token を付けた送信データ（buildSubmitData）で解答用紙の zip を送る。成功したら提出完了画面へ。
 * 音声の送信項目: session、data（スピーキングの JSON）、audiofile（音声の zip）。
 * ダイアログは activity の上に出す（context はアプリのコンテキストで渡される）。
 */
public class SpeakingSubmitDialog extends SubmitDialog {

    /** 音声の送信先（HttpClient.baseUrl() の後に付ける） */
    public static final String SPEAKING_PATH = "/camerabackend/submitSpeakingService/";

    public String audioZipPath;
    public JSONObject speakingData;
    public String memberCode;
    public String deviceCd;
    public String kozaCd;
    public ArrayList<String> fileNames;
    public ArrayList<String> kadaiCodes;
    public ArrayList<String> sheetIds;
    public ArrayList<String> totalPages;
    public ArrayList<String> pageNos;

    public SpeakingSubmitDialog(Context context, String audioZipPath, String resultZipPath, String sessionKey,
                                JSONObject speakingData, String memberCode, String deviceCd, String kozaCd,
                                ArrayList<String> fileNames, ArrayList<String> kadaiCodes, ArrayList<String> sheetIds,
                                ArrayList<String> totalPages, ArrayList<String> pageNos, Activity activity) {
        // The parent's submission JSON starts empty; send passes this same object to
        // buildSubmitData just before the answer-sheet upload.
        super(resultZipPath, sessionKey, new JSONObject(), activity);
        this.audioZipPath = audioZipPath;
        this.speakingData = speakingData;
        this.memberCode = memberCode;
        this.deviceCd = deviceCd;
        this.kozaCd = kozaCd;
        this.fileNames = fileNames;
        this.kadaiCodes = kadaiCodes;
        this.sheetIds = sheetIds;
        this.totalPages = totalPages;
        this.pageNos = pageNos;
    }

    @Override
    public JSONObject send(SubmitTask task) {
        // 音声を送信して speak_token を受け取る
        JSONObject speakingResult = postFile(task, SPEAKING_PATH, "audiofile", audioZipPath, speakingData, true);
        if (speakingResult == null) {
            return null;
        }
        // optString with a null fallback gives null when the key is missing, and isEmpty catches
        // both null and an empty token.
        String speakToken = speakingResult.optString("speak_token", null);
        if (TextUtils.isEmpty(speakToken)) {
            activity.runOnUiThread(new MessageDialogTask(this, ErrorHandler.getErrorMessage("ERR0021")));
            return null;
        }
        task.publish(50);
        // token を付けて解答用紙を送信する
        responseParser.buildSubmitData(submitData, memberCode, deviceCd, kozaCd, fileNames, kadaiCodes,
                sheetIds, totalPages, pageNos, speakToken);
        return super.send(task);
    }
}
