/*
 * Shows a screen that asks whether to turn on push notifications and records the answer for the
 * current user. onCreate picks a header color from the app code and puts a red-highlighted
 * guidance text on screen. Yes subscribes at once when AppUtil reports notifications enabled;
 * otherwise it opens this app's system settings page, and onActivityResult subscribes when the
 * user comes back with them enabled. subscribePush loads the user by stored id, registers the
 * choice through SessionApi, and on success saves both flags and finishes. The overridden finish
 * then opens the tutorial unless the caller opted out.
 */
package jp.ne.norvivel.chui.akapen.camera;

import app.util.AppUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.session.SessionApi;
import app.ui.SessionActivity;
import app.kadai.scan.AppDataHelper;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.camera.dialog.ErrorNotifier;
import app.error.AppException;
import app.error.ErrorHandler;
import app.submit.HeaderView;
import app.errorlog.ErrorLogger;

import jp.co.norvivel.fourskills.camera.R;

public class A014NotifyGuidanceActivity extends SessionActivity {

    public static final String logTag = A014NotifyGuidanceActivity.class.getSimpleName();

    public HeaderView header = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a01_4_push_guidance);

        // Set custom header
        String appCode = AppDataHelper.getUserString("app_Cd");
        // The header is built from the same app code that the switch below uses for its
        // background.
        header = new HeaderView(this, appCode);
        header.setUp();

        AppDataHelper.setHeaderTitle(this);

        // Only codes "0" to "3" set a color; any other value keeps the layout's own header
        // background.
        switch (appCode) {
            case "0":
                findViewById(R.id.a014_header).setBackgroundResource(R.color.headerBarTxtBackChuzemi);
                break;
            case "1":
                findViewById(R.id.a014_header).setBackgroundResource(R.color.headerBarTxtBackKozemi);
                break;
            case "2":
                findViewById(R.id.a014_header).setBackgroundResource(R.color.headerBarTxtBackShozemi);
                break;
            case "3":
                findViewById(R.id.a014_header).setBackgroundResource(R.color.headerBarTxtBackChumoshi);
                break;
        }

        int redColor = getResources().getColor(R.color.txtRedColor);
        // For an opaque color the hex string has eight digits, alpha first, such as 0xFFFF0000
        // giving "ffff0000", and dropping the first two leaves "ff0000" for use as an HTML color.
        String redColorStr = Integer.toHexString(redColor);
        redColorStr = redColorStr.substring(2, redColorStr.length());
        // The string resource takes the color as two format arguments, and fromHtml below turns
        // its markup into styled text.
        String highlightTxt = getString(R.string.a01_4_txt_1, redColorStr, redColorStr);
        TextView txtView = this.findViewById(R.id.a014_txt_1_view);
        txtView.setText(Html.fromHtml(highlightTxt));

        this.findViewById(R.id.push_yes).setOnClickListener(pushYesListener);
        this.findViewById(R.id.push_no).setOnClickListener(pushNoListener);
    }

    /**
     * Back is ignored, so the screen closes only through the yes or no flow.
     */
    @Override
    public void onBackPressed() {
        // disable.
    }

    @Override
    public void onDestroy() {
        // The listeners are cleared before the views are torn down.
        this.findViewById(R.id.push_yes).setOnClickListener(null);
        this.findViewById(R.id.push_no).setOnClickListener(null);

        super.onDestroy();
    }

    @Override
    public void finish() {

        // Every finish, including the one in the success callback, opens A012TutorialActivity
        // unless the starting intent set this extra to true.
        boolean notGoNextViewFlg = getIntent().getBooleanExtra(
                "extra_not_goto_next_view_flg", false);
        if (!notGoNextViewFlg) {
            Intent intent = new Intent(this, A012TutorialActivity.class);
            this.startActivity(intent);
        }

        super.finish();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the settings launch in pushYesListener; resultCode is not
		// checked, and the notification state is read again instead.
		if (requestCode == 1 && AppUtil.areNotificationsEnabled(this)) {
		    subscribePush(this, true);
		}
	}

    public final View.OnClickListener pushYesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Open the app settings screen when notifications are not enabled
            if (AppUtil.areNotificationsEnabled(v.getContext())) {
                subscribePush(v.getContext(), true);
            } else {
                Intent intent = new Intent();
                // Opens the system details page for this app's own package, kept out of recents,
                // so the user can enable notifications there.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", v.getContext().getPackageName(), null);
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                A014NotifyGuidanceActivity.this.startActivityForResult(intent, 1);
            }
        }
    };

    public final View.OnClickListener pushNoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No registers the choice with false; success finishes the screen the same way Yes
            // does.
            subscribePush(v.getContext(), false);
        }
    };

	/**
	 * Returns quietly without registering when the user cannot be read, which leaves the screen
	 * open with nothing changed.
	 */
	public final void subscribePush(Context context, final boolean returnNotify) {
        // Read user info from database
        UserRecord user = null;
        UserDao dao = new UserDao(context);
        try {
            dao.open();
            // Any database exception is treated like a missing user.
            user = dao.findUserById(AppDataHelper.getUserLong("user_Id"));
        } catch (Exception ex) {
            user = null;
        } finally {
            // The helper is closed on both the success and the failure path.
            dao.dbHelper.close();
        }

        if (user == null) {
            return;
        }

        SessionApi.registerNotificationControlAsync(context, user, returnNotify, new SessionApi.ResultCallback() {

			@Override
			public void onSuccess(Context context, UserRecord user, boolean returnNotify) {
				UserDao dao = new UserDao(context);
                try {
                    dao.open();
                    // Both flags are written; if either write throws, the callback returns without
                    // finishing, so the screen stays.
                    dao.setReturnNotifyFlag(user.id, returnNotify);
                    dao.setReturnNotifyGuidanceShown(user.id, true);
                } catch (Exception e) {
                    return;
				} finally {
                    dao.dbHelper.close();
                }
				// setResult and finish are posted to the main looper, so they run on the UI thread
				// whichever thread the callback arrives on.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						A014NotifyGuidanceActivity.this.setResult(RESULT_OK);
						A014NotifyGuidanceActivity.this.finish();
					}
				});
			}

			@Override
			public void onError(Context context, String errorCode,
					UserRecord user, String errorMessage,
					boolean returnNotify) {
                try {
                    // fromName gives null for a code it does not know, and that case is only
                    // printed to standard output.
                    ErrorHandler.ErrorCode error = ErrorHandler.ErrorCode.fromName(errorCode);
                    // Screen id, error code and message are set on ErrorLogger before postEvent is
                    // called.
                    ErrorLogger.screenId = "A01_4";
                    if (error != null) {
                        ErrorLogger.errorCode = error.name();
                        ErrorLogger.eventMessage = context.getString(
                                error.logResId, "");
                        ErrorLogger.postEvent(context,
                                ErrorLogger.EventCode.AAA.ordinal(),
                                0, 0);
                        // Show error message
                        new ErrorNotifier(error.name(),
                                A014NotifyGuidanceActivity.this,
                                1);
                    } else {
                        // Unknown error case
                        System.out.println("Unknown exception occured, lets log it for further debugging." + errorCode);
                    }
                } catch (Exception e) {
                    // Every exception in error handling is caught, so a failed registration leaves
                    // the activity open.
                    e.printStackTrace();
                }
			}
		});
    }
}
