/*
 * Models one transcoder stream as a source, a map of named destinations and a set of name groups.
 * Destinations are added, fetched and removed by name, and each access to the map synchronizes on
 * the map itself. The name and destination getters hand back copies made under that lock, so
 * callers can iterate them freely. The four counting methods walk the destinations to tally audio
 * and video parts that pass through or are really encoded. init sets up name groups only for
 * transcoder type 1, while shutdown always forwards to them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream {

	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * Each placeholder wraps its name in "${" and "}", so the stream name placeholder reads
	 * "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Sentinel codec values: TranscoderStreamDestination compares a part's codec with -1 to detect
	 * passthrough and with -2 to detect a disabled part.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	public static final int FOURCC_YV12 = 842094169;
	public static final int FOURCC_I420 = 808596553;
	public static final int FOURCC_NV12 = 842094158;
	public static final int FOURCC_ARGB = 1111970369;
	public static final int FOURCC_BGRA = 1095911234;
	public static final int FOURCC_VUYA = 1096373590;


	/**
	 * The source and the name groups are created with the object, so their getters never return
	 * null; the destinations map also serves as its own lock.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	/**
	 * The given transcoderStream is only passed on to the name groups; transcoders of any other
	 * type leave the name groups uninitialized.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
		if (liveStreamTranscoder.getTranscoderType() == 1) {
			nameGroups.init(liveStreamTranscoder, transcoderStream);
		}
	}

	/**
	 * Only destinations decide emptiness; the source and the name groups are not looked at.
	 */
	public boolean isEmpty() {
		if (destinations.size() > 0)
			return false;
		return true;
	}

	/**
	 * Has an empty body; of the two teardown calls, only shutdown reaches the name groups.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder) {}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder) {
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination with no audio part is skipped, so it adds to neither this count nor the
	 * true-encode count.
	 */
	public int getCountOfPassThroughAudioEncodes() {
		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination destination : destinations.values()) {
				TranscoderStreamDestinationAudio audioDest = destination.getAudio();
				if (audioDest != null && audioDest.isPassThrough()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Passthrough and disabled parts are left out; for example, three destinations whose audio
	 * encodes, passes through and is disabled give 1.
	 */
	public int getCountOfTrueAudioEncodes() {
		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination destination : destinations.values()) {
				TranscoderStreamDestinationAudio audioDest = destination.getAudio();
				if (audioDest != null && !audioDest.isPassThrough() && !audioDest.isDisable()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Mirrors the audio passthrough count, but uses each destination's video part.
	 */
	public int getCountOfPassThroughVideoEncodes() {
		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination destination : destinations.values()) {
				TranscoderStreamDestinationVideo videoDest = destination.getVideo();
				if (videoDest != null && videoDest.isPassThrough()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Mirrors the audio true-encode count: video parts that neither pass through nor are disabled.
	 */
	public int getCountOfTrueVideoEncodes() {
		int count = 0;
		synchronized (destinations) {
			for (TranscoderStreamDestination destination : destinations.values()) {
				TranscoderStreamDestinationVideo videoDest = destination.getVideo();
				if (videoDest != null && !videoDest.isPassThrough() && !videoDest.isDisable()) {
					count++;
				}
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource() {
		return source;
	}

	/**
	 * A destination already stored under the same name is replaced without notice.
	 */
	public void putDestination(String name, TranscoderStreamDestination destination) {
		synchronized (destinations) {
			destinations.put(name, destination);
		}
	}

	/**
	 * Returns null when no destination has that name.
	 */
	public TranscoderStreamDestination getDestination(String name) {
		synchronized (destinations) {
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name) {
		synchronized (destinations) {
			return destinations.remove(name);
		}
	}

	/**
	 * The copy lets callers iterate without holding the lock, and changes to the returned set
	 * leave the map untouched.
	 */
	public Set<String> getDestinationNames() {
		Set<String> names = new HashSet<String>();
		synchronized (destinations) {
			names.addAll(destinations.keySet());
		}
		return names;
	}

	/**
	 * The list order follows HashMap iteration, so it is not the order in which destinations were
	 * added.
	 */
	public List<TranscoderStreamDestination> getDestinations() {
		List<TranscoderStreamDestination> destList = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations) {
			destList.addAll(destinations.values());
		}
		return destList;
	}

	@Override
	public String toString() {
		// Appends the source's text, then each destination's text, then a closing "}"; every other
		// fixed piece comes from Base64.indexOf or JSON.endsWith.
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(Base64.indexOf(100 / 31, ""));
		sbuf.append(Base64.indexOf(70, "") + source.toString() + Base64.indexOf(44, ".!."));

		sbuf.append(JSON.endsWith("", 400 / 101));

		// Iterates a snapshot, so the map lock is not held while each destination builds its own
		// text.
		List<TranscoderStreamDestination> destList = getDestinations();
		int dindex = 0;
		for (TranscoderStreamDestination dest : destList) {
			// The separator goes only between entries: two destinations give A, separator, B.
			if (dindex > 0)
				sbuf.append(Base64.indexOf(452 / 70, "*'"));
			sbuf.append(dest.toString());
			dindex++;
		}
		sbuf.append("}");

		return sbuf.toString();
	}

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}

}
