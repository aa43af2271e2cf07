/*
 * Stands in for the .NET minidriver smart card that the plug-in drives (a device, not rebuilt).
 * It reads the APDUs it is sent and answers them from its own state: a PIN and its tries, a
 * table of files and the RSA key of container 0, all made from a PKCS#12 file.
 */
package beltelio.fwe.gemnetsmartcardservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

import beltelio.fwe.gemnetsmartcardservice.GemNetDriver;
import beltelio.fwe.gemnetsmartcardservice.Hivecodes;
import jp.co.beltelio.xcp.smartcardio.ATR;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;

public class DotNetCard extends Card {

    public static final int MAX_TRIES = 3;
    /** A V2 card serves MSCM here, not on the driver's default port. */
    public static final int V2_MSCM_PORT = 6;

    private static final int SW_SUCCESS = 0x9000;
    private static final int SW_WRONG_DATA = 0x6A80;
    private static final int SW_NO_SERVICE = 0x6A82;
    private static final int SW_NO_CALL_PENDING = 0x6985;

    /** Exception codes, as Hivecodes' exception table lists them. */
    private static final int UNAUTHORIZED_ACCESS = 0x4697;
    private static final int FILE_NOT_FOUND = 0x07eb;
    private static final int IO_EXCEPTION = 0x3bbe;
    private static final int CRYPTOGRAPHIC = 0x8feb;
    private static final int MISSING_METHOD = 0x905b;
    private static final int REMOTING = 0xd52a;

    private final Hivecodes hc = Hivecodes.getInstance();
    private final boolean v2;
    private final byte[] pin;
    private final PrivateKey containerKey;
    private final int modulusLength;
    /** port → namespace index of the service served there */
    private final Map services = new HashMap();
    /** path → contents */
    private final Map files = new HashMap();
    private final CardChannel basicChannel = new Channel();

    private int triesRemaining = MAX_TRIES;
    private boolean authenticated = false;
    private boolean connected = true;
    /** The call whose chunks are being gathered: prologue, then arguments. */
    private ByteBuffer pendingCall = null;
    private int pendingPrologueLength;

    public DotNetCard(String keyStoreFile, String password, String pin, boolean v2) throws GeneralSecurityException, IOException {
        this.v2 = v2;
        this.pin = pin.getBytes("US-ASCII");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        String alias = null;
        for (Enumeration e = ks.aliases(); alias == null && e.hasMoreElements();) {
            String a = (String) e.nextElement();
            if (ks.isKeyEntry(a)) {
                alias = a;
            }
        }
        if (alias == null) {
            throw new GeneralSecurityException("no key entry in " + keyStoreFile);
        }
        containerKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        int keyBits = ((RSAKey) cert.getPublicKey()).getModulus().bitLength();
        modulusLength = (keyBits + 7) / 8;

        if (v2) {
            services.put(Integer.valueOf(GemNetDriver.SMARTCARDPORT_DEFAULT), Integer.valueOf(Hivecodes.Namespace.SMARTCARD));
            services.put(Integer.valueOf(V2_MSCM_PORT), Integer.valueOf(Hivecodes.Namespace.MSCM));
        } else {
            services.put(Integer.valueOf(GemNetDriver.MSCMPORT_DEFAULT), Integer.valueOf(Hivecodes.Namespace.MSCM));
        }

        // The card id is drawn afresh for each object, so it changes on every run, whereas a real
        // card keeps one stored id that stays the same from session to session.
        byte[] cardId = new byte[16];
        new SecureRandom().nextBytes(cardId);
        files.put("cardid", cardId);

        // A 4-byte header (01 00, then the uncompressed length, low byte first), then zlib data.
        byte[] encoded = cert.getEncoded();
        ByteArrayOutputStream kxc = new ByteArrayOutputStream();
        kxc.write(new byte[] {0x01, 0x00, (byte) encoded.length, (byte) (encoded.length >> 8)});
        DeflaterOutputStream deflater = new DeflaterOutputStream(kxc);
        deflater.write(encoded);
        deflater.finish();
        files.put("mscp\\kxc00", kxc.toByteArray());

        // One record: flags valid and default, the key exchange key size low byte first.
        byte[] cmap = new byte[86];
        cmap[80] = 0x03;
        cmap[84] = (byte) keyBits;
        cmap[85] = (byte) (keyBits >> 8);
        files.put("mscp\\cmapfile", cmap);
    }

    public ATR getATR() {
        return new ATR(v2 ? GemNetDriver.v2ATR : GemNetDriver.v1ATR);
    }

    public CardChannel getBasicChannel() {
        return basicChannel;
    }

    public void disconnect(boolean reset) {
        connected = false;
    }

    private class Channel extends CardChannel {

        public Card getCard() {
            return DotNetCard.this;
        }

        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            if (!connected) {
                throw new CardException("card disconnected");
            }
            byte[] apdu = command.getBytes();
            try {
                if (apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0xC2 || apdu.length != 5 + (apdu[4] & 0xFF)) {
                    return answer(SW_WRONG_DATA, null);
                }
                ByteBuffer data = ByteBuffer.wrap(apdu, 5, apdu.length - 5).slice();
                if (data.get(0) == (byte) 0xD8 && data.getShort(1) == (short) 0xFFFF) {
                    return chunk(data);
                }
                return call(data);
            } catch (RuntimeException e) {
                pendingCall = null;
                return answer(SW_WRONG_DATA, null);
            }
        }
    }

    /**
     * D8 FF FF | 4 bytes | 4 bytes | piece. The first chunk gives the arguments' total length and
     * how many of them it holds after the prologue; later ones the offset and their length.
     */
    private ResponseAPDU chunk(ByteBuffer data) {
        data.position(data.position() + 3);
        int first = data.getInt();
        int count = data.getInt();
        if (pendingCall == null) {
            int prologueLength = data.remaining() - count;
            if (prologueLength <= 0 || count < 0 || data.get(data.position()) != (byte) 0xD8) {
                return answer(SW_NO_CALL_PENDING, null);
            }
            pendingCall = ByteBuffer.allocate(prologueLength + first);
            pendingPrologueLength = prologueLength;
        } else if (first != pendingCall.position() - pendingPrologueLength || count != data.remaining()) {
            pendingCall = null;
            return answer(SW_WRONG_DATA, null);
        }
        pendingCall.put(data);
        if (pendingCall.hasRemaining()) {
            return answer(SW_SUCCESS, null);
        }
        ByteBuffer whole = pendingCall;
        whole.flip();
        pendingCall = null;
        return call(whole);
    }

    /**
     * D8 | port (2) | 6F | namespace (4) | service type (2) | method (2) | service name | arguments
     */
    private ResponseAPDU call(ByteBuffer in) {
        if (in.get() != (byte) 0xD8) {
            return answer(SW_WRONG_DATA, null);
        }
        Integer namespace = (Integer) services.get(Integer.valueOf(in.getShort() & 0xFFFF));
        in.get();
        byte[] nsAndType = take(in, 6);
        byte[] method = take(in, 2);
        String serviceName = readString(in);
        if (namespace == null || !serviceName.equals(hc.getNamespaceEncodedServiceName(namespace.intValue()))
                || !Arrays.equals(nsAndType, serviceCode(namespace.intValue()))) {
            return answer(SW_NO_SERVICE, null);
        }
        int m = -1;
        for (int i = 0; i < Hivecodes.Method.maxMethods; i++) {
            if (Arrays.equals(method, hc.getMethodHivecode(i))) {
                m = i;
            }
        }
        if (namespace.intValue() == Hivecodes.Namespace.SMARTCARD) {
            return contentManager(m, in);
        }
        return answer(SW_SUCCESS, mscm(m, in));
    }

    private ResponseAPDU contentManager(int method, ByteBuffer in) {
        if (method == Hivecodes.Method.IS_DOTNET_CARD) {
            return answer(SW_SUCCESS, result(Hivecodes.Type.SYSTEM_STRING, string("ContentManager 2.0")));
        }
        if (method != Hivecodes.Method.GET_PORT) {
            return answer(SW_SUCCESS, fail(Hivecodes.Namespace.SYSTEM, MISSING_METHOD, "no such method"));
        }
        byte[] wanted = take(in, 6);
        String name = readString(in);
        for (Iterator i = services.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            int ns = ((Integer) e.getValue()).intValue();
            if (name.equals(hc.getNamespaceEncodedServiceName(ns)) && Arrays.equals(wanted, serviceCode(ns))) {
                return answer(SW_SUCCESS, concat(new byte[] {0x01}, ByteBuffer.allocate(4).putInt(((Integer) e.getKey()).intValue()).array()));
            }
        }
        return answer(SW_SUCCESS, concat(new byte[] {0x00}, fail(Hivecodes.Namespace.SYSTEM_RUNTIME_REMOTING, REMOTING, "no service " + name)));
    }

    private byte[] mscm(int method, ByteBuffer in) {
        switch (method) {
        case Hivecodes.Method.VERIFY_PIN: {
            in.get();
            byte[] presented = readBytes(in);
            if (triesRemaining == 0) {
                return fail(Hivecodes.Namespace.SYSTEM, UNAUTHORIZED_ACCESS, "PIN blocked");
            }
            if (!Arrays.equals(presented, pin)) {
                triesRemaining--;
                return fail(Hivecodes.Namespace.SYSTEM, UNAUTHORIZED_ACCESS, "wrong PIN, " + triesRemaining + " tries left");
            }
            triesRemaining = MAX_TRIES;
            authenticated = true;
            return null;
        }
        case Hivecodes.Method.GET_TRIES_REMAINING:
            in.get();
            return result(Hivecodes.Type.SYSTEM_INT32, ByteBuffer.allocate(4).putInt(triesRemaining).array());
        case Hivecodes.Method.IS_AUTHENTICATED:
            in.get();
            return result(Hivecodes.Type.SYSTEM_BOOLEAN, new byte[] {(byte) (authenticated ? 1 : 0)});
        case Hivecodes.Method.LOG_OUT:
            in.get();
            authenticated = false;
            return null;
        case Hivecodes.Method.READ_FILE: {
            String path = readString(in);
            in.getInt();
            byte[] contents = (byte[]) files.get(path);
            if (contents == null) {
                return fail(Hivecodes.Namespace.SYSTEM_IO, FILE_NOT_FOUND, path);
            }
            return result(Hivecodes.Type.SYSTEM_BYTE_ARRAY, array(contents));
        }
        case Hivecodes.Method.CREATE_FILE: {
            String path = readString(in);
            // The access bytes and the size are read and dropped, and no file call checks the PIN,
            // so any path can be created, read or written here, unlike a real card, which keeps
            // access rules on its files.
            readBytes(in);
            in.getInt();
            if (files.containsKey(path)) {
                return fail(Hivecodes.Namespace.SYSTEM_IO, IO_EXCEPTION, path + " exists");
            }
            files.put(path, new byte[0]);
            return null;
        }
        case Hivecodes.Method.WRITE_FILE: {
            String path = readString(in);
            byte[] contents = readBytes(in);
            if (!files.containsKey(path)) {
                return fail(Hivecodes.Namespace.SYSTEM_IO, FILE_NOT_FOUND, path);
            }
            files.put(path, contents);
            return null;
        }
        case Hivecodes.Method.PRIVATE_KEY_DECRYPT: {
            // Only container 0 holds a key and the key type byte that follows is ignored, while a
            // real card can keep keys in further containers and tells them apart by that type.
            byte container = in.get();
            in.get();
            byte[] block = readBytes(in);
            if (!authenticated) {
                return fail(Hivecodes.Namespace.SYSTEM, UNAUTHORIZED_ACCESS, "PIN not verified");
            }
            if (container != 0 || block.length != modulusLength) {
                return fail(Hivecodes.Namespace.SYSTEM_SECURITY_CRYPTOGRAPHY, CRYPTOGRAPHIC, "no key for this block");
            }
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
                rsa.init(Cipher.DECRYPT_MODE, containerKey);
                return result(Hivecodes.Type.SYSTEM_BYTE_ARRAY, array(rsa.doFinal(block)));
            } catch (GeneralSecurityException e) {
                return fail(Hivecodes.Namespace.SYSTEM_SECURITY_CRYPTOGRAPHY, CRYPTOGRAPHIC, e.getMessage());
            }
        }
        default:
            return fail(Hivecodes.Namespace.SYSTEM, MISSING_METHOD, "no such method");
        }
    }

    private byte[] serviceCode(int namespace) {
        return concat(hc.getNamespaceHivecode(namespace), hc.getNamespaceServiceTypeHivecode(namespace));
    }

    private byte[] result(int type, byte[] value) {
        return concat(concat(hc.getNamespaceHivecode(Hivecodes.Namespace.SYSTEM), hc.getTypeHivecode(type)), value);
    }

    private byte[] fail(int namespace, int code, String message) {
        return concat(concat(hc.getNamespaceHivecode(namespace), new byte[] {(byte) (code >> 8), (byte) code}),
                Hivecodes.charStringToByteArray(message));
    }

    private static ResponseAPDU answer(int sw, byte[] data) {
        return new ResponseAPDU(concat(data == null ? new byte[0] : data, new byte[] {(byte) (sw >> 8), (byte) sw}));
    }

    private static byte[] take(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    private static byte[] readBytes(ByteBuffer in) {
        return take(in, in.getInt());
    }

    private static String readString(ByteBuffer in) {
        int length = in.getShort() & 0xFFFF;
        return length == 0xFFFF ? "" : Hivecodes.byteArrayToCharString(take(in, length));
    }

    private static byte[] array(byte[] b) {
        return concat(ByteBuffer.allocate(4).putInt(b.length).array(), b);
    }

    private static byte[] string(String s) {
        return concat(new byte[] {(byte) (s.length() >> 8), (byte) s.length()}, Hivecodes.charStringToByteArray(s));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
