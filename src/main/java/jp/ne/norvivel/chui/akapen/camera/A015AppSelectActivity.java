/*
 * Acts as an entry screen that sends the user on to HomeActivity with an app mode of "0" or "1".
 * onCreate drops a duplicate launcher start, sets mode "1" by default, clears stored image results
 * for the user found by the saved member code, and wires both buttons. onResume clicks a button by
 * code: a VIEW intent with data picks the akapen path, and otherwise the four skills path is taken
 * when that app is available or the extra asks for it. Each listener sets the mode, forwards
 * hashData, starts HomeActivity and finishes.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.rate.AppEnumUtils;
import app.ui.BaseGuardActivity;
import app.kadai.scan.AppDataHelper;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;

import java.util.Locale;

import jp.co.norvivel.fourskills.camera.R;

/**
 * This activity shows and manipulate on App Selection View.
 * 
 */
public class A015AppSelectActivity extends BaseGuardActivity {

    /** The string log tag. */
    public static final String logTag = A015AppSelectActivity.class.getSimpleName();

    /** The akapen button. */
    public Button akapenButton;

    /** The four skills button. */
    public Button fourSkillsButton;
    
    /**
     * Set only from a VIEW intent's data; otherwise it stays null and is still sent as the
     * "hash_data" extra.
     */
    public String hashData;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A launcher start that lands on top of an existing task finishes this new instance at
        // once.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Mode "1" holds until a button listener sets it again.
        AppDataHelper.setAppMode("1");
        
        // delete old photos
        SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("current_user_info_GJO", MODE_PRIVATE);
        // Without a saved member code the photo cleanup is skipped.
        String memberCode = pref.getString("mem_Code", null);
        if (memberCode != null) {
            UserDao userDao = null;
            try {
                userDao = new UserDao(this);
                userDao.open();
                UserRecord user = userDao.findUserByMemberCode(memberCode);
                AppDataHelper.clearImageResultsFor(this, user);
            } catch (Exception e) {
                // Exceptions are swallowed so startup goes on even if the cleanup fails.
                e.toString();
            } finally {
                // userDao may still be null here if its constructor threw.
                if (userDao != null) {
                    userDao.dbHelper.close();
                }
            }
        }
        
        this.setContentView(R.layout.a015_app_select);
        // Save screen id
        AppDataHelper.saveScreenId(this, "A015");
        
        // Find button objects and attach listener to them
        akapenButton = this.findViewById(R.id.a015_button_akapen);
        akapenButton.setOnClickListener(akapenClickListener);
        fourSkillsButton = this.findViewById(R.id.a015_button_four_skills);
        fourSkillsButton.setOnClickListener(fourSkillsClickListener);
    }
    
    @Override
    public void onBackPressed() {
        // disable.
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = getIntent().getData();
            // A VIEW intent without data returns and leaves the buttons for a manual choice.
            if (uri == null) { return; }
            // The last path segment becomes hashData, so a path ending in /abc123 gives "abc123".
            hashData = uri.getLastPathSegment();
            String.format(Locale.JAPANESE, "hashData:[%s]", hashData);
            String.format(Locale.JAPANESE, "scheme:[%s]", uri.getScheme());
            akapenButton.callOnClick();
        } else {
            if (AppEnumUtils.isFourSkillsAppAvailable() || getIntent().getBooleanExtra("is_launch_from_gjo_app", false)) {
                fourSkillsButton.callOnClick();
            } else {
                // With no automatic route, the screen waits for a button tap.
                return;
            }
        }
        
    }

    /** The akapen button click listener */
    public final View.OnClickListener akapenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppDataHelper.setAppMode("0");
            Intent intent = new Intent(A015AppSelectActivity.this, HomeActivity.class);
            intent.putExtra("hash_data", hashData);
            A015AppSelectActivity.this.startActivity(intent);
            // Finishing after the start takes this screen off the back stack.
            finish();
        }
    };
    
    /** The four skills button click listener */
    public final View.OnClickListener fourSkillsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppDataHelper.setAppMode("1");
            Intent intent = new Intent(A015AppSelectActivity.this, HomeActivity.class);
            intent.putExtra("hash_data", hashData);
            A015AppSelectActivity.this.startActivity(intent);
            finish();
        }
    };
}
