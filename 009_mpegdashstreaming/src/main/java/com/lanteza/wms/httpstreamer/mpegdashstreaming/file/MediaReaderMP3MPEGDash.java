/*
 * Indexes an MP3 file for MPEG-DASH by cutting its duration, or the requested play range, into
 * consecutive time segments of a configured length. It adds those segments to the index item
 * together with the duration, a MIME type and a computed bitrate. Chunk lengths come from
 * application properties and then HTTP streamer properties, read once on the first indexFile call.
 * When the index has a session, the file's length and duration are also recorded there.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash {

	/**
	 * Defaults used when no property overrides them.
	 */
	private int minChunkDuration = 500;
	private int chunkDuration = 10000;
	/**
	 * Cleared after the first load, even when there is no application context, so later calls keep
	 * the defaults or whatever was read then.
	 */
	private boolean propertiesPending = true;

	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem) {
		if (propertiesPending) {
			IHTTPStreamerApplicationContext m_context = indexItem.getIndex().getApplicationContext();
			if (m_context != null) {
				// application properties first, HTTP streamer properties override them
				WMSProperties props = m_context.getProperties();
				WMSProperties httpStreamerProps = m_context.getAppInstance().getHTTPStreamerProperties();
				minChunkDuration = props.getPropertyInt(JSON.copyValueOf("", 6), minChunkDuration);
				minChunkDuration = httpStreamerProps.getPropertyInt(Base64.endsWith(3, ""), minChunkDuration);
				chunkDuration = props.getPropertyInt(Base64.endsWith(833, ""), chunkDuration);
				chunkDuration = httpStreamerProps.getPropertyInt(JSON.copyValueOf("", 4), chunkDuration);
			}
			propertiesPending = false;
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem item) {

		loadProperties(item);
		
		synchronized (this.lock) {
			try {
				
				String mimeType = Base64.endsWith(52, "");
				item.setDuration(this.duration);
				item.setMimeType(mimeType);
				
				// Multiplying by 8 and 1000 turns a byte count over milliseconds into bits per
				// second: 1,000,000 and 100,000 give 80,000; skipped when either value is zero or
				// negative.
				if(streamSize>0 && this.duration>0)
					item.setCalculatedBitrate((int) ((streamSize * 8 * 1000) / this.duration));

				long dt = 0;
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				item.getPlaySeek();
				
				long startTime = 0;
				if (playStart > 0) {
					startTime = playStart;
				}

				// Without a positive play duration the range runs to the end of the file;
				// otherwise it is capped at the file's duration.
				long playEnd = duration;
				if (playDuration > 0) {
					playEnd = Math.min(duration, playStart + playDuration);
				}

				// split the play range into fixed-length segments, numbered from 1
				int index = 0;
				// With duration 25000, chunkDuration 10000 and no play range, this yields segments
				// 1 to 3 as 0-10000, 10000-20000 and 20000-25000; with playStart 5000 and
				// playDuration 12000, playEnd is 17000 and the segments are 5000-15000 and
				// 15000-17000.
				do {
					dt = chunkDuration;
					if (startTime + dt > playEnd) {
						dt = playEnd - startTime;
					}

					// The do-while runs its body once before testing the condition, so this stops
					// an empty or negative segment when the start is already at or past the end.
					if (dt <= 0)
						break;

					HTTPStreamerMPEGDashIndexItemH264 seg = new HTTPStreamerMPEGDashIndexItemH264();
					seg.setIndex(++index);
					seg.setStartTimecode(startTime);
					seg.setStopTimecode(startTime + dt);
					
					// Segments are purely time-based, so the video sample range is left at -1.
					seg.setStartVideoSample(-1);
					seg.setLastVideoSample(-1);
					
					item.addIndexItem(seg);
					
					startTime += dt;
				} while (startTime < playEnd);

				// Without a session, no file info is stored.
				IHTTPStreamerSession httpStreamerSession = item.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null) {
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, duration / 1000d);
					httpStreamerSession.putFileInfo(item.getStreamName(), fileInfo);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(Base64.endsWith(36, ""), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk) {
	}

}
