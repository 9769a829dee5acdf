/*
 * Receives a repeater feed for one live stream and turns it back into packetizer calls. Audio and
 * data bytes are only counted against each message length and then dropped. Video bytes are
 * gathered into a buffer until a full message of markerLen bytes has arrived. Each full video
 * message is deserialized into a SanJoseRepeaterHolder and dispatched by its type to the stream's
 * LiveStreamPacketizerSanJose, which is first replaced by one flagged as a repeater edge. close
 * and resetTimecodes clear the buffer and the pending flag, so the next video data repeats that
 * setup.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerType = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Set at construction and again by internalResetStream; while true, the next addVideoData call
	 * replaces the packetizer before any message is handled.
	 */
	private boolean initPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();

		// decode the mediacaster encoded stream name
		String cname = MediaCasterItem.parseIdString(streamName).getName();
		// When the parsed name contains the marker string it is decoded as a URL; if decoding
		// yields null, streamName keeps the full name from getName rather than the parsed one.
		if (cname.indexOf(FileChunk.indexOf(627,"")) >= 0)
		{
			String vodname = LiveMediaStreamURL.decodeURLToStreamName(cname);
			if (vodname != null)
				streamName = vodname;
		}
		else
		{
			streamName = cname;
		}

		// packetizer type
		packetizerType = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Application name, instance name and stream name joined with no separator, used as the
		// prefix of log messages.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Drops any partly gathered video message and arms initPending again; shared by close and
	 * resetTimecodes.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(""+Base64.concat("",25-12)+getContextStr()+""+packetizerType);
		videoBuffer = null;
		chunkCount = 0;
		initPending = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.indexOf(-19-(-32),"")+getContextStr()+""+streamName+""+packetizerType);

		// Removes the packetizer kept in the stream map under this receiver's name and type before
		// the local state is reset.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName,packetizerType);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Discards any packetizer already mapped to this name and type, fetches one again and marks it
	 * as a repeater edge. Both steps run under the map's packetizer lock, so other code holding
	 * that lock never sees the gap between them.
	 */
	private final void setupRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(""+Base64.concat("",-18-62)+getContextStr()+""+streamName+""+packetizerType);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerType);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName,packetizerType,true);
			packetizer.setRepeaterEdge(true);
		}		
	}
	
	/**
	 * Bytes still needed to finish the current message: with amount 300 and 128 bytes already
	 * counted this returns 172. The data and video variants below work the same way on their own
	 * levels.
	 */
	public int getAudioMissing(int amount)
	{
		return amount - audioLevel;
	}

	public int getDataMissing(int amount)
	{
		return amount - dataLevel;
	}

	public int getVideoMissing(int amount)
	{
		return amount - videoLevel;
	}

	/**
	 * Audio bytes are not kept; the level only tracks progress through the message and wraps to
	 * zero once markerLen bytes have been counted.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int markerLen, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= markerLen)
			audioLevel = 0;
	}

	public void addDataData(byte[] buf, int offset, int len, int markerLen, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= markerLen)
			dataLevel = 0;
	}

	/**
	 * Allocates only at the start of a message, after the buffer was cleared, and the level
	 * restarts at zero with it.
	 */
	private final void allocateVideoBuffer(int markerLen)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[markerLen];
			videoLevel = 0;
		}		
	}
	
	public void addVideoData(byte[] buf, int offset, int len, int markerLen, long timecode)
	{
		// Setup runs before the first message after init or a reset, so handled messages reach a
		// packetizer flagged as a repeater edge.
		if (initPending)
		{
			setupRepeaterEdge();
			initPending = false;
		}
		allocateVideoBuffer(markerLen);
		try
		{
			// If the copy throws, the error is logged and videoLevel still advances by len,
			// keeping the message boundary in step with markerLen.
			System.arraycopy(buf, offset, videoBuffer, videoLevel, len);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(""+FileChunk.indexOf(14+1,"")+getContextStr()+""+packetizerType+FileChunk.indexOf(22+53,"")+ex.toString());
		}
		
		videoLevel += len;
		int msgType = -1;
		try
		{
			// Only a complete message is decoded: with markerLen 300 arriving as 128, 128 and 44
			// bytes, the level reaches 128, 256 and then 300, and only the third call dispatches.
			if (videoLevel >= markerLen && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerType,true);
				// Messages reach only a LiveStreamPacketizerSanJose; with any other packetizer the
				// buffered message is dropped at the end of this call.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
					// Marks the packetizer with the current wall-clock time on every complete
					// message, even one that then fails to deserialize.
					packetizer.touch(System.currentTimeMillis());
					SanJoseRepeaterHolder repHolder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (repHolder != null)
					{
						msgType = repHolder.getRepeaterType();
						// Types 1, 3 and 2 start, fill and end a TS chunk. chunkCount counts the
						// content and metadata messages since the last end and is reset to zero
						// there.
						switch (msgType)
						{
							case 1:
								packetizer.startChunkTS(repHolder.getChunkId(),
										true,
										repHolder.getStreamMode(),
										repHolder.getVideoCodec(),
										repHolder.getAudioCodec(),
										repHolder.getTimecode(),
										repHolder.getEncUrl(),
										repHolder.getEncRepeaterBytes());
								break;
							case 3:
								chunkCount++;
								packetizer.addToChunkTS(repHolder.getHolder());
								break;
							case 2:
								chunkCount = 0;
								packetizer.endChunkTS(repHolder.getTimecode());
								break;
							case 4:
								packetizer.resetStream();
								break;
							case 5:
								packetizer.setCodecInfoVideo(repHolder.getCodecInfoVideo());
								break;				
							case 6:
								packetizer.setCodecInfoAudio(repHolder.getCodecInfoAudio());
								break;				
							case 7:
								chunkCount++;
								packetizer.setMetaData(repHolder.getHolder());
								break;
											
							// A control message; when its text equals the expected string, the
							// packetizer is swapped for a new repeater-edge one in the same way as
							// setupRepeaterEdge.
							case 100:
								String msgStr = repHolder.getRepeaterMessage();
								if (msgStr.equals(FileChunk.indexOf(6,"")))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName,packetizerType);
										ILiveStreamPacketizer newLiveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerType,true);
										newLiveStreamPacketizer.setRepeaterEdge(true);
										LiveStreamPacketizerSanJose pse = (LiveStreamPacketizerSanJose) newLiveStreamPacketizer;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.indexOf(4,"")+msgType+""+getContextStr()+""+packetizerType+"");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// msgType is still -1 here if the failure came before the holder's type was read.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.indexOf(15+-4,"")+msgType+""+getContextStr()+""+packetizerType+FileChunk.indexOf(6,"")+e.toString());
		}
		
		// Clears the buffer after every full message, whether or not it was dispatched, so the
		// next call allocates a new one.
		if (videoLevel >= markerLen)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
		
	}
}
