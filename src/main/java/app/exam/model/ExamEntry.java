package app.exam.model;

/**
 * exams テーブルの1行（ExamDao.cursorToExam が作る）。
 */
public class ExamEntry {

	/** 課題コード */
	public String kadai;

	/** 単元名 */
	public String subjectCode;

	/** zip のパス */
	public String pathZip;

	/** ファイルのベース名（timestamp 列） */
	public String timestamp;

	/** 会員コード（復号済み） */
	public String memberCode;

	public int status;

	public long userId;

	public String deviceCd;

	/** 講座コード */
	public String kozaCode;

	/** シートID */
	public String sheetId;

	/** ページ番号 */
	public String pageNo;

	/** 総ページ数 */
	public String totalPage;

	/** 1 = 壊れた TIFF */
	public int errorInfo;

	public ExamEntry() {
	}
}
