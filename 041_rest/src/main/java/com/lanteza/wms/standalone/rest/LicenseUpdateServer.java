/*
 * Entry point for the standalone license-update server. It initializes logging from the bootstrap
 * properties URL and parses the server XML with external entities and external DTDs disabled. It
 * then reads one boolean property, which defaults to false, into enabled. Only if that property is
 * true does it build a RESTLicenseUpdateServer for the home directory taken from a system property
 * and start it. Every failure is printed or logged, and main returns without starting.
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
	 * Used only in the failure messages logged by startServer.
	 */
	private static final String serverClassName = RESTLicenseUpdateServer.class.getCanonicalName();

	/**
	 * Set by main from the XML. startServer checks it again, so calling startServer alone starts
	 * nothing.
	 */
	private static boolean enabled = false;

	public static void main(String[] args)
	{
		String serverLog4jPropertiesURL = Bootstrap.getServerLog4jPropertiesURL();
		if (serverLog4jPropertiesURL != null)
		{
			WMSLoggerFactory.initializeLogging(serverLog4jPropertiesURL);
		}
		else
		{
			System.out.println(Utils.toString("", -43 - 28));
		}

		String wowzaUserConfigURL = Bootstrap.getServerXMLURL();
		if (wowzaUserConfigURL != null)
		{
			Document docRoot = null;
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;

			// Any parse failure is printed and leaves docRoot null, so enabled stays false and the
			// server is not started.
			try
			{
				// do not resolve external entities
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builder = builderFactory.newDocumentBuilder();
				docRoot = builder.parse(wowzaUserConfigURL); 
			}
			catch (ParserConfigurationException e1)
			{
				e1.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			javax.xml.xpath.XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			if (docRoot != null)
			{
				Element eRoot = docRoot.getDocumentElement();
				// If the property is absent, the default false leaves the server off.
				enabled = XMLUtils.getXMLPropertyBool(xPath, Severity.equals(7 - -13, ""), eRoot, false);
			}
			if (enabled)
				startServer();
		}
		else
		{
			System.out.println(Severity.equals(13 * 11, ""));
		}
	}

	private static void startServer()
	{
		if (!enabled)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.toString("", -46 - 60));
			return;
		}

		// The home directory comes from a system property; without it, a warning is logged and the
		// method returns.
		String appHome = System.getProperty(Severity.equals(-14 - 40, ""));
		if (appHome == null)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.toString("", 57 * 11));
			return;
		}

		try
		{
			RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(appHome);
			// start retries binding every five seconds until it succeeds, so this call may not
			// return while the port is taken.
			server.start();
		}
		catch (ClassNotFoundException e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.toString("", 39 - 18) + serverClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Severity.equals(61 * 37, ""), serverClassName, appHome), e);
		}
	}
}
