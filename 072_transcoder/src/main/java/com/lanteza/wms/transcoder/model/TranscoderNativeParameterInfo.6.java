package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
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
}
