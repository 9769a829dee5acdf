/*
 * Turns one container's manifest file into a list of DvrEntryHolder objects.
 * retrieveContainerManifest reads the whole file through a reader from DvrTextReaderFactory,
 * parseContainerXml wraps the text and parses it as XML, and parseEntry maps each matching
 * element's attributes to one holder. Failures are logged with contextStr: unreadable text gives
 * null, while bad XML or bad entries give a shorter or empty list.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {
	@SuppressWarnings("rawtypes")
	private static final Class loggerClass = DvrManifestContainerParser.class;

	/**
	 * Prefix for every log message; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	protected IApplicationInstance appInstance = null;
	private IDvrFileSystem fileSystem = null;
	/**
	 * Reader type handed to DvrTextReaderFactory; the three-argument constructor replaces this
	 * default.
	 */
	protected String readerClass = JSON.copyValueOf("", 10 - -59);

	/**
	 * With an application instance, contextStr comes from the file system's stream container when
	 * one is given, otherwise from the instance, and replaceAll then removes every match of a
	 * fixed regular expression. Without an instance, contextStr stays empty.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (appInstance != null) {
			contextStr = fileSystem == null ? appInstance.getContextStr() : fileSystem.getStreamContainer();
			contextStr = contextStr.replaceAll(Base64.endsWith(34 + 124, ""), "");
		}

	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the full manifest text, or null when no reader can be created, the file does not
	 * exist, or fewer characters are read than the reported length.
	 */
	private final char[] readContainerText(String containerIdentifier) {
		char[] textChars = null;

		try {
			// The manifest lives inside the container: the identifier, the separator, then a name
			// that DvrManifestUtils builds from the same identifier.
			String containerManifestPath = containerIdentifier + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerIdentifier);
			IDvrTextReader textReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestPath, null);
			if (textReader == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 13 * 17), JSON.copyValueOf("", 102 + 85), contextStr, containerIdentifier, readerClass));
				return null;
			}

			if (!textReader.exists()) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 109 + 30), Base64.endsWith(17 * 3, ""), contextStr, containerIdentifier, containerManifestPath));
				return null;
			}

			textReader.open();
			// The reported length is cast to int, so the whole file is held in one array and its
			// length must fit in an int.
			textChars = new char[(int) textReader.length()];

			// Only one read call is made, so a short read counts as a failure and is not retried.
			int charsRead = textReader.read(textChars, 0x00, textChars.length);
			if (charsRead != textChars.length) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(49 - 13, ""), JSON.copyValueOf("", -17 - 43), contextStr, containerIdentifier, charsRead, textChars.length));
				return null;
			}

			try {
				textReader.close();
			} catch (Exception e) {
			}
			textReader = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(307 / 100, ""), Base64.endsWith(199 / 39, ""), contextStr, containerIdentifier), e);
		}

		return textChars;
	}

	/**
	 * Returns null only when the text could not be read, which DvrManifestReader uses to skip the
	 * container; otherwise it returns the parsed list, possibly empty.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerIdentifier) {
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		try {
			// read container text
			char[] textChars = readContainerText(containerIdentifier);
			if (textChars == null) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 572 / 185), Base64.endsWith(36 - 4, ""), contextStr, containerIdentifier));
				return null;
			}

			entries = parseContainerXml(textChars);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(123 - 106, ""), Base64.endsWith(-61 - 9, ""), contextStr, containerIdentifier), e);
		}

		return entries;
	}

	private final List<DvrEntryHolder> parseContainerXml(char[] textChars) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		// The file text is not parsed on its own but between two fixed strings, so changing either
		// string changes the document the parser sees.
		String containerXmlStr = Base64.endsWith(23 * 3, "") + new String(textChars) + Base64.endsWith(-65 - -20, "");
		try {
			// do not resolve external entities from manifest content
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);

			DocumentBuilder builder = dbFactory.newDocumentBuilder();

			// getBytes() encodes with the platform default charset, so non-ASCII attribute values
			// depend on that setting.
			Document xmlDoc = builder.parse(new ByteArrayInputStream(containerXmlStr.getBytes()));
			// Matching elements come back at any depth in document order, so the list order
			// follows the file.
			NodeList nList = xmlDoc.getElementsByTagName(Base64.endsWith(529 / 146, ""));

			if (nList != null && nList.getLength() > 0) {
				for (int index = 0; index < nList.getLength(); index++) {
					Node node = nList.item(index);
					DvrEntryHolder entry = parseEntry(node);
					// An element that parseEntry cannot read is dropped, and the rest of the
					// container is kept.
					if (entry != null)
						entries.add(entry);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(1547 / 229, ""), Base64.endsWith(473 / 150, ""), contextStr), e);
		}

		return entries;
	}

	/**
	 * The index, type and start attributes are required. If one is missing, the null from
	 * getNamedItem is dereferenced and throws. If one is malformed, decode throws. In both cases
	 * the error is logged and null is returned. The other attributes fall back to 0 or null.
	 */
	private final DvrEntryHolder parseEntry(Node node) {
		DvrEntryHolder dvrEntry = null;
		try {
			NamedNodeMap attrs = node.getAttributes();

			// Integer.decode and Long.decode accept decimal, 0x or # hex, and leading-zero octal,
			// so "0x10" gives 16 and "010" gives 8, not 10.
			int index = Integer.decode(attrs.getNamedItem(JSON.copyValueOf("", 51 + 14)).getTextContent());
			int type = Integer.decode(attrs.getNamedItem(Base64.endsWith(11 + 46, "")).getTextContent());
			long start = Long.decode(attrs.getNamedItem(Base64.endsWith(-56 - -58, "")).getTextContent());
			long stop = parseOptionalLongItem(attrs, Base64.endsWith(25 * 41, ""), 0);
			int size = parseOptionalIntItem(attrs, Base64.endsWith(-22 - 30, ""), 0);
			String exportName = parseOptionalStringItem(attrs, Base64.endsWith(67 + 94, ""), null);
			String audioCodecBase64 = parseOptionalStringItem(attrs, JSON.copyValueOf("", 28 - -40), null);
			String videoCodecBase64 = parseOptionalStringItem(attrs, JSON.copyValueOf("", 34 - 7), null);
			String metadataBase64 = parseOptionalStringItem(attrs, Base64.endsWith(-11 - 5, ""), null);
			long dvrTime = parseOptionalLongItem(attrs, JSON.copyValueOf("", -28 - -63), 0);
			long packetTime = parseOptionalLongItem(attrs, Base64.endsWith(45 + 45, ""), 0);
			int chunkIndex = parseOptionalIntItem(attrs, JSON.copyValueOf("", -7 - 60), 0);
			long utcTime = parseOptionalLongItem(attrs, JSON.copyValueOf("", 1054 / 251), 0);
			String name = parseOptionalStringItem(attrs, Base64.endsWith(73 + 95, ""), null);
			String encBase64 = parseOptionalStringItem(attrs, Base64.endsWith(41 * 39, ""), null);

			dvrEntry = new DvrEntryHolder(index, type, start, stop, size, exportName, audioCodecBase64, videoCodecBase64, metadataBase64, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", -33 - 2), Base64.endsWith(1205 / 207, ""), contextStr, node.getTextContent()), e);
		}
		return dvrEntry;
	}

	/**
	 * An absent attribute gives defaultValue, while a present but empty attribute gives the empty
	 * string.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attrs, String itemName, String defaultValue) {
		String retStr = defaultValue;

		Node node = attrs.getNamedItem(itemName);

		try {
			if (node != null)
				retStr = node.getTextContent();
		} catch (Exception e) {
			retStr = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 499 / 133), Base64.endsWith(-4 - -25, ""),
					contextStr, itemName, node != null ? node.getTextContent() : Base64.endsWith(576 / 91, "")), e);
		}
		return retStr;
	}

	/**
	 * A missing attribute returns defaultValue silently. A malformed one such as "12a" throws
	 * NumberFormatException, which is logged with the raw text before defaultValue is returned.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attrs, String itemName, long defaultValue) {
		long retLong = defaultValue;

		Node node = attrs.getNamedItem(itemName);

		try {
			if (node != null)
				retLong = Long.decode(node.getTextContent());
		} catch (Exception e) {
			retLong = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", -7 - -55), JSON.copyValueOf("", 1611 / 244),
					contextStr, itemName, node != null ? node.getTextContent() : JSON.copyValueOf("", 7 * 3)), e);
		}
		return retLong;
	}

	/**
	 * A value outside int range, for example "3000000000", fails decoding just like malformed text
	 * and yields defaultValue.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attrs, String itemName, int defaultValue) {
		int retInt = defaultValue;

		Node node = attrs.getNamedItem(itemName);

		try {
			if (node != null)
				retInt = Integer.decode(node.getTextContent());
		} catch (Exception e) {
			retInt = defaultValue;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(17 + 112, ""), JSON.copyValueOf("", 15 * 19),
					contextStr, itemName, node != null ? node.getTextContent() : Base64.endsWith(29 + 7, "")), e);
		}
		return retInt;
	}

}
