/*
 * Declares an HTTP push-publish output builder. It supplies per-packetizer chunk state and
 * locking, the ingress location, and retry and timeout limits. It also turns a packetizer chunk
 * into an output item and writes that item through an HTTPByteWriter.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder
{

	IApplicationInstance getAppInstance();

	boolean isDebugLog();

	String getSrcStreamName();

	String getDstStreamName();

	String getLiveStreamPacketizerName();

	Object getPacketizerLock(ILiveStreamPacketizer packetizer);

	int getLastChunkId(ILiveStreamPacketizer packetizer);

	int getChunkDurationTarget(ILiveStreamPacketizer packetizer);

	String getIngressDomain();

	int getIngressPort();

	String getIngressPath();

	void resetNewPacketizer(ILiveStreamPacketizer packetizer);

	/**
	 * Takes a chunk id alongside the packetizer, so one packetizer can yield items for different
	 * chunks.
	 */
	PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int chunkId);

	void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter byteWriter, int bytesToWrite);

	int getMaxRetries();

	int getConnectionTimeout();

	int getReadWriteTimeout();

	boolean isHttpWriterDebug();

}
