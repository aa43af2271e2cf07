/*
 * Stands in for the host framework's response APDU; the JDK's javax.smartcardio.ResponseAPDU
 * parses it.
 */
package jp.co.beltelio.xcp.smartcardio;

public final class ResponseAPDU {

    private final javax.smartcardio.ResponseAPDU apdu;

    public ResponseAPDU(byte[] apdu) {
        this.apdu = new javax.smartcardio.ResponseAPDU(apdu);
    }

    public int getSW() {
        return apdu.getSW();
    }

    public byte[] getData() {
        return apdu.getData();
    }
}
