/*
 * Stands in for the host framework's binary helpers: bytes as hex text.
 */
package jp.co.beltelio.xcp.tools.jscac.util;

public final class BinaryUtil {

    private BinaryUtil() {
    }

    public static String btos(byte b) {
        return String.format("%02X", Integer.valueOf(b & 0xFF));
    }

    public static String btos(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(btos(bytes[i]));
        }
        return sb.toString();
    }
}
