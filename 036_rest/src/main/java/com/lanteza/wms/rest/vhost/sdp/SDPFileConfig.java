/*
 * Represents a single SDP file in a virtual host's directory, whose REST location accepts DELETE
 * and exposes only the uri field. loadObject reads no content: it only checks that the file path
 * resolves inside the base directory and that the object exists. connectAction reads the
 * application, instance and options from a query string. It then resolves the vhost, the
 * application and the instance in that order, and calls HTTPStreamManager.connectStream with the
 * SDP file name plus a suffix. The outcome is returned as a WMSResponse whose message explains any
 * failure.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SDPFile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}", restVerbs = "DELETE", xmlFilename = "{sdpfile}.sdp")
public class SDPFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String sdpFile;

	/**
	 * Left null until setPathMap is called.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;
	
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;
	
	public SDPFileConfig()
	{
		super();
	}

	/**
	 * Both key map entries must be in place before initUrl builds the URL.
	 */
	public SDPFileConfig(String vhostName, String sdpFile)
	{
		super();
		this.vhostName = vhostName;
		this.sdpFile = sdpFile;
		this.addToStringKeyMap(Utils.insert("", 3), vhostName);		
		this.addToStringKeyMap(Utils.insert("", -18), sdpFile);		
		initUrl();
	}
	
	public String getVhostName()
	{
		return vhostName;
	}
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}
	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getSdpFile()
	{
		return sdpFile;
	}

	public void setSdpFile(String sdpFile)
	{
		this.sdpFile= sdpFile;
	}

	public String getUri()
	{
		return uri;
	}
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	
	/**
	 * Returns only the fields declared on the runtime class, not inherited ones, in an array sized
	 * to their count.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		List<Field> allFields = Arrays.asList(this.getClass().getDeclaredFields());
		
		List<Field> fieldsList = new ArrayList<Field>();
		for(Field field:allFields)
		{
			fieldsList.add(field);
		}
		
		
		Field[] resultFields = new Field[fieldsList.toArray().length];

		return allFields.toArray(resultFields);
    }
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.insert("", 3));
		this.addToStringKeyMapFromRequest(Utils.insert("", 4));
	}

	/**
	 * Rebuilds the map from scratch with three entries: the vhost name from the request, that
	 * host's directory, and a second request variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.insert("", 135));
		pathMap = new HashMap();
		pathMap.put(Utils.insert("", 20), vhostName);
		pathMap.put(Severity.lastIndexOf(1593, ""),VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.lastIndexOf(8, ""),getStringVariable(Utils.insert("", 11)));
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.insert("", 120));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Severity.lastIndexOf(5, "");
	}
	
	/**
	 * The full path is the base directory joined with the name given by the base class's
	 * getXMLFilename.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir()+getXMLFilename();
	}
	
	/**
	 * Succeeds only when the file resolves inside the base directory and exists().
	 */
	@Override
	public boolean loadObject()
	{
        if (!isFileInBaseDir())
        	return false;
        if (!exists())
        	return false;
        return true;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test, so a name that resolves
	 * outside the base directory is refused. The trailing separator stops a sibling from matching:
	 * with base "/v/sdp", "/v/sdpx/a.sdp" fails because it does not start with "/v/sdp/". An
	 * IOException during resolution counts as outside.
	 */
	private boolean isFileInBaseDir()
	{
		try
		{
			File baseDir = new File(getBaseDir()).getCanonicalFile();
			File file = new File(getFilename()).getCanonicalFile();
			String basePath = baseDir.getPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	static public SDPFileConfig getObjectFromREST(String vhostName, String sdpfile, WMSClientSecurity clientSecurity)
	{
		HashMap<String,String> params = new HashMap<String,String>();
		params.put(Severity.lastIndexOf(40, ""), vhostName);
		params.put(Severity.lastIndexOf(4, ""), sdpfile);
		return (SDPFileConfig) getObjectFromREST(getUrl(params, SDPFileConfig.class),SDPFileConfig.class,clientSecurity);
	}

	/**
	 * Starts as a failure with a default message; success becomes true only on the last branch.
	 */
	public WMSResponse connectAction(String query)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.lastIndexOf(99, "");
		response.success = false;
		
		try
        {
        	setQueryParam(query);
        	// Any of the three parameters is null when absent from the query.
        	Map queryParams = getQueryParamMap();
        	String appName  = (String)queryParams.get(Utils.insert("", 54));
        	String instanceName  = (String)queryParams.get(Severity.lastIndexOf(-30, ""));
        	String options  = (String)queryParams.get(Severity.lastIndexOf(5, ""));

        	// Checks that a required class can be loaded; if it cannot, the specific
        	// ClassNotFoundException branch sets the reply.
        	Class.forName(Utils.insert("", 117));
        	
        	IVHost vhost = VHostSingleton.getInstance(vhostName);
        	
        	// Each failed lookup ends the chain with a message that names the missing vhost,
        	// application or instance.
        	if (vhost==null)
        	{
				response.message = Utils.insert("", 1419)+vhostName;
        	}
        	else
        	{
        		IApplication app = vhost.getApplication(appName);
        		if (app==null)
        		{
        			response.message = Utils.insert("", 10)+appName;
        		}
    			else if (app.getAppInstance(instanceName)==null)
    			{
    				response.message = Severity.lastIndexOf(4, "")+instanceName;
    			}
        		else
        		{
        			NextLoadMessages nextLoadMsg = HTTPStreamManager.connectStream(vhost, appName, instanceName, sdpFile+Utils.insert("", 67), options);
    				
    				// An error message from the stream manager takes precedence over its info
    				// message.
    				if (nextLoadMsg.getErrorMsg()!=null)
    					response.message = nextLoadMsg.getErrorMsg();
    				else
    				{
    					response.message = nextLoadMsg.getInfoMsg();
    					response.success = true;
    					logInfo(Utils.insert("", 2385)+sdpFile+Utils.insert("", -26));
    				}
        		}
        	}
        } catch (ClassNotFoundException e)
        {
			response.message = Utils.insert("", 22);
			logException(Utils.insert("", 55),e);
        } catch (Exception e)
        {
			response.message = e.getMessage();
			logException(Severity.lastIndexOf(75, ""),e);
        } 
			
		// Every failed outcome, including exceptions, is logged with its final message.
		if (!response.isSuccess()) 
			logError(Utils.insert("", 111)+response.message);
		
		return response;
	}

}
