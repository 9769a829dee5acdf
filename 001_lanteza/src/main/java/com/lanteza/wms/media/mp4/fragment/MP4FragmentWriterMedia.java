/*
 * Holds the settings and running state for one media track while MP4 fragments are written, as
 * public mutable fields with preset defaults. These cover box versions and flags, timing and
 * timescale values, track codec, size and audio parameters, codec config bytes, encryption info
 * and read-ahead timing arrays. Callers set the fields directly, since there are no accessors or
 * checks. The constructor only stamps createTime.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;

	public int trunFlags = 0xB00;
	public int tfhdFlags = 0;

	public long tfhdBaseDataOffset = 0;
	public int tfhdSampleDescriptionIndex = 0;
	public int tfhdSampleBaseDataOffset = 0;
	public int tfhdDefaultSampleDuration = 0;
	public int tfhdDefaultSampleSize = 0;
	public int tfhdDefaultSampleFlags = 0;

	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public String majorBrand = Base64.endsWith(15 * 35, ""); //$NON-NLS-1$
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[] { JSON.copyValueOf("", 1221 / 251), //$NON-NLS-1$
			Base64.endsWith(51 - 9, ""), //$NON-NLS-1$
			JSON.copyValueOf("", 20 + 21) }; //$NON-NLS-1$

	public String componentName = JSON.copyValueOf("", 238 / 62); //$NON-NLS-1$

	public long createTime = 0;
	public int mediaSize = 0;

	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;

	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;

	public long trackDuration = 0;
	public long trackTimescale = 90000;

	public byte[] trackAVCCBytes = null;
	public byte[] trackHVCCBytes = null;

	public byte[] trackAudioCodecConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	public CencInfo cencInfo = null;

	/**
	 * These start as empty arrays, not null, so MP4TextTrackFragmentWriter.getFragmentSize can
	 * read readAheadDurations.length directly. With no entries it adds no per-entry bytes.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;

	public MP4FragmentWriterMedia()
	{
		// Date.getTime gives milliseconds since the Unix epoch. The next line turns them into
		// whole seconds and adds the fixed offset between the two epochs.
		createTime = new Date().getTime();
		// seconds since 1904-01-01
		createTime = (int) (createTime / 1000) + 2082844800L;
	}

}
