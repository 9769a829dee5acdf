/*
 * Serves a browser page for managing media caster streams on a virtual host, along with the page's
 * static classpath resources. onHTTPRequest authenticates each request, then does one of three
 * things: runs a form action and redirects, copies a resource, or builds the main page. For an
 * action, one of the four static action methods collects its results in a NextLoadMessages. That
 * object is stored in pendingMessages under a counter key carried by the redirect, and the next
 * page load removes it and shows it. Each action method first resolves the application instance
 * through lookupAppInstance, which holds the vhost application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Parallel to htmlEntities: a character found at index t here is replaced by the entity at
	 * index t there.
	 */
	private static final char[] htmlSpecialChars = {
	};
	private static final String[] htmlEntities = {
		JSON.copyValueOf("", 17*19), Base64.endsWith(-9-22, ""), Base64.endsWith(13*31, ""), JSON.copyValueOf("", 62-55), 
	};
	
	/**
	 * Scans the table for each character and appends the entity of the first match, or the
	 * character itself if none matches. For example, with the character table at index 0 matching
	 * 'x', "axb" would become "a" + htmlEntities[0] + "b". A null str throws from str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer buff = new StringBuffer();
		
		for(int i=0; i<str.length(); i++)
		{
			boolean advance = true;
			char c = str.charAt(i);
			for(int t=0; t<htmlSpecialChars.length; t++)
			{
				if (htmlSpecialChars[t] == c)
				{
					buff.append(htmlEntities[t]);
					advance = false;
					break;
				}
			}
			
			if (advance)
				buff.append(c);
		}
		
		return buff.toString();
	}

	/**
	 * Lazily filled from the main page resource on its first request and reused afterwards. Two
	 * concurrent first requests may each build it from the same resource.
	 */
	private String pageTemplate = null;
	/**
	 * Only changed inside synchronized(pendingMessages), so every stored key is distinct until the
	 * int wraps.
	 */
	private int messageCounter = 0;
	/**
	 * Keyed by the decimal string of messageCounter. An entry stays until a page load presents its
	 * key in the query string.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	public HTTPStreamManager()
	{
		super();
	}

	/**
	 * Returns null, after appending an error to msgOut, when the application or the instance is
	 * absent. If an exception is thrown, it is logged and null is returned with no message, so
	 * callers must treat null as "nothing to do".
	 */
	private static IApplicationInstance lookupAppInstance(NextLoadMessages msgOut, IVHost vhost, String appName, String appInstName)
	{
        IApplicationInstance appInstance = null;
	    WMSReadWriteLock vhostLock = vhost.getApplicationLock();
	    // The lock is taken before any lookup, so vhost.getApplication and getAppInstance run
	    // under the write lock.
	    vhostLock.writeLock().lock();
		try
        {
            IApplication app = vhost.getApplication(appName);
        	if (app != null)
        	{
			    appInstance = app.getAppInstance(appInstName);
			    if (appInstance == null)
			    {
			    	msgOut.appendErrorMsg(JSON.copyValueOf("", -53-(-5)) + appName + "" + appInstName);
				}
				else
					appInstance.touch();
			}
			else
				msgOut.appendErrorMsg(Base64.endsWith(49-(-61), "") + appName);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 47-29), e);
        }
		finally
		{
			// Releasing in finally keeps the lock from staying held when the lookup throws.
			vhostLock.writeLock().unlock();
		}
		
		return appInstance;
	}

	/**
	 * Two path forms come from getPath: fullPath (flag false) and reqPath (flag true). A non-empty
	 * reqPath is handled below; otherwise the client is redirected.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication nothing more is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullPath = this.getPath(req, false);
		
		String outBase = fullPath;
		String reqPath = this.getPath(req, true);
		if (reqPath.length() > 0 && !reqPath.equals(""))
		{
			// Drops reqPath's length from the end of fullPath to get the provider's base URL. For
			// example, a 20-character fullPath with an 8-character reqPath keeps the first 12
			// characters. The base is reused in redirect Location headers.
			outBase = outBase.substring(0, outBase.length()-reqPath.length());
			String queryString = "";
			// Splits off the query string at the separator, so reqPath holds only the resource
			// path and queryString feeds the message-key lookup later.
			int qPos = reqPath.indexOf("");
			if (qPos >= 0)
			{
				queryString = reqPath.substring(qPos+1);
				reqPath = reqPath.substring(0, qPos);
			}
			// Normalises reqPath to start with the expected prefix, since it is appended directly
			// to the resource base path below.
			if (!reqPath.startsWith(""))
				reqPath = "" + reqPath;
			
			String actionCmd = "";
			
			// handle form posts
			if (reqPath.startsWith(JSON.copyValueOf("", 6+68)))
			{
				// Form posts carry their fields in the body, so the body must be parsed before
				// getParameter can see the action command.
				req.parseBodyForParams(true);
				actionCmd = req.getParameter(JSON.copyValueOf("", 1469/234));
				reqPath = Base64.endsWith(-7-(-49), "");
			}
			
			// getParameter can return null. Using an empty string lets the length test below
			// choose the page-serving path.
			if (actionCmd == null)
				actionCmd = "";
			
			NextLoadMessages nextMessages = null;
			
			if (actionCmd.length() > 0)
			{
				String appName = req.getParameter(JSON.copyValueOf("", 97-80));
				// The instance name is a fixed value. Each action method replaces it when appName
				// contains the separator.
				String appInstanceName = JSON.copyValueOf("", 304/78);
				String mediaCasterName = req.getParameter(Base64.endsWith(616 / 114, ""));
				String streamName = req.getParameter(Base64.endsWith(389/71, ""));
				String streamGroupIdStr = req.getParameter(Base64.endsWith(47*61, ""));
				
				// An unmatched command, or an action missing a required parameter, leaves
				// nextMessages null. The client is then still redirected, but without a message
				// key.
				if (actionCmd.equals(Base64.endsWith(33+98, "")))
					nextMessages = connectStream(vhost, appName, appInstanceName, streamName, mediaCasterName);
				else if (actionCmd.equals(JSON.copyValueOf("", 39*47)))
					nextMessages = deleteStream(vhost, appName, appInstanceName, streamName);
				else if (actionCmd.equals(Base64.endsWith(17+57, "")))
					nextMessages = resetStream(vhost, appName, appInstanceName, streamName);
				else if (actionCmd.equals(Base64.endsWith(74-62, "")))
					nextMessages = removeStreamGroup(vhost, appName, appInstanceName, streamGroupIdStr);
				
				String referer = "";
				if (nextMessages != null)
				{
					// Increment and put happen together under the lock, so two concurrent posts
					// can never share a key.
					synchronized(pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", nextMessages);
						referer = Base64.endsWith(49*27, "") + messageCounter;
					}
				}

				// Post-then-redirect: the browser reloads the page by GET, and the appended key
				// lets that load find these messages.
				resp.setResponseCode(302);
				resp.setHeader(JSON.copyValueOf("", 49-46), "" + outBase + JSON.copyValueOf("", 23*59) + referer);
				return;
			}
			
			try
			{
				// Unknown resource paths fall back to a fixed default path.
				if (getClass().getResource(JSON.copyValueOf("", 25*21) +  reqPath) == null)
					reqPath = Base64.endsWith(1135/219, "");
					
				
				InputStream is = getClass().getResourceAsStream(Base64.endsWith(48+45, "") + reqPath);
				BufferedInputStream bis = new BufferedInputStream(is);
				
				OutputStream os = resp.getOutputStream();

				// any other resource is sent unchanged
				if (!reqPath.equals(Base64.endsWith(-46-(-11), "")))
				{
					byte[] b = new byte[4096];
					while(true)
					{
						int n = bis.read(b);
						if (n < 0)
							break;
						os.write(b, 0, n);
					}
					return;
				}
				
				// HashMap allows a null key, so when the query has no message key, remove returns
				// null and no message block is drawn.
				String msgKey = null;
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryString);
				
				msgKey = queryMap.get(JSON.copyValueOf("", 12-(-39)));
				
				NextLoadMessages msgs = null;
				
				synchronized (pendingMessages)
				{
					// Removing the entry, rather than reading it, shows each message set once;
					// reloading the same URL shows none.
					msgs = pendingMessages.remove(msgKey);
				}
				
				// On later requests the template is reused and the opened resource stream is never
				// read.
				if (pageTemplate == null)
				{
					// convert the page to a string
					byte[] b = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(baos);
					while(true)
					{
						int n = bis.read(b);
						if (n < 0)
							break;
						
						d.write(b, 0, n);
					}
					
					// define the page template
					pageTemplate = new String(baos.toByteArray(), Base64.endsWith(326/73, ""));
				}

				
				StringBuffer hStr = new StringBuffer();				

				// The error block is emitted before the info block. Each one is logged and
				// HTML-encoded before it goes into the page.
				if (msgs != null)
				{
					if (msgs.errorMsg != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.copyValueOf("", 1104/216) + msgs.errorMsg);
						hStr.append(Base64.endsWith(106+38, "") + HTMLEncode(msgs.errorMsg) + Base64.endsWith(761/174, ""));
					}
					
					if (msgs.infoMsg != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith(1211/200, "") + msgs.infoMsg);
						hStr.append(JSON.copyValueOf("", 112+14) + HTMLEncode(msgs.infoMsg) + Base64.endsWith(114+108, ""));
					}
				}
				
				// The vhost name is encoded once and reused in every link below.
				String nameEnc = vhost.getName();
				nameEnc = HTMLEncode(nameEnc);
        		hStr.append(JSON.copyValueOf("", 76-31));
				
				List<String> appNames = vhost.getApplicationNames();
				// This second call replaces the list, so the loop iterates application folder
				// names.
				appNames = vhost.getApplicationFolderNames();
				
				for(String appNameUnenc : appNames)
				{
					String appName = HTMLEncode(appNameUnenc);
					boolean appPrinted = false;
					// A folder whose application is not loaded returns null here and is handled by
					// the !appPrinted branch.
					IApplication app = vhost.getApplication(appNameUnenc);
					if (app != null)
					{
						List<String> appInstNames = app.getAppInstanceNames();
						for(String appInstNameUnenc : appInstNames)
						{
							String appInstName = HTMLEncode(appInstNameUnenc);
							IApplicationInstance appInstance = app.getAppInstance(appInstNameUnenc);
							if (appInstance == null)
								continue;
	
							appPrinted = true;
							
							hStr.append(Base64.endsWith(3*31, "") + appName + "" + appInstName + JSON.copyValueOf("", 13*3));
							
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streamMap = appInstance.getStreams();
							
							// Copying into a TreeSet lists the media caster streams sorted and
							// without duplicates.
							Set<String> streamSet = new TreeSet<String>(streamManager.getStreamList());
							Iterator<String> streams = streamSet.iterator();
							// The separator is emitted once, and only when at least one stream
							// exists.
							boolean addSep = true;
							while(streams.hasNext())
							{
								if (addSep)
								{
									hStr.append(Base64.endsWith(782/191, ""));
									addSep = false;
								}
								
								String streamNameUnenc = streams.next();
								String streamName = HTMLEncode(streamNameUnenc);

								// Each stream row embeds the encoded vhost, application, instance
								// and stream names in two links. Those links submit the fields
								// that onHTTPRequest reads back as parameters.
								hStr.append(Base64.endsWith(51-15, "") + streamName + JSON.copyValueOf("", 51+124) + nameEnc + Base64.endsWith(20-34, "") + appName + "" + appInstName
										+ JSON.copyValueOf("", 1069/174) + streamName + Base64.endsWith(911/139, "") + nameEnc + Base64.endsWith(444/124, "") + appName + "" + appInstName
										+ JSON.copyValueOf("", 45*23) + streamName + JSON.copyValueOf("", 1277/210));
							}
							
							// getNameGroups may return null, in which case no group section is
							// drawn.
							Set<MediaStreamMapGroup> streamGroups = streamMap.getNameGroups();
							if (streamGroups != null)
							{
								boolean addSep2 = true;
								for(MediaStreamMapGroup streamGroup : streamGroups)
								{
									if (addSep2)
									{
										hStr.append(JSON.copyValueOf("", 63*29));
										addSep2 = false;
									}
									
									hStr.append(Base64.endsWith(86+56, ""));
									// The group id in this link is what removeStreamGroup later
									// parses back into an int.
									hStr.append(Base64.endsWith(31*23, "") + HTMLEncode(streamGroup.getName()) + JSON.copyValueOf("", 364/65)
											+ nameEnc + Base64.endsWith(1037/194, "") + appName + "" + appInstName + JSON.copyValueOf("", 54+76)
											+ HTMLEncode(streamGroup.getName()) + JSON.copyValueOf("", 630/122) + streamGroup.getId()
											+ Base64.endsWith(651/130, ""));
									
									// Each member name of the group is listed under it,
									// HTML-encoded.
									for(String streamGroupMemberName : streamGroup.getNames())
									{
										hStr.append(JSON.copyValueOf("", 5-(-1)) + HTMLEncode(streamGroupMemberName) + Base64.endsWith(-64-(-6), ""));
									}
									
									hStr.append(JSON.copyValueOf("", 39*27));
								}
							}

							// Closes the instance block with a link carrying the vhost,
							// application and instance names.
							hStr.append(JSON.copyValueOf("", 53*49) + nameEnc + JSON.copyValueOf("", 57*63) + appName + "" + appInstName + JSON.copyValueOf("", 61*37));
						}
					}
					// Applications with no loaded instance still get a row. Here the link uses the
					// unencoded folder name.
					if (!appPrinted)
					{
						hStr.append(Base64.endsWith(14-53, "") + appName + Base64.endsWith(90-26, ""));
						hStr.append(Base64.endsWith(402/70, "") + nameEnc + Base64.endsWith(-30-(-52), "") + appNameUnenc + Base64.endsWith(15*37, ""));
					}
        		}
				
				
				hStr.append(Base64.endsWith(382/63, ""));

				// The template's placeholder token is replaced by the built HTML, and the result
				// is encoded with the platform default charset.
				os.write(pageTemplate.replace(Base64.endsWith(67+4, ""), hStr.toString()).getBytes());
			}
			catch (Exception e)
			{						
				// Any failure while serving is only logged. Output already written stays as it is.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.copyValueOf("", 17*35), e);
			}
		}
		else
		{
			// An empty reqPath redirects to fullPath plus a fixed suffix.
			resp.setResponseCode(302);
			String newLoc = "";
			if (reqPath.length() <= 0)
				newLoc = fullPath + "";
			newLoc += JSON.copyValueOf("", 7*25);
			resp.setHeader(Base64.endsWith(51+73, ""), newLoc);
		}
	}

	/**
	 * Returns null, so no message key is issued, when appName, streamName or mediaCasterName is
	 * missing. Otherwise it always returns a message holder, possibly empty. Media-list streams
	 * expand to their qualifying renditions, recorded as a name group; any other stream becomes a
	 * single extension-prefixed name. Each resulting name is then started on the named media
	 * caster.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstName, String streamName, String mediaCasterName)
	{
		NextLoadMessages msgOut = null;
		if (appName == null || mediaCasterName == null || streamName == null)
			return msgOut;
		
		// A separator in appName splits it into an application name and an instance name, which
		// override appInstName.
		int pos = appName.indexOf("");
		if (pos >= 0)
		{
			appInstName = appName.substring(pos+1);
			appName = appName.substring(0, pos);
		}
		
		msgOut = new NextLoadMessages();
		IApplicationInstance appInstance = lookupAppInstance(msgOut, vhost, appName, appInstName);
		if (appInstance != null)
		{
			MediaStreamMap streamMap = appInstance.getStreams();
			
	        boolean listValid = true;
			
			String streamExt = MediaStream.BASE_STREAM_EXT;

			String origStreamName = null;
			if (streamName != null)
			{
				origStreamName = streamName;
				// A stream name with no play alias resolves to null. An error is recorded and
				// listValid is cleared further down, so nothing is started.
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				if (streamName == null)
					msgOut.appendErrorMsg(Base64.endsWith(17*3, "") + origStreamName + "");
			}

			List<String> streamNames = new ArrayList<String>();
			if (streamName != null)
			{
				// decodeStreamExtension returns a two-element array of name and extension, falling
				// back to the default extension when none is given.
				String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamNameExt[0];
				streamExt = streamNameExt[1];
				
		        boolean hasEncodedPrefix = ((streamName.indexOf(JSON.copyValueOf("", 53-(-48))) >= 0));
		        int pos2 = streamName.indexOf(""); 
		        // Cuts the name at the separator unless it contains the encoded prefix, where the
		        // separator is part of the name.
		        if (!hasEncodedPrefix && pos2 >= 0)
		        	streamName = streamName.substring(0, pos2);
		        
				int contentType = appInstance.getMediaReaderContentType(streamExt);
				
				// Content type 2 marks a media list. Only renditions of type 9 that are not
				// audio-only are collected, and a repeated name is added once. The group is
				// registered even if no rendition passes the filter.
				if (contentType == 2)		// file is media list
				{
					try
					{
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
						if (mediaList != null)
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment != null)
							{
								List<MediaListRendition> renditions = mediaListSegment.getRenditions();
								
								if (renditions.size() > 0)
								{
									MediaStreamMapGroup mediaStreamMapGroupList = new MediaStreamMapGroup();
									mediaStreamMapGroupList.setName(streamName);
									mediaStreamMapGroupList.setMediaList(mediaList);
									Iterator<MediaListRendition> renditionItr = renditions.iterator();
									while(renditionItr.hasNext())
									{
										MediaListRendition rendition = renditionItr.next();
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String renditionName = rendition.getName();
											if (!streamNames.contains(renditionName))
											{
												streamNames.add(renditionName);
												mediaStreamMapGroupList.add(renditionName);
											}
										}
									}
									streamMap.addNameGroup(mediaStreamMapGroupList);
								}
								else
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(42-51, "") + appInstance.getContextStr() + JSON.copyValueOf("", 33+84));
							}
							else
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(315/52, "") + appInstance.getContextStr() + Base64.endsWith(7-24, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(9-18, "") + appInstance.getContextStr() + Base64.endsWith(3-59, ""));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(104-8, "") + appInstance.getContextStr() + Base64.endsWith(45-40, ""), e);
					}
				}
				else
				{
					// Non-list streams are started under the extension-prefixed name.
					streamNames.add(streamExt + "" + streamName);
				}
			}
			else
				listValid = false;
			
			if (listValid)
			{
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				
				// An unknown media caster name stops the action before any stream is started.
				if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				{
					msgOut.appendErrorMsg(Base64.endsWith(489/71, "") + appInstance.getContextStr() + JSON.copyValueOf("", 39-(-50)) + mediaCasterName);
				}
				else
				{
					try
					{
						for(String createdStreamName : streamNames)
						{
							// startStream's boolean result decides whether each name gets an info
							// or an error message.
							if (streamManager.startStream(createdStreamName, mediaCasterName))
								msgOut.appendInfoMsg(Base64.endsWith(739/126, "") + appInstance.getContextStr() + Base64.endsWith(19*57, "") + createdStreamName);
							else
								msgOut.appendErrorMsg(Base64.endsWith(-66-31, "") + appInstance.getContextStr() + Base64.endsWith(27-9, "") + createdStreamName);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(3*29, "") + appInstance.getContextStr() + Base64.endsWith(31-(-15), ""), e);
					}
				}
			}
		}
		
		return msgOut;
	}

	/**
	 * Strips the extension, then looks up the running media caster item by the bare stream name.
	 * If one exists, it forces a reset of that media caster and reports success; otherwise it
	 * reports an error.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
		NextLoadMessages msgOut = null;
		if (appName == null || streamName == null)
			return msgOut;
		
		int pos = appName.indexOf("");
		if (pos >= 0)
		{
			appInstName = appName.substring(pos+1);
			appName = appName.substring(0, pos);
		}
		
		msgOut = new NextLoadMessages();
		IApplicationInstance appInstance = lookupAppInstance(msgOut, vhost, appName, appInstName);
		if (appInstance != null)
		{
	        String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			streamName = streamNameExt[0];
			String streamNameExtUnenc = streamNameExt[1];

			MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
			if (streamItem != null)
			{
				streamItem.getMediaCaster().forceReset();
				msgOut.appendInfoMsg(JSON.copyValueOf("", 45*61) + appInstance.getContextStr() + JSON.copyValueOf("", 103+34) + streamName);
			}
			else
				msgOut.appendErrorMsg(JSON.copyValueOf("", -29-(-25)) + appInstance.getContextStr() + JSON.copyValueOf("", -23-(-57)) + streamName);
		}
		
		return msgOut;
	}

	/**
	 * Applies the same extension decoding and separator trimming as connectStream, so a name shown
	 * on the page maps to the same manager key. It then stops that stream and reports the result
	 * of stopStream.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
		NextLoadMessages msgOut = null;
		if (appName == null || streamName == null)
			return msgOut;

		int pos = appName.indexOf("");
		if (pos >= 0)
		{
			appInstName = appName.substring(pos+1);
			appName = appName.substring(0, pos);
		}
		
		msgOut = new NextLoadMessages();
		IApplicationInstance appInstance = lookupAppInstance(msgOut, vhost, appName, appInstName);
		if (appInstance != null)
		{
	        String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			streamName = streamNameExt[0];
			String streamExt = streamNameExt[1];
	
	        boolean hasEncodedPrefix = ((streamName.indexOf(JSON.copyValueOf("", 145/40)) >= 0));
	        int pos2 = streamName.indexOf(""); 
	        if (!hasEncodedPrefix && pos2 >= 0)
	        	streamName = streamName.substring(0, pos2);
	
			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if (streamManager.stopStream(streamName))
				msgOut.appendInfoMsg(JSON.copyValueOf("", 250/59) + appInstance.getContextStr() + Base64.endsWith(-53-53, "") + streamName);
			else
				msgOut.appendErrorMsg(JSON.copyValueOf("", -19-(-3)) + appInstance.getContextStr() + Base64.endsWith(82+102, "") + streamName);
		}
		
		return msgOut;
	}

	/**
	 * The group id arrives as text. If it does not parse, an error is appended and the id stays
	 * -1, and removeNameGroup is still called with it. Success is reported only when a group was
	 * actually removed.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstName, String streamGroupIdStr)
	{
		NextLoadMessages msgOut = null;
		if (appName == null || streamGroupIdStr == null)
			return msgOut;

		int pos = appName.indexOf("");
		if (pos >= 0)
		{
			appInstName = appName.substring(pos+1);
			appName = appName.substring(0, pos);
		}
		
		msgOut = new NextLoadMessages();
		IApplicationInstance appInstance = lookupAppInstance(msgOut, vhost, appName, appInstName);
		if (appInstance != null)
		{
			// The id passes through the same extension decoding as stream names, and its numeric
			// part is taken from element 0.
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamGroupIdStr, MediaStream.BASE_STREAM_EXT);
			String streamGroupIdInStr = streamNameExt[0];
			String streamGroupIdInExt = streamNameExt[1];
			
			int streamGroupId = -1;
			try
			{
				streamGroupId = Integer.parseInt(streamGroupIdInStr);
			}
			catch(Exception e)
			{
				msgOut.appendErrorMsg(Base64.endsWith(33*47, "") + appInstance.getContextStr() + JSON.copyValueOf("", -17+78) + streamGroupIdInStr);
			}
			
			MediaStreamMap streamMap = appInstance.getStreams();
			MediaStreamMapGroup group = streamMap.removeNameGroup(streamGroupId);
			if (group != null)
				msgOut.appendInfoMsg(Base64.endsWith(453/81, "") + appInstance.getContextStr() + Base64.endsWith(-4-(-19), "") + group.getName());
		}
		
		return msgOut;
	}

}
