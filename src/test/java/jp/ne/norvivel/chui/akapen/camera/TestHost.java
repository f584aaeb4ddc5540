package jp.ne.norvivel.chui.akapen.camera;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.FileUtil;
import app.submit.AuthClient;
import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.UserSettingActivity;

/** The host's part for the tests: storage mounted, permissions granted, a stored user, the system's services. */
public final class TestHost {

    public static Application prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /** Stores a logged-in user as A01 does and makes it the current one. */
    public static UserRecord storeUser(String memberCode, String appCd) {
        Application app = prepareHost();
        UserDao dao = new UserDao(app);
        dao.open();
        UserRecord user = dao.insertUser("テスト", "pass", memberCode, "", "session-" + memberCode,
                "auth-" + memberCode, "device", "2026/12/16 00:00:00", 1, appCd, "0", "1", "0");
        dao.close();
        AppDataHelper.saveUserInfo(user, app);
        return user;
    }

    /** Logs in at the stub server as A01 does: the user is stored with the keys it issued and made the current one. */
    public static UserRecord login(String memberCode, String password, String nickName, String appCd) throws Exception {
        Application app = prepareHost();
        HashMap<String, String> answer = new AuthClient(app, null).confirmAuthentication(memberCode, password, "device");
        if (!"OK".equals(answer.get("result"))) {
            throw new AssertionError("login refused: " + answer);
        }
        UserDao dao = new UserDao(app);
        dao.open();
        UserRecord user = dao.insertUser(nickName, password, memberCode, "", answer.get("session_key"),
                answer.get("auth_key"), "device", "2026/01/01 00:00:00", 1, appCd, "0", "0", "0");
        dao.close();
        AppDataHelper.saveUserInfo(user, app);
        return user;
    }

    /** Imports the stub's kadai CSV of the type as the version check does; returns its rows below the header. */
    public static List<String[]> importKadai(String kadaiType, String csvName) throws Exception {
        Application app = prepareHost();
        File csv = new File("stubs/server/data/" + csvName);
        Files.copy(csv.toPath(), new File(FileUtil.getFilePath(app, csvName)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!AppDataHelper.importKadaiData(app, kadaiType, "1.0")) {
            throw new AssertionError("kadai import failed: " + csvName);
        }
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        return lines.subList(1, lines.size()).stream().map(l -> l.split(",")).toList();
    }

    /** The settings screen as the user list's settings control opens it. */
    public static UserSettingActivity openSettings() {
        A06UserScreenActivity users = Robolectric.buildActivity(A06UserScreenActivity.class).setup().get();
        users.findViewById(R.id.settingMenu).performClick();
        return Robolectric.buildActivity(UserSettingActivity.class, OnboardingFixtures.nextStarted(users)).setup().get();
    }

    /** Taps the preference with the title on the settings screen that the user list's settings control opens. */
    public static Intent tapSetting(String title) {
        UserSettingActivity settings = openSettings();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return Shadows.shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /** Runs the main looper, and the services the app started, until the condition holds (at most 20 s). */
    public static void idleUntil(BooleanSupplier condition) {
        idleLooperUntil(() -> {
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper (the app's tasks post their results there) until the condition holds (at most 20 s). */
    static void idleLooperUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays the system: each service the app started is created and given its start command. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
