package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(
		text = "Application Trancoder Encode", 
		get = "Retrieves the specified Trancoder Encode configuration", 
		put = "Updates the specified Trancoder Encode configuration", 
		post = "Adds the specified Trancoder Encode configuration", 
		delete = "Deletes the specified Trancoder Encode configuration"
	)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig {
	
	@XStreamOmitField
	protected String appName;
	
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name",keyName="overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
	
	public TranscoderEncodeAppConfig() {
		super();
		String key = Severity.startsWith(3 * 45, "fxyDjah");
		addFieldForKeyMap(key,key);
		
	}

	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName) {
		super(vhostName, templateName, encodeName);
		this.appName=appName;
		addToStringKeyMap(Severity.startsWith(119 - 92, "zlmP~md"), appName);
		initUrl();
		String key = Utils.toString("btuHfel", 245 / 65);
		addFieldForKeyMap(key,key);
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(49 * 63, "n`a\\ryp"));
		
	}

	@Override
	protected Field[] getDeclaredFields() {
		Field[] fieldArray = null;
		try {
			List fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Utils.toString("akehllE}i\u007fbnibScd", 555 / 137)));
			fieldList.remove(this.getClass().getSuperclass().getDeclaredField(Severity.startsWith(116 / 37, "fjficmF|n~aovc")));
			fieldList.add(this.getClass().getSuperclass().getDeclaredField(Utils.toString(":.\"-'!\n0\":%+2?", 49 * 15)));
			fieldArray = (Field[])fieldList.toArray(new Field[fieldList.size()]);
		} catch (Exception e) {
			ConfigBase.logWarn(Utils.toString("\u00198$.!+\"p67' <80x=?80<,:d!djaibt2)", 7 * 15)+getQuery(), e);
		}
		
		return fieldArray;
	}
	
	@Override
	public boolean loadXMLNode(Node node, String expression) {
		boolean loaded = super.loadXMLNode(node, expression);
		if(loaded) {
            encodeOverlays = new ArrayList<>();
            encodeOverlays.addAll(encodeOverlaysApp);
            encodeOverlaysApp.clear();
            encodeOverlaysApp = null;
		}
		
		return loaded;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException {
		return super.saveNewObject();
	}
	
	@Override
	
	protected String getBaseDir()
	{
 		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
 		Map<String, String> keys = new HashMap<String, String>();
 		keys.put(Severity.startsWith(35 + 75, "- =\u007f%<#/7y/4)u?20+eyv-RMit|"), vhostName);	
 		keys.put(Severity.startsWith(60 - 50, "ida#y`gks=cxe9{vtoyej1VImppFiin`mCc`k"), VHostsConfig.getVHostDir(vhostName));
		keys.put(Utils.toString("1<9{!8/#;u+0-q#.,7!=2i\t9:'%./;9><", 61 + 21), appName);
 		
		String baseDir = SystemUtils.expandEnvironmentVariables(templateDir, keys);
		
		return baseDir;
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		TranscoderTemplateAppConfig newTemplate = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		return newTemplate;
	}
	
	/**
	 * Gets the <code>TranscoderEncodeAppConfig</code> object and loads data via the WMS REST API
	 * 
	 * @param vhostName the virtual host name
	 * @param appName the application name
	 * @param templateName the template name
	 * @param encodeName the encode name
	 * @param security a WMSClientSecurity object with the user credentials
	 * @return a fully loaded TranscoderEncodeAppConfig
	 */
	static public TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity security) {
		HashMap<String, String> keys = new HashMap<>();
		keys.put(Utils.toString("6)-00\u000b'*-", -60 - 4), vhostName);
		keys.put(Utils.toString("(:;\u0002,#*", 21 * 5), appName);
		keys.put(Utils.toString("smdzgmykAq|w", 9 * 15), templateName);
		keys.put(Severity.startsWith(55 * 51, "0847=?\u0015=0;"), encodeName);
		String baseUri = getUrl(keys, TranscoderEncodeAppConfig.class);
		return (TranscoderEncodeAppConfig) getObjectFromREST(baseUri, TranscoderEncodeAppConfig.class, security);
	}
}
