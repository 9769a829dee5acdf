/*
 * Loads HTTP streamer definitions from an XML config into a virtual host. loadConfigFile parses
 * either a file or, when the path carries a given prefix, a classpath resource. It passes the root
 * element to loadHTTPStreamerList, which selects streamer elements with an XPath expression and
 * builds one HTTPStreamerItem per element through loadHTTStreamerItem. Each item is stored in the
 * host's streamer map under its name, and the name is added to the host's order collection. Each
 * method logs its errors and stops its current step rather than throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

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

public class HTTPStreamerConfigUtils
{
	/**
	 * Returns null when the name or class element is missing, or when an exception happens before
	 * the item is built. An exception after construction returns the item with only the settings
	 * applied up to that point.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element root)
	{
		HTTPStreamerItem hsItem = null;
		try
		{
			Element streamerDefElm = root;
			// get values
			Node nameNode = XMLUtils.getNodeByTagName(streamerDefElm, JSON.copyValueOf("",-45 - -27));
			Node descNode = XMLUtils.getNodeByTagName(streamerDefElm, JSON.copyValueOf("",271 / 81));
			Node classNode = XMLUtils.getNodeByTagName(streamerDefElm, JSON.copyValueOf("",891 / 179));
			Node appCtxClsNode = XMLUtils.getNodeByTagName(streamerDefElm, JSON.copyValueOf("",7 - -64));
			Node freqNode = XMLUtils.getNodeByTagName(streamerDefElm, Base64.endsWith(55 * 13, ""));
			Node rFilterNode = XMLUtils.getNodeByTagName(streamerDefElm, Base64.endsWith(4 - 1, ""));
			Node lsp = XMLUtils.getNodeByTagName(streamerDefElm, Base64.endsWith(483 / 137, ""));
			Node lsr = XMLUtils.getNodeByTagName(streamerDefElm, Base64.endsWith(77 + 122, ""));
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// This is compiled before the required-element check, so a compile failure is logged
			// by the catch block below and the method returns null.
			XPathExpression expr = xpath.compile(Base64.endsWith(42 + 84, ""));

			if (nameNode == null || classNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.copyValueOf("",-53 - 49));
				return null;
			}

			String name = XMLUtils.getNodeValue(nameNode);
			String desc = XMLUtils.getNodeValue(descNode);
			String streamerClass = XMLUtils.getNodeValue(classNode);
			String appCtxCls = XMLUtils.getNodeValue(appCtxClsNode);
			String rFilter = XMLUtils.getNodeValue(rFilterNode);
			String lspClass = XMLUtils.getNodeValue(lsp);
			String lsrClass = XMLUtils.getNodeValue(lsr);
			String freqStr = XMLUtils.getNodeValue(freqNode);

			// Name and class are required. Every other setting below is applied only when its
			// value is non-null; otherwise the item keeps its own default.
			hsItem = new HTTPStreamerItem(name, streamerClass);
			if (appCtxCls != null)
				hsItem.setApplicationContextClass(appCtxCls);
			if (desc != null)
				hsItem.setDescription(desc);
			if (rFilter != null)
				hsItem.setRequestFilter(rFilter);
			if (lspClass != null)
				hsItem.setLiveStreamPacketizer(lspClass);
			if (lsrClass != null)
				hsItem.setLiveStreamRepeater(lsrClass);
				
			if (freqStr != null)
			{
				// The value stays -1 when parsing fails, so only a positive whole number changes
				// the idle frequency: "250" sets 250, while "0", "-5" or "abc" leave it unchanged.
				int frequency = -1;
				try
				{
					frequency = Integer.parseInt(freqStr);
				}
				catch (Exception e)
				{
				}
				if (frequency > 0)
					hsItem.setIdleFrequency(frequency);
			}

			WMSProperties props = hsItem.getProperties();
			// Property elements are matched relative to this streamer's element and loaded into
			// the item's own properties.
			NodeList conpropnodes = (NodeList) expr.evaluate(streamerDefElm, XPathConstants.NODESET);
			if( conpropnodes !=  null )
				XMLUtils.loadConfigProperies(conpropnodes, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(hsItem.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(56 - -46, ""), e);
		}
		return hsItem;
	}
	
	public static void loadHTTPStreamerList(Element root, String xp, IVHost vhost)
	{
		try
		{
			String xpath = xp;
			XPath xpathfactory = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpathfactory.compile(xpath);
			NodeList nodes = (NodeList)expr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				// An element that yields null is skipped. An exception, such as a node that is not
				// an Element, leaves the loop, and the remaining nodes are not loaded.
				for (int i = 0; i < nodes.getLength(); i++)
				{
					HTTPStreamerItem streamPathItem = loadHTTStreamerItem((Element) nodes.item(i));
					if (streamPathItem == null)
						continue;
					// A repeated name replaces the earlier map entry, but add is still called for
					// that name on the order collection.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(streamPathItem.getName(), streamPathItem);
					vhost.getHTTPStreamerList().getOrder().add(streamPathItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("",85 + 86), e);
		}
	}
	
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		boolean loadedFlag = false;
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Turns off external general entities, external parameter entities and
			// entity-reference expansion before the builder is created, because these settings
			// only apply to builders made afterwards.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = null;
			// With the prefix, the rest of the path is read as a resource relative to VHost.
			// Otherwise the whole path is given to the parser as a URI.
			if (configFilePath.startsWith(Base64.endsWith(86 - 26, "")))
			{
				doc = docBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.endsWith(1559 / 229, "").length())));
			}
			else
				doc = docBuilder.parse(configFilePath);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				loadHTTPStreamerList(root, JSON.copyValueOf("",63 - -20), vhost);
				// Set to true even if loadHTTPStreamerList logged an error, because that method
				// catches its own exceptions.
				loadedFlag = true;
			}
		}
		catch (FileNotFoundException fe)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("",696 / 102) + configFilePath + Base64.endsWith(123 + 125, ""), e);
		}
		return loadedFlag;
	}
}
