/*
 * Carries an int error code in a checked exception whose message includes it; callers read it back
 * with getExceptionCode, as the tests do.
 */
package pax.ecr.protocol.exception;

/**
 * A protocol failure, carrying one of the error codes described in EcrProtocolHost.
 */
public class EcrProtocolException extends Exception {

    private int exceptionCode;

    public EcrProtocolException(int exceptionCode) {
        super("EcrProtocolException code = " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
