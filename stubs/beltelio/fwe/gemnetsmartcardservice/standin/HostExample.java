/*
 * Plays the host framework that loads this plug-in: it makes a V2 stand-in card and drives the
 * provider, its factory and the card service as the host does, one printed line a step.
 * Arguments: PKCS#12 file, its password, the card's PIN, the PIN to present, a message.
 */
package beltelio.fwe.gemnetsmartcardservice.standin;

import java.security.MessageDigest;
import java.security.Signature;

import beltelio.fwe.gemnetsmartcardservice.GemNetSmartCardService;
import beltelio.fwe.gemnetsmartcardservice.GemNetSmartCardServiceProvider;
import beltelio.fwe.gemnetsmartcardservice.Hivecodes;
import beltelio.fwe.gemnetsmartcardservice.dotNetPrivateKeyHandle;
import jp.co.beltelio.xcp.java.security.Provider;
import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.KeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi;

public class HostExample {

    /** DER prefix of a SHA-256 DigestInfo, which the signed block carries before the hash. */
    private static final String SHA256_DIGEST_INFO = "3031300d060960864801650304020105000420";

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: HostExample keystore.p12 password cardPin presentedPin message");
            System.exit(2);
        }
        DotNetCard card = new DotNetCard(args[0], args[1], args[2], true);
        GemNetSmartCardServiceProvider provider = new GemNetSmartCardServiceProvider();
        Provider.Service service = provider.getService(card);
        if (service == null) {
            System.out.println("The provider refused the card");
            return;
        }
        SmartCardServiceFactorySpi factory = (SmartCardServiceFactorySpi) service.newInstance(card);
        GemNetSmartCardService cardService = (GemNetSmartCardService) factory.getSmartCardServices()[0];
        System.out.println("Card: " + cardService.getName() + ", unique id " + cardService.getUniqueId());

        if (!cardService.setActivatePin(new Pin(Pin.TYPE_USER_PIN, args[3].getBytes("US-ASCII")))) {
            System.out.println("PIN refused");
            factory.disconnect(false);
            return;
        }
        System.out.println("PIN accepted");

        CertificateHandle[] certificates = cardService.getCertificateEntries();
        for (int i = 0; i < certificates.length; i++) {
            System.out.println("Certificate " + certificates[i].getObjectId() + ": "
                    + certificates[i].getCertificate().getSubjectX500Principal().getName());
        }
        KeyPairEntry pair = cardService.getKeyPairEntries()[0];
        System.out.println("Key pair: " + ((dotNetPrivateKeyHandle) pair.getPrivate()).getKeyLength() + "-bit RSA key");

        byte[] message = args[4].getBytes("UTF-8");
        String digest = Hivecodes.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(message));
        byte[] digestInfo = Hivecodes.hexStringToByteArray(SHA256_DIGEST_INFO + digest);
        byte[] signature = cardService.crypto(pair.getPrivate(), digestInfo, 0, digestInfo.length);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificates[0].getCertificate().getPublicKey());
        verifier.update(message);
        System.out.println("Signed on the card, " + signature.length + " bytes: signature "
                + (verifier.verify(signature) ? "verified" : "NOT verified") + " with the certificate's public key");

        byte[] encrypted = cardService.crypto(pair, message, 0, message.length);
        byte[] decrypted = cardService.decrypto(pair, encrypted, 0, encrypted.length);
        System.out.println("Encrypted on the host, decrypted on the card: " + new String(decrypted, "UTF-8"));

        factory.disconnect(false);
        System.out.println("Disconnected");
    }
}
