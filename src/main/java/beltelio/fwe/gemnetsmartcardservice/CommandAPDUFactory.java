/*
 * Builds the command APDUs sent to the card: SELECT by application identifier, GET DATA for a
 * tagged object, VERIFY for a PIN and GENERAL AUTHENTICATE for key operations. Nested data fields
 * are encoded with BERTLV. The package-private helpers chain together, so a Pin is padded to eight
 * bytes and mapped to a key reference before VERIFY is built, and crypto and decrypt requests both
 * reduce to the same GENERAL AUTHENTICATE path.
 */
package beltelio.fwe.gemnetsmartcardservice;

import jp.co.beltelio.xcp.java.util.Arrays;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.tools.jscac.util.BinaryUtil;

public class CommandAPDUFactory {

	
	
	public CommandAPDUFactory() {
	}

	public CommandAPDU createSelectCommand(byte[] applicationIdentifier) {
		// P1 04 selects by application identifier; Le 0x0100 asks for up to 256 response bytes.
		return new CommandAPDU(0x00, 0xA4, 0x04, 0x00, applicationIdentifier, 0x0100);
	}
	
	public CommandAPDU createGetDataCommand(int tag) throws SmartCardException {
		// The requested tag is wrapped in tag 5C, e.g. 0x5FC102 becomes 5C 03 5F C1 02. Le 0x0100
		// asks for up to 256 response bytes.
		return new CommandAPDU( 0x00,0xcb,0x3f ,0xff ,createGETDATACommandTag(tag), 0x0100);
	}

	private byte[] createGETDATACommandTag(int tag) {
		BERTLV tlv = new BERTLV(0x5C, BERTLV.tagToByteArray(tag));
		return tlv.toBytes();
	}
	
	public CommandAPDU createVerifyCommand(byte keyReferenceValue, byte[] pin){
		// P2 carries the key reference, and the PIN bytes are the data field as given, with no
		// padding here.
		return new CommandAPDU(0x00, 0x20, 0x00, keyReferenceValue, pin);
	}
	
	private CommandAPDU createGeneralAuthenticateCommand(byte cla, byte algorithmReference, byte keyReferenceValue, byte[] dynamicAuthenticationTemplate) {
		// P1 is the algorithm reference and P2 the key reference chosen by the public overload.
		return new CommandAPDU(cla, 0x87, algorithmReference, keyReferenceValue, dynamicAuthenticationTemplate);
	}

	public CommandAPDU createGeneralAuthenticateCommand(int keyReferenceValue, byte[] data, int offset, int length)
			throws SmartCardException {
		return createGeneralAuthenticateCommand((byte)0x00, getAlgorithmReference((byte)keyReferenceValue), (byte)keyReferenceValue, createDynamicAuthenticationTemplate(data, offset, length));
	}

	private byte getAlgorithmReference(byte keyReferenceValue) throws SmartCardException {
		// Only four key references are accepted: 9B maps to 00, while 9C, 9D and 9E map to 06; any
		// other value throws.
		if (keyReferenceValue == (byte)0x9B) {
			return (byte)0x00;
		} else if (keyReferenceValue == (byte)0x9E || keyReferenceValue == (byte)0x9C || keyReferenceValue == (byte)0x9D){
			return (byte)0x06;
		} else {
			throw new SmartCardException("unknown KeyReference. keyReferenceValue = " + BinaryUtil.btos(keyReferenceValue));
		}
	}

	private byte[] createDynamicAuthenticationTemplate(byte[] data, int offset, int length) throws SmartCardException {
		return createDynamicAuthenticationTemplate(Arrays.copyOfRange(data, offset, offset + length));
	}

	private byte[] createDynamicAuthenticationTemplate(byte[] data) throws SmartCardException {
		// Tag 82 with zero length is placed before tag 81 carrying the data, and both are wrapped
		// in tag 7C.
		byte[] response = createTLV(0x82, new byte[0]);
		byte[] challenge = createTLV(0x81, data);

		byte[] tag7CValue = new byte[response.length + challenge.length];
		System.arraycopy(response, 0, tag7CValue, 0, response.length);
		System.arraycopy(challenge, 0, tag7CValue, response.length, challenge.length);

		// E.g. 256 data bytes give 81 82 01 00 plus data (260 bytes) after 82 00, so the template
		// starts 7C 82 01 06.
		return createTLV(0x7C, tag7CValue);
	}

	private byte[] createTLV(int i, byte[] data) {
		BERTLV cTLV = new BERTLV(i, data);
		return cTLV.toBytes();
	}

	byte[] adjustPinSize(byte[] pinbyte) throws SmartCardException {

		// 0xFF is the padding byte, so a PIN already containing it is refused.
		if (findByte(pinbyte, (byte) 0xFF)) {
			throw new SmartCardException("pin has 0xFF. pin = "
					+ BinaryUtil.btos(pinbyte));
		}

		if (pinbyte.length > 8) {
			throw new SmartCardException(
					"length over.");
		} else {
			// The PIN is left-aligned and padded to eight bytes, e.g. 31 32 33 34 becomes 31 32 33
			// 34 FF FF FF FF.
			byte[] bytes = new byte[8];
			Arrays.fill(bytes, (byte) 0xff);

			for (int i = 0; i < pinbyte.length; i++) {
				bytes[i] = pinbyte[i];
			}

			return bytes;
		}

	}

	private boolean findByte(byte[] pinbyte, byte key) {
		for (int i = 0; i < pinbyte.length; i++) {
			if (pinbyte[i] == key) {
				return true;
			}

		}
		return false;
	}

	CommandAPDU createVerifyCommand(Pin pin) throws SmartCardException {

		byte[] pinbyte = pin.getData();
		pinbyte = adjustPinSize(pinbyte);

		byte keyReferenceValue = getKeyReferenceValue(pin.getType());

		return createVerifyCommand(keyReferenceValue, pinbyte);
	}

	byte getKeyReferenceValue(Pin.Type type) throws SmartCardException {
		// Only the user PIN type is supported and it maps to key reference 80.
		if (type.equals(Pin.TYPE_USER_PIN)) {
			return (byte) 0x80;
		}

		throw new SmartCardException(
				"unsupported pin type. type = " + type);
	}

	CommandAPDU createCryptoCommand(int keyReferenceValue, byte[] pkcs1Block) throws SmartCardException {
		return createGeneralAuthenticateCommand(keyReferenceValue, pkcs1Block, 0, pkcs1Block.length);
	}

	CommandAPDU createDecryptoCommand(int keyReferenceValue, byte[] data,
			int offset, int length) throws SmartCardException {
		return createGeneralAuthenticateCommand(keyReferenceValue, data, offset, length);
	}
}
