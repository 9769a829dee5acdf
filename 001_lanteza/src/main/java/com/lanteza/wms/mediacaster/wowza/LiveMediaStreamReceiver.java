/*
 * Pulls a live stream from a remote server and republishes it locally as a clientless media
 * stream. init builds the local stream and calls connect, which turns the stream name into an
 * array of candidate URLs and starts a Reconnector on the virtual host's thread pool. The
 * Reconnector sleeps and tries the URLs in turn until a session opens. HandshakeResult,
 * ConnectResult and StreamCreateResult then chain the connect request, a call that yields a stream
 * id, and a call on that stream with the current URL's stream name. Idle pings, stream status
 * callbacks and the watchdog can each call resetConnection, which closes the session and restarts
 * the Reconnector; the URL array, its index and tryConnect are read and written under lock, and
 * the reconnector flags under lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * Defaults for the three optional behaviours; applySettings can replace each from application,
	 * caster or per-stream JSON settings.
	 */
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;
	
	/*
	 * A failed ping still counts as alive when bytes were written or the connection
	 * was validated again since the ping was sent.
	 */
	class PingResult implements INetConnectionPingResult
	{
		/**
		 * Time the ping was sent; it is compared with the connection's last validate time when the
		 * result arrives.
		 */
		private long pingStartTime = 0;
		/**
		 * Session written-byte count when the ping was sent; it stays 0 when there was no session,
		 * and then the byte check in onResult can never mark the ping alive.
		 */
		private long startWrittenBytes = 0;
		private long startWriteRequestId = -1;
		
		/**
		 * Snapshots the session's write counters at send time so onResult can tell whether traffic
		 * moved while the ping was outstanding. The cast means conn must be a NetConnection.
		 */
		public PingResult(INetConnection conn, long pingStartTime)
		{
			this.pingStartTime = pingStartTime;
			IoSession ioSession = ((NetConnection)conn).getSession();
			if (ioSession != null)
			{
				startWrittenBytes = ioSession.getWrittenBytes();
				startWriteRequestId = MinaSupport.getFirstWriteRequestId(ioSession);
			}
		}
		
		/**
		 * Decides whether a ping really failed, then either resets the connection or marks
		 * validation finished. When it succeeds, the validating flag is cleared so IdleHandler can
		 * schedule the next ping.
		 */
		public void onResult(INetConnection conn, long pingTime, int pingIndex, boolean pingSuccess)
		{
			IoSession ioSession = ((NetConnection)conn).getSession();
			long writtenBytes = 0;
			long writeRequestId = -1;
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();
			if (ioSession != null)
			{
				writtenBytes = ioSession.getWrittenBytes();
				writeRequestId = MinaSupport.getFirstWriteRequestId(ioSession);
			}
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 31 * 33)+contextStr+Base64.endsWith(708 / 137, "")+pingSuccess);
			
			// A failed ping is reconsidered only when the first queued write request id differs
			// from the one recorded at the previous result, or none was recorded. If the id is
			// unchanged (for example 17 then 17 again), nothing is overridden and the failure
			// stands.
			if (!pingSuccess && (lastPingWriteId == -1 || lastPingWriteId != writeRequestId))
			{
				// Bytes were written during the ping, so the link is treated as alive; for example
				// 5000 at send and 5200 now gives success, while 0 at either end never does.
				if (startWrittenBytes > 0 && writtenBytes > 0 && startWrittenBytes != writtenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(101 - 39, "")+conn.getClientId()+JSON.copyValueOf("", 31 * 63)+startWrittenBytes+""+writtenBytes);
					pingSuccess = true;
				}
				// Some other validation updated the time after this ping started, which also
				// counts as proof the connection is alive.
				if (pingStartTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(51 * 13, "")+conn.getClientId()+JSON.copyValueOf("", 496 / 135)+pingStartTime+""+conn.getLastValidateTime());
					pingSuccess = true;
				}
			}
			((NetConnection)conn).setLastPingWriteId(writeRequestId);
			
			// A confirmed failure checks for an SSL failure and restarts connecting from the first
			// URL, index 0. The validating flag is not cleared on this path.
			if (!pingSuccess)
			{
				checkSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(61 + 115, "")+contextStr+Base64.endsWith(101 - 20, ""));
				resetConnection(0);
			}
			else
			{
				// Clearing the flag and refreshing the validate time lets IdleHandler start the
				// next ping only after another full interval.
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(39 * 35, ""));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Runs on each idle event of the session. It starts a ping once more than 10 seconds have
		 * passed since the last validation and no ping is outstanding. For example, if the last
		 * validation was at t=0, an idle event at t=12000 starts a ping, while one at t=8000 does
		 * nothing.
		 */
		public void onIdle(INetConnection conn, IoSession session)
		{
			long curTime = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			long validateInterval = 10000;
			// A time of 0 means no validation yet, so the first idle event only seeds the clock
			// and does not ping.
			if (lastValidateTime == 0)
			{
				conn.setLastValidateTime(curTime);
			}
			else if (!conn.isValidatingConnection() && (validateInterval > 0 && (curTime - lastValidateTime) > validateInterval))
			{
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(17 - 14, "")+contextStr+Base64.endsWith(818 / 252, ""));
				
				// The flag is set before the ping is sent so that overlapping idle events cannot
				// start a second ping. PingResult clears it.
				conn.setValidatingConnection(true);
				long pingStartTime = System.currentTimeMillis();
				conn.setLastValidateTime(pingStartTime);
				conn.ping(new PingResult(conn, pingStartTime));
			}
		}
		
		/**
		 * Session open and close events are passed to the outer receiver, where a close of the
		 * current session may restart the Reconnector.
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			sessionClosed(session);
		}
	}
	
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver=receiver;
		}
		
		/**
		 * Sleeps, attempts a connection, and on failure rotates to the next URL, looping until a
		 * session opens or connecting is no longer wanted. Every return clears
		 * isReconnectorRunning so startReconnector can launch a new run later.
		 */
		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears the watchdog counters, so the new
				// connection starts from a clean stream.
				resetStream();

				IApplicationInstance appInstance=getAppInstance();
				
				IMediaStream mediaStream = getStream();

				// A fresh NetConnection is made for every run. The shared netConnection field is
				// replaced here, and connectSession, ConnectResult and the watchdog use this new
				// object.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(mediaStream);

				synchronized(lock)
				{
					// The first URL tried is tryConnectStart wrapped to the array length. For
					// example, a start of 3 with 2 URLs gives index 1.
					liveMediaStreamURLIndex=tryConnectStart;
					if (liveMediaStreamURL!=null)
					{
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						contextStr=liveMediaStreamURL[liveMediaStreamURLIndex].getApplication()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					}
				}
			
				while(true)
				{
					long reconnectStart=System.currentTimeMillis();
					
					int reconnectDelay=getReconnectDelay(reconnectStart);
					// The delay never drops below 100 ms, so even a zero reconnect delay gives a
					// short pause between attempts.
					reconnectDelay=Math.max(reconnectDelay,100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(27 - -5, "")+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					boolean watchdogCheck=false;
					// While a watchdog pass is running, no attempt is made; the loop goes back and
					// sleeps again.
					synchronized(lockReconnector)
					{
						watchdogCheck=isReconnectorWatchdog;
					}
					if (watchdogCheck)
						continue;
					
					boolean isStreamValid=getMediaCasterStreamItem().isValid();
					long reconnectAttempt=System.currentTimeMillis();
					// The attempt time and a cleared stream timeout are recorded before
					// connecting, so the watchdog does not count the reconnect period as a stall.
					setConnectLastAttempt(reconnectAttempt);
					resetStreamTimeout();
					IoSession ioSession=null;
					synchronized(lock)
					{
						// The loop stops without connecting when the URLs were cleared, connecting
						// was turned off (for example by disconnect), or the stream item is no
						// longer valid.
						if (liveMediaStreamURL==null || !tryConnect || !isStreamValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// connectSession runs while lock is held, so the URL index cannot change
						// during the attempt.
						ioSession = connectSession();
						
						// A non-null session counts as success, even though the handshake and
						// remote connect still finish later through the callbacks.
						if (ioSession != null)
						{
							setConnectLastSuccess(reconnectAttempt);
							addSession(ioSession);
						
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);

						// After a failure the next URL is used, wrapping around. For example, with
						// 3 URLs index 2 becomes 0, and contextStr follows the new URL for
						// logging.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						contextStr=liveMediaStreamURL[liveMediaStreamURLIndex].getApplication()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					}
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupt during sleep, is logged and ends this run.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 579 / 92),Base64.endsWith(21 * 3, ""),getContextStr(),e.toString()), e);
			}
		}
	}
	
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver=receiver;
		}
		
		/**
		 * Called when the handshake finishes. It builds the application path and URI from the
		 * current URL and sends the connect request with ConnectResult as the next callback.
		 */
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj primaryObj = new AMFDataObj();
			// The idle handler is attached only now, so pings start only on a connection that
			// completed its handshake.
			netConnection.setIdleHandler(idleHandler);

			String appInstance=null;
			String primaryAppStr = "";
			String uriStr = "";
			String qstr = "";
			
			synchronized(lock)
			{
				// The application name and instance are read under lock, because the Reconnector
				// and resets can change the URL index.
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstOnly = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();	
				// An empty or unset instance is replaced by a fixed default name.
				if (appInstOnly.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstOnly = JSON.copyValueOf("", 57 * 59);
				// The instance is appended after the application unless removeDefaultAppInstance
				// is on and the instance equals a fixed name.
				if (!removeDefaultAppInstance || !JSON.copyValueOf("", 15 * 9).equals(appInstOnly))
					appInstance += ""+appInstOnly;
				
				// add in query string
				String queryStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (queryStr != null)
				{
					queryStr = queryStr.trim();
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if (queryStr.startsWith(""))
						queryStr = queryStr.substring(1);
					if(queryStr.length() > 0)
					{
						qstr = ""+queryStr;
					}
				}
				
				// The URI string joins a fixed prefix with the domain, the port, the application
				// path and any query string.
				uriStr = Base64.endsWith(41 * 55, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appInstance+qstr;
			}
			
			// The application value sent in the connect object carries the same query string as
			// the URI.
			primaryAppStr = appInstance+qstr;
			primaryObj.put(Base64.endsWith(495 / 121, ""),new AMFDataItem(primaryAppStr));
			primaryObj.put(JSON.copyValueOf("", 799 / 251),new AMFDataItem(Base64.endsWith(1620 / 233, "")));
			primaryObj.put(JSON.copyValueOf("", 572 / 90),new AMFDataItem(JSON.copyValueOf("", -32 - -44)));
			primaryObj.put(JSON.copyValueOf("", 62 - 7),new AMFDataItem(uriStr));
			primaryObj.put(JSON.copyValueOf("", -27 - 23),new AMFDataItem(false));
			primaryObj.put(Base64.endsWith(205 / 49, ""),new AMFDataItem(3191.0));
			primaryObj.put(Base64.endsWith(29 - -16, ""),new AMFDataItem(252.0));
			primaryObj.put(Base64.endsWith(1293 / 217, ""),new AMFDataItem());
			primaryObj.put(Base64.endsWith(30 - 63, ""),new AMFDataItem(4096.0));
			primaryObj.put(Base64.endsWith(126 + 17, ""),new AMFDataItem(1));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(668 / 192, "")+contextStr+Base64.endsWith(819 / 246, "")+primaryAppStr);
			// The connect result goes to a new ConnectResult, the next step of the chain.
			conn.callConnect(new ConnectResult(receiver), primaryObj);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(104 - 90, ""));
		}
	}
	
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Handles the reply to the connect request. On the expected status code it records the
		 * client id, sends optional calls, and asks for a stream. On any other code, or a missing
		 * reply object, it moves the start index past the current URL and closes the session.
		 */
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// The reply's status object is read from parameter position 3, and null is handled in
			// the outer else.
			AMFDataObj props = getParamObj(params, 3);
			if (props!=null)
			{
				int capabilities = 0;
				// Capabilities default to 0 when the key is absent. When present, the value is
				// read as a Double and cut to an int.
				if(props.containsKey(JSON.copyValueOf("", 680 / 136)))
				{
					capabilities = ((Double)props.get(JSON.copyValueOf("", 61 * 27)).getValue()).intValue();
				}
				netConnection.setLiveRepeaterCapabilities(capabilities);
								 
				props.getString(Base64.endsWith(115 + 116, ""));
				String code = props.getString(JSON.copyValueOf("", 1150 / 203));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 7 * 49)+contextStr+JSON.copyValueOf("", 3 * 3)+code);
				
				if (code.equals(Base64.endsWith(43 * 15, "")))
				{					
					String token = props.getString(JSON.copyValueOf("", 55 - -21));
					// A token is used only when a shared secret is configured. If TEA decryption
					// throws, secrt stays null and only a warning is logged; otherwise the
					// decrypted value is sent back in a call.
					if (token != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 13 * 17));
						}
						else
						{
							String secrt = null;
							try {
								secrt = TEA.decrypt(token,originSharedSecret);
							} catch (Exception e1) {
								// a token that cannot be decrypted is handled as missing below
							}
							if (secrt == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(25 * 49, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 40 - 12));
								conn.call(Base64.endsWith(91 - 78, ""), null, new AMFDataItem(secrt));
							}
						}
					}
					// The client id from the reply is stored on the connection, where the
					// PingResult debug output reads it.
					int clientId=props.getInt(Base64.endsWith(-61 - -25, ""));
					conn.setClientId(clientId);
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 61 * 59)+contextStr+JSON.copyValueOf("", 79 + 112)+clientId);
					
					// The stream type call is sent only when a stream type was configured.
					if (setStreamType!=null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", -17 - 26)+setStreamType);
						conn.call(JSON.copyValueOf("", 23 * 9), null, new AMFDataItem(setStreamType));
					}
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(3 - -23, "")+contextStr+Base64.endsWith(120 + 69, "")+clientId);
					
					// The reply to this call goes to StreamCreateResult, which sends the call that
					// starts the stream.
					conn.call(JSON.copyValueOf("", 2 + 91), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(31 * 55, "")+code);
					// Advancing first means the next Reconnector run begins at the URL after the
					// rejected one. Closing the session then leads, through sessionClosed, to a
					// restart when it is the current session.
					advanceTryConnectStart();
					IoSession ioSession=getLastSession();
					if (ioSession!=null)
						ioSession.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 22 - -59));
				advanceTryConnectStart();
				IoSession ioSession=getLastSession();
				if (ioSession!=null)
					ioSession.close();
			}
		}
	}

	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// Reads the stream id from parameter position 3 and looks up the matching stream on
			// this connection. When no stream is returned, the chain stops here.
			int streamid = params.getInt(3);
			IMediaStream mediaStream = conn.getStreams().getStream(conn, streamid, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 173 / 57)+contextStr+Base64.endsWith(-13 - 26, "")+mediaStream);
			
			if(mediaStream != null)
			{
				mediaStream.setNetConnection(conn);
				
				// Status and play-status callbacks are registered before the start call, so the
				// first status events from the remote stream are not missed.
				mediaStream.registerOnStatus(new StreamOnStatus(receiver));
				mediaStream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
		
				String primaryName = null;
				synchronized(lock)
				{
					// The stream name of the current URL is read under lock, since the index may
					// change concurrently.
					primaryName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
	
				// When enabled, the subscribe call is sent before the start call.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(24 - -28, ""));
					conn.call(JSON.copyValueOf("", 107 + 11), null, primaryName);
				}
				
				String sendLiveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveRepeaterCapabilities = mediaCasterStreamItem.getLiveStreamRepeater();

				// When the stream item names a live stream packetizer, a call on the stream passes
				// the packetizer and repeater names.
				if(sendLiveStreamPacketizer != null)
				{
					String cmd = Base64.endsWith(-35 - 56, "");
					conn.call(cmd, mediaStream, null, sendLiveStreamPacketizer, liveRepeaterCapabilities);
				}
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(45 - 6, "")+contextStr+Base64.endsWith(29 * 61, "")+primaryName);
				
				// The final call on the stream carries the URL's stream name. Its status events
				// arrive in StreamOnStatus.
				conn.call(JSON.copyValueOf("", 29 * 9), mediaStream, null, primaryName);
			}
		}
	}
			
	/**
	 * True while reconnecting is wanted. connect sets it, and disconnect or a URL that cannot be
	 * decoded clears it; the Reconnector and sessionClosed check it before trying again.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index where the next Reconnector run starts. It is set to 0 by connect and by
	 * resetConnection(0), to the next index by advanceTryConnectStart, and to the caller's index
	 * by resetConnection.
	 */
	protected int tryConnectStart = 0;
	/**
	 * True from startReconnector until the Reconnector returns normally; it is read and written
	 * under lockReconnector.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True during doWatchdog. While it is set, the Reconnector sleeps again instead of connecting.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	
	/**
	 * Candidate URLs tried in rotation. Null means nothing to connect to, and most paths that
	 * index it expect it to be non-null.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * Index of the URL in use. It is always taken modulo the array length when advanced.
	 */
	protected int liveMediaStreamURLIndex = 0;
	
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a play-publish notification was sent, so the matching unpublish is sent exactly
	 * once, by StreamOnStatus, resetConnection, or not at all when resetStream clears it.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
	/**
	 * Context text used in log lines, rebuilt from the current URL's application, instance and
	 * stream name.
	 */
	protected String contextStr = JSON.copyValueOf("", 10 + 39);
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	protected String originSharedSecret = null;
	
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(97 - 43, ""));
	}

	/**
	 * Prepares the local republished stream and starts connecting. Caster properties are loaded
	 * after application properties into one context before the settings are applied. The stream is
	 * opened as a clientless, non-playing, non-recording stream with the requested name and
	 * extension, publish is announced, and the id string is turned into the URL passed to connect.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String StreamName, String Extension)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, StreamName, Extension);
			
		LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
		liveMediaStreamContext.loadAppSettings(appInstance.getProperties());
		liveMediaStreamContext.loadSettings(this.getProperties());
		applySettings(liveMediaStreamContext);

		MediaStreamMap streams=appInstance.getStreams();
		IMediaStream mediaStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, mediaStream, JSON.copyValueOf("", 19 * 55),"",200,null);
		
		boolean record = false;
		boolean append = mediaStream.isAppend();

		mediaStream.setOpen(true);
		mediaStream.setPlay(false);
		mediaStream.setRecord(record);
		mediaStream.setAppend(append);
		mediaStream.setName(StreamName);
		mediaStream.setExt(Extension);

		mediaStream.setQueryStr("");

		mediaStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(mediaStream);				
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(58 + 112, "")+StreamName+JSON.copyValueOf("", 31 * 45)+mediaStream.getName());

		String streamName = StreamName.toLowerCase();
		// Streams whose lower-cased name starts with any of four fixed prefixes only get a
		// warning; setup continues.
		if(streamName.startsWith(JSON.copyValueOf("", 13 * 11))|| streamName.startsWith(JSON.copyValueOf("", 27 * 23)) || streamName.startsWith(JSON.copyValueOf("", 33 * 21)) || streamName.startsWith(Base64.endsWith(554 / 84, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(18 - -58, "")+StreamName+JSON.copyValueOf("", 64 + 37));
		}

		mediaStream.notifyActionPublish(StreamName, record, append);

		// The caster id string is mapped to a name, and that name is the URL text handed to
		// connect.
		MediaCasterStreamId mi = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(StreamName));
		String url=mi.getName();
		
		connect(url);
	}
	
	/**
	 * Each setting falls back to its current value when the context has no entry for it, so
	 * applying a context several times only changes what that context sets. A null context changes
	 * nothing.
	 */
	private final void applySettings(LiveMediaStreamContext streamContext)
	{
		if (streamContext==null)
			return;

		setStreamTimeout(streamContext.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(streamContext.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = streamContext.setStreamType.get(setStreamType);
		callFCSubscribe = streamContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = streamContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = streamContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = streamContext.secureTokenOriginSharedSecret.get(originSharedSecret);
	}
	
	/**
	 * Moves the start index one past the current URL, wrapping around. For example, index 1 of 3
	 * gives 2, and index 2 of 3 gives 0. The URL array must be non-null.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart=liveMediaStreamURLIndex;
			tryConnectStart++;
			tryConnectStart %= liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Resolves the stream alias. A resolved string is parsed as a JSON config that supplies the
	 * URI and per-stream settings. The URI is decoded into the URL array; on success, reconnecting
	 * is enabled from index 0 and the Reconnector is started. Returns false when the array could
	 * not be decoded.
	 */
	public boolean connect(String dstPath)
	{
		boolean retv = false;
		
		String str=((ApplicationInstance)appInstance).internalResolveStreamAlias(dstPath, this);
		if (str!=null && str.trim().startsWith(""))
		{
			try
			{
				JSON connectConfig=new JSON(str);
				String ostr=str;
				str=LiveMediaStreamContext.getURI(connectConfig);
				if (str==null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 47 * 45),JSON.copyValueOf("", 636 / 192),contextStr,ostr));
				}
				else
				{
					LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
					liveMediaStreamContext.loadSettings(connectConfig);
					applySettings(liveMediaStreamContext);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(-35 - 63, ""),Base64.endsWith(34 + 46, ""),contextStr,e.toString()), e);
				// A parse failure discards the resolved text as well, so decoding below works on
				// null.
				str=null;
			}
		}
		
		synchronized(lock)
		{
			// Replaced under lock so that the Reconnector and the callbacks never see a
			// half-updated list and index.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(str);
		
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(216 / 59, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.copyValueOf("", 35 * 51)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				retv = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(29 - -60, "")+str);				
				tryConnect = false;
			}
		}		
		
		return retv;
	}
	
	/**
	 * Re-decodes the URL array from the caster id, much like connect. It does not apply settings,
	 * reset the index or tryConnect, or start the Reconnector.
	 */
	public void resolveURL()
	{
		MediaCasterStreamId mi = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
	
		String str = ((ApplicationInstance)appInstance).internalResolveStreamAlias(mi.getName(), this);
		
		if (str!=null && str.trim().startsWith(""))
		{
			try
			{
				JSON connectConfig=new JSON(str);
				String ostr=str;
				str=LiveMediaStreamContext.getURI(connectConfig);
				if (str==null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(28 - 22, ""),JSON.copyValueOf("", 1144 / 204),contextStr,ostr));		
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 27 * 3),JSON.copyValueOf("", 1109 / 205),contextStr,e.toString()), e);
				str=null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(str);
		}	
	}
	
	/**
	 * The test and set happen in one synchronized step, so a call while a run is marked running
	 * does nothing. The task is handed to the thread pool outside the lock.
	 */
	private final void startReconnector()
	{
		boolean launchReconnector=false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				launchReconnector=true;
			}
		}
		if (launchReconnector)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Opens a session to the current URL with the caster's connection timeout and a fresh
	 * HandshakeResult. Any exception is logged and null is returned, which the Reconnector treats
	 * as a failed attempt and moves to the next URL.
	 */
	private final IoSession connectSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		IoSession ioSession = null;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(11 * 25, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		
		String domain=null;
		int port=-1;
		try
		{ 
			synchronized(lock)
			{
				domain=liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port=liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL=liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				// The SSL flag is set on the connection before connecting, taken from the current
				// URL.
				netConnection.setSSL(isSSL);
				netConnection.connect(domain, port, isSSL, null, connectionTimeout, new HandshakeResult(this));
				ioSession = netConnection.getSession();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 53 * 11)+contextStr+""+domain+""+port+Base64.endsWith(-10 - -20, ""),e);				
		}
		
		return ioSession;
	}

	/**
	 * Tears down the current session and, when reconnecting is wanted, starts a new run that
	 * begins at referenceIndex. A pending unpublish notification is sent here, and stream
	 * timecodes are reset so the next connection starts fresh. The URL array must be non-null,
	 * since the log line indexes it.
	 */
	public void resetConnection(int referenceIndex)
	{
		synchronized(lock)
		{
			tryConnectStart=referenceIndex;
			setStreamRunning(false);

			IoSession ioSession=getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 61 * 45)+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.copyValueOf("", 33 + 77)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

			if (ioSession!=null)
			{
				// The session is taken out of the caster's session list before it is closed.
				removeSession(ioSession);
				ioSession.close();
			}
			
			resetStreamTimecodes();
			
			MediaStreamMap mediaStreams = getAppInstance().getStreams();
			IMediaStream mediaStream = getStream();
			if(this.notifyUnpublish)
			{
				mediaStreams.notifyPlayUnpublish(mediaStream);
				this.notifyUnpublish = false;
			}

			if (tryConnect)
			{
				startReconnector();
			}
		}
	}
	/**
	 * Checks for an SSL failure, then restarts connecting from the first URL.
	 */
	public void forceReset()
	{
		checkSslFailure();
		resetConnection(0);
	}
	
	/*
	 * Reset the timestamp offset on this stream.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream mediastream = getStream();
		if (mediastream==null)
			return;

		// Only streams that implement IMediaStreamTimecodeControl can reset their timecodes; any
		// other stream only gets a warning.
		if (mediastream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(109 - 76, "")+contextStr+"");
			((IMediaStreamTimecodeControl)mediastream).resetTimecodes();
        }
		else
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(22 - 24, ""));			
		}
	}
	
	/**
	 * Clears the timecode offset, the pending unpublish and the watchdog's missing-time and
	 * last-sequence markers, then closes and reopens the stream while holding its monitor. The
	 * state is cleared even when there is no stream.
	 */
	public void resetStream()
	{
		IMediaStream mediaStream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		
		streamMissingTime=-1;
		streamLastSeq=-1;
		
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		
		if (mediaStream == null)
			return;
		
		synchronized(mediaStream)
		{
			mediaStream.close();
			mediaStream.setOpen(true);

			WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(21 * 33, "")+contextStr+Base64.endsWith(-60 - -38, "")+mediaStream.getName());			
    	}
	}
	
	/**
	 * Stops receiving for good. Clearing the URLs and tryConnect makes a running Reconnector
	 * return at its next check and keeps sessionClosed and resetConnection from starting another.
	 * The local stream is then closed, published and stopped so the unpublish action is announced,
	 * removed from the stream map, and detached.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{			
			IoSession ioSession=getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(52 - -1, "")+contextStr+Base64.endsWith(298 / 97, "")+ioSession);		

			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if (ioSession != null)
			{
				removeSession(ioSession);
				ioSession.close();
			}
			IMediaStream mediaStream = getStream();
			// unpublish from netstream 
			if(mediaStream != null)
			{
				MediaStreamMap mediaStreams = getAppInstance().getStreams();
				// The source index is read before the stream is closed, so it can be used for
				// removal afterwards.
				int mediacasterSrc = getStream().getSrc();
				
				try
				{
					mediaStream.close();
					mediaStream.publish();
					mediaStream.stopPublishing();
					mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(9 * 7, ""),Base64.endsWith(14 + 61, ""),contextStr,e.toString()),e);
				}
 	
	            mediaStreams.removeStream(mediacasterSrc);
	            setStream(null);
			}
		}
	}
	
	public void registerPlayer(IMediaStreamPlay player) 
	{
	}
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 15 * 17)+contextStr+"");		
	}
	/**
	 * Starts a new Reconnector only when the closed session is the current one and reconnecting is
	 * still wanted, so closing an old session does not start a second connect.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 89 + 125)+contextStr+"");		
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 37 * 63)+contextStr+Base64.endsWith(820 / 254, "")+isCurrentSession+Base64.endsWith(1218 / 231, "")+tryConnect);		
			
			if (isCurrentSession && tryConnect)
			{
				startReconnector();
			}
		}
	}
	
	/**
	 * Shutting down is the same as disconnect; the wait flag is not used.
	 */
	public void shutdown(boolean waitForShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 530 / 82)+contextStr+"");		
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	

	/**
	 * Read under lock because the Reconnector replaces this field.
	 */
	public NetConnection getNetConnection()
	{
		synchronized(lock)
		{
			return netConnection;
		}
	}
	
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Only logs the status code of the play-status event, read from the object at parameter
		 * position 1.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj props = params.getObject(1);
			String ncStatus = props.getString(JSON.copyValueOf("", 376 / 115));
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 31 * 49)+contextStr+JSON.copyValueOf("", 687 / 117)+ncStatus);
		}
	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
				
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Reacts to the remote stream's status codes. Events with fewer than four parameters are
		 * ignored. One code can reset to the next URL, another announces publish with a resume
		 * offset, and a third announces unpublish.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{	
			if(3 < params.size())
			{
				AMFDataObj props = params.getObject(3);
				String ncStatus = props.getString(Base64.endsWith(260 / 59, ""));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 89 - 72)+contextStr+Base64.endsWith(50 - 19, "")+ncStatus);
				
				// Resets only when resetOnStreamNotFound is enabled, and skips to the next URL.
				// For example, index 1 of 2 gives reference index 0.
				if (ncStatus.equals(Base64.endsWith(828 / 190, "")) && resetOnStreamNotFound)
				{
					String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					checkSslFailure();
					int referenceIndex = (liveMediaStreamURLIndex + 1)%liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1003 / 203, "")+contextStr+JSON.copyValueOf("", -39 - 14)+url);
					resetConnection(referenceIndex);
				}
				
				if (ncStatus.equals(JSON.copyValueOf("", 830 / 186)))
				{
					// An unpublish still pending from an earlier start is sent first, so listeners
					// never see two publishes in a row.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					
					long resumeOffset = 0;
					
					// The resume offset is optional. If it is missing or cannot be parsed, the
					// error is logged and the offset stays 0.
					if (props.containsKey(JSON.copyValueOf("", -11 - -60)))
					{
						try
						{
							String s = props.getString(Base64.endsWith(124 - 64, ""));
							if (s != null)
							{
								if (s.endsWith(""))
									s = s.substring(0, s.length()-1);
								resumeOffset = Long.parseLong(s);
							}
							
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith(38 - 27, "")+resumeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", 11 - -11),Base64.endsWith(994 / 221, ""),getContextStr(),e.toString()), e);
						}
					}
					streamTimecodeOffset = resumeOffset;

					// Publish is announced and the flag set, so a later stop or reset sends
					// exactly one unpublish.
					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				
				// On this code the timecodes are reset and the pending unpublish, if any, is sent.
				if(ncStatus.equals(Base64.endsWith(625 / 182, "")))
				{
					resetStreamTimecodes();

					MediaStreamMap mediaStreams = receiver.getAppInstance().getStreams();
					
					if(notifyUnpublish)
					{
						mediaStreams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}				 
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.copyValueOf("", 23 * 35)+ncStatus);
			}              	
		}
	}
	
	public boolean isTryConnect() {
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}


	/**
	 * Read under lockReconnector, the same lock the Reconnector uses to clear the flag.
	 */
	public boolean isReconnectorRunning() {
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType() {
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType) {
		this.setStreamType = setStreamType;
	}


	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when there is no connection yet. The field is copied to a local first so a
	 * concurrent replace cannot make it null between the check and the call.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
		{
			return netConnection.getLastValidateTime();
		}
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
		{
			return netConnection.getLastIdlePingTime();
		}
		return -2;
	}
	
	/**
	 * Skips the check while a Reconnector run is active. Otherwise it sets the watchdog flag so
	 * the Reconnector will not connect during the check, and clears it afterwards even when the
	 * check throws. It returns the result of doWatchdogInternal, which is false in every path.
	 */
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
			{
				return false;
			}
			isReconnectorWatchdog = true;
		}
		
		boolean resetConnections=false;
		
		try
		{
			resetConnections=doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith(57 * 9, ""),Base64.endsWith(-18 - 63, ""),contextStr,e.toString()), e);
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return resetConnections;
	}
	
	/**
	 * Adds I/O counters to the application's totals, then, when validateMediaCaster allows, checks
	 * whether new packets are arriving. The outcome is recorded as a timeout reason: 1 no timeout
	 * set, 3 no URLs, 2 no session, 4 no stream, 100 data flowing, 101 no new data. A stall longer
	 * than streamTimeout resets to the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		boolean resetConnections=false;
		
		try
		{
			synchronized(lock)
			{
				
				if (getStream()!=null && netConnection != null)
				{
					IApplicationInstance appInstance=getAppInstance();
					if (appInstance!=null)
					{
						IOPerformanceCounter perf = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(perf);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.copyValueOf("", -22 - -51),Base64.endsWith(531 / 135, ""),contextStr,e.toString()), e);
		}
		
		if (validateMediaCaster())
		{
			int timeoutReason = 0;
			long curTime = System.currentTimeMillis();
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else 
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL==null)
					{
						timeoutReason = 3;
					}				
					else 
					{
						IoSession ioSession=getLastSession();
						if (ioSession==null)
						{
							timeoutReason = 2;
						}
						else 
						{
							IMediaStream mediaStream=getStream();
							if (mediaStream==null)
							{
								timeoutReason = 4;
							}
							else 
							{
								timeoutReason = 100;
								boolean isPlaysEmpty = false;
								List<AMFPacket> packets = null;
								ILiveStreamPacketizer liveStreamPacketizer = null;
								// For a repeated stream, progress is judged by the packetizer's
								// last repeater sequence. Otherwise it is judged by the sequence
								// of the newest play packet.
								if(mediaStream.getLiveStreamRepeater() != null)
								{
									String sendLiveStreamPacketizer = mediaStream.getLiveStreamPacketizer();
									if(sendLiveStreamPacketizer != null)
									{
										String mediaStreamName = mediaStream.getName();
										if(mediaStreamName != null)
										{
											MediaCasterStreamId mi = MediaCasterItem.parseIdString(mediaStreamName);
											String qualifiedName = mi.getName();
											// A name containing a fixed marker is decoded back to
											// a stream name, and the original name is used when
											// decoding returns null.
											if(qualifiedName.indexOf(Base64.endsWith(1573 / 253, "")) >= 0)
											{
												qualifiedName = LiveMediaStreamURL.decodeURLToStreamName(qualifiedName);
												if(qualifiedName == null)
												{
													qualifiedName = mi.getName();
												}
											}
											liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(qualifiedName , sendLiveStreamPacketizer, false);
											
											if(liveStreamPacketizer != null)
											{
												long seq = liveStreamPacketizer.getRepeaterLastSeqence();
												if(seq != streamLastSeq)
													streamLastSeq = seq;
												else
													isPlaysEmpty = true;
											}
											else 
											{
												isPlaysEmpty = true;
											}
										}
									}
								}
								else 
								{
									packets = mediaStream.getPlayPackets();
									
									// No packets, or the same last sequence as the previous pass,
									// both count as no new data.
									if (packets.size() == 0)
									{
										isPlaysEmpty = true;
									}
									else 
									{
										long seq = packets.get(packets.size()-1).getSeq();
										if (seq != streamLastSeq)
											streamLastSeq = seq;
										else
											isPlaysEmpty = true;
									}
								}
								if (isPlaysEmpty)
								{
									timeoutReason = 101;
									// The first empty pass only records when the gap started. A
									// reset follows once the gap exceeds streamTimeout. For
									// example, with a timeout of 12000 and the first empty pass at
									// t=50000, the pass at t=62001 resets.
									if (streamMissingTime == -1)
									{
										streamMissingTime = curTime;
									}
									else if ((curTime - streamMissingTime) > streamTimeout)
									{
										resetConnections = true;
									}
								}
								else 
								{
									streamMissingTime = -1;
								}
								
								if (resetConnections)
								{
									setStreamRunning(false);
									resetStreamTimeout();
									// The reconnect happens only when resetMediaCaster agrees. It
									// then moves to the next URL, wrapping around.
									if (liveMediaStreamURL.length>0 && resetMediaCaster())
									{ 
										setStreamTimeoutLastReset(curTime);
								
										checkSslFailure();
										String url = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
										int referenceIndex = (liveMediaStreamURLIndex + 1)%liveMediaStreamURL.length;
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(-57 - -27, "")+contextStr+JSON.copyValueOf("", -34 - -64)+url);
										resetConnection(referenceIndex);
									}
								}
								else if (!isPlaysEmpty)
								{
									// The stream is marked running only on a pass that saw new
									// data.
									setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(curTime);
		}
		return false;
	}
	
	/**
	 * Only logs when the last session's SSL connection failed. Every exception is swallowed, so
	 * callers always go on to reset.
	 */
	private final void checkSslFailure()
	{
		try
		{
			boolean sslFail=false;
			IoSession ioSession = getLastSession();
			if (ioSession!=null)
				sslFail = WowzaSSLContextFactory.didSSLConnectionFail(ioSession, Base64.endsWith(20 + 52, ""));
			if (sslFail)
			{
				String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(55 * 3, "")+url);
			}
		}
		catch(Exception e)
		{}
	}
}
