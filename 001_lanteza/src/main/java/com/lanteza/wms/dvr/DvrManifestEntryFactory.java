/*
 * Rebuilds a manifest entry from the binary record written by the entry classes' serialize
 * methods. It reads a version byte and an int type, then dispatches on the type: 8, 9 and 18 give
 * chunk entries, 999 a codec entry, 0 an onMetadata entry and 998 a time map entry. Within each
 * branch, fields must be read in exactly the order they were written. The version decides whether
 * packet and UTC times are present, and for time map entries also the chunk index. Unknown types
 * and any read failure return null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {

	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] buf) {
		return deserialize(ByteBuffer.wrap(buf));
	}

	public static DvrManifestEntry deserialize(ByteBuffer buffer) {

		DvrManifestEntry entry = null;

		try {

			// Locals start at defaults, so version-1 records, which lack packet and UTC times,
			// still produce entries with those times at 0.
			long packetTime = 0;
			long utcTime = 0;

			int rawSize = 0;
			byte[] buf = null;

			int type;
			DvrChunkArtifact artifact = null;
			DvrEncryptionInfoHolder encryptions = null;

			MediaCodecInfoVideo vCodec = null;
			MediaCodecInfoAudio aCodec = null;

			String container = null;
			String chunkArtifact = null;

			// read the version
			byte version = buffer.get();

			// read the type
			type = buffer.getInt();

			// read by type
			switch (type) {
			// chunk entries
			case 8:
			case 9:
			case 18: {

				int trackId = buffer.getInt();
				long startTC = buffer.getLong();
				long endTC = buffer.getLong();

				// Packet and UTC times follow the stop timecode in chunk records, so this read
				// must stay after endTC; any version above 1 uses this layout.
				if (version > 1) {
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}

				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);
					container = new String(buf);
				}

				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);
					chunkArtifact = new String(buf);
				}

				int size = buffer.getInt();

				// An artifact is built only when both strings were non-empty; a zero-length
				// container or name leaves the entry without one, and the size read above is
				// discarded.
				if (container != null && chunkArtifact != null) {
					artifact = new DvrChunkArtifact(container, chunkArtifact, size);
				}

				// The encryption blob is parsed by its own holder, which logs its own errors; a
				// bad blob can therefore yield a holder with fewer entries rather than a null
				// entry.
				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);

					DvrEncryptionInfoHolder eih = new DvrEncryptionInfoHolder();
					eih.deserialize(buf);
					encryptions = eih;
				}

				entry = new DvrManifestChunkEntry(type, trackId, startTC, endTC, packetTime, utcTime, artifact, encryptions);
			}
				break;
			// codec entry
			case 999: {
				// Codec records carry no stop timecode; the codec entry constructor sets stop
				// equal to start.
				int trackId = buffer.getInt();
				long startTC = buffer.getLong();

				if (version > 1) {
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}

				// Video comes before audio, matching DvrManifestCodecEntry.serialize.
				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);
					vCodec = new MediaCodecInfoVideo();
					vCodec.deserialize(buf, 0, rawSize);
				}

				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);
					aCodec = new MediaCodecInfoAudio();
					aCodec.deserialize(buf, 0, rawSize);
				}

				entry = new DvrManifestCodecEntry(trackId, startTC, packetTime, utcTime, aCodec, vCodec);
			}
				break;
			// onMetadata entry
			case 0: {
				// get TrackId
				int trackId = buffer.getInt();

				// get Start and stop
				long startTC = buffer.getLong();

				if (version > 1) {
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}

				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);
					container = new String(buf);
				}

				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);
					chunkArtifact = new String(buf);
				}

				int size = buffer.getInt();
				if (container != null && chunkArtifact != null) {
					artifact = new DvrChunkArtifact(container, chunkArtifact, size);
				}

				// The onMetadata entry is created only when a payload is present; with a
				// zero-length payload the method returns null for this record.
				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);

					entry = new DvrManifestOnMetadataEntry(trackId, startTC, packetTime, utcTime, artifact, buf);
				}
			}
				break;
			// time map entry
			case 998: {
				// get TrackId
				int trackId = buffer.getInt();
				long startTC = buffer.getLong();
				TimeMapRecord timeMapRecord = null;
				int chunkIndex = 0;

				// In the time map layout, chunkIndex comes before the packet and UTC times;
				// version-1 records leave it at 0.
				if (version > 1) {
					chunkIndex = buffer.getInt();

					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}

				rawSize = buffer.getInt();
				if (rawSize > 0) {
					buf = new byte[rawSize];
					buffer.get(buf, 0, rawSize);

					timeMapRecord = new TimeMapRecord();
					timeMapRecord.deserialize(buf, 0, rawSize);
				}

				entry = new DvrManifestTimeMapEntry(trackId, chunkIndex, startTC, packetTime, utcTime, timeMapRecord);
			}
				break;
			// Unrecognised types return null without consuming the rest of the record.
			default:
				break;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-14 - 48, ""), e);
			// A truncated buffer or malformed codec or time map data ends here, and null is
			// returned, so callers must handle a missing entry.
			entry = null;
		}

		return entry;
	}
}
