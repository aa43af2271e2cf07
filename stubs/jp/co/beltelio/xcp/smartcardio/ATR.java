/*
 * Stands in for the host framework's ATR; the JDK's javax.smartcardio.ATR holds the bytes.
 */
package jp.co.beltelio.xcp.smartcardio;

public final class ATR {

    private final javax.smartcardio.ATR atr;

    public ATR(byte[] atr) {
        this.atr = new javax.smartcardio.ATR(atr);
    }

    public byte[] getBytes() {
        return atr.getBytes();
    }
}
