/*
 * Streams live packets from a shared per-stream packet list to one playing client, keeping
 * per-client progress in fields guarded by a lock object. A play call with a non-zero length finds
 * where the client left off by sequence number, may wait for the buffer to fill or pick an
 * instant-on key frame, rebases timecodes, filters frames by how far behind the client's writes
 * are, and writes each packet through packetOutput, which brackets a call's output in burst start
 * and end commands. A pending switch set by switchName is resolved across calls: target packets
 * are scanned for a key frame, the current stream stops at its timecode, and playAll continues on
 * the new stream. reset and resetNoLookup return the player to its pre-start state, while close
 * only forgets the read position.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-client live playback state; the constructor binds it to one play stream, whose parent is the
 * stream used to send commands and read client settings.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Records, for one playAllInternal pass, the span of source timecodes written and the byte
	 * count. It is stored on the client write listener so a later pass can see how much of that
	 * span has actually gone out.
	 */
	protected class LiveTracker
	{
		/**
		 * Set to the pass's sendLen once the pass finishes.
		 */
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker()
		{
			// trackerSeq comes from this player's own counter, so trackers created at or after the
			// first key frame compare greater than or equal to trackerStartSeq, and older ones are
			// ignored.
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	protected long trackerSeqSource = 0;

	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packet write; checkWorkBuffer grows it to at least the
	 * client's send chunk size and it is reused across calls.
	 */
	protected byte[] workBuffer = null;
	
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet handled from the play list; -1 means nothing yet, so the
	 * next pass starts at index 0 or at the instant-on point.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first sent packet; later packets are sent as offsets from it unless
	 * sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives; it is set at start, after a
	 * sequence gap, after heavy frame dropping, and when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag estimate from the latest pass, 0 when no tracker comparison applied; exposed by
	 * getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Frame-type mask from the last lag check: bit 0 key frames, bit 1 inter frames, bit 2
	 * disposable frames (see testVideoFrame); 7 passes all of them.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span, from the newest packet back to the instant-on start point, subtracted from the lag
	 * estimate so deliberately buffered time does not count as lag.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound on how long the initial buffer fill may hold delivery, compared against the
	 * client buffer time.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Estimated lag above which disposable frames, then inter frames, then all video, and
	 * separately audio, are dropped; behindDropAudio takes the key-frame value unless configured
	 * on its own in init.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Set by setName. A playLen of exactly zero makes play send one key frame and stop; a positive
	 * value ends play once a rebased packet timecode reaches it.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;

	protected int playTransition = 0;

	/**
	 * Once set, each play path returns zero until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Becomes true when a pass finds the packet list empty, which stops instant-on from holding
	 * delivery unless waitForBufferFill is also set.
	 */
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor for play passes, close and reset; setLock lets another object share it.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch target written by switchName and read once per pass; cleared when the switch
	 * completes or on reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed to StreamUtils.packetOutput; recomputed from the running average packet size once
	 * enough packets have been seen.
	 */
	protected boolean referenceWrite = true;
	
	/**
	 * Ring of the last eight counted packet sizes; avgPacketSizeTotal holds their sum, so the
	 * average is the total divided by eight.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * When false, isBurstCapable is never re-evaluated and keeps its initial false, so no burst
	 * markers are written.
	 */
	private boolean checkBurstCapable = true;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object value)
	{
		lock = value;
	}

	/**
	 * True when the stream has a client and that client's testFlashVersion call with an empty
	 * array returns a non-negative value; a stream with no client counts as not capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashver = client.testFlashVersion(new int[]{});
			if (flashver >= 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Same client test as isEnhancedSeekCapable; its result is only consulted when
	 * checkBurstCapable is set.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashver = client.testFlashVersion(new int[]{});
			if (flashver >= 0)
			{
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Writes the stream's burst-start command bytes when the client was found burst capable.
	 * Outputs reporting protocol 4 go through their session's wrapWrite, others take a plain
	 * write. Any exception from the write is swallowed, so a failed marker does not interrupt
	 * packet output.
	 */
	protected void sendBurstStart(OutputStream outStream,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] cmd = stream.getBurstStartStop(true);
			try{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, cmd, 0, cmd.length);
				else
					outStream.write(cmd);
			}catch(Exception e){}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart with the stop command; the play paths call it only when the
	 * packet counter moved during the call.
	 */
	protected void sendBurstEnd(OutputStream outStream,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] cmd = stream.getBurstStartStop(false);
			try{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, cmd, 0, cmd.length);
				else
					outStream.write(cmd);
			}catch(Exception e){}
		}
	}

	/**
	 * Each packet write in this class goes through here. The first write after a play path
	 * snapshots packetsSent into startPacketsSent emits the burst-start marker, so a call that
	 * sends nothing emits no burst markers.
	 */
	protected int packetOutput(OutputStream outStream,IMediaStream stream,AMFPacket packet,long timecode,AMFObj baseObj,byte[] workBuffer,int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
		return StreamUtils.packetOutput(outStream,stream,packet,timecode,baseObj,workBuffer,sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a switch sequence at one timecode: an empty audio packet, an end-of-sequence video
	 * tag when the codec id in videoFirstByte is 7 or 12, sendPlayStatus with arguments 1,0,0 and
	 * a play start, a second empty audio packet, then an optional data message plus switchPacket.
	 * When videoEndPacket is given, its own end-of-sequence tag, the end packet and any audio
	 * config follow, wrapped in enhanced-seek markers if supported. Returns total bytes written
	 * and updates the sentArr counters.
	 */
	protected int doSwitch(IMediaStream playStream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sentArr, long timecode, byte videoFirstByte, AMFPacket switchPacket, AMFPacket audioCodecConfigPacket, AMFPacket videoEndPacket)
	{
		int sendLen = 0;
		Client client = (Client)playStream.getClient();
		int sendChunkSize = client.getSendChunkSize();

		checkWorkBuffer(sendChunkSize);

		AMFPacket switchAudioPacket = new AMFPacket((byte)8,playStream.getSrc(),0);
		if (switchAudioPacket != null)
		{
			sentArr[0] += 0;
			sentArr[1]++;
			sendLen += packetOutput(outStream,playStream,switchAudioPacket,timecode,audioObj,workBuffer,sendChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket switchVideoPacket = null;
		
		// The low nibble of an FLV video tag's first byte is the codec id.
		int videoCodecId = videoFirstByte & 0x0f;
		if (videoCodecId == 7 || videoCodecId == 12)			
		{
			switchVideoPacket = new AMFPacket((byte)9,playStream.getSrc(),5);
			if (switchVideoPacket != null)
			{
				// Five-byte FLV video body: upper nibble 1 marks a key frame with the same codec
				// id, packet type 2 is end of sequence, and three zero bytes give a zero
				// composition offset.
				byte[] block = new byte[5];
				block[0] = (byte)(16 + (byte)(videoFirstByte & 0x0f));
				block[1] = 2;
				block[2] = 0;
				block[3] = 0;
				block[4] = 0;

				switchVideoPacket.addData(block,0,block.length);
			}
		}
		
		if (switchVideoPacket != null)
		{
			sentArr[2] += switchVideoPacket.getSize();
			sentArr[3]++;
			sendLen += packetOutput(outStream,playStream,switchVideoPacket,timecode,videoObj,workBuffer,sendChunkSize);
			videoObj.setNew(true);
		}
		
		sendLen += playStream.sendPlayStatus(outStream,timecode,1,0,0);
		sendLen += playStream.sendPlayStart(outStream, playStream.getName(), true, true, timecode, null);
		
		if (switchAudioPacket != null)
		{
			sentArr[0] += 0;
			sentArr[1]++;
			sendLen += packetOutput(outStream,playStream,switchAudioPacket,timecode,audioObj,workBuffer,sendChunkSize);
			audioObj.setNew(true);
		}			

		// A data message with a fixed name/value body is written on the data channel just before
		// switchPacket.
		if (switchPacket != null)
		{
			Object queue = null;
			Object info = null;
			ResponseFunction response = new ResponseFunction(playStream.getClient(),playStream.getRespAMFDataObj());
			response.createSeekMessage(JSON.endsWith("", 19 * 19));
			response.setSrc(playStream.getSrc());
			response.setType((byte)18);
			response.setTimecode(timecode);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.indexOf(684 / 217, ""),new AMFDataItem(Base64.indexOf(15 * 55, "")));
			response.addBody(obj);
			sendLen += response.write(outStream,true,sendChunkSize);

			sendLen += packetOutput(outStream,playStream,switchPacket,timecode,dataObj,workBuffer,sendChunkSize);
		}

		AMFPacket videoCodecConfigPacket = null;
		if (videoEndPacket != null)
		{
			byte videoByte = (byte)videoEndPacket.getFirstByte();
			videoCodecConfigPacket = null;

			int videoCodecId2 = videoByte & 0x0f;
			if (videoCodecId2 == 7 || videoCodecId2 == 12)
			{
				videoCodecConfigPacket = new AMFPacket((byte)9,playStream.getSrc(),5);
				if (videoCodecConfigPacket != null)
				{
					byte[] block = new byte[5];
					block[0] = (byte)(16 + (byte)(videoByte & 0x0f));
					block[1] = 2;
					block[2] = 0;
					block[3] = 0;
					block[4] = 0;

					videoCodecConfigPacket.addData(block,0,block.length);
				}
			}
						
			// The end packet is bracketed by enhanced-seek start and end markers only when a
			// config tag was built, which happens only for codec ids 7 and 12.
			if (isEnhancedSeekCapable && videoCodecConfigPacket != null)
			{
				sendLen += packetOutput(outStream,playStream,getEnhanceSeekPacket(playStream, videoByte, true),timecode,videoObj,workBuffer,sendChunkSize);
			}

			if (videoCodecConfigPacket != null)
			{
				sentArr[2] += videoCodecConfigPacket.getSize();
				sentArr[3]++;
				sendLen += packetOutput(outStream,playStream,videoCodecConfigPacket,timecode,videoObj,workBuffer,sendChunkSize);
			}
			sentArr[2] += videoEndPacket.getSize();
			sentArr[3]++;
			sendLen += packetOutput(outStream,playStream,videoEndPacket,timecode,videoObj,workBuffer,sendChunkSize);

			if (isEnhancedSeekCapable && videoCodecConfigPacket != null)
			{
				sendLen += packetOutput(outStream,playStream,getEnhanceSeekPacket(playStream, videoByte, false),timecode,videoObj,workBuffer,sendChunkSize);
			}

			if (audioCodecConfigPacket != null)
			{
				sendLen += packetOutput(outStream,playStream,audioCodecConfigPacket,timecode,videoObj,workBuffer,sendChunkSize);
			}
		}

		return sendLen;
	}

	
	
	/**
	 * Reads tuning properties from the parent stream's properties, each falling back to the
	 * field's current value, so a missing property keeps the default declared above. Values read
	 * here take effect on later play passes; when there are no properties, every field keeps its
	 * default.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.indexOf(68 + 103, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.indexOf(47 * 11, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(JSON.endsWith("", 8 + 71), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.indexOf(610 / 169, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.indexOf(490 / 102, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.indexOf(59 + 15, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.endsWith("", -10 - -28), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.indexOf(11 * 15, ""), behindDropKFrames);
			// The audio drop threshold inherits the configured key-frame threshold before its own
			// property is read, so it only differs when set explicitly.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.indexOf(15 * 47, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(JSON.endsWith("", 112 + 98), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.indexOf(45 * 39, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold =  props.getPropertyInt(Base64.indexOf(63 * 63, ""), referenceWritePacketSizeThreshold);
			referenceWrite =  props.getPropertyBoolean(JSON.endsWith("", 225 / 51), referenceWrite);
			checkBurstCapable =  props.getPropertyBoolean(Base64.indexOf(527 / 175, ""), checkBurstCapable);

			// Timecode tracing is enabled by a property or whenever debug logging is on; it logs
			// each pass's call gap and per-packet drift.
			if (props.getPropertyBoolean(JSON.endsWith("", -50 - 28), (false)) || isDebugLog)
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}

	/**
	 * Per-kind anchors for timecode tracing: wall time and timecode of the latest of the first 30
	 * packets, the last logged timecode, and a count; lastCallTime measures the gap between
	 * passes.
	 */
	private class PacketTimecodeDebug
	{
		long videoTimeMs = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioTimeMs = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		long lastCallTime = -1;
	}
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * Bits 4-5 of the first byte hold the FLV frame type (1 key, 2 inter, 3 disposable); the type
	 * minus one selects a bit of frameFilter. Example: firstByte 0x27 has type 2, so bit 1 is
	 * tested; filter 3 passes it, filter 1 does not. A type of 0 gives a shift of -1, which Java
	 * applies as 31, and none of the filters used here sets that bit.
	 */
	protected boolean testVideoFrame(int frameFilter,int firstByte)
	{
		return ((frameFilter & (1 << (((firstByte & 0x30) >> 4) - 1))) != 0);
	}
	
	/**
	 * Only grows: a buffer already at least sendChunkSize long is kept, so a smaller chunk size
	 * later does not shrink it.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean resetBuffer = false;
		if (workBuffer == null)
		{
			resetBuffer = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			resetBuffer = true;
		}

		if (resetBuffer)
		{
			workBuffer = new byte[sendChunkSize];
		}
	}
	
	/**
	 * Builds a two-byte video command tag: upper nibble 5 is the FLV video info/command frame
	 * type, combined with the stream's codec id, and the second byte is 0 to start client-side
	 * seeking or 1 to end it. Callers send the start marker before and the end marker after the
	 * frames they bracket.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream playStream,int videoByte,boolean startSeek)
	{
		AMFPacket seekEnhanced = new AMFPacket((byte)9,playStream.getSrc(),2);		
		byte[] displayData = new byte[2];
		displayData[0] = (byte)(0x50 | (byte)(videoByte & 0x0f)); 
		displayData[1] = (byte) (startSeek?0:1);
		seekEnhanced.addData(displayData,0,displayData.length);
		return seekEnhanced;
	}

	/**
	 * Used when playLen is zero: sends the latest key frame as a single picture and stops. Order:
	 * play start once, metadata, codec config, seek start, key frame, seek end, an empty audio
	 * tag, an end-of-sequence tag for codec 7 or 12, stop events, play status and play stop.
	 * playlistEnd is then set so later calls send nothing; with no key frame yet, nothing is sent
	 * and the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream playStream,OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] sentArr)
	{
		int sendLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		// Snapshot of the packet counter: packetOutput emits burst start on the first write after
		// it, and the end marker below is only sent if the counter moved.
		startPacketsSent = packetsSent;
		synchronized(lock)
		{
			Client client = (Client)stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			checkWorkBuffer(sendChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(stream.getParent());
			
			AMFPacket keyFramePacket = null;
			
			keyFramePacket = getLastKeyFrame(playStream);
			if (keyFramePacket != null)
			{
				// Every write in this method uses timecode zero.
				long packetTC = 0;
				int videoCodecId = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());

				// Play start is sent once per reset; a play stop still owed from an earlier start
				// is sent first, and the three channel objects are marked new.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						sendLen += stream.getParent().sendPlayStop(outStream,packetTC,stream.getParent().getName());
						sendPlayStop = false;
					}
					sendLen += stream.getParent().sendLivePlayStart(outStream, stream.getParent().getName(), packetTC, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-25 + 47, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.indexOf(-51 - 20, ""),"",200,stream.getParent().getName());
					stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);					
				}

				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = playStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> providerPackets = new ArrayList<AMFPacket>();
						
						metaDataProvider.onStreamStart(providerPackets,0);
						
						if (providerPackets.size() > 0)
						{
							Object queue = null;
							Object info = null;
							ResponseFunction response = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
							response.createSeekMessage(Base64.indexOf(-40 - -30, ""));
							response.setSrc(stream.getParent().getSrc());
							response.setType((byte)18);
							response.setTimecode(packetTC);
							AMFDataObj obj = new AMFDataObj();
							obj.put(JSON.endsWith("", 114 - 96),new AMFDataItem(Base64.indexOf(-23 - 47, "")));
							response.addBody(obj);
							sendLen += response.write(outStream,true,sendChunkSize);
							
							for(AMFPacket dataPacket : providerPackets)
							{
								sendLen += packetOutput(outStream,stream.getParent(),dataPacket,packetTC,dataObj,workBuffer,sendChunkSize);
							}										
						}
					}
					
					AMFPacket videoCodecConfigPacket = null;
					boolean isEnhanceSeek = false;
					if (sendFirstVideoFrame)
					{
						// Codec config is fetched for the key frame's own timecode so it belongs
						// to that frame.
						videoCodecConfigPacket = playStream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
						if (videoCodecConfigPacket != null)
						{
							sendLen += packetOutput(outStream,stream.getParent(),videoCodecConfigPacket,packetTC,videoObj,workBuffer,sendChunkSize);
						}
						sendFirstVideoFrame = false;
						isEnhanceSeek = true;
					}
										
					if (isEnhanceSeek && isEnhancedSeekCapable)
					{
						sendLen += packetOutput(outStream,stream.getParent(),getEnhanceSeekPacket(stream.getParent(), keyFramePacket.getFirstByte(), true),packetTC,videoObj,workBuffer,sendChunkSize);
					}

					sentArr[2] += keyFramePacket.getSize();
					sentArr[3]++;
					sendLen += packetOutput(outStream,stream.getParent(),keyFramePacket,packetTC,videoObj,workBuffer,sendChunkSize);

					if (isEnhanceSeek && isEnhancedSeekCapable)
					{
						sendLen += packetOutput(outStream,stream.getParent(),getEnhanceSeekPacket(stream.getParent(), keyFramePacket.getFirstByte(), false),packetTC,videoObj,workBuffer,sendChunkSize);
					}
					
					// write empty audio frame
					AMFPacket audioEmptyFrame = new AMFPacket((byte)8,playStream.getSrc(),0);
					if (audioEmptyFrame != null)
					{
						sentArr[0] += 0;
						sentArr[1]++;
						sendLen += packetOutput(outStream,stream.getParent(),audioEmptyFrame,packetTC,audioObj,workBuffer,sendChunkSize);
						audioObj.setNew(true);
					}

					// write video end frame
					if (videoCodecId == 7 || videoCodecId == 12)
					{
						AMFPacket videoEndFrame = new AMFPacket((byte)9,playStream.getSrc(),5);
						if (videoEndFrame != null)
						{
							// Fixed end-of-sequence body: 0x17 is key-frame type with codec id 7
							// in the first byte, then packet type 2 and a zero composition offset.
							sentArr[2] += 5;
							sentArr[3]++;
							byte[] endBuffer = new byte[5];
							endBuffer[0] = (byte)0x17;
							endBuffer[1] = (byte)2;
							endBuffer[2] = (byte)0;
							endBuffer[3] = (byte)0;
							endBuffer[4] = (byte)0;
							videoEndFrame.addData(endBuffer,0,endBuffer.length);
							sendLen += packetOutput(outStream,stream.getParent(),videoEndFrame,packetTC,videoObj,workBuffer,sendChunkSize);
						}
					}

					// The stop log event and stop notification fire at most once per play start,
					// guarded by the parent's flag.
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),JSON.endsWith("", 91 + 91),"",200,stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					sendLen += stream.getParent().sendPlayStatus(outStream,packetTC,2,0,0);
					sendLen += stream.getParent().sendPlayStop(outStream,packetTC,stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set even when sendFirstKeyFrame was already false, so once a key frame exists
				// this path is finished until reset.
				playlistEnd = true;
			}
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, stream.getParent());
		
		return sendLen;
	}
	
	/**
	 * Overridable accessor for the play list; playAllInternal reads the packets through it.
	 */
	protected List getPlayPackets(IMediaStream playStream)
	{
		return playStream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream playStream)
	{
		return playStream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream playStream)
	{
		return playStream.getLastPacket();
	}
	
	/**
	 * Walks the list from newest to oldest and returns {last audio timecode, last video timecode},
	 * each -1 if that kind is absent, stopping once both are found. Example: types and timecodes
	 * [9@100, 8@120, 9@140] give {120, 140}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] result = new long[2];
		result[0] = -1;
		result[1] = -1;

		for(int i=playPackets.size()-1;i>=0;i--)
		{
			AMFPacket testPacket = (AMFPacket)playPackets.get(i);
			int packetType = testPacket.getType();
			long packetTC = testPacket.getAbsTimecode();
			
			if (packetType == 8)
			{
				if (result[0] == -1)
					result[0] = packetTC;
			}else if (packetType == 9)
			{
				if (result[1] == -1)
				{
					result[1] = packetTC;
				}
			}
			
			if (result[0] >= 0 && result[1] >= 0)
				break;
		}
		
		return result;
	}

	
	/**
	 * Runs one delivery pass on playStream; if that pass reached the switch point of a pending
	 * switch, it completes the switch by renaming the parent stream to the target, positioning
	 * lastSeq just before the target's key frame, clearing the switch, and running a second pass
	 * on the target stream in the same call. Burst end is sent once covering both passes.
	 */
	protected int playAll(IMediaStream playStream,OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] sentArr)
	{
		int sendLen = 0;
		startPacketsSent = packetsSent;
		sendLen += playAllInternal(playStream, outStream, audioObj, videoObj, dataObj, sentArr);
		IMediaStream switchedStream = null;
		
		LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
		
		// final live switch
		if (livePlayerSwitch != null && livePlayerSwitch.switchTimecodeFound)
		{
			// Re-arms the switch notice and both first-frame flags so the target's codec config
			// precedes its first audio and video.
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is the key frame's sequence minus one, so start = lastSeq -
			// firstSeq + 1 on the target list lands exactly on the key frame.
			lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;
			((MediaStream)stream.getParent()).setJustName(livePlayerSwitch.getName());
			switchedStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
			stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}
		
		if (switchedStream != null)
		{
			sendLen += playAllInternal(switchedStream, outStream, audioObj, videoObj, dataObj, sentArr);
		}
				
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, stream.getParent());
		
		return sendLen;
	}

	/**
	 * The main delivery pass. Under the lock it resumes after lastSeq, may hold back until the
	 * buffer fills, may choose an instant-on key frame, estimates client lag from write trackers
	 * to set a frame filter, and advances any pending switch. It then rebases and writes each
	 * packet, adding start, switch, codec config and enhanced-seek extras where needed, returns
	 * the bytes written and stores a LiveTracker for the next pass's lag estimate.
	 */
	protected int playAllInternal(IMediaStream playStream,OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] sentArr)
	{
		int sendLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		int lastSendAudioLen = -1;
		int lastSendVideoLen = -1;
		
		// Client receive settings are read under the parent stream's monitor, separately from
		// lock, and the same values are used for the whole pass.
		synchronized(stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		long callTime = System.currentTimeMillis();

		// Logs the wall-clock gap since the previous pass when tracing is on; the first pass logs
		// 0.
		if (timecodeDebug != null)
		{
			long callDelta = 0;
			if (timecodeDebug.lastCallTime >= 0)
				callDelta = callTime - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = callTime;
			
			String logStr = JSON.endsWith("", -23 - 14) + stream.getParent().getContextStr() + JSON.endsWith("", 66 + 54) + callDelta;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}

		synchronized(lock)
		{
			LivePlayerSwitch livePlayerSwitch = liveSwitch.get();

			List playPackets = getPlayPackets(playStream);
			
			AMFPacket lastKeyFrame = playStream.getLastKeyFrame();

			// Client capabilities are re-evaluated once after each reset; a client reporting live
			// repeater capabilities forces original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(stream.getParent());
				
				IClient connClient = stream.getParent().getClient();
				if (connClient != null)
				{
					if (connClient.getLiveRepeaterCapabilities() > 0)
						sendOriginalTimecodes = true;
				}
				checkStreamProperties = false;
			}
			
			Client client = (Client)stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			// Starts with all frame types allowed; narrowed below by lag and by the client's
			// receiveVideoFPS setting.
			int frameFilter = 7;
			
			long lastTCDiff = 0;
			boolean sendDroppedAudio = false;
			AMFPacket keyFramePacket = null;
			LiveTracker liveTracker = null;
			
			ClientWriteListener writeListener = client.getWriteListener();
			// Tracker key is a fixed prefix plus the stream's src, so each stream on the client
			// keeps its own tracker entry.
			String writeTrackerName = Base64.indexOf(58 - 24, "") + stream.getParent().getSrc();
			int i;
			
			int packetListCount = playPackets.size();
			
			// Labeled block: break packetBlock abandons the pass without sending, leaving lastSeq
			// unchanged for the next pass.
			packetBlock:
			if (packetListCount == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				
				// hold connecting until buffer size should be reached
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBuffer = true;
			
					long bufferTime = Math.min((long)stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = callTime;
					else if ((callTime - waitForBufferFillStarTime) > bufferTime)
					{
						if (!waitForBufferKeyFrame)
							waitForBuffer = false;
					}
					
					if (waitForBuffer && bufferTime > 0)
					{
						long packetTCDiff = ((AMFPacket)playPackets.get(packetListCount - 1)).getAbsTimecode() - firstPacket.getAbsTimecode() ;
						if (packetTCDiff < bufferTime)
							break packetBlock;

						// With waitForBufferKeyFrame and no last key frame on the stream, type 9
						// packets are counted up to three; finding more than two ends the pass
						// without sending.
						if (waitForBufferKeyFrame)
						{
							if (lastKeyFrame == null)
							{
								int keyFrameCount = 0;
								for(i=0;i<packetListCount;i++)
								{
									AMFPacket bufferPacket = (AMFPacket)playPackets.get(i);
									int bufferType = bufferPacket.getType();
									if (bufferType == 9)
									{
										keyFrameCount++;

										if (keyFrameCount > 2)
											break;
									}								
								}

								if (keyFrameCount > 2)
									break packetBlock;
							}
						}
					}				
				}
				
				long firstSeq = firstPacket.getSeq();
				
				// Resume index from sequence numbers. Example: first packet seq 100 and lastSeq
				// 104 give start 5; a lastSeq older than the list gives a negative value, clamped
				// to 0.
				int start = lastSeq == -1 ? 0 : (int)(lastSeq - firstSeq + 1);
				if (start < 0)
					start = 0;

				if (start < packetListCount)
				{
					// HOLD PLAY UNTIL BUFFER TIME
					if (((!bufferEmptyOnce) || (waitForBufferFill)) && instantOn && sendFirstKeyFrame)
					{
						long lastPacketTC = -1;
						
						int buffer1Index = -1;
						trackerBufferTime = 0;
						long streamBufferTime = stream.getParent().getBufferTime();
						
						for(i=packetListCount-1;i>=0;i--)
						{
							AMFPacket testPacket = (AMFPacket)playPackets.get(i);

							int packetType = testPacket.getType();
							
							if (packetType != 9 && packetType != 8)
								continue;

							long packetTC = testPacket.getAbsTimecode();
							if (lastPacketTC == -1)
							{
								lastPacketTC = packetTC;
							}
							else
							{
								if (buffer1Index == -1)
									trackerBufferTime = lastPacketTC - packetTC;
								
								if (buffer1Index == -1 && (lastPacketTC - packetTC) > streamBufferTime)
									buffer1Index = i;
							}
							
							if (packetType == 9)
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(testPacket);
								if (isEnhancedSeekCapable)
								{
									if (buffer1Index != -1 && isKeyFrame)
									{
										keyFramePacket = testPacket;
										
										if (instantOnBufferTime <= 0)
											break;
										
										if ((lastPacketTC - packetTC) >= instantOnBufferTime)
											break;
									}
								}
								else if (isKeyFrame)
								{
									keyFramePacket = testPacket;
								}
							}	
							
							if (!isEnhancedSeekCapable && buffer1Index != -1)
								break;
						}
						
						if (buffer1Index < 0)
							buffer1Index = 0;						
						start = buffer1Index;
					}
									
					// A gap between lastSeq and the list's first packet means packets left the
					// buffer unsent, so video resumes only at a key frame.
					if (start == 0 && (lastSeq != -1 && ((AMFPacket)playPackets.get(start)).getSeq() != (lastSeq + 1)))
						waitForKeyFrame = true;
					
					LiveTracker writeTracker = null;

					// The write listener's last tracker carries the LiveTracker of the pass whose
					// bytes it reports, giving the source timecodes that write covers.
					ClientResponseTracker currentTracker = writeListener.getLastTracker();
					if (currentTracker != null)
						writeTracker = (LiveTracker)currentTracker.getInfo(writeTrackerName);
					
					if (writeTracker != null && lastSentLiveTracker != null)
					{
						// Trackers from before the current start are ignored. The client position
						// is interpolated by bytes sent: firstTC 1000, lastTC 2000 and 3000 of
						// 6000 bytes sent give 1500. With 6000 last queued and trackerBufferTime
						// 500, lag is 6000 - 1500 - 500 = 4000, above the defaults of 3000 for
						// audio and key frames, so audio is dropped and frameFilter becomes 0.
						if (writeTracker.trackerSeq >= trackerStartSeq)
						{
							long writeTLen = currentTracker.getSent();
							long writeTrackerTotalLen = currentTracker.getSize();
							long estimatedTC = writeTracker.firstTC + (((writeTracker.lastTC - writeTracker.firstTC) * writeTLen) / writeTrackerTotalLen);
							lastTCDiff = lastSentLiveTracker.lastTC - estimatedTC - trackerBufferTime;
							
							if(!disableLowBandwidthThrottling)
							{
								if (lastTCDiff > behindDropAudio)
									sendDroppedAudio = true;
								if (lastTCDiff > behindDropKFrames)									
									frameFilter = 0;
								else if (lastTCDiff > behindDropPFrames)
									frameFilter = 1;
								else if (lastTCDiff > behindDropDFrames)
									frameFilter = 3;
							}
														
							// Logs only when the filter changes.
							if (lastTCFilter != frameFilter)
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", 1049 / 150) + writeTrackerName + JSON.endsWith("", 41 + 104) + lastTCFilter + "" + frameFilter + Base64.indexOf(15 + 63, "") + lastTCDiff + Base64.indexOf(1 + 82, "") + lastSentLiveTracker.lastTC + JSON.endsWith("", 1194 / 184) + writeTracker.lastTC + JSON.endsWith("", 1022 / 220) + trackerBufferTime + JSON.endsWith("", 16 - -57) + lastTC);
							lastTCFilter = frameFilter;
						}
					}
					
					lastTCOffset = lastTCDiff;
					
					// enforce behind filter
					int behindFilter = receiveVideoFPS;
					
					// A receiveVideoFPS of -2 drops disposable frames and -3 keeps only key
					// frames, never loosening a stricter lag filter; -3 also waits for the next
					// key frame.
					if (behindFilter < -1)
					{
						if (behindFilter == -2 && frameFilter == 7)
							frameFilter = 3;
						else if (behindFilter == -3 && (frameFilter == 7 || frameFilter == 3))
						{
							frameFilter = 1;
							waitForKeyFrame = true;
						}
					}
					
					long packetTC = 0;
					int sendByteCount = 0;
					long lastSeqSent = -1;
					AMFPacket videoCodecConfigPacket = null;
					AMFPacket audioCodecConfigPacket = null;
					
					// Largest gap between the two streams' newest timecodes that still counts as
					// aligned when choosing the switch mode.
					int preSwitchFrameIndex = 300;
					if (livePlayerSwitch != null)
					{
						IMediaStream targetStream = stream.getParent().getStreams().getStream(livePlayerSwitch.getName());
						List targetPackets = null;

						if (targetStream != null)
							targetPackets = targetStream.getPlayPackets();
							
						long switchMotion = 0;
						
						// Switch mode is chosen once per switch. Transition 12, or a missing or
						// empty target, gives mode 1 with offset 0. Otherwise the
						// smaller-magnitude of the available audio and video deltas between the
						// streams' newest packets decides: audio 250 and video -400 give 250,
						// within 300, so mode 0 with offset 0; audio 5000 and video 5200 give
						// 5000, so mode 1 with offset 5000.
						if (livePlayerSwitch.switchMode == -1)
						{
							if (livePlayerSwitch.getPlayerTransition() == 12)
								livePlayerSwitch.switchMode = 1;
							
							if (livePlayerSwitch.switchMode == -1)
							{
								livePlayerSwitch.switchMode = 1;
								
								if (targetPackets != null && targetPackets.size() > 0)
								{
									long[] currentLastTCArr = getLastPacketTimecodes(playPackets);									
									long[] targetLastTCArr = getLastPacketTimecodes(targetPackets);
									
									long audioDelta = -1;
									boolean audioDeltaSet = false;
									
									long videoDelta = -1;
									boolean videoDeltaSet = false;
									if (currentLastTCArr[0] >= 0 && targetLastTCArr[0] >= 0)
									{
										audioDelta = targetLastTCArr[0] - currentLastTCArr[0];
										audioDeltaSet = true;
									}
									if (currentLastTCArr[1] >= 0 && targetLastTCArr[1] >= 0)
									{
										videoDelta = targetLastTCArr[1] - currentLastTCArr[1];
										videoDeltaSet = true;
									}
									if (audioDeltaSet && videoDeltaSet)
									{
										if (Math.abs(videoDelta) < Math.abs(audioDelta))
											switchMotion = videoDelta;
										else
											switchMotion = audioDelta;
									}
									else if (videoDeltaSet)
										switchMotion = videoDelta;
									else
										switchMotion = audioDelta;
									
									if (Math.abs(switchMotion) <= preSwitchFrameIndex)
										livePlayerSwitch.switchMode = 0;
								}
							}
							
							switch (livePlayerSwitch.switchMode)
							{
								case 0:
									livePlayerSwitch.switchTimecodeOffset = 0;
									break;
								
								case 1:
									livePlayerSwitch.switchTimecodeOffset = switchMotion;
									break;
							}
						}
						
						// read target packets
						if (livePlayerSwitch.lastSeq == -1 && targetPackets != null)
						{
							int listCount = targetPackets.size();			
							if (listCount > 0)
							{
								long lastATC = -1;
								long firstATC = -1;
								long lastVTC = -1;
								long firstVTC = -1;
								
								for(i=start;i<packetListCount;i++)
								{
									AMFPacket listPacket = (AMFPacket)playPackets.get(i);
									int listPacketType = listPacket.getType();
									long packetTC1 = listPacket.getAbsTimecode();
									if (listPacketType == 8)
									{
										if (firstATC == -1)
											firstATC = packetTC1;
										lastATC = packetTC1;
									}else if (listPacketType == 9)
									{
										if (firstVTC == -1)
											firstVTC = packetTC1;
										lastVTC = packetTC1;
									}
								}
								long maxLen = Math.max(lastVTC - firstVTC, lastATC - firstATC);
								firstVTC = -1;
								lastVTC =-1;
								firstATC = -1;
								lastATC =-1;
								
								int sendIndex = -1;
								for(i=listCount-1;i>=0;i--)
								{
									AMFPacket listPacket = (AMFPacket)targetPackets.get(i);	
									int listPacketType = listPacket.getType();
									long packetTC1 = listPacket.getAbsTimecode();
									if (listPacketType == 8)
									{
										if (lastATC == -1)
											lastATC = packetTC1;
										else if ((lastATC - packetTC1) >= maxLen)
										{
											sendIndex = i;
											break;
										}
									}else if (listPacketType == 9)
									{
										if (lastVTC == -1)
											lastVTC = packetTC1;
										else if ((lastVTC - packetTC1) >= maxLen)
										{
											sendIndex = i;
											break;
										}
									}
								}
								
								if (sendIndex < 0)
									sendIndex = 0;
								
								AMFPacket switchPacket = (AMFPacket)targetPackets.get(sendIndex);
								livePlayerSwitch.lastSeq = switchPacket.getSeq();
							}
						}
						
						// lookup next key video frame on target stream
						if (livePlayerSwitch.lastSeq >= 0 && livePlayerSwitch.switchVideoKeyFrameSeq < 0 && targetPackets != null)
						{
							int listCount = targetPackets.size();			
							if (listCount > 0)
							{
								long firstTargetSeq = ((AMFPacket)targetPackets.get(0)).getSeq();
								int startTarget = livePlayerSwitch.lastSeq == -1 ? 0 : (int)(livePlayerSwitch.lastSeq - firstTargetSeq + 1);									
								if (startTarget < 0)
									startTarget = 0;

								if (startTarget < listCount)
								{
									for(i=startTarget;i<listCount;i++)
									{
										AMFPacket listPacket = (AMFPacket)targetPackets.get(i);
										long seqValue = listPacket.getSeq();
										int listPacketType = listPacket.getType();
										livePlayerSwitch.lastSeq = seqValue;
										
										if (listPacketType == 9 && FLVUtils.isVideoKeyFrame(listPacket))
										{
											listPacket.getFirstByte();
											
											long packetTC1 = listPacket.getAbsTimecode();
											
											livePlayerSwitch.switchVideoKeyFrameSeq = seqValue - 1;
											livePlayerSwitch.switchTimecodeTarget = packetTC1 + livePlayerSwitch.switchTimecodeOffset;
										}
									}
								}								
							}
						}
					}

					// force video change
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}
					
					checkWorkBuffer(sendChunkSize);

					for(i=start;i<packetListCount;i++)
					{
						AMFPacket packet = (AMFPacket)playPackets.get(i);
						AMFObj sendObj = null;
						long packetTC1 = packet.getAbsTimecode();
						packetTC = 0;
						int packetType = packet.getType();
						sendByteCount = 0;

						// stop at the switch point of a pending live switch
						if (livePlayerSwitch != null)
						{
							if (packetType == 9 && livePlayerSwitch.switchVideoKeyFrameSeq >= 0 && packetTC1 >= livePlayerSwitch.switchTimecodeTarget && !livePlayerSwitch.switchTimecodeFound)
								livePlayerSwitch.switchTimecodeFound = true;

							if (livePlayerSwitch.switchTimecodeFound)
								break;
						}

						switch(packetType)
						{
							case 8:

								// Audio is skipped while lagging past behindDropAudio. Timecodes
								// are rebased on the first sent packet of any kind: a first packet
								// at 50000 becomes 0, one at 50040 becomes 40; packets older than
								// the first come out negative and are dropped.
								if (receiveAudio)
								{
									if (sendDroppedAudio)
										break;
									
									if (firstPacketTC == -1)
									{
										firstPacketTC = packetTC1;
										packetTC = 0;
									}
									else
									{
										packetTC = packetTC1 - firstPacketTC;
									}
									
									if (sendOriginalTimecodes)
										packetTC = packetTC1;
									
									if (packetTC < 0)
										break;
									
									sendObj = audioObj;
									lastTC = packetTC;

									sendByteCount = packet.getSize();

									lastAudioTC = packetTC;
									// sentArr slots: 0 and 1 audio bytes and count, 2 and 3 video,
									// 4 and 5 data, 6 and 7 video removed by the frame filter.
									sentArr[0] += sendByteCount;
									sentArr[1]++;
								}
								break;

							case 9:
								int firstByte = packet.getFirstByte();
								int videoCodecId2 = FLVUtils.getVideoCodec(firstByte);
								
								// Codec 7 or 12 video passes even when the client declines video,
								// but then only as a clone truncated to at most five bytes.
								if (receiveVideo || videoCodecId2 == 7 || videoCodecId2 == 12)							
								{
									boolean sendFrame = frameFilter == 7;
									if (!sendFrame)
										sendFrame = testVideoFrame(frameFilter,firstByte);

									if (sendFrame)
									{
										// Non-key frames are skipped until a key frame clears
										// waitForKeyFrame.
										if (waitForKeyFrame)
										{
											if (!FLVUtils.isVideoKeyFrame(packet))
												break;
											else
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", 49 * 29));
											
											waitForKeyFrame = false;
										}
										
										if (firstPacketTC == -1)
										{
											firstPacketTC = packetTC1;
											packetTC = 0;
										}
										else
										{
											packetTC = packetTC1 - firstPacketTC;
										}

										if (sendOriginalTimecodes)
											packetTC = packetTC1;
										
										if (packetTC < 0)
											break;
										
										sendObj = videoObj;
										lastTC = packetTC;

										if (!receiveVideo && (videoCodecId2 == 7 || videoCodecId2 == 12))											
										{
											int truncSize = Math.min(packet.getSize(),5);
											packet = packet.clone();
											packet.truncatePacket(truncSize);
										}
										
										sendByteCount = packet.getSize();

										lastVideoTC = packetTC;
										sentArr[2] += sendByteCount;
										sentArr[3]++;
									}
									else
									{
										// Frames removed by the filter are counted in slots 6 and
										// 7 instead of the video slots and are not written.
										sendByteCount = packet.getSize();

										sentArr[6] += sendByteCount;
										sentArr[7]++;										
									}
								}
								break;

							// Types 15 and 18 are data messages; unlike audio and video, a
							// negative rebased timecode is clamped to 0 rather than dropped.
							case 15:
							case 18:
								
								if (firstPacketTC == -1)
								{
									firstPacketTC = packetTC1;
									packetTC = 0;
								}
								else
								{
									packetTC = packetTC1 - firstPacketTC;
								}

								if (sendOriginalTimecodes)
									packetTC = packetTC1;
								
								if (packetTC < 0)
									packetTC = 0;
								
								sendObj = dataObj;
								lastTC = packetTC;

								lastDataTC = packetTC;
								sentArr[4] += packet.getSize();
								sentArr[5]++;
								break;
										
							default:
								// Other packet types are logged and not sent.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.endsWith("", 468 / 100) + packet.getType());
								break;
						}

						// Each counted packet, filtered video included, feeds the eight-slot size
						// ring; the slot about to be overwritten is subtracted from the total
						// first.
						if (sendByteCount > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];							
							avgPacketSizeTotal += sendByteCount;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = sendByteCount;
							avgPacketSizeCount++;
						}
						
						if (sendObj != null)
						{
							// Start messages go out just before the first packet actually sent,
							// using that packet's rebased timecode.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									sendLen += stream.getParent().sendPlayStop(outStream,packetTC,stream.getParent().getName());
									sendPlayStop = false;
								}
								sendLen += stream.getParent().sendLivePlayStart(outStream, stream.getParent().getName(), packetTC, sendOriginalTimecodes ? (0) : (firstPacketTC) );
								sentPlayStart = true;
								sendPlayStop = true;
								
								stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(114 + 47, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.indexOf(21 * 55, ""),"",200,stream.getParent().getName());
								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);					
							}

							// After a completed switch, the first packet of the new stream is
							// preceded by a switch notice and the new stream's metadata packets.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								sendLen += stream.getParent().sendLivePlaySwitch(outStream, playStream.getName(), packetTC);
								
								IMediaStreamMetaDataProvider metaDataProvider = playStream.getMetaDataProvider();
								List<AMFPacket> providerPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(providerPackets,packet.getAbsTimecode());		
								if (providerPackets.size() > 0)
								{
									for(AMFPacket dataPacket : providerPackets)
									{
										sendLen += packetOutput(outStream,stream.getParent(),dataPacket,packetTC,dataObj,workBuffer,sendChunkSize);
									}										
								}
							}
							
							// One tracker per pass, spanning the source timecodes of the first and
							// last packet sent.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = packetTC1;
							}
							liveTracker.lastTC = packetTC1;

							boolean isEnhanceSeek2 = false;

							// First-key-frame setup before the first sent packet: a data message
							// and metadata, then the chosen key frame with its codec config. The
							// instant-on pick is used when present (outputFilter true), otherwise
							// the stream's last key frame; the key frame is skipped when the
							// client declines video.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = playStream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> providerPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(providerPackets,packet.getAbsTimecode());
									
									if (providerPackets.size() > 0)
									{
										Object queue = null;
										Object info = null;
										ResponseFunction response = new ResponseFunction(stream.getParent().getClient(),stream.getParent().getRespAMFDataObj());
										response.createSeekMessage(Base64.indexOf(940 / 151, ""));
										response.setSrc(stream.getParent().getSrc());
										response.setType((byte)18);
										response.setTimecode(packetTC);
										AMFDataObj obj = new AMFDataObj();
										obj.put(Base64.indexOf(315 / 98, ""),new AMFDataItem(JSON.endsWith("", 3 * 43)));
										response.addBody(obj);
										sendLen += response.write(outStream,true,sendChunkSize);
										
										for(AMFPacket dataPacket : providerPackets)
										{
											sendLen += packetOutput(outStream,stream.getParent(),dataPacket,packetTC,dataObj,workBuffer,sendChunkSize);
										}										
									}
								}
							
								videoCodecConfigPacket = null;
								isEnhanceSeek2 = false;
								
								// true when the key frame was picked from the buffered packets
								boolean outputFilter = true;
								
								if (keyFramePacket == null)
								{
									keyFramePacket = getLastKeyFrame(playStream);
									outputFilter = false;
								}

								if (!receiveVideo)
									keyFramePacket = null;

								if (keyFramePacket != null)
								{
									if (sendFirstVideoFrame)
									{
										videoCodecConfigPacket = playStream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
										if (videoCodecConfigPacket != null)
										{
											sendLen += packetOutput(outStream,stream.getParent(),videoCodecConfigPacket,packetTC,sendObj,workBuffer,sendChunkSize);
										}
										sendFirstVideoFrame = false;
										isEnhanceSeek2 = true;
									}
										
									if (isEnhanceSeek2 && isEnhancedSeekCapable)
									{
										sendLen += packetOutput(outStream,stream.getParent(),getEnhanceSeekPacket(stream.getParent(), keyFramePacket.getFirstByte(), true),packetTC,sendObj,workBuffer,sendChunkSize);
									}
	
									sentArr[2] += keyFramePacket.getSize();
									sentArr[3]++;
									sendLen += packetOutput(outStream,stream.getParent(),keyFramePacket,packetTC,videoObj,workBuffer,sendChunkSize);
									videoObj.setNew(true);
									
									int packetCodec = FLVUtils.getVideoCodec(keyFramePacket);									
									
									// With enhanced seek and an instant-on key frame, the video
									// frames after it up to the current packet are also sent,
									// stamped with the current timecode, inside the seek markers.
									// For codec 7 or 12 each is cloned and its composition offset
									// in bytes 2-4 is shifted by its timecode difference: offset
									// 40, frame at 1000, current at 1200 gives -160. Other codecs
									// skip disposable frames.
									if (isEnhancedSeekCapable)
									{									
										long seqDiff = keyFramePacket.getSeq() - firstSeq + 1;
										
										int checkSeq = (int)seqDiff;
										if (outputFilter)
											waitForKeyFrame = false;
										
										if (outputFilter && (checkSeq >= 0 && checkSeq < packetListCount))
										{
											int kSent = 0;
											for(int k=checkSeq;k<i;k++)
											{
												AMFPacket keyPacket = (AMFPacket)playPackets.get(k);
												if (keyPacket.getType() == 9)
												{
													if ((packetCodec == 7 || packetCodec == 12) && keyPacket.getSize() >= 5)
													{
														keyPacket = keyPacket.clone(true);
														byte[] clonePacketData = keyPacket.getData();
														int newRel = (int)(FLVUtils.getVideoTimecodeOffset(clonePacketData) + (keyPacket.getAbsTimecode() - packet.getAbsTimecode()));
														BufferUtils.intToByteArray(newRel,clonePacketData,2,3);
													}
													else if (FLVUtils.getFrameType(keyPacket.getFirstByte()) == 3)
														continue;
													
													kSent++;
													sentArr[2] += keyPacket.getSize();
													sentArr[3]++;
													sendLen += packetOutput(outStream,stream.getParent(),keyPacket,packetTC,videoObj,workBuffer,sendChunkSize);
												}
											}
										}
									}									

									if (isEnhanceSeek2 && isEnhancedSeekCapable)
									{
										sendLen += packetOutput(outStream,stream.getParent(),getEnhanceSeekPacket(stream.getParent(), keyFramePacket.getFirstByte(), false),packetTC,sendObj,workBuffer,sendChunkSize);
									}
									isEnhanceSeek2 = false;
								}

								// Only trackers from this start onward are used for lag
								// estimation.
								trackerStartSeq = liveTracker.trackerSeq; 
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio)
								{
									sendLen += stream.getParent().sendLivePlaySeek(outStream,stream.getParent().getName(),packetTC);
								}
								
								AMFPacket singleAudioPacket = new AMFPacket((byte)8,playStream.getSrc(),0);
								if (singleAudioPacket != null)
								{
									sentArr[0] += 0;
									sentArr[1]++;
									
									sendLen += packetOutput(outStream,stream.getParent(),singleAudioPacket,packetTC,audioObj,workBuffer,sendChunkSize);
								}
								
								lastReceiveAudio = receiveAudio;
							}

							// The first audio packet is preceded by an empty audio tag and the
							// audio config; the first video packet, when the key-frame step did
							// not send config, gets its config and enhanced-seek markers around
							// it.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (packetType == 8 && sendFirstAudioFrame)
								{
									AMFPacket singleAudioPacket = new AMFPacket((byte)8,playStream.getSrc(),0);
									if (singleAudioPacket != null)
									{
										sentArr[0] += 0;
										sentArr[1]++;
										
										sendLen += packetOutput(outStream,stream.getParent(),singleAudioPacket,packetTC,audioObj,workBuffer,sendChunkSize);
										audioObj.setNew(true);
									}

									audioCodecConfigPacket = playStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (audioCodecConfigPacket != null)
									{
										sendLen += packetOutput(outStream,stream.getParent(),audioCodecConfigPacket,packetTC,sendObj,workBuffer,sendChunkSize);
									}
									sendFirstAudioFrame = false;
								}
								else if (packetType == 9 && sendFirstVideoFrame)
								{
									videoCodecConfigPacket = playStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (videoCodecConfigPacket != null)
									{
										sendLen += packetOutput(outStream,stream.getParent(),videoCodecConfigPacket,packetTC,sendObj,workBuffer,sendChunkSize);
									}
									sendFirstVideoFrame = false;
									isEnhanceSeek2 = true;
								}								
							}
							
							// Tracing: the first 30 packets of each kind only set the anchor;
							// later ones log drift = anchor wall time + (timecode - anchor
							// timecode) - now. Example: anchor 10000 at timecode 1000, packet 3000
							// logged at 11500 gives 500; a positive value means timecodes ran
							// ahead of the wall clock since the anchor.
							if (timecodeDebug != null)
							{
								long nowTime = System.currentTimeMillis();
								
								if (packetType == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioTimeMs = nowTime;
										timecodeDebug.audioFirstTC = packetTC;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = packetTC;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
										String byteSizeStr = StringUtils.intToStr(packet.getSize(), 5);
										long delta = (timecodeDebug.audioTimeMs + (packetTC - timecodeDebug.audioFirstTC));
										delta -= nowTime;
										String deltaStr = delta + "";
										if (delta > 0)
											deltaStr = " " + delta;
										long packetDelta = packetTC - timecodeDebug.audioLastTC;
										
										String logStr = JSON.endsWith("", 1131 / 201) + stream.getParent().getContextStr() + Base64.indexOf(62 - 15, "") + firstByteStr + JSON.endsWith("", -55 - -39) + byteSizeStr + JSON.endsWith("", 2 - 60) + packetTC + ""+packetDelta+ ""+nowTime+ ""+deltaStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
											
										timecodeDebug.audioLastTC = packetTC;
									}
								}
								else if (packetType == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoTimeMs = nowTime;
										timecodeDebug.videoFirstTC = packetTC;
										timecodeDebug.videoLastTC = packetTC;
										timecodeDebug.videoCount++;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
										String byteSizeStr = StringUtils.intToStr(packet.getSize(), 5);
										long delta = (timecodeDebug.videoTimeMs + (packetTC - timecodeDebug.videoFirstTC));
										delta -= nowTime;
										String deltaStr = delta + "";
										if (delta > 0)
											deltaStr = " " + delta;
										long packetDelta = packetTC - timecodeDebug.videoLastTC;
										
										String logStr = JSON.endsWith("", -54 - -11) + stream.getParent().getContextStr() + Base64.indexOf(79 + 10, "") + firstByteStr + JSON.endsWith("", 283 / 41) + byteSizeStr + JSON.endsWith("", 45 * 35) + packetTC + ""+packetDelta+ ""+nowTime+ ""+deltaStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										
										timecodeDebug.videoLastTC = packetTC;
									}
								}
							}
							
							if (isEnhanceSeek2 && isEnhancedSeekCapable)
							{
								sendLen += packetOutput(outStream,stream.getParent(),getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), true),packetTC,sendObj,workBuffer,sendChunkSize);
							}

							sendLen += packetOutput(outStream,stream.getParent(),packet,packetTC,sendObj,workBuffer,sendChunkSize);

							if (isEnhanceSeek2 && isEnhancedSeekCapable)
							{
								sendLen += packetOutput(outStream,stream.getParent(),getEnhanceSeekPacket(stream.getParent(), packet.getFirstByte(), false),packetTC,sendObj,workBuffer,sendChunkSize);
							}									
						}
						
						// lastSeqSent advances even for skipped packets, so dropped frames are not
						// retried in the next pass.
						lastSeqSent = packet.getSeq();
						
						// A positive playLen ends playback at the first packet whose rebased
						// timecode reaches it, sending stop status and play stop and setting
						// playlistEnd.
						if (playLen > 0.0)
						{
							if (packetTC >= Math.round(playLen))
							{
								if (stream.getParent().isSendPlayStopLogEvent())
								{
									stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.indexOf(851 / 206, ""),"",200,stream.getParent().getName());
									stream.getParent().notifyActionStop();
								}
								
								sendLen += stream.getParent().sendPlayStatus(outStream,packetTC,2,0,0);
								sendLen += stream.getParent().sendPlayStop(outStream,packetTC,stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}
					}
					
					// After a pass that kept only key frames or no video, the next video must
					// start on a key frame.
					if (frameFilter == 0 || frameFilter == 1)
						waitForKeyFrame = true;

					if (lastSeqSent != -1)
						lastSeq = lastSeqSent;
				}
			}
			
			// referenceWrite is recomputed only once more than 16 packets have been counted. With
			// the default threshold 500, an average of 600 enables it and 400 disables it; a
			// threshold of 0 or less leaves it unchanged.
			long thresholdValue = 0;
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				thresholdValue = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (thresholdValue >= referenceWritePacketSizeThreshold) ? true : false;
			}

			if (isDebugLog)
			{
				long nowTime2 = System.currentTimeMillis();
				long deltaTime = lastSendTime == -1 ? 0 : nowTime2 - lastSendTime;
				lastSendTime = nowTime2;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", 56 + 103) + stream.getParent().getClientId() + JSON.endsWith("", 45 - 43) + sendLen + ""+thresholdValue+Base64.indexOf(29 - -54, "") + frameFilter+JSON.endsWith("", 1 + 51) + deltaTime+Base64.indexOf(86 + 72, "") + lastTCDiff+Base64.indexOf(63 * 37, "") + referenceWrite);
			}

			if (liveTracker != null)
			{
				// The tracker is stored on the write listener's pending tracker under the stream's
				// key, and a later pass reads it back through getLastTracker; lastSentLiveTracker
				// keeps it for the lag formula.
				liveTracker.totalLen = sendLen;

				lastSentLiveTracker = liveTracker;
				writeListener.getPendingTracker().putInfo(writeTrackerName,liveTracker);
			}
		}

		return sendLen;
	}
	
	/**
	 * A playLen of exactly zero selects the single key frame path; any other value, including the
	 * default -1, streams continuously.
	 */
	public int play(IMediaStream playStream,OutputStream outStream,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,long[] sentArr)
	{
		if (playLen == 0.0)
		{
			return playKeyFrame(playStream,outStream,audioObj,videoObj,dataObj,sentArr);
		}
		return playAll(playStream,outStream,audioObj,videoObj,dataObj,sentArr);
	}
	
	/**
	 * Looks the source stream up by the parent's name on each call, so a rename by a switch is
	 * followed; returns 0 when closed or not found.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,long[] sentArr)
	{
		int sendLen = 0;

		if (!stream.getParent().isOpen())
			return sendLen;

		IMediaStream playStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (playStream != null)
			sendLen += play(playStream,outStream,audioObj,videoObj,dataObj,sentArr);

		return sendLen;
	}

	public boolean play(IMediaStream inStream)
	{
		if (!stream.getParent().isOpen())
			return false;
		return true;
	}
	
	/**
	 * Reports whether the named stream exists; stream-not-found is sent at most once until a reset
	 * re-arms sendStreamNotFound.
	 */
	public boolean play()
	{
		boolean result = false;
		IMediaStream playStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (playStream == null && sendStreamNotFound)
		{
			stream.getParent().sendStreamNotFound(stream.getParent().getName());
		}
		sendStreamNotFound = false;		
		if (playStream != null)
			result = true;
		return result;
	}

	public void pause(int flag,long timecode)
	{
		
	}
	
	public void pauseRaw(int flag,long timecode)
	{
		
	}
	
	/**
	 * Only forgets the read position; other state stays until a reset.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Returns the player to its pre-start state under the lock, dropping any pending switch. With
	 * calcCurrentSEQ, lastSeq is set to the stream's newest packet so the next pass sends only
	 * packets that arrive afterwards rather than the buffered backlog.
	 */
	protected void resetInternal(boolean full,boolean calcCurrentSEQ)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (calcCurrentSEQ)
			{
				IMediaStream lastStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (lastStream != null)
				{
					AMFPacket lastPacket = getLastPacket(lastStream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}
	
	/**
	 * Logs a pending stop event once, with lastTC as a global log value, then resets without
	 * positioning at the newest packet, so the next pass starts from the buffer.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(155 / 48, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),JSON.endsWith("", 62 - -64),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true,false);
	}
	
	/**
	 * Same stop logging as resetNoLookup, but lastSeq is positioned at the stream's newest packet.
	 */
	public void reset(boolean full)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(46 - 3, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),JSON.endsWith("", -62 - -54),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(full,true);
	}
	
	public void seek(int keyFrame)
	{
		
	}
	
	/**
	 * Only the numeric start, length and transition are kept; the length chooses between single
	 * key frame and continuous play.
	 */
	public void setName(String name,String start,String duration,String title,double dblStart,double dblLen,int transition)
	{
		playStart = dblStart;
		playLen = dblLen;
		playTransition = transition;
	}

	public void setBufferTime(int bufferTime)
	{
		
	}
	
	/**
	 * Schedules a switch: when the stream type's properties enable name mapping, the name is first
	 * mapped through the media caster utilities. The new LivePlayerSwitch replaces any pending one
	 * and is acted on by the next playAllInternal pass.
	 */
	public void switchName(String streamName, String start, String duration, String baseName, double dblStart, double dblLen, int transition)
	{
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

		String streamType = stream.getParent().getStreamType();

		boolean mapKeys = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			WMSProperties streamProperties = streamItem.getProperties();
			mapKeys = streamProperties.getPropertyBoolean(Base64.indexOf(41 - -12, ""), mapKeys);
		}
		
		if (mapKeys)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), streamName );

		liveSwitch.set(new LivePlayerSwitch(streamName, baseName, transition));
	}
	
	public void switchPlay()
	{
		
	}
	
	public void stopName(String streamName, String start, String duration, String baseName, double dblStart, double dblLen, int transition)
	{
		
	}
	
	public void interruptPlay()
	{
		
	}
	
	public void startPlay()
	{
		
	}

	public double length()
	{
		return 0;
	}
	
	public long size()
	{
		return 0;
	}

	public void shutdown()
	{
		 
	}
	
	/**
	 * Publishes the last sent timecode, clamped to at least 0, as a global log value unless a
	 * value is already set.
	 */
	public void updateLoggingValues()
	{
		long logBytes = lastTC;
		if (logBytes < 0)
			logBytes = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.indexOf(-33 - -18, ""))) 
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-5 + 36, ""), new Long(logBytes));
	}
	
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Mask recorded at the last tracker-based lag check; the receiveVideoFPS adjustments made
	 * later in the pass are not included.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
