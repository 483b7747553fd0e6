package stubs.server;

/**
 * Stands in for the app's HTTP server: an answer with code != 0. Codes: 1 token missing or
 * invalid, 2 target gone or not allowed, 3 any other failure; msg is shown to the user.
 */
public class ApiException extends Exception {

    public static final int TOKEN_INVALID = 1;
    public static final int GONE = 2;
    public static final int FAILED = 3;

    private final int mCode;

    public ApiException(int code, String msg) {
        super(msg);
        mCode = code;
    }

    public static ApiException failed(String msg) {
        return new ApiException(FAILED, msg);
    }

    public int getCode() {
        return mCode;
    }
}
