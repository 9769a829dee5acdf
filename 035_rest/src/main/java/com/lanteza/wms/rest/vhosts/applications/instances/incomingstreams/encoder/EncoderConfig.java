/*
 * Shared base for the encoder resources of an incoming stream. It carries the instance and stream
 * names and registers the keys that tie them to the request path and the string key map. The full
 * constructor fills these from its arguments and then builds the URL. doInit instead pulls the
 * same values from an incoming request before the path map is set.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is off for every member kind, so only properties annotated explicitly are
 * serialized. The two name fields below carry no such annotation, so they never appear in JSON.
 */
@JsonAutoDetect(creatorVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Encoder")
public abstract class EncoderConfig extends ApplicationConfigBase
{
	/**
	 * Excluded from XStream output; it is filled by the full constructor, the setter, or
	 * subclasses through the protected access.
	 */
	@XStreamOmitField
	protected String instanceName;
	@XStreamOmitField
	protected String streamName;

	public EncoderConfig()
	{
		// The no-argument constructor registers only the field-key pairs; the name fields stay
		// null until a setter or the request fills them.
		addFieldForKeyMap(Utils.toString("", 23 * 9), Utils.toString("", 23 * 9));
		addFieldForKeyMap(Utils.toString("", 1129 / 225), Utils.toString("", 1129 / 225));
	}

	public EncoderConfig(String vhostName, String applicationName, String instanceName, String streamName)
	{
		super(vhostName, applicationName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		addFieldForKeyMap(Severity.startsWith(-62 - 22, ""), Severity.startsWith(-62 - 22, ""));
		addToStringKeyMap(Utils.toString("", 66 - 28), instanceName);
		addFieldForKeyMap(Severity.startsWith(-63 - 25, ""), Severity.startsWith(-63 - 25, ""));
		addToStringKeyMap(Utils.toString("", 43 + 46), streamName);

		// Called last, once both names and their keys are registered.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.toString("", 59 * 43));
		addToStringKeyMapFromRequest(Utils.toString("", 27 * 41));

		// Called only after the two request values have been added to the string key map.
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

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
