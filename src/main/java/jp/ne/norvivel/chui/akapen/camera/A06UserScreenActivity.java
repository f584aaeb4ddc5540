/*
 * Lists the users stored on the device and moves on to a working screen for the user the operator
 * taps. onCreate loads userList and selectedUser from the user database. A tap stores the tapped
 * user in selectedUser, wipes exam, speaking and result-file data, and then checks the user's
 * session key over the network through loginAndGo or loginAndGoWithDate. Those callbacks launch
 * the next screen and finish this one. The add button leads to login unless the list is full. The
 * back, home and pause handlers post event codes, choosing among them by screenMode.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import app.ui.UpdateCheckActivity;
import app.ui.UserScreenDismissListener;
import app.camera.dialog.ErrorNotifier;
import app.error.AppException;
import app.error.ErrorHandler;
import app.errorlog.ErrorLogger;
import app.exam.adapter.UserListAdapter;
import app.exam.dao.ExamDao;
import app.exam.dao.SpeakingInfoDao;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.submit.AuthClient;
import app.submit.HeaderView;
import app.submit.UserScreenCheckTask;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.UserSettingActivity;

/**
 * The activity is its own click listener for the add button and its own item-click listener for
 * the user list.
 */
public class A06UserScreenActivity extends UpdateCheckActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public ErrorHandler errorReporter;
    public UserRecord selectedUser;
    /**
     * Set to 1 by the constructor; onBackPressed and onPause choose which event code to post by
     * checking whether it is 1.
     */
    public int screenMode;
    public UserListAdapter userAdapter;
    public UserDao userDao;
    public Button addUserButton;
    public ExamDao examDao;
    public SpeakingInfoDao speakingInfoDao;
    public Intent intent;
    public ListView userListView;
    /**
     * Filled in onCreate and passed to the adapter, so a list position in onItemClick indexes the
     * same record shown on screen.
     */
    public List<UserRecord> userList;
    public HeaderView header;
    public Context appContext;
    public ImageButton settingMenuButton; // フィールドとして保持

    public A06UserScreenActivity() {
        this.screenMode = 1;
        this.errorReporter = null;
        this.userAdapter = null;
        this.addUserButton = null;
        this.userDao = null;
        this.examDao = null;
        this.speakingInfoDao = null;
        this.intent = null;
        this.userListView = null;
        this.userList = null;
        // errorReporter is assigned null and then replaced here, so it is non-null once
        // construction finishes.
        this.errorReporter = new ErrorHandler();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == addUserButton) {
                // The button stays disabled while the click is handled; the finally block turns it
                // back on whichever branch runs.
                addUserButton.setEnabled(false);
                ErrorLogger.postEvent(this, ErrorLogger.EventCode.A064.ordinal(), 0, 0);
                // Only an exact size of 10 blocks the add: with 9 users the login screen opens,
                // with 10 the over-limit alert is shown instead.
                boolean max = userList.size() == 10;
                if (!max) {
                    startActivityAndFinish(A01LoginActivity.class);
                } else {
                    DialogUtil.showAlert(this,
                        null,
                        getString(R.string.d06_a06_01_warning_over_10_user),
                        getString(R.string.d06_a06_01_btn_left),
                        new UserScreenDismissListener(this));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            addUserButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        appContext = getApplicationContext();
        // On API 23+ without all permissions, this returns before the layout is set. The list,
        // buttons and header then stay null, which is why onWindowFocusChanged repeats this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAllPermissions()) {
            return;
        }
        setContentView(R.layout.a06_user_screen);
        // Records "A06" as the current screen id before the header and list are built.
        AppDataHelper.saveScreenId(this, "A06");
        this.header = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
        this.header.disableHeaderButtons();
        settingMenuButton = findViewById(R.id.settingMenu);
        try {
            // The database is opened only long enough to read all users and the user stored under
            // user_Id; it is closed before the adapter is built. The finally block closes it again
            // if a step in between throws.
            this.userDao = new UserDao(this);
            this.userDao.open();
            this.userList = this.userDao.getAllUsers();
            this.selectedUser = this.userDao.findUserById(AppDataHelper.getUserLong("user_Id"));
            this.userDao.dbHelper.close();
            this.userAdapter = new UserListAdapter(this, R.layout.a06_list_item, this.userList);
            this.userListView = findViewById(R.id.lvUser);
            this.userListView.setAdapter(this.userAdapter);
            this.userListView.setOnItemClickListener(this);
            this.addUserButton = findViewById(R.id.btnAddUsr);
            this.addUserButton.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (this.userDao != null) {
                this.userDao.dbHelper.close();
            }
        }
        // Posted after the try block, so A061 is logged even when loading the users failed.
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A061.ordinal(), 0, 0);
        // settingMenuButton is looked up before the try block, so this listener is attached even
        // if the database load throws.
        settingMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, UserSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ErrorLogger.postEvent(this, ErrorLogger.EventCode.A062.ordinal(), 0, 0);
        try {
            this.selectedUser = this.userList.get(position);
            // The stored values read here were saved before the tap, because the tapped user is
            // saved only later in loginAndGo or loginAndGoWithDate. With no mem_Code, every exams
            // row, all speaking info and the ImageResultGJO directory are removed.
            boolean hasUserCode = AppDataHelper.getUserString("mem_Code") != null;
            if (!hasUserCode) {
                this.examDao = new ExamDao(this);
                this.examDao.open();
                this.examDao.db.delete("exams", null, null);
                this.examDao.helper.close();
                this.speakingInfoDao = new SpeakingInfoDao(this);
                this.speakingInfoDao.open();
                this.speakingInfoDao.deleteAll();
                this.speakingInfoDao.helper.close();
                FileUtil.deleteRecursive(new File(FileUtil.getExternalDir(this), "ImageResultGJO"));
            } else {
                // A speaking_flg of "1" sends cleanup through deleteUserAudio; any other value
                // deletes only that user's exams.
                boolean isSpeaking = "1".equals(AppDataHelper.getUserString("speaking_flg"));
                if (isSpeaking) {
                    deleteUserAudio(AppDataHelper.getUserLong("user_Id"));
                } else {
                    long userId = AppDataHelper.getUserLong("user_Id");
                    this.examDao = new ExamDao(this);
                    this.examDao.open();
                    this.examDao.deleteByUser(userId);
                    this.examDao.helper.close();
                }
                FileUtil.deleteRecursive(new File(FileUtil.getExternalDir(this), "ImageResultGJO"));
                // Clears audio_max only in the branch where mem_Code is set.
                AppDataHelper.saveUserString("audio_max", null);
            }
            // Runs on every path. After deleteUserAudio empties AudioResult, this call removes the
            // directory itself.
            FileUtil.deleteRecursive(new File(FileUtil.getExternalDir(this), "AudioResult"));
            // A tap on the row's goto_settings view opens A08UserSettingsActivity. Any other tap
            // goes to the activity that AppDataHelper.resolveStartActivity picks for selectedUser.
            boolean isOneStep = view.getId() == R.id.goto_settings;
            if (isOneStep) {
                loginAndGoWithDate(A08UserSettingsActivity.class);
            } else {
                Class<?> target = AppDataHelper.resolveStartActivity(this, this.selectedUser);
                loginAndGo(target);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves selectedUser first and then, if a network is available, checks its session key
     * asynchronously. Without a network it reports ERR0002 at once and stays on this screen.
     */
    public void loginAndGo(final Class<?> target) {
        final AuthClient authenticator = new AuthClient(this, this);
        AppDataHelper.saveUserInfo(this.selectedUser, this);
        if (AppDataHelper.isNetworkAvailable(this)) {
            authenticator.checkConnectionAsync(this.selectedUser.sessionKey, new AuthClient.ResultCallback() {
                @Override
                public void onResult(HashMap<String, String> response, Exception error) {
                    if (error != null) {
                        try {
                            // An SSL failure is reported as ERR0047 and any other failure as
                            // ERR0019. The inner catch lets the ErrorNotifier still be created if
                            // showError throws anything.
                            if (error instanceof SSLException) {
                                try {
                                    errorReporter.showError("ERR0047", null, A06UserScreenActivity.this, "A06-1", "");
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                new ErrorNotifier(errorReporter.errorCode, A06UserScreenActivity.this, 1);
                            } else {
                                errorReporter.showError("ERR0019", null, A06UserScreenActivity.this, "A06-1", "");
                                new ErrorNotifier(errorReporter.errorCode, A06UserScreenActivity.this, 1);
                            }
                        } catch (AppException ex) {
                            ex.printStackTrace();
                        }
                        // Returns before reading response, so the code below runs only when no
                        // error was passed.
                        return;
                    }
                    // A missing "result" key would throw here. The match with "OK" is exact and
                    // case-sensitive.
                    boolean sessionActive = response.get("result").equals("OK");
                    if (sessionActive) {
                        AppDataHelper.saveUserString("session_Key", selectedUser.sessionKey);
                        AppDataHelper.lastCheckDate = new Date();
                        startActivityAndFinish(target);
                    } else {
                        // When the session is not active, this screen neither navigates nor
                        // finishes. The check task receives the same authenticator and selected
                        // user, along with an empty listener.
                        new UserScreenCheckTask(authenticator, selectedUser, new AuthClient.SessionListener() {
                        }).execute(new String[0]);
                    }
                }
            });
        } else {
            try {
                errorReporter.showError("ERR0002", null, this, "A06-1", "");
                new ErrorNotifier(errorReporter.errorCode, this, 1);
            } catch (AppException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes the given user's exams but all speaking info, then empties AudioResult while keeping
     * the directory.
     */
    public void deleteUserAudio(long userId) {
        this.examDao = new ExamDao(this);
        this.examDao.open();
        this.examDao.deleteByUser(userId);
        this.examDao.helper.close();
        this.speakingInfoDao = new SpeakingInfoDao(this);
        this.speakingInfoDao.open();
        this.speakingInfoDao.deleteAll();
        this.speakingInfoDao.helper.close();
        FileUtil.clearDirectory(new File(FileUtil.getExternalDir(this), "AudioResult"));
    }

    /**
     * Works like loginAndGo except in the callback. Every error is reported as ERR0019, and any
     * response without an error leads to the target screen.
     */
    public void loginAndGoWithDate(final Class<?> target) {
        final AuthClient authenticator = new AuthClient(this, this);
        AppDataHelper.saveUserInfo(this.selectedUser, this);
        if (AppDataHelper.isNetworkAvailable(this)) {
            authenticator.checkConnectionAsync(this.selectedUser.sessionKey, new AuthClient.ResultCallback() {
                @Override
                public void onResult(HashMap<String, String> response, Exception error) {
                    if (error != null) {
                        try {
                            errorReporter.showError("ERR0019", null, A06UserScreenActivity.this, "A06-1", "");
                            new ErrorNotifier(errorReporter.errorCode, A06UserScreenActivity.this, 1);
                        } catch (AppException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                    boolean sessionActive = response.get("result").equals("OK");
                    if (sessionActive) {
                        // The session key is stored only for an "OK" result, but the two steps
                        // below run either way. A response such as result "NG" still updates
                        // lastCheckDate and opens the target.
                        AppDataHelper.saveUserString("session_Key", selectedUser.sessionKey);
                    }
                    AppDataHelper.lastCheckDate = new Date();
                    startActivityAndFinish(target);
                }
            });
        } else {
            try {
                errorReporter.showError("ERR0002", null, this, "A06-1", "");
                new ErrorNotifier(errorReporter.errorCode, this, 1);
            } catch (AppException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes this screen; it only posts A0614 or
        // A065.
        if (this.screenMode == 1) {
            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0614.ordinal(), 0, 0);
        } else {
            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A065.ordinal(), 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The HOME key is consumed after A066 is posted, and the superclass never sees it.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            ErrorLogger.postEvent(this, ErrorLogger.EventCode.A066.ordinal(), 0, 0);
            return true;
        }
        boolean handled = super.onKeyDown(keyCode, event);
        // A long press of MENU is reported as handled whatever the superclass returned.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Events are posted only when AppDataHelper reports the app going to the background. With
        // screenMode 1 this reuses A066, the code the HOME key posts.
        boolean leaving = AppDataHelper.isAppInBackground(this);
        if (leaving) {
            if (this.screenMode == 1) {
                ErrorLogger.postEvent(this, ErrorLogger.EventCode.A066.ordinal(), 0, 0);
            } else {
                ErrorLogger.postEvent(this, ErrorLogger.EventCode.A0615.ordinal(), 0, 0);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Uses the same permission gate as onCreate. The header check below covers any other case
        // in which onCreate never built the header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAllPermissions()) {
            return;
        }
        if (this.header == null) {
            return;
        }
        // Worked values: gaining focus sets theme 1 on the header's finish button, and losing
        // focus sets theme 2.
        int theme = hasFocus ? 1 : 2;
        this.header.setFinishButtonTheme(theme);
    }

    /**
     * The Intent is kept in the intent field. finish closes this screen, so returning from the
     * launched screen does not come back to the user list.
     */
    public void startActivityAndFinish(Class<?> cls) {
        this.intent = new Intent(this, cls);
        startActivity(this.intent);
        finish();
    }
}
