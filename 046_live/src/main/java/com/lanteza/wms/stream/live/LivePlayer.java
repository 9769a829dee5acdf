/*
 * Streams the packets of one live media stream to the client's output stream and returns the
 * number of bytes written on each call. A play length of zero selects playKeyFrame, which sends
 * only the newest keyframe between start and stop status messages. Any other length selects
 * playAll and playAllInternal, which resume from the last sequence number, wait for the buffer to
 * fill, can start at an older keyframe, drop frames when the client lags, and carry out the switch
 * that switchName requests. State shared across calls is guarded by lock, and resetInternal puts
 * it back to its starting values.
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

public class LivePlayer
    implements ILivePlayer
{
	/**
	 * Play wrapper whose parent is the media stream that owns the client; it is used for open
	 * checks, status messages, chunk size and stream lookups.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packet write; checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet examined, or after a lookup reset the newest packet in
	 * the stream; -1 makes the next pass start at index 0 of the play list.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; later outgoing timecodes are offsets from it
	 * unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first keyframe preamble (metadata, codec config, keyframe) has gone out; it
	 * also gates buffer-fill waiting and instant-on.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * When true, the next playAllInternal pass probes the client's capabilities again and then
	 * clears the flag.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart makes sure the live play-start message is sent only once; sendPlayStop, once
	 * set, puts a play-stop in front of the next play-start after a reset.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While set, video packets are skipped until a keyframe arrives, so that the decoder restarts
	 * on a complete picture.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Most recent lag estimate in milliseconds beyond the needed buffering, published through
	 * getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video frame filter used on the previous pass; 7 lets every frame type through.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Records the first and last absolute timecodes of one batch of packets. The batch is attached
	 * to the client's write tracker, so a later pass can estimate how far playback has progressed
	 * from the share of bytes already sent.
	 */
	protected class LiveTracker
	{
		public long totalLen=0;
		public long firstTC=-1;
		public long lastTC=-1;
		public long trackerSeq=0;

		public LiveTracker()
		{
			// Numbers come from the outer instance's counter and so only increase; trackers
			// numbered below trackerStartSeq come from before the current start and are ignored.
			trackerSeq = ++trackerSeqSource;
		}
	}
	/**
	 * Tracker of the most recent batch; its lastTC is the newest timecode handed to the client.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	protected long trackerSeqSource = 0;
	/**
	 * Timecode span of buffered packets found by the instant-on scan; it is subtracted from the
	 * measured lag because that much delay is expected.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first pass that waited for the buffer to fill; -1 until then.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on how long buffer filling may hold back the start.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds beyond the expected buffering. Past D only frame types 1 and
	 * 2 pass, past P only type 1 passes, past K no video passes, and past the audio threshold
	 * audio is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	protected double playStart = 0.0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor for all per-session playback state; setLock lets another object share it.
	 */
	protected Object lock = new Object();
	/**
	 * Pending stream switch set by switchName, possibly from another thread; playAll clears it
	 * once the switch point is reached or resetInternal clears it.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
    protected boolean sendOriginalTimecodes = false;
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * Passed to StreamUtils.packetOutput; playAllInternal recalculates it from the average packet
	 * size when the threshold is positive.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight nonzero packet sizes; avgPacketSizeTotal holds their running sum and
	 * avgPacketSizeCount the number of sizes added so far.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	private boolean burstCheckEnabled = true;

	/**
	 * Per-type baselines for the optional log that compares packet timecodes with wall-clock time;
	 * the first 30 packets of each type reset the baseline.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastPlayTime = -1;
	}

	/**
	 * Non-null only when init enabled timecode logging.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	public LivePlayer(IMediaStreamPlay stream)
    {
    	this.stream = stream;
    }
    
    public Object getLock()
	{
		return lock;
	}
    
    public void setLock(Object lock)
	{
		this.lock = lock;
	}

    /**
     * Returns true only when the stream has a client whose testFlashVersion, given an empty
     * version list, returns zero or more; isBurstCapable uses the same test.
     */
    protected boolean isEnhancedSeekCapable(IMediaStream mediaStream)
    {
        IClient client = mediaStream.getClient();
        if (client != null)
            if (client.testFlashVersion(new int[]{}) >= 0)
                return true;
        return false;
    }
    
    protected boolean isBurstCapable(IMediaStream mediaStream)
    {
        IClient client = mediaStream.getClient();
        if (client != null)
            if (client.testFlashVersion(new int[]{}) >= 0)
                return true;
        return false;
    }

    /**
     * Writes the stream's burst-start marker; outputs whose protocol is 4 go through the session's
     * wrapWrite. Write exceptions are swallowed, so a failed marker does not stop packet output.
     */
    protected void sendBurstStart(OutputStream outputStream, IMediaStream mediaStream)
    {
        if (!isBurstCapable)
            return;

        byte[] burstStatStopPacket = mediaStream.getBurstStartStop(true);
        try
        {
            if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
                IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstStatStopPacket, 0, burstStatStopPacket.length);
            else
                outputStream.write(burstStatStopPacket);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Closes a burst opened by sendBurstStart, using the same protocol handling and silent
     * failure.
     */
    protected void sendBurstEnd(OutputStream outputStream, IMediaStream mediaStream)
    {
        if (!isBurstCapable)
            return;

        byte[] burstStatStopPacket = mediaStream.getBurstStartStop(false);
        try
        {
            if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
                IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, burstStatStopPacket, 0, burstStatStopPacket.length);
            else
                outputStream.write(burstStatStopPacket);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends one packet. When no packet has gone out yet in the current batch (startPacketsSent
     * equals packetsSent), it first opens a burst; callers compare the two counters afterwards to
     * decide whether to close it.
     */
    protected int packetOutput(
            OutputStream outputStream
            ,IMediaStream mediaStream
            ,AMFPacket seekPacket
            ,long timecode
            ,AMFObj amfObj
            ,byte[] workBuffers
            ,int sendTrunkSize)
    {
        if (startPacketsSent == packetsSent)
            sendBurstStart(outputStream, mediaStream);
        packetsSent++;
        return StreamUtils.packetOutput(outputStream, mediaStream, seekPacket, timecode, amfObj, workBuffers, sendTrunkSize, referenceWrite);
    }
    /**
     * Writes a switch transition in a fixed order: empty audio header, a 5-byte AVC packet when
     * the video codec is 7, play status 1, play start, another audio header, an optional seek
     * notification with seekPacket, and then startPacket bracketed by enhanced-seek packets,
     * followed by codecConfigPacket.
     */
    protected int doSwitch(
    		IMediaStream mediaStream,
    		OutputStream outputStream,
    		AMFObj audioObj, 
    		AMFObj videoObj, 
    		AMFObj dataObj,
    		long[] totals, 
    		long timecode, 
    		byte videoFirstByte,
            AMFPacket seekPacket,
            AMFPacket codecConfigPacket,
            AMFPacket startPacket
    		)
    {
		int totalLen = 0;
        Client client = (Client)mediaStream.getClient();
        // The client's chunk size sets both the buffer size and how packets are split on output.
        int sendTrunkSize = (int)client.getSendChunkSize();
		
		checkWorkBuffer(sendTrunkSize);
		
		AMFPacket audioHeaderPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
		if (audioHeaderPacket != null)
		{
			totals[0] += 0;
			totals[1] += 1;
			totalLen += packetOutput(outputStream, mediaStream, audioHeaderPacket, timecode, audioObj, workBuffer, sendTrunkSize);
			audioObj.setNew(true);
		}
		
		// The low nibble of the first video byte holds the codec id; for example 0x17 gives codec
		// 7, which is the only codec that gets the extra 5-byte packet.
		int videoCodec = videoFirstByte & 0x0f;
		AMFPacket headerPacket = null;
   		if (videoCodec == 7)
		{
			headerPacket = new AMFPacket(9, mediaStream.getSrc(), 5);
			if (headerPacket != null)
			{
				byte[] data = new byte[5];
				// With codec 7 this byte becomes 0x17: frame type 1 in the high nibble and the
				// codec in the low nibble.
				data[0] = (byte)(0x10 + videoCodec); // keyframe
				data[1] = 2; // is AVC keyframe
				data[2] = 0;
				data[3] = 0;
				data[4] = 0;
				headerPacket.addData(data, 0, data.length);
			}
   		}
		
		if (headerPacket != null)
		{
			totals[2] += headerPacket.getSize();
			totals[3] += 1;
			totalLen += packetOutput(outputStream, mediaStream, headerPacket, timecode, videoObj, workBuffer, sendTrunkSize);
			videoObj.setNew(true);
		}
		
		// Play status code 1 goes out between the header packets and the play-start message.
		totalLen += mediaStream.sendPlayStatus(outputStream, timecode, 1, 0, 0);
		
		totalLen += mediaStream.sendPlayStart(outputStream, mediaStream.getName(), true, true, timecode, null);

    	if (audioHeaderPacket != null)
		{
			totals[0] += 0;
			totals[1] += 1;
			totalLen += packetOutput(outputStream, mediaStream, audioHeaderPacket, timecode, audioObj, workBuffer, sendTrunkSize);
			audioObj.setNew(true);
		}
          
		if (seekPacket != null)
		{
    	    // The notification is a type-18 data message carrying one property, and it is written
    	    // before the seek packet.
    	    String seekCommand = Base64.endsWith(-49 - 57, "");
    	    String passedMessage = Base64.endsWith(57 * 13, "");
    	    ResponseFunction seekResponseFunction = null;
    		seekResponseFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
    		seekResponseFunction.createSeekMessage(seekCommand);
    		seekResponseFunction.setSrc(mediaStream.getSrc());
    		seekResponseFunction.setType(18);
    		seekResponseFunction.setTimecode(timecode);
    		
            AMFDataObj seekTimecodeObj = new AMFDataObj();
       		seekTimecodeObj.put(Base64.endsWith(-63 - 19, ""), new AMFDataItem(passedMessage));
       		seekResponseFunction.addBody(seekTimecodeObj);
    		
      		totalLen += seekResponseFunction.write(outputStream, true, sendTrunkSize);
		
			totalLen += packetOutput(outputStream, mediaStream, seekPacket, timecode, dataObj, workBuffer, sendTrunkSize);
		}
		
        if (startPacket != null)
        {
       		// The codec is taken from startPacket itself, because it can differ from
       		// videoFirstByte.
       		int firstByte = startPacket.getFirstByte();
         	int videoCodecNow = (firstByte & 0x0f);
			AMFPacket codecConfigHeaderPacket = null;
       		if (videoCodecNow == 7)
       		{
       			codecConfigHeaderPacket = new AMFPacket(9, mediaStream.getSrc(), 5);
       			if (codecConfigHeaderPacket != null)
       			{
       				byte[] data = new byte[5];
       				data[0] = (byte)(0x10 + videoCodecNow); // keyframe
       				data[1] = 2; // is AVC keyframe
       				data[2] = 0;
       				data[3] = 0;
       				data[4] = 0;
       				codecConfigHeaderPacket.addData(data, 0, data.length);
       			}
       		}
        	if (isEnhancedSeekCapable)
			{
        		if (codecConfigHeaderPacket != null)
					totalLen += packetOutput(outputStream, mediaStream, getEnhanceSeekPacket(mediaStream, firstByte, true), timecode, videoObj, workBuffer, sendTrunkSize);
			}
        	if (codecConfigHeaderPacket != null)
			{
				totals[2] += codecConfigHeaderPacket.getSize();
				totals[3] += 1;
				totalLen += packetOutput(outputStream, mediaStream, codecConfigHeaderPacket, timecode, videoObj, workBuffer, sendTrunkSize);
			}

			totals[2] += startPacket.getSize();
			totals[3] += 1;
			totalLen += packetOutput(outputStream, mediaStream, startPacket, timecode, videoObj, workBuffer, sendTrunkSize);
			if (isEnhancedSeekCapable)
			{
				if (codecConfigHeaderPacket != null)
					totalLen += packetOutput(outputStream, mediaStream, getEnhanceSeekPacket(mediaStream, firstByte, false), timecode, videoObj, workBuffer, sendTrunkSize);
			}
			
			// Codec configuration is sent only after the start packet and its closing
			// enhanced-seek packet.
			if (codecConfigPacket != null)
    			totalLen += packetOutput(outputStream, mediaStream, codecConfigPacket, timecode, videoObj, workBuffer, sendTrunkSize);
		}
		
        return totalLen;
	}

	public void init(IMediaStream mediaStream, MediaStreamMap streams)
    {
        // Every setting defaults to the field's current value, so a missing property leaves the
        // constructor default unchanged.
        WMSProperties props = stream.getParent().getProperties();

        isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

        if (props != null)
        {
            disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.startsWith("", -58 - 16), disableLowBandwidthThrottling);

            instantOn = props.getPropertyBoolean(Base64.endsWith(57 * 35, ""), instantOn);
            instantOnBufferTime = props.getPropertyInt(Base64.endsWith(37 * 57, ""), instantOnBufferTime);

            waitForBufferFill = props.getPropertyBoolean(Base64.endsWith(51 + 87, ""), waitForBufferFill);
            waitForBufferKeyFrame = props.getPropertyBoolean(Base64.endsWith(48 + 58, ""), waitForBufferKeyFrame);

            behindDropDFrames = props.getPropertyInt(JSON.startsWith("", 115 + 11), behindDropDFrames);
            behindDropPFrames = props.getPropertyInt(JSON.startsWith("", -9 - 15), behindDropPFrames);
            behindDropKFrames = props.getPropertyInt(JSON.startsWith("", 840 / 179), behindDropKFrames);
            // The audio drop threshold follows the keyframe threshold unless its own property is
            // present.
            behindDropAudio = behindDropKFrames;
            behindDropAudio = props.getPropertyInt(JSON.startsWith("", 1181 / 204), behindDropAudio);

            maximumLiveLatency = props.getPropertyInt(JSON.startsWith("", 81 - 66), maximumLiveLatency);
            
         	sendOriginalTimecodes = props.getPropertyBoolean(JSON.startsWith("", 26 + 2), sendOriginalTimecodes);

         	referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.startsWith("", 17 * 51), referenceWritePacketSizeThreshold);
         	referenceWrite = props.getPropertyBoolean(Base64.endsWith(1530 / 241, ""), referenceWrite);
            burstCheckEnabled = props.getPropertyBoolean(Base64.endsWith(158 / 52, ""), burstCheckEnabled);

         	// Timecode logging starts when its property is true or when debug logging is on for
         	// this class.
         	if (props.getPropertyBoolean(Base64.endsWith(19 * 25, ""), false) || isDebugLog)
         	{
         		timecodeDebug = new PacketTimecodeDebug();
         	}
        }
    }
    
	/**
	 * Reads the frame type from bits 4–5 and tests bit (type − 1) of the filter. For example, 0x27
	 * gives type 2, which passes filter 3 (binary 011) but not filter 1; type 3 fails both.
	 */
	protected boolean testVideoFrame(int videoFilter, int firstByte)
	{
		int frameType = (firstByte & 0x30) >> 4;
		if ((videoFilter & (1 << (frameType - 1))) != 0)
			return true;
		return false;
	}
	
	/**
	 * The buffer is replaced only when it is missing or shorter than the chunk size, so the
	 * largest chunk size seen so far is kept.
	 */
	protected void checkWorkBuffer(int sendTrunkSize)
	{
		boolean required = false;
		if (workBuffer == null)
			required = true;
		else if (workBuffer.length < sendTrunkSize)
			required = true;
		if (required)
			workBuffer = new byte[sendTrunkSize];
	}

    /**
     * Builds a 2-byte video packet whose first byte is 0x50 OR the codec (0x57 for codec 7);
     * callers send it with first=true before a keyframe and with first=false after it.
     */
    protected AMFPacket getEnhanceSeekPacket(IMediaStream mediaStream, int videoFirstByte, boolean first)
    {
        AMFPacket enhanceSeekPacket = new AMFPacket(9, mediaStream.getSrc(), 2);
        byte[] data = new byte[2];
        data[0] = (byte)(0x50 | (byte)(videoFirstByte & 0x0F)); // Enhanced seek header
        data[1] = (byte)(first ? 0 : 1); // seek code end marker
        enhanceSeekPacket.addData(data, 0, data.length);
        return enhanceSeekPacket;
    }

	/**
	 * Keyframe-only mode for a play length of zero. Within a burst it sends the live play start,
	 * metadata behind a seek message, video codec config, the newest keyframe, empty audio and AVC
	 * header packets, and then play status 2 and play stop, all at timecode 0. It then sets
	 * playlistEnd, so later calls return 0 until a reset.
	 */
	protected int playKeyFrame(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Marks the batch start so that the first packetOutput opens a burst and the check at the
		// end closes it.
		startPacketsSent = packetsSent;

		synchronized (lock)
        {
            Client client = (Client)stream.getParent().getClient();
			int sendTrunkSize = (int)client.getSendChunkSize();
			checkWorkBuffer(sendTrunkSize);

            isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());

            if (burstCheckEnabled)
                isBurstCapable = isBurstCapable(stream.getParent());

			int lastVideoCodec = -1;
	        
    		// With no keyframe buffered yet, nothing is sent and playlistEnd stays false, so a
    		// later call tries again.
    		AMFPacket lastKeyFrame = getLastKeyFrame(mediaStream);
    		if (lastKeyFrame == null)
    			return 0;

			// Every message in this mode carries relative timecode 0.
			long timecodeDiff = 0;
			int videoCodec = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());

			// Play start is sent once per reset, preceded by a stop when an earlier session left
			// sendPlayStop set; all three channels are then marked new.
			if (!sentPlayStart)
			{
				if (sendPlayStop)
				{
					totalLen += stream.getParent().sendPlayStop(outputStream, timecodeDiff, stream.getParent().getName());
					sendPlayStop = false;
				}
				
				totalLen += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), timecodeDiff, firstPacketTC);
                sentPlayStart = true;
				sendPlayStop = true;
				stream.getParent().setSendPlayStopLogEvent(true);
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-45 - -48, ""), new Long(0));
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.endsWith(815 / 179, ""), "", 200, stream.getParent().getName());

				stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

				dataObj.setNew(true);
				audioObj.setNew(true);
				videoObj.setNew(true);
			}

            if (sendFirstKeyFrame)
            {
            	IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
            	if (metaDataProvider != null)
            	{
                	List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
                	metaDataProvider.onStreamStart(metaDataPackets, 0);
                	if (metaDataPackets.size() > 0)
                	{
                	    String seekCommand = JSON.startsWith("", 23 - -36);
                	    String passedMessage = Base64.endsWith(25 * 7, "");
                	    ResponseFunction seekResponseFunction = null;
                		seekResponseFunction = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
                		seekResponseFunction.createSeekMessage(seekCommand);
                		seekResponseFunction.setSrc(stream.getParent().getSrc());
                		seekResponseFunction.setType(18);
                		seekResponseFunction.setTimecode(timecodeDiff);
                		
                        AMFDataObj seekTimecodeObj = new AMFDataObj();
                   		seekTimecodeObj.put(Base64.endsWith(11 * 15, ""), new AMFDataItem(passedMessage));
                   		seekResponseFunction.addBody(seekTimecodeObj);
                		
                		totalLen += seekResponseFunction.write(outputStream, true, sendTrunkSize);

                		for(AMFPacket metaDataPacket : metaDataPackets)
                		{
                			totalLen += packetOutput(outputStream, stream.getParent(), metaDataPacket, timecodeDiff, dataObj, workBuffer, sendTrunkSize);
                		}            		
                	}
            	}
            	
            	boolean firstVideoCodecInfoSent = false;
				// Video codec config is sent once per reset, and only then are enhanced-seek
				// markers placed around the keyframe.
				if (sendFirstVideoFrame)
				{
					AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
					if (videoCodecConfigPacket != null)
						totalLen += packetOutput(outputStream, stream.getParent(), videoCodecConfigPacket, timecodeDiff, videoObj, workBuffer, sendTrunkSize);
					sendFirstVideoFrame = false;
					firstVideoCodecInfoSent = true;
				}

	       		int videoFirstByte = lastKeyFrame.getFirstByte();
				if (firstVideoCodecInfoSent)
				{
		        	if (isEnhancedSeekCapable)
						totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), videoFirstByte, true), timecodeDiff, videoObj, workBuffer, sendTrunkSize);
				}
				
				totals[2] += lastKeyFrame.getSize();
				totals[3] += 1;
				totalLen += packetOutput(outputStream, stream.getParent(), lastKeyFrame, timecodeDiff, videoObj, workBuffer, sendTrunkSize);

				if (firstVideoCodecInfoSent)
				{
					if (isEnhancedSeekCapable)
						totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), videoFirstByte, false), timecodeDiff, videoObj, workBuffer, sendTrunkSize);
				}

				{
					AMFPacket headerPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
					if (headerPacket != null)
					{
						totals[0] += 0;
						totals[1] += 1;
						totalLen += packetOutput(outputStream, stream.getParent(), headerPacket, timecodeDiff, audioObj, workBuffer, sendTrunkSize);
						audioObj.setNew(true);
					}
				}

				{
					AMFPacket headerPacket = null;
					if (videoCodec == 7)
					{
						headerPacket = new AMFPacket(9, mediaStream.getSrc(), 5);
						if (headerPacket != null)
						{
							totals[2] += 5;
							totals[3] += 1;
							byte[] data = new byte[5];
							// A fixed 0x17 is used because this branch runs only when the
							// keyframe's codec is 7.
							data[0] = 0x17; // keyframe
							data[1] = 2; // is AVC keyframe
							data[2] = 0;
							data[3] = 0;
							data[4] = 0;
							headerPacket.addData(data, 0, data.length);
			        		totalLen += packetOutput(outputStream, stream.getParent(), headerPacket, timecodeDiff, videoObj, workBuffer, sendTrunkSize);
						}
					}
				}

				// The stop log event and stop notification fire only when play start armed them
				// and nothing has consumed them yet.
				if (stream.getParent().isSendPlayStopLogEvent())
				{
					stream.getParent().setSendPlayStopLogEvent(false);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.endsWith(1061 / 207, ""), "", 200, stream.getParent().getName());
					stream.getParent().notifyActionStop();
				}

				totalLen += stream.getParent().sendPlayStatus(outputStream, timecodeDiff, 2, 0, 0);
				
				totalLen += stream.getParent().sendPlayStop(outputStream, timecodeDiff, stream.getParent().getName());
				sendPlayStop = false;
				sendFirstKeyFrame = false;	        		
            }	        
			
			// Set even when the keyframe had already been sent, which keeps this mode to a single
			// delivery.
			playlistEnd = true;
        }
		
		if(startPacketsSent != packetsSent)
		    sendBurstEnd(outputStream, stream.getParent());

		return totalLen;
	}
	
	
	protected List getPlayPackets(IMediaStream mediaStream)
	{
		return mediaStream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream mediaStream)
	{
		return mediaStream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream mediaStream)
	{
		return mediaStream.getLastPacket();
	}

	/**
	 * Walks the list from the newest packet and keeps the first audio (8) and video (9) absolute
	 * timecodes it meets, stopping once both are known; a missing type stays -1. For [v100, a110,
	 * v120, d130] the result is {110, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		final long[] timecodes = new long[2];
		long videoTC = -1;
		long audioTC = -1;

		for(int i = packets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);

			final int type = packet.getType();
			final long timeCode = packet.getAbsTimecode();

			if (type == 8)
			{
				if (audioTC == -1)
				{
					audioTC = timeCode;
				}
			}
			else 
			{
				if (type == 9)
				{
					if (videoTC == -1)
					{
						videoTC = timeCode;
					}
				}
			}

			if (audioTC >= 0 && videoTC >= 0)
			{
				break;
			}
		}

		timecodes[0] = audioTC;
		timecodes[1] = videoTC;

		return timecodes;
	}

	/**
	 * Runs one pass inside a burst. When that pass reached the pending switch's target, the player
	 * is renamed to the new stream, positioned just before its chosen keyframe, and a second pass
	 * over the new stream starts in the same call.
	 */
	protected int playAll(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalLen = 0;
		
		startPacketsSent = packetsSent;

		totalLen += playAllInternal(mediaStream, outputStream, audioObj, videoObj, dataObj, totals);
		IMediaStream switchStream = null;

		LivePlayerSwitch mySwitch = liveSwitch.get();
		if (mySwitch != null)
		{
			if (mySwitch.switchTimecodeFound)
			{
				// Codec headers are sent again for the new stream, and the next sent packet
				// triggers a play-switch message.
				sendPlaySwitch = true;
				sendFirstAudioFrame = true;
				sendFirstVideoFrame = true;
				// The keyframe sequence number minus one is stored, so the next pass computes a
				// start index that points exactly at that keyframe.
				lastSeq = mySwitch.switchVideoKeyFrameSeq;
				((MediaStream)stream.getParent()).setJustName(mySwitch.getName());
				switchStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				stream.getParent().getPlayer().switchPlay();
				liveSwitch.set(null);
			}
		}

		if (switchStream != null)
		{
			totalLen+=playAllInternal(switchStream, outputStream, audioObj, videoObj, dataObj, totals);
		}	    
	    
		if(startPacketsSent != packetsSent)
		    sendBurstEnd(outputStream, stream.getParent());
		return totalLen;
	}
	
	/**
	 * Sends every buffered packet after lastSeq that the current filters accept, rewriting
	 * timecodes relative to the first packet sent. On the first keyframe it can first wait for the
	 * buffer, pick an earlier start, and send a metadata and keyframe preamble. It returns 0
	 * without writing when the stream is closed or playback has ended.
	 */
	protected int playAllInternal(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;
		
		boolean paused = true;
		boolean playing = true;
		int lastVideoCodec = -1;

		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;
		
		// The receive flags are read once under the parent's monitor, so the whole pass works with
		// one consistent set.
		synchronized(stream.getParent())
		{
			receiveAudio = stream.getParent().isReceiveAudio();
			receiveVideo = stream.getParent().isReceiveVideo();
			receiveVideoFPS = stream.getParent().getReceiveVideoFPS();
		}

		long curTime = System.currentTimeMillis();
		
		// Logs the wall-clock gap since the previous pass, at debug or info level depending on the
		// logger.
		if (timecodeDebug != null)
		{
			long wallDiff=0;
			if (timecodeDebug.lastPlayTime >= 0)
				wallDiff = curTime - timecodeDebug.lastPlayTime;
    		timecodeDebug.lastPlayTime = curTime;
    		String logLine = Base64.endsWith(394 / 97, "")+stream.getParent().getContextStr()+JSON.startsWith("", 46 + 118)+wallDiff;
			if (isDebugLog)
	    		WMSLoggerFactory.getLogger(null).debug(logLine);
			else
	    		WMSLoggerFactory.getLogger(null).info(logLine);
		}

		synchronized (lock)
        {
			LivePlayerSwitch mySwitch = liveSwitch.get();
			List playPackets = getPlayPackets(mediaStream);
    		AMFPacket lastKeyFrame = mediaStream.getLastKeyFrame();
	        
	        // Capabilities are probed once per reset; a client that reports live repeater
	        // capabilities is given absolute timecodes from then on.
	        if (checkStreamProperties)
	        {
	            isEnhancedSeekCapable = isEnhancedSeekCapable(stream.getParent());

	            if (burstCheckEnabled)
	                isBurstCapable = isBurstCapable(stream.getParent());

				IClient client = stream.getParent().getClient();
	        	if (client != null)
	        		if (client.getLiveRepeaterCapabilities() > 0)
	        			sendOriginalTimecodes = true;

	        	checkStreamProperties = false;
	        }
	        
			Client client = (Client)stream.getParent().getClient();
			int sendTrunkSize = (int)client.getSendChunkSize();
			// Starts at 7 (every frame type) and can be lowered by lag or by the receive-FPS
			// setting.
			int videoFilter = 7;
			
			boolean disableAudio = false;
			
			long timeDiffSubNeededBuffering = 0;
			
			AMFPacket instantOnKeyFrame = null;
			
			LiveTracker curLiveTracker = null;
	        ClientWriteListener clientWriteListener = client.getWriteListener();
			// Key under which this stream's trackers are stored in the client's response trackers;
			// it includes the stream's src.
			String sessionKey = JSON.startsWith("", 61 * 21)+stream.getParent().getSrc();
			int startSize = playPackets.size();

			// An empty buffer is recorded so that instant-on is skipped later unless buffer-fill
			// waiting is enabled.
			if (startSize == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket packet = (AMFPacket)playPackets.get(0);
				boolean bufferFilled = true;
				
				// Buffer waiting applies only before the first keyframe and uses min(bufferTime,
				// maximumLiveLatency). For example, with a 3000 ms buffer time and 8000 ms latency
				// cap, sending waits until the buffered packets span 3000 ms.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForBufferFull = true;
					long actualBufferTime = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);
					
					// After waiting longer than that span, the wait ends regardless of buffer
					// content unless waitForBufferKeyFrame is set.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = curTime;
					else if ((curTime - waitForBufferFillStarTime) > actualBufferTime)
					{
						if (!waitForBufferKeyFrame)
							waitForBufferFull = false;
					}

					if (waitForBufferFull && actualBufferTime > 0)
					{
						AMFPacket startPacket = (AMFPacket)playPackets.get(0);
						AMFPacket endPacket = (AMFPacket)playPackets.get(startSize - 1);
						if ((endPacket.getAbsTimecode() - startPacket.getAbsTimecode()) < actualBufferTime)
						{
							bufferFilled = false;
						}
						// Keep waiting while video arrives but no keyframe is known yet
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							// Counts type-9 packets and stops at three; more than two video
							// packets while no last keyframe is known keeps the wait going.
							int keyFrames = 0;
							for(int i=0; i<startSize; i++)
							{
					  			AMFPacket chkPacket = (AMFPacket)playPackets.get(i);
								if (chkPacket.getType() == 9)
								{
					  				if ((++keyFrames) > 2)
					  					break;
								}
							}
							
							if (keyFrames > 2)
							{
								bufferFilled = false;
							}
						}
					}
				}

				if (bufferFilled)
				{
				// Resumes right after lastSeq. For example, with firstSeq 100 and lastSeq 104,
				// index 5 (sequence 105) is next; when lastSeq is older than the buffer, the
				// negative result is clamped to 0.
				long firstSeq = packet.getSeq();
				int startSeq = 0;
				if (lastSeq == -1)
					startSeq = 0;
				else
					startSeq = (int)((lastSeq - firstSeq)+1);
				if (startSeq < 0)
					startSeq = 0;
				
				// An index at or beyond the list size means no new packets, so nothing is sent
				// this pass.
				if (startSeq < startSize)
				{
		        	// Instant-on scans audio and video from the newest packet back to the first
		        	// index older than bufferTime. Non-enhanced clients stop there, keeping the
		        	// oldest keyframe seen. Enhanced clients keep scanning for a keyframe at or
		        	// before that index, and further back while it is less than
		        	// instantOnBufferTime behind the newest.
		        	if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						long lastTC = -1;
						int instantOnStartSeq = -1;
						trackerBufferTime = 0;
						long maxBufferTC = stream.getParent().getBufferTime();
						for(int i=startSize-1; i > -1; i--)
						{
				  			AMFPacket chkPacket = (AMFPacket)playPackets.get(i);
				  			int type = chkPacket.getType();
				  			boolean isAudioOrVideo = false;
				  			if (type == 9 || type == 8)
				  				isAudioOrVideo = true;
				  			if (!isAudioOrVideo)
				  				continue;
				  			
				  			long curTC = chkPacket.getAbsTimecode();
				  			if (lastTC == -1)
				  			{
				  				lastTC=curTC;
				  			}
				  			else
				  			{
				  				if (instantOnStartSeq == -1)
				  					trackerBufferTime = lastTC - curTC;
				  				if (instantOnStartSeq == -1 && (lastTC - curTC) > maxBufferTC)
				  				{
				  					instantOnStartSeq = i;
				  				}
				  			}
				  			if (type == 9)
				  			{
				  				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(chkPacket);
				  				if (isEnhancedSeekCapable)
				  				{
				  					if (instantOnStartSeq != -1 && isKeyFrame)
				  					{
				  						instantOnKeyFrame = chkPacket;
				  						
				  					    if (instantOnBufferTime > 0)
				  					    {
				  					        if (!(lastTC - curTC >= instantOnBufferTime))
				  					            continue;
				  					    }
				  						break;
				  					}
				  				}
				  				else
				  				{
				  					if (isKeyFrame)
				  						instantOnKeyFrame = chkPacket;
				  				}
				  			}
				  			
				  			if (isEnhancedSeekCapable)
				  				continue;

				  			if (instantOnStartSeq != -1)
				  				break;
						}
						
						// When the buffer spans less than bufferTime, the pass starts at index 0.
						if (instantOnStartSeq < 0)
							instantOnStartSeq = 0;
						
						startSeq = instantOnStartSeq;
					}

		        	// Starting at index 0 when the first buffered sequence is not lastSeq + 1
		        	// means packets were lost from the buffer, so video restarts at a keyframe.
		        	if (startSeq == 0 && (lastSeq != -1 && ((AMFPacket)playPackets.get(startSeq)).getSeq() != lastSeq+1))
		        	{
	        			waitForKeyFrame = true;
		        	}
		        	
		        	// Estimates lag from the client's last completed tracker. For example, with
		        	// firstTC 1000, lastTC 2000, 3000 of 6000 bytes sent, and a last sent TC of
		        	// 5000, the estimate is playedTC 1500 and lag 3500; minus 1000 of buffering
		        	// that leaves 2500, so with default thresholds only keyframes are sent and
		        	// audio stays.
		        	ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
		        	
		        	LiveTracker liveTracker = null;
		        	if (lastTracker != null)
		        		liveTracker = (LiveTracker)lastTracker.getInfo(sessionKey);
		        	if (liveTracker != null && lastSentLiveTracker != null && liveTracker.trackerSeq >= trackerStartSeq)
		        	{
		        		long tracked = lastTracker.getSent();
		        		long trackerSize = lastTracker.getSize();
		        		long playedTC = liveTracker.firstTC + ((liveTracker.lastTC - liveTracker.firstTC) * tracked / trackerSize);
		        		long timeDiff = lastSentLiveTracker.lastTC - playedTC;
		        		timeDiffSubNeededBuffering = timeDiff - trackerBufferTime;
		        		if (!disableLowBandwidthThrottling)
		        		{
			        		if (timeDiffSubNeededBuffering > behindDropAudio)
			        			disableAudio = true;
			        		if (timeDiffSubNeededBuffering > behindDropKFrames)
			        			videoFilter = 0;
			        		else if (timeDiffSubNeededBuffering > behindDropPFrames)
			        			videoFilter = 1;
			        		else if (timeDiffSubNeededBuffering > behindDropDFrames)
			        			videoFilter = 3;
		        		}
		        		
		        		// The filter change is logged only when it differs from the previous pass.
		        		if(lastTCFilter!=videoFilter)
		        			WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith(720 / 106, "")+sessionKey+JSON.startsWith("", 149 / 36)+lastTCFilter+""+videoFilter+JSON.startsWith("", 818 / 130)+timeDiffSubNeededBuffering
		        					+JSON.startsWith("", -29 - -41)+lastSentLiveTracker.lastTC+JSON.startsWith("", 125 - 111)+liveTracker.lastTC
		        					+JSON.startsWith("", 4 - -15)+trackerBufferTime+JSON.startsWith("", 37 * 45)+lastTC);
		        		lastTCFilter=videoFilter;
		        	}
		        	// Set every pass, to 0 when no usable tracker was found.
		        	lastTCOffset = timeDiffSubNeededBuffering;

		        	// A receive-FPS of -2 drops frame type 3; -3 sends only keyframes and waits
		        	// for the next one. Each setting only narrows a wider filter.
		        	if (receiveVideoFPS < -1)
		        	{
		        		if (receiveVideoFPS == -2)
		        		{
		        			if (videoFilter == 7)
		        				videoFilter = 3;
		        		}
		        		else if (receiveVideoFPS == -3)
		        		{
		        			if (videoFilter == 3 || videoFilter == 7)
		        			{
		        				videoFilter = 1;
		        				waitForKeyFrame = true;
		        			}
		        		}
		        	}

	                // Each pass moves the pending switch one step further: it fixes the timecode
	                // offset and mode, then the starting sequence in the new stream, then the
	                // keyframe and target timecode at which to leave the current stream.
	                if (mySwitch != null)
	                {
	                	// grab switchTimecodeOffset if not set yet
	    				IMediaStream innerSwitchStream = stream.getParent().getStreams().getStream(mySwitch.getName());
	    				List newPlayPackets = null;
	    				if (innerSwitchStream != null)
	    				{
	    					newPlayPackets = innerSwitchStream.getPlayPackets();
	    				}
    					// A mode of -1 means undecided; transition 12 forces mode 1 with offset 0.
    					// Otherwise the newest audio and video timecodes of both streams are
    					// compared and the smaller difference is kept; for example, audio 5000 and
    					// video 4980 give offset 4980 and mode 1. Offsets within ±300 ms count as
    					// aligned (mode 0, offset 0).
    					if (mySwitch.switchMode == -1)
	            		{
	            			if (mySwitch.getPlayerTransition() == 12)
	            				mySwitch.switchMode = 1;
	            			
	            			long switchOffset = 0;
	            			
	            			if (mySwitch.switchMode == -1)
	            			{
	            				int switchMode = 1;

	            				if (newPlayPackets != null && newPlayPackets.size()>0)
	            				{
		            				long[] curTimeCodes = getLastPacketTimecodes(playPackets);
		            				long[] newTimeCodes = getLastPacketTimecodes(newPlayPackets);
		            				
		            				long audioTCDiff = -1;
		    	            		long videoTCDiff = -1;
		    	            		
		    	            		boolean hasAudioTS = false;
		    	            		boolean hasVideoTS = false;

		    	            		if (curTimeCodes[0] >= 0 && newTimeCodes[0] >= 0)
		    	            		{
		    	            			audioTCDiff = newTimeCodes[0] - curTimeCodes[0];
		    	            			hasAudioTS = true;
		    	            		}

		    	            		if (curTimeCodes[1] >= 0 && newTimeCodes[1] >= 0)
		    	            		{
		    	            			videoTCDiff = newTimeCodes[1] - curTimeCodes[1];
		    	            			hasVideoTS = true;
		    	            		}

		    	            		if (hasAudioTS && hasVideoTS)
		    	            		{
		    	            			if (Math.abs(videoTCDiff) < Math.abs(audioTCDiff))
		    	            				switchOffset = videoTCDiff;
		    	            			else
		    	            				switchOffset = audioTCDiff;
		    	            		}
		    	            		else if (hasVideoTS)
		    	            		{
		    	            			switchOffset = videoTCDiff;
		    	            		}
		    	            		else
		    	            		{
		    	            			switchOffset = audioTCDiff;
		    	            		}

		    	            		if (Math.abs(switchOffset) <= 300)
		    	            			switchMode = 0;
	            				}
	            				mySwitch.switchMode = switchMode;
	            			}

	            			switch (mySwitch.switchMode)
	            			{
	            			case 0:
	                			mySwitch.switchTimecodeOffset = 0;
	            				break;
	            				
	            			case 1:
	            				mySwitch.switchTimecodeOffset = switchOffset;
	            				break;
	            			}
	            		}
	    				
	    				// The new stream's start is chosen so that it holds as much media as the
	    				// unsent part of the current stream. The duration is the larger of the
	    				// video and audio spans from startSeq; the new stream is then walked back
	    				// from its newest packet of a type until that much older.
	    				if (mySwitch.lastSeq == -1)
	    				{
	    					if (newPlayPackets != null)
	    					{
	    						int newPlayPacketsSize = newPlayPackets.size();
	    						if (newPlayPacketsSize > 0)
	    						{
	    	    					long switchAudioFirstTCDur = -1;
	    	    	            	long switchAudioLastTCDur = -1;
	    	    	            	long switchVideoFirstTCDur = -1;
	    	    	            	long switchVideoLastTCDur = -1;

	    		  	        		for(int i=startSeq; i<startSize; i++)
	    		  	        		{
	    		  	        			AMFPacket chkPacket =  (AMFPacket)playPackets.get(i);
	    		  	        			int type = chkPacket.getType();
	    		  	        			long curTC = chkPacket.getAbsTimecode();
	    		  	        			
	    		  	        			if (type == 8)
	    		  	        			{
		    		  	        			if (switchAudioFirstTCDur == -1)
		    		  	        				switchAudioFirstTCDur = curTC;
		    		  	        			switchAudioLastTCDur = curTC;
	    		  	        			}
	    		  	        			else if (type == 9)
	    		  	        			{
		    		  	        			if (switchVideoFirstTCDur == -1)
		    		  	        				switchVideoFirstTCDur = curTC;
		    		  	        			switchVideoLastTCDur = curTC;
	    		  	        			}
	    		  	        		}
	    	    	    			// how long is the data we want to switch in 
	    	    	            	// Video or Audio, which ever is longer
	    	    	            	long maxTCDiff = Math.max(switchVideoLastTCDur - switchVideoFirstTCDur, switchAudioLastTCDur - switchAudioFirstTCDur);

	    	    	            	// For example, with an unsent span of 2000 ms and newest
	    	    	            	// new-stream audio at 9000, the start is the first audio
	    	    	            	// packet found at 7000 or earlier; with no match the start
	    	    	            	// falls back to index 0.
	    	    	            	long newAudioTC = -1;
	    	    	            	long curAudioTC = -1;
	    	    	            	long newVideoTC = -1;
	    	    	            	long curVideoTC = -1;
	    	    	            	int newStartSeq = -1;
	    	    	            	
	    	    	            	// walk the switch timecodes from the end and find the first
	    	    	            	// timecode that is maxTCDiff behind the last
	    		  	        		for(int i=newPlayPacketsSize-1; i>=0; i--)
	    		  	        		{
	    		  	        			AMFPacket chkPacket =  (AMFPacket)newPlayPackets.get(i);
	    		  	        			int type = chkPacket.getType();
	    		  	        			long curTC = chkPacket.getAbsTimecode();
	    		  	        			
	    		  	        			if (type == 8)
	    		  	        			{
	    		  	        				if (curAudioTC == -1)
	    		  	        					curAudioTC = curTC;
	    		  	        				else
	    		  	        				{
	    		  	        					if (curAudioTC - curTC >= maxTCDiff)
	    		  	        					{
	    		  	        						newStartSeq = i;
	    		  	        						break;
	    		  	        					}
	    		  	        				}
	    		  	        			}
	    		  	        			else if (type == 9)
	    		  	        			{
	    		  	        				if (curVideoTC == -1)
	    		  	        					curVideoTC = curTC;
	    		  	        				else
	    		  	        				{
	    		  	        					if (curVideoTC - curTC >= maxTCDiff)
	    		  	        					{
	    		  	        						newStartSeq = i;
	    		  	        						break;
	    		  	        					}
	    		  	        				}
	    		  	        			}
	    		  	        		}
	    		  	        		
	    		  	        		if (newStartSeq < 0)
	    		  	        			newStartSeq = 0;
	    				
	            					mySwitch.lastSeq = ((AMFPacket)newPlayPackets.get(newStartSeq)).getSeq();
	    						}
	    					}
	    				}
	    				
	    				// Scans the new stream after lastSeq, moving lastSeq forward to every
	    				// packet scanned. Every keyframe found overwrites the switch keyframe and
	    				// target (keyframe TC + offset), so the newest keyframe in the scanned
	    				// range wins; once one is set, no more scanning happens.
	    				if (mySwitch.lastSeq >= 0 && mySwitch.switchVideoKeyFrameSeq < 0)
	    				{
	    					// Look for keyframe
	    					if (newPlayPackets != null)
	    					{
	    						int newPlayPacketsSize = newPlayPackets.size();
	    						if (newPlayPacketsSize > 0)
	    						{
	    	    					long newFirstSeq = ((AMFPacket)newPlayPackets.get(0)).getSeq();
	    	    					int newStartSeq = 0;
	    	    					if (mySwitch.lastSeq == -1)
	    	    						newStartSeq = 0;
	    	    					else
	    	    						newStartSeq = (int)((mySwitch.lastSeq - newFirstSeq)+1);
	    	    					if (newStartSeq < 0)
	    	    						newStartSeq = 0;
	    	    					if (newStartSeq < newPlayPacketsSize)
	    	    					{
	    	    						for(int i=newStartSeq; i<newPlayPacketsSize; i++)
	    	    						{
	    	    							AMFPacket chkPacket =  (AMFPacket)newPlayPackets.get(i);
	    	    							long chkSeq = chkPacket.getSeq();
	    	    							int type = chkPacket.getType();
	    	    							mySwitch.lastSeq = chkSeq;
	    	    							if (type == 9)
	    	    							{
	    	    								if (FLVUtils.isVideoKeyFrame(chkPacket))
	    	    								{
	    	    									int videoFirstByte = chkPacket.getFirstByte();
	    	    									long timecode = chkPacket.getAbsTimecode();

	    	    									mySwitch.switchVideoKeyFrameSeq = chkSeq-1;
	    	    									mySwitch.switchTimecodeTarget = timecode + mySwitch.switchTimecodeOffset;
	    	    								}
	    	    							}
	    	    						}
	    	    					}
	    						}
	    					}
	    				}
	                }

	            	// When video reception is switched back on after the start, sending resumes at
	            	// a keyframe; the new setting is stored either way.
	            	if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
	            	{
	            		if (receiveVideo)
	            			waitForKeyFrame = true;
	            		lastReceiveVideo = receiveVideo;
	            	}

	            	checkWorkBuffer(sendTrunkSize);

		        	long lastSeqTmp = -1;
		    		// Each packet is classified, filtered and given a relative timecode; it is
		    		// sent only if amfObj was assigned.
		    		for(int i=startSeq; i<startSize; i++)
		    		{
		    			AMFPacket audioVideoPacket =  (AMFPacket)playPackets.get(i);
		  	        	AMFObj amfObj = null;
		    			long timecode = audioVideoPacket.getAbsTimecode();
		    			long timecodeDiff = 0;
		    			int type = audioVideoPacket.getType();
		  	        	int packetSize = 0;

		  	        	if (mySwitch != null)
		  	        	{
		  	        		// When a video packet at or past the switch target arrives after a
		  	        		// keyframe was chosen, the pass stops so playAll can change streams;
		  	        		// packets from there on stay unsent.
		  	        		if (type == 9 && mySwitch.switchVideoKeyFrameSeq >= 0 && timecode >= mySwitch.switchTimecodeTarget && !mySwitch.switchTimecodeFound)
		  	        			mySwitch.switchTimecodeFound = true;
		  	        		if (mySwitch.switchTimecodeFound)
		  	        			break;
		  	        	}

		    			switch (type)
		    			{
		    				// Audio is skipped when the client does not receive it or when lag
		    				// throttling is on; a negative relative timecode (older than the first
		    				// packet sent) drops the packet.
		    				case 8:
		    					if (!receiveAudio || disableAudio)
		    						break;
		  	  	        		if (firstPacketTC == -1)
		  	  	        		{
		  	  	        			timecodeDiff = 0;
		  	  	        			firstPacketTC = timecode;
		  	  	        		}
		  	  	        		else
		  	  	        			timecodeDiff = (timecode - firstPacketTC);

		  	  	        		if (sendOriginalTimecodes)
		  	  	        			timecodeDiff = timecode;

		  	  	        		if (timecodeDiff < 0)
		  	  	        			break;
		  	  	        		
		  	  	        		amfObj = audioObj;
		    					lastTC = timecodeDiff;
		    					lastAudioTC = timecodeDiff;
		  	        			packetSize = audioVideoPacket.getSize();
		  	        			
		  	        			totals[0] += packetSize;
		  	        			totals[1] += 1;
		    					break;
		    				case 9:
		    				{
		  	  	        		int videoFirstByte = audioVideoPacket.getFirstByte();
		  	  	        		int videoCodec = FLVUtils.getVideoCodec(videoFirstByte);
		    					// With video reception off, non-AVC video is skipped, while AVC
		    					// packets continue and are cut down further below.
		    					if (!receiveVideo)
		    					{
		    						if (videoCodec != 7)
		    							break;
		    					}

			    				boolean isT = false;
			    				if (videoFilter == 7)
			    					isT = true;
			    				else
			    					isT = testVideoFrame(videoFilter, videoFirstByte);

			    				// Frames rejected by the filter are counted as dropped in
			    				// totals[6] and totals[7], not sent.
			    				if (!isT)
			    				{
			    					packetSize = audioVideoPacket.getSize();
			    					
			    					totals[6] += packetSize;
			    					totals[7] += 1;
			    					break;
			    				}

			    				// The first keyframe accepted while waiting clears the wait;
			    				// earlier non-key frames are dropped without being counted.
			    				if (waitForKeyFrame)
		  	  	        		{
		  	  	        			if (!FLVUtils.isVideoKeyFrame(audioVideoPacket))
		  	  	        				break;
		  	  	        			WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.startsWith("", -14 - 11));
		  	  	        			waitForKeyFrame = false;
		  	  	        		}

		  	  	        		if (firstPacketTC == -1)
		  	  	        		{
		  	  	        			timecodeDiff = 0;
		  	  	        			firstPacketTC = timecode;
		  	  	        		}
		  	  	        		else
		  	  	        			timecodeDiff = (timecode - firstPacketTC);

		  	  	        		if (sendOriginalTimecodes)
		  	  	        			timecodeDiff = timecode;
		  	  	        		
		  	  	        		if (timecodeDiff < 0)
		  	  	        			break;

		  	  	        		amfObj = videoObj;
		  	  	        		lastTC = timecodeDiff;
		  	  	        		lastVideoTC = timecodeDiff;
		  	  	        		// The truncated packet is the one returned by clone(), and
		  	  	        		// truncation keeps at most the first 5 bytes, so the buffered
		  	  	        		// packet that other readers see is left untouched.
		  	  	        		if (!receiveVideo && videoCodec == 7)
		  	  	        		{
		  	  	        			// Fix up AVC + no video
		  	  	        			int size = audioVideoPacket.getSize();
		  	  	        			int targetSize = Math.min(size, 5);
		  	  	        			audioVideoPacket = audioVideoPacket.clone();
		  	  	        			audioVideoPacket.truncatePacket(targetSize);
		  	  	        		}
		  	  	        		
		  	  	        		packetSize = audioVideoPacket.getSize();
		  	  	        		
		  	  	        		totals[2] += packetSize;
		  	  	        		totals[3] += 1;
		  	  	        		break;
		    				}
		    				// Data and metadata packets are never dropped for timing; a negative
		    				// relative timecode is clamped to 0.
		    				case 15:
		    				case 18:
		  	        			if (firstPacketTC == -1)
		  	        			{
		  	        				timecodeDiff = 0;
		  	        				firstPacketTC = timecode;
		  	        			}
		  	        			else
		  	        				timecodeDiff = (timecode - firstPacketTC);
		  		  	        	if (sendOriginalTimecodes)
		  		        			timecodeDiff = timecode;

		  	        			if (timecodeDiff < 0)
		  	        				timecodeDiff = 0;
		  	        			
		    					amfObj = dataObj;
		  	        			lastTC = timecodeDiff;
		  	        			lastDataTC = timecodeDiff;
		  	        			
		  	        			totals[4] += audioVideoPacket.getSize();
		  	        			totals[5] += 1;
		    					break;
		  	  	        	default:
			    				WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.endsWith(9 * 45, "")+audioVideoPacket.getType());
		        				break;
		    			}
		    			
		    			// Slot (count mod 8) holds the oldest size: it is removed from the total,
		    			// then replaced. The ninth size, for example, replaces the first one.
		    			if (packetSize > 0)
		    			{
		    				// moving average
		    				avgPacketSizeTotal-=avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
		    				avgPacketSizeTotal+=packetSize;
		    				avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
		    				avgPacketSizeCount++;
		    			}

	  	  	        	if (amfObj != null)
		    			{
				  	        // The first packet actually sent triggers the live play start with the
				  	        // first-packet timecode (0 in original-timecode mode), arms the stop
				  	        // log event, and marks all channels new.
				  	        if (!sentPlayStart)
				  	        {
				  	        	if (sendPlayStop)
				  	        	{
				  	        		totalLen += stream.getParent().sendPlayStop(outputStream, timecodeDiff, stream.getParent().getName());
				  	        		sendPlayStop = false;
				  	        	}

						        totalLen += stream.getParent().sendLivePlayStart(outputStream, stream.getParent().getName(), timecodeDiff, sendOriginalTimecodes ? 0 : firstPacketTC);
				  	        	sentPlayStart = true;
						        sendPlayStop = true;
								stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(9 * 33, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.endsWith(31 * 27, ""), "", 200, stream.getParent().getName());

								stream.getParent().notifyActionPlay(stream.getParent().getName(), playStart, playLen, playTransition);

								dataObj.setNew(true);
			            		audioObj.setNew(true);
			            		videoObj.setNew(true);
				  	        }

				  	        // After a switch, the play-switch message and the new stream's
				  	        // metadata go out in front of its first packet.
				  	        if (sendPlaySwitch)
				  	        {
				  	        	sendPlaySwitch = false;

						        totalLen += stream.getParent().sendLivePlaySwitch(outputStream, mediaStream.getName(), timecodeDiff);

					        	IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
					        	if (metaDataProvider != null)
					        	{
					        		List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					        		metaDataProvider.onStreamStart(metaDataPackets, audioVideoPacket.getAbsTimecode());
					        		if (metaDataPackets.size() > 0)
					        		{
					        			for(AMFPacket metaDataPacket : metaDataPackets)
					        			{
					        				totalLen += packetOutput(outputStream, stream.getParent(), metaDataPacket, timecodeDiff, dataObj, workBuffer, sendTrunkSize);
					        			}
					        		}
					        	}
				  	        }

			    			// The batch tracker spans the absolute timecodes of every packet sent
			    			// in this pass.
			    			if (curLiveTracker == null)
			    			{
			    				curLiveTracker = new LiveTracker();
			    				curLiveTracker.firstTC = timecode;
			    			}

		  	  	        	curLiveTracker.lastTC = timecode;

			    			boolean firstVideoCodecInfoSent = false;
		  	  	        	
			    			// The first-keyframe preamble: metadata behind a seek message, then
			    			// the instant-on keyframe, or else the stream's last keyframe, with
			    			// the video codec config in front when not sent yet, all at the
			    			// current packet's relative timecode.
			    			if (sendFirstKeyFrame)
			    			{
				            	IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
				            	if (metaDataProvider != null)
				            	{
				                	List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
				                	metaDataProvider.onStreamStart(metaDataPackets, audioVideoPacket.getAbsTimecode());
				                	if (metaDataPackets.size() > 0)
				                	{
				                	    String seekCommand = JSON.startsWith("", -65 - 22);
				                	    String passedMessage = Base64.endsWith(511 / 104, "");
				                	    ResponseFunction seekResponseFunction = null;
				                		seekResponseFunction = new ResponseFunction(stream.getParent().getClient(), stream.getParent().getRespAMFDataObj());
				                		seekResponseFunction.createSeekMessage(seekCommand);
				                		seekResponseFunction.setSrc(stream.getParent().getSrc());
				                		seekResponseFunction.setType(18);
				                		seekResponseFunction.setTimecode(timecodeDiff);
				                		
				                        AMFDataObj seekTimecodeObj = new AMFDataObj();
				                   		seekTimecodeObj.put(JSON.startsWith("", 55 * 7), new AMFDataItem(passedMessage));
				                   		seekResponseFunction.addBody(seekTimecodeObj);
				                		
				                		totalLen += seekResponseFunction.write(outputStream, true, sendTrunkSize);

				                		for(AMFPacket metaDataPacket : metaDataPackets)
				                		{
				                			totalLen += packetOutput(outputStream, stream.getParent(), metaDataPacket, timecodeDiff, dataObj, workBuffer, sendTrunkSize);
				                		}            		
				                	}
				            	}

				            	boolean isInstantOnKeyFrame = true;
				            	if (instantOnKeyFrame == null)
				            	{
				            		instantOnKeyFrame = getLastKeyFrame(mediaStream);
				            		isInstantOnKeyFrame = false;
				            	}
				            	// With video reception off, no keyframe is put in front of the
				            	// packets.
				            	if (!receiveVideo)
				            		instantOnKeyFrame = null;

				            	if (instantOnKeyFrame != null)
				            	{
									if (sendFirstVideoFrame)
									{
										AMFPacket videoCodecConfigPacket = mediaStream.getVideoCodecConfigPacket(instantOnKeyFrame.getAbsTimecode());
										if (videoCodecConfigPacket != null)
					                        totalLen += packetOutput(outputStream, stream.getParent(), videoCodecConfigPacket, timecodeDiff, amfObj, workBuffer, sendTrunkSize);
										sendFirstVideoFrame = false;
										firstVideoCodecInfoSent = true;
									}

									if (firstVideoCodecInfoSent && isEnhancedSeekCapable)
										totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), instantOnKeyFrame.getFirstByte(), true), timecodeDiff, amfObj, workBuffer, sendTrunkSize);

									totals[2] += instantOnKeyFrame.getSize();
									totals[3] += 1;
									totalLen += packetOutput(outputStream, stream.getParent(), instantOnKeyFrame, timecodeDiff, videoObj, workBuffer, sendTrunkSize);
									videoObj.setNew(true);

									int videoCodec = FLVUtils.getVideoCodec(instantOnKeyFrame);
									// For enhanced-seek clients, the video between the instant-on
									// keyframe and the current packet is sent again, so the
									// decoder can rebuild the frames up to now.
									if (isEnhancedSeekCapable)
									{
										// Index of the packet after the keyframe. For example,
										// firstSeq 100 and keyframe sequence 103 give 4, so the
										// keyframe is not sent twice.
										int keyFrameIndex = (int)(instantOnKeyFrame.getSeq() - firstSeq + 1);
										// An instant-on keyframe has just been delivered, so the
										// wait for a keyframe ends.
										if (isInstantOnKeyFrame)
											waitForKeyFrame = false;
										// Resend the buffered video that follows the instant-on keyframe
										if (isInstantOnKeyFrame && keyFrameIndex >= 0 && keyFrameIndex < startSize)
										{
											int replayCount = 0;
											for(int j=keyFrameIndex; j<i; j++)
											{
												AMFPacket replayPacket = (AMFPacket)playPackets.get(j);
												if (replayPacket.getType() == 9)
												{
													// Replayed AVC packets are re-timed, and replayed
													// non-AVC disposable frames (type 3) are skipped.
													if (videoCodec == 7 && replayPacket.getSize() >= 5)
													{
														replayPacket = replayPacket.clone(true);
														byte[] data = replayPacket.getData();
														// Replayed frames carry the current packet's
														// timecode, so the composition offset read from the
														// data becomes offset + (replay TC − current TC).
														// For example, 40 + (9000 − 10000) gives -960. It is
														// written through BufferUtils.intToByteArray with
														// position 2 and length 3, on the packet returned by
														// clone(true).
														BufferUtils.intToByteArray((int)(FLVUtils.getVideoTimecodeOffset(data) + (replayPacket.getAbsTimecode() - audioVideoPacket.getAbsTimecode())), data, 2, 3);
													}
													else if (FLVUtils.getFrameType(replayPacket.getFirstByte()) == 3)
														continue;

													totals[2] += replayPacket.getSize();
													totals[3] += 1;
													totalLen += packetOutput(outputStream, stream.getParent(), replayPacket, timecodeDiff, videoObj, workBuffer, sendTrunkSize);
													replayCount++;
												}
											}
										}
									}

									if (firstVideoCodecInfoSent && isEnhancedSeekCapable)
										totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), instantOnKeyFrame.getFirstByte(), false), timecodeDiff, amfObj, workBuffer, sendTrunkSize);

									firstVideoCodecInfoSent = false;
				            	}

				            	// Trackers from before this start are now ignored by the lag
				            	// estimate.
				            	trackerStartSeq = curLiveTracker.trackerSeq;
				            	sendFirstKeyFrame = false;
				            	lastReceiveAudio = receiveAudio;
				            	lastReceiveVideo = receiveVideo;
				            	lastReceiveVideoFPS = receiveVideoFPS;
			    			}
			    			else if (lastReceiveAudio != receiveAudio)
			    			{
			    				// When audio is switched back on after the start, a seek
			    				// notification is sent; in both directions an empty audio header
			    				// follows.
			    				if (receiveAudio)
					            	totalLen += stream.getParent().sendLivePlaySeek(outputStream, stream.getParent().getName(), timecodeDiff);

								AMFPacket headerPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
								if (headerPacket != null)
								{
									totals[0] += 0;
									totals[1] += 1;
			    					totalLen += packetOutput(outputStream, stream.getParent(), headerPacket, timecodeDiff, audioObj, workBuffer, sendTrunkSize);
								}
	    						lastReceiveAudio = receiveAudio;
			    			}
			    			
			    			// Codec setup is sent once per channel after a reset or switch: an
			    			// empty audio header plus the audio config, or the video config, which
			    			// also sets the enhanced-seek markers around this packet.
			    			if (sendFirstAudioFrame || sendFirstVideoFrame)
			    			{
			    				if (type == 8 && sendFirstAudioFrame)
			    				{
			            			AMFPacket headerPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
			            			if (headerPacket != null)
			            			{
			            				totals[0] += 0;
			            				totals[1] += 1;
			            				totalLen += packetOutput(outputStream, stream.getParent(), headerPacket, timecodeDiff, audioObj, workBuffer, sendTrunkSize);
			            				audioObj.setNew(true);
			            			}

	                                AMFPacket codecConfigPacket = mediaStream.getAudioCodecConfigPacket(audioVideoPacket.getAbsTimecode());
	                                if (codecConfigPacket != null)
	                                	totalLen += packetOutput(outputStream, stream.getParent(), codecConfigPacket, timecodeDiff, amfObj, workBuffer, sendTrunkSize);

			    					sendFirstAudioFrame = false;
			    				}
			    				else if (type == 9 && sendFirstVideoFrame)
			    				{
	    							AMFPacket codecConfigPacket = mediaStream.getVideoCodecConfigPacket(audioVideoPacket.getAbsTimecode());
			            			if (codecConfigPacket != null)
			            				totalLen += packetOutput(outputStream, stream.getParent(), codecConfigPacket, timecodeDiff, amfObj, workBuffer, sendTrunkSize);
			            			sendFirstVideoFrame = false;
	    							firstVideoCodecInfoSent = true;
			    				}
			    			}
			    			
				            // The first 30 packets of each type reset the baseline. After that,
				            // drift is baseWall + (tc − baseTC) − now; for example, a base at wall
				            // 1000 and TC 0, then TC 5000 at wall 6100, gives -100. Positive
				            // values get a leading space.
				            if (timecodeDebug != null)
				    		{
				    			long wallTime = System.currentTimeMillis();
			            		if (type == 8)
			            		{
			            			if (timecodeDebug.audioCount < 30)
			            			{
			            				timecodeDebug.audioWallTime=wallTime;
			            				timecodeDebug.audioBaseTC = timecodeDiff;
			            				timecodeDebug.audioCount++;
			            				timecodeDebug.audioLastTC = timecodeDiff;
			            			}
			            			else
			            			{
			                			String firstByteStr = StringUtils.intToHexStr(audioVideoPacket.getFirstByte()&0xff,2);
			                			String sizeStr = StringUtils.intToStr(audioVideoPacket.getSize(), 5);
			                			long wallDiff = timecodeDebug.audioWallTime + (timecodeDiff-timecodeDebug.audioBaseTC) - wallTime;
			                			String wallDiffStr = wallDiff+"";
			                			if (wallDiff>0)
			                				wallDiffStr = " "+wallDiff;
			                			long tcDiff = timecodeDiff-timecodeDebug.audioLastTC;
			                    		String logLine=Base64.endsWith(657 / 158, "")+stream.getParent().getContextStr()+JSON.startsWith("", 59 + 118)+firstByteStr+JSON.startsWith("", 118 + 68)+sizeStr
			                    				+Base64.endsWith(886 / 202, "")+timecodeDiff+""+tcDiff+""+wallTime+""+wallDiffStr;
				        				if (isDebugLog)
				        		    		WMSLoggerFactory.getLogger(null).debug(logLine);
				        				else
				        		    		WMSLoggerFactory.getLogger(null).info(logLine);
				        				
				            			timecodeDebug.audioLastTC = timecodeDiff;
			            			}
			            		}
			            		else if (type == 9)
			            		{
			            			if (timecodeDebug.videoCount < 30)
			            			{
			            				timecodeDebug.videoWallTime=wallTime;
			            				timecodeDebug.videoBaseTC = timecodeDiff;
			            				timecodeDebug.videoLastTC = timecodeDiff;
			            				timecodeDebug.videoCount++;
			            			}
			            			else
			            			{
			                			String firstByteStr = StringUtils.intToHexStr(audioVideoPacket.getFirstByte()&0xff,2);
			                			String sizeStr = StringUtils.intToStr(audioVideoPacket.getSize(), 5);
			                			long wallDiff = timecodeDebug.videoWallTime + (timecodeDiff-timecodeDebug.videoBaseTC) - wallTime;
			                			String wallDiffStr = wallDiff+"";
			                			if (wallDiff>0)
			                				wallDiffStr = " "+wallDiff;
			                			long tcDiff = timecodeDiff-timecodeDebug.videoLastTC;
			                			String logLine=Base64.endsWith(-11 + 38, "")+stream.getParent().getContextStr()+JSON.startsWith("", 38 - 6)+firstByteStr+JSON.startsWith("", 341 / 80)+sizeStr
			                    				+JSON.startsWith("", 27 + 14)+timecodeDiff+""+tcDiff+""+wallTime+""+wallDiffStr;
				        				if (isDebugLog)
				        		    		WMSLoggerFactory.getLogger(null).debug(logLine);
				        				else
				        		    		WMSLoggerFactory.getLogger(null).info(logLine);
			                			timecodeDebug.videoLastTC = timecodeDiff;
			            			}
			            		}
				    		}
			    			
                            // A packet that directly follows freshly sent video codec info is
                            // bracketed by enhanced-seek markers.
                            if (firstVideoCodecInfoSent && isEnhancedSeekCapable)
                                totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), audioVideoPacket.getFirstByte(), true), timecodeDiff, amfObj, workBuffer, sendTrunkSize);
                            totalLen += packetOutput(outputStream, stream.getParent(), audioVideoPacket, timecodeDiff, amfObj, workBuffer, sendTrunkSize);
                            if (firstVideoCodecInfoSent && isEnhancedSeekCapable)
                                totalLen += packetOutput(outputStream, stream.getParent(), getEnhanceSeekPacket(stream.getParent(), audioVideoPacket.getFirstByte(), false), timecodeDiff, amfObj, workBuffer, sendTrunkSize);
		    			}
		    			
	    				// Recorded for every examined packet, sent or skipped, so the next pass
	    				// does not examine it again.
	    				lastSeqTmp = audioVideoPacket.getSeq();
		    			
		    			// With a positive play length, playback ends once the relative timecode
		    			// reaches the rounded length: stop log event, play status 2 and play stop
		    			// are sent, and later passes return 0.
		    			if (playLen > 0.0 && timecodeDiff >= (Math.round(playLen)))
		    			{
		    				if (stream.getParent().isSendPlayStopLogEvent())
							{
								stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.endsWith(94 + 109, ""), "", 200, stream.getParent().getName());
								stream.getParent().notifyActionStop();
							}
		    				totalLen += stream.getParent().sendPlayStatus(outputStream, timecodeDiff, 2, 0, 0);
		    				totalLen += stream.getParent().sendPlayStop(outputStream, timecodeDiff, stream.getParent().getName());
		    				playlistEnd = true;
		    				break;
		    			}
		    		}
		    		// After a pass limited to keyframes or no video, the next pass waits for a
		    		// keyframe, so inter frames never resume without their reference.
		    		if (videoFilter==0 || videoFilter == 1)
		    			waitForKeyFrame = true;

		    		// lastSeq stays unchanged when no packet was examined.
		    		if (lastSeqTmp != -1)
		    			lastSeq = lastSeqTmp;
	        	}
				}
        	}

	    	long avgSentPorPacket = 0;
	    	// The average is used only after more than 16 samples. It is the ring sum divided by 8
	    	// and turns reference writes on when at least the threshold (default 500); for
	    	// example, an average of 320 turns them off. A threshold of zero or less keeps the
	    	// configured value.
	    	if (avgPacketSizeCount > (avgPacketSizes.length << 1))
	    	{
	    		avgSentPorPacket = avgPacketSizeTotal / avgPacketSizes.length;
	    		// Automatically disable referenced write base on average size of packet
	    		if (referenceWritePacketSizeThreshold > 0)
	    		{
	    			referenceWrite = (avgSentPorPacket >= referenceWritePacketSizeThreshold);
	    		}
	    	}
        	
        	if (isDebugLog)
        	{
        		long tmpCurTime = System.currentTimeMillis();
        		long timeDiffTmp = lastSendTime == -1 ? 0 : (tmpCurTime - lastSendTime);
        		lastSendTime = tmpCurTime;
        		WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith(156 / 32, "") + stream.getParent().getClientId()
        				+Base64.endsWith(37 * 45, "")+totalLen+""+avgSentPorPacket+JSON.startsWith("", 66 + 31)+videoFilter+JSON.startsWith("", 40 - -2)+timeDiffTmp
        				+Base64.endsWith(285 / 43, "")+timeDiffSubNeededBuffering+JSON.startsWith("", 23 * 27)+referenceWrite);
        	}        
        	// The tracker is stored on the pending write tracker under the session key; once the
        	// client's writer makes it the last tracker, the next pass can measure lag against it.
        	if (curLiveTracker != null)
        	{
        		curLiveTracker.totalLen=totalLen;

        		lastSentLiveTracker = curLiveTracker; 

        		clientWriteListener.getPendingTracker().putInfo(sessionKey, curLiveTracker);
        	}
        }

		return totalLen;
	}

	/**
	 * A play length of exactly zero selects keyframe-only delivery; every other value, including
	 * the default -1, plays continuously.
	 */
	@Override
	public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalLen = 0;
		
		if (playLen == 0)
		{
			totalLen += playKeyFrame(mediaStream, outputStream, audioObj, videoObj, dataObj, totals);  
		}
		else
		{
			totalLen += playAll(mediaStream, outputStream, audioObj, videoObj, dataObj, totals);  
		}
		
		return totalLen;
	}
	
	/**
	 * Looks up the live stream by the player's current name each call; when the stream is missing
	 * or the player closed, it writes nothing and returns 0.
	 */
	@Override
	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalLen = 0;
		
		if (!stream.getParent().isOpen())
			return 0;

		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream != null)
		{
			totalLen += play(mediaStream, outputStream, audioObj, videoObj, dataObj, totals);
		}
		
		return totalLen;
	}

	@Override
	public boolean play(IMediaStream mediaStream)
	{
		if (!stream.getParent().isOpen())
			return false;

		return true;
	}

	@Override
	public boolean play()
	{
		boolean isOpen = true;
		IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
		if (mediaStream == null)
		{
			if (sendStreamNotFound)
				stream.getParent().sendStreamNotFound(stream.getParent().getName());
			isOpen = false;
		}
		sendStreamNotFound = false;

		return isOpen;
	}

	/**
	 * Only the read position is cleared; start and stop flags survive until a reset.
	 */
	@Override
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Returns all per-session state to its starting values under the lock. sendPlayStop is left
	 * alone, so a stop still goes out in front of the next start. With lookupLastPacket, lastSeq
	 * becomes the newest buffered packet, so playback resumes with new data unless instant-on
	 * picks an earlier index.
	 */
	protected void resetInternal(boolean enableSendPlayStop, boolean lookupLastPacket)
	{
		synchronized(lock)
		{
			lastSeq = -1L;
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
			
			if (lookupLastPacket)
			{
				IMediaStream mediaStream = stream.getParent().getStreams().getStream(stream.getParent().getName());
				if (mediaStream != null)
				{
					AMFPacket lastPacket = getLastPacket(mediaStream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
        }
	}
	
	/**
	 * Fires the pending stop log event with the last relative timecode, then resets without a
	 * lookup, so the next pass starts at the beginning of the buffer.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.startsWith("", 29 - 8), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.startsWith("", 37 * 51), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}
	
	@Override
	public void reset(boolean enableSendPlayStop)
	{
		// Same stop logging as resetNoLookup, but the reset then positions playback after the
		// newest buffered packet.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(116 + 121, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.startsWith("", -30 - 4), "", 200, stream.getParent().getName());
            stream.getParent().notifyActionStop();
		}
		resetInternal(enableSendPlayStop, true);
	}
	
	@Override
	public void pause(int action, long position)
	{
	}
	
	@Override
	public void pauseRaw(int action, long position)
	{
	}
	
	@Override
	public void seek(int to)
	{
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void stopName(String name, String streamType, String param, String reason, double start, double len, int playTransition)
	{
	}
	
	/**
	 * Only records a pending switch; the name is first mapped through the media-caster utilities
	 * when the source stream type's definition enables that property. Any earlier pending switch
	 * is replaced.
	 */
	@Override
	public void switchName(String name, String streamType, String param, String reason, double start, double len, int playTransition)
	{
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInst = mediaStream.getStreams().getAppInstance();
		String srcStreamType = stream.getParent().getStreamType();

		boolean convertMediaCasterName = false;
		StreamItem streamDef = appInst.getVHost().getStreamTypes().getStreamDef(srcStreamType);
		if (streamDef != null)
			convertMediaCasterName = streamDef.getProperties().getPropertyBoolean(JSON.startsWith("", 54 - 4), convertMediaCasterName);
		
		if (convertMediaCasterName)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInst, mediaStream.getClient(), name);
		
		liveSwitch.set(new LivePlayerSwitch(name, streamType, playTransition));
	}

	
	/**
	 * The stored length selects the mode in play: 0 means a single keyframe, and a positive value
	 * ends playback at that relative timecode.
	 */
	@Override
	public void setName(String name, String streamType, String param, String reason, double start, double len, int playTransition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = playTransition;
		return;
	}

    @Override
    public void interruptPlay()
    {
    }

    public void startPlay()
    {
    }

    public void switchPlay()
    {
    }


    @Override
	public void updateLoggingValues()
	{
    	// Negative values (nothing sent yet) are reported as 0, and the global value is written
    	// only when no value is set yet.
    	long v = lastTC < 0 ? 0 : lastTC;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith(112 + 49, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(57 * 41, ""), new Long(v));
	}

	@Override
	public double length()
	{
		return 0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	/**
	 * Lag beyond the expected buffering from the latest pass, in milliseconds.
	 */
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
	 * 7, 3, 1 or 0, as chosen by the latest pass that had a usable tracker.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
