/*
 * Names one certificate on the card and fetches it lazily through the owning
 * GemNetSmartCardService. The raw bytes are read by container index, a 4-byte header is dropped,
 * and the rest is gunzipped; getCertificate hands those bytes back to the service to be parsed as
 * X.509. Only the container selects the data, while id, type and name are just reported back.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.security.cert.X509Certificate;

import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class dotNetCertHandle implements CertificateHandle {
    private GemNetSmartCardService service;
    private String id;
    private int type;
    private int container;
    private String name;
    
    public dotNetCertHandle( GemNetSmartCardService service, String id, int type, int container, String name) {
        this.service = service;
        this.id = id;
        this.type = type;
        this.container = container;
        this.name = name;
    }
    public byte[] getBytes() throws SmartCardException {
    	try {
			byte[] compressedCert = service.getCertificate(container);
			// A reply shorter than 4 bytes gives a negative array size. That error, and any read
			// or decompression error, surfaces as SmartCardException.
			byte[] withoutHeader = new byte[compressedCert.length - 4];
			System.arraycopy(compressedCert, 4, withoutHeader, 0, withoutHeader.length);
 		 	return CompressDataUtil.uncompressGZIP(withoutHeader);
		} catch (Exception e) {
			throw new SmartCardException(e);
		}
    }
    public String getName() throws SmartCardException {
    	return name;
    }
    public String getObjectId() throws SmartCardException {
    	return this.id;
    }
    public int getType() throws SmartCardException {
        return this.type;
    }
    public X509Certificate getCertificate() throws SmartCardException {
    	return service.getCertificate(this);
    }    
    public PublicKeyHandle getPublicKeyHandle() throws SmartCardException {
        // Each call wraps this certificate handle in a new public key handle.
        return new dotNetPublicKeyHandle(this);
    }
}
