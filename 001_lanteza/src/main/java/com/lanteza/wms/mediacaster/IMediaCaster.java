/*
 * Declares what a media caster must provide: init hands over its stream item, definition,
 * application instance, id and stream extension, and the remaining methods expose its stream,
 * registered players, Apache MINA session callbacks, and the timing counters for stream timeouts
 * and reconnect attempts.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	/**
	 * The stream item passed here has a getter but no setter in this interface, so init is its
	 * only way in.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public IVHost getVHost();

	public String getMediaCasterId();

	public void setMediaCasterId(String mediaCasterId);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	IApplicationInstance getAppInstance();

	void setAppInstance(IApplicationInstance appInstance);

	MediaCasterItem getMediaCasterDef();

	void setMediaCasterDef(MediaCasterItem mediaCasterDef);

	MediaCasterStreamItem getMediaCasterStreamItem();
	
	void forceReset();

	boolean doWatchdog();

	/**
	 * The flag chooses whether clients are removed along with the caster.
	 */
	void shutdown(boolean removeClients);

	void registerPlayer(IMediaStreamPlay play);

	void unregisterPlayer(IMediaStreamPlay play);

	int getIdleTimeout();

	void sessionOpened(IoSession session);

	void sessionClosed(IoSession session);

	/**
	 * Any Java object can be synchronized on; the interface names no calls that require it.
	 */
	Object getLock();

	int getMediaCasterType();

	void setMediaCasterType(int mediaCasterType);

	boolean isSession();

	boolean isStream();

	boolean isStreamIsRunning();

	void setStreamRunning(boolean streamRunning);

	/**
	 * Timestamps below are longs and timeouts are ints; the interface sets no unit for either.
	 */
	long getStreamRunningIndex();

	int getStreamTimeout();

	void setStreamTimeout(int streamTimeout);

	long getStreamMissingTime();

	long getStreamLastSeq();

	int getStreamTimeoutReason();

	long getStreamTimeoutLastTime();

	long getStreamTimeoutLastReset();

	long getConnectLastAttempt();

	long getConnectLastSuccess();

	long getConnectLastForceReset();

	int getReconnectWaitTime();

	void setReconnectWaitTime(int reconnectWaitTime);

}
