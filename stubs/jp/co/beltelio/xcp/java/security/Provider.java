/*
 * Stands in for the host framework's provider: a named, versioned table that maps
 * "type.algorithm" to the name of the class that serves it.
 */
package jp.co.beltelio.xcp.java.security;

import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public abstract class Provider extends Properties {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final double version;
    private final String info;

    protected Provider(String name, double version, String info) {
        this.name = name;
        this.version = version;
        this.info = info;
    }

    public String toString() {
        return name + " version " + version + " (" + info + ")";
    }

    /**
     * One entry of a provider: its class is loaded and built for a parameter on demand.
     */
    public static class Service {

        private final Provider provider;
        private final String key;

        private Service(Provider provider, String key) {
            this.provider = provider;
            this.key = key;
        }

        public static Service newInstance(Provider provider, String type, String algorithm) {
            return new Service(provider, type + "." + algorithm);
        }

        /**
         * Builds the class registered under this entry through its constructor that takes an
         * Object.
         */
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            String className = provider.getProperty(key);
            if (className == null) {
                throw new NoSuchAlgorithmException("no entry " + key + " in " + provider);
            }
            try {
                Class c = Class.forName(className, true, provider.getClass().getClassLoader());
                return c.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {param});
            } catch (Exception e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException("cannot build " + className).initCause(e);
            }
        }
    }
}
