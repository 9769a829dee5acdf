/*
 * Rebuilds MPEG-DASH repeater traffic from the video channel of a live stream and replays it into
 * the stream's DASH packetizer. Video writes may arrive in pieces, so they are joined under lock
 * into one buffer of sampleSize bytes. Each full buffer is decoded into a repeater holder, and its
 * type picks a packetizer call. Audio and data bytes are only counted, never kept. Init, timecode
 * resets and close only flag a reset; the next video write clears the buffer and recreates the
 * packetizer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * The audioLevel, dataLevel and videoLevel counters used here are inherited from NullLiveReceiver.
 */
public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<MPEGDashStreamerLiveRepeaterReceiver> THIS_CLASS = MPEGDashStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the video sample being filled; it is null between samples.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true, so the first video write also recreates the packetizer.
	 */
	private boolean resetPending = true;
	boolean flag = false;
	int index = -1;

	/**
	 * Guards resetPending, videoBuffer, videoLevel and chunkCount.
	 */
	private Object lock = new Object();

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		String name = MediaCasterItem.parseIdString(streamName).getName();
		// name holds an encoded stream URL
		if (name.indexOf(Base64.endsWith(-55 - 21, "")) >= 0)
		{
			String sStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			// If decoding gives null, streamName keeps the full media stream name set above.
			if (sStreamName != null)
				this.streamName = sStreamName;
		}
		else
		{
			streamName = name;
		}
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.endsWith(96 + 33, "") + getContextStr() + "" + packetizerId + "");
		// Only sets a flag; the reset itself runs on the next addVideoData call.
		synchronized (lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.endsWith(67 - 21, "") + getContextStr() + "" + streamName + "" + packetizerId + "");
		// The packetizer is removed first; the pending reset makes a later video write create a
		// new one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.copyValueOf("", 49 * 9) + getContextStr() + "" + streamName + "" + packetizerId + "");
		// Remove and recreate run under the streams' packetizer lock, so no other caller sees the
		// stream without a packetizer. Passing true to getLiveStreamPacketizer creates one.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	// AUDIO

	public int getAudioMissing(int sampleSize)
	{
		// Gives the bytes still needed to finish the current audio sample.
		return sampleSize - audioLevel;
	}

	// DATA

	public int getDataMissing(int sampleSize)
	{
		return sampleSize - dataLevel;
	}

	// VIDEO

	public int getVideoMissing(int sampleSize)
	{
		int sampleMissing = 0;
		synchronized (lock)
		{
			sampleMissing = sampleSize - videoLevel;
		}
		return sampleMissing;
	}

	public void addAudioData(byte[] bytes, int offset, int len, int sampleSize, long ts)
	{
		// Example: with sampleSize 100, writes of 60 and then 40 bring the level to 100, and it
		// goes back to 0.
		audioLevel += len;
		if (audioLevel >= sampleSize)
		{
			audioLevel = 0;
		}
	}

	public void addDataData(byte[] bytes, int offset, int len, int sampleSize, long ts)
	{
		dataLevel += len;
		if (dataLevel >= sampleSize)
		{
			dataLevel = 0;
		}
	}

	public void addVideoData(byte[] bytes, int offset, int len, int sampleSize, long ts)
	{
		boolean doResetPacketizer = false;
		byte[] outBuff = null;

		synchronized (lock)
		{
			// The reset is taken here under lock, so the packetizer is recreated exactly once per
			// flag.
			if (resetPending)
			{
				doResetPacketizer = true;
				videoBuffer = null;
				chunkCount = 0;
				resetPending = false;
			}

			if (videoBuffer == null)
			{
				videoBuffer = new byte[sampleSize];
				videoLevel = 0;
			}

			try
			{
				// If the copy throws, the error is logged and videoLevel still grows by len.
				System.arraycopy(bytes, offset, videoBuffer, videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.endsWith(28 - -43, "") + getContextStr() + "" + packetizerId + Base64.endsWith(-32 + 105, "") + e.toString());
			}

			videoLevel += len;
			// Example: with sampleSize 1000, writes of 400 and 600 reach 1000. The buffer is
			// handed to outBuff and a new one is started.
			if (videoLevel >= sampleSize)
			{
				outBuff = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}

		}

		// Runs after lock is released, so the streams' packetizer lock is never taken while lock
		// is held.
		if (doResetPacketizer)
			resetPacketizer();

		int repeaterProtocol = -1;

		try
		{
			if (outBuff != null)
			{
				boolean isSessionClosing = false;
				MediaStreamMap streams = mediaStream.getStreams();

				// This may create a packetizer; holders are applied only when it is a DASH
				// packetizer.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (liveStreamPacketizer == null || !(liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash))
					return;

				LiveStreamPacketizerMPEGDash mpegdashStreamPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
				mpegdashStreamPacketizer.touch(System.currentTimeMillis());

				// A null holder skips the dispatch, but the session-closing check still runs.
				MPEGDashRepeaterHolder mpegdashRepeaterHolder = MPEGDashRepeaterHolder.deserialize(outBuff, 0, outBuff.length);
				if (mpegdashRepeaterHolder != null)
				{
					repeaterProtocol = mpegdashRepeaterHolder.getRepeaterType();
					switch (repeaterProtocol)
					{
					case 1: // start chunk
						mpegdashStreamPacketizer.startChunk(
								mpegdashRepeaterHolder.getStreamMode(),
								mpegdashRepeaterHolder.getVideoCodec(), mpegdashRepeaterHolder.getAudioCodec(), mpegdashRepeaterHolder.getTimecode(), mpegdashRepeaterHolder.getOriginRepeaterContext(),
								mpegdashRepeaterHolder.getEncInfo());
						break;

					case 2: // end chunk
						// An end chunk clears the count of add-to-chunk commands.
						chunkCount = 0;
						mpegdashStreamPacketizer.endChunk(mpegdashRepeaterHolder.getTimecode());
						break;

					case 3: // add to chunk
						chunkCount++;
						mpegdashStreamPacketizer.addToChunk(mpegdashRepeaterHolder.getHolder());
						break;

					case 4: // reset stream
						mpegdashStreamPacketizer.resetStream();

						break;

					case 5: // video codec info
						mpegdashStreamPacketizer.setCodecInfoVideo(mpegdashRepeaterHolder.getCodecInfoVideo());
						break;

					case 6: // audio codec info
						mpegdashStreamPacketizer.setCodecInfoAudio(mpegdashRepeaterHolder.getCodecInfoAudio());
						break;

					case 100: // repeater message
						String leMsg = mpegdashRepeaterHolder.getRepeaterMessage();
						// Only a message equal to this one fixed string marks the session as
						// closing.
						if (leMsg.equals(Base64.endsWith(15 * 7, "")))
						{
							isSessionClosing = true;
						}
						break;
					default:
						WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.copyValueOf("", 98 + 14) + repeaterProtocol + "" + getContextStr() + "" + packetizerId + "");
						break;
					}
				}

				// A closing session swaps in a new repeater-edge packetizer under the same lock as
				// resetPacketizer. The video buffer is left as it is.
				if (isSessionClosing)
				{
					synchronized (streams.getLiveStreamPacketizerLock())
					{
						streams.removeLiveStreamPacketizer(streamName, packetizerId);
						ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
						newPacketizer.setRepeaterEdge(true);
						LiveStreamPacketizerMPEGDash newMpegdashPacketizer = (LiveStreamPacketizerMPEGDash) newPacketizer;
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterProtocol is still -1 in this log if the failure came before the holder type
			// was read.
			WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.endsWith(124 + 106, "") + repeaterProtocol + "" + getContextStr() + "" + packetizerId + Base64.endsWith(1737 / 250, ""), e);
		}
	}
}
