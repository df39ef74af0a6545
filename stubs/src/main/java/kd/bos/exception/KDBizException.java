/* Stand-in for the host platform class kd.bos.exception.KDBizException: a business error the platform shows to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
