package jp.ne.norvivel.chui.akapen.camera;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;

/** The host's part for the tests: storage mounted, permissions granted, a stored user. */
final class TestUsers {

    static Application prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /** Stores a logged-in user as A01 does and makes it the current one. */
    static UserRecord storeUser(String memberCode, String appCd) {
        Application app = prepareHost();
        UserDao dao = new UserDao(app);
        dao.open();
        UserRecord user = dao.insertUser("テスト", "pass", memberCode, "", "session-" + memberCode,
                "auth-" + memberCode, "device", "2026/12/16 00:00:00", 1, appCd, "0", "1", "0");
        dao.close();
        AppDataHelper.saveUserInfo(user, app);
        return user;
    }
}
