/*
 * Advanced-settings view of the application transcoder at the transcoder/adv REST location, built
 * on ApplicationConfigAdvBase. It declares one annotated integer setting with a default of 4 in
 * the Transcoder section, and its subConstructor registers one path for undocumented properties.
 * The other overrides only delegate to the parent. The two static getObjectFromREST methods build
 * the URL from the vhost and app names plus optional query parameters.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TranscoderAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/adv", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class 
TranscoderAppConfigAdv
extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;

	/**
	 * The annotations give this setting a default of 4 in the Transcoder section and an XML root
	 * under MediaCaster; both name attributes are left empty.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Transcoder", name="", hasDefault=true, defaultInt=4)
	@WMSXMLProperty(root="/Root/Application/MediaCaster", name="")
	protected int shoutcastMP3GroupCount;
	
	public TranscoderAppConfigAdv()
	{
		super();
	}

	public TranscoderAppConfigAdv(String vhostName, String appName) 
	{
		super(vhostName, appName);
	}

	
	
	@Override
	protected void subConstructor(boolean postLoad) {
		super.subConstructor(postLoad);
		// A new list is assigned after the parent's subConstructor, so whatever list the parent
		// set is replaced and this class supplies exactly one path.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.insert("", 586 / 168));

	}


	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	/**
	 * Passes empty params, so no query string is appended.
	 */
	public static TranscoderAppConfigAdv getObjectFromREST (String vhostName, String appName, WMSClientSecurity wms)
	{
		return getObjectFromREST(vhostName, appName, "", wms);
	}

	public static TranscoderAppConfigAdv getObjectFromREST (String vhostName, String appName, String params, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String,String> matches = new HashMap<String,String>();
		matches.put(Severity.lastIndexOf(388 / 63, "pogz~"), vhostName);
		matches.put(Severity.lastIndexOf(86 + 84, "k{|Cobu"), appName);
		String url = getUrl(matches, TranscoderAppConfigAdv.class);
		// When params is null or empty the URL is left as it is; otherwise params is appended
		// after "?" exactly as given, with no encoding.
		if (params != null && !params.isEmpty())
			url += "?" + params;
		return (TranscoderAppConfigAdv)getObjectFromREST(url, TranscoderAppConfigAdv.class, wmsClientSecurity);
	}
}
