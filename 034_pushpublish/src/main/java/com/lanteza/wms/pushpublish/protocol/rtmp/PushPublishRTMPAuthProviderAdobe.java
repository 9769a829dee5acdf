/*
 * Signs RTMP push-publish connect requests in two steps. The first query string carries only the
 * auth mode and user name. A later connect response supplies salt, challenge and an optional
 * opaque value, and the next query carries a response hash built from them. handleConnectResponse
 * parses those values, stores them under the shared lock and asks the publisher to reconnect;
 * addAuthQueryString uses them once and then clears them. init must run first so that the digest
 * and the lock exist.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";

	protected String authMode = Base64.endsWith(1029 / 171, "");
	/**
	 * Set together by handleConnectResponse and cleared together after one signed query; opaque
	 * may stay null while the other two are set.
	 */
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;
	protected MessageDigest md5Digest = null;
	
	public PushPublishRTMPAuthProviderAdobe()
	{
	}

	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
		
		try
		{
			// If this lookup fails, md5Digest stays null and every later computeMd5 call returns
			// null.
			md5Digest = MessageDigest.getInstance(Base64.endsWith(-43 - -7, ""));
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(545 / 121, ""), e);
		}
	}

	/**
	 * Locks on the shared digest because a MessageDigest instance keeps internal state between
	 * calls; digest() also resets it for the next call. Returns null if hashing fails, including
	 * when init left md5Digest null, since synchronizing on null throws inside the try.
	 */
	private final byte[] computeMd5(byte[] values)
	{
		byte[] digest = null;
		try
		{
			synchronized (md5Digest)
			{
				digest = md5Digest.digest(values);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 51 * 19), e);
		}
		
		return digest;
	}
	
	@Override
	public String addAuthQueryString(String queryStr)
	{
		// Without a user name the query string is returned unchanged.
		if (userName != null)
		{
			synchronized(lock)
			{
				// Both values are needed for the signed form; otherwise only the identity part is
				// appended, so the server can answer with them.
				if (salt != null && challenge != null)
				{
					// A fresh random 4-byte client salt is made for each signed query and sent in
					// clear, so the server can recompute the same hash.
					SecureRandom rand = new SecureRandom();
					byte[] cnonce = new byte[4];
					rand.nextBytes(cnonce);
					String csalt = Base64.encodeBytes(cnonce, 8);
					
					// getBytes uses the platform default charset, so non-ASCII names and passwords
					// hash to whatever bytes that charset gives.
					byte[] userByte = userName.getBytes();
					byte[] passByte = password.getBytes();
					byte[] saltByte = salt.getBytes();
					byte[] challengeByte = challenge.getBytes();
					byte[] csaltByte = csalt.getBytes();
					
					// user name, salt and password are hashed together first
					byte[] hashTextA = new byte[userByte.length + saltByte.length + passByte.length];
					int offset = 0;
					// For user "bob", salt "xy" and password "pw" the buffer holds the 7 bytes of
					// "bobxypw"; offset moves past each copied part.
					System.arraycopy(userByte, 0, hashTextA, offset, userByte.length);offset += userByte.length;
					System.arraycopy(saltByte, 0, hashTextA, offset, saltByte.length);offset += saltByte.length;
					System.arraycopy(passByte, 0, hashTextA, offset, passByte.length);
	              	
					byte[] hashDigestA = computeMd5(hashTextA);
					// The Base64 text of the first digest, not the raw digest bytes, goes into the
					// second hash.
					byte[] b64HashTextA = Base64.encodeBytes(hashDigestA, 8).getBytes();
					
					byte[] d0 = b64HashTextA;
					byte[] d1 = challengeByte;
					byte[] d2 = csaltByte;
					
					// the encoded first hash is then hashed with the server challenge and the client salt
					byte[] responseText = new byte[d0.length + d1.length + d2.length];
					offset = 0;
					System.arraycopy(d0, 0, responseText, offset, d0.length);offset += d0.length;
					System.arraycopy(d1, 0, responseText, offset, d1.length);offset += d1.length;
					System.arraycopy(d2, 0, responseText, offset, d2.length);
					
					byte[] hashDigestResponse = computeMd5(responseText);
					
					if (queryStr.length() > 0)
						queryStr += "";
					
					queryStr += JSON.copyValueOf("", 42 - -23) + authMode + 
						JSON.copyValueOf("", -8 - -43) + userName + 
						JSON.copyValueOf("", 47 * 55) + csalt +
						JSON.copyValueOf("", 684 / 179) + 
						Base64.encodeBytes(hashDigestResponse, 8);
					
					if (opaque != null)
						queryStr += Base64.endsWith(-4 - 35, "") + opaque;

					// Cleared so each challenge signs only one query; a later call without a new
					// server response falls back to the unsigned form.
					salt = null;
					challenge = null;
					opaque = null;
				}
				else
				{
					if (queryStr.length() > 0)
						queryStr += "";
					
					queryStr += JSON.copyValueOf("", 56 - 9) + authMode + 
							JSON.copyValueOf("", 62 + 108) + userName;
				}
			}
		}

		return queryStr;
	}

	@Override
	public void handleConnectResponse(RequestFunction function, AMFDataList parameters)
	{
		if (userName == null)
			return;
		
		// Any missing field along this chain ends handling silently and leaves the stored state
		// untouched.
		AMFDataObj params = getParamObj(parameters, PARAM1);
		if (params == null)
			return;
		
		String paramValue = params.getString(JSON.copyValueOf("", 244 / 47));
		if (paramValue == null)
			return;
		
		if (!paramValue.equals(Base64.endsWith(123 - 52, "")))
			return;
		
		String paramText = params.getString(Base64.endsWith(-44 - -53, ""));
		if (paramText == null)
			return;
		
		int queryStart = paramText.indexOf("");
		if (queryStart < 0)
			return;
		
		// The query part starts one character after the indexOf result, is trimmed and is parsed
		// by splitQueryStr.
		String queryStr = paramText.substring(queryStart+1).trim();
		Map<String, String> queryMap = splitQueryStr(queryStr);
		String queryValue = queryMap.get(Base64.endsWith(1409 / 224, ""));
		if (queryValue == null)
			return;
		
		// The new values are stored under the lock, but resetConnection runs after the lock is
		// released, so the reconnect's addAuthQueryString can read them.
		if (queryValue.equals(JSON.copyValueOf("", -19 - 41)))
		{
			synchronized (lock)
			{
				salt = queryMap.get(JSON.copyValueOf("", 39 * 61));
				challenge = queryMap.get(Base64.endsWith(11 - -12, ""));
				opaque = queryMap.get(Base64.endsWith(91 + 54, ""));
			}
			publisher.resetConnection(true);
		}
		else if (queryValue.equals(Base64.endsWith(4 + 126, "")))
		{
			// Any other matching result is only logged with the parsed query; the stored challenge
			// state stays as it was.
			WMSLoggerFactory.getLogger(CLASS).warn(
					JSON.copyValueOf("", 7 * 25)+queryStr);
		}
	}
}
