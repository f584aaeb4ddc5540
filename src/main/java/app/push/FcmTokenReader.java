/*
 * Reads the stored push token from a private preferences file, returning an empty string when none
 * has been saved.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;

public final class FcmTokenReader {
    private static final String PREF_NAME = "prefMyGCM";
    private static final String KEY_TOKEN = "fcm_token_key";

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_TOKEN, "");
    }
}
