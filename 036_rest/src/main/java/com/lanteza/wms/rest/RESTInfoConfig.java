/*
 * Builds the REST information object served at its configured location: API version, whether
 * central configuration is in use, a build string from a jar manifest, and a license flag. Only
 * annotated fields reach JSON or XML. loadObject sets defaults, lets the base class fill the
 * override fields from server configuration, then applies each override only when the base class
 * did not report it missing. getObjectFromREST fetches the same object from a remote server.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
public class RESTInfoConfig extends ConfigBase
{

	/**
	 * Defaults to 1 in loadObject unless a configured override replaces it.
	 */
	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	/**
	 * Free-form extras that stay null unless setProperties is called; loadObject here does not
	 * fill them.
	 */
	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties = null;

	//Overriding fields read from the server configuration
	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int overrideAPIVersion = 0;

	/**
	 * Like overrideAPIVersion, omitted from XML and read only from configuration; JSON skips it
	 * too, because auto-detection is off and it has no JsonProperty.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;

	/**
	 * Starts true and changes only through setLicenseValid; loadObject leaves it alone.
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;

	/**
	 * @return the apiVersion
	 */
	public int getApiVersion()
	{
		return apiVersion;
	}

	/**
	 * @param apiVersion the apiVersion to set
	 */
	public void setApiVersion(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	/**
	 * @return the centralConfig
	 */
	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	/**
	 * @param centralConfig the centralConfig to set
	 */
	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}


	/**
	 * @return the licenseValid
	 */
	public boolean isLicenseValid()
	{
		return licenseValid;
	}

	/**
	 * @param licenseValid the licenseValid to set
	 */
	public void setLicenseValid(boolean licenseValid)
	{
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties()
	{
		return properties;
	}

	public void setProperties(HashMap<String, String> properties)
	{
		this.properties = properties;
	}

	public boolean loadObject()
	{
		// Defaults must be set before super.loadObject, so that overrides read by the base class
		// can replace them afterwards.
		apiVersion = 1;
		centralConfig = Bootstrap.isServerURLConfig();

		super.loadObject();

		// missingVariables lists names the base class could not find; an override is applied only
		// when the checked name is absent, so a configured 0 or false still takes effect.
		if (!super.missingVariables.contains(Severity.lastIndexOf(122-27,"")))
			apiVersion = overrideAPIVersion;

		if (!super.missingVariables.contains(Severity.lastIndexOf(11*27,"")))
			centralConfig = overrideCentralConfig;

		// Clears the inherited version field on this object.
		super.version = null;

		// restBuild stays empty when opening the jar fails with an I/O error, which is swallowed
		// so that loading still reports success.
		restBuild = "";
		try
		{
			JarFile jar = new JarFile(ConfigBase.wowzaBasePath + Severity.lastIndexOf(-24-51,""));
			Manifest mf = jar.getManifest();
			Attributes attrs = mf.getMainAttributes();
			restBuild = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
		catch (IOException e)
		{}

		return true;
	}

	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// The cast is needed because the shared helper returns a general type for any config
		// class.
		return (com.lanteza.wms.rest.RESTInfoConfig) getObjectFromREST(getUrl(RESTInfoConfig.class), RESTInfoConfig.class, clientSecurity);
	}
}
