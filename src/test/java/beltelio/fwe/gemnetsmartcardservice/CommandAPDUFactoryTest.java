/*
 * Checks byte for byte the PIV command APDUs the factory builds (SELECT, GET DATA, VERIFY, GENERAL
 * AUTHENTICATE) and its refusals of bad PINs and unknown key references.
 */
package beltelio.fwe.gemnetsmartcardservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/** PIV command APDUs. */
class CommandAPDUFactoryTest {

    private final CommandAPDUFactory factory = new CommandAPDUFactory();

    private static String hex(CommandAPDU apdu) {
        return Hivecodes.byteArrayToHexString(apdu.getBytes());
    }

    @Test
    void selectAndGetData() throws Exception {
        byte[] aid = Hivecodes.hexStringToByteArray("a000000308");
        // SELECT by AID is header 00 A4 04 00, Lc 05, the AID and Le 00; GET DATA wraps the object
        // tag in a 5C tag under P1P2 3FFF.
        assertEquals("00a4040005a00000030800", hex(factory.createSelectCommand(aid)));
        assertEquals("00cb3fff055c035fc10200", hex(factory.createGetDataCommand(0x5FC102)));
    }

    @Test
    void verifyPadsThePinToEightBytes() throws Exception {
        Pin pin = new Pin(Pin.TYPE_USER_PIN, "1234".getBytes("US-ASCII"));
        // The ASCII PIN bytes 31 32 33 34 are padded with FF to eight and sent under INS 20 with
        // P2 80.
        assertEquals("002000800831323334ffffffff", hex(factory.createVerifyCommand(pin)));
    }

    @Test
    void verifyRefusesPadByteAndLongPin() {
        assertThrows(SmartCardException.class, () -> factory.createVerifyCommand(new Pin(Pin.TYPE_USER_PIN, new byte[] {0x31, (byte) 0xFF})));
        assertThrows(SmartCardException.class, () -> factory.createVerifyCommand(new Pin(Pin.TYPE_USER_PIN, new byte[9])));
    }

    @Test
    void generalAuthenticateByKeyReference() throws Exception {
        byte[] data = {9, 1, 2, 9};
        // Offset 1 and length 2 pick 01 02 out of the data, sent as tag 81 after an empty 82
        // inside a six-byte 7C template, so Lc is 08; P1 is 00 for key 9B and 06 for the others,
        // and createCryptoCommand sends its whole array.
        assertEquals("0087009b087c06820081020102", hex(factory.createGeneralAuthenticateCommand(0x9B, data, 1, 2)));
        assertEquals("0087069c087c06820081020102", hex(factory.createGeneralAuthenticateCommand(0x9C, data, 1, 2)));
        assertEquals("0087069d087c06820081020102", hex(factory.createCryptoCommand(0x9D, new byte[] {1, 2})));
        assertEquals("0087069e087c06820081020102", hex(factory.createDecryptoCommand(0x9E, data, 1, 2)));
    }

    @Test
    void unknownKeyReferenceRefused() {
        SmartCardException e = assertThrows(SmartCardException.class, () -> factory.createGeneralAuthenticateCommand(0x9A, new byte[1], 0, 1));
        assertEquals("unknown KeyReference. keyReferenceValue = 9A", e.getMessage());
    }
}
