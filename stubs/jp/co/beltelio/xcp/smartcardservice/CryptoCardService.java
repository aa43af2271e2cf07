/*
 * Stands in for the host framework's card service that encrypts and decrypts with the card's keys.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface CryptoCardService {

    byte[] crypto(KeyHandle key, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;

    byte[] crypto(KeyPairEntry keyPair, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;

    byte[] decrypto(KeyHandle key, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;

    byte[] decrypto(KeyPairEntry keyPair, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
}
