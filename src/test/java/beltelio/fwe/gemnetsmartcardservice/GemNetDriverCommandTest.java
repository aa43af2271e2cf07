/*
 * Checks how the driver packs a method call into APDUs: the prologue, the encoding of each
 * argument type, the refusal of arguments that do not fit the method, and chunking once a call
 * outgrows one APDU.
 */
package beltelio.fwe.gemnetsmartcardservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

class GemNetDriverCommandTest {

    private static final Hivecodes hc = Hivecodes.getInstance();

    private static CommandAPDU[] mscm(int method, apduArgument[] arguments) throws SmartCardException {
        return GemNetDriver.buildApduCommands(GemNetDriver.MSCMPORT_DEFAULT, hc.getNamespaceHivecode(15),
                hc.getNamespaceServiceTypeHivecode(15), method, "MSCM", arguments);
    }

    @Test
    void shortCommandGoesInOneApdu() throws Exception {
        CommandAPDU[] commands = mscm(Hivecodes.Method.READ_FILE,
                new apduArgument[] {new apduArgument(17, "cardid"), new apduArgument(1, "00000000")});
        assertEquals(1, commands.length);
        // Lc 0x1e = 30: an 18-byte prologue, then cardid as a two-byte length plus six bytes (8)
        // and the four-byte int (4).
        assertEquals("80c200001e" + "d800056f00c04b4e7fbd744c00044d53434d" + "0006636172646964" + "00000000",
                Hivecodes.byteArrayToHexString(commands[0].getBytes()));
    }

    @Test
    void longCommandSplitsIntoChunks() throws Exception {
        // 18 bytes of prologue and 470 of arguments: 488, twice the 244 a chunk carries
        String data = "5a".repeat(460);
        CommandAPDU[] commands = mscm(Hivecodes.Method.WRITE_FILE,
                new apduArgument[] {new apduArgument(17, "abcd"), new apduArgument(12, data)});
        assertEquals(2, commands.length);
        String first = Hivecodes.byteArrayToHexString(commands[0].getBytes());
        String second = Hivecodes.byteArrayToHexString(commands[1].getBytes());
        // Each chunk opens with D8 FF FF and two four-byte fields; the first chunk gives the
        // arguments' total 0x1d6 = 470 (6 for abcd, 4 + 460 for the array) and its own count. With
        // 255 - 11 header bytes, 244 remain, so it carries the prologue and 0xe2 = 226 argument
        // bytes.
        assertEquals("80c20000ffd8ffff000001d6000000e2" + "d800056f00c04b4e7fbdf20e00044d53434d" + "000461626364000001cc",
                first.substring(0, 88));
        // The second chunk gives offset 0xe2 and count 0xf4 = 244, ending at 226 + 244 = 470, all
        // inside the array data.
        assertEquals("80c20000ffd8ffff000000e2000000f4" + "5a".repeat(244), second);
        assertEquals(260, commands[0].getBytes().length);
    }

    @Test
    void wrongArgumentCountOrTypeRefused() {
        // READ_FILE takes a string and then a type 1 argument; a single argument, or type 12 in
        // second place, is refused.
        assertThrows(SmartCardException.class, () -> mscm(Hivecodes.Method.READ_FILE,
                new apduArgument[] {new apduArgument(17, "cardid")}));
        assertThrows(SmartCardException.class, () -> mscm(Hivecodes.Method.READ_FILE,
                new apduArgument[] {new apduArgument(17, "cardid"), new apduArgument(12, "00000000")}));
    }

    @Test
    void argumentEncodings() {
        // Type 12 gets a four-byte length, type 17 a two-byte length with FFFF for an empty
        // string, and type 11 its bytes alone.
        assertEquals("000000030a0b0c", Hivecodes.byteArrayToHexString(new apduArgument(12, "0a0b0c").apduEncoded()));
        assertEquals("00026162", Hivecodes.byteArrayToHexString(new apduArgument(17, "ab").apduEncoded()));
        assertEquals("ffff", Hivecodes.byteArrayToHexString(new apduArgument(17, "").apduEncoded()));
        assertEquals("0102", Hivecodes.byteArrayToHexString(new apduArgument(11, "0102").apduEncoded()));
    }
}
