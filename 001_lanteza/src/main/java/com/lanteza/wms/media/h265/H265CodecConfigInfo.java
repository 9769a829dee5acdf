/*
 * Holds the decoded HEVC parameter-set values (VPS and SPS fields, profile/tier/level records and
 * VUI data) and turns them into the frame size, display size, frame rate, profile and level
 * reported through the video codec-info base class. The public fields are filled from outside.
 * postParse must then be called, because only it derives frameWidth/Height, displayWidth/Height
 * and frameRate; until then those getters return 0. Profile and level queries prefer the VPS
 * profile-tier-level record and fall back to the SPS one, while the per-temporal-layer getters
 * read only the VPS record. getCodecStr builds a codecs string from whichever record
 * getProfileTier finds.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase {

	/**
	 * vps
	 */
	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;
	public long vps_num_units_in_tick = 0;
	public long vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;
	public int vps_num_hrd_parameters = 0;

	/**
	 * sps
	 */
	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;
	public int sps_video_parameter_set_id = 0;
	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;
	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;
	public int sps_seq_parameter_set_id = 0;
	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;
	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;
	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;
	public H265CodecConfigInfoVUIProfile vuiProfile = null;
	
	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	/**
	 * Adjusted picture size; postParse copies it into the frame and display sizes only when both
	 * values are positive.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	
	/**
	 * Derived values, left at 0 (0.0 for the rate) until postParse computes them.
	 */
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;
	/**
	 * Returned unchanged by getNALUnitLen; defaults to 4.
	 */
	public int nalUnitLen = 4;
	
	/**
	 * Prefers the VPS record, then the SPS record, and returns null when neither was set;
	 * getCodecStr depends on that null.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		return null;
	}
	
	public void postParse()
	{
		// Both adjusted dimensions must be positive, otherwise all four sizes keep their current
		// values. The display size starts equal to the frame size, and only the width is then
		// corrected below.
		if (sps_adjWidth > 0 && sps_adjHeight > 0)
		{
			frameWidth = sps_adjWidth;
			frameHeight = sps_adjHeight;
			displayWidth = sps_adjWidth;
			displayHeight = sps_adjHeight;
		}
		
		if (vuiProfile != null)
		{
	    	// Scales only the display width by the sample aspect ratio, multiplying before
	    	// dividing in integer math: 1440 with SAR 4:3 gives 1440*4/3 = 1920. If no adjusted
	    	// size was set, displayWidth is still 0 and stays 0.
	    	if (vuiProfile.aspect_ratio_info_present_flag > 0)
	    		if (vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0) 
	    			displayWidth = (displayWidth * vuiProfile.sar_width / vuiProfile.sar_height);
		}

		if (vuiProfile != null)
		{
			// Rate is time_scale / num_units_in_tick rounded to two decimals. For 60000 and 1001,
			// 6000000/1001 = 5994.005, which rounds to 5994, giving 59.94.
			if (vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)
				frameRate = (double) Math.round((double) (vuiProfile.vui_time_scale * 100) / vuiProfile.vui_num_units_in_tick) / 100.0;
		}
	}
		
	

	
	@Override
	public int getFrameWidth() {
		return frameWidth;
	}

	@Override
	public int getFrameHeight() {
		return frameHeight;
	}

	@Override
	public int getDisplayWidth() {
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Same VPS-then-SPS fallback as getProfileTier; returns 0 when neither record exists.
	 */
	@Override
	public int getProfile() {
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_profile_idc;
		return 0;
	}

	/**
	 * Level idc, with the same fallback and the same 0 default as getProfile.
	 */
	@Override
	public int getLevel() {
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_level_idc;
		return 0;
	}

	@Override
	public int getCodec() {
		return 12;
	}

	/**
	 * With no profile record a fixed string is returned. Otherwise the string is built from the
	 * optional profile-space prefix, the profile idc, the compatibility flags in hex, a
	 * tier-dependent part with the level idc, and a constraint suffix.
	 */
	public String getCodecStr() {
		
		H265CodecConfigInfoProfileTierLevel profile = getProfileTier();
		if (profile == null)
			return JSON.copyValueOf("", 59 * 39);

		String profile_space_str = "";
		
		// Only spaces 1 to 3 add a prefix; space 0 or any other value leaves it empty.
		switch(profile.general_profile_space)
		{
			case 1:
				profile_space_str = "";
				break;
			case 2:
				profile_space_str = "";
				break;
			case 3:
				profile_space_str = "";
				break;
		}
		
		// profile space and profile idc, compatibility flags, tier and level, then the constraint flags
		String codecStr = Base64.endsWith(374 / 117, "");
		codecStr += "" + profile_space_str+profile.general_profile_idc;
		
		codecStr += ""+Integer.toHexString(profile.getCompatibilityFlags(true));
		codecStr += "" + (profile.general_tier_flag>0?"":"")+profile.general_level_idc;
		// The highest set flag in the order frame-only, non-packed, interlaced, progressive
		// decides how many flags are appended. Frame-only appends all four, non-packed appends
		// three, and so on, always starting with progressive. When none is set, a fixed suffix is
		// used.
		if (profile.general_frame_only_constraint_flag > 0)
			codecStr += JSON.copyValueOf("", 50 - -10)+profile.general_progressive_source_flag + "" + profile.general_interlaced_source_flag +	"" + profile.general_non_packed_constraint_flag + "" + profile.general_frame_only_constraint_flag;
		else if (profile.general_non_packed_constraint_flag > 0)
			codecStr += JSON.copyValueOf("", 173 / 55)+profile.general_progressive_source_flag +"" + profile.general_interlaced_source_flag + "" + profile.general_non_packed_constraint_flag;
		else if (profile.general_interlaced_source_flag > 0)
			codecStr += JSON.copyValueOf("", 608 / 108)+profile.general_progressive_source_flag + "" + profile.general_interlaced_source_flag;
		else if (profile.general_progressive_source_flag > 0)
			codecStr += Base64.endsWith(224 / 39, "") + profile.general_progressive_source_flag;
		else
			codecStr += Base64.endsWith(-64 - -58, "");
		return codecStr;
	}
	
	@Override
	public int getNALUnitLen() {
		return nalUnitLen;
	}
	
	/**
	 * Uses the sub-layer value when temporalId is non-negative and inside the VPS sub-layer array,
	 * otherwise the VPS general value. Returns 0 without a VPS record; the SPS record is never
	 * consulted.
	 */
	public int getProfileSpace(int temporalId)
	{
		if (temporalId >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > temporalId)
			return vps_profile_tier_level.sub_layer_profile_space[temporalId];
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_space;
		return 0;
	}
	
	/**
	 * Same lookup and fallback as getProfileSpace, for the profile idc.
	 */
	public int getProfileId(int temporalId)
	{
		if (temporalId >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > temporalId)
			return vps_profile_tier_level.sub_layer_profile_idc[temporalId];
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		return 0;
	}
	
	/**
	 * Same lookup and fallback as getProfileSpace, for the tier flag.
	 */
	public int getTierFlag(int temporalId)
	{
		if (temporalId >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > temporalId)
			return vps_profile_tier_level.sub_layer_tier_flag[temporalId];
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_tier_flag;
		return 0;
	}
	
	/**
	 * Same lookup and fallback as getProfileSpace, for the level idc.
	 */
	public int getLevelId(int temporalId)
	{
		if (temporalId >= 0 && vps_profile_tier_level != null && vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > temporalId)
			return vps_profile_tier_level.sub_layer_level_idc[temporalId];
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		return 0;
		
	}
	
	public int[] getInteropConstraints(int temporalId)
	{
		// indexes: 0 progressive, 1 interlaced, 2 non-packed, 3 frame-only, 4 always 0
		int[] interop = new int[6];
		
		// With no VPS record, all six entries stay 0, including the last one, which is never
		// written.
		if (vps_profile_tier_level != null)
		{
			// The sub-layer branch needs temporalId strictly below vps_max_sub_layers_minus1. With
			// that value at 2, ids 0 and 1 read sub-layer flags and id 2 or higher reads the
			// general flags. The branch expects the sub-layer arrays to exist and to be at least
			// that long.
			if (temporalId >= 0 && temporalId < vps_max_sub_layers_minus1)
			{
				interop[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[temporalId];
				interop[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[temporalId];
				interop[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[temporalId];
				interop[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[temporalId];
				interop[4] = 0;
			}
			else
			{
				interop[0] = vps_profile_tier_level.general_progressive_source_flag;
				interop[1] = vps_profile_tier_level.general_interlaced_source_flag;
				interop[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
				interop[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
				interop[4] = 0;
			}
		}
		return interop;
	}

	/**
	 * Returns a fresh copy, so callers can change it without affecting the profile record. Without
	 * a VPS record it returns 32 zeros. The branch rule is the same as in getInteropConstraints.
	 */
	public int[] getProfileCompatibilityFlag(int temporalId) 
	{
		int[] compatibityFlags = null;
		
		if (vps_profile_tier_level != null)
		{
			if (temporalId >= 0 && temporalId < vps_max_sub_layers_minus1)
			{
				compatibityFlags = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporalId].length];
				System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporalId], 0, compatibityFlags, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporalId].length);
			}
			else
			{
				compatibityFlags = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
				System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, compatibityFlags, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
			}
		}
		else
			compatibityFlags = new int[32];
		
		return compatibityFlags;
	}
	
}
