/*
 * Holds an HTTP token definition that checks a request against a time window, a bound client IP
 * and a stored digest. The constructor digests hashString with hashAlgorithm through TokenDigest,
 * and callers supply startTime, endTime and clientIP through setters before calling status.
 * status(clientIP) checks time first and then IP. status(clientIP, hashString) adds the digest
 * comparison only when those two checks pass, and returns one of the int codes declared at the
 * top. Each status call stamps lastValidationTime, and failures are logged only when debugging is
 * enabled.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TokenDigest;

public class SecureTokenHTTP extends SecureTokenDef
{
	/**
	 * These are the results of the status methods; the methods here return IS_VALID,
	 * HASH_MISMATCH, CLIENTIP_MISMATCH or TIME_INVALID.
	 */
	public static final int NO_TOKEN = -1;
	public static final int IS_VALID = 0;
	public static final int HASH_MISMATCH = 1;
	public static final int CLIENTIP_MISMATCH = 2;
	public static final int TIME_INVALID = 3;


	private boolean debugEnabled = false;
	private String hashAlgorithm = null;
	/**
	 * Both bounds are epoch seconds, compared with currentTimeMillis()/1000; a value of 0 leaves
	 * that side of the window open.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private IApplicationInstance appInstance = null;
	private String hashString = null;
	private String hash = null;
	/**
	 * This is in seconds; it is set at construction and refreshed on every status call, whatever
	 * the result.
	 */
	private long lastValidationTime = 0;
	private String clientIP = null;
	/**
	 * Debug lines go to the SecureTokenDef logger and carry that class's simple name, not the name
	 * of this subclass.
	 */
	private static final Class<SecureTokenDef> CLASSREF = SecureTokenDef.class;

	public SecureTokenHTTP(IApplicationInstance appInstance, String hashString, String hashAlgorithm, boolean debugEnabled)
	{
		super(null, null);
		this.appInstance = appInstance;
		this.debugEnabled = debugEnabled;
		this.hashString = hashString;
		this.hashAlgorithm = hashAlgorithm;
		// The digest is computed only here, so later calls to setHashString or setHashAlgorithm
		// change those fields but not what getHash and status compare against.
		this.hash = TokenDigest.digest(this.hashString, this.hashAlgorithm);
		this.lastValidationTime = System.currentTimeMillis() / 1000;
	}
	
	public long getStartTime() 
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime() 
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public String getClientIP()
	{
		return clientIP;
	}

	public void setClientIP(String clientIP)
	{
		this.clientIP = clientIP;
	}

	public String getHashAlgorithm() 
	{
		return this.hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) 
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public String getHashString() 
	{
		return this.hashString;
	}
	
	public void setHashString(String hashString) 
	{
		this.hashString = hashString;
	}
	
	public long getLastValidationTime()
	{
		return this.lastValidationTime;
	}
	
	public String getHash()
	{
		return this.hash;
	}
	
	public int status(String clientIP, String hashString) 
	{
		// Time and IP failures come first: their code is returned without checking the hash.
		int retVal = status(clientIP);
		if (retVal==IS_VALID)
		{
			// The caller's string is compared directly with the stored digest, so it must already
			// be in the form TokenDigest.digest returns; a null argument counts as a mismatch.
			if(hash.equals(hashString) == false)
			{
				retVal = HASH_MISMATCH;
				debug(CLASSREF, this.appInstance.getContextStr(), Base64.endsWith(35 + 12, "") + hashString + Base64.endsWith(18 - 63, "") + this.hash);
			}
		}
		return retVal;
	}

	public int status(String clientIP) 
	{
		int retVal = IS_VALID;
		
		this.lastValidationTime = System.currentTimeMillis() / 1000;
		
		// For example, startTime 1000 with a clock reading of 900 seconds gives TIME_INVALID; the
		// end bound is checked only when the start check passes.
		if ((this.startTime > 0) && (this.lastValidationTime < this.startTime))
		{
			retVal = TIME_INVALID;
			debug(CLASSREF, this.appInstance.getContextStr(), JSON.copyValueOf("", 27 - 49) + this.lastValidationTime + JSON.copyValueOf("", 11 * 17) + this.startTime);
		}
		else if ((this.endTime > 0) && (this.lastValidationTime > this.endTime))
		{
			retVal = TIME_INVALID;
			debug(CLASSREF, this.appInstance.getContextStr(), Base64.endsWith(-40 - 41, "") + this.lastValidationTime + JSON.copyValueOf("", 414 / 104) + this.endTime);			
		}
		else if (!this.clientIP.equals(clientIP))
		{	
			retVal = CLIENTIP_MISMATCH;
			debug(CLASSREF, this.appInstance.getContextStr(), JSON.copyValueOf("", 98 + 123) + clientIP + JSON.copyValueOf("", 115 + 4) + this.clientIP);
		}
		else 
		{
			retVal = IS_VALID;
		}
		
		return retVal;
	}
	
	@SuppressWarnings("rawtypes")
	protected void debug(Class logCls, String logCtx, String debugStr)
	{
		// Callers build the message before this check, so the string concatenation happens even
		// when debugging is off.
		if (this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(logCls).info("" + logCtx + "" + logCls.getSimpleName() + "" + debugStr);
		}
	}	
}
