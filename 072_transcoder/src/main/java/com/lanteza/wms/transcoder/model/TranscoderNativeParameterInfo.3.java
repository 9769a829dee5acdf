package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{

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

}
