/*
 * Stands in for the host framework's card service error.
 */
package jp.co.beltelio.xcp.smartcardservice;

public class SmartCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(Throwable cause) {
        super(cause);
    }
}
