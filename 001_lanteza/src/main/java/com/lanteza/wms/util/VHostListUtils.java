/*
 * Loads virtual host definitions from an XML file into a VHostList. The file is parsed with
 * external entity resolution turned off, and an XPath expression selects the host elements under
 * the root. For each element, the name, config directory and optional connection limit child tags
 * are read. Entries are looked up or created by name in the list's map, reset and refilled, and
 * the list is told whether each one was created or updated. Entries lacking a name or config
 * directory are logged and skipped, while any exception ends the whole load with a logged error,
 * keeping the entries already applied.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String path)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 31 + 3) + path);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(path);
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// The map returned here is the object that is locked and updated for each host below.
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				XMLUtils.getVersion(rootElement);
				XPathExpression vhostProp = xpath.compile(JSON.copyValueOf("", 817 / 188));
				NodeList vhostElements = (NodeList)vhostProp.evaluate(rootElement, XPathConstants.NODESET);
				if (vhostElements != null)
				{
					for (int i = 0; i < vhostElements.getLength(); i++)
					{
						Element vhostElement = (Element)vhostElements.item(i);

						Node vhostNameNode = XMLUtils.getNodeByTagName(vhostElement, JSON.copyValueOf("", 31 * 19));
						Node configDirNode = XMLUtils.getNodeByTagName(vhostElement, Base64.endsWith(59 + 52, ""));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostElement, JSON.copyValueOf("", 68 + 22));
						
						// Name and config directory are required; a missing one logs the file path
						// and skips only this element, while the connection limit tag is optional.
						if (vhostNameNode == null || configDirNode == null)
						{
				            WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.endsWith(557 / 95, "") + path + Base64.endsWith(841 / 166, ""));
				            continue;
						}
						
						String vhostName = XMLUtils.getNodeValue(vhostNameNode);
						String configDir = XMLUtils.getNodeValue(configDirNode);
						String connectionLimit = null;
						
						if (connectionLimitNode != null)
			                connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);
						
						
						boolean isNewVHost = false;
						VHostItem vhostItem = null;
						
						// Lookup and insert run as one step under the map's lock, so code locking
						// the same map never sees two items created for one name; the setters
						// below run outside the lock.
						synchronized(vhostMap)
						{
							vhostItem = vhostMap.get(vhostName);
							if (vhostItem == null)
							{
								isNewVHost = true;
								vhostItem = new VHostItem();
								vhostMap.put(vhostName, vhostItem);
							}
						}
						
						if (vhostItem != null)
						{
							// The existing item is reset before new values go in, and the limit is
							// set only when its tag is present, so an absent tag leaves whatever
							// reset leaves.
							vhostItem.reset();
							vhostItem.setVisited(true);
							vhostItem.setName(vhostName);
							// A non-numeric limit makes parseInt throw NumberFormatException,
							// which reaches the outer catch and stops the loop; hosts earlier in
							// the file stay applied.
							if (connectionLimit != null)
								vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
							// Environment variable references in the directory are expanded once,
							// at load time.
							vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
							// isNewVHost, decided under the lock, picks which notification the
							// list receives.
							if (isNewVHost)
								vhostList.notifyVHostItemCreate(vhostItem);
							else
								vhostList.notifyVHostItemUpdate(vhostItem);
						}
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.copyValueOf("", 1096 / 206) + path + "", e);
		}
	}
}
