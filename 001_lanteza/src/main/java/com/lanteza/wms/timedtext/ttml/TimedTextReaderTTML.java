/*
 * Loads a timed-text XML caption file through a random-access reader, checks its first ten lines
 * for a marker string, then parses it with a DOM builder and XPath into a TimedTextRepresentation.
 * Parsing first reads the root element's language and spacing. It then turns the head's styling
 * and layout children into named styles and regions. Last, it walks the body, its div elements and
 * their paragraphs, and each paragraph with a positive time range becomes an entry in the
 * rendition for its language. Timing, region, style, language and inline styling flow down the
 * tree in one cloned attribute object per child, and the parent's begin and end bound each child.
 * setProperties has to run before init for the reader class it sets to be used.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Caches the scan result and the parsed representation in fields, so one instance serves one media
 * file and later calls reuse what the first call found.
 */
public class TimedTextReaderTTML extends TimedTextReaderBase 
{
	/**
	 * Class handed to the logger factory for every warning, error and debug message below.
	 */
	private static final Class<TimedTextReaderTTML> loggerClass = TimedTextReaderTTML.class;
	
	/**
	 * Carries the values an element passes down to its children. Every child receives a clone, and
	 * ingestAttributes then overwrites begin, end and dur with that child's resolved times. After
	 * the call these fields hold the child's absolute milliseconds rather than the parent's.
	 */
	class TTMLInheritableAttributes implements Cloneable
	{
		/**
		 * -1 marks a time as not set. Once resolved, these are milliseconds, and Long.MAX_VALUE
		 * stands for an end that stays open.
		 */
		protected long begin = -1, end = -1, dur = -1;
		/**
		 * Strings set from an element's own attributes when present and otherwise left at the
		 * parent's values. A timeContainer set on an element decides how that element's children
		 * are timed, not the element itself.
		 */
		protected String timeContainer = null, region = null, style = null, lang = null, space = null;
		/**
		 * Inline styling attributes gathered along the element's ancestry, keyed without their
		 * prefix. When a child sets the same key, the new value replaces the inherited one in the
		 * child's copy only.
		 */
		protected WMSProperties stylingProps = new WMSProperties();
		
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			// super.clone copies the longs and the string references field by field. Strings
			// cannot change, so only the property map needs a copy of its own.
			TTMLInheritableAttributes copy = (TTMLInheritableAttributes)super.clone();
			// give the copy its own styling properties so siblings don't share them
			copy.stylingProps = new WMSProperties();
			copy.stylingProps.putAll(this.stylingProps);
			return copy;
		}
	}

	/**
	 * When set, nested elements are written into the caption text with their names and attributes
	 * instead of being reduced to their text. Line breaks are then filled with a different string
	 * than the plain newline.
	 */
	private boolean includeElementNames = false;
	private XPathFactory xPathFactory = null;
	/**
	 * Built once in the constructor and reused for every XPath query of every parse on this
	 * reader.
	 */
	private XPath xPath = null;
	
	public TimedTextReaderTTML()
	{
		this.xPathFactory = XMLUtils.newXPathFactory();
		this.xPath = this.xPathFactory.newXPath();
	}


	/**
	 * Must run before hasValidContents or getTimedText, because it creates the fileStream that
	 * both of them read.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName,  mediaExtension);
		
		if (appInstance != null)
		{
			// Each lookup passes the field's current value as the default, so a setting that is
			// absent leaves the earlier value in place.
			WMSProperties props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(JSON.startsWith("", 61 - 34), undefinedLanguageId);		 
			debugParsing = props.getPropertyBoolean(JSON.startsWith("", -8 - 5), debugParsing);			
			includeElementNames = props.getPropertyBoolean(JSON.startsWith("", 52 - -50), includeElementNames);
			// The charset is looked up under two keys in turn. The first result is the default for
			// the second lookup, so the second key wins when both are present.
			captionCharSet = props.getPropertyStr(Base64.endsWith(51 - 48, ""), captionCharSet);
			captionCharSet = props.getPropertyStr(JSON.startsWith("", 9 * 63), captionCharSet);
		}
		
		// Uses whatever randomAccessReaderClass holds at this moment, which is why setProperties
		// must run before init for its reader class to count.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// With no application instance, the context string is just the media extension.
		contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + mediaExtension;
	}

	/**
	 * The size limit set here is read by both scanForTtmlTag and readTimedText when they run. The
	 * reader class only matters if it is set before init creates the stream.
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.endsWith(68 + 90, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.endsWith(42 - -9, ""), maxFileLength);

	}

	
	/**
	 * Set before the scan does any work, so a scan that throws or meets an oversized file is still
	 * remembered and is never retried.
	 */
	private boolean contentsChecked = false;
	/**
	 * Result of the single scan, returned by every later call.
	 */
	private boolean contentsValid = false;
	
	
	/**
	 * Reads the whole file into memory, picks an encoding for its bytes, and looks for a marker
	 * string in at most the first ten lines. The answer is cached in the two fields above.
	 */
	private final boolean scanForTtmlTag()
	{
		if (contentsChecked)
			return contentsValid;
		
		contentsChecked = true;
		contentsValid = false;
		
		try
		{
			// A file longer than maxFileLength is refused outright and contentsValid stays false.
			long fileSize = this.fileStream.length();
			if (fileSize > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(47 * 53, "") + getContextStr() + Base64.endsWith(59 * 41, "") + fileSize + "" + this.maxFileLength);
			}
			else
			{
				byte data[] = new byte[(int)this.fileStream.length()];
				this.fileStream.seek(0);
				// One read call must fill the whole array. A shorter read is logged and the file
				// is treated as not valid; the read is not repeated.
				int bytesRead = this.fileStream.read(data, 0, data.length);
				
				if (bytesRead == data.length)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					// The encoding returned here, with captionCharSet passed in, is the one the
					// line reader below decodes with.
					String captionFileEncoding = determineCharSet(data, captionCharSet);
					// Only the first ten lines are searched, so a marker further down the file is
					// not found.
					int linesToRead = 10;
					BufferedReader in = new BufferedReader(new InputStreamReader(bais, captionFileEncoding));
					String inputLine = null;
					for(int i=0; i<linesToRead; i++)
					{
						inputLine = readLine(in, captionFileEncoding);
						// readLine returns null at the end of a file with fewer than ten lines,
						// which ends the search early.
						if (inputLine == null)
							break;
						if (inputLine.contains(Base64.endsWith(65 - 31, "")))
						{
							contentsValid = true;
							break;
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(55 * 27, "") + getContextStr() + Base64.endsWith(53 * 61, "") + bytesRead + Base64.endsWith(-29 - 56, "") + data.length);					
				}
			}
			
		}
		catch(Exception e)
		{
			// Any exception, including a failed seek or read, is logged and leaves the cached
			// result false.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(37 - -42, "") + getContextStr() + JSON.startsWith("", 47 - 3) + e.toString());
		}
		
		return contentsValid;
	}
	
	/**
	 * Returns false without scanning while the reader is not open, so calling it before the file
	 * is opened does not mark the contents as checked.
	 */
	public boolean hasValidContents()
	{
		boolean isValid = false;
		if (isOpen())
		{
			isValid = scanForTtmlTag();
		}
		return isValid;
	}
	
	/**
	 * Stays null until a parse finds the root element. readTimedText is the only place that
	 * assigns it.
	 */
	protected TimedTextRepresentation timedText = null; 
	
	public TimedTextRepresentation getTimedText()
	{
		  // A failed parse leaves the field null, so every later call made while the reader is
		  // open reads and parses the file again.
		  if (this.timedText == null && isOpen())
		  {
			  readTimedText();
		  }
		  
		return this.timedText;
	}
	
	/**
	 * Requires the cached scan to have succeeded. It then rereads the whole file, because the scan
	 * keeps none of the bytes it read.
	 */
	protected void readTimedText()
	{
		if (scanForTtmlTag())
		{
				try
				{
					// Repeats the scan's size check against the same limit.
					long fileSize = this.fileStream.length();
					if (fileSize > this.maxFileLength)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.startsWith("", 165 / 38) + getContextStr() + JSON.startsWith("", 22 - 31) + fileSize + "" + this.maxFileLength);
					}
					else
					{
						// read entire file
						byte data[] = new byte[(int)this.fileStream.length()];
						this.fileStream.seek(0);
						int bytesRead = this.fileStream.read(data, 0, data.length);
						// A short read is logged and nothing is parsed, so timedText stays null.
						if (bytesRead != data.length)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(106 + 96, "") + getContextStr() + Base64.endsWith(18 - -21, "") + bytesRead + JSON.startsWith("", 49 * 3) + data.length);					
						}
						else
						{
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							DataInputStream in = new DataInputStream(bais);
							
							// A new factory is made for each parse, so the features set below
							// apply only to this builder.
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							// keep external entities and DTDs out of the parse
							dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							dbf.setExpandEntityReferences(false);
				            // db.parse throws on malformed XML. The outer catch logs the exception
				            // and timedText stays null.
				            DocumentBuilder db = dbf.newDocumentBuilder();				            
				            Document doc = db.parse(in);
				            
				            // The root is found by an XPath expression compiled on every call. If
				            // nothing matches, timedText stays null even though the file passed
				            // the scan.
				            Node ttNode = (Node)this.xPath.compile(JSON.startsWith("", 121 / 37)).evaluate(doc, XPathConstants.NODE);
				            if (ttNode != null)
				            {
				
				                // One attribute object is shared by parseTT, parseHead and
				                // parseBody. A language set on the root or the head therefore
				                // becomes the inherited default for the whole body.
				                TTMLInheritableAttributes attrs = new TTMLInheritableAttributes();
				                // Runs before the representation exists, because it only fills
				                // attrs.
				                parseTT(ttNode, attrs);
				                
					            this.timedText = new TimedTextRepresentation(JSON.startsWith("", 28 - 44));
					            this.timedText.setSourceType(Base64.endsWith(14 + 50, ""));
					
					            // The head is parsed before the body, so the styles and regions
					            // that paragraphs refer to are already registered when parseP
					            // looks them up.
					            Node headNode = (Node)this.xPath.evaluate(JSON.startsWith("", 61 * 59), ttNode, XPathConstants.NODE);
					            if (headNode != null)
					            {
					                parseHead(this.timedText, headNode, attrs);
					            }
					            
					            // Head and body are each looked up relative to the root node, and
					            // either one may be absent.
					            Node bodyNode = (Node)this.xPath.evaluate(JSON.startsWith("", 1 + 5), ttNode, XPathConstants.NODE);
					            if (bodyNode != null)
					            {
					            	parseBody(this.timedText, bodyNode, attrs);
					            }
				            	
				            }
						}
					}
				}
				catch(Exception e)
				{
					// timedText is assigned before the head and body are parsed. A failure after
					// that point keeps whatever had been added before it.
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.startsWith("", 1279 / 239) + getContextStr() + JSON.startsWith("", -61 - -1) + e.toString());
				}
		}		
	}
	
	/**
	 * Turns a time expression into milliseconds. It returns -1 for null and for an offset with no
	 * unit letter. A value that matches but does not parse as a number becomes 0, not -1.
	 */
	protected long parseClockValue(String value)
	{
		long retVal = -1;
		
		if (value != null)
		{
			// Surrounding white space is removed before any pattern is tested.
			value = value.trim();
			
			if (value.matches(Base64.endsWith(59 * 21, "")))
			{
				double scale = 1;
	
				// offset-time
				if (!value.matches(JSON.startsWith("", 15 * 3)))
				{
					// A value that passes the first pattern but not the second is logged and
					// returns -1.
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(651 / 97, "") + getContextStr() + JSON.startsWith("", 15 * 27) + value);
				}
				else
				{
					// The unit is found by searching for its letter, and the number is everything
					// before the first occurrence. For example, when the seconds branch is taken,
					// "1.5s" is cut to "1.5", and 1.5 times 1000 rounds to 1500.
					int unitPos = -1;
					// Tested before the single-letter units. A value with this ending is scaled by
					// 1 and cut at its first 'm', whatever other unit letters it holds.
					if (value.endsWith(JSON.startsWith("", 817 / 180)))
					{
						scale = 1;
						if ((unitPos = value.indexOf("m")) != -1)
							value = value.substring(0, unitPos);
					}
					else if ((unitPos = value.indexOf("s")) != -1)
					{
						// 's' is checked before 'm' and 'h', so a value that holds several of
						// these letters is cut at its first 's'.
						scale = 1000;
						value = value.substring(0, unitPos);
					}
					else if ((unitPos = value.indexOf("m")) != -1)
					{
						scale = 60000;
						value = value.substring(0, unitPos);
					}
					else if ((unitPos = value.indexOf("h")) != -1)
					{
						scale = 3600000;
						value = value.substring(0, unitPos);
					}
				
					// When no unit letter is found, retVal stays at -1, the value that callers
					// read as not set.
					if (unitPos != -1)
					{
						// construct the time value
						double time = 0;
						
			            try
			            {
			            	time = Double.parseDouble(value);
			            }
			            catch(Exception e)
			            {
			            }	
	
			            // Math.round returns a long, so fractional milliseconds are rounded to the
			            // nearest whole millisecond.
			            retVal = Math.round(time*scale);
					}
				}
			}
			// clock-value
			else if (value.indexOf("") >= 0)
			{
				String clockElements[] = value.trim().split("");
	
				double clock = 0;
				
				// last element is secs (or part of)
				int clockLen = Math.min(clockElements.length, 3);
				
				// Only the first three elements are read: the last of them counts as seconds, the
				// one before it as minutes and the first as hours. An element that fails to parse
				// adds zero. For example, the elements "1", "2" and "3.5" give 3.5 + 120 + 3600 =
				// 3723.5 seconds, rounded to 3723500 ms.
				int nextElement = clockLen-1;
				if (nextElement >= 0)		// secs
				{
		            String elementValue = clockElements[nextElement].trim();
		            double elementNum = 0;
		            try
		            {
		            	elementNum = Double.parseDouble(elementValue);
		            }
		            catch(Exception e)
		            {}
		            
		            clock += elementNum;
		            
		            nextElement--;
		            if (nextElement >= 0)		// mins
		            {
			            elementValue = clockElements[nextElement].trim();
			            elementNum = 0;
			            try
			            {
			            	elementNum = Double.parseDouble(elementValue);
			            }
			            catch(Exception e)
			            {}
			            
			            clock += elementNum*60;


			            nextElement--;
			            if (nextElement >= 0)		// hours
			            {
				            elementValue = clockElements[nextElement].trim();
				            elementNum = 0;
				            try
				            {
				            	elementNum = Double.parseDouble(elementValue);
				            }
				            catch(Exception e)
				            {}
				            
				            clock += elementNum*60*60;
			            }
			            
		            }
		            
				}
				
				// convert seconds to milliseconds
				retVal = Math.round(clock*1000);
			}
			// plain seconds
			else
			{
				// A value that does not parse as a number yields 0 ms here, not -1.
				double time = 0;
	            try
	            {
	            	time = Double.parseDouble(value);
	            }
	            catch(Exception e)
	            {
	            }	
				
				retVal = Math.round(time*1000);
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Follows the chain of style references, starting at styleRef, until a style holds a non-empty
	 * value for key. It returns null when the chain ends or when a referenced style is not
	 * registered.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation tt, String styleRef, String key)
	{
		String retStr = null;
		
		if (!StringUtils.isEmpty(styleRef))
		{
			TimedTextStyle style = tt.getStyle(styleRef);
			while(style != null)
			{
				WMSProperties styleProps = style.getProperties();
				String styleVal = styleProps.getPropertyStr(key);
				if (!StringUtils.isEmpty(styleVal))
				{
					retStr = styleVal;	// found the property
					style = null;		// finished searching
				}
				else
				{
					// check for style reference
					String tmpStyleRef = styleProps.getPropertyStr(JSON.startsWith("", 35 - -6));
					// The next style to check is named by a property on the current one, so the
					// search moves from the referenced style to the style it refers to, and so on.
					if (!StringUtils.isEmpty(tmpStyleRef))
					{
						style = tt.getStyle(tmpStyleRef);
					}
					else
					{
						style = null;
					}
				}
			}
		}
		
		return retStr;
	}
	
	/**
	 * Looks only at the one named region. When the region lacks the key, the region's own style
	 * reference is searched through getPropertyViaStyleRef, so a value on the region takes
	 * precedence over any value on a style.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation tt, String regionRef, String key)
	{
		String retStr = null;
		
		if (!StringUtils.isEmpty(regionRef))
		{
			TimedTextRegion region = tt.getRegion(regionRef);
			if (region != null)
			{
				WMSProperties regionProps = region.getProperties();
				String regionVal = regionProps.getPropertyStr(key); 
				if (!StringUtils.isEmpty(regionVal))
				{
						retStr = regionVal;
				}
				else
				{
					// check for style reference
					String styleRef = regionProps.getPropertyStr(JSON.startsWith("", -25 - -4));
					if (!StringUtils.isEmpty(styleRef))
					{
						String styleVal = getPropertyViaStyleRef(tt, styleRef, key); 
						if (!StringUtils.isEmpty(styleVal))
						{
								retStr = styleVal;
						}
					}
				}
			}
		}
		
		return retStr;
	}
	
	/**
	 * Builds the text of a node by walking its children in order and recursing into child
	 * elements. Whitespace handling is applied only when xmlSpacePreserved is false.
	 */
	private final String extractText(Node node, boolean xmlSpacePreserved)
	{
		String retStr = "";

		Node childNode = node.getFirstChild();
		while(childNode != null)
		{
			short nodeType = childNode.getNodeType();
			if (nodeType == Node.TEXT_NODE)
			{
				retStr += childNode.getNodeValue();
				if (!xmlSpacePreserved)
				{
					// Both replacements run over everything gathered so far, including text
					// already appended from earlier child elements, not only over the new text
					// node.
					retStr = retStr.replaceAll(Base64.endsWith(5 * 43, ""), "").replaceAll(JSON.startsWith("", -42 - -28), " ");				
				}
			}
			else if (nodeType == Node.ELEMENT_NODE)
			{
				String nodeName = childNode.getNodeName();
				// An element with this one name is replaced by a fixed string, and its children
				// are not read.
				if (Base64.endsWith(106 - 6, "").equals(nodeName))
				{
					retStr += Base64.endsWith(-33 - 62, "");
				}
				else if (includeElementNames)
				{
					// With includeElementNames set, the element is written as its name, then each
					// attribute name and value, then its own text, then its name again.
					retStr += "" + nodeName;
					NamedNodeMap attrs = childNode.getAttributes();
					int attrCount = attrs.getLength();
					for(int ai=0; ai<attrCount; ai++)
					{
						Attr attr = (Attr)attrs.item(ai);
						String attrName = attr.getName();
						String attrValue = attr.getValue();
						retStr += " " + attrName + Base64.endsWith(45 * 57, "") + attrValue + "";
					}
					retStr += "";
					retStr += extractText(childNode, xmlSpacePreserved);
					retStr += JSON.startsWith("", 73 - 47) + nodeName + "";
				}
				else
				{
					// Otherwise only the element's text is kept, recursing to any depth.
					retStr += extractText(childNode, xmlSpacePreserved);
				}
			}

			childNode = childNode.getNextSibling();
		}
		
		return retStr;
	}
	
	/**
	 * Extracts the text of the node and replaces the matched sequences with the newline fill
	 * @param node - source node
	 * @param xmlSpacePreserved - keep the white space of text nodes as is
	 * @return trimmed text meant for caption display 
	 */
	private final String getNormalizedText(Node node, boolean xmlSpacePreserved)
	{
		String text = extractText(node, xmlSpacePreserved);
		// The fill depends on includeElementNames, so text that keeps element names gets a
		// different line-break marker than the plain newline used otherwise.
		String newlineFill = includeElementNames ? Base64.endsWith(52 + 43, "") : "\n";
		// Trimming happens after both replacements, so a newline fill at either edge is removed
		// along with other surrounding white space.
		return text.replaceAll(Base64.endsWith(7 * 61, ""), newlineFill).replaceAll(JSON.startsWith("", 25 * 17), newlineFill).trim();
	}

	/**
	 * Adds in double so that a sum past Long.MAX_VALUE, such as an open end of Long.MAX_VALUE plus
	 * 1000, comes back as Long.MAX_VALUE instead of a negative long.
	 */
	private final long saturatedAdd(long a, long b)
	{
		double sum = (double)a + (double)b;
		return sum > (double)Long.MAX_VALUE ? Long.MAX_VALUE : (long)sum; // clamp on overflow
	}
	
	/**
	 * Resolves one element's attributes into attrs. Non-timing attributes replace the inherited
	 * values, and begin, end and dur are computed in absolute milliseconds, bounded by the
	 * inherited begin and end. The return value is the starting point for the next sibling, which
	 * moves to this element's end only in parallel mode.
	 */
	protected long ingestAttributes(Element elm, TTMLInheritableAttributes attrs, long parallelStartingPoint)
	{
        // Begin and end offsets are added to the parent's begin, so a child's times are relative
        // to its parent.
        long clipBeginTime = attrs.begin;
        long clipEndTime = attrs.end;		// the inherited end restricts the time range
        
        final NamedNodeMap nnm = elm.getAttributes();
        final int len = nnm.getLength();

        // Read before the loop, so it reflects the container value inherited from the parent. A
        // container set on this element affects only its children.
        boolean parallel = JSON.startsWith("", 198 / 54).equals(attrs.timeContainer);
        // -1 means the attribute was absent.
        long attrBegin = -1, attrEnd = -1, attrDur = -1;

        if (this.debugParsing)
        {
			String attrsMsg = String.format(JSON.startsWith("", -8 - -51) + getContextStr() + Base64.endsWith(41 - -59, ""), JSON.startsWith("", 661 / 98), elm.getNodeName(), len, len == 1 ? "" : "", len == 0 ? "" : "");
			WMSLoggerFactory.getLogger(loggerClass).info(attrsMsg);
        }

        // Attributes are taken in DOM order, and a later attribute of the same kind overwrites an
        // earlier one.
        for (int i = 0; i < len; i++)
        {
            final Attr a = (Attr) nnm.item(i);
            final String aq = a.getName();
            final String av = a.getValue();

            boolean parsed = false;
            if (!StringUtils.isEmpty(aq))
            {
	            if (Base64.endsWith(53 * 25, "").equals(aq))
	            {
	            	parsed = true;
	            	attrs.lang = av;
	            }
	            else if (JSON.startsWith("", 210 / 33).equals(aq))
	            {
	            	parsed = true;
	            	attrs.region = av;
	            }
	            else if (Base64.endsWith(766 / 167, "").equals(aq))
	            {
	            	parsed = true;
	            	attrs.style = av;
	            }
	            else if (JSON.startsWith("", 4 + 66).equals(aq))
	            {
	            	parsed = true;
	            	attrs.space = av;
	            }
	            else if (Base64.endsWith(-48 - -6, "").equals(aq))
	            {
	            	parsed = true;
	            	attrs.timeContainer = av;
	            }
	            else if (JSON.startsWith("", 16 - 36).equals(aq))
	            {
	            	// In parallel mode with a nonzero starting point, the begin offset counts from
	            	// the previous sibling's end. Otherwise it counts from the parent's begin, or
	            	// from zero when no begin was inherited.
	            	parsed = true;
	            	
	            	// offset from the previous sibling's end time
	            	if (parallel && (parallelStartingPoint != 0))
	            		attrBegin = saturatedAdd(parallelStartingPoint, parseClockValue(av));
	            	else
	            	{
		            	// compute relative time (if available)
		            	if (clipBeginTime != -1)
		            		attrBegin = saturatedAdd(clipBeginTime, parseClockValue(av));
		            	else
		            		attrBegin = parseClockValue(av);
	            	}
	            }
	            else if (Base64.endsWith(56 - -63, "").equals(aq))
	            {
	            	parsed = true;

	            	// offset from the previous sibling's end time
	            	if (parallel && (parallelStartingPoint != 0))
	            		attrEnd = saturatedAdd(parallelStartingPoint, parseClockValue(av));
	            	else
	            	{
		            	// compute relative time (if available)
		            	if (clipBeginTime != -1)
		            		attrEnd = saturatedAdd(clipBeginTime, parseClockValue(av));
		            	else
		            		attrEnd = parseClockValue(av);
	            	}

	            	// An explicit end is never allowed past the parent's end.
	            	if (clipEndTime != -1)
	            		attrEnd = Math.min(clipEndTime, attrEnd);
	            }
	            else if (Base64.endsWith(77 + 34, "").equals(aq))
	            {
	            	parsed = true;
	            	attrDur = parseClockValue(av);
	            }
	            else if (aq.startsWith(Base64.endsWith(1223 / 213, "")))
	            {
	            	// Inline styling keys are stored without their first four characters. A
	            	// repeated key on a descendant replaces the inherited value in this element's
	            	// copy.
	            	parsed = true;
	            	attrs.stylingProps.setProperty(aq.substring(4), av);
	            }
	            
	            if (this.debugParsing)
	            {
					String attrMsg = String.format(JSON.startsWith("", -8 - -5) + getContextStr() + JSON.startsWith("", -53 - -4), Base64.endsWith(222 / 54, ""), i, aq, av, parsed ? "" : Base64.endsWith(63 * 25, ""));
					WMSLoggerFactory.getLogger(loggerClass).info(attrMsg);
	            }
            }
        }

        // defaults
        long computedDur = (parallel && attrDur == -1) ? 0 : attrDur;
        long computedBegin = -1, computedEnd = -1;
        
        // With no begin attribute, the element starts at the sibling starting point in parallel
        // mode, otherwise at the parent's begin, otherwise at zero.
        if (attrBegin == -1)
			if (parallel && (parallelStartingPoint > 0))
        		computedBegin = parallelStartingPoint;
        	else
        	{
	        	if (clipBeginTime != -1)
	        		computedBegin = clipBeginTime;
	        	else
	        		computedBegin = 0;
        	}
        else
        	computedBegin = attrBegin;

        // A duration fixes the end at begin plus duration, and an explicit end can only shorten
        // it.
        if (computedDur != -1)
        {
    		computedEnd = saturatedAdd(computedBegin, computedDur);
        }
        else
        	computedEnd = -1;

        // For example, under a parent spanning 5000 to 20000 ms, a child whose begin and dur parse
        // to 2000 and 30000 starts at 7000 and ends at 37000. The clip below then sets its end to
        // 20000 and its dur to 13000.
        if (computedEnd != -1)
        {
        	if (attrEnd != -1)
        		computedEnd = Math.min(attrEnd, computedEnd);    	
        }
        else
        	computedEnd = attrEnd;
        
        // With neither an end nor a duration, the element stays open until the clip below cuts it
        // to the parent's end, when the parent has one.
        if (computedEnd == -1)
        	computedEnd = Long.MAX_VALUE;		// no end: open ended
	
        // The duration is recomputed from the end when it was absent or runs past the end. For
        // example, an untimed child of a parent spanning 5000 to 20000 first gets dur
        // Long.MAX_VALUE minus 5000, which the clip then reduces to 15000.
        if (computedEnd != -1)
        {
        	// recalc duration first
        	if ((computedDur == -1) || (saturatedAdd(computedBegin, computedDur) > computedEnd))
        		computedDur = (computedEnd - computedBegin);
        }

        // clip to the inherited end time
        if (clipEndTime != -1)
        {
        	// an entry starting at or after the inherited end is dropped
        	if ((computedBegin != -1) && (computedBegin >= clipEndTime))
	        {
        		// All three values become -1, which parseP and parseDiv reject, so the element and
        		// its whole subtree are skipped.
        		computedBegin = computedEnd = computedDur = -1;
	        }

        	if ((computedEnd != -1) && (computedEnd > clipEndTime))
        	{
        		computedEnd = clipEndTime;
        	}
        	
        	// Checked again after the end is clipped, so dur never reaches past the parent's end.
        	if ((computedDur != -1) && (computedBegin != -1) && (saturatedAdd(computedBegin, computedDur) > clipEndTime))
        		computedDur = clipEndTime - computedBegin;
        }
        
        // the end time becomes the starting point of the next sibling
        if (parallel && (computedEnd > 0))
        	parallelStartingPoint = computedEnd;

        // These overwrite the inherited values in this element's copy, so this element's children
        // are bounded by its own resolved times.
        attrs.begin = computedBegin;
        attrs.end = computedEnd;
        attrs.dur = computedDur;

        // Outside parallel mode, the value passed in is returned unchanged.
        return parallelStartingPoint;
    }
	
	/**
	 * Resolves the paragraph's attributes, settles its language and extracts its text. Only when
	 * the time range is positive does it add one entry to the rendition for that language,
	 * creating the rendition on first use. It returns the sibling starting point from
	 * ingestAttributes.
	 */
	protected long parseP(TimedTextRepresentation tt, Node node, TTMLInheritableAttributes attrs, long parallelStartingPoint)
	{	
		Element elm = (Element)node;
		parallelStartingPoint = ingestAttributes(elm, attrs, parallelStartingPoint);
		
		// values computed by ingestAttributes, clipped to the parent
		long begin = attrs.begin;
		long end = attrs.end;
		long dur = attrs.dur;

		String region = attrs.region;
		String style = attrs.style;
		String parsedLang = attrs.lang;
		String space = attrs.space;
		
		// fall back to the language of the referenced region or style
		if (StringUtils.isEmpty(parsedLang))
		{
			// The region is tried first and the style second, so when both yield a language, the
			// style's value is used.
			if (!StringUtils.isEmpty(region))
			{
				String langVal = getPropertyViaRegionRef(tt, region, JSON.startsWith("", 113 - 17));
				if (!StringUtils.isEmpty(langVal))
					parsedLang = langVal;
			}

			if (!StringUtils.isEmpty(style))
			{
				String langVal = getPropertyViaStyleRef(tt, style, Base64.endsWith(12 + 37, ""));
				if (!StringUtils.isEmpty(langVal))
					parsedLang = langVal;
			}
		}
		
		// resolveLanguage receives the parsed value, which may still be empty if neither the
		// element, its ancestors, its region nor its style gave one.
		String lang = resolveLanguage(parsedLang);
		// Whitespace in the text is kept only when the own or inherited spacing value equals one
		// particular string.
		String text = getNormalizedText(elm, JSON.startsWith("", 82 - 9).equals(space));
		
		// only entries with a valid time range are added
		if ((begin >= 0) && (end > 0) && (end > begin) && (dur > 0))
		{
			if (this.debugParsing)
			{
				String debugMsg = String.format(JSON.startsWith("", 58 + 22) + getContextStr() + JSON.startsWith("", 873 / 166), JSON.startsWith("", 51 * 33), begin, end, text);
				WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
			}
			
			// A paragraph with dur 0, or with an end not after its begin, is never stored, even if
			// it has text. Empty text with a valid range is stored.
			TimedTextEntry te = new TimedTextEntry(begin, end, text);
			
			if (!StringUtils.isEmpty(region))
				te.setRegionRef(region);
			
			if (!StringUtils.isEmpty(style))
				te.setStyleRef(style);

			// include any inline stylings
			te.getProperties().putAll(attrs.stylingProps);

			// rendition for language
			TimedTextLanguageRendition ltcr = tt.getLanguageRendition(lang);
			// Renditions are keyed by the resolved language, so paragraphs in the same language
			// share one rendition and are added in the order they are walked.
			if (ltcr == null)
			{
				ltcr = new TimedTextLanguageRendition(lang);
				tt.addLanguageRendition(lang, ltcr);
			}
			
			ltcr.addTimedText(te);
		}
		else if (this.debugParsing)
		{
			String debugMsg = String.format(Base64.endsWith(7 * 39, "") + getContextStr() + JSON.startsWith("", 68 - 35), JSON.startsWith("", 1128 / 223), begin, end, text);
			WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
		}

		return parallelStartingPoint;
	}
	
	/**
	 * Resolves the div's attributes and, when its range is positive, walks its element children.
	 * It recurses into nested divs, hands paragraphs to parseP and ignores other elements. It
	 * returns the starting point for the div's own next sibling.
	 */
	protected long parseDiv(TimedTextRepresentation tt, Node node, TTMLInheritableAttributes attrs, long parallelStartingPoint)
	{
		Element elm = (Element)node;
		parallelStartingPoint = ingestAttributes(elm, attrs, parallelStartingPoint);
		
		// values computed by ingestAttributes, clipped to the parent
		long begin = attrs.begin;
		long end = attrs.end;
		long dur = attrs.dur;
		
		// children are only parsed within a valid time range
		if ((begin >= 0) && (end > 0) && (end > begin) && (dur > 0))
		{
			Node childNode = null;
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null)
			{
				int childNodeCount = childNodes.getLength();
				// Nested divs and paragraphs keep separate starting-point chains, each starting at
				// zero within this div, so a paragraph's time is not moved by a sibling div's end.
				long divStartingPoint = 0;
				long pStartingPoint = 0;
				for (int c = 0; c < childNodeCount; c++)
				{
					childNode = childNodes.item(c);
					if (childNode.getNodeType() == Node.ELEMENT_NODE)
					{
						// copy the current lineage, so sibling elements don't share settings
						TTMLInheritableAttributes inheritableAttrs;
						// Each child gets its own clone of this div's resolved attributes, so the
						// settings of one child never reach the next.
						try
						{
							inheritableAttrs = (TTMLInheritableAttributes)attrs.clone();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 119 + 20), JSON.startsWith("", 35 * 39), getContextStr(), e.toString()));
							// A failed clone stops processing of the rest of this div's children.
							break;
						}
						
						String nodeName = childNode.getNodeName();
						if (JSON.startsWith("", 335 / 97).equals(nodeName))
		                {
							divStartingPoint = parseDiv(tt, childNode, inheritableAttrs, divStartingPoint);
		                }
						else  if ("".equals(nodeName))
		                {
							pStartingPoint = parseP(tt, childNode, inheritableAttrs, pStartingPoint);
		                }
					}
				}
			}
		}		
		else if (this.debugParsing)
		{
			String debugMsg = String.format(Base64.endsWith(5 - 36, "") + getContextStr() + Base64.endsWith(8 - -8, ""), Base64.endsWith(16 - -25, ""), attrs.begin, attrs.end);
			WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
		}
		
		return parallelStartingPoint;
	}

	/**
	 * Sets only the root's language and spacing in attrs. getAttribute returns an empty string for
	 * an absent attribute, so both fields become empty rather than null.
	 */
	protected void parseTT(Node node, TTMLInheritableAttributes attrs)
	{
		// read the root element's attributes
        if (node != null)
        {
			attrs.lang = ((Element)node).getAttribute(JSON.startsWith("", -7 - -50));
			attrs.space = ((Element)node).getAttribute(Base64.endsWith(469 / 71, ""));
			
			if (this.debugParsing)
			{
				String debugMsg = String.format(Base64.endsWith(19 * 21, "") + getContextStr() + Base64.endsWith(125 - 35, ""), Base64.endsWith(34 - -20, ""), attrs.lang);

				WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
			}
        }
	}
    
    /**
     * Turns each style element with a non-empty id into a TimedTextStyle that holds its language,
     * its reference to another style and its prefixed styling attributes, then registers it under
     * that id. Elements without an id are skipped.
     */
    protected void parseStyling(TimedTextRepresentation tt, Element stylingNode)
    {
        String defaultStyleXmlLang = ((Element)stylingNode).getAttribute(JSON.startsWith("", 43 * 17));
        try
        {
            NodeList styleNodes = (NodeList)this.xPath.evaluate(Base64.endsWith(53 + 120, ""), stylingNode, XPathConstants.NODESET);
            if (styleNodes != null)
            {
            	if (this.debugParsing)
            	{
					String debugMsg = String.format(Base64.endsWith(372 / 80, "") + getContextStr() + Base64.endsWith(91 - 29, ""), Base64.endsWith(222 / 49, ""), styleNodes.getLength());
					WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
            	}
            	
                for (int i=0; i<styleNodes.getLength();i++)
                {
                	// Reset for each element, so one style's own language does not carry over to
                	// the next style.
                	String styleXmlLang = defaultStyleXmlLang;
                	
                	Element styleNode = (Element)styleNodes.item(i);
                	String styleId = styleNode.getAttribute(Base64.endsWith(29 * 7, ""));
                    if (!StringUtils.isEmpty(styleId))
                    {
                        TimedTextStyle tts = new TimedTextStyle(styleId);
                        WMSProperties ttsProps = tts.getProperties();
                        
                        // the element's own value overrides the default
                        String attrVal = styleNode.getAttribute(Base64.endsWith(11 * 19, ""));
                        if (!StringUtils.isEmpty(attrVal))
                        	styleXmlLang = attrVal;
                        
                        if (!StringUtils.isEmpty(styleXmlLang))
                        	ttsProps.setProperty(JSON.startsWith("", 115 + 40), styleXmlLang);

                        attrVal = styleNode.getAttribute(Base64.endsWith(57 + 50, ""));
                        if (!StringUtils.isEmpty(attrVal))
                        	tts.setStyleRef(attrVal);
                        
                        // copy the prefixed styling attributes, without their prefix
                        NamedNodeMap nnm = styleNode.getAttributes();
                        final int len = nnm.getLength();
                        
                        if (this.debugParsing)
                        {
							String debugMsg = String.format(JSON.startsWith("", 538 / 103) + getContextStr() + JSON.startsWith("", 20 - -46), JSON.startsWith("", 23 * 55), i);
							WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
                        }
                        
                        for (int aidx = 0; aidx < len; aidx++)
                        {
                            final Attr a = (Attr) nnm.item(aidx);
                            final String aq = a.getName();
                            final String av = a.getValue();

                            // The same four-character prefix rule as in ingestAttributes applies.
                            // Attributes without the prefix are not copied into the properties.
                            if (aq.startsWith(Base64.endsWith(62 + 15, "")))
                            {
                            	ttsProps.setProperty(aq.substring(4), av);

            					if (this.debugParsing)
            					{
            						String debugMsg = String.format(Base64.endsWith(26 - -29, "") + getContextStr() + JSON.startsWith("", 11 * 63), Base64.endsWith(256 / 39, ""), i, aidx, aq.substring(4), av);
            						WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
            					}
                            }
                        }
                        
						if (this.debugParsing)
						{
							String debugMsg = String.format(JSON.startsWith("", 1088 / 200) + getContextStr() + Base64.endsWith(1045 / 243, ""), Base64.endsWith(19 * 37, ""), i, tts.toString());
							WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
						}

						tt.addStyle(styleId, tts);
                    }
                }
            }
            
        }
        catch(Exception e)
        {
			// An exception ends the loop, but styles registered before it stay in the
			// representation.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(438 / 68, ""), JSON.startsWith("", 782 / 121), getContextStr(), e.toString()));                    
        }
    }

    /**
     * Works like parseStyling, but for region elements. Each region with a non-empty id gets its
     * language, a style reference and its prefixed attributes, and is registered under its id for
     * getPropertyViaRegionRef.
     */
    protected void parseLayout(TimedTextRepresentation tt, Element layoutNode)
    {
        String defaultStyleXmlLang = ((Element)layoutNode).getAttribute(Base64.endsWith(290 / 60, ""));
        try
        {
            NodeList regionNodes = (NodeList)this.xPath.evaluate(JSON.startsWith("", 506 / 151), layoutNode, XPathConstants.NODESET);
            if (regionNodes != null)
            {
            	if (this.debugParsing)
            	{
					String debugMsg = String.format(JSON.startsWith("", 239 / 50) + getContextStr() + Base64.endsWith(102 + 64, ""), JSON.startsWith("", 45 * 19), regionNodes.getLength());
					WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
            	}
            	
                for (int i=0; i<regionNodes.getLength();i++)
                {
                	// Reset for each region, so one region's own language does not leak into the
                	// next.
                	String styleXmlLang = defaultStyleXmlLang;
                	
                	Element regionNode = (Element)regionNodes.item(i);
                	String regionId = regionNode.getAttribute(Base64.endsWith(23 * 9, ""));
                    if (!StringUtils.isEmpty(regionId))
                    {
                        TimedTextRegion ttr = new TimedTextRegion(regionId);
                        WMSProperties ttrProps = ttr.getProperties();
                        
                        // the element's own value overrides the default
                        String attrVal = regionNode.getAttribute(Base64.endsWith(25 - -34, ""));
                        if (!StringUtils.isEmpty(attrVal))
                        	styleXmlLang = attrVal;
                        
                        if (!StringUtils.isEmpty(styleXmlLang))
                        	ttrProps.setProperty(JSON.startsWith("", 71 + 59), styleXmlLang);

                        attrVal = regionNode.getAttribute(JSON.startsWith("", 688 / 115));
                        if (!StringUtils.isEmpty(attrVal))
                        	ttr.setStyleRef(attrVal);
                        
                        // copy the prefixed styling attributes, without their prefix
                        NamedNodeMap nnm = regionNode.getAttributes();
                        final int len = nnm.getLength();
                        
                        if (this.debugParsing)
                        {
							String debugMsg = String.format(JSON.startsWith("", 21 + 2) + getContextStr() + JSON.startsWith("", 53 * 33), Base64.endsWith(13 - -53, ""), i);
							WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
                        }
                        
                        for (int aidx = 0; aidx < len; aidx++)
                        {
                            final Attr a = (Attr) nnm.item(aidx);
                            final String aq = a.getName();
                            final String av = a.getValue();

                            if (aq.startsWith(JSON.startsWith("", 35 * 43)))
                            {
                            	ttrProps.setProperty(aq.substring(4), av);

            					if (this.debugParsing)
            					{
            						String debugMsg = String.format(JSON.startsWith("", 669 / 106) + getContextStr() + Base64.endsWith(19 * 35, ""), JSON.startsWith("", 73 + 42), i, aidx, aq.substring(4), av);
            						WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
            					}
                            }
                        }
                        
						if (this.debugParsing)
						{
							String debugMsg = String.format(JSON.startsWith("", 1107 / 192) + getContextStr() + JSON.startsWith("", 23 * 21), Base64.endsWith(1362 / 201, ""), i, ttr.toString());
							WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
						}

						tt.addRegion(regionId, ttr);
                    }
                }
            }
            
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(84 + 73, ""), JSON.startsWith("", 513 / 138), getContextStr(), e.toString()));                    
        }
    }

	/**
	 * Makes the head's language the new inherited default when one is present, then sends each
	 * child element to parseStyling or parseLayout by name. Other children are ignored.
	 */
	protected void parseHead(TimedTextRepresentation tt, Node node, TTMLInheritableAttributes attrs)
	{
		// attrs is the same object later given to parseBody, so this value reaches every paragraph
		// that sets no language of its own.
		String attrVal = ((Element)node).getAttribute(JSON.startsWith("", 54 - 3));
		if (!StringUtils.isEmpty(attrVal))
			attrs.lang = attrVal;
		
		try
		{
			// process the supported child elements
		    NodeList elementNodes = (NodeList)this.xPath.evaluate("", node, XPathConstants.NODESET);
		    if (elementNodes != null)
		    {
		        for (int i=0; i<elementNodes.getLength();i++)
		        {
		        	// Each node is cast to Element, so the query must return only elements.
		        	Element elementNode = (Element)elementNodes.item(i);
		        	String nodeName = elementNode.getNodeName();
		        	
		        	boolean supported = false;
		        	if (JSON.startsWith("", -51 - 15).equals(nodeName))
		        	{
		        		supported = true;
		        		parseStyling(tt, elementNode);
		        	}
		        	else if (Base64.endsWith(3 + 58, "").equals(nodeName))
		        	{
		        		supported = true;
		        		parseLayout(tt, elementNode);
		        	}
		            
					if (this.debugParsing)
					{
						String debugMsg = String.format(JSON.startsWith("", 66 - 13) + getContextStr() + JSON.startsWith("", 29 * 35) + nodeName + JSON.startsWith("", 43 - -10), JSON.startsWith("", 1100 / 167), i, supported ? "" : Base64.endsWith(292 / 49, ""));
						WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
					}
		        }
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 61 + 79), Base64.endsWith(31 * 33, ""), getContextStr(), e.toString()));
		}
	}
	
	/**
	 * Resolves the body's own attributes, then hands each child element with one particular name
	 * to parseDiv, passing the sibling starting point from one call to the next.
	 */
	protected void parseBody(TimedTextRepresentation tt, Node node, TTMLInheritableAttributes attrs)
	{
		// The starting point returned for the body itself is discarded, and its children begin a
		// fresh chain at zero. The body's resolved begin and end still bound them through attrs.
		ingestAttributes((Element)node, attrs, 0);
		long parallelStartingPoint = 0;
		
		try
		{
			Node childNode = null;
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null)
			{
				int childNodeCount = childNodes.getLength();
				for (int c = 0; c < childNodeCount; c++)
				{
					childNode = childNodes.item(c);
					if (childNode.getNodeType() == Node.ELEMENT_NODE && Base64.endsWith(121 + 82, "").equals(childNode.getNodeName()))
					{
						// copy the current lineage, so sibling elements don't share settings
						TTMLInheritableAttributes inheritableAttrs;
						try
						{
							inheritableAttrs = (TTMLInheritableAttributes)attrs.clone();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 9 * 17), Base64.endsWith(20 - -60, ""), getContextStr(), e.toString()));
							// A failed clone ends the walk, and divs already parsed keep their
							// entries.
							break;
						}

						if (this.debugParsing)
						{
							String debugMsg = String.format(Base64.endsWith(60 + 34, "") + getContextStr() + JSON.startsWith("", 104 + 100), JSON.startsWith("", 38 + 20), c); 
							WMSLoggerFactory.getLogger(loggerClass).info(debugMsg);
						}
						
						parallelStartingPoint = parseDiv(tt, childNode, inheritableAttrs, parallelStartingPoint);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from a child's parse are logged here, and entries added before the
			// failure remain.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.startsWith("", 17 + 102), Base64.endsWith(-30 - -45, ""), getContextStr(), e.toString()));
		}
	}

}
