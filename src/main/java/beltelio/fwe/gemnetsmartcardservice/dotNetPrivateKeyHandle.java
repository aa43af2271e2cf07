/*
 * Describes one private key on a card by its id, name, key length, container number and algorithm,
 * all fixed at construction. The key itself is never held here: getPrivateKey and getKey pass this
 * handle back to the service that made it. isHolder lets a caller tell whether a given service
 * instance is that owner, and getBytes refuses to export key material.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.security.Key;
import java.security.PrivateKey;

import jp.co.beltelio.xcp.smartcardservice.PrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class dotNetPrivateKeyHandle implements PrivateKeyHandle
{

	private GemNetSmartCardService	service;

	private String					id;

	private String					name;

	private int						keyLength;

	private int						container;

	private String					algorithm;

	public dotNetPrivateKeyHandle(GemNetSmartCardService service,
					String id,
					String name,
					int keyLength,
					int container,
					String algorithm)
	{
		this.service = service;
		this.id = id;
		this.name = name;
		this.keyLength = keyLength;
		this.container = container;
		this.algorithm = algorithm;
	}

	public PrivateKey getPrivateKey() throws SmartCardException
	{
		return service.getPrivateKey(this);
	}

	public Key getKey() throws SmartCardException
	{
		return getPrivateKey();
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public byte[] getBytes() throws SmartCardException
	{
		// Always throws, because the private key is only reachable through the service and is
		// never returned as raw bytes.
		throw new SmartCardException("Can't convert to bytes");
	}

	public String getName() throws SmartCardException
	{
		return name;
	}

	public String getObjectId() throws SmartCardException
	{
		return id;
	}

	public int getKeyLength()
	{
		return keyLength;
	}

	// 1 = RSA 1024, 2 = RSA 2048, 3 = anything else
	public int getType() throws SmartCardException
	{
		// The match is case-sensitive, so "rsa" falls through to 3, as does RSA with a 4096-bit
		// key length.
		if (algorithm.equals("RSA"))
		{
			if (keyLength == 1024)
			{
				return 1;
			}
			else if (keyLength == 2048)
			{
				return 2;
			}
		}
		return 3;

	}

	public int getContainer()
	{
		return container;
	}

	public boolean isHolder(GemNetSmartCardService service)
	{
		// Compares by reference, so a different service object returns false even if it is equal
		// by other measures.
		if (this.service == service)
			return true;
		else
			return false;
	}
}
