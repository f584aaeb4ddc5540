package app.exam.model;

/**
 * users テーブルの1行（UserDao.readUser が作る）。
 * 呼び出し元ごとに同じ値を別の名前で読むため、別名のフィールドは fillAliases() で元の値にそろえる。
 * 元の値: id, nickName, memberCode, sessionKey, identifierApp, appCd, slideViewPriority, returnNotifyFlg。
 */
public class UserRecord {

	public long id;
	/** = id */
	public long userId;

	public String nickName;
	/** = nickName */
	public String nickname;

	public String password;

	/** 会員コード（復号済み、null のこともある） */
	public String memberCode;
	/** = memberCode（サーバへ user_name として送る値） */
	public String userName;

	public String sessionKey;
	/** = sessionKey */
	public String session;

	public String authKey;

	public String identifierApp;
	/** = identifierApp */
	public String identifier;

	public String appCd;
	/** = appCd */
	public String appCode;

	public String memberCodeHash;

	public String slideViewPriority;
	/** = slideViewPriority */
	public String slideView;

	public String returnNotifyGuidanceShownFlg;

	public String returnNotifyFlg;
	/** = returnNotifyFlg */
	public String notifyFlag;

	public UserRecord() {
	}

	/**
	 * 別名のフィールドに元の値を写す。元の値を設定した後に呼ぶ。
	 */
	public void fillAliases() {
		userId = id;
		nickname = nickName;
		userName = memberCode;
		session = sessionKey;
		identifier = identifierApp;
		appCode = appCd;
		slideView = slideViewPriority;
		notifyFlag = returnNotifyFlg;
	}

	/** ユーザID（users._id）を文字列で返す。 */
	public String getUserId() {
		return String.valueOf(id);
	}

	public String getAppCode() {
		return appCd;
	}

	/** 返却通知の案内を表示済みか（return_notify_guidance_shown_flg が "1"）。 */
	public boolean needsNotifyGuidance() {
		return "1".equals(returnNotifyGuidanceShownFlg);
	}

	/** = needsNotifyGuidance() */
	public boolean isPremium() {
		return needsNotifyGuidance();
	}

	/** = needsNotifyGuidance() */
	public boolean isEnabled() {
		return needsNotifyGuidance();
	}

	/** 表示用の会員コード。 */
	public String displayMemberCode() {
		return memberCode;
	}

	/** = displayMemberCode() */
	public String getAccount() {
		return displayMemberCode();
	}
}
