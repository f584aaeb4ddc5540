/*
 * Stores the white_list value from parsed version info in a preferences file chosen by the app
 * mode. saveVersionInfo only stages the value on a single editor, and commit or load writes it.
 * The notify methods pass the start and end of saving to an optional listener.
 */
package app.submit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import app.kadai.scan.AppDataHelper;

/**
 * AppVersion.json から読んだ設定（UpdateInfoParser の結果）を保存する。
 * camera2 を使える端末の一覧 white_list は、AppDataHelper.isDeviceWhitelisted が読む
 * "Camera2DeviceInfo"（モード"0"）/ "Camera2DeviceInfoGJO"（その他）の "white_list" に書く。
 */
public class AppConfigStore {

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public AppConfigStore(Context context) {
        // Only mode "0" selects Camera2DeviceInfo. Any other mode, including null, selects the GJO
        // file.
        if ("0".equals(AppDataHelper.getAppMode())) {
            preferences = context.getSharedPreferences("Camera2DeviceInfo", Context.MODE_PRIVATE);
        } else {
            preferences = context.getSharedPreferences("Camera2DeviceInfoGJO", Context.MODE_PRIVATE);
        }
        // One editor is kept for the object's lifetime, so values staged by saveVersionInfo stay
        // pending until commit runs on that same editor.
        editor = preferences.edit();
    }

    /**
     * 保存する値を受け取る。書き込みは commit() または load() で行う。
     */
    public void saveVersionInfo(HashMap<String, String> info) {
        // A null map is ignored. Only the white_list key is copied, and every other key is
        // dropped.
        if (info == null) {
            return;
        }
        if (info.containsKey("white_list")) {
            editor.putString("white_list", info.get("white_list"));
        }
    }

    public void commit() {
        // commit writes synchronously. Its boolean success result is not checked.
        editor.commit();
    }

    /**
     * 受け取った値を書き込む（BackgroundTaskRunner がバックグラウンドで呼ぶ）。
     */
    public void load() {
        commit();
    }

    public void notifyStarted(ExternalListener listener) {
        if (listener != null) {
            listener.onStart();
        }
    }

    public void notifyFinished(ExternalListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * 保存処理の開始と終了を受け取る（メインスレッドで呼ばれる）。
     */
    public interface ExternalListener {
        default void onStart() {
        }

        default void onSuccess() {
        }
    }
}
