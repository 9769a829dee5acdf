/*
 * Describes the server's advanced settings, served over REST for GET and PUT and tied to
 * Server.xml by its WMSConfig annotation. Each scalar field is bound to an XML location, either by
 * an xpath text node (WMSXMLVariable) or by a named property under /Root/Server (WMSXMLProperty).
 * Each one is also filed under an advanced-setting section, JMXRemoteConfiguration or
 * LicenseServerProxy. XStream skips every scalar field, and Jackson maps only the annotated
 * serverListeners list. Remote copies are fetched through the static getObjectFromREST overloads,
 * which start from the URL registered for this class.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With auto-detection set to NONE, Jackson ignores unannotated fields and getters, so
 * serverListeners is the only member it serializes here.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerAdv")
@WMSConfig(restLocation = "/v1/{server}/server/adv"
	,restVerbs = "GET,PUT"
	,xmlFilename = "Server.xml"
	)

public class ServerConfigAdv extends ConfigBaseAdv
{
	/**
	 * The JMX group reads each value from the text node at its xpath and declares no default,
	 * unlike the license proxy group below.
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
	
	/**
	 * The proxy group is stored as named properties under /Root/Server, and every entry sets
	 * hasDefault: an empty string for the text values and 8080 for the port.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyAddress", hasDefault = true, defaultString = "")
	@WMSXMLProperty (root = "/Root/Server", name = "licenseServerProxyAddress")
	protected String licenseServerProxyAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPort", hasDefault = true, defaultInt = 8080)
	@WMSXMLProperty (root = "/Root/Server", name = "licenseServerProxyPort")
	protected int licenseServerProxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyUsername", hasDefault = true, defaultString = "")
	@WMSXMLProperty (root = "/Root/Server", name = "licenseServerProxyUsername")
	protected String licenseServerProxyUsername;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name = "licenseServerProxyPassword", hasDefault = true, defaultString = "")
	@WMSXMLProperty (root = "/Root/Server", name = "licenseServerProxyPassword")
	protected String licenseServerProxyPassword;
	
	/**
	 * Listener entries are keyed by the BaseClass element under each ServerListener, exposed under
	 * the key name baseclass.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName="baseclass")	
	protected List<ServerListenerConfig> serverListeners;		
	
	/**
	 * Runs the base constructor first and then initUrl, on every new instance.
	 */
	public ServerConfigAdv()
	{
		super();
		initUrl();
	}

	@Override
	protected void subConstructor(boolean valueAdded)
	{
		// The base setup runs first. The list is then replaced with a fresh one holding three path
		// strings, so anything the base stored there is discarded.
		super.subConstructor(valueAdded);
		
        pathsForUndocumentedProperties = new ArrayList<String>();
        
        pathsForUndocumentedProperties.add(Utils.insert("", 993 / 147));
        pathsForUndocumentedProperties.add(Utils.insert("", 29 - -17));
        pathsForUndocumentedProperties.add(Utils.insert("", 29 - -49));
	}

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Fetches from the URL registered for this class and casts the generic result back to this
	 * type.
	 */
	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity securityConfig)
	{
		return (ServerConfigAdv) getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, securityConfig);
	}
	
	public static ServerConfigAdv getObjectFromREST(String extra, WMSClientSecurity securityConfig)
	{
        String url = getUrl(ServerConfigAdv.class);
        
        // The suffix is appended only when it is non-null and non-empty. With null or "", the call
        // behaves exactly like the one-argument overload.
        if(extra != null && extra.isEmpty() == false)
        	url = url + "" + extra;
        
		return (ServerConfigAdv) getObjectFromREST(url, ServerConfigAdv.class, securityConfig);
	}
}
