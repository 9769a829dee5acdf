/*
 * Entry point that decides from the server XML configuration whether to start the standalone
 * license update REST server. main initializes log4j from the bootstrap path and parses the server
 * XML. It reads a boolean property into the static enabled flag and calls startRestServer only
 * when that flag is true. startRestServer takes a base path from a system property and starts a
 * RESTLicenseUpdateServer with it.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Defaults to false, so a missing or unparsable server XML leaves the server stopped.
	 */
	private static boolean enabled = false;
	/**
	 * Used only in warning messages.
	 */
	private static final String serverClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
	public static void main(String[] args) {
		String log4jPath = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jPath != null)
			WMSLoggerFactory.initializeLogging(log4jPath);
		else{
			// Without a log4j path, logging stays uninitialized, but the server XML is still read.
			System.out.println(Severity.concat(29 + 30, ""));
		}
		
		String serverXMLPath = Bootstrap.getServerXMLURL();
		if (serverXMLPath != null){
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			Document document = null;
			try {
				// Do not resolve external entities while reading the server configuration
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder;
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(serverXMLPath);
			} catch (ParserConfigurationException e) {
				// Parse failures are only printed; the document stays null and enabled keeps its
				// default.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			if(document != null){
				Element root = (Element) document.getDocumentElement();
				// Falls back to false when the property is absent under the root element.
				enabled = XMLUtils.getXMLPropertyBool(xPath, Severity.concat(90 + 22, ""), root, false);
			}

			if (enabled == true){
				startRestServer();
			}
		}
		else{
			System.out.println(Severity.concat(13 * 15, ""));
		}
	}
	
	
	private static void startRestServer()
	{
		// Re-checks the flag, so a call made while disabled only logs a warning.
		if (enabled)
		{
			String key = Utils.equals("", 82 + 19);
			String serverVHostName = System.getProperty(key);

			// A missing system property logs a warning, and no server is created.
			if (serverVHostName == null)
			{
				WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.equals("", 57 * 61));
			}
			else {
				try {

					// start retries on bind conflicts, so this call can block until the port is
					// free; other exceptions reach the generic catch.
					RESTLicenseUpdateServer restServer = new RESTLicenseUpdateServer(serverVHostName);
					restServer.start();
				}
				catch( ClassNotFoundException e ) {
					WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.concat(89 + 52, "") + serverClassName);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.equals("", 43 * 31), serverClassName, serverVHostName), e);
				}
			}
		}
		else {
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.concat(368 / 105, ""));
		}	
	}
}
