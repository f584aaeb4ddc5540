package jp.ne.norvivel.chui.akapen.camera;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.KiyakuData;
import stubserver.StubServer;

/** Login at the stub, the version check and the waits that the onboarding job tests share. */
final class OnboardingFixtures {

    private OnboardingFixtures() {
    }

    /** The app's state that lives in static fields, as a fresh process has it; the app mode as A015 sets it. */
    static Application freshApp(String appMode) {
        Application app = TestHost.prepareHost();
        LaunchJobTest.resetAppState();
        AppDataHelper.setAppMode(appMode);
        return app;
    }

    /** Stops the server and leaves the static fields as a fresh process has them, for the tests that follow. */
    static void leave(StubServer server) {
        // the app's tasks still at work (a session check the test's waits started) end here, their results on this test's looper
        TestHost.idleLooperUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && Shadows.shadowOf(Looper.getMainLooper()).isIdle());
        server.stop();
        LaunchJobTest.resetAppState();
    }

    /** Logs in through the stub's loginService and stores the user with the issued keys, as A01 does. */
    static UserRecord login(String memberCode, String password, String nickName, String appCd) throws Exception {
        UserRecord user = TestHost.login(memberCode, password, nickName, appCd);
        AppDataHelper.lastCheckDate = new Date();
        return user;
    }

    /** Plays the version check that Home and the session screens start (AppVersion.json from the stub). */
    static void checkVersion() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CheckVersionService.class, new Intent(app, CheckVersionService.class))
                .create().startCommand(0, 1);
        TestHost.idleUntil(() -> KiyakuData.getInstance().url != null && AppDataHelper.lastSyncDate != null);
        // the check goes on with the data downloads after lastSyncDate is stamped: wait for the whole task
        // (AsyncTask runs its tasks one after another, so a later task ends after it)
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                done[0] = true;
                return null;
            }
        }.execute();
        TestHost.idleUntil(() -> done[0]);
    }

    /** The user row as stored now. */
    static UserRecord storedUser(long id) {
        UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
        dao.open();
        try {
            return dao.findUserById(id);
        } finally {
            dao.close();
        }
    }

    /** The next activity that the screen starts (waiting for the app's tasks). */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        TestHost.idleUntil(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String target(Intent intent) {
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** The alert dialog showing the message (waiting for the app's tasks). */
    static AlertDialog dialogWith(String message) {
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.contentEquals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }
}
