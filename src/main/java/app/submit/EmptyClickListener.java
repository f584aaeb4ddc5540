/*
 * A dialog click listener that does nothing; its constructor ignores the host it is given.
 */
package app.submit;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {

    public EmptyClickListener(DialogHost host) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 何もしない
    }
}
