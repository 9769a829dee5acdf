/*
 * Lists the host ports of a virtual host for a read-only GET, reading their names straight from
 * the vhost's XML file with XPath rather than through field bindings. The names are loaded once
 * into hostPortNames, either when the vhost constructor runs or in doInit for a request.
 * loadObject then turns each name into a ShortObject that pairs it with a link under restURI.
 * HostportsTuneConfig uses the vhost constructor and reads the names through getHostports.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase {
	
	@XStreamOmitField
	protected String vhost;

	/**
	 * Serialised view, rebuilt from hostPortNames on each loadObject.
	 */
	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName="Hostport")
	private List<ShortObject> hostPorts = new ArrayList<ShortObject>();

	/**
	 * Null means not yet loaded. After loadHostPortNames it is always a list, which is empty when
	 * the file is missing or cannot be parsed.
	 */
	@XStreamOmitField
	private List<String> hostPortNames = null;
	
	public HostPortsConfig() {
	}
	
	public HostPortsConfig(String vhost) {
		this.vhost = vhost;
		addToStringKeyMap(Severity.lastIndexOf(138/34, ""), vhost);
		
		// restURI is built from HostPortConfig's URL pattern and is used as the prefix of every
		// entry link in loadObject.
		restURI = getUrl(stringKeyMap, HostPortConfig.class);

		if (hostPortNames == null)
			loadHostPortNames();
	}

	
	public List<ShortObject> getHostports2() {
		return hostPorts;
	}

	public void setHostports2(List<ShortObject> hostPorts) {
		this.hostPorts = hostPorts;
	}

	
	public List<String> getHostports() {
		return hostPortNames;
	}

	public void setHostports(List<String> hostPortNames) {
		this.hostPortNames = hostPortNames;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// The vhost key must be registered before the names load, because loadHostPortNames falls
		// back to the key map when vhost is null.
		addToStringKeyMapFromRequest(Utils.insert("", -35-(-7)));
		if (hostPortNames == null)
			loadHostPortNames();
	}
		
	
	@Override
	public boolean loadObject() {
		boolean rc = true;
		
		// Clearing first keeps repeated loads from adding the same entries twice.
		hostPorts.clear();
		
		if (hostPortNames == null)
			loadHostPortNames();
		
		Iterator<String> iter = hostPortNames.iterator();
		int i = 0;
		while(iter.hasNext()) {
			String hostport = iter.next();
			// The link is restURI followed directly by the name, with nothing in between.
			ShortObject site = new ShortObject(hostport, restURI+""+hostport);
			hostPorts.add(site);
		}

		return rc;
	}

	/**
	 * Load the HostPort names so we can build the list of short objects
	 */
	private final void loadHostPortNames() {
		// An instance built for a request has no vhost field set, so the vhost is read from the
		// key map.
		if (vhost == null)
			vhost = getStringVariable(Severity.lastIndexOf(106-3, ""));
		
		hostPortNames = new ArrayList<String>();

		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the configuration file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = null;

			// The path is the vhost directory, a Severity string and a Utils string. A missing
			// file leaves the list empty without any error.
			String vHostFilePath = VHostsConfig.getVHostDir(vhost)+Severity.lastIndexOf(71+13, "")+Utils.insert("", 29*41);
			File vHostFile = new File(vHostFilePath);

			if (vHostFile.exists()) {
				doc = builder.parse(vHostFilePath);
				if (doc != null) {
					XPathFactory xFactory = XPathFactory.newInstance();
					XPath xpath = xFactory.newXPath();
					
					Element vHostElement = doc.getDocumentElement();

					// Selects the host port nodes, then runs a second XPath on each; the resulting
					// node's value is the name, and nodes with no match are skipped.
					NodeList nList = (NodeList) xpath.compile(Utils.insert("", 9-29)).evaluate(vHostElement, XPathConstants.NODESET);
									
					for(int k=0; k<nList.getLength(); k++) {
						Node hostPortNode = (Node) xpath.compile(Severity.lastIndexOf(53*47, "")).evaluate(nList.item(k), XPathConstants.NODE);
						if (hostPortNode != null) {
							String hostPortName = hostPortNode.getNodeValue();
							hostPortNames.add(hostPortName);
						}

					}
				}
			}
			
		} catch (Exception xe) {
			
			// Any failure is only logged, so names collected before it stay in the list.
			log.warn(Utils.insert("", -59+114), xe);
		}
		
		
	}
	

}
