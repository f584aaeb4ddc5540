/*
 * Runs an authentication check off the UI thread and hands its outcome to a listener on the UI
 * thread. The credentials and terminal id are fixed at construction, and any params given to
 * execute are ignored.
 */
package app.submit;

import android.os.AsyncTask;

import java.util.HashMap;

public class AuthenticationTask extends AsyncTask<String, Void, HashMap<String, String>> {
    private final AuthClient client;
    private final String loginId;
    private final String password;
    private final String terminalId;
    private final AuthClient.AuthListener listener;
    private Exception error;

    public AuthenticationTask(AuthClient client, String loginId, String password,
                              String terminalId, AuthClient.AuthListener listener) {
        this.client = client;
        this.loginId = loginId;
        this.password = password;
        this.terminalId = terminalId;
        this.listener = listener;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        try {
            return client.confirmAuthentication(loginId, password, terminalId);
        } catch (Exception e) {
            // The exception is kept rather than rethrown so onPostExecute can pass it on, with a
            // null result map.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        listener.onResult(result, error);
    }
}
