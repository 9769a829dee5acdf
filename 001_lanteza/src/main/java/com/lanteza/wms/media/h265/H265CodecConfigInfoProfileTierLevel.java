package com.lanteza.wms.media.h265;

/**
 * profile_tier_level() of an H.265 VPS or SPS: the general profile, tier, level and constraint
 * flags and the optional per sub-layer values.
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	/**
	 * Must keep 32 entries: getCompatibilityFlags reads indexes 0 to 31.
	 */
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	/**
	 * The 44 reserved bits do not fit an int, so they are held in a long.
	 */
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	/**
	 * The sub-layer arrays stay null until filled; check for null before indexing them.
	 */
	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	/**
	 * The 32 general_profile_compatibility_flags packed into an int, flag 0 in the top bit (the
	 * order of the hvcC record).
	 */
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	/**
	 * With reverse set, flag 0 goes in the lowest bit (the order the codecs parameter string uses).
	 */
	public int getCompatibilityFlags(boolean reverse)
	{
		int flags = 0;
		// Example: flags 1 and 2 set give 0x60000000 by default and 0x00000006 reversed.
		for (int i = 0; i < 32; i++)
		{
			// Any non-zero entry counts as set, not only 1.
			if (general_profile_compatibility_flag[i] == 0)
				continue;
			if (reverse)
				flags |= (1 << i);
			else
				flags |= (1 << (31 - i));
		}
		return flags;
	}
}
