/*
 * Refreshes a user's session in the background through the client. It reports the integer result,
 * together with any caught exception, to the listener on the UI thread.
 */
package app.submit;

import android.os.AsyncTask;

import app.exam.model.UserRecord;

public class UserScreenCheckTask extends AsyncTask<String, Void, Integer> {
    private final AuthClient client;
    private final UserRecord user;
    private final AuthClient.SessionListener listener;
    private Exception error;

    public UserScreenCheckTask(AuthClient client, UserRecord user,
                               AuthClient.SessionListener listener) {
        this.client = client;
        this.user = user;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            return client.refreshSession(user);
        } catch (Exception e) {
            error = e;
        }
        // On failure the result is 0, so a listener has to check the error to tell a failure from
        // a real result of 0.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onResult(result, error);
    }
}
