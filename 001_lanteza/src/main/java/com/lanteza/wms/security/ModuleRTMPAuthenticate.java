/*
 * Gates RTMP connections in two ways, chosen by whether the client's reported Flash version starts
 * with a configured prefix. Matching clients go through a salted challenge-response login. Other
 * clients may be required to use a secure transport, and when a token key is set they are issued
 * an encrypted GUID, with play requests later gated on a verified flag in their properties. A
 * rejected challenge is stored as a PendingAuth keyed by its server nonce. The follow-up connect
 * consumes that entry and, on success, records the client id in authenticatedClientIds, which
 * publish and releaseStream check and onDisconnect clears. Rejected clients are queued in
 * pendingShutdowns and shut down from onIdle, which runs after onAppStart registers with the vhost
 * idle workers.
 */
package com.lanteza.wms.security;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public final static String AUTHMODE = "";
	public final static String AUTHFLASHVERSIONS = "";
	public final static String AUTHPASSWORDFILEPATH = "";

	/**
	 * Holds a rejected client until onIdle shuts it down. isTime becomes true once the client has
	 * sent more message bytes than at creation, or once more than 1000 ms have passed; for
	 * example, an entry created at 5000 fires at 6001 even with no traffic.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long createdTime = -1;
		long initialMessageBytes = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.createdTime = System.currentTimeMillis();
			this.initialMessageBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes(); 
		}
		
		public boolean isTime(long now)
		{
			return (client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialMessageBytes) || ((now - createdTime) > 1000);
		}
	}

	/**
	 * Challenge state for one client: the user name, the server nonce that also keys pendingAuths,
	 * and the Base64 salt text that was sent to the client.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String userName = null;
		String nonce = null;
		String salt = null;

		public PendingAuth(String userName, String nonce, String salt)
		{
			this.userName = userName;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}

	private Random random = null;
	/**
	 * Outstanding challenges keyed by server nonce, guarded by locking the map itself. An entry is
	 * removed on the first reply that quotes its nonce, so each nonce can be answered at most
	 * once.
	 */
	private Map<String,PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared hash instance; digest() locks on it because MessageDigest keeps internal state
	 * between calls. It stays null if getInstance fails in the constructor.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersionsProp = com.lanteza.util.Base64.endsWith(39*59, "");
	private String[] flashVersions = new String[0];
	/**
	 * Ids of clients that passed the challenge, read by publish and releaseStream and cleared in
	 * onDisconnect; accessed only under its own lock.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecureConnection = false;
	private String authMode = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Clients rejected during connect that are waiting for onIdle to shut them down.
	 */
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;
	
	/**
	 * SecureRandom supplies the salts and nonces. A failure to create the digest is only logged,
	 * so construction still succeeds.
	 */
	public ModuleRTMPAuthenticate()
	{
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(com.lanteza.util.Base64.endsWith(17*13, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(com.lanteza.util.Base64.endsWith(68+93, ""), e);
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties props = appInstance.getProperties();

		//override to send Close on reject. 
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("", 25*15), sendCloseOnReject);

		// Each property read falls back to the current field value, so an absent property keeps
		// the defaults declared above.
		flashVersionsProp = appInstance.getProperties().getPropertyStr(com.lanteza.util.JSON.copyValueOf("", 38+66), flashVersionsProp);
		secureTokenKey = props.getPropertyStr(com.lanteza.util.Base64.endsWith(922/135, ""));
		requireSecureConnection = appInstance.getProperties().getPropertyBoolean(com.lanteza.util.Base64.endsWith(63+93, ""), requireSecureConnection);
		authMode = appInstance.getProperties().getPropertyStr(com.lanteza.util.Base64.endsWith(-55-6, ""), authMode);

		// parse versions
		if (flashVersionsProp != null && flashVersionsProp.trim().length() > 0)
		{
			// Splits the prefix list and trims each entry; empty entries are kept but skipped in
			// onConnect. A blank property leaves flashVersions empty, which sends every client to
			// handleSecureConnect.
			flashVersions = flashVersionsProp.split(com.lanteza.util.JSON.copyValueOf("", 1447/248));
			for (int i = 0; i < flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}

		// get password file name if specified
		String passwordFileName = appInstance.getProperties().getPropertyStr(com.lanteza.util.JSON.copyValueOf("",  57*11), "");
		if (passwordFileName != null)
		{
			// expand variables in the password file path
			Map<String, String> envmap = new HashMap<String, String>();
			// The vhost name, vhost home path, application name and instance name are supplied as
			// variables for expanding the configured password file path.
			IVHost vhost = appInstance.getVHost();
			envmap.put(com.lanteza.util.Base64.endsWith(65-33, ""), vhost.getName());
			envmap.put(com.lanteza.util.JSON.copyValueOf("", 1121/242), vhost.getHomePath());
			envmap.put(com.lanteza.util.Base64.endsWith(29*39, ""), appInstance.getApplication().getName());
			envmap.put(com.lanteza.util.Base64.endsWith(35*29, ""), appInstance.getName());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envmap);
			passwordFile = new File(passwordFileName);
		}

		getLogger().info(com.lanteza.util.JSON.copyValueOf("", 48-(-8)) + ((secureTokenKey == null) ? com.lanteza.util.Base64.endsWith(1067/248, "") : com.lanteza.util.JSON.copyValueOf("", 6+57)));
		if (passwordFile != null)
			getLogger().info(com.lanteza.util.Base64.endsWith(55*35, "") + passwordFile.getAbsolutePath());

		// Registration makes the vhost idle workers call onIdle; onAppStop undoes it, so the two
		// calls must stay paired.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * digest() hashes and resets in a single call, and the lock keeps concurrent connects from
	 * interleaving on the shared instance. On an exception it logs and returns null.
	 */
	private final byte[] digest(byte[] b)
	{
		byte[] ret = null;
		try
		{
			synchronized (digest)
			{
				ret = digest.digest(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(com.lanteza.util.JSON.copyValueOf("", 55*23), e);
		}
		return ret;
	}

	/**
	 * Splits the query string on a separator, then splits each part at the index returned by
	 * indexOf into a name and the text after that index. A part with no match maps to null, a
	 * repeated name keeps its last value, and null or empty input gives an empty map.
	 */
	private final Map<String, String> parseParams(String params)
	{
		Map<String, String> ret = new HashMap<String,String>();
		if (params != null && params.length() > 0)
		{
			String[] parts = params.split(com.lanteza.util.Base64.endsWith(4+84, ""));
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				int idx = part.indexOf("");
				if (idx >= 0)
				{
					String value = part.substring(idx + 1);
					ret.put(part.substring(0, idx), value);
				}
				else
				{
					ret.put(part, null);
				}
			}
		}
		return ret;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Boxing selects List.remove(Object), which removes by value; passing a plain int
			// would call remove(int) and remove by position instead.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		boolean ret = false;
		synchronized (authenticatedClientIds)
		{
			ret = authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
		return ret;
	}
	
	/**
	 * Has three outcomes. With code and user present plus response and both nonces, the answer is
	 * checked against a stored challenge. With code and user present but any of the other three
	 * missing, a new challenge is issued. Otherwise the client is rejected. Only the checking path
	 * does not queue a delayed shutdown.
	 */
	private final void handleAuthConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> props = parseParams(client.getQueryStr());
		String code = props.get(com.lanteza.util.JSON.copyValueOf("", -54-(-18)));
		String response = props.get(com.lanteza.util.JSON.copyValueOf("", 51*33));
		String serverNonce = props.get(com.lanteza.util.Base64.endsWith(29-(-17), ""));
		String clientNonce = props.get(com.lanteza.util.Base64.endsWith(106-6, ""));
		String user = props.get(com.lanteza.util.Base64.endsWith(46+99, ""));

		boolean needAuth = false;
		if (code == null)
			needAuth = false;
		else if (user != null && (code.equals(com.lanteza.util.Base64.endsWith(17*49, ""))))
			needAuth = true;

		// verify response and allow client if authenticated
		if (needAuth && response != null && serverNonce != null && clientNonce != null)
		{
			// lookup previous challenge
			PendingAuth pendingAuth = null;
			synchronized (pendingAuths)
			{
				// The challenge is removed rather than read, so a reply quoting the same server
				// nonce a second time finds nothing and is rejected.
				pendingAuth = pendingAuths.remove(serverNonce);
			}

			boolean rejectClient = true;
			String rejectDesc = com.lanteza.util.Base64.endsWith(656/159, "");
			if (pendingAuth != null)
			{
				rejectDesc = com.lanteza.util.JSON.copyValueOf("", 55*3) + pendingAuth.nonce;
				IAuthenticateUsernamePasswordProvider auth = null;
				// A provider built from authMode takes precedence over the password file. If
				// neither is configured, auth stays null and the client is rejected.
				if (authMode != null) {
					auth = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				}
				else if (passwordFile != null) {
					auth = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				if (auth != null) {
					auth.setClient(client);
					String password = auth.getPassword(pendingAuth.userName);
					// An unknown user yields a null password, which leaves rejectClient true.
					if (password != null)
					{
						// The expected answer takes two rounds: first the Base64 of digest(user +
						// salt + password), then the Base64 of digest(first-round text + server
						// nonce + client nonce). For user "bob", salt "s1" and password "pw", the
						// first input is the bytes of "bobs1pw". getBytes uses the platform
						// default charset, so non-ASCII credentials depend on both sides encoding
						// them alike.
						byte b1[] = pendingAuth.userName.getBytes();
						byte b2[] = password.getBytes();
						byte b3[] = pendingAuth.salt.getBytes();
						byte b4[] = pendingAuth.nonce.getBytes();
						byte b5[] = clientNonce.getBytes();

						// Concatenation order is user, salt, password (b1, b3, b2); u tracks the
						// write offset.
						byte b6[] = new byte[b1.length + b3.length + b2.length];
						int u = 0;
						System.arraycopy(b1, 0, b6, u, b1.length);
						u += b1.length;
						System.arraycopy(b3, 0, b6, u, b3.length);
						u += b3.length;
						System.arraycopy(b2, 0, b6, u, b2.length);

						String calcAnswer = com.lanteza.util.Base64.encodeBytes(digest(b6), 8);
						// b6 is reused to hold the bytes of the first-round Base64 text.
						b6 = calcAnswer.getBytes();

						byte b7[] = new byte[b6.length + b4.length + b5.length];

						u = 0;
						System.arraycopy(b6, 0, b7, u, b6.length);
						u += b6.length;
						System.arraycopy(b4, 0, b7, u, b4.length);
						u += b4.length;
						System.arraycopy(b5, 0, b7, u, b5.length);

						byte b8[] = digest(b7);

						calcAnswer = com.lanteza.util.Base64.encodeBytes(b8, 8);

						// Exact string comparison. On a match the client id is recorded; on a
						// mismatch the rejection description carries the server nonce set above.
						if (response.equals(calcAnswer))
						{
							rejectClient = false;
							synchronized (authenticatedClientIds)
							{
								int clientId = client.getClientId();
								authenticatedClientIds.add(new Integer(clientId));
							}
						}
					}
				}
			}

			// client failed auth so stop it here:
			if (rejectClient == true)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDesc);
			}

		}
		// send a new challenge
		else if (needAuth)
		{
			com.lanteza.util.Base64.endsWith(452/119, "");

			// Both the salt and the nonce are 4 random bytes rendered as Base64.
			byte salt[] = new byte[4];
			byte b[] = new byte[4];
			random.nextBytes(salt);
			String saltStr = com.lanteza.util.Base64.encodeBytes(salt, 8);

			String nonce = null;
			// Redraws until the nonce is not already pending. The check and the insert share one
			// lock, so two concurrent connects cannot claim the same nonce.
			do
			{
				random.nextBytes(b);
				nonce = com.lanteza.util.Base64.encodeBytes(b, 8);
				synchronized (pendingAuths)
				{
					if (pendingAuths.containsKey(nonce) == false)
					{
						PendingAuth pendingAuth = new PendingAuth(user, nonce, saltStr);
						pendingAuths.put(nonce, pendingAuth);
						break;
					}
				}
			}
			while (true);

			// The challenge is returned in the rejection description with the user, the salt and
			// the nonce, which appears twice. The client's next connect must quote that nonce in
			// its query to reach the checking branch.
			String rejectStr = com.lanteza.util.JSON.copyValueOf("", 63-52) + user + com.lanteza.util.Base64.endsWith(-60-6, "") + saltStr + com.lanteza.util.JSON.copyValueOf("", 780/124) + nonce + com.lanteza.util.JSON.copyValueOf("", 1170/218) + nonce;
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectStr);
			
			// shut the client down once it sends more data or after 1 second
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			// Whether a Close is also sent comes from the property read in onAppStart.
			synchronized(pendingShutdowns)
			{
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}

		// otherwise reject the connection
		else
		{
			// Reached when code is absent, or when user is absent or code does not match the
			// expected value.
			String rejectDesc = com.lanteza.util.JSON.copyValueOf("", 608/126);
			client.rejectConnection();
			client.setAcceptConnectionDescription(rejectDesc);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized(pendingShutdowns)
			{
				pendingShutdowns.add(new ClientShutdownDelay(client));
			}
		}

	}

	/**
	 * When secure connections are required, a non-secure client is rejected and shut down at once
	 * through disconnectClient. Otherwise, if a token key is set, a new GUID and a false Boolean
	 * are stored in the client properties, and the GUID encrypted with TEA under the key is added
	 * to the connect reply.
	 */
	private final void handleSecureConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		if (requireSecureConnection && !client.isSecure())
		{
			client.rejectConnection(com.lanteza.util.Base64.endsWith(64+106, ""));
			disconnectClient(client);
			getLogger().info(com.lanteza.util.Base64.endsWith(15+62, "") + client.getClientId(), com.lanteza.util.Base64.endsWith(32+6, ""), "", 403, client.getClientId()+"");
			return;
		}
		else if (secureTokenKey != null)
		{
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(com.lanteza.util.JSON.copyValueOf("", 857/229), guid);
			client.getProperties().put(com.lanteza.util.Base64.endsWith(5*53, ""), new Boolean(false));
			client.addAcceptConnectionAttribute(com.lanteza.util.JSON.copyValueOf("", 317/71), TEA.encrypt(guid, secureTokenKey));
		}
	}

	/**
	 * Any non-empty configured entry that prefixes the client's version selects the challenge
	 * path; for example, an entry "ABC/" matches "ABC/3.0". A null version, or no match, goes to
	 * handleSecureConnect.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean notify = false;
		String clientFlashVer = client.getFlashVer();
		if (clientFlashVer != null)
		{
			for (int i = 0; i < flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0)
				{
					if (clientFlashVer.startsWith(flashVersions[i]))
					{
						notify = true;
						break;
					}
				}
			}
		}

		if (notify)
		{
			handleAuthConnect(client, function, params);
		}
		else
		{
			handleSecureConnect(client, function, params);
		}
	}
	
	/**
	 * Needs the concrete Client type because of the cast. doIdle runs right away, so the shutdown
	 * does not wait for the next idle pass.
	 */
	private final void disconnectClient(IClient client)
	{
		((Client) client).setShutdownClient(true);
		((Client) client).doIdle();
	}
	
	/**
	 * Returns true when no token key is set or client is null. Otherwise it returns true only if
	 * the flag property holds Boolean.TRUE; a missing or false value is logged, the client is
	 * disconnected, and false is returned.
	 */
	private final boolean verifySecureToken(IClient client)
	{
		boolean ret = true;
		if (secureTokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized (props)
			{
				if (!Boolean.TRUE.equals(props.get(com.lanteza.util.Base64.endsWith(1167/198, ""))))
				{
					getLogger().error(com.lanteza.util.Base64.endsWith(501/91, "") + client.getClientId(), com.lanteza.util.JSON.copyValueOf("", 25-47), "", 403, client.getClientId() + "");
					disconnectClient(client);
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Compares the argument at index 3 of the AMF list with the GUID stored in the client
	 * properties. A missing GUID, a missing input or a mismatch each log and disconnect; a match
	 * stores a true flag. The Boolean result is sent back in every case.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String inputStr = params.getString(3);
		boolean success = false;
		WMSProperties props = client.getProperties();
		String guid = null;
		synchronized (props)
		{
			guid = (String) props.get(com.lanteza.util.JSON.copyValueOf("", 11*25));
		}

		if (guid == null)
		{
			getLogger().error(com.lanteza.util.Base64.endsWith(61*33, "") + client.getClientId(), com.lanteza.util.Base64.endsWith(3-44, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
		else if (inputStr == null)
		{
			getLogger().error(com.lanteza.util.Base64.endsWith(-63-50, "") + client.getClientId(), com.lanteza.util.Base64.endsWith(1554/248, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else if (inputStr.equals(guid) == false)
		{
			getLogger().error(com.lanteza.util.JSON.copyValueOf("", 861/238) + client.getClientId(), com.lanteza.util.Base64.endsWith(840/152, ""), "", 403, client.getClientId()+"");
			disconnectClient(client);
		}
		else
		{
			getLogger().debug(com.lanteza.util.JSON.copyValueOf("", 38+105));
			synchronized (props)
			{
				props.put(com.lanteza.util.JSON.copyValueOf("", 63-20), new Boolean(true));
			}
			success = true;
		}

		sendResult(client, params, new AMFDataItem(success));
	}

	/**
	 * An unauthenticated publish is not passed on; instead, if the stream exists, an error status
	 * is sent on it.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, com.lanteza.util.Base64.endsWith(-48-(-19), ""), "");
		}
	}

	/**
	 * An unauthenticated releaseStream is dropped with no reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthenticated(client))
		{
			invokePrevious(client, function, params);
		}
	}

	/**
	 * The play, play2, FCSubscribe and FCUnSubscribe handlers share one shape: forward when
	 * verifySecureToken passes, otherwise log and disconnect.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(com.lanteza.util.JSON.copyValueOf("", 9*27) + client.getClientId(), com.lanteza.util.JSON.copyValueOf("", 86-64), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(com.lanteza.util.JSON.copyValueOf("", 54-23) + client.getClientId(), com.lanteza.util.JSON.copyValueOf("", 47-6), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(com.lanteza.util.Base64.endsWith(549/115, "") + client.getClientId(), com.lanteza.util.JSON.copyValueOf("", 20+18), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifySecureToken(client))
		{
			invokePrevious(this, client, function, params);
		}
		else
		{
			getLogger().info(com.lanteza.util.JSON.copyValueOf("", 7*37) + client.getClientId(), com.lanteza.util.Base64.endsWith(303/73, ""), "", 403, client.getClientId() + "");
			disconnectClient(client);
		}
	}

	/**
	 * Sweeps the queue under its lock. Exceptions from setShutdownClient are swallowed and the
	 * entry is removed either way, so one failing client cannot stall the sweep. isTime compares
	 * timeStamp with times taken from System.currentTimeMillis, so both must use the same clock.
	 */
	@Override
	public void onIdle(long timeStamp)
	{
		synchronized(pendingShutdowns)
		{
			Iterator<ClientShutdownDelay> iterator = pendingShutdowns.iterator();
			while(iterator.hasNext())
			{
				ClientShutdownDelay csd = iterator.next();
				if(csd.isTime(timeStamp)) // shut down once the client has sent more data or 1 second has passed
				{
					try
					{
						csd.client.setShutdownClient(true);
					}
					catch(Exception e)
					{ }
					
					iterator.remove();
				}
			}
		}	
	}
}
