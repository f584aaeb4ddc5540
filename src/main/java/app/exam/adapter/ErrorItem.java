/*
 * One error row of a list adapter, with three display strings; as a ListItem it reports that it is
 * not a section header.
 */
package app.exam.adapter;

/**
 * エラー一覧の1行（ニックネーム、単元名、エラー内容）。isSection は常に false。
 */
public class ErrorItem implements ListItem {

	public String nickName;
	public String errorKadai;
	public String errorContent;

	public ErrorItem(String nickName, String errorKadai, String errorContent) {
		this.nickName = nickName;
		this.errorKadai = errorKadai;
		this.errorContent = errorContent;
	}

	@Override
	public boolean isSection() {
		return false;
	}

}
