/*
 * Resolves alias stream names and loads media caster definitions from XML. The three alias
 * handlers each check the lower-cased stream name for a suffix. When it matches, they open that
 * name under the application instance's stream storage path, but only if the file exists and its
 * canonical path lies inside that folder. Each returns a name read from the file, or the given
 * name unchanged on any mismatch or error. Loading runs loadConfigFile, which parses the document,
 * then loadMediaCasterList, which selects entries by XPath, builds each with loadMediaCaster and
 * stores it in the virtual host's media caster definitions keyed by name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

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

/** @exclude */
public class MediaCasterUtils
{
	// START SNIPPET: handle-aliases
	// alias extensions
	public final static String STREAMALIASEXTENSION = "";
	public final static String REPEATALIASEXTENSION = "";
	public final static String PLAYALIASEXTENSION = "";
	
	// START SNIPPET: is-mediacaster-stream
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String streamName)
	{
		// True only when the instance has a streams object and its media caster map holds an entry
		// for this exact name. A null streams object gives false even if a caster map exists.
		boolean isMediaCasterStream = false;
	
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap mediaCasters = appInstance.getMediaCasterStreams();
			if (mediaCasters != null && mediaCasters.getMediaCaster(streamName) != null)
				isMediaCasterStream = true;
		}
		
		return isMediaCasterStream;
	}
	// END SNIPPET: is-mediacaster-stream

	// START SNIPPET: handle-play-alias-file
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		// Starting from the input means every path that finds no usable line returns the name
		// unchanged. That covers a wrong suffix, a missing file, a file outside the storage
		// folder, and a read error.
		String retStr = streamName;
		BufferedReader fr = null;
		try
		{
			// The suffix test runs on the lower-cased name, so the name's case does not matter. A
			// null name throws here; the catch below logs it and null is returned.
			if (streamName.toLowerCase().endsWith(JSON.copyValueOf("", 43 - 18)))
			{
				// get the path to the file
				String streamPath = appInstance.getStreamStoragePath() + "" + streamName;
				// check if file exists within the storage folder
				File f = new File(streamPath);
				// isInsideFolder compares canonical paths, so a name containing ".." or a symbolic
				// link that resolves outside the storage folder is never opened. Its IOException
				// goes to the outer catch.
				if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
				{	
					fr = new BufferedReader(new FileReader(f));
					
					// parse through each line
					String line;
					boolean has_streamName = false;
					// Only the first line that passes the skip check is used; the break stops
					// reading there.
					while ((line = fr.readLine()) != null)
					{
						line = line.trim();
						// skip marked and empty lines
						if (line.startsWith("") || line.length() == 0)
							continue;
						has_streamName = true;
						retStr = line;
						break;
					}
					
					// Closing and nulling the reader on the normal path keeps the cleanup block
					// below from closing it a second time.
					fr.close();
					fr = null;
					
					// A file with no usable line only logs a warning, and the original stream name
					// is returned.
					if (!has_streamName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith(35 + 47, "")+streamName+Base64.endsWith(3 * 37, "")+streamPath);
					
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(43 * 63, "")+streamName+JSON.copyValueOf("", 13 * 51), ex);
		}

		// A reader is still set here only when an exception interrupted reading after the file was
		// opened; this closes it.
		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (Exception fne)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(34 + 35, "")+streamName+JSON.copyValueOf("", -16 - 8), fne);
			}
			fr = null;
		}
		
		return retStr;
	}
	// END SNIPPET: handle-play-alias-file
	
	// START SNIPPET: handle-stream-alias-file
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String retStr = streamName;
		BufferedReader fr = null;
		try
		{
			// Same lookup as handlePlayAliasFile, but with its own suffix. It can join several
			// lines where the play handler takes only one.
			if (streamName.toLowerCase().endsWith(JSON.copyValueOf("", 61 * 61)))
			{
				// get the path to the file
				String streamPath = appInstance.getStreamStoragePath() + "" + streamName;
				// check if file exists within the storage folder
				File f = new File(streamPath);
				if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
				{	
					fr = new BufferedReader(new FileReader(f));
					
					// parse through each line
					boolean has_streamName = false;
					// This flag can only be set on the first kept line, because a kept line
					// without it breaks the loop. If that first line starts with the marker, it
					// and every later kept line are appended with no separator. Otherwise the
					// result is that single line.
					boolean appendAllLines = false;
					StringBuilder sb=new StringBuilder();
					
					String line;
					while ((line = fr.readLine()) != null)
					{
						line = line.trim();
						// skip marked and empty lines
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						if (line.trim().startsWith(""))
							appendAllLines = true;
						
						has_streamName = true;
						sb.append(line);
						if (!appendAllLines)
							break;	// only the first line is used unless the marker line was found
					}
					
					fr.close();
					fr = null;
					
					// retStr is replaced only when at least one line was appended. An empty file
					// leaves the input name.
					if (!has_streamName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith(754 / 120, "")+streamName+Base64.endsWith(11 * 27, "")+streamPath);
					else
						retStr = sb.toString();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(51 * 59, "")+streamName+Base64.endsWith(471 / 110, ""), ex);
		}

		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (Exception fne)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(77 - 11, "")+streamName+Base64.endsWith(31 * 53, ""), fne);
			}
			fr = null;
		}
		
		return retStr;
	}
	// END SNIPPET: handle-stream-alias-file
	
	// START SNIPPET: handle-repeat-alias-file
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String retStr = streamName;
		BufferedReader fr = null;
		try
		{
			// Same single-line lookup as handlePlayAliasFile, matched against its own suffix.
			if (streamName.toLowerCase().endsWith(JSON.copyValueOf("", 37 * 37)))
			{
				// get the path to the file
				String streamPath = appInstance.getStreamStoragePath() + "" + streamName;

				// check if file exists within the storage folder
				File f = new File(streamPath);
				if (f.exists() && isInsideFolder(appInstance.getStreamStoragePath(), f))
				{	
					fr = new BufferedReader(new FileReader(f));
					
					// parse through each line
					String line;
					boolean has_streamName = false;
					while ((line = fr.readLine()) != null)
					{
						line = line.trim();
						// skip marked and empty lines
						if (line.startsWith("") || line.length() == 0)
							continue;
						has_streamName = true;
						retStr = line;
						break;
					}
					
					fr.close();
					fr = null;
					
					if (!has_streamName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith(-6 - -32, "")+streamName+JSON.copyValueOf("", 9 * 23)+streamPath);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(944 / 194, "")+streamName+JSON.copyValueOf("", 71 + 31), ex);
		}

		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (Exception fne)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(9 * 59, "")+streamName+JSON.copyValueOf("", 536 / 111), fne);
			}
			fr = null;
		}
		
		return retStr;
	}
	// END SNIPPET: handle-repeat-alias-file
	
	private static boolean isInsideFolder(String basePath, File file) throws IOException
	{
		// A null base path becomes an empty path, which File resolves against the current working
		// directory.
		String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling folder from matching. For example, base
		// "/data/content" gives prefix "/data/content/", which rejects "/data/content2/a". A
		// target equal to the base itself also fails, since it lacks the trailing separator.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	// END SNIPPET: handle-aliases

	// START SNIPPET: load-object
	public static MediaCasterItem loadMediaCaster(Element mediaCasterElem)
	{
		// Returns null when the name, stream file or URL child is missing, or on any unexpected
		// exception. Optional numeric fields that fail to parse are logged and skipped, leaving
		// the item's own defaults.
		MediaCasterItem mediaCaster = null;
		
		try
		{
			Element root = mediaCasterElem;
			
			Node mediaCasterNameNode = XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 88 + 115));
			Node streamFileNode = XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 41 * 63));
			Node streamURLNode = XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 15 * 21));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(root, Base64.endsWith(-20 - -45, ""));
			Node keepAliveTimeNode = XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 27 * 53));
			
			// compile the property expression
			XPathFactory xpf=XMLUtils.newXPathFactory();
			XPath xpath=xpf.newXPath();
			// The expression is compiled before the required-field check, so a compile failure
			// reaches the outer catch and null is returned.
			XPathExpression arExpr=xpath.compile(Base64.endsWith(-8 - -29, ""));

			if (mediaCasterNameNode == null || streamFileNode == null || streamURLNode == null)
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(321 / 79, ""));
			else
			{
				String mediaCasterName = XMLUtils.getNodeValue(mediaCasterNameNode);
				String streamFile = XMLUtils.getNodeValue(streamFileNode);
				String streamURL = XMLUtils.getNodeValue(streamURLNode);
				
				mediaCaster = new MediaCasterItem(mediaCasterName, streamFile, streamURL);
				
				if (connectionTimeoutNode != null)
				{
					String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
					try
					{
						// Integer.parseInt rejects non-numeric or out-of-int-range text such as
						// "30s". The inner catch confines that failure to this one field.
						mediaCaster.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
					}
					catch (Exception nfe)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(39 * 27, ""), nfe);
					}
				}

				if (keepAliveTimeNode != null)
				{
					String keepAliveTimeStr = XMLUtils.getNodeValue(keepAliveTimeNode);
					try
					{
						mediaCaster.setKeepAliveTime(Integer.parseInt(keepAliveTimeStr));
					}
					catch (Exception nfe)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.copyValueOf("", 57 + 50), nfe);
					}
				}
				
				Element descriptionElem = (Element)XMLUtils.getNodeByTagName(root, JSON.copyValueOf("", 103 + 7));
				if (descriptionElem != null)
					mediaCaster.setDescription(XMLUtils.getNodeValue(descriptionElem));
					
				WMSProperties props = mediaCaster.getProperties();
				// The property expression is evaluated relative to this entry's element, so
				// properties from other entries are not picked up.
				NodeList nl = (NodeList)arExpr.evaluate(root, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(213 / 39, ""), e);
		}
		
		return mediaCaster;
	}
	// END SNIPPET: load-object
	
	// START SNIPPET: load-objectlist
	public static void loadMediaCasterList(Element configElem, String xpathPrefix, IVHost vhost)
	{
		try
		{
			// select the media caster entries
			XPathFactory xpf=XMLUtils.newXPathFactory();
			XPath xpath=xpf.newXPath();
			XPathExpression ae=xpath.compile(xpathPrefix);
			
			// The XPath prefix supplied by the caller decides which elements count as media caster
			// entries; each result is cast to Element.
			NodeList objectList = (NodeList)ae.evaluate(configElem, XPathConstants.NODESET);
			if (objectList != null)
			{
				for(int i=0; i<objectList.getLength(); i++)
				{
					Element root = (Element)objectList.item(i);
				
					MediaCasterItem mediaCaster = loadMediaCaster(root);
					// put replaces any earlier definition with the same name, so the last entry in
					// document order wins.
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.copyValueOf("", 5 * 31), e);
		}
	}
	// END SNIPPET: load-objectlist
	
	// START SNIPPET: load-config
	public static boolean loadConfigFile(IVHost vhost, String configFilePath)
	{
		// The result becomes true once the document is parsed and list loading is attempted.
		// Failures inside loadMediaCasterList are logged there and do not change it.
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(439 / 70, "")+configFilePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from fetching
			// entity content from outside the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder loader= factory.newDocumentBuilder();
			
			Document fDoc = null;

			// Paths with this prefix are read from the classpath relative to VHost, with the
			// prefix length stripped first. A missing resource yields a null stream, and parse
			// then throws an IllegalArgumentException that the generic catch logs.
			if (configFilePath.startsWith(Base64.endsWith(103 + 9, "")))
			{
				InputStream is = VHost.class.getResourceAsStream(configFilePath.substring(JSON.copyValueOf("", 1266 / 212).length()));
				fDoc =loader.parse(is);
			} else {
				// DocumentBuilder.parse(String) treats the argument as a URI.
				fDoc =loader.parse(configFilePath);
			}
			// create xpath object
			XPathFactory xpf=XMLUtils.newXPathFactory();
			@SuppressWarnings("unused")
			XPath xpath=xpf.newXPath();

			if (fDoc != null)
			{
				Element configElem = fDoc.getDocumentElement();
				
				XMLUtils.getVersion(configElem);
				
				// load media casters
				loadMediaCasterList(configElem, Base64.endsWith(74 - 43, ""), vhost);
				
				result = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing config file is not reported
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.copyValueOf("", 33 + 26)+configFilePath+"", ex);
		}
		
		return result;
	}
	// END SNIPPET: load-config
}
