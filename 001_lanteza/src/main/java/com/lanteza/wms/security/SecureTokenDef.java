package com.lanteza.wms.security;

/**
 * A kind of secure token: its name, the secret shared with the players that use it, and what
 * happens when a token is used a second time (kill the first connection, notify it).
 */
public class SecureTokenDef
{
	protected String name = null;
	protected String sharedSecret = null;
	/**
	 * These are protected and have no setters, so only subclasses or this package can change them.
	 * They stay false otherwise.
	 */
	protected boolean doKill = false;
	protected boolean doNotify = false;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public boolean isDoKill()
	{
		return doKill;
	}

	public boolean isDoNotify()
	{
		return doNotify;
	}
}
