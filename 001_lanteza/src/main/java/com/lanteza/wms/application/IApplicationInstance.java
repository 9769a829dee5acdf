/*
 * Declares the operations a running application instance offers to the rest of the server, with no
 * implementation. These cover access to its clients, streams, sessions and counters; listener
 * registration; getter and setter pairs for per-instance settings; and notify methods that report
 * the create, init, open and destroy steps of readers, writers, packetizers, recorders,
 * transcoders and sessions. Every member is a public abstract method, so ordering, threading and
 * null handling belong to the implementing class. Callers that walk clients by position can take
 * the read-write lock returned by getClientsLockObj around that walk.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A description of an instance of an application that controls client connections, streams, shared objects, addon modules, etc. 
   for a set of media resources.  Also used to configure settings specific to the instance.
 */
public interface IApplicationInstance {

	public void shutdownClient(IClient client);
	/**
	 * Takes two independent flags, so a caller picks one of four combinations. The effect of each
	 * combination is decided by the implementing class.
	 */
	public void shutdown(boolean isRestart, boolean isRemove);
	public IApplication getApplication();
	public String getName();
	public void setName(String name);
	public MediaStreamMap getStreams();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public String getStreamType();
	public void setStreamType(String streamType);
	public boolean isAcceptConnection();
	public void setAcceptConnection(boolean accept);
	public int getClientCountTotal();
	public int getClientCount();
	/**
	 * Looks a client up by position, not by identifier. The count and the lookup are separate
	 * calls, so a loop over them is not atomic by itself; getClientsLockObj exposes a lock that
	 * can be held around such a loop.
	 */
	public IClient getClient(int index);
	public ISharedObjects getSharedObjects();
	/**
	 * Overload that adds a create flag. Which flag value the no-argument form behaves like is left
	 * to the implementation.
	 */
	public ISharedObjects getSharedObjects(boolean create);
	public void addClientListener(IClientNotify listener);
	public void removeClientListener(IClientNotify listener);
	public void addMediaStreamListener(IMediaStreamNotify listener);
	public void removeMediaStreamListener(IMediaStreamNotify listener);
	/**
	 * Both the add and remove methods take isTransient, so a caller should pass the same value to
	 * each for the same listener.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isTransient);
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isTransient);
	public void addMediaCasterListener(IMediaCasterNotify listener);
	public void removeMediaCasterListener(IMediaCasterNotify listener);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Returns a different type from the no-argument form: a ConnectionCounterSimple picked by an
	 * int index rather than the full ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int cntrIdx);
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	
	/**
	 * With varargs, params arrive as an Object array, which is empty when no extra arguments are
	 * given. A lone uncast null argument arrives as a null array, while (Object) null arrives as a
	 * one-element array holding null.
	 */
	public void broadcastMsg(String function, Object ... params);

	public IOPerformanceCounter getIOPerformanceCounter();
	/**
	 * Overload that narrows the counter by an int protocol code. The no-argument form gives the
	 * counter without that selection.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int protocol);

	public void addPlayStreamByName(IMediaStream stream, String name);
	public void removePlayStreamByName(IMediaStream stream);
	/**
	 * Declares a raw List, so the element type is not checked by the compiler and callers must
	 * cast each element themselves.
	 */
	public List getPlayStreamsByName(String name);

	public MediaCasterStreamMap getMediaCasterStreams();
	public int getStreamCount();

	public ModuleFunctions getModFunctions();
	public void addModuleListener(IModuleNotify listener);
	public void removeModuleListener(IModuleNotify listener);
	public ModuleList getModuleList();
	/**
	 * Returns Object, so the caller casts the result to the module's own class after looking it up
	 * by name.
	 */
	public Object getModuleInstance(String name);
	
	public int getApplicationTimeout();	
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public String getRepeaterOriginUrl();
	public void setRepeaterOriginUrl(String url);
	public String[] getAllowDomains();
	public void setAllowDomains(String[] allowDomains);
	/**
	 * Takes all domains as one string, while setAllowDomains takes an array; how the string is
	 * split is up to the implementation.
	 */
	public void parseAllowDomains(String allowDomains);
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);

	public String getStreamStorageDir();
	public void setStreamStorageDir(String streamStorageDir);

	public String getRsoStorageDir();
	public void setRsoStorageDir(String rsoStorageDir);

	/**
	 * Has no matching setter here, unlike the storage dir pair above, so through this interface
	 * the path can only be read.
	 */
	public String getStreamStoragePath();	
	/**
	 * Read-only like getStreamStoragePath; only the dir form above has a setter.
	 */
	public String getRsoStoragePath();	

	public String getStreamVideoSampleAccess();
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();
	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();
	public void setStreamWriteAccess(String streamWriteAccess);

	public String getSharedObjectReadAccess();
	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);
	
	public String getRTPAuthenticationMethod();
	public void setRTPAuthenticationMethod(String rtpAuthenticationMethod);
	public int getRTPAVSyncMethod();
	public void setRTPAVSyncMethod(int avSyncMethod);
	public int getRTPMaxRTCPWaitTime();
	public void setRTPMaxRTCPWaitTime(int maxRTCPWaitTime);
	public List<RTPSession> getRTPSessions();
	/**
	 * The count sits beside the list getter, so callers needing only a number need not take the
	 * list. An overload further down narrows it to one stream name.
	 */
	public int getRTPSessionCount();
	public void addRTPSession(RTPSession rtpSession);
	public void removeRTPSession(RTPSession rtpSession);
	
	/**
	 * The lock type comes from the concurrency backport package, not java.util.concurrent, so
	 * callers must use that class's own lock methods.
	 */
	public WMSReadWriteLock getClientsLockObj();
	
	public WMSProperties getStreamProperties();
	public WMSProperties getMediaCasterProperties();

	public void addMediaWriterListener(IMediaWriterActionNotify listener);

	public void addPublisher(Publisher publisher);

	public void addRTPIncomingDatagramPortAll();

	/**
	 * Start and end are passed as two ints. Whether the end port is inclusive, and what happens
	 * when portStart exceeds portEnd, is not fixed by this signature.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd);

	public boolean containsHTTPStreamer(String httpStreamerName);

	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName);

	/**
	 * Pairs with touch and getLastTouchTime below: an int timeout alongside a long timestamp.
	 */
	public int getApplicationInstanceTouchTimeout();

	public List<IClient> getClients();

	public String getContextStr();

	public DvrApplicationContext getDvrApplicationContext();

	public WMSProperties getDvrProperties();

	public String getDvrRecorderList();

	/**
	 * The doCreate flag separates plain lookup from lookup that may build a new context for the
	 * given streamer name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean doCreate);

	public String getHTTPStreamerList();

	public WMSProperties getHTTPStreamerProperties();

	public int getHTTPStreamerSessionCount();

	/**
	 * Counts are grouped by name into a map and narrowed by the int session protocol passed in.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	/**
	 * Returned as a long, while the matching timeout getter returns an int.
	 */
	public long getLastTouchTime();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public String getLiveStreamPacketizerList();

	public WMSProperties getLiveStreamPacketizerProperties();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	public String getLiveStreamTranscoderList();

	public WMSProperties getManagerProperties();

	public int getMaxStorageDirDepth();

	public int getMaximumPendingReadBytes();

	public int getMaximumSetBufferTime();

	public List<MediaCacheSourceFilter> getMediaCacheFilters();

	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	/**
	 * Maps a stream name with extension to an int content type code.
	 */
	public int getMediaReaderContentType(String streamNameExt);

	public WMSProperties getMediaReaderProperties();

	public WMSProperties getMediaWriterProperties();

	public int getMediacasterRTPRTSPRTPTransportMode();

	public Map<String, Integer> getPlayStreamCountsByName();

	/**
	 * Returns nothing: the results come back by writing into the caller's boolean array, so the
	 * caller allocates rc and reads it after the call.
	 */
	public void getProtocolUsage(boolean rc[]);

	public List<String> getPublishStreamNames();

	public int getPublisherCount();

	public List<IPushPublishSession> getPushPublishSessions();

	public int getRTPIdleFrequency();

	public String getRTPPlayAuthenticationMethod();

	public WMSProperties getRTPProperties();

	public String getRTPPublishAuthenticationMethod();

	public Map<String, Integer> getRTPSessionCountsByName();

	public String getRTSPBindIpAddress();

	public String getRTSPConnectionAddressType();

	public String getRTSPConnectionIpAddress();

	public int getRTSPMaximumPendingWriteBytes();

	public String getRTSPOriginAddressType();

	public String getRTSPOriginIpAddress();

	public int getRTSPSessionTimeout();

	public String getRepeaterQueryString();

	public IMediaStreamFileMapper getStreamFileMapper();

	public String getStreamKeyDir();

	public String getStreamKeyPath();

	public WMSProperties getStreamRecorderProperties();

	public WMSProperties getTimedTextProperties();

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	public WMSProperties getTranscoderProperties();

	public String getVODTimedTextProviderList();

	public boolean isDebugAppTimeout();

	public boolean isLive();

	/**
	 * Checks one port, pairing with the two port-adding methods above.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port);

	/**
	 * Create, init and destroy notices for a transcoder each carry both the transcoder and its
	 * stream.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata);

	/**
	 * Reports a finished write with the stream and the File that was written.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);

	public void notifyRTPSessionCreate(RTPSession rtpSession);

	public void notifyRTPSessionDestroy(RTPSession rtpSession);

	/**
	 * Registers a play session, unlike addRTPSession, which takes the same RTPSession type without
	 * the play distinction.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession);

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void removePublisher(Publisher publisher);

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator);

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode);

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod);

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod);

	/**
	 * Returns a boolean result, while the stop method below returns nothing and takes only a
	 * stream name.
	 */
	public boolean startMediaCasterStream(String streamNameOrMediaListID, String streamNameExt, String mediaCasterName);

	public void stopMediaCasterStream(String streamName);

	/**
	 * Takes no arguments; pairs with getLastTouchTime above.
	 */
	public void touch();

	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	/**
	 * Push publish sessions are added and removed as a stream and session pair, so removal needs
	 * the same stream that was given on add.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession);

	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession);

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession);

	/**
	 * Create and init notices for a recorder carry the stream name; the destroy notice below
	 * carries only the recorder.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	/**
	 * Same pattern as the recorder notices: create and init take a stream name, destroy does not.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyMediaReaderCreate(IMediaReader mediaReader);

	/**
	 * Push publish create and destroy notices both carry the target url along with the stream and
	 * the session.
	 */
	public void notifyPushPublishSessionCreate(String url, IMediaStream stream, IPushPublishSession pushPublishSession);

	public void notifyPushPublishSessionDestroy(String url, IMediaStream stream, IPushPublishSession pushPublishSession);

	public void removePushPublishSession(IMediaStream stream, IPushPublishSession pushPublishSession);

	public void setDvrRecorderList(String dvrRecorderList);

	public void setHTTPStreamerList(String httpStreamerList);

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public void setMaxStorageDirDepth(int maxStorageDirDepth);

	public void setMaximumPendingReadBytes(int maxPendingReadBytes);

	/**
	 * Takes an int value with no unit stated in the signature.
	 */
	public void setMaximumSetBufferTime(int val);

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public void setRTSPBindIpAddress(String rtspBindIpAddress);

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType);

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress);

	public void setRTSPMaximumPendingWriteBytes(int val);

	public void setRTSPOriginAddressType(String rtspOriginAddressType);

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress);

	public void setRTSPSessionTimeout(int val);

	public void setRepeaterQueryString(String val);

	public void setStreamKeyDir(String streamKeyDir);

	public void setVODTimedTextProviderList(String vodTimedTextProviderList);

	/**
	 * Per-stream count by name, beside getPlayStreamCountsByName, which returns all names at once.
	 */
	public int getPlayStreamCount(String streamName);

	/**
	 * Overload of getRTPSessionCount narrowed to one stream name.
	 */
	public int getRTPSessionCount(String streamName);

	/**
	 * One of four getHTTPStreamerSessionCount overloads: none, a name, a protocol, or both. This
	 * one filters by name only.
	 */
	public int getHTTPStreamerSessionCount(String streamName);

	/**
	 * Filters by both protocol and stream name.
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName);

	/**
	 * Filters by protocol only.
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol);
}
