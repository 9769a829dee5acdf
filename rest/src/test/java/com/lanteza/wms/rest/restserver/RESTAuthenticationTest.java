package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.Test;
import org.restlet.security.LocalVerifier;

import com.lanteza.wms.server.ReleaseInfo;

/**
 * Basic and digest authentication in front of the REST application, as AuthenticationMethod sets it.
 */
public class RESTAuthenticationTest
{
	/**
	 * Without credentials the answer is 401 with a challenge of the configured scheme; a user the server's
	 * password file does not hold is refused (that file gives no users: its comment marker is hidden, so
	 * AuthenticationPasswordFile skips every line).
	 */
	@Test
	public void basicAndDigestRefuseUnknownUsers() throws Exception
	{
		for (String scheme : new String[] { "Basic", "Digest" })
		{
			int port = RESTTestSupport.freePort();
			RESTConfig config = RESTTestSupport.shippedConfig(port);
			// Exactly one scheme is enabled in each round of the loop.
			config.basicAuthEnabled = scheme.equals("Basic");
			config.digestEnabled = scheme.equals("Digest");
			RESTServer restServer = new RESTServer("", config);
			restServer.start();
			try
			{
				HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
				conn.setReadTimeout(5000);
				assertEquals(401, conn.getResponseCode());
				// The challenge must name the configured scheme followed by a space.
				assertTrue(conn.getHeaderField("WWW-Authenticate"), conn.getHeaderField("WWW-Authenticate").startsWith(scheme + " "));
				conn.disconnect();

				assertEquals("401 ", RESTTestSupport.get(port, "/", user("admin", "admin")));
			}
			finally
			{
				restServer.stop();
			}
		}
	}

	/**
	 * The digest verifier with a password source (HTTPVerifierWowzaDigest's wrapped verifier) lets the right
	 * password through to the resource and refuses a wrong one.
	 */
	@Test
	public void digestAcceptsRightPasswordOnly() throws Exception
	{
		int port = RESTTestSupport.freePort();
		RESTConfig config = RESTTestSupport.shippedConfig(port);
		config.digestEnabled = true;
		RESTServer restServer = new RESTServer("", config);
		restServer.start();
		try
		{
			RestletApplication app = restServer.getRestletApplication();
			// Swaps the verifier of the running application's digest authenticator after start.
			// The verifier knows only "admin" with "secret" and returns null for any other name.
			app.digest.setVerifier(new HTTPVerifierWowzaDigest(app.digest, new LocalVerifier()
			{
				@Override
				public char[] getLocalSecret(String identifier)
				{
					return identifier.equals("admin") ? "secret".toCharArray() : null;
				}
			}, null));

			String answer = RESTTestSupport.get(port, "/", user("admin", "secret"));
			// With the right password, the root resource answers, and its text ends with "build"
			// plus the build number.
			assertTrue(answer, answer.startsWith("200 ") && answer.endsWith("build" + ReleaseInfo.getBuildNumber()));
			assertEquals("401 ", RESTTestSupport.get(port, "/", user("admin", "wrong")));
		}
		finally
		{
			restServer.stop();
		}
	}

	/**
	 * Answers the HTTP authentication challenge with the given name and password.
	 */
	private static Authenticator user(final String name, final String password)
	{
		return new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(name, password.toCharArray());
			}
		};
	}
}
