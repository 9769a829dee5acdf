/*
 * Turns DVR packet holders for audio, video or data into DvrChunk objects whose bytes are a
 * fragmented-MP4 style header followed by the raw media payloads. Each create method flattens the
 * holder into smooth-streaming packets with toMediaPackets and derives a bitrate from their sizes.
 * It then copies the encryption entries, builds the moof/mdat header through DvrChunkCreator, and
 * joins header and payload fragments in buildChunkBytes. Metadata chunks take a separate path that
 * writes only a moof carrying the AMF data. Millisecond times become 100-nanosecond units by
 * multiplying by 10000, and the class keeps no state between calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter {

	public DvrPacketConverter() {
	}

	/**
	 * Fills the chunk's timing fields from the holder, stores its codec info as audio info, and
	 * builds the bytes as header plus payloads. The packet list is built here and built again
	 * inside buildChunkHeader, so both come from the same conversion of the same holder.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long utc, int sequence, int durationMs, DvrPacketHolder packetHolder) {
		DvrChunk chunk = new DvrChunk();
		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);

		long packetStart = packetHolder.getPacketTimecode();
		long timeStart90 = packetHolder.getPacketTimecode90();
		long ts = packetHolder.getUtcTimecode();
		chunk.setDvrStart(utc);
		chunk.setDuration(durationMs);
		chunk.setUtcStart(ts);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(timeStart90);
		
		// The cast needs the holder to carry audio codec info; any other codec-info type throws
		// ClassCastException here.
		MediaCodecInfoAudio mediaInfoAudio = (MediaCodecInfoAudio) packetHolder.getCodecInfo();
		chunk.setMediaInfoAudio(mediaInfoAudio);
		int bitrate = computeBitrate(durationMs, mediaPackets);
		chunk.setBitrate(bitrate);
		
		// Set our encryption information
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		// Entries are added one by one to a new holder, so a null or empty source still leaves the
		// chunk with an empty holder rather than null.
		DvrEncryptionInfoHolder holder = packetHolder.getEncryptions();
		if(holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())){
			for(IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>) (List) holder.getEncrypts()){
				encryptions.addEncryption(encrypt);
			}
		}
		chunk.setEncrypts(encryptions);
		
		// The header embeds the bitrate, so it has to be built after computeBitrate.
		DvrChunkHeader header = buildChunkHeader(utc, sequence, durationMs, bitrate, packetHolder);
		
		byte[] chunkBytes = buildChunkBytes(mediaPackets, header);
		chunk.setBytes(chunkBytes);

		return chunk;
	}

	/**
	 * Lays out the chunk as the header fragment first, then every fragment of every packet in list
	 * order, and flattens them into one array. Packet order must match the order used when the
	 * header was built from the same holder.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> packets, DvrChunkHeader header) {
		byte[] ret = null;
		PacketFragmentList pk = new PacketFragmentList();
		IPacketFragment ift = header.getHeaderData();
		pk.addPacketFragment(ift); // header information

		for (DvrMediaPacket dmp : packets) {
			SmoothStreamingMediaPacket asp = dmp.getSmoothMediaPacket();
			for (IPacketFragment f : (List<IPacketFragment>) (List) asp.getFragmentList().getFragments()) {
				pk.addPacketFragment(f);
			}
		}

		ret = pk.toByteArray();
		return ret;
	}

	/**
	 * Same steps as the audio method, except that the codec info is cast to the video type and
	 * stored as video media info.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long utc, int sequence, int durationMs, DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();

		long packetStart = packetHolder.getPacketTimecode();
		long timeStart90 = packetHolder.getPacketTimecode90();
		long ts = packetHolder.getUtcTimecode();
		
		chunk.setDvrStart(utc);
		chunk.setDuration(durationMs);
		chunk.setUtcStart(ts);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(timeStart90);

		MediaCodecInfoVideo mediaInfoVideo = (MediaCodecInfoVideo) packetHolder.getCodecInfo();
		
		chunk.setMediaInfoVideo(mediaInfoVideo);
		int bitrate = computeBitrate(durationMs, mediaPackets);
		chunk.setBitrate(bitrate);
		
		// Set our encryption information
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = packetHolder.getEncryptions();
		if(holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())){
			for(IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>) (List) holder.getEncrypts()){
				encryptions.addEncryption(encrypt);
			}
		}
		chunk.setEncrypts(encryptions);
	
		DvrChunkHeader header = buildChunkHeader(utc, sequence, durationMs, bitrate, packetHolder);
		
		byte[] chunkBytes = buildChunkBytes(mediaPackets, header);
		chunk.setBytes(chunkBytes);

		return chunk;
	}

	/**
	 * Builds the moof box and the mdat box header for the holder's packets into one buffer sized
	 * up front by DvrChunkCreator.getFragmentSize. The media bytes themselves are appended later
	 * by buildChunkBytes. Any exception is logged and null is returned.
	 */
	private final DvrChunkHeader buildChunkHeader(long utc, int sequence, int durationMs, int bitrate, DvrPacketHolder packetHolder) {

		DvrChunkHeader header = null;
		
		try{
			List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);
			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());
			for(DvrMediaPacket m : mediaPackets){
				packets.add(m.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = packets;
			// Times are in 100-ns units: with a first packet at 50,000,000 (5 s) and durationMs
			// 2000, lastTimecode is 50,000,000 + 20,000,000 = 70,000,000. packets.get(0) needs at
			// least one packet; an empty list throws and ends in the catch below.
			long lastTimecode  = packets.get(0).getTimecode() + (durationMs * 10000);
			media.lastTimecode = lastTimecode;
			media.timescaleAdjust = 1;
			media.sequenceNumber = sequence;
			// The start comes from the DVR utc argument, not from the packets, which places the
			// fragment on the DVR timeline.
			media.startTimecode = utc * 10000;
			media.duration = durationMs * 10000;
			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
			
			// Both sizes are computed before writing. Each write call returns the new offset, so
			// the calls must run in this order for the boxes to nest correctly inside the
			// fixed-size buffer.
			int fragsize = DvrChunkCreator.getFragmentSize(media, packetHolder, false);
			int mdatSize = DvrChunkCreator.getMediaSize(media);

			byte[] buffer = new byte[fragsize];

			int offset = 0;
			
			offset = DvrChunkCreator.writeStartMOOF(buffer, offset, context);
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, offset, context, packetHolder, utc, durationMs, bitrate);

			// This is where we write UUID for codec info
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, offset, context, codecInfo, packetHolder.getType(), packetHolder.getCodec());
			
			offset = DvrChunkCreator.writeAtomMFHD(buffer, offset, context, media);
			offset = DvrChunkCreator.writeStartTRAF(buffer, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(buffer, offset, context, media);
			offset = DvrChunkCreator.writeAtomTRUN(buffer, offset, context, media);
			offset = DvrChunkCreator.writeAtomSDTP(buffer, offset, context, media);
			offset = DvrChunkCreator.writeAtomUUID(buffer, offset, context, media);
			offset = DvrChunkCreator.writeStopTRAF(buffer, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(buffer, offset, context);

			// Only the mdat header goes into this buffer; mdatSize gives it the length of the
			// payload that buildChunkBytes appends after it.
			offset = DvrChunkCreator.writeStartMDAT(buffer, offset, context);
			offset = DvrChunkCreator.writeStopMDAT(buffer, offset, context, mdatSize);

			header = new DvrChunkHeader();
			// The fragment spans the whole fragsize-byte buffer, not just up to offset.
			header.setHeaderData(new PacketFragment(buffer, 0, fragsize));
		}catch(Exception ex){
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("", 119 + 49), ex);
		}

		return header;
	}

	/**
	 * Writes a moof holding only a UUID atom with the AMF metadata; logs and returns null on any
	 * exception.
	 */
	private final DvrChunkHeader buildMetadataHeader(long utc, long packetStart, AMFPacket amf) {
		DvrChunkHeader ret = null;
		try{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			
			int fragsize = DvrOnMetadataChunkWriter.getFragmentSize(amf);
			byte[] buffer = new byte[fragsize];
	
			int offset = 0;
			offset = DvrOnMetadataChunkWriter.writeStartMOOF(buffer, offset, context);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, offset, context, amf);
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(buffer, offset, context);
			
			ret = new DvrChunkHeader();
			ret.setHeaderData(new PacketFragment(buffer, 0, fragsize));
		}catch(Exception ex){
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.endsWith("", 175 / 38), ex);
		}
		return ret;
	}

	/**
	 * A group holder yields one media packet per child, in child order. A group with null or no
	 * children yields an empty list, and a single holder yields a one-element list.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> outgoingPkts = new ArrayList<DvrMediaPacket>();
		
		if(packetHolder.isGroup()){
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if(holders == null || holders.isEmpty()){
				return outgoingPkts;
			}

			// Just iterate our holders and add them as media packets.
			for(DvrPacketHolder holder : holders){
				outgoingPkts.add(toMediaPacket(holder));
			}
		}else{
			outgoingPkts.add(toMediaPacket(packetHolder));
		}
		
		return outgoingPkts;
	}

	/**
	 * Returns null for a group holder and when the packet type has no conversion; the 90 kHz start
	 * time is carried over from the holder.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder) {
		// Only create if we are not a group
		if(packetHolder.isGroup()){
			return null;
		}
		
		DvrMediaPacket ret = null;
		SmoothStreamingMediaPacket outgoingPkt = toSmoothPacket(packetHolder.getPacket());
		long timeStart90 = packetHolder.getPacketTimecode90();
		if (outgoingPkt != null) {
			ret = new DvrMediaPacket(outgoingPkt);
			ret.setTimecode90(timeStart90);
		}

		return ret;
	}

	/**
	 * Converts one AMF packet into a smooth-streaming packet by stripping its FLV tag header bytes
	 * and scaling times from ms to 100-ns units. Types other than 9 (video), 8 (audio) and 18
	 * (data) return null.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amf) {
		SmoothStreamingMediaPacket pA = null;

		byte[] data;
		int avType;
		long timecode;
		int frameType;
		int size;
		int videoCodecId;
		int videoTimecodeOffset;
		int cttsMs;

		avType = amf.getType();
		size = amf.getSize();
		// Example: an absolute timecode of 1500 ms becomes 15,000,000.
		timecode = amf.getAbsTimecode() * (long) ((long) 10000);
		data = amf.getData();

		int b0 = data[0] & 0xff;

		if (avType == 9) {
			frameType = FLVUtils.getFrameType(b0);
			videoCodecId = FLVUtils.getVideoCodec(b0);
			cttsMs = 0;

			// HEVC and AVC
			if ((videoCodecId == 7 || videoCodecId == 12) && (size >= 5)) {
				videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
				cttsMs = videoTimecodeOffset * 10000;
			}

			PacketFragmentList fragments = new PacketFragmentList();
			// The payload starts after the 5-byte video header, so size 1200 gives a 1195-byte
			// fragment starting at offset 5 of the data array.
			IPacketFragment fl1 = new PacketFragment(data, 5, (size - 5));
			fragments.addPacketFragment(fl1);
			pA = new SmoothStreamingMediaPacket();
			pA.setType(9);
			pA.getFragmentList().addPacketFragments(fragments);
			pA.setTimecode(timecode);
			pA.setCTTS(cttsMs);
			pA.setFrameType(frameType);
		} else if (avType == 8) {
			int codec = FLVUtils.getAudioCodec(b0);
			IPacketFragment fl1 = null;
			int ptsOffset = 1;
			// Codec 10 (AAC in FLV) has a second header byte, the packet type, so two bytes are
			// skipped; other audio codecs skip one.
			if (codec == 10) {
				ptsOffset = 2;
			}
			pA = new SmoothStreamingMediaPacket();
			pA.setType(8);
			pA.setTimecode(timecode);
			fl1 = new PacketFragment(data, ptsOffset, (size - ptsOffset));
			pA.getFragmentList().addPacketFragment(fl1);

		} else if (avType == 18) {
			pA = new SmoothStreamingMediaPacket();
			pA.setType(18);
			pA.setTimecode(timecode);
			// Data packets keep their whole payload, with no header stripped.
			IPacketFragment fl1 = new PacketFragment(data, 0, (size));
			pA.getFragmentList().addPacketFragment(fl1);
		}
		return pA;
	}

	/**
	 * Same steps as the audio and video methods, but no codec info is set on the chunk.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long utc, int sequence, int durationMs, DvrPacketHolder packetHolder) {
		long packetStartTime = packetHolder.getPacketTimecode();
		long packetStartTime90 = packetHolder.getPacketTimecode90();
		long ts = packetHolder.getUtcTimecode();

		List<DvrMediaPacket> mediaPackets = toMediaPackets(packetHolder);

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(utc);
		chunk.setDuration(durationMs);
		chunk.setUtcStart(ts);
		chunk.setPacketStart(packetStartTime);
		chunk.setPacketStart90(packetStartTime90);
		int bitrate = computeBitrate(durationMs, mediaPackets);
		chunk.setBitrate(bitrate);
		
		// Set our encryption information
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder holder = packetHolder.getEncryptions();
		if(holder != null && !CollectionUtils.isEmpty(holder.getEncrypts())){
			for(IDvrEncryptionInfo encrypt : (List<IDvrEncryptionInfo>) (List) holder.getEncrypts()){
				encryptions.addEncryption(encrypt);
			}
		}
		chunk.setEncrypts(encryptions);

		DvrChunkHeader header = buildChunkHeader(utc, sequence, durationMs, bitrate, packetHolder);
		byte[] chunkBytes = buildChunkBytes(mediaPackets, header);
		chunk.setBytes(chunkBytes);

		return chunk;
	}

	/**
	 * A metadata chunk has zero duration, and its bytes are the header buffer alone. packetStart
	 * in ms becomes 90 kHz ticks, so 1000 ms gives 90000.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long utc, long packetStart, AMFPacket amf) {
		DvrChunk ret = new DvrChunk();
		ret.setPacketStart(packetStart);
		ret.setPacketStart90(packetStart * 90);
		ret.setDvrStart(utc);
		ret.setDuration(0);
		DvrChunkHeader header = buildMetadataHeader(utc, packetStart, amf);
		byte[] chunkBytes = header.getHeaderData().getBuffer();
		ret.setBytes(chunkBytes);
		return ret;
	}

	/**
	 * Sums the packet sizes and returns bits per second: 250,000 bytes over 2000 ms gives 250,000
	 * * 8 * 1000 / 2000 = 1,000,000. A zero or negative duration returns 0, and the result is
	 * narrowed to int.
	 */
	private final int computeBitrate(long durationMs, List<DvrMediaPacket> packets) {
		int ret = 0;
		long bytes = 0;

		for (DvrMediaPacket pkt : packets) {
			SmoothStreamingMediaPacket outgoingPkt = pkt.getSmoothMediaPacket();
			bytes += (long) outgoingPkt.getSize();
		}

		if (durationMs > 0) {
			// bits per second = (bytes * 8) (8 bits per byte)
			// divide by (durationMs / 1000)
			long n = bytes * (long) ((long) 8) * (long) ((long) 1000);
			long tmpBytePerSecond = n / durationMs;
			ret = (int) tmpBytePerSecond;
		}

		return ret;
	}

}
