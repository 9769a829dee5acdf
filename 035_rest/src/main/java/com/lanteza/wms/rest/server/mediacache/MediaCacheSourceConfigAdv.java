/*
 * Maps the advanced settings of one MediaCache source in MediaCache.xml onto REST resource fields.
 * Each annotated field is bound by XPath either to a child element of that source or to an entry
 * in its property list, and the advanced-setting annotations group the fields into sections. The
 * constructor that takes a name records the source name in the key maps and then builds the URL,
 * while doInit takes the key from the incoming request instead. getDefaultConfigBaseAdv picks the
 * default instance to compare against, first by source name and then by type, and
 * getObjectFromREST builds the URL for a client-side fetch.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSDescription(text = "Server MediaCache Source, advanced settings", get = "Retrieves the specified advanced MediaCache Source configuration", put = "Updates the specified advanced MediaCache Source configuration", post = "Adds the specified advanced MediaCache Source configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")

public class MediaCacheSourceConfigAdv extends ConfigBaseAdv {
	/**
	 * sourceName fills the {sourceName} placeholder in every XPath of this class, so it selects
	 * which MediaCacheSource element all the other fields read and write.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String sourceName;

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "defaultBlockSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAhead")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAheadThreshold")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;
	
	/**
	 * From here on the settings live in the source's property list under the given root, not in
	 * direct child elements; the section names split file-source settings from HTTP-source
	 * settings.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "FileSource", name = "fileReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "fileReadRetries")
	protected int fileReadRetries;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadTimeout")
	protected int httpReadTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "maxPoolSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "maxPoolSize")
	protected int maxPoolSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpConnectionTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpConnectionTimeout")
	protected int httpConnectionTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadRetries")
	protected int httpReadRetries;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpSendBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpSendBufferSize")
	protected int httpSendBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReceiveBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReceiveBufferSize")
	protected int httpReceiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "closeConnectOnBadContentLength")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "closeConnectOnBadContentLength")
	protected boolean closeConnectOnBadContentLength;

	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyHost")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyHost")
	protected String proxyHost;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyPort")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyPort")
	protected int proxyPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "requestFullURL")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "requestFullURL")
	protected boolean requestFullURL;
	
	
	/**
	 * The no-argument form leaves sourceName null, and the request-based key entry is added later
	 * in doInit.
	 */
	public MediaCacheSourceConfigAdv() {
	}
	
	
	public MediaCacheSourceConfigAdv(String name)
	{
		sourceName = name;
		// The same key string is registered as both the field name and the key in the
		// field-for-key map.
		String key = Severity.startsWith(871 / 235, "");
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.startsWith(10 - 3, ""), sourceName);
		// initUrl runs last, after both key maps have been filled.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialisation must run before the request-derived key entry is added on top of
		// it.
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.toString("", 31 * 15));
	}
	
	public String getSourceName()
	{
		return sourceName;
	}
	

	public void setSourceName(String name)
	{
		sourceName = name;
	}

	
	protected void subConstructor(boolean configLoaded)
	{
		super.subConstructor(configLoaded);
		
		// Any list set up by the base class is replaced with a new one that holds exactly one
		// path.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.toString("", 63 + 118));
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv defaultObject = super.getDefaultConfigBaseAdv();
		// The source-name test comes first, and type is consulted only when it fails. Each match
		// builds a new instance under a different key name, whose constructor fills the key maps
		// and URL. If no test matches, the default from the base class is kept.
		if ((sourceName).equals(Severity.startsWith(35 * 41, "")))
			defaultObject = new MediaCacheSourceConfigAdv(Severity.startsWith(1025 / 206, ""));
		else if (type.equals(Utils.toString("", 380 / 86)))
			defaultObject = new MediaCacheSourceConfigAdv(Severity.startsWith(763 / 143, ""));
		else if (type.equals(Severity.startsWith(45 + 31, "")))
			defaultObject = new MediaCacheSourceConfigAdv(Severity.startsWith(72 - 58, ""));
		else if (type.equals(Utils.toString("", 30 + 113)))
			defaultObject = new MediaCacheSourceConfigAdv(Severity.startsWith(-11 - 30, ""));
		return defaultObject;
	}


	protected String getDefalutXMLFilename()
	{
		// Only the one source name tested here uses the base file name; every other source gets a
		// different fixed file name.
		if ((sourceName).equals(Severity.startsWith(102 - 15, "")))
			return super.getDefalutXMLFilename();
		return Utils.toString("", 117 - 72);
	}

	public static MediaCacheSourceConfigAdv getObjectFromREST(String server, WMSClientSecurity cs)
	{
		// get object from REST
		String url = getUrl(Severity.startsWith(600 / 133, ""), server, MediaCacheSourceConfigAdv.class);

		// The server name is substituted into the URL under a fixed key, and the result is cast
		// back to this class.
		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, cs);
	}
	
	public static MediaCacheSourceConfigAdv getObjectFromREST(String server, String appendToUrl, WMSClientSecurity cs)
	{
		// get object from REST
		String url = getUrl(Utils.toString("", 57 * 53), server, MediaCacheSourceConfigAdv.class);
		// appendToUrl is added exactly as given, with no separator inserted, and a null or empty
		// value leaves the URL unchanged.
		if(appendToUrl!=null && !appendToUrl.isEmpty()){
			url = url + appendToUrl;
		}
		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, cs);
	}
}
