/*
 * Header row holding a title; isSection always reports true.
 */
package app.exam.adapter;

public class SectionItem implements ListItem {

	public String title;

	public SectionItem(String title) {
		this.title = title;
	}

	@Override
	public boolean isSection() {
		return true;
	}

}
