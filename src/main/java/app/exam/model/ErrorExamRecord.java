package app.exam.model;

/**
 * error_exams テーブルの1行（ErrorExamDao が作る）、またはダウンロードしたエラー一覧の1件（ErrorExamSync が作る）。
 * 別名は fillAliases() でそろえる。
 */
public class ErrorExamRecord {

	public String kadai;
	/** 単元名 */
	public String subjectCode;
	/** 受付日 */
	public String createdDate;
	/** = createdDate */
	public String receiptDate;
	public String nickName;
	/** = nickName */
	public String testName;
	public String errorContent;
	/** = errorContent */
	public String errorCode;
	public String memberCode;
	public long userId;

	public ErrorExamRecord() {
	}

	/**
	 * 別名のフィールドに元の値を写す。元の値を設定した後に呼ぶ。
	 */
	public void fillAliases() {
		receiptDate = createdDate;
		testName = nickName;
		errorCode = errorContent;
	}
}
