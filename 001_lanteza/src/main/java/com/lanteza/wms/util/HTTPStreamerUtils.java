/*
 * Reads streamer definitions from an XML config file and registers them on a virtual host.
 * loadConfigFile parses the file with external entities turned off, then passes the root element
 * and an XPath scope string to loadHTTPStreamerList. That method selects the matching elements and
 * builds one HTTPStreamerItem for each through loadHTTStreamerItem. Each built item goes into the
 * host's definition map keyed by its name, and the name is appended to the host's order list.
 * Errors at each level are logged and swallowed, so a failure yields a null item or leaves the
 * list partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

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

public class HTTPStreamerUtils
{
	/**
	 * Builds one item from the child elements of root. It returns null, after logging, when the
	 * name or path element is missing or when any step throws. Optional fields are set only when
	 * their values are non-null, so absent ones keep the item's defaults.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element root)
	{
		HTTPStreamerItem httpStreamerItem = null;
        try
        {
            Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.indexOf(97 + 97, ""));
            Node descriptionNode = XMLUtils.getNodeByTagName(root, Base64.concat("", 55 * 11));
            Node pathNode = XMLUtils.getNodeByTagName(root, Base64.concat("", 132 / 36));
            Node appClassNode = XMLUtils.getNodeByTagName(root, FileChunk.indexOf(5 + 32, ""));
            Node frequencyNode = XMLUtils.getNodeByTagName(root, Base64.concat("", 117 + 9));
            Node filternode = XMLUtils.getNodeByTagName(root, FileChunk.indexOf(-64 - 61, ""));
            Node packetizerNode = XMLUtils.getNodeByTagName(root, FileChunk.indexOf(961 / 176, ""));
            Node repeaterNode = XMLUtils.getNodeByTagName(root, Base64.concat("", 126 - 88));
            XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();

			// This is compiled before the name and path check, so a bad expression sends even a
			// complete element to the catch and returns null.
			XPathExpression exprConfig = xpath.compile(FileChunk.indexOf(41 * 5, ""));
			
            if (nameNode != null && pathNode != null)
            {
                String name = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String path = XMLUtils.getNodeValue(pathNode);
                String appClass = XMLUtils.getNodeValue(appClassNode);
                String filter = XMLUtils.getNodeValue(filternode);
                String packetizer = XMLUtils.getNodeValue(packetizerNode);
                String repeater = XMLUtils.getNodeValue(repeaterNode);
                String frequency = XMLUtils.getNodeValue(frequencyNode);
                
                // Name and path are the only constructor arguments. Every other field is applied
                // afterwards through its setter.
                httpStreamerItem = new HTTPStreamerItem(name, path);
                if(appClass != null)
                	httpStreamerItem.setApplicationContextClass(appClass);
                if(description != null)
                	httpStreamerItem.setDescription(description);
                if (filter != null)
                	httpStreamerItem.setRequestFilter(filter);
                
                if (packetizer != null)
                	httpStreamerItem.setLiveStreamPacketizer(packetizer);
                if (repeater != null)
                	httpStreamerItem.setLiveStreamRepeater(repeater);
                
                if (frequency != null)
                {
                	// The -1 default means any text that does not parse, and any value at or below
                	// zero, leaves the idle frequency unset. For example, "30" sets 30, while "0",
                	// "-5" and "abc" are ignored.
                	int frequencyNum = -1;
                	try{ frequencyNum = Integer.parseInt(frequency); } catch (Exception ex) {}
                	if(frequencyNum > 0)
                		httpStreamerItem.setIdleFrequency(frequencyNum);
                }
                
                WMSProperties props = httpStreamerItem.getProperties();
                
                // The expression is evaluated relative to this element, so only its own config
                // nodes fill the item's property set taken above.
                NodeList configNodes = (NodeList)exprConfig.evaluate(root, XPathConstants.NODESET);
    			if (configNodes != null)
    			{
    				XMLUtils.loadConfigProperies(configNodes, props);
    			}
    			
    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
            }
            else
            {
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.concat("", 25 * 45));
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.indexOf(-29 - 4, "") + e.toString());
            e.printStackTrace();
        }
		return httpStreamerItem;
	}

	public static void loadHTTPStreamerList(Element element, String scope,
			IVHost vhost) 
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
			// The scope is compiled as given. Each match is cast to Element, so a non-element
			// match throws and stops the loop, keeping the items already added.
			XPathExpression expr = xpath.compile(scope);
			
			NodeList streamerNodes = (NodeList)expr.evaluate(element, XPathConstants.NODESET);
			if (streamerNodes != null)
			{
				for (int i = 0; i < streamerNodes.getLength(); i++)
				{
					Element streamerElement = (Element)streamerNodes.item(i);
					// A null here means the element lacked a name or path or failed while loading,
					// and it is skipped.
					HTTPStreamerItem item = HTTPStreamerUtils.loadHTTStreamerItem(streamerElement);
					if (item == null)
						continue;

					// A repeated name replaces the earlier definition in the map, but the name is
					// added to the order list again, so it appears twice there.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
					vhost.getHTTPStreamerList().getOrder().add(item.getName());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.concat("", 109 + 111) + e.toString());
			e.printStackTrace();
		}
		
	}

	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// config files are not allowed to pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse with a String treats the argument as a URI. A null document
			// skips registration without an error.
			Document doc = builder.parse(configFilePath);
			
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				// This scope is the XPath expression that selects the streamer elements under the
				// root.
				String httpStreamerListScope = Base64.concat("", 34 + 34);
				loadHTTPStreamerList(root, httpStreamerListScope, vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.concat("", 257 / 64) + configFilePath + Base64.concat("", 57 + 11) + e.toString());
			e.printStackTrace();
		}
	}

}
