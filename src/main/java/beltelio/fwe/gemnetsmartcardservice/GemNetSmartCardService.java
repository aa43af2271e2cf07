/*
 * Exposes a Gemalto .NET card through the smart-card service interfaces by handing card I/O to a
 * GemNetDriver built over the given channel, while doing PKCS#1 v1.5-style block padding and
 * unpadding itself. Certificate and key-pair handles made here hold a reference back to this
 * service and to the driver's default container index. Those handles later call back into
 * getCertificate, and key handles are checked through getPrivateKeyContainer, which uses isHolder.
 * Private-key operations run on the card, public-key encryption runs locally through javax.crypto,
 * and verification is refused.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardservice.CardServiceAttributes;
import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.CryptoCardService;
import jp.co.beltelio.xcp.smartcardservice.DefaultKeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.KeyHandle;
import jp.co.beltelio.xcp.smartcardservice.KeyPairEntry;
import jp.co.beltelio.xcp.smartcardservice.KeyStoreCardService;
import jp.co.beltelio.xcp.smartcardservice.ObjectHandle;
import jp.co.beltelio.xcp.smartcardservice.Pin;
import jp.co.beltelio.xcp.smartcardservice.PrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SecureCardService;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardService;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceSignerContext;
import jp.co.beltelio.xcp.smartcardservice.SignatureCardServiceVerifierContext;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;

public class GemNetSmartCardService implements SmartCardService, SecureCardService, KeyStoreCardService, CryptoCardService, SignatureCardService {
	   private static final Logger logger;
	    private CardChannel cc = null;
	    private GemNetDriver gnd = null;
	    private static final CertificateFactory certificateFactory;//shared between all instances of GemNetSmartCardService
	    
	    /**
	     * All later operations on this instance reuse this one driver and the channel it was built
	     * on.
	     */
	    public GemNetSmartCardService(CardChannel ccIn) throws SmartCardException{
	        cc = ccIn;
	        gnd = new GemNetDriver(cc);
	    }
	    public CardServiceAttributes getAttributes() throws SmartCardException {
	        return new CardServiceAttributes();
	    }
	    public String getName() {
	        return "Gemalto .Net Card";
	    }
	    public String getUniqueId() throws SmartCardException {
	        return gnd.getUniqueId();
	    }
	    public boolean setActivatePin(Pin pin) throws SmartCardException {
	        // The PIN bytes are turned into a hex string before the driver sees them, and the
	        // result is whatever verifyPin reports.
	        return gnd.verifyPin(Hivecodes.byteArrayToHexString(pin.getData()));
	    }
	    /**
	     * Padding for signing:
	     * 00 01 FF .. FF FF 00 <original data>
	     */
	    public byte[] signPad(byte[] orig, int bytelength) {
	    	// Builds a block the size of the key with the data right-aligned: everything is filled
	    	// with FF, then the two header bytes and the zero separator just before the data are
	    	// set. Example: 3 data bytes into 8 gives origstart 5 and 00 01 FF FF 00 d0 d1 d2. The
	    	// data must be at least three bytes shorter than bytelength, or the separator lands on
	    	// a header byte or outside the array.
	    	byte[] ret = new byte[bytelength];
	    	Arrays.fill(ret, (byte)0xff);
	    	int origstart = bytelength - orig.length;
	    	ret[0] = (byte)0x00;
	    	ret[1] = (byte)0x01;
	    	ret[origstart - 1] = (byte)0x00;
	    	for (int i = 0; i < orig.length; i++) {
	    		ret[i + origstart] = orig[i];
	    	}
	    	return ret;
	    }
	    /**
	     * Padding for encryption:
	     * 00 02 <random non-zero data> 00 <original data>
	     */
	    public byte[] encryptPad(byte[] orig, int bytelength) {
	    	byte[] ret = new byte[bytelength];
	    	int origstart = bytelength - orig.length;
	    	// The random filler takes every byte not used by the two header bytes, the separator
	    	// and the data. With bytelength 8 and 3 data bytes that is 2 bytes, copied to indexes
	    	// 2 and 3, with the separator at 4.
	    	byte[] randoms = new byte[bytelength - orig.length - 3];
	    	Random r = new SecureRandom();
	    	r.nextBytes(randoms);
	    	// a zero byte would be taken as the end of the padding
	    	for (int i = 0; i < randoms.length; i++) {
	    		// A redraw through nextInt(256) cast to a byte can itself be zero, so each byte is
	    		// redrawn until it is not.
	    		while (randoms[i] == 0) {
	    			randoms[i] = (byte) r.nextInt(256);
	    		}
	    	}
	    	ret[0] = (byte)0x00;
	    	ret[1] = (byte)0x02;
	    	System.arraycopy(randoms, 0, ret, 2, randoms.length);
	    	ret[origstart - 1] = (byte)0x00;
	    	for (int i = 0; i < orig.length; i++) {
	    		ret[i + origstart] = orig[i];
	    	}
	    	return ret;
	    }
	    /**
	     * Strips the padding, returning only the decrypted message
	     * 
	     * @param response
	     *            decrypted RSA message
	     * @return response stripped of padding
	     * @throws SmartCardException
	     *             if there is a problem stripping the padding
	     */
	    public byte[] stripPadding(byte[] response) throws SmartCardException {
	        byte[] message;
	        int messageStart, paddingEnd, messageLength;

	        if (response.length <= 3) {
	            throw new SmartCardException("Malformed response: Length must be > 3");
	        }

	        if (response[0] != 0x00 || response[1] != 0x02) {
	            throw new SmartCardException(
	                    "Malformed response: Response must begin with [0x00, 0x02]");
	        }

	        // Scans from index 2 for the first zero byte. If there is none, the loop leaves
	        // paddingEnd equal to the length.
	        for (paddingEnd = 2; paddingEnd < response.length; paddingEnd++) {
	            if (response[paddingEnd] == 0x0) {
	                break;
	            }
	        }

	        // A zero at index 2 means there is no filler, and paddingEnd at the length means there
	        // is no separator; both are rejected. Example: 00 02 A7 00 41 42 stops at index 3, so
	        // the message starts at 4 and is 41 42. A separator in the last byte passes and yields
	        // an empty array.
	        if (paddingEnd == 2 || paddingEnd == response.length) {
	            throw new SmartCardException(
	                    "Malformed response: Could not locate padding end");
	        }

	        messageStart = paddingEnd + 1;
	        messageLength = response.length - messageStart;
	        message = new byte[messageLength];

	        // Copy remaining message to message array
	        for (int i = 0; i < messageLength; i++) {
	            message[i] = response[messageStart + i];
	        }
	        return message;
	    }

	    public byte[] getCertificate(int certIndex) throws SmartCardException {
	    	// Returns the driver's raw key-exchange certificate bytes for a container index;
	    	// dotNetCertHandle strips a 4-byte header and gunzips them.
	    	return gnd.getKeyExchangeCert(certIndex);
	    }

		public CertificateHandle[] getCertificateEntries() throws SmartCardException {
			List result = new ArrayList();
			
			// Both entries point at the default container with type 0, so they differ only in the
			// id string, and getBytes returns the same certificate for both.
			result.add(new dotNetCertHandle(this, "0101", 0, gnd.getDefaultContainerIndex(), "Default Certificate"));
			result.add(new dotNetCertHandle(this, "0102", 0, gnd.getDefaultContainerIndex(), "Default Certificate"));
			
			return (CertificateHandle[]) result.toArray(new CertificateHandle[result.size()]);
		}

		public ObjectHandle[] getEntries() throws SmartCardException {
			return getCertificateEntries();
		}

		public KeyPairEntry[] getKeyPairEntries() throws SmartCardException {
			List result = new ArrayList();

			// The container index is read once, so the certificate half and the key half of the
			// pair refer to the same container, and the key length is taken from that container.
			int defaultContainer = gnd.getDefaultContainerIndex();
	        result.add(new DefaultKeyPairEntry(new dotNetCertHandle(this, "0101", 0, defaultContainer, "Default Certificate"), new dotNetPrivateKeyHandle(this, "0101", "Default Certificate", gnd.getContainerKeyLength(defaultContainer), defaultContainer, "RSA")));
			
			return (KeyPairEntry[]) result.toArray(new KeyPairEntry[result.size()]);
		}

		public byte[] crypto(KeyHandle key, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
			byte[] cryptoMe = new byte[length];
			// Only the slice from offset for length bytes is used; the rest of data is ignored.
			System.arraycopy(data, offset, cryptoMe, 0, length);
			if (key instanceof dotNetPrivateKeyHandle) {
				// The private-key path pads the slice as a 00 01 block sized to the key length in
				// bytes (2048 bits gives 256) and sends it to the card's private-key operation for
				// the handle's container. The card's output is returned without unpadding.
				return gnd.privateKeyDecrypt((byte)getPrivateKeyContainer(key), signPad(cryptoMe, ((dotNetPrivateKeyHandle)key).getKeyLength() / 8));
			} else if (key instanceof dotNetPublicKeyHandle) {
				// The public-key path runs locally. The cipher is looked up by the key's algorithm
				// name alone, so the provider's defaults choose mode and padding. Lookup failures
				// become SmartCardException, while errors from init and doFinal propagate as
				// declared.
				PublicKey pk = ((PublicKeyHandle)key).getPublicKey();
				Cipher algorithm = null;
				try {
					algorithm = Cipher.getInstance(pk.getAlgorithm());
				} catch (NoSuchAlgorithmException e) {
					throw new SmartCardException("No Such Algorithm: " + e.getMessage());
				} catch (NoSuchPaddingException e) {
					throw new SmartCardException("No Such Padding: " + e.getMessage());
				} 
				algorithm.init(Cipher.ENCRYPT_MODE, pk);
				return algorithm.doFinal(cryptoMe);
			} else {
				throw new SmartCardException("GemNetSmartCardService->crypto(): Unknown key type!");
			}
		}

		public byte[] crypto(KeyPairEntry keyPair, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
			// Encrypting with a key pair uses the pair's public half.
			return crypto(keyPair.getPublic(), data, offset, length);
		}

		public byte[] decrypto(KeyHandle key, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
			byte[] decryptoMe = new byte[length];
			System.arraycopy(data, offset, decryptoMe, 0, length);
			// Decryption always goes to the card. getPrivateKeyContainer first rejects handles
			// that are not private or not owned by this service, and the card's raw output must
			// start with 00 02 for stripPadding to accept it.
			byte[] raw = gnd.privateKeyDecrypt((byte)getPrivateKeyContainer(key), decryptoMe);
			return stripPadding(raw);
		}

		public byte[] decrypto(KeyPairEntry keyPair, byte[] data, int offset, int length) throws SmartCardException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
			return decrypto(keyPair.getPrivate(), data, offset, length);
		}

		public SignatureCardServiceSignerContext createSignerContext(PrivateKeyHandle privateKeyHandle, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException {
			// The signer context receives the handle's PrivateKey and the hash algorithm name.
			return new GemNetSignerContext(privateKeyHandle.getPrivateKey(), hashAlgorithm);
		}

		public SignatureCardServiceSignerContext createSignerContext(KeyPairEntry keyPair, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException {
			return createSignerContext(keyPair.getPrivate(), hashAlgorithm);
		}

		public SignatureCardServiceVerifierContext createVerifierContext(PublicKeyHandle publicKeyHandle, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException {
			// Verification is refused here and, by delegation, through the key-pair overload as
			// well.
			throw new SignatureException("GemNetSmartCardService.createVerifierContext() is not supported!");
		}

		public SignatureCardServiceVerifierContext createVerifierContext(KeyPairEntry keyPair, String hashAlgorithm) throws SmartCardException, SignatureException, InvalidKeyException, NoSuchAlgorithmException {
			return createVerifierContext(keyPair.getPublic(), hashAlgorithm);
		}
		
		private int getPrivateKeyContainer(KeyHandle key) throws InvalidKeyException {
			// Only dotNetPrivateKeyHandle instances whose holder is this service get through;
			// callers narrow the returned container index to a byte, keeping only its low 8 bits.
			if( !(key instanceof dotNetPrivateKeyHandle)) {
				throw new InvalidKeyException( "Invalid keyHandle" );
			}
			dotNetPrivateKeyHandle keyHandle = (dotNetPrivateKeyHandle)key;

			if( !keyHandle.isHolder( this ) ) {
				throw new InvalidKeyException( "illegal keyHandle" );
			}
			return keyHandle.getContainer();
		}
		
		PrivateKey getPrivateKey( final dotNetPrivateKeyHandle handle ) {
		    // The returned key reports only the handle's algorithm; its encoded form and format
		    // are null.
		    return new PrivateKey() {
		    	private static final long serialVersionUID = -4963217827624254045L;
				public String getAlgorithm() {
					return handle.getAlgorithm();
				}
				public byte[] getEncoded() {
					return null;
				}
				public String getFormat() {
					return null;
				}
			 };
		}
		
	    X509Certificate getCertificate(dotNetCertHandle handle) throws SmartCardException {
	    	try {
				// Each call fetches and decompresses the bytes afresh through handle.getBytes,
				// then parses them with the shared factory. Any failure, including the cast, is
				// wrapped in SmartCardException.
				return (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(handle.getBytes()));
			} catch (Exception e) {
				throw new SmartCardException(e);
			}
	    }

	    // Set up logging & certificate factory
	    static {
	    	logger = Logger.getLogger(GemNetSmartCardService.class.getName());
	        try {
				// If no X.509 factory is available, the IllegalStateException thrown from this
				// static initializer makes class initialization fail with
				// ExceptionInInitializerError, so no service can be constructed.
				certificateFactory = CertificateFactory.getInstance("X.509");
			} catch (CertificateException e) {
				e.printStackTrace();
				throw new IllegalStateException(e.getMessage());
			}
	    }		
}
