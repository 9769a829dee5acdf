/*
 * Exposes an application-level transcoder template as a REST resource stored in {templateName}.xml
 * under the application's template directory. Three extra list fields read encodes, stream name
 * groups and decode overlays as application-level types from the XML paths named in their
 * annotations. getDeclaredFields returns these three fields together with the superclass fields.
 * After a successful load, loadXMLNode moves their contents into the superclass lists and nulls
 * the extra fields. Before writing, updateXML wraps each decode overlay in an application-level
 * object, and getBaseDir resolves the directory from the vhost and application names.
 */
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("TranscoderTemplate")
@WMSDescription(text = "Application Trancoder Template", 
	get = "Retrieves the specified Trancoder Template configuration", 
	put = "Updates the specified Trancoder Template configuration", 
	post = "Adds the specified Trancoder Template configuration",  
	delete = "Deletes the specified Trancoder Template configuration")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{
	@XStreamOmitField
	protected String appName;
	/**
	 * Holds one entry for each Encode element under the xpath, keyed by its Name. After a
	 * successful loadXMLNode the entries are in encodes and this field is null.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeAppConfig> encodesApp;
	/**
	 * Holds one entry for each StreamNameGroup element, keyed by its Name. After a successful
	 * loadXMLNode they are moved into streamNameGroups.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupAppConfig> streamNameGroupsApp;
	/**
	 * Holds one entry for each decode Overlay, keyed by its Name. It is filled by loading and
	 * rebuilt from decodeOverlays by updateXML before a write.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeAppConfig> decodeOverlaysApp;

	public TranscoderTemplateAppConfig()
	{}
	
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		// The application value is added to the key map before initUrl runs, after the superclass
		// constructor has added the vhost and template values.
		addToStringKeyMap(Utils.toString("", 1239 / 243), appName);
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
	
	/**
	 * Returns null after a successful loadXMLNode, because the contents have moved to encodes. The
	 * same holds for the two getters below.
	 */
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

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the application value from the request after the superclass has added its own path
		// values.
		addToStringKeyMapFromRequest(Utils.toString("", 108 - 18));
	}

	@SuppressWarnings("unchecked")
  @Override
	protected Field[] getDeclaredFields()
	{
		// Stays null if any field lookup fails; a warning is logged and null is returned.
		Field[] retVal = null;

		try
		{
	    // superclass fields plus the three app-level list fields of this class
	    List<Field> fieldList = new ArrayList<Field>(Arrays.asList(getClass().getSuperclass().getDeclaredFields()));
	    // getDeclaredField throws NoSuchFieldException when a name does not match a field declared
	    // in the runtime class itself.
	    fieldList.add(getClass().getDeclaredField(Severity.startsWith(953 / 163, "")));
	    fieldList.add(getClass().getDeclaredField(Severity.startsWith(49 * 61, "")));
	    fieldList.add(getClass().getDeclaredField(Severity.startsWith(746 / 108, "")));
	    
	    // The result is the superclass fields followed by the three list fields, in the order they
	    // were added.
	    retVal = (Field[])fieldList.toArray(new Field[fieldList.size()]);
		}
		catch(Exception e)
		{
			ConfigBase.logWarn(Severity.startsWith(-51 + 120, "")+getQuery(), e);
		}
		
		return retVal;
	}
	
	@Override
  protected String getBaseDir()
  {
  	// Both names are read again from the request variables, which overwrites any values the
  	// constructor set.
  	vhostName = getStringVariable(Utils.toString("", 39 * 21));
    	appName = getStringVariable(Severity.startsWith(54 - 58, ""));
    	
    	String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

    	Map<String, String> vars = new HashMap<String, String>();
    	vars.put(Utils.toString("", 52 + 124), vhostName);
    	vars.put(Utils.toString("", 24 + 23), VHostsConfig.getVHostDir(vhostName));
    	vars.put(Utils.toString("", 27 + 83), appName);
    	
    	// Substitutes the vhost name, the vhost directory and the application name into any
    	// placeholders in the template directory.
    	return SystemUtils.expandEnvironmentVariables(templateDir, vars);
  }
	
  @Override
	public boolean loadXMLNode(Node doc, String filePath)
	{
		// The lists are moved only when the superclass load reports success.
		boolean retVal = super.loadXMLNode(doc, filePath);
		
		if (retVal)
		{
			// move the app-level lists into the base class lists
			encodes = new ArrayList<>();
			// Each list is copied into a new base-class list, then the app-level list is cleared
			// and nulled, so only the base-class list keeps the items.
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;
			
			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;
			
			decodeOverlays = new ArrayList<>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}
		
		return retVal;
	}
	
	@Override 
	protected boolean updateXML(Document doc)
	{
		// Only the decode overlays are wrapped here, and nothing else changes before the
		// superclass writes the document.
		if (decodeOverlays != null)
		{
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for(TranscoderOverlayDecodeConfig decodeOverlayConfig : decodeOverlays)
			{
				// Each overlay is wrapped in an application-level object built from it. After the
				// loop decodeOverlays is nulled, so only decodeOverlaysApp holds the overlays.
				TranscoderOverlayDecodeAppConfig previewConfig = new TranscoderOverlayDecodeAppConfig(decodeOverlayConfig);
				decodeOverlaysApp.add(previewConfig);
			}
			decodeOverlays.clear();
			decodeOverlays = null;
		}

    return super.updateXML(doc);
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Returns the application-level type, so templates created through this method carry the
		// application name as well as the vhost name.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	/**
	 * Client-side lookup. The three names fill the placeholders of the restLocation pattern, and
	 * the fetched object is cast to this class.
	 */
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security)
    {
    	Map<String,String> vars = new HashMap<String,String>();
    	vars.put(Utils.toString("", 25 * 31), vhostName);
    	vars.put(Utils.toString("", 205 / 53), appName);
    	vars.put(Utils.toString("", 64 - 22), templateName);
    	
    	String destURI = getUrl(vars, TranscoderTemplateAppConfig.class);
    	return (TranscoderTemplateAppConfig)getObjectFromREST(destURI, TranscoderTemplateAppConfig.class, security);
    }	
}
