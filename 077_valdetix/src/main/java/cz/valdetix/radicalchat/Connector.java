/*
 * RadicalChat forwards its module callbacks to methods of these names. The String-returning ones
 * produce the reply it sends back to the calling client with sendResult, while the void ones only
 * notify. isRunning gates new connections, because RadicalChat rejects a client whenever it
 * returns false.
 */
package cz.valdetix.radicalchat;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;

/**
 * What a connector between the media server's events and the chat service offers: its worker's
 * state, the calls the chat clients make and the server's application, client and stream events.
 */
public interface Connector {

	/**
	 * The running state set here is what RadicalChat.onConnect checks before letting any client
	 * through.
	 */
	public void stopRunning();

	public boolean isRunning();

	public String getAPICode(IClient client, RequestFunction function, AMFDataList params);

	public String getMyInfo(IClient client, RequestFunction function, AMFDataList params);

	public void onClientSendTextMessage(IClient client, RequestFunction function, AMFDataList params);

	public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params);

	public void onAppStart(IApplicationInstance appInstance);

	public void onAppStop(IApplicationInstance appInstance);

	public void onConnect(IClient wwclient, RequestFunction function, AMFDataList params);

	public void onConnectAccept(IClient wwclient);

	public void onConnectReject(IClient wwclient);

	public void onDisconnect(IClient wwclient);

	/**
	 * Its String result is returned to the client that asked to publish.
	 */
	public String onClientWantsToStartStreaming(IClient client, RequestFunction function, AMFDataList params);

	/**
	 * These stream events reach the connector through RadicalChat's StreamListener, from publish,
	 * unpublish, play and stop.
	 */
	public void onClientStartStreaming(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onClientStoppedStreaming(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public String onClientWantsToPlayStream(IClient client, RequestFunction function, AMFDataList params);

	public void onClientPlayStream(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public void onClientStoppedPlayingStream(IMediaStream stream);
}
