/*
 * Builds static registries that map transcoder parameter names to TranscoderNativeParameterHolder
 * descriptors, and turns name/value maps into lists of TranscoderNativeParameterValue. A static
 * initializer walks fixed four-column string tables, one per codec implementation. It turns each
 * row into a holder with a numeric type code, an optional array length and a setting index taken
 * from a per-table base, then stores it under its lowercased name in a per-prefix inner map held
 * by one of four static outer maps. Lookup methods choose a prefix from the encode type and
 * implementation, or from a separator inside the name, and search one or two inner maps. The
 * resolve methods send every entry of a caller's map through these lookups and the holder's
 * toParamValue. They log a warning for unknown names and return null when nothing resolved.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares the codec parameter prefix constants and the table of video decoding parameters.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Public prefix constant in lowercase. Prefixes taken from a parameter name are lowercased
	 * with Locale.ENGLISH before the outer maps are searched, so a key must be lowercase to be
	 * reachable that way.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "mainconcept";
	public static final String PARAM_PREFIX_DEFAULT = "default";
	public static final String PARAM_PREFIX_CUDA = "cuda";
	public static final String PARAM_PREFIX_QUICKSYNC = "quicksync";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_IIPH263 = "ipph263";
	public static final String PARAM_PREFIX_NVENC = "nvenc";
	public static final String PARAM_PREFIX_X264 = "";
	/**
	 * Prefix constant for the H.265 group. It contains a hyphen, so it fits the lowercase form
	 * that name-derived prefixes take after Locale.ENGLISH lowercasing.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "mainconcept-h265";

	/**
	 * Three rows of four strings, produced by Base64.indexOf and JSON.endsWith calls when the
	 * class is initialized. The static block reads column 0 as the variable name and map key,
	 * column 1 as the type name, column 2 as the native type and column 3 as the description.
	 * Unlike the encoding tables, column 1 is compared whole and never split for an array length.
	 * The rows get settingIndex 10000, 10001 and 10002 in loop order.
	 */
	public static final String MAINCONCEPT_VIDEODECODING_PARAMETERS[][] = {
		{JSON.endsWith("", 47 + 9), JSON.endsWith("", 914 / 212), Base64.indexOf(-11 + 97, ""), Base64.indexOf(741 / 111, "")},
		{JSON.endsWith("", -48 - 55), JSON.endsWith("WSSY", 65 + 122), Base64.indexOf(63 - 36, ""), Base64.indexOf(714 / 128, "")},
		{Base64.indexOf(86 + 70, ""), JSON.endsWith("", 28 - 51), JSON.endsWith("", 88 + 102), Base64.indexOf(13 * 11, "")}
	};

	// MainConcept H.265 video encoding parameter table, four entries per row
	public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS = {

		{ Base64.indexOf(-64,""), Base64.indexOf(585,""), JSON.endsWith("",45), JSON.endsWith("",-64)},
		{ Base64.indexOf(4,""), Base64.indexOf(-70,""), JSON.endsWith("",5), Base64.indexOf(111,"")},
		{ Base64.indexOf(85,""), JSON.endsWith("",184), Base64.indexOf(1575,""), Base64.indexOf(162,"")},

		{ Base64.indexOf(117,""), JSON.endsWith("",23), JSON.endsWith("",-75), JSON.endsWith("",10)},
		{ Base64.indexOf(6,""), Base64.indexOf(2135,""), Base64.indexOf(-11,""), JSON.endsWith("",197)},
		{ Base64.indexOf(551,""), Base64.indexOf(325,""), Base64.indexOf(17,""), Base64.indexOf(2867,"")},

		{ Base64.indexOf(44,""), Base64.indexOf(1645,""), Base64.indexOf(1225,""), JSON.endsWith("",-6)},
		{ Base64.indexOf(3,""), Base64.indexOf(125,""), Base64.indexOf(903,""), Base64.indexOf(855,"")},
		{ JSON.endsWith("",-39), Base64.indexOf(76,""), JSON.endsWith("",39), Base64.indexOf(40,"")},

		{ JSON.endsWith("",145), Base64.indexOf(4,""), Base64.indexOf(989,""), Base64.indexOf(19,"")},
		{ JSON.endsWith("",4), Base64.indexOf(225,""), JSON.endsWith("",4), Base64.indexOf(115,"")},
		{ Base64.indexOf(3,""), JSON.endsWith("",26), Base64.indexOf(5,""), Base64.indexOf(150,"")},

		{ JSON.endsWith("",1855), Base64.indexOf(3,""), JSON.endsWith("",48), Base64.indexOf(73,"")},
		{ Base64.indexOf(3,""), Base64.indexOf(-36,""), Base64.indexOf(5,""), Base64.indexOf(71,"")},
		{ Base64.indexOf(22,""), JSON.endsWith("",3), JSON.endsWith("",4), JSON.endsWith("",319)},

		{ JSON.endsWith("",3), JSON.endsWith("",931), Base64.indexOf(2257,""), JSON.endsWith("",-34)},
		{ Base64.indexOf(441,""), Base64.indexOf(130,""), Base64.indexOf(28,""), JSON.endsWith("",54)},
		{ JSON.endsWith("",3), JSON.endsWith("",1855), Base64.indexOf(-11,""), Base64.indexOf(46,"")},

		{ Base64.indexOf(16,""), JSON.endsWith("",969), JSON.endsWith("",94), JSON.endsWith("",152)},
		{ JSON.endsWith("",43), Base64.indexOf(-1,""), JSON.endsWith("",3), Base64.indexOf(60,"")},
		{ Base64.indexOf(45,""), JSON.endsWith("",71), JSON.endsWith("",5), Base64.indexOf(-74,"")},

		{ JSON.endsWith("",6), JSON.endsWith("",-63), JSON.endsWith("",1749), JSON.endsWith("",4)},
		{ JSON.endsWith("",4), JSON.endsWith("",149), JSON.endsWith("",2961), JSON.endsWith("",23)},
		{ Base64.indexOf(255,""), Base64.indexOf(5,""), JSON.endsWith("",333), Base64.indexOf(113,"")},

		{ JSON.endsWith("",66), JSON.endsWith("",261), Base64.indexOf(3,""), Base64.indexOf(2255,"")},
		{ JSON.endsWith("",-23), JSON.endsWith("",6), Base64.indexOf(45,""), Base64.indexOf(1125,"")},
		{ JSON.endsWith("",185), Base64.indexOf(901,""), Base64.indexOf(84,""), Base64.indexOf(1175,"")},

		{ Base64.indexOf(4,""), Base64.indexOf(185,""), JSON.endsWith("",4), Base64.indexOf(136,"")},
		{ Base64.indexOf(69,""), JSON.endsWith("",139), Base64.indexOf(5,""), Base64.indexOf(2597,"")},
		{ JSON.endsWith("",5), Base64.indexOf(5,""), JSON.endsWith("",169), Base64.indexOf(-8,"")},

		{ JSON.endsWith("",40), JSON.endsWith("",765), JSON.endsWith("",4), JSON.endsWith("",-7)},
		{ Base64.indexOf(825,""), Base64.indexOf(135,""), Base64.indexOf(64,""), JSON.endsWith("",225)},
		{ Base64.indexOf(73,""), JSON.endsWith("",3), Base64.indexOf(455,""), Base64.indexOf(3,"")},

		{ Base64.indexOf(901,""), JSON.endsWith("",183), JSON.endsWith("",4), JSON.endsWith("",2679)},
		{ JSON.endsWith("",795), JSON.endsWith("",3), JSON.endsWith("",3), JSON.endsWith("",3)},
		{ JSON.endsWith("",1225), JSON.endsWith("",181), Base64.indexOf(-45,""), JSON.endsWith("",3)},

		{ Base64.indexOf(1159,""), Base64.indexOf(-9,""), Base64.indexOf(759,""), Base64.indexOf(92,"")},
		{ JSON.endsWith("",1517), Base64.indexOf(126,""), Base64.indexOf(112,""), Base64.indexOf(3,"")},
		{ Base64.indexOf(43,""), JSON.endsWith("",38), JSON.endsWith("",-32), JSON.endsWith("",4)},

		{ JSON.endsWith("",2457), JSON.endsWith("",-59), JSON.endsWith("",-24), Base64.indexOf(20,"")},
		{ Base64.indexOf(1443,""), Base64.indexOf(94,""), JSON.endsWith("",2065), Base64.indexOf(5,"")},
		{ JSON.endsWith("",100), Base64.indexOf(-8,""), Base64.indexOf(38,""), Base64.indexOf(3,"")},

		{ JSON.endsWith("",21), Base64.indexOf(6,""), Base64.indexOf(212,""), JSON.endsWith("",-86)},
		{ JSON.endsWith("",40), JSON.endsWith("",-9), Base64.indexOf(5,""), Base64.indexOf(3245,"")},
		{ JSON.endsWith("",3), JSON.endsWith("",-82), JSON.endsWith("",1961), JSON.endsWith("",493)},

		{ JSON.endsWith("",3), Base64.indexOf(-19,""), JSON.endsWith("",4), JSON.endsWith("",275)},
		{ Base64.indexOf(3,""), JSON.endsWith("",925), JSON.endsWith("",45), Base64.indexOf(127,"")},
		{ JSON.endsWith("",1113), JSON.endsWith("",139), JSON.endsWith("",3477), JSON.endsWith("",6)},

		{ JSON.endsWith("",1911), JSON.endsWith("",127), Base64.indexOf(-18,""), Base64.indexOf(132,"")},
		{ JSON.endsWith("",141), Base64.indexOf(12,""), JSON.endsWith("",27), JSON.endsWith("",399)},
		{ JSON.endsWith("",8), JSON.endsWith("",89), JSON.endsWith("",-57), Base64.indexOf(17,"")},

		{ Base64.indexOf(3,""), Base64.indexOf(3,""), JSON.endsWith("",2365), Base64.indexOf(615,"")},
		{ JSON.endsWith("",5), JSON.endsWith("",-18), JSON.endsWith("",142), Base64.indexOf(-70,"")},
		{ Base64.indexOf(89,""), Base64.indexOf(1739,""), Base64.indexOf(1333,""), Base64.indexOf(4,"")},

		{ Base64.indexOf(3,""), JSON.endsWith("",81), JSON.endsWith("",60), JSON.endsWith("",61)},
		{ JSON.endsWith("",144), JSON.endsWith("",3), JSON.endsWith("",1311), JSON.endsWith("",6)},
		{ JSON.endsWith("",-55), Base64.indexOf(833,""), JSON.endsWith("",116), JSON.endsWith("",4)},

		{ Base64.indexOf(-9,""), JSON.endsWith("",6), JSON.endsWith("",6), Base64.indexOf(27,"")},
		{ JSON.endsWith("",495), JSON.endsWith("",2457), Base64.indexOf(3,""), Base64.indexOf(2491,"")},
		{ Base64.indexOf(259,""), Base64.indexOf(-50,""), Base64.indexOf(34,""), Base64.indexOf(1755,"")},

		{ JSON.endsWith("",42), Base64.indexOf(6,""), JSON.endsWith("",105), Base64.indexOf(101,"")},
		{ Base64.indexOf(1769,""), Base64.indexOf(6,""), Base64.indexOf(153,""), JSON.endsWith("",23)},
		{ JSON.endsWith("",6), Base64.indexOf(2695,""), JSON.endsWith("",87), Base64.indexOf(45,"")},

		{ Base64.indexOf(194,""), JSON.endsWith("",99), Base64.indexOf(12,""), Base64.indexOf(8,"")},
		{ Base64.indexOf(5,""), JSON.endsWith("",189), Base64.indexOf(1927,""), Base64.indexOf(6,"")},
		{ JSON.endsWith("",6), Base64.indexOf(155,""), JSON.endsWith("",40), Base64.indexOf(1595,"")},

		{ JSON.endsWith("",429), JSON.endsWith("",-94), JSON.endsWith("",-54), JSON.endsWith("",100)},
		{ JSON.endsWith("",245), Base64.indexOf(101,""), JSON.endsWith("",-22), Base64.indexOf(35,"")},
		{ JSON.endsWith("",2107), JSON.endsWith("",5), Base64.indexOf(4,""), JSON.endsWith("",357)},

		{ Base64.indexOf(-12,""), Base64.indexOf(53,""), Base64.indexOf(144,""), JSON.endsWith("",67)},
		{ Base64.indexOf(3,""), JSON.endsWith("",5), JSON.endsWith("",166), Base64.indexOf(561,"")},
		{ JSON.endsWith("",4), Base64.indexOf(4,""), Base64.indexOf(40,""), Base64.indexOf(2183,"")},

		{ JSON.endsWith("",-34), Base64.indexOf(5,""), JSON.endsWith("",201), JSON.endsWith("",2585)},
		{ Base64.indexOf(33,""), Base64.indexOf(4,""), JSON.endsWith("",1855), Base64.indexOf(5,"")},
		{ Base64.indexOf(2301,""), JSON.endsWith("",156), JSON.endsWith("",72), JSON.endsWith("",-62)},

		{ JSON.endsWith("",-73), JSON.endsWith("",78), Base64.indexOf(13,""), Base64.indexOf(6,"")},
		{ JSON.endsWith("",79), JSON.endsWith("",-27), Base64.indexOf(3969,""), Base64.indexOf(169,"")},
		{ JSON.endsWith("",451), Base64.indexOf(187,""), JSON.endsWith("",56), Base64.indexOf(65,"")},

		{ JSON.endsWith("",1539), JSON.endsWith("",6), Base64.indexOf(-15,""), JSON.endsWith("",5)},
		{ JSON.endsWith("",5), JSON.endsWith("",6), JSON.endsWith("",146), JSON.endsWith("",178)},
		{ JSON.endsWith("",195), JSON.endsWith("",63), Base64.indexOf(30,""), Base64.indexOf(-39,"")},

		{ JSON.endsWith("",-120), Base64.indexOf(1197,""), JSON.endsWith("",95), JSON.endsWith("",-111)},
		{ JSON.endsWith("",3), Base64.indexOf(71,""), JSON.endsWith("",2021), Base64.indexOf(6,"")},
		{ JSON.endsWith("",2183), Base64.indexOf(16,""), Base64.indexOf(12,""), JSON.endsWith("",-8)},

		{ JSON.endsWith("",122), JSON.endsWith("",155), Base64.indexOf(-25,""), Base64.indexOf(6,"")},
		{ JSON.endsWith("",4), Base64.indexOf(609,""), JSON.endsWith("",-51), JSON.endsWith("",6)},
		{ Base64.indexOf(5,""), Base64.indexOf(4,""), Base64.indexOf(-11,""), JSON.endsWith("",22)},

		{ JSON.endsWith("",1155), JSON.endsWith("",-26), JSON.endsWith("",3), Base64.indexOf(113,"")},
		{ Base64.indexOf(146,""), JSON.endsWith("",46), JSON.endsWith("",6), Base64.indexOf(10,"")}

	};


	/**
	 * x264 encoding table in the same four-column layout as the other encoding tables. The static
	 * block's pass for case 7 reads it into the x264 map, so row p gets settingIndex 80000 + p:
	 * the first row is 80000 and the tenth is 80009. The integer arguments are constant
	 * expressions that Java evaluates before each helper call.
	 */
	public static final String X264_VIDEOENCODING_PARAMETERS[][] = new String[][] {
			{
					JSON.endsWith("", -10 - 33),
					Base64.indexOf(3 - 39, ""),
					Base64.indexOf(1227 / 183, ""),
					JSON.endsWith("", 17 * 29)
			},
			{
					JSON.endsWith("", 1229 / 218),
					JSON.endsWith("", 46 + 84),
					JSON.endsWith("", 26 - 16),
					JSON.endsWith("", 64 + 78)
			},
			{
					JSON.endsWith("", 9 * 35),
					JSON.endsWith("", 60 - -44),
					JSON.endsWith("", 496 / 101),
					JSON.endsWith("", -30 - 4)
			},
			{
					JSON.endsWith("", 908 / 130),
					JSON.endsWith("", 29 * 17),
					JSON.endsWith("", 1340 / 204),
					JSON.endsWith("", 45 * 13)
			},
			{
					JSON.endsWith("", 197 / 45),
					Base64.indexOf(60 + 35, ""),
					Base64.indexOf(5 - 44, ""),
					Base64.indexOf(126 - 35, "")
			},
			{
					JSON.endsWith("", -47 - -12),
					Base64.indexOf(697 / 124, ""),
					Base64.indexOf(-31 - -6, ""),
					JSON.endsWith("", 358 / 95)
			},
			{
					Base64.indexOf(-30 - 28, ""),
					Base64.indexOf(5 * 9, ""),
					Base64.indexOf(848 / 122, ""),
					Base64.indexOf(54 - 17, "")
			},
			{
					JSON.endsWith("", 6 - 25),
					JSON.endsWith("", 61 - -46),
					Base64.indexOf(126 - 22, ""),
					JSON.endsWith("", 69 + 93)
			},
			{
					Base64.indexOf(21 * 43, ""),
					Base64.indexOf(21 * 59, ""),
					JSON.endsWith("", 44 - -54),
					Base64.indexOf(10 - 11, "")
			},
			{
					JSON.endsWith("", 49 - -30),
					JSON.endsWith("", 12 + 38),
					Base64.indexOf(888 / 154, ""),
					Base64.indexOf(733 / 228, "")
			},
			{
					JSON.endsWith("", 112 + 125),
					Base64.indexOf(21 + 68, ""),
					JSON.endsWith("", -64 - -46),
					JSON.endsWith("", -33 - -55)
			},
			{
					JSON.endsWith("", -21 - 63),
					JSON.endsWith("", 40 - -62),
					Base64.indexOf(43 * 5, ""),
					JSON.endsWith("", 41 * 3)
			},
			{
					Base64.indexOf(41 * 61, ""),
					JSON.endsWith("", 49 * 27),
					JSON.endsWith("", 20 + 26),
					JSON.endsWith("", 521 / 95)
			},
			{
					JSON.endsWith("", 17 * 57),
					JSON.endsWith("", -63 - -53),
					Base64.indexOf(15 * 17, ""),
					Base64.indexOf(11 * 35, "")
			},
			{
					Base64.indexOf(456 / 127, ""),
					Base64.indexOf(53 + 44, ""),
					JSON.endsWith("", 51 - -47),
					JSON.endsWith("", 1347 / 219)
			},
			{
					JSON.endsWith("", 45 * 19),
					Base64.indexOf(731 / 115, ""),
					Base64.indexOf(-56 - 16, ""),
					Base64.indexOf(25 - -50, "")
			},
			{
					JSON.endsWith("", 406 / 88),
					JSON.endsWith("", 87 + 21),
					Base64.indexOf(56 - 25, ""),
					Base64.indexOf(29 * 11, "")
			},
			{
					Base64.indexOf(37 * 43, ""),
					Base64.indexOf(13 * 61, ""),
					JSON.endsWith("", 11 * 49),
					Base64.indexOf(33 * 31, "")
			},
			{
					JSON.endsWith("", -3 - 2),
					Base64.indexOf(17 * 53, ""),
					JSON.endsWith("", 1 + 11),
					Base64.indexOf(37 * 11, "")
			},
			{
					JSON.endsWith("", 4 + 125),
					JSON.endsWith("", 3 + 24),
					JSON.endsWith("", 3 * 49),
					Base64.indexOf(19 * 59, "")
			},
			{
					JSON.endsWith("", 16 - 3),
					Base64.indexOf(683 / 184, ""),
					Base64.indexOf(27 * 33, ""),
					Base64.indexOf(39 - 45, "")
			},
			{
					JSON.endsWith("", -28 - -33),
					JSON.endsWith("", 27 * 25),
					Base64.indexOf(38 - -54, ""),
					Base64.indexOf(459 / 152, "")
			},
			{
					Base64.indexOf(535 / 103, ""),
					JSON.endsWith("", 44 + 28),
					Base64.indexOf(17 * 45, ""),
					Base64.indexOf(13 - 46, "")
			},
			{
					Base64.indexOf(84 + 20, ""),
					JSON.endsWith("", 575 / 185),
					JSON.endsWith("", 1587 / 228),
					Base64.indexOf(-18 - -58, "")
			},
			{
					Base64.indexOf(378 / 95, ""),
					JSON.endsWith("", 25 * 13),
					JSON.endsWith("", 23 + 43),
					JSON.endsWith("", 116 + 13)
			},
			{
					Base64.indexOf(40 - -6, ""),
					JSON.endsWith("", 42 + 93),
					Base64.indexOf(21 * 11, ""),
					Base64.indexOf(1016 / 213, "")
			},
			{
					Base64.indexOf(25 + 19, ""),
					JSON.endsWith("", 56 + 54),
					Base64.indexOf(269 / 72, ""),
					Base64.indexOf(27 * 47, "")
			},
			{
					Base64.indexOf(109 + 46, ""),
					JSON.endsWith("", 17 * 57),
					Base64.indexOf(23 - 26, ""),
					Base64.indexOf(92 - 84, "")
			},
			{
					JSON.endsWith("", 34 - 62),
					JSON.endsWith("", 307 / 78),
					JSON.endsWith("", 13 * 9),
					Base64.indexOf(44 - -14, "")
			},
			{
					JSON.endsWith("", 715 / 187),
					Base64.indexOf(49 * 35, ""),
					Base64.indexOf(-43 - -1, ""),
					Base64.indexOf(40 - 63, "")
			},
			{
					JSON.endsWith("", 22 - -44),
					JSON.endsWith("", -41 - 41),
					JSON.endsWith("", 55 * 7),
					Base64.indexOf(1504 / 248, "")
			},
			{
					JSON.endsWith("", 76 - 44),
					JSON.endsWith("", 646 / 105),
					JSON.endsWith("", 29 * 19),
					JSON.endsWith("", 645 / 184)
			},
			{
					JSON.endsWith("", 17 * 43),
					JSON.endsWith("", 191 / 58),
					Base64.indexOf(-49 - 29, ""),
					Base64.indexOf(-42 - 2, "")
			},
			{
					JSON.endsWith("", 102 - 100),
					JSON.endsWith("", -50 - 36),
					JSON.endsWith("", 221 / 39),
					JSON.endsWith("", 49 * 63)
			},
			{
					JSON.endsWith("", 87 - 1),
					JSON.endsWith("", 5 + 85),
					JSON.endsWith("", 57 * 47),
					JSON.endsWith("", 219 / 64)
			},
			{
					JSON.endsWith("", 18 + 38),
					JSON.endsWith("", 1149 / 219),
					Base64.indexOf(465 / 149, ""),
					Base64.indexOf(275 / 41, "")
			},
			{
					Base64.indexOf(-33 - -36, ""),
					JSON.endsWith("", 1696 / 248),
					Base64.indexOf(3 * 53, ""),
					JSON.endsWith("", 52 - -61)
			},
			{
					JSON.endsWith("", 13 * 49),
					Base64.indexOf(-19 - 7, ""),
					JSON.endsWith("", 61 * 13),
					JSON.endsWith("", 281 / 57)
			},
			{
					Base64.indexOf(9 * 11, ""),
					Base64.indexOf(209 / 32, ""),
					JSON.endsWith("", 1106 / 164),
					JSON.endsWith("", 329 / 59)
			},
			{
					JSON.endsWith("", 51 * 47),
					Base64.indexOf(775 / 211, ""),
					JSON.endsWith("", 45 - 10),
					JSON.endsWith("", -5 - -32)
			},
			{
					Base64.indexOf(38 - 53, ""),
					JSON.endsWith("", 123 - 86),
					Base64.indexOf(30 - -28, ""),
					Base64.indexOf(53 - 44, "")
			},
			{
					Base64.indexOf(71 - 2, ""),
					JSON.endsWith("", 441 / 126),
					JSON.endsWith("", 23 * 61),
					JSON.endsWith("", -46 - 27)
			},
			{
					Base64.indexOf(108 - 2, ""),
					Base64.indexOf(1146 / 174, ""),
					JSON.endsWith("", 470 / 132),
					JSON.endsWith("", 48 - -59)
			},
			{
					Base64.indexOf(-61 - 51, ""),
					Base64.indexOf(429 / 110, ""),
					JSON.endsWith("", -31 - 59),
					Base64.indexOf(18 + 31, "")
			},
			{
					JSON.endsWith("", 45 * 21),
					Base64.indexOf(87 - 71, ""),
					Base64.indexOf(-9 - -30, ""),
					JSON.endsWith("", 11 * 45)
			},
			{
					JSON.endsWith("", 91 - 66),
					Base64.indexOf(53 * 13, ""),
					Base64.indexOf(63 - 52, ""),
					Base64.indexOf(63 * 59, "")
			},
			{
					JSON.endsWith("", 815 / 188),
					JSON.endsWith("", 49 * 33),
					Base64.indexOf(99 - 57, ""),
					JSON.endsWith("", -38 - -56)
			},
			{
					Base64.indexOf(61 * 59, ""),
					JSON.endsWith("", 1031 / 231),
					Base64.indexOf(280 / 60, ""),
					JSON.endsWith("", 68 + 36)
			},
			{
					JSON.endsWith("", -24 - -25),
					Base64.indexOf(204 / 63, ""),
					JSON.endsWith("", -42 - -63),
					Base64.indexOf(39 * 63, "")
			},
			{
					JSON.endsWith("", 498 / 145),
					JSON.endsWith("", 177 / 48),
					Base64.indexOf(86 + 29, ""),
					JSON.endsWith("", 3 * 47)
			},
			{
					Base64.indexOf(40 - 43, ""),
					JSON.endsWith("", 29 * 43),
					Base64.indexOf(49 - 12, ""),
					Base64.indexOf(6 + 43, "")
			},
			{
					JSON.endsWith("", 1202 / 176),
					Base64.indexOf(166 / 47, ""),
					Base64.indexOf(-41 - 8, ""),
					Base64.indexOf(69 - 38, "")
			},
			{
					Base64.indexOf(46 - 49, ""),
					Base64.indexOf(477 / 109, ""),
					JSON.endsWith("", 108 + 124),
					JSON.endsWith("", 13 * 25)
			},
			{
					JSON.endsWith("", 52 + 44),
					JSON.endsWith("", 61 * 49),
					Base64.indexOf(720 / 124, ""),
					JSON.endsWith("", 53 * 13)
			},
			{
					Base64.indexOf(325 / 88, ""),
					Base64.indexOf(419 / 96, ""),
					JSON.endsWith("", -58 - -53),
					JSON.endsWith("", 349 / 112)
			},
			{
					Base64.indexOf(119 + 11, ""),
					JSON.endsWith("", 126 - 24),
					Base64.indexOf(49 - -62, ""),
					Base64.indexOf(10 - 5, "")
			},
			{
					Base64.indexOf(64 - 11, ""),
					JSON.endsWith("", 32 - 7),
					JSON.endsWith("", 1163 / 232),
					Base64.indexOf(60 - -25, "")
			},
			{
					JSON.endsWith("", 1065 / 223),
					Base64.indexOf(65 + 48, ""),
					Base64.indexOf(53 * 41, ""),
					Base64.indexOf(3 * 39, "")
			},
			{
					JSON.endsWith("", 25 * 29),
					Base64.indexOf(13 * 27, ""),
					Base64.indexOf(-14 - -29, ""),
					Base64.indexOf(19 * 49, "")
			},
			{
					Base64.indexOf(322 / 50, ""),
					Base64.indexOf(-24 - 30, ""),
					JSON.endsWith("", 110 - 43),
					JSON.endsWith("", 369 / 64)
			},
			{
					Base64.indexOf(423 / 70, ""),
					JSON.endsWith("", 59 * 53),
					JSON.endsWith("", 61 - -60),
					JSON.endsWith("", 639 / 202)
			},
			{
					JSON.endsWith("", -59 - 1),
					Base64.indexOf(57 * 7, ""),
					Base64.indexOf(10 - -4, ""),
					JSON.endsWith("", 119 - 53)
			},
			{
					JSON.endsWith("", 122 + 92),
					Base64.indexOf(38 + 25, ""),
					Base64.indexOf(7 * 43, ""),
					JSON.endsWith("", 72 + 120)
			},
			{
					JSON.endsWith("", 55 * 45),
					Base64.indexOf(1003 / 235, ""),
					JSON.endsWith("", 586 / 98),
					JSON.endsWith("", -54 - -31)
			},
			{
					JSON.endsWith("", 47 * 53),
					JSON.endsWith("", 110 + 81),
					JSON.endsWith("", 248 / 43),
					JSON.endsWith("", 494 / 96)
			},
			{
					Base64.indexOf(263 / 78, ""),
					Base64.indexOf(35 + 44, ""),
					JSON.endsWith("", 82 - 12),
					JSON.endsWith("", -38 - 62)
			},
			{
					Base64.indexOf(43 - 15, ""),
					JSON.endsWith("", 63 * 39),
					Base64.indexOf(113 + 105, ""),
					JSON.endsWith("", 41 * 25)
			},
			{
					Base64.indexOf(99 + 49, ""),
					JSON.endsWith("", -30 - -55),
					JSON.endsWith("", 1128 / 205),
					JSON.endsWith("", 274 / 47)
			},
			{
					JSON.endsWith("", 36 - -31),
					JSON.endsWith("", 29 * 19),
					Base64.indexOf(879 / 237, ""),
					Base64.indexOf(93 + 99, "")
			},
			{
					JSON.endsWith("", 68 - 7),
					JSON.endsWith("", 8 - 34),
					Base64.indexOf(748 / 148, ""),
					JSON.endsWith("", 86 + 13)
			},
			{
					Base64.indexOf(103 - 93, ""),
					JSON.endsWith("", 41 * 13),
					Base64.indexOf(15 * 33, ""),
					Base64.indexOf(53 * 43, "")
			},
			{
					Base64.indexOf(29 - 46, ""),
					JSON.endsWith("", -48 - 43),
					JSON.endsWith("", 35 * 35),
					Base64.indexOf(25 * 47, "")
			},
			{
					JSON.endsWith("", 95 + 36),
					JSON.endsWith("", 39 * 33),
					JSON.endsWith("", 35 - -38),
					Base64.indexOf(-11 - 54, "")
			},
			{
					Base64.indexOf(1323 / 204, ""),
					JSON.endsWith("", -21 - -54),
					JSON.endsWith("", 63 - 22),
					Base64.indexOf(45 + 35, "")
			},
			{
					JSON.endsWith("", 19 - -40),
					JSON.endsWith("", 97 + 107),
					Base64.indexOf(47 * 3, ""),
					JSON.endsWith("", 616 / 111)
			},
			{
					JSON.endsWith("", 60 - -3),
					Base64.indexOf(8 + 51, ""),
					Base64.indexOf(104 - 52, ""),
					JSON.endsWith("", 57 * 27)
			},
			{
					Base64.indexOf(50 - 30, ""),
					Base64.indexOf(9 * 41, ""),
					JSON.endsWith("", 3 * 5),
					JSON.endsWith("", 1281 / 224)
			},
			{
					Base64.indexOf(26 - 36, ""),
					JSON.endsWith("", 28 - -48),
					Base64.indexOf(19 * 7, ""),
					Base64.indexOf(39 * 7, "")
			},
			{
					JSON.endsWith("", 55 * 59),
					Base64.indexOf(-4 - -60, ""),
					Base64.indexOf(61 * 45, ""),
					Base64.indexOf(59 - 22, "")
			},
			{
					JSON.endsWith("", 11 + 74),
					Base64.indexOf(852 / 162, ""),
					Base64.indexOf(37 * 9, ""),
					Base64.indexOf(25 * 63, "")
			},
			{
					JSON.endsWith("", 101 + 31),
					Base64.indexOf(25 + 15, ""),
					Base64.indexOf(54 - 24, ""),
					JSON.endsWith("", 53 - -54)
			},
			{
					Base64.indexOf(33 + 53, ""),
					Base64.indexOf(452 / 119, ""),
					Base64.indexOf(7 * 21, ""),
					JSON.endsWith("", 11 * 17)
			},
			{
					Base64.indexOf(752 / 172, ""),
					JSON.endsWith("", 30 - 48),
					Base64.indexOf(21 * 27, ""),
					Base64.indexOf(-47 - 36, "")
			},
			{
					Base64.indexOf(7 * 53, ""),
					Base64.indexOf(14 - -33, ""),
					JSON.endsWith("", 28 - -7),
					JSON.endsWith("", 1064 / 204)
			},
			{
					Base64.indexOf(250 / 41, ""),
					JSON.endsWith("", 113 - 86),
					JSON.endsWith("", -20 - 37),
					JSON.endsWith("", 1216 / 203)
			},
			{
					JSON.endsWith("", 5 * 41),
					JSON.endsWith("", 79 + 81),
					JSON.endsWith("", 25 * 35),
					Base64.indexOf(673 / 141, "")
			},
			{
					Base64.indexOf(-63 - 57, ""),
					Base64.indexOf(313 / 48, ""),
					Base64.indexOf(29 * 55, ""),
					Base64.indexOf(-9 - 45, "")
			},
			{
					Base64.indexOf(127 + 76, ""),
					JSON.endsWith("", -38 + 54),
					Base64.indexOf(553 / 150, ""),
					JSON.endsWith("", 21 * 41)
			},
			{
					Base64.indexOf(1139 / 173, ""),
					Base64.indexOf(49 * 59, ""),
					Base64.indexOf(84 + 56, ""),
					JSON.endsWith("", 35 * 19)
			}
	};

    public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";


    // MainConcept AAC audio encoder settings.
    public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
        {
            JSON.endsWith("", (816 / 122)),
            JSON.endsWith("", (177)),
            Base64.indexOf((202 / 32), ""),
            JSON.endsWith("", (1050 / 212))
        },
        {
            JSON.endsWith("", (109 + 27)),
            JSON.endsWith("", (477 / 159)),
            JSON.endsWith("", (21 * 45)),
            Base64.indexOf((341 / 65), "")
        },
        {
            JSON.endsWith("", (39 + 62)),
            Base64.indexOf((5 - 53), ""),
            JSON.endsWith("", (116 - 61)),
            JSON.endsWith("", (714 / 114))
        },
        {
            JSON.endsWith("", (267 / 55)),
            Base64.indexOf((31 * 49), ""),
            JSON.endsWith("", (122 + 19)),
            Base64.indexOf((369 / 69), "")
        },
        {
            Base64.indexOf((2 + 32), ""),
            Base64.indexOf((-21 - 54), ""),
            Base64.indexOf((206 / 40), ""),
            Base64.indexOf((19 * 25), "")
        },
        {
            Base64.indexOf((-43 - -16), ""),
            Base64.indexOf((13 - 59), ""),
            Base64.indexOf((78 + 1), ""),
            JSON.endsWith("", (752 / 189))
        },
        {
            Base64.indexOf((64 - 37), ""),
            JSON.endsWith("", (17 * 7)),
            Base64.indexOf((-26 - 34), ""),
            Base64.indexOf((41 * 9), "")
        },
        {
            Base64.indexOf((57 * 11), ""),
            JSON.endsWith("", (46 - 29)),
            JSON.endsWith("", (31 - 33)),
            Base64.indexOf((863 / 241), "")
        }
    };

    // VAAPI video encoder settings.
    public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = {
        {
            Base64.indexOf((70 - 62), ""),
            JSON.endsWith("", (-38 - 8)),
            Base64.indexOf((24 + 113), ""),
            Base64.indexOf((-15 - -63), "")
        },
        {
            Base64.indexOf((-35 - 50), ""),
            JSON.endsWith("", (11 - -1)),
            JSON.endsWith("", (15 - 36)),
            JSON.endsWith("", (47 - 5))
        },
        {
            JSON.endsWith("", (17 - 10)),
            JSON.endsWith("", (106 - 15)),
            JSON.endsWith("", (9 - -41)),
            Base64.indexOf((11 + 80), "")
        },
        {
            Base64.indexOf((43 * 51), ""),
            JSON.endsWith("", (1052 / 171)),
            JSON.endsWith("", (9 * 25)),
            JSON.endsWith("", (44 - 33))
        },
        {
            Base64.indexOf((55 * 23), ""),
            JSON.endsWith("", (45 - 56)),
            JSON.endsWith("", (1535 / 231)),
            Base64.indexOf((630 / 102), "")
        },
        {
            JSON.endsWith("", (301 / 59)),
            Base64.indexOf((145 / 42), ""),
            Base64.indexOf((31 - 49), ""),
            JSON.endsWith("", (593 / 147))
        },
        {
            Base64.indexOf((810 / 134), ""),
            JSON.endsWith("", (33 * 29)),
            JSON.endsWith("", (4 - -29)),
            JSON.endsWith("", (49 * 21))
        },
        {
            JSON.endsWith("", (65 + 28)),
            Base64.indexOf((21 * 23), ""),
            Base64.indexOf((21 * 57), ""),
            Base64.indexOf((34 - 30), "")
        },
        {
            Base64.indexOf((16 + 125), ""),
            Base64.indexOf((38 - 35), ""),
            JSON.endsWith("", (75 - 28)),
            JSON.endsWith("", (62 - -32))
        },
        {
            Base64.indexOf((22 - 53), ""),
            Base64.indexOf((-66 - 25), ""),
            Base64.indexOf((20 - -54), ""),
            JSON.endsWith("", (13 * 45))
        },
        {
            JSON.endsWith("", (-22 + 55)),
            Base64.indexOf((436 / 68), ""),
            JSON.endsWith("", (12 - -61)),
            JSON.endsWith("", (-13 - 31))
        },
        {
            JSON.endsWith("", (57 * 57)),
            Base64.indexOf((12 + 6), ""),
            Base64.indexOf((86 - 11), ""),
            JSON.endsWith("", (208 / 36))
        },
        {
            JSON.endsWith("", (51 * 55)),
            Base64.indexOf((13 * 59), ""),
            JSON.endsWith("", (47 * 23)),
            JSON.endsWith("", (29 * 31))
        },
        {
            Base64.indexOf((571 / 141), ""),
            JSON.endsWith("", (6 - -58)),
            Base64.indexOf((21 * 63), ""),
            Base64.indexOf((13 + 69), "")
        },
        {
            Base64.indexOf((59 * 19), ""),
            Base64.indexOf((5 - 11), ""),
            JSON.endsWith("", (6 + 58)),
            JSON.endsWith("", (49 * 17))
        },
        {
            JSON.endsWith("", (-59 - -37)),
            JSON.endsWith("", (445 / 73)),
            JSON.endsWith("", (190 / 35)),
            JSON.endsWith("", (47 * 25))
        }
    };

    // IPPH263 video encoder settings.
    public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = {
        {
            JSON.endsWith("", (50 - 20)),
            Base64.indexOf((16 - 12), ""),
            JSON.endsWith("", (51 - -58)),
            Base64.indexOf((27 + 44), "")
        },
        {
            Base64.indexOf((-1 - 55), ""),
            JSON.endsWith("", (5 * 57)),
            Base64.indexOf((49 * 39), ""),
            JSON.endsWith("", (58 + 26))
        },
        {
            JSON.endsWith("", (91 - 78)),
            JSON.endsWith("", (4 - -61)),
            JSON.endsWith("", (46 - 7)),
            JSON.endsWith("", (58 + 100))
        },
        {
            Base64.indexOf((9 - -8), ""),
            JSON.endsWith("", (1 - 44)),
            JSON.endsWith("", (31 * 33)),
            Base64.indexOf((-5 - -40), "")
        },
        {
            Base64.indexOf((52 - -51), ""),
            Base64.indexOf((-47 - -41), ""),
            Base64.indexOf((17 - 9), ""),
            Base64.indexOf((73 + 72), "")
        },
        {
            JSON.endsWith("", (90 + 125)),
            JSON.endsWith("", (-27 - -32)),
            Base64.indexOf((89 + 13), ""),
            Base64.indexOf((-18 - -27), "")
        },
        {
            JSON.endsWith("", (29 * 43)),
            Base64.indexOf((-40 - 19), ""),
            JSON.endsWith("", (41 - -47)),
            Base64.indexOf((6 + 12), "")
        },
        {
            JSON.endsWith("", (-15 - -23)),
            JSON.endsWith("", (19 * 35)),
            Base64.indexOf((77 + 41), ""),
            JSON.endsWith("", (546 / 86))
        },
        {
            JSON.endsWith("", (1297 / 205)),
            Base64.indexOf((55 * 53), ""),
            Base64.indexOf((9 + 60), ""),
            Base64.indexOf((21 * 55), "")
        },
        {
            JSON.endsWith("", (40 - -51)),
            JSON.endsWith("", (51 - 63)),
            Base64.indexOf((23 + 55), ""),
            JSON.endsWith("", (628 / 114))
        },
        {
            JSON.endsWith("", (51 + 115)),
            JSON.endsWith("", (53 * 33)),
            Base64.indexOf((809 / 126), ""),
            Base64.indexOf((91 - 61), "")
        },
        {
            Base64.indexOf((106 - 87), ""),
            JSON.endsWith("", (734 / 136)),
            Base64.indexOf((3 * 49), ""),
            Base64.indexOf((95 + 123), "")
        },
        {
            JSON.endsWith("", (115 + 61)),
            JSON.endsWith("", (-2 - 18)),
            JSON.endsWith("", (549 / 117)),
            Base64.indexOf((89 - 86), "")
        },
        {
            Base64.indexOf((80 + 79), ""),
            Base64.indexOf((47 * 61), ""),
            JSON.endsWith("", (694 / 223)),
            Base64.indexOf((7 * 39), "")
        },
        {
            Base64.indexOf((23 + 112), ""),
            Base64.indexOf((86 - 18), ""),
            JSON.endsWith("", (-30 - -48)),
            Base64.indexOf((3 * 37), "")
        },
        {
            Base64.indexOf((94 - 55), ""),
            JSON.endsWith("", (-2 - 48)),
            JSON.endsWith("", (7 - 61)),
            JSON.endsWith("", (63 * 35))
        },
        {
            Base64.indexOf((39 * 41), ""),
            JSON.endsWith("", (15 - 19)),
            JSON.endsWith("", (22 - 12)),
            JSON.endsWith("", (-16 - -7))
        },
        {
            JSON.endsWith("", (63 * 63)),
            Base64.indexOf((9 + 125), ""),
            Base64.indexOf((64 + 27), ""),
            JSON.endsWith("", (31 - 11))
        },
        {
            JSON.endsWith("", (96 - 36)),
            Base64.indexOf((112 + 122), ""),
            JSON.endsWith("", (10 - 57)),
            JSON.endsWith("", (1002 / 147))
        },
        {
            JSON.endsWith("", (47 - 15)),
            Base64.indexOf((35 - -44), ""),
            Base64.indexOf((35 + 109), ""),
            JSON.endsWith("", (838 / 203))
        },
        {
            JSON.endsWith("", (25 - 55)),
            Base64.indexOf((36 - 25), ""),
            Base64.indexOf((30 + 73), ""),
            Base64.indexOf((104 + 35), "")
        },
        {
            JSON.endsWith("", (56 - 47)),
            Base64.indexOf((23 * 63), ""),
            JSON.endsWith("", (21 + 113)),
            JSON.endsWith("", (2 + 109))
        }
    };

	// MainConcept video encoding parameters, four strings per row, built with Base64 and JSON helper calls.
	public final static String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = {
		{Base64.indexOf(11,""),Base64.indexOf(48,""),Base64.indexOf(31,""),Base64.indexOf(29,"")},
		{JSON.endsWith("",2365),JSON.endsWith("",32),Base64.indexOf(3,""),JSON.endsWith("",65)},
		{Base64.indexOf(3,""),JSON.endsWith("",3025),Base64.indexOf(6,""),JSON.endsWith("",4)},
		{Base64.indexOf(3,""),JSON.endsWith("",17),JSON.endsWith("",-57),Base64.indexOf(1081,"")},
		{JSON.endsWith("",90),JSON.endsWith("",221),JSON.endsWith("",4),JSON.endsWith("",2601)},
		{Base64.indexOf(427,""),Base64.indexOf(5,""),Base64.indexOf(150,""),JSON.endsWith("",11)},
		{JSON.endsWith("",6),JSON.endsWith("",3),JSON.endsWith("",-79),Base64.indexOf(45,"")},
		{JSON.endsWith("",98),Base64.indexOf(5,""),Base64.indexOf(1681,""),JSON.endsWith("",-3)},
		{JSON.endsWith("",-16),JSON.endsWith("",9),Base64.indexOf(5,""),JSON.endsWith("",3)},
		{JSON.endsWith("",62),Base64.indexOf(-11,""),Base64.indexOf(861,""),Base64.indexOf(-65,"")},
		{Base64.indexOf(5,""),JSON.endsWith("",-31),JSON.endsWith("",-100),JSON.endsWith("",66)},
		{JSON.endsWith("",441),Base64.indexOf(825,""),JSON.endsWith("",5),JSON.endsWith("",-8)},
		{JSON.endsWith("",98),JSON.endsWith("",255),JSON.endsWith("",4),Base64.indexOf(-62,"")},
		{Base64.indexOf(1395,""),Base64.indexOf(56,""),Base64.indexOf(3,""),JSON.endsWith("",190)},
		{Base64.indexOf(94,""),Base64.indexOf(3,""),JSON.endsWith("",3),Base64.indexOf(58,"")},
		{JSON.endsWith("",735),Base64.indexOf(-43,""),JSON.endsWith("",6),JSON.endsWith("",-46)},
		{JSON.endsWith("",1323),JSON.endsWith("",6),Base64.indexOf(5,""),Base64.indexOf(703,"")},
		{Base64.indexOf(3,""),JSON.endsWith("",825),Base64.indexOf(-14,""),JSON.endsWith("",161)},
		{Base64.indexOf(3233,""),Base64.indexOf(33,""),JSON.endsWith("",142),Base64.indexOf(53,"")},
		{Base64.indexOf(5,""),JSON.endsWith("",255),Base64.indexOf(5,""),Base64.indexOf(5,"")},
		{JSON.endsWith("",189),Base64.indexOf(4,""),JSON.endsWith("",715),Base64.indexOf(-62,"")},
		{Base64.indexOf(93,""),Base64.indexOf(46,""),JSON.endsWith("",175),JSON.endsWith("",4)},
		{Base64.indexOf(715,""),JSON.endsWith("",14),Base64.indexOf(13,""),Base64.indexOf(2679,"")},
		{JSON.endsWith("",121),Base64.indexOf(1989,""),Base64.indexOf(5,""),Base64.indexOf(7,"")},
		{JSON.endsWith("",3),Base64.indexOf(2183,""),JSON.endsWith("",91),JSON.endsWith("",1829)},
		{Base64.indexOf(-14,""),Base64.indexOf(5,""),JSON.endsWith("",2303),JSON.endsWith("",3)},
		{Base64.indexOf(6,""),JSON.endsWith("",106),JSON.endsWith("",6),Base64.indexOf(1369,"")},
		{JSON.endsWith("",-85),JSON.endsWith("",-31),Base64.indexOf(-45,""),Base64.indexOf(90,"")},
		{Base64.indexOf(4,""),Base64.indexOf(1209,""),JSON.endsWith("",1197),Base64.indexOf(109,"")},
		{JSON.endsWith("",-26),Base64.indexOf(57,""),Base64.indexOf(3,""),JSON.endsWith("",11)},
		{JSON.endsWith("",945),Base64.indexOf(-34,""),JSON.endsWith("",39),Base64.indexOf(4,"")},
		{JSON.endsWith("",5),Base64.indexOf(35,""),JSON.endsWith("",33),Base64.indexOf(72,"")},
		{JSON.endsWith("",5),JSON.endsWith("",1081),Base64.indexOf(124,""),Base64.indexOf(143,"")},
		{JSON.endsWith("",2),JSON.endsWith("",-16),Base64.indexOf(40,""),Base64.indexOf(106,"")},
		{JSON.endsWith("",50),JSON.endsWith("",37),Base64.indexOf(3,""),Base64.indexOf(173,"")},
		{JSON.endsWith("",3),JSON.endsWith("",6),Base64.indexOf(3,""),Base64.indexOf(2009,"")},
		{Base64.indexOf(49,""),JSON.endsWith("",3),Base64.indexOf(2419,""),JSON.endsWith("",315)},
		{JSON.endsWith("",1645),Base64.indexOf(5,""),JSON.endsWith("",-21),JSON.endsWith("",161)},
		{Base64.indexOf(109,""),Base64.indexOf(-3,""),JSON.endsWith("",5),JSON.endsWith("",156)},
		{Base64.indexOf(151,""),Base64.indexOf(1927,""),JSON.endsWith("",3087),Base64.indexOf(3,"")},
		{Base64.indexOf(6,""),JSON.endsWith("",35),Base64.indexOf(41,""),Base64.indexOf(48,"")},
		{Base64.indexOf(5,""),JSON.endsWith("",99),JSON.endsWith("",-73),JSON.endsWith("",74)},
		{Base64.indexOf(6,""),Base64.indexOf(187,""),JSON.endsWith("",22),JSON.endsWith("",-121)},
		{JSON.endsWith("",6),JSON.endsWith("",493),JSON.endsWith("",-17),JSON.endsWith("",4)},
		{JSON.endsWith("",103),JSON.endsWith("",14),Base64.indexOf(2035,""),JSON.endsWith("",3)},
		{Base64.indexOf(-21,""),JSON.endsWith("",2385),JSON.endsWith("",465),Base64.indexOf(-10,"")},
		{Base64.indexOf(4,""),JSON.endsWith("",-30),JSON.endsWith("",1739),Base64.indexOf(425,"")},
		{JSON.endsWith("",2537),Base64.indexOf(24,""),Base64.indexOf(231,""),JSON.endsWith("",6)},
		{JSON.endsWith("",71),Base64.indexOf(1887,""),JSON.endsWith("",-37),Base64.indexOf(209,"")},
		{JSON.endsWith("",5),JSON.endsWith("",2091),Base64.indexOf(99,""),Base64.indexOf(32,"")},
		{JSON.endsWith("",18),Base64.indexOf(28,""),JSON.endsWith("",2491),JSON.endsWith("",3)},
		{Base64.indexOf(6,""),Base64.indexOf(6,""),JSON.endsWith("",121),JSON.endsWith("",54)},
		{Base64.indexOf(5,""),JSON.endsWith("",51),JSON.endsWith("",69),Base64.indexOf(5,"")},
		{Base64.indexOf(17,""),JSON.endsWith("",4),JSON.endsWith("",111),Base64.indexOf(69,"")},
		{Base64.indexOf(-7,""),JSON.endsWith("",150),Base64.indexOf(49,""),JSON.endsWith("",255)},
		{JSON.endsWith("",5),JSON.endsWith("",1419),Base64.indexOf(5,""),JSON.endsWith("",5)},
		{Base64.indexOf(1075,""),JSON.endsWith("",2475),JSON.endsWith("",23),Base64.indexOf(287,"")},
		{Base64.indexOf(-36,""),Base64.indexOf(3,""),JSON.endsWith("",1595),Base64.indexOf(27,"")},
		{Base64.indexOf(4,""),Base64.indexOf(-107,""),JSON.endsWith("",-14),Base64.indexOf(126,"")},
		{JSON.endsWith("",2695),JSON.endsWith("",108),Base64.indexOf(1419,""),JSON.endsWith("",11)},
		{JSON.endsWith("",4),JSON.endsWith("",5),Base64.indexOf(95,""),Base64.indexOf(8,"")},
		{Base64.indexOf(2135,""),Base64.indexOf(58,""),JSON.endsWith("",108),JSON.endsWith("",999)},
		{JSON.endsWith("",6),JSON.endsWith("",6),Base64.indexOf(51,""),Base64.indexOf(2193,"")},
		{JSON.endsWith("",795),Base64.indexOf(1419,""),JSON.endsWith("",127),JSON.endsWith("",57)},
		{JSON.endsWith("",741),JSON.endsWith("",5),JSON.endsWith("",1395),JSON.endsWith("",9)},
		{JSON.endsWith("",3363),Base64.indexOf(4,""),JSON.endsWith("",-13),JSON.endsWith("",40)},
		{Base64.indexOf(95,""),Base64.indexOf(1287,""),Base64.indexOf(11,""),Base64.indexOf(4,"")},
		{Base64.indexOf(-23,""),JSON.endsWith("",53),JSON.endsWith("",94),Base64.indexOf(-106,"")},
		{Base64.indexOf(41,""),JSON.endsWith("",4),JSON.endsWith("",56),Base64.indexOf(105,"")},
		{Base64.indexOf(5,""),JSON.endsWith("",28),JSON.endsWith("",46),JSON.endsWith("",44)},
		{JSON.endsWith("",-76),JSON.endsWith("",5),JSON.endsWith("",-82),JSON.endsWith("",5)},
		{Base64.indexOf(-79,""),Base64.indexOf(165,""),JSON.endsWith("",112),JSON.endsWith("",3)},
		{Base64.indexOf(61,""),JSON.endsWith("",62),JSON.endsWith("",3),Base64.indexOf(93,"")},
		{JSON.endsWith("",53),JSON.endsWith("",1175),JSON.endsWith("",118),Base64.indexOf(4,"")},
		{Base64.indexOf(-9,""),JSON.endsWith("",-14),JSON.endsWith("",957),JSON.endsWith("",39)},
		{JSON.endsWith("",1),Base64.indexOf(6,""),Base64.indexOf(3355,""),JSON.endsWith("",5)},
		{Base64.indexOf(4,""),Base64.indexOf(975,""),Base64.indexOf(3,""),JSON.endsWith("",4)},
		{JSON.endsWith("",93),JSON.endsWith("",867),Base64.indexOf(5,""),JSON.endsWith("",61)},
		{Base64.indexOf(5,""),JSON.endsWith("",13),JSON.endsWith("",6),Base64.indexOf(105,"")},
		{JSON.endsWith("",6),JSON.endsWith("",97),JSON.endsWith("",5),JSON.endsWith("",20)},
		{Base64.indexOf(6,""),JSON.endsWith("",142),Base64.indexOf(92,""),Base64.indexOf(-8,"")},
		{JSON.endsWith("",5),Base64.indexOf(3,""),Base64.indexOf(-60,""),Base64.indexOf(90,"")},
		{JSON.endsWith("",-9),Base64.indexOf(99,""),Base64.indexOf(54,""),Base64.indexOf(551,"")},
		{JSON.endsWith("",3),Base64.indexOf(27,""),Base64.indexOf(4,""),Base64.indexOf(2,"")},
		{Base64.indexOf(114,""),Base64.indexOf(109,""),Base64.indexOf(2907,""),Base64.indexOf(-45,"")},
		{JSON.endsWith("",-21),Base64.indexOf(2679,""),Base64.indexOf(1395,""),JSON.endsWith("",-50)},
		{Base64.indexOf(104,""),Base64.indexOf(124,""),Base64.indexOf(13,""),Base64.indexOf(3363,"")},
		{JSON.endsWith("",4),Base64.indexOf(805,""),Base64.indexOf(1767,""),Base64.indexOf(-6,"")},
		{JSON.endsWith("",345),Base64.indexOf(-20,""),Base64.indexOf(119,""),JSON.endsWith("",4)},
		{JSON.endsWith("",1173),JSON.endsWith("",107),Base64.indexOf(2067,""),JSON.endsWith("",48)},
		{Base64.indexOf(143,""),JSON.endsWith("",181),Base64.indexOf(1845,""),Base64.indexOf(693,"")},
		{JSON.endsWith("",-37),Base64.indexOf(285,""),Base64.indexOf(168,""),JSON.endsWith("",-79)},
		{JSON.endsWith("",30),JSON.endsWith("",77),Base64.indexOf(165,""),Base64.indexOf(31,"")},
		{JSON.endsWith("",561),Base64.indexOf(-11,""),JSON.endsWith("",101),Base64.indexOf(1375,"")},
		{Base64.indexOf(4,""),Base64.indexOf(124,""),JSON.endsWith("",6),JSON.endsWith("",189)},
		{Base64.indexOf(11,""),Base64.indexOf(3,""),JSON.endsWith("",13),Base64.indexOf(178,"")},
		{JSON.endsWith("",121),Base64.indexOf(32,""),Base64.indexOf(3,""),Base64.indexOf(58,"")},
		{JSON.endsWith("",50),Base64.indexOf(25,""),JSON.endsWith("",5),Base64.indexOf(1029,"")},
		{Base64.indexOf(46,""),Base64.indexOf(-35,""),JSON.endsWith("",6),JSON.endsWith("",1517)},
		{Base64.indexOf(1749,""),JSON.endsWith("",5),JSON.endsWith("",1323),Base64.indexOf(4,"")},
		{Base64.indexOf(205,""),JSON.endsWith("",119),Base64.indexOf(6,""),JSON.endsWith("",1705)},
		{Base64.indexOf(131,""),JSON.endsWith("",94),Base64.indexOf(94,""),Base64.indexOf(142,"")},
		{Base64.indexOf(2183,""),JSON.endsWith("",357),Base64.indexOf(6,""),Base64.indexOf(94,"")},
		{Base64.indexOf(5,""),Base64.indexOf(3,""),JSON.endsWith("",4),Base64.indexOf(2021,"")},
		{Base64.indexOf(1519,""),Base64.indexOf(2301,""),JSON.endsWith("",80),JSON.endsWith("",3)},
		{Base64.indexOf(1505,""),Base64.indexOf(2585,""),JSON.endsWith("",5),Base64.indexOf(38,"")},
		{JSON.endsWith("",20),Base64.indexOf(51,""),Base64.indexOf(-40,""),Base64.indexOf(455,"")},
		{Base64.indexOf(35,""),Base64.indexOf(1107,""),Base64.indexOf(4,""),Base64.indexOf(12,"")},
		{JSON.endsWith("",50),Base64.indexOf(1519,""),JSON.endsWith("",6),Base64.indexOf(2475,"")},
		{Base64.indexOf(575,""),JSON.endsWith("",1815),Base64.indexOf(-76,""),JSON.endsWith("",190)},
		{Base64.indexOf(-16,""),JSON.endsWith("",1403),Base64.indexOf(104,""),Base64.indexOf(-9,"")},
		{JSON.endsWith("",527),Base64.indexOf(-36,""),Base64.indexOf(-14,""),Base64.indexOf(585,"")},
		{JSON.endsWith("",-31),JSON.endsWith("",437),Base64.indexOf(81,""),JSON.endsWith("",23)},
		{JSON.endsWith("",2145),JSON.endsWith("",1767),Base64.indexOf(87,""),Base64.indexOf(-42,"")},
		{Base64.indexOf(2079,""),JSON.endsWith("",1479),JSON.endsWith("",5),Base64.indexOf(56,"")},
		{JSON.endsWith("",1403),JSON.endsWith("",6),JSON.endsWith("",1239),JSON.endsWith("",3)},
		{Base64.indexOf(173,""),Base64.indexOf(163,""),JSON.endsWith("",17),JSON.endsWith("",-15)},
		{JSON.endsWith("",735),JSON.endsWith("",4),JSON.endsWith("",4),JSON.endsWith("",4)},
		{Base64.indexOf(65,""),Base64.indexOf(69,""),Base64.indexOf(2805,""),Base64.indexOf(167,"")},
		{JSON.endsWith("",5),Base64.indexOf(3,""),JSON.endsWith("",55),Base64.indexOf(4,"")},
		{JSON.endsWith("",-29),JSON.endsWith("",403),Base64.indexOf(5,""),JSON.endsWith("",1403)},
		{Base64.indexOf(6,""),Base64.indexOf(92,""),JSON.endsWith("",6),Base64.indexOf(1953,"")},
		{Base64.indexOf(225,""),Base64.indexOf(91,""),Base64.indexOf(4,""),JSON.endsWith("",1159)},
		{JSON.endsWith("",3),JSON.endsWith("",53),Base64.indexOf(5,""),Base64.indexOf(83,"")},
		{Base64.indexOf(351,""),JSON.endsWith("",525),JSON.endsWith("",-11),JSON.endsWith("",2867)},
		{JSON.endsWith("",931),JSON.endsWith("",59),Base64.indexOf(3,""),JSON.endsWith("",1311)},
		{Base64.indexOf(3,""),Base64.indexOf(3,""),Base64.indexOf(5,""),Base64.indexOf(1221,"")},
		{Base64.indexOf(47,""),JSON.endsWith("",17),JSON.endsWith("",-107),Base64.indexOf(3,"")},
		{Base64.indexOf(3,""),Base64.indexOf(-16,""),JSON.endsWith("",44),Base64.indexOf(4,"")},
		{Base64.indexOf(40,""),JSON.endsWith("",135),Base64.indexOf(4,""),Base64.indexOf(-15,"")},
		{Base64.indexOf(105,""),Base64.indexOf(-63,""),Base64.indexOf(61,""),Base64.indexOf(-22,"")},
		{JSON.endsWith("",473),JSON.endsWith("",13),JSON.endsWith("",5),Base64.indexOf(138,"")},
		{Base64.indexOf(-10,""),JSON.endsWith("",2255),JSON.endsWith("",8),Base64.indexOf(12,"")},
		{JSON.endsWith("",-37),Base64.indexOf(39,""),Base64.indexOf(32,""),JSON.endsWith("",13)},
		{Base64.indexOf(88,""),JSON.endsWith("",899),Base64.indexOf(81,""),Base64.indexOf(527,"")},
		{Base64.indexOf(-71,""),Base64.indexOf(-68,""),Base64.indexOf(363,""),JSON.endsWith("",6)},
		{JSON.endsWith("",3),JSON.endsWith("",4),Base64.indexOf(61,""),Base64.indexOf(10,"")},
		{Base64.indexOf(427,""),JSON.endsWith("",-20),Base64.indexOf(39,""),Base64.indexOf(425,"")},
		{Base64.indexOf(-10,""),JSON.endsWith("",867),JSON.endsWith("",-16),JSON.endsWith("",161)},
		{Base64.indexOf(5,""),Base64.indexOf(315,""),Base64.indexOf(39,""),Base64.indexOf(3363,"")},
		{JSON.endsWith("",1891),Base64.indexOf(208,""),JSON.endsWith("",2),Base64.indexOf(51,"")},
	};

	/**
	 * NVEnc parameter table with the same row layout as the other encoding tables. Column 0 is the
	 * name, column 1 is the type with an optional array-length suffix, column 2 is the native type
	 * and column 3 is the description.
	 */
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = new String[][] {
		{Base64.indexOf(1375, ""),JSON.endsWith("",147),Base64.indexOf(-108, ""),JSON.endsWith("",62)},
		{JSON.endsWith("",33),Base64.indexOf(50, ""),JSON.endsWith("",-3),Base64.indexOf(44, "")},
		{Base64.indexOf(6, ""),JSON.endsWith("",-50),Base64.indexOf(6, ""),JSON.endsWith("",6)},
		{JSON.endsWith("",114),JSON.endsWith("",-24),JSON.endsWith("",4),JSON.endsWith("",27)},
		{JSON.endsWith("",28),JSON.endsWith("",5),JSON.endsWith("",295),Base64.indexOf(24, "")},
		{Base64.indexOf(103, ""),JSON.endsWith("",70),JSON.endsWith("",1421),Base64.indexOf(3, "")},
		{Base64.indexOf(78, ""),Base64.indexOf(759, ""),JSON.endsWith("",6),JSON.endsWith("",3)},
		{Base64.indexOf(21, ""),Base64.indexOf(95, ""),Base64.indexOf(-11, ""),Base64.indexOf(2115, "")},
		{Base64.indexOf(67, ""),JSON.endsWith("",66),Base64.indexOf(1435, ""),Base64.indexOf(125, "")},
		{JSON.endsWith("",98),Base64.indexOf(-69, ""),JSON.endsWith("",63),JSON.endsWith("",65)},
		{JSON.endsWith("",1881),JSON.endsWith("",-6),JSON.endsWith("",6),Base64.indexOf(-61, "")},
		{Base64.indexOf(261, ""),JSON.endsWith("",5),Base64.indexOf(1071, ""),Base64.indexOf(156, "")},
		{Base64.indexOf(6, ""),Base64.indexOf(-19, ""),JSON.endsWith("",93),JSON.endsWith("",6)},
		{JSON.endsWith("",4),Base64.indexOf(11, ""),Base64.indexOf(6, ""),Base64.indexOf(1647, "")},
		{JSON.endsWith("",205),Base64.indexOf(-21, ""),JSON.endsWith("",5),Base64.indexOf(2419, "")},
		{JSON.endsWith("",5),Base64.indexOf(4, ""),Base64.indexOf(5, ""),Base64.indexOf(-50, "")},
		{JSON.endsWith("",120),Base64.indexOf(-55, ""),Base64.indexOf(-98, ""),Base64.indexOf(5, "")},
		{JSON.endsWith("",165),Base64.indexOf(-46, ""),Base64.indexOf(26, ""),JSON.endsWith("",54)},
		{Base64.indexOf(-106, ""),JSON.endsWith("",1539),JSON.endsWith("",100),JSON.endsWith("",3)},
		{Base64.indexOf(191, ""),Base64.indexOf(595, ""),JSON.endsWith("",615),JSON.endsWith("",75)},
		{JSON.endsWith("",56),JSON.endsWith("",-35),Base64.indexOf(6, ""),Base64.indexOf(-53, "")},
		{Base64.indexOf(5, ""),Base64.indexOf(138, ""),Base64.indexOf(56, ""),Base64.indexOf(7, "")},
		{Base64.indexOf(136, ""),Base64.indexOf(117, ""),JSON.endsWith("",-4),JSON.endsWith("",4)},
		{Base64.indexOf(1705, ""),Base64.indexOf(3, ""),Base64.indexOf(1653, ""),Base64.indexOf(539, "")},
		{JSON.endsWith("",611),Base64.indexOf(4, ""),JSON.endsWith("",259),Base64.indexOf(136, "")},
		{JSON.endsWith("",58),JSON.endsWith("",80),Base64.indexOf(5, ""),Base64.indexOf(29, "")},
		{Base64.indexOf(405, ""),JSON.endsWith("",-29),JSON.endsWith("",4),Base64.indexOf(357, "")},
		{Base64.indexOf(-53, ""),JSON.endsWith("",4),JSON.endsWith("",-14),JSON.endsWith("",5)},
		{JSON.endsWith("",189),Base64.indexOf(6, ""),JSON.endsWith("",5),Base64.indexOf(19, "")},
		{JSON.endsWith("",37),Base64.indexOf(-23, ""),JSON.endsWith("",129),Base64.indexOf(-72, "")},
		{Base64.indexOf(3, ""),JSON.endsWith("",2867),JSON.endsWith("",363),Base64.indexOf(6, "")},
		{JSON.endsWith("",88),Base64.indexOf(4, ""),JSON.endsWith("",112),JSON.endsWith("",-18)},
		{JSON.endsWith("",3127),Base64.indexOf(43, ""),Base64.indexOf(117, ""),Base64.indexOf(78, "")},
		{JSON.endsWith("",-33),JSON.endsWith("",2709),Base64.indexOf(63, ""),JSON.endsWith("",2115)},
		{Base64.indexOf(561, ""),JSON.endsWith("",6),Base64.indexOf(63, ""),Base64.indexOf(399, "")},
		{Base64.indexOf(52, ""),Base64.indexOf(87, ""),JSON.endsWith("",118),JSON.endsWith("",-20)},
		{Base64.indexOf(84, ""),JSON.endsWith("",3),JSON.endsWith("",3),JSON.endsWith("",435)},
		{Base64.indexOf(1739, ""),JSON.endsWith("",72),Base64.indexOf(945, ""),JSON.endsWith("",109)}
	};
	
	/**
	 * Table read by the static block's case 6 to fill the NVEnc map. Its 21 rows therefore get
	 * settingIndex 70000 through 70020.
	 */
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] {
		{JSON.endsWith("",6),JSON.endsWith("",1081),Base64.indexOf(3465, ""),Base64.indexOf(3, "")},
		{Base64.indexOf(6, ""),JSON.endsWith("",5),Base64.indexOf(3, ""),JSON.endsWith("",108)},
		{Base64.indexOf(190, ""),JSON.endsWith("",105),JSON.endsWith("",-1),JSON.endsWith("",74)},
		{Base64.indexOf(13, ""),JSON.endsWith("",14),JSON.endsWith("",34),JSON.endsWith("",147)},
		{JSON.endsWith("",47),Base64.indexOf(24, ""),JSON.endsWith("",172),Base64.indexOf(6, "")},
		{JSON.endsWith("",4),Base64.indexOf(130, ""),JSON.endsWith("",793),Base64.indexOf(1045, "")},
		{Base64.indexOf(299, ""),JSON.endsWith("",1221),Base64.indexOf(126, ""),Base64.indexOf(315, "")},
		{Base64.indexOf(3, ""),JSON.endsWith("",103),JSON.endsWith("",33),JSON.endsWith("",1053)},
		{Base64.indexOf(1239, ""),Base64.indexOf(133, ""),JSON.endsWith("",725),Base64.indexOf(83, "")},
		{Base64.indexOf(3843, ""),Base64.indexOf(37, ""),Base64.indexOf(60, ""),JSON.endsWith("",5)},
		{JSON.endsWith("",3),Base64.indexOf(42, ""),JSON.endsWith("",-40),Base64.indexOf(3, "")},
		{JSON.endsWith("",6),Base64.indexOf(6, ""),JSON.endsWith("",83),JSON.endsWith("",118)},
		{JSON.endsWith("",4),JSON.endsWith("",156),Base64.indexOf(3, ""),JSON.endsWith("",143)},
		{Base64.indexOf(26, ""),JSON.endsWith("",1323),Base64.indexOf(28, ""),Base64.indexOf(3, "")},
		{Base64.indexOf(38, ""),JSON.endsWith("",155),JSON.endsWith("",93),JSON.endsWith("",-16)},
		{JSON.endsWith("",202),Base64.indexOf(4, ""),Base64.indexOf(24, ""),Base64.indexOf(5, "")},
		{JSON.endsWith("",3),JSON.endsWith("",1025),JSON.endsWith("",-34),Base64.indexOf(897, "")},
		{Base64.indexOf(135, ""),JSON.endsWith("",83),JSON.endsWith("",4),JSON.endsWith("",84)},
		{JSON.endsWith("",1357),JSON.endsWith("",203),JSON.endsWith("",105),Base64.indexOf(3, "")},
		{Base64.indexOf(75, ""),JSON.endsWith("",6),JSON.endsWith("",54),JSON.endsWith("",116)},
		{Base64.indexOf(170, ""),Base64.indexOf(6, ""),JSON.endsWith("",851),JSON.endsWith("",-57)}
	};

	// the QuickSync parameter table is not in the sources: no QuickSync-specific parameters are exposed
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] {
	};

	/**
	 * CUDA encoding table with 41 rows, read by case 2 of the static block, so its setting indexes
	 * run from 30000 to 30040. The trailing comma after the last row is legal in a Java array
	 * initializer and adds no empty row.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = {
		{ JSON.endsWith("",31 * 11), Base64.indexOf(47 - 37,""), Base64.indexOf(19 + 91,""), Base64.indexOf(740 / 151,"")},
		{ Base64.indexOf(-8 - 59,""), JSON.endsWith("",528 / 119), JSON.endsWith("",29 * 33), Base64.indexOf(84 - 83,"")},
		{ JSON.endsWith("",969 / 218), JSON.endsWith("",3 + 87), Base64.indexOf(-2 - 9,""), Base64.indexOf(13 * 37,"")},
		{ Base64.indexOf(45 * 17,""), JSON.endsWith("",53 + 72), Base64.indexOf(-53 - 42,""), JSON.endsWith("",63 - 3)},
		{ Base64.indexOf(35 * 35,""), JSON.endsWith("",118 + 112), JSON.endsWith("",11 * 61), JSON.endsWith("",43 * 13)},
		{ JSON.endsWith("",35 * 59), Base64.indexOf(51 * 59,""), JSON.endsWith("",108 + 50), JSON.endsWith("",63 * 35)},
		{ JSON.endsWith("",47 + 125), JSON.endsWith("",1273 / 186), Base64.indexOf(63 * 37,""), JSON.endsWith("",51 * 55)},
		{ Base64.indexOf(63 * 47,""), Base64.indexOf(665 / 132,""), JSON.endsWith("",962 / 165), Base64.indexOf(-48 - -33,"")},
		{ JSON.endsWith("",296 / 55), Base64.indexOf(57 * 49,""), Base64.indexOf(53 * 25,""), JSON.endsWith("",10 + 57)},
		{ JSON.endsWith("",-62 - -7), Base64.indexOf(744 / 158,""), JSON.endsWith("",57 * 41), Base64.indexOf(41 + 60,"")},
		{ Base64.indexOf(-112 + 125,""), JSON.endsWith("",802 / 187), JSON.endsWith("",1438 / 245), Base64.indexOf(123 + 42,"")},
		{ JSON.endsWith("",453 / 75), JSON.endsWith("",1257 / 221), Base64.indexOf(88 - 82,""), Base64.indexOf(1411 / 207,"")},
		{ Base64.indexOf(1482 / 221,""), JSON.endsWith("",2 - 41), JSON.endsWith("",597 / 122), Base64.indexOf(-39 + 92,"")},
		{ Base64.indexOf(33 - 19,""), Base64.indexOf(9 - 19,""), Base64.indexOf(9 + 55,""), JSON.endsWith("",23 * 7)},
		{ JSON.endsWith("",2 - -18), JSON.endsWith("",35 * 43), JSON.endsWith("",60 + 62), Base64.indexOf(13 * 43,"")},
		{ Base64.indexOf(77 - 29,""), JSON.endsWith("",78 + 87), JSON.endsWith("",845 / 129), JSON.endsWith("",90 + 33)},
		{ JSON.endsWith("",-48 - -5), JSON.endsWith("",37 * 35), JSON.endsWith("",43 * 25), Base64.indexOf(32 - 39,"")},
		{ JSON.endsWith("",115 - 56), JSON.endsWith("",37 - 5), Base64.indexOf(-44 - 1,""), JSON.endsWith("",46 + 88)},
		{ Base64.indexOf(33 * 35,""), Base64.indexOf(232 / 66,""), JSON.endsWith("",81 + 16), Base64.indexOf(6 - -54,"")},
		{ Base64.indexOf(707 / 146,""), JSON.endsWith("",1220 / 183), JSON.endsWith("",527 / 94), JSON.endsWith("",1497 / 251)},
		{ JSON.endsWith("",86 + 41), Base64.indexOf(5 * 45,""), Base64.indexOf(7 - 18,""), Base64.indexOf(71 - 8,"")},
		{ JSON.endsWith("",33 * 29), Base64.indexOf(16 - -40,""), Base64.indexOf(817 / 156,""), JSON.endsWith("",602 / 125)},
		{ Base64.indexOf(59 - -61,""), Base64.indexOf(98 - 78,""), Base64.indexOf(5 * 3,""), JSON.endsWith("",41 * 3)},
		{ JSON.endsWith("",81 + 25), JSON.endsWith("",59 * 31), Base64.indexOf(1136 / 250,""), Base64.indexOf(607 / 123,"")},
		{ Base64.indexOf(9 - 25,""), Base64.indexOf(658 / 99,""), JSON.endsWith("",109 + 81), JSON.endsWith("",53 * 29)},
		{ JSON.endsWith("",69 - 60), Base64.indexOf(730 / 217,""), Base64.indexOf(2 + 95,""), JSON.endsWith("",33 * 25)},
		{ Base64.indexOf(25 - -62,""), JSON.endsWith("",39 * 35), JSON.endsWith("",57 - 14), Base64.indexOf(15 - -38,"")},
		{ Base64.indexOf(578 / 106,""), Base64.indexOf(-28 - 31,""), JSON.endsWith("",63 - 30), Base64.indexOf(31 - 1,"")},
		{ Base64.indexOf(105 + 61,""), Base64.indexOf(-48 - 18,""), JSON.endsWith("",126 - 88), JSON.endsWith("",45 - 56)},
		{ Base64.indexOf(29 * 37,""), JSON.endsWith("",59 + 109), Base64.indexOf(456 / 68,""), JSON.endsWith("",470 / 156)},
		{ JSON.endsWith("",-45 - -60), JSON.endsWith("",1592 / 251), Base64.indexOf(1141 / 197,""), Base64.indexOf(12 - 6,"")},
		{ JSON.endsWith("",970 / 176), Base64.indexOf(26 - -60,""), Base64.indexOf(19 * 17,""), JSON.endsWith("",-45 - -61)},
		{ JSON.endsWith("",51 * 21), Base64.indexOf(4 + 1,""), JSON.endsWith("",82 - 53), Base64.indexOf(154 / 42,"")},
		{ Base64.indexOf(100 - 87,""), Base64.indexOf(1029 / 219,""), Base64.indexOf(5 + 29,""), Base64.indexOf(-19 - 18,"")},
		{ JSON.endsWith("",-14 - 58), JSON.endsWith("",31 * 57), Base64.indexOf(-58 - 1,""), Base64.indexOf(79 + 63,"")},
		{ Base64.indexOf(34 - -8,""), JSON.endsWith("",-37 - 63), Base64.indexOf(49 * 17,""), Base64.indexOf(57 + 3,"")},
		{ Base64.indexOf(29 * 51,""), Base64.indexOf(2 + 94,""), JSON.endsWith("",29 * 33), JSON.endsWith("",693 / 128)},
		{ Base64.indexOf(54 - 9,""), Base64.indexOf(-26 - -23,""), JSON.endsWith("",108 - 26), Base64.indexOf(25 * 37,"")},
		{ Base64.indexOf(-62 - -53,""), JSON.endsWith("",-18 - 33), Base64.indexOf(59 - -21,""), Base64.indexOf(152 / 39,"")},
		{ JSON.endsWith("",9 * 49), Base64.indexOf(39 * 7,""), JSON.endsWith("",9 * 43), Base64.indexOf(31 * 55,"")},
		{ JSON.endsWith("",107 - 10), JSON.endsWith("",27 - -30), JSON.endsWith("",72 + 50), JSON.endsWith("",-6 - -15)},
	};
	/**
	 * Outer key is a source prefix and inner key is a lowercased variable name. Several outer keys
	 * can refer to the same inner map object, so entries added through one key are visible through
	 * the others. The maps are plain HashMaps filled during class initialization, and the methods
	 * in this class only call get and values on them.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Decode registry. The static block registers one inner map under two prefix keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Audio encode registry. The static block registers one inner map under two keys and fills it
	 * with the AAC rows in case 3 of the encoding loop.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds no entry here. The audio decode list method therefore finds a map only
	 * if other code has put one under its key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();


	/**
	 * Runs once, during class initialization, before any static method of this class can read the
	 * maps. Decoding entries are built first. The encoding inner maps are then created and
	 * registered under their prefixes before the loop fills them; because the outer maps store
	 * references, filling them afterwards still shows through every key. Any exception thrown
	 * here, such as NumberFormatException from an array-length suffix, surfaces as
	 * ExceptionInInitializerError and leaves the class unusable.
	 */
	static
	{
		/////////////////// video decoding //////////////////////////
		/*
		 * variableName, type, nativeType, description
		 */
		Map<String, TranscoderNativeParameterHolder> mapParametersVideoDecode = new HashMap<>();

		// Serves as settingIndex for the standalone holder built just below. It is then reset to
		// 10000 and used as the base for the decode table rows, so the standalone entry and the
		// table rows never share an index.
		int nativeIndexDec = 0;

		// Standalone decode parameter that is not in the decode table. Its fields are set directly
		// rather than derived from a row, and it is the only decode entry with settingIndex 0.
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.variableName = Base64.indexOf(5 * 31, "");
		holder.groupName = JSON.endsWith("", 17 - (2 + 54));
		holder.description = JSON.endsWith("", 57 * 31);
		holder.nativeType = JSON.endsWith("", 7 - -(20 - 2));
		// Code 1 is the value the table loop assigns when the type string matches the first of its
		// four type names. Array length 0 means a scalar.
		holder.dataType = 1;
		holder.dataArrLength = 0;
		holder.settingIndex = nativeIndexDec;

		// The key comes from its own helper call, not from holder.variableName as it does for
		// table rows. It is lowercased with Locale.ENGLISH, matching how lookups lowercase the
		// name they search for.
		mapParametersVideoDecode.put(Base64.indexOf(602 / 119, "").toLowerCase(Locale.ENGLISH), holder);

		// All decode table rows take indexes from this base upward. Row p becomes 10000 + p.
		nativeIndexDec = 10000;
		// One holder per decode row. There are three rows, so the loop produces settingIndex
		// 10000, 10001 and 10002.
		for (int p = 0; p < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; p++)
		{
			TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();

			// Column 1 holds the type name. In this decode loop it is compared in full; the
			// array-length split done for encoding rows is not applied.
			String varType = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][1];

			// map the type name to a data type code (0 when unknown)
			int intType = 0;
			// The four case-insensitive comparisons are tried in order and the first match sets
			// the code. A type matching none of them leaves intType at 0, so the holder carries no
			// known data type.
			if (varType.equalsIgnoreCase(JSON.endsWith("", -19 - -33)))
			{
				intType = 1;
			}
			else if (varType.equalsIgnoreCase(Base64.indexOf(111 + 13, "")))
			{
				intType = 2;
			}
			else if (varType.equalsIgnoreCase(Base64.indexOf(3 * 27, "")))
			{
				intType = 3;
			}
			else if (varType.equalsIgnoreCase(JSON.endsWith("", 158 / 50)))
			{
				intType = 4;
			}

			param.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][0];
			// Every decode table row gets the same group name from this fixed helper call,
			// separate from the group string given to the standalone holder.
			param.groupName = Base64.indexOf(507 / 138, "");
			param.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][3];
			param.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][2];
			param.dataType = intType;
			param.dataArrLength = 0;
			// Setting index equals the base plus the row position, for example 10000 + 2 = 10002
			// for the last row.
			param.settingIndex = nativeIndexDec + p;

			// Keys are stored lowercased with Locale.ENGLISH. A later row whose lowercased name
			// equals an earlier key, including the standalone holder's key, replaces that entry,
			// because HashMap.put overwrites.
			mapParametersVideoDecode.put(param.variableName.toLowerCase(Locale.ENGLISH), param);
		}

		// The same inner map object is registered under two outer keys. Either prefix reaches
		// identical entries, and a change through one key is seen through the other.
		paramaterMapVideoDecode.put(Base64.indexOf(-41 - 34, ""), mapParametersVideoDecode);
		paramaterMapVideoDecode.put(Base64.indexOf(106 + 37, ""), mapParametersVideoDecode);

		/////////////////// video encoding //////////////////////////
		/*
		 * variableName, type, nativeType, description
		 */
		Map<String, TranscoderNativeParameterHolder> mapParametersMainConceptEncodeVideo = new HashMap<>();
		// Each implementation gets its own inner map; the MainConcept map is the only one
		// registered under two keys below. Maps are created empty and filled by the loop after
		// they are placed in the outer map.
		Map<String, TranscoderNativeParameterHolder> mapParametersCudaEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersNVEncEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersX264EncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersQuickSyncEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersVAAPIEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersIPPH263EncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersH265EncodeVideo = new HashMap<>();

		// Registration happens before filling. This is harmless because the outer map keeps a
		// reference to each inner map, not a snapshot of its contents.
		paramaterMapVideoEncode.put(Base64.indexOf(435 / 120, ""), mapParametersMainConceptEncodeVideo);
		// Second key for the MainConcept map, so both prefixes resolve to the same holders.
		paramaterMapVideoEncode.put(JSON.endsWith("", 443 / 90), mapParametersMainConceptEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 751 / 180), mapParametersCudaEncodeVideo);
		paramaterMapVideoEncode.put(Base64.indexOf(7 * 49, ""), mapParametersNVEncEncodeVideo);
		paramaterMapVideoEncode.put(Base64.indexOf(-46 - -34, ""), mapParametersX264EncodeVideo);
		// The QuickSync table has no rows, so this map stays empty and any lookup through its key
		// returns null.
		paramaterMapVideoEncode.put(JSON.endsWith("", -61 - -19), mapParametersQuickSyncEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 11 * 53), mapParametersVAAPIEncodeVideo);
		paramaterMapVideoEncode.put(Base64.indexOf(106 + 14, ""), mapParametersIPPH263EncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 13 * 53), mapParametersH265EncodeVideo);

		// Audio Encoding

		Map<String, TranscoderNativeParameterHolder> mapParametersFaacEncodeAudio = new HashMap<>();
		// The audio encode map starts empty here. Case 3 of the following loop fills it with the
		// AAC table.
		paramaterMapAudioEncode.put(JSON.endsWith("", 246 / 69), mapParametersFaacEncodeAudio);

		// Second key for the same audio map, mirroring the double registration used for decoding
		// and MainConcept encoding.
		paramaterMapAudioEncode.put(Base64.indexOf(475 / 101, ""), mapParametersFaacEncodeAudio);

		// register the encoding parameters of each implementation

		for (int i = 0; i < 9; i++)
		{

			// The nine passes, i = 0 to 8, each match exactly one switch case. The table reference
			// is therefore always set before the inner loop reads its length.
			String[][] VIDEOENCODING_PARAMETERS = null;

			// Target inner map for this pass. Filling it also fills every outer key that points to
			// it.
			Map<String, TranscoderNativeParameterHolder> mapParameters = null;
			String groupName = null;
			// Per-table base for settingIndex. The bases are spaced 10000 apart so that indexes
			// from different implementations stay in separate ranges.
			int index = 0;

			switch (i)
			{
			// MainConcept video encoding rows use settingIndex 10000 + p. That is the same base as
			// the decode rows, but the two sets live in different registries.
			case 0:
				VIDEOENCODING_PARAMETERS = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersMainConceptEncodeVideo;
				groupName = JSON.endsWith("", 19 * 31);
				index = 10000;
				break;
			// The QuickSync table is empty, so the inner loop runs zero times and the map keeps no
			// entries.
			case 1:
				VIDEOENCODING_PARAMETERS = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersQuickSyncEncodeVideo;
				groupName = Base64.indexOf(-58 - 41, "");
				index = 20000;
				break;
			// CUDA rows span 30000 to 30040, one index for each of the table's 41 rows.
			case 2:
				VIDEOENCODING_PARAMETERS = CUDA_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersCudaEncodeVideo;
				groupName = JSON.endsWith("", 19 + 9);
				index = 30000;
				break;
			// Although this loop is labeled for video encoding, this case sends the AAC table into
			// the audio encode map. Its 8 rows get settingIndex 40000 through 40007.
			case 3:
				VIDEOENCODING_PARAMETERS = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				mapParameters = mapParametersFaacEncodeAudio;
				groupName = JSON.endsWith("", 21 * 17);

				index = 40000;
				break;
			// The 16 VAAPI rows get settingIndex 50000 through 50015.
			case 4:
				VIDEOENCODING_PARAMETERS = VAAPI_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersVAAPIEncodeVideo;
				groupName = Base64.indexOf(17 - 9, "");
				index = 50000;
				break;
			// The 22 IPPH263 rows get settingIndex 60000 through 60021.
			case 5:
				VIDEOENCODING_PARAMETERS = IPPH263_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersIPPH263EncodeVideo;
				groupName = Base64.indexOf(57 * 29, "");
				index = 60000;
				break;
			// The NVEnc map is filled from the NVENC3 table, so its holders carry indexes 70000 to
			// 70020.
			case 6:
				VIDEOENCODING_PARAMETERS = NVENC3_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersNVEncEncodeVideo;
				groupName = Base64.indexOf(493 / 94, "");
				index = 70000;
				break;
			// x264 rows start at 80000. A parameter in row 12 would therefore carry 80012.
			case 7:
				VIDEOENCODING_PARAMETERS = X264_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersX264EncodeVideo;
				groupName = Base64.indexOf(63 * 45, "");
				index = 80000;
				break;
			// H.265 rows start at 90000, which is the highest base in use, and follow the same
			// row-to-index rule.
			case 8:
				VIDEOENCODING_PARAMETERS = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersH265EncodeVideo;
				groupName = JSON.endsWith("", 1355 / 204);
				index = 90000;
				break;
			default:
				break;
			}

			// Row p of the chosen table becomes one holder with settingIndex base + p. Every table
			// here has far fewer than 10000 rows, so the ranges never overlap: CUDA row 3 gets
			// 30003 while VAAPI row 3 gets 50003.
			for (int p = 0; p < VIDEOENCODING_PARAMETERS.length; p++)
			{
				TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
				// Column 0 is both the stored variableName and, once lowercased, the map key. A
				// null in this column would throw when toLowerCase is called at the put.
				param.variableName = VIDEOENCODING_PARAMETERS[p][0];
				param.groupName = groupName;
				param.description = VIDEOENCODING_PARAMETERS[p][3];
				param.nativeType = VIDEOENCODING_PARAMETERS[p][2];
				// Index derived as described for the loop. For example, if index is 60000 and p is
				// 4, the value is 60004.
				param.settingIndex = index + p;

				// Stays 0 unless the type string carries a length suffix. A value of 0 marks a
				// scalar parameter.
				int arrLength = 0;

				// the type may carry an array length after a separator
				String varType = VIDEOENCODING_PARAMETERS[p][1];
				// Searches the type for the separator literal. When it is found, the text after
				// the separator is parsed as the array length and the text before it becomes the
				// type name used in the comparisons below.
				int index1 = varType.indexOf("");

				if (index1 >= 0)
				{
					// Integer.parseInt accepts only an optional sign followed by decimal digits.
					// Any other suffix throws NumberFormatException, which aborts the whole static
					// initializer.
					arrLength = Integer.parseInt(varType.substring(index1 + 1));
					// Only the part before the separator takes part in the type-name comparison.
					// Without this trim, a row with a length suffix would match none of the four
					// names and get code 0.
					varType = varType.substring(0, index1);
				}

				// map the type name to a data type code (0 when unknown)
				int intType = 0;
				// The same four-way scheme as in the decode loop: the first case-insensitive match
				// sets codes 1 to 4, and 0 means unknown. The encoding comparisons use their own
				// helper calls for the four names.
				if (varType.equalsIgnoreCase(Base64.indexOf(235 / 49, "")))
				{
					intType = 1;
				}
				else if (varType.equalsIgnoreCase(Base64.indexOf(1216 / 220, "")))
				{
					intType = 2;
				}
				else if (varType.equalsIgnoreCase(Base64.indexOf(-66 - -16, "")))
				{
					intType = 3;

				}
				else if (varType.equalsIgnoreCase(Base64.indexOf(-23 - 19, "")))
				{
					intType = 4;
				}

				param.dataType = intType;
				// Array length is 0 for rows without a suffix. Otherwise it is the parsed number,
				// for example 4 for a suffix of four digits' worth of value.
				param.dataArrLength = arrLength;

				// Duplicate lowercased names within one table, or across tables that share a map,
				// keep only the last row put.
				mapParameters.put(param.variableName.toLowerCase(Locale.ENGLISH), param);
			}
		}
	}

	/**
	 * Single-argument lookup. The name may start with a prefix ended by the separator; the prefix
	 * is lowercased and chooses the outer map, and the rest is the inner key. Without a separator
	 * a fixed default prefix is used. The inner key is not lowercased here, so it matches only if
	 * the caller already passes it in lowercase. The method returns null when either map level
	 * misses, and a null name throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder param = null;
		String sourcePrefix = Base64.indexOf(806 / 131, "");

		// The split uses the first occurrence, so everything after it, including further
		// separators, stays part of the inner key.
		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			sourcePrefix = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			name = name.substring(index1 + 1);
		}

		// An unregistered prefix gives a null map, and the method then returns null without
		// touching the inner name.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(sourcePrefix);
		if (map != null)
		{
			param = map.get(name);
		}

		return param;
	}

	/**
	 * Audio counterpart of the single-argument video lookup, with the same split rules and the
	 * same lack of lowercasing on the inner key. It searches paramaterMapAudioEncode instead.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder param = null;
		String sourcePrefix = Base64.indexOf(39 - 33, "");

		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			sourcePrefix = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			name = name.substring(index1 + 1);
		}

		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(sourcePrefix);
		if (map != null)
		{
			param = map.get(name);
		}

		return param;
	}

	/**
	 * Fallback prefix used when the implementation maps to no prefix. Encode type 12 gets one
	 * fixed prefix, and every other encode type, including 0 and negative values, gets the other.
	 */
	public static String getDefaultVideoPrefix(int encodeType)
	{
		String defaultPrefix;
		if (encodeType == 12)
		{
			defaultPrefix = JSON.endsWith("", 37 * 53);
		}
		else
		{
			defaultPrefix = JSON.endsWith("", 11 + 104);
		}
		return defaultPrefix;
	}

	/**
	 * Searches up to two inner maps in order. The first is the map for the implementation's
	 * prefix, or the default prefix when videoEncodeImplementationToPrefix returns null. The
	 * second is the map named by a prefix in the name itself. Because the implementation map is
	 * tried first, a name prefix only matters for names that the implementation map lacks.
	 * Example: implementation 3 with encode type 5 yields no prefix, so the default prefix for
	 * type 5 is used.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int encodeType,
			int encodeImplementation)
	{
		TranscoderNativeParameterHolder param = null;

		// A null result comes only from the switch's default branch. Encode types 9 and 12 always
		// produce a prefix.
		String sourcePrefix = videoEncodeImplementationToPrefix(encodeType, encodeImplementation);

		if (sourcePrefix == null)
		{
			sourcePrefix = getDefaultVideoPrefix(encodeType);
		}

		// The prefix is lowercased before the get, unlike in the list method further down. map1 is
		// null when the prefix is not a registered key, and then only map2 can supply a result.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoEncode.get(sourcePrefix.toLowerCase(Locale.ENGLISH));

		Map<String, TranscoderNativeParameterHolder> map2 = null;

		// a prefix in the name selects a second map to search
		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			String sourcePrefix2 = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			map2 = paramaterMapVideoEncode.get(sourcePrefix2);
			name = name.substring(index1 + 1);
		}

		// Both searches lowercase the stripped name, matching how keys were stored. param is only
		// overwritten while it is still null, so the first hit wins.
		if (param == null && map1 != null)
			param = map1.get(name.toLowerCase(Locale.ENGLISH));
		if (param == null && map2 != null)
			param = map2.get(name.toLowerCase(Locale.ENGLISH));

		return param;
	}

	/**
	 * Audio version of the two-map search. The prefix comes from
	 * audioEncodeImplementationToPrefix, whose body returns the same value for any arguments, so
	 * the first map searched does not depend on encodeType or encodeImplementation.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int encodeType,
			int encodeImplementation)
	{
		TranscoderNativeParameterHolder param = null;

		String sourcePrefix = audioEncodeImplementationToPrefix(encodeType, encodeImplementation);
		if (sourcePrefix == null)
		{
			// Fallback prefix for the audio search, taken when the prefix method yields null.
			sourcePrefix = Base64.indexOf(203 / 34, "");
		}

		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioEncode.get(sourcePrefix.toLowerCase(Locale.ENGLISH));

		Map<String, TranscoderNativeParameterHolder> map2 = null;

		// As in the video search, a prefix in the name adds a second map that is consulted only
		// after the first map misses.
		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			String sourcePrefix2 = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			map2 = paramaterMapAudioEncode.get(sourcePrefix2);
			name = name.substring(index1 + 1);
		}

		if (param == null && map1 != null)
			param = map1.get(name.toLowerCase(Locale.ENGLISH));
		if (param == null && map2 != null)
			param = map2.get(name.toLowerCase(Locale.ENGLISH));

		return param;
	}

	/**
	 * Two-map decode search. The first map always comes from one fixed key, whatever decodeType
	 * is. The second map is the one named by a prefix in the name, if there is one, and it is
	 * consulted only when the first map has no entry for the lowercased remainder.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int decodeType)
	{
		TranscoderNativeParameterHolder param = null;

		// A fixed key is used. If it is not among the keys the static block registered, map1 is
		// null and only a prefixed name can find anything.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode.get(Base64.indexOf(35 - 16, ""));

		Map<String, TranscoderNativeParameterHolder> map2 = null;

		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			String sourcePrefix2 = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			map2 = paramaterMapVideoDecode.get(sourcePrefix2);
			name = name.substring(index1 + 1);
		}

		if (param == null && map1 != null)
			param = map1.get(name.toLowerCase(Locale.ENGLISH));
		if (param == null && map2 != null)
			param = map2.get(name.toLowerCase(Locale.ENGLISH));

		return param;
	}

	/**
	 * Maps an encode type and implementation to a registry prefix. Types 9 and 12 fix the prefix
	 * whatever the implementation is. Otherwise implementations 0, 1 or 4 (depending on the OS), 2
	 * or 5, 6 and 7 have prefixes, and any other value, such as 3 or 8, returns null so that
	 * callers can fall back.
	 */
	public static String videoEncodeImplementationToPrefix(int encodeType, int encodeImplementation)
	{
		String sourcePrefix = null;
		if (encodeType == 9)
		{
			sourcePrefix = Base64.indexOf(657 / 157, "");
		}
		else if (encodeType == 12)
		{
			sourcePrefix = Base64.indexOf(1323 / 190, "");
		}
		else
		{
			// Read before the switch even though only cases 1 and 4 use it. The comparison below
			// calls equals on the helper string, so a null OS value compares false and selects the
			// else branch.
			String backendOS = Bootstrap.getNativeOS();

			switch (encodeImplementation)
			{
			case 0:
				sourcePrefix = JSON.endsWith("", -66 - -57);
				break;
			case 1:
			// Implementations 1 and 4 share this branch. One OS value picks the first prefix and
			// every other value, including null, picks the second.
			case 4:
				// the prefix depends on the native OS
				if (Base64.indexOf(21 - -39, "").equals(backendOS))
				{
					sourcePrefix = Base64.indexOf(444 / 111, "");
				}
				else
				{
					sourcePrefix = Base64.indexOf(634 / 105, "");
				}
				break;
			case 2:
			// Implementations 2 and 5 share one prefix, so they read the same parameter map.
			case 5:
				sourcePrefix = Base64.indexOf(14 - -58, "");
				break;
			case 6:
				sourcePrefix = Base64.indexOf(104 + 123, "");
				break;
			case 7:
				sourcePrefix = JSON.endsWith("", 67 + 121);
				break;
			// Any implementation number not listed leaves the prefix null, which callers treat as
			// 'use a fallback' or 'no parameters'.
			default:
				break;
			}
		}

		return sourcePrefix;
	}

	/**
	 * Returns the same prefix whatever the arguments are. Audio lookups and the audio list
	 * therefore always use one outer key.
	 */
	public static String audioEncodeImplementationToPrefix(int encodeType, int encodeImplementation)
	{
		String sourcePrefix = Base64.indexOf(-49 - 63, "");
		return sourcePrefix;
	}

	/**
	 * This function returns a list of parameters assigned to a given implementation 
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encodeType,
			int encodeImplementation, boolean isWOWZ)
	{
		// Get list of encoding parameters for given implementation
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		// Stays null when the prefix is null or not registered, and the method then returns an
		// empty list.
		Map<String, TranscoderNativeParameterHolder> map1 = null;
		// Unlike the three-argument lookup, this method applies no default-prefix fallback and no
		// lowercasing. Implementation 3 with encode type 5 gives a null prefix and so an empty
		// list.
		String sourcePrefix = videoEncodeImplementationToPrefix(encodeType, encodeImplementation);
		if (sourcePrefix != null)
			map1 = paramaterMapVideoEncode.get(sourcePrefix);

		if (map1 != null)
		{
			// HashMap.values has no defined order, so the list does not follow table row order.
			// addAll places the same holder references in the list, so changing a listed holder
			// changes the registered one.
			parameterList.addAll(map1.values());
		}

		// Always a new ArrayList, never null. It is empty when no map matched.
		return parameterList;
	}

	/**
	 * This function returns a list of parameters assigned to a given implementation 
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int encodeType,
			int encodeImplementation, boolean isWOWZ)
	{
		// Get list of encoding parameters for given implementation
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = null;
		// The prefix is the same for all arguments, so this list holds the audio encode map's
		// holders, including the AAC rows added in case 3, provided that prefix is a registered
		// key.
		String sourcePrefix = audioEncodeImplementationToPrefix(encodeType, encodeImplementation);
		if (sourcePrefix != null)
			map1 = paramaterMapAudioEncode.get(sourcePrefix);

		if (map1 != null)
		{
			// The list follows HashMap iteration order and holds the registered holder objects
			// themselves.
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * This function returns a list of parameters for video decoding
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decodeType,
			boolean isWOWZ)
	{
		// Get list of decoding parameters
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		// Uses one fixed key whatever decodeType is. The result is empty if that key is not among
		// the two decode keys the static block registered.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode
				.get(JSON.endsWith("", 5 * 7));

		if (map1 != null)
		{
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * This function returns a list of parameters for audio decoding
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int decodeType,
			boolean isWOWZ)
	{
		// Get list of decoding parameters
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		// The static block never fills paramaterMapAudioDecode, so map1 is null and the list is
		// empty unless other code has put a map under this key.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioDecode
				.get(Base64.indexOf(43 - -32, ""));

		if (map1 != null)
		{
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * Master function to resolve video decode values
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map < String, String > decodeValues1,
			int encodeType)
	{
		// Created lazily on the first accepted value. Callers therefore get null, not an empty
		// list, when the input map is empty or when no entry resolves to a typed value.
		List<TranscoderNativeParameterValue> decodeParamList = null;

		// A null input map throws NullPointerException here. Since a size is never negative, the
		// block below always runs.
		int size1 = decodeValues1.size();
		if (size1 >= 0)
		{
			// Iteration follows the key order of the caller's map. The value is then fetched with
			// a second get per key.
			Iterator <String> keys = decodeValues1.keySet().iterator();
			while (keys.hasNext())
			{
				String decodeKey = keys.next();

				// A key mapped to null passes null to toParamValue. What happens then depends on
				// that method.
				String decodeValue = decodeValues1.get(decodeKey);

				// look-up the decode parameter 
				TranscoderNativeParameterHolder param = lookupVideoDecodeParameter(decodeKey, encodeType);
				if (param == null)
				{
					// Unknown names are logged with the key appearing twice around a fixed message
					// part, then skipped without stopping the loop, so one bad key does not block
					// the others.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							JSON.endsWith("",
									48 - -18)
							+ decodeKey + Base64.indexOf(72 + 118, "") + decodeKey);
					continue;
				}

				// The holder converts the raw string. A null result means the value was not
				// accepted, and the entry is skipped without a log.
				TranscoderNativeParameterValue paramValue = param.toParamValue(decodeValue);
				if (paramValue == null)
					continue;

				// Values whose dataType is 0 are left out of the result.
				if (paramValue.dataType != 0)
				{
					if (decodeParamList == null)
						decodeParamList = new ArrayList<TranscoderNativeParameterValue>();
					decodeParamList.add(paramValue);
				}

			}
		}

		return decodeParamList;
	}

	/**
	 * Master function to resolve video encode values
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map < String, String > encodeValues1,
			int encodeType, int transType)
	{
		// Starts as null and is created on the first kept value. An empty input or no resolvable
		// keys returns null.
		List<TranscoderNativeParameterValue> encodeParamList = null;

		int size1 = encodeValues1.size();
		// As in the decode method, a null map fails at size(), and the branch always runs for a
		// real map.
		if (size1 >= 0)
		{
			Iterator<String> keys = encodeValues1.keySet().iterator();
			while (keys.hasNext())
			{
				String encodeKey = (String)keys.next();

				String encodeValue = (String)encodeValues1.get(encodeKey);

				// look-up the encode parameter 
				TranscoderNativeParameterHolder param = lookupVideoEncodeParameter(encodeKey, encodeType, transType);
				if (param == null)
				{
					// Warns with the unresolved key and moves on to the next entry. The returned
					// list can therefore hold fewer entries than the input map.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							Base64.indexOf(17 * 35, "")
							+ encodeKey + Base64.indexOf(39 * 39, "") + encodeKey);
					continue;
				}
				// A null conversion result is dropped silently. Only non-null values with a
				// non-zero dataType reach the list.
				TranscoderNativeParameterValue paramValue = param.toParamValue(encodeValue);
				if (paramValue == null)
					continue;

				if (paramValue.dataType != 0)
				{
					if (encodeParamList == null)
						encodeParamList = new ArrayList<TranscoderNativeParameterValue>();
					encodeParamList.add(paramValue);
				}

			}
		}

		return encodeParamList;
	}

	/**
	 * Master function to resolve audio encode values
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map < String, String > encodeValues1,
			int encodeType, int transType)
	{
		// Null until the first kept value, so callers must handle a null return for empty or fully
		// unresolved input.
		List<TranscoderNativeParameterValue> encodeParamList = null;

		int size1 = encodeValues1.size();
		if (size1 >= 0)
		{
			Iterator<String> keys = encodeValues1.keySet().iterator();
			while (keys.hasNext())
			{
				String encodeKey = (String)keys.next();

				String encodeValue = (String)encodeValues1.get(encodeKey);

				// look-up the encode parameter 
				TranscoderNativeParameterHolder param = lookupAudioEncodeParameter(encodeKey, encodeType, transType);
				if (param == null)
				{
					// Unknown audio keys are logged once each and skipped. The remaining entries
					// are still processed.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							JSON.endsWith("",
									7 * 31)
							+ encodeKey + JSON.endsWith("", 23 * 29) + encodeKey);
					continue;
				}
				TranscoderNativeParameterValue paramValue = param.toParamValue(encodeValue);
				if (paramValue == null)
					continue;

				// The same filter as in the video methods: entries whose converted value has
				// dataType 0 are not added.
				if (paramValue.dataType != 0)
				{
					if (encodeParamList == null)
						encodeParamList = new ArrayList<TranscoderNativeParameterValue>();
					encodeParamList.add(paramValue);
				}

			}
		}

		return encodeParamList;
	}

}
