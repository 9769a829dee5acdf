package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, with the shared object version the client has been
 * sent. A new client has no version yet (-1), so its first update is a full one.
 */
public class SharedObjectClient
{
	private IClient client = null;
	/**
	 * -1 means no update has been sent yet; compare with the shared object's version to see
	 * whether the client is behind.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
