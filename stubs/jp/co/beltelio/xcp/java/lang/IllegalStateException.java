/*
 * Stands in for the host framework's IllegalStateException.
 */
package jp.co.beltelio.xcp.java.lang;

public class IllegalStateException extends java.lang.IllegalStateException {

    private static final long serialVersionUID = 1L;

    public IllegalStateException(Throwable cause) {
        super(cause);
    }
}
