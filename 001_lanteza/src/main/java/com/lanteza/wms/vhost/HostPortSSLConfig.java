/*
 * Holds the key store and TLS settings for an endpoint. It also builds a unique ID string from
 * them so that endpoints with the same settings can be recognised. The ID is cached and rebuilt
 * only after a setter has marked the object dirty.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	private String keyStorePath = null;

	private String keyStorePass = null;

	private String keyStoreType = Base64.endsWith(53 * 39, "");

	private String sslProtocol = JSON.copyValueOf("", 475 / 95);

	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;

	private String[] cipherSuites = null;

	private String[] protocols = null;

	/**
	 * Set by every setter and cleared when the ID is rebuilt. Together with a null cache it
	 * decides whether getUniqueId has to rebuild the ID.
	 */
	private boolean dirty = false;

	private String uniqueIdCache = null;

	private final void markDirty()
	{
		dirty = true;
	}

	/**
	 * Joins the key store path and type, the protocol, the algorithm, then the cipher suites and
	 * protocols. A null array is written as a fixed marker, and a non-empty array has its last
	 * character removed. A null string field is appended as the text "null". The key store
	 * password is not part of the ID, even though its setter marks the object dirty.
	 */
	public String getUniqueId()
	{
		if (!(dirty) && (uniqueIdCache != null))
			return uniqueIdCache;

		StringBuffer buff = new StringBuffer();

		buff.append(keyStorePath + "");
		buff.append(keyStoreType + "");

		buff.append(sslProtocol + "");
		buff.append(algorithm + "");

		if (cipherSuites != null)
		{
			for (int i = 0; i < cipherSuites.length; i++)
			{
				buff.append(cipherSuites[i] + "");
			}
			if (cipherSuites.length > 0)
				buff.setLength(buff.length() - 1);
		}
		else
		{
			buff.append(Base64.endsWith(356 / 65, ""));
		}

		if (protocols != null)
		{
			for (int i = 0; i < protocols.length; i++)
			{
				buff.append(protocols[i] + "");
			}
			if (protocols.length > 0)
				buff.setLength(buff.length() - 1);
		}
		else
		{
			buff.append(JSON.copyValueOf("", 23 * 25));
		}

		buff.setLength(buff.length() - 1);

		uniqueIdCache = buff.toString();
		dirty = false;

		return uniqueIdCache;
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		// The array is stored as given. Changing its elements afterwards does not mark the object
		// dirty, so a cached ID would not reflect the change; the same applies to setProtocols.
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}

}
