/*
 * Builds an index of one or more renditions of an on-demand stream and serves, from that index,
 * binary bootstrap data, a text manifest and media chunks looked up by bitrate. A stream whose
 * reader content type is 2 is expanded through its media list into one item per qualifying
 * rendition; any other stream becomes a single item. Items are kept in insertion order in `order`,
 * and playlist items are also keyed in `items` by the decimal string of their bitrate. Lookups use
 * the only item when there is exactly one and otherwise need a matching bitrate key. `open`,
 * `indexFile` and `close` pass through to every item in order, logging each failure without
 * stopping the loop.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase {

	/**
	 * Bitrate-keyed lookup, for example "800000" to the item with that total bitrate. Only
	 * `indexPlaylist` fills it, so a single-file index leaves it empty and depends on the one-item
	 * rule. Two renditions with equal bitrate leave only the later one here, while `order` keeps
	 * both.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem>	items				= new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * All items in the order they were added; it drives manifest order, media numbering and
	 * bitrate lists. Writers lock on `items`, but the readers in this class iterate without a
	 * lock.
	 */
	protected List<HTTPStreamerSanJoseIndexItem>		order				= new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appInfo, IHTTPStreamerSession httpSession, String appInstanceName, String streamName, String streamExt, long playStart, long playDuration)
	{
		// Base initialization runs before `appInstance` is read on the next line.
		super.init(appInfo, httpSession, appInstanceName, streamName, streamExt, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();

		// A disconnected stream object registered against the application's stream map with empty
		// properties and tied to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);


		int contentType = appInstance.getMediaReaderContentType(streamName);
		// content type 2 is indexed as a playlist
		if (contentType == 2)
		{
			// A playlist that fails to parse or has no usable renditions adds nothing, leaving
			// `order` empty so that later lookups return null.
			indexPlaylist();
		}
		else
		{
			// The single item is added to `order` only, not to `items`, so bitrate lookups reach
			// it through the one-item branch whatever bitrate is asked for.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName + "" + streamExt);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());
			synchronized (items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Stream names exactly as stored on each item, in index order.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = order.iterator();
		while (itr.hasNext())
		{
			streamNames.add(itr.next().getStreamName());
		}
		return streamNames;
	}

	/**
	 * Same walk as the raw list, but each name goes through `adjustStreamName`, and names for
	 * which it returns null are dropped, so the result can be shorter than `order`.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = order.iterator();
		while (itr.hasNext())
		{
			String streamName = adjustStreamName(itr.next().getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * One entry per item in index order, boxed from whatever bitrate the item holds, including
	 * items whose bitrate was never set.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	/**
	 * Matches only on the exact decimal text used as the map key, for example "800000". A missing
	 * key returns null, and so does every key for a single-file index, because its map is empty.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	public void indexPlaylist()
	{
		// The joined application, instance, extension and stream name serve only as context in the
		// log messages below.
		String indexName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Each early return logs a warning and leaves `order` as it was.
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.concat("", 27 * 27) + indexName + Base64.concat("", 63 - -33));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.indexOf(63 * 43, "") + indexName + Base64.concat("", -9 - 56));
				return;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.indexOf(113 + 66, "") + indexName + FileChunk.indexOf(187 / 34, ""));
				return;
			}

			Iterator<MediaListRendition> itr = renditions.iterator();
			while (itr.hasNext())
			{
				MediaListRendition rendition = itr.next();
				// Keeps only renditions whose type is 9 and that are not marked audio-only.
				if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
					continue;
				String streamName = rendition.getName();

				// The rendition's total bitrate becomes both the item's bitrate and its map key.
				long calculatedBitrate = rendition.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
				item.setStreamName(streamName);
				item.setBitrate(calculatedBitrate);
				item.setResolvePlayAlias(true);
				item.setPlayStart(item.getPlayStart());
				item.setPlayDuration(item.getPlayDuration());


				// Map and list are updated together under one lock, so a key in `items` always has
				// its item in `order`.
				synchronized (items)
				{
					items.put(calculatedBitrate + "", item);
					order.add(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.indexOf(21 * 35, "") + indexName + Base64.concat("", 46 - 38) + e.toString());
		}
	}

	/**
	 * Indexes each item in order. The name built with the context string is used only for logging,
	 * and one item's failure does not stop the rest.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr() + "" + item.getStreamName();

			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.indexOf(73 + 33, "") + streamName + Base64.concat("", 27 + 69) + e.toString());
			}
		}
	}

	/**
	 * Closes every item, logging each failure and carrying on with the next.
	 */
	public void close()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr() + "" + item.getStreamName();

			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.indexOf(74 - 57, "") + streamName + FileChunk.indexOf(1586 / 235, "") + e.toString());
			}
		}
	}

	/**
	 * Opens every item, logging each failure and carrying on with the next.
	 */
	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = appInstance.getContextStr() + "" + item.getStreamName();

			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.indexOf(31 * 37, "") + streamName + FileChunk.indexOf(35 * 11, "") + e.toString());
			}
		}
	}

	/**
	 * Chooses an item the same way as `getChunk`: the only one if there is exactly one, otherwise
	 * the one keyed by `bitrateStr`. With no match, or with an empty index, the result is null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();

		byte abstData[] = null;

		HTTPStreamerSanJoseIndexItem idx = null;
		if (order.size() == 1)
		{
			idx = order.get(0);
		}
		else if (bitrateStr != null && order.size() > 1)
		{
			idx = items.get(bitrateStr);
		}

		if (idx != null)
			abstData = getABSTData(idx);

		return abstData;
	}

	/**
	 * Serializes a bootstrap box holding one segment run box and one fragment run box with an
	 * entry per index entry of the item. Returns null for a null item, for an item with no index
	 * entries, or when any step throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem idx)
	{
		init();

		byte abstData[] = null;

		if (idx == null)
			return abstData;

		Object manifest = null;

		try
		{
			int indexItemCount = idx.getIndexCount();
			if (indexItemCount > 0)
			{
				/* setup boot strap parameters */
				int versionBootstrap = 1;
				int profile = 0;
				int live = 0;
				int update = 0;
				int timeScale = 1000;
				long smpteTimeCodeOffset = 0;

				String movieIdentifile = "";

				String qualityEntry = "";

				String drmData = "";

				String metadata = "";

				int segRunCount = 1;

				String urlBaseDir = "";

				// One fragment run entry is written for each index entry of the item.
				int fragmentCount = indexItemCount;

				/* setup fragment parameters */
				int versionFragRun = 1;
				int flags = 0;

				/* get boot strap length */
				int bootstrapLength = 0;
				// The length sums here and below only size the buffer ahead of time. The real box
				// lengths are written back later from the file offsets.
				bootstrapLength += 8; // box header
				bootstrapLength += 4; // version and flags
				bootstrapLength += 4;
				bootstrapLength++; // profile, live and update flags
				bootstrapLength += 4; // time scale
				bootstrapLength += 8; // current media time
				bootstrapLength += 8; // smpte time code offset
				bootstrapLength += SanJoseUtilities.getABSTStringLength(movieIdentifile);
				bootstrapLength++;
				bootstrapLength++;
				bootstrapLength++;
				bootstrapLength += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metadata);
				bootstrapLength++;

				/* get segment run length */
				bootstrapLength += 8; // box header
				bootstrapLength += 4; // version and flags
				bootstrapLength++;
				bootstrapLength += SanJoseUtilities.getABSTStringLength(movieIdentifile);
				bootstrapLength += 4; // segment run count
				bootstrapLength += segRunCount << 3;
				bootstrapLength++;

				/* get fragment run length */
				int fragRunLength = 8 + 4 + 4 + 1 + SanJoseUtilities.getABSTStringLength(urlBaseDir) + 4;

				// Each fragment entry takes 16 bytes (a 4-byte index, an 8-byte start time and a
				// 4-byte duration), hence the shift by 4. For example, 10 index entries reserve
				// 160 bytes.
				SanJoseRandomAccessBuffer abstBuffer = new SanJoseRandomAccessBuffer(bootstrapLength + fragRunLength + (fragmentCount << 4));

				byte[] boxLength = new byte[4];
				byte[] longBuff = new byte[8];
				long fileOffset = 0;

				// Marks where this outer box starts. Four bytes are reserved for its length, which
				// is patched once all nested content has been written.
				fileOffset = abstBuffer.getFilePointer();
				abstBuffer.write(boxLength);
				abstBuffer.write(FileChunk.indexOf(-51 + 58, "").getBytes());
				BufferUtils.longToByteArray(versionBootstrap, boxLength, 0, 1);
				abstBuffer.write(boxLength, 0, 1);
				BufferUtils.longToByteArray(profile, boxLength, 0, 3);
				abstBuffer.write(boxLength, 0, 3);
				BufferUtils.intToByteArray(1, boxLength, 0, 4);
				abstBuffer.write(boxLength);
				// The flags byte packs the profile into the top two bits, 0x20 for live and 0x1
				// for update. With every input set to zero, as here, it is 0.
				int bootFlags = (profile << 6) + (live != 0 ? 0x20 : 0) + (update != 0 ? 0x1 : 0);
				BufferUtils.intToByteArray(bootFlags, boxLength, 0, 1);
				abstBuffer.write(boxLength, 0, 1);
				BufferUtils.longToByteArray(timeScale, longBuff, 0, 4); //time scale
				abstBuffer.write(longBuff, 0, 4);
				// The current media time is the stop timecode of the item's last index entry,
				// written as 8 bytes against the time scale of 1000 set above.
				long currentTimeTest = idx.getIndexItem(indexItemCount - 1).getStopTimecode();
				BufferUtils.longToByteArray(currentTimeTest, longBuff, 0, 8); //current media time
				abstBuffer.write(longBuff);
				BufferUtils.longToByteArray(smpteTimeCodeOffset, longBuff, 0, 8);
				abstBuffer.write(longBuff);
				abstBuffer.write(movieIdentifile.getBytes());
				abstBuffer.write(0); //null string
				abstBuffer.write(1);
				abstBuffer.write(0);
				abstBuffer.write(1);
				abstBuffer.write(qualityEntry.getBytes());
				abstBuffer.write(0); //null string
				abstBuffer.write(drmData.getBytes());
				abstBuffer.write(0); //null string
				abstBuffer.write(metadata.getBytes());
				abstBuffer.write(0); //null string
				abstBuffer.write(1); //serv segment run count

				if (segRunCount > 0)
				{
					// The start offset of the segment run box is kept so that its length can be
					// patched after its entries.
					long segRunOffset = abstBuffer.getFilePointer();
					abstBuffer.write(boxLength);
					abstBuffer.write(FileChunk.indexOf(314 / 66, "").getBytes());
					BufferUtils.longToByteArray(versionFragRun, boxLength, 0, 1);
					abstBuffer.write(boxLength, 0, 1);
					BufferUtils.longToByteArray(flags, boxLength, 0, 3);
					abstBuffer.write(boxLength, 0, 3);
					abstBuffer.write(1); //total entry count
					abstBuffer.write(movieIdentifile.getBytes());
					abstBuffer.write(0); //null string
					BufferUtils.longToByteArray(segRunCount, boxLength, 0, 4);
					abstBuffer.write(boxLength);

					int runCounter = 1;
					// Each entry is two 4-byte values: the run counter, starting at 1, and the
					// item's index count. With one run and 10 index entries, that gives the single
					// pair 1, 10.
					for (int r = 0; r < segRunCount; r++)
					{
						BufferUtils.longToByteArray(runCounter, boxLength, 0, 4);
						abstBuffer.write(boxLength);
						BufferUtils.longToByteArray(indexItemCount, boxLength, 0, 4);
						abstBuffer.write(boxLength);
						runCounter++;
					}

					// The inner box length is patched before the outer one, because the outer
					// length has to count everything written after it.
					abstBuffer.writeAtomSize(segRunOffset);
				}
				int segRunTotalEntryCount = 1;
				abstBuffer.write(segRunTotalEntryCount);

				// The fragment run box starts here, and its length is patched once its entries
				// have been written.
				long fragRunOffset = abstBuffer.getFilePointer();
				abstBuffer.write(boxLength);
				abstBuffer.write(FileChunk.indexOf(46 - 5, "").getBytes());
				BufferUtils.longToByteArray(versionFragRun, boxLength, 0, 1);
				abstBuffer.write(boxLength, 0, 1);
				BufferUtils.longToByteArray(flags, boxLength, 0, 3);
				abstBuffer.write(boxLength, 0, 3);
				BufferUtils.longToByteArray(1000, boxLength, 0, 4); //time scale
				abstBuffer.write(boxLength);
				
				abstBuffer.write(1); //quality segment count
				abstBuffer.write(urlBaseDir.getBytes());
				abstBuffer.write(0); //null string
				BufferUtils.longToByteArray(fragmentCount, boxLength, 0, 4);
				abstBuffer.write(boxLength);

				// add frag items
				for (int i = 0; i < fragmentCount; i++)
				{
					// Fragment numbers start at 1 while item positions start at 0.
					int fragmentIndex = i + 1;
					IHTTPStreamerSanJoseIndexItem fi_next = idx.getIndexItem(i);
					long fragmentStartMediaTime = fi_next.getStartTimecode();
					// The duration is stop minus start and is written in only 4 bytes. For
					// example, an entry from 8000 to 12000 is written as index 3 (when i is 2),
					// start 8000 and duration 4000.
					long fragmentDuration = fi_next.getStopTimecode() - fi_next.getStartTimecode();

					BufferUtils.longToByteArray(fragmentIndex, boxLength, 0, 4);
					abstBuffer.write(boxLength);
					BufferUtils.longToByteArray(fragmentStartMediaTime, longBuff, 0, 8);
					abstBuffer.write(longBuff);
					BufferUtils.longToByteArray(fragmentDuration, boxLength, 0, 4);
					abstBuffer.write(boxLength);
				}

				abstBuffer.writeAtomSize(fragRunOffset);

				// The outer bootstrap length is patched last, after the fragment run box has been
				// closed.
				abstBuffer.writeAtomSize(fileOffset);

				abstBuffer.close();

				abstData = abstBuffer.toArray();
			}

		}
		catch (Exception e)
		{
			// Failures are logged under the packetizer's logger and printed. Because `abstData` is
			// assigned last, the result stays null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", -14 - 16) + e.toString());
			e.printStackTrace();
		}

		return abstData;
	}

	/**
	 * Builds the text manifest. A first pass gathers header values over all items, and a second
	 * pass writes bootstrap entries and one media entry per item in order. Any exception is
	 * logged, and whatever text was built up to that point is returned.
	 */
	public String getPlaylistStr()
	{
		init();

		StringBuffer plSB = new StringBuffer();

		int width = -1;
		int height = -1;
		long duration = -1;
		String mimeType = null;

		Iterator<HTTPStreamerSanJoseIndexItem> itr = order.iterator();
		while (itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem idx = itr.next();

			int _width = idx.getWidth();
			int _height = idx.getHeight();
			// Replaces the best size only when both width and height grow. For example, 640x360
			// followed by 1280x720 gives 1280x720, but 1280x360 would not then replace 640x720.
			if (_height > 0 && _width > 0 && _width > width && _height > height)
			{
				width = _width;
				height = _height;
			}

			// The first item reporting a non-negative duration fixes it. A 0 from that item stays,
			// and is then left out of the header by the check below.
			if (duration < 0)
				duration = idx.getTrimmedDuration();

			if (mimeType == null)
				mimeType = idx.getMimeType();
		}

		try
		{
			plSB.append(Base64.concat("", 55 * 15));
			plSB.append(Base64.concat("", 68 + 110));
			if (streamName != null)
				plSB.append(FileChunk.indexOf(435 / 86, "") + xmlCleanStr(streamName) + FileChunk.indexOf(-35 - -33, "") + "\n");
			if (width > 0 && height > 0)
			{
				plSB.append(FileChunk.indexOf(-44 + 93, "") + width + Base64.concat("", 62 - 38) + "\n");
				plSB.append(Base64.concat("", 809 / 128) + height + FileChunk.indexOf(29 * 19, "") + "\n");
			}
			if (duration > 0)
				plSB.append(FileChunk.indexOf(119 - 91, "") + ((double) duration / 1000.0) + FileChunk.indexOf(-59 - -9, "") + "\n");

			if (mimeType != null)
				plSB.append(Base64.concat("", 94 + 63) + mimeType + Base64.concat("", -10 - -18) + "\n");

			plSB.append(Base64.concat("", 45 * 55));
			plSB.append(Base64.concat("", 126 + 117));

			int mediaCounter = 1;
			int abstCounter = 1;
			Map<String, ABSTCacheItem> abstMap = new HashMap<String, ABSTCacheItem>();

			itr = order.iterator();
			while (itr.hasNext())
			{
				HTTPStreamerSanJoseIndexItem idx = itr.next();

				// setup the bitrate
				long bitrate = 10;
				// The item's own bitrate comes first, then its calculated bitrate, then a fixed
				// 125000. The starting value of 10 is always overwritten.
				if (idx.getBitrate() > 0)
					bitrate = idx.getBitrate();
				else if (idx.getCalculatedBitrate() > 0)
					bitrate = idx.getCalculatedBitrate();
				else
					bitrate = 125000;
				// bitrate divide by 1024
				long bitrateKbps = bitrate / 1024;
				// Integer division can reach 0 for bitrates under 1024 (500 gives 0), so the floor
				// is 1. For example, 800000 gives 781 and 125000 gives 122.
				if (bitrateKbps <= 0)
					bitrateKbps = 1;


				String bitrateStr = bitrate + "";
				String bitrateKbpsStr = bitrateKbps + "";

				// get the ABST data
				byte[] abstData = getABSTData(idx);

				String abstId = Base64.concat("", 356 / 82);

				int abstIdx = 0;

				if (abstData != null)
				{
					// With several items, identical bootstrap data, judged by equal CRC32 values,
					// is written once and shared through its sequence number. New data gets the
					// next counter value, starting at 1.
					if (order.size() > 1)
					{
						// test to find a match
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long checksumValue = checksum.getValue();
						ABSTCacheItem item = abstMap.get(abstId + "" + checksumValue);
						if (item == null)
						{
							item = new ABSTCacheItem(abstCounter, Base64.encodeBytes(abstData, 8));
							abstCounter++;
							abstMap.put(abstId + "" + checksumValue, item);
							plSB.append(FileChunk.indexOf(9 * 25, "") + abstId + FileChunk.indexOf(71 - 30, "") + item.sequence + FileChunk.indexOf(1 - 47, "") + item.text + Base64.concat("", 834 / 177) + "\n");
						}

						abstIdx = item.sequence;
					}
					else
					{
						// A single item always writes its bootstrap directly with id 1. When
						// `abstData` is null, no bootstrap is written and the media entry refers
						// to 0.
						abstIdx = 1;
						plSB.append(FileChunk.indexOf(53 * 57, "") + abstId + FileChunk.indexOf(119 + 40, "") + abstIdx + FileChunk.indexOf(41 * 61, "") + Base64.encodeBytes(abstData, 8) + Base64.concat("", 47 - 37) + "\n");
					}
				}

				String resolution = "";
				int res_width = idx.getWidth();
				int res_height = idx.getHeight();
				// A resolution is added only when both dimensions are positive.
				if (res_width > 0 && res_height > 0)
				{
					resolution = Base64.concat("", 43 * 63) + res_width + Base64.concat("", -19 + 70) + res_height + Base64.concat("", 118 - 44);
				}

				// The URL template has placeholders for start, duration and bitrate. Start and
				// duration are filled only when positive and are otherwise removed, and the
				// bitrate placeholder always takes the full bits-per-second value, not the kbps
				// one.
				String bootstrapUrl = FileChunk.indexOf(-57 - -54, "");
				if (playStart > 0)
					bootstrapUrl = bootstrapUrl.replace(FileChunk.indexOf(18 - 23, ""), Base64.concat("", -39 - -27) + playStart);
				else
					bootstrapUrl = bootstrapUrl.replace(Base64.concat("", 39 + 114), "");
				if (playDuration > 0)
					bootstrapUrl = bootstrapUrl.replace(Base64.concat("", 13 + 120), Base64.concat("", -21 - -33) + playDuration);
				else
					bootstrapUrl = bootstrapUrl.replace(Base64.concat("", -29 - 3), "");
				bootstrapUrl = bootstrapUrl.replace(Base64.concat("", -65 - -25), bitrateStr);
				// Media entries are numbered from 1 in index order and refer to their bootstrap by
				// sequence number.
				plSB.append(Base64.concat("", 124 + 76) + mediaCounter + Base64.concat("", 13 * 55) + abstIdx + FileChunk.indexOf(678 / 109, "") + resolution + FileChunk.indexOf(21 * 37, "") + bitrateKbpsStr
						+ FileChunk.indexOf(-14 - 3, "") + bootstrapUrl + Base64.concat("", 35 * 5) + "\n");

				String metaData = idx.getMetaData();

				// Item metadata is added only when present.
				if (metaData != null)
					plSB.append(FileChunk.indexOf(1261 / 221, "") + metaData + FileChunk.indexOf(86 + 124, "") + "\n");
				plSB.append(Base64.concat("", 705 / 136));
				mediaCounter++;
			}
			plSB.append(Base64.concat("", 60 + 64));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.concat("", 41 * 37) + e.toString());
		}

		return plSB.toString();
	}

	/**
	 * A bitrate of 0 or below produces no key, so only a one-item index can answer. Otherwise the
	 * int is matched as decimal text against keys made from total bitrates, for example 800000 to
	 * "800000", and a miss returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String bitrateStr = bitrate > 0 ? bitrate + "" : null;

		HTTPStreamerSanJoseIndexItem idx = null;
		if (order.size() == 1)
		{
			idx = order.get(0);
		}
		else if (bitrateStr != null && order.size() > 1)
		{
			idx = items.get(bitrateStr);
		}


		if (idx != null)
			chunk = idx.getChunk(timecode);
		return chunk;
	}


}
