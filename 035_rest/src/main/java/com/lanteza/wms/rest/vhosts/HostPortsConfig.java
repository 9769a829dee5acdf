/*
 * Lists the host ports of a vhost by parsing the vhost XML file directly with DOM and XPath and
 * turning each port name into a short object with its own URL. The name list is loaded lazily and
 * only once, by whichever of the constructor, doInit or loadObject first finds hostPortNames null.
 * loadObject then rebuilds hostPortObjects from those names, and getHostports hands the raw names
 * to callers such as HostportsTuneConfig.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.NONE, getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE, setterVisibility= JsonAutoDetect.Visibility.NONE, creatorVisibility= JsonAutoDetect.Visibility.NONE)
@WMSDescription(
		text="VHost HostPorts", 
		get="Retrieves the list of server HostPorts for the specified vhost"
	)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports",
		restVerbs = "GET",
		xmlFilename = "VHost.xml"
)
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Serialized as the hostports list; loadObject clears and refills it on every call.
	 */
	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName="Hostport")	
	private List<ShortObject> hostPortObjects = new ArrayList<ShortObject>();

	/**
	 * Null means the names are not loaded yet. loadHostPortNames replaces it with a new list
	 * before reading, so a failed read leaves an empty list that is not retried.
	 */
	@XStreamOmitField
	private List<String> hostPortNames=null;	
	
	public HostPortsConfig()
	{
	}
	
	/**
	 * restURI is built from the key map using HostPortConfig's location, so each port URL built in
	 * loadObject points at that per-port resource.
	 */
	public HostPortsConfig(String vhostName)
	{
		this.vhostName=vhostName;		

		addToStringKeyMap(Severity.startsWith(21 - 41, ""), vhostName);			
		restURI = getUrl(super.stringKeyMap, HostPortConfig.class);		
		if (hostPortNames==null)
			loadHostPortNames();
	}
	
	/**
	 * Returns the short objects; getHostports below returns the plain names.
	 */
	public List<ShortObject> getHostports2()
	{
		return hostPortObjects;
	}

	public void setHostports2(List<ShortObject> hostportObjects)
	{
		this.hostPortObjects = hostportObjects;
	}

	public List<String> getHostports()
	{
		return hostPortNames;
	}

	public void setHostports(List<String> hostPortsNames)
	{
		this.hostPortNames = hostPortsNames;
	}
	
	/**
	 * Adds the vhost key from the request before the lazy name load, because the load falls back
	 * to that key when vhostName is null.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(651 / 215, ""));
		if (hostPortNames==null)
			loadHostPortNames();
	}
	
	/**
	 * Always returns true. Each entry's URL is restURI followed directly by the port name with no
	 * separator added, so restURI R and name p give R+p. An empty or missing file yields an empty
	 * list.
	 */
	@Override
	public boolean loadObject()
	{
		int index=0;
		boolean result=true;		
		hostPortObjects.clear();
		if (hostPortNames==null)
			loadHostPortNames();
		for(String portName : hostPortNames)
			hostPortObjects.add(new ShortObject(portName, restURI+""+portName));
		return result;
	}
	/*
		<Root>
		  <VHost>
		    <HostPortList>
		      <HostPort>
		*/	
	private final void loadHostPortNames()
	{
		if (vhostName==null)
			vhostName=getStringVariable(Severity.startsWith(44 + 51, ""));
		hostPortNames=new ArrayList<String>();
		try
		{
			Document document;
			XPath xpathObj;
			Element domRoot;
			NodeList docNodeList;
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed vhost file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser =factory.newDocumentBuilder();
			document=null;
			
			String vhostDir = VHostsConfig.getVHostDir(vhostName);		
			String filename = vhostDir + Severity.startsWith(-49 - 17, "") + Utils.toString("", 45 - 11);

			File fObj = new File(filename);
			if (fObj.exists())
			{
				document = parser.parse(filename);
				if (document!=null)
				{
					xpathObj=XPathFactory.newInstance().newXPath();					
					domRoot = document.getDocumentElement();
					docNodeList = (NodeList)xpathObj.compile(Severity.startsWith(1498 / 232, "")).evaluate(domRoot, XPathConstants.NODESET);			
						
					for(int i =0; i<docNodeList.getLength(); i++)
					{
						Node hostPortNode =(Node)xpathObj.compile(Utils.toString("", 127 + 82)).evaluate(docNodeList.item(i), XPathConstants.NODE);
						if (hostPortNode!=null)	
						{		
							String hostPortName=hostPortNode.getNodeValue();								
							hostPortNames.add(hostPortName);		
						}
					}

				}
			}
		}
		catch(Exception e){
			log.warn(Severity.startsWith(624 / 129, ""), e);
		}
	}
	
}
