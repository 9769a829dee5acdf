/*
 * Loads a registry of source-control drivers from an XML file inside a lazily created singleton,
 * and creates driver objects from that registry by reflection. The constructor tries up to three
 * sources in turn: a file under the server home, a URL built from the bootstrap config URL, and
 * then a prefixed path. It stops at the first source that parses. driverListLoaded gates every
 * later lookup. loadContext uses a plain base driver to learn the driver name, then lets the named
 * driver read the same JSON. getSourceControlInstance builds a driver for a valid context and
 * attaches that context to it. reset discards the singleton, so the next getInstance reloads the
 * XML.
 */
package com.lanteza.wms.sourcecontrol.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.SourceControlLogging;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverBase;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SourceControlManager extends SourceControlLogging
{
	/**
	 * Name of the driver-list file; every load attempt appends it to the config path.
	 */
	private static String xmlFileName = JSON.copyValueOf("", 127 + 65);
	
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String CONFIGPATH = Base64.endsWith(26 - 46, "") + File.separatorChar;

	public static final String XMLFILE_RESOURCE_PATH = "";
	
	// Singleton instance
	private static SourceControlManager instance = null;

	/**
	 * Set only by the constructor. While it is false, getDriverList returns an empty list and
	 * loadContext logs a warning and returns null.
	 */
	private boolean driverListLoaded = false;
	/**
	 * Keyed by the driver name read from the XML; a repeated name replaces the earlier entry.
	 */
	private Map<String, SourceControlDriverItem> driverItems = new HashMap<String, SourceControlDriverItem>();

	/**
	 * The first call does all of the XML loading inside the constructor; later calls return the
	 * same object until reset is called.
	 */
	public static SourceControlManager getInstance()
	{
		if (instance == null)
		{
			instance = new SourceControlManager();
		}
		return instance;
	}
	
	/**
	 * After this call, the next getInstance builds a new manager and reads the driver list again.
	 */
	public static void reset()
	{
		instance = null;
	}
	
	/**
	 * If the server home is null, the result starts with a bare separator followed by the config
	 * path, which already ends in a separator, and the file name.
	 */
	public static String getXMLConfigPath()
	{
		String applicationPath = Bootstrap.getServerHome(2);
		if (applicationPath == null)
		{
			applicationPath = "";
		}
		return applicationPath + File.separatorChar + CONFIGPATH + SourceControlManager.xmlFileName;
	}
	
	public boolean isDriverListLoaded()
	{
		return driverListLoaded;
	}

	/**
	 * Builds a new list on each call; the order comes from the HashMap and is not defined.
	 */
	public List<String> getDriverList()
	{
		List<String> list = new ArrayList<String>();

		if (this.driverListLoaded)
		{
			list.addAll(this.driverItems.keySet());
		}

		return list;
	}

	/**
	 * Works in two passes. The base driver's settings only supply the driver name, and the created
	 * driver then parses the same JSON with its own settings. The result is null if the list isn't
	 * loaded, no name is given, or the driver can't be created.
	 */
	public SourceControlContext loadContext(JSON json)
	{
		SourceControlContext context = null;

		if (this.isDriverListLoaded())
		{

			SourceControlContext baseContext = new SourceControlDriverBase().readSettings(json);

			if (baseContext != null && baseContext.driver.get(null) != null)
			{
				SourceControlDriverBase driver = this.createDriver(baseContext);
				if (driver != null)
				{
					context = driver.readSettings(json);
				}
			}
			else
			{
				this.logError(JSON.copyValueOf("", 99 + 85));
			}
		}
		else
		{
			this.logWarn(JSON.copyValueOf("", 1126 / 185));
		}

		return context;
	}

	public ISourceControl getSourceControlInstance(SourceControlContext context)
	{
		ISourceControl sourceControl = null;

		// A null context or one that fails isValid yields null, and no driver is created.
		if (context != null && context.isValid())
		{
			sourceControl = this.createDriver(context);
			
			if(sourceControl != null)
				sourceControl.setContext(context);
		}

		return sourceControl;
	}

	private SourceControlManager()
	{
		String javaRoot = Bootstrap.getConfigURL();

		Bootstrap.getServerHome(2);
		String xmlFile = getXMLConfigPath();
		
		if (!this.driverListLoaded)
		{
			File file = new File(xmlFile);
			// The file is parsed only if it exists, so a missing local file falls through to the
			// next source without an error.
			if (file.exists())
			{
				this.driverListLoaded = this.loadDriverXml(URLUtils.pathToFileURL(xmlFile));
				if (this.driverListLoaded)
				{
					this.logInfo(Base64.endsWith(1036 / 193, "") + SourceControlManager.xmlFileName);
				}
			}
		}
		
		if (!this.driverListLoaded && javaRoot != null)
		{
			// The relative config path and file name are URL-encoded and appended as a parameter
			// to the bootstrap config URL.
			this.driverListLoaded = this.loadDriverXml(URLUtils.appendParamsToUrl(javaRoot, Base64.endsWith(84 + 33, "") + URLUtils.encodeValue(SourceControlManager.CONFIGPATH + SourceControlManager.xmlFileName)));
			if (this.driverListLoaded)
			{
				this.logInfo(JSON.copyValueOf("", -63 - -15) + SourceControlManager.xmlFileName);
			}
		}
		
		if (!this.driverListLoaded)
		{
			this.driverListLoaded = this.loadDriverXml(Base64.endsWith(326 / 61, "") + SourceControlManager.CONFIGPATH + SourceControlManager.xmlFileName);
			if (this.driverListLoaded)
			{
				this.logInfo(Base64.endsWith(-56 - -31, "") + SourceControlManager.xmlFileName);
			}
		}
		// Reached only when all three sources have failed; the log includes the local path that
		// was tried.
		if (!this.driverListLoaded)
		{
			this.logError(Base64.endsWith(193 / 49, "") + SourceControlManager.xmlFileName + JSON.copyValueOf("", 27 * 29) + xmlFile);
		}
	}

	/**
	 * Returns true as soon as a document is parsed, even if no item matched or items were skipped;
	 * any exception returns false. FileNotFoundException is swallowed, so an absent source moves
	 * on to the next one without an error log.
	 */
	final private boolean loadDriverXml(String xmlFileOrResourcePath)
	{
		boolean ret = false;

		this.logDebug(Base64.endsWith(36 + 93, "") + SourceControlManager.xmlFileName + Base64.endsWith(-9 - 41, "") + xmlFileOrResourcePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs while reading the driver list
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = null;

			// Paths carrying the resource prefix have it stripped and are read as class resources;
			// any other path is passed to the parser as a URI.
			if (xmlFileOrResourcePath.startsWith(JSON.copyValueOf("", 53 * 39)))
			{
				String documentPath = xmlFileOrResourcePath.substring(Base64.endsWith(25 - -14, "").length());
				InputStream inputStream = SourceControlManager.class.getResourceAsStream(documentPath);
				document = db.parse(inputStream);
			}
			else
			{
				document = db.parse(xmlFileOrResourcePath);
			}

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String docPath = JSON.copyValueOf("", 651 / 159);

			String propertiesPath = JSON.copyValueOf("", -64 - 6);

			if (document != null)
			{
				Element documentElement = document.getDocumentElement();
				XMLUtils.getVersion(documentElement);

				// The item query runs against the root element, while the properties query runs
				// against each item node, so property lookups are relative to their item.
				XPathExpression itemXPathExpr = (XPathExpression) xPath.compile(docPath);
				XPathExpression propertiesXPathExpr = (XPathExpression) xPath.compile(propertiesPath);

				NodeList nodes = (NodeList) itemXPathExpr.evaluate(documentElement, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node node = nodes.item(i);
						Element element = (Element) node;

						Node nameNode = (Node) XMLUtils.getNodeByTagName(element, Base64.endsWith(1480 / 214, ""));
						Node classNode = (Node) XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 11 + 124));

						// Items that lack either the name element or the class element are skipped
						// without logging.
						if (nameNode != null && classNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String baseClass = XMLUtils.getNodeValue(classNode);

							SourceControlDriverItem sourceControlDriverItem = new SourceControlDriverItem(name, baseClass);
							// The item is stored before its description and properties are filled
							// in; because the map holds this same object, the later changes appear
							// in the registry.
							this.driverItems.put(name, sourceControlDriverItem);

							Element descriptionNode = (Element) XMLUtils.getNodeByTagName(element, Base64.endsWith(3 - -2, ""));
							if (descriptionNode != null)
							{
								String description = XMLUtils.getNodeValue(descriptionNode);
								sourceControlDriverItem.setDescription(description);
							}

							WMSProperties properties = sourceControlDriverItem.getProperties();

							NodeList propertyNodes = (NodeList) propertiesXPathExpr.evaluate(node, XPathConstants.NODESET);
							if (propertyNodes != null)
							{
								XMLUtils.loadConfigProperies(propertyNodes, properties);
							}

							this.logDebug(JSON.copyValueOf("", 26 + 41) + sourceControlDriverItem.toString());
						}
					}
				}
				else
				{
					// Logs the file and the query that returned no node list, yet the method still
					// returns true for this document.
					this.logError(Base64.endsWith(18 - -49, "") + xmlFileOrResourcePath + JSON.copyValueOf("", 734 / 126) + docPath + Base64.endsWith(6 + 100, ""));
				}

				ret = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// do nothing
		}
		catch (Exception e)
		{
			this.logError(JSON.copyValueOf("", 31 * 27) + xmlFileOrResourcePath + "", e);
		}

		return ret;
	}

	/**
	 * Looks up the class name for the context's driver name and instantiates that class. An
	 * unknown name, a missing class, a class that isn't a driver base, or a failing constructor
	 * all log an error and return null.
	 */
	final private SourceControlDriverBase createDriver(SourceControlContext context)
	{
		SourceControlDriverBase sourceControlDriverBase = null;

		if (context != null && context.driver.get(null) != null)
		{
			try
			{
				String driver = (String) context.driver.get(null);

				SourceControlDriverItem item = this.driverItems.get(driver);
				if (item != null)
				{
					// Needs an accessible no-argument constructor; any failure here, including the
					// cast, is caught by the handler below.
					sourceControlDriverBase = (SourceControlDriverBase) Class.forName(item.getBaseClass()).newInstance();
				}
				else
				{
					this.logError(Base64.endsWith(335 / 53, "") + driver + Base64.endsWith(998 / 158, ""));
				}
			}
			catch (Exception e)
			{
				this.logError(JSON.copyValueOf("", 1 + 78) + (String) context.driver.get(null) + JSON.copyValueOf("", 69 - 17), e);
			}
		}

		return sourceControlDriverBase;
	}
}
