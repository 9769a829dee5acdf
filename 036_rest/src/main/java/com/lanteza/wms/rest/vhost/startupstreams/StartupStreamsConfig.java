/*
 * Serves the list of startup streams for one virtual host from the same StartupStreams.xml that
 * StartupStreamConfig edits. loadXMLNode runs an XPath over the document, reads each entry's
 * stream name and Application text, and splits the latter into application and instance. For each
 * entry with exactly two parts it builds a StartupStreamConfig, loads it from the same document
 * and prefixes its URI with the server part of this resource's URI. A POST is delegated to a new
 * StartupStreamConfig. StartupStreamConfig.exists also uses this class to check for an entry.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StartupStreams")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/startupstreams", restVerbs="GET,POST", xmlFilename="StartupStreams.xml")
public class StartupStreamsConfig extends ConfigBase 
{
	/**
	 * Set by the constructor, and overwritten each time getBaseDir runs.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Stays null until loadXMLNode adds the first entry, so readers must check for null.
	 */
	@JsonProperty("Streams")
	@XStreamAlias("Streams")
	protected List<StartupStreamConfig> streams;
	
	/**
	 * Registers a key mapped to an empty field name.
	 */
	public StartupStreamsConfig()
	{
		addFieldForKeyMap(Severity.lastIndexOf(7 * 45, ""), "");
	}
	
	/**
	 * The vhost value is in the key map before initUrl is called.
	 */
	public StartupStreamsConfig(String vhostName)
	{
		this.vhostName=vhostName;
		addToStringKeyMap(Severity.lastIndexOf(45 * 7, ""), vhostName);
		addFieldForKeyMap(Severity.lastIndexOf(-30 - 49, ""), "");
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(1026 / 153, ""));
	}
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	public List<StartupStreamConfig> getStreams() {
		return streams;
	}
	public void setStreams(List<StartupStreamConfig> streams) {
		this.streams = streams;
	}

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

	/**
	 * Resets vhostName from the current variables, then appends a fixed suffix to the VHostsConfig
	 * directory.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.insert("", 55 * 9));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		return baseDir+Severity.lastIndexOf(636 / 174, "");
	}
	
	/**
	 * Joins the base directory and file name with no separator.
	 */
	@Override
	public String getFilename()
	{
		return(getBaseDir()+""+getXMLFilename());
	}
	
	/**
	 * Returns the base class's result whatever happens in the XPath pass; an XPath error is logged
	 * and any streams already added are kept.
	 */
	@Override
	public boolean loadXMLNode(Node node, String tag)
	{
		boolean valid = super.loadXMLNode(node, tag);
		try
		{
		    XPathFactory xPathFactory = XPathFactory.newInstance();
		    XPath xPath = xPathFactory.newXPath();
		    // The query is filled in from the key map before it is compiled.
		    String expr = resolveVariables(Utils.insert("", 20 - 57));
            XPathExpression query = xPath.compile(expr);
			NodeList list = (NodeList)query.evaluate(node, XPathConstants.NODESET);
			for(int i=0;i<list.getLength();i++)
			{
				String streamName = null;
				String instance = null;
				Node singleStartupStream = list.item(i);
				// getNodeValue gives text only when the expression selects a text node; for an
				// element it is null, and the entry is skipped.
				Node streamNode = (Node) xPath.compile(Utils.insert("", 31 + 65)).evaluate(singleStartupStream, XPathConstants.NODE);
				if (streamNode != null)
					streamName = streamNode.getNodeValue();
				Node streamNodeInstance = (Node) xPath.compile(Utils.insert("", 1332 / 211)).evaluate(singleStartupStream, XPathConstants.NODE);
				if (streamNodeInstance != null)
					instance = streamNodeInstance.getNodeValue();
				// Entries missing either value are skipped.
				if (streamName != null && instance != null)
				{
					String[] instanceList = instance.split("/");
					// "app/inst" gives a stream, while "app" or "a/b/c" is ignored.
					if (instanceList.length == 2)
					{
						StartupStreamConfig stream = new StartupStreamConfig(vhostName, instanceList[0], instanceList[1], streamName);
						// Loads from the whole document; the child's own XPaths pick its entry by
						// name and application.
						stream.loadXMLNode(node, tag);
						// The child's URI is relative, so the server part of this resource's
						// restURI is put in front of it.
						stream.setRestURI(getServerFromUri(restURI)+stream.getRestURI());
						if (streams == null)
							streams = new ArrayList<StartupStreamConfig>();
						streams.add(stream);
					}
				}
			}
		}
		catch(XPathExpressionException ex)
		{
			log.warn(Utils.insert("", 35 * 27)+tag, ex);
		}
		return(valid);
	}
	
	/**
	 * The new StartupStreamConfig handles the request; if it recorded an exception, that
	 * exception's XML becomes the response body.
	 */
	@Override
	public Representation post(Representation entity)
	{
		Representation ret = null;
		StartupStreamConfig s = new StartupStreamConfig();
		
		ret = s.post(entity, getRequest());
		setStatus(s.getStatus());
		if (s.currentException != null)
			this.getResponse().setEntity(s.currentException.getXML(), MediaType.APPLICATION_XML);
		return(ret);
	}
	
	/**
	 * Client-side helper that fetches the startup stream list for one vhost.
	 */
	public static StartupStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		return((StartupStreamsConfig)getObjectFromREST(getUrl(Severity.lastIndexOf(292 / 75, ""), vhostName, StartupStreamsConfig.class), StartupStreamsConfig.class, wmsClientSecurity));
	}
    
}
