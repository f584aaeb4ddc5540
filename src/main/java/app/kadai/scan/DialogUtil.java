/*
 * Builds and shows non-cancelable alert dialogs with one or two buttons, then passes each shown
 * dialog to applyCallback. Unless the app mode is "0", applyCallback wraps the dialog window's
 * existing Window.Callback in a WindowCallbackWrapper.
 */
package app.kadai.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import app.tutorial.ui.WindowCallbackWrapper;

public class DialogUtil {

    public static void showAlert(Context context,
                                        String title,
                                        String message,
                                        String positiveButton,
                                        DialogInterface.OnClickListener positiveListener)
    {

        // With setCancelable(false), a back press or an outside touch does not dismiss the dialog,
        // so a button press is the way to close it.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, positiveListener)
                .setCancelable(false)
                .create();

        // Must come before applyCallback, because applyCallback acts only on a dialog whose
        // isShowing() is true, and that is false before show().
        dialog.show();

        applyCallback(dialog);
    }

    public static void showAlertWithNegative(Context context,
                                        String title,
                                        String message,
                                        String positiveButton,
                                        DialogInterface.OnClickListener positiveListener,
                                        String negativeButton,
                                        DialogInterface.OnClickListener negativeListener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, positiveListener)
                .setNegativeButton(negativeButton, negativeListener)
                .setCancelable(false)
                .create();

        dialog.show();

        applyCallback(dialog);
    }

    public static void applyCallback(final AlertDialog dialog)
    {
        if ("0".equals(AppDataHelper.getAppMode()))
        {
            return;
        }

        if (dialog.isShowing()) {
            // Any exception while wrapping is swallowed, so the dialog stays on screen with its
            // original callback.
            try {
                if (dialog.getWindow() != null)
                {
                    // The current callback is handed to the wrapper, so it stays inside the
                    // wrapper instead of being dropped.
                    Window.Callback callback =
                        dialog.getWindow().getCallback();

                    dialog.getWindow()
                        .setCallback(
                        new WindowCallbackWrapper(callback));
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
}
