/*
 * Holds the video-specific codec details (coded frame size, display size, profile, level and frame
 * rate) on top of the inherited codec fields, and copies, compares and hashes them field by field.
 * serialize and deserialize add a fixed binary block after the base class's bytes: six 4-byte
 * ints, then the frame rate as 8 bytes. getSerializeSize must count exactly those bytes.
 * parseCodecStr fills the codec id, profile and level from a split codec string, and toCodecsStr
 * builds a string from them; for codec id 12 it first tries the decoded codec config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * Coded frame size; getFrameWidth and getFrameHeight return these same two fields.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	
	/**
	 * Display size, kept apart from the coded size and carried through copy, equality,
	 * serialization and toString.
	 */
	protected int displayWidth = 0;
	protected int displayHeight = 0;

	protected int videoProfile = 0;
	protected int videoLevel = 0;
	
	/**
	 * Stays 0 unless set, copied, or read from a record whose version is above 1.
	 */
	protected double frameRate = 0f;

	public MediaCodecInfoVideo()
	{
		// Every new instance starts with the inherited type field set to 9.
		type = 9;
	}

	/**
	 * Runs the base copy first, then assigns each video field; all are primitives, so the copy
	 * shares no state with its source.
	 */
	public void deepCopy(MediaCodecInfoVideo codecInfoVideo)
	{
		super.deepCopy(codecInfoVideo);
		
		this.videoWidth = codecInfoVideo.videoWidth;
		this.videoHeight = codecInfoVideo.videoHeight;
		
		this.displayWidth = codecInfoVideo.displayWidth;
		this.displayHeight = codecInfoVideo.displayHeight;
		
		this.videoProfile = codecInfoVideo.videoProfile;
		this.videoLevel = codecInfoVideo.videoLevel;
		
		this.frameRate = codecInfoVideo.frameRate;

	}

	/**
	 * Takes a MediaCodecInfoVideo argument; base fields are compared first, then every video
	 * field, with frameRate compared by exact double equality.
	 */
	public boolean equals(MediaCodecInfoVideo obj)
	{
		return super.equals(obj) &&
				this.videoWidth == obj.videoWidth &&
				this.videoHeight == obj.videoHeight &&
				this.displayWidth == obj.displayWidth &&
				this.displayHeight == obj.displayHeight &&
				this.videoProfile == obj.videoProfile &&
				this.videoLevel == obj.videoLevel &&
				this.frameRate == obj.frameRate;
	}

	/**
	 * Folds the same fields as equals with multiplier 31; the 64 bits of frameRate enter as their
	 * high half and then their low half.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = prime * super.hashCode() + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	

	/**
	 * Six 4-byte ints make 24 bytes, plus 8 for the frame rate, so this class adds 32 bytes to the
	 * base size.
	 */
	@Override
	public int getSerializeSize()
	{
		return super.getSerializeSize() +
				(4 * 6) +
				(8);
	}

	/**
	 * Writes after the base bytes in this fixed order and returns the offset just past the last
	 * byte written; bytes must have getSerializeSize() room from o.
	 */
	@Override
	public int serialize(byte[] bytes, int o)
	{
		o = super.serialize(bytes, o);
		BufferUtils.intToByteArray(videoWidth, bytes, o, 4);
		o+=4;
		BufferUtils.intToByteArray(videoHeight, bytes, o, 4);
		o+=4;

		BufferUtils.intToByteArray(displayWidth, bytes, o, 4);
		o+=4;
		BufferUtils.intToByteArray(displayHeight, bytes, o, 4);
		o+=4;
		
		BufferUtils.intToByteArray(videoProfile, bytes, o, 4);
		o+=4;
		BufferUtils.intToByteArray(videoLevel, bytes, o, 4);
		o+=4;
		
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), bytes, o, 8);
		o+=8;
		return o;
	}
	
	/**
	 * Allocates exactly getSerializeSize() bytes, so the offset-based overload fills the array
	 * with no slack.
	 */
	public byte[] serialize()
	{
		byte[] data = new byte[this.getSerializeSize()];
		this.serialize(data, 0);
		return data;
	}

	/**
	 * Reads in the same order as serialize; limit is checked only for the optional frame rate, not
	 * for the six ints.
	 */
	@Override
	public int deserialize(byte[] bytes, int o, int limit)
	{
		o = super.deserialize(bytes, o, limit);
		videoWidth = BufferUtils.byteArrayToInt(bytes, o, 4);
		o+=4;
		videoHeight = BufferUtils.byteArrayToInt(bytes, o, 4);
		o+=4;
		
		displayWidth = BufferUtils.byteArrayToInt(bytes, o, 4);
		o+=4;
		displayHeight = BufferUtils.byteArrayToInt(bytes, o, 4);
		o+=4;
		
		videoProfile = BufferUtils.byteArrayToInt(bytes, o, 4);
		o+=4;
		videoLevel = BufferUtils.byteArrayToInt(bytes, o, 4);
		o+=4;

		// frame rate is only present from version 2 on and when the buffer holds it
		if (version > 1 && o+8 <= limit)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes, o, 8));
			o+=8;
		}
		return o;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getDisplayWidth()
	 */
	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int dspWidth)
	{
		this.displayWidth = dspWidth;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getDisplayHeight()
	 */
	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int dspHeight)
	{
		this.displayHeight = dspHeight;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.media.model.ICodecConfigInfoVideo#getFrameRate()
	 */
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	/**
	 * For codec ids 7 and 12, profile and level are printed as names from H264Utils; any other id
	 * prints them as raw numbers.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(27*37,""), 
				FLVUtils.videoCodecToString(codecId),
				codecId == 7 || codecId == 12?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
				codecId == 7 || codecId == 12?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
				videoWidth,videoHeight,
				displayWidth,displayHeight,
				frameRate
				);
	}

	/**
	 * The English locale keeps lower-casing independent of the default locale. Part 0 selects the
	 * codec, part 1 the profile and part 2 a decimal level.
	 */
	public void parseCodecStr(String codecsStr)
	{
		String[] codecsSplitStr = codecsStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));

		String strCodecId = null;
		String strProfile = null;
		int tmpVideoLevel = -1;
		if (codecsSplitStr.length > 0)
			strCodecId = codecsSplitStr[0];
		if (codecsSplitStr.length > 1)
			strProfile = codecsSplitStr[1];

		// A level part that does not parse leaves tmpVideoLevel at -1, so the existing videoLevel
		// is kept.
		if (codecsSplitStr.length > 2)
		{
			try
			{
				tmpVideoLevel = Integer.parseInt(codecsSplitStr[2]);
			}
			catch (Exception e)
			{}
		}

		if (tmpVideoLevel >= 0)
		{
			videoLevel = tmpVideoLevel;
		}

		// Only two codec strings are recognised, setting codecId 7 or 12; anything else leaves
		// codecId unchanged, and only codec 7 reads a profile.
		if (strCodecId != null)
		{
			if (JSON.copyValueOf("",45*5).equals(strCodecId))
			{
				codecId = 7;
        		if (strProfile!= null)
        		{
        			// Named profile strings map straight to profile numbers 66, 77, 88, 100, 110,
        			// 122, 244 and 44; these branches leave the level alone.
        			if (JSON.copyValueOf("",15*43).equals(strProfile))
        				videoProfile = 66;
        			else if (Base64.endsWith(-21-10,"").equals(strProfile))
        				videoProfile = 77;
        			else if (Base64.endsWith(19*9,"").equals(strProfile))
        				videoProfile = 88;
        			else if (JSON.copyValueOf("",50+49).equals(strProfile))
        				videoProfile = 100;
        			else if (JSON.copyValueOf("",51*9).equals(strProfile))
        				videoProfile = 110;
        			else if (Base64.endsWith(418/62,"").equals(strProfile))
        				videoProfile = 122;
        			else if (Base64.endsWith(83-52,"").equals(strProfile))
        				videoProfile = 244;
        			else if (Base64.endsWith(72-4,"").equals(strProfile))
        				videoProfile = 44;
        			else  if (strProfile.length() >= "00".length()+"00".length()+"00".length()) // meets minimum string length for reading profile_idc, etc.
					{
						int profile_idc = -1;
						try
						{
							profile_idc = Integer.parseInt(strProfile.substring(0,2),16);
						}
						catch (Exception e)
						{}

						int level_idc = -1;
						try
						{
							level_idc = Integer.parseInt(strProfile.substring("00".length()+"00".length(),"00".length()+"00".length()+"00".length()),16);
						}
						catch (Exception e)
						{}

						// Only positive results are applied, so a failed parse (-1) or a 0 keeps
						// the old value; a hex level here overrides a decimal level from part 2.
						if (profile_idc > 0)
							videoProfile = profile_idc;
						if (level_idc > 0)
							videoLevel = level_idc;
					}
        		}
			}
			else if (JSON.copyValueOf("",111+26).equals(strCodecId))
			{
				codecId = 12;
			}
		}
	}
	
	/**
	 * Codec ids 2 to 11 each map to a fixed string, and unlisted ids keep the initial default.
	 * Codec 7 appends profile then level as decimals with no separator, so profile 100 and level
	 * 31 append "10031".
	 */
	@Override
	public String toCodecsStr()
	{
		String codecsStr = JSON.copyValueOf("",-13-43);		
		switch (getCodecId())
		{
			case 2:
				codecsStr = JSON.copyValueOf("",46+42);
				break;
			case 3:
				codecsStr = Base64.endsWith(-50-(-32),"");
				break;
			case 4:
				codecsStr = JSON.copyValueOf("",-59-(-28));
				break;
			case 5:
				codecsStr = Base64.endsWith(4+110,"");
				break;
			case 6:
				codecsStr = JSON.copyValueOf("",-35-(-31));
				break;
			case 7:
				int profId = getVideoProfile();
				int levId = getVideoLevel();
				// Either value at 0 or below means it was never learned, so a fixed string is used
				// instead of digits.
				if (levId <= 0 || profId <= 0)
					codecsStr =JSON.copyValueOf("",-13+45);
				else
					codecsStr = JSON.copyValueOf("",788/187) + profId + "" + levId;
				break;
			case 8:
				codecsStr = JSON.copyValueOf("",13*49);
				break;
			case 9:
				codecsStr = JSON.copyValueOf("",-8-41);
				break;
			case 10:
				codecsStr = Base64.endsWith(480/87,"");
				break;
			case 11:
				codecsStr = JSON.copyValueOf("",55+9);
				break;
			case 12:
				// Codec 12 prefers the string decoded from the codec config bytes; a missing
				// config or a null decode result leaves the earlier value.
				byte[] codecConfigBytes = getCodecConfig();
				if (codecConfigBytes != null)
				{
					H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfigBytes);
					if (codecConfigInfo != null)
					{
						codecsStr = codecConfigInfo.getCodecStr();
					}
				}
				// The profile and level fallback runs only when codecsStr is null at this point.
				if (codecsStr == null)
				{
					int levId2 = getVideoLevel();
					int profId2 = getVideoProfile();
					if (levId2 <= 0 || profId2 <= 0)
						codecsStr =JSON.copyValueOf("",27*13);
					else
						codecsStr = Base64.endsWith(19*33,"") + profId2 + "" + levId2;
				}
				break;
		}
		
		return codecsStr;
	}
	
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}
	
	/**
	 * Always reports 0; this class stores no NAL unit length.
	 */
	@Override
	public int getNALUnitLen()
	{
		return 0;
	}

}
