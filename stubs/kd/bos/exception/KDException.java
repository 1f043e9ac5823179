// Stand-in for the host platform: the base of the platform's runtime errors.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args), cause);
    }
}
