/*
 * Makes one RSA keystore per key size by running the JDK's keytool once and caching its path, then
 * builds cards from it and gets the card service the way the host does: provider, factory, first
 * service.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import beltelio.fwe.gemnetsmartcardservice.standin.DotNetCard;
import jp.co.beltelio.xcp.smartcardio.Card;

/**
 * Stand-in cards made from keystores that the JDK's keytool makes once per key size, and the
 * card service that the host gets for a card.
 */
final class TestCards {

    static final String PASSWORD = "changeit";
    static final String PIN = "1234";
    /**
     * Maps key size to keystore path; reads and writes happen only under the class lock that
     * keyStore holds.
     */
    private static final Map keyStores = new HashMap();

    static synchronized String keyStore(int bits) throws Exception {
        String path = (String) keyStores.get(Integer.valueOf(bits));
        if (path == null) {
            // The process id in the name keeps parallel JVMs apart; the file is deleted first
            // because keytool -genkeypair will not add an alias the store already holds.
            File file = new File(System.getProperty("java.io.tmpdir"), "gemnet-test-" + bits + "-" + ProcessHandle.current().pid() + ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "card", "-keyalg", "RSA", "-keysize", "" + bits, "-dname", "CN=Test " + bits,
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Output is discarded, so a nonzero exit code is the only sign of failure.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            path = file.getPath();
            keyStores.put(Integer.valueOf(bits), path);
        }
        return path;
    }

    static KeyStore.PrivateKeyEntry entry(int bits) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loads the store afresh on each call and returns the entry under alias card.
        ks.load(new FileInputStream(keyStore(bits)), PASSWORD.toCharArray());
        return (KeyStore.PrivateKeyEntry) ks.getEntry("card", new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
    }

    static DotNetCard card(boolean v2, int bits) throws Exception {
        return new DotNetCard(keyStore(bits), PASSWORD, PIN, v2);
    }

    static GemNetSmartCardServiceFactorySpi factory(Card card) throws Exception {
        // getService returns null for cards the provider does not accept, so this needs a V1 or V2
        // card.
        return (GemNetSmartCardServiceFactorySpi) new GemNetSmartCardServiceProvider().getService(card).newInstance(card);
    }

    static GemNetSmartCardService service(Card card) throws Exception {
        return (GemNetSmartCardService) factory(card).getSmartCardServices()[0];
    }
}
