package app.error;

/**
 * errorCode holds an error code name that ErrorHandler.showError looks up when no code is
 * passed. The default text matches no ErrorCode.
 */
public class AppException extends Exception {

    public String errorCode = "Unexpected error";

    public AppException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public AppException() {
        super();
    }

    public AppException(String errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public AppException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }

}
