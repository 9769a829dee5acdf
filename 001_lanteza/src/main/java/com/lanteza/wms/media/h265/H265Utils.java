/*
 * Parses and builds H.265 codec configuration. decodeHVCC walks an HEVCDecoderConfigurationRecord
 * (hvcC), unescapes each VPS and SPS unit it finds and hands it to decodeVPS or decodeSPS; both
 * read bit fields through a BitReader into one shared H265CodecConfigInfo and call
 * decodeProfileTierLevel for the profile block. codecConfigInfoToHVCC goes the other way: it takes
 * raw VPS/SPS/PPS units, such as those gathered by extractCodecConfigFromFrame from a
 * length-prefixed frame, and writes a new hvcC record. breakApartHVCC splits a record into copies
 * of its parameter-set units, and the remaining methods walk the length-prefixed NAL units of a
 * frame to derive an FLV frame type, collect SEI units or log each unit. The parsers catch and log
 * their own exceptions, so callers get a partly filled result instead of an exception.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and nothing is kept between calls; each method works only on the buffers
 * and objects passed to it.
 */
public class H265Utils
{
	public static final Class<H265Utils> CLASS = H265Utils.class;
	public static final String CLASSNAME = "";
	
	/**
	 * An aspect_ratio_idc of this value means the sample aspect ratio follows as explicit 16-bit
	 * sar_width and sar_height fields, instead of coming from the predefined table.
	 */
	public static final int EXTENDED_SAR = 255;

	/**
	 * Byte count of the length prefix in front of each NAL unit when a caller gives none.
	 * codecConfigInfoToHVCC writes lengthSizeMinusOne = 3, which maps to this same 4.
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;

	/**
	 * Size of the fixed hvcC fields before the numOfArrays byte. Offset 21 is the byte whose low
	 * two bits hold lengthSizeMinusOne, and offset 22 holds the array count.
	 */
	public static final int HVCC_HEADER_SIZE = 22;
	
	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";
	public static final String CODEC_DATA_ID_STR = "";
	
	// see 7.4.2.2 NAL unit header semantics in the h.265 spec
	
	// see table 7-1 Nal unit type codes and NAL unit type classes
	public static final int NAL_TYPE_SLICE_ORD_0 = 0x00;
	public static final int NAL_TYPE_SLICE_ORD_1 = 0x01;
	public static final int NAL_TYPE_SLICE_TSA_2 = 0x02;
	public static final int NAL_TYPE_SLICE_TSA_3 = 0x03;
	public static final int NAL_TYPE_SLICE_STSA_4 = 0x04;
	public static final int NAL_TYPE_SLICE_STSA_5 = 0x05;
	public static final int NAL_TYPE_SLICE_RADL_6 = 0x06;
	public static final int NAL_TYPE_SLICE_RADL_7 = 0x07;

	public static final int NAL_TYPE_SLICE_RASL_8 = 0x08;
	public static final int NAL_TYPE_SLICE_RASL_9 = 0x09;

	public static final int NAL_TYPE_SLICE_BLA_16 = 0x10;
	public static final int NAL_TYPE_SLICE_BLA_17 = 0x11;
	public static final int NAL_TYPE_SLICE_BLA_18 = 0x12;
	public static final int NAL_TYPE_SLICE_IDR_19 = 0x13;
	public static final int NAL_TYPE_SLICE_IDR_20 = 0x14;
	public static final int NAL_TYPE_SLICE_CRA = 0x15;
	/**
	 * Parameter-set types 32 to 34 are the values given by (firstHeaderByte >> 1) & 0x3f. For
	 * example, a VPS whose header starts with 0x40 gives 0x20.
	 */
	public static final int NAL_TYPE_SLICE_VPS = 0x20;
	public static final int NAL_TYPE_SLICE_SPS = 0x21;
	public static final int NAL_TYPE_SLICE_PPS = 0x22;
	public static final int NAL_TYPE_SLICE_AUD = 0x23;
	public static final int NAL_TYPE_SLICE_EOS = 0x24;
	public static final int NAL_TYPE_SLICE_EOB = 0x25;
	public static final int NAL_TYPE_SLICE_FILLER = 0x26;
	public static final int NAL_TYPE_SLICE_SEI_PREFIX = 0x27;
	public static final int NAL_TYPE_SLICE_SEI_SUFFIX = 0x28;
	// rest of the slices are reserved

	public static final String ONMETADATA_PARAM_SPROPVPS = "";
	public static final String ONMETADATA_PARAM_SPROPSPS = "";
	public static final String ONMETADATA_PARAM_SPROPPPS = "";
	
	/**
	 * Reads profile_tier_level from the current BitReader position and returns it as a new object,
	 * leaving the reader just past it; decodeSPS and decodeVPS rely on that position for the
	 * fields that follow. The general part is a fixed 96 bits: 2+1+5, then 32 compatibility flags,
	 * 4 flags, 44 reserved bits and an 8-bit level. The sub-layer arrays are created only when
	 * maxSubLayersMinus1 is above 0, and each is sized to maxSubLayersMinus1.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo config, BitReader bitReader, int maxSubLayersMinus1)
	{
		H265CodecConfigInfoProfileTierLevel profileTier = new H265CodecConfigInfoProfileTierLevel();

		profileTier.general_profile_space = bitReader.getInt(2);
		profileTier.general_tier_flag = bitReader.getInt(1);
		profileTier.general_profile_idc = bitReader.getInt(5);

		for (int i = 0; i < 32; i++)
			profileTier.general_profile_compatibility_flag[i] = bitReader.getInt(1);

		profileTier.general_progressive_source_flag = bitReader.getInt(1);
		profileTier.general_interlaced_source_flag = bitReader.getInt(1);
		profileTier.general_non_packed_constraint_flag = bitReader.getInt(1);
		profileTier.general_frame_only_constraint_flag = bitReader.getInt(1);
		
		profileTier.general_reserved_zero_44bits = bitReader.getLong(44);

		profileTier.general_level_idc = bitReader.getInt(8);
		
		// One profile-present flag and one level-present flag per sub-layer below the highest.
		// These flags decide which blocks the last loop reads.
		if (maxSubLayersMinus1 > 0)
		{
			profileTier.sub_layer_profile_present_flag = new int[(int)maxSubLayersMinus1];
			profileTier.sub_layer_level_present_flag = new int[(int)maxSubLayersMinus1];
			
			for (int i = 0; i < (int)maxSubLayersMinus1; i++)
			{
				profileTier.sub_layer_profile_present_flag[i] = bitReader.getInt(1);
				profileTier.sub_layer_level_present_flag[i] = bitReader.getInt(1);
			}
		}

		if (maxSubLayersMinus1 > 0)
		{
			profileTier.reserved_zero_2bits = new int[(int) 8];
			// Pads the flag pairs to 16 bits. With maxSubLayersMinus1 = 2 there are 4 flag bits,
			// then indices 2..7 read six 2-bit fields, 12 more bits, for 16 in total. The array is
			// always 8 long, so every index i fits.
			for (int i = maxSubLayersMinus1; i < (int) 8; i++)
				profileTier.reserved_zero_2bits[i] = bitReader.getInt(2);
		}

		if (maxSubLayersMinus1 > 0)
		{
			profileTier.sub_layer_profile_space = new int[maxSubLayersMinus1];
			profileTier.sub_layer_tier_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_profile_idc = new int[maxSubLayersMinus1];
			profileTier.sub_layer_profile_compatibility_flag = new int[maxSubLayersMinus1][];
			profileTier.sub_layer_progressive_source_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_interlaced_source_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_non_packed_constraint_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_frame_only_constraint_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_reserved_zero_44bits = new long[maxSubLayersMinus1];
			profileTier.sub_layer_level_idc = new int[maxSubLayersMinus1];
			// For each sub-layer, an 88-bit profile block is read only if its profile flag was 1,
			// then an 8-bit level only if its level flag was 1. Skipped entries keep the array
			// default of 0, and their compatibility row stays null.
			for (int i = 0; i < (int) maxSubLayersMinus1; i++)
			{
				if (profileTier.sub_layer_profile_present_flag[i] > 0)
				{
					profileTier.sub_layer_profile_space[i] = bitReader.getInt(2);
					profileTier.sub_layer_tier_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_profile_idc[i] = bitReader.getInt(5);
					profileTier.sub_layer_profile_compatibility_flag[i] = new int[32];
					for (int j = 0; j < 32; j++)
						profileTier.sub_layer_profile_compatibility_flag[i][j] = bitReader.getInt(1);
					profileTier.sub_layer_progressive_source_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_interlaced_source_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_non_packed_constraint_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_frame_only_constraint_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_reserved_zero_44bits[i] = bitReader.getLong(44);
				}
					
				if (profileTier.sub_layer_level_present_flag[i] > 0)
					profileTier.sub_layer_level_idc[i] = bitReader.getInt(8);
			}
		}
		
		return profileTier;
	}

	/**
	 * Parses an SPS NAL unit, starting at its 2-byte NAL header, into config fields; the buffer
	 * must already be unescaped, as decodeHVCC and codecConfigInfoToHVCC arrange. Fields that are
	 * not kept are still read so the bit position follows the syntax order, so removing any read
	 * shifts every later field. Any exception is logged and leaves config with whatever was set
	 * before it.
	 */
	public static void decodeSPS(H265CodecConfigInfo config, BitReader bitReader)
	{
		try
		{
			// The 16-bit NAL header is 1 forbidden bit, 6 type bits (discarded here), 6 layer id
			// bits and 3 temporal id bits.
			bitReader.skip(); // forbidden_zero_bit
			bitReader.getInt(6); // nal_unit_type
			config.sps_nuh_layer_id = bitReader.getInt(6);
			config.sps_nuh_temporal_id_plus1 = bitReader.getInt(3);
			config.sps_video_parameter_set_id = bitReader.getInt(4);
			config.sps_max_sub_layers_minus1 = bitReader.getInt(3);
			config.sps_temporal_id_nesting_flag = bitReader.getInt(1);
			
			// sps_max_sub_layers_minus1 must be read first, because it sets how many sub-layer
			// blocks the profile-tier-level holds.
			config.sps_profile_tier_level = H265Utils.decodeProfileTierLevel(config, bitReader, config.sps_max_sub_layers_minus1);
			
			config.sps_seq_parameter_set_id = bitReader.readExpGolomb();
			config.chroma_format_idc = bitReader.readExpGolomb();
			
			// separate_colour_plane_flag is present only for 4:4:4, which is chroma_format_idc 3.
			if (config.chroma_format_idc == 3)
				config.separate_colour_plane_flag = bitReader.getInt(1);
			
	        // chroma subsampling factors
			switch (config.chroma_format_idc)
	       	{
	       	// 4:2:0 halves both dimensions and 4:2:2 halves the width only; formats 0 and 3 have
	       	// no subsampling. A value above 3 matches no case and leaves both factors as config
	       	// already holds them.
	       	case 0:
	       		config.sps_subWidthC = 1;
	       		config.sps_subHeightC = 1;
	       		break;
	       	case 1:
	       		config.sps_subWidthC = 2;
	       		config.sps_subHeightC = 2;
	       		break;
	       	case 2:
	       		config.sps_subWidthC = 2;
	       		config.sps_subHeightC = 1;
	       		break;
	       	case 3:
	       		config.sps_subWidthC = 1;
	       		config.sps_subHeightC = 1;
	       		break;
	       	}
			
			config.pic_width_in_luma_samples = bitReader.readExpGolomb();
			config.pic_height_in_luma_samples = bitReader.readExpGolomb();
			
			// conformance window
			int conformance_window_flag = bitReader.getInt(1);
			// Without the flag the four offsets are not assigned here and keep their current
			// values in config.
			if (conformance_window_flag > 0)
			{
				config.conf_win_left_offset = bitReader.readExpGolomb();
				config.conf_win_right_offset = bitReader.readExpGolomb();
				config.conf_win_top_offset = bitReader.readExpGolomb();
				config.conf_win_bottom_offset = bitReader.readExpGolomb();
			}	       

			
			// calculate cropped width, height
			config.sps_cropLeft = config.conf_win_left_offset * config.sps_subWidthC;
			config.sps_cropRight = config.conf_win_right_offset * config.sps_subWidthC;
			config.sps_cropTop = config.conf_win_top_offset * config.sps_subHeightC;
			config.sps_cropBottom = config.conf_win_bottom_offset * config.sps_subHeightC;
	       	
			// The offsets are in chroma units, so they were scaled above. For 1920x1088 4:2:0 with
			// conf_win_bottom_offset 4, cropBottom = 4*2 = 8 and adjHeight = 1088-8 = 1080.
			config.sps_adjWidth = config.pic_width_in_luma_samples - (config.sps_cropLeft + config.sps_cropRight);
			config.sps_adjHeight = config.pic_height_in_luma_samples - (config.sps_cropTop + config.sps_cropBottom);

			config.sps_bit_depth_luma_minus8 = bitReader.readExpGolomb();
			config.sps_bit_depth_chroma_minus8 = bitReader.readExpGolomb();
			// log2_max_pic_order_cnt_lsb_minus4 is kept because it sets the bit width of each
			// long-term POC value read further on.
			config.sps_log2_max_pic_order_cnt_lsb_minus4 = bitReader.readExpGolomb();
			
			// read sublayer information
			int possible_sub_layer_ordering_info_present_flag = bitReader.getInt(1);
			// When the ordering-info flag is 0, only the highest sub-layer's values are present,
			// so the loop starts at sps_max_sub_layers_minus1 and runs once. Otherwise it runs for
			// every sub-layer from 0 to the maximum.
			int i = possible_sub_layer_ordering_info_present_flag > 0 ? 0 : config.sps_max_sub_layers_minus1;
			
			for (; i <= config.sps_max_sub_layers_minus1; ++i)
			{
				// sps_max_dec_pic_buffering_minus1, sps_max_num_reorder_pics and
				// sps_max_latency_increase_plus1 are read and discarded.
				bitReader.readExpGolomb();
				bitReader.readExpGolomb();
				bitReader.readExpGolomb();
			}
			
			// Six unsigned Exp-Golomb fields for the coding and transform block sizes and the
			// transform hierarchy depths, read only to advance the reader.
			bitReader.readExpGolomb();
			bitReader.readExpGolomb();
			bitReader.readExpGolomb();
			bitReader.readExpGolomb();
			bitReader.readExpGolomb();
			bitReader.readExpGolomb();

			// scaling list
		    int scaling_list_enable_flag = bitReader.getInt(1);
		    if (scaling_list_enable_flag > 0)
		    {
		    	int sps_scaling_list_data_present_flag = bitReader.getInt(1);
		    	if (sps_scaling_list_data_present_flag > 0)
		    	{
		    		// Four block sizes with 6 matrices each, except the largest size (sizeId 3),
		    		// which has 2.
		    		for (int sizeId = 0; sizeId < 4; sizeId++)
		    			for (int matrixId = 0; matrixId < (sizeId == 3 ? 2 : 6); matrixId++)
		    			{
		    				int scaling_list_pred_mode_flag = bitReader.getInt(1);
		    				// Mode 0 carries only a matrix-id delta; any other mode codes the list
		    				// explicitly.
		    				if (scaling_list_pred_mode_flag == 0)
		    					bitReader.readExpGolomb();
		    				else
		    				{
		    					int scalingListDC = 8;
		    					// coefNum = min(64, 1 << (4 + 2*sizeId)), which gives 16
		    					// coefficients for sizeId 0 and 64 for every larger size.
		    					int coefNum = (int)Math.min(64, (1 << (4 + (sizeId << 1))));
		    					// sizeId 2 and 3 carry an extra signed DC coefficient before the
		    					// list.
		    					if (sizeId > 1)
		    						bitReader.readExpGolombSigned();
		    					for (int i2 = 0; i2 < coefNum;i2++)
		    						bitReader.readExpGolombSigned();
		    				}
		    			}
		    	}
		    }
		    
		    // amp_enabled_flag and sample_adaptive_offset_enabled_flag.
		    bitReader.getInt(1);
		    bitReader.getInt(1);

		    // pcm sampling
		    int pcm_enable_flag = bitReader.getInt(1);
		    if (pcm_enable_flag > 0)
		    {
		    	bitReader.getInt(4); // pcm_sample_bit_depth_luma_minus1 u(4)
		    	bitReader.getInt(4); // pcm_sample_bit_depth_chroma_minus1 u(4)
		    	// The PCM luma block size fields and pcm_loop_filter_disabled_flag.
		    	bitReader.readExpGolomb();
		    	bitReader.readExpGolomb();
		    	bitReader.getInt(1);
		    }

		    // short term ref pic sets
		    int num_sets = bitReader.readExpGolomb();
		    // The count must be 0..64. Any other value throws into the catch below, so the
		    // long-term and VUI fields are never read.
		    if (num_sets < 0 || num_sets > 64)
		    	throw new IllegalStateException("num_short_term_ref_pic_sets out of range: "+num_sets);
		    if (num_sets > 0)
		    {
		        // sets[idx] holds the number of delta POCs in each explicitly coded set. A later
		        // inter-predicted set uses it to know how many flag entries to read.
		        int[] sets = new int[num_sets];
		        for (int idx = 0; idx < num_sets; ++idx)
		        {
		        	int inter_ref_pic_set = 0;
		        	// The first set is never predicted from another, so its inter_ref_pic_set flag
		        	// is not present.
		        	if (idx > 0)
		        		inter_ref_pic_set = bitReader.getInt(1);
		            
		            if (inter_ref_pic_set > 0)
		            {
		            	int delta_idx = 0;
		            	if (idx == num_sets)
		            		delta_idx = bitReader.readExpGolomb();
		                bitReader.getInt(1); // delta_rps_sign u(1)
		                bitReader.readExpGolomb();
		                // The reference set is the one delta_idx+1 positions back; with delta_idx
		                // 0 that is the previous set.
		                int refIdx = idx - (delta_idx + 1);
		                // Reads sets[refIdx]+1 entries. Each entry is a used_by_curr_pic flag and,
		                // when that flag is 0, a use_delta flag.
		                for (int j = 0; j <= sets[refIdx]; ++j)
		                {
		                	int used_by_cur_pic_flag = bitReader.getInt(1);
		                	if (used_by_cur_pic_flag == 0)
		                	{
		                		bitReader.getInt(1); // use_delta_flag
		                	}
                		}
		            }
		            else
		            {
		                // An explicit set holds the counts of negative and positive pictures, then
		                // a delta POC and a used flag for each picture.
		                int num_negative = bitReader.readExpGolomb();
		                int num_positive = bitReader.readExpGolomb();
		                sets[idx] = num_negative + num_positive;
		                for (int c = 0; c < num_negative; ++c)
		                {
		                    bitReader.readExpGolomb();
		                    bitReader.getInt(1);
		                }
		                for (int c = 0; c < num_positive; ++c)
		                {
		                    bitReader.readExpGolomb();
		                    bitReader.getInt(1);
		                }
		            }
		        }
		    }

		    // long term ref pics
		    int long_term_ref_pics_present_flag = bitReader.getInt(1);
		    if (long_term_ref_pics_present_flag > 0)
		    {
		    	int num_long_term_ref_pics_sps = bitReader.readExpGolomb();
		    	// The count must be 0..32; values outside that range throw and end the parse.
		    	if (num_long_term_ref_pics_sps < 0 || num_long_term_ref_pics_sps > 32)
		    		throw new IllegalStateException("num_long_term_ref_pics_sps out of range: "+num_long_term_ref_pics_sps);
		    	for (i = 0; i < num_long_term_ref_pics_sps; ++i) {
		    		// Each lt_ref_pic_poc_lsb is log2_max_pic_order_cnt_lsb_minus4+4 bits wide;
		    		// for example, a stored value of 4 gives 8 bits.
		    		bitReader.getInt(config.sps_log2_max_pic_order_cnt_lsb_minus4 + 4); // lt_ref_pic_poc_lsb_sps u(v)
		    		bitReader.getInt(1);    // used_by_curr_pic_lt_sps_flag u(1)
		    	}
		    }

		    // sps_temporal_mvp_enabled_flag and strong_intra_smoothing_enabled_flag.
		    bitReader.getInt(1);
		    bitReader.getInt(1);
		    
		    // "Video Usability Information (VUI), parameters"
		    int vui_parameters_present_flag = bitReader.getInt(1);
		    if (vui_parameters_present_flag > 0)
		    {
		    	// vuiProfile is created only when VUI data is present; otherwise it is not
		    	// assigned here.
		    	config.vuiProfile = new H265CodecConfigInfoVUIProfile();
		    	
		    	// Aspect Ratios
		    	config.vuiProfile.aspect_ratio_info_present_flag = bitReader.getInt(1);

		    	//  Aspect ratio
		    	if (config.vuiProfile.aspect_ratio_info_present_flag > 0)
		    	{
		    		// An idc of 255 is followed by an explicit 16-bit width and height. Any other
		    		// idc is looked up as a row of H264Utils.pixel_aspect, the table shared with
		    		// H.264.
		    		config.vuiProfile.aspect_ratio_idc = bitReader.getInt(8);
		    		
		    		// Aspect Ratio Values
		    		if (config.vuiProfile.aspect_ratio_idc == EXTENDED_SAR)
		    		{
		    			config.vuiProfile.sar_width = bitReader.getInt(16);
		    			config.vuiProfile.sar_height = bitReader.getInt(16);
		    		}
		    		else
		    		{
		    			// predefined aspect ratio
		    			config.vuiProfile.sar_width = H264Utils.pixel_aspect[config.vuiProfile.aspect_ratio_idc][0];
		    			config.vuiProfile.sar_height = H264Utils.pixel_aspect[config.vuiProfile.aspect_ratio_idc][1];
		    		}
		    	}	
		    	
		    	//  Aspect ratio info overscan flag
		    	int overscan_info_present_flag = bitReader.getInt(1);
		    	if (overscan_info_present_flag > 0)
		    	{
		    		config.vuiProfile.overscan_appropriate_flag = bitReader.getInt(1);
		    	}	
		    	
		    	// VideoSignalType
		    	config.vuiProfile.video_signal_type_present_flag = bitReader.getInt(1);

		    	// Video Format
		    	if (config.vuiProfile.video_signal_type_present_flag > 0) 
		    	{
		    		config.vuiProfile.video_format = bitReader.getInt(3);
		    		config.vuiProfile.video_full_range_flag = bitReader.getInt(1);
		    		config.vuiProfile.colour_description_present_flag = bitReader.getInt(1);
		     	if (config.vuiProfile.colour_description_present_flag > 0) 
		     	{
		    			config.vuiProfile.colour_primaries = bitReader.getInt(8);
		    			config.vuiProfile.transfer_characteristics = bitReader.getInt(8);
		    			config.vuiProfile.matrix_coeffs = bitReader.getInt(8);
		    		}
		    	}
		    	
		    	config.vuiProfile.chroma_loc_info_present_flag = bitReader.getInt(1);
		    	if (config.vuiProfile.chroma_loc_info_present_flag > 0) 
		    	{
		    		config.vuiProfile.chroma_sample_loc_type_top_field = bitReader.readExpGolomb();
		    		config.vuiProfile.chroma_sample_loc_type_bottom_field = bitReader.readExpGolomb();
		    	}
		    	
		    	// neutral_chroma_indication_flag; 
		    	config.vuiProfile.neutral_chroma_indication_flag = bitReader.getInt(1);
		    	
		    	// field_seq_flag
		    	config.vuiProfile.field_seq_flag = bitReader.getInt(1);

		    	// frame_field_info_present_flag
		    	config.vuiProfile.frame_field_info_present_flag = bitReader.getInt(1);
		    	
		    	// default_display_window_flag             
		    	config.vuiProfile.default_display_window_flag = bitReader.getInt(1);
		    	
		    	if (config.vuiProfile.default_display_window_flag > 0) 
		    	{
		    		config.vuiProfile.def_disp_win_left_offset = bitReader.readExpGolomb();
		    		config.vuiProfile.def_disp_win_right_offset = bitReader.readExpGolomb();
		    		config.vuiProfile.def_disp_win_top_offset = bitReader.readExpGolomb();
		    		config.vuiProfile.def_disp_win_bottom_offset = bitReader.readExpGolomb();
		    	}
		    	
		    	config.vuiProfile.vui_timing_info_present_flag = bitReader.getInt(1);
 		   	// The timing fields are read as 32-bit values and widened to long. No VUI fields after
 		   	// the timing block are read.
 		   	if (config.vuiProfile.vui_timing_info_present_flag > 0) 
 		   	{
 		   		config.vuiProfile.vui_num_units_in_tick = (long)bitReader.getInt(32);
		    		config.vuiProfile.vui_time_scale = (long)bitReader.getInt(32);
		    		config.vuiProfile.vui_poc_proportional_to_timing_flag = bitReader.getInt(1);
		    	}
		    	
		    }

	    }
		catch (Exception e)
		{
			// Exceptions from the reader and from the range checks all land here. The error is
			// logged with the exception, and config keeps the fields set up to that point.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 526 / 84), e);
		}
		
		return;
	}
	
	/**
	 * Parses a VPS NAL unit, starting at its 2-byte header, into the vps_ fields of config. The
	 * fields are read in syntax order so the reader stays aligned, and the buffer must already be
	 * unescaped. A failure is logged and leaves config partly filled.
	 */
	public static void decodeVPS(H265CodecConfigInfo config, BitReader bitReader)
	{
		try
		{
			bitReader.skip(); // forbidden_zero_bit
			bitReader.getInt(6); // nal_unit_type
			config.vps_nuh_layer_id = bitReader.getInt(6);
			config.vps_nuh_temporal_id_plus1 = bitReader.getInt(3);
			
			// vps id 4 bits, reserved 2, max layers 6, max sub-layers 3, nesting 1 and reserved
			// 16, for 32 bits before the profile-tier-level.
			config.vps_video_parameter_set_id = bitReader.getInt(4);
			config.vps_reserved_three_2bits = bitReader.getInt(2);
			config.vps_max_layers_minus1 = bitReader.getInt(6);
			config.vps_max_sub_layers_minus1 = bitReader.getInt(3);
			config.vps_temporal_id_nesting_flag = bitReader.getInt(1);
			config.vps_reserved_0xffff_16bits = bitReader.getInt(16);
		    
			config.vps_profile_tier_level = H265Utils.decodeProfileTierLevel(config, bitReader, config.vps_max_sub_layers_minus1);
			
			// read sublayer information
			int possible_sub_layer_ordering_info_present_flag = bitReader.getInt(1);
			// Same rule as in decodeSPS: without the flag, only the three values of the highest
			// sub-layer are present.
			int i = possible_sub_layer_ordering_info_present_flag > 0 ? 0 : config.vps_max_sub_layers_minus1;
			
			for (; i <= config.vps_max_sub_layers_minus1; ++i)
			{
				bitReader.readExpGolomb();
				bitReader.readExpGolomb();
				bitReader.readExpGolomb();
			}
	
			int vps_max_layer_id = bitReader.getInt(6);
			int vps_num_layer_sets_minus1 = bitReader.readExpGolomb();
			// The value must be 0..1023; anything larger aborts through the catch.
			if (vps_num_layer_sets_minus1 < 0 || vps_num_layer_sets_minus1 > 1023)
				throw new IllegalStateException("vps_num_layer_sets_minus1 out of range: "+vps_num_layer_sets_minus1);
			// layer_id_included flags: one bit per layer id 0..vps_max_layer_id for each layer set
			// after the first. For example, 2 extra sets with max layer id 0 read 2 bits.
			for (i = 1; i <= vps_num_layer_sets_minus1; i++)
				for (int j = 0; j <= vps_max_layer_id; j++)
					bitReader.getInt(1);
		    int vps_timing_info_present_flag = bitReader.getInt(1);
		    if (vps_timing_info_present_flag > 0)
		    {
		    	config.vps_num_units_in_tick = (long)bitReader.getInt(32);
		    	config.vps_time_scale = (long)bitReader.getInt(32);
		    	config.vps_poc_proportional_to_timing_flag = bitReader.getInt(1);
		    	// vps_num_ticks_poc_diff_one_minus1 is present only when POC is proportional to
		    	// timing.
		    	if (config.vps_poc_proportional_to_timing_flag > 0)
		    		config.vps_num_ticks_poc_diff_one_minus1 = bitReader.readExpGolomb();
	    	}

	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 8 + 67), e);
		}
		
		return;
	}

	/**
	 * Decodes the whole array as one hvcC record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] cdata)
	{
		return decodeHVCC(cdata, 0, cdata.length);
	}

	/**
	 * Decodes from start to the end of the array.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] cdata, int start)
	{
		return decodeHVCC(cdata, start, cdata.length-start);
	}

	/**
	 * Walks the hvcC arrays after the 22-byte fixed header, parses each VPS and SPS unit into one
	 * config and skips other types; ppos and len are relative to start. When several SPS units are
	 * present, each one overwrites the fields of the one before. Truncated data ends the walk
	 * early instead of reading past len, and on an exception the partly filled config is still
	 * returned after logging.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] cdata, int start, int len)
	{
		H265CodecConfigInfo config = new H265CodecConfigInfo();
		
		try
		{
			int ppos = HVCC_HEADER_SIZE;

			// The length byte at offset 21, the count byte at 22 and at least one more byte must
			// fit; a shorter record goes straight to postParse.
			if (ppos+1 < len )
			{
				// The low two bits of byte 21 are lengthSizeMinusOne, so 3 gives nalUnitLen 4,
				// which is what codecConfigInfoToHVCC writes.
				int arrayCompleteFlag = cdata[start+ppos-1];
				config.nalUnitLen = (arrayCompleteFlag & 0x03) + 1;

				int num = cdata[start+ppos];
				ppos++;
				
				// Each array is a type byte and a 2-byte unit count, followed by units that each
				// have a 2-byte length prefix.
				for (int i = 0; i < num; i++)
				{
					// Stops when the type byte and count no longer fit before len.
					if ((ppos+3) >= len)
						break;
					
					int nalType = cdata[start+ppos];
					ppos++;
					int nalUnitCount = BufferUtils.byteArrayToInt(cdata, start+ppos, 2);
					ppos += 2;
					
					// nals within arrays
					for (int j = 0; j < nalUnitCount; j++)
					{
						if ((ppos+2) >= len)
							break;
						int nalUnitLen = BufferUtils.byteArrayToInt(cdata, start+ppos, 2);
						ppos += 2;
						
						// A unit longer than the remaining data ends this array's loop.
						if ( (ppos+nalUnitLen) > len )
							break;
						
						// The low 6 bits of the array byte are the NAL type; the top bits hold
						// array_completeness and a reserved bit.
						switch(nalType & 0x3f)
						{
						case NAL_TYPE_SLICE_VPS:
							// Each unit is passed through nalUnescape, and the returned array is
							// parsed from its NAL header onward.
							byte[] vps = H264Utils.nalUnescape(cdata, start+ppos, nalUnitLen);
							H265Utils.decodeVPS(config, new BitReader(vps, 0, vps.length));		
							break;						
						case NAL_TYPE_SLICE_SPS:
							byte[] sps = H264Utils.nalUnescape(cdata, start+ppos, nalUnitLen);
							H265Utils.decodeSPS(config, new BitReader(sps, 0, sps.length));		
							break;
						}
						
						ppos += nalUnitLen;
					}	
				}
				
			}
			
			// postParse runs only when the walk finishes without an exception.
			config.postParse();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(44 - 8, ""), e);
		}
		
		return config;
	}	
	
	
	/**
	 * Splits an hvcC record into copies of its VPS, SPS and PPS units, adding them to a new parts
	 * object in record order. Each copy includes its NAL header but not its 2-byte length, and
	 * other unit types are skipped. It uses the same layout and bounds rules as decodeHVCC but
	 * does not parse the units. Errors are logged, and the parts gathered so far are returned.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] cdata, int start, int len)
	{
		int nvps = 0;
		int nsps = 0;
		int npps = 0;
		
		H265CodecConfigParts parts = new H265CodecConfigParts();

		try
		{
			int ppos = HVCC_HEADER_SIZE;

			// Repeats while at least two bytes remain after ppos; a complete record leaves ppos at
			// len, which ends the loop.
			while ((ppos+1)<len)
			{
				int num = cdata[start+ppos];
				ppos++;
				
				for (int i = 0; i < num; i++)
				{
					if ((ppos+3) >= len)
						break;
					
					int nalType = cdata[start+ppos];
					ppos++;
					int nalUnitCount = BufferUtils.byteArrayToInt(cdata, start+ppos, 2);
					ppos += 2;
					
					// nals within arrays
					for (int j = 0; j < nalUnitCount; j++)
					{
						if ((ppos+2) >= len)
							break;
						int nalUnitLen = BufferUtils.byteArrayToInt(cdata, start+ppos, 2);
						ppos += 2;
						
						if ( (ppos+nalUnitLen) > len )
							break;
						
						switch(nalType & 0x3f)
						{
						case NAL_TYPE_SLICE_VPS:
							// Each unit is copied, so the parts don't share storage with cdata.
							byte[] vpsNALUnit1a = new byte[nalUnitLen];
							nvps++;
							System.arraycopy(cdata, start+ppos, vpsNALUnit1a, 0, nalUnitLen);	
							parts.addVPS(vpsNALUnit1a);
							break;						
						case NAL_TYPE_SLICE_SPS:
							byte[] spsNALUnit1a = new byte[nalUnitLen];
							nsps++;
							System.arraycopy(cdata, start+ppos, spsNALUnit1a, 0, nalUnitLen);	
							parts.addSPS(spsNALUnit1a);
							break;
						case NAL_TYPE_SLICE_PPS:
							byte[] ppsNALUnit1a = new byte[nalUnitLen];
							npps++;
							System.arraycopy(cdata, start+ppos, ppsNALUnit1a, 0, nalUnitLen);	
							parts.addPPS(ppsNALUnit1a);
							break;
							
						}
						ppos += nalUnitLen;
					}
					
				}
				
			}
			
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(56 + 39, ""), e);
		}
		
		return parts;
	}	
	
	
	/**
	 * Builds a new hvcC record from raw VPS/SPS/PPS units that include their NAL header and no
	 * length prefix, such as those from extractCodecConfigFromFrame. The profile fields come from
	 * parsing the VPS, and the SPS on the single-SPS branch, into a scratch config. The array is
	 * sized exactly first, then filled in order: fixed header, VPS array, SPS array, PPS array.
	 * Returns null when the VPS or SPS is missing or no profile-tier-level is available.
	 */
	public final static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo ccinfo)
	{
		if (ccinfo.vps == null || ccinfo.sps == null)
			return null;
		
		int nbrParams = 0;
		// Size example: a 24-byte VPS, one 40-byte SPS and one 7-byte PPS give 23 + (5+24) +
		// (3+2+40) + (3+2+7) = 109 bytes. Each array costs 3 header bytes and each unit 2 length
		// bytes.
		int size = HVCC_HEADER_SIZE+1; // add 1 for numberOfArrays

		H265CodecConfigInfo config = new H265CodecConfigInfo();
		
		if (ccinfo.vps != null)
		{
			size += (3+2) + ccinfo.vps.length;
			byte[] vps = H264Utils.nalUnescape(ccinfo.vps, 0, ccinfo.vps.length);
			H265Utils.decodeVPS(config, new BitReader(vps, 0, vps.length));		
			nbrParams++;
		}
		
		// When the psps list is set it takes precedence over the single sps; its units are counted
		// but not parsed.
		if (ccinfo.psps != null)
		{
			size += 3;
			for (byte[] sps : ccinfo.psps)
			{
				size += (2+sps.length);
				nbrParams++;
			}
		}
		else if (ccinfo.sps != null)
		{
			size += (3+2) + ccinfo.sps.length;
			byte[] sps = H264Utils.nalUnescape(ccinfo.sps, 0, ccinfo.sps.length);
			H265Utils.decodeSPS(config, new BitReader(sps, 0, sps.length));		
			nbrParams++;
		}

		if (ccinfo.ppss != null)
		{
			size += 3;
			for (byte[] sps : ccinfo.ppss)
			{
				size += 2+sps.length;
				nbrParams++;
			}
		}
		
		// A null profile-tier-level stops the build, and null is returned.
		H265CodecConfigInfoProfileTierLevel profileTier = config.getProfileTier();
		if (profileTier == null)
			return null;
		
		byte[] hvcc = new byte[size];

		int pos = 0;
		// configurationVersion 1, then profile space (2 bits), tier (1 bit) and profile idc (5
		// bits) packed into one byte.
		hvcc[pos++] = 0x01;
		hvcc[pos++] = (byte) ((profileTier.general_profile_space << 6) | (profileTier.general_tier_flag << 5) | profileTier.general_profile_idc);
		
		int compatibilityFlags = profileTier.getCompatibilityFlags();
		
		// The 32 compatibility flags are written most significant byte first.
		hvcc[pos++] = (byte) (((compatibilityFlags >> 24) & 0xFF));
		hvcc[pos++] = (byte) (((compatibilityFlags >> 16) & 0xFF));
		hvcc[pos++] = (byte) (((compatibilityFlags >> 8) & 0xFF));
		hvcc[pos++] = (byte) (((compatibilityFlags >> 0) & 0xFF));
		
		// The four source and constraint flags fill the top bits. The low nibble and the next 5
		// bytes stay 0 from array creation, completing the 48 constraint bits.
		hvcc[pos++] = (byte) ((profileTier.general_progressive_source_flag << 7) | (profileTier.general_interlaced_source_flag << 6) | (profileTier.general_non_packed_constraint_flag << 5) | (profileTier.general_frame_only_constraint_flag << 4));
		pos += 5; // skip 5 bytes
		hvcc[pos++] = (byte) (profileTier.general_level_idc);
		
		int minSpatialSegmentationIdc = 0;
		// Reserved bits are written as 1s (the 0xf0, 0xfc and 0xf8 masks). Min spatial
		// segmentation, parallelism type and average frame rate are all written as 0.
		hvcc[pos++] = (byte) (0xf0 |(minSpatialSegmentationIdc >> 8));
		hvcc[pos++] = (byte) ((minSpatialSegmentationIdc & 0xff));

		int parallelismType = 0;
		hvcc[pos++] = (byte) (0xfc | parallelismType);
		
		// Chroma format and bit depths come from the config fields that decodeSPS fills.
		hvcc[pos++] = (byte) (0xfc | config.chroma_format_idc);
		hvcc[pos++] = (byte) (0xf8 | config.sps_bit_depth_luma_minus8);
		hvcc[pos++] = (byte) (0xf8 | config.sps_bit_depth_chroma_minus8);
		
		int avgFrameRate = 0;
		hvcc[pos++] = (byte) (avgFrameRate >> 8);
		hvcc[pos++] = (byte) (avgFrameRate & 0xff);
		
		int constantFrameRate = 0;
		
		// The low two bits set to 3 make lengthSizeMinusOne 3, so readers expect 4-byte NAL
		// lengths, the same as DEFAULT_NALUNITSIZE_LENGTH.
		hvcc[pos++] = (byte) ((constantFrameRate << 6) | (config.sps_temporal_id_nesting_flag << 3) | (config.sps_temporal_id_nesting_flag << 2) | 3);
		// Written from nbrParams, the unit count summed above.
		hvcc[pos++] = (byte) ((byte) nbrParams);
		
		int arrayCompleteFlag = 1;
		
		if (ccinfo.vps != null)
		{
			byte[] vps = ccinfo.vps;
			// The array byte holds the completeness flag in bit 7 and the NAL type taken from the
			// unit's own header; for example, (0x40 >> 1) & 0x3f = 0x20 for a VPS. A count of 1
			// and the unit length follow.
			hvcc[pos++] = (byte) ((arrayCompleteFlag << 7) | ((vps[0] >> 1) & 0x3f));
			BufferUtils.intToByteArray((int) 1, hvcc, pos, 2);
			pos += 2;
			BufferUtils.intToByteArray((int) vps.length, hvcc, pos, 2);
			pos += 2;
			System.arraycopy(vps, 0, hvcc, pos, vps.length);
			pos += vps.length;	
		}

		
		if (ccinfo.psps != null)
		{
			boolean wroteHeader = false;
			for (byte[] sps : ccinfo.psps)
			{
				// Only the first SPS writes the array header. The count is the size of the whole
				// list, and the type comes from that first unit.
				if (!wroteHeader)
				{
					hvcc[pos++] = (byte) ((arrayCompleteFlag << 7) | ((sps[0] >> 1) & 0x3f));
					BufferUtils.intToByteArray(ccinfo.psps.size(), hvcc, pos, 2);
					pos += 2;
					wroteHeader = true;
				}
				
				BufferUtils.intToByteArray((int) sps.length, hvcc, pos, 2);
				pos += 2;
				System.arraycopy(sps, 0, hvcc, pos, sps.length);
				pos += sps.length;					
			}
			
		}
		else if (ccinfo.sps != null)
		{
			byte[] sps = ccinfo.sps;
			hvcc[pos++] = (byte) ((arrayCompleteFlag << 7) | ((sps[0] >> 1) & 0x3f));
			BufferUtils.intToByteArray((int) 1, hvcc, pos, 2);
			pos += 2;
			BufferUtils.intToByteArray((int) sps.length, hvcc, pos, 2);
			pos += 2;
			System.arraycopy(sps, 0, hvcc, pos, sps.length);
			pos += sps.length;	
		}
		
		if (ccinfo.ppss != null)
		{
			boolean wroteHeader = false;
			for (byte[] pps : ccinfo.ppss)
			{
				if (!wroteHeader)
				{
					hvcc[pos++] = (byte) ((arrayCompleteFlag << 7) | ((pps[0] >> 1) & 0x3f));
					BufferUtils.intToByteArray(ccinfo.ppss.size(), hvcc, pos, 2);
					pos += 2;
					wroteHeader = true;
				}
				
				BufferUtils.intToByteArray((int) pps.length, hvcc, pos, 2);
				pos += 2;
				System.arraycopy(pps, 0, hvcc, pos, pps.length);
				pos += pps.length;					
			}

		}
		
		return hvcc;
	}

	
	
    /**
     * Walks the length-prefixed NAL units of one frame and returns an FLV frame type. The result
     * is 2 unless an IDR unit or an access unit delimiter with a recognised third byte is found,
     * and a later match overrides an earlier one. Example with nalUnitLen 4: bytes 00 00 00 03 46
     * 01 10 give size 3, type (0x46>>1)&0x3f = 0x23 (AUD) and third byte 0x10, so the result is 1.
     */
    public final static int extractFrameType(byte[] data, int start, int len, int nalUnitLen)
    {
    	// FLV frame types: 1 = key frame, 2 = inter frame, 3 = disposable inter frame
    	int sampleFrameType = 2;
    	
    	int pos = 0;
    	
    	do
    	{
    		int nalUnitSize = BufferUtils.byteArrayToInt(data, start+pos, nalUnitLen);
    		// A negative size, or a unit that would end past len, stops the walk and keeps the
    		// type found so far.
    		if (nalUnitSize < 0 || ((pos+nalUnitSize+nalUnitLen) > len) )
    			break;
 
    		// The NAL type is bits 1..6 of the first header byte after the length prefix.
    		int nalUnitType = (data[start+pos+nalUnitLen] >> 1)&0x3f;
    		
    		switch(nalUnitType)
    		{
    		case H265Utils.NAL_TYPE_SLICE_AUD:
    			if (nalUnitSize >= 3)
    			{
	        		if (data[start+pos+nalUnitLen+2] == (byte)0x10)
	        			sampleFrameType = 1;
	        		else if (data[start+pos+nalUnitLen+2] == (byte)0x50)
	        			sampleFrameType = 3;   				
    			}
    			break;
    		case H265Utils.NAL_TYPE_SLICE_IDR_19:
    		case H265Utils.NAL_TYPE_SLICE_IDR_20:
    			sampleFrameType = 1;
    		default:
    			break;
    		}
    		
    		// Skips the prefix and the unit to reach the next length field.
    		pos += (nalUnitSize + nalUnitLen);
    	}
    	while(pos < len);

    	return sampleFrameType;
    }
	
	

	/**
	 * Uses 4-byte length prefixes.
	 */
	public final static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int start, int len)
	{
		return extractCodecConfigFromFrame(data, start, len , DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Collects the parameter sets in a frame of length-prefixed NAL units, copying each unit
	 * without its prefix, and returns null when none is found. The first VPS is kept, and a repeat
	 * only logs a warning. Every SPS is appended to psps, with the first also stored in sps, and
	 * every PPS is appended to ppss. The result has the shape codecConfigInfoToHVCC expects.
	 */
	public final static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int start, int len, int nalUnitLen)
	{
		RTPPacketCodecConfigInfo firstFrameCodecInfo = null;
		
		int pos = 0;
		
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, start+pos, nalUnitLen);
			if (nalUnitSize < 0 || ((pos + nalUnitSize + nalUnitLen) > len))
				break;
 
    		int nalUnitType = (data[start+pos+nalUnitLen] >> 1)&0x3f;
    		
    		switch(nalUnitType)
    		{
    		case H265Utils.NAL_TYPE_SLICE_VPS:
    			if (firstFrameCodecInfo == null)
    				firstFrameCodecInfo = new RTPPacketCodecConfigInfo();
    			
    			if (firstFrameCodecInfo.vps == null)
    			{
    				firstFrameCodecInfo.vps = new byte[nalUnitSize];
    				System.arraycopy(data, start+pos+nalUnitLen, firstFrameCodecInfo.vps, 0, nalUnitSize);
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 28 - 17));
    			}
    			break;
    		case H265Utils.NAL_TYPE_SLICE_SPS:
    			if (firstFrameCodecInfo == null)
    				firstFrameCodecInfo = new RTPPacketCodecConfigInfo();

    			byte[] spsNALUnit1a = new byte[nalUnitSize];
    			System.arraycopy(data, start+pos+nalUnitLen, spsNALUnit1a, 0, nalUnitSize);
    			// The first SPS creates the list and is also stored alone in sps, so the non-null
    			// sps check in codecConfigInfoToHVCC passes.
    			if (firstFrameCodecInfo.psps == null)
    			{
    				firstFrameCodecInfo.psps = new ArrayList<byte[]>();
    				firstFrameCodecInfo.sps = spsNALUnit1a;
    			}
    			
    			firstFrameCodecInfo.psps.add(spsNALUnit1a);
    			break;
    		case H265Utils.NAL_TYPE_SLICE_PPS:
    			if (firstFrameCodecInfo == null)
    				firstFrameCodecInfo = new RTPPacketCodecConfigInfo();

    			byte[] ppsNALUnit1a = new byte[nalUnitSize];
    			System.arraycopy(data, start+pos+nalUnitLen, ppsNALUnit1a, 0, nalUnitSize);
    			if (firstFrameCodecInfo.ppss == null)
    				firstFrameCodecInfo.ppss = new ArrayList<byte[]>();
    				
    			firstFrameCodecInfo.ppss.add(ppsNALUnit1a);
    			break;
    		}
    		
    		pos += (nalUnitSize + nalUnitLen);
    	}
    	while(pos < len);
			
    	return firstFrameCodecInfo;
	}
	
	/**
	 * Uses 4-byte length prefixes.
	 */
	public final static void getSEINALUnits(byte[] data, int start, int len, List<IPacketFragment> seiList)
	{
		getSEINALUnits( data,  start,  len, seiList, DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Appends a copy of each prefix or suffix SEI unit, NAL header included, to seiList in stream
	 * order. The list is filled in place and nothing is removed from it. The walk stops at the
	 * first negative or overrunning length.
	 */
	public final static void getSEINALUnits(byte[] data, int start, int len, List<IPacketFragment> seiList, int nalUnitLen)
	{
		int pos = 0;
		
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, start+pos, nalUnitLen);
			if (nalUnitSize < 0 || ((pos + nalUnitSize + nalUnitLen) > len))
				break;
			
    		int nalUnitType = (data[start+pos+nalUnitLen] >> 1)&0x3f;
    		switch(nalUnitType)
    		{
    		case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
    		case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
    			if ((pos+nalUnitLen+nalUnitSize) <= len)
    			{
    				byte[] seiNALUnit = new byte[nalUnitSize];
    				System.arraycopy(data, start+pos+nalUnitLen, seiNALUnit, 0, seiNALUnit.length);
    				seiList.add(new PacketFragment(seiNALUnit, 0, seiNALUnit.length));
    			}
    			break;
    		}
    		pos += (nalUnitSize + nalUnitLen);
		}
		while(pos < len);
	}
	
	
	/**
	 * Uses 4-byte length prefixes.
	 */
	public final static void debugNALUnits(byte[] data, int start, int len)
	{
		debugNALUnits( data,  start,  len, DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Logs the frame length, then each unit's type name and size, and finally a frame type derived
	 * by rules of its own, separate from extractFrameType. It only logs and returns nothing.
	 */
	public final static void debugNALUnits(byte[] data, int start, int len, int nalUnitLen)
	{
		// FLV frame types: 1 = key frame, 2 = inter frame, 3 = disposable inter frame
		int sampleFrameType = 2;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		
		logger.info(Base64.endsWith(-20 - 5, "")+len);
		
		int pos = 0;
		
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, start+pos, nalUnitLen);
			if (nalUnitSize < 0 || ((pos + nalUnitSize + nalUnitLen) > len))
				break;
			
    		int nalUnitType = (data[start+pos+nalUnitLen] >> 1)&0x3f;
    		
    		logger.info(JSON.copyValueOf("", 47 + 82)+nalTypeToString(nalUnitType)+Base64.endsWith(535 / 77, "")+nalUnitSize);
    		
        	switch(nalUnitType)
        	{
        	case H265Utils.NAL_TYPE_SLICE_RASL_9:
        		// Looks at the byte right after the first header byte.
        		if (nalUnitSize >= 2)
        		{
	        		if (data[start+pos+nalUnitLen+1] == (byte)0x10)
	        			sampleFrameType = 1;
	        		else if (data[start+pos+nalUnitLen+1] == (byte)0x50)
	        			sampleFrameType = 3;
        		}
        		break;   				
        	case H265Utils.NAL_TYPE_SLICE_STSA_5:
        		sampleFrameType = 1;
        		break;
        	case H265Utils.NAL_TYPE_SLICE_ORD_1:
        		// derive the frame type from the slice type
        		{
        			// Copies at most 20 bytes after the first header byte, or fewer for a short
        			// unit, so the first slice fields can be read.
        			byte[] bufferdst = new byte[20];
        			byte[] bufsrc = new byte[20];
        			int sz = bufferdst.length;
        			if (sz > (nalUnitSize-1))
        				sz = nalUnitSize-1;
        			
        			System.arraycopy(data, start+pos+nalUnitLen+1, bufferdst, 0, sz);
        		    int destlen = 0;
        		    // check for emulation_prevention_three_byte and disregard this if found
        		    for (int i = 0; i < sz; i++)
        		    {
        		    	// Drops a 0x03 byte that follows two zero bytes in the copied data; for
        		    	// example, 00 00 03 01 becomes 00 00 01. The first two bytes are always
        		    	// kept because they have no two predecessors.
        		    	if (i < 2 || (bufferdst[i] != (byte)0x3))
        		    	{
        		    		bufsrc[destlen] = bufferdst[i];
        		    		destlen++;
        		    	}
        		    	else if ( bufferdst[i-1] == 0 && bufferdst[i-2] == 0)
        		    	{
        		    		continue;
        		    	}
        		    	else
        		    	{
    		    			bufsrc[destlen] = bufferdst[i];
    		    			destlen++;
        		    	}
        		    }
        		    // The reader covers only the destlen bytes left after the removal.
        		    BitReader bitReader = new BitReader(bufsrc, destlen);
        		    
        		    bitReader.readExpGolomb(); // first_mb_in_slice
        		    int slice_type = bitReader.readExpGolomb();
        		    logger.info(Base64.endsWith(-7 - -37, "")+slice_type);
        		    
        		    if (slice_type == 2 || slice_type == 7)
        		    	sampleFrameType = 1;
        		    else if (slice_type == 1 || slice_type == 6)
        		    	sampleFrameType = 3;
        		    
        		}
      		
        	default:
        		break;
        	}
    		
    		pos += (nalUnitSize + nalUnitLen);
		}
		while(pos < len);
		
		logger.info(Base64.endsWith(-27 + 79, "")+FLVUtils.frameTypeToString(sampleFrameType));
	}	
	
    /**
     * Maps each NAL type constant above to a label for logging. Any other value, including
     * reserved types, gets one shared fallback label.
     */
    public static String nalTypeToString(int nalType)
    {
    	// returns string names for nal unit types
    	switch(nalType)
        {
    	case H265Utils.NAL_TYPE_SLICE_ORD_0:
    		return Base64.endsWith(210 / 38, "");
        case H265Utils.NAL_TYPE_SLICE_ORD_1:
            return Base64.endsWith(49 * 15, "");
        case H265Utils.NAL_TYPE_SLICE_TSA_2:
            return Base64.endsWith(1087 / 229, "");
        case H265Utils.NAL_TYPE_SLICE_TSA_3:
            return JSON.copyValueOf("", 33 * 9);
        case H265Utils.NAL_TYPE_SLICE_STSA_4:
            return Base64.endsWith(40 + 72, "");
        case H265Utils.NAL_TYPE_SLICE_STSA_5:
            return JSON.copyValueOf("", -18 - 4);
        case H265Utils.NAL_TYPE_SLICE_RADL_6:
            return Base64.endsWith(888 / 176, "");
        case H265Utils.NAL_TYPE_SLICE_RADL_7:
            return JSON.copyValueOf("", 8 + 109);
        case H265Utils.NAL_TYPE_SLICE_RASL_8:
            return JSON.copyValueOf("", 49 - 46);
        case H265Utils.NAL_TYPE_SLICE_RASL_9:
            return Base64.endsWith(1565 / 252, "");
        case H265Utils.NAL_TYPE_SLICE_BLA_16:
            return JSON.copyValueOf("", 953 / 142);
        case H265Utils.NAL_TYPE_SLICE_BLA_17:
            return Base64.endsWith(17 + 42, "");
        case H265Utils.NAL_TYPE_SLICE_BLA_18:
            return JSON.copyValueOf("", -39 - 17);
        case H265Utils.NAL_TYPE_SLICE_IDR_19:
            return JSON.copyValueOf("", 69 - 15);
        case H265Utils.NAL_TYPE_SLICE_IDR_20:
            return Base64.endsWith(27 * 49, "");
        case H265Utils.NAL_TYPE_SLICE_CRA:
            return JSON.copyValueOf("", 45 + 85);
        case H265Utils.NAL_TYPE_SLICE_VPS:
            return Base64.endsWith(88 - 28, "");
        case H265Utils.NAL_TYPE_SLICE_SPS:
            return Base64.endsWith(846 / 134, "");
        case H265Utils.NAL_TYPE_SLICE_PPS:
            return Base64.endsWith(751 / 159, "");
        case H265Utils.NAL_TYPE_SLICE_AUD:
            return JSON.copyValueOf("", 76 - 14);
        case H265Utils.NAL_TYPE_SLICE_EOS:
            return Base64.endsWith(93 + 29, "");
        case H265Utils.NAL_TYPE_SLICE_EOB:
            return JSON.copyValueOf("", 940 / 167);
        case H265Utils.NAL_TYPE_SLICE_FILLER:
            return Base64.endsWith(236 / 61, "");
        case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
            return Base64.endsWith(-46 - -53, "");
        case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
            return Base64.endsWith(15 * 31, "");            
        }
		return JSON.copyValueOf("", 90 + 20);
    }

}
