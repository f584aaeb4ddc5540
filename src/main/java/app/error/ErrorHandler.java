/*
 * Maps error code names to string resources and logs errors through ErrorLogger. ErrorCode pairs
 * each name with a message resource and a log-format resource; getErrorMessage turns a name into
 * its message through the application context. showError resolves a code, stores it on this
 * instance and in ErrorLogger's static fields along with the screen ID and log text, then posts
 * event AAA. Names are matched exactly and case-sensitively, so an unknown name yields null.
 */
package app.error;

import android.content.Context;

import app.errorlog.ErrorLogger;

import jp.co.norvivel.fourskills.camera.R;
import jp.ne.norvivel.chui.akapen.camera.CustomApplication;

public class ErrorHandler {

	/**
	 * Name of the last code showError resolved; an unknown code leaves it unchanged, and it is
	 * null until a known code is seen.
	 */
	public String errorCode = null;

	public enum ErrorCode {
		ERR0001(R.string.error_message_ERR0001, R.string.error_log_ERR0001),
		ERR0002(R.string.error_message_ERR0002, R.string.error_log_ERR0002),
		ERR0003(R.string.error_message_ERR0003, R.string.error_log_ERR0003),
		ERR0004(R.string.error_message_ERR0004, R.string.error_log_ERR0004),
		ERR0005(R.string.error_message_ERR0005, R.string.error_log_ERR0005),
		ERR0006(R.string.error_message_ERR0006, R.string.error_log_ERR0006),
		ERR0007(R.string.error_message_ERR0007, R.string.error_log_ERR0007),
		/**
		 * The _FOUR_SKILLS variants have their own messages but share the plain code's log
		 * resource, e.g. ERR0007_FOUR_SKILLS logs with error_log_ERR0007.
		 */
		ERR0007_FOUR_SKILLS(R.string.error_message_ERR0007_FOUR_SKILLS,
				R.string.error_log_ERR0007),
		ERR0008(R.string.error_message_ERR0008, R.string.error_log_ERR0008),
		ERR0008_FOUR_SKILLS(R.string.error_message_ERR0008_FOUR_SKILLS,
				R.string.error_log_ERR0008),
		ERR0009(R.string.error_message_ERR0009, R.string.error_log_ERR0009),
		ERR0010(R.string.error_message_ERR0010, R.string.error_log_ERR0010),
		ERR0011(R.string.error_message_ERR0011, R.string.error_log_ERR0011),
		ERR0012(R.string.error_message_ERR0012, R.string.error_log_ERR0012),
		ERR0013(R.string.error_message_ERR0013, R.string.error_log_ERR0013),
		ERR0014(R.string.error_message_ERR0014, R.string.error_log_ERR0014),
		ERR0015(R.string.error_message_ERR0015, R.string.error_log_ERR0015),
		ERR0016(R.string.error_message_ERR0016, R.string.error_log_ERR0016),
		ERR0017(R.string.error_message_ERR0017, R.string.error_log_ERR0017),
		ERR0018(R.string.error_message_ERR0018, R.string.error_log_ERR0018),
		ERR0019(R.string.error_message_ERR0019, R.string.error_log_ERR0019),
		ERR0020(R.string.error_message_ERR0020, R.string.error_log_ERR0020),
		ERR0021(R.string.error_message_ERR0021, R.string.error_log_ERR0021),
		ERR0022(R.string.error_message_ERR0022, R.string.error_log_ERR0022),
		ERR0023(R.string.error_message_ERR0023, R.string.error_log_ERR0023),
		ERR0024(R.string.error_message_ERR0024, R.string.error_log_ERR0024),
		ERR0025(R.string.error_message_ERR0025, R.string.error_log_ERR0025),
		ERR0026(R.string.error_message_ERR0026, R.string.error_log_ERR0026),
		ERR0027(R.string.error_message_ERR0027, R.string.error_log_ERR0027),
		ERR0028(R.string.error_message_ERR0028, R.string.error_log_ERR0028),
		ERR0029(R.string.error_message_ERR0029, R.string.error_log_ERR0029),
		/**
		 * No ERR0030 or ERR0031 entries exist, so fromName returns null for those names.
		 */
		ERR0032(R.string.error_message_ERR0032, R.string.error_log_ERR0032),
		ERR0033(R.string.error_message_ERR0033, R.string.error_log_ERR0033),
		ERR0034(R.string.error_message_ERR0034, R.string.error_log_ERR0034),
		ERR0035(R.string.error_message_ERR0035, R.string.error_log_ERR0035),
		ERR0036(R.string.error_message_ERR0036, R.string.error_log_ERR0036),
		ERR0037(R.string.error_message_ERR0037, R.string.error_log_ERR0037),
		ERR0038(R.string.error_message_ERR0038, R.string.error_log_ERR0038),
		ERR0039(R.string.error_message_ERR0039, R.string.error_log_ERR0039),
		ERR0040(R.string.error_message_ERR0040, R.string.error_log_ERR0040),
		ERR0041(R.string.error_message_ERR0041, R.string.error_log_ERR0041),
		ERR0042(R.string.error_message_ERR0042, R.string.error_log_ERR0042),
		ERR0043(R.string.error_message_ERR0043, R.string.error_log_ERR0043),
		ERR0044(R.string.error_message_ERR0044, R.string.error_log_ERR0044),
		ERR0045(R.string.error_message_ERR0045, R.string.error_log_ERR0045),
		ERR0046(R.string.error_message_ERR0046, R.string.error_log_ERR0046),
		ERR0047(R.string.error_message_ERR0047, R.string.error_log_ERR0047);

		/**
		 * R.string resource IDs: messageResId is the text getErrorMessage returns, and logResId is
		 * a format string that showError fills with its errorMessage argument.
		 */
		public int messageResId;
		public int logResId;

		ErrorCode(int messageResId, int logResId) {
			this.messageResId = messageResId;
			this.logResId = logResId;
		}

		/**
		 * Linear scan over values(); fromName(null) returns null because name() never equals null,
		 * and "err0006" also returns null because matching is case-sensitive.
		 */
		public static ErrorCode fromName(String name) {
			for (ErrorCode code : ErrorCode.values()) {
				if (code.name().equals(name))
					return code;
			}
			return null;
		}

	}

	/**
	 * Static method to retrieve the error message for an error code.
	 * Returns null if the code is unknown.
	 */
	public static String getErrorMessage(String errorCode) {
		ErrorCode code = ErrorCode.fromName(errorCode);
		if (code != null) {
			// Uses the static application context, so no caller context is needed, but
			// CustomApplication.appContext must already be set.
			return CustomApplication.appContext.getString(code.messageResId);
		}
		return null;
	}

	/**
	 * Log application exceptions.
	 */
	public void showError(
			String errorCode,
			AppException e,
			Context context,
			String screenID,
			String errorMessage) throws AppException {

		// With no explicit code, the exception's errorCode is read as the code name. In that
		// case e must not be null.
		if (errorCode == null) {
			errorCode = e.errorCode;
		}

		// The code may be the AppException default text, which matches no enum name and takes the
		// unknown branch.
		ErrorCode code = ErrorCode.fromName(errorCode);

		ErrorLogger.screenId = screenID;

		if (code != null) {
			this.errorCode = code.name();
			ErrorLogger.errorCode = code.name();
			// The log text is formatted with errorMessage as the format argument of the code's log
			// resource.
			ErrorLogger.eventMessage = context.getString(code.logResId, errorMessage);
		} else {
			// On an unknown code, ErrorLogger.errorCode and eventMessage keep what the previous
			// call left, and e.getMessage() requires e to be non-null here as well.
			System.out.println("Unknown exception occured, lets log it for further debugging." + e.getMessage());
			e.printStackTrace();
		}

		// Log the error
		ErrorLogger.postEvent(context, ErrorLogger.EventCode.AAA.ordinal(), 0, 0);

	}

}
