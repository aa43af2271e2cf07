/*
 * Stands in for the host framework's card communication error.
 */
package jp.co.beltelio.xcp.smartcardio;

public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardException(String message) {
        super(message);
    }
}
