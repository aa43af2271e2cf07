/*
 * Exposes the public key of a card certificate through the handle interface. Every value is read
 * from the wrapped certificate handle on each call, with nothing cached. The name and object id
 * are those of the certificate.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class dotNetPublicKeyHandle implements PublicKeyHandle
{

	private final dotNetCertHandle	certHandle;

	public dotNetPublicKeyHandle(dotNetCertHandle certHandle)
	{
		this.certHandle = certHandle;
	}

	public PublicKey getPublicKey() throws SmartCardException
	{
		return certHandle.getCertificate().getPublicKey();
	}

	public Key getKey() throws SmartCardException
	{
		return getPublicKey();
	}

	public byte[] getBytes() throws SmartCardException
	{
		// For an RSA key this is normally the X.509 SubjectPublicKeyInfo encoding.
		return getPublicKey().getEncoded();
	}

	public String getName() throws SmartCardException
	{
		return certHandle.getName();
	}

	public String getObjectId() throws SmartCardException
	{
		return certHandle.getObjectId();
	}

	// 1 = RSA 1024, 2 = RSA 2048, 3 = anything else
	public int getType() throws SmartCardException
	{
		PublicKey publicKey = getPublicKey();

		if (publicKey instanceof RSAKey)
		{
			RSAKey key = (RSAKey) publicKey;
			// The type comes from the actual modulus size rather than a declared length, so a
			// 2047-bit modulus or any non-RSA key gives 3.
			int bitLength = key.getModulus().bitLength();

			if (bitLength == 1024)
			{
				return 1;
			}
			else if (bitLength == 2048)
			{
				return 2;
			}
		}
		return 3;
	}

}
