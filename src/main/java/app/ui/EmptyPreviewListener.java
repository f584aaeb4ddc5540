/*
 * Preview screen dialog handler whose constructor discards its activity argument, so the handler
 * holds no state at all.
 */
package app.ui;

import android.content.DialogInterface;

import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;

/**
 * Does nothing on click.
 */
public class EmptyPreviewListener implements DialogInterface.OnClickListener {
    public EmptyPreviewListener(A03PreviewScreenActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
