/*
 * Stands in for the host framework's array helpers; java.util.Arrays does the work.
 */
package jp.co.beltelio.xcp.java.util;

public final class Arrays {

    private Arrays() {
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return java.util.Arrays.copyOfRange(original, from, to);
    }

    public static void fill(byte[] a, byte val) {
        java.util.Arrays.fill(a, val);
    }
}
