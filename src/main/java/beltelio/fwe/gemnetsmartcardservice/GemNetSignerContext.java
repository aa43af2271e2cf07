/*
 * Wraps a java.security Signature as a card-service signer context: the constructor chooses the
 * algorithm and, when a key is given, starts signing; update feeds data and finish returns the
 * signature, while close does nothing.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceSignerContext;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/**
 * Implementation of SignatureCardServiceSignerContext.
 * Uses a standard java.security Signature implementation.
 *
 */
public class GemNetSignerContext implements SignatureCardServiceSignerContext {

    /**
     * This class uses a standard java.security Signature to be returned by the signature context.
     */
    private Signature signature = null;

    public GemNetSignerContext(PrivateKey key, String signatureAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException {

        this.signature = Signature.getInstance(signatureAlgorithm);
        // With a null key the Signature stays uninitialised, so later update or finish calls throw
        // SignatureException.
        if (key != null) {
            this.signature.initSign(key);
        }
    }

    public void close() throws SmartCardException, SignatureException {

    }

    public byte[] finish() throws SmartCardException, SignatureException {
        // sign() also resets the Signature, so further updates start a new signature with the same
        // key.
        return this.signature.sign();
    }


    public void update(byte[] data, int offset, int length) throws SmartCardException, SignatureException {
        this.signature.update(data, offset, length);
    }
}
