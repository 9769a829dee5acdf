/*
 * Loads transcoder template XML into the transcoder stream model. loadTemplate parses a file,
 * walks its stream and name-group node sets, and hands each element to a loader that fills
 * destinations, renditions, source decoder settings and property maps. Most loaders build their
 * own XPath and catch and log their own exceptions, so one bad element is logged while the rest
 * keep loading. Small helpers map codec, profile, fit-mode and implementation ids to and from
 * text, falling back to a default for input they do not know. Other helpers publish a metadata
 * packet through a Publisher and turn a native 4-byte-per-pixel frame into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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

public class TranscoderStreamUtils
{
	/**
	 * Class passed to WMSLoggerFactory by every log call here, so all messages from these helpers
	 * share one logger.
	 */
	private static final Class<TranscoderStreamUtils> logClass = TranscoderStreamUtils.class;

	/**
	 * All members are static and the class keeps no state, so an instance has nothing to hold.
	 */
	public TranscoderStreamUtils()
	{
	}
	
	/**
	 * Gives the factor that frame sizes are rounded to: 4 for codec id 9 and 2 for every other id,
	 * so codec id 7 gives 2.
	 */
	public static int codecIdToFrameSizeRound(int codecId)
	{
		int frameRoundFactor = 2;
		if (codecId == 9)
			frameRoundFactor = 4;
		return frameRoundFactor;
	}

	/**
	 * Unpacks the int lowest byte first into four characters, decoded with the platform default
	 * charset. For id 0x34363248 the bytes come out as c[0]=0x48, c[1]=0x32, c[2]=0x36, c[3]=0x34.
	 * Zero and negative ids skip the conversion and return the default string unchanged.
	 */
	public static String fourccToString(int id)
	{
		String codecName = JSON.endsWith("", 19 * 39);
		byte[] c = new byte[4];
		if (id > 0)
		{
			c[3] = (byte)((id >> 24) & 0xFF);
			c[2] = (byte)((id >> 16) & 0xFF);
			c[1] = (byte)((id >> 8) & 0xFF);
			c[0] = (byte)(id & 0xFF);
			try
			{
				// Any decoding failure is swallowed, which leaves the default string as the
				// result.
				codecName = new String(c);
			} 
			catch (Exception e){}
		}
		return codecName;
	}
	
	/**
	 * Maps profile id 0 to 66, 2 to 77 and 5 to 100. Every other id, including 1, 3 and 4, keeps
	 * the initial 66.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int profileNum = 66;
		switch (profileId)
		{
		case 0:
			profileNum = 66;
			break;
		case 2:
			profileNum = 77;
			break;
		case 5:
			profileNum = 100;
			break;
		}
		return profileNum;
	}
	
	/**
	 * Compares case-insensitively against two labels and returns 2 or 5, or 0 when neither
	 * matches. These are the ids videoProfileIdToNumber accepts. A null argument throws
	 * NullPointerException.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int videoProfile = 0;
		if (profileStr.equalsIgnoreCase(Base64.indexOf(1076 / 175, "")))
			videoProfile = 2;
		else if (profileStr.equalsIgnoreCase(Base64.indexOf(29 * 43, "")))
			videoProfile = 5;
		return videoProfile;
	}
	
	/**
	 * Tests the labels in order, case-insensitively, and the first match wins, giving an id from 1
	 * to 6. Unknown text gives 0, which loadTemplateStreamVideo reads as a rejected value and logs
	 * as a warning.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int fitModeId = 0;
		if (fitMode.equalsIgnoreCase(JSON.endsWith("", 25 * 41)))
			fitModeId = 1;
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.endsWith("", 72 + 41)))
			fitModeId = 2;
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.endsWith("", 25 * 49)))
			fitModeId = 3;
		else if (fitMode.replace("", "").equalsIgnoreCase(JSON.endsWith("", 71 + 41)))
			fitModeId = 6;
		else if (fitMode.equalsIgnoreCase(Base64.indexOf(43 + 24, "")))
			fitModeId = 4;
		else if (fitMode.equalsIgnoreCase(JSON.endsWith("", -58 - -15)))
			fitModeId = 5;
		return fitModeId;
	}

	/**
	 * Reverse of frameSizeFitModeToId for ids 1 to 6. Any other id keeps the default string.
	 * loadTemplateStreamVideo passes the result as the fallback value, so a template without a
	 * fit-mode element re-applies the stream's current mode.
	 */
	public static String frameSizeFitModeToString(int fitModeId)
	{
		String fitModeStr = JSON.endsWith("", 73 + 108);
		switch (fitModeId)
		{
		case 1:
			fitModeStr = JSON.endsWith("", 618 / 174);
			break;
		case 2:
			fitModeStr = JSON.endsWith("", 555 / 176);
			break;
		case 3:
			fitModeStr = Base64.indexOf(277 / 50, "");
			break;
		case 4:
			fitModeStr = Base64.indexOf(48 + 71, "");
			break;
		case 5:
			fitModeStr = JSON.endsWith("", 2 - 1);
			break;
		case 6:
			fitModeStr = Base64.indexOf(57 * 35, "");
			break;
		}
		return fitModeStr;
	}
	
	/**
	 * Lower-casing with Locale.ENGLISH keeps the prefix test independent of the server's default
	 * locale, where casing rules can differ, for example the dotted and dotless i. Any of the
	 * three prefixes gives 1, and anything else gives 0.
	 */
	public static int videoDecoderImplementationStringToId(String implementationStr)
	{
		int implementationId = 0;

		String lcimplementationStr = implementationStr.toLowerCase(Locale.ENGLISH);
		if (lcimplementationStr.startsWith(JSON.endsWith("", -19 - -29))
				||lcimplementationStr.startsWith(Base64.indexOf(-46 - -31, ""))
				||lcimplementationStr.startsWith(Base64.indexOf(-19 - 12, "")))
			implementationId = 1;
		
		return implementationId;
	}

	
	/**
	 * Only codec id 7 has a mapping, so every other codec returns 0, and so does an unmatched
	 * string. Prefixes are tested top to bottom, and a string matching more than one prefix takes
	 * the id of the earliest branch, one of 1 to 7.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String implementationStr)
	{
		int implementationId = 0;
		String lcimplementationStr = implementationStr.toLowerCase(Locale.ENGLISH);
		switch (codecId)
		{
		case 7:
			if (lcimplementationStr.startsWith(JSON.endsWith("", -57 - -35)))
				implementationId = 4;
			else if (lcimplementationStr.startsWith(Base64.indexOf(-65 - -31, "")) 
					|| lcimplementationStr.startsWith(Base64.indexOf(-3 - 24, "")) 
					|| lcimplementationStr.startsWith(Base64.indexOf(43 * 57, "")))
				implementationId = 1;
			else if (lcimplementationStr.startsWith(JSON.endsWith("", 32 + 47)))
				implementationId = 5;
			else if (lcimplementationStr.startsWith(JSON.endsWith("", 19 - 13)) 
					|| lcimplementationStr.startsWith(Base64.indexOf(59 * 43, "")))
				implementationId = 2;
			else if (lcimplementationStr.startsWith(Base64.indexOf(251 / 67, "")))
				implementationId = 3;
			else if (lcimplementationStr.startsWith(JSON.endsWith("", 50 - 46)))
				implementationId = 6;
			else if (lcimplementationStr.startsWith(Base64.indexOf(171 / 36, "")))
				implementationId = 7;
			break;
		}
		return implementationId;
	}
	
	/**
	 * Reverse of videoEncoderImplementationStringToId for codec 7 and ids 1 to 7. Any other codec
	 * or id returns the default string.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
	{
		String implementationStr = JSON.endsWith("", 30 + 82);
		switch (codecId)
		{
		case 7:
			switch (implementationId)
			{
			case 1:
				implementationStr = JSON.endsWith("", 215 / 41);
				break;
			case 2:
				implementationStr = Base64.indexOf(55 - 56, "");
				break;
			case 3:
				implementationStr = JSON.endsWith("", 1141 / 218);
				break;
			case 4:
				implementationStr = Base64.indexOf(-63 - -6, "");
				break;
			case 5:
				implementationStr = JSON.endsWith("", 25 * 17);
				break;
			case 6:
				implementationStr = JSON.endsWith("", 47 * 35);
				break;
			case 7:
				implementationStr = JSON.endsWith("", 7 * 15);
				break;
			}
			break;
		}
		return implementationStr;
	}
	
	/**
	 * Reads one overlay element into a fresh frame. Each scalar read passes the frame's current
	 * value as the default, so absent elements keep the constructor values. The frame is
	 * registered only when the alignment property is present. imageIndexSet belongs to the calling
	 * loadOverlays run and is used to spot repeated indexes.
	 */
	public static void loadConfigOverlay(Element element, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImageProvider, Set<Integer> imageIndexSet)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(33 - 22, ""), element, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 45 - -17), element, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 64 - 61), element, overlay.getImagePath()));
			overlay.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 25 * 35), element, overlay.isCheckForUpdates()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 82 + 28), element, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(5 * 55, ""), element, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 71 + 39), element, overlay.getDstY()));
			
			{
				String dstStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 42 + 82), element);
				if (dstStr != null)
				{
					dstStr = dstStr.trim();
					if (!dstStr.startsWith(""))
					{
						int dstWidth = -1;
						try
						{
							dstWidth = Integer.parseInt(dstStr);
						}
						catch (Exception e){}
						overlay.setDstWidth(dstWidth);
					}
				}
			}

			{
				String dstStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-58 - 29, ""), element);
				if (dstStr != null)
				{
					dstStr = dstStr.trim();
					if (!dstStr.startsWith(""))
					{
						int dstHeight = -1;
						try
						{
							dstHeight = Integer.parseInt(dstStr);
						}
						catch (Exception e){}
						overlay.setDstHeight(dstHeight);
					}
				}
			}

			{
				// Each trimmed, non-empty piece of the alignment text is compared with six labels
				// and ORs in 1, 4, 2, 0x10, 0x40 or 0x20. Pieces that match nothing add no bits,
				// so one piece matching the 1 label and another matching the 0x10 label give 0x11.
				String alignStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 57 * 11), element);
				if (alignStr != null)
				{
					String[] j1 = alignStr.trim().split("");
					int alignInt = 0;
					for (int i=0; i<j1.length; i++)
					{
						String k = j1[i].trim();
						if (k.length() > 0)
						{
							if (k.equalsIgnoreCase(JSON.endsWith("", 7 * 27)))
								alignInt |= 1;
							else if (k.equalsIgnoreCase(Base64.indexOf(524 / 125, "")))
								alignInt |= 4;
							else if (k.equalsIgnoreCase(JSON.endsWith("", 51 * 55)))
								alignInt |= 2;
							else if (k.equalsIgnoreCase(Base64.indexOf(109 + 71, "")))
								alignInt |= 0x10;
							else if (k.equalsIgnoreCase(JSON.endsWith("", 1483 / 239)))
								alignInt |= 0x40;
							else if (k.equalsIgnoreCase(Base64.indexOf(40 + 93, "")))
								alignInt |= 0x20;
						}
					}
					
					overlay.setDstAlign(alignInt);

					// Boxed here so the same Integer is used for the set lookup, the set insert
					// and the provider calls.
					Integer index = overlay.getIndex();
					// A repeated index is only logged. The set insert and both provider calls
					// still run, so the later overlay is handed to the providers with the same
					// index.
					if (imageIndexSet.contains(index))
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(33 * 9, "") + overlay.getImagePath()+JSON.endsWith("", 539 / 80)+index);
					imageIndexSet.add(index);

					// The same frame object goes to both providers, so both see one shared
					// instance.
					overlayProvider.addOverlay(index, overlay);
					overlayImageProvider.addOverlayImage(index, overlay);
				}
			}
		}
		catch(Exception e)
		{
			// An exception anywhere above drops this overlay without registering it. Overlays
			// handled earlier stay registered.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 349 / 67),e);
		}
	}

	/**
	 * Compiles xmlBase as an XPath evaluated relative to element. The index set is created per
	 * call, so repeated indexes are detected only within one overlay list.
	 */
	private static void loadOverlays(Element element, String xmlBase, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImageProvider)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression exp = xpath.compile(xmlBase);
			
			Set<Integer> imageIndexSet = new HashSet<Integer>();
			
			NodeList nodesRef = (NodeList)exp.evaluate(element, XPathConstants.NODESET);
			if (nodesRef != null)
			{               
				for (int n=0; n < nodesRef.getLength(); n++)
				{            
					// The cast assumes the expression selects elements. Any other node type throws
					// ClassCastException, which the catch below logs, and the remaining overlays
					// are then skipped.
					Element e = (Element)nodesRef.item(n);
					loadConfigOverlay(e, overlayProvider, overlayImageProvider, imageIndexSet);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -54 - -21),e);
		}
	}
	
	/**
	 * Fills a new video destination on stream. Codec is read first because videoCodec feeds the
	 * implementation mapping and usingBitrateStr changes how the bitrate element is handled. init
	 * runs last, after every setter.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element element, String fileName)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			TranscoderStreamDestinationVideo video = stream.addVideo();

			boolean usingBitrateStr = false;
			
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 802 / 170), element);
			// Stays -1 when there is no codec element. The implementation mapping below then
			// returns 0, because only codec 7 is mapped.
			int videoCodec = -1;
			if (codecStr != null)
			{
				codecStr = codecStr.trim(); 	// remove any leading or training spaces
				// One keyword marks the codec as taken from a bitrate string: it stores a
				// placeholder bitrate string and codec -1. A second keyword gives -2. Anything
				// else goes through FLVUtils, and an unknown name (-1) is logged but still stored.
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 22 + 55)))
				{
					usingBitrateStr = true;
					video.setBitrateStr(Base64.indexOf(57 * 3, ""));
					videoCodec = -1;
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(73 + 73, "")))
				{
					videoCodec = -2;
				}
				else
				{
					videoCodec = FLVUtils.videoCodecStringToId(codecStr);
					if (videoCodec == -1)
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(672 / 189, "")+ fileName + "" + stream.getName()+Base64.indexOf(684 / 213, "") + codecStr);
				}
				video.setCodec(videoCodec);
			}
			
			// This read only supplies the fallback. The next read replaces it whenever its own
			// element is present.
			String videoImplementation = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(113 + 123, ""), element, null);
			
			videoImplementation = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(59 - 23, ""), element, videoImplementation);
			if (videoImplementation != null)
				video.setImplementation(videoEncoderImplementationStringToId(videoCodec, videoImplementation));

			
			// The default is the current mode rendered as text, so an absent element round-trips
			// to the same id.
			String fitMode = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-53 - 21, ""), element, frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if (fitMode != null)
			{
				fitMode = fitMode.trim().toLowerCase(Locale.ENGLISH);
				int fitModeId = frameSizeFitModeToId(fitMode);
				if (fitModeId > 0)
					video.setFrameSizeFitMode(fitModeId);
				else
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 42 - -26)+ fileName + "" + stream.getName()+Base64.indexOf(-61 - -54, "") + fitMode);
			}

			// When the codec came from the keyword branch, the text is kept as the bitrate string.
			// Otherwise the bitrate is forced to 250000 with a warning and the bitrate string is
			// cleared.
			String videoBitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(7 - 16, ""), element);
			if (videoBitrateStr != null)
			{
				videoBitrateStr = videoBitrateStr.trim(); 	// remove any leading or training spaces
				if (videoBitrateStr.startsWith(""))
				{
					if (!usingBitrateStr)
					{
						int videoBitrate = 250000;
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 33 * 53)+ fileName + "" + stream.getName()+JSON.endsWith("", -28 - -46)+JSON.endsWith("", 1 - -54)+Base64.indexOf(51 * 49, "") + videoBitrate);
						video.setBitrate(videoBitrate);
						video.setBitrateStr(null);
					}
					else
						video.setBitrateStr(videoBitrateStr);
				}
				else
				{
					int videoBitrate = 0;
					try
					{
						videoBitrate = Integer.parseInt(videoBitrateStr);
					}
					catch (Exception e){}
					video.setBitrate(videoBitrate);
					video.setBitrateStr(null);
				}
			}
			else if (usingBitrateStr)
				video.setBitrateStr(JSON.endsWith("", 123 + 48));

			// Each of these reads uses the video's current value as its default, so missing
			// elements leave the settings untouched.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(-45 - 24, ""), element, video.getGPUID()));
			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 482 / 158), element, video.getFrameSizeWidth()));
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(66 - 36, ""), element, video.getFrameSizeHeight()));
			video.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 125 + 115), element, video.getProfile()));
			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 95 + 8), element, video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 1058 / 246), element, video.getKeyFrameIntervalMaxInterval()));
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(1046 / 223, ""), element, video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(770 / 151, ""), element, video.getKeyFrameIntervalInterval()));
			
			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 97 - 29), element, video.getSkipFrameCount()));

			
			
			// Only the first four pieces are used. Any piece that fails to parse becomes 0, and
			// text with fewer than four pieces leaves the crop unset. For pieces 8, x, 0, 4 the
			// crop is {8, 0, 0, 4}.
			String videoCropStr = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(87 - 42, ""), element);
			if (videoCropStr != null)
			{
				String[] j1 = videoCropStr.trim().split("");
				if (j1.length>=4)
				{
					int[] ints = new int[4];
					for (int i=0; i<4; i++)
					{
						ints[i] = 0;
						try
						{
							ints[i] = Integer.parseInt(j1[i].trim());
						}
						catch (Exception e){}
					}		
					video.setCrop(ints);
				}
			}

			// Same four-piece parsing as the crop, applied to the source rectangle.
			String videoSrcRectStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 539 / 85), element);
			if (videoSrcRectStr != null)
			{
				String[] j1 = videoSrcRectStr.trim().split("");
				if (j1.length>=4)
				{
					int[] ints = new int[4];
					for (int i=0; i<4; i++)
					{
						ints[i] = 0;
						try
						{
							ints[i] = Integer.parseInt(j1[i].trim());
						}
						catch (Exception e){}
					}		
					video.setSrcRect(ints);
				}
			}
			
			// Copies the key/value property elements under this path into the video encoding
			// parameter map.
			loadTemplateProperties(element, JSON.endsWith("", 124 + 82), video.getEncodingParameters());

			// The video object serves as both the overlay provider and the overlay image provider.
			loadOverlays(element, Base64.indexOf(-14 - 7, ""), video, video);
			
			// init receives the owning stream and runs only after every property above has been
			// applied.
			video.init(stream);
		}
		catch(Exception e)
		{
			// Logged with the file and stream name. The stream itself was already registered by
			// loadTemplateStream, so it stays in the context.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(37 * 35, "")+ fileName + "" + stream.getName()+JSON.endsWith("", 65 + 44),e);
		}
	}	
	
	/**
	 * Audio counterpart of loadTemplateStreamVideo. The codec is read by tag name, and the
	 * passthrough keyword also sets usingPassthroughStr, which blocks the forced default bitrate
	 * below.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element element, String fileName)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			TranscoderStreamDestinationAudio audio = stream.addAudio();
			
			boolean usingBitrateStr = false;
			boolean usingPassthroughStr = false;

			Node codecNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(45 * 53, ""));
			if (codecNode != null)
			{
				String codecStr = XMLUtils.getNodeValue(codecNode);
				codecStr = codecStr.trim();
				int audioCodec = -1;
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 1323 / 190)))
				{
					usingBitrateStr = true;
					audio.setBitrateStr(JSON.endsWith("", 8 + 102));
					audioCodec = -1;
				}
				else if(codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.indexOf(114 - 88, "")))
				{
					audioCodec = -2;
					usingPassthroughStr = true;
				}
				else
				{
					audioCodec = FLVUtils.audioCodecStringToId(codecStr);
					if (audioCodec == -1)
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 425 / 101)+ fileName + "" + stream.getName()+Base64.indexOf(466 / 138, "") + codecStr);
				}
				audio.setCodec(audioCodec);
			}

			// Either tag is enough, and when one is present the implementation is set to 0
			// whatever its text says.
			Node audioImplementation = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 689 / 122));
			if (audioImplementation == null)
				audioImplementation = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 49 + 120));
			if (audioImplementation != null)
				audio.setImplementation(0);
			
			String audioBitrateStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 1181 / 190), element);
			if (audioBitrateStr != null)
			{
				audioBitrateStr = audioBitrateStr.trim(); 	// remove any leading or training spaces
				if (audioBitrateStr.startsWith(""))
				{
					// The bitrate is forced to 96000 with a warning unless the codec came from the
					// bitrate keyword or passthrough. In those two cases the text is kept as the
					// bitrate string.
					if (!usingBitrateStr && !usingPassthroughStr)
					{
						int audioBitrate = 96000;
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(4 + 91, "")+ fileName + "" + stream.getName()+JSON.endsWith("", -30 - 38)+Base64.indexOf(4 - 31, "")+Base64.indexOf(825 / 164, "") + audioBitrate);
						audio.setBitrate(audioBitrate);
						audio.setBitrateStr(null);
					}
					else
						audio.setBitrateStr(audioBitrateStr);
				}
				else
				{
					int audioBitrate = 0;
					try
					{
						audioBitrate = Integer.parseInt(audioBitrateStr);
					}
					catch (Exception e){}
					audio.setBitrate(audioBitrate);
					audio.setBitrateStr(null);
				}
			}
			else if (usingBitrateStr)
				audio.setBitrateStr(JSON.endsWith("", 265 / 41));

			// Keeps the current sample rate when the element is absent.
			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 11 * 35), element, audio.getSampleRate()));
			
			// Copies key/value property elements into the audio encoding parameter map before
			// init.
			loadTemplateProperties(element, Base64.indexOf(19 * 51, ""), audio.getEncodingParameters());

			audio.init(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 226 / 47)+ fileName + "" + stream.getName()+JSON.endsWith("", 5 * 55),e);
		}
	}	

	/**
	 * Accepts the data element but reads nothing from it.
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element element, String fileName)
	{
	}	
	
	/**
	 * Builds one destination from a stream element. It needs name and stream-name nodes plus at
	 * least one of video or audio, and otherwise warns and returns without adding anything.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderContext,Element element, String fileName)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(86 + 67, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 1353 / 235));
			Node videoNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(932 / 219, ""));
			Node audioNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 1144 / 243));
			Node dataNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(97 - 70, ""));
			Node enableNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(-32 - -11, ""));
			
			if (nameNode==null || streamNameNode==null || (videoNode==null&&audioNode==null))
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1076 / 156, "")+fileName+JSON.endsWith("", 1232 / 219));
				return;
			}
			
			String name = XMLUtils.getNodeValue(nameNode);
			String streamName = XMLUtils.getNodeValue(streamNameNode);

			TranscoderStreamDestination stream = new TranscoderStreamDestination();
			stream.setName(name);
			stream.setStreamName(streamName);
			
			
			// A name already in the context gets the first free numeric suffix. If out and out1
			// both exist, the loop tries out1, then out2, and the destination is named out2.
			if (transcoderContext.getDestination(name) != null)
			{
				String tmpName = name;
				int copyCount = 1;
				while (transcoderContext.getDestination(tmpName+""+copyCount) != null)
				{
					copyCount+=1;
				}
				name = tmpName+""+copyCount;
				stream.setName(name);
			}

			if (enableNode != null)
			{
				String enableStr = XMLUtils.getNodeValue(enableNode);
				if (enableStr != null)
				{
					enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
					boolean enable = (enableStr.startsWith("") || enableStr.startsWith(""));
					stream.setEnable(enable);
				}
			}
			
			
			// Loads the stream's own properties before registration, so they are in place when the
			// video and audio loaders run.
			XMLUtils.loadConfigProperies(element, JSON.endsWith("", 49 * 11), stream.getProperties());
			
			// Registration happens before the media loaders. Those loaders catch their own
			// failures, so a failed video or audio section still leaves the destination in the
			// context.
			transcoderContext.putDestination(name, stream);

			if (videoNode != null)
				loadTemplateStreamVideo(stream, (Element)videoNode, fileName);
			if (audioNode != null)
				loadTemplateStreamAudio(stream, (Element)audioNode, fileName);
			if (dataNode != null)
				loadTemplateStreamData(stream, (Element)dataNode, fileName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 17 + 11)+fileName+JSON.endsWith("", 878 / 136),e);
		}
	}
	
	/**
	 * Both key and value nodes are needed, and a pair missing either adds nothing. A repeated key
	 * overwrites the earlier value, as Map.put does.
	 */
	private static void loadTemplateProperty(Element element, Map<String, String> propMap)
	{
		Node keyNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 29 * 23));
		Node valueNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", -32 - 19));

		if (keyNode != null && valueNode != null)
		{
			String key = XMLUtils.getNodeValue(keyNode);
			String value = XMLUtils.getNodeValue(valueNode);
			propMap.put(key, value);
		}
	}
	
	/**
	 * Applies loadTemplateProperty to every node the xmlBase expression selects relative to
	 * element. A failure stops the loop, and pairs already added stay in propMap.
	 */
	private static void loadTemplateProperties(Element element, String xmlBase, Map<String, String> propMap)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression exp = xpath.compile(xmlBase);

			NodeList nodesRef = (NodeList)exp.evaluate(element, XPathConstants.NODESET);            
			if (nodesRef != null)
			{               
				for (int n=0; n < nodesRef.getLength(); n++)
				{   
					Element e = (Element)nodesRef.item(n);
					loadTemplateProperty(e, propMap);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(5 * 29, ""),e);
		}
	}
	
	
	/**
	 * Each rendition field is set only when its element is present. For the integers the element
	 * must also be positive, since -1 is the absent default. The type maps three labels to 8, 9
	 * and 18, and an unknown type leaves the rendition untouched.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element element, String fileName)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			String name = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(13 * 31, ""), element, null);
			if (name != null)
				rendition.setName(name);
			
			String type = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-26 - 13, ""), element, null);
			if (type != null)
			{
				if (type.equalsIgnoreCase(JSON.endsWith("", 1310 / 234)))
					rendition.setType(8);
				else if (type.equalsIgnoreCase(Base64.indexOf(644 / 149, "")))
					rendition.setType(9);
				else if (type.equalsIgnoreCase(Base64.indexOf(43 * 13, "")))
					rendition.setType(18);
			}
			
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 1621 / 251), element, -1);
			if (bitrateTotal>0)
				rendition.setBitrateTotal(bitrateTotal);

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 39 + 8), element, -1);
			if (bitrateAudio>0)
				rendition.setBitrateAudio(bitrateAudio);

			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 21 * 59), element, -1);
			if (bitrateVideo>0)
				rendition.setBitrateVideo(bitrateVideo);

			String videoCodecid = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 21 * 47), element, null);
			if (videoCodecid != null)
				rendition.setVideoCodecId(videoCodecid);

			String audioCodecid = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(621 / 98, ""), element, null);
			if (audioCodecid != null)
				rendition.setAudioCodecId(audioCodecid);

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(565 / 131, ""), element, null);
			// Each flag element is lower-cased with Locale.ENGLISH and turned into a boolean only
			// when the element exists.
			if (wowzaAudioOnly != null)
				rendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase(Locale.ENGLISH).startsWith("") || wowzaAudioOnly.toLowerCase(Locale.ENGLISH).startsWith(""));

			String wowzaVideoOnly = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 829 / 182), element, null);
			if (wowzaVideoOnly != null)
				rendition.setWowzaVideoOnly(wowzaVideoOnly.toLowerCase(Locale.ENGLISH).startsWith("") || wowzaVideoOnly.toLowerCase(Locale.ENGLISH).startsWith(""));

			int width = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 909 / 165), element, -1);
			if (width>0)
				rendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 55 - 7), element, -1);
			if (height>0)
				rendition.setHeight(height);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 66 + 73)+fileName+JSON.endsWith("", 276 / 46),e);
		}
	}

	
	/**
	 * A member needs a name node, and without one it is warned about and skipped. Every rendition
	 * element writes into the same MediaListRendition, so a later element overwrites fields an
	 * earlier one set. A member with no renditions is still added.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderContext, TranscoderStreamNameGroup nameGroup, Element element, String fileName)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(3 * 11, ""));

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);

				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(name);
				
				Node renditionNode = null;
				
				XPathExpression renditionsExp = xpath.compile(JSON.endsWith("", 39 * 31));
				NodeList renditionsNodeRef = (NodeList)renditionsExp.evaluate(element, XPathConstants.NODESET);
				if (renditionsNodeRef != null)
				{               
					for (int n=0; n < renditionsNodeRef.getLength(); n++)
					{   
						renditionNode = renditionsNodeRef.item(n);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)renditionNode, fileName);
					}
				}

				nameGroup.addMember(nameGroupMember);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(21 + 101, "")+fileName+Base64.indexOf(28 - 14, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 402 / 113)+fileName+JSON.endsWith("", 1494 / 239),e);
		}
		
	}
	
	/**
	 * With both name and prefix nodes, both are taken as written. With only a name node, its raw
	 * text becomes the prefix and its expanded form becomes the name. With no name node, the
	 * warning here is followed by the second warning below.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderContext, Element element, String fileName)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(398 / 67, ""));
			Node namePrefixNode = XMLUtils.getNodeByTagName(element, JSON.endsWith("", 248 / 47));

			String name = null;
			String namePrefix = null;
			
			if (namePrefixNode != null && nameNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				namePrefix = XMLUtils.getNodeValue(namePrefixNode);
			}
			else if (nameNode != null)
			{
				String nameStr = XMLUtils.getNodeValue(nameNode);
				namePrefix = nameStr;
                // Expansion uses the environment plus one extra variable mapped to an empty
                // string.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(JSON.endsWith("", 49 * 9), "");
                name = SystemUtils.expandEnvironmentVariables(nameStr, map);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 336 / 102)+fileName+Base64.indexOf(67 + 76, ""));
			
			if (name == null || namePrefix == null )
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -37 - -20)+fileName+Base64.indexOf(23 + 73, ""));
			else
			{
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				nameGroup.setStreamName(namePrefix);
				
				Node memberNode = null;
				XPathExpression membersExp = xpath.compile(JSON.endsWith("", 49 * 13));
				NodeList membersNodeRef = (NodeList)membersExp.evaluate(element, XPathConstants.NODESET);
				if (membersNodeRef != null)
				{               
					for (int n=0; n < membersNodeRef.getLength(); n++)
					{   
						memberNode = membersNodeRef.item(n);
						loadTemplateStreamNameGroupMember(transcoderContext, nameGroup, (Element)memberNode, fileName);
					}
				}
				// The group joins the context only after all its members have been loaded.
				transcoderContext.getNameGroups().addNameGroup(nameGroup);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(364 / 108, "")+fileName+JSON.endsWith("", 15 * 63),e);
		}
		
	}
	    	    
	/**
	 * Main entry point. Streams are loaded first, then name groups, then source decoder settings,
	 * source overlays and both property maps, and init runs last. It returns true only after init
	 * succeeds. A missing file returns false without logging, and other failures are logged and
	 * return false.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder liveTranscoder, TranscoderStream transcoderContext, String fileName)
	{
		boolean res = false;
		
		WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(28 - 63, "") + fileName);
		
		try
		{
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature. That lands in the generic catch, and the call returns false.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from template files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI string.
			Document doc = builder.parse(fileName);        	
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			if (doc != null)
			{
				Element e = doc.getDocumentElement();
				
				Node streamNode = null;
				XPathExpression streamsExp = xpath.compile(JSON.endsWith("", 1274 / 245));
				NodeList streamsNodeRef = (NodeList)streamsExp.evaluate(e, XPathConstants.NODESET);
				if (streamsNodeRef != null)
				{
	                for (int n=0; n < streamsNodeRef.getLength(); n++)
	                {   
	                	streamNode = streamsNodeRef.item(n);
	                	loadTemplateStream(transcoderContext, (Element)streamNode, fileName);
	                }
				}
				
				Node nameGroupNode = null;
				XPathExpression nameGroupsExp = xpath.compile(Base64.indexOf(105 + 22, ""));
				NodeList nameGroupsNodeRef = (NodeList)nameGroupsExp.evaluate(e, XPathConstants.NODESET);
				if (nameGroupsNodeRef != null)
				{
	                for (int n=0; n < nameGroupsNodeRef.getLength(); n++)
	                {   
	                	nameGroupNode = nameGroupsNodeRef.item(n);
	                	loadTemplateStreamNameGroup(transcoderContext, (Element)nameGroupNode, fileName);
	                }
				}
				
				TranscoderStreamSourceVideo source = transcoderContext.getSource().getVideo();
				loadTemplateProperties(e, JSON.endsWith("", -21 - 25), source.getEncodingParameters());

				// As in loadTemplateStreamVideo, this is a fallback that the following read
				// replaces when its own element is present.
				String videoImplementation = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 47 * 25), e, null);
				
				videoImplementation = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-61 - 62, ""), e, videoImplementation);
				if (videoImplementation != null)
					source.setImplementation(videoDecoderImplementationStringToId(videoImplementation));
				
				source.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(111 - 51, ""), e, source.isDeinterlace()));
				
				loadOverlays(e, Base64.indexOf(98 - 84, ""), transcoderContext.getSource().getVideo(), transcoderContext.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(e, JSON.endsWith("", 124 - 74), transcoderContext.getSource().getProperties());
				XMLUtils.loadConfigProperies(e, Base64.indexOf(57 + 94, ""), liveTranscoder.getProperties());
				
				// The cast requires liveTranscoder to be a LiveStreamTranscoder. Anything else
				// throws, is caught below, and leaves res false.
				transcoderContext.getSource().init((LiveStreamTranscoder)liveTranscoder, transcoderContext);
				res = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(47 * 5, "") + fileName + JSON.endsWith("", -10 - -47),e);
		}	
		
		return res;
	}
	
	/**
	 * Builds an AMF metadata message. Video fields are added only when width is positive and audio
	 * fields only when channels is positive, with one object per track in a stream array. The list
	 * holds a name item followed by the mixed array, is serialized, and is sent with frameTime as
	 * its timestamp.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long width, long height, byte[] codecBuffer, long channels, long bits, double sampleRate, long frameTime)
	{
		try
		{
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			AMFDataArray streamArray = new AMFDataArray();
			
			if (width > 0)
			{
		      	AMFDataObj videOject = new AMFDataObj();
		      		videOject.put(Base64.indexOf(269 / 62, ""), new AMFDataItem(height));
		      		videOject.put(JSON.endsWith("", 23 * 63), new AMFDataItem(Base64.indexOf(16 - 30, "")));	
		      		AMFDataArray videoCodecArray = new AMFDataArray();
			      		AMFDataObj videoCodecObject = new AMFDataObj();
			      			videoCodecObject.put(Base64.indexOf(833 / 238, ""),new AMFDataItem(Base64.indexOf(-19 - 36, "")));
			      		videoCodecArray.add(videoCodecObject);
			      	videOject.put(JSON.endsWith("", 31 - -7), "");
			      	// Narrowed to int for the AMF item, so values above Integer.MAX_VALUE wrap.
			      	int w = (int)width;
			      	int h = (int)Math.round(height);
			      	String videoStr = Base64.indexOf(19 - 54, "");
			      		
			    // The codec configuration bytes are stored as a hex string, and only when a buffer
			    // is supplied.
			    if (codecBuffer != null)
			    {
			    	String codecStr = BufferUtils.encodeHexString(codecBuffer);
			    	videOject.put(Base64.indexOf(4 + 69, ""), codecStr);
			    }
			    
		      	mixedArray.put(JSON.endsWith("", 268 / 51), new AMFDataItem(w));
		      	mixedArray.put(Base64.indexOf(86 - 58, ""), new AMFDataItem(h));
		      	mixedArray.put(Base64.indexOf(31 + 109, ""), new AMFDataItem(videoStr));		      		
		      	
				streamArray.add(videOject);
			}
			
			if (channels > 0)
			{
		      	AMFDataObj audioObject = new AMFDataObj();
	      			audioObject.put(Base64.indexOf(2 + 48, ""), "");
		      		
		      		int c = (int)channels;
		      		int s = (int)bits;
		      		String audioStr = JSON.endsWith("", 27 - -32);
		      		
			      	mixedArray.put(Base64.indexOf(-33 - 58, ""), new AMFDataItem(audioStr));
			      	mixedArray.put(JSON.endsWith("", -58 - -15), new AMFDataItem(c));
			      	mixedArray.put(JSON.endsWith("", -14 - 9), new AMFDataItem(s));					      	
			      	mixedArray.put(Base64.indexOf(4 + 75, ""), new AMFDataItem(sampleRate));
	
			      	streamArray.add(audioObject);
			}
			
	      	// The stream array goes in even when empty, which happens when both width and channels
	      	// are zero or negative.
	      	mixedArray.put(JSON.endsWith("", 37 - 55), streamArray);
			
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.indexOf(92 + 83, "")));	
			dataList.add(mixedArray);
			byte[] buff = dataList.serialize();

			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(842 / 202, "") +  publisher.getAppInstance().getContextStr() + JSON.endsWith("", 47 + 70));
			// The whole serialized buffer is passed with its length. A failure in building or
			// sending is logged by the catch below, and nothing is published.
			publisher.addDataData(buff, buff.length, frameTime);
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 44 - -43),e);
		}	
	}	
	
	/**
	 * Converts a frame with four bytes per pixel. Byte 0 becomes the low 8 bits, byte 1 the middle
	 * and byte 2 the high, while byte 3 is read and then dropped when alpha is forced to 0xFF.
	 * Bytes {0x10, 0x20, 0x30, 0x40} pack to 0x40302010 and end as 0xFF302010.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame niv)
	{
		BufferedImage img = null;
		
		try
		{
			int width = niv.width;
			int height = niv.height;
			// Returns null unless both dimensions are positive and the buffer holds at least
			// width*height*4 bytes. For a 2x2 frame that is 16 bytes.
			if (width > 0 && niv.height > 0 && niv.bytes != null && niv.bytes.length >= (width * height) << 2)
			{
				img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				int[] pixels = new int[width * height];
	
				int o = 0;
				int index = 0;
				int rgb = 0;
				
				for(int y = 0; y < height; y++) 
				{
			        for(int x = 0; x < width; x++) 
			        {
			        	pixels[index] = 0;
			        	
			        	o = 3;
			        	pixels[index] |= (niv.bytes[(index<<2)+o])&0xFF;
			        	o = 2;
			        	pixels[index] <<= 8;
			        	pixels[index] |= (niv.bytes[(index<<2)+o])&0xFF;
			        	o = 1;
			        	pixels[index] <<= 8;
			        	pixels[index] |= (niv.bytes[(index<<2)+o])&0xFF;
			        	o = 0;
			        	pixels[index] <<= 8;
			        	pixels[index] |= (niv.bytes[(index<<2)+o])&0xFF;
			        	
			        	rgb = 0;
			        	rgb |= 0xFF;		/* Set opaque alpha setting */
			        	
			        	rgb <<= 8;
			        	rgb |= (pixels[index]>>16) & 0xFF;
			        	
			        	rgb <<= 8;
			        	rgb |= (pixels[index]>>8) & 0xFF;
			        	
			        	rgb <<= 8;
			        	rgb |= (pixels[index]) & 0xFF;
			        	
			        	pixels[index++] = rgb;
			        }
			    }
				
				// Writes the whole pixel array in one call, with a scan size of width and pixels
				// stored row by row.
				img.setRGB(0, 0, width, height, pixels, 0, width);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 41 * 57),e);
		}
		
		return img;
	}
	
	/**
	 * Parses the file and returns its boolean flag, defaulting to false. Unlike loadTemplate, a
	 * missing file is logged here as an error, and the call then returns false.
	 */
	public static boolean doesTemplateExist(String fileName)
	{
		boolean foundTemplate = false;
		
		WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(-4 - 19, "") + fileName);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from template files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(fileName);        	
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			if (doc != null)
			{
				Element e = doc.getDocumentElement();
				foundTemplate = XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(-8 - -30, ""), e, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 101 + 121) + fileName+"",e);
		}	
		
		return foundTemplate;
	}

}
