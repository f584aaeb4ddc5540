/*
 * Reads two strings from a bound service's binder through raw transactions and reports the outcome
 * to listener. The session key comes from the first transaction code and the auth key from the
 * next one. If either read throws, onAuthFailure is called and any key already read stays stored.
 * A disconnect also reports failure. Set listener before binding, because each callback checks it
 * only when it runs.
 */
package app.kadai.scan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

/**
 * 外部認証サービス（jp.co.norvivel.touch.auth.AuthService）との接続。専用端末（isGooglePlayAvailable）
 * の経路だけが bindService する。接続されるとセッションキーと認証キーを受け取り、listener に通知する。
 * サービス側のインタフェース定義はこのソースにないため、キーは最初の取引（セッションキー）と
 * 二番目の取引（認証キー）の応答文字列として読む。
 */
public class AuthServiceConnection {

    public interface AuthServiceListener {
        void onAuthSuccess();

        void onAuthFailure();
    }

    /**
     * While this is null, results are stored without any notification.
     */
    public AuthServiceListener listener;
    public String sessionKey;
    public String authKey;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Order matters: if the first read fails, the second is never attempted.
                sessionKey = readString(service, IBinder.FIRST_CALL_TRANSACTION);
                authKey = readString(service, IBinder.FIRST_CALL_TRANSACTION + 1);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onAuthFailure();
                }
                return;
            }
            if (listener != null) {
                listener.onAuthSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (listener != null) {
                listener.onAuthFailure();
            }
        }
    };

    /**
     * Sends a request that carries only the binder's own interface descriptor as its token. It
     * then rethrows any exception the service wrote into the reply before reading one string. Both
     * parcels are recycled even when the call fails.
     */
    static String readString(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(binder.getInterfaceDescriptor());
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /** getSessionKey と同じ値。 */
    public String getSessionId() {
        return sessionKey;
    }

    public String getAuthKey() {
        return authKey;
    }
}
