/*
 * Holds the shared audio state for one transcoding session: a bounded FIFO of decoded packets
 * waiting to be encoded, frame counters that limit how far the decoder may run ahead of its
 * encoders, and the named audio encode sessions. Every accessor synchronizes on one lock object,
 * which getLock exposes so callers can make several calls as one atomic step. Packets enter
 * through addPacket and leave through peekPacket or popPacket. Each frame handed out is counted by
 * incDecoderSentFrames, and addEncoderFrameCounter records how many encoders must finish it.
 * markEncoderFrameDone counts those encoders down and advances the current frame once all have
 * reported.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio {	
	
	/**
	 * Guards every mutable field below; callers can also synchronize on it through getLock.
	 */
	private Object lock = new Object();
	
	/**
	 * Tracks, for one frame id, how many encoders have not yet reported that frame done.
	 */
	class EncoderFrameHolder {
		long frameNumber = 0;
		int pendingCount = 0;
	}
	
	// number of channels in decoder
	private int decoderChannels = 0;
	// samples per seconds in decoder
	private int decoderSampleRate = 0;
	
	
	// FIFO buffer of decoded packets to encode
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	// next frame number to encode 
	private long decoderCurrentFrame = 0;
	// next available frame number in final audio output
	private long decoderSentFrames = 0;
	// maximum number of frames sent but not yet completed by the encoders
	private long decoderTotalFrames = 1;
	
	// codec used on decoder packets
	private int decoderCodec = -1;
	// codec filter used on decoder packets
	private int decoderFilter = 0;
	
	private MediaCodecInfoAudio codecInfo = null;
		
	// total number of encoders currently using this decode 
	private int encoderCount = 0;
	// number of encoders which will send packets directly without re-encoding
	private int passThroughCount = 0;
	
	private TranscoderSession session = null;
	
	// IDs pending packets for re-encoding in encoders
	private Map<Long, EncoderFrameHolder>encoderFrames = new HashMap<Long, EncoderFrameHolder>();

	/**
	 * True while the queue is full, so addPacket logs one warning when dropping starts and one
	 * info line when queuing resumes, rather than one line per packet.
	 */
	private boolean packetsDropping = false;
	
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;
	
	// encode sessions for this audio decoder, keyed by name
	private Map<String, TranscoderSessionAudioEncode>encodes = new HashMap<String, TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}
	
	
	/**
	 * A second call with the same template name replaces the earlier encode session in the map.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String templateName)
	{
		TranscoderSessionAudioEncode encoder = new TranscoderSessionAudioEncode(templateName);
		synchronized(lock)
		{
			this.encodes.put(templateName, encoder);
		}
		
		return encoder;
	}
	
	public TranscoderSessionAudioEncode getEncode(String templateName)
	{
		synchronized(lock)
		{
			return this.encodes.get(templateName);
		}
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate without holding the lock while sessions are
	 * added.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> res = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			res.addAll(this.encodes.values());
		}
		return res;
	}

	
	public Object getLock()
	{
		return lock;
	}
		
	/**
	 * Removes the head of the queue, or returns null when the queue is empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{	
			if(packets.size() > 0)
			{
				return packets.remove(0);
			}
		}
		return null;
	}
	
	/**
	 * When the queue already holds getMaxPacketsWaiting() packets, the new packet is discarded,
	 * not queued. For example, with a maximum of 10 and 10 packets waiting, ph is dropped and a
	 * warning is logged only if dropping was not already under way.
	 */
	public void addPacket(TranscoderAMFPacketHolder ph)
	{
		synchronized(lock)
		{
			int packetCount = packets.size();
			if (packetCount < session.getMaxPacketsWaiting())
			{
				if (packetsDropping)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(Base64.indexOf(51 * 25, "") + session.getContextStr() + Base64.indexOf(-42 - -6, "")+packetCount);
				}
				packetsDropping = false;
				
				packets.add(ph);
			}
			else
			{				
				if (!packetsDropping)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(Base64.indexOf(89 - 65, "") + session.getContextStr() + JSON.endsWith("", 11 * 5)+packetCount+JSON.endsWith("", 515 / 103)+session.getMaxPacketsWaiting());
				}
				packetsDropping = true;
			}
		}
	}
	
	/**
	 * Unlike popPacket, leaves the head packet in the queue.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder ph=null;
		synchronized(lock)
		{	
			if(packets.size() > 0)
			{
				ph = packets.get(0);
			}
		}
		return ph;
	}
	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{			
			return decoderTotalFrames;
		}
	}
	
	/**
	 * Returns -1 while the window of sent but unfinished frames is full. With total 1, sent 5 and
	 * current 5, 5 - 5 = 0 < 1 gives 5. After incDecoderSentFrames sets sent to 6, 6 - 5 = 1 gives
	 * -1 until the current frame advances.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{			
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}
	
	/**
	 * Applies the same window test as getDecoderNextFrame, and also requires at least one queued
	 * packet.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{	
			boolean res = packets.size() > 0 && (decoderSentFrames - decoderCurrentFrame < decoderTotalFrames);

			return res;
		}
	}
	
	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{			
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long frame)
	{
		synchronized(lock)
		{			
			decoderCurrentFrame = frame;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{			
			decoderCurrentFrame += 1;
			return decoderCurrentFrame;
		}
	}

	/**
	 * Advances the current frame by one without consulting or clearing encoderFrames.
	 */
	public void markEncoderAllFramesDone()
	{
		
		synchronized(lock)
		{			
			decoderCurrentFrame += 1;
		}

	}
	
	/**
	 * Ids with no counter are ignored. Each call that brings the pending count to zero or below
	 * advances the current frame by exactly one and removes the entry. With a count of 3, only the
	 * third call advances.
	 */
	public void markEncoderFrameDone(long id)
	{
		Long longId = new Long(id);
		
		synchronized(lock)
		{		
			EncoderFrameHolder efh = encoderFrames.get(longId);
			if (efh != null)				
			{			
				efh.pendingCount--;
				
				if (efh.pendingCount <= 0)
				{
					decoderCurrentFrame += 1;
					encoderFrames.remove(longId);
				}

			}
		}
	}
	
	public int getDecoderCodec()
	{
		synchronized(lock)
		{			
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int codec)
	{
		synchronized(lock)
		{			
			decoderCodec = codec;
		}
	}
	

	public MediaCodecInfoAudio getCodecInfo() {
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo) {
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}		
	}

	
	public void setDecoderTotalFrames(long total)
	{
		synchronized(lock)
		{			
			decoderTotalFrames = total;
		}
	}
	
	public void setEncoderCount(int cnt)
	{
		synchronized(lock)
		{			
			encoderCount = cnt;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{			
			return encoderCount;
		}
	}
	
	/**
	 * Sets both values under one lock. A reader calling the two getters separately should hold
	 * getLock to see a matching pair.
	 */
	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{			
			decoderChannels = channels;
			decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		synchronized(lock)
		{			
			return decoderChannels;
		}		
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{			
			return decoderSampleRate;
		}		
	}
	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{			
			decoderSentFrames += 1;
			return decoderSentFrames;
		}
	}

	
	/**
	 * Replaces any counter already stored for this id, resetting its pending count. A count of 0
	 * still advances the current frame on the first markEncoderFrameDone call, because -1 <= 0.
	 */
	public void addEncoderFrameCounter(long id, int count)
	{
		synchronized(lock)
		{			
			EncoderFrameHolder efh = new EncoderFrameHolder();
			efh.frameNumber = id;
			efh.pendingCount = count;
			encoderFrames.put(new Long(id), efh);
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{			
			return passThroughCount;
		}		
	}

	public void setPassThroughCount(int count)
	{
		synchronized(lock)
		{			
			passThroughCount = count;
		}		
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{			
			return decoderFilter;
		}		
	}
	
	public void setDecoderFilter(int filter)
	{
		synchronized(lock)
		{			
			decoderFilter = filter;
		}		
	}
}
