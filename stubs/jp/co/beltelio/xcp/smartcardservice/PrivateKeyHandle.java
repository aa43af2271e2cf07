/*
 * Stands in for the host framework's handle to a private key on a card.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.PrivateKey;

public interface PrivateKeyHandle extends KeyHandle {

    PrivateKey getPrivateKey() throws SmartCardException;
}
