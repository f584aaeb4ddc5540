package app.exam.model;

/**
 * One speaking_info row: its daimon number, shoumon number and recording path.
 */
public class ExamInfo {
	public String daimonNumber;
	public String shoumonNumber;
	public String path;
}
