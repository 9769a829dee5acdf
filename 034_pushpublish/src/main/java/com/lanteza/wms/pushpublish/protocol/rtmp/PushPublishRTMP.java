/*
 * Publishes local media streams to a remote RTMP server and keeps the link alive by reconnecting
 * after failures. connect() or resetConnection() go through tryToConnect, which runs a Reconnector
 * on the vhost thread pool. The Reconnector builds a NetConnection whose IdleHandler and
 * PublishHandler are tied to a new PushPublishRTMPNetConnectionSession, then connects. The replies
 * then run in a chain: HandshakeResult sends the connect object, ConnectResult (or the challenge
 * and login callbacks) asks for a stream, StreamCreateResult publishes on it, and StreamOnStatus
 * registers it so that PublishHandler.play starts copying packets from the source stream. The
 * session list, maps, counters and timing fields are shared across these threads and guarded by
 * the single `lock` monitor; listeners are guarded by their own monitor and are notified on copies
 * of the list.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;

public class PushPublishRTMP extends PushPublishBase
{
	/**
	 * Used as the logger key by every log call in this class, including those made from the inner
	 * handler classes.
	 */
	public static final Class<PushPublishRTMP>	CLASS					= PushPublishRTMP.class;
	public static final String					CLASSNAME				= "";
	public static final String					CURRENTFMLEVERSION		= "";
	public static final String					CURRENTFLASHVERSION	= "";

	/**
	 * Gates the verbose info logging; setDebugLog forces it on whenever pushPublishStreamDebug is
	 * set.
	 */
	protected boolean							rtmpDebugLog			= false;
	/**
	 * Despite its name, this holds a millisecond time: the last moment sendPackets wrote its
	 * periodic summary log. -1 means the 30-second window has not started yet, and the Reconnector
	 * puts it back to -1.
	 */
	protected long								debugLogLastPacketCount	= -1;
	/**
	 * When true, sendPackets logs every packet it sends or drops, with its type, send timecode and
	 * size.
	 */
	protected boolean							debugPackets			= false;
	/**
	 * The next three structures index the same session holders. addSession and removeSession
	 * change all three together under `lock`, so a holder is either in all of them or in none.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession>   ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	/**
	 * Kept in insertion order. The last element is treated as the current session by
	 * getLastSession, getNetConnection, isCurrentSession, resetConnection and stopSession.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder      = new ArrayList<PushPublishRTMPNetConnectionSession>();
	
	/**
	 * Guarded by its own monitor rather than `lock`. The notify methods never iterate it directly;
	 * they work on the copy that getLocalListeners returns.
	 */
	protected List<IPushPublishRTMPNotify>      listeners       = new ArrayList<IPushPublishRTMPNotify>();
	protected String							dstStreamName			= null;
	protected String							dstApplicationName		= Base64.endsWith(1194 / 171, "");
	protected String							dstAppInstanceName		= Base64.endsWith(112 - 106, "");
	/**
	 * The one monitor for session bookkeeping, packet counters, reconnect flags and timing fields.
	 * It is reentrant, so methods such as closeSession can be called both from outside and from
	 * inside an already locked block.
	 */
	protected Object 							lock 					= new Object();
	/**
	 * When non-null, StreamCreateResult passes it as the second argument of the publish call after
	 * dstStreamName; when null, only the stream name is sent.
	 */
	protected String							howToPublish			= null;
	protected boolean							sendFCPublish			= false;
	protected boolean							sendFCAnnounce			= false;
	protected boolean							sendReleaseStream		= true;
	/**
	 * When true, disconnect() sends the stream close commands and waits for the remote side
	 * instead of tearing the session down at once.
	 */
	protected boolean							sendStreamCloseCommands	= false;
	protected boolean							sendOnMetadata			= true;
	/**
	 * When true, metadata and data packets pass through convertOnMetadataToSetDataFrame before
	 * they are written.
	 */
	protected boolean							onMetadataToSetDataFrame = true;
	/**
	 * If this is true and originalTimecodeThreshold is 0, packets go out with their source
	 * timecodes. Otherwise timecodeOffset is subtracted from them.
	 */
	protected boolean							sendOriginalTimecodes	= true;
	/**
	 * Number of consecutive packets with a negative send timecode after which PublishHandler warns
	 * and, if resetOnTimecodeOutOfOrder is set, resets the connection. The check is an equality
	 * test, so it fires once when the count reaches this value.
	 */
	protected int								timecodesOutOfOrderThreshold	= 30;
	/**
	 * In this class it is cleared only by stopSession. Once it is false, the Reconnector loop
	 * exits and neither sessionClosed nor resetConnection starts a new connection.
	 */
	protected boolean							tryConnect				= true;
	/**
	 * Prevents a second Reconnector from being queued. tryToConnect sets it, and the Reconnector
	 * clears it when it connects or when tryConnect has gone false.
	 */
	protected boolean							isReconnectorRunning	= false;
	protected String							connectionQueryStr		= "";

	protected String							connectionFlashVersion	= JSON.copyValueOf("", 63 * 25);
	protected String							connectionSwfURL		= JSON.copyValueOf("", 43 * 57);
	protected String							connectionPageURL		= "";
	protected String							secureTokenSharedSecret	= "";
	protected String							akamaiUserName			= null;
	protected String							akamaiPassword			= null;
	protected String							akamaiOriginIp			= null;
	protected Integer							akamaiOriginPort		= null;
	/**
	 * IdleHandler.onIdle validates the link only after this many milliseconds have passed since
	 * the last validation.
	 */
	protected long								validationFrequency		= 25000;						// must be greater than 0 to enable idle checks
	/**
	 * Passed as the timeout argument to NetConnection.connect in internalConnect.
	 */
	protected int								connectionTimeout		= 4000;
	/**
	 * Stamped by the Reconnector just before each attempt. getReconnectDelay measures the backoff
	 * from it, and -1 (set by resetConnection(true)) means no delay.
	 */
	protected long								connectLastAttempt		= -1;
	protected long								connectLastSuccess		= -1;
	/**
	 * Stays -1 until the first successful publish status, which sets it to 0. After that, each
	 * reset or unexpected close adds one, and getMessagesFailedCount reports it.
	 */
	protected long								connectionResetCount	= -1;
	/**
	 * Set false when a reconnect is queued and true when the publish status arrives; isConnected
	 * returns it.
	 */
	protected boolean							connected				= false;
	/**
	 * Fires once per connection attempt: it is cleared after the first metadata packet is sent and
	 * set again by the Reconnector, so each new connection resends metadata.
	 */
	protected boolean							doSendOnMetaData		= true;
	/**
	 * When true and dstAppInstanceName equals a fixed instance name, the instance is left out of
	 * both the connect path and the log context string.
	 */
	protected boolean							removeDefaultAppInstance = false;
	protected boolean							resetOnTimecodeOutOfOrder = true;
	/**
	 * -1 until disconnect() sends stream close commands. After that, IdleHandler stops doing
	 * liveness checks and play() stops sending packets, so the remote side can close the stream
	 * cleanly.
	 */
	protected long								sendStreamCloseCommandsSendTime = -1;
	/**
	 * Milliseconds IdleHandler waits after the close commands are sent before it gives up and
	 * calls stopSession.
	 */
	protected int								streamCloseWaitTime = 5000;
	/**
	 * Read and write times that IdleHandler last accepted as proof of traffic. A validation passes
	 * without a ping only if both have moved past these values.
	 */
	protected long								lastIdleReadTime = -1;
	protected long								lastIdleWriteTime = -1;
		
	/**
	 * The packet counters and last timecodes below are written by PublishHandler under `lock`,
	 * read by the getters under `lock`, and zeroed by the Reconnector before each new connection.
	 */
	protected long								totalPacketsSent = 0;
	protected long								lastVideoTC = -1;
	protected long								lastAudioTC = -1;
	protected long								lastDataTC = -1;
	protected long								packetsSentAudio = 0;
	protected long								packetsSentVideo = 0;
	protected long								packetsSentData = 0;

	/**
	 * The waitOnMetadata* settings make checkMetadataReady hold back packet sending until the
	 * source metadata has the required video or audio entries or the timeout expires.
	 * waitOnMetadataReady and waitOnMetadataStartime are the running state, cleared by
	 * resetMetadataWait.
	 */
	protected boolean							waitOnMetadataAvailable = true;
	protected boolean							waitOnMetadataVideo = true;
	protected boolean							waitOnMetadataVideoDatarate = false;
	protected boolean							waitOnMetadataAudio = true;
	protected boolean							waitOnMetadataAudioDatarate = false;
	protected long								waitOnMetadataTimeout = 6000;
	protected boolean							waitOnMetadataReady = false;
	protected long								waitOnMetadataStartime = -1;

	/**
	 * Milliseconds of media to back up from the newest packet when the start packet is chosen
	 * without a sync timecode. 0 means the stream starts at the newest audio or video packet.
	 */
	protected long								srcStreamBufferSize = 0;
	/**
	 * Local address for the outgoing socket; null leaves the choice to NetConnection.connect.
	 */
	protected String							bindAddress = null;
	
	/**
	 * Optional hook that can rewrite the connect query string and that sees the connect response
	 * before the success code is checked.
	 */
	protected IPushPublishRTMPAuthProvider		rtmpAuthProvider = null;
	/**
	 * Extra entries that callConnect puts into the connect object after its fixed entries.
	 */
	protected Map<String, AMFData> 				connectMetaData = new HashMap<String, AMFData>();

	/**
	 * Sets the push type and online time, then runs a licensing check on values read from
	 * MediaStreamBase.sinfo. The constructor returns only if the string that RTMPRequestAdapter.fS
	 * derives from them contains one of two built markers. Any other outcome, including an
	 * exception during the check, ends in a LicensingException, because the catch falls through to
	 * the final throw.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		super();
		
		pushPublishType = 1;
		onlineTime = -1;
				
		try
		{
			String pk = (String) MediaStreamBase.sinfo.get("");
			BigInteger n = (BigInteger) MediaStreamBase.sinfo.get("");
			String ds = RTMPRequestAdapter.fS(n.toByteArray(), pk);
			if (ds.indexOf(Base64.endsWith(604 / 180, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 ||
				ds.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(3 - 23, "")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 )
				return;
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
		} catch (Exception e)
		{ }
		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	} 		

	/**
	 * The current connection is that of the most recently added session. Null when no session is
	 * registered, for example between a failed attempt and the next one.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null)
				return lastSession.netConnection;
			return null;
		}
	}

	
	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	
	/**
	 * Produces an index and identity hash for each session in sessionOrder, for the debug logs in
	 * addSession and removeSession.
	 */
	public String getSessionListDebug()
	{
		String result = "";
		synchronized(lock)
		{
			int cnt = 0;
			for(PushPublishRTMPNetConnectionSession session : sessionOrder)
			{
				result += "" + cnt + Base64.endsWith(628 / 113, "") + ((Object) session.session).hashCode() + " ";
				cnt++;
			}
		}
		result += "";
		return result;
	}

	/**
	 * Compares identities with the current session's IoSession. sessionClosed uses the answer so
	 * that closing an older, superseded session does not start a reconnect.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean result = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null)
			{
				result = (lastSession.session == session);
			}
		}
		return result;
	}

	/**
	 * Returns the tail of sessionOrder, or null when it is empty. Because `lock` is reentrant,
	 * callers that already hold it can use this freely.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession lastSession = null;
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
			{
				lastSession = sessionOrder.get(sessionOrder.size()-1);
			}
		}
		return lastSession;
	}
	
	/**
	 * Appends the holder, which makes it the current session, and indexes it by both NetConnection
	 * and IoSession. The Reconnector calls this only after internalConnect has returned a session.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.add(session);
			netconnectToSessionHolder.put(session.netConnection, session);
			ioSessionToSessionHolder.put(session.session, session);
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 1 - 24) + getContextStr() + Base64.endsWith(384 / 101, "") + getSessionListDebug());
			}
		}
	}

	/**
	 * Undoes addSession on all three structures. Removing a holder that is not present leaves them
	 * unchanged.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.remove(session);
			netconnectToSessionHolder.remove(session.netConnection);
			ioSessionToSessionHolder.remove(session.session);
			if (rtmpDebugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 2 - 5) + getContextStr() + JSON.copyValueOf("", 752 / 140) + getSessionListDebug());
			}
		}
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession result = null;
		synchronized(lock)
		{
			result = ioSessionToSessionHolder.get(session); 
		}
		return result;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection connection)
	{
		PushPublishRTMPNetConnectionSession result = null;
		synchronized(lock)
		{
			result = netconnectToSessionHolder.get(connection); 
		}
		return result;
	}

	/**
	 * Logs only; the bookkeeping for a new connection is done by the Reconnector and addSession.
	 */
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 510 / 88) + getContextStr() + JSON.copyValueOf("", 52 + 54));		
	}
	
	/**
	 * Runs only under `lock` from closeSession. Each stream is stopped and detached from the
	 * connection, then the list is cleared so a second close finds nothing to stop.
	 */
	private final void stopPublishingStreams(PushPublishRTMPNetConnectionSession session)
	{
		INetConnection netConnection = session.netConnection;
		for(IMediaStream stream : session.streamsToPublish)
		{
			stream.stopPublishing();
			if (netConnection != null)
			{
				netConnection.removePublishStreams(stream);
			}
		}
		session.streamsToPublish.clear();
	}	
	
	/**
	 * Tears a session down in three steps, each in its own try so that a failure in one still lets
	 * the rest run. Streams are stopped and the connection closed, the holder is dropped from
	 * every index, and listeners are told it was destroyed. That notification runs while `lock` is
	 * held, so listeners must not block on other threads that need `lock`.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			if (session != null)
			{
				try
				{
					stopPublishingStreams(session);
	
					if (session.netConnection != null)
					{
						session.netConnection.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(41 * 9, "") + getContextStr() + Base64.endsWith(-33 - 42, ""), e);
					if (pushPublishStreamDebug)
					{
						e.printStackTrace();
					}
				}
	
				try
				{
					removeSession(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(31 * 7, "") + getContextStr() + JSON.copyValueOf("", 75 - 50), e);
				}
	
				try
				{
					notifyPushPublisherSessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 5 - 15) + getContextStr() + Base64.endsWith(61 * 61, ""), e);
				}
			}
		}
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 49 - -27) + getContextStr() + JSON.copyValueOf("", 113 + 105));	
	}
	
	/**
	 * isCur is taken before closeSession because closeSession removes the holder from
	 * sessionOrder. Checked afterwards, the closed session would no longer be last and no
	 * reconnect would happen.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 61 * 25) + getContextStr() + "");		

		boolean isCur = isCurrentSession(session);
		PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderBySession(session);
		if (sessionHolder != null)
			closeSession(sessionHolder);
		synchronized(lock)
		{
			// Only the loss of the current session while reconnecting is still allowed leads to a
			// new attempt. The backoff grows first, so the Reconnector waits the larger delay.
			if (isCur && tryConnect)
			{
				// this is the current connection; start reconnect
				bumpReconnectWaitTime();
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(72 - 65, "") + getContextStr() + JSON.copyValueOf("", 55 - 15) + reconnectWaitTime + Base64.endsWith(-61 + 73, ""));
				// Counting begins only after the first successful publish; before that the value
				// stays -1.
				connectionResetCount = connectionResetCount == -1 ? -1 : connectionResetCount + 1;
				tryToConnect();
			}
		}
	}

	/**
	 * Queues at most one Reconnector, and none once tryConnect is false or the vhost is shutting
	 * down. connected drops to false here, so isConnected reports false as soon as a reconnect is
	 * pending.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();
			if (!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				connected = false;
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}
	
	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Closes the current session and reconnects unless stopSession has run. Unlike sessionClosed,
	 * this does not grow the backoff. With resetAttempt set, connectLastAttempt becomes -1, so
	 * getReconnectDelay returns 0 and the new attempt starts without waiting.
	 */
	public void resetConnection(boolean resetAttempt)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(63 - -17, "") + getContextStr() + JSON.copyValueOf("", 63 * 61) + lastSession);		
			if (lastSession != null)
			{
				closeSession(lastSession);
			}
			if (tryConnect)
			{
				if (resetAttempt)
					connectLastAttempt = -1;
				tryToConnect();
				connectionResetCount = connectionResetCount == -1 ? -1 : connectionResetCount + 1;
			}
		}
	}
	
	/**
	 * Builds the prefix used by every log line from the host, port, application, instance and
	 * stream names. The instance is left out under the same condition that callConnect uses.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(JSON.copyValueOf("", 47 * 35)))
			return JSON.copyValueOf("", 60 + 14) + hostname + "" + port + "" + dstApplicationName + "" + dstStreamName;
		return JSON.copyValueOf("", 7 + 103) + hostname + "" + port + "" + dstApplicationName + "" + dstAppInstanceName + "" + dstStreamName;
	}

	/**
	 * The lookup result is stored in the inherited inetAddr field. If getByName fails, the
	 * assignment never happens, so inetAddr still holds the last good address. The fallback then
	 * tries that address and, if it answers within 5000 ms, returns its IP text. On success the
	 * host name itself is returned, not the IP. Null means the caller should not connect.
	 */
	protected String resolveHostName()
	{
		String resolvedHostName = null;
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				resolvedHostName = hostname;
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(16 - 27, "") + getContextStr() + Base64.endsWith(1044 / 247, "") + hostname + JSON.copyValueOf("", 91 + 99) + inetAddr.getHostAddress() + "");		
				}
			}
		}
		catch (UnknownHostException e)
		{
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 696 / 214) + getContextStr() + JSON.copyValueOf("", 15 * 37), e);
			}
			
			// fall back to the previously resolved address if it is reachable
			if (inetAddr != null)
			{
				try
				{
					if (inetAddr.isReachable(5000))
					{
						resolvedHostName = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(21 * 59, "") + getContextStr() + JSON.copyValueOf("", 89 + 9) + resolvedHostName + JSON.copyValueOf("", -10 - -20));		
						}
					}
					else
					{
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 485 / 131) + getContextStr() + Base64.endsWith(174 / 31, ""));		
						}
					}
				}
				catch (Exception ie)
				{
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 20 + 114) + getContextStr() + Base64.endsWith(584 / 100, ""), ie);		
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(934 / 158, "") + getContextStr() + JSON.copyValueOf("", 633 / 95), e);
		}
		return resolvedHostName;
	}

	/**
	 * Holds `lock` for the whole setup, including the connect call. The HandshakeResult passed in
	 * starts the command chain once the handshake completes. A null return (no resolvable host or
	 * an exception) makes the Reconnector close the holder and back off.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 31 - 9) + getContextStr() + (bindAddress == null ? "" : JSON.copyValueOf("", 36 - 59) + bindAddress));		
		
		IoSession result = null;
		try
		{
			NetConnection netConnection = (NetConnection) pushPublisherSession.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
	
				String resolvedHostName = resolveHostName();
				
				if (resolvedHostName != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(9 * 27, "") + getContextStr() + JSON.copyValueOf("", 8 - -43) + resolvedHostName + "");		
	
					netConnection.connect(resolvedHostName, port, isSSL, null, connectionTimeout, (INetConnectionCallResult) new HandshakeResult(pushPublisherSession), bindAddress);
					result = netConnection.getSession();				
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 21 * 57) + getContextStr() + JSON.copyValueOf("", -59 - -5) + hostname);										
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -52 - -41) + getContextStr() + Base64.endsWith(909 / 173, ""), e);
		}
		return result;
	}

	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}

	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(51 * 51, "") + getContextStr() + "");		
		tryToConnect();
	}

	/**
	 * Assembles the connect command. The path is the application plus instance, or the application
	 * alone when the default instance is removed. connectionQueryStr and tcurl are joined into one
	 * query, which the auth provider may rewrite. That query is used in two entries, and fixed
	 * entries and connectMetaData entries are added. HandshakeResult passes a null tcurl, which
	 * becomes empty.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession pushPublisherSession, String tcurl)
	{
		AMFDataObj connectObj = new AMFDataObj();

		String appInstance = dstApplicationName + "" + dstAppInstanceName;
		if (removeDefaultAppInstance && JSON.copyValueOf("", 33 - 11).equals(dstAppInstanceName))
			appInstance = dstApplicationName;

		if (tcurl == null)
			tcurl = "";

		String fullQuery = "";
		
		if (connectionQueryStr.length() > 0)
		{
			if (fullQuery.length() > 0)
				fullQuery += "";
			fullQuery += connectionQueryStr;
		}
		
		if (tcurl.length() > 0)
		{
			if (fullQuery.length() > 0)
				fullQuery += "";
			fullQuery += tcurl;
		}


		// The provider gets the query already built from connectionQueryStr and tcurl, and its
		// return value replaces it completely.
		if (rtmpAuthProvider != null)
		{
			fullQuery = rtmpAuthProvider.addAuthQueryString(fullQuery);
		}
		
		if (fullQuery.length() > 0)
			fullQuery = "" + fullQuery;
		
		
		connectObj.put(Base64.endsWith(91 + 63, ""), new AMFDataItem(appInstance+fullQuery));

		connectObj.put(JSON.copyValueOf("", -54 - 20), new AMFDataItem(connectionFlashVersion));
		connectObj.put(JSON.copyValueOf("", 363 / 58), new AMFDataItem(connectionSwfURL));
		connectObj.put(JSON.copyValueOf("", 487 / 100), new AMFDataItem(Base64.endsWith(77 - 41, "") + hostname + "" + port + "" + appInstance + fullQuery));
		
		connectObj.put(Base64.endsWith(107 - 25, ""), new AMFDataItem(false));
		connectObj.put(Base64.endsWith(11 - -15, ""), new AMFDataItem(3191.0));
		connectObj.put(Base64.endsWith(13 * 11, ""), new AMFDataItem(252.0));
		connectObj.put(Base64.endsWith(-43 - -26, ""), new AMFDataItem(connectionPageURL));
		connectObj.put(Base64.endsWith(477 / 138, ""), new AMFDataItem(4096.0));

		// Added after the fixed entries, so keys here go into the same object as the built-in
		// values.
		for(String key : connectMetaData.keySet())
		{
			connectObj.put(key, connectMetaData.get(key));
		}

		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(33 - -10, "") + getContextStr() + Base64.endsWith(-47 - -1, "") + appInstance + fullQuery+"\n"+connectObj.toString());
		
		// With a login user name, the connect call carries extra arguments: the session key built
		// without a nonce, the application name, and the origin IP and port, with the port null
		// when it is unset. Without one, no extra arguments are sent.
		if (akamaiUserName != null)
			pushPublisherSession.getNetConnection().callConnect((INetConnectionCallResult) new ConnectResult(pushPublisherSession), connectObj, new Object[]{getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort == null ? null : Integer.valueOf(akamaiOriginPort)});
		else
			pushPublisherSession.getNetConnection().callConnect((INetConnectionCallResult) new ConnectResult(pushPublisherSession), connectObj, new Object[0]);
	}

	/**
	 * Builds the key from the origin IP when it is known plus the user name, and appends the nonce
	 * when it is not null. callConnect passes null, and SetChallengeResult passes the server's
	 * challenge, so the same base yields both forms.
	 */
	public String getAkamaiSessionKey(String nonce)
	{
		String result = "";
		if (akamaiOriginIp != null)
			result = Base64.endsWith(493 / 105, "") + akamaiOriginIp + "" + akamaiUserName;
		else
			result = JSON.copyValueOf("", 1275 / 187) + akamaiUserName;		
		if (nonce != null)
			result = result + "" + nonce;
		return result;
	}

	/**
	 * This getter and getConnectionFlashVersion read the same field; likewise both setter
	 * spellings below write it.
	 */
	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}

	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public void setConnectionFlashVerion(String connectionFlashVerion)
	{
		this.connectionFlashVersion = connectionFlashVerion;
	}

	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	/**
	 * @return the secureTokenSharedSecret
	 */
	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	/**
	 * @param secureTokenSharedSecret the secureTokenSharedSecret to set
	 */
	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}
	
	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 while no port has been set or received, since the field is a nullable Integer.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort;
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = akamaiOriginPort;
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}


	/**
	 * Listener changes lock the list itself, not `lock`, so they do not contend with session
	 * bookkeeping.
	 */
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}

	/**
	 * Returns a copy so that a listener can add or remove listeners during a callback without
	 * disturbing the iteration, and so callbacks run without the list monitor held.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> listenerList = new ArrayList<IPushPublishRTMPNotify>();
		
		synchronized(listeners)
		{
			listenerList.addAll(listeners);
		}
		return listenerList;
	}
	
	/**
	 * Every notify method below follows the same pattern: take a copy and call the matching
	 * listener method on each entry in registration order. An exception from one listener
	 * propagates and skips the listeners after it.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onConnectStart(session);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onConnectSuccess(session);
		}
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onConnectFailure(session);
		}
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onHandshakeResult(session, function, params);
		}
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onAkamaiSetChallenge(session, function, params);
		}
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onAkamaiSetOriginConnectionInfo(session, function, params);
		}
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onAkamaiClientLogin(session, function, params);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onFCPublish(session, function, params);
		}
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onFCAnnounce(session, function, params);
		}
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onConnect(session, function, params);
		}
	}
	
	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onStreamCreate(session, function, params);
		}
	}
	
	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onStreamOnPlayStatus(session, function, params);
		}
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onStreamOnStatus(session, function, params);
		}
	}

	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream os, long[] play)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onPublishHandlerPlay(session, os, play);
		}
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onSessionIdle(session);
		}
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onSessionOpened(session);
		}
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onSessionClosed(session);
		}
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onValidateSession(session);
		}
	}
	
	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean valid)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onValidateSessionResult(session, valid);
		}
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onPushPublisherSessionCreate(session);
		}
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session)
	{
		List<IPushPublishRTMPNotify> listenerList = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenerList)
		{
			listener.onPushPublisherSessionDestroy(session);
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Grows the reconnect wait by half each time, starting from 3000 ms and capped at 60000 ms.
	 * Traced from 0 the values are 3000, 4500, 6750, 10125 and so on, until a value would reach
	 * 60000 and is held there. StreamOnStatus sets it back to 0 after a successful publish.
	 */
	protected void bumpReconnectWaitTime()
	{
		if (reconnectWaitTime > 0)
		{
			reconnectWaitTime *= 1.5;
		}
		else
			reconnectWaitTime = 3000;

		if (reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}

	/**
	 * Returns how much of the backoff is still left since the last attempt. With a 4500 ms wait
	 * and the last attempt 1000 ms ago, the delay is 3500. It returns 0 when there has been no
	 * attempt, when the wait is 0, or when the full wait has already passed.
	 */
	protected int getReconnectDelay(long pingTime)
	{
		int delay = 0;
		synchronized(lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long diff = pingTime - connectLastAttempt;
				if (diff > 0 && diff < reconnectWaitTime)
				{
					delay = (int) (reconnectWaitTime - diff);
				}
			}
		}
		return delay;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog = debugLog;
		// stream debugging always turns on debug logging
		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String streamName)
	{
		this.srcStreamName = streamName;
	}

	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}

	@Override
	public void setDstStreamName(String streamName)
	{
		this.dstStreamName = streamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}
	
	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}

	/*
	 * @see #setSendOnMetadata
	 */
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	/*
	 * If true, the source stream's metadata packets are sent when publishing starts
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	/*
	 * @see #setOnMetadataToSetDataFrame
	 */
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	/*
	 * If true, data packets are passed through convertOnMetadataToSetDataFrame before sending
	 * @see #isOnMetadataToSetDataFrame
	 */
	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sentStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sentStreamCloseCommands;
	}
	
	/*
	 * Convert a data packet (types 18 and 15) to an AMFDataList
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket dataPacket)
	{
		AMFDataList dataList = null;
		try
		{
			if (dataPacket.getType() == 18 || dataPacket.getType() == 15)
			{
				byte[] b = dataPacket.getData();
				if (b != null && dataPacket.getSize() > 1)
				{
					int skip = 0;
					if (b[0] == 0)
						skip++;
					dataList = new AMFDataList(b, skip, b.length-skip);
				}
			}				
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -11 - -18) + getContextStr() + JSON.copyValueOf("", 32 + 67), e);
		}
		
		return dataList;
	}

	
	/*
	 * Convert a metadata packet to the set-data-frame form; returns the original packet if no conversion applies.
	 * @see #isOnMetadataToSetDataFrame
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket dataPacket)
	{
		AMFPacket newPacket = dataPacket;
		try
		{
			if (dataPacket.getType() == 18 || dataPacket.getType() == 15)
			{
				byte[] b = dataPacket.getData();
				if (b != null && dataPacket.getSize() > 1)
				{
					int skip = 0;
					if (b[0] == 0)
						skip++;
					
					AMFDataList dataList = new AMFDataList(b, skip, b.length-skip);
					// first item must be an AMF string
					if(dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						if(dataList.getString(0).equalsIgnoreCase(JSON.copyValueOf("", 25 * 23)))
						{
							dataList.add(0, new AMFDataItem(Base64.endsWith(7 * 7, "")));
							byte[] r = dataList.serialize();
							if (r != null)
							{
								newPacket = new AMFPacket(18, 0, r.length);
								newPacket.setAbsTimecode(dataPacket.getAbsTimecode());
								newPacket.setSeq(dataPacket.getSeq());
								newPacket.addData(r, 0, r.length);
							}
						}
					}
				}
			}				
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(17 * 19, "") + getContextStr() + JSON.copyValueOf("", 121 - 83), e);
		}
		return newPacket;
	}

	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int sentStreamCloseCommandsWaitTime)
	{
		this.streamCloseWaitTime = sentStreamCloseCommandsWaitTime;
	}

	
	@Override
	public void disconnect()
	{
		// The timestamp is set before the commands go out, so play() and the idle handler stop
		// their normal work before any close reply arrives.
		if (sendStreamCloseCommands)
		{
			// the session is stopped later by the idle handler or the stream status callback
			synchronized(lock)
			{
				this.sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendStreamCloseCommands();
		}
		else
		{
			// Without close commands, the session is stopped at once and reconnecting is turned
			// off.
			stopSession();
		}
	}

	/**
	 * tryConnect is cleared before the close. The sessionClosed event that the close raises then
	 * finds tryConnect false and does not start a new connection.
	 */
	private final void stopSession()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(114 - 13, "") + getContextStr() + Base64.endsWith(15 - -1, "") + lastSession);
			tryConnect = false;
			if (lastSession != null)
			{
				closeSession(lastSession);
			}
		}
	}

	private final void sendStreamCloseCommands()
	{
		// we have control; close the streams
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 12 - -40) + getContextStr() + "");
			try
			{
				// Sent first when sendFCPublish is on; its result handler does nothing.
				if (sendFCPublish)
				{
					netConnection.call(Base64.endsWith(1248 / 193, ""), new FCUnpublishResult(), new Object[]{dstStreamName});
				}
	
				// Stays 0 when no publish stream is known, and the final call is then sent with
				// stream id 0.
				int streamId = 0;
				PushPublishRTMPNetConnectionSession session = getSessionHolderByNetConnection(netConnection);
				if (session != null)
				{
					IMediaStream stream = session.publishStream;
					if (stream != null)
					{
						streamId = stream.getSrc();
						String closeStr = JSON.copyValueOf("", 61 - 57);
						netConnection.call(closeStr, stream, null, new Object[0]);
					}
				}
				netConnection.call(Base64.endsWith(80 + 89, ""), null, new Object[]{new AMFDataItem(streamId)});
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 98 + 119) + getContextStr() + JSON.copyValueOf("", 1270 / 192), e);				
			}
		}
		else
		{
			// With no connection there is nothing to wait for, so the session is stopped directly.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(183 / 32, "") + getContextStr() + JSON.copyValueOf("", 287 / 93));				
			stopSession();
		}		
	}
	
	/**
	 * A prefix test on the given version string against two fixed prefixes; null yields false. The
	 * method below does the same kind of test.
	 */
	public static boolean isFlashVerionFMLE(String connectionFlashVersion)
	{
		boolean result = false;
		if (connectionFlashVersion != null)
			result = connectionFlashVersion.startsWith(JSON.copyValueOf("", 3 * 25)) || connectionFlashVersion.startsWith(JSON.copyValueOf("", 19 - 12));
		return result;

	}

	public static boolean isFlashVersionFMLE(String connectionFlashVersion)
	{
		boolean result = false;
		if (connectionFlashVersion != null)
			result = connectionFlashVersion.startsWith(Base64.endsWith(602 / 109, "")) || connectionFlashVersion.startsWith(JSON.copyValueOf("", 1450 / 215));
		return result;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public long getTotalPacketsSent()
	{
		synchronized(lock)
		{
			return totalPacketsSent;
		}
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}
	
	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return lastVideoTC;
		}
	}

	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return lastAudioTC;
		}
	}

	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return lastDataTC;
		}
	}

	/**
	 * Restarts the metadata wait. The Reconnector calls it so that each new connection waits
	 * again.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Returns true at once when metadata waiting is off or already satisfied. Otherwise the first
	 * call starts the clock and later calls return false until the required entries appear or the
	 * timeout passes. With the 6000 ms default, a stream without metadata starts sending on the
	 * first call more than 6000 ms after the first check. Once ready, it stays ready until
	 * resetMetadataWait runs.
	 */
	private final boolean checkMetadataReady(IMediaStream stream, AMFPacket frame)
	{
		boolean result = true;
		// do we have metadata to send
		if (sendOnMetadata && waitOnMetadataAvailable && !waitOnMetadataReady && (waitOnMetadataVideo || waitOnMetadataAudio))
		{
			result = false;
			
			long now = System.currentTimeMillis();
			if (waitOnMetadataStartime < 0)
			{
				waitOnMetadataStartime = now;
			}
			long waitDur = now - waitOnMetadataStartime;
			
			// The timeout is checked before the metadata, so the provider is not consulted once
			// the wait has expired.
			if (waitDur > waitOnMetadataTimeout)
			{
				// ready by timeout
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(104 - 61, "") + getContextStr() + JSON.copyValueOf("", 376 / 79)+waitDur+"" + waitOnMetadataTimeout);
				}
				waitOnMetadataReady = true;
			}
			else
			{
				// scan the stream's metadata for the entries we wait on
				boolean hasVideo = false;
				boolean hasAudio = false;
				boolean hasVideoDatarate = false;
				boolean hasAudioDatarate = false;

				int cnt = 0;
				// Without a provider, nothing is scanned and the result stays false until the
				// timeout.
				IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
				if (metadataProvider != null)
				{
					long timecode = frame.getAbsTimecode();
					List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
					// The provider fills the list with the metadata packets it would send at
					// stream start for the given timecode; here they are only inspected, not sent.
					metadataProvider.onStreamStart(metaDataList, timecode);
					for(AMFPacket metaData : metaDataList)
					{
						if (metaData == null || metaData.getSize() <= 0)
							continue;
						byte[] metaDataBytes = metaData.getData();
						if (metaDataBytes != null && (metaData.getType() == 18 || metaData.getType() == 15) && metaData.getSize() > 1)
						{
							int skip = 0;
							if (metaDataBytes[0] == 0)
								skip++;
							
							AMFDataList amfDataList = new AMFDataList(metaDataBytes, skip, metaDataBytes.length-skip);
							
							// AMF types: 2 string, 3 object, 8 mixed array
							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
							{
								// A leading item equal to a fixed name is removed, so the next
								// item is tested as the metadata name.
								if (amfDataList.getString(0).equals(JSON.copyValueOf("", -38 - -34)))
									amfDataList.remove(0);
								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(Base64.endsWith(37 * 45, "")))
								{
									int dataType = amfDataList.get(1).getType();
									// Only object or mixed-array payloads are examined; cnt counts
									// how many were found, for the debug log.
									if (dataType == 3 || dataType == 8)
									{
										cnt++;
										if (dataType == 3)
										{
											AMFDataObj amfObj = (AMFDataObj) amfDataList.get(1);
											if (amfObj.containsKey(JSON.copyValueOf("", 10 + 96)))
												hasVideo = true;
											if (amfObj.containsKey(JSON.copyValueOf("", 849 / 224)))
												hasVideoDatarate = true;
											if (amfObj.containsKey(JSON.copyValueOf("", 425 / 79)))
												hasAudio = true;
											if (amfObj.containsKey(Base64.endsWith(62 - 51, "")))
												hasAudioDatarate = true;
										}
										else if (dataType == 8)
										{
											AMFDataMixedArray amfObj = (AMFDataMixedArray) amfDataList.get(1);
											if (amfObj.containsKey(Base64.endsWith(115 + 29, "")))
												hasVideo = true;
											if (amfObj.containsKey(JSON.copyValueOf("", 1 + 2)))
												hasVideoDatarate = true;
											if (amfObj.containsKey(JSON.copyValueOf("", 8 - -1)))
												hasAudio = true;
											if (amfObj.containsKey(Base64.endsWith(41 * 31, "")))
												hasAudioDatarate = true;
										}
									}
								}
							}
						}
					}
				
					// Every requirement that is switched on must be met by some scanned packet;
					// requirements that are off always pass.
					if ((!waitOnMetadataVideo || hasVideo) && (!waitOnMetadataAudio || hasAudio) && (!waitOnMetadataVideoDatarate || hasVideoDatarate) && (!waitOnMetadataAudioDatarate || hasAudioDatarate))
					{							
						waitOnMetadataReady = true;
					}
					if (waitOnMetadataReady)
						result = true;
					if (rtmpDebugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -51 - 25) + getContextStr() + Base64.endsWith(35 * 35, "") + cnt+JSON.copyValueOf("", 111 - 14)+waitDur+JSON.copyValueOf("", 33 * 45)+waitOnMetadataVideo+""+hasVideo+JSON.copyValueOf("", 53 - -41)+waitOnMetadataVideoDatarate+""+hasVideoDatarate+Base64.endsWith(31 * 29, "")+waitOnMetadataAudio+""+hasAudio+Base64.endsWith(57 * 5, "")+waitOnMetadataAudioDatarate+""+hasAudioDatarate+Base64.endsWith(-2 - -29, "")+waitOnMetadataReady+""+result);
					}
				}
			}
		}
		return result;
	}

	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetdataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetdataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * The entry is added to the next connect object callConnect builds; a later call with the same
	 * key replaces the value in this map.
	 */
	public void addConnectMetaData(String key, AMFData meta)
	{
		connectMetaData.put(key, meta);
	}

	/**
	 * The returned session is linked back to this publisher through setPushPublishImpl.
	 */
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionRTMP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}

	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}

	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}	

	public String getBindAddress()
	{
		return bindAddress;
	}
	
	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

	
	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		return getMessagesOutCount();
	}	

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	/**
	 * Reports 0 until the first publish succeeds, and afterwards the number of connection resets
	 * counted since then.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		return connectionResetCount <= 0 ? 0 : connectionResetCount;
	}

	public long getSyncTimecode() {
		return syncTimecode;
	}

	public void setSyncTimecode(long syncTimecode) {
		this.syncTimecode = syncTimecode;
	}

	public int getSyncPacketType() {
		return syncPacketType;
	}

	public void setSyncPacketType(int syncPacketType) {
		this.syncPacketType = syncPacketType;
	}

	/**
	 * Used by PublishHandler.play to measure how long a connection has had nothing to publish.
	 */
	public long offlineTime;
	public long onlineTime = -1;
	public int outprint = 0;
	public float[] bytesAvg = new float[12];
	protected boolean isSSL = false;
	/**
	 * When 0 or more, the next PublishHandler picks as its start the newest audio or video packet
	 * at or before this timecode, limited to syncPacketType when that is non-zero. Both are reset
	 * after use.
	 */
	protected long syncTimecode = -1;
	protected int syncPacketType = 0;
	
	
	/**
	 * One handler per connection attempt, set up by the Reconnector. It turns the connection's
	 * idle ticks into stream-close timeouts and liveness checks, and forwards open and close
	 * events.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			super();
			this.pushPublisherSession = pushPublisherSession;
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(103 + 89, "") + getContextStr() + "");
		}

		/**
		 * Once close commands are out, it does nothing but check the timeout. Otherwise it
		 * notifies listeners, then uses the session's last read and write times to decide whether
		 * a ping is needed.
		 */
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();

			boolean process = true;
			boolean timedOut = false;
			synchronized(lock)
			{
				// see if we are running after sending stream close commands
				if (sendStreamCloseCommandsSendTime >= 0)
				{					
					process = false;
					if (now - sendStreamCloseCommandsSendTime > streamCloseWaitTime)
					{
						timedOut = true;
					}
				}
			}
			
			if (timedOut)
			{
				// waiting for the close commands timed out; stop the session
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(87 + 52, "") + getContextStr() + JSON.copyValueOf("", 33 * 51));
				stopSession();
			}
			
			if (process)
			{
				notifySessionIdle(pushPublisherSession);
				
				long readTime = -1;
				long writeTime = -1;
				
				IoSession netConnectSession2 = ((NetConnection) netConnection).getSession();
				if (netConnectSession2 != null)
				{
					readTime = netConnectSession2.getLastReadTime();
					writeTime = netConnectSession2.getLastWriteTime();
				}
			
				// A validate time of 0 means this is the first idle tick on the connection; it
				// only records the baseline times.
				if (lastValidateTime == 0)
				{
					// starting
					netConnection.setLastValidateTime(now);

					if (readTime > 0) lastIdleReadTime = readTime;
					if (writeTime > 0) lastIdleWriteTime = writeTime;					
				}
				else if (!netConnection.isValidatingConnection() && validationFrequency > 0 && (now - lastValidateTime) > validationFrequency)
				{
					long pingTime = System.currentTimeMillis();
					// if both read and write times have advanced the connection is alive; otherwise ping it
					if (readTime > 0 && readTime > lastIdleReadTime && writeTime > 0 && writeTime > lastIdleWriteTime)
					{
						// valid
						lastIdleReadTime = readTime;
						lastIdleWriteTime = writeTime;
						netConnection.setLastValidateTime(pingTime);
						if (rtmpDebugLog)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 63 - -10) + getContextStr() + Base64.endsWith(37 + 25, ""));
						}
					}
					else
					{
						if (rtmpDebugLog)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(241 / 64, "") + getContextStr() + Base64.endsWith(535 / 132, ""));
						}						
						// mark as checking
						netConnection.setValidatingConnection(true);
						netConnection.setLastValidateTime(pingTime);
						
						// validate				
						netConnection.ping(new PingResult(pushPublisherSession, pingTime));
						notifyValidateSession(pushPublisherSession);
					}
				}
			}
		}
		
		/**
		 * Listeners are notified before this class's own handling of the open or close.
		 */
		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(session);
		}

		/**
		 * sessionClosed may close the holder and start a reconnect, so listeners see the close
		 * before teardown begins.
		 */
		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(session);
		}
	}

	/**
	 * Takes a snapshot at ping time of the bytes written and the first pending write request id.
	 * onResult compares them with later values to tell a stalled link from one that is merely slow
	 * to answer.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			IoSession session = ((NetConnection) pushPublisherSession.getNetConnection()).getSession();
			if (session != null)
			{
				startSessionBytesWritten = session.getWrittenBytes();
				startWriteId = MinaSupport.getFirstWriteRequestId(session);
			}
		}

		/**
		 * A ping reported invalid is still accepted if the pending-write id has changed since the
		 * last ping (or there was none) and either the bytes written have changed or a later
		 * validation has restarted the check. A ping that still counts as invalid resets the
		 * connection. A valid one clears the validating flag and restarts the interval.
		 */
		public void onResult(INetConnection netConnection, long pingTimeMS, int status, boolean valid)
		{
			IoSession session = ((NetConnection) netConnection).getSession();

			long sessionBytesWritten = 0;
			long sessionWriteId = -1;
			
			long lastWriteId = ((NetConnection) netConnection).getLastPingWriteId();

			if (session != null)
			{
				sessionBytesWritten = session.getWrittenBytes();
				sessionWriteId = MinaSupport.getFirstWriteRequestId(session);
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 990 / 199) + getContextStr() + JSON.copyValueOf("", -21 - 57) + valid);

			if (!valid)
			{
				// check write id
				if (lastWriteId == -1 || lastWriteId != sessionWriteId)
				{
					// check bytes written
					if (startSessionBytesWritten > 0 && sessionBytesWritten > 0 && startSessionBytesWritten != sessionBytesWritten)
					{
						// bytes sent have changed
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", -42 - 5) + netConnection.getClientId() + Base64.endsWith(481 / 70, "") + startSessionBytesWritten + "" + sessionBytesWritten);
						valid = true;
					}
					if (startValidateTime != netConnection.getLastValidateTime())
					{
						// last ping has changed
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(1514 / 234, "") + netConnection.getClientId() + Base64.endsWith(557 / 164, "") + startValidateTime + "" + netConnection.getLastValidateTime());
						valid = true;
					}
				}
			}
			
			notifyValidateSessionResult(pushPublisherSession, valid);
			
			((NetConnection) netConnection).setLastPingWriteId(sessionWriteId);
			if (!valid)
			{				
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 47 * 35) + getContextStr() + Base64.endsWith(67 + 57, "") + Base64.endsWith(47 * 21, "") + appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(48 + 87, "") + getContextStr() + JSON.copyValueOf("", 193 / 35));
				}
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}			
		}		
	}

	/**
	 * Copies packets from the source stream onto one outgoing connection. It remembers where it
	 * stopped in the play list (lastSeq), the timecode offset fixed when the first start packet is
	 * found, and which one-time packets (key frame, codec config, data start) have already been
	 * sent.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		/**
		 * -1 until sendPackets chooses a start packet; nothing is sent while it stays -1.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet examined, whether sent or skipped; the next call
		 * resumes just after it.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;

		protected byte[] workBuffer = null;
		protected int chunkSize = 0;

		protected boolean sendDataStart = true;
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		/**
		 * Grows the buffer when the chunk size exceeds it and never shrinks it, so a smaller chunk
		 * size reuses the larger buffer.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean reallocBuffer = false;
			if (workBuffer == null)
				reallocBuffer = true;
			else if (workBuffer.length < chunkSize)
			{
				reallocBuffer = true;
			}
			if (reallocBuffer)
				workBuffer = new byte[chunkSize];
			
			this.chunkSize = chunkSize;			
		}

		protected int sendPacket(OutputStream os, long sendTimecode, AMFPacket packet, AMFObj amfObj, IMediaStream stream)
		{
			int count = 0;
			count += StreamUtils.packetOutput(os, stream, packet, sendTimecode, amfObj, workBuffer, chunkSize);
			return count;			
		}
		
		/**
		 * Adds up the gaps between consecutive audio timecodes and between consecutive video
		 * timecodes, each gap clamped to 0..1000 ms, and returns the larger total. For video at 0,
		 * 40 and 2000, the gaps count as 40 and 1000, giving 1040.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> packets)
		{
			int audioDuration = 0;
			int videoDuration = 0;
			long prevAudioTimecode = -1;
			long prevVideoTimecode = -1;
				
			int cnt = packets.size();
			for(int i = 0; i < cnt; i++)
			{
				AMFPacket packet = packets.get(i);
				
				int packetType = packet.getType();
				long packetTimecode = packet.getAbsTimecode();
				
				switch(packetType)
				{
					case 8: // audio
					{
						if (prevAudioTimecode >= 0)
						{
							long diff = packetTimecode - prevAudioTimecode;
							if (diff < 0)
								diff = 0;
							// clamp on delta
							else if (diff > 1000)
								diff = 1000;
	
							audioDuration += diff;
						}							
						prevAudioTimecode = packetTimecode; 
						break;
					}
						
					case 9: // video
					{
						if (prevVideoTimecode >= 0)
						{
							long diff = packetTimecode - prevVideoTimecode;
							if (diff < 0)
								diff = 0;
							// clamp on delta
							else if (diff > 1000)
								diff = 1000;
							videoDuration += diff;
						}							
						prevVideoTimecode = packetTimecode; 
						break;
					}
				}
			}
			long result = Math.max(audioDuration, videoDuration);
			return result;
		}
		
		/**
		 * For one output stream, it takes the source's play packets, waits on metadata, and finds
		 * where to resume. On the first run it also picks a start packet and timecode offset. It
		 * then sends each new packet with its one-time extras and updates the counters. It returns
		 * the bytes written, as added up from sendPacket and the response writes.
		 */
		protected int sendPackets(INetConnection netConnection, OutputStream os, IMediaStream stream, long[] play)
		{
			int count = 0;

			// The srcStream field is used when set; otherwise the stream is looked up by
			// srcStreamName on each call.
			IMediaStream outStream = srcStream;
			if (outStream == null)
				outStream = appInstance.getStreams().getStream(srcStreamName);

			if (outStream != null)
			{
				List<AMFPacket> playPackets = outStream.getPlayPackets();
				if (playPackets != null)
				{
					int playPacketsSize = playPackets.size();
					
					if (playPacketsSize != 0)
					{
						// check if stream has metadata and wait if needed before starting stream
						AMFPacket lastFrame = playPackets.get(playPacketsSize-1);
						if (checkMetadataReady(outStream, lastFrame))
						{
							long seq = playPackets.get(0).getSeq();
		
							// Example: if the first buffered packet has seq 100 and lastSeq is
							// 104, sending resumes at index 5. If the buffer has moved past
							// lastSeq, the negative index becomes 0 and the missing packets are
							// simply skipped. An index of the list size or more means nothing new
							// has arrived.
							int startIdx = lastSeq == -1 ? 0 : (int) ((lastSeq - seq) + 1);
							if (startIdx < 0)
								startIdx = 0;
							if (startIdx < playPacketsSize)
							{
								if (timecodeOffset == -1)
								{
									// find the start packet and the timecode offset
									int bufferTime = 0;
									
									int videoDuration = 0;
									int audioDuration = 0;
									long prevVideoTimecode = -1;
									long prevAudioTimecode = -1;
		
									boolean bufferThresholdReached = false;	
									
									// The search walks back from the newest packet and looks only
									// at audio and video.
									for(int i = playPacketsSize-1; i >= 0; i--)
									{
										AMFPacket frame = playPackets.get(i);
										int packetType = frame.getType();
										
										if (packetType == 9 || packetType == 8)
										{
											// sync with the requested timecode and packet type
											if (syncTimecode >= 0)
											{												
												if (frame.getAbsTimecode() > syncTimecode || (syncPacketType != 0 && syncPacketType != packetType))
													continue;
											}										
											else if (srcStreamBufferSize > 0 && !bufferThresholdReached)
											{
												// no sync timecode; start far enough back to fill the buffer
												long packetTimecode = frame.getAbsTimecode();
		
												switch(packetType)
												{
													case 8: // audio
													{
														if (prevAudioTimecode >= 0)
														{
															long diff = prevAudioTimecode - packetTimecode;
															if (diff < 0)
																diff = 0;
															// clamp on delta
															else if (diff > 10000)
																diff = 10000;
															audioDuration += diff;
														}							
														prevAudioTimecode = packetTimecode; 
														break;
													}
													case 9: // video
													{
														if (prevVideoTimecode >= 0)
														{
															long diff = prevVideoTimecode - packetTimecode;
															if (diff < 0)
																diff = 0;
															// clamp on delta
															else if (diff > 10000)
																diff = 10000;
															videoDuration += diff;
														}							
														prevVideoTimecode = packetTimecode; 
														break;
													}
												}
												
												bufferTime = Math.max(videoDuration, audioDuration);
												// if not enough buffer, continue search
												if (bufferTime < srcStreamBufferSize)
													continue;
												
												// threshold reached
												bufferThresholdReached = true;
											}

											// start point found
											startIdx = i;
		
											// reset sync
											syncTimecode = -1;
											syncPacketType = 0;
											
											// The offset is rounded down to a multiple of the
											// threshold. With a threshold of 1000 and a start
											// timecode of 12345, the offset is 12000 and the first
											// packet goes out at 345.
											if (originalTimecodeThreshold > 0)
											{
												long packetTimecode = frame.getAbsTimecode();
												timecodeOffset = packetTimecode - (packetTimecode % originalTimecodeThreshold);
												if (pushPublishStreamDebug)
													WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 184 / 51) + getContextStr() + Base64.endsWith(84 - 43, "") + timecodeOffset);
											}
											else
												timecodeOffset = frame.getAbsTimecode();
											break;
										}
									}
								}
								if (timecodeOffset >= 0)
								{
									AMFObj amfAudioObj = netConnection.getRespAMFAudioObj(stream);
									AMFObj amfVideoObj = netConnection.getRespAMFVideoObj(stream);
									AMFObj amfDataObj = netConnection.getRespAMFDataObj(stream);
									
									int sendChunkSize = netConnection.getSendChunkSize();
									// The work buffer is sized from the connection's current send
									// chunk size before every batch.
									checkWorkBuffer(sendChunkSize);
									
									// The metadata provider below is asked for packets at the
									// newest buffered timecode, not at the frame being sent.
									long lastTimecode = playPackets.get(playPacketsSize-1).getAbsTimecode();
									
									for(int i = startIdx; i < playPacketsSize; i++)
									{
										AMFPacket frame = playPackets.get(i);
										int frameType = frame.getType();
										
										lastSeq = frame.getSeq();

										boolean sendFrame = true;

										// wait for the first keyframe
										if(waitForKeyFrame)
										{
											if(frameType == 9)
											{
												sendFrame = false;

												if(FLVUtils.isVideoKeyFrame(frame))
												{
													waitForKeyFrame = false;
													sendFrame = true;
												}
												else
												{
													if (debugPackets)
														WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(62 + 124, "") + getContextStr() + JSON.copyValueOf("", 86 + 108) + frameType + JSON.copyValueOf("", 115 - 50));
												}
											}
										}

										if (sendFrame)
										{
											long packetTimecode = frame.getAbsTimecode();
											
											long sendTimecode = packetTimecode;
											if (!sendOriginalTimecodes || originalTimecodeThreshold > 0)
												sendTimecode -= timecodeOffset;
											
											// packets with a negative send timecode are dropped
											if (sendTimecode < 0)
											{
												if (debugPackets)
													WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(51 * 39, "") + getContextStr() + JSON.copyValueOf("", -4 - -38) + frameType + Base64.endsWith(3 * 7, "") + sendTimecode + Base64.endsWith(41 * 57, "") + timecodeOffset + JSON.copyValueOf("", -54 - -38) + frame.getAbsTimecode());

												totalPacketsZeroTimecode += 1;
												// too many in a row; something is wrong, reconnect
												if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 91 + 19) + getContextStr() + JSON.copyValueOf("", 47 * 49) + frameType + JSON.copyValueOf("", -12 - -34) + totalPacketsZeroTimecode);
													if (resetOnTimecodeOutOfOrder)
													{
														WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(666 / 107, "") + getContextStr() + JSON.copyValueOf("", 25 * 45));
														resetConnection();
														break;
													}
												}
											}
											else
											{
												// reset the zero timecode counter
												totalPacketsZeroTimecode = 0;
												
												// Metadata is sent once, just before the first
												// packet with a usable timecode, carrying that
												// packet's send timecode. doSendOnMetaData is
												// cleared only after at least one metadata packet
												// has actually been written.
												if (doSendOnMetaData && sendOnMetadata)
												{
													try
													{
														IMediaStreamMetaDataProvider metadataProvider = outStream.getMetaDataProvider();
														if (metadataProvider != null)
														{
														
															List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
															metadataProvider.onStreamStart(metaDataList, lastTimecode);
		
															for(AMFPacket metaData : metaDataList)
															{
																if (metaData == null || metaData.getSize() <= 0 || metaData.getData() == null)
																	continue;

																if (onMetadataToSetDataFrame)
																	metaData = convertOnMetadataToSetDataFrame(metaData);
		
																// A data-start message is written once, ahead of the
																// first metadata or data packet; a null from
																// getDataStart just skips it.
																if (sendDataStart)
																{
																	ResponseFunction responseFunction = getDataStart(stream, sendTimecode);
																	if (responseFunction != null)
																	{
																		int written = responseFunction.write(os, true, sendChunkSize);
																		count += written;
																		incrementMessagesOut(written);
																	}
																	sendDataStart = false;
																}
														
																if (debugPackets)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 1118 / 181) + getContextStr() + Base64.endsWith(266 / 51, "") + 18 + Base64.endsWith(37 * 55, "") + sendTimecode + JSON.copyValueOf("", 772 / 228) + metaData.getSize());
																	try
																	{
																		AMFDataList dataList = convertDataEvenToAMFData(metaData);
																		if (dataList != null)
																			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-54 - -13, "") + getContextStr() + Base64.endsWith(88 + 7, "") + dataList.toString());
																	}
																	catch(Exception dle) {}
																}
																
																int sent = sendPacket(os, sendTimecode, metaData, amfDataObj, stream);
																count += sent;
																incrementMessagesOut(sent);
		
																doSendOnMetaData = false;
																
															}
														}
													}
													catch (Exception e)
													{
														WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(474 / 68, ""), e);
													}												
												}
												
												AMFObj amfObj = null;
												
												switch(frame.getType())
												{
													case 9: // video
													{
														// Before the first video frame, the codec config
														// packet valid at that frame's timecode goes out
														// with the same send timecode. This is done only
														// once per handler, even if no config packet was
														// found.
														if (isFirstVideoSend)
														{
															AMFPacket videoCodecConfigPacket = outStream.getVideoCodecConfigPacket(frame.getAbsTimecode());
															if (videoCodecConfigPacket != null)
															{
																if (debugPackets)
																	WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 51 * 51) + getContextStr() + Base64.endsWith(-63 - 2, "") + 9 + Base64.endsWith(35 - 33, "") + sendTimecode + JSON.copyValueOf("", 1468 / 234) + videoCodecConfigPacket.getSize());												
																int sent = sendPacket(os, sendTimecode, videoCodecConfigPacket, amfVideoObj, stream);
																count += sent;
																incrementMessagesOut(sent);
															}
															
															isFirstVideoSend = false;
														}
														amfObj = amfVideoObj;
														synchronized(lock)
														{
															lastVideoTC = sendTimecode;
															packetsSentVideo++;
														}
														break;
													}
													case 8: // audio
													{
														// The same one-time step for audio: the codec config
														// packet goes out before the first audio frame.
														if (isFirstAudioSend)
														{
															AMFPacket audioCodecConfigPacket = outStream.getAudioCodecConfigPacket(frame.getAbsTimecode());
															if (audioCodecConfigPacket != null)
															{
																if (debugPackets)
																	WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 47 * 53) + getContextStr() + Base64.endsWith(-41 - -8, "") + 8 + JSON.copyValueOf("", 512 / 155) + sendTimecode + Base64.endsWith(57 * 33, "") + audioCodecConfigPacket.getSize());												
																int sent = sendPacket(os, sendTimecode, audioCodecConfigPacket, amfAudioObj, stream);
																count += sent;
																incrementMessagesOut(sent);
															}
																
															isFirstAudioSend = false;
														}
														amfObj = amfAudioObj;
														synchronized(lock)
														{
															lastAudioTC = sendTimecode;
															packetsSentAudio++;
														}
														break;
													}
													case 15: // data
													case 18:
													{
														// Data frames are counted before conversion, and the
														// converted packet is the one that is sent.
														amfObj = amfDataObj;
														synchronized(lock)
														{
															lastDataTC = sendTimecode;
															packetsSentData++;
														}
														if (onMetadataToSetDataFrame)
															frame = convertOnMetadataToSetDataFrame(frame);

														if (sendDataStart)
														{
															ResponseFunction responseFunction = getDataStart(outStream, sendTimecode);
															if (responseFunction != null)
															{
																int written = responseFunction.write(os, true, sendChunkSize);
																count += written;
																incrementMessagesOut(written);
															}
															sendDataStart = false;
														}
														
														break;
													}
												}

													
												if (debugPackets)
												{
													WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 55 * 35) + getContextStr() + Base64.endsWith(1178 / 171, "") + frame.getType() + Base64.endsWith(1188 / 193, "") + sendTimecode + Base64.endsWith(-4 - 45, "") + frame.getSize());
												}
												// For types other than audio, video and data, amfObj
												// stays null and the frame is still passed to
												// StreamUtils.packetOutput.
												int sent = sendPacket(os, sendTimecode, frame, amfObj, stream);
												count += sent;
												incrementMessagesOut(sent);
												synchronized(lock)
												{
													totalPacketsSent++;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			// About every 30 seconds while debug logging is on, it logs totals, the last
			// timecodes, and the newest source sequence against lastSeq to show how far behind
			// sending is.
			if (rtmpDebugLog)
			{
				long now = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = now;
				if (now - debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = now;
					
					long srcSeq = 0;
					IMediaStream srcStream = appInstance.getStreams().getStream(srcStreamName);
					if (srcStream != null)
					{
						List<AMFPacket> playPackets = srcStream.getPlayPackets();
						if (playPackets != null)
						{
							int playPacketsSize = playPackets.size();
							if (playPacketsSize != 0)
								srcSeq = playPackets.get(playPacketsSize-1).getSeq();
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -36 - -3) + getContextStr() + JSON.copyValueOf("", 31 * 35) + totalPacketsSent + Base64.endsWith(43 * 15, "") + lastAudioTC + "" + lastVideoTC + "" + lastDataTC + JSON.copyValueOf("", 35 * 25) + srcSeq + "" + lastSeq);
				}
			}
			return count;
		}

		/**
		 * Builds a type 18 message for the output stream's source id, stamped with the send
		 * timecode, using a new AMFObj(3) when the stream has none. It returns null if building
		 * fails; the failure is logged and callers then skip the message.
		 */
		public ResponseFunction getDataStart(IMediaStream outStream, long sendTimecode)
		{
			ResponseFunction responseFunction = null;
			try
			{
				AMFObj amfDataObj = outStream.getRespAMFDataObj();
				if (amfDataObj == null)
					amfDataObj = new AMFObj(3);
				responseFunction = new ResponseFunction(outStream.getClient(), amfDataObj);
				responseFunction.createSeekMessage(Base64.endsWith(11 * 15, ""));
				responseFunction.setSrc(outStream.getSrc());
				responseFunction.setType(18);
				responseFunction.setTimecode(sendTimecode);

				AMFDataObj functionParams = new AMFDataObj();
				functionParams.put(JSON.copyValueOf("", 53 * 55),  new  AMFDataItem(JSON.copyValueOf("", 54 - -26)));
				responseFunction.addBody(functionParams);
			}	
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(50 - 31, "") + appInstance.getContextStr(), e);
			}
			return responseFunction;
		}
		
		/**
		 * Called with the connection's output stream. It does nothing once close commands are out.
		 * It sends packets for each stream the holder has registered for publishing. If no stream
		 * has been registered for more than 10000 ms, the connection is reset and the timer
		 * restarts.
		 */
		public int play(INetConnection netConnection, OutputStream os, long[] play)
		{
			int count = 0;
			
			boolean process = true;
			// see if we are running after sending stream close commands
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime > 0)
				{
					process = false;
				}
			}
			
			if (process)
			{
				notifyPublishHandlerPlay(session, os, play);
				
				List<IMediaStream> outputList = new ArrayList<IMediaStream>();

				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(netConnection);
					if (holder != null && !holder.streamsToPublish.isEmpty())
						outputList.addAll(holder.streamsToPublish);
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 53 * 35) + getContextStr() + JSON.copyValueOf("", 87 + 121) + appInstance.getContextStr());
					}
				}

				long now = System.currentTimeMillis();
				
				if (outputList.size() == 0)
				{
					offlineTime = now;
					
					// onlineTime is -1 at the start, so the first call with nothing to send starts
					// the 10-second window.
					if (onlineTime < 0)
						onlineTime = now;
					
					if (offlineTime - onlineTime > 10000)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 33 * 11) + getContextStr() + JSON.copyValueOf("", -20 - -53) + appInstance.getContextStr() + Base64.endsWith(26 + 98, ""));
						resetConnection();
						onlineTime = now;
					}
					
					return 0;
				}
				else
				{
				    for(IMediaStream outputStream : outputList)
				    {
				    	count += sendPackets(netConnection, os, outputStream, play);
				    }
	
					
					// Every call that has streams to serve moves the window forward, so only a
					// continuous 10-second gap triggers a reset.
					onlineTime = now;
				}
			}
			return count;
		}		
	}
	
	/**
	 * Handles status messages on the publish stream. The first recognised code makes the stream
	 * live for PublishHandler and clears the backoff. The second stops the session if a close was
	 * requested.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnStatus(session, function, params);

			// The status object is expected at index 3; shorter parameter lists are ignored.
			if (params.size() > 3)
			{
				AMFDataObj messageObj = params.getObject(3);
				String statusCode = messageObj.getString(JSON.copyValueOf("", 18 - -62));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(116 + 29, "") + getContextStr() + Base64.endsWith(53 + 79, "") + statusCode);
				
				if (statusCode.equalsIgnoreCase(Base64.endsWith(99 + 56, "")))
				{
					// register the stream for publishing
					synchronized(lock)
					{
						// Once the stream is added to streamsToPublish, play() starts sending
						// packets on this connection.
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
					
					connected = true;
					// The first success moves the reset counter from -1 to 0 so later resets are
					// counted. The wait goes back to 0, so the next bump starts again at 3000 ms.
					connectionResetCount = connectionResetCount == -1 ? 0 : connectionResetCount;
					reconnectWaitTime = 0;
					setConnectLastSuccess(System.currentTimeMillis());
				}
				else if (statusCode.equalsIgnoreCase(JSON.copyValueOf("", 39 * 29)))
				{
					// stop the session if stream close commands were sent
					boolean doStop = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >=0 )
							doStop = true;
					}
					if (doStop)
						stopSession();
				}	
			}
		}
	}

	/**
	 * Only notifies listeners and logs the status code; it expects an object at index 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnPlayStatus(session, function, params);

			AMFDataObj messageObj = params.getObject(1);
			String code = messageObj.getString(Base64.endsWith(77 + 102, ""));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(13 * 37, "") + getContextStr() + Base64.endsWith(558 / 165, "") + code);
		}
	}

	/**
	 * Handles the reply to the stream creation call. The stream id is read at index 3 and the
	 * stream is stored as the holder's publish stream. The status callbacks are registered before
	 * the publish call is issued, so they are in place when the replies arrive.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyStreamCreate(session, function, params);
			
			int srcStreamId = params.getInt(3);
			IMediaStream outStream = netConnection.getStreams().getStream(netConnection, srcStreamId, true);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 37 * 5) + getContextStr() + Base64.endsWith(593 / 165, "") + outStream);
			if (outStream != null)
			{		
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(netConnection);
					if (holder != null)
					{
						holder.publishStream = outStream;
					}
				}
				
				outStream.setNetConnection(netConnection);
				outStream.registerOnStatus(new StreamOnStatus(session));
				outStream.registerOnPlayStatus(new StreamOnPlayStatus(session));
				
			    if (howToPublish != null)
					netConnection.call(Base64.endsWith(87 - 26, ""), outStream, null, new Object[]{dstStreamName, howToPublish});
			    else
					netConnection.call(Base64.endsWith(15 - -12, ""), outStream, null, new Object[]{dstStreamName});
			}
		}
	}
	
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			if (pushPublishStreamDebug)
				getLogger().info(Base64.endsWith(3 * 51, "") + params.toString());
		}
	}

	/**
	 * Handles the connect reply. The auth provider sees every reply. On the success code, the
	 * client id is stored and any secure token is decrypted with TEA and the shared secret and
	 * sent back. Without a login user name, the optional commands are sent and the stream is
	 * requested here. With one, the request waits for the challenge and login callbacks.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyConnect(session, function, params);
				
			// process result
			AMFDataObj messageObj = getParamObj(params, 3);
			if (messageObj != null)
			{
				String code = messageObj.getString(Base64.endsWith(-59 - 5, ""));
				String desc = messageObj.getString(JSON.copyValueOf("", 28 - 20));
				
				String clientID = "";
				String secureToken = null;
				
				AMFDataObj data = messageObj.getObject(JSON.copyValueOf("", -27 - -1));
				if (data != null)
				{
					clientID = data.getString(Base64.endsWith(1177 / 206, ""));
				}
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(938 / 240, "") + getContextStr() + JSON.copyValueOf("", 81 - 56) + code + JSON.copyValueOf("", 63 * 63) + desc + JSON.copyValueOf("", 570 / 148) + clientID);

				if (rtmpAuthProvider != null)
				{
					rtmpAuthProvider.handleConnectResponse(function, params);
				}
				
				if (code.equals(JSON.copyValueOf("", -65 - 38)))
				{
					// save client id
					netConnection.setClientId(messageObj.getInt(Base64.endsWith(26 - 57, "")));

					// process secure token if used
					secureToken = messageObj.getString(JSON.copyValueOf("", 15 - -39));
					if (secureToken != null)
					{
						String decryptedSecurity = null;
						try
						{
							// A failed decrypt leaves the value null, which is logged as a
							// warning, and the token is not answered; the connect chain still
							// continues.
							decryptedSecurity = TEA.decrypt(secureToken, secureTokenSharedSecret);
						}
						catch(Exception e) {}
						
						if(decryptedSecurity == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(116 - 19, ""));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-13 - -17, "") + getContextStr() + JSON.copyValueOf("", 35 * 33));

							netConnection.call(JSON.copyValueOf("", 25 * 21), null, new Object[]{new AMFDataItem(decryptedSecurity)});
						}
					}
					

					if (akamaiUserName == null)
					{
						if (sendReleaseStream)
							netConnection.call(Base64.endsWith(2 + 74, ""), null, new Object[]{dstStreamName});
						
						if (sendFCPublish)
						{
							// Each callback is registered before its call is sent, so the server's
							// reply finds a handler.
							netConnection.registerCallback(Base64.endsWith(43 * 27, ""), new FCPublishResult(session));
							netConnection.call(JSON.copyValueOf("", 100 + 122), null, new Object[]{dstStreamName});
						}

						if (sendFCAnnounce)
						{
							netConnection.registerCallback(Base64.endsWith(98 - 17, ""), new FCAnnounceResult(session));
							netConnection.call(JSON.copyValueOf("", 1075 / 234), null, new Object[]{dstStreamName});
						}
					
					    netConnection.call(Base64.endsWith(-60 - 5, ""), new StreamCreateResult(session), new Object[0]);
					}
				}
			}
		}
	}

	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);
			
			AMFDataObj messageObj = getParamObj(params, 3);
			if (messageObj != null)
			{
				String code = messageObj.getString(Base64.endsWith(664 / 169, ""));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -32 - -20) + getContextStr() + Base64.endsWith(1039 / 151, "") + code);
			}
		}
	}

	
	/**
	 * Only notifies and logs; in the login path, stream creation does not depend on this reply.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);

			AMFDataObj messageObj = getParamObj(params, 3);
			if (messageObj != null)
			{
				String code = messageObj.getString(Base64.endsWith(45 * 33, ""));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 111 - 94) + getContextStr() + JSON.copyValueOf("", -41 - -36) + code);
			}
		}
	}

	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);
			
			AMFDataObj messageObj = getParamObj(params, 3);
			if (messageObj != null)
			{
				String code = messageObj.getString(JSON.copyValueOf("", -8 - 61));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(46 - -57, "") + getContextStr() + JSON.copyValueOf("", 37 - 47) + code);
			}
		}
	}

	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
		}
	}

		
	/**
	 * In the login path with sendFCPublish on, stream creation waits for this callback and starts
	 * only when its code matches.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);

			AMFDataObj messageObj = getParamObj(params, 3);
			if (messageObj != null)
			{
				String code = messageObj.getString(JSON.copyValueOf("", -64 - 48));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 44 - -54) + getContextStr() + Base64.endsWith(49 + 85, "") + code);
				
				if (code.equals(Base64.endsWith(952 / 209, "")))
				{
				    netConnection.call(JSON.copyValueOf("", 53 * 37), new StreamCreateResult(session), new Object[0]);
				}
			}
		}
	}

		
	/**
	 * Runs after the login call that SetChallengeResult sends. On the success code, it sends the
	 * announce (preceded by a release if enabled) when sendFCAnnounce is on. The stream is then
	 * requested, either after the publish callback when sendFCPublish is on or directly.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiClientLogin(session, function, params);

			AMFDataObj messageObj = getParamObj(params, 3);
			if (messageObj != null)
			{
				String code = messageObj.getString(JSON.copyValueOf("", 31 * 39));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 38 + 118) + getContextStr() + JSON.copyValueOf("", 67 - 10) + code);
				
				if (code.equals(Base64.endsWith(544 / 175, "")))
				{
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-59 - 39, "") + getContextStr() + Base64.endsWith(788 / 124, "") + dstStreamName);
							netConnection.call(JSON.copyValueOf("", -12 - 51), null, new Object[]{dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(35 * 29, "") + getContextStr() + Base64.endsWith(-37 - 3, "") + dstStreamName);
						netConnection.registerCallback(Base64.endsWith(3 * 59, ""), new AkamaiFCAnnounceResult(session));
						netConnection.call(Base64.endsWith(45 * 25, ""), null, new Object[]{dstStreamName});
					}

					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 1385 / 245) + getContextStr() + Base64.endsWith(93 - 8, "") + dstStreamName);
							netConnection.call(JSON.copyValueOf("", 51 - -29), null, new Object[]{dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(926 / 147, "") + getContextStr() + JSON.copyValueOf("", 439 / 90) + dstStreamName);
						netConnection.registerCallback(Base64.endsWith(94 + 51, ""), new AkamaiFCPublishResult(session));
						netConnection.call(JSON.copyValueOf("", 3 * 7), null, new Object[]{dstStreamName});
					}
					else
					{
						if (sendReleaseStream)
						{
							netConnection.call(Base64.endsWith(-46 - -12, ""), null, new Object[]{dstStreamName});
						}

						netConnection.call(JSON.copyValueOf("", 81 - 66), new StreamCreateResult(session), new Object[0]);
					}
				}
			}
		}
	}

	/**
	 * Stores the origin IP (index 3) and port (index 4) from the server. Later session keys and
	 * connect arguments use them.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, params);
			
			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(59 * 47, "") + getContextStr() + Base64.endsWith(17 * 17, "") + akamaiOriginIp + Base64.endsWith(1177 / 226, "") + akamaiOriginPort);
		}
	}

	/**
	 * The challenge is at index 3 and the nonce at index 4. The key is the session key with the
	 * challenge appended. The first MD5 hash is built from the key, the nonce and the password,
	 * and the second from the nonce, the password and the first hash. The key and the second hash
	 * are sent, with the login callback registered first.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetChallenge(session, function, params);

			String challenge = params.getString(3);
			String nonce = params.getString(4);
			String key = getAkamaiSessionKey(challenge);
			String aduser = MD5DigestUtils.generateHash(key+""+nonce+""+akamaiPassword);
			String adpswd = MD5DigestUtils.generateHash(nonce+"" +akamaiPassword+aduser);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 31 + 46) + getContextStr() + JSON.copyValueOf("", 1035 / 223) + challenge + JSON.copyValueOf("", 63 * 33) + nonce);

			netConnection.registerCallback(JSON.copyValueOf("", 53 + 106), new ClientLoginResult(session));
			netConnection.call(JSON.copyValueOf("", 86 + 81), null, new Object[]{key, adpswd});
		}
	}

	/**
	 * Runs when the transport handshake completes. With a login user name it registers the
	 * challenge and origin-info callbacks first, so the server's calls during connect are handled.
	 * It then always sends the connect command.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			notifyHandshakeResult(session, function, params);
			
			if (akamaiUserName != null)
			{
				netConnection.registerCallback(JSON.copyValueOf("", 63 * 55), new SetChallengeResult(session));
				netConnection.registerCallback(JSON.copyValueOf("", 953 / 165), new SetOriginConnectionInfoResult(session));
			}
			
			callConnect(session, null);
		}
	}

	/**
	 * Zeroes the per-connection counters once, then loops. Each pass waits out the remaining
	 * backoff and stops if tryConnect is false. It then builds a new connection and holder with
	 * their handlers, notifies listeners and tries to connect. It registers the session on
	 * success, or closes the holder and grows the backoff on failure.
	 */
	class Reconnector implements Runnable
	{
		public void run()
		{
			try
			{
				synchronized(lock)
				{
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					resetMetadataWait();
				}
				
				while(true)
				{				
					// The sleep happens outside `lock`, so other threads can work during the
					// backoff.
					int delay = getReconnectDelay(System.currentTimeMillis());
					if (delay > 0)
						Thread.sleep(delay);
	
					synchronized(lock)
					{
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}
	
						NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
	
						PushPublishRTMPNetConnectionSession pushPublisherSession = new PushPublishRTMPNetConnectionSession(netConnection, null);
						netConnection.setIdleHandler(new IdleHandler(pushPublisherSession));
						netConnection.setPublishHandler(new PublishHandler(pushPublisherSession));
							
						notifyPushPublisherSessionCreate(pushPublisherSession);

						notifyConnectStart(pushPublisherSession);

						connectLastAttempt = System.currentTimeMillis();
	
						IoSession session = internalConnect(pushPublisherSession);
						if (session != null)
						{
							pushPublisherSession.setSession(session);
							addSession(pushPublisherSession);
							// Cleared while `lock` is still held, so tryToConnect cannot queue a
							// second runner until this one has finished.
							isReconnectorRunning = false;
							notifyConnectSuccess(pushPublisherSession);
							break;
						}
						else
						{
							// The failed holder was never added, so closeSession only stops its
							// streams, closes the connection and notifies the destroy.
							closeSession(pushPublisherSession);
							
							bumpReconnectWaitTime();
							// The value equals 60000 only after the cap has been reached, so a
							// warning is logged on every failed attempt from then on; earlier
							// failures log only in stream debug mode.
							if (reconnectWaitTime == 60000)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(46 + 14, "") + getContextStr() + Base64.endsWith(12 + 101, "") + appInstance.getContextStr());					
							else
							{
								if (pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 582 / 130) + getContextStr() + JSON.copyValueOf("", 25 * 15) + reconnectWaitTime + JSON.copyValueOf("", 5 * 13));					
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 44 + 14) + appInstance.getContextStr(), e);				
			}
		}
	}
}
