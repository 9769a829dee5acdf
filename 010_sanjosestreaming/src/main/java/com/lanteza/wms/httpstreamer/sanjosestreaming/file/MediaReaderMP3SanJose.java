/*
 * Builds a time-based segment index for an MP3 file and later fills a packetizer chunk with the
 * MP3 frames of one segment. indexFile reads its tuning values once, records metadata, duration,
 * MIME type and bitrate on the index item, then cuts the play window into segments of
 * indexChunkDuration each. fillChunk seeks only when the reader's current sample lies outside the
 * segment's start window, then reads frames and wraps each in an RTMP header and footer until the
 * sample timecode reaches the segment stop. Both methods hold the reader's lock because they share
 * currentSample and the bitstream position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Default that loadProperties may replace, first from application properties and then from
	 * HTTP streamer properties.
	 */
	private int initialIndexSize = 500;
	/**
	 * Segment length in the same units as duration, which is milliseconds since it is divided by
	 * 1000.0 to get seconds for the file info; the default cuts 10 second segments.
	 */
	private int indexChunkDuration = 10000;
	/**
	 * Makes properties load only on the first indexFile call, so later calls reuse the loaded
	 * values.
	 */
	private boolean needsPropertyLoad = true;

	
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();

			if (appContext != null)
			{
				WMSProperties appProps = appContext.getProperties();
				WMSProperties wmsProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// The application value is read first and then passed as the default for the HTTP
				// streamer lookup, so the streamer setting wins when both are present.
				initialIndexSize = appProps.getPropertyInt(FileChunk.indexOf(13*31, ""), initialIndexSize);
				initialIndexSize = wmsProps.getPropertyInt(Base64.concat("", 869 / 246), initialIndexSize);

				indexChunkDuration = appProps.getPropertyInt(Base64.concat("", 330 / 59), indexChunkDuration);
				indexChunkDuration = wmsProps.getPropertyInt(FileChunk.indexOf(61*37, ""), indexChunkDuration);
			}
			
			// Cleared even when there is no application context, so the defaults stay fixed from
			// then on.
			needsPropertyLoad = false;
		}
	}
	
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized (lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String contentType = FileChunk.indexOf(-19 - -8, "");

				if (metaDataStr != null)
				indexItem.setMetaData(metaDataStr);
				indexItem.setDuration(duration);

				indexItem.setMimeType(contentType);

				// Bits per second from bytes and milliseconds, for example 1,250,000 bytes over
				// 100,000 ms gives 8*1,250,000*1000/100,000 = 100,000.
				if (streamSize > 0 && duration > 0)
				indexItem.setCalculatedBitrate((int)(8*streamSize*1000/ duration));

				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				int idxIndex = 0;
				long startTimecode = 0;
				if (playStart > 0)
					startTimecode = playStart;
				
				// The window end is clamped to the file length, for example duration 60000,
				// playStart 5000 and playDuration 100000 give a stop of 60000.
				long stopTimecode = duration;
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart + playDuration);
				
				// With start 0, stop 25000 and chunk duration 10000, this makes segments 1 to 3
				// covering 0-10000, 10000-20000 and 20000-25000.
				do
				{
					long segmentDuration = indexChunkDuration;
					if ((startTimecode + segmentDuration) > stopTimecode)
						segmentDuration = stopTimecode - startTimecode;
					
					
					// The do body runs once even when playStart is at or past the stop, so this
					// check stops a zero or negative segment from being added.
					if (segmentDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 segment = new HTTPStreamerSanJoseIndexItemH264();
					idxIndex++;
					segment.setIndex(idxIndex);
					segment.setStartTimecode(startTimecode);
					segment.setStopTimecode(startTimecode + segmentDuration);

					// Audio-only segments carry -1 for both video sample markers.
					segment.setStartVideoSample(-1);
					segment.setLastVideoSample(-1);
					indexItem.addIndexItem(segment);
					startTimecode += segmentDuration;
				}
				while(startTimecode < stopTimecode);
				
		        IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
		        if (httpSession != null)
		        {
		        	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
		        	httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
		        } 
			}
			catch (Exception e)
			{
				// Any failure is only logged, so the index item may be left with only some of its
				// fields or segments set.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.indexOf(-23 - 16, "") + e.toString());
			}
		}
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem segment, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTimecode = segment.getStartTimecode();
				long stopTimecode = segment.getStopTimecode();
					
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);
				
				long chunkTimecode = sample2TC(currentSample);
				// The current position is reused when it lies within the first half chunk after
				// the segment start; for start 20000 and chunk duration 10000 that is 20000 to
				// 24999, anything else forces a seek.
				if (chunkTimecode < startTimecode || chunkTimecode >= (startTimecode + indexChunkDuration / 2))
				{
					// If the seek gives no result, the reader keeps its position and timecode.
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						chunkTimecode = sample2TC(currentSample);
					}
				}

				// The frame loop reads at least one frame, even when the current timecode is
				// already at or past the stop.
				do
				{
					h = bitstream.readFrame();
					if (h == null)
						break;

					if (bitstream.framesize <= 0)
					{
						// bitrateErrorSent keeps the bad frame size error to one log line per
						// reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(15*5, "") + bitstream.framesize + Base64.concat("", -66 - 28));
							bitrateErrorSent = true;
						}
						break; // Invalid file
					}

					if (bitstream.framesize + 5 > 0)
					{
						int framesize = bitstream.framesize;
						int offset = 0;

						// Frame layout is one packet header byte, then the sync header, then the
						// frame payload.
						byte[] frame = new byte[1 + syncHeader.length + framesize];
						h.getSyncHeader(syncHeader);

						frame[offset++] = packetHeader[0];
						
						System.arraycopy(syncHeader, 0, frame, offset, syncHeader.length);
						offset += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, frame, offset, framesize);
						offset += framesize;
						
				        // Each frame is tagged with the timecode of its first sample, so it has to
				        // be taken before currentSample is advanced.
				        chunk.addRTMPHeader(8, frame.length, chunkTimecode);
				        chunk.addBlock(frame, 0, frame.length);
				        chunk.addRTMPFooter(frame.length);
					}
					
					bitstream.closeFrame();

					// Advancing by one frame's samples moves the timecode forward, so the loop
					// ends at the stop.
					currentSample += samplesPerFrame;
					
					chunkTimecode = sample2TC(currentSample);
				}
				while(chunkTimecode < stopTimecode);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.indexOf(124 - 96, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
