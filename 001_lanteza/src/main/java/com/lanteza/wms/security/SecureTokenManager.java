package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The secure tokens of a virtual host: the handed out tokens by their shared material, the token
 * kinds by name, the clients that used a token, and the HTTP/RTP sessions that passed a token
 * check.
 */
public class SecureTokenManager
{
	/**
	 * There is one manager per virtual host, created on first request under the map's lock.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	/**
	 * This maps client id to the tokenList key, so unregisterClient can drop the token.
	 */
	private Map<Integer, String> clientTokens = new HashMap<Integer, String>();
	private Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	/**
	 * A new random identifier (used as token material and as session ids).
	 */
	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * The handed out tokens by shared material. Callers synchronize on the map when they change it.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	/**
	 * Remembers the token a client connected with.
	 */
	public void registerClient(IClient client, SecureToken secureToken)
	{
		String key = null;
		synchronized (tokenList)
		{
			// This looks the token up by identity with a linear scan, because the map is keyed by
			// material.
			for (Map.Entry<String, SecureToken> entry : tokenList.entrySet())
			{
				if (entry.getValue() == secureToken)
				{
					key = entry.getKey();
					break;
				}
			}
		}
		// A token not in the list, never added or already removed, is not registered.
		if (key == null)
			return;
		// The two locks are taken one after the other and never nested, so there is no lock order
		// to keep.
		synchronized (clientTokens)
		{
			// A second registration of the same client replaces its earlier key.
			clientTokens.put(new Integer(client.getClientId()), key);
		}
	}

	/**
	 * Forgets the client's token; the token is used up with the client.
	 */
	public void unregisterClient(IClient client)
	{
		String key = null;
		synchronized (clientTokens)
		{
			key = clientTokens.remove(new Integer(client.getClientId()));
		}
		if (key != null)
		{
			// Dropping the client drops its token too, so the same material no longer looks up.
			synchronized (tokenList)
			{
				tokenList.remove(key);
			}
		}
	}

	public void addSession(String sessionId, SecureTokenHTTP secureToken)
	{
		synchronized (sessions)
		{
			sessions.put(sessionId, secureToken);
		}
	}

	public SecureTokenHTTP getSecureToken(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void removeSession(String sessionId)
	{
		synchronized (sessions)
		{
			sessions.remove(sessionId);
		}
	}
}
