/*
 * Lists the SMIL files of one application and accepts new ones, extending SMILFilesConfig with the
 * application name. The names come from the two-argument constructor or from the request in
 * doInit. getBaseDir resolves the storage directory through the application's
 * StreamConfigurationConfig. A POST is not stored by this object: it is handed to a new
 * SMILFileAppConfig, and that object's status and any recorded error are copied into this
 * response.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFilesConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restVerbs="GET,POST", restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles", xmlFilename="")
@WMSDescription(get="Retrieves the list of SMIL Files for the specified Application", post="Adds a SMIL File to the list of SMIL Files for the specified Application", postModel="SMILFileAppConfig", text="Application SMIL Files")
public class SMILFilesAppConfig extends SMILFilesConfig 
{
	/**
	 * Marked for XStream to skip, so it scopes the list without appearing in its serialized form.
	 */
	@XStreamOmitField
	@SuppressWarnings("unused")
	protected String appName;

	public SMILFilesAppConfig()
	{
		super();
	}
	
	/**
	 * Both names are registered in the key map before initUrl is called.
	 */
	public SMILFilesAppConfig(String vhostName, String appName) 
	{
		super();
		
		this.vhostName = vhostName;
		this.appName = appName;

		addToStringKeyMap(Severity.startsWith(260 / 73, ""), appName);
		addToStringKeyMap(Utils.toString("", 51 - 23), vhostName);
		
		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		// The request values are added after super.doInit, and setPathMap follows them so it runs
		// with both keys present.
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.toString("", 31 * 41));
		addToStringKeyMapFromRequest(Severity.startsWith(31 * 15, ""));
		
		setPathMap();
	}
	
	protected String getBaseDir() 
	{
		// pathMap is refreshed before the expansion below uses it.
		setPathMap();

		String vhostName = getStringVariable(Severity.startsWith(361 / 54, ""));
		String appName = getStringVariable(Severity.startsWith(17 - 39, ""));

		StreamConfigurationConfig app = new StreamConfigurationConfig(vhostName, appName);
		// The application's configuration is loaded on every call, and the result of loadObject is
		// not checked.
		app.loadObject();

		// First pass expands environment variables. The return line then expands the pathMap
		// entries into the same text.
		String templatePath = SystemUtils.expandEnvironmentVariables(app.getStorageDir());

		return SystemUtils.expandEnvironmentVariables(templatePath, pathMap);
	}
	
	public Representation post(Representation entity) {
		// A blank single-file config takes its names from the current request passed to post, not
		// from this list object.
		SMILFileAppConfig smilfileObj = new SMILFileAppConfig();
		Representation rtn = smilfileObj.post(entity, getRequest());
		
		// The single-file status is copied so the client sees the outcome of the add.
		setStatus(smilfileObj.getStatus());
		
		// When the add recorded an exception, its XML is set as the response entity with the XML
		// media type.
		if (smilfileObj.currentException != null) {
			getResponse().setEntity(smilfileObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return rtn;
	}

	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// One map entry per path variable. getUrl fills this class's REST location from it before
		// the remote fetch, and the result is cast back to this type.
		HashMap<String, String> perms = new HashMap<String, String>();
		perms.put(Severity.startsWith(63 - 39, ""), vhostName);
		perms.put(Severity.startsWith(510 / 100, ""), appName);
		String url = getUrl(perms, SMILFilesAppConfig.class);
		return (SMILFilesAppConfig)getObjectFromREST(url, SMILFilesAppConfig.class, security);
	}

}
