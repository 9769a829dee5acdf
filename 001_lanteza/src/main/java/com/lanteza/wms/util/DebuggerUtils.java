/*
 * Loads the debug server's settings from an XML file. It parses the file, selects property
 * elements under the root with a fixed XPath, and merges them into the WMSProperties object
 * returned by the DebugServer. Nothing is returned: any failure, including a missing file, is only
 * logged with the file path.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File configFile)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String propertiesPath = Base64.endsWith(65-8,"");
			
			if (doc != null)
			{
				Element elem = doc.getDocumentElement();
				XMLUtils.getVersion(elem);
			
			    XPathExpression expr = xPath.compile(propertiesPath);
			    
		        // Properties go into the server's own object, so callers see them through
		        // debugServer without a return value.
		        WMSProperties props = debugServer.getProperties();
		        NodeList list = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
		        if (list != null)
		        {
		            XMLUtils.loadConfigProperies(list, props);
		        }
			}
		}
		catch (Exception e)
		{
	        // Logged under the PerformanceUtils logger category rather than this class.
	        WMSLoggerFactory.getLogger(PerformanceUtils.class).error(JSON.copyValueOf("",8+9)+configFile+"", e);
		}
	}
}
