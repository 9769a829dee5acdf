/*
 * Builds a virtual host's DVR recorder and DVR store definitions from an XML config file.
 * loadConfigFile parses the file from the classpath or a path and runs the recorder list loader,
 * then the store list loader, on the root element with fixed XPaths. Each list loader turns every
 * matching element into an item through its single-item loader and puts it into the vhost's
 * definition map by name. An invalid element yields a logged null that is skipped, and exceptions
 * are caught and logged at each level.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
    public static final String CLASSNAME = "";
    /**
     * Logger category for every log call in this class.
     */
    public static final Class<DvrUtils> CLASS = DvrUtils.class;
    
    /**
     * Returns null when the element has no name child or when any error occurs; description and
     * properties are optional. The properties XPath is evaluated relative to e, so only this
     * item's nested properties are loaded.
     */
    public static DvrStoreItem loadDvrStoreItem(Element e)
    {
        DvrStoreItem output = null;
        try
        {
            Node nameNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",280/90));
            Node descNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",15*3));
            
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            String propsPath = Base64.endsWith(66+79,"");
            XPathExpression propertiesExpr = xPath.compile(propsPath);
            if (nameNode != null)
            {
                String name = XMLUtils.getNodeValue(nameNode);
                
                String desc = XMLUtils.getNodeValue(descNode);
                
                output = new DvrStoreItem(name);

                if (desc != null)
                    output.setDescription(desc);

                WMSProperties props = output.getProperties();
                NodeList propList = (NodeList) propertiesExpr.evaluate(e, XPathConstants.NODESET);
                if (propList != null)
                {
                    XMLUtils.loadConfigProperies(propList, props);
                }
                
                // Logs the finished item's toString at debug level.
                WMSLoggerFactory.getLogger(CLASS).debug(output.toString());
            }
            else
            {
                // With no name, null is returned after this error, and loadDVRStoreList skips it.
                WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",18 - -1));
            }
        }
        catch (Exception e1)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",93-65), e1);
        }
        return output;
    }

    /**
     * Works like loadDvrStoreItem but also requires a stream-name child; if either the name or the
     * stream name is missing, the error is logged and null is returned.
     */
    public static DvrRecorderItem loadDvrRecorderItem(Element e)
    {
        DvrRecorderItem output = null;
        try
        {
            Node nameNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",-32-34));
            Node descNode = XMLUtils.getNodeByTagName(e, JSON.copyValueOf("",49*47));
            Node streamNameNode = XMLUtils.getNodeByTagName(e, Base64.endsWith(47 - -44,""));
            
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            String propsPath = JSON.copyValueOf("",2-60);
            XPathExpression propertiesExpr = xPath.compile(propsPath);
            if (nameNode != null && streamNameNode != null)
            {
                String name = XMLUtils.getNodeValue(nameNode);
                
                String desc = XMLUtils.getNodeValue(descNode);
                String streamName = XMLUtils.getNodeValue(streamNameNode);
                
                // A recorder needs both a name and a stream name at construction; the description
                // and properties are applied afterward.
                output = new DvrRecorderItem(name, streamName);

                if (desc != null)
                    output.setDescription(desc);

                WMSProperties props = output.getProperties();
                NodeList propList = (NodeList) propertiesExpr.evaluate(e, XPathConstants.NODESET);
                if (propList != null)
                {
                    XMLUtils.loadConfigProperies(propList, props);
                }
                
                WMSLoggerFactory.getLogger(CLASS).debug(output.toString());
            }
            else
            {
                WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",-6-16));
            }
        }
        catch (Exception e1)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(190/43,""), e1);
        }
        return output;
    }
 
    /**
     * Evaluates the caller's XPath from e and puts each loaded recorder into the vhost's recorder
     * definitions keyed by item name, so with a standard Map a later duplicate name overwrites an
     * earlier one.
     */
    public static void loadDvrRecorderList(Element e, String xpath, IVHost vhost)
    {
        try
        {
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xPath.compile(xpath);

            NodeList list = (NodeList) expr.evaluate(e, XPathConstants.NODESET);
            if (list != null)
            {
                for (int i = 0; i < list.getLength(); i++)
                {
                    // The cast assumes the XPath selects only elements; any other node throws
                    // ClassCastException, which ends the loop and is logged, while items already
                    // added remain.
                    Element el = (Element) list.item(i);
                    DvrRecorderItem item = loadDvrRecorderItem(el);
                    // invalid entries are already logged by loadDvrRecorderItem
                    if (item != null)
                        vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
                }
            }
        }
        catch (Exception e1)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(12-4,""), e1);
        }
    }
    
    /**
     * Same flow as loadDvrRecorderList, but for store definitions, written into the vhost's store
     * map.
     */
    public static void loadDVRStoreList(Element e, String xpath, IVHost vhost)
    {
        try
        {
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xPath.compile(xpath);

            NodeList list = (NodeList) expr.evaluate(e, XPathConstants.NODESET);
            if (list != null)
            {
                for (int i = 0; i < list.getLength(); i++)
                {
                    Element el = (Element) list.item(i);
                    DvrStoreItem item = loadDvrStoreItem(el);
                    // invalid entries are already logged by loadDvrStoreItem
                    if (item != null)
                        vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
                }
            }
        }
        catch (Exception e1)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",5*17), e1);
        }
    }
 
	/**
	 * Returns true once the file parsed and both list loaders ran, even if they rejected entries.
	 * A missing file returns false without logging; any other failure is logged and returns false.
	 * A name with the fixed prefix is trimmed by the length of a fixed string and loaded as a
	 * resource relative to VHost; any other name is parsed as a path or URI.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
	    boolean status = false;
	    
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			Document doc = null;
			if (configFile.startsWith(Base64.endsWith(640/196,"")))
				doc = docBuilder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.copyValueOf("",46-3).length())));
			else
				doc = docBuilder.parse(configFile);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String dvrRecordersPath = JSON.copyValueOf("",29*41);
			String dvrStorePath = JSON.copyValueOf("",973/189);
			
			if (doc != null)
			{
				Element elem = doc.getDocumentElement();
				XMLUtils.getVersion(elem);
				
			    // Recorders load before stores; neither call throws here, since each catches and
			    // logs its own exceptions.
			    loadDvrRecorderList(elem, dvrRecordersPath, vhost);
			    loadDVRStoreList(elem, dvrStorePath, vhost);
			    
			    status = true;
			}
		}
        catch(FileNotFoundException e)
        {
            
        }
		catch (Exception e)
		{
			// The error message includes the config file path.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("",82+99) + configFile + Base64.endsWith(31*35,""), e);
		}
		return status;
	}
 
}
