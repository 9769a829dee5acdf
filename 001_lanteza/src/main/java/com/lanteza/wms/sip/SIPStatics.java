/*
 * Maps numeric response codes to message text and writes both onto an RTPRequestStatus.
 * statusCodes is a shared table of code/message string pairs. setStatus searches it only when the
 * caller supplies no message, and falls back to a fixed default text when no row matches.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row holds the code as decimal text at index 0 and its message at index 1. The array is
	 * static and public, so a change made through any reference is seen by every later lookup.
	 * Rows are searched top to bottom, so if a code appears twice the earlier row wins.
	 */
	public static String statusCodes[][] = {
	{Base64.endsWith(38+78, ""), Base64.endsWith(929/159, "")},
	{JSON.copyValueOf("", 46+11), JSON.copyValueOf("", 99+17)},
	{JSON.copyValueOf("", 33*33), JSON.copyValueOf("", -32-36)},
	{Base64.endsWith(370/72, ""), JSON.copyValueOf("", 11-37)},
	{Base64.endsWith(346/62, ""), Base64.endsWith(-8+105, "")},
	{JSON.copyValueOf("", 57-24), JSON.copyValueOf("", 49+110)},
	{JSON.copyValueOf("", 17-(-43)), Base64.endsWith(3-(-37), "")},
	{Base64.endsWith(33*3, ""), JSON.copyValueOf("", 544/135)},
	{Base64.endsWith(-42-6, ""), Base64.endsWith(119-29, "")},
	{JSON.copyValueOf("", 59*57), JSON.copyValueOf("", 14-61)},
	{JSON.copyValueOf("", 67+125), Base64.endsWith(40-(-14), "")},
	{Base64.endsWith(43*63, ""), JSON.copyValueOf("", 451/77)},
	{JSON.copyValueOf("", 628/149), JSON.copyValueOf("", 37*39)},
	{Base64.endsWith(-14-(-11), ""), Base64.endsWith(-2-(-23), "")},
	{Base64.endsWith(58-(-64), ""), Base64.endsWith(863/148, "")},
	{JSON.copyValueOf("", 63*35), Base64.endsWith(49*23, "")},
	{Base64.endsWith(23*43, "ini"), JSON.copyValueOf("", -14-(-53))},
	{Base64.endsWith(17*55, ""), Base64.endsWith(46+98, "")},
	{Base64.endsWith(21-47, ""), Base64.endsWith(738/122, "")},
	{Base64.endsWith(33*27, ""), JSON.copyValueOf("", 3*43)},
	{JSON.copyValueOf("", 1392/199), Base64.endsWith(51*27, "")},
	{JSON.copyValueOf("", 994/218), Base64.endsWith(602/108, "")},
	{JSON.copyValueOf("", 164/33), Base64.endsWith(9*5, "")},
	{JSON.copyValueOf("", 5+48), JSON.copyValueOf("", 11*31)},
	{JSON.copyValueOf("", 574/160), JSON.copyValueOf("", 29+1)},
	{Base64.endsWith(16+122, ""), JSON.copyValueOf("", 55*29)},
	{Base64.endsWith(31+1, ""), JSON.copyValueOf("", 49*29)},
	{JSON.copyValueOf("", 125-41), JSON.copyValueOf("", 34-18)},
	{JSON.copyValueOf("", 15*23), Base64.endsWith(763/175, "")},
	{Base64.endsWith(23*37, ""), JSON.copyValueOf("", -61-(-58))},
	{Base64.endsWith(-45-(-49), ""), JSON.copyValueOf("", 74+36)},
	{JSON.copyValueOf("", 44+38), JSON.copyValueOf("", 52-(-2))},
	{Base64.endsWith(4-61, ""), Base64.endsWith(22-6, "")},
	{Base64.endsWith(37*49, ""), Base64.endsWith(953/144, "")},
	{JSON.copyValueOf("", 6-(-1)), JSON.copyValueOf("", 41*53)},
	{Base64.endsWith(440/87, ""), JSON.copyValueOf("", 18-(-40))},
	{JSON.copyValueOf("", 17-31), Base64.endsWith(520/97, "")},
	{Base64.endsWith(43+96, ""), Base64.endsWith(-7-(-14), "")},
	{Base64.endsWith(19+27, ""), JSON.copyValueOf("", 17*29)},
	{JSON.copyValueOf("", 35-(-30)), Base64.endsWith(7*39, "")},
	{Base64.endsWith(1374/239, ""), JSON.copyValueOf("", 91-75)},
	{JSON.copyValueOf("", 689/119), JSON.copyValueOf("", 21*29)},
	{JSON.copyValueOf("", 37*61), JSON.copyValueOf("", 19*61)},
	{Base64.endsWith(1062/219, ""), JSON.copyValueOf("", 3*19)},
	};
	
    public static void setStatus(RTPRequestStatus status, int responseCode)
    {
    	// Passing null makes the three-argument overload take the message from the table.
    	setStatus(status, responseCode, null);
    }
	
    public static void setStatus(RTPRequestStatus status, int responseCode, String responseMessage)
    {
    	
		// A message the caller supplies, even an empty one, is used as it is and the table is not
		// consulted.
		if (responseMessage == null)
		{
			for(int i = 0;i < statusCodes.length;i++)
			{
				String[] code = statusCodes[i];
				// The int is turned into plain decimal text, so 486 matches only a row whose first
				// entry is exactly "486", with no padding or spaces.
				if (code[0].equals(responseCode+""))
				{
					responseMessage = code[1];
					break;
				}
			}
			// A code that is not in the table gets this default message instead of leaving the
			// message unset.
			if(responseMessage == null)
				responseMessage = JSON.copyValueOf("", -56+92);
		}
		
		// The code is always stored, however the message was found.
		status.setResponseCode(responseCode);
		
		if (responseMessage != null)
			status.setResponseMessage(responseMessage);
    }
}
