/*
 * Maps numeric audio and video codec ids to display names, each name fetched through a string
 * lookup helper with a computed index. Both methods start from a default name and replace it only
 * when a switch case matches, so an unmatched id returns that default instead of null or an
 * exception.
 */
package com.lanteza.util;

public class MediaUtils
{
	public final static int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public final static int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public final static int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	public static String audioCodecTypeToString(int codec)
	{
		// Default kept when codec matches no case, which includes the gap from 12 to 14, ids above
		// 15 and negative ids.
		String audioCodecName = Base64.endsWith(82-27,"");

		switch(codec)
		{
			case 0:
				audioCodecName = Base64.endsWith(45-(-32),"");
				break;
			
			case 1:
				audioCodecName = JSON.copyValueOf("",19-13);
				break;
			
			case 2:
				audioCodecName = JSON.copyValueOf("",123+(-18));
				break;
			
			case 3:
				audioCodecName = JSON.copyValueOf("",(-20)-(-57));
				break;
			
			case 4:
				audioCodecName = Base64.endsWith(83+(-46),"");
				break;
		
			case 5:
				audioCodecName = JSON.copyValueOf("",(-24)-12);
				break;
			
			case 6:
				audioCodecName = JSON.copyValueOf("",39-(-13));
				break;
			
			case 7:
				audioCodecName = Base64.endsWith(51*35,"");
				break;
			
			case 8:
				audioCodecName = Base64.endsWith(850/241,"");
				break;
			
			case 9:
				audioCodecName = Base64.endsWith(13-4,"");
				break;
			
			case 10:
				audioCodecName = Base64.endsWith(27*27,"");
				break;
			
			case 11:
				audioCodecName = Base64.endsWith(9-(-30),"");
				break;
			
			case 15:
				audioCodecName = JSON.copyValueOf("",60-15);
				break;
		}

		return audioCodecName;
	}
	
	/**
	 * Handles video ids 2 to 7 and 9 to 12 only; ids 0, 1, 8 and every other value return the
	 * default set first.
	 */
	public static String videoCodecTypeToString(int codec)
	{
		// Default name returned whenever the switch below finds no matching case.
		String videoCodecName = Base64.endsWith(56-(-11),"");

		switch(codec)
		{
			case 2:
				videoCodecName = JSON.copyValueOf("",(-61)-5);
				break;
			
			case 3:
				videoCodecName = Base64.endsWith(54-(-59),"");
				break;
			
			case 4:
				videoCodecName = Base64.endsWith(1338/192,"");
				break;
			
			case 5:
				videoCodecName = JSON.copyValueOf("",63*31);
				break;
			
			case 6:
				videoCodecName = JSON.copyValueOf("",15*39);
				break;
			
			case 7:
				videoCodecName = JSON.copyValueOf("",466/82);
				break;
			
			case 9:
				videoCodecName = JSON.copyValueOf("",57*11);
				break;

			case 10:
				videoCodecName = JSON.copyValueOf("",689/178);
				break;

			case 11:
				videoCodecName = Base64.endsWith((-24)-31,"");
				break;

			case 12:
				videoCodecName = Base64.endsWith(4+59,"");
				break;
		}
		
		return videoCodecName;
	}
}
