/*
 * Server module that hands the media server's callbacks to a ConnectorWowza. onAppStart sets up
 * the Logger from the application's properties and builds the connector from the webserviceurl
 * property. Every other handler then forwards to the connector, and those with a reply return its
 * result to the calling client via sendResult. Each new stream gets a StreamListener that turns
 * publish, unpublish, play and stop into connector calls.
 */
package cz.valdetix.radicalchat;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public class RadicalChat extends ModuleBase {
	/**
	 * Assigned only in onAppStart, so each forwarding method relies on that having run first. It
	 * is typed as ConnectorWowza because getDynamicSkin and onUniversalCall are not declared in
	 * Connector.
	 */
	public ConnectorWowza connector;

	public void getAPICode(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, connector.getAPICode(client, function, params));
	}

	public void getMyInfo(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, connector.getMyInfo(client, function, params));
	}

	public void getDynamicSkin(IClient client, RequestFunction function, AMFDataList params) {
		// The connector's text is split on Const.NEWLINE into one array element per entry. split
		// drops trailing empty pieces, so a~!~b~!~ gives two elements, and the queue is sized to
		// exactly that count.
		String arr[] = connector.getDynamicSkin(client, function, params).split(Const.NEWLINE);

		StringQueue result = new StringQueue();
		result.create(arr.length);
		result.addStringArray(arr);

		sendResult(client, params, result.getAMFDataArray());
	}


	public void onClientSendTextMessage(IClient client, RequestFunction function, AMFDataList params) {
		connector.onClientSendTextMessage(client, function, params);
	}

	public void onClientWantsToStartStreaming(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, connector.onClientWantsToStartStreaming(client, function, params));
	}

	public void onClientWantsToPlayStream(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, connector.onClientWantsToPlayStream(client, function, params));
	}

	public void onUniversalCall(IClient client, RequestFunction function, AMFDataList params) {
		connector.onUniversalCall(client, function, params);
	}

	public void onAppStart(IApplicationInstance appInstance) {
		// Logger setup comes first because Logger.log needs the buffers that createLogger makes.
		// An absent logfile property yields an empty name, and Logger.save then writes nothing.
		Logger.createLogger();
		Logger.wmsLogger = this.getLogger();
		
		WMSProperties wmsp = appInstance.getProperties();
		Logger.filename = wmsp.getPropertyStr("logfile", "");

		this.connector = new ConnectorWowza(wmsp.getPropertyStr("webserviceurl"));
		this.connector.onAppStart(appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		this.connector.onAppStop(appInstance);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		// When the connector reports it is not running, the client is rejected and this
		// application instance is shut down instead of forwarding the connect.
		if (!connector.isRunning()) {
			client.rejectConnection();
			getAppInstance(client).shutdown(false, true);
			return;
		}

		this.connector.onConnect(client, function, params);
	}

	public void onConnectAccept(IClient client) {
		this.connector.onConnectAccept(client);
	}

	public void onConnectReject(IClient client) {
		this.connector.onConnectReject(client);
	}

	public void onDisconnect(IClient client) {
		this.connector.onDisconnect(client);
	}

	public void onStreamCreate(IMediaStream stream) {
		// A new listener per stream routes that stream's actions to the connector.
		StreamListener streamListener = new StreamListener();
		stream.addClientListener(streamListener);
	}

	public void onStreamDestroy(IMediaStream stream) {
	}

	public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params) {
		this.connector.onCall(handlerName, client, function, params);
	}
	
	/**
	 * As an inner class it reaches the module's connector and logger. Seek and pause are only
	 * logged, and onStop maps to onClientStoppedPlayingStream.
	 */
	class StreamListener implements IMediaStreamActionNotify {
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
			getLogger().info("onPlay");
			connector.onClientPlayStream(stream, streamName, playStart, playLen, playReset);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
			getLogger().info("onPublish");
			connector.onClientStartStreaming(stream, streamName, isRecord, isAppend);
		}

		public void onSeek(IMediaStream stream, double location) {
			getLogger().info("onSeek");
		}

		public void onStop(IMediaStream stream) {
			getLogger().info("onStop");
			connector.onClientStoppedPlayingStream(stream);
		}

		public void onPause(IMediaStream stream, boolean isPause, double location) {
			getLogger().info("onPause");
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
			getLogger().info("onUnPublish");
			connector.onClientStoppedStreaming(stream, streamName, isRecord, isAppend);
		}
	}
}
