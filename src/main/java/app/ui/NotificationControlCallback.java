/*
 * Receives the outcome of a SessionApi request made from the user settings screen. On error it
 * maps the error name to an ErrorHandler code and, when the code is known, sets ErrorLogger's
 * static screen, code and message fields, posts the AAA event and creates an ErrorNotifier. On
 * success it stores hasSpeaking as the user's return-notify flag through UserDao, then posts the
 * referenced callback to the main thread if it is still reachable.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.Reference;

import app.camera.dialog.ErrorNotifier;
import app.error.AppException;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.session.SessionApi;
import jp.ne.norvivel.chui.akapen.camera.A08UserSettingsActivity;

public class NotificationControlCallback implements SessionApi.ResultCallback {

    public final A08UserSettingsActivity activity;

    /**
     * Held through a Reference, so the callback may already have been cleared; it runs only if
     * get() still returns it.
     */
    public final Reference<Runnable> callbackRef;

	public NotificationControlCallback(A08UserSettingsActivity activity, Reference<Runnable> callbackRef)
    {
        this.activity = activity;
		this.callbackRef = callbackRef;
    }

    @Override
    public void onError(
            Context context,
            String errorName,
            UserRecord user,
			String examId,
            boolean hasSpeaking
    ) {
        try {
            ErrorHandler.ErrorCode errorCode = ErrorHandler.ErrorCode.fromName(errorName);

            // Set before the lookup, so the screen id is recorded even when the error name is
            // unknown.
            ErrorLogger.screenId = "A08";

            if(errorCode != null) {
                // The same name is stored in ErrorLogger and handed to ErrorNotifier, keeping the
                // log and the notice consistent.
                String codeName = ErrorLogger.errorCode = errorCode.name();

                ErrorLogger.eventMessage = context.getString(errorCode.logResId, "");
                ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);

                // the notifier is created only for its side effects
                new ErrorNotifier(codeName, activity, 1);
                return;
            } else {
                new StringBuilder().append("Unknown exception occured, " + "lets log it for further debugging.");
            }
        } catch(Exception ae) {
            ae.printStackTrace();
            return;
        }
    }

    @Override
    public void onSuccess(
            Context context,
            UserRecord user,
            boolean hasSpeaking
    ) {
        UserDao dao = new UserDao(context);
        try {
            dao.open();
            dao.setReturnNotifyFlag(user.id, hasSpeaking);

			Runnable callback = callbackRef.get();
			if(callback!=null) {
				// Posting to the main looper lets the callback touch views, whichever thread
				// delivered onSuccess.
				new Handler(Looper.getMainLooper()).post(callback);
			}

        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every path, including when open() or the flag update threw.
            dao.dbHelper.close();
        }

    }
}
