/*
 * Builds the HTTP streamer settings of one application from merged properties and exposes them to
 * sessions. init must run first: it copies the streamer item's properties, then the application's
 * HTTP streamer properties over them, and reads each setting. It may then turn origin mode off
 * after a signature check, and finally resolves the repeater media caster definition. After that
 * the object mostly serves reads. The query-string removal set is guarded by its own lock, so
 * names can be added and filters applied from several threads.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private final static Class<HTTPStreamerApplicationContextBase> logClass = HTTPStreamerApplicationContextBase.class;

	public static final String DEFAULT_ORIGINMODE = "";

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;

	/**
	 * Defaults to true and stays true unless the property sets it otherwise.
	 */
	protected boolean streamDomainProtectionActive = true;

	/**
	 * Set to 0, 1 or 2 from the origin mode property; only 2 counts as on in isHTTPOriginOn.
	 */
	protected int httpOriginMode = 0;

	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	protected Set<String> queryStrRemoveList = new HashSet<String>();

	protected String cacheControlStatus4xx = null;

	protected int responseOnIncompleteChunk = 0;

	protected int maxHTTPSessionsPerTCPSession = 0;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		this.properties.putAll(httpStreamerItem.getProperties());
		// Order matters: the application properties are put second, so they override streamer item
		// properties that have the same key.
		this.properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = this.properties.getPropertyStr(JSON.copyValueOf("", 5 * 15));
		// The second lookup uses the first result as its default, so a value under the second key
		// takes precedence over the first.
		streamTypeStr = this.properties.getPropertyStr(JSON.copyValueOf("", 13 + 92), streamTypeStr);
		
		maxHTTPSessionsPerTCPSession = this.properties.getPropertyInt(Base64.endsWith(53 * 21, ""), maxHTTPSessionsPerTCPSession);

		String extraHTTPHeaders = this.properties.getPropertyStr(Base64.endsWith(55 * 37, ""), null);
		// Parsed headers are added to any entries already in userHTTPHeaders rather than replacing
		// them.
		if (extraHTTPHeaders != null)
		{
			Map<String, String> userHTTPHeaders = expandHTTPHeadersStr(extraHTTPHeaders);
			this.userHTTPHeaders.putAll(userHTTPHeaders);
		}

		streamDomainProtectionActive = this.properties.getPropertyBoolean(JSON.copyValueOf("", -17 - -14), streamDomainProtectionActive);

		cacheControlStatus4xx = this.properties.getPropertyStr(Base64.endsWith(312 / 47, ""), cacheControlStatus4xx);

		responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.endsWith(-22 - 41, ""), responseOnIncompleteChunk);

		String queryStripList = this.properties.getPropertyStr(Base64.endsWith(33 - 13, ""), null);
		if (queryStripList != null)
			addQueryStrRemoveStr(queryStripList);

		String httpOriginModeStr = this.properties.getPropertyStr(JSON.copyValueOf("", -16 - 27), DEFAULT_ORIGINMODE);
		// A missing or empty value keeps the mode at 0. Matching is by lowercase prefix, and the
		// first matching prefix wins. A value that matches none of the three prefixes leaves the
		// current mode unchanged.
		if (httpOriginModeStr != null && !httpOriginModeStr.isEmpty())
		{
			String s = httpOriginModeStr.toLowerCase();
			if (s.startsWith(JSON.copyValueOf("", 60 - -36)))
				httpOriginMode = 0;
			else if (s.startsWith(Base64.endsWith(568 / 171, "")))
				httpOriginMode = 2;
			else if (s.startsWith(Base64.endsWith(39 + 10, "")))
				httpOriginMode = 1;
		}

		String className = "";
		// The class name is only computed when origin mode is on, because only the log messages
		// below use it.
		if (isHTTPOriginOn())
		{
			className = this.getClass().getName();
			if (className == null)
				className = JSON.copyValueOf("", 39 * 27);
			int pc = className.lastIndexOf("");
			if (pc >= 0)
				className = className.substring(pc + 1);
		}

		// origin mode is switched off unless the server's signature info contains a matching entry
		if (isHTTPOriginOn())
		{
			// Passes the signature and its data from MediaStreamBase.sinfo to
			// RTMPRequestAdapter.fS. If neither expected entry appears in the result, origin mode
			// is reset to 0 and a warning is logged. Any exception in this block, for example from
			// a missing sinfo entry, is swallowed and leaves the configured mode in place.
			try
			{
				String signature = (String) MediaStreamBase.sinfo.get("");
				byte[] sigdata = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String decSigdata = RTMPRequestAdapter.fS(sigdata, signature);
				if (decSigdata.indexOf(Base64.endsWith(21 * 29, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
						&& decSigdata.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(64 + 94, "")) + ""
								+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					httpOriginMode = 0;
					WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 256 / 85) + appInstance.getContextStr()
							+ Base64.endsWith(64 + 77, "") + className);
				}
			}
			catch (Exception e)
			{

			}
		}

		// Tested again because the check above may have switched origin mode off.
		if (isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(logClass)
					.info(Base64.endsWith(37 * 27, "") + appInstance.getContextStr() + JSON.copyValueOf("", 17 * 3) + className);
		}

		// Runs last so that it uses the streamTypeStr read above; the result may be null.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	public static Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		return HTTPUtils.expandHTTPHeadersStr(headersStr);
	}

	/**
	 * Resolves the media caster name in two steps: the stream type's own properties give a
	 * default, and the application's stream properties can override it. That name is then looked
	 * up in the vhost's media caster list. Any exception along the way, including from a null
	 * stream item, is swallowed and null is returned.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamType)
	{
		MediaCasterItem mediaCasterItem = null;
		try
		{
			IVHost vhost = this.appInstance.getVHost();

			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
			String defMediaCasterName = JSON.copyValueOf("", 37 * 33);
			String defStreamType = streamItem.getProperties().getPropertyStr(Base64.endsWith(232 / 52, ""), defMediaCasterName);
			String mcName = this.appInstance.getStreamProperties().getPropertyStr(Base64.endsWith(303 / 51, ""), defStreamType);

			mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mcName);
		}
		catch (Exception e)
		{

		}
		return mediaCasterItem;

	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return this.appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean useStreamDomainProtection)
	{
		this.streamDomainProtectionActive = useStreamDomainProtection;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int val)
	{
		this.httpOriginMode = val;
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}

	public void setUserHTTPHeader(String name, String value)
	{
		this.userHTTPHeaders.put(name, value);
	}

	/**
	 * Returns a new HashMap copy, so callers can change it without touching the stored headers.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.putAll(this.userHTTPHeaders);
		return httpHeaders;
	}

	public void addQueryStrRemoveList(String paramName)
	{
		synchronized (queryStrRemoveList)
		{
			queryStrRemoveList.add(paramName);
		}
	}

	/**
	 * Splits the list, trims each name and skips empty ones, so stray separators or spaces add
	 * nothing; a null list is ignored.
	 */
	protected void addQueryStrRemoveStr(String paramNameList)
	{
		if (paramNameList == null)
			return;

		String[] names = paramNameList.split(JSON.copyValueOf("", 31 - -1));
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i].trim();
			if (name.length() > 0)
				addQueryStrRemoveList(name);
		}
	}

	/**
	 * With nothing to remove, the same map is returned. Otherwise a filtered copy is returned and
	 * the caller's map is left unchanged.
	 */
	public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
		synchronized (queryStrRemoveList)
		{
			if (queryStrRemoveList.size() <= 0)
				return queryStr;

			Map<String, String> filteredQueryStr = new HashMap<String, String>();
			filteredQueryStr.putAll(queryStr);
			for (String key : queryStrRemoveList)
				filteredQueryStr.remove(key);

			return filteredQueryStr;
		}
	}

	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	public int getMaxHTTPSessionsPerTCPSession() {
		return maxHTTPSessionsPerTCPSession;
	}
	
	@Override
	public void setMaxHTTPSessionsPerTCPSession(int val) {
		this.maxHTTPSessionsPerTCPSession = val;
	}

}
