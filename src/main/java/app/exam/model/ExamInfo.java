package app.exam.model;

/**
 * Plain holder for an exam's title, detail and record label text.
 */
public class ExamInfo {
	public String title;
	public String detail;
	public String recordLabel;
}
