/*
 * Defines the contract for a push-publish target that sends a source media stream to a remote host
 * and port under a destination stream name. An implementation is set up through init or the
 * setters, then driven with connect, disconnect and resetConnection, and reports its protocol
 * type, connection state and message counters.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	/**
	 * Type codes returned by getPushPublishType; the unknown type is 0.
	 */
	public static final int PUSHPUBLISH_TYPE_UNKNOWN = 0;
	public static final int PUSHPUBLISH_TYPE_RTMP = 1;
	public static final int PUSHPUBLISH_TYPE_RTP = 2; 
	 
	public void connect();
	public void disconnect();
	public void resetConnection();
	
	WMSProperties getProperties();

	public int getMapFileIndex();
	/**
	 * The index is passed in as text but read back as an int, so implementations convert it.
	 */
	public void setMapFileIndex(String mapFileIndex);

	public String getSrcStreamName();
	void setSrcStreamName(String streamName);
	
	public String getDstStreamName();
	public void setDstStreamName(String streamName);

	public void setStreamName(String streamName);
	public String getHostname();
	public void setHost(String mHostName);
	
	public void setHostname(String host);
	public void setDebugLog(boolean pushPublishMapDebug);
	public int getPort();
	public void setPort(int port);

	public void setPort(String inString);

	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);

	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String,String> map, HashMap<String,String> config, boolean debugLog);
	
	public int getPushPublishType();
	
	public IPushPublishSession createPushPublishSession();
	
	public IMediaStream getSrcStream();
	public void setSrcStream(IMediaStream srcStream);

	public String getContextStr();
	
	public boolean isConnected();

	public long getMessagesAttemptedCount();
	public long getMessagesRetriedCount();
	public long getMessagesFailedCount();
}
