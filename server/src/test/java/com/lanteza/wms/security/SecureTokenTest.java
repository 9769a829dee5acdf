/*
 * Builds a fresh VHost for each test and hands connect, play and play2 arguments to each security
 * module, judging the outcome only by the client's accept or shutdown flag. RTMP tokens are put
 * straight into the vhost manager's token list. HTTP tokens are checked against their time window
 * and client address. Modules whose settings come from unshown properties get those settings
 * written by reflection after onAppStart.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

/**
 * Secure tokens: the RTMP token module (ModuleSecureToken2) takes a token handed out by the vhost's
 * SecureTokenManager once and refuses unknown or reused ones; the HTTP token (SecureTokenHTTP) keeps
 * its time window and client address rules; require-secure-connection refuses a plain connection.
 */
public class SecureTokenTest
{
	/**
	 * The name carries System.nanoTime, so each test's vhost has a name no earlier test used.
	 */
	private VHost vhost;
	/**
	 * Ids start at 1 and grow with each newClient call. JUnit 4 builds a new test instance per
	 * method, so each test starts again from 1.
	 */
	private int nextClientId = 1;

	@Before
	public void setUp()
	{
		vhost = new VHost("_defaultVHost_" + System.nanoTime());
	}

	private Client newClient()
	{
		return new Client(vhost, nextClientId++);
	}

	/** The connect call's arguments with the token as the last string, as a player sends it. */
	private static AMFDataList connectParams(String token)
	{
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new com.lanteza.wms.amf.AMFDataObj());
		// The token sits at index 3, after the command name, the transaction id and the command
		// object. A null is accepted here, and one test overwrites this slot with play2 arguments.
		params.add(token);
		return params;
	}

	@Test
	public void rtmpTokenIsAcceptedOnceAndUnknownOrReusedTokensAreRefused()
	{
		SecureTokenManager manager = SecureTokenManager.getInstance(vhost);
		String material = manager.newGUID();
		// The insert runs under the list's own lock, so it cannot interleave with any other code
		// that synchronizes on the same map.
		synchronized (manager.getTokenList())
		{
			// The token is keyed by its material, the same string the client then passes as its
			// connect token.
			manager.getTokenList().put(material, new SecureToken(material, new SecureTokenDef("player", "secret")));
		}
		ModuleSecureToken2 module = new ModuleSecureToken2();

		Client first = newClient();
		module.onConnect(first, null, connectParams(material));
		assertTrue(first.isAcceptConnection());

		Client unknown = newClient();
		// A freshly generated GUID was never put in the list, so it is unknown to the module.
		module.onConnect(unknown, null, connectParams(manager.newGUID()));
		assertFalse(unknown.isAcceptConnection());

		// The token is still in the list here, because removal only comes with onDisconnect below,
		// yet this second connection is refused.
		Client second = newClient();
		module.onConnect(second, null, connectParams(material));
		assertFalse("a token is good for one connection", second.isAcceptConnection());

		// the token is used up with the client that used it
		module.onDisconnect(first);
		assertFalse(manager.getTokenList().containsKey(material));
	}

	@Test
	public void rtmpConnectWithoutTokenIsRefused()
	{
		ModuleSecureToken2 module = new ModuleSecureToken2();
		Client client = newClient();
		// Only the command name and transaction id are given, so there is no token slot at index
		// 3.
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		module.onConnect(client, null, params);
		assertFalse(client.isAcceptConnection());
	}

	private IApplicationInstance newAppInstance() throws Exception
	{
		Application application = new Application("live", vhost);
		// The constructor is not public, so it is opened by reflection with the instance name and
		// its application.
		Constructor<ApplicationInstance> c = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		c.setAccessible(true);
		return c.newInstance("_definst_", application);
	}

	@Test
	public void httpTokenKeepsTimeWindowAndClientAddress() throws Exception
	{
		IApplicationInstance appInstance = newAppInstance();
		// Seconds, the unit the token's start and end times are set in.
		long now = System.currentTimeMillis() / 1000;

		SecureTokenHTTP token = new SecureTokenHTTP(appInstance, "vod/sample.mp4", "SHA-256", false);
		token.setClientIP("127.0.0.1");
		token.setStartTime(now - 60);
		token.setEndTime(now + 60);
		assertEquals(SecureTokenHTTP.IS_VALID, token.status("127.0.0.1"));
		assertEquals(SecureTokenHTTP.CLIENTIP_MISMATCH, token.status("127.0.0.2"));

		// The start is 60 s ahead and the end is 0, so the start alone makes the token invalid.
		token.setStartTime(now + 60);
		token.setEndTime(0);
		assertEquals("not valid before its start", SecureTokenHTTP.TIME_INVALID, token.status("127.0.0.1"));

		token.setStartTime(0);
		token.setEndTime(now - 60);
		assertEquals("not valid after its end", SecureTokenHTTP.TIME_INVALID, token.status("127.0.0.1"));

		// no times set: only the address counts
		token.setEndTime(0);
		assertEquals(SecureTokenHTTP.IS_VALID, token.status("127.0.0.1"));
	}

	@Test
	public void requireSecureConnectionRefusesPlainAndKeepsSecure() throws Exception
	{
		IApplicationInstance appInstance = newAppInstance();
		ModuleRequireSecureConnection module = new ModuleRequireSecureConnection();
		module.onAppStart(appInstance);

		Client plain = newClient();
		module.onConnect(plain, null, connectParams("x"));
		assertFalse(plain.isAcceptConnection());

		Client secure = newClient();
		// The SSL flag is the only difference from the plain client above.
		secure.setSSL(true);
		module.onConnect(secure, null, connectParams("x"));
		assertTrue(secure.isAcceptConnection());
	}

	/** Sets a module's private setting, as its onAppStart does from properties named by hidden strings. */
	private static void set(Object module, String name, Object value) throws Exception
	{
		Field f = module.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(module, value);
	}

	@Test
	public void coreSecurityRefusesPlay2WithoutTokenInsteadOfFailing() throws Exception
	{
		ModuleCoreSecurity module = new ModuleCoreSecurity();
		// onAppStart runs first, because it sets these fields from properties; the set calls below
		// then overwrite them with the test's values.
		module.onAppStart(newAppInstance());
		set(module, "secureTokenEnabled", true);
		set(module, "secureTokenSecret", "secret");
		set(module, "secureTokenVersion", ModuleCoreSecurity.SECURE_TOKEN_VERSION_2);
		set(module, "clientTokenEnabled", false);

		Client client = newClient();
		client.setUri("rtmp://127.0.0.1/live");
		AMFDataObj play2Args = new AMFDataObj();
		play2Args.put("streamName", "sample");
		AMFDataList params = connectParams(null);
		// The token slot is replaced by a play2 argument object holding only a stream name, so no
		// token is present.
		params.set(3, play2Args);
		module.play2(client, null, params);
		assertTrue("play2 without a token is refused", client.isShutdownClient());
	}

	@Test
	public void rtmpAuthenticateRefusesPlayOfAnEncoderThatAnsweredNoToken() throws Exception
	{
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		set(module, "secureTokenKey", "secret");
		set(module, "flashVersions", new String[] {"FMLE/3."});

		Client encoder = newClient();
		encoder.setFlashVer("FMLE/3.0 (compatible; FMSc/1.0)");
		// The encoder connects with a null token, so it never gives the token answer that play
		// then looks for.
		module.onConnect(encoder, null, connectParams(null));
		module.play(encoder, null, connectParams("sample"));
		assertTrue("play without the token answer is refused", encoder.isShutdownClient());
	}
}
