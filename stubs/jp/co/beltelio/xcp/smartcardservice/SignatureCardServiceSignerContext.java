/*
 * Stands in for the host framework's signing context.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.SignatureException;

public interface SignatureCardServiceSignerContext {

    void update(byte[] data, int offset, int length) throws SmartCardException, SignatureException;

    byte[] finish() throws SmartCardException, SignatureException;

    void close() throws SmartCardException, SignatureException;
}
