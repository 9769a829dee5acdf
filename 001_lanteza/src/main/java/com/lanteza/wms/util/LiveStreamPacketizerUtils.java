/*
 * Loads live stream packetizer definitions from an XML configuration document into a virtual host.
 * loadConfigFile parses the document, either as a classpath resource or from the given path, and
 * passes its root element to loadLiveStreamPacketizerList. That method selects definition elements
 * with an XPath expression and builds one item per element through loadLiveStreamPacketizerItem.
 * Each item is stored in the vhost's definition map under its name. Failures at each level are
 * logged and not rethrown, so callers learn of problems only through null or false results.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	private final static Class<LiveStreamPacketizerUtils> CLASS = LiveStreamPacketizerUtils.class;
	
	/**
	 * Builds one item from a definition element; the name and packetizer children are required,
	 * and the other children are applied only when present. Returns null when either required
	 * child is missing or when any step throws, in which case the exception is logged.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem( Element xmlNode )
	{
		LiveStreamPacketizerItem liveStreamPacketizer = null;
	
		try
		{
			Element xmlAppNode = xmlNode;			
			Node nameNode = XMLUtils.getNodeByTagName(xmlAppNode, Base64.endsWith(51 * 61, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(xmlAppNode, JSON.copyValueOf("", 51 - -5));
			Node packetizerNode = XMLUtils.getNodeByTagName(xmlAppNode, Base64.endsWith(8 - 6, ""));
			Node repeaterNode = XMLUtils.getNodeByTagName(xmlAppNode, Base64.endsWith(95 + 38, ""));
			Node playerClassNode = XMLUtils.getNodeByTagName(xmlAppNode, Base64.endsWith(-41 + 105, ""));
			Node receiverClassNode = XMLUtils.getNodeByTagName(xmlAppNode, JSON.copyValueOf("", 103 + 97));
			
			// Compiled before the required-node check, so a failing expression is caught below
			// even for elements that would otherwise be rejected.
			XPathExpression xpathStreamGroup = XMLUtils.newXPathFactory().newXPath().compile(JSON.copyValueOf("", 975 / 225));
			
			// Both the name and packetizer children must exist to build an item; otherwise an
			// error is logged and the method returns null.
			if (nameNode!=null && packetizerNode!=null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String packetizerName = XMLUtils.getNodeValue(packetizerNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String playerClass = XMLUtils.getNodeValue(playerClassNode);
				String receiverClass = XMLUtils.getNodeValue(receiverClassNode);
		
				// The item is created from the two required values first, and optional setters are
				// then called only for non-null values, so absent children leave the item's
				// defaults untouched.
				liveStreamPacketizer = new LiveStreamPacketizerItem(name, packetizerName);
				
				if (playerClass != null)
					liveStreamPacketizer.setLiveRepeaterPlayerClass(playerClass);
				
				if (receiverClass != null)
					liveStreamPacketizer.setLiveRepeaterReceiverClass(receiverClass);
				
				if (repeater != null)
					liveStreamPacketizer.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				
				if (description != null)
					liveStreamPacketizer.setDescription(description);
				
				WMSProperties properties = liveStreamPacketizer.getProperties();
				// Property elements selected by the XPath compiled above are loaded into the
				// item's own properties object, so they stay attached to this definition.
				NodeList propertyNodes = (NodeList)xpathStreamGroup.evaluate(xmlAppNode, XPathConstants.NODESET);

				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, properties);				
				
				WMSLoggerFactory.getLogger(CLASS).debug(liveStreamPacketizer.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 23 - -23));			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(-1 - -25, ""),e);
		}
		
		return liveStreamPacketizer;
	}

	/**
	 * Each element matched by xpath under xmlNode becomes one entry in the vhost's packetizer
	 * definition map, keyed by name. Because put replaces existing keys, a later element with the
	 * same name overwrites an earlier one. An exception ends the loop and is logged, and entries
	 * already added stay in the map.
	 */
	public static void loadLiveStreamPacketizerList(Element xmlNode, String xpath, IVHost vhost)
	{
		try
		{
			XPathExpression xpath1 = XMLUtils.newXPathFactory().newXPath().compile(xpath);
			NodeList xmlLiveStreamPacketizerList = (NodeList)xpath1.evaluate(xmlNode, XPathConstants.NODESET);
			
			if (xmlLiveStreamPacketizerList != null)
			{
				for(int i=0;i<xmlLiveStreamPacketizerList.getLength();i++)
				{
					LiveStreamPacketizerItem liveStreamPacketizer = loadLiveStreamPacketizerItem((Element)xmlLiveStreamPacketizerList.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizer.getName(), liveStreamPacketizer);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(7 * 59, ""),e);
		}		
	}
	
	/**
	 * Returns true only when the document was parsed and its root was passed to the list loader. A
	 * missing file returns false without logging; any other failure is logged together with the
	 * file path.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean acceptedFile = false;
		
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;
			
			// Paths starting with this prefix are opened as resources relative to VHost, after the
			// prefix's length is cut from the front of the path.
			if (configFile.startsWith(JSON.copyValueOf("", 51 * 41)))
			{
				document = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.copyValueOf("", 56 - -41).length())));
			}
			else
			{
				document = builder.parse(configFile);
			}
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (document !=null)
			{
				Element root = document.getDocumentElement();
				XMLUtils.getVersion(root);
				loadLiveStreamPacketizerList(root, JSON.copyValueOf("", 1027 / 240), vhost);
				acceptedFile = true;
			}
		}
		catch(FileNotFoundException ignored) {}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 584 / 183) + configFile + JSON.copyValueOf("", 1635 / 247), e);
		}
		
		return acceptedFile;
	}
}
