package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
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

}
