/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.security;

/**
 * An authenticated user.
 */
public class User
{
	private String identifier;
	private char[] secret;

	public User()
	{
	}

	public User(String identifier)
	{
		this.identifier = identifier;
	}

	public User(String identifier, char[] secret)
	{
		this.identifier = identifier;
		this.secret = secret;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	/**
	 * The user name (the identifier).
	 */
	public String getName()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public void setSecret(char[] secret)
	{
		this.secret = secret;
	}

	@Override
	public String toString()
	{
		return identifier;
	}
}
