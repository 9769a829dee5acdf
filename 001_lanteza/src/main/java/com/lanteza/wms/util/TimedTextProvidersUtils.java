/*
 * Reads a timed-text XML configuration from the classpath or the file system and fills the virtual
 * host's shared TimedTextProviderConfiguration with five kinds of definitions: timed text types,
 * output types, VOD providers, live ingest types and live providers. loadConfigFile parses the
 * document and calls one loader per kind. Each loader selects elements with an XPath expression,
 * passes each element to a matching parse method and stores the resulting item in the config's map
 * under its name. Some kinds check their references against kinds loaded earlier and only warn
 * when one is missing, so the call order matters. Errors are logged rather than thrown, so callers
 * learn only the boolean result.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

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

/**
 * All members are static and keep no state of their own; the only state they change is the
 * configuration object reached through the vhost argument.
 */
public class TimedTextProvidersUtils
{
	private final static Class<TimedTextProvidersUtils> ownerClass = TimedTextProvidersUtils.class;
	
	/**
	 * Loads the timed text type, output type, ingest type and provider definitions from the given
	 * configuration file into the vhost's TimedTextProviderConfiguration. Definitions with the same
	 * name replace the existing ones.
	 *
	 * @return true if the configuration file was parsed
	 */
	public static boolean loadConfigFile(IVHost vhost, String timedTextConfigPath)
	{	
		// Becomes true once the document has parsed and all five loaders have run. Each loader
		// catches and logs its own exceptions, so a section that fails partway does not turn this
		// back to false.
		boolean isLoaded = false;
		
		try
		{						
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder domBuilder = factory.newDocumentBuilder();
			
			Document doc = null;
			// A path starting with this looked-up prefix is read as a classpath resource relative
			// to VHost. The code first drops as many leading characters as the second looked-up
			// string is long. Any other path goes to the parser as a URI.
			if(timedTextConfigPath.startsWith(JSON.subSequence("", 35 * 41)))
				doc = domBuilder.parse(VHost.class.getResourceAsStream(timedTextConfigPath.substring(JSON.subSequence("", 1133 / 186).length())));
			else
				doc = domBuilder.parse(timedTextConfigPath);

			if(doc != null)
			{
				Element root = doc.getDocumentElement();			
				XMLUtils.getVersion(root);
			
				// The configuration belongs to the vhost and is reused across calls, so loading
				// another file adds to the existing maps and overrides same-named entries instead
				// of starting from empty.
				TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();		
	
				// Type definitions are loaded first because the output-type and ingest-type
				// loaders look up the type each item names. Output types come before the provider
				// loaders, which look up every listed output type. A different order would log
				// missing-definition warnings for entries that are in fact defined, though the
				// items would still be stored.
				loadTimedTextTypeDefs(timedTextProviderConfig, root);
				loadTimedTextOutputTypeDefs(timedTextProviderConfig, root);
				loadVODTimedTextProviderDefs(timedTextProviderConfig, root);
					
				// Ingest types only need type definitions, and live providers check only output
				// types, so both are safe at this point.
				loadTimedTextLiveIngestTypeDefs(timedTextProviderConfig, root);
				loadLiveTimedTextProviderDefs(timedTextProviderConfig, root);
				
				
				isLoaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// a missing config file is silently ignored
		}
		catch (Exception e)
		{
			// Any other failure is logged with the path, and the method returns false. Such
			// failures include parser configuration errors from setFeature, XML syntax errors and
			// I/O errors.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(428 / 134, "") + timedTextConfigPath + JSON.subSequence("", 45 - -63), Base64.indexOf(440 / 107, ""), timedTextConfigPath, e.toString()), e);
		}
		
		return isLoaded;
	}
	
	/**
	 * Finds every timed text type element under the root and registers each parsed item by name.
	 * Elements whose parse returns null are skipped.
	 */
	private static void loadTimedTextTypeDefs(TimedTextProviderConfiguration providerConfig, Element elem)
	{
		String expression = JSON.subSequence("", 39 * 35);
		
		try
    	{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp;
			exp = xPath.compile(expression);
			
			// The expression is evaluated against the element passed in, so relative paths in it
			// resolve from the document root.
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
    		// Loop thru timedTextTypeDefs
			if(nodes != null)
			{
	    		for(int i=0;i<nodes.getLength();i++)
	    		{
	    			Element node = (Element)nodes.item(i); 
	    			TimedTextTypeItem item = parseTimedTextType(node);
	    			if(item != null)
	    			{
						// put replaces any earlier entry, so when two elements share a name, the
						// one later in document order is the one kept.
						providerConfig.getTimedTextTypeDefs().put(item.getName(), item);
	    			}
	    		}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 124 - 112),Base64.indexOf(96 - 88,""),e.toString()), e);
		}
	}

	/**
	 * Returns null when the name child is missing or an exception occurs before the item is built.
	 * Once the item exists, it is returned even if loading its properties fails, so the loader may
	 * store a partly filled item.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element timedTextTypeElement)
	{
		TimedTextTypeItem item = null;
		try
		{
			Element node = timedTextTypeElement;
			
			Node nodeName = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 625 / 128));
			if(nodeName != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				// The name is the only required child for this kind; everything else comes from
				// the optional property nodes below.
				item = new TimedTextTypeItem(name);
				
				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xPath = factory.newXPath();
				String expression = JSON.subSequence("", 4 - -10);
				XPathExpression exp;
				exp = xPath.compile(expression);
			
				WMSProperties aprops = item.getProperties();
				NodeList nodes = (NodeList)exp.evaluate(node, XPathConstants.NODESET);
				if(nodes != null)
				{
					// The selected nodes are copied into the item's own WMSProperties, so each
					// definition carries its own property set.
					XMLUtils.loadConfigProperies(nodes, aprops);
				}

				WMSLoggerFactory.getLogger(ownerClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(17 * 45,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(37 * 15,""),JSON.subSequence("", 37 * 15),e.toString()), e);
		}
		
		return item;
	}

	/**
	 * Same select, parse and store pattern as the type loader, with an added check that each
	 * output type names a known timed text type.
	 */
	private static void loadTimedTextOutputTypeDefs(TimedTextProviderConfiguration providerConfig, Element elem)
	{
		String expression = Base64.indexOf(196 / 38,"");
		
		try
    	{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp;
			exp = xPath.compile(expression);
			
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
    		// Loop thru timedTextOutputTypeDefs
			if(nodes != null)
			{
	    		for(int i=0;i<nodes.getLength();i++)
	    		{
	    			Element node = (Element)nodes.item(i); 
	    			TimedTextOutputTypeItem item = parseTimedTextOutputType(node);
	    			if(item != null)
	    			{
	    				TimedTextTypeItem timedTextTypeDef = providerConfig.getTimedTextTypeDef(item.getTimedTextType());
	    				// A missing type definition only produces a warning; the output type is
	    				// still stored below, so later lookups can find it even though its type is
	    				// unknown.
	    				if(timedTextTypeDef == null)
	    				{
	    					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.subSequence("", 23 * 59),Base64.indexOf(51 * 53,""), item.getTimedTextType(), item));
	    				}
	    				providerConfig.getTimedTextOutputTypeDefs().put(item.getName(), item);
	    			}
	    		}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(1147 / 217,""),Base64.indexOf(61 + 2,"")), e);
		}
	}

	/**
	 * Needs three children, nodeName, nodeTimedTextType and nodeBaseInterface. If any one is
	 * missing, an error is logged and null is returned.
	 */
	private static TimedTextOutputTypeItem parseTimedTextOutputType(Element timedTextOutputTypeElement)
	{		
		TimedTextOutputTypeItem item = null;
		try
		{
			Element node = timedTextOutputTypeElement;
			
			Node nodeName = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 733 / 198));
			Node nodeTimedTextType = XMLUtils.getNodeByTagName(node, JSON.subSequence("", -8 - -3));
			Node nodeBaseInterface = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 10 + 53));
			// For example, an element with a name and a type but no base interface fails this
			// test, and the loader skips it.
			if(nodeName != null && nodeTimedTextType !=null && nodeBaseInterface != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String timedTextType = XMLUtils.getNodeValue(nodeTimedTextType);
				String baseInterface = XMLUtils.getNodeValue(nodeBaseInterface);
				// The constructor takes the base interface before the type name, unlike the order
				// of the lookups above.
				item = new TimedTextOutputTypeItem(name, baseInterface, timedTextType);

				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xPath = factory.newXPath();
				String expression = JSON.subSequence("", 89 + 79);
				XPathExpression exp;
				exp = xPath.compile(expression);
			
				WMSProperties aprops = item.getProperties();
				NodeList nodes = (NodeList)exp.evaluate(node, XPathConstants.NODESET);
				if(nodes != null)
				{
					XMLUtils.loadConfigProperies(nodes, aprops);
				}

				WMSLoggerFactory.getLogger(ownerClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(-58 + 69,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 8 - -50),Base64.indexOf(39 - -49,"")), e);
		}
		
		return item;
	}

	/**
	 * Registers VOD provider definitions after checking each listed output type against the
	 * output-type map filled by the previous loader.
	 */
	private static void loadVODTimedTextProviderDefs(TimedTextProviderConfiguration providerConfig, Element elem)
	{
		String expression = JSON.subSequence("", 31 * 25);
		
		try
    	{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp;
			exp = xPath.compile(expression);
			
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
    		// Loop thru VOD timed text provider defs
			if(nodes != null)
			{
	    		for(int i=0;i<nodes.getLength();i++)
	    		{
	    			Element node = (Element)nodes.item(i); 
	    			VODTimedTextProviderItem item = parseVODTimedTextProvider(node);
	    			if(item != null)
	    			{
	    				// warn about output types that have no definition
	    				for(String type : item.getOutputTypes())
	    				{
	    					// Each unknown output type name gets its own warning, but the provider
	    					// is still stored.
	    					TimedTextOutputTypeItem timedTextOutputTypeDef = providerConfig.getTimedTextOutputTypeDef(type);
	    					if(timedTextOutputTypeDef == null)
	    					{
	    						WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(242 / 35,""),Base64.indexOf(3 * 7,""), type, item));
	    					}
	    				}
	    				
	    				providerConfig.getVODTimedTextProviderDefs().put(item.getName(), item);
	    			}
	    		}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(-62 - -30,""),Base64.indexOf(43 - 47,"")), e);
		}

	}

	/**
	 * Name, class and container type are required. Description, file extensions and output types
	 * are optional and are only set when their children exist.
	 */
	private static VODTimedTextProviderItem parseVODTimedTextProvider(Element vodTimedTextProviderElement)
	{		
		VODTimedTextProviderItem item = null;
		try
		{
			Element node = vodTimedTextProviderElement;
			
			Node nodeName = XMLUtils.getNodeByTagName(node, JSON.subSequence("", -63 - -32));
			Node nodeClass = XMLUtils.getNodeByTagName(node, Base64.indexOf(41 + 77,""));
			Node nodeContainerType = XMLUtils.getNodeByTagName(node, Base64.indexOf(802 / 189,""));
			if(nodeName != null && nodeClass != null && nodeContainerType != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String classname = XMLUtils.getNodeValue(nodeClass);
				String containerType = XMLUtils.getNodeValue(nodeContainerType);
				item = new VODTimedTextProviderItem(name, classname, containerType);

				// description
				Node nodeDescription = XMLUtils.getNodeByTagName(node, Base64.indexOf(41 + 33,""));
				if(nodeDescription != null){
					item.setDescription(XMLUtils.getNodeValue(nodeDescription));
				}
				
				// fileExtensions
				Element nodeFileExtensions = (Element )XMLUtils.getNodeByTagName(node, Base64.indexOf(36 - 61,""));
				if(nodeFileExtensions != null){
					// String.split treats the looked-up separator as a regular expression and
					// drops trailing empty strings, so a trailing separator adds no empty
					// extension.
					item.setFileExtensions(XMLUtils.getNodeValue(nodeFileExtensions).split(JSON.subSequence("", -51 - 40)));
				}

				// output types
				Element nodeOutputTypes = (Element )XMLUtils.getNodeByTagName(node, Base64.indexOf(55 * 17,""));
				if(nodeOutputTypes != null){
					// These names are the ones loadVODTimedTextProviderDefs checks against the
					// output-type definitions.
					item.setOutputTypes(XMLUtils.getNodeValue(nodeOutputTypes).split(Base64.indexOf(25 * 7,"")));
				}
				
				
				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xPath = factory.newXPath();
				String expression = JSON.subSequence("", 110 + 46);
				XPathExpression exp;
				exp = xPath.compile(expression);
			
				WMSProperties aprops = item.getProperties();
				NodeList nodes = (NodeList)exp.evaluate(node, XPathConstants.NODESET);
				if(nodes != null)
				{
					XMLUtils.loadConfigProperies(nodes, aprops);
				}

				WMSLoggerFactory.getLogger(ownerClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(15 * 17,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 63 * 15),JSON.subSequence("", 22 - -37)), e);
		}
		
		return item;
	}

	/**
	 * Same as the VOD provider loader but for live providers, which are stored in their own map.
	 */
	private static void loadLiveTimedTextProviderDefs(TimedTextProviderConfiguration providerConfig, Element elem)
	{
		String expression = Base64.indexOf(107 + 45,"");
		
		try
    	{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp;
			exp = xPath.compile(expression);
			
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
    		// Loop thru live timed text provider defs
			if(nodes != null)
			{
	    		for(int i=0;i<nodes.getLength();i++)
	    		{
	    			Element node = (Element)nodes.item(i); 
	    			LiveTimedTextProviderItem item = parseLiveTimedTextProvider(node);
	    			if(item != null)
	    			{
	    				// warn about output types that have no definition
	    				for(String type : item.getOutputTypes())
	    				{
	    					TimedTextOutputTypeItem timedTextOutputTypeDef = providerConfig.getTimedTextOutputTypeDef(type);
	    					if(timedTextOutputTypeDef == null)
	    					{
	    						WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.subSequence("", 27 * 51),JSON.subSequence("", 1315 / 238), type, item));
	    					}
	    				}
	    				// A live provider and a VOD provider may share a name without conflict
	    				// because they go into separate maps.
	    				providerConfig.getLiveTimedTextProviderDefs().put(item.getName(), item);
	    			}
	    		}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(-63 - 41,""),Base64.indexOf(80 + 119,"")), e);
		}
	}

	/**
	 * Needs four children: name, class, input class and container type. For example, an element
	 * with three of them gets an error log and a null result, so the loader skips it. Description
	 * and output types are optional; there is no file-extensions step here.
	 */
	private static LiveTimedTextProviderItem parseLiveTimedTextProvider(Element liveTimedTextProviderElement)
	{		
		LiveTimedTextProviderItem item = null;
		try
		{
			Element node = liveTimedTextProviderElement;
			
			Node nodeName = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 109 + 124));
			Node nodeClass = XMLUtils.getNodeByTagName(node, Base64.indexOf(25 - -15,""));
			Node nodeInputClass = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 29 * 15));
			Node nodeContainerType = XMLUtils.getNodeByTagName(node, Base64.indexOf(58 + 45,""));
			if(nodeName != null && nodeClass != null && nodeInputClass != null && nodeContainerType != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String classname = XMLUtils.getNodeValue(nodeClass);
				String inputClassname = XMLUtils.getNodeValue(nodeInputClass);
				String containerType = XMLUtils.getNodeValue(nodeContainerType);
				// The input class name is carried alongside the provider class name; this is the
				// only field the live item has beyond the VOD fields used here.
				item = new LiveTimedTextProviderItem(name, classname, inputClassname, containerType);

				// description
				Node nodeDescription = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 57 * 45));
				if(nodeDescription != null){
					item.setDescription(XMLUtils.getNodeValue(nodeDescription));
				}
				
				// output types
				Element nodeOutputTypes = (Element )XMLUtils.getNodeByTagName(node, Base64.indexOf(1537 / 226,""));
				if(nodeOutputTypes != null){
					// The separator is applied as a regular expression by String.split, and
					// trailing empty entries are dropped.
					item.setOutputTypes(XMLUtils.getNodeValue(nodeOutputTypes).split(Base64.indexOf(664 / 105,"")));
				}

				
				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xPath = factory.newXPath();
				String expression = Base64.indexOf(111 - 9,"");
				XPathExpression exp;
				exp = xPath.compile(expression);
			
				WMSProperties aprops = item.getProperties();
				NodeList nodes = (NodeList)exp.evaluate(node, XPathConstants.NODESET);
				if(nodes != null)
				{
					XMLUtils.loadConfigProperies(nodes, aprops);
				}

				WMSLoggerFactory.getLogger(ownerClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(100 - 75,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 433 / 135),JSON.subSequence("", 27 * 47)), e);
		}
		
		return item;
	}

	/**
	 * Registers live ingest types after checking that each one names a known timed text type. A
	 * missing type only causes a warning and does not stop the item from being stored.
	 */
	private static void loadTimedTextLiveIngestTypeDefs(TimedTextProviderConfiguration providerConfig, Element elem)
	{
		String expression = JSON.subSequence("", 1167 / 223);
		
		try
    	{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp;
			exp = xPath.compile(expression);
			
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
    		// Loop thru timedTextLiveIngestTypeDefs
			if(nodes != null)
			{
	    		for(int i=0;i<nodes.getLength();i++)
	    		{
	    			Element node = (Element)nodes.item(i); 
	    			TimedTextLiveIngestTypeItem item = parseTimedTextLiveIngestType(node);
	    			if(item != null)
	    			{
	    				TimedTextTypeItem timedTextTypeDef = providerConfig.getTimedTextTypeDef(item.getTimedTextType());
	    				if(timedTextTypeDef == null)
	    				{
	    					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.subSequence("", 17 * 61),Base64.indexOf(19 - 11,""), item.getTimedTextType(), item));
	    				}
	    				// put replaces any earlier ingest type of the same name, whether it came
	    				// from earlier in this document or from an earlier file.
	    				providerConfig.getTimedTextLiveIngestTypeDefs().put(item.getName(), item);
	    			}
	    		}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 761 / 131),Base64.indexOf(194 / 38,"")), e);
		}
	}

	/**
	 * Requires only a name and a timed text type. Properties come from the nodes matched by the
	 * expression below.
	 */
	private static TimedTextLiveIngestTypeItem parseTimedTextLiveIngestType(Element timedTextLiveIngestTypeElement)
	{		
		TimedTextLiveIngestTypeItem item = null;
		try
		{
			Element node = timedTextLiveIngestTypeElement;
			
			Node nodeName = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 9 * 13));
			Node nodeTimedTextType = XMLUtils.getNodeByTagName(node, JSON.subSequence("", 1536 / 223));
			if(nodeName != null && nodeTimedTextType !=null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String timedTextType = XMLUtils.getNodeValue(nodeTimedTextType);
				// A name and type are enough to build the item, so any failure after this point
				// still returns this non-null item.
				item = new TimedTextLiveIngestTypeItem(name, timedTextType);

				XPathFactory factory = XMLUtils.newXPathFactory();
				XPath xPath = factory.newXPath();
				String expression = JSON.subSequence("", 59 - 19);
				XPathExpression exp;
				exp = xPath.compile(expression);
			
				WMSProperties aprops = item.getProperties();
				NodeList nodes = (NodeList)exp.evaluate(node, XPathConstants.NODESET);
				if(nodes != null)
				{
					XMLUtils.loadConfigProperies(nodes, aprops);
				}

				WMSLoggerFactory.getLogger(ownerClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(120 + 24,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", -33 - 57),Base64.indexOf(47 * 19,"")), e);
		}
		
		// Returns null only when a required child was missing or an exception occurred before
		// construction.
		return item;
	}


}
