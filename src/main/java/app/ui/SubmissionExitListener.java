/*
 * Exit button handler on the submission screen: it closes the dialog, returns to home through
 * AppDataHelper, then posts the A0433 event to the error log.
 */
package app.ui;

import android.content.DialogInterface;

import app.errorlog.ErrorLogger;
import app.kadai.scan.AppDataHelper;
import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class SubmissionExitListener implements DialogInterface.OnClickListener
{

    public final A04SubmissionActivity act;

    public SubmissionExitListener(A04SubmissionActivity parent)
    {
        super();
        act = parent;
    }

    @Override
    public void onClick(final DialogInterface dlg, int which)
    {
        dlg.dismiss();
        AppDataHelper.returnToHomeExit(act);
        ErrorLogger.postEvent(act, ErrorLogger.EventCode.A0433.ordinal(), 0, 0);
    }
}
