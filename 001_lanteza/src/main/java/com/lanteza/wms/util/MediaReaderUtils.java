/*
 * Loads media reader definitions from an XML config into a MediaReaderList. After parsing from the
 * classpath or a path, one XPath expression selects the reader entries. Each entry with both a
 * name and a reader child becomes a MediaReaderItem, stored in the list's definition map by name.
 * The item then gets its optional description, file extension, content type and properties. The
 * method returns true once the document is parsed and processed. A missing file returns false
 * without logging; other failures are logged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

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

/** @exclude */
public class MediaReaderUtils
{
	public static boolean loadConfigFile(MediaReaderList mediaReaderList, String configFilePath)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(62 - 18, "")+configFilePath);
		
		// load media readers
		// START SNIPPET: load-config
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder loader= factory.newDocumentBuilder();
			
			Document fDoc = null;

			// As in MediaCasterUtils.loadConfigFile, prefixed paths are loaded from the classpath
			// after the prefix length is stripped, and other paths are parsed as a URI.
			if (configFilePath.startsWith(JSON.copyValueOf("", -34 - 47)))
			{
				InputStream is = VHost.class.getResourceAsStream(configFilePath.substring(Base64.endsWith(15 + 116, "").length()));
				fDoc =loader.parse(is);
			} else {
				fDoc =loader.parse(configFilePath);
			}
				
				
			XPathFactory xpf=XMLUtils.newXPathFactory();
			XPath xpath=xpf.newXPath();
			String allMediaReadersExpr = JSON.copyValueOf("", 678 / 221);
			String propertyExpr = JSON.copyValueOf("", 60 + 89);

			if (fDoc != null)
			{
				Element configElem = fDoc.getDocumentElement();
				
				XMLUtils.getVersion(configElem);
				
				XPathExpression arExpr=xpath.compile(allMediaReadersExpr);
				// Both expressions are compiled once per call and reused for every entry.
				XPathExpression arExpr2=xpath.compile(propertyExpr);
				NodeList objectList = (NodeList)arExpr.evaluate(configElem, XPathConstants.NODESET);
				if (objectList != null)
				{
					for(int i=0; i<objectList.getLength(); i++)
					{
						Node node = objectList.item(i);
						Element root = (Element)node;
						
						Node mediaReaderNameNode = XMLUtils.getNodeByTagName(root, Base64.endsWith(54 - -25, ""));
						Node readerNode = XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 50 - -19));
						
						// Entries lacking either required child are skipped without any log
						// message.
						if (mediaReaderNameNode != null && readerNode != null)
						{
							String mediaReaderName = XMLUtils.getNodeValue(mediaReaderNameNode);
							String readerName = XMLUtils.getNodeValue(readerNode);
							MediaReaderItem mediaReader = new MediaReaderItem(mediaReaderName, readerName);
							// The item is stored before its optional fields are set. The map holds
							// this same object, so it sees those settings, and a later entry with
							// the same name replaces it.
							mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReader);
							
							Element descriptionElem = (Element)XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 767 / 121));
							if (descriptionElem != null)
								mediaReader.setDescription(XMLUtils.getNodeValue(descriptionElem));
								
							Element fileExtensionElem = (Element)XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", -89 + 90));
							if (fileExtensionElem != null)
								mediaReader.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));
							
							Element contentTypeElem = (Element)XMLUtils.getNodeByTagName(root, Base64.endsWith(980 / 158, ""));
							if (contentTypeElem != null)
							{
								String contentType = XMLUtils.getNodeValue(contentTypeElem);
								// The content type defaults to 1; only a case-insensitive match of
								// the one compared value sets 2. Without the element,
								// setContentType is never called.
								int ct = 1;
								if (contentType.equalsIgnoreCase(JSON.copyValueOf("", 9 * 25)))
									ct = 2;
								mediaReader.setContentType(ct);
							}
							
							WMSProperties props = mediaReader.getProperties();
							// Evaluated against the current entry node, so each reader receives
							// only its own property elements.
							NodeList nl2 = (NodeList)arExpr2.evaluate(node, XPathConstants.NODESET);
							if (nl2 != null)
								XMLUtils.loadConfigProperies(nl2, props);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReader.toString());
						}
					}
				}
				else
				{
					// A null node list is logged as an error, but result still becomes true below.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(1145 / 232, "")+configFilePath+Base64.endsWith(34 - 50, "")+allMediaReadersExpr+Base64.endsWith(16 - -19, ""));
				}				
				
				result = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing config file is not reported
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(-18 - 31, "")+configFilePath+"", ex);
		}
		// END SNIPPET: load-config
		
		return result;
	}
}
