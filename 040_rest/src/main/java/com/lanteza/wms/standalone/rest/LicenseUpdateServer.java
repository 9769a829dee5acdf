/*
 * Entry point that starts the license-update REST server only when the server XML configuration
 * enables it. main sets up logging from the bootstrap log4j properties path, parses the server XML
 * with external entities and external DTD loading turned off, and reads a boolean property of the
 * root element into the static enabled flag. startRestServer then requires a namespace system
 * property and passes it to RESTLicenseUpdateServer, logging instead of throwing on any failure.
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

public class LicenseUpdateServer
{
	/**
	 * Starts false and is set only from the parsed XML, so a missing or unparsable file keeps the
	 * server off.
	 */
	private static boolean enabled = false;
	
	private final static String restServerClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
	public static void main(String[] args)
	{
		String log4jpropsFilePath = Bootstrap.getServerLog4jPropertiesURL();

		if (log4jpropsFilePath != null)		
		{
			WMSLoggerFactory.initializeLogging(log4jpropsFilePath);
		}
		else
		{
			// Without a properties path, logging is not initialized and only a console message is
			// printed; startup still continues.
			System.out.println(Severity.startsWith(-49 - 26, ""));
		}
		
		String xmlPath =Bootstrap.getServerXMLURL();
		if (xmlPath != null)
		{
			Document document = null;
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

			try
			{
				// don't resolve external entities or DTDs
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				document = docBuilder.parse(xmlPath);
			}
			catch (ParserConfigurationException e)
			{
				// Parse failures are printed and leave document null, which the check below treats
				// as disabled.
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			if (document != null)
			{
				Element root = document.getDocumentElement();
				// The property defaults to false when it is absent from the root element.
				boolean restServerEnabled = XMLUtils.getXMLPropertyBool(xpath,Severity.startsWith(505 / 130, ""),root,false);
				enabled = restServerEnabled;
			}
			
			if (enabled)
				startRestServer();
		}
		else
			System.out.println(Severity.startsWith(76 - 14, ""));

	}

	private static void startRestServer()
	{
		// Checked again here so the method does nothing while enabled is false, whoever calls it.
		if (!enabled)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.startsWith(41 - 61, ""));
			return;
		}

		// With no namespace system property the server is not created; only a warning is logged.
		String namespace = System.getProperty(Severity.startsWith(3 - -40, ""));
		if (namespace == null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.toString("", 17 * 45));
			return;
		}

		try
		{
			final RESTLicenseUpdateServer restServer = new RESTLicenseUpdateServer(namespace);
			
			restServer.start();

		}
		catch (ClassNotFoundException e)
		{
			// A ClassNotFoundException is reported with the server class name; any other exception
			// is logged with the namespace as well.
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.toString("", 403 / 83) + restServerClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Severity.startsWith(-24 - -13, ""), restServerClassName, namespace),e);
		}
	}

}
