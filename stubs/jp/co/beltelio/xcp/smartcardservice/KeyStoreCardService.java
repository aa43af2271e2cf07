/*
 * Stands in for the host framework's card service that lists the card's certificates and keys.
 */
package jp.co.beltelio.xcp.smartcardservice;

public interface KeyStoreCardService {

    CertificateHandle[] getCertificateEntries() throws SmartCardException;

    ObjectHandle[] getEntries() throws SmartCardException;

    KeyPairEntry[] getKeyPairEntries() throws SmartCardException;
}
