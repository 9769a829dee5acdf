/*
 * Per-application HTTP streaming settings, set up from an application instance and a streamer
 * item. They cover sessions allowed per TCP session, the repeater caster definition, the 4xx
 * cache-control value, properties, origin and domain-protection flags, a query-string filter, and
 * the response for incomplete chunks.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public void setMaxHTTPSessionsPerTCPSession(int val);
	public int getMaxHTTPSessionsPerTCPSession();
	public IApplicationInstance getAppInstance();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getCacheControlStatus4xx();
	public WMSProperties getProperties();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public Map<String, String> filterQueryStr(Map<String, String> queryStr);
	public int getResponseOnIncompleteChunk();
	public String getStreamTypeStr();
}
