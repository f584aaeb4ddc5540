/*
 * Builds the login form in code, validates the member code, password and nickname, and signs the
 * user in through AuthenticationTask. A successful auth result hands the session and auth keys to
 * LoginFinishTask. That task saves or updates the local user, makes it current, registers the
 * device push token, and then leaves the screen. Auth, network and save failures go through
 * showLoginError, whose dialog listener lets the user retry after loginButton was disabled.
 * webViewSessionExpire is read from the intent in onCreate. At the end it decides whether the
 * activity simply finishes or starts the screen chosen by resolveStartActivity.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import app.error.AppException;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.push.FcmTokenReader;
import app.submit.AuthClient;
import app.submit.AuthenticationTask;
import app.submit.DeviceRegistration;
import app.submit.HeaderView;
import app.ui.BaseGuardActivity;
import app.ui.LoginRetryListener;
import jp.co.norvivel.fourskills.camera.R;

/**
 * ログイン画面（A01）。会員番号とパスワードでサーバ認証し、ユーザを保存（キーは暗号化）して
 * 端末トークンを登録してから、規約・案内・チュートリアルのいずれかへ進む。
 * extra "RELOGIN"="1" はセッション切れ後の再ログイン、"WEBVIEW_SESSION_EXPIRE"="1" は
 * A010 から来た場合で、ログイン後は呼び出し元の画面へ戻る。
 */
public class A01LoginActivity extends BaseGuardActivity implements View.OnClickListener {

    /**
     * Disabled from the start of a request until an error dialog is dismissed, which blocks a
     * second submission.
     */
    public Button loginButton;
    public EditText memberCodeEdit;
    public EditText passwordEdit;
    public EditText nicknameEdit;
    /**
     * Created only in mode "0" and null otherwise. selectedAppCd then returns "4".
     */
    public RadioGroup courseGroup;
    public HeaderView header;
    /**
     * Set from the WEBVIEW_SESSION_EXPIRE extra. LoginFinishTask uses it to decide whether to only
     * finish.
     */
    public boolean webViewSessionExpire;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form must exist before the prefill below and before HeaderView looks up its IDs.
        setContentView(createContentView());
        AppDataHelper.saveScreenId(this, "A01");
        header = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));

        webViewSessionExpire = "1".equals(getIntent().getStringExtra("WEBVIEW_SESSION_EXPIRE"));
        // 再ログインでは現在のユーザの会員番号とニックネームを入れておく
        if ("1".equals(getIntent().getStringExtra("RELOGIN"))) {
            String memberCode = AppDataHelper.getUserString("mem_Code");
            String nickName = AppDataHelper.getUserString("nick_Name");
            if (memberCode != null) {
                memberCodeEdit.setText(memberCode);
            }
            if (nickName != null) {
                nicknameEdit.setText(nickName);
            }
        }
        // Events are sent by enum ordinal, so reordering EventCode changes the codes that are
        // posted.
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A011.ordinal(), 0, 0);
    }

    /**
     * 画面の部品（共通ヘッダ、会員番号・パスワード・ニックネーム、モード "0" のコース選択、ログインボタン）。
     */
    public View createContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // 共通ヘッダ（HeaderView が参照するID）
        RelativeLayout headerRoot = new RelativeLayout(this);
        headerRoot.setId(R.id.some_id_if_needed);
        RelativeLayout quickMenu = new RelativeLayout(this);
        quickMenu.setId(R.id.quickMenuA06);
        quickMenu.setVisibility(View.GONE);
        headerRoot.addView(quickMenu);
        Button quickMenuButton = new Button(this);
        quickMenuButton.setId(R.id.quickMenuA07);
        quickMenu.addView(quickMenuButton);
        ImageView headerIcon = new ImageView(this);
        headerIcon.setId(R.id.ivHeaderZemi);
        headerIcon.setVisibility(View.GONE);
        headerRoot.addView(headerIcon);
        TextView headerText = new TextView(this);
        headerText.setId(R.id.tvHeader);
        // setPadding takes pixels, so the spacing varies with screen density.
        headerText.setPadding(24, 24, 24, 24);
        headerRoot.addView(headerText);
        // Created hidden only so that each of these IDs resolves to a view.
        int[] buttonIds = {R.id.quickMenuHelp, R.id.switchMiddleZemi, R.id.switchMiddleMoshi, R.id.finishApp};
        for (int buttonId : buttonIds) {
            ImageButton button = new ImageButton(this);
            button.setId(buttonId);
            button.setVisibility(View.GONE);
            headerRoot.addView(button);
        }
        root.addView(headerRoot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 48, 48, 48);
        root.addView(form);

        memberCodeEdit = new EditText(this);
        memberCodeEdit.setId(R.id.member_code);
        memberCodeEdit.setHint("会員番号");
        memberCodeEdit.setSingleLine(true);
        memberCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        form.addView(memberCodeEdit);

        // Unlike the other two fields it has no ID, so Android does not save its text across
        // recreation.
        passwordEdit = new EditText(this);
        passwordEdit.setHint("パスワード");
        passwordEdit.setSingleLine(true);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passwordEdit);

        nicknameEdit = new EditText(this);
        nicknameEdit.setId(R.id.nickname);
        nicknameEdit.setHint("ニックネーム");
        nicknameEdit.setSingleLine(true);
        form.addView(nicknameEdit);

        // コース（モード "0" のみ）：小学 "2"、中学 "0"、中学模試 "3"、高校 "1"
        if ("0".equals(AppDataHelper.getAppMode())) {
            courseGroup = new RadioGroup(this);
            int[] ids = {R.id.check_shozemi, R.id.check_chuzemi, R.id.check_chumoshi, R.id.check_kozemi};
            int[] labels = {R.string.txtCheckShozemi, R.string.txtCheckCyuzemi, R.string.txtCheckChumoshi,
                    R.string.txtCheckKozemi};
            for (int i = 0; i < ids.length; i++) {
                RadioButton course = new RadioButton(this);
                course.setId(ids[i]);
                course.setText(labels[i]);
                courseGroup.addView(course);
            }
            courseGroup.check(R.id.check_chuzemi);
            form.addView(courseGroup);
        }

        loginButton = new Button(this);
        loginButton.setText("ログイン");
        loginButton.setOnClickListener(this);
        form.addView(loginButton);
        return root;
    }

    /** 選択されたコードのアプリ区分（モード "1" は四技能 "4"）。 */
    public String selectedAppCd() {
        if (courseGroup == null) {
            return "4";
        }
        // check_kozemi gives "1". chuzemi, or no selection (-1), falls through to "0".
        int checked = courseGroup.getCheckedRadioButtonId();
        if (checked == R.id.check_shozemi) {
            return "2";
        } else if (checked == R.id.check_chumoshi) {
            return "3";
        } else if (checked == R.id.check_kozemi) {
            return "1";
        }
        return "0";
    }

    @Override
    public void onBackPressed() {
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A013.ordinal(), 0, 0);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A012.ordinal(), 0, 0);
        // The member code is trimmed, but the password is used exactly as typed.
        final String memberCode = memberCodeEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        String nickName = nicknameEdit.getText().toString().trim();
        // A blank nickname becomes the member code: "12345" with no nickname is checked and saved
        // as "12345".
        if (nickName.isEmpty()) {
            nickName = memberCode;
        }
        // Checked before any database or network work.
        if (memberCode.isEmpty() || password.isEmpty()) {
            showLoginError("ERR0003", null, "");
            return;
        }
        // 別の会員番号のユーザが同じニックネームを使っている
        UserDao userDao = new UserDao(this);
        try {
            userDao.open();
            UserRecord sameName = userDao.findUserByNickName(nickName);
            // A match with the same member code is the same user logging in again, so it passes.
            if (sameName != null && !memberCode.equals(sameName.memberCode)) {
                DialogUtil.showAlert(this, null, getString(R.string.d01_a08_nickname_overlap_message),
                        getString(R.string.d01_a08_nickname_overlap_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // The return still runs the finally block that closes the DAO. The button stays
                // enabled because it has not been disabled yet.
                return;
            }
        } finally {
            userDao.close();
        }
        if (!AppDataHelper.isNetworkAvailable(this)) {
            showLoginError("ERR0002", null, "");
            return;
        }

        // Disabled before the async chain starts, so repeated taps cannot start a second
        // authentication.
        loginButton.setEnabled(false);
        // Final copies for capture in the anonymous listener.
        final String loginNickName = nickName;
        final String appCd = selectedAppCd();
        final String terminalId = getTerminalId();
        new AuthenticationTask(new AuthClient(this, this), memberCode, password, terminalId,
                new AuthClient.AuthListener() {
                    @Override
                    public void onResult(HashMap<String, String> result, Exception exception) {
                        if (exception != null) {
                            showLoginError(errorCodeOf(exception), exception, memberCode);
                        } else if (result == null || !"OK".equals(result.get("result"))) {
                            // ログイン結果エラー（会員番号かパスワードが違う）
                            showLoginError("ERR0013", null, memberCode);
                        } else {
                            // Only the keys come from the auth result. Everything else comes from
                            // the form.
                            new LoginFinishTask(memberCode, password, loginNickName, appCd, terminalId,
                                    result.get("session_key"), result.get("auth_key")).execute();
                        }
                    }
                }).execute();
    }

    /** 端末ID（ユーザの identifier_app として保存し、再認証でも送る）。 */
    public String getTerminalId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and an empty string is then sent and stored.
        return androidId == null ? "" : androidId;
    }

    public static String errorCodeOf(Exception exception) {
        // SSL failures get their own code and AppException carries its own code. Anything else is
        // ERR0001.
        if (exception instanceof SSLException) {
            return "ERR0047";
        } else if (exception instanceof AppException) {
            return ((AppException) exception).errorCode;
        }
        return "ERR0001";
    }

    /**
     * エラーダイアログ（A01-1）。閉じるとログインボタンが再び押せる。
     */
    public void showLoginError(String errorCode, Exception exception, String memberCode) {
        try {
            // Guarded so that a failure in the error handler still leaves the user a dialog to
            // retry from.
            new ErrorHandler().showError(errorCode,
                    exception instanceof AppException ? (AppException) exception : null, this, "A01-1", memberCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message = ErrorHandler.getErrorMessage(errorCode);
        // Codes without a message entry, such as one carried by an AppException, fall back to the
        // ERR0001 text.
        if (message == null) {
            message = ErrorHandler.getErrorMessage("ERR0001");
        }
        DialogUtil.showAlert(this, null, message, getString(R.string.ok), new LoginRetryListener(this));
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0111.ordinal(), 0, 0);
    }

    /**
     * 認証成功後：ユーザを保存（既存なら鍵を更新）、現在のユーザにして、端末トークンを登録する。
     */
    public class LoginFinishTask extends AsyncTask<Void, Void, String> {
        public final String memberCode;
        public final String password;
        public final String nickName;
        public final String appCd;
        public final String terminalId;
        public final String sessionKey;
        public final String authKey;
        /**
         * Set in doInBackground and read in onPostExecute. When error is set, it takes precedence
         * over the result.
         */
        public UserRecord user;
        public Exception error;

        public LoginFinishTask(String memberCode, String password, String nickName, String appCd,
                               String terminalId, String sessionKey, String authKey) {
            this.memberCode = memberCode;
            this.password = password;
            this.nickName = nickName;
            this.appCd = appCd;
            this.terminalId = terminalId;
            this.sessionKey = sessionKey;
            this.authKey = authKey;
        }

        @Override
        protected String doInBackground(Void... params) {
            UserDao userDao = new UserDao(A01LoginActivity.this);
            try {
                userDao.open();
                // An existing user only gets new keys. The typed nickname, password and course are
                // not written for that user.
                UserRecord found = userDao.findUserByMemberCode(memberCode);
                if (found != null) {
                    user = userDao.updateSessionAndAuthKey(sessionKey, authKey, found.id);
                } else {
                    // Uses the pattern yyyy/MM/dd HH:mm:ss in the device's default locale and time
                    // zone.
                    String lastLogin = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                    user = userDao.insertUser(nickName, password, memberCode, "", sessionKey, authKey, terminalId,
                            lastLogin, 1, appCd, "0", "0", "0");
                }
            } catch (Exception e) {
                error = e;
                // Returns before saveUserInfo, so a failed save never becomes the current user.
                // finally still closes the DAO.
                return null;
            } finally {
                userDao.close();
            }
            // Makes the saved record the current user before device registration, which is given
            // the same record.
            AppDataHelper.saveUserInfo(user, A01LoginActivity.this);
            // Resets the static check timestamp to now.
            AppDataHelper.lastCheckDate = new Date();
            try {
                DeviceRegistration registration = new DeviceRegistration(new JSONObject(), A01LoginActivity.this,
                        FcmTokenReader.getToken(A01LoginActivity.this), memberCode, sessionKey, 1);
                // Its string result must be "OK" for the login to complete.
                return registration.sendDeviceRequest(A01LoginActivity.this, user, false, true);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Exceptions from saving or registration are reported first, mapped through
            // errorCodeOf.
            if (error != null) {
                showLoginError(errorCodeOf(error), error, memberCode);
                return;
            }
            // Any registration result other than "OK", including null, is reported as ERR0013.
            if (!"OK".equals(result)) {
                showLoginError("ERR0013", null, memberCode);
                return;
            }
            // When coming from A010, finishing uncovers the screen that started this activity
            // instead of opening a new one.
            if (webViewSessionExpire) {
                // A010 を開いた画面へ戻る
                finish();
                return;
            }
            startActivity(new Intent(A01LoginActivity.this, AppDataHelper.resolveStartActivity(A01LoginActivity.this, user)));
            // Finishing removes the login screen from the back stack, so back does not return to
            // it.
            finish();
        }
    }
}
