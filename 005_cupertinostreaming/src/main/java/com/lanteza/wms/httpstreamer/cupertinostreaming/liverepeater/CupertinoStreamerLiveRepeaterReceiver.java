/*
 * Takes repeater data for one live stream and replays it into the stream's Cupertino packetizer.
 * Video writes fill a chunk buffer of allocSize bytes. Each full chunk is deserialized into a
 * CupertinoRepeaterHolder, and its type picks a packetizer call: start, add or end of a combined,
 * audio-only or video-only TS chunk, codec info, subtitles, ECM bytes, a reset or a control
 * message. Audio and data writes only move level counters. close and resetTimecodes only set a
 * flag; the next video write consumes it by dropping any partial chunk and recreating the
 * packetizer as a repeater edge. init must run first, because it sets the stream, application
 * instance and lookup names.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Bytes of the chunk being assembled, guarded by lock; it is null between chunks and is
	 * allocated at allocSize by the first write of each chunk.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Key used with packetizerName for every packetizer lookup; init derives it from the media
	 * caster id rather than using the raw stream name directly.
	 */
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Each of the three counters is zeroed by its matching end-chunk message and by a reset, and
	 * incremented by its add message.
	 */
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	private int subtitleChunkCount = 0;
	/**
	 * Starts true, so the very first video write recreates the packetizer before any chunk is
	 * dispatched.
	 */
	private boolean resetPending = true;
	/**
	 * Guards resetPending, chunkBuffer and videoLevel across the resetting and writing threads.
	 */
	private Object lock = new Object();

	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();

		// If the parsed id name contains the marker looked up below, it is decoded as a URL, and
		// the result is used only when it is non-null; otherwise streamName keeps the full stream
		// name set above. A name without the marker is used as is.
		MediaCasterStreamId id = MediaCasterItem.parseIdString(streamName);
		String name = id.getName();
		if (name.indexOf(JSON.copyValueOf("", 51 * 55)) >= 0)
		{
			String mediastreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (mediastreamName != null)
			{
				streamName = mediastreamName;
			}
		}
		else
		{
			streamName = name;
		}

		packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins application name, instance name and stream name for log lines.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Only raises the flag; the packetizer rebuild happens later, inside addVideoData, on the
	 * thread that delivers data.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("", (57) - (37)) + getContextStr() + "" + packetizerName + "");

		synchronized(lock)
		{
			this.resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.copyValueOf("" ,(60) + (115)) + getContextStr() + "" + packetizerName + "");

		// Removes the packetizer and then flags a reset, so a later video write recreates it with
		// the repeater-edge flag set.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void recreatePacketizer()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(5 * 39, "") + getContextStr() + "" + packetizerName + "");

		// Removal and re-creation run under the map's packetizer lock, so callers that take the
		// same lock never find the key missing; passing true creates a fresh instance.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to fill a chunk, e.g. expectedSize 1000 with audioLevel 400 gives 600.
	 */
	public int getAudioMissing(int expectedSize)
	{
		return expectedSize - audioLevel;
	}

	public int getDataMissing(int expectedSize)
	{
		return expectedSize - dataLevel;
	}

	public int getVideoMissing(int expectedSize)
	{
		synchronized (lock)
		{
			return expectedSize - videoLevel;
		}
	}

	/**
	 * Audio bytes are not stored; only audioLevel moves, and it wraps to 0 once it reaches
	 * allocSize, e.g. allocSize 100, level 60 plus 50 gives 110 and then 0, dropping the
	 * overshoot.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int allocSize, long ts)
	{
		audioLevel += len;

		if (this.audioLevel >= allocSize)
			this.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int len, int allocSize, long ts)
	{
		dataLevel += len;

		if (this.dataLevel >= allocSize)
			this.dataLevel = 0;
	}

	/**
	 * Copies video bytes into chunkBuffer under the lock and hands off a full chunk. Recreation
	 * and dispatch run outside the lock, so slow packetizer calls don't block resets.
	 */
	public void addVideoData(byte[] buffer, int offset, int len, int allocSize, long ts)
	{
		boolean resetPacketizer = false;
		byte[] chunk = null;
		synchronized (lock)
		{
			// Consuming the flag discards any partly filled chunk, so the rebuilt packetizer only
			// sees chunks that began after the reset.
			if (resetPending)
			{
				resetPacketizer = true;
				chunkBuffer = null;
				videoChunkCount = 0;
				audioChunkCount = 0;
				subtitleChunkCount = 0;
				resetPending = false;
			}
	
			if (chunkBuffer == null)
			{
				chunkBuffer = new byte[allocSize];
				this.videoLevel = 0;
			}
	
			try
			{
				// If the copy throws, the error is logged but videoLevel still advances by len, so
				// chunk boundaries keep falling every allocSize bytes.
				System.arraycopy(buffer, offset, chunkBuffer, this.videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", (94 + 208) / 75) + getContextStr() + "" + this.packetizerName + JSON.copyValueOf("", -28 - -60) + e.toString());
			}
	
			this.videoLevel += len;
	
			// For allocSize 4096, writes of 1500, 1500 and 1096 reach 4096 and complete a chunk;
			// the buffer is detached so the next write allocates a new one.
			if (this.videoLevel >= allocSize)
			{
				chunk = chunkBuffer;
				this.videoLevel = 0;
				chunkBuffer = null;
			}
		}
		
		// Runs before dispatch, so a chunk completed in the same call goes to the new packetizer.
		if (resetPacketizer)
		{
			recreatePacketizer();
		}

		// Stays -1 when no holder was decoded, and that value then shows in the error log.
		int messageType = -1;
		
		try
		{
			if (chunk != null)
			{
				MediaStreamMap streams = stream.getStreams();
				// Passing true creates a missing packetizer; a packetizer of any other class
				// leaves the chunk ignored.
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino) packetizer;
					
					// Touched for every full chunk, even one that then fails to deserialize.
					cupertinoPacketizer.touch(System.currentTimeMillis());

					CupertinoRepeaterHolder messageHolder = CupertinoRepeaterHolder.deserialize(chunk, 0, chunk.length);

					if (messageHolder != null)
					{
						messageType = messageHolder.getRepeaterType();

						switch (messageType)
						{
							// Types 1 to 6 drive the combined TS output, 11 to 13 the audio-only
							// output, 14 to 16 the video-only output, 20 subtitles, 21 to 23 ECM
							// bytes for those three outputs, and 100 control messages.
							case 1:
								cupertinoPacketizer.startChunkTS(
									messageHolder.getChunkId(),
									true,
									messageHolder.getStreamMode(),
									messageHolder.getVideoCodec(),
									messageHolder.getAudioCodec(),
									messageHolder.getTimecode(),
									messageHolder.getEncMethod(),
									messageHolder.getEncUrl(),
									messageHolder.getEncRepeaterBytes(),
									messageHolder.getEncIVBytes(),
									messageHolder.getEncKeyFormat(),
									messageHolder.getEncKeyFormatVersion(),
									messageHolder.getEncPlayReadyHeader(),
									messageHolder.getOriginRepeaterContext()
								);
								break;
							case 2:
								videoChunkCount = 0;
								cupertinoPacketizer.endChunkTS(messageHolder.getTimecode());
								break;
							case 3:
								videoChunkCount++;
								cupertinoPacketizer.addToChunkTS(messageHolder.getHolder());
								break;
							case 4:
								cupertinoPacketizer.resetStream();
								break;
	
							case 5:
								cupertinoPacketizer.setCodecInfoVideo(messageHolder.getCodecInfoVideo());
								break;
							case 6:
								cupertinoPacketizer.setCodecInfoAudio(messageHolder.getCodecInfoAudio());
								break;
	
							case 11:
								cupertinoPacketizer.startChunkAudioTS(
									messageHolder.getChunkId(),
									true,
									messageHolder.getStreamMode(),
									messageHolder.getVideoCodec(),
									messageHolder.getAudioCodec(),
									messageHolder.getTimecode(),
									messageHolder.getEncMethod(),
									messageHolder.getEncUrl(),
									messageHolder.getEncRepeaterBytes(),
									messageHolder.getEncIVBytes(),
									messageHolder.getEncKeyFormat(),
									messageHolder.getEncKeyFormatVersion(),
									messageHolder.getEncPlayReadyHeader(),
									messageHolder.getOriginRepeaterContext()
								);
								break;
							case 12:
								audioChunkCount = 0;
								cupertinoPacketizer.endChunkAudioTS(messageHolder.getTimecode());
								break;
							case 13:
								audioChunkCount++;
								cupertinoPacketizer.addToChunkAudioTS(messageHolder.getHolder());
								break;
	
							// video packet
							case 14:
								cupertinoPacketizer.startChunkVideoTS(
									messageHolder.getChunkId(),
									true,
									messageHolder.getStreamMode(),
									messageHolder.getVideoCodec(),
									messageHolder.getAudioCodec(),
									messageHolder.getTimecode(),
									messageHolder.getEncMethod(),
									messageHolder.getEncUrl(),
									messageHolder.getEncRepeaterBytes(),
									messageHolder.getEncIVBytes(),
									messageHolder.getEncKeyFormat(),
									messageHolder.getEncKeyFormatVersion(),
									messageHolder.getEncPlayReadyHeader(),
									messageHolder.getOriginRepeaterContext()
								);
								break;
							case 15:
								subtitleChunkCount = 0;
								cupertinoPacketizer.endChunkVideoTS(messageHolder.getTimecode());
								break;
							case 16:
								subtitleChunkCount++;
								cupertinoPacketizer.addToChunkVideoTS(messageHolder.getHolder());
								break;
	
							// end subtitle chunk
							case 20:
								cupertinoPacketizer.endChunkSubtitlesRepeater(messageHolder.getCaptions());
								break;
							case 21:
								cupertinoPacketizer.sendECMBytesTS(messageHolder.getECMHolders());
								break;
							case 22:
								cupertinoPacketizer.sendECMBytesAudioTS(messageHolder.getECMHolders());
								break;
							case 23:
								cupertinoPacketizer.sendECMBytesVideoTS(messageHolder.getECMHolders());
								break;
	
							case 100:
								// Acts only on one exact message text, rebuilding the packetizer
								// under the map lock in the same way as recreatePacketizer; any
								// other text is ignored.
								if (messageHolder.getRepeaterMessage().equals(JSON.copyValueOf("", (61) + (120))))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
	
										LiveStreamPacketizerCupertino liveStreamPacketizerCu = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
									}
								}
								break;	
	
							default:
								// An unknown type is logged with the context and its chunk is
								// dropped.
								WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", (71) - (61)) + messageType + "" + getContextStr() + "" + packetizerName + "");
								break;
						}
					}

				}

			}
		}
		catch (Exception e)
		{
			// Any failure in lookup, deserialization or dispatch is logged with the message type
			// and goes no further than this method, so the next chunk is handled normally.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(44 - 53, "") + messageType + "" + getContextStr() + "" + packetizerName + JSON.copyValueOf("", 31 * 5), e);
		}
	}

}
