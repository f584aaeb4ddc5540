/*
 * Lets the current user pick one of two modes, saves the pick as app code "0" or "3" in
 * AppDataHelper and on the user record, then opens the tutorial and finishes. On creation it reads
 * the user's exams, and when the first one has koza code "0" or "3" it clicks the matching button
 * itself, so that user passes straight through.
 */
package jp.ne.norvivel.chui.akapen.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.exam.dao.ExamDao;
import app.exam.dao.UserDao;
import app.exam.model.ExamEntry;
import app.exam.model.UserRecord;
import app.kadai.scan.AppDataHelper;
import app.ui.SessionActivity;

import java.util.List;

import jp.co.norvivel.fourskills.camera.R;

public class A09ModeSelectActivity extends SessionActivity implements View.OnClickListener {

	public Context context;

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		setContentView(R.layout.a09_mode_select);
		AppDataHelper.saveScreenId(context, "A09");

		findViewById(R.id.a09_button_akapen).setOnClickListener(this);
		findViewById(R.id.a09_button_moshi).setOnClickListener(this);

		// 登録済みのEXAMのモードに合わせて自動で選択する
		ExamDao examDao = new ExamDao(context);
		try {
			examDao.open();
			// Only the first exam decides; any other koza code, or an empty list, leaves the
			// choice to the user.
			List<ExamEntry> list = examDao.findByUser(AppDataHelper.getUserLong("user_Id"));
			if (list.size() > 0) {
				if ("0".equals(list.get(0).kozaCode)) {
					findViewById(R.id.a09_button_akapen).performClick();
				} else if ("3".equals(list.get(0).kozaCode)) {
					findViewById(R.id.a09_button_moshi).performClick();
				}
			}
		} catch (Exception e) {
		} finally {
			examDao.db.close();
		}
	}

	@Override
	public void onClick(View v) {
		UserDao dao = new UserDao(context);
		try {
			dao.open();
			UserRecord user = dao.findUserById(AppDataHelper.getUserLong("user_Id"));
			// A failed save inside a case is swallowed and the tutorial still opens, but an
			// exception from open or the lookup skips navigation.
			switch (v.getId()) {
				case R.id.a09_button_akapen:
					try {
						// モードを保存
						AppDataHelper.saveUserString("app_Cd", "0");
						dao.updateNickAndAppCd(user.id, user.nickName, "0");
					} catch (Exception e) {
					}
					break;

				case R.id.a09_button_moshi:
					try {
						// モードを保存
						AppDataHelper.saveUserString("app_Cd", "3");
						dao.updateNickAndAppCd(user.id, user.nickName, "3");
					} catch (Exception e) {
					}
					break;
			}
			Intent intent = new Intent(context, A012TutorialActivity.class);
			startActivity(intent);
			finish();
		} catch (Exception e) {
		} finally {
			dao.db.close();
		}
	}
}
