/*
 * Decodes one fixed 86-byte container map record: 80 bytes of GUID information, a flags byte, a
 * padding byte, then two 16-bit key sizes stored low byte first.
 */
package beltelio.fwe.gemnetsmartcardservice;

public class ContainerMapRecord {

	public static final int LENGTH = 86;
	private int index;
	private byte[] GuidInfo = new byte[80];
	private byte flags;
	private byte RFUpadding;
	private int SigKeySize;
	private int KeyExchangeKeySize;
	
	/**
	 * The record must hold at least 86 bytes, otherwise the copies below go out of bounds.
	 */
	public ContainerMapRecord(int index, byte[] record) {
		this.index = index;
		System.arraycopy(record, 0, GuidInfo, 0, 80);
		flags = record[80];
		RFUpadding = record[81];
        // Little-endian: record[82] = 00 and record[83] = 08 give 0x0800, i.e. 2048.
        SigKeySize = ((record[83] & 0xFF) << 8 | (record[82] & 0xFF));
        KeyExchangeKeySize = ((record[85] & 0xFF) << 8 | (record[84] & 0xFF));
	}

	private static final byte VALID = (byte)0x01;

	private static final byte DEFAULT = (byte)0x02;
	
	/**
	 * Bit 0 of flags marks the record valid, and bit 1 marks the default container.
	 */
	boolean valid() {
		if ((flags & VALID) == VALID) {
			return true;
		} else {
			return false;
		}
	}

	boolean defaultContainer() {
		if ((flags & DEFAULT) == DEFAULT) {
			return true;
		} else {
			return false;
		}
	}

	public int getIndex() {
		return index;
	}

	public int getSigKeySize() {
		return SigKeySize;
	}

	public int getKeyExchangeKeySize() {
		return KeyExchangeKeySize;
	}

}
