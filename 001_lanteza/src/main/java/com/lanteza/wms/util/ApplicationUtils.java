/*
 * Loads an application's XML configuration into an IApplicationInstance, and also holds two
 * startup helpers that use the console and a file under the server home. loadConfigFile parses the
 * file with external entities turned off and fills the instance's property sets. It then calls
 * loadModules and loadAccessSettings on the root element, and after that reads scalar settings,
 * most of which keep the instance's current value when their element is absent. isGood reports
 * whether MediaStreamBase.sinfo yields a value for the empty key. gs prompts until Server.decodeSS
 * accepts a line, writes that line to a file, and ends the process with exit code 10, 11 or 12
 * when it cannot go on.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only static helpers, with no fields; every call works on the instance or element passed in.
 */
public class ApplicationUtils
{
	/**
	 * Returns true only when MediaStreamBase.sinfo.get with the empty-string key gives a non-null
	 * value; this class never stores that entry.
	 */
	public static boolean isGood()
	{
		if (MediaStreamBase.sinfo.get("") != null)
			return true;
		return false;
	}
	
	// reads a key from the console until the server accepts it, then writes it to the key file under the server home
	public static void gs(String k)
	{
		// Starts empty so that the write step after the loop is skipped if an exception ends
		// reading before any line arrives.
		String c = "";
		String i = Bootstrap.getServerHome(2);
		
		// A null server home ends the process with code 11 before any file or console work.
		if (i == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-49 - -7, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.endsWith(873 / 159, ""));
			System.exit(11);
		}
		else
		{
			File fi = new File(i);
			// A server home that is set but does not exist on disk also exits with 11.
			if (!fi.exists())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(37 * 21, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.endsWith(68 - 30, ""));
				System.exit(11);        
			}
		}
		
		// The target is the server home, then a fixed subdirectory name, then a file name derived
		// from ModuleConnect.getN(0), joined with the platform separator.
		String fi = i+File.separatorChar+Base64.endsWith(47 + 58, "")+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File file = new File(fi);
		
		try
		{
			// Under service run mode nothing is prompted; the process exits with 10 before the
			// file checks.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(JSON.copyValueOf("", 15 * 31));
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(123 - 65, ""));
				System.exit(10);
			}
			
			// An existing file that cannot be written aborts with 12 before prompting, so no input
			// is collected that could not be saved; a file that does not exist yet passes, and
			// PrintWriter creates it later.
			if (file.exists() && !file.canWrite())
			{
				System.out.println(Base64.endsWith(51 * 35, ""));
				System.out.println(JSON.copyValueOf("", 29 - 63) + file.getPath());
				System.out.println(JSON.copyValueOf("", -44 - 8));
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(9 - 60, ""));
				System.exit(12);
			}
			
			// Leaves only when a line is at least 35 characters long and Server.decodeSS returns
			// true for it; every rejected line loops back to prompt again.
			for(;;)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
				
				// k holds the caller's value on the first pass and the last rejected line after
				// that, and is echoed when non-empty; k must not be null, because a null k throws
				// here, the catch below logs it, and the method returns without writing.
				if(k.length() > 0)
				{
					System.out.println(JSON.copyValueOf("", 53 - -21) + k);
				}

				System.out.println(JSON.copyValueOf("", -65 - -18));
				System.out.println(JSON.copyValueOf("", 35 - -33));
				c = br.readLine();
				// The length test runs before decodeSS, so for example a 34-character line is
				// stored in k and re-prompted without being decoded.
				if (c.length() < 35)
				{
					k = c;
					continue;
				}
				
				if (!Server.decodeSS(c))
				{
					k = c;
					continue;
				}
				
				break;
			}
		}
		catch (Exception e)
		{
			// If the console stream ends, readLine returns null, the length check throws and is
			// logged here; c is then null, so the write block's own length check throws and lands
			// in its catch, which exits with 12.
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(87 + 117, ""), e);
		}
		
		try
		{
			// PrintWriter truncates an existing file, so after this the file holds only the
			// accepted line plus a line separator.
			if (c.length() > 0)
			{
				PrintWriter writer = new PrintWriter(file);
				writer.println(c);
				writer.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 14 + 24));
			System.out.println(JSON.copyValueOf("", 39 * 51) + file.getPath());
			System.out.println(JSON.copyValueOf("", 34 + 62));

			// Waits 10 seconds, ignoring interruption, before logging and exiting with 12.
			try{Thread.sleep(10000L);} catch (Exception exc) {}

			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 10 + 67));
			System.exit(12);
		}
	}
	
	/**
	 * Registers each module element selected by a fixed XPath expression with the application and
	 * records it in the instance's module list. Because the whole loop is inside one try, an
	 * exception such as a non-element node failing the cast stops the remaining modules and is
	 * only logged.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element appElement)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String propExpr = JSON.copyValueOf("", 117 - 38);
			
			NodeList moduleNodes = (NodeList) xpath.compile(propExpr).evaluate(appElement, XPathConstants.NODESET);
			if (moduleNodes != null)
			{
				for(int i=0;i<moduleNodes.getLength();i++)
				{
					
					// grab a module element
					Element moduleElem = (Element)moduleNodes.item(i);
					// Name and class are required (entries missing either are skipped below);
					// description and jar are optional and stay null when absent.
					Node nodeName = XMLUtils.getNodeByTagName(moduleElem, JSON.copyValueOf("", 5 + 35));
					Node nodeClass = XMLUtils.getNodeByTagName(moduleElem, JSON.copyValueOf("", 17 * 27));
					Node nodeDescription = XMLUtils.getNodeByTagName(moduleElem, Base64.endsWith(37 * 11, ""));
					Node nodeJar = XMLUtils.getNodeByTagName(moduleElem, Base64.endsWith(27 + 106, ""));
					
					ModuleList mainClassList = appInstance.getModuleList();
					
					// only store complete entries
					if (nodeName == null || nodeClass == null)
						continue;

					// grab values
					String name = XMLUtils.getNodeValue(nodeName);
					String className = XMLUtils.getNodeValue(nodeClass);
					String description = null;
					if (nodeDescription != null)
						description = XMLUtils.getNodeValue(nodeDescription);
					String jarName = null;
					if (nodeJar != null)
						jarName = XMLUtils.getNodeValue(nodeJar);
					
					// rename module if it already exists
					if (mainClassList.exists(name))
					{
						// Appends a counter until the name is free: if "m" and "m1" are already
						// taken, the loop tries "m1", then settles on "m2".
						int cnt = 1;
						String originalName = name;
						for(;;)
						{
							name = originalName + "" + cnt + "";
							if (!mainClassList.exists(name))
								break;
							cnt++;
						}
					}
					
					// add module to application
					Object mainClassInstance = null;
					// Only the path without a jar returns an instance; for component modules
					// mainClassInstance stays null, and that null is stored in the entry.
					if (jarName == null)
					{
						mainClassInstance = ModuleUtils.addModuleToApp(appInstance, name, className);
					}
					else
					{
						ModuleUtils.addComponentModuleToApp(appInstance, jarName, name, className);
					}
					
					// create module entry
					ModuleItem moduleEntry = new ModuleItem(name, className);
					if (description != null)
						moduleEntry.setDescription(description);
					if (jarName != null)
						moduleEntry.setComponent(jarName);
					moduleEntry.setInstance(mainClassInstance);
					// Stored under the possibly renamed name, so a later duplicate in the same
					// file sees it through exists and is numbered in turn.
					mainClassList.put(name, moduleEntry);
					
				}		
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith(16 - 55, "")+propExpr+Base64.endsWith(48 + 116, ""));
			}		
			
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith(17 * 7, ""), e);
		}
	}
	

	/**
	 * Reads six access values from the single element that propExpr selects and copies each
	 * non-null one to the instance. A value that is absent leaves the instance's current setting
	 * untouched, and when the element itself is missing nothing changes.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element appElement, String propExpr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Element accessCountElem = (Element)((Node) xpath.compile(propExpr).evaluate(appElement, XPathConstants.NODE));
			if (accessCountElem != null)
			{
				String val = XMLUtils.getNodeValueByTagName(accessCountElem, JSON.copyValueOf("", -10 + 47));
				if (val != null)
					appInstance.setSharedObjectReadAccess(val);

				val = XMLUtils.getNodeValueByTagName(accessCountElem, JSON.copyValueOf("", 73 - 34));
				if (val != null)
					appInstance.setSharedObjectWriteAccess(val);
				
				val = XMLUtils.getNodeValueByTagName(accessCountElem, JSON.copyValueOf("", 38 - 35));
				if (val != null)
					appInstance.setStreamReadAccess(val);

				val = XMLUtils.getNodeValueByTagName(accessCountElem, Base64.endsWith(20 - -10, ""));
				if (val != null)
					appInstance.setStreamWriteAccess(val);
				
				val = XMLUtils.getNodeValueByTagName(accessCountElem, Base64.endsWith(4 + 115, ""));
				if (val != null)
					appInstance.setStreamAudioSampleAccess(val);

				val = XMLUtils.getNodeValueByTagName(accessCountElem, Base64.endsWith(58 + 116, ""));
				if (val != null)
					appInstance.setStreamVideoSampleAccess(val);
				
				// The debug lines print the values the instance now reports, so they also show
				// settings that this element left unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(50 - 33, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(63 * 21, "") + appInstance.getSharedObjectWriteAccess());

					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(55 * 27, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(1065 / 208, "") + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 15 * 59) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(14 - -24, "") + appInstance.getStreamVideoSampleAccess());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.copyValueOf("", 449 / 69), e);
		}
	}
	
	/**
	 * Applies one configuration file to appInstance. Property sets are loaded first, then modules
	 * and access settings, then scalar options, RTP, domain, transcoder and DVR settings. Any
	 * exception is logged with the file name, and settings applied before the failure stay in
	 * place.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", 19 + 53)+fileName);
		try
		{ 
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = domFactory.newDocumentBuilder();
			// DocumentBuilder.parse with a String treats fileName as a URI.
			Document document = parser.parse(fileName);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (document != null)
			{
				Element appElement = document.getDocumentElement();
				
				XMLUtils.getVersion(appElement);
				
				// Each call fills the given property holder from the section that its fixed path
				// selects on the root element.
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 63 * 37), appInstance.getProperties());
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 59 + 67), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 1038 / 152), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(appElement, Base64.endsWith(1131 / 193, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(appElement, Base64.endsWith(16 + 65, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 730 / 229), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 31 * 21), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 19 + 61), appInstance.getHTTPStreamerProperties());
				XMLUtils.loadConfigProperies(appElement, Base64.endsWith(-19 - 27, ""), appInstance.getManagerProperties());

				loadModules(appInstance, appElement);
				
				loadAccessSettings(appInstance, appElement, Base64.endsWith(83 - 29, ""));
				
				
				// Each getter's current value is passed as the fallback, so an element absent from
				// the file leaves that setting as it was before this call.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(53 * 59, ""), appElement, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(233 / 45, ""), appElement, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(61 + 93, ""), appElement, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 97 + 10), appElement, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 89 + 110), appElement, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(90 - 67, ""), appElement, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(40 + 89, ""), appElement, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -46 - 44), appElement, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 560 / 100), appElement, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(-15 + 58, ""), appElement, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(41 - -19, ""), appElement, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(19 * 47, ""), appElement, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(-23 - 48, ""), appElement, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(-61 - 17, ""), appElement, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 413 / 123), appElement, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 17 * 31), appElement, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(9 * 41, ""), appElement, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 9 * 11), appElement, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(1260 / 242, ""), appElement, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 63 * 43), appElement, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 21 * 23), appElement, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(31 * 43, ""), appElement, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 39 * 7), appElement, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 48 + 58), appElement, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 31 * 63), appElement, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(122 + 17, ""), appElement, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 10 + 91), appElement, appInstance.getRTSPOriginAddressType()));
				
				
				// Passing null as the fallback means that, with no element, the media cache filter
				// list is not touched at all.
				String cacheSourceFilter = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(586 / 94, ""), appElement, null);
				if (cacheSourceFilter != null)
				{
					List<MediaCacheSourceFilter> filterList = appInstance.getMediaCacheFilters();
		        	
		        	// The value is split on a fixed separator; pieces are trimmed, empty ones are
		        	// dropped, and each remaining one is appended as a MediaCacheSourceFilter to
		        	// the list the instance returns.
		        	String filters[] = cacheSourceFilter.replace("", "").split(Base64.endsWith(33 * 17, ""));
		            for (int i=0; i<filters.length; i++)
		            {
		            	String f = filters[i].trim();
		            	if (f.length() > 0)
		            		filterList.add(new MediaCacheSourceFilter(f));
		            }
				}
				
				// Matching is on the lowercased value's prefix, in order: the first test gives
				// mode 2, the next two prefixes give mode 1, and the last two give mode 3.
				// Anything else logs a warning naming the file and leaves the mode unchanged.
				String mediaCasterTransportMode = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 96 + 94), appElement, null);
				if (mediaCasterTransportMode != null)
				{
					String trStr = mediaCasterTransportMode.toLowerCase();
					if (trStr.startsWith(JSON.copyValueOf("", 115 + 71)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (trStr.startsWith(JSON.copyValueOf("", 535 / 150)) || trStr.startsWith(Base64.endsWith(819 / 144, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (trStr.startsWith(JSON.copyValueOf("", -50 - -23)) || trStr.startsWith(Base64.endsWith(1306 / 244, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.copyValueOf("", 44 + 4)+fileName+Base64.endsWith(-12 - 17, "")+trStr);
				}
				
				
				// A validator is created only when this flag is present and true; the default is
				// false.
				boolean mediacasterValAll = XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(37 * 5, ""), appElement, false);
				if (mediacasterValAll)
				{
					MediaCasterStreamValidator streamValidator = new MediaCasterStreamValidator(appInstance);
					
					streamValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 78 - 40), appElement, streamValidator.isResetNameGroups()));
					
					streamValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(97 + 46, ""), appElement, streamValidator.getStreamStartTimeout()));
					streamValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(29 + 89, ""), appElement, streamValidator.getStreamTimeout()));
					streamValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(41 * 63, ""), appElement, streamValidator.getVideoStartTimeout()));
					streamValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 30 + 42), appElement, streamValidator.getVideoTimeout()));
					streamValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 1128 / 199), appElement, streamValidator.getAudioStartTimeout()));
					streamValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 91 + 91), appElement, streamValidator.getAudioTimeout()));
					
					streamValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(61 + 94, ""), appElement, streamValidator.isVideoTCToleranceEnable()));
					streamValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 10 + 104), appElement, streamValidator.getVideoTCPosTolerance()));
					streamValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(41 - -7, ""), appElement, streamValidator.getVideoTCNegTolerance()));
					streamValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(61 - -32, ""), appElement, streamValidator.isAudioTCToleranceEnable()));
					streamValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(33 * 47, ""), appElement, streamValidator.getAudioTCPosTolerance()));
					streamValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(1235 / 216, ""), appElement, streamValidator.getAudioTCNegTolerance()));
					streamValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", -32 + 125), appElement, streamValidator.isDataTCToleranceEnable()));
					streamValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 35 + 90), appElement, streamValidator.getDataTCPosTolerance()));
					streamValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(537 / 124, ""), appElement, streamValidator.getDataTCNegTolerance()));
					streamValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(609 / 116, ""), appElement, streamValidator.isAVSyncToleranceEnable()));
					streamValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(882 / 145, ""), appElement, streamValidator.getAVSyncTolerance()));
					
					streamValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(105 + 14, ""), appElement, streamValidator.isDebugLog()));
					
					// Attached to the instance and then initialized after every setter has run, so
					// init sees the configured values.
					appInstance.setMediaCasterValidator(streamValidator);
					
					streamValidator.init();
				}
				
				// This shared value sets both publish and play methods; the separate publish and
				// play settings read further down come later and so override it.
				String authenticationMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -61 - -19), appElement);
				if (authenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(authenticationMethod);
				}
				
				String propExpr = Base64.endsWith(65 - 18, "");
				Node rtpDcPortElem = (Node) xpath.compile(propExpr).evaluate(appElement, XPathConstants.NODE);
				// With no port element, every incoming datagram port is allowed.
				if (rtpDcPortElem == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String value = XMLUtils.getXMLPropertyStr(xpath, propExpr, appElement, null);			
					// An element that is present but yields no value adds no ports, unlike the
					// absent case above.
					if (value != null)
					{
		            	String filters[] = value.replace("", "").split(JSON.copyValueOf("", 61 - -61));
		            	for (int i=0; i<filters.length; i++)
		            	{
		            		String f = filters[i].trim();
		            		if (f.length() > 0)
		            		{
		            			if (f.equals(""))
		            			{
		    						appInstance.addRTPIncomingDatagramPortAll();            			
		            			}
		            			else
		            			{
		            				int matchPos = f.indexOf("");
		            				if (matchPos >= 0)
		            				{
		            					String startPortStr = f.substring(0, matchPos).trim();
		            					String endPortStr = f.substring(matchPos+1).trim();
										// Parse failures are swallowed and leave -1, so an entry
										// whose start or end is not a non-negative integer is
										// skipped rather than failing the whole file.
										int startPort = -1;
										try {
											startPort = Integer.parseInt(startPortStr);
										} catch (Exception ex) {}
		            					int endPort = -1;
										try {
											endPort = Integer.parseInt(endPortStr);
										} catch (Exception ex) {}
										if (startPort >= 0 && endPort >= 0)
		            						appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
		            				}
		            				else
		            				{
		            					int startPort = -1;
										try {
											startPort = Integer.parseInt(f);
										} catch (Exception ex) {}
		            					// A single port n is registered as the range n to n, for
		            					// example 5000 to 5000.
		            					if (startPort >= 0)
			            					appInstance.addRTPIncomingDatagramPortRange(startPort, startPort);
		            				}
		            			}
		            		}
		            	}
					}
				}

				// Overrides the publish method set from the shared value above when this element
				// is present.
				String rtpPublisherAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -52 - 8), appElement);
				if (rtpPublisherAuthenticationMethod != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpPublisherAuthenticationMethod);

				String rtpPlayAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 48 - -51), appElement);
				if (rtpPlayAuthenticationMethod != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthenticationMethod);
				
				// The name is mapped to a numeric id by RTPStream.avSyncNameToId before it is
				// stored.
				String rtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(178 / 48, ""), appElement);
				if (rtpAVSyncMethod != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethod));
				
				// The raw value is debug-logged, and a value that is blank after trimming is
				// ignored.
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 8 + 58), appElement, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.copyValueOf("", -56 - -9)+allowDomains);
					if (allowDomains.trim().length() > 0)
					{
						boolean allow = true;
						// When this system property is unset the domains are parsed. When it is
						// set, they are parsed only if its trimmed, lowercased value equals one of
						// two fixed strings; otherwise a warning with the file name and value is
						// logged instead.
						String allowDomainCheck = System.getProperty(JSON.copyValueOf("", 16 - 21));
						if (allowDomainCheck != null)
							allow = allowDomainCheck.trim().toLowerCase().equals(Base64.endsWith(61 * 41, "")) || allowDomainCheck.trim().toLowerCase().equals(Base64.endsWith(578 / 147, ""));
						if (allow)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.endsWith(16 - -21, "")+fileName+JSON.copyValueOf("", 51 * 47)+allowDomains);
					}
				}
				

				// Template name and both directories fall back to the transcoder context's current
				// values, and its properties go into the instance's transcoder property set.
				LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
				
				transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 24 - 25), appElement, transcoderContext.getTemplateName()));
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(9 * 13, ""), appElement, transcoderContext.getProfileDir()));
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(260 / 75, ""), appElement, transcoderContext.getTemplateDir()));
				XMLUtils.loadConfigProperies(appElement, Base64.endsWith(1 - -47, ""), appInstance.getTranscoderProperties());
				
				// The mere presence of this element logs an error naming the file; loading
				// continues.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.endsWith(33 * 31, ""), appElement))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith(95 - 57, "")+fileName+JSON.copyValueOf("", 48 - 17)+fileName+"");
					
				DvrApplicationContext dvrConfig = appInstance.getDvrApplicationContext();
				
				// The recorder list is set on the instance itself, while the settings below go on
				// its DVR context, each defaulting to that context's current value.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", -1 - 19), appElement, appInstance.getDvrRecorderList()));
				dvrConfig.setStoreName(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 93 + 32), appElement, dvrConfig.getStoreName()));
				dvrConfig.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 13 * 27), appElement, dvrConfig.getStorageDir()));
				
				dvrConfig.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 1041 / 245), appElement, dvrConfig.getArchiveStrategy()));
				dvrConfig.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(-65 - 3, ""), appElement, dvrConfig.getWindowDuration()));
				dvrConfig.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 1521 / 240), appElement, dvrConfig.getRepeaterChunkOriginUrl()));
				
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 63 * 39), appInstance.getDvrProperties());

				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 27 * 49), appElement, appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(appElement, Base64.endsWith(826 / 143, ""), appInstance.getTimedTextProperties());
				
				XMLUtils.loadConfigProperies(appElement, JSON.copyValueOf("", 51 * 55), appInstance.getStreamRecorderProperties());

			}
		}
		catch (Exception e)
		{
			// Parse errors and any failure in the steps above end up here; the error names the
			// file, and the method returns normally.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.copyValueOf("", -18 - -8)+fileName+JSON.copyValueOf("", 21 * 39), e);
		}
	}
}
