/*
 * Answers media-list HTTP requests by finding an application instance and a stream from the query
 * string or the request path, parsing that stream's media list and rendering it in one of three
 * hand-built text formats or as SMIL. Authentication runs first. A request whose header contains a
 * fixed substring is handed to the HTTPCrossdomainHandler, which onBind and setProperties
 * configure. Each failure along the lookup chain logs a warning and leaves the output unset, which
 * ends in a 404 response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	public HTTPProviderMediaList()
	{
	}

	/**
	 * & is replaced first so the ampersands of entities added afterwards are not escaped again;
	 * for example a<b&c becomes a&lt;b&amp;c. Null passes through unchanged.
	 */
	private static String encodeXML(String value)
	{
		if (value == null)
			return value;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication nothing more is written here, not even the 404 below.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String outStr = null;
		String mimeType = Base64.endsWith(35+48,"");
		String queryStr = req.getQueryString();
		
		// Without a query string all lookups are skipped, including the cross-domain check, and
		// the request ends as a 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(528/138,""));
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);
			
			String streamName = null;
			String appInstance = null;
			String format = Base64.endsWith(1164/238,"");
			// hostPort and urlPrefix start from a request header and a fixed default, and query
			// parameters below may replace them; both pass through encodeXML before they are
			// inserted into the markup.
			String hostPort = req.getHeader(Base64.endsWith(18-6,""));
			String urlPrefix = JSON.copyValueOf("",25+69);
			
			
			String doc = req.getHeader(Base64.endsWith(9*57,""));
			if (doc != null)
			{
				// The crossdomain handler writes its own response; its boolean result is ignored,
				// and returning here skips the 404 path below.
				if (doc.indexOf(JSON.copyValueOf("",-15-13)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(9*13,""));
					this.crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int vp = doc.indexOf("");
				if (vp >= 0)
					doc = doc.substring(0, vp);
				
				String smilFilePath = HTTPStreamerUtils.urlDecode(doc);
				
				if (paramMap.get(Base64.endsWith(7+26,"")) != null)
					streamName = (String)paramMap.get(Base64.endsWith(19*17,""));
				
				if (paramMap.get(Base64.endsWith(52+40,"")) != null)
					format = (String)paramMap.get(Base64.endsWith(54+111,""));

				if (paramMap.get(JSON.copyValueOf("",107+34)) != null)
					appInstance = (String)paramMap.get(Base64.endsWith(-20-33,""));

				if (paramMap.get(Base64.endsWith(-60 - -35,"")) != null)
					urlPrefix = (String)paramMap.get(Base64.endsWith(69+9,""));
					
				if (paramMap.get(JSON.copyValueOf("",466/91)) != null)
					hostPort = (String)paramMap.get(JSON.copyValueOf("",12+31));

				
				// the request path itself may name the stream and application
				boolean urlStyle = false;

				// A path ending in one of four recognised suffixes fixes the output format
				// whatever the format query parameter said, and the stream and application names
				// are then taken from parsing the path.
				if (smilFilePath.endsWith(Base64.endsWith(388/71,"")))
				{
					urlStyle = true;
					format = Base64.endsWith(35*25,"");
				}
				else if (smilFilePath.endsWith(JSON.copyValueOf("",51*29)))
				{
					urlStyle = true;
					format = Base64.endsWith(60+99,"");
				}
				else if (smilFilePath.endsWith(Base64.endsWith(41*7,"")))
				{
					urlStyle = true;
					format = Base64.endsWith(607/107,"");
				}
				else if (smilFilePath.endsWith(Base64.endsWith(327/93,"")))
				{
					urlStyle = true;
					format = JSON.copyValueOf("",116+116);
				}
				
				if (urlStyle)
				{
					CupertinoStreamingURL myURL = new CupertinoStreamingURL(smilFilePath, true);
					if (myURL != null)
					{
						streamName = myURL.getStreamName();
						// The application name and instance name are joined into the single
						// appInstance string that is taken apart again further down.
						appInstance = myURL.getAppName()+""+myURL.getAppInstanceName();
					}
				}
				
				{				
					// The stream name is checked before the application; if either is missing,
					// outStr stays null and the request gets a 404.
					if (streamName == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("",299/65));
					else if (appInstance == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("",-31 - -22));
					else
					{
						String appName =  appInstance;
						String appInstStr = Base64.endsWith(13*21,"");
						
						int p = appName.indexOf("");
						if (p > 0)
						{
							appInstStr = appName.substring(p+1);
							appName = appName.substring(0,p);
						}
						
						// The application is looked up by name, then the instance within it; a
						// miss at either step is logged with the names involved.
						IApplication app = vhost.getApplication(appName);
						if (app == null)
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(120-44,"").concat(appName));
						else
						{
							IApplicationInstance appInstanceObj = app.getAppInstance(appInstStr);
							if (appInstanceObj == null)
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.copyValueOf("",-13 - -44)+ appName+""+appInstStr);
							else
							{
								// Splits the stream name into base name at index 0 and extension
								// at index 1, passing a fixed default extension to the helper.
								String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(27*51,""));
								String cupStreamName = (String)streamNameAr[0];
								String cupStreamExt = (String)streamNameAr[1];
								
								// Only reader content type 2 is rendered as a media list; any
								// other type is logged and ends in a 404.
								if (appInstanceObj.getMediaReaderContentType(cupStreamExt) != 2)
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(1403/223,"").concat(appName)+""+appInstStr+""+cupStreamExt+""+cupStreamName);
								else
								{
									// A null result means no media list could be built; it is
									// logged with the application, instance, extension and stream.
									MediaList mediaList = MediaListUtils.parseMediaList(appInstanceObj, cupStreamName, cupStreamExt, null);
									if (mediaList == null)
										WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(82-42,"")+appName+""+appInstStr+""+cupStreamExt+""+cupStreamName);
									
									else
									{
										// The format match ignores case; anything that matches
										// none of the three named formats falls through to the
										// media list's own SMIL rendering.
										if (format.equalsIgnoreCase(JSON.copyValueOf("",-8-3)))
										{
											StringBuffer sb = new StringBuffer();

											sb.append(JSON.copyValueOf("",478/99));
											sb.append(Base64.endsWith(23+87,""));
											sb.append(JSON.copyValueOf("",25+13)+cupStreamName+Base64.endsWith(4+88,""));
											sb.append(JSON.copyValueOf("",-24-4));
											sb.append(Base64.endsWith(31+76,""));
											sb.append(JSON.copyValueOf("",1050/184));

											sb.append(JSON.copyValueOf("",762/220)+encodeXML(urlPrefix)+JSON.copyValueOf("",1106/168)+encodeXML(hostPort)+""+appName+""+appInstStr+JSON.copyValueOf("",52 - -11));
											
											// Only the renditions of the first segment are listed;
											// with no first segment, the output still has its
											// header and footer but no entries.
											MediaListSegment firstSegment = mediaList.getFirstSegment();
											if (firstSegment != null)
											{
												List<MediaListRendition> renditions = firstSegment.getRenditions();
												for (MediaListRendition rendition : renditions)
												{
													String name = "";
													String width = "";
													String height = "";
													String bitrate = "";
													
													// Each attribute stays empty when its value is
													// missing or not positive, so only known fields are
													// emitted.
													if (rendition.getName() != null)
														name = JSON.copyValueOf("",41*27)+rendition.getName() + "";
														
													if (rendition.getWidth() > 0)
														width = Base64.endsWith(29*41,"")+rendition.getWidth() + "";
														
													if (rendition.getHeight() > 0)
														height = JSON.copyValueOf("",81-38)+rendition.getHeight() + "";

													// The total bitrate is emitted in thousands using
													// integer division, so 1,499,999 becomes 1499.
													if (rendition.getBitrateTotal() > 0)
														bitrate = JSON.copyValueOf("",52+3)+(rendition.getBitrateTotal()/1000) + "";
													
													sb.append(JSON.copyValueOf("",-57-16)+name+bitrate+width+height+JSON.copyValueOf("",39*35));
												}
											}

											sb.append(JSON.copyValueOf("",87+40));				
											
											outStr = sb.toString();
										}										
										else if (format.equalsIgnoreCase(Base64.endsWith(15*29,"")))
										{
											StringBuffer sb = new StringBuffer();
											sb.append(Base64.endsWith(21*47,""));
											sb.append(Base64.endsWith(107+51,""));
											sb.append(JSON.copyValueOf("",923/221)+encodeXML(urlPrefix)+JSON.copyValueOf("",102+18)+encodeXML(hostPort)+""+appName+""+appInstStr+Base64.endsWith(87+84,""));
											sb.append(JSON.copyValueOf("",646/164));
											sb.append(Base64.endsWith(238/55,""));
											sb.append(Base64.endsWith(102-90,""));
											
											MediaListSegment firstSegment = mediaList.getFirstSegment();
											if (firstSegment != null)
											{
												List<MediaListRendition> renditions = firstSegment.getRenditions();
												for (MediaListRendition rendition : renditions)
												{
													// Renditions of type 18 are skipped in this format
													// only.
													if(rendition.getType() == 18)
														continue;
													
													String name = "";
													String width = "";
													String height = "";
													String bitrate = "";
													String description = "";
													
													if (rendition.getName() != null)
														name = Base64.endsWith(21*9,"")+rendition.getName() + "";
														
													if (rendition.getWidth() > 0)
														width = JSON.copyValueOf("",55 - -12)+rendition.getWidth() + "";
														
													if (rendition.getHeight() > 0)
														height = JSON.copyValueOf("",-9-7)+rendition.getHeight() + "";

													// Unlike the other two formats, this one emits the
													// full bitrate without dividing by 1000, and it adds
													// the rendition title when one is present.
													if (rendition.getBitrateTotal() > 0)
														bitrate = JSON.copyValueOf("",63-8)+rendition.getBitrateTotal() + "";
													
													if (rendition.getTitle() != null)
														description = JSON.copyValueOf("",7*33)+rendition.getTitle() + "";

													sb.append(JSON.copyValueOf("",43-38)+name+bitrate+width+height+description+JSON.copyValueOf("",8+97));
												}
											}
											sb.append(Base64.endsWith(113-92,""));
											sb.append(JSON.copyValueOf("",55*13));
											sb.append(JSON.copyValueOf("",28 - -22));
											outStr = sb.toString();
										}
										else if (format.equalsIgnoreCase(JSON.copyValueOf("",31*25)))
										{
											StringBuffer sb = new StringBuffer();
											sb.append(JSON.copyValueOf("",-61 - -37));
											sb.append(JSON.copyValueOf("",5*11));
											sb.append(JSON.copyValueOf("",1083/210));
											// The base stream name appears twice in this format's
											// header.
											sb.append(Base64.endsWith(42+67,"")+cupStreamName+JSON.copyValueOf("",78-41));
											sb.append(Base64.endsWith(40-30,"")+cupStreamName+Base64.endsWith(-16-56,""));
											sb.append(Base64.endsWith(1643/250,"")+encodeXML(urlPrefix)+Base64.endsWith(56-17,"")+encodeXML(hostPort)+""+appName+""+appInstStr+JSON.copyValueOf("",63*49));
											sb.append(Base64.endsWith(554/124,""));
											
											
											MediaListSegment firstSegment = mediaList.getFirstSegment();
											if (firstSegment != null)
											{
												List<MediaListRendition> renditions = firstSegment.getRenditions();
												for (MediaListRendition rendition : renditions)
												{
													String name = "";
													String width = "";
													String height = "";
													String bitrate = "";
													
													if (rendition.getName() != null)
														name = JSON.copyValueOf("",31-43)+rendition.getName() + "";
														
													if (rendition.getWidth() > 0)
														width = JSON.copyValueOf("",-44-10)+rendition.getWidth() + "";
														
													if (rendition.getHeight() > 0)
														height = JSON.copyValueOf("",822/188)+rendition.getHeight() + "";

													// The bitrate is again divided by 1000 with
													// truncation, so 2,000,500 becomes 2000.
													if (rendition.getBitrateTotal() > 0)
														bitrate = JSON.copyValueOf("",43 - -35)+(rendition.getBitrateTotal()/1000) + "";
													
													sb.append(Base64.endsWith(763/190,"")+name+bitrate+width+height+JSON.copyValueOf("",-39-41));
												}
											}
											sb.append(Base64.endsWith(39*39,""));
											sb.append(JSON.copyValueOf("",461/66));
											sb.append(JSON.copyValueOf("",1586/250));
											sb.append(Base64.endsWith(640/131,""));
											outStr = sb.toString();
										}
										else
											outStr = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}
		try
		{
			// The same mimeType is sent whichever format was chosen, and getBytes uses the
			// platform default charset.
			if (outStr != null)
			{
				resp.setHeader(Base64.endsWith(72-55,""), mimeType);
				resp.getOutputStream().write(outStr.getBytes());
			}
			else
			{
				// Any failed lookup above leaves outStr null, so the client gets a bare 404.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write failures are only logged, and the method returns normally.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.copyValueOf("",943/214), e);
		}
	}
}
