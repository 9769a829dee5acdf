package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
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
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

}
