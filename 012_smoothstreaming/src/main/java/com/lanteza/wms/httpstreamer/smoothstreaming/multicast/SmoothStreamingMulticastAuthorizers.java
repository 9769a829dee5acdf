/*
 * Process-wide registry that shares one multicast listener thread per group name among any number
 * of holders. acquireAuthorizer gives each caller a new id, creating and starting the listener on
 * the first acquisition of a name. releaseAuthorizer drops one id and shuts the listener down once
 * no ids for that name remain. Map updates happen under lock, while listener start and shutdown
 * run after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers {

	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

    public static SmoothStreamingMulticastAuthorizers getInstance()
    {
    	synchronized(staticLock)
    	{
	    	if (instance == null)
	    		instance = new SmoothStreamingMulticastAuthorizers();
	    	return instance;
    	}
    }

    class AuthorizerEntry
    {
    	/**
    	 * Every id currently held for this name; the entry lives until this set empties.
    	 */
    	Set<Long> acquirerIds = new HashSet<Long>();
    	String name = null;
    	SmoothStreamingMulticastAuthorizer authorizer = null;
    }

    private long nextId = 1L;
    private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
    private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
    private Object lock = new Object();
    
    public SmoothStreamingMulticastAuthorizer getAuthorizer(long aid)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;

		Long id = new Long(aid);

		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = entriesById.get(id);
			if (authorizerEntry != null)
			{
				authorizer = authorizerEntry.authorizer;
			}
		}

		return authorizer;
	}

    public boolean releaseAuthorizer(long aid)
    {
    	boolean result = false;

		Long id = new Long(aid);

		AuthorizerEntry authorizerEntry = null;
		boolean shutdown = false;
		
		synchronized(lock)
		{
			authorizerEntry = entriesById.remove(id);
			if (authorizerEntry != null)
			{
				result = true;
				authorizerEntry.acquirerIds.remove(id);
				// Example: acquire("g") returns 1, and a second acquire("g") returns 2 with the
				// same thread. release(1) leaves {2}, and only release(2) removes the name and
				// shuts the thread down. An unknown or already released id returns false.
				if (authorizerEntry.acquirerIds.size() <= 0)
				{
					shutdown = true;
					entriesByName.remove(authorizerEntry.name);
				}
			}
		}
		
		if (shutdown)
		{
			try
			{
				authorizerEntry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.endsWith(-59 - -55, "") + e.toString());
			}
		}

		return result;
    }
    
    public long acquireAuthorizer(String name)
    {
    	return acquireAuthorizer(name, 0);
    }

    public long acquireAuthorizer(String name, int probeIntervalMS)
    {
    	long result = -1;

		AuthorizerEntry authorizerEntry = null;
		boolean init = false;

		synchronized(lock)
		{
			authorizerEntry = entriesByName.get(name);
			if (authorizerEntry == null)
			{
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.name = name;

				// Created here but started only by init below, outside the lock, so name
				// resolution and socket setup do not hold up other callers.
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				
				init = true;

				entriesByName.put(name, authorizerEntry);
			}

			// Ids start at 1 and increase with each acquisition, so an id is not handed out twice
			// within the process.
			result = nextId;
			Long id = new Long(nextId);
			authorizerEntry.acquirerIds.add(id);
			entriesById.put(id, authorizerEntry);
			nextId++;
		}

		if (init)
		{
			try
			{
				authorizerEntry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.startsWith("", 29 * 11) + e.toString());
			}
		}

		return result;
    }
}
