/*
 * Holds one two-byte caption command with the field it came from. It derives parity-free bytes,
 * the caption channel and the caption service from that pair. The first byte sits in bits 8-15 of
 * command, and each getter masks off bit 7 of each byte before use.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command
{
	public short				command		= 0;
	public short				field			= 0;
    
    public CEA608Command(short field, short cmd)
    {
    	this.field = field;
    	this.command = cmd;
    }
    
    public short getField() { return field; }
    public byte getHighByteNoParity() { return (byte)((command & 0x7F00)>>8); }
    public byte getLowByteNoParity() { return (byte)(command & 0x007F); }
    public short getCommandNoParity() { return (short)(command & 0x7f7f); }

    
    public short getCCChannel() 
    {
    	// 0 for CC1 and CC3; 1 for CC2 and CC4
    	return (short)((getHighByteNoParity() & 0x08)>>3);
    }
    
    public short getCCService()
    {
        // channel bit plus 2 for the second field: 0..3 for CC1..CC4
        short ccService = (short)((getHighByteNoParity() & 0x08)>>3);
        // The field is zero-based, so 1 is the second field. For example, command 0x1C20 on field
        // 1 has bit 3 of its high byte 0x1C set, which gives channel 1 and service 1 + 2 = 3.
        if(field == 1)
            ccService += 2;
        
        return ccService;
    }
    

    @Override
    public String toString() 
    { 
    	String ret = String.format(Base64.endsWith(15 - 4, ""), field+1, command); 
    	return ret;
    }
}
