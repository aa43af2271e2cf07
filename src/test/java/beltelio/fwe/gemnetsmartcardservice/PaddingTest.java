/*
 * Checks the PKCS#1 block layouts the service builds and the blocks stripPadding refuses.
 */
package beltelio.fwe.gemnetsmartcardservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/** The card service's PKCS#1 padding rules. */
class PaddingTest {

    private static byte[] hex(String s) {
        return Hivecodes.hexStringToByteArray(s);
    }

    @Test
    void paddingRules() throws Exception {
        GemNetSmartCardService service = TestCards.service(TestCards.card(false, 1024));
        // For 8 bytes and a 3-byte message: 00 01, then 8 - 3 - 3 = 2 bytes of FF, a 00 separator
        // and the message.
        assertArrayEquals(hex("0001ffff00010203"), service.signPad(hex("010203"), 8));

        byte[] padded = service.encryptPad(hex("010203"), 128);
        assertEquals(128, padded.length);
        assertArrayEquals(hex("0002"), java.util.Arrays.copyOf(padded, 2));
        assertArrayEquals(hex("010203"), service.stripPadding(padded));
        // Type 2 padding needs nonzero pad bytes followed by a 00; two pad bytes are enough here.
        assertArrayEquals(hex("4849"), service.stripPadding(hex("0002a1b2004849")));

        // Refused: a type 01 block, a 00 right after 00 02 with no pad bytes, and no 00 separator
        // at all.
        assertThrows(SmartCardException.class, () -> service.stripPadding(hex("000200")));
        assertThrows(SmartCardException.class, () -> service.stripPadding(hex("0001a1b2004849")));
        assertThrows(SmartCardException.class, () -> service.stripPadding(hex("0002004849")));
        assertThrows(SmartCardException.class, () -> service.stripPadding(hex("0002a1b24849")));
    }
}
