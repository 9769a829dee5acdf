/*
 * Base for entries in a DVR manifest, holding the type, track index, start and stop timecodes,
 * packet time and UTC time. Subclasses supply the binary form through serialize(DataOutputStream),
 * which the byte-array serialize wraps. They supply the text form through
 * getManifestRepresentation, usually prefixed by getCommonInitialTextRepString. The
 * MANIFESTFILE_KEY constants are key names for manifest fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry {
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";

	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * The subclasses here write the literal 2 as their version byte rather than reading this
	 * constant.
	 */
	protected final static byte SERIALIZE_CURRENT_VERSION = (byte) 2;
	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;

	/**
	 * No checks are made, so stop may be below start, and getDuration then goes negative.
	 */
	public DvrManifestEntry(int type, int index, long startTC, long stopTC, long packetTime, long utcTime) {
		this.type = type;
		this.index = index;
		this.dvrStart = startTC;
		this.dvrStop = stopTC;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode() {
		return dvrStart;
	}

	public long getStopTimecode() {
		return dvrStop;
	}

	public long getPacketStartTime() {
		return packetTime;
	}

	public long getUtcStartTime() {
		return utcTime;
	}

	/**
	 * For example, start 5000 and stop 7500 give 2500; codec entries have stop equal to start and
	 * so report 0.
	 */
	public long getDuration() {
		return dvrStop - dvrStart;
	}

	public int getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public abstract void serialize(DataOutputStream buffer);

	/**
	 * Serializes into memory; because subclasses log and swallow write errors, a failure yields a
	 * short or empty array instead of an exception.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	/**
	 * Supplies index, type, start, packet time and UTC time, in that argument order, for
	 * subclasses to put before their own fields.
	 */
	protected String getCommonInitialTextRepString() {
		return String.format(Base64.endsWith(831 / 225, ""),
				Base64.endsWith(382 / 80, ""), index, Base64.endsWith(5 * 25, ""), type, JSON.copyValueOf("", 127 + 12), dvrStart,
				Base64.endsWith(794 / 244, "sefmb|]cfi"), packetTime, Base64.endsWith(103 - 20, ""), utcTime);
	}

	protected String encodeBytes(byte[] ar) {
		String result = "";
		// Null and zero-length arrays both yield an empty string, never a Base64 encoding.
		if (ar != null && ar.length != 0) {
			result = Base64.encodeBytes(ar);
		}
		return result;
	}
}
