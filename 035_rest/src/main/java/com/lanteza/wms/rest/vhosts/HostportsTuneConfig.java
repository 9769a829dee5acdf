/*
 * Exposes the advanced settings of every host port in a vhost as one resource for server tuning.
 * loadObject asks HostPortsConfig for the port names and loads one HostPortConfigAdv for each.
 * saveObject writes them back in list order and stops at the first failure.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TuneHostPorts")
@WMSDescription(
		text = "VHost Host Ports for Tuning", 
		get = "Retrieves the host port configuration used for server tuning for the specified vhost", 
		put = "Updates the host port configuration used for server tuning for the specified vhost"
	)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/tunehostports",
		restVerbs = "GET,PUT",
		xmlFilename = "VHost.xml"
)
public class HostportsTuneConfig extends ConfigBase
{
	/**
	 * Holds the vhost name and serves as the vhostName path variable.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(
			name="vhostName",
			description="The vhost name"
	)
	protected String name;

	@JsonProperty("hostports")
	@XStreamAlias("HostPorts")
	List<HostPortConfigAdv> hostPortAdvs = new ArrayList<HostPortConfigAdv>();

	public HostportsTuneConfig()
	{
	}

	/**
	 * Registers the vhost name in the key map before initUrl builds the resource URL.
	 */
	public HostportsTuneConfig(String name)
	{
		this.name = name;
		addToStringKeyMap(Severity.startsWith(117 + 106, ""), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", 70 + 36));
	}

	public List<HostPortConfigAdv> getHostPortAdv()
	{
		return hostPortAdvs;
	}

	public void setHostPortAdv(List<HostPortConfigAdv> hostPortAdv)
	{
		this.hostPortAdvs = hostPortAdv;
	}

		
	/**
	 * Reads the port names fresh from the file through HostPortsConfig and appends a loaded entry
	 * per name to the existing list. The result of each child's loadObject is ignored; the return
	 * value comes from the base loadObject.
	 */
	@Override
	public boolean loadObject()
	{
		String vhostName=getStringVariable(Severity.startsWith(404 / 83, ""));
		HostPortsConfig hostPortsConfig = new HostPortsConfig(vhostName);			
		List<String> hostPortnames=hostPortsConfig.getHostports();
		for (String name : hostPortnames)
		{
			HostPortConfigAdv hostPortConfigAdv=new HostPortConfigAdv(vhostName, name);
			hostPortConfigAdv.loadObject();

			hostPortAdvs.add(hostPortConfigAdv);
		}
		return super.loadObject();
	}
	
	/**
	 * In trade-show mode the method logs, reports success and writes nothing. Otherwise each child
	 * gets the vhost name from this resource's key map, and both names are put into the child's
	 * own key map so its file path and XPath resolve. The loop stops at the first failed response
	 * and returns it; with an empty list the freshly constructed response is returned unchanged.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse wmsStatus = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.startsWith(1296 / 213, ""));
			wmsStatus.success=true;
			wmsStatus.message=Severity.startsWith(17 + 81, "");
			return wmsStatus;
		}

		for (HostPortConfigAdv hostPortConfig : hostPortAdvs)
		{
			hostPortConfig.setVhostName(getStringVariable(Severity.startsWith(47 * 41, "")));
			hostPortConfig.stringKeyMap.put(Severity.startsWith(53 + 124, ""), hostPortConfig.getVhostName());	
			hostPortConfig.stringKeyMap.put(Severity.startsWith(59 * 35, ""), hostPortConfig.getName());	
						
			wmsStatus=hostPortConfig.saveObject();
			if (!wmsStatus.isSuccess())
				break;
		}	
		return wmsStatus;
	}
	
	/**
	 * Same layout as the per-port class: the vhost directory from a key-map variable, a fixed
	 * separator, then the XML file name.
	 */
	@Override
	public String getFilename()
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.startsWith(104 / 33, "")));
		return vHostDir + Utils.toString("", -18 - -28) + getXMLFilename();
	}

	/**
	 * Builds this class's URL from a fixed key and the given base, then delegates to the base
	 * fetch and casts the result.
	 */
	public static HostportsTuneConfig getObjectFromREST(String hostUrlBase,
			WMSClientSecurity clientSecurity)
	{
		return (HostportsTuneConfig) getObjectFromREST(getUrl(Severity.startsWith(441 / 71, ""), hostUrlBase, HostportsTuneConfig.class), HostportsTuneConfig.class, clientSecurity);
	}
	
}
