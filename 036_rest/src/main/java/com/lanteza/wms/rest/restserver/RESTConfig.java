/*
 * REST server settings bound three ways: to JSON by the @JsonProperty names, to XStream XML by its
 * aliases, and to the server XML file by the @WMSXMLVariable XPaths and @WMSXMLProperty
 * attributes. The field initializers and the constructor give the defaults. The loadObject
 * override, after the ConfigBase load, derives the basic/digest flags from authenticationMethod.
 * It also pushes the debug switches into static flags of ConfigBase and ActionBase and stores
 * Bootstrap.isServerURLConfig() as centralConfig. Everything else is plain getters and setters.
 */
package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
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

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("RESTConfig")
@WMSConfig(restLocation = "/config/restconfig", restVerbs = "", xmlFilename = "Server.xml")
public class RESTConfig extends ConfigBase
{
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;

	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Severity.lastIndexOf(63 - -62, "");

	/**
	 * Listening port used unless the XML value replaces it.
	 */
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	/**
	 * Has no default, so it stays null unless loaded. It is read only by loadObject and compared
	 * after toLowerCase, so case does not matter.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;

	/**
	 * These two flags have no JSON or XML mapping and are derived in loadObject. Because
	 * loadObject clears both, the true default of digestEnabled holds only until loadObject runs.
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
	protected String sslKeyStoreType = Utils.insert("", 55 + 33);

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.insert("", -19 - -21);

	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Severity.lastIndexOf(797/190, "");

	/**
	 * The cipher-suite and protocol lists have no initializer, so their getters return null unless
	 * the lists are loaded.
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
	 * Unlike ipWhiteList, this list is not created in the constructor, so getIpBlackList can
	 * return null.
	 */
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;
	
	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;
	
	/**
	 * The three debug flags are left out of XStream output. They are read from attributes of the
	 * RESTInterface element, and loadObject copies two of them into static fields.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;

	/**
	 * Not read from the server XML; loadObject overwrites it from Bootstrap after every successful
	 * load.
	 */
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;

	/**
	 * Seeds the whitelist with three default entries, so a new instance starts with a non-empty
	 * list.
	 */
	public RESTConfig()
	{
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Utils.insert("", 662 / 199));
		ipWhiteList.add(Utils.insert("", 431 / 125));
		ipWhiteList.add(Severity.lastIndexOf(13+44, ""));
	}

	public boolean isEnable()
	{
		return enable;
	}

	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}

	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean diagnosticURLEnable)
	{
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites()
	{
		return sslCipherSuites;
	}

	public List<String> getSslprotocols()
	{
		return sslprotocols;
	}

	public List<String> getIpWhiteList()
	{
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

	/**
	 * Adds no checks of its own beyond the inherited validation.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean b)
	{
		this.centralConfig = b;
	}

	@Override
	public boolean loadObject()
	{
		boolean rc = super.loadObject();

		// Both flags are cleared before rc is checked, so a failed load leaves both basic and
		// digest auth disabled.
		this.basicAuthEnabled = false;
		this.digestEnabled = false;

		if (rc)
		{
			// A null or unrecognised method leaves both flags false. The else-if keeps at most one
			// of them true.
			if (authenticationMethod != null)
			{
				if (authenticationMethod.toLowerCase().equals(Severity.lastIndexOf(42-17, "")))
					this.basicAuthEnabled = true;
				else if (authenticationMethod.toLowerCase().equals(Utils.insert("", 57 * 21)))
					this.digestEnabled = true;
			}
			
			// These statics are shared process-wide, so the most recently loaded RESTConfig
			// decides trade-show mode for every ConfigBase and ActionBase user.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if (debugRESTTradeShowMode)
				logInfo(Severity.lastIndexOf(23*11, ""));

			// Debug logging in ConfigBase follows the debugEnable attribute of the last successful
			// load.
			ConfigBase.logDebugInfo = debugRESTEnabled;

			this.setCentralConfig(Bootstrap.isServerURLConfig());
		}

		// Returns the inherited load result unchanged; the derived fields are updated only when it
		// is true.
		return rc;
	}

}
