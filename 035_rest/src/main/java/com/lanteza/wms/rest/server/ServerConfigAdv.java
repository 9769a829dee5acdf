/*
 * Describes the advanced server settings kept in Server.xml. The JMX remote fields are bound by
 * xpath and the license proxy fields by property name under /Root/Server, and each is tagged with
 * a section and setting name. All of those fields are left out of XStream output. Only the server
 * listener list is mapped for JSON and XStream, and it is stored as a keyed list. subConstructor
 * registers extra Server.xml paths that have no advanced-setting annotation, and two static
 * methods fetch the object over REST.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerAdv")
@WMSDescription(text = "Advanced Server configuration", get = "Retrieves the advanced Server configuration", put = "Updates the advanced Server configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/adv", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv {
	/**
	 * XStreamOmitField keeps these JMX fields out of XStream output. Each WMSXMLAdvSetting pairs
	 * the JMXRemoteConfiguration section with a setting name whose xpath points at the matching
	 * element.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiServerHostName")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiConnectionPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "authenticate")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiRegistryPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "passwordFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "accessFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "sslSecure")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;

	// LicenseServerProxy SETTINGS
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyAddress", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
	protected String licenseServerProxyAddress;

	// LicenseServerProxy SETTINGS
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPort", hasDefault = true, defaultInt = 8080)
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
	protected int licenseServerProxyPort;
	
	/**
	 * The proxy settings use WMSXMLProperty, a root plus a property name, instead of an xpath.
	 * Each declares a default through hasDefault, and the port's default is 8080.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyUsername", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
	protected String licenseServerProxyUsername;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPassword", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
	protected String licenseServerProxyPassword;
	
	/**
	 * Entries live under /Root/Server/ServerListeners and are keyed by each ServerListener's
	 * BaseClass element under the key name baseclass. Unlike ServerConfig, the list starts as
	 * null.
	 */
	@XStreamAlias("ServerListeners")
	@JsonProperty("serverListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners;

	public ServerConfigAdv() {
		super();
		initUrl();
	}

	@Override
	protected void subConstructor(boolean isQuiet) {
		super.subConstructor(isQuiet);
		// paths accepted even though they have no WMSXMLAdvSetting
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Utils.toString("", 48-23));
		super.pathsForUndocumentedProperties.add(Utils.toString("", 116+4));
		super.pathsForUndocumentedProperties.add(Severity.startsWith(51*17, ""));
	}

	public List<ServerListenerConfig> getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners) {
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity security) {
		return (ServerConfigAdv)getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, security);
	}

	/**
	 * A null or empty path gives the same URL as the one-argument version. Otherwise the path is
	 * appended directly, so a path of "/abc" yields the class URL followed by "/abc", with no
	 * separator added.
	 */
	public static ServerConfigAdv getObjectFromREST(String path, WMSClientSecurity security) {
		String url = getUrl(ServerConfigAdv.class);
		if (path!=null && !path.isEmpty())
			url += "" + path; 
		return (ServerConfigAdv)getObjectFromREST(url, ServerConfigAdv.class, security);
	}

}
