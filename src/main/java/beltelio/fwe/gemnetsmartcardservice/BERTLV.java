/*
 * Parses and builds BER-TLV elements: a stream constructor reads the tag, then the length, then
 * exactly that many value bytes from one shared InputStream, and toBytes writes them back in the
 * same order. Multi-byte tags are kept as one int holding their raw bytes, so 5F C1 02 becomes
 * 0x5FC102 and tagToByteArray turns it back without leading zero bytes. The static findTLVByTag
 * walks consecutive top-level elements of a buffer and returns the first one whose tag matches.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BERTLV {

	private final int tag;
	private final byte[] value;
	/**
	 * Set only by the stream constructors; it stays null for elements built from a tag and value.
	 */
	private InputStream is;

	public BERTLV(byte[] tlv) throws BERTLVException {
		this(new ByteArrayInputStream(tlv));
	}

	public BERTLV(InputStream is) throws BERTLVException {
		this.is = is;
		// Order matters: tag, length and value are read in turn from the same stream position.
		this.tag = getByteTag();
		this.value = readValue(getByteLength());
	}

	private int getByteTag() throws BERTLVException {
		int t = next();
		// Low five bits all set means more tag bytes follow, which are appended in getTagId.
		if (((t & 0x1F) == 0x1F)) {
			return getTagId(t);
		} else {
			return t;
		}
	}

	private int getTagId(int tagId) throws BERTLVException {
		int b = next();

		while (!isEndOfStream(b)) {
			// Each extra byte is shifted in, and a byte with bit 7 clear ends the tag; e.g. 5F,
			// C1, 02 gives 0x5F, then 0x5FC1, then 0x5FC102.
			tagId = tagId * 256 + (b & 0x00ff);

			if ((b & 0x80) == 0x00) {
				break;
			}
			b = next();
		}

		return tagId;
	}

	private boolean isEndOfStream(int b) {
		if (b == -1) {
			return true;
		} else {
			return false;
		}
	}

	private byte[] readValue(int length) throws BERTLVException {
		byte[] bytes = new byte[length];
		// A zero length yields an empty array without touching the stream.
		if (length != 0) {
			try {
				// A single read must return the whole value, otherwise the element counts as
				// truncated.
				if (is.read(bytes) != length) {
					throw new BERTLVException("length error");
				}
			} catch (IOException e) {
				throw new BERTLVException(e);
			}
		}
		return bytes;
	}

	private int next() throws BERTLVException {
		try {
			int b = is.read();
			// End of stream mid-element is reported as an exception rather than returned as -1.
			if (b == -1) {
				throw new BERTLVException("data not found.");
			}
			return b;
		} catch (IOException e) {
			throw new BERTLVException(e);
		}
	}

	private int getByteLength() throws BERTLVException {
		int b = next();
		int length;

		// Short form: bit 7 clear means the byte itself is the length (0 to 127).
		if ((b & 0x80) == 0x00) {
			length = b & 0x00ff;
		} else {
			// Long form allows at most three length bytes, so values up to 0xFFFFFF.
			if ((b & 0x7f) > 3) {
				throw new BERTLVException("data length too large.");
			}
			length = next() & 0xFF;
			int len = (b & 0x7F) & 0xFF;

			// Big-endian accumulation; e.g. 82 01 2C reads 0x01, then 0x01 * 256 + 0x2C = 300.
			for (int i = 1; i < len; i++) {
				length = length * 256 + (next() & 0xFF);
			}
		}
		return length;
	}

	public BERTLV(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public int getTag() {
		return tag;
	}

	public int getLength() {
		return value.length;
	}
	
	public byte[] getValue() {
		return value;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(getTagValue());
			baos.write(getLengthValue());
			baos.write(value);
		} catch (IOException e) {
			throw new jp.co.beltelio.xcp.java.lang.IllegalStateException(e);
		}
		return baos.toByteArray();
	}

	public byte[] getLengthValue() {
		int length = getLength();

		// Only lengths 0 to 126 use one byte; 127 is written as 81 7F.
		if (length < 0x7f) {
			return new byte[] { (byte) length };
		}
		// The highest non-zero byte picks the form, e.g. 300 becomes 82 01 2C.
		if ((length & 0xFF000000) != 0) {
			return new byte[] { (byte) 0x84,
					(byte) ((length & 0xFF000000) >>> 24),
					(byte) ((length & 0x00FF0000) >>> 16),
					(byte) ((length & 0x0000FF00) >>> 8),
					(byte) ((length & 0x000000FF) >>> 0) };
		}
		if ((length & 0x00FF0000) != 0) {
			return new byte[] { (byte) 0x83,
					(byte) ((length & 0x00FF0000) >>> 16),
					(byte) ((length & 0x0000FF00) >>> 8),
					(byte) ((length & 0x000000FF) >>> 0) };
		}
		if ((length & 0x0000FF00) != 0) {
			return new byte[] { (byte) 0x82,
					(byte) ((length & 0x0000FF00) >>> 8),
					(byte) ((length & 0x000000FF) >>> 0) };
		}
		return new byte[] { (byte) 0x81, (byte) ((length & 0x000000FF) >>> 0) };
	}

	public byte[] getTagValue() {
		return tagToByteArray(tag);
	}

	static BERTLV findTLVByTag(byte[] data, int tag) throws BERTLVException {
		return findTLVByTag(new ByteArrayInputStream(data), tag);
	}

	static BERTLV findTLVByTag(ByteArrayInputStream in, int tag)
			throws BERTLVException {
		// An exhausted stream ends the search with null.
		if (in.available() == 0) {
			return null;
		}
		try {
			// Each call consumes one whole element, so the recursion moves element by element and
			// never looks inside nested values.
			BERTLV tlv = new BERTLV(in);
			int te = tlv.getTag();

			if (te == tag) {
				return tlv;
			}
			return findTLVByTag(in, tag);
		} catch (BERTLVException e) {
			throw new BERTLVException(e);
		}
	}

	static boolean doesExist(byte[] data, int tag) throws BERTLVException {

		if (findTLVByTag(data, tag) != null) {
			return true;
		} else {
			return false;
		}
	}

	public static byte[] tagToByteArray(int i) {
		// Leading zero bytes are dropped, so 0x5C gives one byte and 0 gives a single 00.
		if ((i & 0xFF000000) != 0) {
			return new byte[] { (byte) ((i & 0xFF000000) >>> 24),
					(byte) ((i & 0x00FF0000) >>> 16),
					(byte) ((i & 0x0000FF00) >>> 8),
					(byte) ((i & 0x000000FF) >>> 0) };
		}

		if ((i & 0xFF0000) != 0) {
			return new byte[] { (byte) ((i & 0x00FF0000) >>> 16),
					(byte) ((i & 0x0000FF00) >>> 8),
					(byte) ((i & 0x000000FF) >>> 0) };
		}

		if ((i & 0x0000FF00) != 0) {
			return new byte[] { (byte) ((i & 0x0000FF00) >>> 8),
					(byte) ((i & 0x000000FF) >>> 0) };
		}
		return new byte[] { (byte) ((i & 0x000000FF) >>> 0) };
	}
}
