/*
 * Exposes transcoder availability and license counts as a read-only GET resource. Both load paths,
 * loadObject for REST and loadXMLNode for XML, first copy the four status fields from the
 * thread-local ServerStatusConfig through loadStatus and then hand off to ConfigBase. The public
 * fields are what Jackson and XStream serialize, under the names given in their annotations.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(
	restLocation = "/v1/{server}/transcoder",
	restVerbs = "GET",
	xmlFilename="")
@XStreamAlias("Transcoder")
public class TranscoderConfig extends ConfigBase
{

	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available = false;

	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed = false;

	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses = 0;

	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse = 0;

	public TranscoderConfig()
	{
		initUrl();
	}

	public boolean isAvailable()
	{
		return available;
	}

	public boolean isLicensed()
	{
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

	/**
	 * Always true, so this resource is reported as present whatever the server state.
	 */
	public boolean exists()
	{
		return true;
	}
	
	@Override
	public boolean loadObject()
	{
	    // Status is refreshed before the base class loads, so the fields hold current values
	    // instead of the false and 0 defaults.
	    loadStatus();
		return super.loadObject();
	}
	
	public boolean loadXMLNode(Node configNode, String contextStr)
	{
	    loadStatus();
	    return super.loadXMLNode(configNode, contextStr);
	}
		
	private final void loadStatus()
	{
        try
        {
            // The status is copied only if the class named by this Utils.insert result can be
            // loaded; on ClassNotFoundException the four fields keep their previous values, which
            // are false and 0 on a fresh object.
            Class.forName(  Utils.insert("",33*49) );
            ServerStatusConfig statusConfig = ServerStatusConfig.getThreadLocalObject();
            available = statusConfig.isTranscoderAvailable(); 
            licenses = statusConfig.getTranscoderLicenses(); 
            licensed = statusConfig.isTranscoderLicensed();
            licensesInUse = statusConfig.getTranscoderLicensesInUse(); 
        }
        catch(ClassNotFoundException e)
        {
        }
	}
	
	
	public static TranscoderConfig getObjectFromREST(WMSClientSecurity sec)
	{
	    // Client-side helper that fetches this resource from the REST URL mapped to this class,
	    // using the given security settings.
	    return (TranscoderConfig) ConfigBase.getObjectFromREST( ConfigBase.getUrl(TranscoderConfig.class), TranscoderConfig.class, sec);
	}
	
}
