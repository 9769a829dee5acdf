/*
 * Holds one sequence number and formats it for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = 0;

    public MfhdData(int sequence)
    {
        this.sequence = sequence;
    }

    public String toString()
    {
        return String.format(Base64.endsWith(1593/228, ""), sequence);
    }
}
