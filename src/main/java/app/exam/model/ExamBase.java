package app.exam.model;

/**
 * Holds only a label (the exams_db_version value), kept as a string.
 */
public class ExamBase {
	public String label;

	public String getLabel() {
		return label;
	}
}
