/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Lets a call through only when its credentials (of the given scheme) pass the verifier;
 * otherwise answers 401 with a challenge.
 */
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private String realm;
	private boolean optional = false;
	private volatile Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme challengeScheme, String realm)
	{
		this(context, false, challengeScheme, realm);
	}

	public ChallengeAuthenticator(Context context, boolean optional, ChallengeScheme challengeScheme, String realm)
	{
		super(context);
		this.optional = optional;
		this.scheme = challengeScheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public Verifier getVerifier()
	{
		return verifier;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	/**
	 * Checks the credentials of the call; true if it may go on.
	 */
	protected boolean authenticate(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null || !scheme.equals(cr.getScheme()) || verifier == null)
		{
			challenge(response, false);
			return false;
		}
		int result = verifier.verify(request, response);
		if (result == Verifier.RESULT_VALID)
		{
			request.getClientInfo().setAuthenticated(true);
			return true;
		}
		challenge(response, false);
		return false;
	}

	/**
	 * Answers 401 with a challenge of this scheme.
	 */
	public void challenge(Response response, boolean stale)
	{
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getChallengeRequests().add(createChallengeRequest(stale));
	}

	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		return new ChallengeRequest(scheme, realm);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		if (authenticate(request, response) || optional)
		{
			// Restlet does not challenge an optional call at all; here the 401 and the challenge
			// set by authenticate are undone afterwards.
			if (optional && response.getStatus().getCode() == 401)
			{
				response.setStatus(Status.SUCCESS_OK);
				response.getChallengeRequests().clear();
			}
			return CONTINUE;
		}
		return STOP;
	}
}
