/*
 * Resolves an error id to its message through ErrorHandler and, when an activity is given, posts
 * an ErrorDialogTask to that activity's UI thread, so construction alone shows the dialog;
 * exceptions are printed, not thrown.
 */
package app.camera.dialog;

import android.app.Activity;

import app.error.ErrorHandler;

public class ErrorNotifier {
    public Activity activity;
    public String message = null;
    public ErrorNotifier(String error_id, Activity callingActivity, int methodCall) {
        try {
            activity = callingActivity;
            message = ErrorHandler.getErrorMessage(error_id);
            if (activity != null) {
                activity.runOnUiThread(new ErrorDialogTask(ErrorNotifier.this, methodCall));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
