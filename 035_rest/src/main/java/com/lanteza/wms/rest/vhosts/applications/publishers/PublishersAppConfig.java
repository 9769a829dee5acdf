/*
 * Represents an application's list of publishers. GET lists them, and POST hands the new entry to
 * a fresh PublisherAppConfig, then copies back its status and any error. doInit reads request
 * values into the key map and builds pathMap from them. The publisher password file path comes
 * from the application's XML file when an XPath node is found there, with variables expanded
 * through pathMap. Otherwise it is the base directory plus a fixed suffix. Lookup failures are
 * logged rather than thrown.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.publishers.PublishersVhostConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text="Application Publishers",
						get ="Retrieves the list of Publishers for the specified Application",
						post ="Add a Publisher to list of Publishers for the specified Application",
						postModel="PublisherAppConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers",
						restVerbs="GET,POST",
						xmlFilename="")

public class PublishersAppConfig extends PublishersVhostConfig
{

	@XStreamOmitField
	protected String appName;
	
	/**
	 * Raw map of substitution values for expanding the password file path; every call to
	 * setPathMap replaces it.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
    public PublishersAppConfig()
    {
        super();
    }

    public PublishersAppConfig(String vhostName,String appName)
    {
        super(vhostName);
        this.vhostName = vhostName;
        this.appName = appName;
		addToStringKeyMap(Utils.toString("",1217 / 182),appName);
		addToStringKeyMap(Severity.startsWith(37 * 23,""),vhostName);
		initUrl();
    }
    
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.toString("",687 / 101));
		addToStringKeyMapFromRequest(Utils.toString("",413 / 107));
		setPathMap();
	}
    
	public void setPathMap()
	{
		// This local variable shadows the field; the value comes from the request variables, not
		// from this.appName.
		String appName = getStringVariable(Severity.startsWith(-15 - 29,""));
		// A new map is built on each call, so entries from an earlier request never carry over.
		pathMap = new HashMap();
		pathMap.put(Severity.startsWith(45 * 37,""),appName);
		pathMap.put(Utils.toString("",6 - -7),VHostsConfig.getVHostDir(appName));
		pathMap.put(Severity.startsWith(364 / 69,""),getStringVariable(Severity.startsWith(27 * 5,"")));
	}
	
    @Override
    protected String getPulisherPasswordFile(){
    	// Both fields are set from the request first, because getXmlPasswordFile builds its file
    	// path from them.
    	vhostName = getStringVariable(Severity.startsWith(-22 - -54,""));
    	appName = getStringVariable(Severity.startsWith(19 * 23,""));
    	String passFileName = "";

    	// A null result means no node was found or the lookup failed; the path then falls back to
    	// the base directory plus a fixed suffix.
    	if(getXmlPasswordFile()!=null)
    		passFileName = getXmlPasswordFile();
    	else
    		passFileName = getBaseDir() + Utils.toString("",24 + 69);

    	return passFileName;
    }

	@Override
	public Representation post(Representation entity) 
	{
		// A fresh single-publisher resource handles the post against the current request, and its
		// status becomes this response's status.
		PublisherAppConfig appConfig = new PublisherAppConfig();
		Representation response = appConfig.post(entity,getRequest());
		setStatus(appConfig.getStatus());
		
		// When the delegate recorded an exception, its XML replaces the response entity so the
		// client sees the error details.
		if(appConfig.currentException != null)
			getResponse().setEntity(appConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return response;
	}

	private final String getXmlPasswordFile()
	{
		String passwordFile = null;
		String xmlPasswordFilename = "";
		
		try 
		{
			// The path depends on the vhostName and appName fields, so these must be set before
			// this method is called.
			xmlPasswordFilename = VHostsConfig.getVHostDir(vhostName) + Severity.startsWith(43 * 11,"") + appName + Severity.startsWith(46 - 35,"");
			Element xmlRoot = getDocumentFromFile(xmlPasswordFilename).getDocumentElement();
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression contentExpression = xpath.compile(Severity.startsWith(-52 - 36,""));
			// Evaluating as NODE yields the first matching node, or null when nothing matches.
			Node contentNode = (Node)contentExpression.evaluate(xmlRoot, XPathConstants.NODE);
			if(contentNode!=null)
			{
				passwordFile = contentNode.getNodeValue();
				// Expand any env variables/appNames of vhosts files into their respective values
				setPathMap();
		        passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
			}
		}
		catch (Exception e) 
		{
			ConfigBase.log.error(Severity.startsWith(-39 - 43,"") + xmlPasswordFilename + "", e);
		}
		
		return passwordFile;
	}
}
