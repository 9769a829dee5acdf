package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.security.LocalVerifier;

/**
 * Verifier of HTTP digest authentication for the REST API. The digest authenticator asks it for the
 * password of a user: the wrapped verifier's if one is given, else the one kept in the server's user
 * password file (see UsersConfig).
 */
public class HTTPVerifierWowzaDigest extends LocalVerifier
{
	/**
	 * Kept only to be returned by getDigestAuthenticator.
	 */
	private final DigestAuthenticator digestAuthenticator;
	private final LocalVerifier wrappedVerifier;
	/**
	 * Kept for getWrappedAlgorithm; getLocalSecret does not use it.
	 */
	private final String wrappedAlgorithm;

	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		this.digestAuthenticator = digestAuthenticator;
		this.wrappedVerifier = wrappedVerifier;
		this.wrappedAlgorithm = wrappedAlgorithm;
	}

	public DigestAuthenticator getDigestAuthenticator()
	{
		return digestAuthenticator;
	}

	public String getWrappedAlgorithm()
	{
		return wrappedAlgorithm;
	}

	@Override
	public char[] getLocalSecret(String identifier)
	{
		// A null identifier returns null before the wrapped verifier is asked.
		if (identifier == null)
			return null;
		// A wrapped verifier replaces the user file entirely; a null answer from it is not
		// followed by a file lookup.
		if (wrappedVerifier != null)
			return wrappedVerifier.getLocalSecret(identifier);
		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return null;
		return user.getPrivatePassword().toCharArray();
	}
}
