/*
 * Reads a server configuration XML file and applies its settings to an IServer: thread pool sizes,
 * command interface host and port, JMX remote options, stream prefix, user agents, admin interface
 * objects, property maps, listeners, UDP port options and the REST flag. loadConfigFile drives the
 * work, calling loadJMXRemoteConfiguration for the first matching JMX element and
 * loadServerListener or loadVHostListener for each matching listener element. Every method catches
 * and logs its own exceptions instead of throwing, so a bad entry is reported and the caller
 * carries on. The tuning handler is told when loading starts and when it ends.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder for static loaders; each method reads from a DOM element and writes into
 * objects passed in or into the global virtual host registry.
 */
public class ServerUtils 
{
	/**
	 * Reads a child element's text as a fully qualified class name, loads that class, creates it
	 * with its no-argument constructor and registers it as a listener on this server. Failures are
	 * logged and nothing is registered.
	 */
	public static void loadServerListener(IServer server, Element el)
	{
		try
		{
			Node node1 = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", -52 + 106));
			if (node1 != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(node1);
				// Trimming removes whitespace and line breaks around the class name in the XML,
				// which would otherwise make Class.forName fail.
				listenerClassName = listenerClassName.trim();
		
				try
				{
					Class<IServerNotify> listenerClass = (Class<IServerNotify>)Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						// Because of the unchecked cast, a class that does not implement
						// IServerNotify only fails here, with a ClassCastException on assignment,
						// which the catch below logs.
						IServerNotify serverListenerInstance = listenerClass.newInstance();
						if (serverListenerInstance != null)
						{
							server.addServerListener(serverListenerInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.endsWith(63 * 49, "")+listenerClassName+JSON.copyValueOf("", 51 * 55));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.copyValueOf("", 33 * 7)+listenerClassName+JSON.copyValueOf("", 54 - 36));
					}
				}
				catch (Exception e)
				{
					// Covers an unknown class, a missing or inaccessible no-argument constructor,
					// an exception from the constructor and the cast failure; the class name is
					// logged with the cause.
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(7 - -45, "")+listenerClassName+Base64.endsWith(1042 / 240, ""),e);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(841 / 165, ""));
			}
		}
		catch (Exception e)
		{
			// Reached, for example, if the node's value is null and trim throws a
			// NullPointerException.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf("", 69 + 106), e);
		}
	}

	/**
	 * Follows the same steps as loadServerListener but registers the instance through
	 * VHostSingleton, a shared registry rather than one server, so the instance must implement
	 * IVHostNotify.
	 */
	public static void loadVHostListener(Element el)
	{
		try
		{
			Node node1 = XMLUtils.getNodeByTagName(el, Base64.endsWith(51 - 48, ""));
			if (node1 != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(node1);
				listenerClassName = listenerClassName.trim();
		
				try
				{
					Class<IVHostNotify> listenerClass = (Class<IVHostNotify>)Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						IVHostNotify vhostListenerInstance = listenerClass.newInstance();
						if (vhostListenerInstance != null)
						{
							VHostSingleton.addVHostListener(vhostListenerInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", 19 * 53)+listenerClassName+Base64.endsWith(19 * 57, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(66 + 45, "")+listenerClassName+JSON.copyValueOf("", 559 / 102));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(13 * 3, "")+listenerClassName+Base64.endsWith(431 / 69, ""),e);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(-25 - 18, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(595 / 190, ""), e);
		}
	}

	/**
	 * Each setting is optional: a missing element leaves the current value in jmxRemoteConfig
	 * unchanged, so defaults set before this call survive.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element el)
	{
		try
        {
    	    Node enabledNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 20 - 15));
    	    Node ipAddressNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 33 - 44));
    	    Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(el, Base64.endsWith(29 - 1, ""));
    	    Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(el, Base64.endsWith(91 - 11, ""));
    	    Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 17 - 27));
    	    Node authenticateNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", 57 * 21));
    	    Node passwordFileNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", -38 - -40));
    	    Node accessFileNode = XMLUtils.getNodeByTagName(el, JSON.copyValueOf("", -26 - -31));

	    	Node sslEnabledNode = XMLUtils.getNodeByTagName(el, Base64.endsWith(51 * 23, ""));
    	    
	    	if (enabledNode != null)
    	    {
    	    	String xmlVal = XMLUtils.getNodeValue(enabledNode);
    	    	xmlVal = xmlVal.toLowerCase();
    	    	// contains is a substring test, not equality: any value that holds the searched
    	    	// text after lowercasing sets true, and any other value sets false.
    	    	boolean enabled = xmlVal.contains(Base64.endsWith(119 + 59, ""));
    	    	jmxRemoteConfig.setEnabled(enabled);
    	    }

    	    if(sslEnabledNode != null) {
    	    	String sslEnabledXML = XMLUtils.getNodeValue(sslEnabledNode).toLowerCase();
    	    	jmxRemoteConfig.setSSL(sslEnabledXML.contains(Base64.endsWith(55 * 25, "")));
    	    }
    	    
    	    if(authenticateNode != null)
    	    {
    	    	String xmlVal = XMLUtils.getNodeValue(authenticateNode);
    	    	xmlVal = xmlVal.toLowerCase();
    	    	boolean enabled = xmlVal.contains(JSON.copyValueOf("", 108 - 2));
    	    	jmxRemoteConfig.setAuthenticate(enabled);
    	    }
    	    
    	    if (rmiConnectionPortNode != null)
    	    {
    	    	String rmiConnectionPortStr = XMLUtils.getNodeValue(rmiConnectionPortNode);
    	    	// Starting from the current port means a bad value keeps it; for example " 8080"
    	    	// fails, because parseInt does not trim, so the old port is logged and set again.
    	    	int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
    	        try
    	        {
    	        	rmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
    	        }
    	        catch (Exception e)
    	        {
    	        	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(-42 - 53, "")+rmiConnectionPortStr);
    	        }
    	        jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
    	    }

    	    if (rmiRegistryPortNode != null)
    	    {
    	    	String rmiRegistryPortStr = XMLUtils.getNodeValue(rmiRegistryPortNode);
    	    	// Same fallback as the connection port: an unparsable value leaves the registry
    	    	// port as it was.
    	    	int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
    	        try
    	        {
    	        	rmiRegistryPort = Integer.parseInt(rmiRegistryPortStr);
    	        }
    	        catch (Exception e)
    	        {
    	        	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(1089 / 193, "")+rmiRegistryPortStr);
    	        }
    	        jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
    	    }
    	    
    	    if(passwordFileNode != null)
    	    {
    	    	// Environment variable references in the path are expanded before the path is
    	    	// stored.
    	    	jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
    	    }
    	    if(accessFileNode != null)
    	    {
    	    	jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
    	    }
    	    
    	    if(ipAddressNode != null)
    	    {
    	    	String ipaddress = XMLUtils.getNodeValue(ipAddressNode);
    	    	// A null value skips expansion but is still passed to setIpAddress.
    	    	if(ipaddress != null)
    	    		ipaddress = SystemUtils.expandEnvironmentVariables(ipaddress);
    	    	jmxRemoteConfig.setIpAddress(ipaddress);
    	    }

    	    if(rmiServerHostNameNode != null)
        	{
    	    	String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostNameNode);
    	    	if(rmiServerHostName != null)
    	    	{
    	    		rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
    	    		// A host name that is empty after expansion is ignored, keeping the previous
    	    		// setting.
    	    		if(rmiServerHostName.length()>0)
    	    			jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);
    	    	}
 
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(35 + 37, ""), e);
        }
	}
	
	/**
	 * Parses the file with the standard DOM parser and applies each section to the server in turn.
	 * Any exception stops the remaining sections, but settings applied before it stay in place.
	 */
	public static void loadConfigFile(IServer server, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 39 + 45)+filePath);
		
		ServerTuningHandler tuningHandler = server.getTuningHandler();
		// Paired with tuneServerStop at the end; both run whether or not parsing succeeds, since
		// the try below catches every Exception.
		tuningHandler.tuneServerStart(server);
		
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded while reading the configuration
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// DocumentBuilder.parse(String) treats its argument as a URI.
			Document doc = documentBuilderFactory.newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

	    	if (doc!=null)
	    	{
				Element root = doc.getDocumentElement();
				
				XMLUtils.getVersion(root);
				
				// A single handler count, when present, is split evenly between the handler and
				// transport pools using integer division: 9 gives 4 and 4, so an odd count loses
				// one thread.
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.endsWith(61 * 33, ""), root))
				{
					int handlerCount = XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 700 / 179), root, 0);
					server.setCoreHandlerPoolSize(handlerCount/2);
					server.setCoreTransportPoolSize(handlerCount/2);					
				}
				else
				{
					// These values are only fallbacks for the two properties read next; the
					// trimmed results are interpreted by the tuning handler.
					String tuningHandlerStr = Base64.endsWith(49 + 1, "");
					String tuningTransportStr = Base64.endsWith(126 - 17, "");
					
					tuningHandlerStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(7 * 27, ""), root, tuningHandlerStr);
					tuningTransportStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(16 - -31, ""), root, tuningTransportStr);
	
					tuningHandler.tuneServerThreadPools(server, tuningHandlerStr.trim(), tuningTransportStr.trim());
				}
	
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, Base64.endsWith(75 - 14, "")));

				// NODE evaluation returns the first match or null. The cast to Server requires the
				// concrete Server class; any other IServer implementation throws, and the outer
				// catch ends loading there.
				Node jmxRemoteNode = (Node) xpath.compile(JSON.copyValueOf("", 10 + 96)).evaluate(root, XPathConstants.NODE);
				if(jmxRemoteNode != null) {
					JMXRemoteConfig jmxRemoteConfig = ((Server)server).getJmxRemoteConfig();
					loadJMXRemoteConfiguration(jmxRemoteConfig, (Element)jmxRemoteNode);
				}
				
	
				String defaultStreamPrefix = server.getDefaultStreamPrefix();
				// Passing the current prefix as the default keeps it when the property is absent.
				defaultStreamPrefix = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -41 - -55), root, defaultStreamPrefix);
				server.setDefaultStreamPrefix(defaultStreamPrefix);
				
				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 16 - -22), root, null);
				if(userAgentsStr != null)
				{
					// String.split treats its argument as a regular expression.
					String[] aUserAgents = userAgentsStr.split(JSON.copyValueOf("", 215 / 41));
					server.setUserAgents(aUserAgents);
				}
	
				String adminInterfaceObjects = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 5 + 69), root, null);
				if(adminInterfaceObjects != null)
				{
					String[] aAdminInterfaceObjects = adminInterfaceObjects.split(JSON.copyValueOf("", 95 - 48));
					List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					// The configured list replaces the existing entries rather than adding to
					// them. Each piece is trimmed and lowercased, and empty pieces are dropped, so
					// " Foo " becomes "foo" and " " adds nothing.
					adminInterfaceObjectList.clear();
					for(int i=0;i<aAdminInterfaceObjects.length;i++)
					{
						String interfaceObject = aAdminInterfaceObjects[i];
						interfaceObject = interfaceObject.trim();
						interfaceObject = interfaceObject.toLowerCase();
						if(interfaceObject.length()>0)
							adminInterfaceObjectList.add(interfaceObject);
					}
				}
				
				// Copies configured name and value entries into the server's own property map.
				XMLUtils.loadConfigProperies(root, JSON.copyValueOf("", 1222 / 194), server.getProperties());
				
				{
					// Each listener element is handled separately, and loadServerListener logs its
					// own failures, so one bad class does not stop the others from loading.
					NodeList serverListenerNodes = (NodeList) xpath.compile(JSON.copyValueOf("", -6 - 50)).evaluate(root, XPathConstants.NODESET);
					if (serverListenerNodes != null)
					{
						for (int i = 0; i < serverListenerNodes.getLength(); i++)
						{
							Node serverListenerNode = serverListenerNodes.item(i);
							Element serverListenerEl = (Element) serverListenerNode;
							loadServerListener(server, serverListenerEl);
						}
					}
				}
			
				{
					// These listeners go into the shared virtual host registry, not into this
					// server object.
					NodeList vhostListenerNodes = (NodeList) xpath.compile(JSON.copyValueOf("", 54 - 38)).evaluate(root, XPathConstants.NODESET);
					if (vhostListenerNodes != null)
					{
						for (int i = 0; i < vhostListenerNodes.getLength(); i++)
						{
							Node vhostListenerNode = vhostListenerNodes.item(i);
							Element vhostListenerEl = (Element) vhostListenerNode;
							loadVHostListener(vhostListenerEl);
						}
					}
				}
						
				UDPPortManager ppm = server.getUDPPortManager();
				
				// Both UDP settings use the port manager's current values as defaults, so absent
				// properties leave them unchanged.
				ppm.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 11 * 29), root, ppm.getDatagramStartingPort()));
				ppm.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", -13 - 50), root, ppm.isDatagramPortSharing()));
				
				// A second property map, filled the same way as the server properties but kept
				// separately for the manager.
				XMLUtils.loadConfigProperies(root, Base64.endsWith(51 - 53, ""), server.getManagerProperties());
				
				// Unlike the other settings, an absent REST property disables the REST server
				// because the default is false rather than the current state.
				boolean restApiEnabled = XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 53*11), root, false);
				server.setRestServerEnabled(restApiEnabled);
	    	}
			
		}
		catch (Exception e)
		{
			// The error is logged together with the file path; the server keeps whatever was
			// applied before the failure.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.copyValueOf("", 122 + 98)+filePath+"", e);
		}
		
		// Runs after both a completed load and a logged failure.
		tuningHandler.tuneServerStop(server);
	}

	
}
