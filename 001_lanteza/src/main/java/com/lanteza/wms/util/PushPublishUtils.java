/*
 * Loads push-publish profiles from an XML configuration file into the virtual host's
 * PushPublishContext, and offers case-insensitive lookups into string maps. loadConfigFile parses
 * the file, selects profile elements with an XPath expression, and reads each profile's id,
 * protocol and url child values. A profile missing any of those is logged and skipped. The
 * protocol-specific element and the encoder element are flattened into one key/value map, which is
 * stored under the lower-cased id. The two private collectors do the flattening by building each
 * key from a prefix plus the element name, and they recurse into nested elements.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	/**
	 * Class handed to WMSLoggerFactory for every error this class logs.
	 */
	private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
    public static final String CLASSNAME = "";

	/**
	 * Deletes and returns the value whose key equals key ignoring case, or null when no key
	 * matches.
	 */
	public static String removeMapString(HashMap<String,String> map,String key)
	{
		return findMapString(map,key,true);
	}

	public static String getMapString(HashMap<String,String> map,String key)
	{
		return findMapString(map, key, false);
	}

	/**
	 * Resolves the real key first with GetMapStringKey and then reads or removes it. If the map
	 * holds two keys that differ only in case, which one is used depends on HashMap iteration
	 * order.
	 */
	public static String findMapString(HashMap<String,String> map,String key,boolean remove)
	{
		String matchingKey = GetMapStringKey(map.keySet(),key);
		if (matchingKey != null)
			return remove ? map.remove(matchingKey) : map.get(matchingKey);
		
		return null;
	}
	
	public static String GetMapStringKey(Set<String> keys, String key)
	{
		String matchingKey = null;
		// A null or zero-length key returns null without scanning, so such a key never matches
		// even if the map contains it.
		if (key == null || key.length() == 0)
			return null;
		
		for(String k : keys)
		{
			if (k.equalsIgnoreCase(key))
			{
				matchingKey = k;
				break;
			}
		}
		
		return matchingKey;
	}


	/**
	 * Flattens the element children of n into a map. An element with more than one child node is
	 * descended into, with a prefix built from parentName and its name. Otherwise its trimmed text
	 * content is stored under parentName plus its name. Entries merged from deeper levels
	 * overwrite earlier entries that have the same key.
	 */
	private static HashMap<String, String> collectNodeTexts(Node n, String parentName)
	{
		HashMap<String, String> nodeTexts = new HashMap<String, String>();
		
		NodeList nl = n.getChildNodes();
		for(int i=0;i<nl.getLength();i++)
		{
			Node n1 = nl.item(i);
			if (n1.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e1 = (Element)n1;
				String nodeName = e1.getNodeName();
				// Child nodes include whitespace text nodes, so an indented parent counts as
				// nested. An element holding only text, or exactly one child node, is treated as a
				// leaf and stores its whole text content.
				if (e1.getChildNodes().getLength() > 1)				
					nodeTexts.putAll(collectNodeTexts(n1, parentName+nodeName+""));				
				else
				{
					String nodeText = e1.getTextContent();				
					nodeTexts.put(parentName+nodeName, nodeText.trim());
				}
			}
		}
		
		return nodeTexts;
	}

	/**
	 * Works like collectNodeTexts, with three differences for leaves at this level: keys are
	 * lower-cased with Locale.ENGLISH, text is not trimmed, and names matching a pattern are
	 * dropped. Nested elements are delegated to collectNodeTexts, so their keys keep their
	 * original case and their values are trimmed.
	 */
	private static HashMap<String, String> collectLowerCaseNodeTexts(Node n, String parentName)
	{
		HashMap<String, String> nodeTexts = new HashMap<String, String>();
		
		NodeList nl = n.getChildNodes();
		for(int i=0;i<nl.getLength();i++)
		{
			Node n1 = nl.item(i);
			if (n1.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e1 = (Element)n1;
				String nodeName = e1.getNodeName();
				if (e1.getChildNodes().getLength() > 1)				
					nodeTexts.putAll(collectNodeTexts(n1, parentName+nodeName+""));				
				else
				{
					String nodeText = e1.getTextContent();
					// Leaf elements whose lower-cased name matches this pattern are left out of
					// the map.
					if(!nodeName.toLowerCase().matches(com.lanteza.util.Base64.endsWith(21 * 9, "")))
						nodeTexts.put((parentName+nodeName).toLowerCase(Locale.ENGLISH), nodeText);
				}
			}
		}
		
		return nodeTexts;
	}

	/**
	 * Returns true only when the XPath query and the profile loop finish without an exception. A
	 * missing file returns false without a log entry, and any other failure is logged and also
	 * returns false. Profiles are stored as they are read, so a failure part-way leaves the
	 * earlier profiles in the context.
	 */
	public static boolean loadConfigFile(IVHost vhost, String filePath)
	{		
		boolean isFileRead=false;
		try
		{			 
			PushPublishContext vhostContext = vhost.getPushPublishContext();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try
            {
            	// Turns off resolution of external general and parameter entities. The empty catch
            	// lets parsing continue with parsers that reject these feature names.
            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e) {} // parser does not support these features
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document domDocument = null;
	        // Paths with this prefix are read as a resource relative to VHost, after cutting off
	        // as many leading characters as another configured string is long. Any other path is
	        // parsed from the file system.
	        if(filePath.startsWith(com.lanteza.util.JSON.copyValueOf("", 53 * 29)))
	        	{
	        	domDocument=db.parse(VHost.class.getResourceAsStream(filePath.substring(com.lanteza.util.JSON.copyValueOf("", 106 - 79).length())));	 	        	
	        	}
	        else
	        	domDocument=db.parse(filePath);
	        
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathFactory.newXPath();
	        if(domDocument!=null)
	        {
	        Element rootElemet = domDocument.getDocumentElement();	       
	        String path = com.lanteza.util.Base64.endsWith(5 + 5, "");
			try 
			{
				// Each node in the result is treated as one profile element.
				NodeList nl = (NodeList)xpath.compile(path).evaluate(rootElemet, XPathConstants.NODESET);
				if (nl != null)
				{
					for(int i=0;i<nl.getLength();i++)
					{
						Node profileNode = nl.item(i);
						if (profileNode != null)
						{
							Element profileElement = (Element)profileNode;
							// The id is required and is lower-cased, so profiles are stored under
							// one case.
							String pushPublishId = XMLUtils.getNodeValueByTagName(profileElement, com.lanteza.util.JSON.copyValueOf("", 696 / 113));
							if (pushPublishId == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.JSON.copyValueOf("", 102 - 80));
								continue;
							}
							pushPublishId = pushPublishId.toLowerCase(Locale.ENGLISH);
							
							String pushPublishProtocol = XMLUtils.getNodeValueByTagName(profileElement, com.lanteza.util.JSON.copyValueOf("", 876 / 292));
							if (pushPublishProtocol == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.Base64.endsWith(29 * 51,"")+pushPublishId);
								continue;
							}
							
							// This default stays only when there is no encoders element. If that
							// element exists but lacks the format child, streamFormat becomes
							// null, the encoder texts are skipped, and the null is what gets
							// stored below.
							String streamFormat = com.lanteza.util.Base64.endsWith(29 * 55, "");
							HashMap<String, String> customMetadata = new HashMap<String, String>();
							
							Node encodersNode = XMLUtils.getNodeByTagName(profileElement, com.lanteza.util.JSON.copyValueOf("", 22 + 33));
							if (encodersNode != null)
							{
								Element encodersElement = (Element)encodersNode;
								streamFormat = XMLUtils.getNodeValueByTagName(encodersElement, com.lanteza.util.Base64.endsWith(-34 - -61, ""));
								if (streamFormat != null)
								{
									// Encoder values are keyed under a prefix built from the
									// stream format, which keeps them apart from the protocol
									// element's keys.
									customMetadata.putAll(collectLowerCaseNodeTexts(encodersNode, streamFormat+""));
								}
							}
							
							String url = XMLUtils.getNodeValueByTagName(profileElement, com.lanteza.util.JSON.copyValueOf("", 23 - -60));
							if (url == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.JSON.copyValueOf("", 66 - 44)+pushPublishId);
								continue;
							}
							url = url.trim();
														
							// The protocol-specific element is looked up by the protocol value
							// plus a suffix. When it is absent, the profile is dropped without any
							// log entry.
							Element appInstanceNode = (Element) XMLUtils.getNodeByTagName(profileElement, pushPublishProtocol + com.lanteza.util.JSON.copyValueOf("", 915 / 240));
							if (appInstanceNode != null)
							{								
								// The protocol element's texts go in first, so the url and stream
								// format put afterwards overwrite any entries with the same keys.
								customMetadata.putAll(collectNodeTexts(appInstanceNode,""));
	
								customMetadata.put(com.lanteza.util.JSON.copyValueOf("", 15 * 33), url);
								
								customMetadata.put(com.lanteza.util.Base64.endsWith(37 - -55, ""), streamFormat);	
	
								vhostContext.putProfileData(pushPublishId,customMetadata);
							}
						}
					}
				}
				// Set even when some profiles were skipped, because skipping only logs.
				isFileRead=true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.Base64.endsWith(32 - 12,"")+e.toString(), e);
			}
	        }
		}
		catch (FileNotFoundException e){}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(com.lanteza.util.Base64.endsWith(13 * 63,"")+filePath+com.lanteza.util.JSON.copyValueOf("",90+10)+e.toString(), e);
		}
		return isFileRead;
	}
}
