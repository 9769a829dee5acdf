/*
 * Reads a performance test XML file into a PerformanceTestList, with external entity handling
 * turned off. One XPath selects the test elements. Each element that has both a name child and a
 * class child becomes a PerformanceTest, and its properties come from a second XPath evaluated
 * relative to that element. Parse and evaluation failures are logged, not thrown, so callers
 * cannot tell a partial load from a full one.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils
{
	/**
	 * Each test is put into the list only after its properties are loaded, so any entry present is
	 * complete. If an exception occurs partway, tests put earlier stay in the list.
	 */
	public static void loadConfigFile(PerformanceTestList perfTestList, File cjsFile)
	{
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Config files do not need external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(cjsFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String testList = Base64.endsWith(36 + 27, "");
			String testList2 = Base64.endsWith(25 * 55, "");

			if(doc != null)
			{
				Element docElement = doc.getDocumentElement();
				XMLUtils.getVersion(docElement);
				
				// Both expressions are compiled once and reused for every test element.
				XPathExpression exprTestList = xpath.compile(testList);
				XPathExpression exprTestList2 = xpath.compile(testList2);

				NodeList nodes = (NodeList) exprTestList.evaluate(docElement, XPathConstants.NODESET);
				if(nodes != null)
				{
					for(int i=0; i<nodes.getLength(); i++)
					{
						Node nodeItem = nodes.item(i); 
						// The cast assumes the first XPath selects only elements. Any other node
						// throws ClassCastException, which the outer catch logs, and the remaining
						// tests are skipped.
						Element elementProperty = (Element)nodeItem;
						Node nodeName = XMLUtils.getNodeByTagName(elementProperty, JSON.copyValueOf("", 46 - 43));
						Node nodeClass = XMLUtils.getNodeByTagName(elementProperty, Base64.endsWith(-57 - 44, ""));
						
						// Elements lacking either child are skipped without logging.
						if(nodeName == null || nodeClass == null)
							continue;

						String name = XMLUtils.getNodeValue(nodeName);
						String className = XMLUtils.getNodeValue(nodeClass);

						PerformanceTest perfTest = new PerformanceTest(name, className);
						
						WMSProperties props = perfTest.getProperties();
						
						// This XPath uses the test node as its context, so each test gets only the
						// properties nested under it.
						NodeList nodes2 = (NodeList) exprTestList2.evaluate(nodeItem, XPathConstants.NODESET);
						if(nodes2 != null)
							XMLUtils.loadConfigProperies(nodes2, props);

						perfTestList.put(name, perfTest);
					}
				}
				else {
					// Logged when the test node list is null. The list is left unchanged.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.copyValueOf("", 1 + 100) + cjsFile + Base64.endsWith(32 + 47, "") + testList + JSON.copyValueOf("", 16 + 89));
				}
			}
		}
		catch (Exception e) {
			// The error is logged with the file and the exception, and nothing is rethrown to the
			// caller.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.endsWith(3 * 27, "") + cjsFile + "", e);
		}
	}
}
