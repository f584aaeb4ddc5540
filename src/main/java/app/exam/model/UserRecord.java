/*
 * One user as plain public fields, with three readers: the app code, whether the guidance flag
 * equals "1", and the member code for display.
 */
package app.exam.model;

/**
 * users テーブルの1行（UserDao.readUser が作る）。
 */
public class UserRecord {

	public long id;

	public String nickName;

	public String password;

	/** 会員コード（復号済み、null のこともある） */
	public String memberCode;

	public String sessionKey;

	public String authKey;

	public String identifierApp;

	public String appCd;

	public String memberCodeHash;

	public String slideViewPriority;

	public String returnNotifyGuidanceShownFlg;

	public String returnNotifyFlg;

	public UserRecord() {
	}

	public String getAppCode() {
		return appCd;
	}

	/** 返却通知の案内を表示済みか（return_notify_guidance_shown_flg が "1"）。 */
	public boolean isNotifyGuidanceShown() {
		// Any value other than exactly "1", null included, counts as not shown.
		return "1".equals(returnNotifyGuidanceShownFlg);
	}

	/** 表示用の会員コード。 */
	public String displayMemberCode() {
		return memberCode;
	}
}
