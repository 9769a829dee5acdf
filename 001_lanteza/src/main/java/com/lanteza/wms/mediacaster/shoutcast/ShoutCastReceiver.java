/*
 * Pulls an audio stream from a remote server over a MINA session, splits the bytes into MP3 or AAC
 * frames plus metadata, and publishes them on a clientless live stream that init creates. init
 * resolves the stream name to a URL, and resolveStreamUrl then queues a Reconnector on the vhost
 * thread pool, which keeps trying openConnection until a session opens. Each onData call passes
 * bytes under lock to a decoder, which calls back into FrameReceiver; FrameReceiver turns sample
 * counts into timecodes and writes audio and data packets to the stream. The watchdog resets the
 * connection when no new play packet shows up within streamTimeout, and sessionClosed schedules a
 * reconnect. The lock monitor guards the stream, the URLs, the decoder and the metadata list,
 * while stateLock guards the reconnectPending and watchdogRunning flags.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Receives audio data from a ShoutCast server and publishes it as a live stream,
 * handling connecting, reconnecting and forwarding of metadata.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
    /**
     * Used as the logger key for every error logged in this class and its inner classes.
     */
    private static final Class ownClass = ShoutCastReceiver.class;

	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
	public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;

	/**
	 * Keeps only the low 40 bits of System.currentTimeMillis() when clock-based timecodes are on,
	 * so the first absolute timecode stays within a 40-bit range.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xFFFFFFFFFFL;
	
	/**
	 * Called when a new player joins the stream. It gives the player the stored header packet,
	 * then the newest stored metadata packet whose timecode is at or before the join point. It
	 * also prunes old entries from metaDataPackets.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List chunkList, long tc)
		{
			// The header packet is held in an AtomicReference, so it is read here without taking
			// lock.
			AMFPacket hpckt = (AMFPacket)headerMetaDataPacket.get();
			if (hpckt != null)
				chunkList.add(hpckt);
			
			synchronized(lock)
			{
				AMFPacket dpckt = null;
				long lastTc = -1;
				// Assumes the list is in ascending timecode order. The loop stops at the first
				// packet later than tc, so dpckt ends up as the newest one not after tc. Example:
				// packets at 1000, 5000 and 9000 with tc 6000 give the 5000 packet.
				for(AMFPacket mpckt : (LinkedList<AMFPacket>)metaDataPackets)
				{
					if (tc < mpckt.getAbsTimecode())
						break;
					
					dpckt = mpckt;
					lastTc = mpckt.getAbsTimecode();
				}
				
				// When every stored packet is later than tc, or the list is empty, nothing is sent
				// and nothing is pruned.
				if (dpckt != null)
				{
					chunkList.add(dpckt);
					
					// Drop packets older than ten minutes, stopping at the one just sent
					Iterator<AMFPacket> it = metaDataPackets.iterator(); 
					// Example: tc 700000 with packets at 50000, 90000 and 650000, where 650000 was
					// sent. The first two have dt 650000 and 610000, both over 600000, so they are
					// removed. The loop stops at 650000 because it equals lastTc.
					while(it.hasNext())
					{
						AMFPacket p = (AMFPacket)it.next();
						
						long dt = tc - p.getAbsTimecode();
						if (p.getAbsTimecode() == lastTc)
							break;
						else if (dt <= 600000)
							break;
						else
							it.remove();
					}
				}
			}
		}
	}

	/**
	 * Holds the MP3 format of the last grouped frame, so the MP3 path can tell when the format
	 * changes and flush the group first. The value -1 means no format has been recorded yet.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		/**
		 * True once either an MP3 or an AAC frequency has been recorded.
		 */
		public boolean isSet() {
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels) {
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels) {
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}

		public int getMP3frequency() {
			return mp3Frequency;
		}
		public void setMP3frequency(int mp3Frequency) {
			this.mp3Frequency = mp3Frequency;
		}
		public int getMP3samplesPerFrame() {
			return mp3SamplesPerFrame;
		}
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame) {
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		public int getMP3channels() {
			return mp3Channels;
		}
		public void setMP3channels(int mp3Channels) {
			this.mp3Channels = mp3Channels;
		}
		public int getAACfrequency() {
			return aacFrequency;
		}
		public void setAACfrequency(int aacFrequency) {
			this.aacFrequency = aacFrequency;
		}
		public int getAACsamplesPerFrame() {
			return aacSamplesPerFrame;
		}
		public void setAACsamplesPerFrame(int aacSamplesPerFrame) {
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		public int getAACchannels() {
			return aacChannels;
		}
		public void setAACchannels(int aacChannels) {
			this.aacChannels = aacChannels;
		}
	}	
	
	/**
	 * Collects several MP3 frames into one audio packet. The group is written out when count
	 * reaches groupCount, or when the frame format changes.
	 */
	class PacketBuffer
	{
		byte buffer[] = null;
		int length = 0;
		int count = 0; 
		long baseTimecode = 0;
		int groupCount = 0;
		/**
		 * pendingTimecode is -1 while the current group holds no frame. lastFlushedTimecode is -1
		 * until the first flush, and that case decides between an absolute and a relative
		 * timecode.
		 */
		long pendingTimecode = -1;
		long lastFlushedTimecode = -1;
		
		public PacketBuffer(int groupCount)
		{
			this.groupCount = groupCount;
		}
		
		/**
		 * Writes the header bytes followed by all buffered frame bytes as one audio packet. The
		 * first flush is stamped absolute 0; each later one is stamped with the gap since the
		 * previous group's first frame. Example: groups that start at 0 and 78 send 78 as the
		 * relative timecode. length and count are reset even when nothing was buffered.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (buffer != null && length > 0)
			{
				if (lastFlushedTimecode < 0)
				{
					stream.setAudioTC(0, true);
				}
				else
				{
					// Timecode relative to the previously flushed packet
					stream.setAudioTC(pendingTimecode - lastFlushedTimecode, false);
				}
				
				lastFlushedTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				stream.setAudioSize(header.length + length);
				
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(buffer, 0, length);
			}

			length = 0;
			count = 0;
		}
		
		/**
		 * pendingTimecode is cleared only by flush, so the first call in each group wins and the
		 * group carries its first frame's timecode.
		 */
		public void setTimecode(long tc)
		{
			// Pick the timecode as the first one in group
			if (pendingTimecode < 0)
			{
				pendingTimecode = tc;
			}
		}

		/**
		 * The shift binds after the multiply, so the first allocation is (max(size, 512) *
		 * groupCount) * 2 bytes. Example: size 417 and groupCount 3 give 3072. Later calls double
		 * the needed length whenever the data would overflow. This must run before add, which does
		 * not grow an existing buffer.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
				buffer = new byte[Math.max(size, 512) * groupCount << 1];
			else if (length + size > buffer.length)
				buffer = Arrays.copyOf(buffer, (length + size) << 1);
		}
		
		public void inc() {
			count++;
		}
		
		/**
		 * Copies at the current length. Room must already have been reserved by setSize; the
		 * allocation here only covers add being called first.
		 */
		public void add(byte[] buf, int off, int len)
		{
			if (buffer == null)
			{
				buffer = new byte[Math.max(len, 512) * groupCount << 1];
			}
			
			System.arraycopy(buf, off, buffer, length, len);
			length += len;
		}
	}
		
	/**
	 * Receives the decoder's callbacks for one connection. It turns running sample counts into
	 * millisecond timecodes and writes frames and metadata to the stream. resetStream drops the
	 * instance and onData builds a new one, so firstFrame and the sample counters start again
	 * after each reconnect. timecode and samplesSent are shared by the MP3 and AAC paths.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long pendingTimecode = 0;
		long samplesSent = 0;
		long timecode = 0;
		int packetCount=0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates. Example: 115200 samples at 44100 Hz give 115200000 / 44100 =
		 * 2612 ms. A frequency of zero throws ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
		    return (samples * 1000L) / frequency;
		}
		
        /**
         * Builds a data packet holding the event name followed by a mixed array with one entry per
         * header. Four specific keys are stored as numbers and every other key is stored as a
         * string. The stream id comes from the caller.
         */
        private final AMFPacket buildMetaDataPacket(Map<String, String> headers, String eventName, int streamId)
        {
            AMFDataList dataList = new AMFDataList();
            
            AMFDataMixedArray eventParams = new AMFDataMixedArray();
            
            // The logger is looked up only when debug is enabled, so the loop below skips the
            // per-header logging otherwise.
            WMSLogger logger = null;
            if(WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
            	logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
            
            if(logger != null) logger.debug(Base64.endsWith(52 + 94, ""));
            Set<String> keys = headers.keySet();
            for(String key : keys)
            {
                String value = headers.get(key);
                if(logger != null) logger.debug(Base64.endsWith(61 - -14, "")+key+Base64.endsWith(585 / 152, "")+value);
                
                if(key.equals(JSON.copyValueOf("", 11 * 37)))
                {
                    // A value that is not an integer, or is null, is stored as 0 rather than
                    // dropped.
                    int i=0;
                    try {i=Integer.parseInt(value);}
                    catch(Exception e) {}
                    eventParams.put(key, new AMFDataItem((double)i));
                }
                else if(key.equals(Base64.endsWith(374 / 57, "")))
                {
                    int i=0;
                    try {i=Integer.parseInt(value);}
                    catch(Exception e) {}
                    eventParams.put(key, new AMFDataItem((double)i));
                }
                else if(key.equals(Base64.endsWith(54 - -13, "")))
                {
                    int i=0;
                    try {i=Integer.parseInt(value);}
                    catch(Exception e) {}
                    eventParams.put(key, new AMFDataItem((double)i));
                }
                else if(key.equals(JSON.copyValueOf("", 342 / 111)))
                {
                    int i=0;
                    try {i=Integer.parseInt(value);}
                    catch(Exception e) {}
                    eventParams.put(key, new AMFDataItem((double)i));
                }
                else
                	eventParams.put(key, new AMFDataItem(value));
            }
            
            dataList.add(new AMFDataItem(eventName));
            dataList.add(eventParams);
            
            // The AMF body is serialized once and copied into a packet sized exactly to it, with
            // the same data type that onMetaData later sets on the stream.
            byte[] dataByteData = dataList.serialize();
            
            int dataLength = dataByteData.length;
            AMFPacket metaPacket = new AMFPacket(18, streamId, dataLength);
            metaPacket.addData(dataByteData, 0, dataLength);
            
            return metaPacket;
        }
		
		/**
		 * Listeners are notified first. Their exceptions are logged and swallowed, so a failing
		 * listener does not stop the packet from reaching the stream.
		 */
		public void onMetaData(Map<String, String> headers)
		{
			try
			{
				notifyMetaDataMetaData(headers);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 72 + 12), Base64.endsWith(1295 / 195, ""), getContextStr(),  e.toString()), e);
			}

			// When a stream exists and sending is on, one packet is stamped with the current
			// timecode and kept for MetaDataProvider to give to late joiners. A second packet
			// built from the same headers is written live as a data packet at that absolute
			// timecode.
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
		            AMFPacket metaDataPacket = buildMetaDataPacket(headers, Base64.endsWith(456 / 134, ""), stream.getSrc());

		            metaDataPacket.setAbsTimecode(timecode);

		            metaDataPackets.add(metaDataPacket);
		            
					AMFPacket meta = buildMetaDataPacket(headers, Base64.endsWith(263 / 57, ""), stream.getSrc());
					new AMFDataList(meta.getData());
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(meta.getSize());
					stream.startDataPacket();
					stream.addDataData(meta.getData(), 0, meta.getSize());
				}
			}
		}
		
		/**
		 * Listener failures are logged and do not block storing the header packet.
		 */
		public void onHeaderData(Map<String, String> headers)
		{
			try
			{
				notifyMetaDataHeaderData(headers);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(487 / 114, ""), JSON.copyValueOf("", 37 * 47),  getContextStr(), e.toString()), e);
			}

			// The header packet replaces any earlier one. It is not written live; players get it
			// only when they join, through MetaDataProvider.
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					headerMetaDataPacket.set(buildMetaDataPacket(headers, Base64.endsWith(451 / 67, ""), stream.getSrc()));
				}
			}
		}

		/**
		 * Writes a four-byte audio packet at absolute timecode 0: two fixed leading bytes, then
		 * the codec configuration that AACUtils encodes from the frame into bytes 2 and 3.
		 */
		public void onCodecConfigAAC(AACFrame f, byte[] data, long offset)
		{
 			synchronized(lock)
 			{
 				IMediaStream stream = getStream(); 				
				if (stream != null)
				{
					stream.setAudioTC(0, true);
		
					int rateIndex = f.getRateIndex();
					int channelIndex = f.getChannelIndex();
					byte[] cacheData = new byte[4];
					cacheData[0] = (byte)0xaf;
					cacheData[1] = (byte)0x00;
					
					AACUtils.encodeAACCodecConfig(f, cacheData, 2);
					
					stream.setAudioSize(cacheData.length);
					stream.startAudioPacket();
					stream.addAudioData(cacheData, 0, cacheData.length);
				}
 			}
		}
		
		/**
		 * Example at 44100 Hz with 1024-sample frames: the first frame is sent at 0. The next has
		 * samplesSent 1024, which gives 23 ms and a tcdiff of 23. The one after has 2048, which
		 * gives 46 and again a tcdiff of 23. Computing from the running total keeps truncation
		 * from adding up over time.
		 */
		public void onFrameAAC(AACFrame f, byte frameData[], long offset)
		{
 			synchronized(lock)
 			{
 				IMediaStream stream = getStream(); 				
				if (stream != null)
				{
					int samples = f.getSampleCount();
					int frequency = f.getSampleRate();
					int channels = f.getChannels();
					
					// Sets the format on the first frame, so the change check below does not fire
					// for it.
					if (aacFrequency == -1)
					{
						// Initialization
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = samples;
						
						notifyAACEncodeInfo(frequency, channels, samples);
					}						

					// On a format change the base is moved to the current timecode and samplesSent
					// restarts. The next tc is then that base plus this frame's samples at the new
					// rate, so timecodes keep rising.
					if (aacFrequency != frequency || aacSamplesPerFrame != samples || aacChannels != channels)
					{
						// Reset base tc
						aacFrequency = frequency;
						aacSamplesPerFrame = samples;
						aacChannels = channels;
						
						notifyAACEncodeInfo(frequency, channels, samples);

						aacBaseTimecode = timecode;
						samplesSent = 0;
					}

					long tcdiff = 0;
					// The first frame sets the starting point. With the clock option on,
					// samplesSent is seeded so that samplesToMillis gives back about the same
					// wall-clock millisecond value. Example: tcdiff 5000 at 48000 Hz seeds 240000
					// samples.
					if (firstFrame)
					{
						tcdiff = 0;
						
						if (setTimecodesBasedOnSystemClock)
							tcdiff = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;

						samplesSent = (tcdiff * aacFrequency) / 1000L;
						
						timecode = tcdiff;
					}
					else
					{
	    				samplesSent += samples;
		            	long tc = aacBaseTimecode + samplesToMillis(samplesSent, frequency);
		            	
		            	tcdiff = tc - timecode;
		            	timecode += tcdiff;
					}
		
	            	// The first frame's value is absolute; every later one is the relative gap
	            	// since the previous frame.
	            	stream.setAudioTC(tcdiff, firstFrame);
		
		            byte[] cacheData = new byte[2];
		            
		            cacheData[0]=(byte)0xaf;
		            cacheData[1]=(byte)0x01;
		            
		            // Skips the first seven bytes of the frame, reading from offset+7, and puts
		            // two fixed bytes in front. The declared size counts exactly those bytes.
		            stream.setAudioSize((f.getSize() - 7) + cacheData.length);
		            stream.startAudioPacket();
		            stream.addAudioData(cacheData,0,cacheData.length);
		            stream.addAudioData(frameData, (int)(offset+7), f.getSize() - 7);
		            firstFrame = false;
				}
 			}
		}
		
		/**
		 * Unlike the AAC path, the MP3 format is tracked even while there is no stream, so
		 * listeners still hear about format changes. The cacheData bytes lead each packet, and the
		 * video bytes follow the frame data.
		 */
		public void onFrameMP3(int frequency, int samples, int channels, byte[] frameData, byte[] cacheData, byte[] video)
		{
 			synchronized(lock)
 			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samples;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
				}						

				// Moves the base timecode on a format change, the same way as in onFrameAAC but
				// with mp3BaseTimecode.
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samples || mp3Channels != channels)
				{
					// Reset base tc
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samples;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);

					mp3BaseTimecode = timecode;
					samplesSent = 0;
				}
				
 				IMediaStream stream = getStream(); 				
				if (stream != null)
				{
					long tcdiff = 0;
					if (firstFrame)
					{
						tcdiff = 0;
						
						if (setTimecodesBasedOnSystemClock)
							tcdiff = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;

						// Seeds samplesSent from the starting timecode so that later totals
						// continue from it. Example: 5000 ms at 44100 Hz gives 220500.
						samplesSent = (tcdiff * mp3Frequency) / 1000L;
						
						timecode = tcdiff;
					}
					else
					{
	    				samplesSent += samples;
		            	long tc = mp3BaseTimecode + samplesToMillis(samplesSent, frequency);
		            	
		            	tcdiff = tc - timecode;
		            	timecode += tcdiff;
					}
					
					// Grouping packs mp3GroupCount frames into one packet. Example with a count of
					// 3: frames 1 and 2 are held, frame 3 triggers the flush, and the packet
					// carries frame 1's timecode.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
						
						// mp3Frequency and the other fields were already updated above, so this
						// compares the new frame's format with the previous grouped frame's
						// format. On a mismatch the old group is written out before the new frame
						// is added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream, cacheData);
						
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameData.length + video.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(video, 0, video.length);
						packetBuffer.inc();
						
						if (packetBuffer.count >= mp3GroupCount)
							packetBuffer.flush(stream, cacheData);
						
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
		            	// Without grouping, every frame goes out as its own packet with a relative
		            	// timecode.
		            	stream.setAudioTC(tcdiff, firstFrame);
			            stream.setAudioSize(frameData.length + cacheData.length + video.length);
			            stream.startAudioPacket();
			            stream.addAudioData(cacheData, 0, cacheData.length);
			            stream.addAudioData(frameData, 0, frameData.length);
			            stream.addAudioData(video, 0, video.length);
					}					
		            firstFrame = false;
				}
 			}
		}
		
		public void onTrim()
		{
 			// The stream is read outside lock, and only the trim itself is synchronized.
 			IMediaStream stream = getStream(); 				
			if (stream != null)
			{
				synchronized(lock)
	 			{
					stream.trim();
	 			}
			}
		}
	}
	
	/**
	 * Runs on the vhost thread pool. It resets decoding and timecodes, then loops: sleep, skip
	 * while the watchdog runs, and try one connection. It stops once a session opens, or once the
	 * URL is cleared, reconnecting is disallowed, or the stream item is invalid. Failed attempts
	 * loop again.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver caster = null;
		
		public Reconnector(ShoutCastReceiver caster)
		{
			this.caster = caster;
		}

		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				
				synchronized(lock)
				{
					setStreamRunning(false);
				}
				
				while(true)
				{
					long now = System.currentTimeMillis();
					int sleepms = getReconnectDelay(now);
					// The 100 ms floor means the loop always sleeps before each attempt.
					sleepms = Math.max(sleepms, 100);
					
					WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -53 - 57) + sleepms);

					if (sleepms > 0)
						Thread.sleep(sleepms);
					
					// While the watchdog is checking, the loop goes back to sleeping instead of
					// connecting at the same time.
					synchronized(stateLock)
					{
						if (watchdogRunning)
							continue;
					}
				
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					long ctime = System.currentTimeMillis();
					setConnectLastAttempt(ctime);
					
					resetStreamTimeout();
			
					synchronized(lock)
					{
						// Clearing reconnectPending before returning lets a later
						// scheduleReconnect queue a new Reconnector.
						if (url == null || !reconnectAllowed || !isValid)
						{
				            synchronized(stateLock)
				            {
								reconnectPending = false;
				            }
				            
							return;
						}
						
    					((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);
	
						IoSession session = openConnection();
						// The session is registered before the flag is cleared. A sessionClosed
						// for it can then see it as the current session and schedule the next
						// reconnect.
						if (session != null)
						{
							setConnectLastSuccess(ctime);
							
							addSession(session);
							
				            synchronized(stateLock)
				            {
								reconnectPending = false;
				            }
				            
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
							return;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 3 - -61), Base64.endsWith(82 + 12, ""), getContextStr(), e.toString()), e);
			}
		}
	}
	
	/**
	 * Created on the first onData after each openConnection, which sets it back to null.
	 */
	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	
	private ShoutCastURL url = null;
	/**
	 * When set, openConnection uses this instead of url. doRedirect sets it, and closeStream
	 * clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Allows reconnecting after a session closes or the connection is reset. closeStream turns it
	 * off, and resolveStreamUrl sets it.
	 */
	private boolean reconnectAllowed = false;
	/**
	 * Set by scheduleReconnect and cleared by the Reconnector on exit, so at most one Reconnector
	 * is queued or running at a time.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while doWatchdog runs. The Reconnector will not connect while it is set.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();

    private AtomicReference headerMetaDataPacket = new AtomicReference(null);
    /**
     * Metadata packets in timecode order, guarded by lock. openConnection clears the list and
     * MetaDataProvider prunes it.
     */
    private LinkedList metaDataPackets = new LinkedList();
	private String characterEncoding = Base64.endsWith(116 - 112, "");
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;
	
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	private boolean sendOnMetaDataEvents = true;
	
	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
	private boolean icyMetaData = true;

	/**
	 * Gives the session handler this instance for both constructor arguments.
	 */
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 17 * 3));
	}
	
	/**
	 * setStream must run before resolveStreamUrl, because scheduleReconnect reaches the thread
	 * pool through getStream(). The stream is configured and starts publishing before any data
	 * arrives.
	 */
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String idStr, String contextStr)
	{
		super.init(streamItem, mediaCasterItem, appInstance, idStr, contextStr);
		
		ShoutCastStreamContext ctx = new ShoutCastStreamContext();
		ctx.loadSettings(getProperties());
		applySettings(ctx);

		// Reads a boolean property that overrides icyMetaData, keeping the current value of true
		// when the property is absent.
		icyMetaData = getProperties().getPropertyBoolean(JSON.copyValueOf("", 203 / 43), icyMetaData);

		MediaStreamMap mediaStreams = appInstance.getStreams();
		int streamIndex = mediaStreams.getNextStreamIndex();
		
		// A clientless stream at the next free index, published as neither play nor record.
		IMediaStream stream = mediaStreams.getStreamClientless(streamIndex, mediaCasterItem.getStreamType());

		boolean isPlay = false;
		boolean isRecord = false;
		    
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.copyValueOf("", 55 * 19), "", 200, null);

		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(isPlay);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(idStr); // set stream name
		stream.setExt(contextStr); // set stream ext
		
		// query string
		stream.setQueryStr(""); 

		// Lets newly joining players receive the stored header and metadata packets.
		MetaDataProvider metaDataProvider = new MetaDataProvider();
		stream.setMetaDataProvider(metaDataProvider);
		
		mediaStreams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(11 * 27, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-62 - -18, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -11 - -49), appInstance.getName());
		        
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(514 / 143, ""), "", 200, idStr);
        
		stream.notifyActionPublish(idStr, isRecord, isAppend);
        
		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(-29 - -6, "") + mp3GroupCount);

		// Resolving the name may replace settings with those from an alias and then schedule the
		// first connection.
		String streamName = mediaCasterItem.idStringToName(idStr);
		resolveStreamUrl(streamName);
	}
	
	/**
	 * Each setting is read with the current value passed as its argument. Running it a second time
	 * from resolveStreamUrl lets alias settings override the ones taken from properties.
	 */
	private final void applySettings(ShoutCastStreamContext ctx)
	{
		setCharacterEncoding(ctx.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = ctx.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = ctx.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = ctx.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(ctx.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(ctx.reconectWaitTime.get(reconnectWaitTime));
	}
	
	/**
	 * Connects to redirectUrl if set, otherwise to url. It first clears the cached metadata and
	 * sets decoder to null, so data from the new session starts with fresh state. It returns null
	 * when url is null or when connect throws; the exception is logged.
	 */
	private final IoSession openConnection()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;
			
			ShoutCastURL targetUrl = redirectUrl == null ? url : redirectUrl;
				
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(9 * 47, "") + targetUrl.toLogString());
			
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(targetUrl.getPathWithQuery());
			sessionHandler.setAuthority(targetUrl.getAuthority());
			
			decoder = null;
			
			IoSession session = null;
			// The connection timeout comes from the media caster definition, not from
			// streamTimeout.
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			
			try {
				session = mediaCasterConnection.connect(sessionHandler, targetUrl.getIp(), targetUrl.getPort(), connectionTimeout);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 3 - -59), Base64.endsWith(31 * 47, ""), contextStr, e.toString()), e);
			}
			
			return session;
		}
	}
	
	/**
	 * Splits the URL with java.net.URI into host, port, path and query. It returns null when the
	 * URI cannot be parsed or has no host.
	 */
	private final ShoutCastURL parseUrl(String streamurl)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		String authorityPrefix = null;
		try 
		{
			URI uri = new URI(streamurl);
			ip = uri.getHost(); //Host
			port = uri.getPort();//Port
			path = uri.getPath();//Url Path
			query = uri.getQuery();//Query String
			String authority = uri.getAuthority();
			if (authority != null)
			{
				int i = authority.indexOf("");
				if (i >= 0)
					authorityPrefix = authority.substring(0, i);
			}
			
		} catch(Exception e) {
			ip = null;
			
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(11 - 8, ""), JSON.copyValueOf("", 37 * 43), contextStr, streamurl, e.toString()), e);
		}
		
		// URI.getPort returns -1 when no port is given, so 80 is used. Example: a URL with a host
		// and the path /live gives that host, port 80 and path /live.
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(1561 / 226, "") + streamurl + JSON.copyValueOf("", 1284 / 225) + ip + JSON.copyValueOf("", 7 * 19) + port + Base64.endsWith(289 / 54, "") + path);
		
		// A relative URI has no host, so it returns null like a parse error does.
		if (ip != null)
		{
			ShoutCastURL surl = new ShoutCastURL(ip, port, path, authorityPrefix);
			if (query != null)
				surl.setQuery(query);
			
			return surl;
		}
		
		return null;
	}
	
	/**
	 * The flag is checked and set under stateLock, so callers racing from sessionClosed,
	 * resetConnection and resolveStreamUrl queue only one Reconnector. The task is submitted after
	 * the monitor is released.
	 */
	private final void scheduleReconnect()
	{
    	boolean submit = false;

    	synchronized(stateLock)
        {
	    	if (!reconnectPending)
	    	{
	    		reconnectPending = true;
	    		submit = true;
	    	}
        }
    	
    	if (submit)
    	{
    		getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
    	}
	}
	
    /**
     * Resolves the stream name through the application's alias lookup. The result is parsed as
     * JSON, its URI is taken and its settings are applied. It returns true only when a URL was
     * parsed and a reconnect was scheduled.
     */
    private final boolean resolveStreamUrl(String uri)
    {
    	boolean result = false;
    	String logurl = null;
    	
    	synchronized(lock)
        {
			String streamurl = uri;
			String resolvedUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamurl, this);
			if (resolvedUrl != null && resolvedUrl.trim().startsWith(""))
			{
				try {
					String jsonStr = resolvedUrl;
					JSON json = new JSON(jsonStr);
					
					resolvedUrl = ShoutCastStreamContext.getURI(json);
					// With no URI in the JSON, resolvedUrl stays null and the warning branch below
					// handles it.
					if (resolvedUrl == null)
					{
						WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 51 + 82), Base64.endsWith(3 * 31, ""), contextStr, jsonStr));
					}
					else
					{
						ShoutCastStreamContext ctx = new ShoutCastStreamContext();
						ctx.loadSettings(json);
						
						applySettings(ctx);
					}
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 7 * 39), Base64.endsWith(19 * 11, ""), contextStr, e.toString()), e);
					// A JSON error is handled like an unresolved alias.
					resolvedUrl = null;
				}
			}
			
			if (resolvedUrl != null)
			{
				url = parseUrl(resolvedUrl);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(-22 - -14, "") + url.toLogString());
					reconnectAllowed = true;
					result = true;
					
					// Only this branch starts connecting. The others leave url as it is and queue
					// nothing.
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(388 / 80, ""));
					reconnectAllowed = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(JSON.copyValueOf("", 31 + 20) + streamurl);
				reconnectAllowed = true;
			}
        }
    	return result;
    }

    /**
     * url is cleared and reconnectAllowed is turned off before the session is closed. The
     * Reconnector then exits, and sessionClosed does not queue another attempt. After that the
     * stream is unpublished, removed from the map, and the reference is dropped.
     */
    private final void closeStream()
    {
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(45 * 33, "") + url);
			
			url = null;
			redirectUrl = null;
			reconnectAllowed = false;
			
			setStreamRunning(false);

			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 27 * 7));
				session.close();
			}

	        IMediaStream stream = getStream();
	        if(stream != null)
	        {
	            MediaStreamMap mediaStreams=getAppInstance().getStreams();
	            // The id is taken before the stream is closed, so the map entry can still be
	            // removed afterwards.
	            int streamId=getStream().getSrc();

	            try
	            {
		            IApplicationInstance appInstance = getAppInstance();
		            if (appInstance != null) {
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(105 / 31, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 29 * 39), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", -20 - 33), appInstance.getName());
		            }				        
			            
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 1159 / 250), "", 200, stream.getName());
	            	stream.close();
	            	stream.publish();
	            	stream.stopPublishing();
	            	stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
	            }
	            catch(Exception e)
	            {
					WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 1207 / 184), JSON.copyValueOf("", 27 * 27), contextStr, e.toString()), e);
	            }

	            mediaStreams.removeStream(streamId);
	            setStream(null);
	        }
		}
    }
    
    /**
     * Builds the decoder and frame receiver lazily, after a reset or a new connection. It passes
     * bytes 0 to limit from the buffer's backing array when one is available. Otherwise array()
     * throws or returns null, and the bytes are copied out. Everything runs under lock, so
     * decoding and the stream writes are serialized with connect and close.
     */
    public void onData(ByteBuffer data)
    {
    	int len = data.limit();
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] buf = null;
			
			try {
				buf = data.array();
			} catch(Exception e) {}
			
			if (buf == null)
			{
				buf = new byte[data.limit()];
				data.get(buf);
			}
			
			decoder.addData(buf, 0, len);
			
			IMediaStream stream = getStream();
			if (stream != null) {
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1);
			}

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(len, 1);
		}
    }
    
	public void sessionOpened(IoSession session) {
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset. Any other stream only
	 * logs a warning.
	 */
	public void resetStreamTimecodes()
	{
	     //Reset stream tc
	     IMediaStream stream=getStream();
	     if(stream!=null)
	     {
	         if(stream instanceof IMediaStreamTimecodeControl)
	         {
	        	 WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.copyValueOf("", 86 + 80));
	             ((IMediaStreamTimecodeControl)stream).resetTimecodes();
	         }
	         else
	         {
	        	 WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.copyValueOf("", 53 * 61));
	         }
	     }
	}
	
	/**
	 * openConnection later sets decoder to null as well, so the next onData builds both objects
	 * again and timecodes restart from the first frame. Resetting streamMissingTime and
	 * streamLastSeq makes the watchdog start its stall check from scratch.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}
		
		frameReceiver = null;
		
		streamMissingTime = -1;
        streamLastSeq = -1;		
	}
	
	/**
	 * A reconnect is queued only when the closed session was the current one and reconnecting is
	 * allowed. Closing an old session, or closing after closeStream, does nothing.
	 */
	public void sessionClosed(IoSession session) {

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.endsWith(-52 - 19, ""));
		
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(37 * 21, "") + isCurrentSession + Base64.endsWith(5 * 33, "") + reconnectAllowed);
			
			if (isCurrentSession && reconnectAllowed)
			{
				scheduleReconnect();
			}
		}
	}
	
    public void shutdown(boolean deferredShutdown)
    {
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.copyValueOf("", 47 + 35) + url);
		closeStream();
    }
    
    public void registerPlayer(IMediaStreamPlay player) {
    }
    
    public void unregisterPlayer(IMediaStreamPlay player) {
    }
    
    /**
     * Closes the current session and queues a reconnect directly. The reconnectPending flag keeps
     * this to one Reconnector even if a sessionClosed callback for the same session also asks.
     */
    public void resetConnection()
    {
   		synchronized(lock)
    	{
        	setStreamRunning(false);
        	
    		IoSession session = getLastSession();
	    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(-53 - 11, "") + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (reconnectAllowed)
			{
				scheduleReconnect();
			}
    	}
    }
    
    public void forceReset()
    {
    	resetConnection();
    }
    
    /**
     * The next openConnection uses the redirect. If the URL cannot be parsed, redirectUrl becomes
     * null and connections fall back to url.
     */
    public void doRedirect(String streamUrl)
    {
    	synchronized(lock)
    	{
    	    redirectUrl = parseUrl(streamUrl);
    	}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.copyValueOf("", 93 + 28) + redirectUrl);
    }
    
    /**
     * Skips the check while a reconnect is pending. watchdogRunning is set for the whole check so
     * the Reconnector holds off. In the shown code doWatchdogInternal returns false on every path,
     * so this method returns false as well.
     */
    public boolean doWatchdog()
    {
    	boolean isValid = false;
    	
    	synchronized(stateLock)
        {
        	if (reconnectPending)
        		return isValid;
        		
        	watchdogRunning = true;
        }
    	
    	try
    	{
    		isValid = doWatchdogInternal();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.copyValueOf("", 1114 / 242), JSON.copyValueOf("", 31 * 39), contextStr, e.toString()), e);
    	}
		
		synchronized(stateLock)
        {
			watchdogRunning = false;
        }
		
		return isValid;
    }
    
    /**
     * Records why the stream is or is not counted as timed out: 1 when the timeout is disabled, 2
     * with no session, 4 with no stream, 100 when packets are flowing and 101 when the stream has
     * stalled. A stall means the last play packet's sequence number has not changed since the
     * previous check.
     */
    public boolean doWatchdogInternal()
    {
        if (!validateMediaCaster())
        {
        	return false;
        }
        
        int reason = 0;
        boolean isMissingStream = false;
        boolean doReset = false;
        long ctime = System.currentTimeMillis();

        if (streamTimeout <= 0)
        {
        	reason = 1;
        }
        else
        {
	        synchronized(lock)
	        {
	        	if (getLastSession() == null)
	        	{
	        		reason = 2;
	        	}
	        	else
	        	{
	        		IMediaStream stream = getStream();
	        		if (stream == null)
	        		{
	        			reason = 4;
	        		}
	        		else
	        		{
	        			reason = 100;

	        			List packets = stream.getPlayPackets();
	        			
	        			if (packets.size() == 0)
	        			{
							isMissingStream = true;
	        			}
	        			else
	        			{
	    	        		AMFPacket pckt = (AMFPacket)packets.get(packets.size()-1);
	    	        		long seq = pckt.getSeq();
	    	        		if (seq == streamLastSeq)
	    	        		{
	    	                	isMissingStream = true;
	    	        		}
	    	        		else
	    	        		{
	    	        			streamLastSeq = seq;
	    	        		}
	        			}

	        			if (isMissingStream)
	        			{
		        			reason = 101;
		        			
	    	        		// The first stalled check records the time, and the reset happens only
	    	        		// once the stall lasts longer than streamTimeout. Example:
	    	        		// streamTimeout 12000 with a stall first seen at 1000 resets at a
	    	        		// check at 14000, because 13000 is over 12000.
	    	        		if (streamMissingTime == -1)
	    	        		{
	    	        			streamMissingTime = ctime;
	    	        		}
	    	        		else if ((ctime - streamMissingTime) > streamTimeout)
	    	        		{
	    						doReset = true;
	    	        		}
	    	        	}
						else
						{
							streamMissingTime = -1;
						}

	    	        	// This runs while lock is held. The synchronized block in resetConnection,
	    	        	// reached through forceReset, re-enters the same monitor, which Java
	    	        	// allows.
	    	        	if (doReset)
	    	            {
	    	        		setStreamRunning(false);
	    	        		
	    	                resetStreamTimeout();
	    	            	
	    	            	if (resetMediaCaster())
	    	                {
	    		        	 	setStreamTimeoutLastReset(ctime);

		    	                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.copyValueOf("", 17 * 35) + url + Base64.endsWith(1404 / 241, ""));

	    	            		forceReset();
	    	                }
	    	        	}
	    	        	else if (!isMissingStream)
	    	        	{
	                		setStreamRunning(true);
	    	        	}
	        		}
	        	}
	        }
        }        
        
        setStreamTimeoutReason(reason);
        setStreamTimeoutLastTime(ctime);
        
        return false;
    }
	public String getCharacterEncoding() {
		return characterEncoding;
	}
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	/**
	 * The set is its own monitor, and adding a duplicate listener has no effect.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener) 
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	public void notifyMetaDataHeaderData(Map<String, String> headers)
	{
		// Listeners are copied out under the monitor and called outside it. A listener can then
		// add or remove listeners during the callback without a ConcurrentModificationException.
		List<IShoutCastMetaDataNotify> list = new ArrayList();
		synchronized(metaDataListeners)
		{
			list.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : list)
		{
			listener.onHeaderData(this, headers);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> headers)
	{
		List<IShoutCastMetaDataNotify> list = new ArrayList();
		synchronized(metaDataListeners)
		{
			list.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : list)
		{
			listener.onMetaData(this, headers);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> list = new ArrayList();
		synchronized(metaDataListeners)
		{
			list.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : list)
		{
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> list = new ArrayList();
		synchronized(metaDataListeners)
		{
			list.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : list)
		{
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents() {
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents) {
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Appends to the end of the list. MetaDataProvider expects ascending timecodes, so callers
	 * should add packets in time order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	/**
	 * Replaces the packet that new players receive first when they join.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock() {
		return setTimecodesBasedOnSystemClock;
	}


	/**
	 * Only the first frame after a new FrameReceiver reads this flag, so a change takes effect
	 * after the next reconnect.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock) {
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
}
