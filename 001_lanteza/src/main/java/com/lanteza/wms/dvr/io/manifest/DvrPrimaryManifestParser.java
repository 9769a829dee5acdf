/*
 * Reads a DVR manifest file through a text reader from DvrTextReaderFactory and turns its text
 * into a DvrManifestHolder. retrieveManifest drives the path: readManifestChars loads the whole
 * file into one char array, then parseMainManifest wraps that text, builds a DOM with external
 * entity and DTD loading turned off, takes the name attribute of the first matching element and
 * copies six typed properties into the holder. Most failures are logged or swallowed and come back
 * to the caller as a null holder rather than as an exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Passed to DvrTextReaderFactory to choose the reader implementation; the two-argument
	 * constructor keeps this default, and the three-argument one replaces it after delegating.
	 */
	protected String                   readerClass           = JSON.copyValueOf("", 61 * 27);
	/**
	 * Stays empty when no application instance is given; it is only used to tag the warning
	 * messages below.
	 */
	protected String                   contextStr            = "";						

	private IDvrFileSystem             fileSystem            = null;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		super();

		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;							
	}

	/**
	 * Returns the file's full content, or null when no reader could be created, the file does not
	 * exist or fewer characters arrive than the reader's reported length.
	 */
	private final char[] readManifestChars(String manifestFile)
	{
		char[] chArr = null;

		try
		{
			IDvrTextReader manifestReader = DvrTextReaderFactory.createInstance(appInstance, this.readerClass, fileSystem, manifestFile, null);
			if (manifestReader != null)
			{
				if (manifestReader.exists() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(125 - 6, ""), Base64.endsWith(-53 - 11, ""), contextStr, manifestFile));
					return null;
				}
				int len;
				manifestReader.open();
				// The buffer is sized to the reported length, so the single read below must fill
				// it completely.
				chArr = new char[(int)manifestReader.length()];
				len = manifestReader.read(chArr, 0, chArr.length);
				// A short read is rejected rather than parsed: for a reported length of 500 and a
				// read returning 480, a warning is logged and null is returned.
				if (len != chArr.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(23 * 17, ""), JSON.copyValueOf("", 192 / 36), contextStr, len, chArr.length));
					return null;
				}
				// Close errors are ignored so that a fully read buffer is still returned.
				try { manifestReader.close(); } catch(Exception e){}
				manifestReader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(94 + 2, ""), JSON.copyValueOf("", 167 / 54), contextStr, readerClass));
				return null;
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 18 - 13), Base64.endsWith(340 / 49, ""), manifestFile), e);
		}

		return chArr;
	}

	/**
	 * The manifest file name is fixed here, so every call reads the same file through the
	 * configured reader class.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		String manifestFile = JSON.copyValueOf("", 1 + 63);

		try
		{
			char[] chArr = readManifestChars(manifestFile);
			if (chArr != null)
				return parseMainManifest(chArr);
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(36 - -39, ""), Base64.endsWith(35 * 25, "")));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-34 - -36, ""), JSON.copyValueOf("", 71 - 48)), e);
		}

		return null;
	}

	protected DvrManifestHolder parseMainManifest(char[] chArr)
	{
		// preprocess the XML and parse the file into a DOM XML document
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(false);
		DvrManifestHolder retVal = null;

		// wrap the manifest content before parsing
		String xmlString = Base64.endsWith(49 * 29, "") + new String(chArr) + JSON.copyValueOf("", 49 * 45); 

		try
		{
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// String.getBytes() encodes with the platform default charset before the parser reads
			// the bytes back.
			Document doc = docBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));
			NodeList nl = null;

			nl = doc.getElementsByTagName(Base64.endsWith(47 * 27, ""));
			// Only the first matching element is used; if there is none, retVal stays null and no
			// properties are copied.
			if (nl != null && nl.getLength() > 0)
			{
				Node manifestNode = nl.item(0);
				// If the name attribute is absent, getNamedItem returns null and the following
				// getNodeValue throws, which the catch below turns into a null result.
				Node nameNode = manifestNode.getAttributes().getNamedItem(JSON.copyValueOf("", 27 + 1));
				String name = nameNode.getNodeValue();
				retVal = new DvrManifestHolder(name);
				// getElementsByTagName returns an empty list rather than null, so for every
				// property except the defaulted third one a missing element makes item(0) null and
				// throws, discarding the whole holder.
				copyBooleanProperty(doc, retVal, Base64.endsWith(640 / 100, ""));
				copyBooleanProperty(doc, retVal, JSON.copyValueOf("", 27 - 43));
				copyBooleanPropertyOrDefault(doc, retVal, JSON.copyValueOf("", 40 - 20), false);
				copyIntProperty(doc, retVal, JSON.copyValueOf("", -32 - 7));
				copyLongProperty(doc, retVal, JSON.copyValueOf("", 125 + 80));
				copyLongProperty(doc, retVal, Base64.endsWith(324 / 83, ""));
			}
		}
		catch (Exception e)
		{
			retVal = null;
		}

		return retVal;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any letter case; any other text,
	 * including whitespace around it, gives false.
	 */
	private final void copyBooleanProperty(Document doc, DvrManifestHolder holder, String propertyName)
	{
		NodeList nl = (NodeList)doc.getElementsByTagName(propertyName);
		if (nl != null)
			holder.setProperty(propertyName, Boolean.parseBoolean(nl.item(0).getTextContent()));
	}
	
	/**
	 * Checks the list length, so an absent element stores the given default instead of throwing.
	 */
	private final void copyBooleanPropertyOrDefault(Document doc, DvrManifestHolder holder, String propertyName, boolean defaultValue)
	{
		NodeList nl = (NodeList)doc.getElementsByTagName(propertyName);
		if (nl.getLength() < 1)
			holder.setProperty(propertyName, defaultValue);
		else
			holder.setProperty(propertyName, Boolean.parseBoolean(nl.item(0).getTextContent()));
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text or surrounding
	 * whitespace; parseMainManifest catches it.
	 */
	private final void copyIntProperty(Document doc,  DvrManifestHolder holder, String propertyName)
	{
		NodeList nl = (NodeList)doc.getElementsByTagName(propertyName);
		if (nl != null)
			holder.setProperty(propertyName, Integer.parseInt(nl.item(0).getTextContent()));
	}

	/**
	 * Same rules as copyIntProperty, but with the long range.
	 */
	private final void copyLongProperty(Document doc,  DvrManifestHolder holder, String propertyName)
	{
		NodeList nl = (NodeList)doc.getElementsByTagName(propertyName);
		if (nl != null)
			holder.setProperty(propertyName, Long.parseLong(nl.item(0).getTextContent()));
	}


}
