/*
 * Stands in for the host framework's handle to a certificate on a card.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.cert.X509Certificate;

public interface CertificateHandle extends ObjectHandle {

    X509Certificate getCertificate() throws SmartCardException;

    PublicKeyHandle getPublicKeyHandle() throws SmartCardException;
}
