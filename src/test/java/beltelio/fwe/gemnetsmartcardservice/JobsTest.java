/*
 * Runs each service job end to end: the provider picks cards by ATR, TestCards builds the factory
 * and service, and service and driver talk to a DotNetCard that keeps PIN tries, files and an RSA
 * key taken from a keytool keystore. Results are checked against that same keystore with the JDK's
 * own Cipher, so signing and decryption on the card are proven by verification on the host.
 */
package beltelio.fwe.gemnetsmartcardservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import beltelio.fwe.gemnetsmartcardservice.standin.DotNetCard;
import jp.co.beltelio.xcp.smartcardio.ATR;
import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.KeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.PrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;

/** One test a job, each started as the host starts it, on stand-in cards. */
class JobsTest {

    private static final byte[] MESSAGE = "Hello card".getBytes();

    private static Pin pin(String pin) {
        return new Pin(Pin.TYPE_USER_PIN, pin.getBytes());
    }

    /**
     * Keeps a working card but overrides its ATR, so recognition can be tested apart from the
     * card's replies.
     */
    private static DotNetCard cardWithATR(boolean v2, final byte[] atr) throws Exception {
        return new DotNetCard(TestCards.keyStore(1024), TestCards.PASSWORD, TestCards.PIN, v2) {
            public ATR getATR() {
                return new ATR(atr);
            }
        };
    }

    @Test
    void recognisesV1AndV2CardsOnly() throws Exception {
        GemNetSmartCardServiceProvider provider = new GemNetSmartCardServiceProvider();
        assertTrue(provider.isAccept(TestCards.card(false, 1024)));
        assertNotNull(provider.getService(TestCards.card(true, 1024)));
        DotNetCard other = cardWithATR(false, new byte[] {0x3b, 0x02, 0x14, 0x50});
        assertFalse(provider.isAccept(other));
        assertNull(provider.getService(other));
        // the V2 ATR on a card with no ContentManager
        assertNull(provider.getService(cardWithATR(false, GemNetDriver.v2ATR)));
    }

    @Test
    void factoryMakesTheServiceAndDisconnects() throws Exception {
        GemNetSmartCardServiceFactorySpi factory = TestCards.factory(TestCards.card(true, 1024));
        SmartCardService[] services = factory.getSmartCardServices();
        assertEquals(1, services.length);
        assertTrue(services[0] instanceof GemNetSmartCardService);
        // a V2 card serves MSCM only on the port it reports, not on the default one
        assertEquals(32, services[0].getUniqueId().length());
        factory.disconnect(false);
        // After disconnect the card's channel throws CardException on every transmit, which
        // getUniqueId is expected to report as SmartCardException.
        assertThrows(SmartCardException.class, () -> services[0].getUniqueId());
        // moved from a V2 card to a V1 card, the driver goes back to the default ports
        GemNetDriver driver = new GemNetDriver(TestCards.card(true, 1024).getBasicChannel());
        driver.changeChannel(TestCards.card(false, 1024).getBasicChannel());
        // Reading the id only works if the driver stopped using port 6, because the V1 card serves
        // MSCM on the default port alone.
        assertEquals(32, driver.getUniqueId().length());
    }

    @Test
    void namesTheCard() throws Exception {
        DotNetCard card = TestCards.card(false, 1024);
        GemNetSmartCardService service = TestCards.service(card);
        // The id must equal readFile("cardid") through a separate driver on the same channel: the
        // card's random 16-byte cardid as 32 lowercase hex digits.
        assertEquals("Gemalto .Net Card", service.getName());
        assertNotNull(service.getAttributes());
        String id = service.getUniqueId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(new GemNetDriver(card.getBasicChannel()).readFile("cardid"), id);
    }

    @Test
    void logsInWithThePin() throws Exception {
        DotNetCard card = TestCards.card(true, 1024);
        GemNetSmartCardService service = TestCards.service(card);
        GemNetDriver driver = new GemNetDriver(card.getBasicChannel());
        // A wrong PIN costs one try (3 to 2) and leaves the card unauthenticated; the right one
        // resets the tries to MAX_TRIES and sets the flag that logoutUser clears.
        assertFalse(service.setActivatePin(pin("9999")));
        assertEquals(DotNetCard.MAX_TRIES - 1, driver.getTriesRemaining());
        assertFalse(driver.isUserAuthenticated());
        assertTrue(service.setActivatePin(pin(TestCards.PIN)));
        assertEquals(DotNetCard.MAX_TRIES, driver.getTriesRemaining());
        assertTrue(driver.isUserAuthenticated());
        assertTrue(driver.logoutUser());
        assertFalse(driver.isUserAuthenticated());
    }

    @Test
    void pinBlocksAfterTheLastWrongTry() throws Exception {
        DotNetCard card = TestCards.card(false, 1024);
        GemNetSmartCardService service = TestCards.service(card);
        for (int i = 0; i < DotNetCard.MAX_TRIES; i++) {
            assertFalse(service.setActivatePin(pin("9999")));
        }
        assertEquals(0, new GemNetDriver(card.getBasicChannel()).getTriesRemaining());
        assertFalse(service.setActivatePin(pin(TestCards.PIN)));
    }

    @Test
    void readsTheCertificates() throws Exception {
        X509Certificate expected = (X509Certificate) TestCards.entry(2048).getCertificate();
        GemNetSmartCardService service = TestCards.service(TestCards.card(true, 2048));
        CertificateHandle[] handles = service.getCertificateEntries();
        // The card keeps one certificate, zlib-compressed behind a four-byte header in mscp\kxc00,
        // yet two handles are expected, both carrying that certificate.
        assertEquals(2, handles.length);
        assertEquals(2, service.getEntries().length);
        assertArrayEquals(expected.getEncoded(), handles[0].getBytes());
        assertEquals(expected, handles[1].getCertificate());
        PublicKeyHandle publicKey = handles[0].getPublicKeyHandle();
        assertEquals(expected.getPublicKey(), publicKey.getPublicKey());
        assertEquals(2, publicKey.getType());
    }

    @Test
    void listsTheKeyPair() throws Exception {
        KeyPairEntry[] pairs = TestCards.service(TestCards.card(true, 2048)).getKeyPairEntries();
        // The 2048 comes from bytes 84 and 85 of the card's container map record, low byte first.
        assertEquals(1, pairs.length);
        dotNetPrivateKeyHandle key = (dotNetPrivateKeyHandle) pairs[0].getPrivate();
        assertEquals(2048, key.getKeyLength());
        assertEquals(0, key.getContainer());
        assertEquals(TestCards.entry(2048).getCertificate().getPublicKey(), pairs[0].getPublic().getPublicKey());
    }

    @Test
    void privateKeyOperationOnTheCardAfterThePin() throws Exception {
        GemNetSmartCardService service = TestCards.service(TestCards.card(true, 2048));
        PrivateKeyHandle key = service.getKeyPairEntries()[0].getPrivate();
        // The card's private-key method fails with unauthorized access until a PIN has been
        // verified.
        assertThrows(SmartCardException.class, () -> service.crypto(key, MESSAGE, 0, MESSAGE.length));
        assertTrue(service.setActivatePin(pin(TestCards.PIN)));
        byte[] signature = service.crypto(key, MESSAGE, 0, MESSAGE.length);
        // Decrypting the signature with the public key under PKCS1Padding must yield the message,
        // which only holds if the card's raw key operation was applied to a block with type 1
        // padding.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, TestCards.entry(2048).getCertificate().getPublicKey());
        assertArrayEquals(MESSAGE, rsa.doFinal(signature));
    }

    @Test
    void encryptsOnTheHost() throws Exception {
        GemNetSmartCardService service = TestCards.service(TestCards.card(true, 2048));
        KeyPairEntry pair = service.getKeyPairEntries()[0];
        // With the public handle, or the whole pair, crypto encrypts on the host, so the
        // keystore's private key must decrypt it; plain RSA in the JDK defaults to PKCS#1 padding.
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.DECRYPT_MODE, TestCards.entry(2048).getPrivateKey());
        assertArrayEquals(MESSAGE, rsa.doFinal(service.crypto(pair.getPublic(), MESSAGE, 0, MESSAGE.length)));
        assertArrayEquals(MESSAGE, rsa.doFinal(service.crypto(pair, MESSAGE, 0, MESSAGE.length)));
    }

    /** A 1024-bit block goes to the card in one APDU, a 2048-bit one in chunks. */
    @ParameterizedTest
    @ValueSource(ints = {1024, 2048})
    void decryptsOnTheCard(int bits) throws Exception {
        // With the 18-byte prologue and six bytes of argument headers, a 128-byte block makes 152
        // bytes, within one APDU, and a 256-byte block makes 280, beyond the 255 an APDU's data
        // can hold.
        GemNetSmartCardService service = TestCards.service(TestCards.card(bits == 2048, bits));
        assertTrue(service.setActivatePin(pin(TestCards.PIN)));
        KeyPairEntry pair = service.getKeyPairEntries()[0];
        // The card decrypts raw with no padding, so the service must strip the type 2 padding to
        // give back the message, for the private handle and for the pair.
        byte[] encrypted = service.crypto(pair, MESSAGE, 0, MESSAGE.length);
        assertArrayEquals(MESSAGE, service.decrypto(pair.getPrivate(), encrypted, 0, encrypted.length));
        assertArrayEquals(MESSAGE, service.decrypto(pair, encrypted, 0, encrypted.length));

        // A type 1 padded block, encrypted raw, decrypts on the card, but stripping expects type 2
        // and throws.
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, pair.getPublic().getPublicKey());
        byte[] notType2 = raw.doFinal(service.signPad(MESSAGE, bits / 8));
        assertThrows(SmartCardException.class, () -> service.decrypto(pair, notType2, 0, notType2.length));
    }

    @Test
    void signerContextRefusesTheCardsKeyObject() throws Exception {
        GemNetSmartCardService service = TestCards.service(TestCards.card(true, 1024));
        assertTrue(service.setActivatePin(pin(TestCards.PIN)));
        KeyPairEntry pair = service.getKeyPairEntries()[0];
        // The pair's private part is a card key handle, and building a SHA256withRSA signer from
        // it is expected to throw InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> service.createSignerContext(pair, "SHA256withRSA"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void managesCardFiles(boolean v2) throws Exception {
        GemNetDriver driver = new GemNetDriver(TestCards.card(v2, 1024).getBasicChannel());
        // Runs on both card kinds, since V2 reaches MSCM only through the port lookup. The
        // 460-byte write makes 18 + 6 + 4 + 460 = 488 bytes and so goes in chunks, unlike short.
        assertTrue(driver.createFile("abcd", new minidriverACL(minidriverACL.ALL), 460));
        assertTrue(driver.writeFile("abcd", "short"));
        assertEquals(Hivecodes.byteArrayToHexString("short".getBytes()), driver.readFile("abcd"));
        String longData = "0123456789".repeat(46);
        assertTrue(driver.writeFile("abcd", longData));
        assertEquals(Hivecodes.byteArrayToHexString(longData.getBytes()), driver.readFile("abcd"));
        assertThrows(SmartCardException.class, () -> driver.readFile("none"));
        assertThrows(SmartCardException.class, () -> driver.createFile("abcd", new minidriverACL(minidriverACL.ALL), 1));
    }

    @Test
    void compressRoundTrip() throws Exception {
        // Twenty repeats of one 31-character phrase make 620 bytes, which must shrink.
        byte[] data = "compress me, compress me again ".repeat(20).getBytes();
        byte[] compressed = CompressDataUtil.compressGZIP(data);
        assertTrue(compressed.length < data.length);
        assertArrayEquals(data, CompressDataUtil.uncompressGZIP(compressed));
    }
}
