/*
 * Keeps a transcoder session's encode entries, keyed by encode stream name, in a map guarded by
 * one lock object that callers can also obtain.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData 
{
	private Object lock = new Object();
	
	private Map<String, TranscoderSessionDataEncode> encodeSessions =  new HashMap<String, TranscoderSessionDataEncode>();
	private TranscoderSession session = null;
	
	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSessionDataEncode addEncodeSession(String encodeStreamName)
	{
		// Built outside the lock; adding a name already present replaces the earlier entry.
		TranscoderSessionDataEncode encodeSession = new TranscoderSessionDataEncode(encodeStreamName);
		synchronized(lock)
		{
			encodeSessions.put(encodeStreamName, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionDataEncode getEncode(String encodeStreamName)
	{
		synchronized(lock)
		{
			// Returns null when no entry has this name.
			return encodeSessions.get(encodeStreamName);
		}
	}

	/**
	 * Lets callers synchronize on the same monitor that guards the map.
	 */
	public Object getLock()
	{
		return lock;
	}
	
}
