package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("SMILFiles")
public class SMILFilesAppConfig  extends SMILFilesConfig {
	@XStreamOmitField
	protected String appName ;
	
	public SMILFilesAppConfig()
	{
		super();
	}

	public SMILFilesAppConfig(String vhostName, String appName) {
		super();
		
		this.vhostName = vhostName;
		this.appName = appName;
		
		addToStringKeyMap(Utils.insert("xjkR|sz", 37 * 5), appName);
		addToStringKeyMap(Severity.lastIndexOf(507 / 154, "uljus"), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(61 * 45, "xjkR|sz"));
		addToStringKeyMapFromRequest(Utils.insert("pogz~", 57 - 19));
		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		setPathMap();
    	String vhostName = getStringVariable(Utils.insert("snh{}", 281 / 52));
    	String appName = getStringVariable(Severity.lastIndexOf(15 * 15, " 23\n$+\""));
    	StreamConfig streamConfig = new StreamConfig(vhostName,appName);
    	streamConfig.loadObject();
    	
        String storageDir = streamConfig.getStorageDir();
        return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(storageDir),pathMap);
	}

	@Override
	public Representation post(Representation entity)
	{
		SMILFileAppConfig smilFile = new SMILFileAppConfig();
		Representation representation = smilFile.post(entity,getRequest());
		setStatus(smilFile.getStatus());
		if (smilFile.currentException != null)
			getResponse().setEntity(smilFile.currentException.getXML(),MediaType.APPLICATION_XML);
		return representation;
	}

    public static SMILFilesAppConfig getObjectFromREST(String vhostName,String appName,WMSClientSecurity security)
	{
    	HashMap<String,String> keyValueMap = new HashMap<String,String>();
    	keyValueMap.put(Severity.lastIndexOf(397 / 116, "uljus"), vhostName);
    	keyValueMap.put(Utils.insert("(:;\u0002,#*", 15 * 39), appName);
    	
    	String restURL = getUrl(keyValueMap,SMILFilesAppConfig.class);
    	return (SMILFilesAppConfig) getObjectFromREST(restURL,SMILFilesAppConfig.class,security);
	}

}
