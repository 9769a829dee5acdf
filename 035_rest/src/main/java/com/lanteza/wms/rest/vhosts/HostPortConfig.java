/*
 * Represents one host-port entry of a virtual host as a REST resource answering GET. Each field is
 * bound by an XPath to the HostPort element in VHost.xml whose Name matches the port name. Loading
 * goes through loadXMLNode, which afterwards derives sslEnable from the keystore path. Saving goes
 * through updateXML, which removes an element when SSL is off and, when no element exists for the
 * port name, builds one from a template picked by type through reindentXml. getFilename and
 * getObjectFromREST work out the vhost directory and the REST address from the vhost and port
 * names.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="VHost HostPort", get="Retrieves the HostPort for the specifed vhost and port")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}",restVerbs="GET",xmlFilename="VHost.xml")
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase {
	/**
	 * Left out of XStream output. The two-argument constructor sets it and also puts it in the
	 * to-string key map.
	 */
	@XStreamOmitField
	protected String vhostName;
	/**
	 * Not written by XStream and has no XPath binding, so only its accessors below read or write
	 * it.
	 */
	@XStreamOmitField
	protected boolean removed;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description="The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")	
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")	
	protected String type;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")	
	protected String port;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")	
	protected String ipAddress;

	/**
	 * Has no XPath binding. loadXMLNode sets it from the keystore path, and updateXML reads it to
	 * decide whether to remove an element.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable;
	
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")	
	protected String sslKeyStorePath;

	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")	
	protected String sslKeyStorePassword;

	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")	
	protected String sslKeyStoreType;

	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")	
	protected String sslProtocol;

	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")	
	protected String sslAlgorithm;

	/**
	 * Exposed as "ssl" in JSON but bound to the CipherSuites value under SSLConfig.
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")	
	protected List<String> ssl;

	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")	
	protected List<String> sslProtocols;
	
	
	public HostPortConfig() {
		super();
		// The default type comes from a lookup, and the base key map gets one entry with an empty
		// value.
		type = Severity.startsWith(757 / 178, "");
		sslEnable = false;
		
		// Both constructors register a field in the base key map with an empty value.
		addFieldForKeyMap(Utils.toString("", 33 + 84),"");		
	}

	public HostPortConfig(String vhostName, String name) {
		super();
		type = Severity.startsWith(61 + 91, "");
		sslEnable = false;

		addFieldForKeyMap(Utils.toString("", 51 - 45),"");		
		
		// The identifiers are stored before the key-map entries and initUrl, so initUrl runs after
		// both are present in the to-string key map.
		this.vhostName = vhostName;
		this.name = name;
		
		addToStringKeyMap(Severity.startsWith(92 + 84, ""), name);		
		addToStringKeyMap(Severity.startsWith(51 * 45, ""), vhostName);		
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Two to-string keys are taken from the incoming request, after the base initialisation
		// has finished.
		addToStringKeyMapFromRequest(Severity.startsWith(3 * 35, ""));
		addToStringKeyMapFromRequest(Utils.toString("", 3 + 85));
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable) {
		this.sslEnable = sslEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType) {
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm) {
		this.sslAlgorithm = sslAlgorithm;
	}

	public List<String> getSsl() {
		return ssl;
	}

	public void setSsl(List<String> ssl) {
		this.ssl = ssl;
	}

	public List<String> getSslProtocols() {
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols) {
		this.sslProtocols = sslProtocols;
	}
	
	public boolean isRemoved() {
		return removed;
	}
	
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	@Override
	public String getFilename() {
		// The vhost name comes from the string variable store, not from the vhostName field.
		String vhostName = getStringVariable(Severity.startsWith(27 * 47, ""));
		
		String vhostDir = VHostsConfig.getVHostDir(vhostName);

		// The path joins the vhost directory, a separator string and getXMLFilename().
		return vhostDir  + Utils.toString("", 74 + 1) + getXMLFilename();
	}

	public static HostPortConfig getObjectFromREST(String vhostName,String name, WMSClientSecurity sec)
	{
		// getUrl builds the request address from these two entries, which hold vhostName and name.
		// The fetched object is cast back to this class.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.toString("", 288 / 68), vhostName);
		map.put(Utils.toString("", 59 * 17), name);
		
		return (HostPortConfig) getObjectFromREST(getUrl(map, HostPortConfig.class), HostPortConfig.class, sec);		
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	

	@Override
	public boolean loadXMLNode(Node doc, String vhostDir) {
		// sslEnable is recomputed only on a successful load, and it is true only for a non-null,
		// non-empty keystore path. For example, null or "" gives false, while a failed load keeps
		// the old value.
		boolean ret = super.loadXMLNode(doc, vhostDir);
    	if(ret)
    	{
    		sslEnable = (sslKeyStorePath != null && !sslKeyStorePath.isEmpty());
    	}
		return ret;
	}

	
	@Override
	protected boolean updateXML(Document doc)
	{
		// All the custom editing below runs only if the base update succeeded, and that result is
		// returned unchanged.
		boolean ret = super.updateXML(doc);
		
		if(ret)
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element rootElement = doc.getDocumentElement();
			
	        // With SSL off, the node found by an XPath built around name is removed, together with
	        // a whitespace-only text node just before it, so no blank line is left behind.
	        if (!sslEnable)
	        {
	            try
	            {
	                Node nodeInXML = (Node)xpath.compile(resolveVariables(Utils.toString("", 26 + 75)+name+Utils.toString("", -65 - -18))).evaluate(rootElement, XPathConstants.NODE);
	                if(nodeInXML!= null)
	                {
	                	Node parent = nodeInXML.getParentNode();
	                	// if there's a prev node and its a whitespace only, remove it
	                	Node prevNode = nodeInXML.getPreviousSibling();
	                	if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE && prevNode.getNodeValue().trim().length() == 0)
	                		parent.removeChild(prevNode);
	                	parent.removeChild(nodeInXML);
	                }
	            }
	            catch (XPathExpressionException e)
	            {
	                // The failure is logged and the second step still runs.
	                logException(Utils.toString("", 24 - 39), e);
	            }
	        }
	        
	        try
	        {
                // A null result means the document has no element for this port name yet, which
                // starts building one from a template.
                Node nodeInXML = (Node)xpath.compile(resolveVariables(Severity.startsWith(3 * 37, "")+name+Utils.toString("", -35 - -58))).evaluate(rootElement, XPathConstants.NODE);
                if(nodeInXML== null)
                {
                    // A null template leaves the document as it was.
                    Node newHostPort = reindentXml(type);
                    if (newHostPort != null)
                    {
                    	// A second node located by name is removed, and its parent then receives
                    	// the new element at the end of its children.
                    	Node elementportlist = (Node)xpath.compile(resolveVariables(Severity.startsWith(705 / 141, "")+name+Utils.toString("", -60 - -23))).evaluate(rootElement, XPathConstants.NODE);
                        if (elementportlist != null)
                        {
                            Node parent = elementportlist.getParentNode();
                            
	    	               	parent.removeChild(elementportlist);

		                	// cloneNode(true) leaves the template tree untouched, and adoptNode
		                	// moves the deep copy into this document so it can be inserted here.
		                	newHostPort = doc.adoptNode(newHostPort.cloneNode(true));
		                	
	                    	
		                	Node newName = doc.createElement(Severity.startsWith(758 / 238, ""));
		                	newName.appendChild(doc.createTextNode(name));

		                	Node newIpAddress = doc.createElement(Utils.toString("", 78 - 11));
		                	newIpAddress.appendChild(doc.createTextNode(ipAddress));

		                	Node newPort = doc.createElement(Utils.toString("", 823 / 130));
		                	newPort.appendChild(doc.createTextNode(port));


                    		// Each insert goes before the current first child, so the order ends
                    		// up reversed. After IpAddress the children start [IpAddress], after
                    		// Port [Port, IpAddress], and after Name [Name, Port, IpAddress,
                    		// ...template children].
                    		newHostPort.insertBefore(newIpAddress, newHostPort.getFirstChild());
                    		newHostPort.insertBefore(newPort, newHostPort.getFirstChild());
                    		newHostPort.insertBefore(newName, newHostPort.getFirstChild());

                    		// append the new host port to the parent of the removed node
                    		parent.appendChild(newHostPort);
                            
                    		// Runs the whole update again over the changed tree. It recurses once
                    		// more only if the port lookup still finds nothing and both a template
                    		// and a target node are found again.
                    		updateXML(doc);
                        }
                    }
                }
	        }

	        catch (XPathExpressionException e)
            {
                // Lookup or build failures are logged, and the base result is still returned.
                logException(Utils.toString("", 21 - 43), e);
            }

		}
        
		return ret;
	}
	
	/**
	 * Returns the node selected by type from a template document. It returns null if no source
	 * loads or nothing matches, and it may also return null when an exception is caught and
	 * logged.
	 */
	private final Node reindentXml(String type)
	{
		Node newHostPort = null;

		// try the file on disk first, then the bundled resource
		String filePath = wowzaBasePath + Severity.startsWith(878 / 145, "") + Severity.startsWith(-30 - -40, "");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// failed starts true and turns false on the first successful load. A parse error on
			// the file is swallowed so that the bundled resource is tried next.
			boolean failed = true;
			Document doc = null;
			File file = new File(filePath);
			if (failed && file.exists())
			{
				try
				{
					doc = builder.parse(filePath);
					failed = false;
				}
				catch (Exception e)
				{
				}
				if (!failed)
				{
					// The info message is logged only when the file on disk was parsed.
					log.info(Utils.toString("", 26 - 39));
				}
			}
			if (failed)
			{
				try
				{
					// Only reached if the file is missing or could not be parsed.
					doc = getDocumentFromResouce(Utils.toString("", 592 / 131));
					failed = false;
				}
				catch (Exception ee)
				{
					logException(Utils.toString("", 56 - 41), ee);
				}
			}
			if (!failed)
			{

				XPath xpath = XPathFactory.newInstance().newXPath();
				Element rootElement = doc.getDocumentElement();

				// The returned node still belongs to the template document, which is why updateXML
				// clones and adopts it.
				newHostPort = (Node) xpath.compile(resolveVariables(Severity.startsWith(29 + 117, "") + type + Severity.startsWith(41 - 42, ""))).evaluate(rootElement, XPathConstants.NODE);
				// This second node is removed from the template document only; the target document
				// is not touched here.
				Node hostPortList = (Node) xpath.compile(resolveVariables(Severity.startsWith(15 * 43, "") + type + Utils.toString("", 9 * 59))).evaluate(rootElement, XPathConstants.NODE);
				if (hostPortList != null)
				{
					hostPortList.getParentNode().removeChild(hostPortList);

				}

			} // if has document to work with
			else
			{
				// Reached when neither the file nor the resource produced a document, so null is
				// returned.
				log.warn(Severity.startsWith(37 + 65, ""));
			}
		}
		catch (ParserConfigurationException e)
		{
			// A builder that cannot be created leaves newHostPort null.
			logException(Severity.startsWith(88 - 46, ""), e);
		}
		catch (XPathExpressionException se)
		{
			// An XPath error is logged, and whatever newHostPort already holds is returned.
			logException(Severity.startsWith(191 / 35, ""), se);
		}

		return newHostPort;

	}
	
}
