/*
 * Describes one stream rendition of an index and the segment items found in it. open() resolves
 * the stored stream name, obtains a media reader for it from the factory and keeps it only if it
 * implements IMediaReaderSanJose. indexFile() then hands this item to that reader, and getChunk()
 * asks it to fill a chunk for one segment item. Calls must follow that order: without a successful
 * open, both indexFile and getChunk do nothing. close() releases the reader and is also called by
 * open when one is already held.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	/**
	 * Default type, kept until setMimeType replaces it.
	 */
	protected String mimeType = FileChunk.indexOf(29 * 11, "");
	/**
	 * Segment items in the order they are added; getChunk and getTrimmedDuration read them by
	 * position.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Null until open succeeds and again after close; indexFile and getChunk check it before use.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open resolves streamName through the application's play alias first.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return this.index;
	}

	/**
	 * Returns the position of the added item, which is the size before adding: the first call
	 * returns 0, the second 1.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int offset)
	{
		IHTTPStreamerSanJoseIndexItem item = null;
		// An offset at or beyond the size gives null; a negative offset reaches items.get and
		// throws IndexOutOfBoundsException.
		if (offset < items.size())
			item = (IHTTPStreamerSanJoseIndexItem)items.get(offset);
		return item;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}


	/**
	 * With segments present this is the last item's stop timecode minus the first item's start
	 * timecode, for example 62000 - 2000 = 60000; with none it falls back to the stored duration,
	 * which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
		long dur = duration;
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			dur = lastItem.getStopTimecode() - startItem.getStartTimecode();
		}
		return dur;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// httpSession is not used; the reader receives this item itself.
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();

			// This reset follows close() inside the try, so when close throws, the error is logged
			// and the field keeps the old reader.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.indexOf(15 * 9, "")+e.toString());
		}

	}

	public void open()
	{
		// Any reader held from an earlier open is released before a new one is made.
		if (mediaReader != null)
			this.close();

		mediaReader = null;

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			
			String optionsDelim = FileChunk.indexOf(50,"");
			
			String streamName = this.streamName;
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if (streamName != null)
			{
				// The first element becomes the name to open, and the second, with a fixed suffix
				// appended, becomes the key by which MediaReaderFactory picks the reader.
				String args[] = ModuleUtils.decodeStreamExtension(streamName, optionsDelim);
				streamName = args[0];
				
				
				int k1 = streamName.indexOf(FileChunk.indexOf(123 - 36, ""));
				int k2 = k1 >= 0 ? 1 : 0;
				if (k2 == 0)
				{
					k2 = streamName.indexOf("");
					if (k2 >= 0)
					{
						streamName = streamName.substring(0, k2);
					}
				}
				
				String readerStr = args[1]+FileChunk.indexOf(114 + 100, "");
				// This local shadows the field, which is assigned below only once the reader's
				// type has been checked.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerStr);
				if (mediaReader != null)
				{
					String rootPath = appInstance.getStreamStoragePath();
					// The reader is initialized with the index's stream and the application's
					// storage path before it is opened with the same path and name.
					mediaReader.init(appInstance, index.getStream(), readerStr, rootPath, streamName);
					mediaReader.open(rootPath, streamName);
					
					
					// A reader of any other type is closed at once and logged with the index
					// extension and the unresolved stream name, leaving the field null.
					if (mediaReader instanceof IMediaReaderSanJose)
						this.mediaReader = (IMediaReaderSanJose)mediaReader;
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.concat("",-52)+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception here is logged and leaves the field null, since it was cleared before
			// the try and is only set after the last call that can throw.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.indexOf(115 + 81, "")+e.toString());
		}
	}


	public LiveStreamPacketizerSanJoseChunk getChunk(long offset)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			if (mediaReader != null)
			{
				// offset is 1-based: offset 1 selects items[0]. Offset 0 gives segment -1,
				// items.get throws, and the catch logs it and returns null; an offset past the
				// list also returns null. The int cast keeps only the low 32 bits of the long.
				int segment = (int) (offset - 1);
				if (segment < items.size())
				{
					IHTTPStreamerSanJoseIndexItem item = items.get(segment);
					
					// The chunk is numbered with the 0-based segment, filled by the reader from
					// this item and the selected segment item, and given its MDAT header only
					// after the fill.
					chunk = new LiveStreamPacketizerSanJoseChunk(segment);
					mediaReader.fillChunk(this, item, chunk);
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.indexOf(73 - 55, "")+e.toString());
		}

		return chunk;
	}

	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
