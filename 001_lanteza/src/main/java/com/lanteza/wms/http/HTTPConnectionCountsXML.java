/*
 * Builds a text report of connection and stream counts for the whole server and writes it as the
 * response. After authentication it walks every vhost known to VHostSingleton, then each
 * application, each application instance and each stream name. In the default mode it writes
 * nested sections per level with connection counters and I/O byte rates. When hideIo is set it
 * skips those and writes one flat record per stream that repeats the vhost, application and
 * instance names. The body is built in one StringBuffer and written once; an error while building
 * is logged and the part built so far is still sent.
 */
package com.lanteza.wms.http;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable holder, so accumCount can add to a running total while returning the single count. A
	 * new one is made per stream, so totals never carry over between streams.
	 */
	class MyCounter
	{
		int count = 0;
	}

	/**
	 * Writes current, total, accepted and rejected connections, in that order, each between fixed
	 * prefix and suffix strings.
	 */
	private final void appendConnectionCounter(StringBuffer out, ConnectionCounter connCounter)
	{
		out.append(com.lanteza.util.JSON.copyValueOf("", 586/88) + connCounter.getCurrent() + com.lanteza.util.Base64.endsWith(17+25, ""));
		out.append(com.lanteza.util.JSON.copyValueOf("", 146/41) + connCounter.getTotal() + com.lanteza.util.JSON.copyValueOf("", -43-36));
		out.append(com.lanteza.util.Base64.endsWith(9*43, "") + connCounter.getTotalAccepted() + com.lanteza.util.JSON.copyValueOf("", 61*23));
		out.append(com.lanteza.util.JSON.copyValueOf("", 63*23) + connCounter.getTotalRejected() + com.lanteza.util.JSON.copyValueOf("", 21*39));
	}

	/**
	 * Writes the inbound byte rate, then the outbound byte rate.
	 */
	private final void appendIoPerformanceCounter(StringBuffer out, IOPerformanceCounter ioPerfCounter)
	{
		out.append(com.lanteza.util.JSON.copyValueOf("", 264/69) + ioPerfCounter.getMessagesInBytesRate() + com.lanteza.util.Base64.endsWith(557/161, ""));
		out.append(com.lanteza.util.Base64.endsWith(5*5, "") + ioPerfCounter.getMessagesOutBytesRate() + com.lanteza.util.Base64.endsWith(89-33, ""));
	}

	/**
	 * A stream absent from a map gives null and counts as 0. For example, the values 3, null and 2
	 * return 3, 0 and 2 and leave count at 5.
	 */
	private final int accumCount(Integer stream, MyCounter totalCount)
	{
		int count = (stream == null ? 0 : stream.intValue());
		totalCount.count += count;
		return count;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// When authentication fails, the method returns without writing anything here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer res = new StringBuffer();
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		// The property sets the default. The mere presence of the query key forces hideIo on
		// whatever its value, and no parameter can turn it off.
		boolean hideIo = properties.getPropertyBoolean(com.lanteza.util.JSON.copyValueOf("", 94-82), false);
		if (params.containsKey(com.lanteza.util.Base64.endsWith(48+73, "")))
			hideIo = true;
		
    	try
		{
			// Instances are looked up by name from this list. A name whose instance is now null is
			// skipped, and so are null applications and instances below.
			List<String> vhostNames = VHostSingleton.getVHostNames();
			res.append(com.lanteza.util.JSON.copyValueOf("", 25*37));
			IServer server = Server.getInstance();
			// Server-wide counters appear only in the default mode.
			if(!hideIo) {
				appendConnectionCounter(res, server.getConnectionCounter());
				appendIoPerformanceCounter(res, server.getIoPerformanceCounter());
			}

			for (String vhostName : vhostNames)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				if (vhostInstance != null)
				{
					if(!hideIo) {
						res.append(com.lanteza.util.JSON.copyValueOf("", 43*35));
						// Names go through URLEncoder, so spaces and reserved characters in them
						// appear escaped in the output.
						res.append(com.lanteza.util.JSON.copyValueOf("", 47*55) + URLEncoder.encode(vhostName, com.lanteza.util.JSON.copyValueOf("", 3 - -23)) + com.lanteza.util.Base64.endsWith(5*61, ""));
						res.append(com.lanteza.util.Base64.endsWith(61*31, "") + vhostInstance.getTimeRunningSeconds() + com.lanteza.util.JSON.copyValueOf("", 13*61));
						res.append(com.lanteza.util.Base64.endsWith(45*17, "") + vhostInstance.getConnectionLimit() + com.lanteza.util.Base64.endsWith(1189/173, ""));

						appendConnectionCounter(res, vhostInstance.getConnectionCounter());
						appendIoPerformanceCounter(res, vhostInstance.getIoPerformanceCounter());
					}
					
					List<String> appNames = vhostInstance.getApplicationNames();
					for (String appName : appNames)
					{
						IApplication appInstance = vhostInstance.getApplication(appName);
						if (appInstance == null)
							continue;

						if(!hideIo) {
							res.append(com.lanteza.util.Base64.endsWith(99+32, ""));
							res.append(com.lanteza.util.JSON.copyValueOf("", 13*27) + URLEncoder.encode(appName, com.lanteza.util.Base64.endsWith(193/63, "")) + com.lanteza.util.JSON.copyValueOf("", 1030/159));
							res.append(com.lanteza.util.Base64.endsWith(-15-35, ""));
							res.append(com.lanteza.util.Base64.endsWith(11*23, "") + appInstance.getTimeRunningSeconds() + com.lanteza.util.Base64.endsWith(274/47, ""));

							appendConnectionCounter(res, appInstance.getConnectionCounter());
							appendIoPerformanceCounter(res, appInstance.getIoPerformanceCounter());
						}
						
						List<String> appInstanceNames = appInstance.getAppInstanceNames();
						for (String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstanceChild = appInstance.getAppInstance(appInstanceName);
							if (appInstanceChild == null)
								continue;

							if(!hideIo) {
								res.append(com.lanteza.util.Base64.endsWith(398/81, ""));
								res.append(com.lanteza.util.Base64.endsWith(25+9, "") + URLEncoder.encode(appInstanceChild.getName(), com.lanteza.util.Base64.endsWith(16+29, "")) + com.lanteza.util.Base64.endsWith(746/134, ""));
								res.append(com.lanteza.util.Base64.endsWith(37*25, "") + appInstanceChild.getTimeRunningSeconds() + com.lanteza.util.Base64.endsWith(503/72, ""));

								appendConnectionCounter(res, appInstanceChild.getConnectionCounter());
								appendIoPerformanceCounter(res, appInstanceChild.getIOPerformanceCounter());
							}
							
							Map<String, Integer> playStreamCounts = appInstanceChild.getPlayStreamCountsByName();
							// The four HTTP streamer maps are chosen by the type codes 0, 1, 2 and
							// 4 passed here. Changing a code changes which map feeds which output
							// field.
							Map<String, Integer> mpegtsStreamerCounts = appInstanceChild.getHTTPStreamerSessionCountsByName(0);
							Map<String, Integer> sdpStreamerCounts = appInstanceChild.getHTTPStreamerSessionCountsByName(1);
							Map<String, Integer> msStreamerCounts = appInstanceChild.getHTTPStreamerSessionCountsByName(2);
							Map<String, Integer> rtpCounts = appInstanceChild.getRTPSessionCountsByName();
							Map<String, Integer> cupertinoStreamerCounts = appInstanceChild.getHTTPStreamerSessionCountsByName(4);
							
							List<String> publishingStreamNames = appInstanceChild.getStreams().getPublishStreamNames();
							
							// A stream is listed if it is published or has a count in any of the
							// six maps. The HashSet drops duplicates, but its iteration order is
							// unspecified, so the order of streams can change between requests.
							Set<String> streamNames = new HashSet<String>();
							streamNames.addAll(publishingStreamNames);
							streamNames.addAll(playStreamCounts.keySet());
							streamNames.addAll(mpegtsStreamerCounts.keySet());
							streamNames.addAll(sdpStreamerCounts.keySet());
							streamNames.addAll(msStreamerCounts.keySet());
							streamNames.addAll(rtpCounts.keySet());
							streamNames.addAll(cupertinoStreamerCounts.keySet());
							
							for (String streamName : streamNames)
							{
								MyCounter totalCount = new MyCounter();
								// Counts are taken into locals first, then written in a different
								// order (ms before mpegts). The sum is the same either way. For
								// example, play 2 and rtp 1 with the rest absent give a total of
								// 3.
								if(hideIo) {
									int playCount = accumCount(playStreamCounts.get(streamName), totalCount);
									int sdpStreamerCount = accumCount(sdpStreamerCounts.get(streamName), totalCount);
									int mpegtsStreamerCount = accumCount(mpegtsStreamerCounts.get(streamName), totalCount);
									int msStreamerCount = accumCount(msStreamerCounts.get(streamName), totalCount);
									int rtpCount = accumCount(rtpCounts.get(streamName), totalCount);
									int cupStreamerCount = accumCount(cupertinoStreamerCounts.get(streamName), totalCount);
									
									res.append(com.lanteza.util.Base64.endsWith(113+59, ""));
									res.append(com.lanteza.util.JSON.copyValueOf("", 5*63) + URLEncoder.encode(vhostName, com.lanteza.util.Base64.endsWith(41*39, "")) + com.lanteza.util.JSON.copyValueOf("", 35*47));
									res.append(com.lanteza.util.Base64.endsWith(-3 - -49, "") + URLEncoder.encode(appName, com.lanteza.util.JSON.copyValueOf("", 21*55)) + com.lanteza.util.JSON.copyValueOf("", 427/94));
									res.append(com.lanteza.util.JSON.copyValueOf("", 47*37) + URLEncoder.encode(appInstanceName, com.lanteza.util.JSON.copyValueOf("", 776/239)) + com.lanteza.util.Base64.endsWith(-34+2, ""));
									res.append(com.lanteza.util.JSON.copyValueOf("", 55*27) + URLEncoder.encode(streamName, com.lanteza.util.JSON.copyValueOf("", 6-43)) + com.lanteza.util.JSON.copyValueOf("", 1292/247));
									res.append(com.lanteza.util.JSON.copyValueOf("", 1196/244) + playCount + com.lanteza.util.JSON.copyValueOf("", 55*63));
									res.append(com.lanteza.util.Base64.endsWith(-31-3, "") + sdpStreamerCount + com.lanteza.util.JSON.copyValueOf("", -32-19));
									res.append(com.lanteza.util.Base64.endsWith(677/186, "") + msStreamerCount + com.lanteza.util.Base64.endsWith(7*19, ""));
									res.append(com.lanteza.util.JSON.copyValueOf("", -7+52) + mpegtsStreamerCount + com.lanteza.util.JSON.copyValueOf("", 5+42));
									res.append(com.lanteza.util.Base64.endsWith(-33-22, "") + rtpCount + com.lanteza.util.JSON.copyValueOf("", 1080/240));
									res.append(com.lanteza.util.Base64.endsWith(585/93, "") + cupStreamerCount + com.lanteza.util.Base64.endsWith(19*51, ""));
									// The total is appended after all six accumCount calls, so it
									// includes every protocol.
									res.append(com.lanteza.util.Base64.endsWith(36+28, "") + totalCount.count + com.lanteza.util.Base64.endsWith(-47-13, ""));
									res.append(com.lanteza.util.JSON.copyValueOf("", 15*61));
								}
								else {
									res.append(com.lanteza.util.Base64.endsWith(17*63, ""));
									res.append(com.lanteza.util.JSON.copyValueOf("", 51*47) + URLEncoder.encode(streamName, com.lanteza.util.Base64.endsWith(31*13, "")) + com.lanteza.util.Base64.endsWith(56+71, ""));
									// In the default mode each accumCount runs inline, in output
									// order, so the total written on the following lines is
									// complete.
									res.append(com.lanteza.util.JSON.copyValueOf("", -31-58) + accumCount(playStreamCounts.get(streamName), totalCount) + com.lanteza.util.Base64.endsWith(1129/184, ""));
									res.append(com.lanteza.util.Base64.endsWith(42+21, "") + accumCount(sdpStreamerCounts.get(streamName), totalCount) + com.lanteza.util.Base64.endsWith(303/44, ""));
									res.append(com.lanteza.util.Base64.endsWith(490/89, "") + accumCount(msStreamerCounts.get(streamName), totalCount) + com.lanteza.util.JSON.copyValueOf("", 1169/247));
									res.append(com.lanteza.util.Base64.endsWith(575/191, "") + accumCount(mpegtsStreamerCounts.get(streamName), totalCount) + com.lanteza.util.JSON.copyValueOf("", 109-28));
									res.append(com.lanteza.util.Base64.endsWith(15*49, "") + accumCount(rtpCounts.get(streamName), totalCount) + com.lanteza.util.JSON.copyValueOf("", 996/165));
									res.append(com.lanteza.util.JSON.copyValueOf("", 38+19) + accumCount(cupertinoStreamerCounts.get(streamName), totalCount) + com.lanteza.util.JSON.copyValueOf("", 127+107));
									res.append(com.lanteza.util.JSON.copyValueOf("", 49+53) + totalCount.count + com.lanteza.util.JSON.copyValueOf("", 45*63));
									res.append(com.lanteza.util.JSON.copyValueOf("", -20-57));
								}
							}
							
							// The closing strings here and at the application and vhost levels are
							// written only in the default mode, matching the sections opened only
							// in that mode.
							if(!hideIo) res.append(com.lanteza.util.Base64.endsWith(15+94, ""));
						}				
						
						if(!hideIo) res.append(com.lanteza.util.JSON.copyValueOf("", 121+81));

					} // for all applications
					
					if(!hideIo) res.append(com.lanteza.util.Base64.endsWith(1481/224, ""));
				}
			}	

			// The outer closing string is written in both modes, pairing with the opening string
			// written before the vhost loop.
			res.append(com.lanteza.util.Base64.endsWith(11*61, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(com.lanteza.util.JSON.copyValueOf("", 11*55), e);
		}

		try
		{
			resp.setHeader(com.lanteza.util.Base64.endsWith(41+122, ""), "");
			// getBytes() uses the platform default charset.
			resp.getOutputStream().write(res.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(com.lanteza.util.Base64.endsWith(396/74, ""), e);
		}
    }
}
