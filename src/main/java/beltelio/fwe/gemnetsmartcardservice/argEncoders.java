package beltelio.fwe.gemnetsmartcardservice;

public class argEncoders {
	/**
	 * Basic interface for encoding arguments into byte arrays
	 */
	public interface encoder {
	    public byte[] encode(String arg);
	}
	/**
	 * encoder for hex string elements
	 *
	 */
	public static class byteEncoder implements encoder {
		public byte[] encode(String arg) {
			// The argument must be hex text, two characters per byte.
			return Hivecodes.hexStringToByteArray(arg);
		}
	}
	/**
	 * encoder for string elements
	 *
	 */
	public static class stringEncoder implements encoder {
		public byte[] encode(String arg) {
			byte[] argArray = Hivecodes.charStringToByteArray(arg);
	        // A non-empty string becomes a 2-byte length followed by its bytes, so the result is 2
	        // + n bytes. The empty case also yields exactly 2 bytes.
	        byte[] ret = new byte[2 + argArray.length];//2 is for the length field
			if (argArray.length != 0) { //an empty string is encoded as 0xFFFF
				System.arraycopy(Hivecodes.intToTwoBytes(argArray.length), 0, ret, 0, 2);//copy the two byte length field
				System.arraycopy(argArray, 0, ret, 2, argArray.length);
			} else { //set the value to 0xFFFF in hex
				ret = Hivecodes.hexStringToByteArray("FFFF");
			}
			return ret;
		}		
	}
}
