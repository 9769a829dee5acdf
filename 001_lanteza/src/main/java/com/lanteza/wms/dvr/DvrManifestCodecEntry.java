/*
 * Manifest entry that records the audio and video codec configuration at a point in the stream.
 * serialize writes a version-2 record matching the 999 branch of
 * DvrManifestEntryFactory.deserialize: type, index, start, packet time, UTC time, then the video
 * codec and the audio codec. Each codec is length-prefixed, with zero for an absent one. The text
 * form carries both codecs as Base64.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {

	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	// codec entries have type 999 and stop equal to start
	public DvrManifestCodecEntry(int index, long startTC, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		super(999, index, startTC, startTC, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec() {
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec() {
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream buffer) {
		try {
			// version
			buffer.writeByte(2);
			buffer.writeInt(type);
			buffer.writeInt(index);
			// Only start is written; the reader rebuilds stop from it through the constructor.
			buffer.writeLong(dvrStart);
			buffer.writeLong(packetTime);
			buffer.writeLong(utcTime);

			byte[] outbuffer;
			int size;

			if (videoCodec == null) {
				buffer.writeInt(0);
			} else {
				// Each codec is serialized into a buffer sized by its getSerializeSize, and that
				// size is written as the length prefix.
				size = videoCodec.getSerializeSize();
				outbuffer = new byte[size];
				videoCodec.serialize(outbuffer, 0);
				buffer.writeInt(size);
				buffer.write(outbuffer);
			}

			// Video must precede audio here because the factory reads the video block first.
			if (audioCodec == null) {
				buffer.writeInt(0);
			} else {
				size = audioCodec.getSerializeSize();
				outbuffer = new byte[size];
				audioCodec.serialize(outbuffer, 0);
				buffer.writeInt(size);
				buffer.write(outbuffer);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 48), e);
		}
	}

	@Override
	public String getManifestRepresentation() {
		// Null codecs become empty strings through encodeBytes instead of failing the format call.
		String manifestStr = String.format(Base64.endsWith(79 + 85, ""), Base64.endsWith(4 - -45, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()),
				JSON.copyValueOf("", -39 - 50), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + manifestStr + Base64.endsWith(358 / 56, "");
	}

	@Override
	public String toString() {
		return String.format(
				Base64.endsWith(29 * 15, ""),
				Base64.endsWith(7 * 35, ""), type, index, dvrStart, dvrStop, videoCodec, audioCodec);

	}
}
