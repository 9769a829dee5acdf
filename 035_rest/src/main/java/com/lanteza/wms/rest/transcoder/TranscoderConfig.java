/*
 * Serves the server's transcoder availability and license counts as a read-only REST resource. The
 * four public fields are filled from the thread-local server status each time the object is
 * loaded, whether through loadObject or loadXMLNode. After that, loading continues in ConfigBase.
 */
package com.lanteza.wms.rest.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(
	text="Server Transcoder",
	get="Retrieves the Transcoder information"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/transcoder",
	restVerbs="GET",
	xmlFilename=""
)
public class TranscoderConfig extends ConfigBase
{
	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available;
	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed;
	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses;
	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse;
	
	public TranscoderConfig()
	{
		initUrl();
	}
	
	public boolean isAvailable()
	{
		return available;
	}
	
	public boolean isLicensed() {
		return licensed;
	}
	
	public int getLicenses()
	{
		return licenses;
	}

	public int getLicensesInUse()
	{
		return licensesInUse;
	}
	
	@Override
	public boolean exists()
	{
		// Returns true in every case.
		return true;
	}
		
	@Override
	public boolean loadObject()
	{
		// The status values are copied before the base load runs, and the same order is used in
		// loadXMLNode.
		loadServerStatus();
		return super.loadObject();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String docPath)
	{
		loadServerStatus();
		return super.loadXMLNode(node, docPath);
	}	
	
	// copies the transcoder values from the server status, if the required class is present
	private final void loadServerStatus()
	{
		try {			
			// If this class cannot be loaded, the ClassNotFoundException skips all four copies.
			// The fields then keep their current values, which is false or 0 on a new instance.
			Class.forName(Utils.toString("q|y;axoc{5kpm13$05!7h\u0014-;<.>", 50));
			ServerStatusConfig serverStatus = ServerStatusConfig.getThreadLocalObject();
			available = serverStatus.isTranscoderAvailable();
			licenses = serverStatus.getTranscoderLicenses();
			licensed = serverStatus.isTranscoderLicensed();
			licensesInUse = serverStatus.getTranscoderLicensesInUse();
		} catch (ClassNotFoundException e) {
			;
		}
		
	}
	
	public static TranscoderConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// The cast holds only if the base helper returns an instance of the class passed to it.
		return (TranscoderConfig) getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, clientSecurity);
	}
	
}
