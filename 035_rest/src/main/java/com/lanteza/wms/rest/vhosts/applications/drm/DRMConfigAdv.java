/*
 * Holds an application's advanced DRM settings and reads them from the REST endpoint. The settings
 * cover EZDRM, BuyDRM and Verimatrix common, Apple HLS and Smooth options. Each setting field is
 * tied to a property under /Root/Application in Application.xml through WMSXMLAdvSetting and
 * WMSXMLProperty, with a section name and a default value. XStream skips every field, so none of
 * them is written as its own element. getObjectFromREST fills a path-value map with the virtual
 * host and application name, lets the inherited getUrl build the URL for this class, and passes it
 * to the inherited fetch.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

/**
 * Jackson auto-detection is off for fields, getters, setters and creators, and no field carries a
 * JsonProperty. WMSConfig limits the resource to GET and PUT at the given location.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DRMAdv")
@WMSDescription(text = "Application Advanced DRM", get = "Retrieves the advanced DRM configuration for the specified Application", put = "Updates the advanced DRM configuration for the specified Application")
@WMSConfig(restVerbs = "GET,PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv", xmlFilename = "Application.xml")
public class DRMConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Only the two-argument constructor assigns this field; after the no-argument constructor it
	 * stays null.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * Belongs to the DRM-EZDRM section and defaults to false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-EZDRM", name="", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="")
	protected boolean drmEZDRMDebugLog;

	/**
	 * The three BuyDRM settings share the DRM-BuyDRM section. The two logging flags default to
	 * false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMDebugLog", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMActionLog", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;

	/**
	 * Defaults to an empty string rather than null.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMStreamNameMapFile", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;

	/**
	 * Starts the DRM-Verimatrix-Common section. That section holds the debug flag, the backdoor
	 * flag, the two ping values and the stream map path.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixDebugLog", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixUseBackdoorURL", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;
	/**
	 * The ping interval and the ping timeout below both default to 4000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixPingInterval", hasDefault=true, defaultInt=4000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixPingTimeout", hasDefault=true, defaultInt=4000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;
	/**
	 * The default path contains a ${...} placeholder. VerimatrixStreamMapsConfig reads the same
	 * property and expands it with SystemUtils.expandEnvironmentVariables before opening the file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixStreamToResourceMapperPath", hasDefault=true, defaultString="${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;

	/**
	 * Starts the DRM-Verimatrix-AppleHLS section. It ends with the fail-license URL field.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoCallCreate", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;
	/**
	 * Defaults to 0, while the default position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoKeyRotateInterval", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoDefaultPositionCount", hasDefault=true, defaultInt=1)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;
	/**
	 * Defaults to the packetizer name given in the annotation rather than to an empty string.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoLiveStreamPacketizer", hasDefault=true, defaultString="cupertinostreamingpacketizer")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoKeyServerSecure", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;
	/**
	 * Defaults to 5000, the same default as the Smooth request timeout.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoRequestTimeout", hasDefault=true, defaultInt=5000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoIfFailFakeKey", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoFailLicenseURL", hasDefault=true, defaultString="http://localhost")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;

	/**
	 * The DRM-Verimatrix-Smooth section repeats the Apple HLS key-server, timeout, fake-key and
	 * fail-URL settings with the same defaults.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothKeyServerSecure", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothRequestTimeout", hasDefault=true, defaultInt=5000)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothIfFailFakeKey", hasDefault=true, defaultBoolean=false)
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothFailLicenseURL", hasDefault=true, defaultString="http://localhost")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;

	
	/**
	 * Leaves the virtual host, the application name and this class's name field unset.
	 */
	public DRMConfigAdv()
	{
		super();
	}

	/**
	 * Passes both arguments to the base class and also keeps the application name in this class's
	 * own field.
	 */
	public DRMConfigAdv(String vhostName, String name)
	{
		super(vhostName, name);
		this.name = name;
	}
	
	
	/**
	 * Adds no checks of its own; the warning state comes only from the base class.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Adds no rules to the base class validation.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean ret = super.isValid(context);
		
		return ret;
	}
	
	/**
	 * Passes an empty query string, which the four-argument overload treats like null, so no '?'
	 * is appended.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String name, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, name, "", security);
	}

	/**
	 * Fills the path-value map, has the inherited getUrl build a URL for DRMConfigAdv.class, and
	 * fetches through the inherited getObjectFromREST with the caller's security settings.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String name, String queryString, WMSClientSecurity security)
	{
		// /v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv

		Map<String, String> pathValues = new HashMap<String, String>();
		// The map keys come from Severity.startsWith and Utils.toString. The virtual host name and
		// the application name are the values that getUrl places into the URL.
		pathValues.put(Severity.startsWith(1006 / 193, ""), vhostName);
		pathValues.put(Utils.toString("", 413 / 110), name);

		String urlTemplate = getUrl(pathValues, DRMConfigAdv.class);
		// A non-empty query string is appended after '?' exactly as given. For example, "a=1"
		// turns .../drm/adv into .../drm/adv?a=1.
		if(queryString != null && !queryString.isEmpty())
			urlTemplate+="?"+queryString;
		// The inherited fetch is asked for DRMConfigAdv.class, and the cast narrows its result to
		// this type.
		return (DRMConfigAdv)getObjectFromREST(urlTemplate, DRMConfigAdv.class, security);
	}

}
