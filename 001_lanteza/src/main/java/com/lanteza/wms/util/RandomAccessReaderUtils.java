/*
 * Loads reader definitions from an XML file into the given RandomAccessReaderList. The file is
 * parsed with external entities and external DTD loading turned off. Each RandomAccessReader node
 * that has both a Name and a ClassBase child becomes an item keyed by its name, with an optional
 * Description and any Properties/Property entries added. Errors are logged rather than thrown, so
 * the list may end up partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.RandomAccessReaderItem;
import com.lanteza.io.RandomAccessReaderList;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RandomAccessReaderUtils
{	
	/**
	 * The caller supplies the list to fill and the path to read; nothing is returned.
	 */
	public static void loadConfigFile(RandomAccessReaderList readers, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading RandomAccessReaders.xml: " + configFilePath);
		
		try
		{
			DocumentBuilderFactory factory   = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder        builder   = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so the path must resolve
			// as a URI reference.
			Document               document  = builder.parse(configFilePath);
			
			XPath xpath =   XMLUtils.newXPathFactory().newXPath();

			String readerNodesXPath = "/Root/RandomAccessReaders/RandomAccessReader";
			// This path is relative and is evaluated against each reader node in turn, so only
			// that reader's own properties are read.
			String readerPropNodesXPath = "Properties/Property";
			
			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				
				// Parse out the readers. 
				XPathExpression exprReaderNodes = xpath.compile(readerNodesXPath);
				XPathExpression exprReaderPropNodes = xpath.compile(readerPropNodesXPath);

				NodeList nodesToReaders = (NodeList)exprReaderNodes.evaluate(rootElement, XPathConstants.NODESET);
				if (nodesToReaders == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error("error parsing randomaccessreaders config file: (" + configFilePath + ") error: XPath " + readerNodesXPath + " missing");
				}
				else
				{
					
					for (int i = 0; i < nodesToReaders.getLength(); i++)
					{
						Node ndReaderParent = nodesToReaders.item(i);
						Element elReaderParent = (Element)ndReaderParent;
						
						Node nodeName   = XMLUtils.getNodeByTagName(elReaderParent, "Name");
						Node nodeClass  = XMLUtils.getNodeByTagName(elReaderParent, "ClassBase");

						// A reader lacking either Name or ClassBase is skipped without a log
						// entry.
						if (nodeName != null && nodeClass != null)
						{
							String name   = XMLUtils.getNodeValue(nodeName);
							String classBase  = XMLUtils.getNodeValue(nodeClass);
							RandomAccessReaderItem item = new RandomAccessReaderItem(name, classBase);
							readers.getRandomAccessReaderDefs().put(name, item);
							
							Element descriptionElement = (Element)XMLUtils.getNodeByTagName(elReaderParent, "Description");
							if (descriptionElement != null)
							{
								String description = XMLUtils.getNodeValue(descriptionElement);
								item.setDescription(description);
							}
							
							WMSProperties props = item.getProperties();
							
							// A reader with no Properties element yields an empty node set, so no
							// properties are loaded for it.
							NodeList propsNodeList = (NodeList)exprReaderPropNodes.evaluate(ndReaderParent, XPathConstants.NODESET);
							if (propsNodeList != null)
							{
								XMLUtils.loadConfigProperies(propsNodeList, props);
							}

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(item.toString());
						}

					}
				}
				
			}
		}
		catch(Exception e)
		{
			// No exception is rethrown, so the caller cannot tell a failed load from a file with
			// no readers; items registered before the failure stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error("error parsing randomaccessreaders config file: ("+configFilePath+") error: "+ e.toString());
			e.printStackTrace();
		}
	}
	
}
