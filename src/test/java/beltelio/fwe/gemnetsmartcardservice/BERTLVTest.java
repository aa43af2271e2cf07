/*
 * Checks BER-TLV length encoding in its short and long forms, multi-byte tags, and the refusal of
 * truncated or overlong input.
 */
package beltelio.fwe.gemnetsmartcardservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BERTLVTest {

    @Test
    void shortAndLongLengthsEncodeAndParseBack() throws Exception {
        // Lengths up to 127 take one byte; 200 needs 0x81 plus C8, 300 needs 0x82 plus 01 2C, and
        // 70000 = 0x011170 needs 0x83 plus three bytes.
        assertArrayEquals(new byte[] {0x05}, new BERTLV(0x53, new byte[5]).getLengthValue());
        assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xC8}, new BERTLV(0x53, new byte[200]).getLengthValue());
        assertArrayEquals(new byte[] {(byte) 0x82, 0x01, 0x2C}, new BERTLV(0x53, new byte[300]).getLengthValue());
        assertArrayEquals(new byte[] {(byte) 0x83, 0x01, 0x11, 0x70}, new BERTLV(0x53, new byte[70000]).getLengthValue());
        byte[] value = new byte[300];
        value[299] = 7;
        BERTLV parsed = new BERTLV(new BERTLV(0x53, value).toBytes());
        assertEquals(0x53, parsed.getTag());
        assertArrayEquals(value, parsed.getValue());
    }

    @Test
    void multiByteTag() throws Exception {
        // 5F ends in five set bits, so more tag bytes follow; C1 has its top bit set and
        // continues, 02 ends the tag, then come length 03 and the value.
        byte[] tlv = Hivecodes.hexStringToByteArray("5fc10203010203");
        BERTLV parsed = new BERTLV(tlv);
        assertEquals(0x5FC102, parsed.getTag());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getValue());
        assertArrayEquals(tlv, parsed.toBytes());
    }

    @Test
    void truncatedOrOversizedInputRefused() {
        assertThrows(BERTLVException.class, () -> new BERTLV(new byte[] {0x53}));
        assertThrows(BERTLVException.class, () -> new BERTLV(new byte[] {0x53, 0x05, 1, 2}));
        assertThrows(BERTLVException.class, () -> new BERTLV(new byte[] {0x5F}));
        // A four-byte length form (0x84) is refused even though it declares 1 and one value byte
        // follows.
        assertThrows(BERTLVException.class, () -> new BERTLV(Hivecodes.hexStringToByteArray("53840000000100")));
    }
}
