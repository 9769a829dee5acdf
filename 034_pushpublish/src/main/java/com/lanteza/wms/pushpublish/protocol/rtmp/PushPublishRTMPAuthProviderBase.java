/*
 * Holds the state and helpers shared by RTMP push-publish auth providers: credentials, the
 * publisher, a lock, and parsing of connect-response parameters and query strings. Subclasses read
 * and write their challenge state while holding lock, which init replaces with the publisher's
 * lock so that provider and publisher synchronize on the same monitor.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;
	
	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	/**
	 * A separate monitor is used only until init swaps in the publisher's lock; code that locks
	 * before init uses a different object.
	 */
	protected Object lock = new Object();
	
	public PushPublishRTMPAuthProviderBase()
	{
	}
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		this.lock = publisher.getLock();
	}
	
	/**
	 * Returns null when the list is too short; for example, index 3 needs a size of at least 4. An
	 * entry at that index that is not an AMFDataObj throws ClassCastException.
	 */
	protected AMFDataObj getParamObj(AMFDataList parameters, int pnum)
	{
		AMFDataObj params = null;
		if (parameters.size()>pnum)
			params = (AMFDataObj)parameters.get(pnum); 
		return params;
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}
	
	/**
	 * Null or empty input gives an empty map. Each part is split at its first '=', so "a=1=2" maps
	 * a to "1=2". A part with no '=' maps to null, and a repeated key keeps its last value.
	 */
	public Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> queryMap = new HashMap<String, String>();
		if (queryStr != null && queryStr.length()>0)
		{
			String[] query = queryStr.split(Base64.endsWith(105 - 62, ""));
			for(int i=0;i<query.length;i++)
			{
				String queryPart = query[i];
				int p = queryPart.indexOf("=");
				if (p>=0)
					queryMap.put(queryPart.substring(0, p), queryPart.substring(p+1));
				else
					queryMap.put(queryPart, null);
			}
		}
		return queryMap;
	}

}
