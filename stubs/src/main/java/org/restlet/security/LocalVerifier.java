/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.security;

import java.util.Arrays;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;

/**
 * A verifier that knows the secret of each user (getLocalSecret) and compares what the client sent.
 * On success the user is set on the request's client info.
 */
public abstract class LocalVerifier implements Verifier
{
	/**
	 * The secret (password) of a user, or null for an unknown user.
	 */
	public abstract char[] getLocalSecret(String identifier);

	public int verify(String identifier, char[] secret)
	{
		if (identifier == null)
			return RESULT_MISSING;
		char[] local = getLocalSecret(identifier);
		if (local == null || secret == null)
			return RESULT_INVALID;
		return Arrays.equals(local, secret) ? RESULT_VALID : RESULT_INVALID;
	}

	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null)
			return RESULT_MISSING;
		int result = verify(cr.getIdentifier(), cr.getSecret());
		if (result == RESULT_VALID)
			request.getClientInfo().setUser(new User(cr.getIdentifier()));
		return result;
	}
}
