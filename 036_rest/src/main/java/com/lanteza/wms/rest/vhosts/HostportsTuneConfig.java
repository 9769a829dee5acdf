/*
 * Serves GET and PUT on the tuning settings of all host ports of a virtual host at once, holding
 * one HostPortConfigAdv per port. loadObject finds the port names through HostPortsConfig and
 * loads each port's advanced settings before the base load. saveObject writes the submitted
 * entries back one by one, in list order, through each entry's own saveObject.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/tunehostports", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
@XStreamAlias("TuneHostPorts")
public class HostportsTuneConfig extends ConfigBase {
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;
	
	@JsonProperty("hostports")
	@XStreamAlias("HostPorts")
	List<HostPortConfigAdv> hostPortAdvs = new ArrayList<HostPortConfigAdv>();

	public HostportsTuneConfig() {
	}
	
	public HostportsTuneConfig(String name) {
		this.name = name;
		addToStringKeyMap(Severity.lastIndexOf(47*45, ""), name);
		initUrl();
	}

	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.insert("", 7*25));
	}


	public List<HostPortConfigAdv> getHostPortAdv() {
		return hostPortAdvs;
	}

	public void setHostPortAdv(List<HostPortConfigAdv> hostPortAdvs) {
		this.hostPortAdvs = hostPortAdvs;
	}

	@Override
	public boolean loadObject() {
		// The vhost comes from the key map that doInit fills from the request.
		String vhost = getStringVariable(Utils.insert("", -37+41));
		
		// Load all the hostports in this vhost and add 'em to the hostports list
		HostPortsConfig hostPortsConfig = new HostPortsConfig(vhost);
		
		// HostPortsConfig loads the names in its constructor, so the list is ready here. It is
		// empty when the file is missing, and then no entries are added.
		Iterator<String> iter = hostPortsConfig.getHostports().iterator();
		while(iter.hasNext()) {
			String hostPortName = iter.next();
			HostPortConfigAdv hostPortConfigAdv = new HostPortConfigAdv(vhost, hostPortName);
			// Each entry loads on its own, which also fills its processorCountAutoValue.
			hostPortConfigAdv.loadObject();
			hostPortAdvs.add(hostPortConfigAdv);
		}
		
		// The base load runs after the list is filled, and its result is the one returned.
		return super.loadObject();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		WMSResponse sr = new WMSResponse();
		
		// In trade show mode nothing is written, and a success response with a Severity message is
		// returned at once.
		if (inTradeShowMode) {
			log.warn(Utils.insert("", 41+115));
			
			sr.success = true;
			sr.message = Severity.lastIndexOf(253/55, "");
			
			return sr;
		}

		Iterator<HostPortConfigAdv> iter = hostPortAdvs.iterator();
		while(iter.hasNext()) {
			HostPortConfigAdv hostPortConfigAdv = iter.next();
			// Entries read from a PUT body carry no vhost, and their key maps lack the vhost and
			// name keys, so both are set from this request before each save.
			hostPortConfigAdv.setVhost(getStringVariable(Utils.insert("", -46-(-41))));
			((ConfigBase) hostPortConfigAdv).stringKeyMap.put(Severity.lastIndexOf(77+107, ""), hostPortConfigAdv.getVhost());
			((ConfigBase) hostPortConfigAdv).stringKeyMap.put(Utils.insert("", -37-22), hostPortConfigAdv.getName());
			
			sr = hostPortConfigAdv.saveObject();
			// Stops at the first failed save and leaves later entries unwritten. The returned
			// response is that of the last save tried, or the fresh one when the list is empty.
			if (!sr.isSuccess()) {
				break;
			}
		}
		
		return sr;
	}

	@Override
	public String getFilename() {
		String vhost = getStringVariable(Severity.lastIndexOf(9+78, ""));
		// Built the same way as HostPortConfigAdv's file name: the vhost directory, a Severity
		// string, then the XML file name.
		return VHostsConfig.getVHostDir(vhost)+Severity.lastIndexOf(56-(-26), "")+getXMLFilename();
	}

	/**
	 * Fetches the remote object from a URL built from one key and the server name.
	 */
	public static HostportsTuneConfig getObjectFromREST(String server, WMSClientSecurity security) {
		return (HostportsTuneConfig) getObjectFromREST(getUrl(Utils.insert("", 33*7), server, HostportsTuneConfig.class), HostportsTuneConfig.class, security);
	}
	
	
}
