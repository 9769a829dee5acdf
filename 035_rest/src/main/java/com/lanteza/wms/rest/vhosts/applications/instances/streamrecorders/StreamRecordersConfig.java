/*
 * Backs the stream recorders collection of one application instance: GET lists the recorders and
 * POST creates one. loadObject resolves vhost, application and instance from request variables,
 * asks the vhost's live stream record manager for that instance's recorders and wraps each in a
 * StreamRecorderConfig named after its stream. The list is rebuilt on every load and sorted before
 * returning. POST hands the request body to a new StreamRecorderConfig and copies its status and
 * any error onto this resource's response.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the list of Stream Recorders for the specified Application Instance", post = "Creates a new Stream Recorder in the specified Application Instance and starts recording", postModel = "StreamRecorderConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders", restVerbs = "GET,POST", xmlFilename = "")
public class StreamRecordersConfig extends ApplicationConfigBase
{
	// -----------------------------------------------------------------
	/**
	 * The application instance name
	 */
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	// -----------------------------------------------------------------
	/**
	 * The list of stream recorders
	 */
	@JsonProperty("streamrecorder")
	@XStreamImplicit(itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;
	
	/**
	 * Returns the live list, not a copy; it is null until loadObject has run.
	 */
	public List<StreamRecorderConfig> getStreamRecorders()
	{
		return streamRecorders;
	}

	public StreamRecordersConfig()
	{
		super();
		String key = Severity.startsWith(1179 / 229, "");
		addFieldForKeyMap(key, key, true);
	}
		
	/**
	 * Stores the instance name, registers it for the string form and URL, then calls initUrl last
	 * so the URL is built after these keys are in place.
	 */
	public StreamRecordersConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		String key = Utils.toString("", 849 / 227);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Severity.startsWith(17 + 118, ""), instanceName);
		
		initUrl();
	}
		
	@Override
	public boolean loadObject()
	{
		boolean bResult = false;
		vhostName = getStringVariable(Severity.startsWith(15 + 85, ""));
		appName = getStringVariable(Severity.startsWith(47 * 27, ""));
		instanceName = getStringVariable(Severity.startsWith(-53 - -5, ""));
		
		// A new list on each call keeps recorders from an earlier load from piling up.
		streamRecorders = new ArrayList<StreamRecorderConfig>();
		
		try
		{
			// The loaded class is not used; a ClassNotFoundException skips the lookups, gets
			// logged and leaves an empty list with a false result.
			Class.forName(Severity.startsWith(1164 / 172, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						List<IStreamRecorder> recorders = vhost.getLiveStreamRecordManager().getRecordersList(appInstance);
						
						for (IStreamRecorder streamRecorder : recorders)
						{
							// Each entry is keyed by the recorder's stream name, so recorder and
							// stream share one name in the URLs.
							StreamRecorderConfig recConfig = new StreamRecorderConfig(vhostName, appName, instanceName, streamRecorder.getStreamName());
							recConfig.loadObject(streamRecorder);
							streamRecorders.add(recConfig);
						}
						bResult = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.startsWith(208 / 44, ""), e);
		}
		
		// Runs even on failure, where it sorts an empty list; it needs StreamRecorderConfig to be
		// Comparable, which the sort requires to compile.
		Collections.sort(streamRecorders);
		
		return bResult;
	}

	@Override
	public Representation post(Representation entity)
	{
		StreamRecorderConfig recConfig = new StreamRecorderConfig();
		Representation result = recConfig.post(entity, getRequest());
		setStatus(recConfig.getStatus());
		
		if (recConfig.currentException != null)
			getResponse().setEntity(recConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return result;
	}	
	
	/**
	 * Only the vhost and application names are placed in the template parameters before the URL
	 * declared for this class is resolved and the result cast.
	 */
	public static StreamRecordersConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> templateParams = new HashMap<String, String>();
		templateParams.put(Severity.startsWith(11 - -25, ""), vhostName);
		templateParams.put(Utils.toString("", 1115 / 184), appName);
		
		String url = getUrl(templateParams, StreamRecordersConfig.class);
		
		return (StreamRecordersConfig) getObjectFromREST(url, StreamRecordersConfig.class, security);
	}
}
