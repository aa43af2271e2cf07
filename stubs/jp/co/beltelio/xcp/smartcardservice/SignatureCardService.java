/*
 * Stands in for the host framework's card service that makes signer and verifier contexts.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public interface SignatureCardService {

    SignatureCardServiceSignerContext createSignerContext(PrivateKeyHandle privateKeyHandle, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException;

    SignatureCardServiceSignerContext createSignerContext(KeyPairEntry keyPair, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException;

    SignatureCardServiceVerifierContext createVerifierContext(PublicKeyHandle publicKeyHandle, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException;

    SignatureCardServiceVerifierContext createVerifierContext(KeyPairEntry keyPair, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException;
}
