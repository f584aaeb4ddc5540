package app.exam.model;

/**
 * Holds only an exam id, kept as a string.
 */
public class ExamBase {
	public String id;
}
