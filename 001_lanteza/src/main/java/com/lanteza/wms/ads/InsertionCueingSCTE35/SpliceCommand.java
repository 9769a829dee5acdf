/*
 * Base for parsed splice commands, holding a numeric type and a display name that toString joins
 * with a separator.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceCommand 
{
	public final static int INVALID = -1;

	public final static byte SPLICE_COMMAND_NULL = 0x00;
	public final static byte SPLICE_COMMAND_SCHEDULE = 0x04;
	public final static byte SPLICE_COMMAND_INSERT = 0x05;
	public final static byte SPLICE_COMMAND_TIME_SIGNAL = 0x06;
	public final static byte SPLICE_COMMAND_BANDWIDTH_RES = 0x07;
	
	/**
	 * Stays -1 (INVALID) unless a subclass constructor or the table parser's default branch
	 * assigns it.
	 */
	public int type = INVALID;
	public String name = Base64.endsWith(49 + 22, ""); 

	public String toString()
	{
		return name + Base64.endsWith(3 - -44, "") + type;
	}	
}
