/*
 * Checks how the two answer types turn raw reply bytes plus a status word into success, typed data
 * and exception text, and how ContainerMapRecord reads flags and key sizes from one record.
 */
package beltelio.fwe.gemnetsmartcardservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The card's answers, and the container map records it stores. */
class AnswerTest {

    private static byte[] hex(String s) {
        return Hivecodes.hexStringToByteArray(s);
    }

    @Test
    void mscmResultChecksItsType() {
        // Ten bytes: four of namespace code, two of type code, then the four-byte value, which
        // getData(1) returns and which reads as 3, while a check against type 3 fails.
        MSCMAnswer int32 = new MSCMAnswer(hex("00d25d1c61c000000003"), 0x9000);
        assertTrue(int32.succeeded());
        assertTrue(int32.verifyReturnType(0, 1));
        assertFalse(int32.verifyReturnType(0, 3));
        assertEquals(3, Hivecodes.fourBytesToInt(int32.getData(1)));

        // Here a four-byte length of 2 comes before the bytes; the next answer claims 5 but holds
        // 2, so its type check fails.
        MSCMAnswer bytes = new MSCMAnswer(hex("00d25d1c45a3000000020a0b"), 0x9000);
        assertTrue(bytes.verifyReturnType(0, 12));
        assertArrayEquals(hex("0a0b"), bytes.getData(12));
        assertFalse(new MSCMAnswer(hex("00d25d1c45a3000000050a0b"), 0x9000).verifyReturnType(0, 12));

        // An empty body succeeds on status 9000 alone, and 6A82 makes the same empty body fail.
        MSCMAnswer empty = new MSCMAnswer(new byte[0], 0x9000);
        assertTrue(empty.succeeded());
        assertTrue(empty.verifyReturnType(0, 0));
        assertFalse(new MSCMAnswer(new byte[0], 0x6A82).succeeded());
    }

    @Test
    void mscmCardException() {
        // A namespace code followed by a two-byte exception code marks failure, and the remaining
        // bytes become the message in the formatted text.
        MSCMAnswer answer = new MSCMAnswer(hex("00d5e6db07eb" + "6e6f"), 0x9000);
        assertFalse(answer.succeeded());
        assertEquals("Namespace: 00d5e6db, Exception: 07eb, Message: no", answer.getExceptionMessage());
    }

    @Test
    void genericAnswer() {
        // The first byte is a success flag: 01 leaves the rest as data, and 00 starts the
        // namespace, exception and message parts.
        GenericAnswer port = new GenericAnswer(hex("0100000006"), 0x9000);
        assertTrue(port.succeeded());
        assertEquals(6, Hivecodes.fourBytesToInt(port.getData()));

        GenericAnswer failed = new GenericAnswer(hex("00" + "00eb3dd9d52a" + "6e6f"), 0x9000);
        assertFalse(failed.succeeded());
        assertEquals("Namespace: 00eb3dd9, Exception: d52a, Message: no", failed.getExceptionMessage());
        // a failure status with too short a body for namespace and exception
        assertEquals("No Exception Message", new GenericAnswer(hex("00"), 0x9000).getExceptionMessage());
        assertEquals("No Exception Message", new GenericAnswer(hex("0000eb"), 0x9000).getExceptionMessage());

        assertTrue(new GenericAnswer(new byte[0], 0x9000).succeeded());
        assertFalse(new GenericAnswer(new byte[0], 0x6A82).succeeded());
    }

    @Test
    void containerMapRecord() {
        // Byte 80 holds the flags (0x03 reads as valid and default, 0x01 as not default); 0x04 in
        // byte 83 and 0x08 in byte 85 give 0x0400 = 1024 and 0x0800 = 2048.
        byte[] record = new byte[ContainerMapRecord.LENGTH];
        record[80] = 0x03;
        record[83] = 0x04;
        record[85] = 0x08;
        ContainerMapRecord defaultRecord = new ContainerMapRecord(2, record);
        assertTrue(defaultRecord.valid());
        assertTrue(defaultRecord.defaultContainer());
        assertEquals(1024, defaultRecord.getSigKeySize());
        assertEquals(2048, defaultRecord.getKeyExchangeKeySize());
        record[80] = 0x01;
        assertFalse(new ContainerMapRecord(2, record).defaultContainer());
    }
}
