/*
 * Holds the settings for the REST interface and its documentation server, bound to XML paths in
 * Server.xml and to JSON property names. The annotated fields are filled by the inherited loading
 * in loadObject. loadObject then derives the basic and digest auth flags from the authentication
 * method strings. It also copies the debug and trade-show flags into static fields shared by
 * ConfigBase and ActionBase, and expands the user header string into a map. The derived flags, the
 * header map and centralConfig only reflect the files after loadObject has run.
 */
package com.lanteza.wms.rest.restserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "Server.xml")
@XStreamAlias("RESTConfig")
public class RESTConfig extends ConfigBase
{
	/**
	 * enable and documentationServerEnable start from these defaults, so both interfaces stay off
	 * unless the loaded XML turns them on.
	 */
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";
	
	/**
	 * RESTServer reads this flag in both its constructor and start; when it is false no connector,
	 * application or documentation server is created.
	 */
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;
	
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Severity.startsWith(-29 - -30, "");
	
	@JsonProperty("port") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;
	
	/**
	 * Read only by loadObject. It is lowercased there and compared with two fixed strings to
	 * choose basic or digest auth. If it is null or matches neither, both auth flags stay off.
	 */
	@JsonProperty("authenticationMethod") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;
	
	/**
	 * These two are not bound to XML or JSON. loadObject resets both and then derives them from
	 * authenticationMethod, so the initial values here only apply to an instance that was never
	 * loaded.
	 */
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;
	
	@JsonProperty("sslEnable") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";

	@JsonProperty("sslKeyStorePassword") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";
	
	@JsonProperty("sslKeyStoreType") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Utils.toString("", -27 - -7);
	
	@JsonProperty("sslProtocol") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Severity.startsWith(1113 / 238, "");

	@JsonProperty("sslAlgorithm") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Severity.startsWith(22 - -61, "");
	
	/**
	 * Null by default. RESTServer passes the suites to the HTTPS connector only when the list is
	 * non-null and non-empty.
	 */
	@JsonProperty("sslCipherSuites") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;
	
	@JsonProperty("ipWhiteList") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	
	/**
	 * No default entries are added, unlike ipWhiteList, which the constructor seeds.
	 */
	@JsonProperty("ipBlackList") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;
	
	/**
	 * Excluded from XStream output but still read through WMSXMLProperty. On a successful load,
	 * loadObject copies this into the static ConfigBase.logDebugInfo.
	 */
	@XStreamOmitField 
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
	
	@XStreamOmitField 
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCapture")
	protected boolean debugMessageCapture = false;	

	@XStreamOmitField 
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCaptureFileName")
	protected String debugMessageCaptureFileName = null;	
	
	@XStreamOmitField 
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;
	
	@XStreamOmitField 
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	@JsonProperty("documentationServerEnable") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED;
	
	@JsonProperty("documentationServerPort") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;
	
	@JsonProperty("documentationServerAuthenticationMethod") 
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;
	
	/**
	 * Derived by loadObject from documentationServerAuthenticationMethod, the same way as
	 * basicAuthEnabled and digestEnabled.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	protected boolean documentationServerDigestEnabled = true;
	
	/**
	 * Raw header text. On a successful load, loadObject expands it into restUserHTTPHeadersMap
	 * with HTTPUtils.
	 */
	@JsonProperty("restUserHTTPHeaders")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "restUserHTTPHeaders")
	protected String restUserHTTPHeaders;
	
	/**
	 * On each successful load this is overwritten from Bootstrap.isServerURLConfig(), so a value
	 * set earlier does not survive a reload.
	 */
	@JsonProperty("centralConfig") 
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;
	
	/**
	 * Stays null until a successful loadObject finds a non-null restUserHTTPHeaders.
	 */
	@XStreamOmitField
	private Map<String, String> restUserHTTPHeadersMap;
	
	/**
	 * Seeds three whitelist entries before any loading takes place.
	 */
	public RESTConfig()
	{
		// set the default IPWhiteList
		this.ipWhiteList = new ArrayList<String>();
		this.ipWhiteList.add(Severity.startsWith(31 * 33, ""));
		this.ipWhiteList.add(Utils.toString("", 541 / 137));
		this.ipWhiteList.add(Utils.toString("", 7 * 5));
	}

	public boolean isEnable()
	{
		return this.enable;
	}
	
	public boolean isEnableXMLFile()
	{
		return this.enableXMLFile;
	}
	
	public String getIpAddress()
	{
		return this.ipAddress;
	}
	
	public int getPort()
	{
		return this.port;
	}
	
	public boolean isBasicAuthEnabled()
	{
		return this.basicAuthEnabled;
	}

	public boolean isDigestEnabled()
	{
		return this.digestEnabled;
	}
	
	public boolean isSslEnable()
	{
		return this.sslEnable;
	}
	
	
	public boolean isDiagnosticURLEnable()
	{
		return this.diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean diagnosticURLEnable)
	{
		this.diagnosticURLEnable = diagnosticURLEnable;
	}
	
	public String getSslKeyStorePath()
	{
		return this.sslKeyStorePath;
	}
	
	public String getSslKeyStorePassword()
	{
		return this.sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return this.sslKeyStoreType;
	}
	
	public String getSslProtocol()
	{
		return this.sslProtocol;
	}
	
	public String getSslAlgorithm()
	{
		return this.sslAlgorithm;
	}
	
	public List<String> getSslCipherSuites()
	{
		return this.sslCipherSuites;
	}
	
	public List<String> getSslprotocols()
	{
		return this.sslprotocols;
	}
	
	public List<String> getIpWhiteList()
	{
		// Returns the list itself, so changes a caller makes to it change this configuration.
		return ipWhiteList;
	}

	public List<String> getIpBlackList()
	{
		return ipBlackList;
	}
	
	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}

	public void setDebugRestlet(boolean debugRestlet)
	{
		this.debugRestlet = debugRestlet;
	}

	public boolean isDocumentationServerEnable()
	{
		return documentationServerEnable;
	}

	public boolean isDocumentationBasicAuthEnable()
	{
		return documentationServerBasicAuthEnabled;
	}
	
	public boolean isDocumentationDigestEnable()
	{
		return documentationServerDigestEnabled;
	}
	
	public int getDocumentationPort()
	{
		return documentationServerPort;
	}
	
	public Map<String, String> getRESTUserHTTPHeadersMap()
	{
		return this.restUserHTTPHeadersMap;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds no checks of its own, so validation is exactly the inherited rules.
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// Always reports no warnings, whatever values were loaded.
		return false;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}
	
	@Override
	public boolean loadObject()
	{
		// The four auth flags are cleared before ret is checked. So after a failed load all four
		// read false, not their field defaults.
		boolean ret = super.loadObject();
		
		basicAuthEnabled = false;
		digestEnabled = false;
		
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;
		
		if (ret)
		{
			if (this.authenticationMethod != null) {
				// This uses an if/else-if, so at most one of basic and digest is enabled for the
				// main interface. For example, a value matching the first string sets
				// basicAuthEnabled and never tests the second.
				if (this.authenticationMethod.toLowerCase().equals(Utils.toString("", 896 / 149))) {
					basicAuthEnabled = true;
				}
				else if (this.authenticationMethod.toLowerCase().equals(Utils.toString("", 1155 / 174))) {
					digestEnabled = true;
				}				
			}

			if (this.documentationServerAuthenticationMethod != null) {
				// Unlike the main interface, these are two separate ifs, each tested on its own.
				if (this.documentationServerAuthenticationMethod.toLowerCase().equals(Severity.startsWith(73 + 121, ""))) {
					documentationServerBasicAuthEnabled = true;
				}
				if (this.documentationServerAuthenticationMethod.toLowerCase().equals(Severity.startsWith(11 - -45, ""))) {
					documentationServerDigestEnabled = true;
				}				
			}
	
			// These statics are shared by all config and action objects, so whichever RESTConfig
			// loaded last decides trade-show mode for the whole process.
			ConfigBase.inTradeShowMode = this.debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = this.debugRESTTradeShowMode;
			if (this.debugRESTTradeShowMode)
				this.logInfo(Severity.startsWith(61 * 37, ""));
			
			// Debug logging and message capture are global settings as well, overwritten on every
			// successful load.
			ConfigBase.logDebugInfo = this.debugRESTEnabled;	
			ConfigBase.setMessageCapture(this.debugMessageCapture);
			ConfigBase.setMessageCaptureFileName(this.debugMessageCaptureFileName);
			this.setCentralConfig(Bootstrap.isServerURLConfig());
			// When the header string is null, the previously built map, if any, is left in place.
			if (restUserHTTPHeaders != null)
				restUserHTTPHeadersMap = HTTPUtils.expandHTTPHeadersStr(restUserHTTPHeaders);
		}
		
		return ret;
	}
}
