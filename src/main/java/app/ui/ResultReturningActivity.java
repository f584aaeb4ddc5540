/*
 * A base activity that handles results from child activities started with request codes 2 and 3.
 * finishWithResult either sets result 3, when this instance is an A07ErrorNoticeActivity, or
 * records a pending result 2 in static fields, and in both cases it finishes.
 */
package app.ui;

import android.content.Intent;

import jp.ne.norvivel.chui.akapen.camera.A07ErrorNoticeActivity;
import app.rate.AppEnumUtils;

public class ResultReturningActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Static, so the pending code outlives the instance that finished and is shared by every
     * instance of every subclass.
     */
    public static int pendingResultCode;
    public static boolean resultPending;

    public boolean isNotErrorNotice() {
        return !(this instanceof A07ErrorNoticeActivity);
    }

    public final void finishWithResult() {
        // The double negation means this branch runs only for an A07ErrorNoticeActivity, which
        // sets result 3 directly instead of using the pending fields.
        if (!isNotErrorNotice()) {
            setResult(3);
        } else {
            resultPending = true;
            pendingResultCode = 2;
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // A result code of 3 ends this activity through finishWithResult, but only when
                // isGooglePlayAvailable returns true.
                if (AppEnumUtils.isGooglePlayAvailable() && resultCode == 3) {
                    finishWithResult();
                    return;
                }
                // ChuDeviceのforResultの中でsetResult、 設定したものを呼び元Activityに返却
                if (resultCode == RESULT_OK) {
                    return;
                } else if (resultCode != 2) {
                    return;
                }
                // Only result code 2 gets this far; it is passed on to this activity's caller,
                // while RESULT_OK (-1) and every other code returned above and leave this activity
                // open.
                setResult(resultCode);
                finish();
                break;
            case 3:
                // For request code 3, only result code 3 together with isGooglePlayAvailable
                // finishes the activity; every other case is ignored.
                if (AppEnumUtils.isGooglePlayAvailable()) {
                    if (resultCode == 3) {
                        finishWithResult();
                    }
                }
                break;
        }
    }
}
