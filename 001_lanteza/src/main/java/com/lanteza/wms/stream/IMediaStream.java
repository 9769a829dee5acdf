/*
 * Declares the contract that a single media stream offers the rest of the server, for both
 * publishing and playback. An implementation is set up through init with its owning
 * MediaStreamMap, an integer id and stream-manager properties. It then holds per-stream state that
 * callers read and change through paired getters and setters: names, timecodes, packet sizes,
 * flags, codec ids and attached helpers. Media comes in through the add*Data methods, status
 * messages go out through the send* family, and lifecycle events reach registered listeners
 * through the notifyAction* methods. Live packetizers, transcoders and DVR recorders are attached
 * by name, both as strings and as looked-up objects.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface IMediaStream
{
	/**
	 * Four access kinds numbered in order from 0. Code that must tell read, write, audio-sample
	 * and video-sample access apart shares these values instead of writing literals.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	public static final int AUDIOSAMPLEACCESS = 2;
	public static final int VIDEOSAMPLEACCESS = 3;
    
	/**
	 * Receives the map the stream belongs to, the stream's integer id and the stream manager's
	 * properties; getStreams later returns a MediaStreamMap, the same type passed here.
	 */
	public void init(MediaStreamMap streamMap, int id, WMSProperties streamMgrProps);
	
	public int getBufferTime();
	public void setBufferTime(int bufferTime);
	public boolean isPlaying();
	public void setIsPlaying(boolean isPlaying);
	public int getAudioSize();
	public int getVideoSize();
	public int getDataSize();
	public void setAudioSize(int audioSize);
	public void setVideoSize(int videoSize);
	public void setDataSize(int dataSize);
	public int getSrc();
	public void setSrc(int srcId);
	public String getName();
	public void setName(String mediaStreamName);
	public void setName(String mediaStreamName, String extension);
	/**
	 * The widest naming overload adds start time and length as strings, two doubles for schedule
	 * extension and buffering time, and an int flag. switchName and stopName below take the same
	 * seven parameters, so one set of values can be passed to all three.
	 */
	public void setName(String mediaStreamName, String extension, String startTime, String timeLength, double scheduleExtensionTime, double bufferingTime, int flag);
	public void switchName(String mediaStreamName, String extension, String startTime, String timeLength, double scheduleExtensionTime, double bufferingTime, int flag);	
	public void stopName(String mediaStreamName, String extension, String startTime, String timeLength, double scheduleExtensionTime, double bufferingTime, int flag);	
	public void shutdown();
	
	public long getAudioTC();
	/**
	 * Audio, video and data timecodes each have a one-argument setter and a second one taking
	 * isRelativeTimecode, so the caller states on each call whether the long is relative. Each
	 * getter returns a single long.
	 */
	public void setAudioTC(long audioTC, boolean isRelativeTimecode);
	public void setAudioTC(long tc);
	public long getVideoTC();
	public void setVideoTC(long videoTC, boolean isRelativeTimecode);
	public void setVideoTC(long tc);
	public long getDataTC();
	public void setDataTC(long dataTC, boolean isRelativeTimecode);
	/**
	 * The data channel carries an int type code next to its timecode.
	 */
	public int getDataType();
	public void setDataType(int dataType);
	public void setDataTC(long tc);

    public boolean isRecord();
	public void setRecord(boolean isRecord);
	public boolean isPlay();
	public void setPlay(boolean isPlay);
	
	public boolean idle();

	public int getClientId();
	public IClient getClient();
	public INetConnection getNetConnection();
	public void setNetConnection(INetConnection netConnection);
	public void setClient(IClient client);
	public MediaStreamMap getStreams();

	public void packetComplete();
	
	/**
	 * Every status sender returns an int. Nine of the thirteen message kinds come in two forms,
	 * with and without an OutputStream. sendLivePlayStart, sendVODPlaySwitch, sendLivePlaySwitch
	 * and sendLivePlaySeek exist only in the OutputStream form, so callers of those must supply
	 * the target stream.
	 */
	public int sendStreamNotFound(String name);
	public int sendStreamNotFound(OutputStream os, String name);
	public int sendLivePlayStart(OutputStream os, String name, long timecode, long id);
	public int sendVODPlaySwitch(OutputStream os, String name, long id);
	public int sendLivePlaySwitch(OutputStream os, String name, long id);
	public int sendLivePlaySeek(OutputStream os, String name, long id);
	public int sendPlayReset(String name);
	public int sendPlayReset(OutputStream os, String name);
	public int sendPlayStop(long id, String name);
	public int sendPlayStop(OutputStream os, long id, String name);
	/**
	 * This overload, and matching forms of sendPlayStart and sendUnpauseNotify, also take a list
	 * of Integer handshake ids; the shorter overloads have no such parameter.
	 */
	public int sendPlaySeek(OutputStream os, long id, long position, String name, List<Integer> handshakeIds);
	public int sendPlaySeek(long id, long position, String name);
	public int sendPlaySeek(OutputStream os, long id, long position, String name);
	public int sendPlayStart(String name, long id);
	public int sendPlaySwitch(String name, long id);
	public int sendPlaySwitch(OutputStream os, String name, boolean defaultSwitch, long id);
    public int sendPlayStart(OutputStream os, String name, boolean reset, boolean defaultStart, long id, List<Integer> handshakeIds);
    public int sendPlayStart(OutputStream os, String name, boolean reset, long id, List<Integer> handshakeIds);
	public int sendPlayStart(OutputStream os, String name, boolean defaultStart, long id);
	/**
	 * Position and clientId are doubles while id stays a long, and complete is passed as an int
	 * rather than a boolean.
	 */
	public int sendPlayStatus(long id, int complete, double position, double clientId);
	public int sendPlayStatus(OutputStream os, long id, int complete, double position, double clientId);
	public int sendPauseNotify(long id, String name);
	public int sendPauseNotify(OutputStream os, long id, String name);
    public int sendUnpauseNotify(OutputStream os, long id, String name, List<Integer> handshakeIds);
	public int sendUnpauseNotify(long id, String name);
	public int sendUnpauseNotify(OutputStream os, long id, String name);

	public boolean isAppend();
	public void setAppend(boolean isAppend);
	public void setPlayer(IMediaStreamPlay player);
	public IMediaStreamPlay getPlayer();

	/**
	 * Each missing count pairs by media type with the missing argument of the add*Data methods
	 * below.
	 */
	public int getAudioMissing();
	public int getVideoMissing();
	public int getDataMissing();
	
	/**
	 * Each add method takes the raw bytes, a missing count and an int timestamp. Audio, video and
	 * data share one signature, so a caller can route a buffer to any of the three by type alone.
	 */
	public void addVideoData(byte[] buffer, int missing, int ts);
	public void addAudioData(byte[] buffer, int missing, int ts);
	public void addDataData(byte[] buffer, int missing, int ts);

	public WMSProperties getProperties();

	public List<AMFPacket> getPlayPackets();
	
	public long getMaxTimecode();

	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	
    public String getStreamType();
    public void setStreamType(String type);

    /**
     * Four families of named sends (plain, AMF3, and the Direct versions of both), each with a
     * varargs form and a no-argument form.
     */
    public void sendDirectAMF3(String name, Object... params);
    public void sendDirect(String name, Object... params);
    public void sendDirectAMF3(String name);
    public void sendDirect(String name);
    public void sendAMF3(String name, Object... params);
    public void send(String name, Object... params);
    public void sendAMF3(String name);
    public void send(String name);

    public void close();

    public boolean isOpen();
    public void setOpen(boolean isOpen);
    
    /**
     * The fast-play settings have their own clear method next to the getter and setter.
     */
    public FastPlaySettings getFastPlaySettings();
    public void setFastPlaySettings(FastPlaySettings fps);
    public void clearFastPlaySettings();
    
    public boolean isReceiveAudio();
    public void setReceiveAudio(boolean inrecv);

    public boolean isReceiveVideo();
    public void setReceiveVideo(boolean recv);
    
    public int getReceiveVideoFPS();
    public void setReceiveVideoFPS(int fps);
    
    public IOPerformanceCounter getMediaIOPerformance();
    /**
     * Outgoing and lost byte counts take a timestamp while incoming bytes do not; all three return
     * a long.
     */
    public long incrementMediaOutBytes(long bytes,long ts);
    public long incrementMediaLossBytes(long bytes,long ts);
    public long incrementMediaInBytes(long bytes);

    public void publish();
	
	public void trim();

	/**
	 * Named handlers are registered and removed by a string key, while status and play-status
	 * callbacks are registered and removed by passing the callback object itself. handleCallback
	 * takes the incoming RequestFunction.
	 */
	public void handleCallback(RequestFunction request);

	public void unregisterCallback(String handlerName);
	
	public void registerCallback(String handlerName, IMediaStreamCallback callback);
	
	public void unregisterOnStatus(IMediaStreamCallback callback);
	
	public void registerOnStatus(IMediaStreamCallback callback);
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback);
	
	public void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * Three listener interfaces each get their own add and remove overload. Java picks the
	 * overload from the static type of the argument, so the reference type the caller holds
	 * decides which one runs.
	 */
	public void addClientListener(IMediaStreamActionNotify listener);
	
	public void addClientListener(IMediaStreamActionNotify2 listener);
	
	public void addClientListener(IMediaStreamActionNotify3 listener);
	
	public void removeClientListener(IMediaStreamActionNotify listener);

	public void removeClientListener(IMediaStreamActionNotify2 listener);
	
	public void removeClientListener(IMediaStreamActionNotify3 listener);
	
	/**
	 * Each notifyAction method reports one lifecycle event. Play carries name, buffer time and
	 * lengths. Pause comes in a raw form and a plain form with the same arguments. Publish and
	 * unpublish both carry the record and append flags.
	 */
	public void notifyActionPlay(String streamName, double bufferTime, double streamLength, int length);

	public void notifyActionPauseRaw(boolean isPaused, long streamPosition);
	
	public void notifyActionPause(boolean isPaused, long streamPosition);

	public void notifyActionSeek(double streamPosition);
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend);
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend);
	
	public void notifyActionOnMetaData(AMFPacket metaDataPacket);
	
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);
	
	public void notifyActionStop();
	
	public boolean isClustered();
	public void setClustered(boolean isClustered);
	public String getCacheName();

	public void startPublishing();
	public void stopPublishing();
	
	/**
	 * Stream file lookups exist for write and for read, each with a no-argument form and one
	 * taking an explicit extension, group name and stream name.
	 */
	public File getStreamFileForWrite();
	public File getStreamFileForWrite(String extension, String groupName, String streamName);
	public File getStreamFileForRead();
	public File getStreamFileForRead(String extension, String groupName, String streamName);
	public int sendControlBytes(int controlType, OutputStream os);
	/**
	 * One boolean chooses video over audio for the burst bytes.
	 */
	public byte[] getBurstStartStop(boolean isVideo);
	public AMFObj getRespAMFAudioObj();
	public AMFObj getRespAMFVideoObj();
	public AMFObj getRespAMFDataObj();
	public String getQueryStr();
	public void setQueryStr(String queryStr);
	
	public void updateLoggingDuration();
	public void updateLoggingValues();
	public void clearLoggingValues();
	
	/**
	 * length is a double and size a long.
	 */
	public double length();
	public long size();
	public String getExt();
	public void setExt(String ext);

	public void clear();
	
	/**
	 * Three independent log-event flags, for play stop, record stop and publish stop, each with
	 * its own getter and setter.
	 */
	public boolean isSendPlayStopLogEvent();	
	public void setSendPlayStopLogEvent(boolean isSendPlayStopLogEvent);	

	public boolean isSendRecordStopLogEvent();	
	public void setSendRecordStopLogEvent(boolean isSendRecordStopEvent);	

	public boolean isSendPublishStopLogEvent();	
	public void setSendPublishStopLogEvent(boolean isSendPublishStopLogEvent);	
	
	/**
	 * Returns a boolean array for the given client and function name; the implementation decides
	 * its length and what each index means.
	 */
	public boolean[] getAccess(IClient client, String functionName);
	
	public IMediaStreamMetaDataProvider getMetaDataProvider();
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);
	
	public int getHeaderSize();
	public void setHeaderSize(int headerSize);
	
	/**
	 * Codec configuration packets are stored and retrieved by timecode, with audio and video kept
	 * separately.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigPacket);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigPacket);	

	public RTPStream getRTPStream();
	public void setRTPStream(RTPStream rtpStream);
	
	public void flush();
	
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	
	/**
	 * Packetizer and transcoder lists are kept as single strings, while getLiveStreamPacketizer
	 * looks up one packetizer object by name.
	 */
	public String getLiveStreamPacketizerList();
	public void setLiveStreamPacketizerList(String packetizerList);
	public String getLiveStreamTranscoderList();
	public void setLiveStreamTranscoderList(String transcoderList);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);

	public String getDvrRecorderList();
	public void setDvrRecorderList(String dvrRecorderList);
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName);
	
	public String getUniqueStreamIdStr();

	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public ElapsedTimer getElapsedTime();
	
	/**
	 * A single packetizer id and repeater id are held as strings, apart from the list values
	 * above.
	 */
	public String getLiveStreamPacketizer();
	public void setLiveStreamPacketizer(String liveStreamPacketizerId);
	public String getLiveStreamRepeater();
	public void setLiveStreamRepeater(String liveStreamRepeaterId);
	
	/**
	 * Takes a repeater entry string and a server name.
	 */
	public void initLiveStreamRepeating(String streamRepeaterEntry, String serverName);

	public int getPublishVideoCodecId();
	public void setPublishVideoCodecId(int videoCodecId);
	public int getPublishAudioCodecId();
	public void setPublishAudioCodecId(int audioCodecId);
	
	/**
	 * Readiness takes two caller-supplied flags saying whether video and audio exist.
	 */
	public boolean isPublishStreamReady(boolean videoExists, boolean audioExists);
	
	public String getContextStr();

	public boolean isMediaCasterPlay();
	public void setMediaCasterPlay(boolean isMediaCasterPlay);

	public boolean isMergeOnMetadata();	
	public void setMergeOnMetadata(boolean isMergeOnMetadata);	
	
	public String getDvrRecorder();
	public String getDvrRepeater();
	public void setDvrRecorder(String recorderName);
	
	/**
	 * DVR recorders are put, fetched and removed by name; removeDvrRecorder returns a recorder.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName);
	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder recorder);

	/**
	 * Transcoders are exposed both as one map keyed by name and through get, put and remove by
	 * name.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders();
	public ILiveStreamTranscoder getLiveStreamTranscoder(String streamTranscoderName);
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName);
	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder transcoder);
	
	public boolean isTranscodeResult();
	public void setTranscodeResult(boolean isTranscodeResult);

	/**
	 * H.264 SEI listeners are added and removed as objects. isVideoH264SEIListenerEmpty lets a
	 * caller check for registered listeners before calling notifyVideoH264Packet with a packet and
	 * its H264SEIMessages.
	 */
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify h264SEIListener);
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify h264SEIListener);

	public boolean isVideoH264SEIListenerEmpty();
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages sei);
	
	/**
	 * General callback listeners are added and removed apart from the named handlers and status
	 * registrations above.
	 */
	public void addCalbackListener(IMediaStreamCallback callback);
	
	public void removeCalbackListener(IMediaStreamCallback callback);

	/**
	 * Extra data arrives as a map from string key to IAMFPacketExtraData, with one method per
	 * media type.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);

	/**
	 * Publisher status is a boolean set apart from the record and play flags.
	 */
	public boolean isPublisherStream();

	public void setPublisherStream(boolean isPublisherStream);
}
