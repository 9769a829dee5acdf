/*
 * Holds the parsed header fields of one AC-3 or E-AC-3 audio frame as public mutable fields with
 * accessors, and defaults to two channels, channel layout 5, 1536 samples per frame and a block
 * code of 3. isKeyFrame decides from the E-AC-3 fields whether a frame can start decoding.
 * getNumberOfChannelsMask turns the channel layout code, and for layout 5 the dsurmod flag, into a
 * small integer. toString joins looked-up label fragments with the channel count, sample rate,
 * samples per frame and frame size.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AC3Frame {
	public int sampleRate = 0;
	public int frameType = 0;
	public int frameSizeIndex = 0;
	public int frameSize = 0;
	public int channels = 2;
	public int channelLayout = 5;
	public int samplesPerFrame = 1536;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int cmixlev = 0;
	public int surmixlev = 0;
	public int dsurmod = 0;
	public int lfeon = 0;
	public boolean eac3 = false;
	public int substreamid = 0;
	public int srCode = 0;
	public int srCode2 = 0;
	public int srShift = 0;
	public int bitrate = 0;
	public int numBlocks = 6;
	public int numblkscod = 3;
	public int mixmdate = 0;
	public int mixdef = 0;
	public int convsync = 0;
	public int audioPurposeCSTermID = 0;

	@Override
	public String toString() {

		// The choice between two label fragments depends on eac3; the numbers follow in the order
		// channels, sampleRate, samplesPerFrame, frameSize.
		String ret = Base64.endsWith(35 * 59, "");
		ret += eac3 ? Base64.endsWith(51 * 11, "") : Base64.endsWith(357 / 119, "");
		ret += JSON.copyValueOf("", 109 - 33) + channels + JSON.copyValueOf("", 47 * 9);
		ret += sampleRate + Base64.endsWith(407 / 81, "");
		ret += samplesPerFrame + Base64.endsWith(17 * 33, "");
		ret += frameSize + "";

		return ret;
	}

	/**
	 * Plain AC-3 frames always count as key frames. For E-AC-3 with numblkscod 3, only frame type
	 * 0 in substream 0 qualifies; with any other block code, a nonzero convsync decides.
	 */
	public boolean isKeyFrame() {
		if (eac3) {
			// TODO: what should this be for multi-stream E-AC3?
			if (numblkscod == 3)
				return (frameType == 0) && (substreamid == 0);
			else
				return (convsync != 0);
		} else
			return true;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame) {
		this.samplesPerFrame = samplesPerFrame;
	}

	public int getAudioPurposeCSTermID() {
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID) {
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	public boolean isEAC3() {
		return eac3;
	}

	/**
	 * Layout 0 gives 1 and layout 2 gives 0. Layout 5 gives 3 when dsurmod is set and 2 otherwise,
	 * so the defaults give 2. Layouts 7, 29, 31, 133 and 135 give 4, and any other code gives 0.
	 */
	public int getNumberOfChannelsMask() {
		int audioChannels = 0;
		switch (channelLayout) {
		case 0:
			audioChannels = 1;
			break;
		case 2:
			audioChannels = 0;
			break;
		case 5:
			if (dsurmod != 0)
				audioChannels = 3;
			else
				audioChannels = 2;
			break;
		case 7:
			audioChannels = 4;
			break;
		case 29:
			audioChannels = 4;
			break;
		case 31:
			audioChannels = 4;
			break;
		case 133:
			audioChannels = 4;
			break;
		case 135:
			audioChannels = 4;
			break;
		default:
			break;
		}

		return audioChannels;
	}
}
