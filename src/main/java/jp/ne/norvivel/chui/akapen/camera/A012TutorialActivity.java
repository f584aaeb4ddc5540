/*
 * Tutorial screen shown before the camera screen. onCreate picks a layout by app_Cd and reads the
 * stored user's slideViewPriority. If that value is "1", it fills and shows a single page whose
 * button gets a CameraButtonListener. Otherwise it hides that page and sets up a ViewPager with
 * position indicators. moveToCamera, the ExamNavigationListener callback, records on the user's
 * row that the slides were viewed and then replaces this screen with A02CameraActivity.
 * onWindowFocusChanged switches the header theme on focus changes, behind the same early-return
 * checks as onCreate.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.rate.AppEnumUtils;

import app.ui.CameraButtonListener;
import app.ui.OnboardingPagerHelper;
import app.ui.PagerNextClickListener;
import app.ui.PageViewHolder;
import app.ui.SessionActivity;
import app.submit.HeaderView;
import app.camera.tutorial.ExamNavigationListener;
import app.camera.tutorial.TutorialPagerAdapter;
import app.exam.dao.UserDao;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;

import java.lang.ref.WeakReference;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.business.CameraFinder;
import jp.ne.norvivel.chui.akapen.camera.customUI.view.RubyTextView;

/**
 * チュートリアル画面の画面制御を行います。
 *
 */
public class A012TutorialActivity extends SessionActivity implements ExamNavigationListener {
    /**
     * Assigned only after a layout has been set in onCreate, so code that runs later must handle
     * null, as onWindowFocusChanged does.
     */
    public HeaderView header;

    /*
     * カメラ画面に移行
     *
     */
    @Override
    public void moveToCamera() {
        // For every app_Cd except "4", sets slide_view to "1" on the users row whose _id is the
        // stored user_Id. It then queries that row again and passes the cursor to readUser. The
        // cursor and the helper are closed before navigation.
        if (!"4".equals(AppDataHelper.getUserString("app_Cd"))) {
            UserDao mUserDao = new UserDao(this);
            mUserDao.open();
            long userID = AppDataHelper.getUserLong("user_Id");
            ContentValues values = new ContentValues();
            values.put("slide_view", "1");
            mUserDao.db.update("users", values, "_id" + " = '" + userID + "'", null);
            Cursor mCursor = mUserDao.db.query("users", mUserDao.columns,
                    "_id" + " = '" + userID + "'", null, null, null, null);
            mCursor.moveToFirst();
            mUserDao.readUser(mCursor);
            mCursor.close();
            mUserDao.dbHelper.close();
        }
        // Written to the shared static before the camera activity is started.
        CameraFinder.appName = "Akapen";

        final Intent mIntent = new Intent(this, A02CameraActivity.class);
        mIntent.putExtra("DIALOG_HELP_SHOW", 1);
        mIntent.putExtra("permission_back", true);

        startActivity(mIntent);
        // finish() takes the tutorial off the back stack, so Back from the camera screen does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 23 and above, returns before setContentView when the session is invalid or no
        // mem_Code is stored. The screen then stays empty and header stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!hasAllPermissions()){
                return;
            }else{
                if(AppDataHelper.getUserString("mem_Code") == null){
                    return;
                }

            }
        }

        // app_Cd "2" uses tutorial_screen_shozemi; every other value, null included, uses
        // tutorial_screen. The findViewById lookups below depend on this choice, for example the
        // RubyTextView ids in the "2" branch.
        if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
            setContentView(R.layout.tutorial_screen_shozemi);
        } else {
            setContentView(R.layout.tutorial_screen);
        }

        header = new HeaderView(this, AppDataHelper.getUserString("app_Cd"));
        AppDataHelper.setHeaderTitle(this);

        UserDao userDao = new UserDao(this);
        userDao.open();
        // The DB helper is closed right after the lookup; only the already-read record is used
        // afterwards.
        UserRecord user = userDao.findUserById(AppDataHelper.getUserLong("user_Id"));
        userDao.dbHelper.close();
        String slideView = user.slideViewPriority;

        OnboardingPagerHelper pagerHelper = new OnboardingPagerHelper(this);
        PageViewHolder secondPageHolder = new PageViewHolder(this);


        // With "1", the pager page and the next-button layout are hidden and the second page is
        // filled in. Any other value, null included, hides the second page and builds the pager
        // instead.
        if ("1".equals(slideView)) {
            pagerHelper.firstPageView.setVisibility(View.GONE);
            RelativeLayout mBtnLayout = pagerHelper.activity.findViewById(R.id.layout_nextBtn);
            if (mBtnLayout != null) {
                mBtnLayout.setVisibility(View.GONE);
            }

            // getColor returns an ARGB int, and toHexString of an opaque colour such as 0xFFCC0000
            // gives "ffcc0000". substring(2) drops the alpha digits to leave "cc0000", which is
            // passed as the format argument of the HTML string resources.
            String mColorRep = Integer.toHexString(secondPageHolder.host.getResources().getColor(R.color.txtRedColor));
            String txtRedColorRepStr = mColorRep.substring(2, mColorRep.length());

            // If Google Play is available or app_Cd is "3", the texts are HTML-formatted
            // TextViews: five for "3", three otherwise. If not, app_Cd "2" fills six
            // RubyTextViews, and every other value fills the single bottom text.
            if (AppEnumUtils.isGooglePlayAvailable() || "3".equals(AppDataHelper.getUserString("app_Cd"))) {
                final TextView mTxtView = secondPageHolder.view.findViewById(R.id.a012_text_1_2);
                mTxtView.setText(Html.fromHtml(secondPageHolder.host.getString(R.string.a012_page_1_bottom_2_chuzemi_device_1, txtRedColorRepStr)));
                final TextView mTxtView_2 = secondPageHolder.view.findViewById(R.id.a012_text_1_3);
                mTxtView_2.setText(Html.fromHtml(secondPageHolder.host.getString(R.string.a012_page_1_bottom_2_chuzemi_device_2, txtRedColorRepStr)));

                final TextView mTxtView_3;
                if ("3".equals(AppDataHelper.getUserString("app_Cd"))) {
                    mTxtView_3 = secondPageHolder.view.findViewById(R.id.a012_text_1_4);
                    mTxtView_3.setText(Html.fromHtml(secondPageHolder.host.getString(R.string.a012_first_page_2_middle_chumoshi, txtRedColorRepStr)));
                    final TextView mTxtView_4 = secondPageHolder.view.findViewById(R.id.a012_text_1_5);
                    mTxtView_4.setText(Html.fromHtml(secondPageHolder.host.getString(R.string.a012_first_page_3_middle_1_chumoshi, txtRedColorRepStr)));
                    final TextView mTxtView_5 = secondPageHolder.view.findViewById(R.id.a012_text_1_6);
                    mTxtView_5.setText(Html.fromHtml(secondPageHolder.host.getString(R.string.a012_first_page_3_middle_2_chumoshi, txtRedColorRepStr)));
                } else {
                    //それ以外
                    mTxtView_3 = secondPageHolder.view.findViewById(R.id.a012_text_1_4);
                    mTxtView_3.setText(Html.fromHtml(secondPageHolder.host.getString(R.string.a012_page_1_bottom_3_chuzemi_device, txtRedColorRepStr)));
                }

            } else {
                if ("2".equals(AppDataHelper.getUserString("app_Cd"))) {
                    // These ids belong to the shozemi layout, which is chosen only for app_Cd "2".
                    // The strings are set as they are, without Html.fromHtml.
                    final RubyTextView txt1_1 = secondPageHolder.view.findViewById(R.id.a012_txt_1_1);
                    final RubyTextView txt1_2 = secondPageHolder.view.findViewById(R.id.a012_txt_1_2);
                    final RubyTextView txt2_1 = secondPageHolder.view.findViewById(R.id.a012_txt_2_1);
                    final RubyTextView txt2_2 = secondPageHolder.view.findViewById(R.id.a012_txt_2_2);
                    final RubyTextView txt3_1 = secondPageHolder.view.findViewById(R.id.a012_txt_3_1);
                    final RubyTextView txt3_2 = secondPageHolder.view.findViewById(R.id.a012_txt_3_2);

                    txt1_1.setText(secondPageHolder.host.getString(R.string.a012_page_1_bottom_shozemi, txtRedColorRepStr));
                    txt1_2.setText(secondPageHolder.host.getString(R.string.a012_page_1_middle_1_htm_format_shozemi));
                    txt2_1.setText(secondPageHolder.host.getString(R.string.a012_page_1_middle_2_shozemi, txtRedColorRepStr));
                    txt2_2.setText(secondPageHolder.host.getString(R.string.a012_page_1_middle_3_shozemi, txtRedColorRepStr));
                    txt3_1.setText(secondPageHolder.host.getString(R.string.a012_page_1_middle_4_shozemi1, txtRedColorRepStr));
                    txt3_2.setText(secondPageHolder.host.getString(R.string.a012_page_1_middle_4_shozemi2));

                } else {
                    final TextView mTxtView = secondPageHolder.view.findViewById(R.id.a012_bottom_txt);
                    final String bottomTxt = secondPageHolder.host.getString(R.string.a012_page_1_bottom_4_htm_format, txtRedColorRepStr);
                    mTxtView.setText(Html.fromHtml(bottomTxt));
                }
            }

            // ボタンにリスナーを設定します
            secondPageHolder.button = secondPageHolder.view.findViewById(R.id.a012_goto_button);
            // The listener receives the whole holder rather than just the button.
            secondPageHolder.button.setOnClickListener(new CameraButtonListener(secondPageHolder));

            // The cast requires the button's parent to be a LinearLayout. Only the top and bottom
            // margins are replaced by the dimension; left and right keep their current values.
            if (AppEnumUtils.isGooglePlayAvailable()) {
                LinearLayout.LayoutParams linearLayoutNew = (LinearLayout.LayoutParams) secondPageHolder.button.getLayoutParams();
                int verticalPixel = (int) secondPageHolder.host.getResources().getDimension(R.dimen.a012_margin_vertical_chu_new_device);
                linearLayoutNew.setMargins(linearLayoutNew.leftMargin, verticalPixel, linearLayoutNew.rightMargin, verticalPixel);
                secondPageHolder.button.setLayoutParams(linearLayoutNew);
            }

        } else {
            // Pager path: the single-page layout is hidden and the first page is set up with
            // indicators and the adapter.
            LinearLayout secondPageLayout = findViewById(R.id.a012_second_page);

            secondPageLayout.setVisibility(View.GONE);

            // 位置表示ビューです
            pagerHelper.indicator1 = pagerHelper.firstPageView.findViewById(R.id.a012_now_page_1);
            pagerHelper.indicator2 = pagerHelper.firstPageView.findViewById(R.id.a012_now_page_2);
            pagerHelper.indicator3 = pagerHelper.firstPageView.findViewById(R.id.a012_now_page_3);

            // For app_Cd "4" only the first two position indicators are shown.
            if ("4".equals(AppDataHelper.getUserString("app_Cd"))) {
                pagerHelper.indicator3.setVisibility(View.GONE);
            }

            // 位置表示を更新します
            pagerHelper.updateIndicators(0);

            // ビューページャーのビューを取得します
            FragmentManager fragmentManager = pagerHelper.activity.getSupportFragmentManager();
            pagerHelper.pager = pagerHelper.firstPageView.findViewById(R.id.a012_view_pager);
            // PageChangeListener is an inner class created on pagerHelper, so page changes go to
            // the same helper whose indicator fields were just set.
            pagerHelper.pager.setOnPageChangeListener(pagerHelper.new PageChangeListener());

            // ビューページャーにアダプターを設定します
            TutorialPagerAdapter mAdapter = new TutorialPagerAdapter(fragmentManager);
            pagerHelper.pager.setAdapter(mAdapter);

            // The next button is used only for app_Cd "2". For other values its whole layout is
            // hidden. The listener holds the pager through a WeakReference, so it does not keep
            // the pager alive.
            pagerHelper.nextButton = pagerHelper.activity.findViewById(R.id.btnNext);
            if (pagerHelper.nextButton != null) {
                if (!"2".equals(AppDataHelper.getUserString("app_Cd"))) {
                    RelativeLayout mBtnLayout = pagerHelper.activity.findViewById(R.id.layout_nextBtn);
                    if (mBtnLayout != null) {
                        mBtnLayout.setVisibility(View.GONE);
                    }
                } else {
                    WeakReference<ViewPager> viewPagerRef = new WeakReference<>(pagerHelper.pager);
                    pagerHelper.nextButton.setOnClickListener(new PagerNextClickListener(pagerHelper, viewPagerRef));
                }
            }

            // Hides the second page after its views have been left untouched in this path.
            secondPageHolder.view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The super result is kept for every key except a long press on Menu, which is reported as
        // handled.
        boolean result = super.onKeyDown(keyCode, event);
        //メニューキー処理
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (event.isLongPress()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Back is ignored, so the user leaves this screen only through the navigation to the camera.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Repeats onCreate's early-return checks, so focus changes do nothing when onCreate
        // skipped the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!hasAllPermissions()){
                return;
            }else{
                if(AppDataHelper.getUserString("mem_Code") == null){
                    return;
                }

            }
        }

        if (header == null) {
            return;
        }
        // Theme 1 is used while focused and theme 2 after focus is lost, both for the current
        // app_Cd.
        if (hasFocus) {
            header.setHeaderTheme(1, AppDataHelper.getUserString("app_Cd"));
        } else {
            header.setHeaderTheme(2, AppDataHelper.getUserString("app_Cd"));
        }
    }
}
