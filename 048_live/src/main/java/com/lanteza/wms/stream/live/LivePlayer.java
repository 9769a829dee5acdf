/*
 * Delivers a live stream's buffered packets to one playing client's output, and each call sends
 * only what has arrived since the last sequence number it sent. play() sends a zero play length to
 * playKeyFrame, which sends one key frame and ends. Any other length goes to playAll, which runs
 * playAllInternal; once a pending stream switch reaches its target key frame, playAll renames the
 * parent stream and carries on from the new stream in the same call. Along the way the class sends
 * play-start, metadata and codec configuration before the first packet, rebases timecodes to the
 * first packet, and drops video frame types when write-listener trackers show the client falling
 * behind. Sending runs under a lock that close and resetInternal also take, and switchName passes
 * switch requests in through an atomic reference.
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
 * Holds per-client playback position (lastSeq), one-shot start flags and throttling state between
 * calls, so one instance must serve a single playing stream.
 */
public class LivePlayer implements ILivePlayer
{
	/**
	 * Timing samples for the optional timecode debug log. Each audio and video counter reuses its
	 * baseline until 30 packets of that kind have passed, and later packets are measured against
	 * that baseline.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartMillis = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallMillis = -1;
	}
	
	/**
	 * Records the range of absolute timecodes sent in one playAllInternal call. It is stored on
	 * the client's pending response tracker so a later call can estimate how much of that range
	 * the client has actually received.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// Numbers come from the enclosing player's counter, so the first tracker gets 1 and
			// later ones increase. trackerStartSeq compares against them to ignore trackers from
			// before playback started.
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packetOutput call; checkWorkBuffer grows it to the client's
	 * send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet handled, or -1 when playback should start from the front
	 * of the buffer (or the instant-on point).
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent; later packets are sent with timecodes relative
	 * to it unless sendOriginalTimecodes is set.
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
	 * While true, video packets are skipped until a key frame passes the filter, so decoding
	 * resumes on a complete picture after a gap, filter change or video re-enable.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Frame-type filter used in the previous throttling check, as a bit mask where bit (t-1) lets
	 * frame type t through; 7 lets every type through.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in milliseconds between the newest buffered packet and the instant-on start point; it
	 * is subtracted from the measured lag so the deliberate head start does not count as falling
	 * behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Trackers with a sequence number below this are ignored, so lag is measured only from the
	 * tracker of the call that sent the first key frame.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first call that waited for the buffer to fill, or -1 before that.
	 */
	protected long waitForBufferFillStarTime = -1;
	
	/**
	 * Caps the buffer-fill wait: the wait uses the smaller of the client's buffer time and this
	 * value, in milliseconds.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0; 
	/**
	 * Lag thresholds in milliseconds. Above 500 frame type 3 is dropped (filter 3), above 1500
	 * only frame type 1 passes (filter 1), and above 3000 all video is dropped (filter 0).
	 * behindDropAudio drops audio.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	/**
	 * receiveAudio and receiveVideo values seen on the previous call; a change triggers a seek
	 * notice and empty audio packet, or a wait for a key frame.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Values set by setName. playLen of 0 selects key-frame-only play, a positive playLen ends
	 * play once the relative timecode reaches it, and the default -1 plays without limit.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Set once play has ended (after the key-frame-only send or after reaching playLen). Both play
	 * paths then return 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a call finds the stream's buffer empty. After that, instant-on positioning is used
	 * only if waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Guards the sending state shared by playKeyFrame, playAllInternal, close and resetInternal;
	 * setLock lets callers replace it with a lock they share.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch request set by switchName and cleared by playAll once the switch completes or
	 * by resetInternal.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * Counts packets written through packetOutput. startPacketsSent marks the count at the start
	 * of a play call, so equality means nothing has gone out yet in this call.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
   	/**
   	 * Passed to StreamUtils.packetOutput for every packet. After enough samples, playAllInternal
   	 * recomputes it from the rolling average packet size.
   	 */
   	protected boolean referenceWrite = true;
   	/**
   	 * Ring of the last eight sent packet sizes, indexed by avgPacketSizeCount modulo 8, with their
   	 * running total kept in avgPacketSizeTotal.
   	 */
   	protected int[] avgPacketSizes = new int[8];
   	protected long avgPacketSizeCount = 0;
   	protected long avgPacketSizeTotal = 0;
   	/**
   	 * An average packet size at or above this turns reference writes on, and one below it turns
   	 * them off; a value of 0 or less leaves referenceWrite as configured.
   	 */
   	protected int  referenceWritePacketSizeThreshold = 500;
   	private boolean checkBurstCapable = true;
	private PacketTimecodeDebug timecodeDebug = null;
   
   	/**
   	 * Returns the object playKeyFrame, playAllInternal, close and resetInternal synchronize on.
   	 */
   	public Object getLock()
   	{
   		return lock;
   	}
   	
   	public void setLock(Object lock)
   	{
   		this.lock = lock;
   	}
   	
    /**
     * Keeps the play wrapper; its getParent() supplies the client, stream name, stream map and the
     * send/notify calls used throughout.
     */
    public LivePlayer(IMediaStreamPlay stream)
    {
    	this.stream = stream;
    }

    /**
     * Returns true when the stream has a client whose testFlashVersion, given an empty version
     * array, returns zero or more; with no client it returns false. When true, key frames sent out
     * of order are bracketed by the packets from getEnhanceSeekPacket.
     */
    protected boolean isEnhancedSeekCapable(IMediaStream stream)
    {
		IClient client = stream.getClient();
    	if (client != null)
    		return client.testFlashVersion(new int[]{}) >= 0;
    	return false;
    }
    
    /**
     * Uses the same client version test as isEnhancedSeekCapable. The result decides whether burst
     * start and end markers wrap each call's packets, and it is refreshed only when
     * checkBurstCapable is set.
     */
    protected boolean isBurstCapable(IMediaStream stream)
    {
    	IClient client = stream.getClient();
    	if (client != null)
    		return client.testFlashVersion(new int[]{}) >= 0;
    	return false;
    }

    /**
     * Writes the stream's burst-start bytes ahead of the first packet of a call. For output
     * streams of protocol 4 it writes through the session's wrapWrite instead of writing the bytes
     * directly.
     */
    protected void sendBurstStart(OutputStream out, IMediaStream stream)
    {
    	if (isBurstCapable)
    	{
	    	byte[] burstStart = stream.getBurstStartStop(true);
	    	try
	    	{
	    		if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
	    			IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out,burstStart,0,burstStart.length);
	    		else
	    			out.write(burstStart);
	    	}
	    	catch (Exception e)
	    	{}
    	}
    }
    
    /**
     * Writes the matching burst-end bytes; playAll and playKeyFrame call it only if at least one
     * packet went out during the call.
     */
    protected void sendBurstEnd(OutputStream out, IMediaStream stream)
    {
    	if (isBurstCapable)
    	{
	    	byte[] burstEnd = stream.getBurstStartStop(false);
	    	try 
	    	{ 
	    		if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
	    			IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out,burstEnd,0,burstEnd.length);
	    		else
	    			out.write(burstEnd); 
	    	}
	    	catch (Exception e)
	    	{}
    	}
    }
    
    /**
     * Single path for writing a packet. On the first packet since startPacketsSent was recorded it
     * emits the burst start, then counts the packet and delegates to StreamUtils with the current
     * referenceWrite setting, returning the bytes written.
     */
    protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long timecode, AMFObj obj, byte[] workBuffer, int sendChunkSize)
    {
		if (startPacketsSent == packetsSent)
			sendBurstStart(out,stream);
		packetsSent++;
			
      	return StreamUtils.packetOutput(out, stream, amfPacket, timecode, obj, workBuffer, sendChunkSize, referenceWrite);
    }
    
    /**
     * Writes a switch sequence onto one output at a single timecode, in this order: an empty audio
     * packet; a 5-byte video packet when the low nibble of firstByte is 7 or 12; play status 1 and
     * play start; a second empty audio packet; a seek-type message and dataPacket; then
     * videoPacket with its own 5-byte companion and enhanced-seek brackets, and trailerPacket.
     * Returns the total bytes written.
     */
    protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats, long timecode, byte firstByte, AMFPacket dataPacket, AMFPacket trailerPacket, AMFPacket videoPacket)
    {
    	int sent = 0;
    	
		Client client = (Client) stream.getClient();
		int sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		// A zero-length type 8 packet, counted in the audio stats with zero bytes and written
		// before the status messages and again after them.
		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
        if (audioPacket != null)
        {
        	stats[0] += 0;
        	stats[1]++;
        	sent += packetOutput(out,stream,audioPacket,timecode, audioObj, workBuffer,sendChunkSize);
        	audioObj.setNew(true);
         }
        
        AMFPacket videoKeyFrame2xPacket = null;
        // The 5-byte packet keeps the codec nibble under a high nibble of 1 (0x10 + codec), with
        // 0x02 and three zero bytes following; it is built only for codec values 7 and 12.
        if ((firstByte & 0x0f) == 7 || (firstByte & 0x0f) == 12)
        {
        	videoKeyFrame2xPacket = new AMFPacket(9, stream.getSrc(), 5);
            if (videoKeyFrame2xPacket != null)
            {
            	byte[] data = new byte[5];
            	data[0] = (byte) (0x10 + (byte) (firstByte & 0x0f));
            	data[1] = 0x02;
            	data[2] = 0x00;
            	data[3] = 0x00;
            	data[4] = 0x00;
            	
            	videoKeyFrame2xPacket.addData(data, 0, data.length);
             }
        }
        
        if (videoKeyFrame2xPacket != null)
        {
        	stats[2] += videoKeyFrame2xPacket.getSize();
        	stats[3]++;
        	sent += packetOutput(out,stream,videoKeyFrame2xPacket,timecode, videoObj, workBuffer,sendChunkSize);
        	videoObj.setNew(true);
        }
        
		// send a status response
		sent += stream.sendPlayStatus(out,timecode,1, 0.0, 0.0);
		sent += stream.sendPlayStart(out,stream.getName(),true,true,timecode,null);

    	if (audioPacket != null)
    	{
	        	stats[0] += 0;
	        	stats[1]++;
	        	sent += packetOutput(out,stream,audioPacket,timecode, audioObj, workBuffer,sendChunkSize);
	        	audioObj.setNew(true);
    	}

    	// The data packet goes out behind a type 18 seek-style response built from the stream's
    	// response object, so the client receives that notice before the data.
    	if (dataPacket != null)
    	{    	
    		AMFPacket metaPacket = null;
    		
    		ResponseFunction seekFunc = null;
		    
		    seekFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekFunc.createSeekMessage(Base64.indexOf(59 * 47, ""));
    		seekFunc.setSrc(stream.getSrc());
    		seekFunc.setType(18);
    		seekFunc.setTimecode(timecode);
    		AMFDataObj seekBody = new AMFDataObj();
			seekBody.put(JSON.subSequence("", 273 / 52), new AMFDataItem(Base64.indexOf(49 * 5, "")));
			seekFunc.addBody(seekBody);
			sent += seekFunc.write(out, true, sendChunkSize);
			
			sent += packetOutput(out,stream, dataPacket, timecode, dataObj, workBuffer,sendChunkSize);
    	}
		
    	// The test packet built here uses the codec nibble of videoPacket itself, not of the
    	// firstByte argument, so its companion packet and brackets match the frame being sent.
    	if (videoPacket != null)
    	{
			byte firstByteTest = (byte) videoPacket.getFirstByte();
            AMFPacket videoKeyFrame2xPacketTest = null;
            if ((firstByteTest & 0x0f) == 7 || (firstByteTest & 0x0f) == 12)
            {
            	videoKeyFrame2xPacketTest = new AMFPacket(9, stream.getSrc(), 5);
                if (videoKeyFrame2xPacketTest != null)
                {
                	byte[] data = new byte[5];
                	data[0] = (byte) (0x10 + (byte) (firstByteTest & 0x0f));
                	data[1] = 0x02;
                	data[2] = 0x00;
                	data[3] = 0x00;
                	data[4] = 0x00;
                	
                	videoKeyFrame2xPacketTest.addData(data, 0, data.length);
                 }
            }
            
			// Enhanced-seek start and end packets surround the companion and the key frame only
			// when the client passed the capability test and the codec is 7 or 12.
			if (isEnhancedSeekCapable && videoKeyFrame2xPacketTest != null)
				sent += packetOutput(out,stream,getEnhanceSeekPacket(stream,firstByteTest,true),timecode, videoObj, workBuffer,sendChunkSize);

            if (videoKeyFrame2xPacketTest != null)
            {
            	stats[2] += videoKeyFrame2xPacketTest.getSize();
            	stats[3]++;
            	sent += packetOutput(out,stream,videoKeyFrame2xPacketTest,timecode, videoObj, workBuffer,sendChunkSize);
            }
    		
			stats[2] += videoPacket.getSize();
			stats[3]++;
			sent += packetOutput(out,stream, videoPacket, timecode, videoObj, workBuffer,sendChunkSize);
			
			if (isEnhancedSeekCapable && videoKeyFrame2xPacketTest != null)
				sent += packetOutput(out,stream,getEnhanceSeekPacket(stream,firstByteTest,false),timecode, videoObj, workBuffer,sendChunkSize);

    		if (trailerPacket != null)
    		    sent += packetOutput(out,stream, trailerPacket, timecode, videoObj, workBuffer,sendChunkSize);
    	}

    	return sent;
    	
    }
    
	/**
	 * Reads tuning values from the properties of this.stream's parent rather than from the stream
	 * argument; each read keeps the field's current value as its default, so missing properties
	 * leave the defaults above in place.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.subSequence("", 31 + 6),disableLowBandwidthThrottling); 
			instantOn = props.getPropertyBoolean(Base64.indexOf(54 - 43, ""),instantOn); 
			instantOnBufferTime = props.getPropertyInt(Base64.indexOf(31 * 57, ""),instantOnBufferTime); 
			waitForBufferFill = props.getPropertyBoolean(JSON.subSequence("", 14 + 1),waitForBufferFill); 
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.indexOf(-7 - 19, ""),waitForBufferKeyFrame); 
			
			behindDropDFrames = props.getPropertyInt(Base64.indexOf(669 / 133, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.subSequence("", 63 * 45), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.subSequence("", -34 - -1), behindDropKFrames);
			// The audio drop threshold first takes the key-frame threshold just read, so when its
			// own property is absent audio is dropped at the same lag as all video.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(JSON.subSequence("", 46 - 23), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.indexOf(37 * 31, ""), maximumLiveLatency);
			
			sendOriginalTimecodes=props.getPropertyBoolean(Base64.indexOf(47 * 55, ""),sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.subSequence("", 92 + 49), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.subSequence("", 1137 / 213), referenceWrite);

			checkBurstCapable = props.getPropertyBoolean(Base64.indexOf(9 * 45, ""), checkBurstCapable);
			// Timecode debugging turns on when its property is true or whenever debug logging is
			// already enabled for this class.
			if (props.getPropertyBoolean(Base64.indexOf(-37 - 20, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug(); 
		}
	}
	
	/**
	 * Returns whether the frame type in bits 4-5 of firstByte is allowed by filter. For example,
	 * firstByte 0x27 gives type 2 and bit 0x2, which filter 3 passes and filter 1 rejects.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		int frameType = (firstByte & 0x30)>>4;

		return (filter & (1<<(frameType-1))) != 0;
	}

	/**
	 * Reallocates only when the buffer is missing or shorter than len, so its length never
	 * decreases and earlier contents are not kept.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean reallocate = false;
		if (workBuffer == null)
			reallocate = true;
		else if (workBuffer.length < len)
			reallocate = true;

		if (reallocate)
			workBuffer = new byte[len];
	}

	/**
	 * Builds a two-byte type 9 packet: 0x50 plus the codec nibble of firstByte, then 0 for the
	 * start marker or 1 for the end marker. Callers send the start marker before a key frame
	 * delivered outside normal order and the end marker after it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean isStart)
	{
		AMFPacket videoPacket = new AMFPacket(9, stream.getSrc(),2);
    	byte[] data = new byte[2];
    	data[0] = (byte) (0x50 + (byte) (firstByte & 0x0f));
    	data[1] = (byte) (isStart ? 0x00:0x01);
    	videoPacket.addData(data, 0, data.length);
		return videoPacket;
	}

    /**
     * Key-frame-only play (playLen 0). It sends play start, metadata, codec configuration and the
     * stream's last key frame once, then play status 2 and play stop, and sets playlistEnd. If the
     * stream has no key frame yet, it sends nothing and the next call tries again.
     */
    protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
    {
    	int sent = 0;
    	
		if (!this.stream.getParent().isOpen()) 
			return 0;
		
		if (playlistEnd)
			return 0;
	
		// Recording the packet count here lets packetOutput emit the burst start on the first
		// packet and lets the end check below decide on the burst end.
		startPacketsSent = packetsSent;
		synchronized(lock)
		{
			Client client = (Client) this.stream.getParent().getClient();
			
			int sendChunkSize = client.getSendChunkSize();
	        checkWorkBuffer(sendChunkSize);
	        
	        // Capabilities are rechecked on every call here, unlike playAllInternal, which checks
	        // once per reset.
	        isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
	        
	        if (checkBurstCapable)
	        	isBurstCapable = isBurstCapable(this.stream.getParent());

			int filter = -1;
			
			// send last key frame (handles clients that connect in the middle of streams and haven't received a key frame yet)
	        AMFPacket videoPacket = getLastKeyFrame(stream);
	        if (videoPacket != null)
	        {
				long timecode = 0;
				int codec = FLVUtils.getVideoCodec(videoPacket.getFirstByte());
				
	        	// A stop left pending from an earlier play is sent before the new start.
	        	// sendPlayStop is then re-armed so the closing stop below is always paired with
	        	// this start.
	        	if (!sentPlayStart)
	        	{
					if (sendPlayStop)
					{
						sent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
	
	        		sent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					// Sets a global log value to zero and logs the play event with status 200
					// before notifying listeners of the play action with the play arguments from
					// setName.
					WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 49 * 53), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),JSON.subSequence("", 43 * 47),"",200,this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),playStart,playLen,playTransition);
					
					// Marking the three channel objects new makes the next packet on each channel
					// be written as a fresh start rather than relative to earlier state.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
	        	}

				// send onMetaData
	        	if (sendFirstKeyFrame)
	        	{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaPacketList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPacketList, 0);
						if (metaPacketList.size() > 0)
						{
							AMFPacket metaPacket = null;
							
							ResponseFunction seekFunc = null;
						    
						    seekFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							seekFunc.createSeekMessage(Base64.indexOf(275 / 47, ""));
				    		seekFunc.setSrc(this.stream.getParent().getSrc());
				    		seekFunc.setType(18);
				    		seekFunc.setTimecode(timecode);
				    		AMFDataObj se3Body = new AMFDataObj();
							se3Body.put(Base64.indexOf(67 - 17, ""), new AMFDataItem(Base64.indexOf(21 * 23, "")));
							seekFunc.addBody(se3Body);
							sent += seekFunc.write(out, true, sendChunkSize);

							int n = metaPacketList.size();
							for (int i = 0; i < n; i++)
							{
								metaPacket = metaPacketList.get(i);
								sent += packetOutput(out,this.stream.getParent(),metaPacket,timecode, dataObj, workBuffer,sendChunkSize);
							}
						}
					}

		        	// Video configuration is sent only once per reset; sentVideoConfig then
		        	// brackets the key frame with enhanced-seek markers when the client supports
		        	// them.
		        	boolean sentVideoConfig = false;
					if (sendFirstVideoFrame)
					{
			        	AMFPacket videoCodecConfig = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
			            if (videoCodecConfig != null)
			            {
			    			sent += packetOutput(out,this.stream.getParent(),videoCodecConfig,timecode, videoObj, workBuffer,sendChunkSize);
			            }
		            	sendFirstVideoFrame = false;
		            	sentVideoConfig = true;
					}

					if (sentVideoConfig && isEnhancedSeekCapable)
						sent += packetOutput(out,this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),videoPacket.getFirstByte(),true),timecode, videoObj, workBuffer,sendChunkSize);

					// Every packet in this path is sent with timecode 0, since only a single frame
					// is delivered.
					stats[2] += videoPacket.getSize();
					stats[3]++;
		        	sent += packetOutput(out,this.stream.getParent(), videoPacket, timecode, videoObj, workBuffer,sendChunkSize);
			            
					if (sentVideoConfig && isEnhancedSeekCapable)
						sent += packetOutput(out,this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),videoPacket.getFirstByte(),false),timecode, videoObj, workBuffer,sendChunkSize);

					// An empty audio packet follows the key frame and resets the audio channel.
					AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(),0);
		            if (audioPacket != null)
		            {
		            	stats[0] += 0;
		            	stats[1]++;
		    			sent += packetOutput(out,this.stream.getParent(),audioPacket,timecode, audioObj, workBuffer,sendChunkSize);
		    			audioObj.setNew(true);
		             }
					
	                AMFPacket videoKeyFrame2xPacket = null;
	                // Here the 5-byte companion packet uses the fixed first byte 0x17 instead of
	                // one derived from the frame, and adds 5 to the video byte count.
	                if ((codec == 7) || (codec == 12))
	                {
	                	videoKeyFrame2xPacket = new AMFPacket(9, stream.getSrc(), 5);
	                    if (videoKeyFrame2xPacket != null)
	                    {
	                    	stats[2] += 5;
	                    	stats[3]++;
	                    	
	                    	byte[] data = new byte[5];
	                    	data[0] = 0x17;
	                    	data[1] = 0x02;
	                    	data[2] = 0x00;
	                    	data[3] = 0x00;
	                    	data[4] = 0x00;
	                        videoKeyFrame2xPacket.addData(data, 0, data.length);
	        	        	sent += packetOutput(out,this.stream.getParent(),videoKeyFrame2xPacket,timecode, videoObj, workBuffer,sendChunkSize);
	                     }
	                }
					
					// The stop event is logged and stop listeners notified only if the play-start
					// step armed the flag, so repeated ends do not log twice.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),JSON.subSequence("", -46 - 41),"",200,this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
			        }

					sent += this.stream.getParent().sendPlayStatus(out,timecode,2, 0.0, 0.0);
					sent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
		            
		            sendFirstKeyFrame = false;
	        	}
	        	
	        	// Set whenever a key frame was found, even if sendFirstKeyFrame had already been
	        	// cleared, so only one key-frame play happens per reset.
	        	playlistEnd = true;
			}
		}
		
		// The burst end is sent outside the lock, and only if packetOutput wrote something during
		// this call.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,this.stream.getParent());

		return sent;
    }

    protected List getPlayPackets(IMediaStream stream)
    {
    	return stream.getPlayPackets();
    }
    
    protected AMFPacket getLastKeyFrame(IMediaStream stream)
    {
    	return stream.getLastKeyFrame();
    }

    protected AMFPacket getLastPacket(IMediaStream stream)
    {
    	return stream.getLastPacket();
    }
    
    /**
     * Scans from the newest packet backwards and returns {newest audio abs timecode, newest video
     * abs timecode}, with -1 where no packet of that type exists. The scan stops as soon as both
     * are found.
     */
    protected long[] getLastPacketTimecodes(List<AMFPacket> amfPackets)
    {
    	long[] timecodes = new long[2];
    	timecodes[0] = -1;
    	timecodes[1] = -1;
		for (int i = amfPackets.size()-1; i >= 0; i--)
		{
			AMFPacket amfPacket = amfPackets.get(i);
			
			int type = amfPacket.getType();
			long timecode = amfPacket.getAbsTimecode();
			if (type == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = timecode;
			}
			else if (type == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = timecode;
			}
			if (timecodes[0] >=0 && timecodes[1] >= 0)
				break;
		}
		return timecodes;
    }
    
    /**
     * Runs one send pass and, if that pass reached a pending switch's target key frame, completes
     * the switch and sends from the new stream in the same call. Both passes share one burst start
     * and end.
     */
    protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
    {
    	int sent = 0;
    	
		startPacketsSent = packetsSent;
		sent += playAllInternal(stream, out, audioObj, videoObj, dataObj, stats);
		
		IMediaStream switchPlayStream = null;
		LivePlayerSwitch mySwitch = liveSwitch.get();
		// switchTimecodeFound is set only inside playAllInternal when a video packet at or past
		// the switch target timecode is reached; the pass stops at that packet.
		if (mySwitch != null && mySwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// Positions reading in the new stream at the sequence just before its chosen key
			// frame, so the next pass starts with that key frame. The first-frame flags force
			// codec configuration to be sent again.
			lastSeq = mySwitch.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(mySwitch.getName());
			switchPlayStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);

		}
		
		// The lookup uses the parent's name after setJustName, so this pass reads from the
		// switched-to stream and sends the switch notice from sendPlaySwitch on its first packet.
		if (switchPlayStream != null)
			sent += playAllInternal(switchPlayStream, out, audioObj, videoObj, dataObj, stats);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out,this.stream.getParent());
		
		return sent;
		
    }
    
    /**
     * Main live send pass. It waits for the buffer to fill, chooses the start packet (after
     * lastSeq or at the instant-on point), measures client lag from response trackers to set a
     * video filter, and advances any pending switch. It then writes each packet with rebased
     * timecodes and first-time extras, and stores a tracker for this call's output. Returns bytes
     * written; 0 if the parent is closed, playback ended, or nothing qualified.
     */
    protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
    {
    	int sent = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		int lastSendAudioStatus = 1;
		int lastSendVideoStatus = 1;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		
		// The receive flags and FPS are read under the parent stream's own monitor, separately
		// from the player lock, as a consistent snapshot for the whole pass.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long packetDebugMillis = System.currentTimeMillis();
		// When timecode debugging is on, each call logs the milliseconds since the previous call,
		// at debug level if debug logging is enabled and otherwise at info level.
		if (timecodeDebug != null)
		{
			long debugLastCallDiff = 0;
			if (timecodeDebug.lastCallMillis >= 0)
				debugLastCallDiff = packetDebugMillis - timecodeDebug.lastCallMillis;
			timecodeDebug.lastCallMillis = packetDebugMillis;
			
			String debugMsg = Base64.indexOf(34 - 6, "")+this.stream.getParent().getContextStr()+Base64.indexOf(43 - -61, "")+debugLastCallDiff;
			if (isDebugLog) 
				WMSLoggerFactory.getLogger(null).debug(debugMsg);
			else
				WMSLoggerFactory.getLogger(null).info(debugMsg);
		}

		synchronized(lock)
		{
			LivePlayerSwitch mySwitch = liveSwitch.get();
			
			// get play packets from stream
			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Capability checks and the repeater check run once after each reset. A client
			// reporting live-repeater capabilities above zero switches to sending original
			// absolute timecodes.
			if (checkStreamProperties)
			{
		        isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
		        if (checkBurstCapable)
		        	isBurstCapable = isBurstCapable(this.stream.getParent());
		        IClient streamClient = this.stream.getParent().getClient();
		        if (streamClient != null && streamClient.getLiveRepeaterCapabilities() > 0)
		        	sendOriginalTimecodes = true;
		        
		        checkStreamProperties = false;
			}

			boolean dropAudio = false;
			
			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
	        
			// The starting filter lets all frame types through; tracker lag and the receive FPS
			// profile can only narrow it for this call.
			int filter = 7; // allow all frame transfers
			
			long newLastTCOffset = 0;
			AMFPacket lastSplitData = null;
			LiveTracker liveTracker = null;
			
			ClientWriteListener writeListener = client.getWriteListener();
			
			// Each stream source gets its own tracker key, so trackers stored on the shared write
			// listener do not collide between streams.
			String trackerName = JSON.subSequence("", -18 - 26) + this.stream.getParent().getSrc();

			int n = playPackets.size();
			sendPackets:
			if (n == 0)
				bufferEmptyOnce = true;
			else
			{
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				
				// The buffer-fill wait applies only before the first key frame has been sent.
				if (waitForBufferFill && sendFirstKeyFrame)
				{	
					boolean  waitForBuffer = true;
					// Example: buffer time 3000 and maximum latency 8000 give 3000. If the
					// buffered packets span only 2000 ms, nothing is sent, until the span reaches
					// 3000 or 3000 ms pass since the first wait (unless a key frame is also
					// required).
					long bufferLength = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = packetDebugMillis;
					else if (packetDebugMillis - waitForBufferFillStarTime > bufferLength)
					{
						if (!waitForBufferKeyFrame)
							waitForBuffer = false;
					}

					if (waitForBuffer && bufferLength > 0)
					{
						// not enough data available
						if (((AMFPacket)playPackets.get(n - 1)).getAbsTimecode() - (firstPacket).getAbsTimecode() < bufferLength)
							break sendPackets;
						
						// With a key frame required and none available from the stream, the scan
						// counts video packets and stops after the third.
						if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int videoPacketCount = 0;
							for (int i = 0; i < n; i++)
							{
								AMFPacket packet = (AMFPacket)playPackets.get(i);
								if (packet.getType() != 9)
									continue;
								
								videoPacketCount++;
								
								if (videoPacketCount > 2)
									break;
							}
							
							// keep waiting while more than two video packets are buffered without a key frame
							if (videoPacketCount > 2)
								break sendPackets;
						}
					}
				}

				long firstSeq = firstPacket.getSeq();
				// Maps lastSeq to a list index. For example, firstSeq 100 and lastSeq 104 give
				// index 5, the first unsent packet; a lastSeq older than the list gives a negative
				// index, clamped to 0.
				int startPacket = lastSeq == -1 ? 0 : (int)(lastSeq - firstSeq + 1);
				if (startPacket < 0)
					startPacket = 0;
				
				if (startPacket < n)
				{
					// Instant-on positioning is used only for the first key frame. It is skipped
					// once the buffer has been seen empty, unless buffer-fill waiting is enabled.
					if (!bufferEmptyOnce || waitForBufferFill)
					{
						// instantOn: start a buffer time back from the newest packet
						if (instantOn && sendFirstKeyFrame)
						{
							// Walks back from the newest audio or video packet. startPacket
							// becomes the first index more than the client buffer time older than
							// the newest. trackerBufferTime records that span, and it stops
							// growing once startPacket is found.
							long lastTime = -1;
							int startIndex = n - 1;
							startPacket = -1;
							trackerBufferTime = 0;
							long bufferTime = this.stream.getParent().getBufferTime();
							for (int i = startIndex; i >= 0; i--)
							{
									AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
									int type = amfPacket.getType();
									if (type == 9 || type == 8)
									{
										long timecodeVideo = amfPacket.getAbsTimecode();
										
										// first packet
										if (lastTime == -1)
											lastTime = timecodeVideo;
										else
										{
											// calculate on-the-wire buffer
											if (startPacket == -1)
												trackerBufferTime = (lastTime - timecodeVideo);
											
											// buffer time found 
											if (startPacket == -1 && lastTime - timecodeVideo > bufferTime)
												startPacket = i;
										}

										if (type == 9)
										{
											boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
											// With enhanced seek the scan goes on past startPacket
											// to the first key frame at or before it, or further
											// while less than instantOnBufferTime is covered. That
											// key frame becomes lastSplitData, and the frames
											// between it and the start are resent later.
											if (isEnhancedSeekCapable)
											{
												if (startPacket != -1 && isKeyFrame)
												{
													lastSplitData = amfPacket;
													
													// keep looking until instantOnBufferTime is covered
													if (instantOnBufferTime > 0 && lastTime-timecodeVideo < instantOnBufferTime)
														continue;
													
													break;
												}
											}
											else
											{
												// to support clients that don't have the enhance seek packet capability send the last key frame not our instantOn keyframe
												if (isKeyFrame)
													lastSplitData = amfPacket;
											}
										}

										// Without enhanced seek the walk ends as soon as the start
										// index is found. lastSplitData is then the oldest key
										// frame between the start index and the newest packet, if
										// there was one.
										if (!isEnhancedSeekCapable && startPacket != -1)
											break;
									}
								}
					            
							// If the buffer never spans more than the buffer time, no start is
							// found and play starts from the oldest packet.
							if (startPacket < 0)
								startPacket = 0;
						}
					}
					
					// When play starts from the oldest packet and its sequence does not follow
					// lastSeq, packets were lost from the buffer, so video waits for the next key
					// frame.
					if (startPacket == 0 && (lastSeq != -1 && (long) ((AMFPacket)playPackets.get(startPacket)).getSeq() != lastSeq+1))
						waitForKeyFrame = true;
	
					// check for new filter flag
					ClientResponseTracker responseTracker = writeListener.getLastTracker();
					// getLastTracker returns the most recent tracker the client has acknowledged
					// writing; its LiveTracker, stored under trackerName by an earlier call, gives
					// the timecode range that write covered.
					LiveTracker lastTracker = responseTracker == null ? null : (LiveTracker)responseTracker.getInfo(trackerName);
					
					if (lastTracker != null)
					{ 	
						if (lastSentLiveTracker != null)
						{
							if (lastTracker.trackerSeq >= trackerStartSeq)
							{
								long trackerLen = responseTracker.getSent();
								long trackerSize = responseTracker.getSize();
								// Interpolates how far into that tracker the client has received.
								// Example: firstTC 1000, lastTC 2000, 250 of 1000 bytes sent gives
								// 1250.
								long trackerLastTC = lastTracker.firstTC + ((lastTracker.lastTC - lastTracker.firstTC) * trackerLen)/trackerSize;
								// Lag is the newest timecode sent minus the client's position
								// minus the instant-on head start. With last sent 5000, position
								// 1250 and no head start the lag is 3750, above 3000, so audio is
								// dropped and filter 0 drops all video.
								newLastTCOffset = lastSentLiveTracker.lastTC - trackerLastTC;
								newLastTCOffset -= trackerBufferTime;

								if (!disableLowBandwidthThrottling)
								{
									if (newLastTCOffset > behindDropAudio)
										dropAudio = true;
									
									if (newLastTCOffset > behindDropKFrames)
										filter = 0;
									else if (newLastTCOffset > behindDropPFrames)
										filter = 1;
									else if (newLastTCOffset > behindDropDFrames)
										filter = 3;
								}
								
								// Logs the old and new filter together with the lag inputs only
								// when the filter changes.
								if (lastTCFilter != filter)
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.subSequence("", -61 - -13)+trackerName+JSON.subSequence("", 55 * 15)+lastTCFilter+""+filter+JSON.subSequence("", 104 + 68)+newLastTCOffset+Base64.indexOf(82 - 30, "")+lastSentLiveTracker.lastTC+JSON.subSequence("", 16 - -5)+lastTracker.lastTC+JSON.subSequence("", 266 / 62)+trackerBufferTime+JSON.subSequence("", 94 - 55)+lastTC);
								lastTCFilter = filter;
							}
						}
					}
					
					// Stores this call's lag (0 when no tracker applied) for
					// getLastTimecodeOffset.
					lastTCOffset = newLastTCOffset;
					
					// force profiled video filter
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && filter == 7)
							filter = 3;
						else if (receiveVideoFPS == -3 && (filter == 7 || filter == 3))
						{
							filter = 1;
							waitForKeyFrame = true;
						}
					}
					
					int maxKeyFrameDelay = 300; // maximum timecode difference (ms) to switch without an offset
					
					if (mySwitch != null)
					{
						String newSwitchName = mySwitch.getName();
						IMediaStream newStream = this.stream.getParent().getStreams().getStream(newSwitchName);
						
						// get play packets from stream
						List amfSwitchPackets = null;
						if (newStream != null)
							amfSwitchPackets = newStream.getPlayPackets();

						// switchMode -1 means the offset has not been decided. A player transition
						// of 12 forces mode 1 with a zero offset, because switchDiffTC is not
						// computed in that case.
						if (mySwitch.switchMode == -1)
						{
							if (mySwitch.getPlayerTransition() == 12)
								mySwitch.switchMode = 1;
							
							long switchDiffTC = 0;
							
							if (mySwitch.switchMode == -1)
							{
								boolean bestGuess = true;
								// Compares the newest audio and video timecodes of both streams
								// and keeps the smaller difference. For example, audio 450 and
								// video 120 give 120, which is within 300 ms, so the switch uses
								// mode 0 with no offset; 900 and 1200 would give mode 1 with an
								// offset of 900.
								if (amfSwitchPackets != null && amfSwitchPackets.size() > 0)
								{
									long[] packetTCTest1 = getLastPacketTimecodes(playPackets);
									long[] packetTCTest2 = getLastPacketTimecodes(amfSwitchPackets);
								
									boolean hasDiffAudio = false;
									boolean hasDiffVideo = false;
									long diffAudioTC = -1;
									long diffVideoTC = -1;
									
									if (packetTCTest1[0] >= 0 && packetTCTest2[0] >= 0)
									{
										diffAudioTC = packetTCTest2[0] - packetTCTest1[0];
										hasDiffAudio = true;
									}
	
									if (packetTCTest1[1] >= 0 && packetTCTest2[1] >= 0)
									{
										diffVideoTC = packetTCTest2[1] - packetTCTest1[1];
										hasDiffVideo = true;
									}
									
									// When neither type has timecodes in both streams, diffAudioTC
									// is still -1; its magnitude of 1 is within the threshold, so
									// mode 0 is chosen.
									if (hasDiffAudio && hasDiffVideo)
									{
										// get smallest timecode to ensure overlap of audio or video
										if (Math.abs(diffVideoTC) < Math.abs(diffAudioTC))
											switchDiffTC = diffVideoTC;
										else
											switchDiffTC = diffAudioTC;
									}
									else if (hasDiffVideo)
										switchDiffTC = diffVideoTC;
									else
										switchDiffTC = diffAudioTC;
									
									// close enough, switch without a timecode offset
									if (Math.abs(switchDiffTC) <= maxKeyFrameDelay)
										bestGuess = false;
								}
								// With no packets in the new stream, bestGuess stays true and mode
								// 1 is chosen with an offset of 0.
								mySwitch.switchMode = bestGuess ? 1:0;
							}
							
							switch(mySwitch.switchMode)
							{
								case 1:
									mySwitch.switchTimecodeOffset = switchDiffTC;
									break;
								case 0:
									mySwitch.switchTimecodeOffset = 0;
									break;	
							}
							
						}

						// Sets the new stream's starting point once. It measures how much time is
						// still unsent in the current stream from startPacket, as the larger of
						// the video and audio spans.
						if (mySwitch.lastSeq == -1 && amfSwitchPackets != null)
						{
							// start the new stream the same duration back as is left to send from the current one
							int switchN = amfSwitchPackets.size();
							if (switchN > 0)
							{
								long firstAudioTC = -1;
								long lastAudioTC = -1;
								long firstVideoTC = -1;
								long lastVideoTC = -1;
								
								for (int i = startPacket; i < n; i++)
								{
									AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
									int type = amfPacket.getType();
									long timecodeTest1 = amfPacket.getAbsTimecode();
									if (type == 8)
									{
										if (firstAudioTC == -1)
											firstAudioTC = timecodeTest1;
										lastAudioTC = timecodeTest1;
									}
									else if (type == 9)
									{
										if (firstVideoTC == -1)
											firstVideoTC = timecodeTest1;
										lastVideoTC = timecodeTest1;
									}
								}
								
								long lastDuration = Math.max(lastVideoTC - firstVideoTC, lastAudioTC - firstAudioTC);

								long timecodeTest1 = -1;
								long lastAudioTC2 = -1;
								long timecodeTest2 = -1;
								long lastVideoTC2 = -1;
								
								int switchStartPacket = -1;
								int lastDurationStartPacket = switchN - 1;
								
								// Walks the new stream back from its newest packet until an audio
								// or video packet lies that far behind the newest of its own type.
								// For example, 1500 ms remaining and newest audio at 10000 give a
								// start at the first audio packet at or before 8500.
								for (int j = lastDurationStartPacket; j >= 0; j--)
								{
									AMFPacket amfPacket = (AMFPacket)amfSwitchPackets.get(j);
									int type = amfPacket.getType();
									long timecode2 = amfPacket.getAbsTimecode();
									if (type == 8)
									{
										if (lastAudioTC2 == -1)
											lastAudioTC2 = timecode2;
										else
										{
											if (lastAudioTC2 - timecode2 >= lastDuration)
											{
												switchStartPacket = j;
												break;
											}
										}
									}
									else if (type == 9)
									{
										if (lastVideoTC2 == -1)
											lastVideoTC2 = timecode2;
										else
										{
											if (lastVideoTC2 - timecode2 >= lastDuration)
											{
												switchStartPacket = j;
												break;
											}
										}
									}
								}
								
								// If the new stream does not hold that much history, it starts
								// from its oldest packet.
								if (switchStartPacket < 0)
									switchStartPacket = 0;
														
								mySwitch.lastSeq = ((AMFPacket)amfSwitchPackets.get(switchStartPacket)).getSeq();
							}
							
						}
						
						// find keyframe
						if (mySwitch.lastSeq >= 0 && mySwitch.switchVideoKeyFrameSeq < 0 && amfSwitchPackets != null)
						{
							int switchN = amfSwitchPackets.size();
							if (switchN > 0)
							{
								long firstSeqTest2 = ((AMFPacket)amfSwitchPackets.get(0)).getSeq();
								// Scans the new stream from just after mySwitch.lastSeq, and each
								// call advances mySwitch.lastSeq to the last packet seen, so later
								// calls read only newly arrived packets.
								int startPacketTest2 = mySwitch.lastSeq == -1 ? 0 : (int)(mySwitch.lastSeq - firstSeqTest2 + 1);
								if (startPacketTest2 < 0)
									startPacketTest2 = 0;
								if (startPacketTest2 < switchN)
								{
									for (int x = startPacketTest2; x < switchN; x++)
									{
										AMFPacket amfPacket = (AMFPacket)amfSwitchPackets.get(x);
										long seq = amfPacket.getSeq();
										int type = amfPacket.getType();

										mySwitch.lastSeq = seq;
										if (type == 9 && FLVUtils.isVideoKeyFrame(amfPacket))
										{
											int firstByte = amfPacket.getFirstByte();
											long videoTimecode = amfPacket.getAbsTimecode();
											// The scan does not stop at a key frame, so the last
											// key frame in the scanned range is chosen. Storing
											// seq - 1 makes playAll's lastSeq resume at that key
											// frame, and the target is its timecode shifted by the
											// switch offset.
											mySwitch.switchVideoKeyFrameSeq = seq - 1;	
											mySwitch.switchTimecodeTarget = videoTimecode + mySwitch.switchTimecodeOffset;
										}
									}
								}
							}
						}
						
					}

					// After the first key frame, turning video back on forces a wait for the next
					// key frame. Turning it off just records the new state.
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						// forces sending keyframe/interframe info
						if (receiveVideo)
							waitForKeyFrame = true;
						lastReceiveVideo = receiveVideo;
					}
					
					checkWorkBuffer(sendChunkSize);
					
					long thisSeq = -1;
					// Send loop from startPacket to the newest packet. For each packet it picks a
					// channel object or none, and a null channel means the packet is skipped;
					// stats hold audio bytes and count in slots 0-1, video in 2-3, data in 4-5,
					// and filtered video in 6-7.
					for (int i = startPacket; i < n; i++)
					{
						AMFPacket amfPacket = (AMFPacket)playPackets.get(i);
						
						AMFObj amfObj = null;
						long absTimecode = amfPacket.getAbsTimecode();
						long timecode = 0;
						
						int type = amfPacket.getType();
						
						int packetSize = 0;
						
						// The loop stops before the first packet once a video packet of the
						// current stream reaches the switch target, leaving the rest for playAll's
						// switch handling.
						if (mySwitch != null)
						{
							if (type == 9 && mySwitch.switchVideoKeyFrameSeq >= 0)
							{
								if (absTimecode >= mySwitch.switchTimecodeTarget && !mySwitch.switchTimecodeFound)
								{
									mySwitch.switchTimecodeFound = true;
								}
							}

							if (mySwitch.switchTimecodeFound)
								break;
						}

						switch (type)
						{
							case 8:
								if (!receiveAudio || dropAudio)
									break;
								
								// The first packet sent on any channel fixes firstPacketTC, so
								// audio, video and data share one zero point; for example, a first
								// packet at 52000 makes a later one at 52040 go out as 40.
								if (firstPacketTC == -1)
								{
									timecode = 0;
									firstPacketTC = absTimecode;
								}
								else
									timecode = absTimecode - firstPacketTC;
								
								if (sendOriginalTimecodes)
									timecode = absTimecode;
								
								// Audio from before the zero point is dropped rather than sent
								// with a negative timecode.
								if (timecode < 0)
									break;
								amfObj = audioObj;
								lastTC = timecode;
								lastAudioTC = timecode;
								
								packetSize = amfPacket.getSize();
								stats[0] += packetSize;
								stats[1]++;
								break;
							case 9:
								int firstByte = amfPacket.getFirstByte();
								int codec = FLVUtils.getVideoCodec(firstByte);
								
								// With video turned off, packets of codec 7 or 12 still go on, cut
								// to at most 5 bytes further down; packets of other codecs are
								// skipped.
								if (!receiveVideo && codec != 7 && codec != 12)
									break;

								boolean testVideoFrame = filter == 7 ? true : testVideoFrame(filter, firstByte);

								if (testVideoFrame)
								{
									// A wait for a key frame skips passing non-key frames without
									// counting them as filtered.
									if (waitForKeyFrame)
									{
										if (FLVUtils.isVideoKeyFrame(amfPacket))
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(53 - 36, ""));
											waitForKeyFrame = false;
										}
										else
											break;
									}
									
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = absTimecode;
									}
									else
										timecode = absTimecode - firstPacketTC;
									
									if (sendOriginalTimecodes)
										timecode = absTimecode;
									
									if (timecode < 0)
										break;
									
									amfObj = videoObj;
									lastTC = timecode;
									lastVideoTC = timecode;
									
									// The truncation is applied to a clone, not to the packet held
									// in the stream's play list.
									if (!receiveVideo && (codec == 7 || codec == 12))
									{
										int truncSize = Math.min(amfPacket.getSize(),5);
										
										amfPacket = amfPacket.clone();
										amfPacket.truncatePacket(truncSize);
									}
									
									packetSize = amfPacket.getSize();
									stats[2] += packetSize;
									stats[3]++;
								}
								else
								{
									// don't send this packet
									packetSize = amfPacket.getSize();
									// Video rejected by the frame-type filter is counted in slots
									// 6 and 7 and not sent.
									stats[6] += packetSize;
									stats[7]++;
									break;
								}
								break;
							case 15:
							case 18:
								
								if (firstPacketTC == -1)
								{
									timecode = 0;
									firstPacketTC = absTimecode;
								}
								else
									timecode = absTimecode - firstPacketTC;
								
								if (sendOriginalTimecodes)
									timecode = absTimecode;
								
								// Data packets are clamped to timecode 0 rather than dropped,
								// unlike audio and video.
								if (timecode < 0)
									timecode = 0;
								amfObj = dataObj;
								lastTC = timecode;
								lastDataTC = timecode;
								
								stats[4] += amfPacket.getSize();
								stats[5]++;
								break;
							// Packets of any other type are logged with their type and sent
							// nowhere.
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.subSequence("", 221 / 33)+amfPacket.getType());
								break;
						}
						
						// rolling packet size window used to decide on reference writes
						if (packetSize > 0)
						{
							// Replaces the oldest of the eight sampled sizes with this one,
							// keeping avgPacketSizeTotal equal to the sum of the ring.
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += packetSize;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetSize;
							avgPacketSizeCount++;
						}
						
						if (amfObj != null)
						{
							// Play start is sent lazily with the first packet that will actually
							// go out, so its timecode matches that packet; any stop left pending
							// from earlier play goes first.
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									sent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								 
				        		// The start announces firstPacketTC as the stream's base, or 0
				        		// when absolute timecodes are being sent.
				        		sent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(55 - -62, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),Base64.indexOf(23 * 41, ""),"",200,this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),playStart,playLen,playTransition);
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}
							
							// After a switch, the first packet from the new stream is preceded by
							// the switch notice and the new stream's metadata for that packet's
							// timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								sent += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), timecode);
								
								// send the metadata of the new stream
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List metaDataPackets = new ArrayList();
					            metaDataProvider.onStreamStart(metaDataPackets, amfPacket.getAbsTimecode());
					            
					            if (metaDataPackets.size() > 0)
					            {
					            	AMFPacket metaPacket = null;
					            	int packetNum = metaDataPackets.size();
					            	for (int p = 0; p < packetNum; p++)
					            	{
					            		metaPacket = (AMFPacket) metaDataPackets.get(p);
					            		sent += packetOutput(out, this.stream.getParent(),metaPacket,timecode, dataObj, workBuffer,sendChunkSize);
					            	}
					             }
							}
							
		                    // One tracker per call covers the absolute timecodes of all packets
		                    // that went out in it.
		                    if (liveTracker == null)
		                    {
		                    	liveTracker = new LiveTracker();
		                    	liveTracker.firstTC = absTimecode;
		                    }
		                    
		                    liveTracker.lastTC = absTimecode;
							
							boolean sentVideoKeyFrame = false;
							
							// Before the first packet, the client gets a seek-type response and
							// metadata, then the starting key frame: lastSplitData from the
							// instant-on scan, or the stream's last key frame, or none if video is
							// turned off.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List metaPacketList = new ArrayList();
									metaDataProvider.onStreamStart(metaPacketList, amfPacket.getAbsTimecode());
									if (metaPacketList.size() > 0)
									{
										AMFPacket metaPacket = null;
					    				
										ResponseFunction seekFunc = null;
									    
									    seekFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										seekFunc.createSeekMessage(Base64.indexOf(-48 - -61, ""));
							    		seekFunc.setSrc(this.stream.getParent().getSrc());
							    		seekFunc.setType(18);
							    		seekFunc.setTimecode(timecode);
							    		AMFDataObj se3Body = new AMFDataObj();
										se3Body.put(Base64.indexOf(929 / 228, ""), new AMFDataItem(Base64.indexOf(-15 - -54, "")));
										seekFunc.addBody(se3Body);
										sent += seekFunc.write(out, true, sendChunkSize);

									    int n2 = metaPacketList.size();
									    for (int i2 = 0; i2 < n2; i2++)
									    {
									    	metaPacket = (AMFPacket)metaPacketList.get(i2);
											sent += packetOutput(out,this.stream.getParent(),metaPacket,timecode, dataObj, workBuffer,sendChunkSize);
									    }
									}
								}
								
								// splitFromInstantOn is true only when the key frame came from the
								// instant-on scan; just then may the frames after it be resent and
								// the key-frame wait be cleared.
								boolean splitFromInstantOn = true;
								if (lastSplitData == null)
								{
									lastSplitData = getLastKeyFrame(stream);
									splitFromInstantOn = false;
								}
			
								if (!receiveVideo)
									lastSplitData = null;
								
								if (lastSplitData != null)
								{
									// The video configuration is sent ahead of the starting key
									// frame only if it has not been sent since the last reset. In
									// that case sentVideoKeyFrame brackets the key frame with
									// enhanced-seek markers.
									if (sendFirstVideoFrame)
									{
										AMFPacket videoConfigPacket1 = stream.getVideoCodecConfigPacket(lastSplitData.getAbsTimecode());
										if (videoConfigPacket1 != null)
											sent += packetOutput(out,this.stream.getParent(),videoConfigPacket1,timecode, amfObj, workBuffer,sendChunkSize);
										sendFirstVideoFrame = false;
										sentVideoKeyFrame = true;
									}
									
									if (sentVideoKeyFrame && isEnhancedSeekCapable)
										sent += packetOutput(out,this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),lastSplitData.getFirstByte(),true),timecode, amfObj, workBuffer,sendChunkSize);

									stats[2] += lastSplitData.getSize();
									stats[3]++;
									sent += packetOutput(out,this.stream.getParent(),lastSplitData,timecode, videoObj, workBuffer,sendChunkSize);
									videoObj.setNew(true);
									
									int codec = FLVUtils.getVideoCodec(lastSplitData);
									// With enhanced seek, every video frame from just after the
									// split key frame up to the current packet is resent. For
									// example, firstSeq 100 and a split frame at seq 104 give
									// index 5, the packet after it.
									if (isEnhancedSeekCapable)
									{
										int splitIndex = (int)(lastSplitData.getSeq() - firstSeq + 1);
										if (splitFromInstantOn)
											waitForKeyFrame = false;
										if (splitFromInstantOn && splitIndex >= 0 && splitIndex < n)
										{
											int splitCount = 0;
											// send the video frames between the split key frame and the current packet
											for (int j = splitIndex; j < i; j++)
											{
												AMFPacket splitData = (AMFPacket)playPackets.get(j);
												if (splitData.getType() != 9)
													continue;
												
												// For codecs other than 7 and 12, or packets under 5
												// bytes, frames of type 3 are skipped and the others
												// resent unchanged.
												if ((codec != 7 && codec != 12) || splitData.getSize() < 5)
												{
													if (FLVUtils.getFrameType(splitData.getFirstByte()) == 3)
														continue;
												}
												else
												{
													// shift the composition time offset by the distance to the current packet
													splitData = splitData.clone(true);
													byte[] newData = splitData.getData();
													// Frames go out at the current packet's timecode, so
													// the 3-byte offset at bytes 2-4 is moved back by
													// their distance. For example, offset 40, frame at
													// 9800 and current packet at 10000 give -160.
													BufferUtils.intToByteArray((int)(FLVUtils.getVideoTimecodeOffset(newData) + (splitData.getAbsTimecode() - amfPacket.getAbsTimecode())), newData, 2, 3);
												}
												
												stats[2] += splitData.getSize();
												stats[3]++;
												sent += packetOutput(out,this.stream.getParent(), splitData, timecode, videoObj, workBuffer,sendChunkSize);
												splitCount++;
											}
										}
									}
									
									if (sentVideoKeyFrame && isEnhancedSeekCapable)
										sent += packetOutput(out,this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),lastSplitData.getFirstByte(), false),timecode, amfObj, workBuffer,sendChunkSize);
									
									sentVideoKeyFrame = false;
								}
								
								// From here on only trackers from this call or later count toward
								// lag, and the receive flags become the baseline for change
								// detection.
								trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								// When audio is turned on mid-play a seek notice goes first.
								// Either way an empty audio packet resets the audio channel.
								if (receiveAudio)
									sent += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), timecode);
								
								AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (audioPacket != null)
								{
									stats[0] += 0;
									stats[1]++;
									sent += packetOutput(out,this.stream.getParent(),audioPacket,timecode, audioObj, workBuffer,sendChunkSize);
								}
								lastReceiveAudio = receiveAudio;
							}
							
							// The first audio packet after a reset or switch is preceded by an
							// empty audio packet and the audio configuration. The first video
							// packet is preceded by the video configuration and bracketed with
							// enhanced-seek markers.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (type == 8 && sendFirstAudioFrame)
								{
									AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										stats[0] += 0;
										stats[1]++;
										sent += packetOutput(out,this.stream.getParent(),audioPacket,timecode, audioObj, workBuffer,sendChunkSize);
										audioObj.setNew(true);
									}
									
									AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (audioConfigPacket != null)
										sent += packetOutput(out,this.stream.getParent(),audioConfigPacket,timecode, amfObj, workBuffer,sendChunkSize);
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (videoConfigPacket != null)
										sent += packetOutput(out,this.stream.getParent(),videoConfigPacket,timecode, amfObj, workBuffer,sendChunkSize);
									sendFirstVideoFrame = false;
									sentVideoKeyFrame = true;
								}
							}
							
							// Logs, per packet, the first byte in hex, the size, the timecode, its
							// change from the previous one, the wall clock and the drift, once 30
							// packets of that type have passed.
							if (timecodeDebug != null)
							{
								long debugMillis = System.currentTimeMillis();
								if (type == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartMillis = debugMillis;
										timecodeDebug.audioFirstTC = timecode;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = timecode;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xff, 2);
										String sizeStr = StringUtils.intToStr(amfPacket.getSize(), 5);
										// Drift compares elapsed timecode to elapsed wall time
										// from the baseline. For example, baseline 1000 ms at
										// timecode 2000 and a packet at timecode 3000 logged at
										// 2050 ms give -50; positive drift gets a leading space.
										long drift = timecodeDebug.audioStartMillis + (timecode - timecodeDebug.audioFirstTC) - debugMillis;
										String driftStr = drift + "";
										if (drift > 0)
											driftStr = " " + drift;
										long tcDiff = timecode - timecodeDebug.audioLastTC;
										String debugMsg = Base64.indexOf(125 - 54, "")+this.stream.getParent().getContextStr()+Base64.indexOf(27 * 11, "")+firstByteStr+JSON.subSequence("", 486 / 75)+sizeStr+JSON.subSequence("", -27 - -20)+timecode+""+tcDiff+""+debugMillis+""+driftStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(debugMsg);
										else
											WMSLoggerFactory.getLogger(null).info(debugMsg);
										timecodeDebug.audioLastTC = timecode;
									}
								}
								else if (type == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartMillis = debugMillis;
										timecodeDebug.videoFirstTC = timecode;
										timecodeDebug.videoLastTC = timecode;
										timecodeDebug.videoCount++;
									}
									else
									{
										String firstByteStr = StringUtils.intToHexStr(amfPacket.getFirstByte() & 0xff, 2);
										String sizeStr = StringUtils.intToStr(amfPacket.getSize(), 5);
										long drift = timecodeDebug.videoStartMillis + (timecode - timecodeDebug.videoFirstTC) - debugMillis;
										String driftStr = drift + "";
										if (drift > 0)
											driftStr = " " + drift;
										long tcDiff = timecode - timecodeDebug.videoLastTC;
										String debugMsg = Base64.indexOf(118 - 79, "")+this.stream.getParent().getContextStr()+JSON.subSequence("", 41 - -36)+firstByteStr+JSON.subSequence("", 7 * 29)+sizeStr+Base64.indexOf(403 / 121, "")+timecode+""+tcDiff+""+debugMillis+""+driftStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(debugMsg);
										else
											WMSLoggerFactory.getLogger(null).info(debugMsg);
										timecodeDebug.videoLastTC = timecode;
									}
								}
							}
							
							if (sentVideoKeyFrame && isEnhancedSeekCapable)
								sent += packetOutput(out,this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),amfPacket.getFirstByte(),true),timecode, amfObj, workBuffer,sendChunkSize);
							
							// The packet goes out with the relative timecode chosen above on its
							// channel's object, at most 5 bytes long if video is off and the codec
							// is 7 or 12.
							sent += packetOutput(out,this.stream.getParent(),amfPacket,timecode, amfObj, workBuffer,sendChunkSize);
							
							if (sentVideoKeyFrame && isEnhancedSeekCapable)
								sent += packetOutput(out,this.stream.getParent(),getEnhanceSeekPacket(this.stream.getParent(),amfPacket.getFirstByte(),false),timecode, amfObj, workBuffer,sendChunkSize);
						}
						
						// thisSeq advances for skipped packets as well, so dropped or filtered
						// packets are not reconsidered on the next call.
						thisSeq = amfPacket.getSeq();
						
						// stop once the requested play length is reached
						if (!(playLen > 0) || timecode < Math.round(playLen))
							continue;
						
						// Reaching playLen logs and notifies a stop at most once, sends play
						// status 2 and stop, and ends play until reset. For example, playLen 5000
						// ends on the first packet at relative timecode 5000 or more.
						if (this.stream.getParent().isSendPlayStopLogEvent())
						{
							this.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),JSON.subSequence("", 41 + 123),"",200,this.stream.getParent().getName());
							this.stream.getParent().notifyActionStop();
						}
						
						sent += this.stream.getParent().sendPlayStatus(out,timecode,2, 0.0, 0.0);
						sent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
						playlistEnd = true;
						break;
					}
					
					// While key frames or all video are being dropped, a key frame is needed
					// before video resumes, since frames in between were lost.
					if (filter == 0 || filter == 1)
						waitForKeyFrame = true;
					
					if (thisSeq != -1)
						lastSeq = thisSeq;
				}			
			}	
			
			long avgPacketSize = 0;
			// The average is recomputed only after more than 16 samples, twice the ring size, and
			// is the ring total divided by 8; for example, an average of 600 with the default
			// threshold 500 turns reference writes on.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			// With debug logging, each call logs the client id, bytes sent, average size, filter,
			// milliseconds since the previous call, lag and the reference-write setting.
			if (isDebugLog)
			{
				long sendTime = System.currentTimeMillis();
				long diff = lastSendTime == -1 ? 0 : sendTime-lastSendTime;
				lastSendTime = sendTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(-54 - -41, "")+this.stream.getParent().getClientId()+Base64.indexOf(115 - 34, "")+sent+""+avgPacketSize+JSON.subSequence("", 25 * 33)+filter+JSON.subSequence("", 102 - 24)+diff+Base64.indexOf(84 + 115, "")+newLastTCOffset+Base64.indexOf(46 + 3, "")+referenceWrite);
			}

			// The tracker is stored on the pending tracker with this call's byte total, so a later
			// call's getLastTracker can read it back once the write is acknowledged.
			if (liveTracker != null)
			{		
				liveTracker.totalLen = (long)sent;
				lastSentLiveTracker = liveTracker;
				writeListener.getPendingTracker().putInfo(trackerName, liveTracker);
			}
			
		}

		return sent;
    }

    /**
     * A play length of exactly 0 selects key-frame-only play, and any other length, including the
     * default -1, plays live.
     */
    public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
    	if (playLen == 0)
    		return playKeyFrame(stream, out, audioObj, videoObj, dataObj, stats);
    	
    	return playAll(stream, out, audioObj, videoObj, dataObj, stats);
	}
	
	// play chunks from MediaStream
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		int sent = 0;

		if (!this.stream.getParent().isOpen()) 
			return 0;

		// Looks up the stream by the parent's current name on every call, so a rename during a
		// switch takes effect on the next call; returns 0 if there is no such stream or the parent
		// is closed.
		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		
		if (mediaStream != null)
			sent += play(mediaStream, out, audioObj, videoObj, dataObj, stats);
		
		return sent;		// data sent for this packet processing iteration

	}

	/**
	 * Returns false only when the parent stream is closed, and true otherwise.
	 */
	public boolean play(IMediaStream stream)
	{
		
		if (!this.stream.getParent().isOpen()) 
			return false;
		
		boolean ok = true;

		return ok;
	}

	/**
	 * Returns whether the named stream exists now. The not-found notice goes to the client at most
	 * once until resetInternal re-arms it, because the flag is cleared on every call.
	 */
	public boolean play()
	{
		boolean ok = false;

		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		
		ok = stream != null;
		
		return ok;
	}

	/**
	 * Clearing lastSeq under the lock makes the next pass start from the front of the buffer, or
	 * the instant-on point.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Restores all per-play state under the lock and drops any pending switch, so the next pass
	 * resends play start, metadata, configuration and a key frame.
	 */
	protected void resetInternal(boolean isLive, boolean reset)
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
			
			// With reset, lastSeq is set to the stream's newest packet, so play begins with
			// packets that arrive after the reset instead of replaying the buffer.
			if (reset)
			{
				// force play to start from last packet
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket amfPacket = getLastPacket(stream);
					if (amfPacket != null)
						lastSeq = amfPacket.getSeq();
				}
				
			}
		}
	}

	/**
	 * Logs and notifies a stop at most once, storing lastTC as a global log value, then resets
	 * without moving to the newest packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -51 - -24), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.indexOf(5 - -55, ""),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true,false);
	}

	/**
	 * Same stop logging as resetNoLookup, but the reset moves lastSeq to the stream's newest
	 * packet.
	 */
	public void reset(boolean isLive)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(30 + 97, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.indexOf(3 * 25, ""),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(isLive,true);
	}

	public void pause(int iPause, long pauseTimecode)
	{
	}
	
	public void pauseRaw(int iPause, long pauseTimecode)
	{
	}	
	
	public void startPlay() 
	{
	}

	public void interruptPlay() 
	{
	}

	public void seek(int pos) 
	{
	}
	
	/**
	 * Only the play start, length and transition are kept; playLen then selects between key-frame
	 * and live play in play().
	 */
	public void setName(String streamName, String start, String len, String reset, double playStart, double playLen, int playTransition) 
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}
	
	/**
	 * Registers a switch to another stream, taken up by the next send pass under the lock. When
	 * the stream type's definition enables a boolean property, the name is first mapped through
	 * MediaStreamMediaCasterUtils.
	 */
	public void switchName(String streamName, String start, String len, String reset, double playStart, double playLen, int playTransition) 
	{
		IMediaStream parent = stream.getParent();
		IApplicationInstance appInstance = parent.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		
		boolean mapMediaCasterName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			mapMediaCasterName = streamDef.getProperties().getPropertyBoolean(Base64.indexOf(53 * 39, ""), mapMediaCasterName);
		
		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parent.getClient(), streamName);
		
		// Setting the reference replaces any switch not yet completed; its mode, offset and
		// sequence fields start unset and are filled in by playAllInternal.
		liveSwitch.set(new LivePlayerSwitch(streamName, start, playTransition));
	}
	
	public void switchPlay() 
	{
	}
	
	public void shutdown()
	{
	}
	
	public void stopName(String stream, String start, String len, String reset, double playStart, double playLen, int playTransition) 
	{
	}
	
	public void setBufferTime(int bufferTime) 
	{
	}
	
	/**
	 * A live player reports no fixed length or size.
	 */
	public double length()
	{
		return 0.0;
	}
	
	public long size()
	{
		return 0;
	}
	
	/**
	 * Lag in milliseconds measured on the last send pass, or 0 if no tracker applied then.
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
		return this.lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
	
	/**
	 * Stores the last sent relative timecode, clamped to 0, as a global log value unless one is
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long duration = lastTC;
		
		if (duration < 0)
			duration = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.indexOf(607 / 115, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(43 * 13, ""), new Long(duration));
	}
	
}
