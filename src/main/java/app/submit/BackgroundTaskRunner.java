/*
 * Wraps an AppConfigStore load in an AsyncTask. The store is told that work started on the UI
 * thread before load runs on a worker thread, and told that it finished afterwards. Both notices
 * carry the same external listener.
 */
package app.submit;

import android.os.AsyncTask;

public class BackgroundTaskRunner extends AsyncTask<Void, Void, Void> {
    private final AppConfigStore worker;
    private final AppConfigStore.ExternalListener listener;

    public BackgroundTaskRunner(AppConfigStore worker, AppConfigStore.ExternalListener listener) {
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        worker.load();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        worker.notifyFinished(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        worker.notifyStarted(listener);
    }

}
