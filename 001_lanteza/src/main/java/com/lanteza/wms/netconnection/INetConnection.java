/*
 * Declares what an outgoing RTMP connection offers. It connects to a host and port, makes remote
 * calls whose replies go to INetConnectionCallResult handlers, and routes calls from the peer to
 * registered INetConnectionCallback handlers. It also tracks its media streams and publish
 * streams. For the incoming chunk stream it keeps chunk sizes, leftover bytes and partial
 * requests, and it runs pings and idle handling over its Apache MINA IoSession.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;

import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * A connection this server opened to another RTMP server. NetConnection is the implementation.
 */
public interface INetConnection
{
	public ResponseFunctions getRespFunctions();

	/**
	 * The connect forms take either a test port or secure and SSL settings with a connect timeout
	 * and, optionally, a local address; each takes the INetConnectionCallResult that handles the
	 * outcome.
	 */
	public void connect(String host, int port, int testPort, INetConnectionCallResult result);

	public void connect(String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeout, INetConnectionCallResult result);

	public void connect(String host, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeout, INetConnectionCallResult result, String localAddress);

	public void callConnect(INetConnectionCallResult result, AMFDataObj command, Object... params);

	/**
	 * Calls take a procedure name, a result handler that receives this connection, the request and
	 * the returned parameters, and the arguments; the second form also passes a media stream.
	 */
	public void call(String procedureName, INetConnectionCallResult result, Object... params);

	public void call(String procedureName, IMediaStream stream, INetConnectionCallResult result, Object... params);

	public MediaStreamMap getStreams();

	public int getHandshake();

	public void setHandshake(int handshake);

	/**
	 * Leftover data is a slice copied from data between start and start+len, optionally with a
	 * chunk id; clearLeftOverData and clearPartialFunctions discard the held bytes and the partial
	 * requests.
	 */
	public byte[] getLeftOverData();

	public void setLeftOverData(byte[] data, int start, int len);

	public void setLeftOverData(byte[] data, int start, int len, int leftOverCID);

	public int getLeftOverCID();

	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void clearPartialFunctions();

	/**
	 * Partial requests are kept by an Integer chunk id in the map getPartialFunctions returns.
	 */
	public void addPartialFunction(Integer cid, RequestFunction function);

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receivedChunkSize);

	public int getSendChunkSize();

	public String getStreamType();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public NetConnectionCallResults getCallResults();

	/**
	 * handleCallback takes an incoming request, while registerCallback binds a method name to an
	 * INetConnectionCallback.
	 */
	public void handleCallback(RequestFunction function);

	public void registerCallback(String method, INetConnectionCallback callback);

	public void close();

	public IoSession getSession();

	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public AMFObj getResponseAMFObj(int index);

	public INetConnectionIdle getIdleHandler();

	public void setIdleHandler(INetConnectionIdle idleHandler);

	public int getIdleFrequency();

	/**
	 * ping returns an int id of the same kind that handlePingResult takes; the result handler is
	 * notified through INetConnectionPingResult.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean isReceived);

	public void checkPingTimeout();

	public void doIdle();

	public void checkLastIdlePing();

	public long getNextConfirmBytesReceived();

	public long incrementNextConfirmBytesReceived();

	public int getObjectEncoding();

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	public void addPublishStreams(IMediaStream stream);

	/**
	 * The publish handler is an INetConnectionPublisher, which writes to an OutputStream and fills
	 * a totals array.
	 */
	public void setPublishHandler(INetConnectionPublisher publishHandler);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean isValidatingConnection);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public int getProtocol();

	public boolean isSSL();

	public void setSSL(boolean ssl);

	public WOWZSession getWowzSession();
}
