/*
 * Defines the callbacks a listener receives for the connections of an RTMP push publisher. Every
 * callback is passed the PushPublishRTMPNetConnectionSession it concerns. Through that session the
 * listener reaches the net connection, the network session and the streams being published. The
 * callbacks for server commands and responses also get the RequestFunction and its AMF parameter
 * list unchanged, so a listener can read the reply's own arguments. An implementation has to
 * supply a body for every method, even if it is empty.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

/**
 * Told of what happens on the connections of an RTMP push publisher.
 */
public interface IPushPublishRTMPNotify
{
	/**
	 * Start, success and failure of connecting each carry only the session; any reason for a
	 * failure has to be read from that session.
	 */
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);

	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);

	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);

	/**
	 * The callbacks from here on, up to onStreamOnStatus, each mirror one command or response on
	 * the connection and pass its function and AMF parameters as received.
	 */
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	/**
	 * Gets a raw output stream and a long array as they stand, with no session state beyond the
	 * session object.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream os, long[] play);

	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);

	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);

	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);

	public void onValidateSession(PushPublishRTMPNetConnectionSession session);

	/**
	 * The outcome of a session check arrives here as a boolean, separately from onValidateSession.
	 */
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean valid);

	/**
	 * Called when a push publisher session is created and destroyed for this connection.
	 */
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);

	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
}
