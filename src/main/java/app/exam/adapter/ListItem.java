/*
 * Lets SectionListAdapter tell header rows from entry rows.
 */
package app.exam.adapter;

public interface ListItem {

	/**
	 * セクションかアイテムかの判断
	 */
	public boolean isSection();
}
