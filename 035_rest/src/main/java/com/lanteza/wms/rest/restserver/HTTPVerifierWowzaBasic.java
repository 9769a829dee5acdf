package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.LocalVerifier;

/**
 * Verifier of HTTP basic authentication for the REST API: the secret of a user is the password kept
 * in the server's user password file (see UsersConfig).
 */
public class HTTPVerifierWowzaBasic extends LocalVerifier
{
	public HTTPVerifierWowzaBasic()
	{
	}

	@Override
	public char[] getLocalSecret(String identifier)
	{
		// A null identifier, unknown user or missing password gives a null secret, and the user is
		// not verified.
		if (identifier == null)
			return null;
		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return null;
		// A new array on each call; the stored password text itself is not handed out.
		return user.getPrivatePassword().toCharArray();
	}
}
