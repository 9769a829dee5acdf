/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An authentication challenge (WWW-Authenticate) sent by a server.
 */
public class ChallengeRequest
{
	private ChallengeScheme scheme;
	private String realm;
	private String serverNonce;
	private String opaque;
	private String qop;
	private boolean stale;

	public ChallengeRequest(ChallengeScheme scheme)
	{
		this(scheme, null);
	}

	public ChallengeRequest(ChallengeScheme scheme, String realm)
	{
		this.scheme = scheme;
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

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getOpaque()
	{
		return opaque;
	}

	public void setOpaque(String opaque)
	{
		this.opaque = opaque;
	}

	public String getQop()
	{
		return qop;
	}

	public void setQop(String qop)
	{
		this.qop = qop;
	}

	public boolean isStale()
	{
		return stale;
	}

	public void setStale(boolean stale)
	{
		this.stale = stale;
	}

	public String toHeaderValue()
	{
		StringBuilder sb = new StringBuilder(scheme.getTechnicalName());
		sb.append(" realm=\"").append(realm == null ? "" : realm).append('"');
		if (ChallengeScheme.HTTP_DIGEST.equals(scheme))
		{
			if (qop != null)
				sb.append(", qop=\"").append(qop).append('"');
			if (serverNonce != null)
				sb.append(", nonce=\"").append(serverNonce).append('"');
			if (opaque != null)
				sb.append(", opaque=\"").append(opaque).append('"');
			if (stale)
				sb.append(", stale=true");
			// Digest challenges always name MD5 and carry no domain here; Restlet's
			// ChallengeRequest lets the digest algorithm and domain references be set.
			sb.append(", algorithm=MD5");
		}
		return sb.toString();
	}

	/**
	 * Reads a WWW-Authenticate header value.
	 */
	public static ChallengeRequest parse(String header)
	{
		if (header == null)
			return null;
		String h = header.trim();
		int sp = h.indexOf(' ');
		ChallengeRequest cr = new ChallengeRequest(ChallengeScheme.valueOfTechnicalName(sp < 0 ? h : h.substring(0, sp)));
		Map<String, String> params = parseParameters(sp < 0 ? "" : h.substring(sp + 1));
		cr.realm = params.get("realm");
		cr.serverNonce = params.get("nonce");
		cr.opaque = params.get("opaque");
		cr.qop = params.get("qop");
		// Only realm, nonce, opaque, qop and stale are kept; an algorithm or domain parameter in
		// the header is dropped.
		cr.stale = "true".equalsIgnoreCase(params.get("stale"));
		return cr;
	}

	/**
	 * Splits "a=b, c=\"d, e\"" into a map (names lower case).
	 */
	static Map<String, String> parseParameters(String s)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		int i = 0;
		int n = s.length();
		while (i < n)
		{
			while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i))))
				i++;
			int eq = s.indexOf('=', i);
			if (eq < 0)
				break;
			String name = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			String value;
			if (i < n && s.charAt(i) == '"')
			{
				StringBuilder sb = new StringBuilder();
				i++;
				while (i < n && s.charAt(i) != '"')
				{
					if (s.charAt(i) == '\\' && i + 1 < n)
						i++;
					sb.append(s.charAt(i++));
				}
				i++;
				value = sb.toString();
			}
			else
			{
				int comma = s.indexOf(',', i);
				if (comma < 0)
					comma = n;
				value = s.substring(i, comma).trim();
				i = comma;
			}
			map.put(name, value);
		}
		return map;
	}
}
