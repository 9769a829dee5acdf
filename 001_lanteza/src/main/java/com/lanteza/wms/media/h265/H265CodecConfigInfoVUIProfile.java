/*
 * Plain holder of the VUI syntax elements: one public field per element, each starting at 0, so an
 * element the stream leaves out reads as 0.
 */
package com.lanteza.wms.media.h265;

/**
 * Video usability information (VUI) of an H.265 SPS, as H265Utils.decodeSPS reads it.
 */
public class H265CodecConfigInfoVUIProfile
{
	public int aspect_ratio_info_present_flag = 0;
	public int aspect_ratio_idc = 0;
	/**
	 * In H.265 these two are sent only when aspect_ratio_idc is 255 (extended SAR).
	 */
	public int sar_width = 0;
	public int sar_height = 0;
	public int overscan_appropriate_flag = 0;
	public int video_signal_type_present_flag = 0;
	public int video_format = 0;
	public int video_full_range_flag = 0;
	public int colour_description_present_flag = 0;
	public int colour_primaries = 0;
	public int transfer_characteristics = 0;
	public int matrix_coeffs = 0;
	public int chroma_loc_info_present_flag = 0;
	public int chroma_sample_loc_type_top_field = 0;
	public int chroma_sample_loc_type_bottom_field = 0;
	public int neutral_chroma_indication_flag = 0;
	public int field_seq_flag = 0;
	public int frame_field_info_present_flag = 0;
	public int default_display_window_flag = 0;
	public int def_disp_win_left_offset = 0;
	public int def_disp_win_right_offset = 0;
	public int def_disp_win_top_offset = 0;
	public int def_disp_win_bottom_offset = 0;
	public int vui_timing_info_present_flag = 0;
	/**
	 * Both are 32-bit unsigned values in H.265, so they are held as long because they can exceed
	 * int range. time_scale divided by num_units_in_tick gives the tick rate.
	 */
	public long vui_num_units_in_tick = 0;
	public long vui_time_scale = 0;
	public int vui_poc_proportional_to_timing_flag = 0;
}
