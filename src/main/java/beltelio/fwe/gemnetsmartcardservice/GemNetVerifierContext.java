/*
 * Implements the verifier context without any state: update and close ignore their input, and
 * finish never consults it.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.security.SignatureException;

import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceVerifierContext;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/**
 * Not implemented: finish always returns false.
 */
public class GemNetVerifierContext implements SignatureCardServiceVerifierContext {
	public GemNetVerifierContext() {
	}

	public void close() throws SmartCardException, SignatureException {}

	public boolean finish(byte[] signature, int offset, int length) throws SmartCardException, SignatureException {
		return false;
	}

	/**
	 * Data passed in is dropped, so calls may come in any order.
	 */
	public void update(byte[] data, int offset, int length) throws SmartCardException, SignatureException {}
}
