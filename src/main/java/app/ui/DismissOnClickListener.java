/*
 * Dialog button listener that only dismisses the dialog; the activity passed to the constructor is
 * not kept.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A04SubmissionActivity;

public class DismissOnClickListener implements DialogInterface.OnClickListener
{

    public DismissOnClickListener(A04SubmissionActivity parent)
    {
        super();
        
    }
    

    @Override
    public void onClick(final DialogInterface dlg, int which)
    {
        dlg.dismiss();
    }
    
}
