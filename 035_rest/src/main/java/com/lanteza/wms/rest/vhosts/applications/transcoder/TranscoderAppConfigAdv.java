package com.lanteza.wms.rest.vhosts.applications.transcoder;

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

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

/**
 * Jackson auto-detection is switched off, so only members marked with JsonProperty are serialized.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderAdv")
@WMSDescription(
		text = "Application Advanced Transcoder", 
		get = "Retrieves the Advanced Transcoder configuration for the specified Application", 
		put = "Updates the Advanced Transcoder configuration for the specified Application"
	)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase {
	
	/**
	 * Omitted from XStream output, so it never appears in the XML representation.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * These counts are read from and written to the MediaCaster section of the file but are
	 * grouped with the Transcoder section; a missing value defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "shoutcastMP3GroupCount", hasDefault = true, defaultInt=1)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "shoutcastMP3GroupCount")
	protected int shoutcastMP3GroupCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "shoutcastAACGroupCount", hasDefault = true, defaultInt=1)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "shoutcastAACGroupCount")
	protected int shoutcastAACGroupCount;
	
	public TranscoderAppConfigAdv() {
		super();
	}
	
	public TranscoderAppConfigAdv(String vhostName, String appName) {
		super(vhostName, appName);
	}
	
	@Override
	protected void subConstructor(boolean isIncludeProps) {
		// The superclass setup must run first; the list assigned below would otherwise be
		// overwritten by it.
		super.subConstructor(isIncludeProps);
				
		pathsForUndocumentedProperties = new ArrayList<String>();
		// Replaces any list set by the superclass, so this class keeps exactly one path for
		// undocumented properties.
		pathsForUndocumentedProperties.add(Severity.startsWith(-59 - -44, "~\0<;!y\u0016()62?<*6oo-Wvdhtkfnn~"));
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	@Override
	public boolean loadObject() {
		// Returns the result of the base load unchanged.
		boolean loaded = super.loadObject();
		
		return loaded;
	}

	/**
	 * Gets the <code>TranscoderAppConfigAdv</code> object and loads data via the WMS REST API
	 * 
	 * @param vhostName the virtual host name
	 * @param appName the application name
	 * @param security a WMSClientSecurity object with the user credentials
	 * @return a fully loaded TranscoderAppConfigAdv
	 */
	static public TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		// The two-argument form passes an empty query, so no "?" is appended to the URL.
		return getObjectFromREST(vhostName, appName, "", security);
	
	}
	
	/**
	 * Gets the <code>TranscoderAppConfigAdv</code> object and loads data via the WMS REST API
	 * 
	 * @param vhostName the virtual host name
	 * @param appName the application name
	 * @param query the query parameters
	 * @param security a WMSClientSecurity object with the user credentials
	 * @return a fully loaded TranscoderAppConfigAdv
	 */
	static public TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, String query, WMSClientSecurity security) {
		HashMap<String, String> keys = new HashMap<>();
		keys.put(Severity.startsWith(59 - -22, "':<'!\u001865<"), vhostName);
		keys.put(Utils.toString(". !\u001c290", -63 - -46), appName);
		String baseUri = getUrl(keys, TranscoderAppConfigAdv.class);
		// A null or empty query leaves the base URL unchanged; otherwise the query is appended
		// verbatim after a single "?".
		if(query!=null && !query.isEmpty()) {
			baseUri +="?"+ query;
		}
		return (TranscoderAppConfigAdv) getObjectFromREST(baseUri, TranscoderAppConfigAdv.class, security);
	}
}
