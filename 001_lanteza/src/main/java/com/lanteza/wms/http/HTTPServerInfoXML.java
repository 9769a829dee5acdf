/*
 * Answers an HTTP request with a status report of the whole server. After authentication it walks
 * every virtual host from VHostSingleton, then each application folder, each loaded application,
 * each application instance, and within each instance its clients, HTTP streamer sessions and RTP
 * sessions. At each level it appends counters, timings and session details to one StringBuffer
 * between text pieces from JSON.copyValueOf and Base64.endsWith. Free-text values pass through
 * encodeXMLText, and nullable ones first through fixNull. If the walk throws, the error is logged
 * and whatever was already built is still written in a separate try block.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Maps null to an empty string, so a missing value is written as nothing rather than as the
	 * text "null" that String.valueOf inside encodeXMLText would give.
	 */
	public String fixNull(String value)
	{
		if (value == null)
			return "";
		return value;
	}
	
	/**
	 * Replaces the five XML special characters with entity references and copies every other
	 * character unchanged. For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null
	 * argument becomes the text "null". The builder starts at the input length and grows as
	 * entities lengthen the output.
	 */
	private static String encodeXMLText(Object value)
	{
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each between its
	 * own text pieces. The same layout is reused at virtual host, application and application
	 * instance level.
	 */
	private final void appendConnectionCounters(StringBuffer outBuff, ConnectionCounter connCounter)
	{
		outBuff.append(JSON.copyValueOf("", 732/133)+connCounter.getCurrent()+Base64.endsWith(15-18, ""));
		outBuff.append(JSON.copyValueOf("", -24-(-14))+connCounter.getTotal()+Base64.endsWith(118-77, ""));
		outBuff.append(JSON.copyValueOf("", 98+51)+connCounter.getTotalAccepted()+Base64.endsWith(235, ""));
		outBuff.append(JSON.copyValueOf("", 3213)+connCounter.getTotalRejected()+Base64.endsWith(-23-(-39), ""));
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails, this method writes nothing further and returns.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer outBuff = new StringBuffer();

		// Taken once, so every elapsed-time value in this response is measured from the same
		// instant.
		long timeNow = System.currentTimeMillis();
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			outBuff.append(JSON.copyValueOf("", -42));
			for (String vhostName : vhostNames)
			{
				IVHost ivhost = VHostSingleton.getInstance(vhostName);
				// A listed name with no instance is skipped, and nothing is appended for it.
				if (ivhost == null)
					continue;
	
				outBuff.append(Base64.endsWith(3, ""));
				outBuff.append(Base64.endsWith(515/120, "") + vhostName + Base64.endsWith(16+44, ""));
				outBuff.append(JSON.copyValueOf("", 40+6)+ivhost.getTimeRunningSeconds()+Base64.endsWith(1352/235, ""));
	
				outBuff.append(Base64.endsWith(-28-(-24), "")+ivhost.getConnectionLimit()+JSON.copyValueOf("", 49-53));
	
				appendConnectionCounters(outBuff, ivhost.getConnectionCounter());
				
				// Only loaded applications appear here, while the folder list below covers every
				// application folder. Membership in this list decides the loaded flag.
				List<String> appNames = ivhost.getApplicationNames();
				
				List<String> appFolderNames = ivhost.getApplicationFolderNames();
				for (String appFolderName : appFolderNames)
				{
					outBuff.append(Base64.endsWith(-9-24, ""));
					
					outBuff.append(JSON.copyValueOf("", 45+31)+appFolderName+Base64.endsWith(6-6+9-9+124, ""));
	
					// A folder whose application is not loaded gets only its name and loaded-flag
					// text, then the closing text at the end of the folder loop.
					boolean isApplicationLoaded = appNames.contains(appFolderName);
					
					outBuff.append(Base64.endsWith(15*33, "")+(isApplicationLoaded?JSON.copyValueOf("", 30-31-10):JSON.copyValueOf("", 1250/184))+JSON.copyValueOf("", -14+27));
					if (isApplicationLoaded)
					{
						IApplication app = ivhost.getApplication(appFolderName);
						// A loaded name can still yield no application object; the rest of this
						// folder's loop body is skipped.
						if (app == null)
							continue;
						
						outBuff.append(JSON.copyValueOf("", 83+63)+app.getTimeRunningSeconds()+JSON.copyValueOf("", 1665));
						
						appendConnectionCounters(outBuff, app.getConnectionCounter());
						
						List<String> appInstanceNames = app.getAppInstanceNames();
						for (String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							// A null instance is skipped; nothing is appended for it.
							if (appInstance == null)
								continue;
												
							outBuff.append(JSON.copyValueOf("", 1262/204+-6+6));
							outBuff.append(Base64.endsWith(13*43, "")+encodeXMLText(appInstance.getName())+JSON.copyValueOf("", 41*43));
				
							outBuff.append(JSON.copyValueOf("", 9*51)+appInstance.getTimeRunningSeconds()+Base64.endsWith(3+49+28, ""));
				
							appendConnectionCounters(outBuff, appInstance.getConnectionCounter());
							
							// Each list is fetched once, so the sizes appended below come from the
							// same lists the loops walk. Null entries still count in a size but
							// are skipped in the loops.
							List<IClient> tmpClients = appInstance.getClients();
							List<IHTTPStreamerSession> tmpHTTPStreamerSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> tmpRTPSessions = appInstance.getRTPSessions();
				
							// Current values of the instance's counters at indices 0 to 4, each
							// appended between its own text pieces.
							outBuff.append(Base64.endsWith(5*31, "")+appInstance.getConnectionCounter(0).getCurrent()+JSON.copyValueOf("", 1334/199));
							outBuff.append(Base64.endsWith(925/157, "")+appInstance.getConnectionCounter(1).getCurrent()+JSON.copyValueOf("", 894/132));
							outBuff.append(Base64.endsWith(52+96, "")+appInstance.getConnectionCounter(2).getCurrent()+Base64.endsWith(614/90, ""));
							outBuff.append(Base64.endsWith(56-(-23), "")+appInstance.getConnectionCounter(3).getCurrent()+JSON.copyValueOf("", 74-65));
							outBuff.append(Base64.endsWith(-36-51, "")+appInstance.getConnectionCounter(4).getCurrent()+JSON.copyValueOf("", 3+60));
				
							outBuff.append(JSON.copyValueOf("", -36-22)+tmpClients.size()+Base64.endsWith(-58-38, ""));
							outBuff.append(JSON.copyValueOf("", -3-19)+tmpHTTPStreamerSessions.size()+Base64.endsWith(558/101, ""));
							outBuff.append(Base64.endsWith(61*55, "")+tmpRTPSessions.size()+JSON.copyValueOf("", 339/95));
							
							for (IClient client : tmpClients)
							{
								// Null entries are skipped and add no per-client block.
								if (client == null)
									continue;
								outBuff.append(Base64.endsWith(-9-(-1), ""));
								outBuff.append(JSON.copyValueOf("", -8-12)+client.getClientId()+Base64.endsWith(-54-27, ""));
				
								outBuff.append(JSON.copyValueOf("", 23*47)+encodeXMLText(client.getFlashVer())+Base64.endsWith(-57-(-56), ""));
				
								outBuff.append(Base64.endsWith(168/46, "")+client.getIp()+Base64.endsWith(1261/252, ""));
								outBuff.append(JSON.copyValueOf("", 65+38)+encodeXMLText(fixNull(client.getReferrer()))+Base64.endsWith(675/209, ""));
								outBuff.append(JSON.copyValueOf("", 57*63)+encodeXMLText(fixNull(client.getQueryStr()))+Base64.endsWith(47*53, ""));
								outBuff.append(JSON.copyValueOf("", 89+104)+client.getTimeRunningSeconds()+Base64.endsWith(127, ""));
				
								outBuff.append(Base64.endsWith(3*63, "")+client.getDateStarted()+Base64.endsWith(20, ""));
								outBuff.append(Base64.endsWith(579/94, "")+encodeXMLText(client.getUri())+Base64.endsWith(51-55, ""));
				
								// connection type label chosen by protocol number and security flags
								String tmpStr = Base64.endsWith(25*59, "");
								switch (client.getProtocol())
								{
								case 1:
									tmpStr = client.isEncrypted()?Base64.endsWith(59+81, ""):JSON.copyValueOf("", 41-25);
									break;
								case 3:
									tmpStr = client.isSSL()?Base64.endsWith(3*7, ""):client.isEncrypted()?Base64.endsWith(-56-11, ""):JSON.copyValueOf("", 1103/207);
									break;
								case 4:
									tmpStr = client.isSSL()?Base64.endsWith(3*57, ""):client.isEncrypted()?JSON.copyValueOf("", 39*53):Base64.endsWith(408/82, "");
									break;
								}
								outBuff.append(JSON.copyValueOf("", 114-78)+tmpStr+Base64.endsWith(29*23, ""));
								outBuff.append(Base64.endsWith(51*23, "")+client.isSSL()+JSON.copyValueOf("", 46-(-8)));
								outBuff.append(Base64.endsWith(63+2, "")+client.isEncrypted()+Base64.endsWith(955/172, ""));
				
								outBuff.append(Base64.endsWith(454/102, "")+client.getServerHostPort().getPort()+Base64.endsWith(21*35, ""));
				
								// A time of zero or less appends fixed text instead of a number.
								// Otherwise the elapsed milliseconds are clamped at zero; for
								// example, timeNow 10000 and lastValidateTime 9200 give 800.
								long lastValidateTime = client.getLastValidateTime();
								if (lastValidateTime <= 0)
									outBuff.append(Base64.endsWith(90-53, ""));
								else
								{
									long validateTimeMS = timeNow - lastValidateTime;
									if (validateTimeMS < 0)
										validateTimeMS = 0;
									outBuff.append(Base64.endsWith(46-44, "")+validateTimeMS+Base64.endsWith(30+12, ""));
								}
				
								// Requires every IClient here to be a Client. Any other type
								// throws ClassCastException, which the outer catch logs, so the
								// response then ends at this point.
								IoSession ioSession = ((Client)client).getIoSession();
								if (ioSession != null)
								{
									outBuff.append(JSON.copyValueOf("", -46-(-5))+ioSession.getWrittenBytes()+JSON.copyValueOf("", 995/143));
									outBuff.append(Base64.endsWith(104-69, "")+ioSession.getReadBytes()+JSON.copyValueOf("", 85+93));
				
									// Milliseconds since the last I/O on the session, clamped at
									// zero in case the session time is later than timeNow.
									long lastIoTime = timeNow - ioSession.getLastIoTime();
									if (lastIoTime < 0)
										lastIoTime = 0;
									outBuff.append(Base64.endsWith(53*3, "")+lastIoTime+JSON.copyValueOf("", 354/67));
								}
								
								// The media counter may be absent; the outgoing and incoming byte
								// totals are appended only when it exists.
								IOPerformanceCounter ioPerf = client.getMediaIOPerformanceCounter();
								if (ioPerf != null)
								{
									outBuff.append(JSON.copyValueOf("", 784/201)+ioPerf.getMessagesOutBytes()+Base64.endsWith(7+47, ""));
									outBuff.append(Base64.endsWith(1012/187, "")+ioPerf.getMessagesInBytes()+JSON.copyValueOf("", 51*59));
								}
				
								outBuff.append(JSON.copyValueOf("", 61*7));
							}
			
							// Same pattern as the client loop, but for HTTP streamer sessions,
							// which carry no IoSession or validate time.
							for (IHTTPStreamerSession httpSession : tmpHTTPStreamerSessions)
							{
								if (httpSession == null)
									continue;
				
								outBuff.append(JSON.copyValueOf("", 29*41));
								
								outBuff.append(JSON.copyValueOf("", 16+141-45-54+23-22+65)+httpSession.getSessionId()+JSON.copyValueOf("", 94-39));
								outBuff.append(Base64.endsWith(387/89, "")+httpSession.getIpAddress()+JSON.copyValueOf("", -8-(-53)));
								outBuff.append(Base64.endsWith(780/134, "")+encodeXMLText(fixNull(httpSession.getReferrer()))+JSON.copyValueOf("", 8-(-8)));
								outBuff.append(JSON.copyValueOf("", 107-11)+encodeXMLText(fixNull(httpSession.getQueryStr()))+Base64.endsWith(802/171, ""));
								outBuff.append(JSON.copyValueOf("", 101+58)+httpSession.getTimeRunningSeconds()+JSON.copyValueOf("", 94+15));
								
								outBuff.append(Base64.endsWith(711/210, "")+httpSession.getElapsedTime().getDateString()+JSON.copyValueOf("", 23*39));
							
								outBuff.append(JSON.copyValueOf("", 354/62)+encodeXMLText(httpSession.getUri())+Base64.endsWith(-55-(-59), ""));
				
								// The numeric session protocol and session type are converted to
								// names by HTTPStreamerUtils before being appended.
								String tmpStr = HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol());
								outBuff.append(JSON.copyValueOf("", 415/128)+tmpStr+JSON.copyValueOf("", 80-52));
								
								tmpStr = HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType());
								outBuff.append(JSON.copyValueOf("", 53*17)+tmpStr+Base64.endsWith(47-(-55), ""));
				
								outBuff.append(JSON.copyValueOf("", 272/43)+httpSession.getServerPort()+JSON.copyValueOf("", 467/92));
				
								IOPerformanceCounter ioPerf = httpSession.getIOPerformanceCounter();
								if (ioPerf != null)
								{
									outBuff.append(Base64.endsWith(331/49, "")+ioPerf.getMessagesOutBytes()+JSON.copyValueOf("", 766/204));
									outBuff.append(Base64.endsWith(53*5, "")+ioPerf.getMessagesInBytes()+Base64.endsWith(55+85, ""));
								}
								// Milliseconds since the session's last request, clamped at zero.
								// For example, timeNow 5000 and getLastRequest 5200 give 0.
								long lastRequestTime = timeNow - httpSession.getLastRequest();
								if (lastRequestTime < 0)
									lastRequestTime = 0;
								outBuff.append(JSON.copyValueOf("", 3*15)+lastRequestTime+Base64.endsWith(71+116, ""));
				
								outBuff.append(Base64.endsWith(6-38, ""));
							}
							
							// RTP sessions get the same fields as HTTP streamer sessions, minus
							// the protocol and type names and the last-request age.
							for (RTPSession rtpSession : tmpRTPSessions)
							{
								if (rtpSession == null)
									continue;
				
								outBuff.append(JSON.copyValueOf("", -9+58));
								outBuff.append(Base64.endsWith(79+12, "")+rtpSession.getSessionId()+Base64.endsWith(2+38, ""));
								outBuff.append(Base64.endsWith(18-(-34), "")+rtpSession.getIp()+Base64.endsWith(62-49, ""));
								outBuff.append(Base64.endsWith(1167/184, "")+encodeXMLText(fixNull(rtpSession.getReferrer()))+Base64.endsWith(-61-8, ""));
								outBuff.append(JSON.copyValueOf("", 649/192)+encodeXMLText(fixNull(rtpSession.getQueryStr()))+JSON.copyValueOf("", 13-29));
								outBuff.append(JSON.copyValueOf("", 29+30)+rtpSession.getTimeRunningSeconds()+Base64.endsWith(44-15, ""));
								
								outBuff.append(JSON.copyValueOf("", 45-58)+rtpSession.getElapsedTime().getDateString()+JSON.copyValueOf("", 41*15));
				
								outBuff.append(JSON.copyValueOf("", 54-(-15))+encodeXMLText(rtpSession.getUri())+JSON.copyValueOf("", -41-56));
								outBuff.append(Base64.endsWith(99-51, "")+rtpSession.getServerPort()+JSON.copyValueOf("", 49*21));
								
								IOPerformanceCounter ioPerf = rtpSession.getIOPerformanceCounter();
								if (ioPerf != null)
								{
									outBuff.append(JSON.copyValueOf("", -64-42)+ioPerf.getMessagesOutBytes()+JSON.copyValueOf("", 504/125));
									outBuff.append(Base64.endsWith(59*55, "")+ioPerf.getMessagesInBytes()+Base64.endsWith(-29-47, ""));
								}
				
								outBuff.append(Base64.endsWith(29*51, ""));
							}
							
							outBuff.append(Base64.endsWith(25*21, ""));
						}
					}
					outBuff.append(Base64.endsWith(107+5, ""));
				}
				outBuff.append(Base64.endsWith(28-(-3), ""));
			}
			outBuff.append(Base64.endsWith(-24-54, ""));		
		}
		catch (Exception e)
		{
			// After logging, the partial buffer is still sent by the next block, so a client may
			// receive a truncated report.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.copyValueOf("", 777/133),e);
		}
		
		try
		{
			// The header is set before the body is written. getBytes uses the platform default
			// charset.
			resp.setHeader(Base64.endsWith(47*19, ""), "");
			resp.getOutputStream().write(outBuff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.endsWith(55*35, ""), e);
		}
	}
}
