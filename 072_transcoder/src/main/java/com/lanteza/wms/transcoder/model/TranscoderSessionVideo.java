/*
 * Holds the shared video state of one transcoding session: a bounded queue of incoming packets for
 * the decoder, a queue of decoded frames waiting to be scaled and encoded, per-frame counts of
 * encoders still busy, frame-size holders and named encode settings. Decoder and encoder progress
 * are each tracked as a sent counter and a current (finished) counter. getDecoderNextFrame,
 * getEncoderNextFrame and the two work-waiting checks compare the difference between these
 * counters with a total, which limits how many frames can be in flight at once. Every field except
 * the listener set is guarded by one lock object, and getLock exposes that lock so callers can
 * group several calls. Listeners use their own monitor and are notified from a copied list, so
 * callbacks run without holding any lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{

	/**
	 * Values for decoderFilter. setDecoderFilter raises waitForKeyFrame when the filter moves from
	 * VIDEO_SEND_KEY or VIDEO_SEND_NONE back to VIDEO_SEND_ALL.
	 */
	public static final int VIDEO_SEND_ALL = 0;

	public static final int VIDEO_SEND_KEY = 1;

	public static final int VIDEO_SEND_NONE = 255;

	/**
	 * Counts how many encoders still have to finish one frame. addEncoderFrameCounter creates it,
	 * and markEncoderFrameDone decrements it and drops it at zero.
	 */
	class EncoderFrameHolder
	{
		long frameId = 0;
		int pendingCount = 0;
	}
	
	private Object lock= new Object();
	public Object getLock()
	{
		return lock;
	}
	
	private int encoderCount = 0;
	private int passThroughCount = 0;
	
	// used by video
	private MediaCodecInfoVideo codecInfo = null;

	private ICodecConfigInfoVideo decoderConfigInfo = null;
	
	/**
	 * FIFO of packets waiting for the decoder. addPacket caps it at
	 * session.getMaxPacketsWaiting().
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Lets isDecoderWorkWaiting report work while a packet is being decoded, even when the queue
	 * is already empty.
	 */
	private boolean packetInProcess = false;

	/**
	 * decoderSentFrames counts frames handed to the decoder and decoderCurrentFrame counts
	 * finished ones. decoderTotalFrames caps their difference, and its starting value of 1 allows
	 * only one frame in flight.
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	private long decoderTotalFrames = 1;

	private int decoderCodec = -1;

	// frames that have been decoded by TranscoderDecoder and are ready to be
	// scaled and encoded
	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();

	// <frame number, FrameCounter>
	// The # of encoders each frame has been handed to. When each
	// encoder is done it decrements it.
	// When the total gets to 0, the frame is removed, and encoderCurrentFrame is
	// incremented
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * Encoder counterpart of the decoder counters: the gap between sent and current is capped by
	 * encoderTotalFrames, which also starts at 1.
	 */
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;

	private int decoderFilter = 0;

	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;

	/**
	 * Makes the queue-full warning log once per full spell, and the recovery message log once when
	 * space returns.
	 */
	private boolean packetFullWarned = false;
	
	private TranscoderSession session = null;
	private Map<TranscoderVideoFrameSize,TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize,TranscoderVideoFrameSizeHolder>();
	private Map<String,TranscoderSessionVideoEncode> encodes = new HashMap<String,TranscoderSessionVideoEncode>();
	
	/**
	 * The session supplies the packet limit and the context string used in addPacket. It is not
	 * checked for null here, so a null session fails only when addPacket runs.
	 */
	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}
	
	/**
	 * A Set, so adding the same listener twice has no effect. It is guarded by its own monitor
	 * rather than lock.
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();
	public void addFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}
	public boolean removeFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}
	
	/**
	 * Returns null instead of an empty list when there are no listeners, so every caller must
	 * null-check. The copy lets callbacks run outside the monitor and lets listeners add or remove
	 * themselves during a callback.
	 */
	private final List<ITranscoderVideoDecoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> list = null;
		synchronized(frameListeners)
    	{
			if (frameListeners.size() > 0)
			{
				list = new ArrayList<ITranscoderVideoDecoderNotify>();
				list.addAll(frameListeners);
			}
		}
		return list;
	}
	
	/**
	 * Notify frame listeners.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo streamSource, long frameNumber)
	{
		// An exception from one listener is logged and skipped, so the remaining listeners are
		// still called and nothing propagates to the decode path.
		List<ITranscoderVideoDecoderNotify> list = copyFrameListeners();
		if (list != null)
		{
			for(ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onBeforeDecodeFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.indexOf(45*33, ""), e);
				}
			}
		}
	}
	
	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo streamSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = copyFrameListeners();
		if (list != null)
		{
			for(ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onAfterDecodeFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.subSequence("", 857/176), e);
				}
			}
		}
	}
	
	/**
	 * Same snapshot-and-catch pattern as the decode notifications, used around scaling.
	 */
	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo streamSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = copyFrameListeners();
		if (list != null)
		{
			for(ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onBeforeScaleFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.subSequence("", 5+104), e);
				}
			}
		}
	}
	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo streamSource, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> list = copyFrameListeners();
		if (list != null)
		{
			for(ITranscoderVideoDecoderNotify listener : list)
			{
				try
				{
					listener.onAfterScaleFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.indexOf(125+53,""), e);
				}
			}
		}
	}
	
	/**
	 * Replaces any encode already registered under the same name. The new encode keeps its own
	 * lock, because nothing here calls setLock.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
		synchronized(lock)
		{
			encodes.put(name, encode);
		}
		return encode;
	}
	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
	/**
	 * Returns a copy so callers can iterate without holding lock.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> list = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			list.addAll(encodes.values());
		}
		return list;
	}

	/**
	 * total is the number of encoders the frame was given to. A second call with the same frame id
	 * replaces the existing counter, and a total of 0 or less means the first markEncoderFrameDone
	 * call retires the frame.
	 */
	public void addEncoderFrameCounter(long frame, int total)
	{
		synchronized (lock)
		{
			EncoderFrameHolder frameCounter = new EncoderFrameHolder();
			frameCounter.frameId = frame;
			frameCounter.pendingCount = total;
			encoderFrames.put(new Long(frame), frameCounter);
		}
	}

	/**
	 * Advances decoderCurrentFrame, not encoderCurrentFrame. This frees one slot in the window
	 * checked by getDecoderNextFrame.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * With a counter created for 3 encoders, the third call brings pendingCount to 0, increments
	 * encoderCurrentFrame and removes the entry. Calls for unknown or already removed frame ids
	 * are ignored.
	 */
	public void markEncoderFrameDone(long frameId)
	{
		Long frameIdObj = new Long(frameId);
		synchronized (lock)
		{
			EncoderFrameHolder frameCounter = encoderFrames.get(frameIdObj);
			if (frameCounter != null)
			{
				frameCounter.pendingCount--;
				if (frameCounter.pendingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrames.remove(frameIdObj);
				}
			}
		}
	}

	/**
	 * Returns the oldest decoded frame, or null when the queue is empty.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			TranscoderDecodedFrame ret = null;
			if (scalerFrames.size() > 0)
				ret = scalerFrames.remove(0);
			return ret;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			scalerFrames.add(frame);
		}
	}

	
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> list = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized(lock)
		{
			list.addAll(encoderFrameSizes.values());
		}
		return list;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			return encoderFrameSizes.get(frameSize);
		}
	}
	
	/**
	 * Replaces any holder for an equal frame size with a fresh one, which discards the state of
	 * the old holder.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizes.put(frameSize, holder);
		}
	}
	
	
	/**
	 * Returns the number of the next frame to hand to the decoder, or -1 when the window is full.
	 * For example, sent 5, current 4 and total 1 gives 1 >= 1, so the result is -1. The method
	 * does not advance the counter; the caller must call incDecoderSentFrames.
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
			{
				return -1;
			}
			return decoderSentFrames;
		}
	}

	/**
	 * Same window test for encoders. For example, sent 7, current 5 and total 3 gives 2 < 3, so
	 * the result is 7.
	 */
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
			{
				return -1;
			}
			return encoderSentFrames;
		}
	}

	/**
	 * True only when a decoded frame is queued and the encoder window still has room.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			return ((scalerFrames.size() > 0) && ((encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames));
		}
	}

	/**
	 * True when there is a packet to decode (queued or in process) and the decoder window has
	 * room.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			return (packetInProcess || (packets.size() > 0))
					&& ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames);
		}
	}

	/**
	 * When the queue is full the packet is dropped without any signal to the caller. For example,
	 * with a limit of 10 and 10 packets queued, the packet is dropped and one warning is logged. A
	 * later call that finds 9 queued logs the recovery message, clears the flag and queues the
	 * packet.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			int packetCount = packets.size();
			if(packetCount < session.getMaxPacketsWaiting())
			{
				if(packetFullWarned)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info(Base64.indexOf(39*15, "")+session.getContextStr()+Base64.indexOf(29*53, "")+packetCount);
				packetFullWarned = false;
				packets.add(packet);
			}
			else
			{
				if(!packetFullWarned)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(JSON.subSequence("", 30+11)+session.getContextStr()+Base64.indexOf(29*3, "")+packetCount+Base64.indexOf(91+62, "")+session.getMaxPacketsWaiting());
				packetFullWarned = true;
			}
		}
	}

	/**
	 * Leaves the packet at the head of the queue; popPacket removes it.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			TranscoderAMFPacketHolder ret = null;
			if (packets.size() > 0)
			{
				ret = packets.get(0);
			}
			return ret;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			if (packets.size() > 0)
			{
				return packets.remove(0);
			}
			return null;
		}
	}

	public int getPacketCount()
	{
		synchronized (lock)
		{
			return packets.size();
		}
	}


	public long getDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return decoderCurrentFrame;
		}
	}

	/**
	 * Setters store values without checks. Setting current above sent makes the difference
	 * negative, and the window then reads as open.
	 */
	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized (lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++this.decoderCurrentFrame;
		}
	}
	
	public long getDecoderSentFrames()
	{
		synchronized (lock)
		{
			return decoderSentFrames;
		}
	}

	public void setDecoderSentFrames(long decoderSentFrames)
	{
		synchronized (lock)
		{
			this.decoderSentFrames = decoderSentFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			return ++this.decoderSentFrames;
		}
	}	
	
	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getDecoderCodec()
	{
		synchronized (lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)
	{
		synchronized (lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}

	public long getEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			return encoderCurrentFrame;
		}
	}

	public void setEncoderCurrentFrame(long encoderCurrentFrame)
	{
		synchronized (lock)
		{
			this.encoderCurrentFrame = encoderCurrentFrame;
		}
	}
	
	public long incEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++this.encoderCurrentFrame;
		}
	}

	public long getEncoderSentFrames()
	{
		synchronized (lock)
		{
			return encoderSentFrames;
		}
	}

	public void setEncoderSentFrames(long encoderSentFrames)
	{
		synchronized (lock)
		{
			this.encoderSentFrames = encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized (lock)
		{
			return ++this.encoderSentFrames;
		}
	}
	
	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized (lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}
	
	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized (lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}


	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderWidth()
	{
		synchronized (lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized (lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Only the change from key-only or none to send-all sets waitForKeyFrame to true. For example,
	 * 1 to 0 sets it, while 0 to 1 or 0 to 0 leaves it unchanged, and the flag is never cleared
	 * here.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			if (decoderFilter == TranscoderSessionVideo.VIDEO_SEND_ALL && (this.decoderFilter == TranscoderSessionVideo.VIDEO_SEND_KEY || this.decoderFilter==TranscoderSessionVideo.VIDEO_SEND_NONE))
			{
				waitForKeyFrame = true;
			}
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}
	
	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}
	
}
