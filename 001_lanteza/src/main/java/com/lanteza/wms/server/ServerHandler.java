/*
 * Handles network sessions for one vhost and host/port, acting as the MINA IoHandler that turns
 * socket events into request/response exchanges. sessionCreated attaches an RtmpSessionInfo to
 * each session, and later callbacks read that info back. messageReceived and sessionIdle run one
 * session's work at a time through an in-handler counter and a message queue. processMessage opens
 * the session on its first message, including a date-range check that can stop the JVM.
 * dispatchAndRespond then routes each request by protocol code to an adapter and writes the
 * response in a way that depends on that code.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter {
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * Removes seven substrings from the input and parses what remains as an int in radix warnings;
	 * Integer.parseInt throws NumberFormatException if nothing is left or a character is not a
	 * digit of that radix.
	 */
	public static int dDecode(String real, int warnings) {
		real = real.replace("", "");
		real = real.replace("", "");
		real = real.replace("", "");
		real = real.replace("", "");
		real = real.replace("", "");
		real = real.replace("", "");
		real = real.replace("", "");
		return Integer.parseInt(real, warnings);
	}
	
	/**
	 * Cleans the input, parses it as a BigInteger, right-aligns its bytes in a 15-byte buffer, and
	 * XORs every byte after the first non-zero one with a keystream. It then drops the last byte
	 * and reads the remaining bytes back as a BigInteger.
	 */
	public static BigInteger sDecode2(String real, int warnings) {
		 real = real.replace("", "");
		 real = real.replace("", "");
		 real = real.replace("", "");
		 real = real.replace("", "");
		 real = real.replace("", "");
		 real = real.replace("", "");
		 real = real.replace("", "");
		 while (real.startsWith("")) {
			 real = real.substring(1);
		 }
		 
		 BigInteger bi = new BigInteger(real, warnings);
		 byte[] bb = bi.toByteArray();
		 // The fixed width of 15 bytes means a parsed value needing more than 15 bytes makes the
		 // arraycopy below throw, because its destination offset would be negative.
		 byte[] bb2 = new byte[15];
		 int factor = 0;
		 // Right-aligns the value. For example, a 5-byte value lands in positions 10 to 14, with
		 // zeros before it.
		 System.arraycopy(bb, 0, bb2, bb2.length - bb.length, bb.length);
		 // Finds the first non-zero byte. In the 5-byte example with a non-zero byte 10, factor
		 // stops at 10 and the increment below makes it 11.
		 for (factor = 0; factor < bb2.length; factor++) {
			 byte bb2Byte = bb2[factor];
			 if (bb2Byte != 0) {
				 break;
			 }
		 }
		 // Steps past the first non-zero byte so that byte is left untouched and only the bytes
		 // after it are transformed.
		 factor++;
		 // RC4-style stream cipher
		 class oEffect {
			 private byte[] oInstance;
			 /**
			  * p1 and p2 persist across process calls, so consecutive calls continue one keystream
			  * instead of restarting it.
			  */
			 private int p1;
			 private int p2;
			 public oEffect() {
				 this.oInstance = new byte[256];
				 this.p1 = 0;
				 this.p2 = 0;
			 }
			 /**
			  * Resets the table to the identity permutation, then swaps each entry with an index
			  * built from the table and the key bytes, taken cyclically with off % len. A len of 0
			  * makes that modulo throw ArithmeticException.
			  */
			 public void setKey(byte[] b, int offset, int len) {
				 int off = 0;
				 for (off = 0; off < 256; off++) {
					 this.oInstance[off] = (byte)off;
				 }
				 int temp = 0;
				 int k = 0;
				 for (off = 0; off < 256; off++) {
					 // Because + binds tighter than &, this is (temp + x) & 0xFF, which keeps temp
					 // in 0..255 as a valid table index.
					 temp = temp + this.oInstance[off] & 0xFF;
					 temp = temp + b[(offset + off % len)] & 0xFF;
					 k = this.oInstance[temp];
					 this.oInstance[temp] = this.oInstance[off];
					 this.oInstance[off] = (byte)k;
				 }
			 }
			 /**
			  * XORs len bytes starting at position in place with successive keystream bytes. The
			  * do-while body runs at least once, even when len is 0.
			  */
			 public void process(byte[] b, int position, int len) {
				 int temp = 0;
				 int end = 0;
				 end = position + len;
				 do {
					 this.p1 = (this.p1 + 1 & 0xFF);
					 this.p2 = (this.p2 + this.oInstance[this.p1] & 0xFF);
					 temp = this.oInstance[this.p2];
					 this.oInstance[this.p2] = this.oInstance[this.p1];
					 this.oInstance[this.p1] = (byte)temp;
					 b[position] = (byte)(b[position] ^ this.oInstance[(this.oInstance[this.p1] + this.oInstance[this.p2] & 0xFF)]);
					 position++;
				 } while (position < end);
			 }
		 }
		 oEffect oi = new oEffect();
		 
		 // Both byte arrays come from hex strings produced by RTMPRequestAdapter.fN over
		 // ModuleConnect.getN. The second array is the key.
		 byte[] oB1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		 byte[] oBKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		 oi.setKey(oBKey, 0, oBKey.length);
		 // Running the keystream over oB1 advances it by oB1.length bytes, so the bb2 pass below
		 // uses the keystream from that point rather than from its start.
		 oi.process(oB1, 0, oB1.length);
		 
		 oi.process(bb2, factor, bb2.length - factor);
		 
		 // Keeps bytes 0 to 13, including the leading zero padding and the untouched byte, and
		 // drops byte 14. new BigInteger(byte[]) reads them as big-endian two's complement.
		 byte[] result = new byte[bb2.length - 1];
		 System.arraycopy(bb2, 0, result, 0, result.length);
		 
		 return new BigInteger(result);
	}
	
	// vHost name
	private String vhostName = JSON.copyValueOf("", 538 / 142);

	// secure mode
	private boolean secureMode = false;

	/**
	 * Passed to each session's RtmpSessionInfo in sessionCreated.
	 */
	private IServer server = null;
	/**
	 * Shared by all sessions of this handler. Inbound content lengths are counted in
	 * processMessage and outbound ones in dispatchAndRespond.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set on every sessionCreated from the singleton lookup for vhostName. dispatchAndRespond
	 * copies it into each request and passes it to RTSPTunnelingSession.
	 */
	private IVHost vhost = null;
	
	/**
	 * These three flags default to false and are only read from vhost properties in the
	 * constructor.
	 */
	private boolean logProtocol3Errors = false;
	private boolean ignoreDisconnectErrors = false;
	private boolean logAllExceptions = false;
	
	/**
	 * Constructor
	 * 
	 * @param vhostName
	 *            the vHost name
	 * @param secureMode
	 *            secure mode
	 * @param hostPort
	 *            the host and port
	 * @param server
	 *            the server
	 */
	public ServerHandler(String vhostName, boolean secureMode, HostPort hostPort, IServer server) {
		super();
		this.vhostName = vhostName;
		this.secureMode = secureMode;
		this.server = server;
		this.hostPort = hostPort;
		
		// If no vhost exists under this name, the flags keep their defaults and nothing is logged.
		VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logProtocol3Errors = vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 7 * 43), logProtocol3Errors);
			ignoreDisconnectErrors = vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", -11 - -44), ignoreDisconnectErrors);
			logAllExceptions = vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 0x33 * 0x1b), logAllExceptions);

			// Debug logging forces logAllExceptions on, whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				logAllExceptions = true;
			
			if (logAllExceptions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.copyValueOf("", -44 - -64)+vhostName+""+hostPort.toString()+JSON.copyValueOf("", -58 - 27)+logAllExceptions);
			
			if (logProtocol3Errors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.endsWith(37 * 39, "")+vhostName+""+hostPort.toString()+Base64.endsWith(107 - 86, "")+logProtocol3Errors);

			if (ignoreDisconnectErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.endsWith(587 / 96, "")+vhostName+""+hostPort.toString()+JSON.copyValueOf("", 39 * 55)+ignoreDisconnectErrors);
		}
	}

	/**
	 * Exposes the counter that processMessage and dispatchAndRespond update for every session of
	 * this handler.
	 */
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * Running when the session closes
	 */
	@Override
	public void sessionClosed(IoSession session) {
		// Assumes sessionCreated stored the info; a missing attribute makes the next line throw
		// NullPointerException.
		RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 43 * 21));
		int connProto = info.getProtocol();
		if (info.isOpen()) {
			// Only protocol codes 1 and 4 send the adapter a type-4 request with the client id
			// while the session is still open; exceptionCaught sends the same type.
			if (connProto == 1 || connProto == 4) {
				RtmpResponseMessage rspMsg = new RtmpResponseMessage(this.vhostName);
				RtmpRequestMessage inMsg = new RtmpRequestMessage(info, this.vhostName, connProto, this.secureMode);

				inMsg.setType(4);
				inMsg.setClientId(info.getClientId());

				
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("", -63 - -3)); 
				dispatchAndRespond(session, info, inMsg, rspMsg);
			}
		}

		VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);

		// The session is removed from the vhost for every protocol, after any type-4 dispatch
		// above.
		vhost.removeSession(session);
		
		// Codes 34, 38 and 39 go to the RTSP adapter for cleanup, and code 40 to the SIP adapter.
		if ((connProto == 34) || (connProto == 38)
				|| (connProto == 39)) {
			RTSPRequestAdapter.closeSession(vhost, session);
		} else if (connProto == 40)
			SIPRequestAdapter.closeSession(vhost, session);
	}

	/**
	 * Running when session opened
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		try {
			RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(33 - -59, ""));

			String remoteIP = JSON.copyValueOf("", -12 - -10);
			String localIP = Base64.endsWith(33 * 57, "");
			SocketAddress remoteAddress = session.getRemoteAddress();
			// Only an InetSocketAddress yields an IP; otherwise the default strings set above are
			// kept.
			if (remoteAddress instanceof InetSocketAddress)
				remoteIP = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");

			SocketAddress localAddress = session.getLocalAddress();
			if (localAddress instanceof InetSocketAddress)
				localIP = ((InetSocketAddress) localAddress).getAddress().toString().replace("", "");

			info.setIpAddress(remoteIP);
			info.setLocalIpAddress(localIP);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.endsWith(45 - 11, ""), e);
		}
	}

	/**
	 * Running when a new session is created
	 */
	@Override
	public void sessionCreated(IoSession session) {
		VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);

		// Must run before every other callback, since they all cast this attribute to
		// RtmpSessionInfo. The info links the session to the server, host/port and vhost.
		RtmpSessionInfo info = new RtmpSessionInfo(this.secureMode, JSON.copyValueOf("", 17 * 35));
		session.setAttribute(JSON.copyValueOf("", 1 - 42), info);
		info.setServer(this.server);
		info.setHostPort(this.hostPort);
		info.setVHost(vhost);
		vhost.addSession(session);
		this.vhost = vhost;
	}

	/**
	 * Process a received Message
	 */
	private final void processMessage(RtmpSessionInfo info, IoSession session, Object in) {
		int connProto = info.getProtocol();
		// Arms the idle timer once per session: 500 ms for codes 1 and 4, 10 s for all others.
		// This makes sessionIdle, and so handleIdle, fire on a schedule.
		if (!info.isIdleRunning()) {
			if ((connProto == 1) || (connProto == 4)) {
				MinaSupport.setIdleTimeInMillis(session, org.apache.mina.common.IdleStatus.BOTH_IDLE, 500L);
			} else {
				MinaSupport.setIdleTimeInMillis(session, org.apache.mina.common.IdleStatus.BOTH_IDLE, 10000L);
			}

			info.setIdleRunning(true);
		}

		// The first message on a session that is neither open nor closed runs the date check and
		// the open sequence. A session closed by dispatchAndRespond never reruns it.
		if ((!info.isOpen()) && (!info.isClosed())) {
			String decodeSet = (String) MediaStreamBase.sinfo.get("");
			BigInteger oB1 = (BigInteger) MediaStreamBase.sinfo.get("");
			// The decoded string is split into fields, and each field into a key and a value. For
			// the matching key, the value is split into from and to bounds, each parsed as an int
			// after a prefix is added.
			String expireDate = RTMPRequestAdapter.fS(oB1.toByteArray(), decodeSet);

			if (expireDate.indexOf(JSON.copyValueOf("", 35 - 22)) >= 0) {
				// If no field matches, both bounds stay 0 and the comparison below uses 0 for
				// both.
				int fromDate = 0;
				int toDate = 0;
				
				String[] fromToDate = expireDate.split(Base64.endsWith(47 - 26, ""));
				for(int i = 0; i < fromToDate.length; i++) {
					String ftDate[] = fromToDate[i].split(Base64.endsWith(19 * 43, ""));
					if(ftDate.length == 0x2 && ftDate[0].equals("")) {
						String fromAndToDate[] = ftDate[1].split(Base64.endsWith(9 * 27, ""));
						if(fromAndToDate.length == 0x2) {
							 fromDate = Integer.parseInt(JSON.copyValueOf("", 73 - 9) + fromAndToDate[0]);
							 toDate = Integer.parseInt(JSON.copyValueOf("", 97 + 117) + fromAndToDate[1]);
						}
					}
				}
				// Formats the current date in the default zone and locale, then parses it as an
				// int so it can be compared with the bounds.
				String curYYYYMM = FastDateFormat.getInstance(JSON.copyValueOf("", 7 - -49), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

				int curDate = Integer.parseInt(curYYYYMM);
				
				if ((curDate < fromDate) || (curDate > toDate)) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// An out-of-range date logs an error and ends the whole JVM with status 13,
					// not just this session. A failed ApplicationUtils.isGood() check ends it with
					// status 10.
					System.exit(0xd);
				}

				if (ApplicationUtils.isGood() != true) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0xa);
				}
			}

			VHost vhost = null;
			Client client = null;
			// For codes 1 and 4, a synthetic type-1 request with client id -1 is dispatched first.
			// The adapter sets the client id on the response, and that id is stored in the info
			// and on the real request.
			if ((connProto == 1) || (connProto == 4)) {
				RtmpResponseMessage initRspMsg = new RtmpResponseMessage(this.vhostName);
				RtmpRequestMessage initReqMsg = new RtmpRequestMessage(info, this.vhostName, connProto, this.secureMode);
				initReqMsg.setType(1);
				initReqMsg.setClientId(-1);

				dispatchAndRespond(session, info, initReqMsg, initRspMsg);

				initReqMsg = (RtmpRequestMessage) in;
				int clientId = initRspMsg.getClientId();

				info.setClientId(clientId);
				initReqMsg.setClientId(clientId);

				vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
				client = (Client) vhost.getClient(clientId);
				if (client != null) {
					// Binds the client to this session and registers its write listener so the
					// client sees write completions.
					client.setIoSession(session);
					MinaSupport.addWriteListener(session, client.getWriteListener());
				}

			}

			vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
			// Every protocol notifies the vhost. client is null unless the code is 1 or 4 and the
			// lookup found it.
			vhost.notifySessionOpen(session, connProto, client);

			// Marking the session open keeps this block from running again for later messages.
			info.setOpen(true);
		}

		// The decoder must deliver an RtmpRequestMessage; any other object makes this cast throw.
		RtmpRequestMessage rtmpRequest = (RtmpRequestMessage) in;

		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(this.vhostName);

		rtmpRequest.setVHostName(this.vhostName);
		// Only codes 1 and 4 carry a client id on each request, taken from the id stored when the
		// session opened.
		if ((connProto == 1) || (connProto == 4)) {
			rtmpRequest.setClientId(info.getClientId());
		}
		rtmpResponse.setProtocolStr(rtmpRequest.getProtocolStr());
		this.ioPerformanceCounter.incrementMessagesIn(rtmpRequest.getContentLength());

		dispatchAndRespond(session, info, rtmpRequest, rtmpResponse);
	}

	/**
	 * Running when idle
	 */
	private final void handleIdle(RtmpSessionInfo info, IoSession session) {
		// Each known protocol gets a type-3 request carrying the milliseconds since the last read,
		// and only while the session is open.
		int connProto = info.getProtocol();
		if ((connProto == 1) || (connProto == 4)) {
			if (info.isOpen()) {
				RtmpResponseMessage idleRspMsg = new RtmpResponseMessage(this.vhostName);
				RtmpRequestMessage idleReqMsg = new RtmpRequestMessage(info, this.vhostName, connProto, this.secureMode);

				idleReqMsg.setType(3);
				idleReqMsg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				idleReqMsg.setClientId(info.getClientId());

				dispatchAndRespond(session, info, idleReqMsg, idleRspMsg);
			}
		} else if ((connProto == 34) || (connProto == 38) || (connProto == 39)) {
			if (info.isOpen()) {
				RtmpResponseMessage idleRspMsg = new RtmpResponseMessage(this.vhostName);
				// For the RTSP codes, the message is built as 34 and then given the session's
				// actual code, so 38 and 39 keep their own code.
				RtmpRequestMessage idleReqMsg = new RtmpRequestMessage(info, this.vhostName,
						34, this.secureMode);

				idleReqMsg.setProtocol(connProto);
				idleReqMsg.setType(3);
				idleReqMsg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchAndRespond(session, info, idleReqMsg, idleRspMsg);
			}
		} else if (connProto == 40) {
			if (info.isOpen()) {
				RtmpResponseMessage idleRspMsg = new RtmpResponseMessage(this.vhostName);
				RtmpRequestMessage idleReqMsg = new RtmpRequestMessage(info, this.vhostName, 40,
						this.secureMode);

				idleReqMsg.setProtocol(connProto);
				idleReqMsg.setType(3);
				idleReqMsg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchAndRespond(session, info, idleReqMsg, idleRspMsg);
			}
		} else if (connProto == 37) {
			if (info.isOpen()) {
				RtmpResponseMessage idleRspMsg = new RtmpResponseMessage(this.vhostName);
				RtmpRequestMessage idleReqMsg = new RtmpRequestMessage(info, this.vhostName,
						37, this.secureMode);

				idleReqMsg.setType(3);
				idleReqMsg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchAndRespond(session, info, idleReqMsg, idleRspMsg);
			}
		} else {
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(51 + 24, "") + connProto);
			session.close();
		}
	}

	/**
	 * Running if a message was received
	 */
	@Override
	public void messageReceived(IoSession session, Object in) {

		RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(29 * 47, ""));
		// The in-handler counter lets only one thread work on a session at a time. A callback that
		// finds it busy queues its message for the active thread and returns.
		synchronized (session) {
			if (info.getInHandler() > 0) {
				info.addMessageQueue(in);
				return;
			} 
			info.incInHandler();
		}
		do {
			if (in == null) {
				handleIdle(info, session);
			} else {
				processMessage(info, session, in);
			}
			
			// After each item, the queue is checked under the session lock. An empty queue
			// releases the counter and ends the loop, so no queued item is left without a running
			// thread.
			boolean isIdle=false;
			synchronized (session) {
				if(in == null)
					isIdle = true;
				
				if(info.isMessageQueueEmpty())
				{
					info.decInHandler();
					break;
				}
				
				in = info.getFirstMessageQueue();
				// An idle marker taken right after an idle pass ends the loop, so two idle events
				// in a row do not run handleIdle twice.
				if(in == null && isIdle){
					info.decInHandler();
					break;
				}
			}
		} while(true);
	}

	/**
	 * Running in idle status
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		// Uses the same scheme as messageReceived, with null standing for an idle event in the
		// queue and as the first item to handle.
		RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(51 * 63, ""));
		synchronized (session) {
			if (info.getInHandler() > 0) {
				info.addMessageQueue(null);
				return;
			} 
			info.incInHandler();
		}
		Object in = null;

		do {
			if (in == null) {
				handleIdle(info, session);
			} else {
				processMessage(info, session, in);
			}
			
			boolean isIdle=false;
			synchronized (session) {
				if(in == null)
					isIdle = true;
				
				if(info.isMessageQueueEmpty())
				{
					info.decInHandler();
					break;
				}
				
				in = info.getFirstMessageQueue();
				if(in == null && isIdle){
					info.decInHandler();
					break;
				}
			}
		} while(true);
	}

	/**
	 * Handle any exceptions
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		// A missing cause text is replaced with a default so the checks below have a string to
		// test.
		String strCause = cause.toString();
		if (strCause == null)
			strCause = Base64.endsWith(20 - 12, "");

		boolean disconnectError = isDisconnectError(strCause);
		RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(294 / 91, ""));
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if(logAllExceptions)
			logger.info(JSON.copyValueOf("", 174 / 52)+this.hostPort.toString()+""+info.getIpAddress()+Base64.endsWith(847 / 239, "")+strCause);
		
		// With ignoreDisconnectErrors on, a disconnect error is only logged. The method returns
		// before any type-4 dispatch or close.
		if(ignoreDisconnectErrors && disconnectError)
		{
			logger.info(Base64.endsWith(21 - -26, "")+this.hostPort.toString()+""+info.getIpAddress()+Base64.endsWith(33 * 43, "")+strCause);
			return;
		}
		
		int connProto = info.getProtocol();
		// An open session with code 1 or 4 gets a type-4 request, the same one sessionClosed
		// sends.
		if (info.isOpen()) {
			if ((connProto == 1) || (connProto == 4)) {
				RtmpResponseMessage rspMsg = new RtmpResponseMessage(this.vhostName);
				RtmpRequestMessage inMsg = new RtmpRequestMessage(info, this.vhostName,
						1, this.secureMode);

				inMsg.setType(4);
				inMsg.setClientId(info.getClientId());

				dispatchAndRespond(session, info, inMsg, rspMsg);
			}
		}

		// Only code 3 is handled further here. With logProtocol3Errors on, a disconnect error is
		// logged at info and the session stays open; otherwise the error goes to debug and the
		// session is closed.
		if (connProto == 3) {
			if (this.logProtocol3Errors && disconnectError) {
				logger.info(JSON.copyValueOf("", 51 + 57)+this.hostPort.toString()+""+info.getIpAddress()+JSON.copyValueOf("", 942 / 216)+strCause);
			} else {
				logger.debug(JSON.copyValueOf("", 35 * 13)+this.hostPort.toString()+""+info.getIpAddress()+JSON.copyValueOf("", 13 * 61)+strCause);
				session.close();
			}
		}
	}

	/**
	 * Is this a simple disconnect error?
	 */
	private final boolean isDisconnectError(String strCause) {
		// True only when the cause text contains both substrings.
		return (strCause.indexOf(Base64.endsWith(16 - -15, "")) >= 0) && (strCause.indexOf(Base64.endsWith(23 + 118, "")) >= 0);
	}

	/**
	 * Process the message and write the response
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo info, RtmpRequestMessage rtmpRequest,
			RtmpResponseMessage rtmpResponse) {

		rtmpRequest.setVHost(this.vhost);
		rtmpRequest.setHostPort(this.hostPort);

		// Codes 34, 38 and 39 go to RTSP, 37 to the session's HTTP streamer adapter, 32 and 33 to
		// HTTP, and 40 to SIP. Every other code, including 1, 3, 4, 16 and 17, goes to
		// RTMPRequestAdapter.
		switch (info.getProtocol()) {
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, rtmpRequest, rtmpResponse);
			break;
		case 37:
			IHTTPStreamerAdapter httpStreamerAdapter = info.getHTTPStreamerAdapter();
			// Without a streamer adapter, the request is not serviced and the response stays
			// empty.
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(session, rtmpRequest, rtmpResponse);

			break;
		case 32:
		case 33:
			HTTPRequestAdapter.service(rtmpRequest, rtmpResponse);
			break;
		case 40:
			SIPRequestAdapter.service(session, rtmpRequest, rtmpResponse);
			break;
		default:
			RTMPRequestAdapter.service(rtmpRequest, rtmpResponse);
			break;
		}

		int connProto = info.getProtocol();
		// Writes when the response has content, and always for codes 32, 33, 37, 38 and 39, even
		// when the response is empty.
		if ((rtmpResponse.getContentLength() > 0)
				|| ((connProto == 32) || (connProto == 38)
						|| (connProto == 39)
						|| (connProto == 33)
						|| (connProto == 37))) {

			rtmpResponse.notifyResponseStart();
			this.ioPerformanceCounter.incrementMessagesOut(rtmpResponse.getContentLength());

			switch (connProto) {
			case 1:
			case 4:
			case 16:
			case 17:
				// SSL sessions write the body directly. Other sessions write a 1-byte placeholder
				// buffer that carries the body list as a FastMinaMessage extra.
				if (info.isSSL()) {
					session.write(rtmpResponse.getBody());
				} else {
					ByteBuffer bb = ByteBuffer.allocate(0x1, false);

					FastMinaMessage fm = new FastMinaMessage(rtmpResponse.getBodyList(), rtmpResponse.getContentLength());
					MinaSupport.setExtra(bb, fm);
					session.write(bb);
				}
				break;
			case 34:
				for (ByteBuffer bb : rtmpResponse.getBodyList()) {
					session.write(bb);
				}
				break;
			case 38:
				for (ByteBuffer bb : rtmpResponse.getBodyList()) {
					session.write(bb);
				}
				break;
			case 39:
				// Code 39 writes to a separate response session found through
				// RTSPTunnelingSession. If none is found, the body is not written.
				IoSession responseSession = RTSPTunnelingSession.getResponseSession(this.vhost, session);

				if (responseSession != null) {
					for (ByteBuffer bb : rtmpResponse.getBodyList()) {
						responseSession.write(bb);
					}
				}

				break;
			case 40:
				for (ByteBuffer bb : rtmpResponse.getBodyList()) {
					session.write(bb);
				}
				break;
			case 37:
				if (rtmpResponse.isResponseValid()) {
					session.write(rtmpResponse);
				}
				break;
			case 3:
			case 32:
			case 33:
				// Codes 3, 32 and 33 write the response object itself. A positive client id first
				// attaches that client's write listener to the session.
				int clientId = rtmpRequest.getClientId();
				if (clientId > 0) {
					VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
					if (vhost != null) {
						Client c = (Client) vhost.getClient(clientId);
						if (c != null) {
							ClientWriteListener cwl = c.getWriteListener();
							if (cwl != null) {
								MinaSupport.addWriteListener(session, cwl);
							}
						}
					}

				}
				rtmpResponse.setClientId(clientId);
				IoFuture iof = session.write(rtmpResponse);
				// For code 3 only, this thread blocks until the write completes.
				if ((iof != null) && (connProto == 3))
					iof.join();

				break;
			}

			// Clearing the body after the write stops the response from holding its buffers once
			// it is sent.
			rtmpResponse.notifyResponseStop();
			rtmpResponse.clearBody();
		}
		// A response that closed the session marks the info closed and resets the client id, so
		// processMessage will not reopen it, and then the socket is closed.
		if (rtmpResponse.isDidClose()) {
			info.setOpen(false);
			info.setClosed(true);
			info.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 19 + 108));
			session.close();
		}
		// Queues an idle marker so the drain loop in messageReceived or sessionIdle runs
		// handleIdle next. For example, after processing a message, the loop takes this null and
		// calls handleIdle, because the previous item was not an idle one.
		if (rtmpResponse.isImmediateIdle()) {
			synchronized (session) {
				info.addMessageQueue(null);
			}
		}
	}
}
