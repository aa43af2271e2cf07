/*
 * Stands in for the host framework's channel to a card, supplied with the card.
 */
package jp.co.beltelio.xcp.smartcardio;

public abstract class CardChannel {

    public abstract Card getCard();

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;
}
