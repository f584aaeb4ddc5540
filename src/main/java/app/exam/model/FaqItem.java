/*
 * One FAQ entry; the constructor stores zemiKbn as categoryId and no as faqNo.
 */
package app.exam.model;

/**
 * faq_master テーブルの1行。
 */
public class FaqItem {

	/** zemi_kbn */
	public int categoryId;
	/** no */
	public int faqNo;
	public String title;
	public String answer;

	public FaqItem(int zemiKbn, int no, String title, String answer) {
		this.categoryId = zemiKbn;
		this.faqNo = no;
		this.title = title;
		this.answer = answer;
	}
}
