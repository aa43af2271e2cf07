package beltelio.fwe.gemnetsmartcardservice;

import java.util.Arrays;

public class MSCMAnswer {
	private byte[] ns = null;
	private byte[] t = null;
	private byte[] data = null;
	private int sw = 0;
	public MSCMAnswer(byte[] answer, int sw) {
		// Layout is a 4-byte namespace, a 2-byte type, then optional data. Shorter answers leave
		// ns and t null, so success falls back to the status word.
		if (answer != null && answer.length >= 6) {//get namespace, type, and data
			ns = copyOfRange(answer, 0, 4);
			t = copyOfRange(answer, 4, 6);
			if (answer.length > 6) {
				data = copyOfRange(answer, 6, answer.length);
			}
		}
		this.sw = sw;
	}
	public String getExceptionMessage() {
		String eMessage = "No Exception Message";
		String fullMessage = "Namespace: " + Hivecodes.byteArrayToHexString(ns) + ", Exception: " + Hivecodes.byteArrayToHexString(t) + ", Message: ";
		
		if (data != null) {
			eMessage = Hivecodes.byteArrayToCharString(data);
		}
		return fullMessage + eMessage;
	}
	public byte[] getNamespace() {
		return ns;
	}
	public byte[] getType() {
		return t;
	}
	public boolean succeeded() {
			if(ns != null && t != null) { //if the namespace and type bytes were found
				// The type bytes are read high byte first: 0x12 0x34 gives 0x1234.
				Integer typeInt = new Integer((t[0] & 0xFF) << 8 | (t[1] & 0xFF)); //convert type bytes to an integer
				//if type is not an exception type, the operation was successful.
				return !Hivecodes.getInstance().isException(typeInt);
			} else if (sw == Hivecodes.SW_SUCCESS) {
				return true;
			}
		return false;	
	}

	public byte[] getData(int type) {
		if (Hivecodes.getInstance().isTypeArray(type)) {
			// Array types carry a 4-byte length prefix, which is dropped here. data must be
			// non-null in that case.
			return copyOfRange(data, 4, data.length);
		} else {
			return data;
		}
	}	
	/**
	 * Verifies that the type returned matches the expected type.  Note that it is
	 * not this functions purpose to determine whether or not this type is actually
	 * an exception - it just checks that the types match.
	 */
	public boolean verifyReturnType(int namespace, int type) {
		
		// A type of 0 matches an answer that had no namespace or type bytes at all.
		if ((type == 0) && (ns == null) && (t == null)) {
			return true;
		}
		
		Hivecodes hc = Hivecodes.getInstance();
		// Namespace and type must equal the card codes for the expected values. Array payloads
		// must also agree with their length prefix.
		return (Arrays.equals(ns, hc.getNamespaceHivecode(namespace))) && (Arrays.equals(t, hc.getTypeHivecode(type))) && (verifyArrayData(type));
	}

	public boolean verifyArrayData(int type) {
		if (Hivecodes.getInstance().isTypeArray(type)) {
			// Example: 12 bytes of data whose first 4 bytes encode 8 pass; any other count fails.
			int length = Hivecodes.fourBytesToInt(copyOfRange(data, 0, 4));
			if (length == data.length - 4) {//the -4 takes care of the first four data bytes, which represent the array length
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	  static byte[] copyOfRange(byte[] src, int start, int end) {
		  byte[] ret = new byte[end - start];
		  System.arraycopy(src,start,ret,0,ret.length);
		  return ret;
	  }
}
