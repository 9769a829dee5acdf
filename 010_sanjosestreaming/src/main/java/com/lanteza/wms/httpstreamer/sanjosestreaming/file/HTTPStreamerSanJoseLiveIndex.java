/*
 * Index used for live playback. init builds a disconnected stream named after the request and tied
 * to the session, and for media list sources it reads the list's first segment into one item per
 * video rendition. Each item is kept in two places under the items lock: a map keyed by the
 * bitrate's decimal text for lookups, and a list in insertion order for the name and bitrate
 * lists. open, close and indexFile are empty here, and getABSTData, getPlaylistStr and getChunk
 * return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by Long.toString of the rendition bitrate; a later rendition with the same bitrate
	 * replaces the earlier one here, while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Insertion order of renditions; the raw name and bitrate lists are built from it, so their
	 * entries line up by position.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, streamKey, streamExt, streamName, playStart, playDuration);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// A MediaStreamDisconnected with fresh empty properties becomes this index's stream;
		// setName gives it the requested name and extension.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		
		// content type 2 marks a media list (playlist) source
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		
	}

	public void indexPlaylist()
	{
		// Used only to identify the stream in log messages.
		String streamNameStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.indexOf(20 + 66, "") + streamNameStr + FileChunk.indexOf(70 - 25, ""));
			else 
			{
				// Only the first segment of the media list is read.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.concat("", 122 + 117) + streamNameStr + Base64.concat("", 57 * 9));
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.indexOf(-51 + 89, "") + streamNameStr + FileChunk.indexOf(11 - 31, ""));
					else
					{
						for (MediaListRendition r: renditions)
						{
							// only video renditions that are not flagged audio-only
							if (r.getType() == 9 && r.isWowzaAudioOnly() == false)
							{
								String streamName = r.getName();
								long bitrate = r.getBitrateTotal();
		
								HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
								item.setStreamName(streamName);
								item.setBitrate(bitrate);
		
								// Both collections change under the same lock, so the map and the
								// list are updated together for each rendition.
								synchronized(items)
								{
									// Example: two renditions at 800000 leave one map key "800000"
									// pointing to the second, and two entries in order.
									items.put(Long.toString(bitrate), item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		
		catch (Exception e)
		{
			// The error is logged under the HTTPStreamerSanJoseIndex logger, and items added
			// before the failure remain.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.indexOf(28 - 35, "") + streamNameStr + Base64.concat("", 13 + 110) + e.toString());
		}		
	}

	@Override
	public byte[] getABSTData(String streamNameStr)
	{
		return null;
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			list.add(item.getStreamName());
		return list;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			// Names that adjustStreamName turns into null are dropped, so this list can be shorter
			// than getBitrates, while getStreamNamesRaw always matches it in length.
			String stream = item.getStreamName();
			stream = this.adjustStreamName(stream);
			if (stream != null)
				list.add(stream);
		}
		return list;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			list.add(new Long(item.getBitrate()));
		return list;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		// bitrateStr must match Long.toString exactly, for example "800000"; any other text, such
		// as "800k", gives null.
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{}

	@Override
	public void close()
	{}

	@Override
	public void open()
	{}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int offset, long segment)
	{
		return null;
	}
}
