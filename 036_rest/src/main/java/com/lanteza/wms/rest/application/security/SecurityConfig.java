/*
 * Holds an application's security settings and maps each one three ways. Jackson reads and writes
 * the named JSON property and XStream uses the alias. Application.xml is reached either through a
 * named property under /Root/Application with a default, or through a direct XPath. The resource
 * answers GET and PUT at the application's security location. Publish settings cover passwords, IP
 * lists, duplicate names, encoders and the RTP method, while play settings cover a connection cap,
 * secure connections, shared secrets, IP lists and the RTP method. useCoreSecurityModule reduces
 * these to one yes or no, and getObjectFromREST fetches a filled instance from a server.
 */
package com.lanteza.wms.rest.application.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "Security")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/security", xmlFilename = "Application.xml", restVerbs = "GET,PUT")

public class SecurityConfig extends ApplicationConfigBase
{
	/**
	 * Read through an XPath into Client/Access rather than as a named property, so it has no
	 * default value here.
	 */
	@JsonProperty(value = "clientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	@XStreamAlias(value = "ClientStreamWriteAccess")
	protected String clientStreamWriteAccess;

	/**
	 * Stored as the property securityPublishRequirePassword; when it is missing the value is
	 * false, which keeps useCoreSecurityModule from switching on for this field.
	 */
	@JsonProperty(value = "publishRequirePassword")
	@WMSXMLProperty(name = "securityPublishRequirePassword", root = "/Root/Application", defaultValue = "false")
	@XStreamAlias(value = "PublishRequirePassword")
	protected boolean publishRequirePassword;

	/**
	 * Empty by default, and useCoreSecurityModule does not look at it, so setting only this field
	 * leaves the module off.
	 */
	@JsonProperty(value = "publishPasswordFile")
	@WMSXMLProperty(name = "securityPublishPasswordFile", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PublishPasswordFile")
	protected String publishPasswordFile;

	@JsonProperty(value = "publishRTMPSecureURL")
	@WMSXMLProperty(name = "securityPublishRTMPSecureURL", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PublishRTMPSecureURL")
	protected String publishRTMPSecureURL;

	/**
	 * Both IP lists are plain strings; an empty value, which is the default, is treated by
	 * useCoreSecurityModule as not set.
	 */
	@JsonProperty(value = "publishIPBlackList")
	@WMSXMLProperty(name = "securityPublishIPBlackList", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PublishIPBlackList")
	protected String publishIPBlackList;

	@JsonProperty(value = "publishIPWhiteList")
	@WMSXMLProperty(name = "securityPublishIPWhiteList", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PublishIPWhiteList")
	protected String publishIPWhiteList;

	/**
	 * Default false; a value of true on its own is enough to make useCoreSecurityModule return
	 * true.
	 */
	@JsonProperty(value = "publishBlockDuplicateStreamNames")
	@WMSXMLProperty(name = "securityPublishBlockDuplicateStreamNames", root = "/Root/Application", defaultValue = "false")
	@XStreamAlias(value = "PublishBlockDuplicateStreamNames")
	protected boolean publishBlockDuplicateStreamNames;

	@JsonProperty(value = "publishValidEncoders")
	@WMSXMLProperty(name = "securityPublishValidEncoders", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PublishValidEncoders")
	protected String publishValidEncoders;

	/**
	 * Comes from the RTP Authentication element rather than from Application properties, and has
	 * no default.
	 */
	@JsonProperty(value = "publishAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/Authentication/PublishMethod/text()")
	@XStreamAlias(value = "PublishAuthenticationMethod")
	protected String publishAuthenticationMethod;

	/**
	 * Default 0; only a positive value counts as active in useCoreSecurityModule.
	 */
	@JsonProperty(value = "playMaximumConnections")
	@WMSXMLProperty(name = "securityPlayMaximumConnections", root = "/Root/Application", defaultValue = "0")
	@XStreamAlias(value = "PlayMaximumConnections")
	protected int playMaximumConnections;

	@JsonProperty(value = "playRequireSecureConnection")
	@WMSXMLProperty(name = "securityPlayRequireSecureConnection", root = "/Root/Application", defaultValue = "false")
	@XStreamAlias(value = "PlayRequireSecureConnection")
	protected boolean playRequireSecureConnection;

	/**
	 * Defaults to empty; useCoreSecurityModule counts it only when it has at least two characters.
	 */
	@JsonProperty(value = "secureTokenSharedSecret")
	@WMSXMLProperty(name = "securitySecureTokenSharedSecret", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "SecureTokenSharedSecret")
	protected String secureTokenSharedSecret;

	/**
	 * Its XML property name is secureTokenOriginSharedSecret, without the security prefix its
	 * neighbours use, and useCoreSecurityModule does not consult it.
	 */
	@JsonProperty(value = "secureTokenOriginSharedSecret")
	@WMSXMLProperty(name = "secureTokenOriginSharedSecret", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "SecureTokenOriginSharedSecret")
	protected String secureTokenOriginSharedSecret;

	@JsonProperty(value = "playIPBlackList")
	@WMSXMLProperty(name = "securityPlayIPBlackList", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PlayIPBlackList")
	protected String playIPBlackList;

	@JsonProperty(value = "playIPWhiteList")
	@WMSXMLProperty(name = "securityPlayIPWhiteList", root = "/Root/Application", defaultValue = "")
	@XStreamAlias(value = "PlayIPWhiteList")
	protected String playIPWhiteList;

	/**
	 * Read by XPath from the RTP Authentication PlayMethod element, matching how the publish
	 * method is read.
	 */
	@JsonProperty(value = "playAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/Authentication/PlayMethod/text()")
	@XStreamAlias(value = "PlayAuthenticationMethod")
	protected String playAuthenticationMethod;

	/**
	 * Leaves the vhost and app unset; the other constructor passes both to ApplicationConfigBase.
	 */
	public SecurityConfig()
	{
		super();
	}

	public SecurityConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public boolean isPublishRequirePassword()
	{
		return publishRequirePassword;
	}

	public void setPublishRequirePassword(boolean publishRequirePassword)
	{
		this.publishRequirePassword = publishRequirePassword;
	}

	public String getPublishPasswordFile()
	{
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile)
	{
		this.publishPasswordFile = publishPasswordFile;
	}

	public String getPublishRTMPSecureURL()
	{
		return publishRTMPSecureURL;
	}

	public void setPublishRTMPSecureURL(String publishRTMPSecureURL)
	{
		this.publishRTMPSecureURL = publishRTMPSecureURL;
	}

	public String getPublishIPWhiteList()
	{
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList)
	{
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList()
	{
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList)
	{
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames()
	{
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames)
	{
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders()
	{
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders)
	{
		this.publishValidEncoders = publishValidEncoders;
	}

	public String getPublishAuthenticationMethod()
	{
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod)
	{
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public int getPlayMaximumConnections()
	{
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections)
	{
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection()
	{
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection)
	{
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret()
	{
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret)
	{
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList()
	{
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList)
	{
		this.playIPBlackList = playIPBlackList;
	}

	public String getPlayIPWhiteList()
	{
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList)
	{
		this.playIPWhiteList = playIPWhiteList;
	}

	public String getPlayAuthenticationMethod()
	{
		return playAuthenticationMethod;
	}

	public void setPlayAuthenticationMethod(String playAuthenticationMethod)
	{
		this.playAuthenticationMethod = playAuthenticationMethod;
	}

	
	/**
	 * Adds no checks of its own; all validation is done by ApplicationConfigBase.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	/**
	 * Adds no warnings of its own beyond those reported by the base class.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Puts the vhost and application names under the keys from Utils.insert, turns them into this
	 * class's REST URL with getUrl, and casts the fetched object back to SecurityConfig.
	 */
	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.insert("", 59), vhostName);
		stringKeyMap.put(Utils.insert("", 6), appName);
		String url = getUrl(stringKeyMap, SecurityConfig.class);
		return (SecurityConfig) getObjectFromREST(url, SecurityConfig.class, wmsClientSecurity);
	}

	/**
	 * Returns true if any listed setting is active. The boolean flags, the publish IP lists and
	 * the encoders count when non-empty, while the token secret and the play lists need more than
	 * one character. For example, all defaults (false, empty, 0) give false, and setting only
	 * playMaximumConnections to 5 gives true. publishRTMPSecureURL, publishPasswordFile, the
	 * origin secret, clientStreamWriteAccess and both authentication methods are never checked.
	 */
	public boolean useCoreSecurityModule()
	{
		// Starts as false, so a config with every setting at its default reports no security
		// module.
		boolean enableSecurityModule = false;
		if (publishRequirePassword == true)
			enableSecurityModule = true;
		if (publishIPWhiteList != null && publishIPWhiteList.length() > 0)
			enableSecurityModule = true;
		if (publishIPBlackList != null && publishIPBlackList.length() > 0)
			enableSecurityModule = true;
		if (publishBlockDuplicateStreamNames == true)
			enableSecurityModule = true;
		if (publishValidEncoders != null && publishValidEncoders.length() > 0)
			enableSecurityModule = true;
		if (playRequireSecureConnection == true)
			enableSecurityModule = true;
		// A one-character secret or play list, such as "x", leaves the flag unchanged here.
		if (secureTokenSharedSecret != null && secureTokenSharedSecret.length() > 1)
			enableSecurityModule = true;
		if (playIPWhiteList != null && playIPWhiteList.length() > 1)
			enableSecurityModule = true;
		if (playIPBlackList != null && playIPBlackList.length() > 1)
			enableSecurityModule = true;
		// Negative values are treated the same as zero.
		if (playMaximumConnections > 0)
			enableSecurityModule = true;

		return enableSecurityModule;
	}
}
