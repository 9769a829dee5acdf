package com.lanteza.wms.client;

/**
 * Seed of the client ids handed out by a virtual host.
 */
public class ClientID
{
	/**
	 * Fixed at construction; there is no setter.
	 */
	private int seed = 0;

	public ClientID(int seed)
	{
		this.seed = seed;
	}
}
