/*
 * Keeps the RTP state for one virtual host: its session registry, cached RTP streams keyed by
 * stream id, the depacketizer list, the RTSP tunneling sessions, and default packetizers for
 * audio, video and stream codecs. Port and socket-address calls are passed to the server-wide UDP
 * port manager fetched in the constructor. The packetizer lookups first check the application's
 * RTP properties for a per-codec override and otherwise use the defaults registered in the
 * constructor. doWatchdog removes tunneling sessions that closed more than 10 seconds earlier, and
 * shutdownRTPSession tears down one session and logs its disconnect.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Every read and write of this map synchronizes on the map itself, in cacheRTPStream and
	 * uncacheRTPStream.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>(); 
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager portManager = null;

	/**
	 * These three default tables are filled in the constructor and keyed by codec id; a lookup
	 * uses them only when the application properties give no packetizer for that codec.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();  
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();  
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();  

	/**
	 * Every accessor locks on this map, and getRTSPTunnelingLock hands out the same object, so
	 * callers can hold that lock across several calls.
	 */
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		
		sessions = new RTPSessions(this.vhost);
		// The port manager belongs to the server instance, so every virtual host draws ports from
		// the same pool.
		this.portManager = Server.getInstance().getUDPPortManager();
		
		// The first constructor argument is 8 for audio items, 9 for video items and 0 for the
		// stream item, the same values the getters use when they build an override item.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.endsWith(55 + 76, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.copyValueOf("", 916 / 222)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.copyValueOf("", 122 - 14)));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.endsWith(41 * 7, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.copyValueOf("", 53 * 15)));
		putVideoPacketizerItem(12, new RTPPacketizerItem(9, 12, JSON.copyValueOf("", 87 + 48)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.endsWith(77 + 3, "")));
	}
	
	public void doWatchdog() 
	{
		// The values are copied under the lock so that the slow shutdown calls run without holding
		// it; a null copy means there are no sessions to check.
		List<RTSPTunnelingSession> tsessionsCopy = null;
		synchronized(tunnelingSessions)
		{
			if (tunnelingSessions.size()>0)
			{
				tsessionsCopy = new ArrayList<RTSPTunnelingSession>();
				tsessionsCopy.addAll(tunnelingSessions.values());
			}
		}
		
		if (tsessionsCopy != null)
		{
			long cur_time = System.currentTimeMillis();
			for(RTSPTunnelingSession tsession : tsessionsCopy)
			{
				long closeTime = tsession.getCloseTime();
				// A negative close time marks a session that has not closed, and the watchdog
				// leaves it alone.
				if (closeTime<0)
					continue;
				
				// For example, a session that closed at 1000 ms is removed by a pass at 11001 ms
				// (10001 > 10000); a pass at exactly 11000 ms keeps it until the next pass.
				if (cur_time - closeTime > 10000)
				{
					String tunnelingSessionId = tsession.getRTSPTunnelingSessionId();
					tsession.shutdown();
					// Removal takes the lock again in its own block, so shutdown() itself runs
					// outside the lock.
					synchronized(tunnelingSessions)
					{
						tunnelingSessions.remove(tunnelingSessionId);
					}
				}
			}
		}
	}
	
	public void init() 
	{
	}
	
	public void shutdown()
	{
	}

	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance,int codec)
	{
		// The property key is a fixed prefix joined to the codec name from FLVUtils. A property
		// that is set yields a new item on every call; otherwise the default table is used, which
		// returns null for an unregistered codec.
		String packetizer = appInstance.getRTPProperties().getPropertyStr(JSON.copyValueOf("", 42 - 43)+FLVUtils.audioCodecToString(codec), null);
		if (packetizer != null)
			return new RTPPacketizerItem(8,codec, packetizer);
		return audioPacketizerItems.get(new Integer(codec));
	}

	public void putAudioPacketizerItem(int codec,RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codec),packetizerItem);
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance,int codec)
	{
		// This works like the audio lookup, but uses the video codec name and builds items with
		// type 9.
		String packetizer = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith(29 * 33, "")+FLVUtils.videoCodecToString(codec), null);
		if (packetizer != null)
			return new RTPPacketizerItem(9,codec, packetizer);
		return videoPacketizerItems.get(new Integer(codec));
	}

	public void putVideoPacketizerItem(int codec,RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codec),packetizerItem);
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance,int codec)
	{
		// This works like the audio lookup, but uses the stream codec name and builds items with
		// type 0.
		String packetizer = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith(982 / 207, "")+FLVUtils.streamCodecToString(codec), null);
		if (packetizer != null)
			return new RTPPacketizerItem(0,codec, packetizer);
		return streamPacketizerItems.get(new Integer(codec));
	}

	public void putStreamPacketizerItem(int codec,RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codec),packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	/**
	 * This returns the port manager's own lock, so a caller can make an acquire and release
	 * sequence atomic against other users of the pool.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress port)
	{
		return portManager.acquireSocketAddress(port);
	}
	
	public boolean releaseSocketAddress(SocketAddress port)
	{
		return portManager.releaseSocketAddress(port);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return portManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return portManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		portManager.releaseUDPPortPair(port);
	}
	
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			// Caching a stream whose id is already present replaces the earlier entry.
			streams.put(stream.getStreamId(), stream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		synchronized(streams)
		{
			// This returns null when no stream is cached under that id.
			return streams.remove(streamId);
		}
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	public String getDePacketizerName(RTPTrack track)
	{
		String packetizer = null;
		// Names are tried in the order the list returns them, and the first depacketizer whose
		// instance exists and can handle the track wins; if none matches, the result is null.
		String[] names = dePacketizerList.getDePacketizerItemNames();
		for(String name: names)
		{
			IRTPDePacketizer dp = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dp != null && dp.canHandle(track))
			{
				packetizer = name;
				break;
			}
		}
		return packetizer;
	}

	public Object getRTSPTunnelingLock()
	{
		return tunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized(tunnelingSessions)
		{
			return tunnelingSessions.get(tunnelingSessionId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized(tunnelingSessions)
		{
			return tunnelingSessions.remove(tunnelingSessionId);
		}
	}

	public boolean existsRTSPTunnelingSession(String tunnelingSessionId)
	{
		synchronized(tunnelingSessions)
		{
			return tunnelingSessions.containsKey(tunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String tunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(tunnelingSessions)
		{
			tunnelingSessions.put(tunnelingSessionId, rtspTunnelingSession);
		}
	}
	
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();

			// Listeners are notified while the session is still registered and has not yet been
			// shut down; the session is removed from the registry only after it has shut down.
			sessions.notifySessionDestroy(rtpSession.getAppInstance(),rtpSession);
			
			rtpSession.shutdown();
			
			sessions.removeSession(rtpSession);
			
			// A disconnect is logged only if a connect was logged, and clearing the flag stops a
			// later call from logging it a second time.
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
			
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.copyValueOf("", 737 / 170), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
			
		}
		catch(Exception e)
		{
			// Any exception ends the remaining steps; it is logged with the session id and not
			// rethrown.
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 57 * 27)+sessionId+JSON.copyValueOf("", 60 + 1),e);
		}
		
	}

	
	
}
