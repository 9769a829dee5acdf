/*
 * Holds the parsed header values of an MPEG-4 video stream in public fields. The main values are
 * exposed through the getters that the video base class declares, so callers that only see the
 * base type still get frame size, display size, profile, level and frame rate. toString builds a
 * one-line summary of the fields and uses describeProfile for the profile text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{

	public MPEG4CodecConfigInfo()
	{
		super();
	}
	
	public int vo_type=0;
	public int vo_ver_id=0;
	public int aspect_ratio_info=0;
	/**
	 * Numerator and denominator both start at 1, so toString prints the aspect ratio unless a
	 * parser sets either one to zero or below.
	 */
	public int aspect_ratio_info_num=1;
	public int aspect_ratio_info_den=1;
	public int vol_control_parameters=0;
	public int shape=0;
	public int time_base_den=0;
	public int time_base_num=0;
	public int fixed_vop_rate=0;
	public int frameWidth=0;
	public int frameHeight=0;
	public int displayWidth=0;
	public int displayHeight=0;
	public int progressive_frame=0;
	public int profile_and_level_indication=0;
	public int profile=0;
	public int level=0;
	public double frameRate=0.0;
	
	/**
	 * Picks the profile text. Profile 0 and profile 15 each map to their own fixed label. Any
	 * other value gets a generic label followed by the number, so profile 3 prints that label and
	 * then 3.
	 */
	final String describeProfile()
	{

		String ret=Base64.endsWith(-51-36,"");
		
		if (this.profile == 0)
		{
			ret=Base64.endsWith(17*59,"");
		}
		else if (this.profile == 15)
		{
			ret=Base64.endsWith(-52-48,"");
		}
		else
		{
			ret=Base64.endsWith(1580/247,"")+this.profile+"";
		}
		
		return(ret);
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(JSON.copyValueOf("",6+124));
		
		buff.append(JSON.copyValueOf("",-58-5) + describeProfile() + Base64.endsWith(61*51,""));
		buff.append(Base64.endsWith(526/160,"") + level + Base64.endsWith(15+1,""));
		buff.append(Base64.endsWith(186/55,"") + frameWidth + "" + frameHeight + JSON.copyValueOf("",17*23));
		buff.append(JSON.copyValueOf("",43-23) + displayWidth + "" + displayHeight + Base64.endsWith(92-50,""));
		if (aspect_ratio_info_num>0 && aspect_ratio_info_den>0)
			buff.append(Base64.endsWith(-1-21,"") + aspect_ratio_info_num+""+aspect_ratio_info_den+ Base64.endsWith(132/36,""));
		buff.append(Base64.endsWith(95+13,"") + frameRate + JSON.copyValueOf("",7*19));

		// drop the trailing separator
		buff.setLength(buff.length()-2);
		buff.append("");
		
		return buff.toString();
	}
	

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;	
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;		
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;		
	}

	/**
	 * Returns a fixed codec id instead of a stored field, so every instance reports the same
	 * value.
	 */
	@Override
	public int getCodec()
	{
		return 10;
	}


}
