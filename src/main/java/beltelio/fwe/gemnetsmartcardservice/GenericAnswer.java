package beltelio.fwe.gemnetsmartcardservice;

public class GenericAnswer {
	private byte status = 0x0;
	private byte[] data = null;
	private byte[] answer = null;
	private int sw = 0;
	//processes generic answers in the format:
	// 0x01 and NOT(0x01)
	//into a friendly form
	public GenericAnswer(byte[] answer, int sw) {
		// An empty answer leaves answer and data null and status 0. Success then depends on the
		// status word alone.
		if (answer.length >= 1) {
			status = answer[0];//status byte
			this.answer = copyOfRange(answer, 0, answer.length);//keep the full answer
		}
		if (answer.length > 1) {
			data = copyOfRange(answer, 1, answer.length);
		}
		this.sw = sw;
	}
	public byte getStatus() {
		return status;
	}
	public byte[] getData() {
		return data;
	}
	public boolean succeeded() {
		if (answer != null) {
			// When a body is present, 0x01 is the only success value and sw is ignored.
			if(status == 0x01) {
				return true;
			}
		} else {
			if (sw == Hivecodes.SW_SUCCESS) {
				return true;
			}
		}
		return false;
	}
	public String getExceptionMessage() {
		String eMessage = "No Exception Message";
		// Layout is a 4-byte namespace, a 2-byte exception type, then message text. A shorter body
		// carries no exception to show.
		if (data == null || data.length < 6) {
			return eMessage;
		}
		String fullMessage = "Namespace: " + Hivecodes.byteArrayToHexString(copyOfRange(data, 0, 4)) + ", Exception: " + Hivecodes.byteArrayToHexString(copyOfRange(data, 4, 6)) + ", Message: ";

		if (data.length > 6) {
			eMessage = Hivecodes.byteArrayToCharString(copyOfRange(data, 6, data.length));
		}
		return fullMessage + eMessage;
	}
	  /**
	   * end must lie between start and src.length.
	   */
	  byte[] copyOfRange(byte[] src, int start, int end) {
		  byte[] ret = new byte[end - start];
		  System.arraycopy(src,start,ret,0,ret.length);
		  return ret;
	  }
}
