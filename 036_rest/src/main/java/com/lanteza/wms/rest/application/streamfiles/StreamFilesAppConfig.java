/*
 * Represents the collection of stream files for one application in a virtual host, at a URL that
 * accepts GET and POST. The vhost and application values enter the string key map through the
 * constructor or doInit. setPathMap and getBaseDir use them to find the application's stream
 * storage directory, where the files are kept. A POST is passed to a new StreamFileAppConfig, and
 * its status and error are copied into this response. The static getObjectFromREST fetches the
 * collection by its vhost and application names.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesAppConfig extends StreamFilesConfig
{

	public StreamFilesAppConfig()
	{
		super();
	}

	/**
	 * This field is held only in memory; XStream leaves it out of any serialized XML.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * The key map is filled before initUrl so that the collection URL can be built from both
	 * names.
	 */
	public StreamFilesAppConfig(String vhostName, String appName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Severity.lastIndexOf(95, ""), appName);
		addToStringKeyMap(Utils.insert("", 49 * 47), vhostName);

		initUrl();
	}

	/**
	 * Only two keys are registered from the request, because the collection URL has no stream-file
	 * segment.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.insert("",83 + 31));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(51 * 25, ""));
		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// The storage directory has environment variables expanded first, and then placeholders
		// from the freshly built pathMap.
		setPathMap();
		String vhostName = getStringVariable(Utils.insert("",111 + 33));
		String appName = getStringVariable(Severity.lastIndexOf(57 * 51, ""));
		StreamConfig streamConfig = new StreamConfig(vhostName, appName);
		streamConfig.loadObject();
		return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir()),pathMap);
	}

	// Creating a stream file is handed to a single stream file config
	public Representation post(Representation entity)
	{
		// A new, empty single-file config takes the entity and the current request, and performs
		// the creation itself.
		StreamFileAppConfig streamFileConfig = new StreamFileAppConfig();
		Representation resultEntity = streamFileConfig.post(entity, getRequest());
		// The delegate's status is copied so that the client sees the outcome of the creation.
		setStatus(streamFileConfig.getStatus());
		// When the delegate recorded an exception, its XML becomes the response body, sent as
		// application/xml.
		if (streamFileConfig.currentException != null)
			getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return resultEntity;
	}

	/**
	 * The two names are mapped to this class's URL, and the object fetched from it is cast back to
	 * this type.
	 */
	static public StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		StreamFilesAppConfig target = null;
		HashMap<String, String> requestVariables = new HashMap<String, String>();
		requestVariables.put(Severity.lastIndexOf(41 * 53, ""), vhostName);
		requestVariables.put(Utils.insert("",924 / 185), appName);
		target = (StreamFilesAppConfig)StreamFilesAppConfig.getObjectFromREST(StreamFilesAppConfig.getUrl(requestVariables, StreamFilesAppConfig.class), StreamFilesAppConfig.class, security);
		return target;
	}
}
