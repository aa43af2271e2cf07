/*
 * Stands in for the host framework's PIN, as the host hands it to a card service.
 */
package jp.co.beltelio.xcp.smartcardservice;

public class Pin {

    public static final Type TYPE_USER_PIN = new Type("USER_PIN");

    private final Type type;
    private final byte[] data;

    public Pin(Type type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public Type getType() {
        return type;
    }

    public static final class Type {

        private final String name;

        private Type(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
