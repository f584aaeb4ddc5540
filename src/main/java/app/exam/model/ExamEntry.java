package app.exam.model;

/**
 * exams テーブルの1行（ExamDao.cursorToExam が作る）。
 * 元の値は ExamDao の名前（kadai ... errorInfo）。画面側で使う別名は fillAliases() でそろえる。
 */
public class ExamEntry {

	/** 課題コード */
	public String kadai;
	/** = kadai */
	public String examCode;
	/** = kadai */
	public String examId;
	/** = kadai */
	public String code;

	/** 単元名 */
	public String subjectCode;
	/** = subjectCode */
	public String name;

	/** zip のパス */
	public String pathZip;
	/** = pathZip */
	public String filePath;

	/** ファイルのベース名（timestamp 列） */
	public String timestamp;
	/** = timestamp */
	public String fileBaseName;

	/** 会員コード（復号済み） */
	public String memberCode;
	/** = memberCode */
	public String kadaiCode;

	public int status;
	/** = status */
	public int sortOrder;

	public long userId;

	public String deviceCd;

	/** 講座コード */
	public String kozaCode;
	/** = kozaCode */
	public String formType;
	/** = kozaCode */
	public String appClass;
	/** = kozaCode */
	public String appCode;

	/** シートID */
	public String sheetId;
	/** = sheetId */
	public String answerCode;

	/** ページ番号 */
	public String pageNo;
	/** = pageNo */
	public String pageFileName;
	/** = pageNo */
	public String pageCode;

	/** 総ページ数 */
	public String totalPage;
	/** = totalPage */
	public String pageNumber;
	/** = totalPage */
	public String pageNote;

	/** 1 = 壊れた TIFF */
	public int errorInfo;
	/** = errorInfo */
	public int completed;
	/** = errorInfo */
	public int errorState;

	public ExamEntry() {
	}

	/**
	 * 別名のフィールドに元の値を写す。元の値を設定した後に呼ぶ。
	 */
	public void fillAliases() {
		examCode = examId = code = kadai;
		name = subjectCode;
		filePath = pathZip;
		fileBaseName = timestamp;
		kadaiCode = memberCode;
		sortOrder = status;
		formType = appClass = appCode = kozaCode;
		answerCode = sheetId;
		pageFileName = pageCode = pageNo;
		pageNumber = pageNote = totalPage;
		completed = errorState = errorInfo;
	}
}
