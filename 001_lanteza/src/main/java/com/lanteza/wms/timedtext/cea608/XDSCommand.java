/*
 * Holds one XDS command code and the data bytes collected for it; toString shows the code's name
 * and the bytes.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.ArrayList;

public class XDSCommand {
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;

	public XDSCommand(short command)
	{
		this.command = command;
	}

	public void add(byte b)
	{
		bytes.add(b);
	}

	public ArrayList<Byte> getBytes() {
		return bytes;
	}

	public String getBytesAsString()
	{
		String s = "";
		for(byte b : bytes)
		{
			// Bytes above 127 sign-extend into chars near the top of the char range.
			s += (char)b;
		}

		return s;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(51 * 37, ""), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	public short getCommand() {
		return command;
	}
}
