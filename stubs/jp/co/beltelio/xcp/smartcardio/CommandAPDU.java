/*
 * Stands in for the host framework's command APDU; the JDK's javax.smartcardio.CommandAPDU
 * encodes and parses it.
 */
package jp.co.beltelio.xcp.smartcardio;

public final class CommandAPDU {

    private final javax.smartcardio.CommandAPDU apdu;

    public CommandAPDU(byte[] apdu) {
        this.apdu = new javax.smartcardio.CommandAPDU(apdu);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this.apdu = new javax.smartcardio.CommandAPDU(cla, ins, p1, p2, data);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        this.apdu = new javax.smartcardio.CommandAPDU(cla, ins, p1, p2, data, ne);
    }

    public byte[] getBytes() {
        return apdu.getBytes();
    }
}
