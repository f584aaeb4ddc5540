import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.akapen.camera.A013KiyakuActivity;
import jp.ne.norvivel.chui.akapen.camera.A014NotifyGuidanceActivity;
import jp.ne.norvivel.chui.akapen.camera.A01LoginActivity;
import jp.ne.norvivel.chui.akapen.camera.A02CameraActivity;
import jp.ne.norvivel.chui.akapen.camera.A03PreviewScreenActivity;
import jp.ne.norvivel.chui.akapen.camera.A042SubmitionSucessActivity;
import jp.ne.norvivel.chui.akapen.camera.TestHost;
import jp.ne.norvivel.chui.akapen.camera.business.SyntheticSheet;
import jp.ne.norvivel.chui.akapen.camera.imageProcess.AndroidProcessImage;
import stubdevice.ShadowDeviceCamera;
import stubdevice.ShadowDeviceSurfaceView;
import stubserver.StubServer;

/**
 * The start: the stub server and the app from its launcher, as a user starts it. Each screen that the app opens
 * is opened in turn; its texts are printed and its picture is written to <build dir>/start/<n>-<Activity>.png.
 * The user goes on as a user does: logs in the stub's user, agrees to the terms, pages through the tutorial to the
 * camera, shows the camera a sheet of the stub's four-skills kadai data, sends the preview; the run ends on the
 * submitted screen. The device (camera, display) is played by the stubdevice shadows.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppStart.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowDeviceCamera.class, ShadowDeviceSurfaceView.class})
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
            // the device has a back camera, its sensor turned as on a phone
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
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
                } else if (activity instanceof A013KiyakuActivity) {
                    click(activity, activity.findViewById(R.id.btnConfirm));
                } else if (activity instanceof A014NotifyGuidanceActivity) {
                    click(activity, activity.findViewById(R.id.push_yes));
                } else if (activity instanceof A012TutorialActivity) {
                    ViewPager pager = activity.findViewById(R.id.a012_view_pager);
                    while (pager.isShown() && pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                        View next = activity.findViewById(R.id.btnNext);
                        if (next != null && next.isShown()) {
                            click(activity, next);
                        } else {
                            act(activity, "スワイプ: 次のページ", () -> {
                                pager.setCurrentItem(pager.getCurrentItem() + 1);
                                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page slides in
                            });
                        }
                    }
                    click(activity, shown(activity.getWindow().getDecorView(), R.id.a012_goto_button));
                } else if (activity instanceof A02CameraActivity) {
                    shoot((A02CameraActivity) activity);
                } else if (activity instanceof A03PreviewScreenActivity) {
                    click(activity, ((A03PreviewScreenActivity) activity).okButton);
                    click(activity, ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
                }
                intent = activity instanceof A042SubmitionSucessActivity ? null : Shadows.shadowOf(activity).getNextStartedActivity();
            }
            for (StubServer.Request request : server.requests()) {
                System.out.println("stub server got: " + request.method + " " + request.path);
            }
        } finally {
            server.stop();
        }
        System.out.println("screenshots: " + outDir);
    }

    /**
     * The camera as the device plays it: the preview opens, a tap closes the help cover, the preview frames show a
     * sheet of the stub's four-skills kadai data (sheet 5555, kadai 40000101, page 1 of 1) until the app asks for the
     * focus; the focus is reached and the camera hands the photo of the same sheet.
     */
    private void shoot(A02CameraActivity a02) throws Exception {
        TestHost.idleUntil(() -> a02.imgCamera01 != null && a02.imgCamera01.camera != null
                && Shadows.shadowOf(a02.imgCamera01.camera).isPreviewing());
        if (a02.tempCover != null && a02.tempCover.isShown()) {
            act(a02, "ヘルプをタップ", a02.tempCover::performClick);
        }
        AndroidProcessImage view = a02.imgCamera01;
        SyntheticSheet sheet = new SyntheticSheet("5555", "40000101", "11", true);
        Camera.Size photo = view.camera.getParameters().getPictureSize();
        Camera.Size preview = view.camera.getParameters().getPreviewSize();
        ShadowDeviceCamera.setPicture(sheet.jpeg(photo.width, photo.height));
        byte[] frame = sheet.nv21(preview.width, preview.height);
        act(a02, "撮影: シートを映す", () -> TestHost.idleUntil(() -> {
            Shadows.shadowOf(view.camera).invokePreviewCallback(frame);
            return Shadows.shadowOf(view.camera).hasRequestedAutoFocus();
        }));
        System.out.println("-- 撮影: ピントが合う");
        Shadows.shadowOf(view.camera).invokeAutoFocusCallback(true, view.camera);
        settle(a02, false);
        if (Shadows.shadowOf(a02).peekNextStartedActivity() == null) {
            show(a02);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** A tap on the button, as "-- <its text>". */
    private void click(Activity activity, View button) throws Exception {
        act(activity, button instanceof TextView ? ((TextView) button).getText().toString() : "tap", button::performClick);
    }

    /** One user action: printed, done, then the app runs until it has answered; the screen is shown unless another started. */
    private void act(Activity activity, String name, Action action) throws Exception {
        System.out.println("-- " + name);
        action.run();
        settle(activity, true);
        if (Shadows.shadowOf(activity).peekNextStartedActivity() == null) {
            show(activity);
        }
    }

    /** The shown view with this id (a layout may hold hidden copies). */
    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the looper and the started services until another screen is started, a dialog asks (shows no progress) or (quiet) nothing is loading. */
    private static void settle(Activity activity, boolean quiet) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            TestHost.runStartedServices();
            Dialog dialog = showingDialog();
            if (Shadows.shadowOf(activity).peekNextStartedActivity() != null
                    || (dialog != null && !busy(dialog.getWindow().getDecorView()))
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
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) { // on screen (not a pager's next page)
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
