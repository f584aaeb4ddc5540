/*
 * Plain data holder for one error entry; every field is public and starts as null or zero.
 */
package app.exam.model;

/**
 * error_exams テーブルの1行（ErrorExamDao が作る）、またはダウンロードしたエラー一覧の1件（ErrorExamSync が作る）。
 */
public class ErrorExamRecord {

	public String kadai;
	/** 単元名 */
	public String subjectCode;
	/** 受付日 */
	public String createdDate;
	public String nickName;
	public String errorContent;
	public String memberCode;
	public long userId;

	public ErrorExamRecord() {
	}

}
