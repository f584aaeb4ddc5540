/*
 * Converts between Date and the fixed text pattern, creating a new SimpleDateFormat for each call
 * so that no formatter is shared between threads. The three aliases all return now().
 */
package app.kadai.scan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日時の文字列（"yyyy/MM/dd HH:mm:ss"）と Date の変換。
 * AppVersion.json のメンテナンス・お知らせ期間もこの形式。
 */
public class DateUtils {

	public static final String FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * 文字列を Date にする。null や形式の違う文字列は null。
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
			// into the next year. Text after the seconds is ignored, and only text that doesn't
			// start with the pattern gives null.
			return new SimpleDateFormat(FORMAT, Locale.JAPAN).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 現在日時の文字列。
	 */
	public static String now() {
		return new SimpleDateFormat(FORMAT, Locale.JAPAN).format(new Date());
	}

	/** = now() */
	public static String getCurrentTime() {
		return now();
	}

	/** = now() */
	public static String getLogTime() {
		return now();
	}

	/** = now() */
	public static String getLogTimestamp() {
		return now();
	}
}
