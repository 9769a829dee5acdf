/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.LocalVerifier;
import org.restlet.security.User;
import org.restlet.security.Verifier;

/**
 * HTTP digest authentication (RFC 2617, MD5, qop=auth). The nonce carries its creation time and a
 * MAC made with the server key; it is accepted for maxServerNonceAge milliseconds.
 * The verifier must be a LocalVerifier, which gives the user's password.
 */
public class DigestAuthenticator extends ChallengeAuthenticator
{
	private static final SecureRandom random = new SecureRandom();

	private String serverKey;
	private long maxServerNonceAge = 300000L;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		this(context, false, realm, serverKey);
	}

	public DigestAuthenticator(Context context, boolean optional, String realm, String serverKey)
	{
		super(context, optional, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey;
		if (this.serverKey == null || this.serverKey.isEmpty())
		{
			// no key given: use a random one for the life of this authenticator
			byte[] key = new byte[32];
			random.nextBytes(key);
			this.serverKey = DigestUtils.toHex(key);
		}
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public long getMaxServerNonceAge()
	{
		return maxServerNonceAge;
	}

	public void setMaxServerNonceAge(long maxServerNonceAge)
	{
		this.maxServerNonceAge = maxServerNonceAge;
	}

	private String makeNonce(long time)
	{
		String mac = DigestUtils.toHex(DigestUtils.toHMacSha256(Long.toString(time), serverKey));
		return java.util.Base64.getEncoder().encodeToString((time + ":" + mac).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 1 valid, 0 stale (too old), -1 not made by this server.
	 */
	private int checkNonce(String nonce)
	{
		try
		{
			String decoded = new String(java.util.Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			long time = Long.parseLong(decoded.substring(0, colon));
			if (!makeNonce(time).equals(nonce))
				return -1;
			return (System.currentTimeMillis() - time) > maxServerNonceAge ? 0 : 1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Override
	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		ChallengeRequest cr = new ChallengeRequest(ChallengeScheme.HTTP_DIGEST, getRealm());
		cr.setServerNonce(makeNonce(System.currentTimeMillis()));
		cr.setQop("auth");
		cr.setOpaque(DigestUtils.toMd5(getRealm() == null ? "" : getRealm()));
		cr.setStale(stale);
		return cr;
	}

	@Override
	protected boolean authenticate(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		Verifier verifier = getVerifier();
		if (cr == null || !ChallengeScheme.HTTP_DIGEST.equals(cr.getScheme()) || cr.getIdentifier() == null || cr.getDigestResponse() == null || !(verifier instanceof LocalVerifier))
		{
			challenge(response, false);
			return false;
		}
		int nonceState = checkNonce(cr.getServerNonce());
		if (nonceState < 0)
		{
			challenge(response, false);
			return false;
		}
		char[] secret = ((LocalVerifier) verifier).getLocalSecret(cr.getIdentifier());
		if (secret == null)
		{
			challenge(response, false);
			return false;
		}
		String ha1 = DigestUtils.toMd5(cr.getIdentifier() + ":" + getRealm() + ":" + new String(secret));
		String uri = cr.getDigestRef() == null ? "" : cr.getDigestRef();
		String ha2 = DigestUtils.toMd5(request.getMethod().getName() + ":" + uri);
		String expected;
		if (cr.getQuality() != null)
			expected = DigestUtils.toMd5(ha1 + ":" + cr.getServerNonce() + ":" + cr.getServerNounceCountAsHex() + ":" + cr.getClientNonce() + ":" + cr.getQuality() + ":" + ha2);
		else
			expected = DigestUtils.toMd5(ha1 + ":" + cr.getServerNonce() + ":" + ha2);
		if (!expected.equalsIgnoreCase(cr.getDigestResponse()))
		{
			challenge(response, false);
			return false;
		}
		if (nonceState == 0)
		{
			// right password, old nonce: ask the client to retry with a fresh one
			challenge(response, true);
			return false;
		}
		request.getClientInfo().setUser(new User(cr.getIdentifier()));
		request.getClientInfo().setAuthenticated(true);
		return true;
	}
}
