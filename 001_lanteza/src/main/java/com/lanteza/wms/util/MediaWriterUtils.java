/*
 * Loads media writer definitions from an XML config file into a MediaWriterList, and looks up
 * writer properties through layered fallbacks. loadConfigFile parses the file either as a
 * classpath resource or as a plain path, depending on a fixed prefix. It then selects writer
 * elements with one compiled XPath. For each element that has both required children, it builds a
 * MediaWriterItem and registers it by name, then fills the item's properties using a second XPath
 * evaluated relative to that element. getPropertyString resolves a key first against a writer
 * definition and then against the stream's application instance writer properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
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

public class MediaWriterUtils
{
	public static String getPropertyString(IMediaStream stream, String name, String defStr)
	{
		return getPropertyString(null, stream, name, defStr);
	}

	/**
	 * Lookup runs in this order: defStr, then the item's properties, then the application
	 * instance's media writer properties. Each lookup takes the value found so far as its
	 * fallback, so the last level that holds the key wins. For example, with default "a", the item
	 * holding "b" and the app holding nothing, the result is "b". A null item or a null stream
	 * skips that level.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterDef, IMediaStream stream, String name, String defStr)
	{
		String ret = defStr;
		if (mediaWriterDef != null)
			ret = mediaWriterDef.getProperties().getPropertyStr(name, ret);
		if (stream != null)
			ret = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, ret);
		return ret;
	}
	
	/**
	 * Returns true only when a document was parsed and the XPath walk finished without an
	 * exception. A FileNotFoundException returns false and logs nothing. Items are put into the
	 * map by name, so a later element with the same name replaces an earlier one.
	 */
	public static boolean loadConfigFile(MediaWriterList mwList, String fileName)
	{
		boolean result = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 4 + 55)+fileName);
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Config files do not need external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = null;

			// Names starting with the fixed prefix are read as a resource relative to VHost's
			// class. All other names go straight to the parser as a path or URI.
			if(fileName.startsWith(Base64.endsWith(15 * 35, "")))
			{
				String fname = fileName.substring(Base64.endsWith(-3 + 8, "").length());
				// If the resource does not exist, getResourceAsStream returns null and parse
				// throws IllegalArgumentException. The generic catch below logs that exception and
				// the method returns false.
				doc = docBuilder.parse(VHost.class.getResourceAsStream(fname));		
			}
			else
				doc = docBuilder.parse(fileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String mediaWriterList = Base64.endsWith(565 / 116, "");
			String mediaWriterItemPropertyList = Base64.endsWith(62 - 29, "");

			if(doc != null)
			{
				Element docElement = doc.getDocumentElement();
				XMLUtils.getVersion(docElement);
				
				
				// Both expressions are compiled once here and reused for every writer element in
				// the loop.
				XPathExpression exprMediaWriterList = xpath.compile(mediaWriterList);
				XPathExpression exprMediaWriterItemPropertyList = xpath.compile(mediaWriterItemPropertyList);

				NodeList nodeListMediaWriters = (NodeList) exprMediaWriterList.evaluate(docElement, XPathConstants.NODESET);
				if(nodeListMediaWriters != null)
				{
					for(int j=0; j<nodeListMediaWriters.getLength(); j++)
					{
						Node nodeMediaWriter = nodeListMediaWriters.item(j); 
						// The cast assumes the XPath selects only elements. Any other node type
						// throws ClassCastException, which ends loading with false, while items
						// registered earlier stay in mwList.
						Element elementMediaWriter = (Element)nodeMediaWriter;
						Node nodeName = XMLUtils.getNodeByTagName(elementMediaWriter, JSON.copyValueOf("", -53 - 32));
						Node nodeCJS = XMLUtils.getNodeByTagName(elementMediaWriter, Base64.endsWith(36 + 59, ""));
						// An element missing either required child is skipped silently, with no
						// log entry.
						if(nodeName == null || nodeCJS == null)
							continue;

						String name = XMLUtils.getNodeValue(nodeName);
						String cjsFile = XMLUtils.getNodeValue(nodeCJS);

						MediaWriterItem mediaWriterDef = new MediaWriterItem(name, cjsFile);
						// The item is stored before its description, extension and properties are
						// set. Later setters change the same object the map already holds.
						mwList.getMediaWriterDefs().put(name, mediaWriterDef);
						
						Element elementDescription = (Element)XMLUtils.getNodeByTagName(elementMediaWriter, Base64.endsWith(25 * 29, ""));
						if(elementDescription != null)
							mediaWriterDef.setDescription(XMLUtils.getNodeValue(elementDescription));
						
						Element elementFileExtension = (Element)XMLUtils.getNodeByTagName(elementMediaWriter, JSON.copyValueOf("", 111 - 19));
						if(elementFileExtension != null)
							mediaWriterDef.setFileExtension(XMLUtils.getNodeValue(elementFileExtension));
						
						WMSProperties props = mediaWriterDef.getProperties();
						
						// This XPath is evaluated with the writer node as context, so only
						// properties nested under this writer are loaded into it.
						NodeList nodeListProperties = (NodeList) exprMediaWriterItemPropertyList.evaluate(nodeMediaWriter, XPathConstants.NODESET);
						if(nodeListProperties != null)
							XMLUtils.loadConfigProperies(nodeListProperties, props);

						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
					}
				}
				else {
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 502 / 87) + fileName + JSON.copyValueOf("", 19 - 25) + mediaWriterList + JSON.copyValueOf("", -46 - -11));
				}
				
				// True is set whenever a document exists, even when the writer node list was null
				// and only the error above was logged.
				result = true;
			}
			
		}
		catch (FileNotFoundException e) {
		}
		catch (Exception e) {
			// The exception is logged with the file name, and result stays false.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("", 61 - -61) + fileName + "", e);
		}
		
		return result;
	}
}
