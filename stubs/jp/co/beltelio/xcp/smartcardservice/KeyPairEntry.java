/*
 * Stands in for the host framework's key pair on a card.
 */
package jp.co.beltelio.xcp.smartcardservice;

public interface KeyPairEntry {

    PublicKeyHandle getPublic() throws SmartCardException;

    PrivateKeyHandle getPrivate();
}
