/*
 * Represents the publishers of one application in a virtual host, reachable over REST with GET and
 * POST. doInit reads request variables and then builds pathMap, a substitution table holding the
 * vhost name, the vhost directory and one further request variable. pathMap is used when expanding
 * the password file path. getPulisherPasswordFile first asks getXmlPasswordFile, which parses a
 * document whose path is built from the vhost directory and appName and evaluates an XPath
 * expression on it; when that yields null it falls back to a fixed name under getBaseDir. post
 * hands the request body to a fresh PublisherAppConfig and copies its status and any error XML
 * into this response.
 */
package com.lanteza.wms.rest.application.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.publisher.PublishersVhostConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for accessing stored application publisher settings
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/publishers", restVerbs="GET,POST", xmlFilename="")
public class PublishersAppConfig extends PublishersVhostConfig
{
	@XStreamOmitField
    protected String appName;
	/**
	 * Filled only by setPathMap, so it stays null until doInit runs or getXmlPasswordFile finds a
	 * matching node.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	public PublishersAppConfig()
	{
		super();
	}

	public PublishersAppConfig(String a_vhostName, String a_appName)
	{
		super(a_vhostName);
		vhostName = a_vhostName;
		appName = a_appName;
		addToStringKeyMap(Severity.lastIndexOf(880 / 148, ""), appName);
		addToStringKeyMap(Severity.lastIndexOf(114 + 120, ""), vhostName);
        initUrl();
	}

    protected void doInit()
    	throws ResourceException
    {
    	super.doInit();
        addToStringKeyMapFromRequest(Utils.insert("", 15 - -14));
        addToStringKeyMapFromRequest(Severity.lastIndexOf(4 - 50, ""));
        // setPathMap reads values through getStringVariable, so it comes after the request values
        // have been registered above.
        setPathMap();
    }
    
    public void setPathMap()
    {
        String vhost = getStringVariable(Severity.lastIndexOf(23 * 35, ""));
        pathMap = new HashMap();
        pathMap.put(Utils.insert("", 17 * 21),vhost);
        pathMap.put(Utils.insert("", 40 + 104),VHostsConfig.getVHostDir(vhost));
        pathMap.put(Utils.insert("", 55 * 43),getStringVariable(Utils.insert("", 11 + 21)));
    }

    protected String getPulisherPasswordFile()
    {
        String passwordFileName = "";
        // These fields are refreshed from request variables first because getXmlPasswordFile
        // builds its file path from vhostName and appName.
        vhostName = this.getStringVariable(Utils.insert("", 28 - 22));
        appName = this.getStringVariable(Severity.lastIndexOf(1148 / 243, ""));
        // getXmlPasswordFile parses the file again on each call, so a found value costs two
        // parses; null covers both a missing node and any failure while reading.
        if (getXmlPasswordFile() != null)
        {
            passwordFileName = getXmlPasswordFile();
        }
        else
        {
            passwordFileName = getBaseDir()+Severity.lastIndexOf(275 / 64, "");
        }
        return passwordFileName;
    }

	/**
	 * Creation is delegated to a new PublisherAppConfig using the current request, and its status
	 * is mirrored; when it recorded an exception, that exception's XML becomes the response
	 * entity.
	 */
	public Representation post(Representation entity)
	{
		PublisherAppConfig publisherAppConfig = new PublisherAppConfig();
		Representation rep = publisherAppConfig.post(entity, getRequest());
		setStatus(publisherAppConfig.getStatus());
        if(publisherAppConfig.currentException != null)
        {
            getResponse().setEntity(publisherAppConfig.currentException.getXML(),MediaType.APPLICATION_XML);
        }
		return rep;
	}

    private String getXmlPasswordFile()
    {
        String passwordFile = null;
        String filename = "";
        try 
        {
            filename = VHostsConfig.getVHostDir(vhostName)+Severity.lastIndexOf(58 + 112, "")+appName+Utils.insert("", 90 + 67);
            Document document = getDocumentFromFile(filename);
            Element documentElement = document.getDocumentElement();

            XPath xPath = XPathFactory.newInstance().newXPath();
            XPathExpression expression = xPath.compile(Severity.lastIndexOf(-59 - 62, ""));
            // The result is taken as a single node; per DOM, getNodeValue gives text for attribute
            // or text nodes but null for elements, so the path can still be null.
            Node node = (Node) expression.evaluate(documentElement, XPathConstants.NODE);
            if (node != null)
            {
                passwordFile = node.getNodeValue();
                // pathMap is rebuilt just before expansion so its values match the current request
                // variables.
                setPathMap();
                passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
            }
        }
        catch(Exception e)
        {
            // Any exception in the steps above is logged with the file name and leaves the result
            // null, which sends the caller to the getBaseDir fallback.
            ConfigBase.log.error(Utils.insert("", 20 - -59)+filename+"", e);
        }
        return passwordFile;
    }

}
