package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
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
}
