/*
 * Handles a submit error for the owning SubmitTask, reaching the activity and user record through
 * owner.submitDialog. When AppEnumUtils reports Google Play available, it opens the store page.
 * Otherwise it shows the ERR0038 message in an untitled alert whose OK button sends the user to
 * login with that record.
 */
package app.submit;

import android.content.DialogInterface;

import app.error.ErrorHandler;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.rate.AppEnumUtils;
import app.util.AppUtil;
import jp.co.norvivel.fourskills.camera.R;

public class ErrorDialogTask implements Runnable {

	public final SubmitDialog.SubmitTask owner;
	
	public ErrorDialogTask( SubmitDialog.SubmitTask owner ) {
		this.owner = owner;
	}

	@Override
	public void run() {
	    if ( AppEnumUtils.isGooglePlayAvailable() ) {
	    	AppUtil.openStorePage( this.owner.submitDialog.activity );
	    } else {
	    	DialogUtil.showAlert(
	    		this.owner.submitDialog.activity, null,
	    		ErrorHandler.getErrorMessage( "ERR0038" ),
	    		this.owner.submitDialog.activity.getString( R.string.ok ),
	    		new DialogInterface.OnClickListener() {
	    			public void onClick( DialogInterface dialog, int which ) {
	    				AppDataHelper.goToLogin(
	    					ErrorDialogTask.this.owner.submitDialog.activity,
	    					ErrorDialogTask.this.owner.submitDialog.userRecord
	    				);
	    			}
	    		}
	    	);
	    }
	}

}
