/*
 * Describes one playing stream of an application instance for the REST layer, serialized under the
 * Stream alias. loadObject reads the vhost, application, instance and stream names from the key
 * variables registered by the constructors and doInit, sets default values for the two extra
 * properties, then scans the instance's streams. For a same-named stream with an HTTP streamer
 * session it replaces them with the client's IP and the stream's unique id. InstanceConfig creates
 * and loads these objects and sorts them with compareTo.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
	/**
	 * Kept out of XStream output, and JSON skips it too, since auto-detection is off and it has no
	 * JsonProperty.
	 */
	@XStreamOmitField
	protected String instanceName;
	
	@JsonProperty("name") 
	@XStreamAlias("Name")
	protected String streamName;

	@JsonProperty("someProp") 
	@XStreamAlias("SomeProp")
	protected String someProp;

	@JsonProperty("someProp2") 
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	public OutgoingStreamConfig()
	{
		super();
		
		addFieldForKeyMap(Utils.insert("", 57 * 35), "");
		addFieldForKeyMap(Severity.lastIndexOf(49 + 16, ""), "");
	}
		    			
	/**
	 * Registers the instance and stream name keys with their values before initUrl is called.
	 */
	public OutgoingStreamConfig(String vhost, String application, String instance, String streamName)
    {
		super(vhost,application);
		
		this.instanceName = instance;
		this.streamName = streamName;
		addFieldForKeyMap(Severity.lastIndexOf(541/91, ""), "");
		addToStringKeyMap(Severity.lastIndexOf(-1 - 59, ""), this.instanceName);
		addFieldForKeyMap(Utils.insert("", 17 - 5), "");
		addToStringKeyMap(Severity.lastIndexOf(480/69, ""), this.streamName );
		
		initUrl();
    }
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.insert("", -42 + 62));

		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public boolean loadObject()
	{
		// These reads override the fields set by the constructor.
		vhost = this.getStringVariable(Severity.lastIndexOf(44 + 91, ""));
		appName = this.getStringVariable(Utils.insert("", 25 * 5));
		instanceName = this.getStringVariable(Severity.lastIndexOf(108 - 35, ""));
		streamName = this.getStringVariable(Utils.insert("", 61 * 17));
		
		log.info(Severity.lastIndexOf(311/75, "")+vhost+Utils.insert("", 914/199)+appName+Severity.lastIndexOf((96/6-8), "")+instanceName+Utils.insert("", 68+101)+streamName);
		// Defaults stay when the lookup fails at any level or no matching stream has an HTTP
		// streamer session.
		this.someProp = Utils.insert("", 52-38);
		this.someProp2 = Severity.lastIndexOf(43 * 23, "");
		
        try
        {
            Class.forName(Severity.lastIndexOf(64 + 48, ""));
            IVHost vhostInstance = VHostSingleton.getInstance(vhost);
            if (vhostInstance != null)
            {
                IApplication application = vhostInstance.getApplication(appName);
                if (application != null)
                {
                    IApplicationInstance appInstance = application.getAppInstance(instanceName);
                    if (appInstance != null)
                    {
                    	MediaStreamMap streams = appInstance.getStreams();
                    	if (streams != null)
                    	{
                    		List<IMediaStream> list = streams.getStreams();
                    		// The loop does not stop at a match, so if several streams share the
                    		// name, the last one with a session sets the values.
                    		for (IMediaStream tmpStream : list)
                    		{
                                if (tmpStream.getName().equals(streamName))
                                {
                                    if(tmpStream.getHTTPStreamerSession() != null)
                                    {
                                    	// Without a client the IP default is kept, but the unique
                                    	// id is still taken.
                                    	if(tmpStream.getClient() != null)
                                    		this.someProp = tmpStream.getClient().getIp();
                                    	this.someProp2 = tmpStream.getUniqueStreamIdStr();
                                    }
                                }
                            }
                    	}
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
        }

		// Returns true on every path, so callers can't use it to tell whether the stream was
		// found.
		return true;
	}
	
	/**
	 * Both overrides only delegate to the base; there are no stream-specific checks.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext c)
	{
		boolean isValid = super.isValid(c);
		
		return isValid;
	}
	
	@Override
	public int compareTo(OutgoingStreamConfig stream)
	{
		// Case-insensitive, so Alpha and alpha compare equal (0); a null streamName on either side
		// throws.
		return this.streamName.compareToIgnoreCase(stream.streamName);
	}
	
}
