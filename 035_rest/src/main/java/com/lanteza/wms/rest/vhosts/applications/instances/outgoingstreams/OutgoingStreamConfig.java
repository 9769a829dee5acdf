/*
 * Exposes one outgoing stream of an application instance as a REST resource, and orders such
 * objects by stream name. loadObject reads the vhost, application, instance and stream names from
 * request variables, logs them, and sets someProp and someProp2 to default strings. It then scans
 * the instance's streams for those with a matching name and an HTTP streamer session, copying the
 * unique stream id into someProp2 and, when a client is attached, its IP into someProp, so the
 * last match wins. instanceName is kept out of XStream output and, lacking @JsonProperty, out of
 * JSON too.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
setterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
getterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
isGetterVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,
creatorVisibility = com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE)
@XStreamAlias("OutgoingStream")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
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
		
	/**
	 * The no-argument form registers the two key fields only; the names stay null until loadObject
	 * fills them from the request.
	 */
	public OutgoingStreamConfig()
	{
		super();	
		
		String firstKey = Utils.toString("", -40 - 11);
		addFieldForKeyMap(firstKey, firstKey);
		String secondKey = Utils.toString("", -10 - -33);
		addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Stores the instance and stream names and registers each one as a key field with its value in
	 * the string key map; initUrl runs only after both are added.
	 */
	public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		String firstKey = Utils.toString("", 37 * 25);
		addFieldForKeyMap(firstKey, firstKey);
		addToStringKeyMap(Severity.startsWith(13 * 27, ""), instanceName);

		String secondKey = Severity.startsWith(23 + 29, "");
		addFieldForKeyMap(secondKey, secondKey);
		addToStringKeyMap(Utils.toString("", 33 * 17), streamName);

		initUrl();
	}
	
	/**
	 * Base initialization runs first, then one request-derived string key is added before
	 * setPathMap.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();	
		addToStringKeyMapFromRequest(Severity.startsWith(45 * 17, ""));		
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
	
	/**
	 * Returns true on every path, including when a lookup yields null or the class load throws; in
	 * those cases the two properties keep the defaults set below.
	 */
	@Override
	public boolean loadObject()
	{
		vhostName = this.getStringVariable(Utils.toString("", 35 * 55));
		appName = this.getStringVariable(Utils.toString("", 72 - 4));
		instanceName = this.getStringVariable(Severity.startsWith(28 - -55, ""));
		streamName = this.getStringVariable(Severity.startsWith(-56 - 18, ""));
		
		log.info(Severity.startsWith(29 + 50, "")+vhostName+Severity.startsWith(9 - 10, "")+appName+Utils.toString("", 19 * 29)+instanceName+Severity.startsWith(395 / 98, "")+streamName);
		
		// These defaults are what gets reported when no matching stream with an HTTP streamer
		// session is found.
		someProp = Severity.startsWith(998 / 175, "");
		someProp2 = Utils.toString("", 92 + 69);
		
		try
		{
			// If this throws, the empty catch skips every lookup and the method still returns true
			// with the defaults.
			Class.forName(Utils.toString("", -52 - -22));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{		
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if(appInstance != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						if(streamMap != null)
						{
							// The raw-type cast iterates the list as IMediaStream without a
							// compile-time check.
							List<IMediaStream> streams = (List<IMediaStream>)(List)streamMap.getStreams();							
							Iterator<IMediaStream> iterator = streams.iterator();
							while(iterator.hasNext())
							{
								IMediaStream tmpStream = iterator.next();
								if(tmpStream.getName().equals(streamName))
								{
									// Streams without an HTTP streamer session are passed over, so
									// neither property is taken from them.
									if(tmpStream.getHTTPStreamerSession() != null)
									{
										if(tmpStream.getClient() != null)
										{
											someProp = tmpStream.getClient().getIp();
										}										

										// Set even when no client is attached, so someProp2 can
										// change while someProp keeps its default.
										someProp2 = tmpStream.getUniqueStreamIdStr();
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
		
		return true;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Orders by stream name ignoring case, so "abc" sorts before "ABD" and names that differ only
	 * in case compare as equal.
	 */
	@Override
	public int compareTo(OutgoingStreamConfig un)
	{
		return streamName.compareToIgnoreCase(un.streamName);
	}
}
