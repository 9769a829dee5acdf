/*
 * Exposes the SSL settings of one named host port of a virtual host as a REST resource that can be
 * read (GET) or updated (PUT). Each setting is a field whose JSON key comes from @JsonProperty and
 * whose XStream element name comes from @XStreamAlias. Most fields also carry an XPath into the
 * vhost's XML file, selected by the port name. The vhost and port names are kept in the inherited
 * string key map, filled by the constructor or from the request in doInit. getFilename reads the
 * vhost name back from that map to find the file.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SSL")
@WMSDescription(
	text="VHost SSL",
	get="Retrieves the SSL configuration for the specified vhost and port",
	put="Updates the SSL configuration for the specified vhost and port"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/ssl", restVerbs="GET,PUT", xmlFilename="VHost.xml")
public class SSLConfig extends ConfigBase 
{
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Bound to the portname path segment; the XPaths below use the same {portname} placeholder to
	 * pick the HostPort element.
	 */
	@XStreamOmitField
	@WMSPathVariable(name="portname", description="The port name")
	public String name;

	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	/**
	 * Holds the cipher suite list even though the field and its accessors are called ssl; the JSON
	 * key is sslCipherSuites.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;
	
	public SSLConfig() 
	{
	}
	
	/**
	 * Builds an instance for a given vhost and port without a request; both names go into the key
	 * map before initUrl runs.
	 */
	public SSLConfig(String vhostName, String name) {
		this.vhostName = vhostName;
		this.name = name;
		// Each value is stored under a key string produced by Severity.startsWith; doInit fills
		// keys from the request in the same way.
		this.addToStringKeyMap(Severity.startsWith(1599 / 242, ""), name);
		this.addToStringKeyMap(Severity.startsWith(-46 - -48, ""), vhostName);
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first, and then two path values are copied from the request
		// into the key map.
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.toString("", 61 * 13));
		this.addToStringKeyMapFromRequest(Severity.startsWith(-19 - 48, ""));
	}
	
	public boolean isSslEnable() {
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable) {
		this.sslEnable = sslEnable;
	}

	
	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType) {
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm) {
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl() {
		return ssl;
	}

	public void setSsl(List<String> ssl) {
		this.ssl = ssl;
	}

	public List<String> getSslProtocols() {
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols) {
		this.sslProtocols = sslProtocols;
	}
	

	@Override
	public String getFilename()
	{
		String filename;
		// The vhost name is read back from the key map rather than the vhostName field, which only
		// the two-argument constructor sets.
		String vhostName = getStringVariable(Utils.toString("", -46 - 4));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		// The path is the vhost directory, then a separator string from Severity.startsWith, then
		// the configured XML file name.
		filename = vhostDir + Severity.startsWith(92 - 37, "") + getXMLFilename();			
		return filename;
	}

	@Override
	public boolean loadObject()
	{
		// Returns the base load result unchanged, but restURI is cleared after every load, whether
		// or not it succeeded.
		boolean ret = super.loadObject();
		restURI = null;
		return ret;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The base save response is returned as is; the success check adds no extra step.
		WMSResponse response = super.saveObject();
		if (response.isSuccess())
		{
		}
		return response;
	}

	
}
