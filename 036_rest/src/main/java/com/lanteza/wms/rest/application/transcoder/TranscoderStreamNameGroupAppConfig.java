/*
 * Represents one stream name group inside an application-level transcoder template file, with full
 * GET, POST, PUT and DELETE support. It adds the application name to the vhost-level group config
 * and resolves the template folder from request variables in getBaseDir. exists decides whether
 * the group is present in two steps: first the template file must exist on disk, then a freshly
 * loaded copy of the template must contain a group with this name. getNewTemplate supplies that
 * copy and can be overridden, and getObjectFromREST fetches a group for a client.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamNameGroup")	
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", 
		restVerbs="GET,POST,PUT,DELETE",
		xmlFilename="{templateName}.xml"
)	
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	
	/**
	 * Excluded from XML; it is used to locate the template directory and to build the template for
	 * the existence check.
	 */
	@XStreamOmitField
	protected String appName = null;
	
	
	public TranscoderStreamNameGroupAppConfig()
	{
		
	}
	
	public TranscoderStreamNameGroupAppConfig(String vhostName,String appName,String templateName,String groupName)
	{
		super(vhostName, templateName, groupName);
		
		this.appName = appName;
		this.addToStringKeyMap(Severity.lastIndexOf(244 / 44, ""), appName);
		
		// Called after the app entry is added, so initUrl sees it.
		initUrl();		
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.insert("", -8 - -32));
	}
	
	
	@Override
	protected Field[] getDeclaredFields() 
	{
		// Goes up only one level, unlike the overlay classes that go up two. For a plain instance
		// it returns the fields declared in TranscoderStreamNameGroupConfig, which excludes
		// appName.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	
	
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.lastIndexOf(43 * 11,""));
		appName = getStringVariable(Utils.insert("", 58 - 54));
		String baseDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		java.util.Map<String, String> params = new HashMap<String, String>();
		params.put(Severity.lastIndexOf(115 + 70, ""), vhostName);
		params.put(Severity.lastIndexOf(-18 + 52, ""), VHostsConfig.getVHostDir(vhostName));
		params.put(Utils.insert("", 29 * 57), appName);
		baseDir = SystemUtils.expandEnvironmentVariables(baseDir, params);
		return baseDir;
	}	

	
	/**
	 * POST, PUT and DELETE behaviour may hinge on this check, which needs both the file and a
	 * named group inside it.
	 */
	protected boolean exists()
	{
		boolean exists = false;
		
		try
		{
			// Any exception while getting the file name or checking the file leaves exists false,
			// so the template is never loaded.
			String strFile = getFilename();
	    	File f = new File(strFile);
	    	exists = f.exists();
		}
		catch (Exception e)
		{
			
		}
		
		if (exists)
		{
			// A file alone is not enough, so the flag is reset and set again only on a name match.
			// Example: the file exists, the template holds groups a and b, and groupName is c, so
			// the result is false. A failed template load also gives false.
			exists = false;
			
			TranscoderTemplateAppConfig templateConfig = getNewTemplate(templateName);
			if (templateConfig.loadObject())
			{
				List<TranscoderStreamNameGroupConfig> snglist = templateConfig.getStreamNameGroups();
				Iterator<TranscoderStreamNameGroupConfig> snglistI = snglist.iterator();
				while(snglistI.hasNext())
				{
					TranscoderStreamNameGroupConfig sng = snglistI.next();
					// An exact, case-sensitive match; the first hit ends the scan.
					if (sng.groupName.equals(groupName))
					{
						exists = true;
						break;
					}
				}
			}
		}
		
		return exists;
	}

	
	
	/**
	 * Uses the vhostName and appName fields as they stand when called, which may be the request
	 * values getBaseDir stored.
	 */
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		TranscoderTemplateAppConfig appConfig = new TranscoderTemplateAppConfig(vhostName,appName,templateName);
		return appConfig;
	}
	
	
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhost, String applicationName, String templateName, String groupName, WMSClientSecurity sec)
	{
		    Map<String, String> params = new HashMap<String,String>();
	        params.put(Severity.lastIndexOf(9 * 49, ""), vhost);
	        params.put(Utils.insert("", 1211 / 209),applicationName);
	        params.put(Severity.lastIndexOf(-44 - -11, ""),templateName);
	        params.put(Utils.insert("", -50 - 8),groupName);
	        // The four path values go to getUrl, and the fetched object is cast to this type.
	        String url = getUrl(params, TranscoderStreamNameGroupAppConfig.class);
		    return (TranscoderStreamNameGroupAppConfig) getObjectFromREST(url, TranscoderStreamNameGroupAppConfig.class, sec); 
	}	
	

}
