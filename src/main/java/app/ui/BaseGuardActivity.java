/*
 * Base activity that gates input, permissions and lifetime for the screens that extend it.
 * onCreate installs the activity as the process-wide crash handler and asks for camera (and, in
 * mode "0", microphone) permission. onResume rechecks permission, then, when
 * AppEnumUtils.isGooglePlayAvailable() is true, registers a kill broadcast receiver and binds an
 * external auth service; onPause undoes both. A kill broadcast, or the user leaving while input is
 * locked, stores a destination code in the static pendingResultCode and finishes the activity, and
 * onDestroy acts on that code once before killing the app. Touch and back-key handling depend on
 * inputAllowed, which onResume clears and every activity launch sets.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.errorlog.ErrorLogger;
import app.fft.FftMath;
import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.CipherUtil;
import app.kadai.scan.DialogPeriods;
import app.kadai.scan.DialogUtil;
import app.kadai.scan.FileUtil;
import app.kadai.scan.AuthServiceConnection;
import app.permission.PermissionRequestTask;
import app.rate.AppEnumUtils;
import app.tutorial.ui.WindowCallbackWrapper;
import app.util.PermissionUtil;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.A012TutorialActivity;
import jp.ne.norvivel.chui.akapen.camera.A015AppSelectActivity;
import jp.ne.norvivel.chui.akapen.camera.CustomApplication;
import jp.ne.norvivel.chui.akapen.camera.ViewImageActivity;

public class BaseGuardActivity extends ResultReturningActivity implements Thread.UncaughtExceptionHandler, ActivityCompat.OnRequestPermissionsResultCallback, DialogPeriods.DialogConditions
{

    /**
     * Connection to the external auth service; non-null only between bindAuthService and onPause,
     * so it also serves as the bound flag.
     */
    public AuthServiceConnection authService;
    /**
     * When true and the mode is not "0", dispatchTouchEvent swallows touch down/up and
     * dispatchKeyEvent swallows the back key. onResume clears it and
     * startActivity/startActivityForResult set it.
     */
    public boolean inputAllowed;
    /**
     * Set by onUserLeaveHint while input is locked; onStop then turns it into a pending result and
     * finishes.
     */
    public boolean leftApp;
    /**
     * Tracks registration so onPause unregisters only a registered receiver; unregistering one
     * that is not registered throws IllegalArgumentException.
     */
    public boolean killReceiverRegistered;

    public BaseGuardActivity()
    {
        super();
        this.leftApp = false;
        this.inputAllowed = true;
        // Receiver for the kill action registered in onResume. It only records where to go and
        // finishes; onDestroy performs the navigation.
        this.killReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Mark the result pending before finishing so onDestroy sees it and onResume of
                // any later instance finishes at once.
                ResultReturningActivity.resultPending = true;
                String nameString = null;
                if (intent.getExtras() == null)
                {
                    nameString = null;
                }
                else
                {
                    nameString = intent.getExtras().getString("outerAppDestination");
                }
                // A missing extra or an empty string both fall back to "NONE", so parsing always
                // gets a value.
                if (TextUtils.isEmpty(nameString))
                {
                    nameString = "NONE";
                }
                // The parsed code is stored in the static pendingResultCode, which onDestroy later
                // switches on through its ordinal.
                AppEnumUtils.outerAppDestinationString(ResultReturningActivity.pendingResultCode = AppEnumUtils.parseOuterAppDestination(nameString));
                BaseGuardActivity.this.finish();
            }
        };
    }
    
    public final BroadcastReceiver killReceiver;

    /**
     * Default handler for every thread once onCreate installs it. It logs the crash, writes marker
     * and trace files, and ends the process, so the platform's crash dialog is not reached.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        int index = 0;
        if (throwable != null)
        {
            throwable.printStackTrace();
        }
        // The wrapped cause is reported when present; otherwise the throwable itself is.
        Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
        String trace = "";
        String date = null;

        if (cause != null)
        {
            // Trace layout is the exception text, a blank line, then one frame per line with a
            // four-space indent, for example "java.lang.IllegalStateException: x\n\n
            // a.B.c(B.java:5)\n".
            trace = FftMath.newBuilder("").append(cause.toString()).append("\n\n").toString();
            StackTraceElement[] stackTrace = cause.getStackTrace();
            index = 0;
            while (index < stackTrace.length)
            {
                trace += "    " + stackTrace[index].toString() + "\n";
                index = index + 1;
            }

        }
        date = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date());
        String memberCode = null;
        SharedPreferences loginPref = null;
        String threadId = FftMath.newBuilder("").append(android.os.Process.myTid()).toString();
        // The member code comes from default preferences in mode "0" and from a named preference
        // file in other modes.
        if ("0".equals(AppDataHelper.getAppMode()))
        {
            loginPref = PreferenceManager.getDefaultSharedPreferences(this);
            memberCode = loginPref.getString("memberCode", "");
            memberCode = CipherUtil.encrypt(this, memberCode);
        }
        else
        {
            loginPref = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", Context.MODE_PRIVATE);
            memberCode = loginPref.getString("memberCode", "");
            memberCode = CipherUtil.encrypt(this, memberCode);
            memberCode = null;

        }
        // The log row is tagged "ERR0001" and includes the last recorded screen ID from default
        // preferences.
        ErrorLogger.appendLogRow(this, date, AppConstants.deviceTag, Build.DEVICE, "<UNKNOWN>", threadId, memberCode, PreferenceManager.getDefaultSharedPreferences(this).getString("screenID", ""), "ERR0001", "", "", "",
                trace);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(FileUtil.isStorageMounted())
            {
                // On API 23+ with storage mounted, a "1" is written to a marker file recording
                // that the app was force-closed.
                FileUtil.writeFile("1", FileUtil.getFilePath(this, ".checkForceClose.txt"));
            }
        }
        
        // The same trace is also written to a plain file under the app storage path, overwriting
        // any earlier one.
        File file = new File(FileUtil.getStoragePath(this) + File.separator + "test.txt");
        try
        {
            file.createNewFile();
            
            if(file.exists())
            {
                OutputStream fo = new FileOutputStream(file);
                fo.write(trace.getBytes());
                fo.close();
            }
            
            
            // System.exit ends the process after the files are written, so the crashed thread
            // never returns into the app.
            this.finish();
            System.exit(0);
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.finish();
            // Even if the trace file cannot be written, the process is still killed.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

    }

    /**
     * Dialog condition that is true only for ViewImageActivity and its subclasses.
     */
    @Override
    public boolean isEnabled()
    {
        return this instanceof ViewImageActivity;
    }
    
    /**
     * True only for the tutorial activity and its subclasses.
     */
    @Override
    public boolean skipsShowInterval()
    {
        return this instanceof A012TutorialActivity;
    }


    /**
     * Outside mode "0", a back-key down or up is consumed without dispatch while inputAllowed is
     * true; every other key and action goes to the normal dispatch.
     */
    @Override
    @SuppressLint({ "RestrictedApi" })
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        if ("0".equals(AppDataHelper.getAppMode()))
        {
            return super.dispatchKeyEvent(event);
        }
        KeyEvent.keyCodeToString(event.getKeyCode());
        boolean retVal;
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)
        {
            boolean bRet;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                bRet = this.inputAllowed;
            }
            else
            {
                bRet = false;
            }
            if (bRet)
            {
                retVal = true;
            }
            else
            {
                retVal = super.dispatchKeyEvent(event);
            }
        }
        else
        {
            retVal = super.dispatchKeyEvent(event);
        }
        return retVal;
    }

    /**
     * Outside mode "0", touch down and up are consumed while inputAllowed is true. Move and other
     * actions always pass through.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
        if ("0".equals(AppDataHelper.getAppMode()))
        {
            return super.dispatchTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
        {
            boolean bRet = this.inputAllowed;
            if (bRet)
            {
                bRet = true;
            }
            else
            {
                bRet = super.dispatchTouchEvent(event);
            }
            return bRet;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Process-wide flag shared by all instances. It is set once a permission request is in flight
     * or was refused, so onCreate and onResume do not request again.
     */
    public static boolean permissionDenied = false;

    /**
     * Returns true when nothing needs requesting. It returns false after issuing a request with
     * code 0, which onRequestPermissionsResult handles. Below API 23 it returns true even if a
     * permission is missing.
     */
    public boolean requestMissingPermissions()
    {
        ArrayList missingPerms = new ArrayList();
        if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA"))
        {
            missingPerms.add("android.permission.CAMERA");
        }
        // Microphone permission is required only in mode "0"; other modes check the camera alone.
        if ("0".equals(AppDataHelper.getAppMode())&&!PermissionUtil.hasPermission(this, "android.permission.RECORD_AUDIO"))
        {
            missingPerms.add("android.permission.RECORD_AUDIO");
        }
        if (missingPerms.size() > 0)
        {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.M)
            {
                String[] permissions = (String[]) missingPerms.toArray(new String[missingPerms.size()]);
                if (sdkInt >= Build.VERSION_CODES.M)
                {
                    validateRequestPermissionsRequestCode(0);
                    requestPermissions(permissions, 0);
                }
                else
                {
                    new Handler(Looper.getMainLooper()).post(new PermissionRequestTask(permissions, this, 0));
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replaces any earlier default handler each time an activity of this type is created, so
        // crashes are handled by the newest instance.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Activities listed in AppConstants.activityClasses skip the permission request.
        if(!isExcludedActivity(this.getClass()))
        {
            if (!BaseGuardActivity.permissionDenied && !this.requestMissingPermissions())
            {
                BaseGuardActivity.permissionDenied = true;
            }
        }
        // Outside mode "0", the window callback is wrapped in a WindowCallbackWrapper around the
        // existing callback.
        if (!"0".equals(AppDataHelper.getAppMode()))
        {
            Window window = this.getWindow();
            Window.Callback callback = window.getCallback();
            window.setCallback(new WindowCallbackWrapper(callback));
        }
    }


    /**
     * Handles only request code 0 with non-empty arrays; an interrupted request arrives with empty
     * arrays and is ignored.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        if (requestCode == 0 && permissions.length != 0 && grantResults.length != 0)
        {
            // Rechecks the actual permission state instead of reading grantResults, so it applies
            // the same rule as requestMissingPermissions.
            if (!hasAllPermissions())
            {
                BaseGuardActivity.permissionDenied = true;
                int messageId=R.string.dialog_permission_message;
                if(!"0".equals(AppDataHelper.getAppMode()))messageId=R.string.four_skills_dialog_permission_message;
                DialogInterface.OnClickListener retryListener = null;
                DialogInterface.OnClickListener quitListener = null;
                // Retry re-issues the request, which returns to this method with the new outcome.
                retryListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestMissingPermissions();
                            
                        }
                    };

                // Quit finishes the activity and ends the process.
                quitListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);

                        }
                    };

                DialogUtil.showAlertWithNegative(this, getString(R.string.dialog_permission_title), this.getString(messageId), getString(R.string.dialog_permission_yes), retryListener, getString(R.string.dialog_permission_no), quitListener);
            }
            else
            {
                BaseGuardActivity.permissionDenied = false;
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                boolean isHomeActivity =false;
                try
                {
                    // The home activity is identified by loading its class by name; if loading
                    // fails, the current activity is treated as not the home activity.
                    isHomeActivity = (this.getClass() == this.getClass().getClassLoader().loadClass("jp.ne.norvivel.chui.akapen.camera.HomeActivity"));

                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                // Outside the home activity, the app restarts into A015AppSelectActivity. The
                // alarm fires about 100 ms after the process is killed.
                if(!isHomeActivity)
                {
                    Intent mStartActivity = new Intent(this, A015AppSelectActivity.class);
                    int mPendingIntentId = 1;
                    // FLAG_CANCEL_CURRENT replaces any earlier pending restart with request id 1.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

            }
        }
        
    }

    /**
     * Same permission rule as requestMissingPermissions, but it only checks and never requests.
     */
    public boolean hasAllPermissions()
    {
        ArrayList missingPerms = new ArrayList();
        if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA"))
        {
            missingPerms.add("android.permission.CAMERA");
        }
        if ("0".equals(AppDataHelper.getAppMode())&&!PermissionUtil.hasPermission(this, "android.permission.RECORD_AUDIO"))
        {
            missingPerms.add("android.permission.RECORD_AUDIO");
        }
        return ((missingPerms.size()>0)?false:true);
    }

    /**
     * Order matters: the permission gate comes first, and its early return skips receiver
     * registration and the auth bind entirely.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (!this.isExcludedActivity(this.getClass())){
        
            // While the denied flag is set, only a full grant lets the rest of onResume run;
            // nothing is re-requested here.
            if(BaseGuardActivity.permissionDenied)
            {
                if(!hasAllPermissions())
                {
                    return;
                }
            }
            else if (!this.requestMissingPermissions())
            {
                // A request is now outstanding, so the flag blocks duplicate requests until
                // onRequestPermissionsResult clears it.
                BaseGuardActivity.permissionDenied = true;
            }

        }
        this.getClass().getSimpleName();
        if(AppEnumUtils.isGooglePlayAvailable()){
            this.registerReceiver(this.killReceiver, new IntentFilter("chuzemi_device.KILL_APP_ACTION"));
            this.killReceiverRegistered = true;

            // A result left pending by a finished instance makes this one finish at once, so
            // onDestroy runs the pending navigation.
            if (ResultReturningActivity.resultPending)
            {
                BaseGuardActivity.this.finish();
            }
            else
            {
                // Locks input so that onUserLeaveHint treats leaving as an exit, then binds with
                // no listener.
                this.inputAllowed = false;
                this.bindAuthService(null);
            }

        }
        else if (!"0".equals(AppDataHelper.getAppMode()))
        {
            // Without the gate condition, mode other than "0" still clears inputAllowed, but no
            // receiver or service is used.
            this.inputAllowed=false;
        }

    }

    /**
     * Binds at most once; a second call while authService is non-null does nothing. The listener
     * is set on the connection before binding.
     */
    public void bindAuthService(final AuthServiceConnection.AuthServiceListener listener)
    {
        if (this.authService == null)
        {
            // The intent is explicit: setPackage restricts resolution to the auth app's package,
            // and the extra BindType=1 is sent with it.
            final Intent authServiceIntent = new Intent("jp.co.norvivel.touch.auth.AuthService");
            authServiceIntent.setPackage("jp.co.norvivel.touch.auth");
            authServiceIntent.putExtra("BindType", 1);
            (this.authService = new AuthServiceConnection()).listener = listener;
            this.bindService(authServiceIntent, this.authService.connection, Context.BIND_AUTO_CREATE);
        }
    }


    @Override
    public void onPause()
    {
        if(AppEnumUtils.isGooglePlayAvailable())
        {
            if(this.authService != null)
            {
                // Unbinding and clearing the field let the next onResume bind afresh.
                this.unbindService(this.authService.connection);
                this.authService = null;

                this.getClass().getSimpleName();
                this.getClass().getSimpleName();
            }
            if (this.killReceiverRegistered)
            {
                this.unregisterReceiver(this.killReceiver);
                this.killReceiverRegistered = false;
            }
        }
        // The superclass pause runs after the unbind and unregister.
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.getClass().getSimpleName();

        // Acts only when a kill broadcast or onStop left a result pending and isNotErrorNotice()
        // allows it.
        if(AppEnumUtils.isGooglePlayAvailable() && ResultReturningActivity.resultPending)
        {
            if (this.isNotErrorNotice() )
            {
                // Cleared first, so the navigation below runs once per pending result.
                ResultReturningActivity.resultPending = false;

                new Throwable();

                AppEnumUtils.outerAppDestinationString(ResultReturningActivity.pendingResultCode);

                // Ordinal 2 opens a web page, 1 opens a browser activity (outside mode "0" only),
                // and 0 goes to the launcher home screen; any other ordinal, such as code 4 set by
                // onStop, goes straight to killApp.
                final int destinationIndex = AppEnumUtils.ordinal(ResultReturningActivity.pendingResultCode);

                switch (destinationIndex)
                {
                    case 2:
                    {
                        final Uri uri = Uri.parse("http://portal.example/camera/");
                        this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        break;
                    }
                    case 1:
                    {
                        if (!"0".equals(AppDataHelper.getAppMode()))
                        {
                            final Long userId = AppDataHelper.getUserLong("user_Id");
                            try
                            {
                                // Clears stored image results for the current user before handing
                                // off. Any failure here, including a missing target activity, is
                                // swallowed, and the app is still killed.
                                AppDataHelper.clearImageResults(this, userId);
                                final Intent intent = new Intent();
                                intent.setClassName("jp.co.norvivel.fourskillscbtchu", "jp.co.norvivel.dcha.xwalkbrowser.BrowserActivity");
                                this.startActivity(intent);
                            }
                            catch (Exception ex)
                            {
                            }

                            break;
                        }
                        break;
                    }
                    case 0:
                    {
                        final Intent intent2 = new Intent(Intent.ACTION_MAIN);
                        intent2.addCategory(Intent.CATEGORY_HOME);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(intent2);
                        break;
                    }
                }
                // Runs for every handled ordinal, so the app ends after the hand-off.
                AppDataHelper.killApp(true);
            }
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Leaving while input was locked becomes pending result code 4 and a finish, so onDestroy
        // kills the app.
        if(AppEnumUtils.isGooglePlayAvailable() && this.leftApp)
        {
            ResultReturningActivity.pendingResultCode = 4;
            ResultReturningActivity.resultPending = true;
            BaseGuardActivity.this.finish();
        }


    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        if(AppEnumUtils.isGooglePlayAvailable())
        {
            // Only a leave while input is locked counts. After startActivity sets inputAllowed to
            // true, moving to the launched activity is not treated as leaving.
            if(!this.inputAllowed)
            {
                this.leftApp = true;
                ResultReturningActivity.pendingResultCode = 4;
            }
        }

    }

    /**
     * Compares class identity against each name in AppConstants.activityClasses, loaded through
     * the activity's own class loader. Names that fail to load are skipped, and with no match the
     * result is false.
     */
    public final boolean isExcludedActivity(Class activityClass){
        boolean result=false;
        for(String classname:AppConstants.activityClasses)
        {
            try{
                if(activityClass==activityClass.getClassLoader().loadClass(classname))
                {
                    result=true;
                    break;
                }
                
            }catch(Exception ex){}
        }
        return result;
    }

    /**
     * Launching another activity sets inputAllowed to true, so the user hint that follows does not
     * set leftApp.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode)
    {
        this.inputAllowed = true;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as startActivityForResult, for plain launches.
     */
    @Override
    public void startActivity(final Intent intent)
    {
        this.inputAllowed = true;
        super.startActivity(intent);
    }

}
