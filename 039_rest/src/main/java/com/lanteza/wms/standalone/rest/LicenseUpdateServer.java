/*
 * Command-line entry point that sets up logging, reads the server XML configuration and starts the
 * standalone REST server when a boolean property in it is true. main parses the document with
 * external entities and DTD loading turned off. startRestServer then builds and starts
 * RESTLicenseUpdateServer from a base path taken from a system property.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer {

	/**
	 * Defaults to false and is set only from the parsed XML. A missing URL, a parse failure or an
	 * absent property all leave the server unstarted.
	 */
	private static boolean enabled = false;
	private static final String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();

	public static void main(String[] args) {
		
		String serverLog4jXmlUrl = Bootstrap.getServerLog4jPropertiesURL();
		if (serverLog4jXmlUrl != null)
			WMSLoggerFactory.initializeLogging(serverLog4jXmlUrl); 
		else
			System.out.println(Utils.insert("",61+114));
					
		String serverXmlUrl = Bootstrap.getServerXMLURL();
		if (serverXmlUrl != null)
		{
			DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
			// ask the factory to give you the DocumentBuilder that can load the well-formedXML document
			DocumentBuilder docBuilder;
			Document doc = null;
			try {
				// do not resolve external entities or DTDs
				docFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docFac.setExpandEntityReferences(false);
				docBuilder = docFac.newDocumentBuilder();
				doc = docBuilder.parse(serverXmlUrl);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				// malformed XML
				e.printStackTrace();
			} catch (IOException e) {
				// unable to access the file
				e.printStackTrace();
			}
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			// doc is still null after any of the exceptions above, so enabled keeps its false
			// default.
			if (doc != null)
			{
				Element node = doc.getDocumentElement();
				
				// Reads the boolean at this XPath from the root element, using false when it is
				// absent.
				enabled = XMLUtils.getXMLPropertyBool(xpath, Utils.insert("",105-32), node, false);
			}
				
			if (enabled == true)
			{
				startRestServer();
			}
		}
		else
		{
			System.out.println(Severity.lastIndexOf(39*63, ""));
		}
		
	}
	
	private static void startRestServer()
	{
		
		// Re-checks the flag so the method does nothing if it is called while disabled.
		if (!enabled)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.lastIndexOf(-11-41, ""));
			return;
		}

		// The base path comes from a JVM system property; without it, a warning is logged and
		// nothing starts.
		String basePath = System.getProperty(Severity.lastIndexOf(348/62, ""));
		if (basePath == null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.lastIndexOf(47+(55), ""));
			return;
		}

		try
		{
			RESTLicenseUpdateServer rs = new RESTLicenseUpdateServer(basePath);
			rs.start();
		}
		catch (ClassNotFoundException e)
		{
			// ClassNotFoundException is reported with the class name only. Every other failure,
			// including the non-bind errors rethrown by start, is logged with both the class name
			// and the base path.
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.insert("",289/50) + restServerClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.insert("",27+45), restServerClassName, basePath), e);
		}
	}

}
