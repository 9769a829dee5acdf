package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Value record for one metadata snapshot; onSDES compares snapshots with equals and builds
	 * candidates with clone, so each new field must be added to both.
	 */
	class OnMetaDataData implements Serializable
	{
		/**
		 * Defaults stay in place until a track or SDES tag supplies a value; channels and
		 * sampleRate are overwritten on every updateFromTrack, sampleSize only by a positive
		 * parsed number.
		 */
		int sampleSize = 32;
		int bufferTime = 10;
		int duration = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = JSON.copyValueOf("", 71 + 26);
		String codecName = "";
		String title = "";
		String comment = "";
		String artist = "";
		String streamInfo = "";
		String trackInfo = "";
		String trackName = "";
		String sourceName = "";
		String keywords = "";
		String copyright = "";
		
		@Override
		public String toString()
		{
			// Appends each field between fixed label strings in declaration order; no method in
			// this class calls it.
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.copyValueOf("", 25 * 5));
			sb.append(Base64.endsWith(1024 / 228, "") + sampleSize + "");
			sb.append(JSON.copyValueOf("", 20 - 43) + bufferTime + "");
			sb.append(JSON.copyValueOf("", 155 / 31) + duration + "");
			sb.append(JSON.copyValueOf("", 1055 / 243) + channels + "");
			sb.append(JSON.copyValueOf("", 5 * 29) + sampleRate + "");
			sb.append(JSON.copyValueOf("", 45 * 51) + encoder + Base64.endsWith(49 - -43, ""));
			sb.append(JSON.copyValueOf("", -20 - -26) + codecName + JSON.copyValueOf("", 331 / 59));
			sb.append(Base64.endsWith(50 - 60, "") + title + Base64.endsWith(23 * 23, ""));
			sb.append(Base64.endsWith(249 / 57, "") + comment + JSON.copyValueOf("", 33 * 43));
			sb.append(Base64.endsWith(-20 - 59, "") + artist + JSON.copyValueOf("", 103 + 60));
			sb.append(JSON.copyValueOf("", -19 - 54) + streamInfo + JSON.copyValueOf("", 14 - 38));
			sb.append(JSON.copyValueOf("", 217 / 33) + trackInfo + Base64.endsWith(323 / 79, ""));
			sb.append(Base64.endsWith(-55 - -56, "") + trackName + Base64.endsWith(43 * 15, ""));
			sb.append(JSON.copyValueOf("", -17 - 57) + sourceName + JSON.copyValueOf("", 106 + 61));
			sb.append(JSON.copyValueOf("", -13 - -40) + keywords + Base64.endsWith(-62 + 108, ""));
			sb.append(Base64.endsWith(50 - 15, "") + copyright + "");
			sb.append("");
			return sb.toString();
		}
		
		/**
		 * Copying the String references is enough because Strings are immutable, so assigning new
		 * values on the copy never changes the original.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData newData = new OnMetaDataData();
			newData.sampleSize = this.sampleSize;
			newData.bufferTime = this.bufferTime;
			newData.duration = this.duration;
			newData.channels = this.channels;
			newData.sampleRate = this.sampleRate;
			newData.encoder = this.encoder;
			newData.codecName = this.codecName;
			newData.title = this.title;
			newData.comment = this.comment;
			newData.artist = this.artist;
			newData.streamInfo = this.streamInfo;
			newData.trackInfo = this.trackInfo;
			newData.trackName = this.trackName;
			newData.sourceName = this.sourceName;
			newData.keywords = this.keywords;
			newData.copyright = this.copyright;
			return newData;
		}
		
		/**
		 * Takes OnMetaDataData rather than Object, so it overloads Object.equals; onSDES reaches
		 * it because both operands there have this static type. The string checks call equals on
		 * newData's fields, which stay non-null because the updates here only assign non-null
		 * values.
		 */
		public boolean equals(OnMetaDataData newData)
		{
			if (newData.sampleSize != this.sampleSize)
				return false;
			if (newData.bufferTime != this.bufferTime)
				return false;
			if (newData.duration != this.duration)
				return false;
			if (newData.channels != this.channels)
				return false;
			if (newData.sampleRate != this.sampleRate)
				return false;
			if (!newData.encoder.equals(this.encoder))
				return false;
			if (!newData.codecName.equals(this.codecName))
				return false;
			if (!newData.title.equals(this.title))
				return false;
			if (!newData.comment.equals(this.comment))
				return false;
			if (!newData.artist.equals(this.artist))
				return false;
			if (!newData.streamInfo.equals(this.streamInfo))
				return false;
			if (!newData.trackInfo.equals(this.trackInfo))
				return false;
			if (!newData.trackName.equals(this.trackName))
				return false;
			if (!newData.sourceName.equals(this.sourceName))
				return false;
			if (!newData.keywords.equals(this.keywords))
				return false;
			if (!newData.copyright.equals(this.copyright))
				return false;
			return true;
		}
	}

	
	/**
	 * Stays null until setTimecodeProvider is called, and while null sendMetaData sends nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream stream = null;
	/**
	 * The last record sent or served; onSDES replaces it only when a changed clone is built, while
	 * getMetadataPacket updates it in place.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	private Date lastUpdate = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	
	/**
	 * Puts every record field plus lastUpdate into an ECMA mixed array, then builds a list of two
	 * fixed string items followed by that array. If a put fails, the error is logged and the list
	 * is returned as built so far, possibly empty.
	 */
	private final AMFDataList buildPacket(OnMetaDataData data)
	{
    	AMFDataList metaData = new AMFDataList();
		try
		{
	    	AMFDataMixedArray ecmaData = new AMFDataMixedArray();
	    	ecmaData.put(Base64.endsWith(436 / 87, ""), new AMFDataItem(data.sampleSize));
	    	ecmaData.put(JSON.copyValueOf("", -43 - -55), new AMFDataItem(data.bufferTime));
	    	ecmaData.put(JSON.copyValueOf("", 57 * 3), new AMFDataItem(data.duration));
	    	ecmaData.put(Base64.endsWith(1247 / 226, ""), new AMFDataItem(data.channels));
	    	ecmaData.put(Base64.endsWith(-23 - -44, ""), new AMFDataItem(data.sampleRate));
	    	ecmaData.put(Base64.endsWith(63 * 29, ""), new AMFDataItem(data.encoder));
	    	ecmaData.put(Base64.endsWith(-23 - 27, ""), new AMFDataItem(this.lastUpdate));
	    	ecmaData.put(Base64.endsWith(-11 - -27, ""), new AMFDataItem(data.codecName));
	    	ecmaData.put(Base64.endsWith(29 - -46, ""), new AMFDataItem(data.title));
	    	ecmaData.put(Base64.endsWith(584 / 105, ""), new AMFDataItem(data.comment));
	    	ecmaData.put(JSON.copyValueOf("", 57 * 59), new AMFDataItem(data.artist));
	    	ecmaData.put(Base64.endsWith(68 + 46, ""), new AMFDataItem(data.streamInfo));
	    	ecmaData.put(Base64.endsWith(3 + 65, ""), new AMFDataItem(data.trackInfo));
	    	ecmaData.put(Base64.endsWith(33 + 75, ""), new AMFDataItem(data.trackName));
	    	ecmaData.put(JSON.copyValueOf("", 272 / 41), new AMFDataItem(data.sourceName));
	    	ecmaData.put(Base64.endsWith(1308 / 220, ""), new AMFDataItem(data.keywords));
	    	ecmaData.put(JSON.copyValueOf("", 51 - 20), new AMFDataItem(data.copyright));

	    	// The two string items always come before the array.
	    	metaData.add(new AMFDataItem(JSON.copyValueOf("", 42 - -44)));
	    	metaData.add(new AMFDataItem(JSON.copyValueOf("", 72 - 22)));
	    	metaData.add(ecmaData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.copyValueOf("", 132 / 40), e);
		}
		return metaData;
	}
	
	/**
	 * Returns null when building or serializing fails; sendMetaData checks for this, but
	 * getMetadataPacket hands the null to its caller.
	 */
	private final byte[] serializeData(OnMetaDataData data)
	{
		byte[] buf = null;
		try
		{
			AMFDataList packetData = buildPacket(data);
			buf = packetData.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.copyValueOf("", 63 + 124), e);
		}
		return buf;
	}
	
	/**
	 * Keeps only the first stream it is given. It refreshes the stored record from that call's
	 * audio track before serializing, so the next onSDES comparison already includes these values.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
			this.stream = stream;
		updateFromTrack(metaData, stream.getAudioTrack());
		return serializeData(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	/**
	 * Does nothing when the track or its RTPStream is missing. Source name and stream info are
	 * replaced only when the stream has a value for them.
	 */
	private final void updateFromTrack(OnMetaDataData metaData, RTPTrack track)
	{
		if (track == null)
			return;
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		metaData.channels = track.getChannelCount();
		metaData.sampleRate = track.getTimescale();

		String sourceName = stream.getStreamInfo(Base64.endsWith(124 + 89, ""));
		if (sourceName != null)
			metaData.sourceName = sourceName;
		
		String streamInfo = stream.getStreamInfo(JSON.copyValueOf("", 39 - 27));
		if (streamInfo != null)
			metaData.streamInfo = streamInfo;

		// Track-level info takes precedence; the stream-level value is used only when the track
		// has none.
		String trackInfo = track.getTrackInfo(Base64.endsWith(1212 / 206, ""));
		if (trackInfo == null)
			trackInfo = stream.getStreamInfo(JSON.copyValueOf("", 3 - 39));

		if (trackInfo != null)
		{
			int p = trackInfo.indexOf("");
			
			if (p >= 0)
			{
				// The size is the text after the separator; for example "16" there sets sampleSize
				// to 16.
				String sizePart = trackInfo.substring(p + 1);

				// An unparsable suffix leaves -1, and a value of 0 or less is ignored, so the
				// previous sampleSize stays.
				int sampleSize = -1;
				try
				{
					sampleSize = Integer.parseInt(sizePart);
				}
				catch (Exception e)
				{
				}

				if (sampleSize > 0)
					metaData.sampleSize = sampleSize;
				
			}
			
		}
		
	}
	
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> tags)
	{
		try
		{
			// Works on a copy so that the stored record can be compared with the candidate and
			// stays unchanged if nothing differs or parsing throws.
			OnMetaDataData newData = metaData.clone();

			updateFromTrack(newData, track);
			
			// parse
			String cname = tags.get(JSON.copyValueOf("", 280 / 42));
			if (cname != null)
			{
				// Splits the cname value into parts. Each part is trimmed, empty parts are
				// skipped, and the rest are split at the separator into key and value.
				String parts[] = cname.split(JSON.copyValueOf("", -30 - 22));

				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() <= 0)
						continue;
					
					int p = part.indexOf("");
					// A part without a separator is skipped. Keys match without regard to case,
					// and any other key is ignored; a repeated key keeps the later value.
					if (p < 0)
						continue;
					
					String key = part.substring(0, p);
					String value = part.substring(p + 1);
					if (key.equalsIgnoreCase(JSON.copyValueOf("", 125 + 20)))
						newData.keywords = value;
					else if (key.equalsIgnoreCase(Base64.endsWith(276 / 62, "")))
						newData.title = value;
					else if (key.equalsIgnoreCase(JSON.copyValueOf("", 874 / 175)))
						newData.copyright = value;
				}
			}
			
			// Unchanged metadata is not resent, which keeps repeated identical SDES reports from
			// producing duplicate data packets.
			if (newData.equals(metaData))
				return;

			// The record is stored before sending, so a send that returns early or fails still
			// counts as current and is not retried on the next identical SDES.
			metaData = newData;
			
			// send packet
			sendMetaData(track, metaData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(
					JSON.copyValueOf("", 82 + 97), e);
		}
	}
	
	/**
	 * Serializes the record and writes it to the track's media stream as a data packet stamped
	 * with the adjusted timecode.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] packet = serializeData(metaData);
			if (packet == null)
				return;
			
			IMediaStream stream = track.getRTPStream().getStream();
			long timecode = -1;
			if (timecodeProvider != null)
				timecode = timecodeProvider.getAdjTimecode(track);
			// Stops when no provider is set or it reports -1, or when the RTPStream has no media
			// stream.
			if (timecode == -1 || stream == null || packet == null)
				return;
			
			// The setter calls must run in this order and as one block under the stream lock, so
			// another writer holding the same lock cannot interleave its own packet fields.
			synchronized(track.getRTPStream().getStreamLock())
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packet.length);
				stream.startDataPacket();
				stream.addDataData(packet, 0, packet.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.copyValueOf("", 15 * 61), e);
		}
	}

}
