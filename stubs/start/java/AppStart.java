import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.norvivel.chui.akapen.camera.A013KiyakuActivity;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;
import jp.ne.norvivel.chui.akapen.camera.TestHost;
import stubserver.StubServer;

/**
 * The start: the stub server and the app from its launcher, as a user starts it. Each screen that the app opens
 * is opened in turn; its texts are printed and its picture is written to <build dir>/start/<n>-<Activity>.png.
 * On the login screen the stub's user logs in, and the run ends on the terms screen.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppStart.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Robolectric's native renderer ships for x86-64 Linux and macOS only: there the pictures are drawn; on other
     * machines the start prints the texts and writes no picture.
     */
    public static class Runner extends RobolectricTestRunner {
        static final boolean DRAWS = "amd64".equals(System.getProperty("os.arch"))
                || System.getProperty("os.name").startsWith("Mac");

        static {
            if (DRAWS) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    private File outDir;
    private int screen;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.out.println("stub server: " + server.baseUrl());
        // <build dir>/test-classes/AppStart.class -> <build dir>/start
        outDir = new File(new File(AppStart.class.getClassLoader().getResource("AppStart.class").toURI())
                .getParentFile().getParentFile(), "start");
        outDir.mkdirs();
        try {
            Application app = TestHost.prepareHost();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            boolean loggedIn = false;
            while (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
                if (showingDialog() != null || busy(activity.getWindow().getDecorView())) {
                    show(activity);
                }
                settle(activity, true);
                show(activity);
                if (activity instanceof A01LoginActivity && !loggedIn) {
                    A01LoginActivity login = (A01LoginActivity) activity;
                    login.memberCodeEdit.setText("12345678");
                    login.passwordEdit.setText("pass1234");
                    System.out.println("-- ログイン: 12345678 / pass1234");
                    login.loginButton.performClick();
                    loggedIn = true;
                    settle(activity, false);
                    show(activity);
                }
                intent = activity instanceof A013KiyakuActivity ? null : Shadows.shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
        System.out.println("screenshots: " + outDir);
    }

    /** Runs the looper and the started services until another screen is started, a dialog asks or (quiet) nothing is loading. */
    private static void settle(Activity activity, boolean quiet) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            TestHost.runStartedServices();
            Dialog dialog = showingDialog();
            if (Shadows.shadowOf(activity).peekNextStartedActivity() != null
                    || (dialog != null && !(dialog instanceof ProgressDialog))
                    || (quiet && dialog == null && !busy(activity.getWindow().getDecorView()))) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static boolean busy(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (busy(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Prints the screen's texts (and a showing dialog's) and writes its picture. */
    private void show(Activity activity) throws Exception {
        screen++;
        String name = screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== " + name);
        printTexts(activity.getWindow().getDecorView());
        write(activity.getWindow().getDecorView(), new File(outDir, name + ".png"));
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            printTexts(dialog.getWindow().getDecorView());
            write(dialog.getWindow().getDecorView(), new File(outDir, name + "-dialog.png"));
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                value = value.replaceAll(".", "*");
            }
            if (value.isEmpty() && view instanceof EditText && text.getHint() != null) {
                value = "(" + text.getHint() + ")";
            }
            if (!value.trim().isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + value.trim().replace("\n", "\n    "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void write(View view, File file) throws Exception {
        if (!Runner.DRAWS || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
