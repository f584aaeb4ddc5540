/*
 * Turns server replies into results for the app and builds submit requests. parseResponse and
 * parseSubmitResponse read a stream as UTF-8 text, append it to the log through FileUtil, parse it
 * as JSON and check a status code. A failure code is reported through errorReporter and, depending
 * on the call, an ErrorNotifier is created for activity. buildSubmitData fills a caller-supplied
 * JSONObject with page file lists, and addLogTag tags one for logging. Both parse methods turn
 * every exception into null.
 */
package app.net;

import android.app.Activity;
import android.content.Context;

import app.camera.dialog.ErrorNotifier;
import app.error.ErrorHandler;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseParser {

    public Context context;
    public Activity activity;
    /**
     * After each showError call, its errorCode is what the following ErrorNotifier receives.
     */
    public ErrorHandler errorReporter = new ErrorHandler();
    /**
     * Only the logType 1 and 2 branches check this flag; types 3 and 4 and submit failures always
     * create the ErrorNotifier.
     */
    public boolean showErrorDialog = true;

    public ApiResponseParser(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Adds TAG=LOG and user_name to the caller's object in place; a JSONException is swallowed,
     * leaving whatever was already added.
     */
    public void addLogTag(JSONObject json, String operatorName) {
        try {
            json.put(
                    "TAG", "LOG");
            json.put("user_name", operatorName);
            json.toString(2);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the success value, or the server's result field for error types 1 and 2. It returns
     * null for error types 3 and 4, for any other type, and for any exception while reading,
     * parsing or looking up a key.
     */
    public String parseResponse(InputStream inputStream, String logTag, int logType) {
        try {
            // 収穫したデータをReaderに代入します。一応、エンコードはUTF-8に指定しています。
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            // 収穫した末編を変えんようのStringBuilderを作ります。
            StringBuilder builder = new StringBuilder();
            // 読み込み用のString
            String line = null;
            // 最後の行まで読み込みます。
            while ((line = bufferedReader.readLine()) != null) {
                // 改行コードを付けて次の行を読み込みます。
                builder.append(line + "\n");
            }
            inputStream.close();
            String responseText = builder.toString();

            // 一応、ログは出しておきます。
            FileUtil.appendLog(this.activity, responseText, logTag);
            // 変換します。
            JSONObject json = new JSONObject(responseText);
            // When the user setting app_Cd is "4" the status comes from return_status, otherwise
            // from result_code; a missing key throws, so the method returns null.
            String resultCode;

            // app_Cdが"4"の場合は専用のキー
            if ("4".equals(AppDataHelper.getUserString("app_Cd")))
                resultCode = json.getString("return_status");
            else
                resultCode = json.getString("result_code");

            // On success, app_Cd "4" gives the fixed string OK and every other setting gives the
            // result field.
            if (resultCode.equals("0")) {
                // パターン毎に戻り値を分岐
                if ("4".equals(AppDataHelper.getUserString("app_Cd")))
                    return "OK";
                else
                    return json.getString("result");

            } else if (logType == 1) {
                // Type 1 reports ERR0013 at A01-1 and type 2 reports ERR0015 at A06-1, both with
                // the server's code; types 3 and 4 report ERR0021 and ERR0023 at A04-3.
                errorReporter.showError("ERR0013", null, context, "A01-1", resultCode);

                if (showErrorDialog)
                    new ErrorNotifier(errorReporter.errorCode, this.activity, 1);

                // The result field is still returned after an error; if it is missing, getString
                // throws and the catch turns that into null.
                return json.getString("result");

            } else if (logType == 2) {
                errorReporter.showError("ERR0015", null, context, "A06-1", resultCode);

                if (showErrorDialog)
                    new ErrorNotifier(errorReporter.errorCode, this.activity, 1);

                return json.getString("result");

            } else if (logType == 3){
                errorReporter.showError("ERR0021", null, context, "A04-3", resultCode);
                new ErrorNotifier(errorReporter.errorCode, this.activity, 1);
                return null;

            } else if (logType == 4){
                errorReporter.showError("ERR0023", null, context, "A04-3", resultCode);
                new ErrorNotifier(errorReporter.errorCode, this.activity, 1);
                return null;

            } else {
                return null;
            }
        } catch (Exception e) { // 何らかの例外が発生したら、nullを返します。
            e.toString();
            return null;
        }
    }


    /**
     * Fills the caller's object with a SUBMIT request. The five lists are parallel, one entry per
     * page, and each record's total_page says how many entries it covers. On any exception the
     * stack trace is printed, and json keeps what was put before the failure, possibly without
     * tiff_data.
     */
    public void buildSubmitData(JSONObject json, String operatorName, String terminalNo, String mode, ArrayList<String> kFileName, ArrayList<String> kKadaiCd, ArrayList<String> kSheetId, ArrayList<String> kTotalPage, ArrayList<String> kPageNo, String speakToken) {
        try {
            json.put("TAG", "SUBMIT");
            json.put("user_name", operatorName);
            // koza_cd is forced to "0" when speaking_flg is "1", whatever the mode; the branch
            // choice below still uses mode itself.
            if ("1".equals(AppDataHelper.getUserString("speaking_flg")))
                json.put("koza_cd", "0");
            else
                json.put("koza_cd", mode);
            json.put("device_cd", terminalNo);
            JSONArray tiffData = new JSONArray();
            // Mode 3 without a speak token groups pages by kadai code and lists each file twice,
            // once with .tiff and once with .jpg.
            if ("3".equals(mode) && speakToken == null) {
                int i = 0;
                while (i < kKadaiCd.size()) {
                    JSONObject obj = new JSONObject();
                    // Skips an entry whose kadai code equals the previous one, so a run longer
                    // than total_page does not open the same code again. Example: codes [A,A,A]
                    // with total pages [2,2,2]: i=0 builds A from entries 0 and 1, i=2 is skipped,
                    // i=3 ends.
                    if (i != 0 && kKadaiCd.get(i).equals(kKadaiCd.get(i - 1))) {
                        i++;
                        continue;
                    }
                    obj.put("kadai_code", kKadaiCd.get(i));
                    obj.put("sheet_id", kSheetId.get(i));
                    obj.put("total_page", kTotalPage.get(i));
                    JSONArray tiffNames = new JSONArray(); // tiffの配列
                    JSONArray jpegNames = new JSONArray(); // jpegの配列
                    int totalPage = Integer.parseInt(kTotalPage.get(i));
                    // The inner loop also advances i by total_page, so the next record starts
                    // right after this one's pages; a list shorter than i plus total_page throws
                    // IndexOutOfBoundsException.
                    for (int j = 0; j < totalPage; j++, i++) {
                        JSONObject tiffName = new JSONObject();
                        tiffName.put("file_name", kFileName.get(i)+".tiff");
                        tiffName.put("page_no", kPageNo.get(i));
                        tiffNames.put(tiffName);
                        obj.put("tiff_name", tiffNames);
                        JSONObject jpegName = new JSONObject();
                        jpegName.put("file_name", kFileName.get(i)+".jpg");
                        jpegName.put("page_no", kPageNo.get(i));
                        jpegNames.put(jpegName);
                        obj.put("jpeg_name", jpegNames);
                    }
                    tiffData.put(obj);
                }
                json.put("tiff_data", tiffData);
            }
            else {
                int i = 0;
                // The remaining cases emit file names without an extension; the loop bound comes
                // from kFileName, but the other lists are read at the same index.
                while (i < kFileName.size()) {
                    JSONObject obj = new JSONObject();
                    obj.put("kadai_code", kKadaiCd.get(i));
                    obj.put("sheet_id", kSheetId.get(i));
                    obj.put("total_page", kTotalPage.get(i));
                    // Each record gets a one-element speak_data array holding the token.
                    if (speakToken != null) {
                        JSONArray speakData = new JSONArray();
                        JSONObject speakDataItem = new JSONObject();
                        speakDataItem.put("speak_token", speakToken);
                        speakData.put(speakDataItem);
                        obj.put("speak_data", speakData);
                    }
                    JSONArray tiffNames = new JSONArray();
                    int totalPage = Integer.parseInt(kTotalPage.get(i));
                    for (int j = 0; j < totalPage; j++, i++) {
                        JSONObject tiffName = new JSONObject();
                        tiffName.put("file_name", kFileName.get(i));
                        tiffName.put("page_no", kPageNo.get(i));
                        tiffNames.put(tiffName);
                    }
                    obj.put("tiff_name", tiffNames);
                    tiffData.put(obj);
                }
                json.put("tiff_data", tiffData);
            }
            json.toString(2);
        } catch (Exception err) {
            err.printStackTrace();
            return;
        }
    }

    /**
     * Works like parseResponse but always reads result_code and returns the whole parsed object on
     * "0". Any other code reports ERR0021 at A04-3, creates an ErrorNotifier and returns null;
     * exceptions also give null.
     */
    public JSONObject parseSubmitResponse(InputStream inputStream) {
        try {
            // 収穫したデータをReaderに代入します。一応、エンコードはUTF-8に指定しています。
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            // 収穫した末編を変えんようのStringBuilderを作ります。
            StringBuilder builder = new StringBuilder();
            // 読み込み用のString
            String line = null;
            // 最後の行まで読み込みます。
            while ((line = bufferedReader.readLine()) != null) {
                // 改行コードを付けて次の行を読み込みます。
                builder.append(line + "\n");
            }
            inputStream.close();
            String responseText = builder.toString();

            // 一応、ログは出しておきます。
            FileUtil.appendLog(this.activity, responseText, "Submit data I/F");
            // 変換します。
            JSONObject json = new JSONObject(responseText);
            String resultCode = json.getString("result_code");
            if (resultCode.equals("0"))
                return json;
            else {
                {
                    errorReporter.showError("ERR0021", null, context, "A04-3", resultCode);
                    new ErrorNotifier(errorReporter.errorCode, this.activity, 1);
                }
                return null;
            }
        } catch (Exception e) { // 何らかの例外が発生したら、nullを返します。
            e.toString();
            return null;
        }
    }

}
