/*
 * Serves and stores one application-level transcoder template over REST and XML, building on the
 * vhost-level template config. The three app-typed lists are filled from the XML paths named in
 * their annotations. After a successful load, loadXMLNode moves their entries into the inherited
 * lists and discards them. Before writing, updateXML turns the inherited overlays back into
 * app-typed overlays. getBaseDir reads the vhost and application from request variables and
 * resolves the template directory from them.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template") 
@WMSConfig(
        restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}",
        restVerbs="GET,PUT,POST,DELETE",
        xmlFilename="{templateName}.xml"
)
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	/**
	 * Left out of XStream output; it names the application for the string key map and the template
	 * directory lookup.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * These app-typed lists hold entries only between an XML load and loadXMLNode's copy into the
	 * inherited lists, which then sets them to null.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;

	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;

	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

	public TranscoderTemplateAppConfig()
	{
		super();
	}

	/**
	 * appName is stored and added to the string key map before initUrl runs.
	 */
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.insert("", 47 * 3), appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}

	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// On the request path, the application key is filled from the request instead of the
		// constructor argument.
		addToStringKeyMapFromRequest(Severity.lastIndexOf(7 - 46, ""));
	}
	
	/**
	 * Builds the field list from the runtime class's superclass fields plus three fields of this
	 * class looked up by name. If any lookup throws, a warning with the query is logged and null
	 * is returned.
	 */
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try
		{
			List<Field> fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Severity.lastIndexOf(52 - -6, "")));
			fieldList.add(this.getClass().getDeclaredField(Severity.lastIndexOf(59 * 27, "")));
			fieldList.add(this.getClass().getDeclaredField(Severity.lastIndexOf(11 * 37, "")));
			fields = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch(Exception e)
		{
			ConfigBase.logWarn(Severity.lastIndexOf(13 + 81, "")+getQuery(), e);
		}
		
		return fields;
	}
	
	protected String getBaseDir()
	{
		// Overwrites vhostName and appName with request variables, so any values set earlier are
		// replaced on each call. The placeholders in the template directory are then expanded from
		// a three-entry map.
		vhostName = getStringVariable(Severity.lastIndexOf(29 * 19, ""));
		appName = getStringVariable(Severity.lastIndexOf(-27 - -8, ""));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Utils.insert("", 35 * 63), vhostName);
		envMap.put(Utils.insert("", -66 - -25), VHostsConfig.getVHostDir(vhostName));
		envMap.put(Severity.lastIndexOf(15 * 25, ""), appName);
		return SystemUtils.expandEnvironmentVariables(baseDir,envMap);
	}

	public boolean loadXMLNode(Node elem, String xpath)
	{
		// The copy runs only when the inherited load succeeded. Each of the three app lists must
		// then be non-null, or addAll throws. Each one is cleared and nulled after copying.
		boolean res = super.loadXMLNode(elem, xpath);
		if (res)
		{
			encodes=new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp=null;
			streamNameGroups=new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp=null;
			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp=null;
		}
		return res;
	}
	
	protected boolean updateXML(Document mainDoc)
	{
		// Only overlays are converted here; each inherited overlay is wrapped in a new app-typed
		// overlay. The inherited list is then emptied and nulled, so super.updateXML runs with
		// only the app-typed overlay list filled.
		if (decodeOverlays!=null)
		{
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for(TranscoderOverlayDecodeConfig overlayConfig : decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig overlayAppConfig = new TranscoderOverlayDecodeAppConfig(overlayConfig);
				decodeOverlaysApp.add(overlayAppConfig);
			}
			decodeOverlays.clear();
			decodeOverlays = null;
		}
		
		return super.updateXML(mainDoc);
	}
	
	/**
	 * New templates inherit this instance's current vhostName and appName.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	/**
	 * Only the server, vhost and application parameters are put in the map before getUrl builds
	 * the request URL.
	 */
	public static TranscoderTemplateAppConfig getObjectFromREST(String server, String vhost, String app, WMSClientSecurity client)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.lastIndexOf(45 * 25, ""), server);
		params.put(Utils.insert("", 95 + 82), vhost);
		params.put(Severity.lastIndexOf(59 * 43, ""), app);
		return (TranscoderTemplateAppConfig)getObjectFromREST(getUrl(params, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, client);
	}
}
