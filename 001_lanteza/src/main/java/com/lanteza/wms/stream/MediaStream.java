/*
 * Base media stream: it tracks the packet sizes and timecodes of each track, holds its name and
 * play settings, and builds the status, control and data messages for its client. Each status
 * message is a ResponseFunction. It is queued on the client's response list when no OutputStream
 * is given, or else written at once using the client's send chunk size. Messages from send and
 * sendDirect are serialized to AMF and dispatched through handleCallback. sendDirect messages wait
 * in a queue until the stream is between data packets. Sizes, timecodes, name and play flags share
 * the lock field, and listener sets and transcoder and DVR maps each use their own lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream {

	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";
	/**
	 * Default extension for ext and for the one-argument setName. It is static but not final, so a
	 * change reaches streams built or renamed after it.
	 */
	public static String BASE_STREAM_EXT = Base64.endsWith(3 * 57, "");
	public static final String STREAM_DEFAULTNAME = "";
	/**
	 * Source number copied onto the ResponseFunction and RequestFunction objects that the send
	 * methods build, and the tail of getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Expected byte size of the audio, video and data packets being received. Each is compared
	 * with the matching byte counter to find how much of the current packet is still missing.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecode of each track. The setters with isAbsolute false add a delta instead of
	 * replacing the value. The larger of audio and video stamps the messages built by sendInternal
	 * and processSendDirectMessages.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;	
	/**
	 * Message type of the current data packet; processSendDirectMessages sets it to 15 or 18 for
	 * each queued message.
	 */
	protected int dataType = 18;
	/**
	 * Owning stream map. setName, shutdown, sendInternal, getContextStr and the file lookups call
	 * it directly, so init must have set it before they run.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;	
	/**
	 * Play range and transition, stored by setName. The short setName overloads pass -2 for the
	 * start and -1 for the length.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;	
	protected IMediaStreamPlay player = null;
	/**
	 * Per-stream property set, filled by init from the caller's properties and then from the
	 * application instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.endsWith(57 -39, "");
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	/**
	 * Stays at -1 until setReceiveVideoFPS runs. The three receive flags are guarded by this
	 * object's own monitor, not by lock.
	 */
	protected int receiveVideoFPS = -1;
	/**
	 * One handler per command name; handleCallback calls it before the generic listeners.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Generic listeners that handleCallback calls for each string command, after the named
	 * handler.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far of the current audio, video and data packet. Each counter goes back to
	 * zero only when it reaches the expected size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	/**
	 * Read by updateLoggingDuration, which divides its time by 1000.0 before logging it.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * One serialized sendDirect payload and the target encoding it was built with.
	 * processSendDirectMessages delivers it as data type 15 when that encoding is above zero,
	 * otherwise as type 18.
	 */
	class SendDirectMessage {
		byte[] data = null;
		int type = 0;
		public SendDirectMessage(byte[] data, int type) {
			this.data = data;
			this.type = type;
		}
	}

	/**
	 * Pending sendDirect payloads, guarded by sendDirectLock. Null means nothing is pending,
	 * because processSendDirectMessages takes the list and sets this field back to null.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	/**
	 * Codes that sendControlBytes accepts; any other value sends nothing.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	
	/**
	 * The transcoder and DVR maps are created on their first put, and each map is guarded by its
	 * own lock object.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;	
	protected boolean isTranscodeResult = false;	
	
	protected boolean isPublisherStream = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;	
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Guards sizes, byte counters, timecodes, name, ext, play range and the record, play and
	 * append flags. Methods that hold it and then call a getter that takes it again work because
	 * Java monitors are reentrant.
	 */
	protected Object lock = new Object();
	
	public MediaStream()
	{
	}
	
	/**
	 * Empty in this class; close calls it last.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Copies the caller's properties into this stream's set, then the application instance's
	 * stream properties when an instance exists. The append flag is then read from the combined
	 * set, with the current isAppend as the default. parent must be non-null because
	 * getAppInstance is called on it directly.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(properties, this.properties);

		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		isAppend = this.properties.getPropertyBoolean(Base64.endsWith(53 -38, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the value and forwards it to the attached player, if there is one.
	 */
	public void setBufferTime(int bufferTime)
	{
		@SuppressWarnings("unused")
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}
	
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Size reads and writes take lock so that they stay consistent with addAudioData, addVideoData
	 * and addDataData, which compare the counters against these sizes.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}
	
	/**
	 * Hooks that run before packet data is added; they are empty here. processSendDirectMessages
	 * calls startDataPacket after it sets the size and before it adds the bytes.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}
		
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Uses the default extension, no original name, an empty query string, start -2, length -1 and
	 * transition 1.
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, "", -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2, -1, 1);
	}
	
	/**
	 * Changes only the stored name. Unlike setName, it neither registers the name with the parent
	 * map nor updates the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;			
		}
	}

	/**
	 * Forwarded to the player only; this stream's own fields do not change, and without a player
	 * nothing happens.
	 */
	public void switchName(String name, String orgName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, orgName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	public void stopName(String name, String orgName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, orgName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * A non-play stream registers the new name with the parent map before its fields change. Name,
	 * ext, range, transition and query string are then replaced together under lock, and the
	 * player gets the same values.
	 */
	public void setName(String name, String orgName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{		
		if (!isPlay)
			parent.setStreamName(this, name);

		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(name, orgName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Removes this stream from the application instance's play streams, shuts down and drops the
	 * player, and for a non-play stream clears the name that setName registered in the parent map.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized(lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With isAbsolute false the argument is a delta: audioTC 1000 followed by setAudioTC(40,
	 * false) gives 1040.
	 */
	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.audioTC = audioTC;
			else
				this.audioTC += audioTC;
		}
	}
	
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same absolute-or-delta rule as setAudioTC. processSendDirectMessages uses the absolute form.
	 */
	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}		
	}	
	
	public void setDataTC(long dataTC)
	{
		synchronized(lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.videoTC = videoTC;
			else
				this.videoTC += videoTC;
		}
	}
	
	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}
	
	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * Returns true and does no work in this class.
	 */
	public boolean idle() 
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * Gives -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * A null output stream sends the message to the client's response queue instead of writing it.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message from fixed code and level strings, a description holding the
	 * stream name, and the client id, then queues or writes it. The result is the sum of the write
	 * results, so a queued message returns 0. A client must be attached, because getClient() is
	 * dereferenced before the output stream is checked.
	 */
	public int sendPlayReset(OutputStream outputStream, String streamName)
	{
		int response = 0;

		AMFPacket request = null;	//request not used
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		// The response object comes from getRespAMFDataObj, which falls back to the client's
		// getResponseAMFObj(3) when no per-stream data object exists.
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(25 + 51, ""), 0);	
		respFunction.setSrc(src);
		
		AMFDataObj message = new AMFDataObj();
		message.put(JSON.copyValueOf("", 118 + 1), new AMFDataItem(JSON.copyValueOf("", -14 - -44)));
		message.put(JSON.copyValueOf("", 825 / 189), new AMFDataItem(Base64.endsWith(19 * 27, "")));
		message.put(JSON.copyValueOf("", 395 / 114), new AMFDataItem(JSON.copyValueOf("", 5 + 106)+streamName+""));
		message.put(Base64.endsWith(441 / 129, ""), new AMFDataItem(clientId));
		respFunction.addBody(message);
		
		// Writing at once needs the client to be a Client, because its send chunk size sets how
		// the bytes are split.
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		return response;
	}
	
	/**
	 * Returns a zero-length array whatever isStart is.
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		@SuppressWarnings("unused")
		int messageType = isStart ? 0x20 : 0x1F;
		
		byte[] message = new byte[] {};
		
		return message;
	}

	/**
	 * Picks the byte payload for a SEND_CONTROL code and wraps it in a raw ResponseFunction. An
	 * unknown code leaves message null, so nothing is sent and the result is 0. Without an output
	 * stream the payload is queued only when a client is attached. With one, the client must be a
	 * Client and the write result is returned.
	 */
	public int sendControlBytes(int cmd, OutputStream outputStream)
	{
		byte[] message = null;
		
		int response = 0;

		switch(cmd)
		{
		case SEND_CONTROL0:
			message = new byte[] {};
			break;
		case SEND_CONTROL1:
			message = new byte[] {};
			break;
		case SEND_CONTROL3:
			message = new byte[] {};
			break;
		case SEND_CONTROL4:
			message = new byte[] {};
			break;
		}

		if (message != null)
		{
			ResponseFunction respFunction = new ResponseFunction(getClient());
			respFunction.addBytes(message);
			if (outputStream == null)
			{
				IClient clientO = getClient();
				if (clientO != null)
				{
					ResponseFunctions respFunctions = clientO.getRespFunctions();
					respFunctions.add(respFunction);
				}
			}
			else
				response += respFunction.write(outputStream, ((Client)client).getSendChunkSize());		
		}
	    
		return response;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}
	
	/**
	 * Built like sendPlayReset, but with its own code and level, a description that puts the
	 * stream name between two fixed strings, and an extra field that holds the plain stream name.
	 * It is written with the two-argument write.
	 */
	public int sendStreamNotFound(OutputStream outputStream, String streamName)
	{
		int response = 0;

		AMFPacket request = null;	//request not used
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.copyValueOf("", 88 -20), 0);
		respFunction.setSrc(src);
		
		AMFDataObj message = new AMFDataObj();
		message.put(JSON.copyValueOf("", 51 * 31), new AMFDataItem(Base64.endsWith(32 - 23, "")));
		message.put(Base64.endsWith(63 - 24, ""), new AMFDataItem(JSON.copyValueOf("", 688 / 116)));
		message.put(JSON.copyValueOf("", -38 - 39), new AMFDataItem(Base64.endsWith(51 * 51, "")+streamName+Base64.endsWith(1310 / 252, "")));
		message.put(JSON.copyValueOf("", 43 + 54), new AMFDataItem(clientId));
		message.put(JSON.copyValueOf("", 29 * 11), new AMFDataItem(streamName));
		respFunction.addBody(message);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, ((Client)client).getSendChunkSize());

		return response;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends control code 1 first, by the same queue-or-write path, then the stop status. A
	 * negative timecode means no timecode: it is not set on the message and the write flag is
	 * false, so sendPlayStop(null, -1, name) queues a message without a stamp.
	 */
	public int sendPlayStop(OutputStream outputStream, long timecode, String streamName)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		response += sendControlBytes(MediaStream.SEND_CONTROL1, outputStream);

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(3 * 43, ""), 0);	
		respFunction.setSrc(src);
		if(timecode >= 0)
			respFunction.setTimecode(timecode);
		
		AMFDataObj metaObj = new AMFDataObj();
		metaObj.put(JSON.copyValueOf("", 55 - 9), new AMFDataItem(JSON.copyValueOf("", 29 * 9)));
		metaObj.put(Base64.endsWith(94 - 29, ""), new AMFDataItem(Base64.endsWith(-22 + 102, "")));
		metaObj.put(Base64.endsWith(30 + 99, ""), new AMFDataItem(JSON.copyValueOf("", 916 / 173)+streamName+""));
		metaObj.put(Base64.endsWith(27 - 63, ""), new AMFDataItem(clientId));
		metaObj.put(Base64.endsWith(11 * 53, ""), new AMFDataItem(""));
		metaObj.put(Base64.endsWith(113 - 97, ""), new AMFDataItem(streamName));
		
		respFunction.addBody(metaObj);

		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, timecode >= 0, ((Client)client).getSendChunkSize());

		return response;
	}


	/**
	 * Builds the data object shared by the start, seek, switch and unpause sequences: fixed code
	 * and level, a description with the stream name, the client id, and a flag that says whether
	 * fast-play settings exist. Rate, start timecode and direction are added only when the
	 * settings exist. The start is getStartTC plus getStartTCOffset, so 5000 and 200 give 5200.
	 */
	private final AMFDataObj buildFastPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();
		
		AMFDataObj fastPlayObj = new AMFDataObj();
		fastPlayObj.put(JSON.copyValueOf("", 857 / 224), new AMFDataItem(JSON.copyValueOf("", 697 / 211)));
		fastPlayObj.put(JSON.copyValueOf("", 33 * 23), new AMFDataItem(Base64.endsWith(56 + 52, "")));
		fastPlayObj.put(JSON.copyValueOf("", 1189 / 244), new AMFDataItem(Base64.endsWith(13 - 9, "") + streamName + ""));
		fastPlayObj.put(Base64.endsWith(577 / 125, ""), new AMFDataItem(clientId));

		boolean hasFastPlaySettings = fastPlaySettings != null;
		double playRate = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long playStartTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int playRateDirection = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		fastPlayObj.put(JSON.copyValueOf("", 10 - 8), new AMFDataItem(hasFastPlaySettings));
		if (hasFastPlaySettings)
		{
			fastPlayObj.put(JSON.copyValueOf("", 59 - -64), new AMFDataItem(playRate));
			fastPlayObj.put(Base64.endsWith(-30 - -62, ""), new AMFDataItem(playStartTC));
			fastPlayObj.put(JSON.copyValueOf("", 17 -11), new AMFDataItem(playRateDirection));				
		}

		return fastPlayObj;
	}

	/**
	 * Queues the whole seek sequence: no output stream and no notify list.
	 */
	public int sendPlaySeek(long seekTime, long timecode, String streamName)
	{
		return sendPlaySeek(null, seekTime, timecode, streamName, null);
	}

	public int sendPlaySeek(OutputStream outputStream, long seekTime, long timecode, String streamName)
	{
		return sendPlaySeek(outputStream, seekTime, timecode, streamName, null);
	}
	
	/**
	 * Sends control codes 1, 4 and 0 in that order. Then comes either the listed play
	 * notifications or one seek status whose description holds seekTime and src, then the
	 * fast-play message, then the play status for clients that take it. Of the last three messages
	 * only the single seek status carries the timecode.
	 */
	@SuppressWarnings("unused")
	public int sendPlaySeek(OutputStream outputStream, long seekTime, long timecode, String streamName, List<Integer> playNotifyList)
	{
		int response = 0;
		AMFPacket request = null;	//request not used

		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
				
		response += sendControlBytes(MediaStream.SEND_CONTROL1, outputStream);

		response += sendControlBytes(MediaStream.SEND_CONTROL4, outputStream);			

		response += sendControlBytes(MediaStream.SEND_CONTROL0, outputStream);			

		// A notify list replaces the single seek status. seekTime is passed on so that event 1 can
		// put it into its description.
		if(playNotifyList != null)
		{
			sendPlayNotifies(playNotifyList, outputStream, timecode, seekTime);
		}
		else
		{
			ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createDefaultMessage(JSON.copyValueOf("", -32 - 48), 0);	
			respFunction.setSrc(src);
			respFunction.setTimecode(timecode);
			
			AMFDataObj metaObj = new AMFDataObj();
			metaObj.put(Base64.endsWith(321 / 82, ""), new AMFDataItem(JSON.copyValueOf("", 6 + 117)));
			metaObj.put(Base64.endsWith(37 * 29, ""), new AMFDataItem(JSON.copyValueOf("", 31 * 13)));
			metaObj.put(JSON.copyValueOf("", 25 * 9), new AMFDataItem(JSON.copyValueOf("", 966 / 184)+seekTime+Base64.endsWith(37 - 26, "")+src+Base64.endsWith(37 * 13, "")));
			metaObj.put(Base64.endsWith(28 + 63, ""), new AMFDataItem(streamName));
			metaObj.put(JSON.copyValueOf("", -63 - -39), new AMFDataItem(clientId));
			respFunction.addBody(metaObj);
			
			if (outputStream == null)
				respFunctions.add(respFunction);
			else
				response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(11 * 39, ""), 0);	
		respFunction.setSrc(src);
		respFunction.addBody(buildFastPlayObj(streamName));
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, ((Client)client).getSendChunkSize());

		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}
	
	/**
	 * Queues a plain start: not a switch, not live TS, and no notify list.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{		
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * Makes the same call as sendPlayStart(streamName, timecode), with isSwitch passed as false.
	 */
	public int sendPlaySwitch(String streamName, long timecode)
	{		
		return sendPlayStart(null, streamName, false, timecode, null);
	}

	/**
	 * isLiveStream goes into the isSwitch position of sendPlayStart, so true sends control code 1
	 * and skips code 0.
	 */
	public int sendPlaySwitch(OutputStream outputStream, String streamName, boolean isLiveStream, long timecode)
	{
		return sendPlayStart(outputStream, streamName, isLiveStream, timecode, null);
	}
	
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isSwitch, long timecode)
	{
		return sendPlayStart(outputStream, streamName, isSwitch, timecode, null);
	}
	
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isSwitch, long timecode, List<Integer> playNotifyList)
	{
		return sendPlayStart(outputStream, streamName, isSwitch, false, timecode, playNotifyList);
	}
	
	/**
	 * The flags choose the control codes: code 1 only when switching, code 4 unless isLiveTS, code
	 * 0 unless switching. A plain start sends 4 then 0, a switch sends 1 then 4, and a live-TS
	 * switch sends only 1. After them come any listed notifications, the fast-play message and the
	 * play status.
	 */
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isSwitch, boolean isLiveTS, long timecode, List<Integer> playNotifyList)
	{
		int response = 0;
		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if(isSwitch)
		{
			response += sendControlBytes(MediaStream.SEND_CONTROL1, outputStream);						
		}
			
		if(!isLiveTS)
		{
			response += sendControlBytes(MediaStream.SEND_CONTROL4, outputStream);						
		}
			
		if(!isSwitch)
		{
			response += sendControlBytes(MediaStream.SEND_CONTROL0, outputStream);			
		}
		
		if(playNotifyList != null)
		{
			sendPlayNotifies(playNotifyList, outputStream, timecode, timecode);
		}

		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(26 + 44, ""), 0);	
		respFunction.setSrc(src);
		respFunction.addBody(buildFastPlayObj(streamName));

		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, ((Client)client).getSendChunkSize());
		
				
		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}
	
	/**
	 * Returns null when the attached client reports false from isFlashVersion90115; with no client
	 * the flag stays true. The message is type 18. It holds two booleans from getAccess for this
	 * stream's stored name: index 2 (audio sample access) and then index 3 (video sample access).
	 */
	private final ResponseFunction createPlayStatusFunction()
	{
		boolean sendPlayStatusNotifications = true;
		
		if (this.client != null)
			sendPlayStatusNotifications = this.client.isFlashVersion90115();

		ResponseFunction result = null;
		if (sendPlayStatusNotifications)
		{
			boolean[] access = getAccess(this.client, this.name); 
			result = new ResponseFunction(this, getRespAMFDataObj());
			result.createPlayStatusMessage(JSON.copyValueOf("", 225 / 45));	
			result.setSrc(src);
			result.setType(18);
			result.addBody(new AMFDataItem(access[2]));
			result.addBody(new AMFDataItem(access[3]));
		}
		
		return result;
	}

	/**
	 * Sends control code 0 and then a status stamped with timecode. Next comes a stamped fast-play
	 * message with seekTime added as a text field, then the play status. Both stamped messages are
	 * written with the timecode flag set.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String streamName, long timecode, long seekTime)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		response += sendControlBytes(MediaStream.SEND_CONTROL0, outputStream);						

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.copyValueOf("", 27 * 25), 0);	
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		
		AMFDataObj metaObj = new AMFDataObj();
		metaObj.put(JSON.copyValueOf("", 1425 / 232), new AMFDataItem(JSON.copyValueOf("", -17 - 26)));
		metaObj.put(Base64.endsWith(45 * 19, ""), new AMFDataItem(JSON.copyValueOf("", 81 + 23)));
		metaObj.put(Base64.endsWith(-63 - 39, ""), new AMFDataItem(JSON.copyValueOf("", 29 * 23)+streamName+""));
		metaObj.put(JSON.copyValueOf("", 9 * 21), new AMFDataItem(clientId));
		
		respFunction.addBody(metaObj);

		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.copyValueOf("", 23 + 64), 0);
		respFunction.setSrc(src);
		
		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		fastPlayObj.put(JSON.copyValueOf("", 95 + 68), new AMFDataItem(seekTime+""));
		respFunction.addBody(fastPlayObj);
		respFunction.setTimecode(timecode);

		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}

	/**
	 * Sends no control codes. First comes a stamped status whose description and name field both
	 * carry the stream name. Then a type 18 play-status message holds the fast-play object with
	 * one fixed extra field. The optional play status comes last.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String streamName, long timecode)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(9 * 15, ""), 0);	
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		
		AMFDataObj metaObj = new AMFDataObj();
		metaObj.put(Base64.endsWith(-12 - 61, ""), new AMFDataItem(JSON.copyValueOf("", 47 * 17)));
		metaObj.put(JSON.copyValueOf("", 30 + 2), new AMFDataItem(Base64.endsWith(562 / 156, "")));
		metaObj.put(JSON.copyValueOf("", 74 -44), new AMFDataItem(JSON.copyValueOf("", 51 + 6)+streamName+""));
		metaObj.put(JSON.copyValueOf("", -46 - -43), new AMFDataItem(streamName));
		metaObj.put(JSON.copyValueOf("", 25 * 5), new AMFDataItem(Base64.endsWith(59 * 7, "")));
		metaObj.put(Base64.endsWith(51 * 5, ""), new AMFDataItem(clientId));
		respFunction.addBody(metaObj);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(JSON.copyValueOf("", 3 * 25));	
		respFunction.setSrc(src);
		
		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		fastPlayObj.put(JSON.copyValueOf("", 567 / 128), new AMFDataItem(JSON.copyValueOf("", -19 + 56)));
		respFunction.addBody(fastPlayObj);
		respFunction.setTimecode(timecode);
		respFunction.setType(18);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());
		

		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}

	/**
	 * Same order and structure as sendVODPlaySwitch, each field built from this method's own fixed
	 * strings.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String streamName, long timecode)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.copyValueOf("", 26 -5), 0);	
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		
		AMFDataObj metaObj = new AMFDataObj();
		metaObj.put(JSON.copyValueOf("", -17 - 57), new AMFDataItem(Base64.endsWith(223 / 49, "")));
		metaObj.put(Base64.endsWith(57 - 14, ""), new AMFDataItem(Base64.endsWith(33 * 11, "")));
		metaObj.put(JSON.copyValueOf("", 31-  -61), new AMFDataItem(JSON.copyValueOf("", 59 + 119)+streamName+""));
		metaObj.put(JSON.copyValueOf("", -30 - 26), new AMFDataItem(streamName));
		metaObj.put(JSON.copyValueOf("", 125 + 35), new AMFDataItem(Base64.endsWith(31 - 25, "")));
		metaObj.put(Base64.endsWith(3 + 26, ""), new AMFDataItem(clientId));
		respFunction.addBody(metaObj);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(Base64.endsWith(2 -23, ""));	
		respFunction.setSrc(src);
		
		AMFDataObj fastPlayObj = buildFastPlayObj(streamName);
		fastPlayObj.put(Base64.endsWith(53 * 33, ""), new AMFDataItem(JSON.copyValueOf("", 59 * 21)));
		respFunction.addBody(fastPlayObj);
		respFunction.setTimecode(timecode);
		respFunction.setType(18);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}

	/**
	 * Sends control code 0, then a stamped seek status, a stamped fast-play message and the
	 * optional play status.
	 */
	public int sendLivePlaySeek(OutputStream outputStream, String streamName, long timecode)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		response += sendControlBytes(MediaStream.SEND_CONTROL0, outputStream);						

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(-10 -9, ""), 0);	
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		
		// The seek position in the description is fixed at -1000 instead of coming from an
		// argument. With src 1 the description joins -1000 and 1 between fixed strings.
		int seekTime = -1000;
		AMFDataObj metaObj = new AMFDataObj();
		metaObj.put(Base64.endsWith(53 + 70, ""), new AMFDataItem(JSON.copyValueOf("", 246 / 44)));
		metaObj.put(JSON.copyValueOf("", 40 + 20), new AMFDataItem(JSON.copyValueOf("", 13 * 55)));
		metaObj.put(Base64.endsWith(26 -2, ""), new AMFDataItem(Base64.endsWith(46 - -17, "")+seekTime+Base64.endsWith(-46 - -31, "")+src+Base64.endsWith(-53 - 32, "")));
		metaObj.put(Base64.endsWith(1120 / 176, ""), new AMFDataItem(clientId));
		respFunction.addBody(metaObj);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.copyValueOf("", 39 + 33), 0);	
		respFunction.setSrc(src);
		respFunction.setTimecode(timecode);
		respFunction.addBody(buildFastPlayObj(streamName));
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());

		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}

	public int sendPlayStatus(long timecode, int status, double clientId, double duration)
	{
		return sendPlayStatus(null, timecode, status, clientId, duration);
	}

	/**
	 * Statuses 2 and 3 send control code 1 first. The status itself is a type 18 play-status
	 * message stamped with timecode. It holds a code chosen from status, the caller's client id
	 * and the duration.
	 */
	public int sendPlayStatus(OutputStream outputStream, long timecode, int status, double clientId, double duration)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		if(status == 3 || status == 2)
		{
			response += sendControlBytes(MediaStream.SEND_CONTROL1, outputStream);						
		}
		
		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createPlayStatusMessage(Base64.endsWith(10 - -15, ""));	
		respFunction.setType(18);
		respFunction.setTimecode(timecode);
		respFunction.setSrc(src);
		String key = JSON.copyValueOf("", 284 / 88);
		// Statuses 1, 2 and 3 each choose their own code; any other status keeps the default code
		// set just above.
		switch(status)
		{
		case 1:
			key = JSON.copyValueOf("",17 - 7);
			break;
		case 2:
			key = Base64.endsWith(31 * 35, "");
			break;
		case 3:
			key = Base64.endsWith(-34 - 1, "");
			break;
		}
		
		AMFDataObj metaObj = new AMFDataObj();
		metaObj.put(Base64.endsWith(344/ 56, ""), new AMFDataItem(Base64.endsWith(67 + 9, "")));
		metaObj.put(JSON.copyValueOf("", 56 -  -10), new AMFDataItem(key));
		metaObj.put(Base64.endsWith(-44 -  -33, ""), new AMFDataItem(clientId));
		metaObj.put(Base64.endsWith(31 * 35, ""), new AMFDataItem(duration));

		respFunction.addBody(metaObj);

		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		return response;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}
	
	/**
	 * Sends control code 1, then a pause status that holds the stream name in its description and
	 * in a name field. It is written with the two-argument write.
	 */
	public int sendPauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		response += sendControlBytes(MediaStream.SEND_CONTROL1, outputStream);						

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(Base64.endsWith(-6 - -52, ""), 0);	
		respFunction.setSrc(src);
		
		AMFDataObj message = new AMFDataObj();
		message.put(Base64.endsWith(69 + 46, ""), new AMFDataItem(Base64.endsWith(49 * 57, "")));
		message.put(JSON.copyValueOf("", 620 / 164), new AMFDataItem(JSON.copyValueOf("", 51 * 23)));
		message.put(Base64.endsWith(35 * 53, ""), new AMFDataItem(JSON.copyValueOf("", -25 - -63)+streamName+""));
		message.put(Base64.endsWith(-39 - 51, ""), new AMFDataItem(streamName));
		message.put(Base64.endsWith(7 * 33, ""), new AMFDataItem(clientId));
		respFunction.addBody(message);
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, ((Client)client).getSendChunkSize());

		return response;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}
	
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outputStream, timecode, streamName, null);
	}

	/**
	 * Follows the seek order without control code 1: codes 4 and 0, then either the listed
	 * notifications or one stamped unpause status, then the fast-play message and the play status.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName, List<Integer> playNotifyList)
	{
		int response = 0;

		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		response += sendControlBytes(MediaStream.SEND_CONTROL4, outputStream);						

		response += sendControlBytes(MediaStream.SEND_CONTROL0, outputStream);			

		if(playNotifyList != null) 
		{
			sendPlayNotifies(playNotifyList, outputStream, timecode, timecode);
		}
		else
		{
			ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
			respFunction.createDefaultMessage(Base64.endsWith(8 + 55, ""), 0);	
			respFunction.setSrc(src);
			respFunction.setTimecode(timecode);
			
			AMFDataObj message = new AMFDataObj();
			message.put(JSON.copyValueOf("", 10 - 32), new AMFDataItem(Base64.endsWith(10-17, "")));
			message.put(Base64.endsWith(122 + 32, ""), new AMFDataItem(Base64.endsWith(3 + 89, "")));
			message.put(JSON.copyValueOf("", 547 / 141), new AMFDataItem(Base64.endsWith(6 -1, "")+streamName+""));
			message.put(Base64.endsWith(114 + 121, ""), new AMFDataItem(streamName));
			message.put(Base64.endsWith(77-3, ""), new AMFDataItem(clientId));
			respFunction.addBody(message);
			
			if (outputStream == null)
				respFunctions.add(respFunction);
			else
				response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		

		ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
		respFunction.createDefaultMessage(JSON.copyValueOf("", 436/ 65), 0);	
		respFunction.setSrc(src);
		respFunction.addBody(buildFastPlayObj(streamName));
		
		if (outputStream == null)
			respFunctions.add(respFunction);
		else
			response += respFunction.write(outputStream, ((Client)client).getSendChunkSize());

		// play status notification, only for clients that support it
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outputStream == null)
				respFunctions.add(statusFunc);
			else
				response += statusFunc.write(outputStream, ((Client)client).getSendChunkSize());						
		}

		return response;
	}

	/**
	 * Builds one stamped status for each entry, in list order. Id 1 gives a message whose
	 * description holds seekTime and src. Id 2 uses this stream's stored name instead of an
	 * argument. Other ids are skipped, and a repeated id sends its message again.
	 */
	private final int sendPlayNotifies(List<Integer> playNotifyList, OutputStream outputStream, long timecode, long seekTime)
	{
		@SuppressWarnings("unused")
		AMFPacket request = null;	//request not used
		int response = 0;
		@SuppressWarnings("unused")
		Object modifier = null;		//modifier not used
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		for(Integer eventId:playNotifyList)
		{
			switch (eventId)
			{
			case 1:
				ResponseFunction respFunction = new ResponseFunction(this, getRespAMFDataObj());
				respFunction.createDefaultMessage(JSON.copyValueOf("", 1179 / 243), 0);	
				respFunction.setSrc(src);
				respFunction.setTimecode(timecode);
				
				AMFDataObj message = new AMFDataObj();
				message.put(JSON.copyValueOf("", 129 / 31), new AMFDataItem(Base64.endsWith(754 / 232, "")));
				message.put(JSON.copyValueOf("", 11 * 47), new AMFDataItem(JSON.copyValueOf("", 35 - 23)));
				message.put(JSON.copyValueOf("", 677 / 180), new AMFDataItem(Base64.endsWith(43 - -33, "")+seekTime+JSON.copyValueOf("", 1 - -9)+src+JSON.copyValueOf("", 14 - 44)));
				message.put(JSON.copyValueOf("", 61 * 41), new AMFDataItem(name));
				message.put(JSON.copyValueOf("", 37 * 7), new AMFDataItem(clientId));
				respFunction.addBody(message);
				
				if (outputStream == null)
					respFunctions.add(respFunction);
				else
					response += respFunction.write(outputStream, true, ((Client)client).getSendChunkSize());
				break;
			case 2:
				ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
				respFunc.createDefaultMessage(Base64.endsWith(39 * 23, ""), 0);	
				respFunc.setSrc(src);
				respFunc.setTimecode(timecode);
				
				AMFDataObj msg = new AMFDataObj();
				msg.put(JSON.copyValueOf("", 40 + 104), new AMFDataItem(Base64.endsWith(15- 13, "")));
				msg.put(Base64.endsWith(118 + 63, ""), new AMFDataItem(JSON.copyValueOf("", -7 - 42)));
				msg.put(Base64.endsWith(31 - -57, ""), new AMFDataItem(Base64.endsWith(-21 - -2, "")+name+""));
				msg.put(JSON.copyValueOf("", 57 * 33), new AMFDataItem(name));
				msg.put(JSON.copyValueOf("", 17 - 40), new AMFDataItem(clientId));
				
				respFunc.addBody(msg);
				
				if (outputStream == null)
					respFunctions.add(respFunc);
				else
					response += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
				break;				
			}
		}
		
		return response;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	/**
	 * The player gets this stream's buffer time, name changes, repeating settings, logging calls,
	 * close and shutdown.
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes of the current audio packet not yet added: an expected size of 300 with 120 bytes
	 * added gives 180.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}		
	}
	
	/**
	 * Counts bytes only; the data is not kept. The counter goes back to 0 on an exact match with
	 * the expected size: with size 300, adding 200 and then 100 reaches 300 and resets, but a sum
	 * that passes the size is left as it is.
	 */
	public void addVideoData(byte[] data, int offset, int size)
	{
		synchronized(lock)
		{
			videoBytes += size;
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		synchronized(lock)
		{
			audioBytes += size;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		synchronized(lock)
		{
			dataBytes += size;
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}
		}
	}

	/**
	 * Returns the stream's own property set, not a copy.
	 */
	public WMSProperties getProperties() 
	{
		return properties;
	}

	/**
	 * This class keeps no packets, so these lookups return null or -1.
	 */
	public List<AMFPacket> getPlayPackets() 
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces target encoding 3 whatever the arguments are; sendDirect picks the encoding from the
	 * arguments instead.
	 */
	public void sendDirectAMF3(String message, Object ... args) 
	{
		AMFData[] msgArgs = AMFUtils.convertParams(args);		
		sendDirectInternal(message, msgArgs, 3);
	}	
	
	public void sendDirect(String message, Object ... args)
	{
		AMFData[] msgArgs = AMFUtils.convertParams(args);
		sendDirectInternal(message, msgArgs);
	}

	public void sendDirectAMF3(String message) 
	{
		AMFData[] msgArgs = null;	
		sendDirectInternal(message, msgArgs, 3);
	}	

	public void sendDirect(String message)
	{
		AMFData[] msgArgs = null;
		sendDirectInternal(message, msgArgs);
	}

	/**
	 * Encoding 3 is chosen when any top-level parameter is a byte array; otherwise 0.
	 */
	public void sendDirectInternal(String message, AMFData[] params)
	{
		sendDirectInternal(message, params, getTargetEncoding(params));
	}
	
	/**
	 * Puts the message name first in the AMF list, then the parameters. A positive target encoding
	 * adds a one-byte header holding 0 and sets that encoding on the serialization context. The
	 * bytes are queued, not dispatched here. If a client is attached its doIdle runs next, and the
	 * cast needs it to be a Client.
	 */
	public void sendDirectInternal(String message, AMFData[] params, int targetEncoding)
	{
		AMFDataList encodedParamsObj = new AMFDataList();
		encodedParamsObj.add(new AMFDataItem(message));
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
				encodedParamsObj.add(params[i]);
		}
		byte[] headerBytes = null;
		
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			//create header
			headerBytes = new byte[1];
			headerBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		byte[] encodedBytes = encodedParamsObj.serialize(context, headerBytes);
		queueSendDirectMessage(new SendDirectMessage(encodedBytes, targetEncoding));

		IClient client = getClient();
		if (client != null)
		{
			Client internalClient = (Client) client;
			internalClient.doIdle();
		}
	}
	
	/**
	 * Creates the list on first use; processSendDirectMessages sets it back to null when it takes
	 * the batch.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);			
		}
	}
	
	/**
	 * True while at least one payload is waiting, because the list exists only between queueing
	 * and processing.
	 */
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Continues only between data packets, that is when no data bytes are missing or when none of
	 * the current packet has arrived. With an expected size of 500 and 200 bytes received, 300 are
	 * missing, so it returns and the messages keep waiting. Otherwise it takes the batch and
	 * delivers each message.
	 */
	public void processSendDirectMessages()
	{
		int curDataPacketMissing = getDataMissing();
		int curDataPacketSize = getDataSize();
		
		if (curDataPacketMissing != 0 && curDataPacketSize != curDataPacketMissing)
			return;
		
		List<SendDirectMessage> sendMessages = null;
		
		// Copying and nulling under the lock lets sendDirect start a new list while this batch is
		// handled outside the lock.
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				sendMessages = new ArrayList<SendDirectMessage>();
				sendMessages.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;	
			}
		}
		
		if (sendMessages != null)
		{
			// One timecode serves the whole batch: the larger of the audio and video timecodes, so
			// 4000 and 4033 give 4033.
			long direcetTC = Math.max(getAudioTC(), getVideoTC());
			for(SendDirectMessage msg:sendMessages)
			{
				// A payload built with an encoding above 0 goes out as type 15, any other as 18.
				// The size is set to the payload length and then the whole payload is added, so
				// dataBytes returns to 0 and the stream is again between packets.
				int type = msg.type > 0 ? 15 : 18;		
				setDataType(type);
				setDataTC(direcetTC, true);
				setDataSize(msg.data.length);				
				startDataPacket();
				addDataData(msg.data, 0, msg.data.length);
				
				RequestFunction request = new RequestFunction();
				request.setSize(msg.data.length);
				request.setSrc(getSrc());
				request.setType(type);
				request.setTimecode(direcetTC);
				request.setWmsNumber(0);
				request.addData(msg.data, 0, msg.data.length);
				handleCallback(request);
			}
			sendMessages.clear();
			sendMessages = null;
		}
	}
	
	/**
	 * Wraps raw bytes in a RequestFunction with this stream's src and the given type and timecode,
	 * then dispatches it through handleCallback. The data-packet counters are not changed.
	 */
	public void sendDataToCallback(int type, long timeCode, byte[] data, int offset, int size)
	{
		RequestFunction request = new RequestFunction();
		request.setSize(size);
		request.setSrc(getSrc());
		request.setType(type);
		request.setTimecode(timeCode);
		request.setWmsNumber(0);
		request.addData(data, offset, size);
		handleCallback(request);
	}

	
	public void sendAMF3(String message, Object ... args) 
	{
		AMFData[] msgArgs = AMFUtils.convertParams(args);
		sendInternal(message, msgArgs, 3);
	}	
		
	public void send(String message, Object ... args) 
	{
		AMFData[] msgArgs = AMFUtils.convertParams(args);
		sendInternal(message, msgArgs);
	}
	
	public void sendAMF3(String message) 
	{
		AMFData[] msgArgs = null;	
		sendInternal(message, msgArgs, 3);
	}	

	public void send(String message) 
	{
		AMFData[] msgArgs = null;
		sendInternal(message, msgArgs);
	}
	
	
	/**
	 * Returns 3 when any non-null parameter is an AMFDataByteArray, otherwise 0. Only the array's
	 * own entries are checked.
	 */
	private final int getTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;
		//is there a way to correct this logic so that it can be checked recursively?
		if(params != null)
		{
			for(int i=0;i<params.length;i++)
			{
				if(params[i] != null)
					if(params[i] instanceof AMFDataByteArray)
						targetEncoding = 3;
			}
		}
		return targetEncoding;
	}
	
	public void sendInternal(String message, AMFData[] params)
	{
		int targetEncoding = getTargetEncoding(params);
		sendInternal(message, params, targetEncoding);
	}
	
	/**
	 * Serializes like sendDirectInternal and passes the buffer to the parent map's
	 * broadcasePlayMessage. The same bytes then go to local handlers through handleCallback, with
	 * the target encoding as the type and the larger of the audio and video timecodes. Nothing is
	 * queued, and parent must be set.
	 */
	public void sendInternal(String message, AMFData[] params, int targetEncoding)
	{
		MediaStreamMap streams = parent;

		AMFDataList encodedParamsObj = new AMFDataList();
		encodedParamsObj.add(new AMFDataItem(message));
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
				encodedParamsObj.add(params[i]);
		}
		byte[] headerBytes = null;
		
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			//create header
			headerBytes = new byte[1];
			headerBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}

		byte[] encodedBytes = encodedParamsObj.serialize(context, headerBytes);
		ByteBuffer requestBuf = ByteBuffer.wrap(encodedBytes);
		streams.broadcasePlayMessage(this, 0, requestBuf, targetEncoding);
		
		
		long delta = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction request = new RequestFunction();
		request.setSize(encodedBytes.length);
		request.setSrc(getSrc());
		request.setType(targetEncoding);
		request.setTimecode(delta);
		request.setWmsNumber(0);
		request.addData(encodedBytes, 0, encodedBytes.length);
		handleCallback(request);
	}

	/**
	 * Marks the stream closed and closes the player but keeps the reference to it. It then calls
	 * reset, which is empty in this class.
	 */
	public void close()
	{
		isOpen = false;
		
		if (player != null)
		{
			player.close();
		}
		reset();
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySetings)
	{
		this.fastPlaySettings = fastPlaySetings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * The receive flags use this object's monitor, so they never wait on lock.
	 */
	public boolean isReceiveAudio() 
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo() 
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Acts only when the first element of the message has type 2; its value is taken as the
	 * command string. The handler registered for that exact command runs first. Every generic
	 * listener then runs from a copy taken under the set's lock, so listeners may change during
	 * dispatch. An exception from a handler is logged and the remaining handlers still run.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList reqParams = request.getMessage();
		AMFData command = reqParams.get(0);
		if (command.getType() == 2)
		{
			String cmd = (String)command.getValue();
			IMediaStreamCallback handler = null;
			synchronized(callbacks)
			{
				handler = callbacks.get(cmd);
			}
			if (handler != null)
			{
				try
				{
					handler.onCallback(this, request, reqParams);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(59 + 49, ""), e);
				}
			}

			List<IMediaStreamCallback> tmpCallbackListeners = null;
			synchronized(callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					tmpCallbackListeners = new ArrayList<IMediaStreamCallback>();
					tmpCallbackListeners.addAll(callbackListeners);
				}
			}
			if (tmpCallbackListeners != null)
			{
				for(IMediaStreamCallback handlerO:tmpCallbackListeners)
				{
					try
					{
						handlerO.onCallback(this, request, reqParams);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 87 + 75), e);
					}
				}
			}
		}
	}

	/**
	 * The name keeps its spelling. A handler that is already in the set is not added twice.
	 */
	public void addCalbackListener(IMediaStreamCallback handler)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(handler);
		}
	}
	
	public void removeCalbackListener(IMediaStreamCallback handler)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(handler);
		}
	}

	public void unregisterCallback(String cmd)
	{
		synchronized(callbacks)
		{
			callbacks.remove(cmd);
		}
	}

	/**
	 * One handler per command name; registering a second handler for a name replaces the first.
	 */
	public void registerCallback(String cmd, IMediaStreamCallback handler)
	{
		synchronized(callbacks)
		{
			callbacks.put(cmd, handler);
		}
	}

	/**
	 * Removes whatever handler is registered under the status key; the handler argument is not
	 * compared.
	 */
	public void unregisterOnStatus(IMediaStreamCallback handler)
	{
		unregisterCallback(Base64.endsWith(1001 / 175, ""));
	}

	public void registerOnStatus(IMediaStreamCallback handler)
	{
		registerCallback(Base64.endsWith(442 / 75, ""), handler);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback handler)
	{
		unregisterCallback(JSON.copyValueOf("", 19 + 74));
	}

	public void registerOnPlayStatus(IMediaStreamCallback handler)
	{
		registerCallback(Base64.endsWith(39 * 15, ""), handler);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify handler)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(handler);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify handler)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(handler);
		}
	}

	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}		
	}

	/**
	 * Copies the listeners under their lock and calls them outside it. Exceptions are not caught
	 * here, so a failing listener ends the loop and the exception reaches the caller.
	 */
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages h264SEI)
	{
		List<IMediaStreamH264SEINotify> tmpH264SEIListeners = new ArrayList<IMediaStreamH264SEINotify>();
		
		synchronized(h264SEIListeners)
		{
			tmpH264SEIListeners.addAll(h264SEIListeners);
		}

		for(IMediaStreamH264SEINotify handler : tmpH264SEIListeners)
		{
			handler.onVideoH264Packet(this, packet, h264SEI);
		}
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify handler)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(handler);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify handler)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(handler);
		}
	}

	/**
	 * Returns null instead of an empty list when there are no listeners, so notifyLivePacket can
	 * return without building one.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		List<IMediaStreamLivePacketNotify> tmpLivePacketListeners = null;
		
		synchronized(livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
				tmpLivePacketListeners = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
		}
		
		return tmpLivePacketListeners;
	}

	/**
	 * Each listener's exception is logged with this stream's context string, and the other
	 * listeners still run.
	 */
	public void notifyLivePacket(AMFPacket packet)
	{
		List<IMediaStreamLivePacketNotify> tmpLivePacketListeners = copyLivePacketListeners();
		if (tmpLivePacketListeners == null)
			return;
		
		for(IMediaStreamLivePacketNotify handler : tmpLivePacketListeners)
		{
			try
			{
				handler.onLivePacket(this, packet);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", -4 - -42)+getContextStr()+JSON.copyValueOf("", 115 + 113), e);				
			}
		}
	}

	/**
	 * All three overloads add to the same set. The notify methods check each listener's type when
	 * they call it to decide which callbacks it gets.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the set under its lock, or returns null when it is empty, so listeners can change
	 * while a notify method loops.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
				tmpActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		return tmpActionListeners;
	}
	
	/**
	 * Calls onPlay on each action listener; a failure is logged with the context string and the
	 * loop goes on.
	 */
	public void notifyActionPlay(String streamName, double start, double len, int reset)
	{
		@SuppressWarnings("unchecked")
    ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				listener.onPlay(this, streamName, start, len, reset);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 82 + 112)+getContextStr()+JSON.copyValueOf("", 1 - -43), e);
			}
		}
	}

	/**
	 * Every listener gets onPause; notifyActionPauseRaw below reaches only
	 * IMediaStreamActionNotify2 listeners.
	 */
	@SuppressWarnings("unchecked")
  public void notifyActionPause(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				listener.onPause(this, isPause, location);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(127 - 98, "")+getContextStr()+JSON.copyValueOf("", 45 * 31), e);
			}
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 get onPauseRaw; other listeners are
	 * passed over without logging.
	 */
	@SuppressWarnings("unchecked")
  public void notifyActionPauseRaw(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				if (listener instanceof IMediaStreamActionNotify2)
					((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, location);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", -12 + 117)+getContextStr()+Base64.endsWith(57 * 9, ""), e);
			}
		}
	}


	@SuppressWarnings("unchecked")
  public void notifyActionSeek(double location)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				listener.onSeek(this, location);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(-46 - -61, "")+getContextStr()+Base64.endsWith(45 * 55, ""), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
  public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				listener.onPublish(this, streamName, isRecord, isAppend);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(29 * 29, "")+getContextStr()+JSON.copyValueOf("", 29 * 31), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
  public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				listener.onUnPublish(this, streamName, isRecord, isAppend);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 7 * 33)+getContextStr()+JSON.copyValueOf("", 45 - 38), e);
			}
		}
	}

	/**
	 * Only IMediaStreamActionNotify2 listeners get onMetaData.
	 */
	@SuppressWarnings("unchecked")
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				if (listener instanceof IMediaStreamActionNotify2)
					((IMediaStreamActionNotify2)listener).onMetaData(this, dataPacket);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 63 - 39)+getContextStr()+Base64.endsWith(49 -58, ""), e);
			}
		}		
	}

	
	/**
	 * Only IMediaStreamActionNotify3 listeners get codec info; the audio variant below uses the
	 * same rule.
	 */
	@SuppressWarnings("unchecked")
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				if (listener instanceof IMediaStreamActionNotify3)
					((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, mediaCodecInfo);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(1568 / 239, "") + getContextStr()+JSON.copyValueOf("", -56 - 26), e);
			}
		}		
	}

	@SuppressWarnings("unchecked")
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				if (listener instanceof IMediaStreamActionNotify3)
					((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, mediaCodecInfo);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 57 * 39)+getContextStr()+Base64.endsWith(47 + 62, ""), e);
			}
		}		
	}
	
	@SuppressWarnings("unchecked")
  public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> tmpActionListeners = copyActionListeners();
		if (tmpActionListeners == null)
			return;

		for(IMediaStreamActionNotify listener : tmpActionListeners)
		{
			try
			{
				listener.onStop(this);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(11 * 29,"")+ getContextStr()+Base64.endsWith(-17 - -43, ""), e);
			}
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * These delegate to the shared IOPerformanceCounter. updateLoggingValues later reads its in
	 * and out byte totals.
	 */
	public long incrementMediaOutBytes(long totalSize, long messageCount)
	{
		return mediaIOPerformance.incrementMessagesOut(totalSize, messageCount);
	}

	public long incrementMediaLossBytes(long totalSize, long messageCount)
	{
		return mediaIOPerformance.incrementMessagesLoss(totalSize, messageCount);
	}

	public long incrementMediaInBytes(long totalSize)
	{
		return mediaIOPerformance.incrementMessagesIn(totalSize);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, the application name, a marker chosen by isPlay, the instance
	 * name and the stream name. parent and its virtual host must be set.
	 */
	public String getCacheName()
	{
		String cacheStreamName = parent.getVHost().getName()+""+
			parent.getAppName()+""+
			(isPlay ? Base64.endsWith(4 - 53, "") : Base64.endsWith(49 - -48,""))+""+
			parent.getAppInstanceName()+""+
			name;

		return cacheStreamName;	
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * File lookups go through the application instance's stream file mapper, so parent must have
	 * an application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String defaultFileName, String alternateFileName, String baseName)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, defaultFileName, alternateFileName, baseName);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}	

	public File getStreamFileForRead(String defaultFileName, String alternateFileName, String baseName)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, defaultFileName, alternateFileName, baseName);
	}	
	
	/**
	 * Audio and video response objects come straight from the client; without a client the result
	 * is null.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		if (client != null)
			return client.getRespAMFAudioObj(this);

		return null;		
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		if (client != null)
			return client.getRespAMFVideoObj(this);

		return null;		
	}
	
	/**
	 * Null without a client. With a client it is the client's per-stream data object, or
	 * getResponseAMFObj(3) when that is null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);			
		}
		
		return amfObj;
	}
	
	public String getQueryStr() 
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}

	/**
	 * Logs the elapsed timer's time divided by 1000.0 as a global log value.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 401 / 105), elapsedTime.getTime()/1000.0);
	}

	/**
	 * Removes a fixed list of thirteen global log keys.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-34 -49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(53 - -44, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(720 / 183, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", -21 - 32));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-62 - -43, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 57 * 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1391 / 209, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(6 + 97, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(879 / 146, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(39 - 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 19 + 70));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(63 - 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 388 / 102));
	}

	/**
	 * Logs the out and in byte totals, src and the name under two keys. It then builds a URI from
	 * the client's URI, with the stream name added when the name is not empty. A non-empty query
	 * string is logged under two keys and appended before the final URI is stored, and an empty
	 * one removes those keys instead. Play streams then let the player log its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 669 / 107), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(47 * 49, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 31 + 119), getSrc());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 452 / 85), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(24 + 114, ""), getName());		
			
		IClient client = getClient();
		
		String name = getName();
		// A null name counts as empty, so length() can be called on it safely.
		name = name == null ? "" : name;
		String uri = (client == null ? "" : client.getUri()) + (name.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 11 * 7), uri);
		
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(10 + 119, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(57 * 29, ""), queryStr);
			uri += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(226 / 47, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 573 / 128));		
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 59 * 15), uri);
		
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * 0 unless this is a play stream with a player attached; the same rule holds for size below.
	 */
	public double length()
	{
		double streamLength = 0.0;
		
		if (isPlay && player != null)
			streamLength = player.length();
		
		return streamLength;
	}
	
	public long size()
	{
		long fileSize = 0;
		
		if (isPlay && player != null)
			fileSize = player.size();
		
		return fileSize;
	}
	
	/**
	 * Deletes the file that the mapper gives for reading, if it exists. An exception from delete
	 * is logged, not thrown.
	 */
	public void clear()
	{
		File destFile = getStreamFileForRead();
		if (destFile != null && destFile.exists())
		{
			try
			{
				destFile.delete();
			}
			catch (Exception e)
			{ 
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 999 / 169), e);
			}			
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}
	
	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}
	
	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	public abstract void publish();

	public abstract void trim();
	
	/**
	 * Returns four flags in this order: read, write, audio sample and video sample access, each
	 * from the matching client string. An empty string grants the flag. Otherwise the string is
	 * split on a separator and each entry is trimmed; empty entries are skipped, and the flag is
	 * granted when streamName starts with any entry. With entries live and vod, live/cam1 is
	 * granted and archive/x is not.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] publishAccess = new boolean[4];

		// client, its four access strings and streamName must be non-null, because each is
		// dereferenced without a check.
		String streamAccess = client.getStreamReadAccess();
		String streamPublishingAccess = client.getStreamWriteAccess();
		String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (streamAccess.equals(""))
			publishAccess[0] = true;
		else if (!streamAccess.equals(""))
		{
			publishAccess[0] = false;
			String[] acl = streamAccess.split(Base64.endsWith(1390 / 208, ""));
			for(int i=0;i<acl.length;i++)
			{
				String streamAccessStr = acl[i].trim();
				if (streamAccessStr.length() > 0)
				{
					if (streamName.startsWith(streamAccessStr))
					{
						publishAccess[0] = true;
						break;
					}
				}
			}
		}
		else 
			publishAccess[0] = false;
		
		if (streamPublishingAccess.equals(""))
			publishAccess[1] = true;
		else if (!streamPublishingAccess.equals(""))
		{
			publishAccess[1] = false;
			String[] acl = streamPublishingAccess.split(Base64.endsWith(-45 - -3, ""));
			for(int i=0;i<acl.length;i++)
			{
				String streamAccessStr = acl[i].trim();
				if (streamAccessStr.length() > 0)
				{
					if (streamName.startsWith(streamAccessStr))
					{
						publishAccess[1] = true;
						break;
					}
				}
			}				
		}
		else
			publishAccess[1] = false;
		
		if (streamAudioSampleAccess.equals(""))
			publishAccess[2] = true;
		else if (!streamAudioSampleAccess.equals(""))
		{
			publishAccess[2] = false;
			String[] acl = streamAudioSampleAccess.split(JSON.copyValueOf("", -26 - -56));
			for(int i=0;i<acl.length;i++)
			{
				String streamAccessStr = acl[i].trim();
				if (streamAccessStr.length() > 0)
				{
					if (streamName.startsWith(streamAccessStr))
					{
						publishAccess[2] = true;
						break;
					}
				}
			}
		}
		else
			publishAccess[2] = false;

		if (streamVideoSampleAccess.equals(""))
			publishAccess[3] = true;
		else if (!streamVideoSampleAccess.equals(""))
		{
			publishAccess[3] = false;
			String[] acl = streamVideoSampleAccess.split(JSON.copyValueOf("", 1002 / 209));
			for(int i=0;i<acl.length;i++)
			{
				String streamAccessStr = acl[i].trim();
				if (streamAccessStr.length() > 0)
				{
					if (streamName.startsWith(streamAccessStr))
					{
						publishAccess[3] = true;
						break;
					}
				}
			}				
		}
		else
			publishAccess[3] = false;
		
		return publishAccess;		
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Codec config packets are not stored in this class: the getters return null and the adders do
	 * nothing.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode) {
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet) {
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode) {
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet) {
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream) 
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}

	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamHandlerList)
	{
		this.liveStreamPacketizerList = liveStreamHandlerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		return null;
	}
	
	/**
	 * Joins the client id and src as text: client 12 with src 3 gives 123, and no client gives 3.
	 */
	public String getUniqueStreamIdStr()
	{
		String clientIdStr = client != null ? client.getClientId()+"" : "";
		return clientIdStr+src;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and passes them on to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamPacketizerRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamPacketizerRepeater;

		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamPacketizerRepeater);
	}
	
	/**
	 * Defaults for this class: codec ids of -1, setters that are ignored, and a publish stream
	 * reported as ready whatever is required.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
	}
	
	public boolean isPublishStreamReady(boolean requireVideo, boolean requireAudio)
	{
		return true;
	}

	/**
	 * The stream name, with the application instance's context string in front when an instance
	 * exists; the listener error logs use it.
	 */
	public String getContextStr()
	{
		String contextName = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextName = appInstance.getContextStr()+""+contextName;
		
		return contextName;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}
	
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Forwards to dvrPlayer, not the main player, through the same initLiveStreamRepeating call.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;

		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Same lookup as getLiveStreamDvr; both return null before the first putDvrRecorder.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String key)
	{
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				return dvrMap.get(key);	
			return null;		
		}
	}
	
	/**
	 * The caller must hold dvrLock; only putDvrRecorder calls this.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();		
	}

	/**
	 * Returns a copy made under dvrLock, so callers can loop over it without the lock; later puts
	 * do not appear in it.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> transcoderList = new HashMap<String, ILiveStreamDvrRecorder>();

		synchronized(dvrLock)
		{
			if (dvrMap != null)
				transcoderList.putAll(dvrMap);
		}
		
		return transcoderList;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String key)
	{
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				return dvrMap.get(key);
			return null;
		}
	}
	
	@Override
	public ILiveStreamDvrRecorder removeDvrRecorder(String key)
	{
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				return dvrMap.remove(key);
			return null;
		}
	}
	
	/**
	 * Creates the map on first use; a second put with the same key replaces the earlier recorder.
	 */
	@Override
	public void putDvrRecorder(String key, ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(key, liveStreamDvrRecorder);
		}		
	}
	
	/**
	 * Called only from putLiveStreamTranscoder, while transcoderLock is held.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();		
	}

	/**
	 * A copy made under transcoderLock; it is empty, not null, before the first transcoder is put.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderList = new HashMap<String, ILiveStreamTranscoder>();

		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoderList.putAll(transcoderMap);
		}
		
		return transcoderList;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String key)
	{
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				return transcoderMap.get(key);
			return null;
		}
	}
	
	@Override
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String key)
	{
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				return transcoderMap.remove(key);
			return null;
		}
	}
	
	@Override
	public void putLiveStreamTranscoder(String key, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(key, liveStreamTranscoder);
		}		
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	/**
	 * Extra-data hooks are empty in this class.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}
	
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}
	
	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}

}
