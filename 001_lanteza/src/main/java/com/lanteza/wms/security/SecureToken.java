package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/**
 * A secure token handed out to a player: the shared material, its kind, how often it was used
 * and the client that used it first.
 */
public class SecureToken
{
	private String sharedMaterial = null;
	private SecureTokenDef secureTokenDef = null;
	/**
	 * usageCount and client are guarded by this object's lock.
	 */
	private int usageCount = 0;
	private IClient client = null;

	public SecureToken(String sharedMaterial, SecureTokenDef secureTokenDef)
	{
		this.sharedMaterial = sharedMaterial;
		this.secureTokenDef = secureTokenDef;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	/**
	 * Counts a use of the token. Returns the count including this use.
	 */
	public synchronized int incUsageCount()
	{
		// The first use returns 1, so a result above 1 means the token was used again.
		return ++usageCount;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}

	public synchronized IClient getClient()
	{
		return client;
	}

	public synchronized void setClient(IClient client)
	{
		this.client = client;
	}
}
