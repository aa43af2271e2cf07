/*
 * Checked exception for BER-TLV parsing failures, carrying a message, a cause, or both.
 */
package beltelio.fwe.gemnetsmartcardservice;

public class BERTLVException extends Exception {

	private static final long serialVersionUID = 2010832562438711478L;


	public BERTLVException(String message) {
		super(message);
	}

	public BERTLVException(String message, Throwable cause) {
		super(message, cause);
	}

	public BERTLVException(Throwable cause) {
		super(cause);
	}

	

}
