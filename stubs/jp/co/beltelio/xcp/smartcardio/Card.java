/*
 * Stands in for the host framework's card: a reader's card, supplied by the host.
 */
package jp.co.beltelio.xcp.smartcardio;

public abstract class Card {

    public abstract ATR getATR();

    public abstract CardChannel getBasicChannel();

    public abstract void disconnect(boolean reset) throws CardException;
}
