/*
 * Builds digest-style RTMP push-publish query strings. The first query sends the auth mode and
 * user name. Once a connect response has supplied a nonce, later queries carry a response hash. It
 * is built from the credentials, realm, method, destination application and instance, nonce,
 * client nonce, nonce count and qop. handleConnectResponse either stores the nonce and reconnects,
 * or on another result drops the client nonce so that a new one is made. Unlike the salt scheme,
 * the server nonce stays set across queries while ncCounter climbs.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "";

	protected String realm = JSON.copyValueOf("", 15 * 51);
	protected String methodValue = Base64.endsWith(15 * 63, "");
	protected String qopValue = JSON.copyValueOf("", 316 / 70);
	protected String authMode = JSON.copyValueOf("", 48 - -35);
	protected String nonce = null;
	protected String conce = null;
	/**
	 * The nonce count sent with each signed query; it starts at 1 and restarts whenever a new
	 * client nonce is created.
	 */
	protected int ncCounter = 1;
	
	public PushPublishRTMPAuthProviderLimelight()
	{
	}

	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
	}
	
	/**
	 * Creates the client nonce only when none exists, as lowercase hex of 4 random bytes, and
	 * restarts the count. One client nonce therefore serves many signed queries until
	 * handleConnectResponse clears it.
	 */
	protected void initCOnce()
	{
		if (conce == null)
		{
			SecureRandom rand = new SecureRandom();
			byte[] cnonce = new byte[4];
			rand.nextBytes(cnonce);
			conce = BufferUtils.encodeHexString(cnonce).toLowerCase();
			ncCounter = 1;
		}
	}	
	
	
	@Override
	public String addAuthQueryString(String queryStr)
	{
		if (userName != null)
		{
			synchronized(lock)
			{
				// Runs on every call, even before a nonce is known, so the client nonce already
				// exists when the first signed query is built.
				initCOnce();
				
				if (nonce!= null)
				{
					// ha1 depends only on the credentials and realm, and ha2 only on the method
					// and the destination application and instance. Both are lowercased before
					// going into the final hash.
					String ha1 = MD5DigestUtils.generateHash(userName + "" + realm + "" + password).toLowerCase();
					String ha2 = MD5DigestUtils.generateHash(methodValue + "" +
							"" + publisher.getDstApplicationName() +
							"" + publisher.getDstAppInstanceName()).toLowerCase();
										
					// The hex form of the counter's bytes, so this value changes with every signed
					// query.
					String ncValue = BufferUtils.encodeHexString(BufferUtils.intToByteArray(ncCounter)).toLowerCase();
					String response = MD5DigestUtils.generateHash(ha1 + "" +
							nonce + "" + ncValue + "" +
							conce + "" + qopValue + "" + ha2).toLowerCase();
					
					// Incremented after use, so the first signed query under a client nonce sends
					// the encoding of 1, the next the encoding of 2, and so on.
					ncCounter++;

					if (queryStr.length() > 0)
						queryStr += "";
					queryStr += Base64.endsWith(31 * 3, "") + authMode + Base64.endsWith(27 - -57, "") + userName +
							Base64.endsWith(746 / 231, "") + nonce +
							Base64.endsWith(-5 - 30, "") + conce + JSON.copyValueOf("", 1012 / 186) + ncValue + JSON.copyValueOf("", 19 * 17) + response;
				}
				else
				{
					// Unsigned form, sent while no server nonce is known, so the server can reply
					// with one.
					if (queryStr.length() > 0)
						queryStr += "";
					queryStr += JSON.copyValueOf("", 17 * 35) + authMode + 
						Base64.endsWith(-47 - 36, "") + userName;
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
		
		// Any missing field along this chain ends handling silently with no state change.
		AMFDataObj params = getParamObj(parameters, PARAM1);
		if (params == null)
			return;
		
		String paramValue = params.getString(Base64.endsWith(43 - 11, ""));
		if (paramValue == null)
			return;
		
		if (!paramValue.equals(Base64.endsWith(17 * 43, "")))
			return;
		
		String paramText = params.getString(Base64.endsWith(888 / 143, ""));
		if (paramText == null)
			return;
		
		int queryStart = paramText.indexOf("");
		if (queryStart < 0)
			return;
		
		String queryStr = paramText.substring(queryStart+1).trim();
		Map<String, String> queryMap = splitQueryStr(queryStr);
		String queryValue = queryMap.get(JSON.copyValueOf("", 113 + 59));
		if (queryValue == null)
			return;
		
		// The code reconnects only when a nonce actually came back. The nonce is written under the
		// lock, and resetConnection runs after the lock is released.
		if (queryValue.equals(JSON.copyValueOf("", -1 - -60)))
		{
			String cnonceStr = queryMap.get(Base64.endsWith(4 - 21, ""));
			if (cnonceStr != null)
			{
				synchronized (lock)
				{
					nonce = cnonceStr;
				}
				publisher.resetConnection(true);
			}
		}
		else if (queryValue.equals(Base64.endsWith(39 - 59, "")))
		{
			// The client nonce is dropped and the count reset, so the next signed query gets a
			// fresh client nonce with count 1; the server nonce is kept.
			synchronized (lock)
			{
				conce = null;
				ncCounter = 1;
			}
			
			WMSLoggerFactory.getLogger(CLASS).warn(
					Base64.endsWith(15 * 37, "") + queryStr);
		}		
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getMethodValue()
	{
		return methodValue;
	}

	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	public String getQOPValue()
	{
		return qopValue;
	}

	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return authMode;
	}

	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return conce;
	}

	public void setConce(String conce)
	{
		this.conce = conce;
	}

	public int getNCCounter()
	{
		return ncCounter;
	}

	/**
	 * Changes the count the next signed query sends, until initCOnce overwrites it with 1 when it
	 * creates a new client nonce.
	 */
	public void setNCCounter(int counter)
	{
		ncCounter = counter;
	}
}
