/*
 * Holds the advanced DRM settings of one application, backed by Application.xml and served with
 * GET and PUT at the REST location in its @WMSConfig annotation. Each setting field pairs a
 * @WMSXMLAdvSetting entry (section, name, default) with a @WMSXMLProperty under /Root/Application,
 * and every field is omitted from XStream output. The static getObjectFromREST methods fill the
 * URL template's virtual host and application values, append an optional query and hand the
 * request to the inherited fetch. Validation and warning checks are left to the base class.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(xmlFilename = "Application.xml",
restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/adv",
restVerbs = "GET,PUT")
public class DRMConfigAdv extends ApplicationConfigAdvBase {
	
	/**
	 * Application name, set only by the two-argument constructor; it is not an advanced setting
	 * and has no XML mapping.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * Debug-log switch in its own section, defaulting to false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-EZDRM", name = "", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "")
	protected boolean drmEZDRMDebugLog;
	/**
	 * From here on the setting and property names repeat the field name, and section names group
	 * related entries.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMDebugLog", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMActionLog", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;
	/**
	 * Path of a stream-name map file; the default is an empty string rather than null.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMStreamNameMapFile", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixDebugLog", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixUseBackdoorURL", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;
	/**
	 * Ping interval, default 4000, the same default as the ping timeout that follows.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingInterval", hasDefault = true, defaultInt = 4000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingTimeout", hasDefault = true, defaultInt = 4000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;
	/**
	 * The default path holds a ${...} placeholder; the stream-map configuration class in this
	 * package reads the same XML property and expands such placeholders with
	 * SystemUtils.expandEnvironmentVariables before opening the file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixStreamToResourceMapperPath", hasDefault = true, defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoCallCreate", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyRotateInterval", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;
	/**
	 * Default position count is 1, where most numeric settings here default to 0, 4000 or 5000.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoDefaultPositionCount", hasDefault = true, defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoLiveStreamPacketizer", hasDefault = true, defaultString = "cupertinostreamingpacketizer")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyServerSecure", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;
	/**
	 * Request timeout, default 5000; the second protocol section below has its own with the same
	 * default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoRequestTimeout", hasDefault = true, defaultInt = 5000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;
	/**
	 * Fallback flag, default false; the URL in the next field defaults to a localhost address.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoIfFailFakeKey", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoFailLicenseURL", hasDefault = true, defaultString = "http://localhost")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;
	/**
	 * This second protocol section mirrors the key-server, request-timeout, fallback-flag and
	 * fail-URL settings of the previous one, with identical defaults.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothKeyServerSecure", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothRequestTimeout", hasDefault = true, defaultInt = 5000)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothIfFailFakeKey", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothFailLicenseURL", hasDefault = true, defaultString = "http://localhost")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;

	/**
	 * Leaves every field at its Java default (false, 0 or null); the annotation defaults are not
	 * applied by this constructor.
	 */
	public DRMConfigAdv() {
	}

	/**
	 * Passes the virtual host and application to the base class and also keeps the application
	 * name in name.
	 */
	public DRMConfigAdv(String vhostName, String appName) {
		super(vhostName, appName);
		this.name = appName;
	}
	/**
	 * Adds no checks of its own; the result is exactly the base class's.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	/**
	 * No DRM-specific constraints; validity is decided entirely by the base class.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	/**
	 * Same as the four-argument form with an empty query, which the isEmpty check skips, so the
	 * URL is left unchanged.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		return getObjectFromREST(vhostName, appName, "", security);
	}

	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String queryParam,
			WMSClientSecurity security) {
		// Values for the URL template: the keys come from the helper calls and map to the virtual
		// host and application names.
		HashMap<String, String> variableValues = new HashMap<String, String>();
		variableValues.put(Severity.lastIndexOf(15 * 5, ""), vhostName);
		variableValues.put(Utils.insert("", 19 * 33), appName);
		String jsonUrl = getUrl(variableValues, DRMConfigAdv.class);
		if (queryParam != null && !queryParam.isEmpty()) {
			// The query is appended as given, without URL encoding, unlike the stream-map class's
			// version of this method.
			jsonUrl += "" + queryParam;
		}
		// The inherited fetch is declared to return a base type, so the cast depends on the class
		// argument passed with it.
		return (DRMConfigAdv) getObjectFromREST(jsonUrl, DRMConfigAdv.class, security);
	}


}
