package axs.wsm.data;

/**
 * Stand-in for the host application server's data access exception, with an error code.
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Any read or write failure. */
    public static final int FAILURE = 1;
    /** The object asked for does not exist (any more). */
    public static final int NOT_FOUND = 5;

    private final int errorCode;

    public DataException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DataException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " [errorCode=" + errorCode + "]";
    }
}
