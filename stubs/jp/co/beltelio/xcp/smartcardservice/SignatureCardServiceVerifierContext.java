/*
 * Stands in for the host framework's verifying context.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.SignatureException;

public interface SignatureCardServiceVerifierContext {

    void update(byte[] data, int offset, int length) throws SmartCardException, SignatureException;

    boolean finish(byte[] signature, int offset, int length) throws SmartCardException, SignatureException;

    void close() throws SmartCardException, SignatureException;
}
