// Stand-in for the platform's unchecked exception: carries its error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final BosErrorCode errorCode;

    public KDException(BosErrorCode errorCode, Throwable cause) {
        super(errorCode + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public BosErrorCode getErrorCode() {
        return errorCode;
    }
}
