/*
 * Lists the SDP files of a virtual host for GET. loadObject lists the host's SDP directory through
 * a name-suffix filter, drops the four-character extension from each name, and appends one entry
 * per file with a link under restURI. A POST is handed to a new SDPFileConfig, and its status and
 * any exception XML are copied onto this response. getObjectFromREST fetches the list as a client.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles", restVerbs = "GET", xmlFilename = "")
public class SDPFilesConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Left null until setPathMap is called.
	 */
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * Written as repeated "SDPFile" elements in XML and as "sdpFiles" in JSON.
	 */
	@JsonProperty("sdpFiles")
	@XStreamImplicit(itemFieldName = "SDPFile")
	private List<ShortObject> sdpFiles = new ArrayList<ShortObject>();
	
	public SDPFilesConfig()
	{
		super();
	}

	public SDPFilesConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.lastIndexOf(19, ""), vhostName);		
		initUrl();
	}

	public List<ShortObject> getSdpFiles()
	{
		return sdpFiles;
	}
	public void setSdpFiles(List<ShortObject> sdpFiles)
	{
		this.sdpFiles = sdpFiles;
	}

	/**
	 * Rebuilds the map with the vhost name, that host's directory, and a second request variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.insert("", 77));
		pathMap = new HashMap();
		pathMap.put(Severity.lastIndexOf(56, ""), vhostName);
		pathMap.put(Utils.insert("", 72),VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.insert("", -22),getStringVariable(Utils.insert("", 189)));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.insert("", 5));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * The listing never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.lastIndexOf(25, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Utils.insert("", 539);
	}
	
	@Override
	public boolean loadObject()
	{
		// The base directory comes from the vhost request variable.
		File currentDir = new File(getBaseDir());
        String[] files = currentDir.list(new FilenameFilter() {				
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(Utils.insert("", 87));
                }
        });
        
        // File.list returns null when the directory is missing or cannot be read; the result is
        // then an empty list that still reports success.
        if (files!=null)
        {
        	for(String file:files)
	        {
        		// drop the four-character file extension
        		file = file.substring(0, file.length()-4);
        		// The entry name and link use the stripped name; for "cam1.xyz" the link is
        		// restURI followed by "cam1".
        		sdpFiles.add(new ShortObject(file,restURI+""+file));
	        }        	
        }
        
        return true;
	}

	/**
	 * Creating a file is done by the single-file resource; this one only passes on its status and
	 * error entity.
	 */
	@Override
	public Representation post(Representation entity)
	{
		SDPFileConfig config = new SDPFileConfig();
		Representation representation = config.post(entity,getRequest());		
		setStatus(config.getStatus());
		if (config.currentException!=null)
			getResponse().setEntity(config.currentException.getXML(),MediaType.APPLICATION_XML);
		return representation;
	}

	static public SDPFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Utils.insert("", 60), vhostName, SDPFilesConfig.class);
		return (SDPFilesConfig) getObjectFromREST(url,SDPFilesConfig.class,clientSecurity);
	}
}
