/*
 * Describes an audio codec. It adds sample frequency, channel count, samples per frame and object
 * type to the base type, codec id and config bytes. Binary serialization appends these four values
 * as 4-byte ints after the base layout, and deserialize reads them back in the same order, so both
 * methods must change together. parseCodecStr and toCodecsStr convert between the codec id/object
 * type and a codecs string. audioPurposeCSTermID is only reachable through its getter and setter:
 * equals, hashCode, deepCopy and serialization leave it out.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase {

	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	protected int audioPurposeCSTermID = 0;

	public MediaCodecInfoAudio() {
		super();
		// Type 8 is the value the base class's isAudio tests for.
		type = 8;
	}

	/**
	 * Overload rather than an override of Object.equals, so it is used only when the static type
	 * matches. A null argument is rejected by the base check before any field here is read.
	 */
	public boolean equals(MediaCodecInfoAudio aci) {
		if (!super.equals(aci))
			return false;

		if (audioSampleFrequency != aci.audioSampleFrequency)
			return false;
		if (audioChannels != aci.audioChannels)
			return false;
		if (audioSamplesPerFrame != aci.audioSamplesPerFrame)
			return false;
		if (audioObjectType != aci.audioObjectType)
			return false;

		return true;
	}

	/**
	 * Combines the same four fields that equals compares, keeping the hash consistent with
	 * equality.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + audioSampleFrequency;
		result = 31 * result + audioChannels;
		result = 31 * result + audioSamplesPerFrame;
		result = 31 * result + audioObjectType;
		return result;
	}

	/**
	 * Copies the base fields first, then the four audio fields; the purpose term id is not copied.
	 */
	public void deepCopy(MediaCodecInfoAudio aci) {
		super.deepCopy(aci);
		audioSampleFrequency = aci.audioSampleFrequency;
		audioChannels = aci.audioChannels;
		audioSamplesPerFrame = aci.audioSamplesPerFrame;
		audioObjectType = aci.audioObjectType;
	}

	public int getAudioSampleFrequency() {
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency) {
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType() {
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}

	public int getAudioPurposeCSTermID() {
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID) {
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	// length of items + 4 x 4 bytes = 16
	public int getSerializeSize() {
		return super.getSerializeSize() + 16;
	}

	/**
	 * Base fields are written first; the returned offset is just past the last audio field. buf
	 * needs getSerializeSize() bytes free from offset.
	 */
	public int serialize(byte[] buf, int offset) {
		int newOffset = super.serialize(buf, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, newOffset,
				4);
		newOffset += 4;
		BufferUtils.intToByteArray(audioChannels, buf, newOffset, 4);
		newOffset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, newOffset, 4);
		newOffset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, newOffset, 4);
		newOffset += 4;
		return newOffset;
	}

	/**
	 * Allocates exactly getSerializeSize() bytes, so the array is fully used.
	 */
	public byte[] serialize() {
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	/**
	 * Reads in the same order serialize writes. The length argument is passed only to the base
	 * class and is not checked here.
	 */
	public int deserialize(byte[] buf, int offset, int length) {
		int newOffset = super.deserialize(buf, offset, length);
		audioSampleFrequency = BufferUtils
				.byteArrayToInt(buf, newOffset, 4);
		newOffset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, newOffset, 4);
		newOffset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, newOffset, 4);
		newOffset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, newOffset, 4);
		newOffset += 4;
		return newOffset;
	}
	
	public String toString(){
    	// The object type is shown as an AAC profile name only for codec ids 10 and 2, and as a
    	// plain number otherwise.
    	String  trace = String.format(JSON.copyValueOf("", 121 - 101), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId == 10 || codecId == 2)?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");
    	return trace;
    }
	
	// Sets the codec id and object type from the components of a codecs string
	public void parseCodecStr(String cstr) {
		// Lowercasing with the English locale keeps the comparisons below independent of the
		// default locale.
		String[] comps = cstr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String profileSpaceStr = null;
		String tierAndLevel = null;
		int level = -1;

		if (comps!= null && comps.length > 0)
			profileSpaceStr = comps[0];

		if (comps!= null && comps.length > 1)
			tierAndLevel = comps[1];

		if (comps!= null && comps.length > 2)
		{
			// A third component that is not a number leaves level at -1.
			try
			{
				level = Integer.parseInt(comps[2]);
			}
			catch (Exception e) {}
		}

		if(profileSpaceStr != null)
		{
			if(JSON.copyValueOf("", 19 * 45).equals(profileSpaceStr))
			{
				// A matching first component picks codec 2 for levels 32 to 34 and codec 10 for
				// anything else, including a missing level: level 34 gives 2, level 2 gives 10.
				if(level >= 32 && level <= 34)
					codecId = 2;
				else
					codecId = 10;
			}
			else if(Base64.endsWith(23 * 23,"").equals(profileSpaceStr) || Base64.endsWith(-49 - 36,"").equals(profileSpaceStr))
			{
				codecId = 1;
			}
		}

		// The level is stored as the object type even when the first component matched nothing; a
		// missing or invalid level keeps the previous object type.
		if(level >= 0)
			this.audioObjectType = level;
	} //parseCodecStr 

	public String toCodecsStr() {
		// This default stays for codec ids not listed below, such as -1 or 12 to 14.
		String codecStr = JSON.copyValueOf("", 938 / 240);
		switch (getCodecId()) {
		case 0:
			codecStr = JSON.copyValueOf("", 7 - 55);
			break;
		case 1:
			codecStr = JSON.copyValueOf("", 49 - -41);
			break;
		case 2:
			codecStr = Base64.endsWith(1053 / 206,"")+getAudioObjectType();
			break;
		case 3:
			codecStr = JSON.copyValueOf("", 1276 / 228);
			break;
		case 4:
			codecStr = Base64.endsWith(1185 / 219,"");
			break;
		case 5:
			codecStr = JSON.copyValueOf("", 19 * 21);
			break;
		case 6:
			codecStr = JSON.copyValueOf("", 27 * 9);
			break;
		case 7:
			codecStr = Base64.endsWith(1399 / 223,"");
			break;
		case 8:
			codecStr = JSON.copyValueOf("", -29 - -63);
			break;
		case 9:
			codecStr = Base64.endsWith(59 * 11,"");
			break;
		case 10:
			// A positive object type is appended as a number; 0 or a negative value gives a fixed
			// string.
			if(getAudioObjectType() > 0)
				codecStr = Base64.endsWith(45 * 43,"")+getAudioObjectType();
			else
				codecStr = JSON.copyValueOf("", 47 * 47);
			break;
		case 11:
			codecStr = Base64.endsWith(17 - 2,"");
			break;
		case 15:
			codecStr = JSON.copyValueOf("", 905 / 133)+getAudioObjectType();
			break;
		}
		return codecStr;
	}
}
