package app.error;

/**
 * detailMessage holds an error code name that ErrorHandler.showError looks up when no code is
 * passed. The default text matches no ErrorCode.
 */
public class AppException extends Exception {

    public String detailMessage = "Unexpected error";

    public AppException(String message, String detailMessage, Throwable cause) {
        super(message, cause);
        this.detailMessage = detailMessage;
    }

    public AppException() {
        super();
    }

    public AppException(String detailMessage) {
        super();
        this.detailMessage = detailMessage;
    }

    public AppException(String message, String detailMessage) {
        super(message);
        this.detailMessage = detailMessage;
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }

}
