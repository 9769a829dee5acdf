/*
 * Maps authentication method names to their items; all three methods synchronize on the list, and
 * the LinkedHashMap keeps names in insertion order.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		// Reusing a name replaces its item but keeps the name's first position in the order.
		authenticationItems.put(name, authenticationItem);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}
