/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.restlet.Response;
import org.restlet.ext.crypto.DigestUtils;

/**
 * Credentials sent by a client (Authorization header), Basic or Digest.
 */
public class ChallengeResponse
{
	private static final SecureRandom random = new SecureRandom();

	private ChallengeScheme scheme;
	private String identifier;
	private char[] secret;
	private String realm;
	private String serverNonce;
	private String clientNonce;
	private String opaque;
	private String quality;
	private int serverNounceCount = 0;
	private String digestRef;
	/** the digest "response" value read from a request */
	private String digestResponse;

	public ChallengeResponse(ChallengeScheme scheme)
	{
		this.scheme = scheme;
	}

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		this(scheme, identifier, secret == null ? null : secret.toCharArray());
	}

	public ChallengeResponse(ChallengeScheme scheme, String identifier, char[] secret)
	{
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret;
	}

	/**
	 * Answers a server challenge (Digest: takes its realm, nonce, opaque and qop).
	 */
	public ChallengeResponse(ChallengeRequest challengeRequest, Response response, String identifier, char[] secret)
	{
		this(challengeRequest.getScheme(), identifier, secret);
		this.realm = challengeRequest.getRealm();
		this.serverNonce = challengeRequest.getServerNonce();
		this.opaque = challengeRequest.getOpaque();
		// In this stub any qop the challenge offers is answered with "auth", and the response
		// argument is not read.
		if (challengeRequest.getQop() != null)
			this.quality = "auth";
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public String getRealm()
	{
		return realm;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getClientNonce()
	{
		return clientNonce;
	}

	public String getOpaque()
	{
		return opaque;
	}

	public String getQuality()
	{
		return quality;
	}

	public int getServerNounceCount()
	{
		return serverNounceCount;
	}

	public String getServerNounceCountAsHex()
	{
		return String.format("%08x", serverNounceCount);
	}

	public String getDigestRef()
	{
		return digestRef;
	}

	public String getDigestResponse()
	{
		return digestResponse;
	}

	/**
	 * The Authorization header value for a call with the given method and request URI.
	 */
	public synchronized String toHeaderValue(Method method, String requestUri)
	{
		if (ChallengeScheme.HTTP_BASIC.equals(scheme))
		{
			String pair = identifier + ":" + (secret == null ? "" : new String(secret));
			return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
		}
		if (ChallengeScheme.HTTP_DIGEST.equals(scheme) && serverNonce != null)
		{
			// Each call raises the nonce count and draws a fresh 8-byte client nonce, so the same
			// object gives a different header every time; a count of 1 is sent as nc=00000001.
			serverNounceCount++;
			byte[] cn = new byte[8];
			random.nextBytes(cn);
			clientNonce = DigestUtils.toHex(cn);
			digestRef = requestUri;
			// Only MD5 is computed here, and HA2 covers the method and URI but never the body.
			String ha1 = DigestUtils.toMd5(identifier + ":" + realm + ":" + (secret == null ? "" : new String(secret)));
			String ha2 = DigestUtils.toMd5(method.getName() + ":" + requestUri);
			String resp;
			if (quality != null)
				resp = DigestUtils.toMd5(ha1 + ":" + serverNonce + ":" + getServerNounceCountAsHex() + ":" + clientNonce + ":" + quality + ":" + ha2);
			else
				resp = DigestUtils.toMd5(ha1 + ":" + serverNonce + ":" + ha2);
			StringBuilder sb = new StringBuilder("Digest ");
			sb.append("username=\"").append(identifier).append("\", realm=\"").append(realm == null ? "" : realm);
			sb.append("\", nonce=\"").append(serverNonce).append("\", uri=\"").append(requestUri).append('"');
			if (quality != null)
				sb.append(", qop=").append(quality).append(", nc=").append(getServerNounceCountAsHex()).append(", cnonce=\"").append(clientNonce).append('"');
			sb.append(", response=\"").append(resp).append('"');
			if (opaque != null)
				sb.append(", opaque=\"").append(opaque).append('"');
			sb.append(", algorithm=MD5");
			return sb.toString();
		}
		// digest without a server nonce yet: nothing to send, the server will challenge
		return null;
	}

	/**
	 * Reads an Authorization header value.
	 */
	public static ChallengeResponse parse(String header)
	{
		if (header == null)
			return null;
		String h = header.trim();
		int sp = h.indexOf(' ');
		if (sp < 0)
			return null;
		// Schemes other than Basic and Digest give a response that holds only the scheme, with
		// none of its parameters read.
		ChallengeScheme scheme = ChallengeScheme.valueOfTechnicalName(h.substring(0, sp));
		String rest = h.substring(sp + 1).trim();
		ChallengeResponse cr = new ChallengeResponse(scheme);
		if (ChallengeScheme.HTTP_BASIC.equals(scheme))
		{
			try
			{
				String pair = new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				cr.identifier = colon < 0 ? pair : pair.substring(0, colon);
				// Decoded text without a colon becomes the whole identifier with an empty secret;
				// text that is not Base64 makes parse return null.
				cr.secret = colon < 0 ? new char[0] : pair.substring(colon + 1).toCharArray();
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
		else if (ChallengeScheme.HTTP_DIGEST.equals(scheme))
		{
			Map<String, String> p = ChallengeRequest.parseParameters(rest);
			cr.identifier = p.get("username");
			cr.realm = p.get("realm");
			cr.serverNonce = p.get("nonce");
			cr.digestRef = p.get("uri");
			cr.quality = p.get("qop");
			cr.clientNonce = p.get("cnonce");
			cr.opaque = p.get("opaque");
			cr.digestResponse = p.get("response");
			try
			{
				cr.serverNounceCount = p.get("nc") == null ? 0 : Integer.parseInt(p.get("nc"), 16);
			}
			catch (NumberFormatException e)
			{
				cr.serverNounceCount = 0;
			}
		}
		return cr;
	}
}
