/*
 * Dialog holding the activity it was built on, which subclasses and message tasks use to reach the
 * screen.
 */
package app.submit;

import android.app.Activity;
import android.app.Dialog;

/**
 * 表示元の画面（activity）を持つダイアログ。MessageDialogTask はこの activity にメッセージを出す。
 */
public class MessageHost extends Dialog implements DialogHost {

    public Activity activity;

    public MessageHost(Activity activity) {
        super(activity);
        this.activity = activity;
    }
}
