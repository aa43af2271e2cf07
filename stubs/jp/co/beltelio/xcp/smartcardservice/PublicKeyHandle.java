/*
 * Stands in for the host framework's handle to a public key on a card.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.PublicKey;

public interface PublicKeyHandle extends KeyHandle {

    PublicKey getPublicKey() throws SmartCardException;
}
