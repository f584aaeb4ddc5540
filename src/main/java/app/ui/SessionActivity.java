/*
 * Base activity that, while it is resumed and holds all permissions, listens for in-app broadcasts
 * and schedules background checks. onResume registers messageReceiver, and onPause unregisters it.
 * onResume also starts CheckVersionService or shows the periods dialog depending on the age of
 * lastSyncDate. It starts AuthenticationService when the last auth check is over an hour old. The
 * receiver reacts to announcements, update messages, auth results and re-authentication dialog
 * requests.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.camera.dialog.ErrorDialog;
import app.camera.dialog.ErrorNotifier;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogPeriods;
import app.kadai.scan.DialogUtil;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A010WebViewActivity;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;
import jp.ne.norvivel.chui.akapen.camera.AuthenticationService;
import jp.ne.norvivel.chui.akapen.camera.CheckVersionService;

public class SessionActivity extends BaseGuardActivity {

    /**
     * For action jp.ne.norvivel.chui, a non-null case extra picks a message: "annouce" shows the
     * periods dialog, and any other case shows msg with an OK button. When case is null, the
     * authResult extra is read instead.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("jp.ne.norvivel.chui".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String casevalue = bundle.getString("case");
                    String msgValue = bundle.getString("msg");
                    if (casevalue != null) {
                        if (casevalue.equals("annouce")) {
                            showMessageDialog();
                        } else {
                            // On OK, the app returns home and then opens this package's store page
                            // through a market: URI.
                            DialogUtil.showAlert(SessionActivity.this, null, msgValue, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            AppDataHelper.returnToHomeExit(SessionActivity.this);

                                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        }
                                    });
                        }
                    } else {
                        String isAuthen = bundle.getString("authResult");
                        if (isAuthen != null) {
                            if (isAuthen.equals("NG")) {
                                // For app_Cd "4", the current member's stored image results are
                                // cleared before the re-login. If the member is not found, or the
                                // lookup throws, the activity simply stays.
                                if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                                    UserDao dao = null;
                                    try {
                                        dao = new UserDao(SessionActivity.this);
                                        dao.open();
                                        UserRecord user = dao.findUserByMemberCode(AppDataHelper.getUserString("mem_Code"));
                                        if (user != null) {
                                            AppDataHelper.clearImageResultsFor(SessionActivity.this, user);
                                            Intent intent1 = new Intent(getApplicationContext(),
                                                    A01LoginActivity.class);
                                            intent1.putExtra("RELOGIN", "1");
                                            startActivity(intent1);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        if (dao != null) dao.dbHelper.close();
                                    }
                                } else {
                                    Intent intent1 = new Intent(getApplicationContext(),
                                            A01LoginActivity.class);
                                    intent1.putExtra("RELOGIN", "1");
                                    startActivity(intent1);
                                    finish();
                                }
                            } else if (isAuthen.equals("OK")) {
                                // OK records when this check succeeded; onResume reads it to skip
                                // the auth service for the next hour.
                                AppDataHelper.lastCheckDate = new java.util.Date();
                            } else if (isAuthen.equals("ORTHER")) {
                                if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                                    // Only app_Cd "4" shows ERR0018; other codes ignore ORTHER.
                                    new ErrorNotifier("ERR0018", SessionActivity.this, 1);
                                }
                            }
                        }
                    }
                }
            } else if ("create_dialog_reauth".equals(action)) {
                //再認証ダイアログ作成
                AlertDialog dialog = new ErrorDialog(SessionActivity.this, intent.getStringExtra("DATA_ERROR"));
                dialog.show();
                DialogUtil.applyCallback(dialog);
            }
        }
    };
    /**
     * Holds the last dialog built by showMessageDialog, so a second call does not stack another
     * dialog while this one is showing.
     */
    public AlertDialog errorDialog = null;

    @Override
    public void onResume() {
        super.onResume();

        // パーミッションのチェック
        if (!hasAllPermissions()) return;

        // Receiverを登録
        IntentFilter mFilter = new IntentFilter();
        // Registration here and unregisterReceiver in onPause sit behind the same
        // hasAllPermissions check, which pairs the two calls.
        mFilter.addAction("jp.ne.norvivel.chui");
        mFilter.addAction("create_dialog_reauth");
        // On API 33 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
        // this app; earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, mFilter);
        }

        Intent i;
        if (AppDataHelper.lastSyncDate == null) {
            i = new Intent(this, CheckVersionService.class);
            startService(i);
        } else {
            java.util.Date today = new java.util.Date();
            long diff = today.getTime() - AppDataHelper.lastSyncDate.getTime();
            // 600000 ms is 10 minutes. A sync 9 minutes ago (540000) shows the periods dialog
            // instead of syncing, while one 11 minutes ago (660000) starts the service again.
            if (diff < 600000) {
                showMessageDialog();
            } else {
                //前回設定取得から10分以上の場合、一度設定取得バッチ実行
                i = new Intent(this, CheckVersionService.class);
                startService(i);
            }
        }

        // With no lastCheckDate, startAuthService is called. Otherwise the call is skipped when
        // mem_Code is unset or the last check is under 3600000 ms old: a check 59 minutes ago
        // returns early, and one 61 minutes ago goes on.
        if (AppDataHelper.lastCheckDate != null) {
            if (AppDataHelper.getUserString("mem_Code") == null) return;
            java.util.Date today = new java.util.Date();
            long diff = today.getTime() - AppDataHelper.lastCheckDate.getTime();
            if (diff < 3600000) return;
        }
        // 前回チェックから1時間以上経っている場合バッチ実行
        startAuthService();
    }

    @Override
    public boolean isEnabled() {
        // False for A010WebViewActivity and its subclasses, true for every other subclass.
        if (this instanceof A010WebViewActivity) return false;
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // パーミッションのチェック
        if (!hasAllPermissions()) return;

        // Receiverを解除
        unregisterReceiver(messageReceiver);
    }

    public final void showMessageDialog() {
        // A new dialog is built only when none exists or the previous one has stopped showing; if
        // createDialog returns null, nothing is shown.
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = DialogPeriods.instance.createDialog(this, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            if (errorDialog != null) {
                errorDialog.show();
                DialogUtil.applyCallback(errorDialog);
            }
        }
    }

    /**
     * Starts cls with a plain intent and finishes this activity, so Back does not return here.
     */
    public void startActivityAndFinish(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        finish();
    }

    public void startAuthService() {
        // Without a stored session_Key, no authentication starts and lastCheckDate stays as it
        // was, so the next onResume tries again.
        String session = AppDataHelper.getUserString("session_Key");
        if (session != null) {
            //AuthenticationService起動
            Intent mIntent = new Intent(SessionActivity.this, AuthenticationService.class);
            mIntent.putExtra("session", session);
            startService(mIntent);
        }
    }
}
