package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * CEA-608 closed caption tables and helpers: control codes of data channels 1 and 2
 * (without parity), preamble address codes for column 0 of each row, the character sets
 * (basic, special, extended) and odd parity.
 */
public class ClosedCaptionCEA608Utils
{
	// SEI registered user data header: ITU-T T.35 country code, provider code, ATSC user identifier
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	/**
	 * Entry 0 is the data channel 1 code; entry 1 sets bit 0x08 of the first byte for channel 2.
	 * For example, (0x14, 0x2C) gives 0x142C and 0x1C2C.
	 */
	private static short[] controlCode(int firstByte, int secondByte)
	{
		return new short[] {(short)((firstByte << 8) | secondByte), (short)(((firstByte | 0x08) << 8) | secondByte)};
	}

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = controlCode(0x14, 0x20);	// resume caption loading
	public static final short[] CONTROLCODES_BS = controlCode(0x14, 0x21);	// backspace
	public static final short[] CONTROLCODES_AOF = controlCode(0x14, 0x22);
	public static final short[] CONTROLCODES_AON = controlCode(0x14, 0x23);
	public static final short[] CONTROLCODES_DER = controlCode(0x14, 0x24);	// delete to end of row
	public static final short[] CONTROLCODES_RU2 = controlCode(0x14, 0x25);	// roll-up 2 rows
	public static final short[] CONTROLCODES_RU3 = controlCode(0x14, 0x26);
	public static final short[] CONTROLCODES_RU4 = controlCode(0x14, 0x27);
	public static final short[] CONTROLCODES_FON = controlCode(0x14, 0x28);	// flash on
	public static final short[] CONTROLCODES_RDC = controlCode(0x14, 0x29);	// resume direct captioning
	public static final short[] CONTROLCODES_TR = controlCode(0x14, 0x2A);	// text restart
	public static final short[] CONTROLCODES_RTD = controlCode(0x14, 0x2B);	// resume text display
	public static final short[] CONTROLCODES_EDM = controlCode(0x14, 0x2C);	// erase displayed memory
	public static final short[] CONTROLCODES_CR = controlCode(0x14, 0x2D);	// carriage return
	public static final short[] CONTROLCODES_ENM = controlCode(0x14, 0x2E);	// erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = controlCode(0x14, 0x2F);	// end of caption (flip memories)
	public static final short[] CONTROLCODES_TO1 = controlCode(0x17, 0x21);	// tab offsets
	public static final short[] CONTROLCODES_TO2 = controlCode(0x17, 0x22);
	public static final short[] CONTROLCODES_TO3 = controlCode(0x17, 0x23);

	// background attribute codes (opaque/semi-transparent per color)
	public static final short[] CONTROLCODES_BWO = controlCode(0x10, 0x20);
	public static final short[] CONTROLCODES_BWS = controlCode(0x10, 0x21);
	public static final short[] CONTROLCODES_BGO = controlCode(0x10, 0x22);
	public static final short[] CONTROLCODES_BGS = controlCode(0x10, 0x23);
	public static final short[] CONTROLCODES_BBO = controlCode(0x10, 0x24);
	public static final short[] CONTROLCODES_BBS = controlCode(0x10, 0x25);
	public static final short[] CONTROLCODES_BCO = controlCode(0x10, 0x26);
	public static final short[] CONTROLCODES_BCS = controlCode(0x10, 0x27);
	public static final short[] CONTROLCODES_BRO = controlCode(0x10, 0x28);
	public static final short[] CONTROLCODES_BRS = controlCode(0x10, 0x29);
	public static final short[] CONTROLCODES_BYO = controlCode(0x10, 0x2A);
	public static final short[] CONTROLCODES_BYS = controlCode(0x10, 0x2B);
	public static final short[] CONTROLCODES_BMO = controlCode(0x10, 0x2C);
	public static final short[] CONTROLCODES_BMS = controlCode(0x10, 0x2D);
	public static final short[] CONTROLCODES_BAO = controlCode(0x10, 0x2E);	// black
	public static final short[] CONTROLCODES_BAS = controlCode(0x10, 0x2F);
	public static final short[] CONTROLCODES_BT = controlCode(0x17, 0x2D);	// background transparent
	public static final short[] CONTROLCODES_FA = controlCode(0x17, 0x2E);	// foreground black
	public static final short[] CONTROLCODES_FAU = controlCode(0x17, 0x2F);	// foreground black, underlined

	// preamble address codes, column 0: first byte per channel and row, second byte per color and row
	private static final int[] PAC_ROW_FIRSTBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] PAC_ROW_SECONDBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	/**
	 * Indexed [channel][row 0-14]; holds only the first byte, shifted into the high half. OR it
	 * with a COL0_LOWBYTE entry to get the full code.
	 */
	public static final short[][] COL0_HIBYTE = new short[2][15];
	/**
	 * Indexed [color 0-7][row 0-14]; holds only the second byte. For example, row index 0 on
	 * channel 1 with color 0 gives 0x1100 | 0x40 = 0x1140.
	 */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			COL0_HIBYTE[0][row] = (short)(PAC_ROW_FIRSTBYTE[row] << 8);
			COL0_HIBYTE[1][row] = (short)((PAC_ROW_FIRSTBYTE[row] | 0x08) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(PAC_ROW_SECONDBYTE[row] | (color << 1));
		}
	}

	// basic characters that differ from ASCII
	private static final Map<Integer, Character> BASIC_SPECIALS = new HashMap<Integer, Character>();
	// special characters (first byte 0x11), second byte 0x30-0x3F
	private static final char[] SPECIAL_CHARS = {'\u00AE', '\u00B0', '\u00BD', '\u00BF', '\u2122', '\u00A2', '\u00A3', '\u266A', '\u00E0', '\u00A0', '\u00E8', '\u00E2', '\u00EA', '\u00EE', '\u00F4', '\u00FB'};
	// extended characters (first byte 0x12), second byte 0x20-0x3F
	private static final char[] EXTENDED_CHARS_12 = {
		'\u00C1', '\u00C9', '\u00D3', '\u00DA', '\u00DC', '\u00FC', '\u2018', '\u00A1', '*', '\'', '\u2014', '\u00A9', '\u2120', '\u2022', '\u201C', '\u201D',
		'\u00C0', '\u00C2', '\u00C7', '\u00C8', '\u00CA', '\u00CB', '\u00EB', '\u00CE', '\u00CF', '\u00EF', '\u00D4', '\u00D9', '\u00F9', '\u00DB', '\u00AB', '\u00BB'};
	// extended characters (first byte 0x13), second byte 0x20-0x3F
	private static final char[] EXTENDED_CHARS_13 = {
		'\u00C3', '\u00E3', '\u00CD', '\u00CC', '\u00EC', '\u00D2', '\u00F2', '\u00D5', '\u00F5', '{', '}', '\\', '^', '_', '|', '~',
		'\u00C4', '\u00E4', '\u00D6', '\u00F6', '\u00DF', '\u00A5', '\u00A4', '\u00A6', '\u00C5', '\u00E5', '\u00D8', '\u00F8', '\u250C', '\u2510', '\u2514', '\u2518'};

	private static final Map<Character, Integer> BASIC_REVERSE = new HashMap<Character, Integer>();
	private static final Map<Character, Integer> SPECIAL_REVERSE = new HashMap<Character, Integer>();
	private static final Map<Character, Integer> EXTENDED_REVERSE = new HashMap<Character, Integer>();

	static
	{
		BASIC_SPECIALS.put(0x2A, '\u00E1');
		BASIC_SPECIALS.put(0x5C, '\u00E9');
		BASIC_SPECIALS.put(0x5E, '\u00ED');
		BASIC_SPECIALS.put(0x5F, '\u00F3');
		BASIC_SPECIALS.put(0x60, '\u00FA');
		BASIC_SPECIALS.put(0x7B, '\u00E7');
		BASIC_SPECIALS.put(0x7C, '\u00F7');
		BASIC_SPECIALS.put(0x7D, '\u00D1');
		BASIC_SPECIALS.put(0x7E, '\u00F1');
		BASIC_SPECIALS.put(0x7F, '\u2588');

		// Built through cea608CharToCharUTF8, so this must run after the BASIC_SPECIALS puts.
		// Bytes such as 0x2A map from their replacement, so '*' has no basic byte.
		for (int b = 0x20; b <= 0x7F; b++)
			BASIC_REVERSE.put(cea608CharToCharUTF8((short)b), b);
		for (int i = 0; i < SPECIAL_CHARS.length; i++)
		{
			// A character keeps its shortest form: basic before special before extended, and the
			// 0x12 table before 0x13.
			if (!BASIC_REVERSE.containsKey(SPECIAL_CHARS[i]))
				SPECIAL_REVERSE.put(SPECIAL_CHARS[i], (0x11 << 8) | (0x30 + i));
		}
		for (int i = 0; i < EXTENDED_CHARS_12.length; i++)
		{
			if (!BASIC_REVERSE.containsKey(EXTENDED_CHARS_12[i]) && !SPECIAL_REVERSE.containsKey(EXTENDED_CHARS_12[i]))
				EXTENDED_REVERSE.put(EXTENDED_CHARS_12[i], (0x12 << 8) | (0x20 + i));
		}
		for (int i = 0; i < EXTENDED_CHARS_13.length; i++)
		{
			if (!BASIC_REVERSE.containsKey(EXTENDED_CHARS_13[i]) && !SPECIAL_REVERSE.containsKey(EXTENDED_CHARS_13[i]) && !EXTENDED_REVERSE.containsKey(EXTENDED_CHARS_13[i]))
				EXTENDED_REVERSE.put(EXTENDED_CHARS_13[i], (0x13 << 8) | (0x20 + i));
		}
	}

	/**
	 * The character of a basic character byte (0x20-0x7F), null for other bytes.
	 */
	public static Character cea608CharToCharUTF8(short charByte)
	{
		// The parity bit is dropped first, so a byte read with parity gives the same character.
		int b = charByte & 0x7F;
		if (b < 0x20)
			return null;
		Character special = BASIC_SPECIALS.get(b);
		if (special != null)
			return special;
		return Character.valueOf((char)b);
	}

	/**
	 * The character of an extended character command (first byte 0x12/0x13 on either
	 * channel, second byte 0x20-0x3F), null when the command is none.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// The 0x77 mask clears the parity bit and the channel bit 0x08, so channel 2 codes match
		// too; for example, 0x1A gives 0x12.
		int hi = (command >> 8) & 0x77;
		int lo = command & 0x7F;
		// The range check comes before indexing, so lo - 0x20 stays within the 32 table entries.
		if (lo < 0x20 || lo > 0x3F)
			return null;
		if (hi == 0x12)
			return Character.valueOf(EXTENDED_CHARS_12[lo - 0x20]);
		if (hi == 0x13)
			return Character.valueOf(EXTENDED_CHARS_13[lo - 0x20]);
		return null;
	}

	/**
	 * The character of a special character command (first byte 0x11 on either channel,
	 * second byte 0x30-0x3F), null when the command is none.
	 */
	public static Character cea608SpecialCharacterToUTF8(short command)
	{
		int hi = (command >> 8) & 0x77;
		int lo = command & 0x7F;
		// The same masking as the extended lookup, so 0x19 counts as 0x11; lo - 0x30 stays within
		// the 16 entries.
		if (hi != 0x11 || lo < 0x30 || lo > 0x3F)
			return null;
		return Character.valueOf(SPECIAL_CHARS[lo - 0x30]);
	}

	/**
	 * The CEA-608 bytes for the character at position pos of the text (after the
	 * conversion context's replacements): one basic byte, a special character command
	 * (2 bytes), or a basic fallback byte followed by an extended character command. An
	 * empty array when the character has no CEA-608 form.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String text, int pos, String characterSet, int channel)
	{
		if (text == null || pos < 0 || pos >= text.length())
			return new byte[0];
		Character c = Character.valueOf(text.charAt(pos));
		// Replacements apply before the lookups, so a configured replacement can give an
		// unsupported character a code.
		if (context != null)
			c = context.mapCharacter(c);
		// Only the lowest bit of channel counts. Even values give channel 1; odd values set 0x08
		// in the command's first byte.
		int channelBit = (channel & 0x01) << 3;

		Integer basic = BASIC_REVERSE.get(c);
		if (basic != null)
			return new byte[] {(byte)basic.intValue()};

		Integer special = SPECIAL_REVERSE.get(c);
		if (special != null)
			return new byte[] {(byte)(((special >> 8) & 0xFF) | channelBit), (byte)(special & 0xFF)};

		Integer extended = EXTENDED_REVERSE.get(c);
		if (extended != null)
		{
			// decoders without the extended set show the basic character, others replace it
			byte fallback = 0x20;
			// NFD splits an accented letter into its base letter and a combining mark. For
			// example, the Á at 0x1220 is preceded by 'A' (0x41). When there is no basic base
			// letter, a space is sent.
			String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			if (decomposed.length() > 0)
			{
				Integer fallbackBasic = BASIC_REVERSE.get(Character.valueOf(decomposed.charAt(0)));
				if (fallbackBasic != null)
					fallback = (byte)fallbackBasic.intValue();
			}
			// On channel 2 the first command byte becomes 0x1A or 0x1B.
			return new byte[] {fallback, (byte)(((extended >> 8) & 0xFF) | channelBit), (byte)(extended & 0xFF)};
		}
		// A character with no CEA-608 form gives an empty array, never null.
		return new byte[0];
	}

	/**
	 * The byte with bit 7 set or cleared so that it has odd parity.
	 */
	public static byte calcParity(byte b)
	{
		// Bit 7 is recomputed from the low 7 bits. For example, 0x14 has two set bits and becomes
		// 0x94, while 0x20 has one and stays 0x20.
		int value = b & 0x7F;
		int bits = Integer.bitCount(value);
		if ((bits & 0x01) == 0)
			value |= 0x80;
		return (byte)value;
	}

	/**
	 * True when both bytes of the command have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		int hi = (command >> 8) & 0xFF;
		int lo = command & 0xFF;
		// Bit 7 is included in the count, so pass the command as received, with parity still in
		// place.
		return (Integer.bitCount(hi) & 0x01) == 1 && (Integer.bitCount(lo) & 0x01) == 1;
	}
}
