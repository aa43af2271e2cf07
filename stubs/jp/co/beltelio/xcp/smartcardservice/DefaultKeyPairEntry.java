/*
 * Stands in for the host framework's key pair made of a certificate and its private key; the public key is the certificate's.
 */
package jp.co.beltelio.xcp.smartcardservice;

public class DefaultKeyPairEntry implements KeyPairEntry {

    private final CertificateHandle certificate;
    private final PrivateKeyHandle privateKey;

    public DefaultKeyPairEntry(CertificateHandle certificate, PrivateKeyHandle privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public PublicKeyHandle getPublic() throws SmartCardException {
        return certificate.getPublicKeyHandle();
    }

    public PrivateKeyHandle getPrivate() {
        return privateKey;
    }
}
