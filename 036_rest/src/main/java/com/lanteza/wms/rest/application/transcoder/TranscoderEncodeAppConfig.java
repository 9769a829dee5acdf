/*
 * Application-scoped form of one encode inside a transcoder template, addressed by vhost, app,
 * template and encode names and stored in a {templateName}.xml file. It builds on
 * TranscoderEncodeConfig and adds appName to the key map before the URL is set up. Overlays are
 * parsed into encodeOverlaysApp, whose xpath filters on the encode name, and after a successful
 * load they are moved into the inherited encodeOverlays. getBaseDir finds the template folder
 * through TranscoderAppConfig.getTemplateDir, and getNewTemplate creates
 * TranscoderTemplateAppConfig objects.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml")
public class
TranscoderEncodeAppConfig
extends TranscoderEncodeConfig
{
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Entries are keyed by overlay name. The list only holds data between XML parsing and
	 * loadXMLNode, which copies it out and then sets this field to null.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
	
	public TranscoderEncodeAppConfig()
	{
		super();
		String s;
		s = Severity.lastIndexOf(29 * 51, "");
		addFieldForKeyMap(s, s);
	}

	/**
	 * appName is stored and registered in the string key map before initUrl runs; the field-key
	 * entry is added afterwards.
	 */
	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		String s;
		this.appName = appName;
		s = Utils.insert("", 27 + 63);
		addToStringKeyMap(s, appName);
		initUrl();
		
		s = Utils.insert("", 297 / 53);
		addFieldForKeyMap(s, s);
	}
	
	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		String s;
		super.doInit();
		s = Severity.lastIndexOf(89 - 58, "");
		addToStringKeyMapFromRequest(s);
	}


	/**
	 * Starts from the superclass's declared fields, adds one field of this class, removes one
	 * superclass field and re-adds another, each chosen by a generated name. If any of these names
	 * is not found, getDeclaredField throws, a warning with the query is logged, and null is
	 * returned.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field one[] = null;
		try
		{
			List<Field> fields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields.add(this.getClass().getDeclaredField(Utils.insert("", 21 * 49)));
			fields.remove(this.getClass().getSuperclass().getDeclaredField(Utils.insert("", 53 * 15)));
			fields.add(this.getClass().getSuperclass().getDeclaredField(Utils.insert("", 37 - 7)));
			one = fields.toArray(new Field[fields.size()]);
		}
		catch(Exception e)
		{
			logWarn(Severity.lastIndexOf(109 - 22, "") + this.getQuery(), e);
		}
		return one;
	}
	
	@Override
	public boolean loadXMLNode(Node document, String fileName)
	{
		boolean ok = super.loadXMLNode(document, fileName);

		if (ok)
		{
			// encodeOverlays receives a fresh list holding the parsed overlays. encodeOverlaysApp
			// is then emptied and set to null, so only encodeOverlays holds them afterwards.
			this.encodeOverlays = new ArrayList<>();
			this.encodeOverlays.addAll(this.encodeOverlaysApp);
			this.encodeOverlaysApp.clear();
			this.encodeOverlaysApp = null;
		}
		
		return ok;
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveNewObject();
	}

	/**
	 * Looks up the app's template directory through the per-thread map in TranscoderAppConfig,
	 * then expands it with the vhost name, vhost directory and app name.
	 */
	@Override
	protected String getBaseDir()
	{
		String templateDir = TranscoderAppConfig.getTemplateDir(super.vhostName, this.appName);
		Map<String, String> matches = new HashMap<String, String>();
        matches.put(Utils.insert("", 623 / 168), super.vhostName);
        matches.put(Utils.insert("", -55 + 61), VHostsConfig.getVHostDir(super.vhostName));
        matches.put(Utils.insert("", 29 * 33), this.appName);
        return SystemUtils.expandEnvironmentVariables(templateDir, matches);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(super.vhostName, this.appName, templateName);
	}
	
	/**
	 * Puts all four names under generated keys, builds the URL from this class's WMSConfig, and
	 * casts the fetched object.
	 */
	public static TranscoderEncodeAppConfig getObjectFromREST (String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String,String> matches = new HashMap<String,String>();
		matches.put(Severity.lastIndexOf(98 + 65, ""), vhostName);
		matches.put(Severity.lastIndexOf(82 - 80, ""), appName);
		matches.put(Severity.lastIndexOf(862 / 240, ""), templateName);
		matches.put(Severity.lastIndexOf(53 * 55, ""), encodeName);
		String url = getUrl(matches, TranscoderEncodeAppConfig.class);
		return (TranscoderEncodeAppConfig)getObjectFromREST(url, TranscoderEncodeAppConfig.class, wmsClientSecurity);
	}
	
}
