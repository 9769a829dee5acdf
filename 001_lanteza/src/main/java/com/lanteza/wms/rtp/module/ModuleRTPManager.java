/*
 * Application module that opens and closes RTP sessions at client request, each under a
 * caller-chosen key. Three maps, key to session id, client id to key and key to client id, are
 * guarded by lock. openSession fills all three only after setup succeeds, and closeSession empties
 * them for a key. setupRTPChannel replaces any session already under the key, builds the new one
 * from the request's info object and sends that object back with the session id, ports and
 * response status written in. Teardown, client disconnect and application stop close sessions, and
 * the start and stop handlers manage an RTPSAPListener daemon.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	private Map<String, String> sessionIdByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client: opening a second key for the same client replaces the first here,
	 * so onDisconnect closes only the newest.
	 */
	private Map<Integer, String> keyByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdByKey = new HashMap<String, Integer>();
	/**
	 * Guards all three maps. Methods that already hold it may call closeSession and openSession,
	 * which take it again, because Java monitors are reentrant.
	 */
	Object lock = new Object();

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith(25 * 61,""));
		this.appInstance = appInstance;
	}
	
	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.copyValueOf("",25 - 4));
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;

		synchronized(lock)
		{
			// iterate over a copy since closeSession removes entries from the map
			for(String key : new ArrayList<String>(sessionIdByKey.keySet()))
				closeSession(key);
			sessionIdByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(Base64.endsWith(199 / 54,""));
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer cid = new Integer(client.getClientId());

			if (keyByClientId.containsKey(cid))
				closeSession(keyByClientId.get(cid));
		}
	}
	
	/**
	 * Removes the key from all three maps first, so an unknown key or session only logs a warning.
	 * For a session that is found, listeners hear of the destroy before it is removed from the
	 * vhost's sessions and shut down. Exceptions are logged, not rethrown.
	 */
	private final void closeSession(String key)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			try
			{
				String sessionId = sessionIdByKey.remove(key);
				
				Integer cid = clientIdByKey.remove(key);
				if (cid != null)
					keyByClientId.remove(cid);

				if (sessionId == null)
					logger.warn(JSON.copyValueOf("",57 * 23)+key);
				else
				{
					RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();

					RTPRequestStatus requestStatus = new RTPRequestStatus();

					RTPSession rtpSession = sessions.getSession(sessionId);
					
					if (rtpSession != null)
						sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
					
					sessions.removeSession(sessionId);
	
					if (rtpSession == null)
						logger.warn(JSON.copyValueOf("",27 * 39)+key+JSON.copyValueOf("",57 * 45)+sessionId);
					else
					{
						logger.info(Base64.endsWith(47 * 53,"")+key+Base64.endsWith(4 + 121,"")+sessionId);
						rtpSession.shutdown(requestStatus);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(Base64.endsWith(56 - -62,"")+e.toString(), e);
			}
		}
	}

	/**
	 * Registers a new session, then builds the stream from info and the parsed stream URI. It
	 * announces the stream, sets up and plays each listed track, and records the stream. Any
	 * exception is logged and leaves the key unmapped.
	 */
	private final void openSession(IClient client, String key, AMFDataObj info)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions(); 
	
				String rtpSessionId = sessions.getNextSessionId();
				RTPSession rtspSession = new RTPSession(rtpSessionId);
				sessions.addSession(rtspSession);

				info.put(Base64.endsWith(-24 - 24,""), rtpSessionId);

				String streamNameUri = info.getString(Base64.endsWith(37 * 9,""));
	
				RTPUrl rTPUrl = new RTPUrl(streamNameUri);
				String streamId = rTPUrl.getUrlId();
				
				String streamInfo = info.getString(Base64.endsWith(-16 - -14,""));
	
				RTPStream rtspStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, streamId, streamInfo);
				rtspStream.setMode(2);
	
				rtspSession.addRTSPStream(rtspStream);
	
				// The host from the URI is used only when the stream info gave none.
				if (rtspStream.getHost() == null)
					rtspStream.setHost(rTPUrl.getHost());

				rtspStream.setAppName(rTPUrl.getAppName());
				rtspStream.setAppInstanceName(rTPUrl.getAppInstanceName());
				
	            String queryStr = rTPUrl.getQueryStr();
	            String streamNameStr = rTPUrl.getStreamName();
	            // Element 0 becomes the stream name and element 1 the stream extension.
	            String[] extractedVals = ModuleUtils.decodeStreamExtension(streamNameStr, JSON.copyValueOf("",256 / 76));
	            streamNameStr = extractedVals[0];
	            String streamExtension = extractedVals[1];
	            
	            rtspStream.setStreamName(streamNameStr);
	            rtspStream.setStreamNameLogging(streamNameStr);
	            rtspStream.setStreamExt(streamExtension);
	            rtspStream.setStreamQueryStr(queryStr);

				sessions.notifySessionCreate(client.getAppInstance(), rtspSession);
				
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				rtspStream.announce(requestStatus);
				
				if (info.containsKey(Base64.endsWith(-16 - 44,"")))
					rtspStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(info.getString(JSON.copyValueOf("",722 / 224))));

				if (info.containsKey(Base64.endsWith(-32 - 8,"")))
				{
					AMFDataMixedArray trackInfoList = (AMFDataMixedArray) info.get(Base64.endsWith(21 * 37,""));
					for(String trackId : (List<String>) trackInfoList.getKeys())
					{
						AMFDataObj trackInfo = trackInfoList.getObject(trackId);
						// Track ids not present on the stream are skipped; the stream itself is
						// created on the first track that exists.
						RTPTrack rtspTrack = rtspStream.getTrack(trackId);
						if (rtspTrack == null)
							continue;

						if (!rtspStream.streamExists())
							rtspStream.createStream(requestStatus, appInstance);
						
						if (trackInfo.containsKey(Base64.endsWith(21 + 117,"")))
							rtspTrack.setSamplesPerFrame(Integer.parseInt(trackInfo.getString(Base64.endsWith(1024 / 177,""))));

						if (trackInfo.containsKey(JSON.copyValueOf("",46 + 49)))
							rtspTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackInfo.getString(Base64.endsWith(844 / 161,""))));

						String transport = null;
						int rtpPortNum = -1;
						
						// With an explicit transport, no local ports are taken here. Otherwise the
						// requested port is tried first, and any free pair is taken if none was
						// requested or the request returns a negative number. RTCP uses the next
						// port, so RTP 5000 gives RTCP 5001.
						if (trackInfo.containsKey(Base64.endsWith(107 + 33,"")))
							transport = trackInfo.getString(Base64.endsWith(41 - 52,""));
						else							// assign local UDP port
	 					{
							if (trackInfo.containsKey(Base64.endsWith(20 - 13,"")))
								rtpPortNum = trackInfo.getInt(Base64.endsWith(45 + 120,""));
							
							if (rtpPortNum >= 0)
								rtpPortNum = rtpContext.acquireUDPPortPair(rtpPortNum);
							if (rtpPortNum < 0)
								rtpPortNum = rtpContext.acquireUDPPortPair();
	  			
							rtspTrack.setRTPInPortNum(rtpPortNum);
							rtspTrack.setRTCPInPortNum(rtpPortNum+1);
						}
						
						rtspTrack.setup(requestStatus, transport);
						
						rtspTrack.play(requestStatus, false);
						
						// The ports in use are written back into the track info that the caller
						// receives.
						trackInfo.put(JSON.copyValueOf("",3 - -49), rtspTrack.getRTPInPortNum());
						trackInfo.put(JSON.copyValueOf("",-50 - 32), rtspTrack.getRTCPInPortNum());			
					}
				}
				
				rtspStream.record(requestStatus);
				
				info.put(JSON.copyValueOf("",39 * 25), requestStatus.getResponseCode());
				info.put(Base64.endsWith(27 - 15,""), requestStatus.getResponseMessage());
				
				logger.info(Base64.endsWith(760 / 137,"")+key+Base64.endsWith(21 * 57,"")+rtpSessionId);
				
				// The maps are written last, so a failure above leaves no entry for the key.
				Integer cid = new Integer(client.getClientId());
				sessionIdByKey.put(key, rtpSessionId);
				keyByClientId.put(cid, key);
				clientIdByKey.put(key, cid);
			}
			catch (Exception e)
			{
				logger.error(Base64.endsWith(29 * 19,"")+e.toString(), e);
			}
		}
	}
	
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// Parameters 3 and 4 carry the key and the info object. info is returned by sendResult
		// even when openSession failed and only logged.
		String key = params.getString(3);
		AMFDataObj info = params.getObject(4);
		
		getLogger();

		synchronized(lock)
		{
			if (sessionIdByKey.containsKey(key))
				closeSession(key);

			openSession(client, key, info);
		}

		sendResult(client, params, info);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		
		getLogger();

		synchronized(lock)
		{
			// Unknown keys are ignored silently.
			if (sessionIdByKey.containsKey(key))
				closeSession(key);
		}
	}
}
