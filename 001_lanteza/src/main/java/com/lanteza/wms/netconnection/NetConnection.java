/*
 * Holds the client-side state of one outgoing connection to a remote server through the host's
 * connector. Outgoing messages (connect, calls, chunk size, ping, buffer length) are built as
 * ResponseFunction objects and queued on respFunctions. Per-connection state lives here too: the
 * response AMFObj slots, pending call and ping results, leftover input bytes, partial functions
 * and I/O counters. Response slots 0 to 4 are reserved, and each publish stream gets its own
 * data/audio/video triple from slot 5 on. respAMFMap maps each stream to the first slot of its
 * triple. resetConnection and setObjectEncoding rebuild or retune these slots together.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{

	/**
	 * Evaluates to 625500, the byte step by which nextConfirmBytesReceived grows each time
	 * incrementNextConfirmBytesReceived is called.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625000 + 500;
	/**
	 * Pending call results; callResults.add hands back the numeric call id that is written into
	 * outgoing call messages.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private MediaStreamMap streams = null;
	private IApplicationInstance appInstance = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	/**
	 * Copy of unconsumed input bytes, paired with leftOverCID; null means nothing is held over.
	 */
	private byte leftOverData[] = null;
	/**
	 * Maps an Integer key to a RequestFunction still being assembled; setPartialFunctions merges
	 * into this map and never replaces it.
	 */
	private Map partialFunctions = new HashMap();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Indexed by slot: 0 to 2 stay null, 3 and 4 are fixed, and from 5 upward each publish stream
	 * owns three consecutive slots (data, audio, video). A freed triple is nulled and can be
	 * reused.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;
	private String streamType = "netconnection";
	private List<IMediaStream> streamList = new ArrayList<IMediaStream>();
	private Map callbacks = new HashMap();
	private IoSession ioSession = null;
	private int netConnectionId = 0;
	private int clientId = 0;
	private IMediaStream targetStream = null;
	/**
	 * Default only; the constructor overwrites it with the VHost's idle frequency.
	 */
	private int idleFrequency = 3000;

	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private long pingRoundTripTime = 0;

	/**
	 * Wall-clock millis at construction; ping ids and ping times are measured relative to it.
	 */
	private long connectTime = 0;
	private long lastIdlePingTime = 0;
	private boolean lastIdlePingWaiting = false;
	/**
	 * Guards lastIdlePingTime and lastIdlePingWaiting, both in checkLastIdlePing and in the ping
	 * callback it installs.
	 */
	private Object lastIdlePingLock = new Object();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of totalIOPerformance from the previous addIOPerformance call; null before the
	 * first call.
	 */
	private IOPerformanceCounter totalIOPerformanceLast = null;

	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	private long nextConfirmBytesReceived = NetConnection.CONFIRM_BYTESRECEIVED;
	
	private int objectEncoding = 0;

	/**
	 * Maps a publish stream to the index of the first slot of its triple in respAMFObjs.
	 */
	private Map respAMFMap = new HashMap();
	
	private List publishStreams = new ArrayList();
	private INetConnectionPublisher publishHandler = null;
	
	private long lastValidateTime = 0;	
	private boolean isValidatingConnection = false;
	
	private long lastPingWriteId = -1;

	/**
	 * -1 means no leftover CID is recorded.
	 */
	private int leftOverCID = -1;
	private int protocol = 1;
	private boolean ssl = false;
	private WOWZSession wowzSession = null;
	private int liveRepeaterCapabilities = 0;
	
	public NetConnection(IApplicationInstance application, int id)
	{
		this.appInstance = application;
		netConnectionId = id;

		streams = new MediaStreamMap(appInstance);
		
		// Pads both lists to five null entries so that the reserved indexes 0 to 4 exist before
		// slots 3 and 4 are filled; without this, set(3, ...) would throw.
		for(int i=0;i<=4;i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
		
		idleFrequency = ((VHost) appInstance.getVHost()).getNetConnectionIdleFrequency();
		
		connectTime = System.currentTimeMillis();
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public void connect(String host, int port, int testPort, INetConnectionCallResult result)
	{
		handshakeResult = result;

		ioSession = ((VHost) appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, testPort);
	}

	public void connect(String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeout, INetConnectionCallResult result)
	{
		connect(host, port, secure, hostPortSSLConfig, connectTimeout, result, null);
	}

	public void connect(String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeout, INetConnectionCallResult result, String localAddress)
	{
		handshakeResult = result;

		ioSession = ((VHost) appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, secure, hostPortSSLConfig, connectTimeout, null, localAddress);
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj command, Object... params)
	{
		// Registers the result first so that its call id can be embedded in the connect message.
		double callId = callResults.add(result);

		// set chunk size message, size is written big-endian into the last four bytes
		byte[] chunkSize = new byte[] { 2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		int sendChunkSize = getSendChunkSize();
		// Writes the size big-endian into bytes 12 to 15; the default 512 gives 0, 0, 2, 0.
		chunkSize[12] = (byte) (0xff & (sendChunkSize >> 24));
		chunkSize[13] = (byte) (0xff & (sendChunkSize >> 16));
		chunkSize[14] = (byte) (0xff & (sendChunkSize >> 8));
		chunkSize[15] = (byte) (0xff & (sendChunkSize >> 0));

		ResponseFunction util0state = new ResponseFunction(this);
		util0state.addBytes(chunkSize);
		// Queued before the connect message, so it precedes connect in respFunctions.
		respFunctions.add(util0state);

		// Connection-level messages use the fixed slot 4 response object.
		AMFObj s4 = getResponseAMFObj(4);
		
		ResponseFunction function = new ResponseFunction(this, s4);
		function.createConnectMessage("connect", callId);
		function.setSrc(0);
		function.setTimecode(0);
		function.addBody(command);

		// A null conversion result means no extra parameters are appended after the command
		// object.
		AMFData[] params_data = AMFUtils.convertParams(params);
		if (params_data != null)
		{
			for (int i = 0; i < params_data.length; i++)
				function.addBody(params_data[i]);
		}

		respFunctions.add(function);
	}

	public void call(String procedureName, INetConnectionCallResult result, Object... params)
	{
		// Id 0 is used when no result handler is supplied; nothing is registered in callResults in
		// that case.
		double callId = 0;
		if (result != null)
		{
			callId = callResults.add(result);
		}

		AMFObj s4 = getResponseAMFObj(4);

		ResponseFunction function = new ResponseFunction(this, s4);
		function.createDefaultMessage(procedureName, callId);
		function.setSrc(0);
		function.setTimecode(0);

		AMFData[] params_data = AMFUtils.convertParams(params);
		if (params_data != null)
		{
			for (int i = 0; i < params_data.length; i++)
				function.addBody(params_data[i]);
		}

		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection: call[" + netConnectionId + ":" + clientId + "]: " + procedureName);

		respFunctions.add(function);
	}

	public void call(String procedureName, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		double callId = 0;
		if (result != null)
		{
			callId = callResults.add(result);
		}

		AMFObj s4 = getResponseAMFObj(4);

		ResponseFunction function = new ResponseFunction(this, s4);
		function.createDefaultMessage(procedureName, callId);
		// Unlike the other call overload, the message is tagged with the stream's source id
		// instead of 0; stream must not be null.
		function.setSrc(stream.getSrc());
		function.setTimecode(0);

		AMFData[] params_data = AMFUtils.convertParams(params);
		if (params_data != null)
		{
			for (int i = 0; i < params_data.length; i++)
				function.addBody(params_data[i]);
		}

		respFunctions.add(function);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int start, int len)
	{
		// Always copies, so the caller may reuse its buffer; len 0 still leaves a non-null empty
		// array, which isLeftOverData reports as true.
		leftOverData = new byte[len];
		System.arraycopy(data, start, leftOverData, 0, len);
	}

	public void setLeftOverData(byte[] data, int start, int len, int leftOverCID)
	{
		// With null data the previous leftover bytes are kept and only the CID is replaced.
		if (data != null)
		{
			leftOverData = new byte[len];
			System.arraycopy(data, start, leftOverData, 0, len);
		}
		this.leftOverCID = leftOverCID;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void setPartialFunctions(Map partialFunctions)
	{
		// Adds to the existing entries and overwrites equal keys; it does not clear the map first.
		this.partialFunctions.putAll(partialFunctions);
	}

	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	public void addPartialFunction(Integer cid, RequestFunction function)
	{
		this.partialFunctions.put(cid, function);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receivedChunkSize)
	{
		this.receiveChunkSize = receivedChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		// registerStream, unregisterStream and packetComplete all lock streamList, so the list
		// cannot change during the notification loop.
		synchronized(streamList)
		{
			streamList.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(streamList)
		{
			streamList.remove(stream);
		}
	}

	public void packetComplete()
	{
		synchronized(streamList)
		{
			for(IMediaStream stream : streamList)
			{
				stream.packetComplete();
			}
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList dataList = function.getMessage();
		AMFData method = dataList.get(0);
		// Only a string in the first position is treated as a method name; other messages, and
		// names with no registered callback, are ignored.
		if (method.getType() == AMFData.DATA_TYPE_STRING)
		{
			String methodName = (String) method.getValue();
			INetConnectionCallback callback = (INetConnectionCallback) callbacks.get(methodName);

			if (callback != null)
				callback.onCallback(this, function, dataList);
		}
	}

	public void unregisterCallback(String method)
	{
		callbacks.remove(method);
	}

	public void registerCallback(String method, INetConnectionCallback callback)
	{
		callbacks.put(method, callback);
	}

	/**
	 * Nulls the session afterwards, so doIdle becomes a no-op and getSession returns null.
	 */
	public void close()
	{
		if (ioSession != null)
			ioSession.close();
		ioSession = null;
	}

	public IoSession getSession()
	{
		return ioSession;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public AMFObj getResponseAMFObj(int index)
	{
		// Index must already exist in the list; reserved indexes 0 to 2 return null.
		return respAMFObjs.get(index);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public int ping(INetConnectionPingResult pingResult)
	{
		// the ping id is the time since connect, bumped until it is not already pending
		long timeNow = System.currentTimeMillis() - connectTime;
		// The modulo keeps the value in 32 bits before the int cast; values of 2^31 and above
		// become negative ids.
		int pingId = (int) (timeNow % 0x100000000l);
		while(pingResults.exists(pingId))
		{
			timeNow++;
			pingId = (int) (timeNow % 0x100000000l);
		}

		// ping request message, id is written big-endian into the last four bytes
		byte[] chunkSize = new byte[] { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0 };
		// The id goes big-endian into bytes 14 to 17; id 5000 gives 0, 0, 0x13, 0x88.
		chunkSize[14] = (byte) (0xff & (pingId >> 24));
		chunkSize[15] = (byte) (0xff & (pingId >> 16));
		chunkSize[16] = (byte) (0xff & (pingId >> 8));
		chunkSize[17] = (byte) (0xff & (pingId >> 0));

		ResponseFunction util0state = new ResponseFunction(this);
		util0state.addBytes(chunkSize);
		getRespFunctions().add(util0state);

		// Stores the possibly bumped send time with the id; handlePingResult later subtracts that
		// time.
		pingResults.add(timeNow, pingId, pingResult);

		return pingId;
	}

	public void handlePingResult(int pingId, boolean isReceived)
	{
		long nowTime = System.currentTimeMillis() - connectTime;

		// The stored send time comes back here; a non-positive value leaves pingRoundTripTime
		// unchanged. Example: sent at 5000, answered at 5120, giving a round trip of 120 ms.
		long pingTime = pingResults.handleResult(this, pingId, isReceived);
		if (pingTime > 0)
		{
			pingRoundTripTime = (nowTime - pingTime);
		}
	}
	
	public void checkPingTimeout()
	{
		long nowTime = System.currentTimeMillis() - connectTime;

		pingResults.checkPingTimeout(this, nowTime);
	}

	public void resetConnection()
	{		
		// This rebuilds the same five reserved slots as the constructor, using the current
		// objectEncoding. Every per-stream triple is dropped and rebuilt for the publish streams.
		respAMFObjs.clear();
		reqAMFObjs.clear();
		// Clearing the map here means that registerPublishStream below does not return early, so
		// each publish stream is given a fresh triple at 5, 8, 11 and onward, in list order.
		respAMFMap.clear();
			
		for(int i=0;i<=4;i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
				
		// Handshake state returns to 0 along with the leftover data and partial functions, so
		// input parsing starts from scratch.
		handshake = 0;

		clearLeftOverData();
		clearPartialFunctions();

		synchronized(publishStreams)
		{
			for(Object stream : publishStreams)
				registerPublishStream((IMediaStream)stream);
		}
	}

	@NoMBean
	public void doIdle()
	{
		if(ioSession == null)
			return;
		
		boolean sendIdleSessionEvent = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute("wmsSessionInfo");
		if (sessionInfo != null)
		{
			// The inHandler check and the queueing are done under the session lock; when a handler
			// is active, a null entry is queued instead of firing the idle event directly.
			synchronized(ioSession)
			{
				if(sessionInfo.getInHandler() > 0)
				{				
					sessionInfo.addMessageQueue(null);
				}
				else
				{
					sendIdleSessionEvent = true;
				}				
			}
		}
		else
		{
			sendIdleSessionEvent = true;
		}
		
		if(sendIdleSessionEvent)
		{
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
		
		((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}
	
	public void setLastIdlePingTime(long lastIdlePingTime)
	{
		this.lastIdlePingTime = lastIdlePingTime;
	}

	public void checkLastIdlePing()
	{
		synchronized(lastIdlePingLock)
		{
			// The first call only starts the clock; a ping is considered only on later calls.
			if (lastIdlePingTime == 0)
				lastIdlePingTime = System.currentTimeMillis();
			else if (!lastIdlePingWaiting && System.currentTimeMillis() - lastIdlePingTime > 30000)
			{
				lastIdlePingWaiting = true;
				class LastIdlePingResult implements INetConnectionPingResult
				{
					public void onResult(INetConnection connection, long pingTime, int pingLatency, boolean result)
					{
						synchronized(lastIdlePingLock)
						{
							// Any result, received or not, clears the flag and restarts the
							// 30-second interval.
							lastIdlePingWaiting = false;
							lastIdlePingTime = System.currentTimeMillis();
						}
					}	
				}
				
				ping(new LastIdlePingResult());
			}
		}
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter performanceCounter)
	{
		// A clone is taken so that the stored snapshot does not change as counting continues;
		// performanceCounter receives only the growth since the previous call.
		IOPerformanceCounter totalIOPerformanceClone = totalIOPerformance.clone();		
		performanceCounter.addDifference(totalIOPerformanceClone,totalIOPerformanceLast);
		totalIOPerformanceLast = totalIOPerformanceClone;
		
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long queued)
	{
		return totalIOPerformance.incrementMessagesLoss(bytes,queued);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long bytes)
	{
		nextConfirmBytesReceived = bytes;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		// Moves the threshold forward by one step: 625500, then 1251000, and so on.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
	
		return nextConfirmBytesReceived;
	}

	public boolean isObjectEncodingAMF3()
	{
		// Any non-zero encoding counts as AMF3.
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}


	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		
		// Retunes every existing response slot, including per-stream triples; null slots are
		// skipped. Slots created later pick up the new value from the field.
		for(AMFObj amfObj : respAMFObjs)
		{
			if(amfObj == null)
				continue;
			
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		// Returns -1 for a stream that has no triple registered.
		int index = -1;
		try
		{
			Integer indexInt = (Integer)respAMFMap.get(stream);
			if(indexInt != null)
				index = indexInt.intValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("unregisterPlayStream: " + e.toString());
		}
		
		return index;
	}

	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
				amfObj = respAMFObjs.get(index+1);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("getRespAMFAudioObj: " + e.toString());
		}
		
		return amfObj;
	}


	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
				amfObj = respAMFObjs.get(index+2);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("getRespAMFVideoObj: " + e.toString());
		}
		
		return amfObj;
	}


	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
				amfObj = respAMFObjs.get(index+0);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("getRespAMFDataObj: " + e.toString());
		}
		
		return amfObj;
	}

	private void registerPublishStream(IMediaStream stream)
	{
		// A stream already mapped keeps its triple; registering twice does not allocate a second
		// one.
		if(respAMFMap.containsKey(stream))
			return;
		
		//find or add an index
		int index = 5;
		boolean opens = false;
		// Scans the triple starts 5, 8, 11 and so on for one whose first slot is null. Example:
		// with size 8 and slot 5 in use, index becomes 8, the loop ends, and three nulls are
		// appended so that slots 8 to 10 exist.
		while(index <= respAMFObjs.size()-3)
		{
			if(respAMFObjs.get(index) == null)
			{
				opens = true;
				break;
			}
			index += 3;
		}
		
		if(!opens)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		// When no free triple is found, index equals the list size before the three appends, which
		// is the first appended slot.
		respAMFMap.put(stream, new Integer(index));
		
		respAMFObjs.set(index+0, new AMFObj(index+0, objectEncoding));	//data
		respAMFObjs.set(index+1, new AMFObj(index+1, objectEncoding)); //audio
		respAMFObjs.set(index+2, new AMFObj(index+2, objectEncoding));	//video
	}
	
	private void unregisterPublishStream(IMediaStream stream)
	{
		try
		{
			// The slots are nulled but the list is not shrunk, so a later registration can reuse
			// the triple.
			int index = getRespAFMIndex(stream);
			if(index >= 0)
			{
				respAMFObjs.set(index+0, null);						//data			
				respAMFObjs.set(index+1, null);						//audio
				respAMFObjs.set(index+2, null);						//video
			}
			
			respAMFMap.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("unregisterPublishStream: " + e.toString());
		}
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized(publishStreams)
			{
				// The list removal and the slot release happen under the same publishStreams lock
				// that resetConnection uses.
				int pos = publishStreams.indexOf(stream);
				if(pos >= 0)
					publishStreams.remove(pos);
		
				unregisterPublishStream(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error("removePublishStreams: " + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{		
		// The list entry is what lets resetConnection rebuild this stream's triple.
		publishStreams.add(stream);
		
		registerPublishStream(stream);
	}
	

	@NoMBean
	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}
	
	@NoMBean
	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}
	
	public boolean isValidatingConnection()
	{
		return isValidatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean isValidatingConnection)
	{
		this.isValidatingConnection = isValidatingConnection;
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long bytes,long pendingBytes)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes,pendingBytes);		
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long bytes,long pendingBytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes,pendingBytes);		
	}

	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);		
	}
	
	public void sendMediaStreamBufferTime(IMediaStream stream, int bufferTimems)
    {
    	int streamId = 0;
    	// A null stream is sent with stream id 0.
    	if(stream != null)
    		streamId = stream.getSrc();

        // set buffer length message: stream id then buffer time, both big-endian
        byte[] bufferChunk = new byte[] { 2, 0, 0, 0, 0, 0, 10, 4, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0 };

    	// Stream id goes into bytes 14 to 17 and buffer time into bytes 18 to 21; 3000 ms gives 0,
    	// 0, 0x0B, 0xB8.
    	bufferChunk[14] = (byte) (0xff & (streamId >> 24));
    	bufferChunk[15] = (byte) (0xff & (streamId >> 16));
    	bufferChunk[16] = (byte) (0xff & (streamId >> 8));
    	bufferChunk[17] = (byte) (0xff & (streamId >> 0));

    	bufferChunk[18] = (byte) (0xff & (bufferTimems >> 24));
    	bufferChunk[19] = (byte) (0xff & (bufferTimems >> 16));
    	bufferChunk[20] = (byte) (0xff & (bufferTimems >> 8));
    	bufferChunk[21] = (byte) (0xff & (bufferTimems >> 0));
    	
    	ResponseFunction setBufferLen = new ResponseFunction(this);
    	setBufferLen.addBytes(bufferChunk);
    	// Queued like the other control messages; nothing is written until respFunctions is
    	// drained.
    	respFunctions.add(setBufferLen);
    }

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

}
