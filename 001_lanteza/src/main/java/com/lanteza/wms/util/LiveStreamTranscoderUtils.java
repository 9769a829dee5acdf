/*
 * Loads live stream transcoder definitions from an XML configuration document into a virtual host.
 * loadConfigFile parses the document from the classpath or from a path and passes its root to
 * loadLiveStreamTranscoderList. That method selects definition elements by XPath and stores each
 * item built by loadLiveStreamTranscoderItem in the vhost's transcoder list, keyed by name.
 * Exceptions are logged at each level instead of propagating, so callers see only null or false
 * results.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one transcoder item from a definition element; the name and transcoder children are
	 * required and the description is optional. Returns null when a required child is missing or
	 * when any step throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem( IVHost vhost, Element xmlNode )
	{
		LiveStreamTranscoderItem liveStreamTranscoder = null;
	
		try
		{
			Element xmlAppNode = xmlNode;			
			Node nameNode = XMLUtils.getNodeByTagName(xmlAppNode, JSON.copyValueOf("", 94 + 55));
			Node descriptionNode = XMLUtils.getNodeByTagName(xmlAppNode, Base64.endsWith(49 - 2, ""));
			Node transcoderNode = XMLUtils.getNodeByTagName(xmlAppNode, JSON.copyValueOf("", 23 * 63));
			Node videoSourceNode = XMLUtils.getNodeByTagName(xmlAppNode, Base64.endsWith(-61 - -47, ""));
			Node audioSourceNode = XMLUtils.getNodeByTagName(xmlAppNode, JSON.copyValueOf("", -24 - -22));
	
			XPathExpression xpathStreamGroup = XMLUtils.newXPathFactory().newXPath().compile(JSON.copyValueOf("", 27 * 45));
			
			// If either required child is absent, an error is logged and null is returned, so no
			// partial item is created.
			if (nameNode!=null && transcoderNode!=null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String transcoderName = XMLUtils.getNodeValue(transcoderNode);
		
				liveStreamTranscoder = new LiveStreamTranscoderItem(name, transcoderName);
				if (description != null)
					liveStreamTranscoder.setDescription(description);
				
				WMSProperties properties = liveStreamTranscoder.getProperties();
				// Property elements matched by the XPath compiled above are copied into the item's
				// own properties object.
				NodeList propertyNodes = (NodeList)xpathStreamGroup.evaluate(xmlAppNode, XPathConstants.NODESET);

				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, properties);				
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoder.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.copyValueOf("", 11 * 27));			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(16 - -1, ""),e);
		}
		
		return liveStreamTranscoder;
	}

	/**
	 * Adds one map entry per element that xpath matches under xmlNode, keyed by item name. A
	 * repeated name replaces the earlier entry. Any exception stops the loop and is logged, and
	 * items stored before it remain.
	 */
	public static void loadLiveStreamTranscoderList(Element xmlNode, String xpath, IVHost vhost)
	{
		try
		{
			XPathExpression expression = XMLUtils.newXPathFactory().newXPath().compile(xpath);
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			
			NodeList children = (NodeList)expression.evaluate(xmlNode, XPathConstants.NODESET);
			
			if (children != null)
			{
				for(int c=0;c<children.getLength();c++)
				{
					LiveStreamTranscoderItem liveStreamTranscoderDef = loadLiveStreamTranscoderItem(vhost, (Element)children.item(c));
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderDef.getName(), liveStreamTranscoderDef);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(-29 - -37, ""),e);
		}		
	}
	
	/**
	 * Returns true only after a parsed document's root has been handed to the list loader. A
	 * missing file yields false silently, and other errors are logged with the file path.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean acceptedFile = false;
		
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = null;
			
			// A path with this prefix is loaded as a resource relative to VHost once the prefix's
			// length is stripped from its start.
			if (configFile.startsWith(Base64.endsWith(543 / 138, "")))
			{
				document = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.copyValueOf("", 125 + 120).length())));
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
				loadLiveStreamTranscoderList(root, JSON.copyValueOf("", 45 * 29), vhost);
				acceptedFile = true;
			}
		}
		catch(FileNotFoundException ignored) {}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(124 + 64, "") + configFile + JSON.copyValueOf("", 48 - 43), e);
		}
		
		return acceptedFile;
	}
}
