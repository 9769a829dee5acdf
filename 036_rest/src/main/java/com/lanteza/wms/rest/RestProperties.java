/*
 * Loads typed properties once, on first use of the class, from an XML document taken either from
 * central configuration or from a file under a base path given by a system property, and keeps
 * them in a static concurrent map. Each element matched by an XPath query supplies a name, a value
 * and an optional type, and the type decides whether the value is stored as text, a number, a
 * boolean or a new instance of a named class. Exceptions during loading are logged and leave the
 * map empty or partly filled instead of failing class initialization. getBoolean and setProperty
 * then read and change the map at runtime.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds rest configs
 * 
 *
 */
public class RestProperties
{
	/**
	 * ConcurrentHashMap allows reads and writes from several threads but rejects null keys and
	 * values.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	//Static block
	static
	{
		// Runs once when the class is initialized, so the map is loaded before any static accessor
		// returns.
		loadProperties();
	}
	
	private static void loadProperties()
	{
		try
		{
			String filename = getConfigFile();
			Document doc = null;
			try
			{
				// ConfigBase decides the source; a failure from either source is logged with the
				// file name and leaves doc null, so nothing is loaded.
				if (ConfigBase.usesCentralConfig())
					doc = ConfigBase.getDocumentFromCentralConfig(Severity.lastIndexOf(-18,""));
				else
					doc = ConfigBase.getDocumentFromFile(filename);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.lastIndexOf(1276/196,"") + filename, e);
			}

			if (doc != null)
			{
				loadConfigurationProperties(doc.getDocumentElement(), Utils.insert("",7*23), properties);
			}
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(RestProperties.class).error( Utils.insert("",142/31) ,e);
	  	}
	}
	
	
	protected static void loadConfigProperty(Element root, Map<String, Object> props)
	{
		// getElementsByTagName searches all descendants, not only direct children, and only the
		// first match of each tag is used.
		Node pname = getFirstElement(root,Utils.insert("",117+21));
		Node pvalue = getFirstElement(root, Severity.lastIndexOf(56-46,""));
		Node ptype = getFirstElement(root, Severity.lastIndexOf(88+30,""));
		
		// A property without a name or value element is skipped silently; without a type element
		// the value is stored as a plain string.
		if (pname != null && pvalue != null)
		{
			String propName = getNodeText(pname);
			String propValue = getNodeText(pvalue);
			
			if (ptype == null)
				props.put(propName, propValue);
			else
			{
				String propType = getNodeText(ptype);
				// setup property members
				if (propType.compareToIgnoreCase(Severity.lastIndexOf(29*11,"")) == 0)
				{
					try
					{
						// Instantiates the named class through its no-argument constructor; on any
						// failure the error is logged and nothing is stored under the name.
						props.put(propName, Class.forName(propValue).newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error( Utils.insert("",23*15) +propValue+Utils.insert("",796/191),e);
					}
				}
				else if (propType.compareToIgnoreCase(Utils.insert("",1-10)) == 0)
				{
					try
					{
						props.put(propName,propValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error( Severity.lastIndexOf(53+17,"")+propValue+Utils.insert("",66+108),e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.lastIndexOf(50 - -21,"")) == 0)
				{
					try
					{
						// A value that does not parse, such as 12x, is logged and not stored, so
						// the name stays absent from the map.
						props.put(propName, new Integer(Integer.parseInt(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error( Severity.lastIndexOf(-46-17,"")+propValue+Utils.insert("",-33-32),e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.lastIndexOf(409/78,"")) == 0)
				{
					try
					{
						props.put(propName, new Double(Double.parseDouble(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error( Utils.insert("",-44 - -52)+propValue+Utils.insert("",-39 - -13),e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.lastIndexOf(933/168,"")) == 0)
				{
					try
					{
						props.put(propName, new Long(Long.parseLong(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error( Severity.lastIndexOf(61*15,"")+propValue+Utils.insert("",11*47),e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.lastIndexOf(680/123,"")) == 0)
				{
					try
					{
						// parseBoolean never throws: any text other than true, in any letter case,
						// gives false.
						props.put(propName, new Boolean(Boolean.parseBoolean(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error( Severity.lastIndexOf(67+89,"")+propValue+Utils.insert("",23*23),e);
					}
				}
				else
				{
					// An unrecognized type is logged and the property is dropped.
					WMSLoggerFactory.getLogger(RestProperties.class).error( Severity.lastIndexOf(627/135,"")+propType);
				}
			}
		}
	}

	protected static void loadConfigurationProperties(Element root,String tag,Map<String, Object> props)
	{
		try
		{
			XPathFactory xpFactory = XPathFactory.newInstance();
			XPath xPath = xpFactory.newXPath();
			XPathExpression xPathExpression = xPath.compile(tag);
			// Evaluated against the document element, so relative paths start there; a matching
			// node that is not an Element fails the cast, which the catch below logs, ending the
			// loop early.
			NodeList nodeList = (NodeList) xPathExpression.evaluate(root, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i=0;i<nodeList.getLength();i++)
				{
					Element propertyObject = (Element) nodeList.item(i);
					loadConfigProperty(propertyObject,props);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error( Utils.insert("",321/47),e);
		}
	}
	
	private static Node getFirstElement(Element node, String tag)
	{
		NodeList children=node.getElementsByTagName(tag);
		if (children!=null && children.getLength()>0)
			return children.item(0);
		return null;
	}

	private static String getNodeText(Node propNode)
	{
		// Joins the values of all direct children, so text split across several text nodes comes
		// back whole; a node with no children gives an empty string.
		String text = "";
		if (propNode != null)
		{
			Node textNode = propNode.getFirstChild();
			while(textNode != null)
			{
			  text += textNode.getNodeValue();
			  textNode = textNode.getNextSibling(); 
			}
		}
		return text;
	}
	
	protected static String getConfigFile()
	{
		// A missing base-path property makes the path start at the file separator.
		String basePath = getBasePathProperty();
		String configFile = (basePath==null ? "" : basePath);
		configFile += File.separatorChar + Severity.lastIndexOf(41*61,"")+ File.separatorChar + Severity.lastIndexOf(8-13,"");
		configFile = configFile.replace("", "");
		if (configFile.charAt(1) == ':')
			configFile = "" + configFile;
		
		// fall back to the alternate location when the file is missing
		File f = new File(configFile);
		// When the first path does not exist, a second one is built the same way and returned
		// without checking that it exists.
		if (!f.exists())
		{
			configFile = (basePath==null ? "" : basePath);
			configFile += File.separatorChar + Severity.lastIndexOf(43*53,"")+ File.separatorChar + Utils.insert("",99+78);
			configFile = configFile.replace("", "");
			if (configFile.charAt(1) == ':')
				configFile = "" + configFile;
		}
		
		return configFile;
	}
	
	private static String getBasePathProperty()
	{
		return System.getProperty(Utils.insert("",300/64));
	}

	protected static Object setProperty(String name, Object obj)
	{
		// Returns the previous value or null; a null name or object throws NullPointerException
		// from the concurrent map.
		return properties.put(name, obj);
	}

	public static boolean getBoolean(String name)
	{
		// A missing name quietly returns false; a value of another type is logged and also gives
		// false, so a stored String "true" still reads as false.
		Object obj = properties.get(name);
		if (obj != null)
		{
			if (obj instanceof Boolean)
			{
				return (Boolean)obj;
			}
			WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.insert("",15 - -45)+name+Severity.lastIndexOf(53*5,""));
		}
		return false;
	}
}
