package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded CEA-608 preamble address code: data channel, row (1-15), column (indent),
 * foreground color, underline and italics.
 */
public class PreambleAddressCode
{
	// first byte (without the channel bit) of each row 1-15 and whether the row uses the upper (0x60) second byte range
	private static final int[] ROW_FIRSTBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final boolean[] ROW_UPPER = {false, true, false, true, false, true, false, true, false, true, false, false, true, false, true};

	public int channel = 0;
	public int row = 0;
	public int column = 0;
	public byte color = 0;
	public boolean underline = false;
	public boolean italics = false;

	/**
	 * Decodes the command when it is a preamble address code, otherwise null.
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		if (command == null)
			return null;
		int hi = command.getHighByteNoParity() & 0x7F;
		int lo = command.getLowByteNoParity() & 0x7F;
		// Both bytes are taken without parity; the first byte must be 0x10-0x1F and the second
		// 0x40-0x7F.
		if (hi < 0x10 || hi > 0x1F || lo < 0x40 || lo > 0x7F)
			return null;
		// The 0x17 mask drops the channel bit 0x08, so both channels share the row table.
		int firstByte = hi & 0x17;
		boolean upper = lo >= 0x60;
		int row = -1;
		for (int i = 0; i < ROW_FIRSTBYTE.length; i++)
		{
			if (ROW_FIRSTBYTE[i] == firstByte && ROW_UPPER[i] == upper)
			{
				row = i + 1;
				break;
			}
		}
		if (row < 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (hi & 0x08) >> 3;
		pac.row = row;
		int attribute = lo & 0x1F;
		pac.underline = (attribute & 0x01) != 0;
		if (attribute < 0x10)
		{
			int colorCode = attribute >> 1;
			// Code 7 means italics, and the color is then 0.
			if (colorCode == 7)
			{
				pac.italics = true;
				pac.color = 0;
			}
			else
				pac.color = (byte)colorCode;
		}
		else
			pac.column = ((attribute - 0x10) >> 1) * 4;
		return pac;
	}
}
