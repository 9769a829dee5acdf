/*
 * Abstract REST configuration base that adds an application instance name and a stream name to
 * what ApplicationConfigBase holds. Both constructors register key-map entries. Each key comes
 * from Severity.lastIndexOf or Utils.insert. The four-argument constructor also stores the
 * instance and stream values and then builds the URL. When the resource is initialised, doInit
 * runs the base initialisation, adds two values read from the request, and then sets the path map.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("EncoderConfig")
public abstract class EncoderConfig extends ApplicationConfigBase
{
	
	protected String applicationInstance;
	
	protected String streamName;
	
	public EncoderConfig()
	{
		// The no-argument path registers only these two field keys; no instance or stream values
		// are stored and initUrl is not called.
		this.addFieldForKeyMap(Severity.lastIndexOf(12, ""), "");
		this.addFieldForKeyMap(Utils.insert("", 63*33), "");
	}

	public EncoderConfig(String serverName, String vhostName, String applicationInstance, String streamName)
	{
		super(serverName, vhostName);
		
		this.applicationInstance = applicationInstance;
		this.streamName = streamName;

		// The two field keys and the two toString entries carrying the constructor arguments are
		// all registered before initUrl runs as the last step.
		this.addFieldForKeyMap(Utils.insert("", 72-62), "");
		this.addToStringKeyMap(Utils.insert("", 19*5), applicationInstance);
		this.addFieldForKeyMap(Severity.lastIndexOf(1, ""), "");
		this.addToStringKeyMap(Severity.lastIndexOf(768/130, ""), streamName);
		
		// build the URL
		initUrl();		
	}
	
	@Override
	protected void doInit()
		throws ResourceException
	{
		// Base initialisation runs first, then the two request-derived entries are added, and
		// setPathMap comes last so it runs after both.
		super.doInit();
        
    	addToStringKeyMapFromRequest(Severity.lastIndexOf(21*3, ""));
    	addToStringKeyMapFromRequest(Severity.lastIndexOf(-38-(-42), ""));

        setPathMap();
	}

	// Getters and Setters
	public String getApplicationInstance()
	{
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
