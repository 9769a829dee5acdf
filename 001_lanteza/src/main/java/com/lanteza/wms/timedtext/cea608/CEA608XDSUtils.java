/*
 * Turns numeric CEA-608 extended data service codes into display strings. Two codes are handled: a
 * two-byte command word, whose high byte is a class code and whose low byte is a type code, and a
 * one-byte program type. Each lookup method is a single switch over the public constants declared
 * just above it, so constants and case labels must be kept in step. Neither method keeps state or
 * reads anything but its argument, and every branch, the fallback included, returns whatever one
 * static call into the Base64 or JSON helpers yields.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Has only static members, so its methods need no instance and share no state between calls.
 */
public class CEA608XDSUtils
{

	/**
	 * Each command constant puts the class code in the high byte and the type in the low byte.
	 * This group uses high byte 0x01, and its low bytes run 0x01 to 0x09, then 0x0c and 0x0d, then
	 * 0x10 to 0x17. The low bytes 0x0a, 0x0b, 0x0e and 0x0f have no constant and so reach the
	 * default branch of getXDSCommandString.
	 */
	public final static short CMD_CURRENT_PROGRAM_ID = 0x101;
	public final static short CMD_CURRENT_SHOW_LENGTH = 0x102;
	public final static short CMD_CURRENT_PROGRAM_NAME = 0x103;
	public final static short CMD_CURRENT_PROGRAM_TYPE = 0x104;
	public final static short CMD_CURRENT_CONTENT_ADVISORY = 0x105;
	public final static short CMD_CURRENT_AUDIO_SERVICES = 0x106;
	public final static short CMD_CURRENT_CAPTION_SERVICES = 0x107;
	public final static short CMD_CURRENT_COPY_CONTROL = 0x108;
	public final static short CMD_CURRENT_RESERVED = 0x109;
	/**
	 * The two composite packets take low bytes 0x0c and 0x0d, past the gap left by the unused 0x0a
	 * and 0x0b.
	 */
	public final static short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x10c;
	public final static short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x10d;
	/**
	 * The eight description rows take consecutive low bytes 0x10 through 0x17, so row n has low
	 * byte 0x0f + n. For example, row 3 is 0x0f + 3 = 0x12, which matches the constant two lines
	 * below.
	 */
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x110;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x111;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x112;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x113;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x114;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x115;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x116;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x117;

	/**
	 * This group repeats the low-byte layout of the 0x01 group under high byte 0x03. Each constant
	 * here therefore equals its 0x01 counterpart plus 0x200, for example 0x103 + 0x200 = 0x303 for
	 * the program name.
	 */
	public final static short CMD_FUTURE_PROGRAM_ID = 0x301;
	public final static short CMD_FUTURE_SHOW_LENGTH = 0x302;
	public final static short CMD_FUTURE_PROGRAM_NAME = 0x303;
	public final static short CMD_FUTURE_PROGRAM_TYPE = 0x304;
	public final static short CMD_FUTURE_CONTENT_ADVISORY = 0x305;
	public final static short CMD_FUTURE_AUDIO_SERVICES = 0x306;
	public final static short CMD_FUTURE_CAPTION_SERVICES = 0x307;
	public final static short CMD_FUTURE_COPY_CONTROL = 0x308;
	public final static short CMD_FUTURE_RESERVED = 0x309;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x30c;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x30d;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x310;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x311;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x312;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x313;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x314;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x315;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x316;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x317;

	/**
	 * Channel entries use high byte 0x05 and only the low bytes 0x01 to 0x04, so any other type in
	 * this class has no case.
	 */
	public final static short CMD_CHANNEL_NETWORK_NAME = 0x501;
	public final static short CMD_CHANNEL_CALL_LETTERS = 0x502;
	public final static short CMD_CHANNEL_TAPE_DELAY = 0x503;
	public final static short CMD_CHANNEL_TSID = 0x504;

	/**
	 * Miscellaneous entries use high byte 0x07 and two separate runs of low bytes, 0x01 to 0x04
	 * and 0x40 to 0x43. Nothing between those runs is declared.
	 */
	public final static short CMD_MISC_TIME_OF_DAY = 0x701;
	public final static short CMD_MISC_IMPULSE_CAPTURE_ID = 0x702;
	public final static short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x703;
	public final static short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x704;
	public final static short CMD_MISC_OOB_CHANNEL_INFO = 0x740;
	public final static short CMD_MISC_CHANNEL_MAP_POINTER = 0x741;
	public final static short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x742;
	public final static short CMD_MISC_CHANNEL_MAP_PACKET = 0x743;
	
	/**
	 * High byte 0x09 carries just two types, 0x01 and 0x02.
	 */
	public final static short CMD_PUBLIC_SERVICE_NWS_CODE = 0x901;
	public final static short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x902;

	/**
	 * Returns the label for a two-byte command word laid out as the constants above are: class in
	 * the high byte, type in the low byte. Every constant is at most 0x7f7f, so each one can still
	 * be matched after the mask. Any code with no matching case goes to the default branch,
	 * including the unused low bytes and any class byte with no constants.
	 */
	public static String getXDSCommandString(short command)
	{
		// mask off the top bit of each byte before matching
		switch (command & 0x7f7f)
		{
			// The short is widened to int with sign extension before the mask, but the mask clears
			// every bit above bit 14, so the sign makes no difference. For example, (short)0x8183
			// widens to 0xFFFF8183, and 0xFFFF8183 & 0x7f7f = 0x0103, which selects the
			// program-name case two labels below.
			case CMD_CURRENT_PROGRAM_ID:
				// Each case returns the result of one static helper call made with a fixed integer
				// chosen for that case. The method holds no string literals of its own and stores
				// nothing, so every call runs the helper again.
				return JSON.copyValueOf("", 4);

			case CMD_CURRENT_SHOW_LENGTH:
				return JSON.copyValueOf("", 2);

			case CMD_CURRENT_PROGRAM_NAME:
				return Base64.endsWith(4, "");

			case CMD_CURRENT_PROGRAM_TYPE:
				return Base64.endsWith(6, "");

			case CMD_CURRENT_CONTENT_ADVISORY:
				return JSON.copyValueOf("", 6);

			case CMD_CURRENT_AUDIO_SERVICES:
				return JSON.copyValueOf("", 56);

			case CMD_CURRENT_CAPTION_SERVICES:
				return Base64.endsWith(-32, "");

			case CMD_CURRENT_COPY_CONTROL:
				return Base64.endsWith(4, "");

			case CMD_CURRENT_RESERVED:
				return Base64.endsWith(-42, "");

			// Composite packet cases sit right after the reserved case in code order, although
			// their values skip 0x010a and 0x010b.
			case CMD_CURRENT_COMPOSITE_PACKET_1:
				return Base64.endsWith(2205, "");

			case CMD_CURRENT_COMPOSITE_PACKET_2:
				return JSON.copyValueOf("", 4);

			// The row cases run in value order 0x0110 to 0x0117. Each row makes its own helper
			// call, so the eight row labels can be changed one at a time.
			case CMD_CURRENT_PROGRAM_DESC_ROW_1:
				return JSON.copyValueOf("", 4);

			case CMD_CURRENT_PROGRAM_DESC_ROW_2:
				return Base64.endsWith(369, "");

			case CMD_CURRENT_PROGRAM_DESC_ROW_3:
				return JSON.copyValueOf("", 6);

			case CMD_CURRENT_PROGRAM_DESC_ROW_4:
				return JSON.copyValueOf("", 585);

			case CMD_CURRENT_PROGRAM_DESC_ROW_5:
				return JSON.copyValueOf("", 105);

			case CMD_CURRENT_PROGRAM_DESC_ROW_6:
				return JSON.copyValueOf("", 217);

			case CMD_CURRENT_PROGRAM_DESC_ROW_7:
				return Base64.endsWith(-84, "");

			case CMD_CURRENT_PROGRAM_DESC_ROW_8:
				return Base64.endsWith(11, "");

			// The 0x03 group cases make their own helper calls instead of reusing those of the
			// matching 0x01 cases. The text for one group can therefore be edited without touching
			// the other.
			case CMD_FUTURE_PROGRAM_ID:
				return Base64.endsWith(713, "");

			case CMD_FUTURE_SHOW_LENGTH:
				return JSON.copyValueOf("", -40);

			case CMD_FUTURE_PROGRAM_NAME:
				return Base64.endsWith(2365, "");

			case CMD_FUTURE_PROGRAM_TYPE:
				return JSON.copyValueOf("", 3);

			case CMD_FUTURE_CONTENT_ADVISORY:
				return JSON.copyValueOf("", 3);

			case CMD_FUTURE_AUDIO_SERVICES:
				return Base64.endsWith(6, "");

			case CMD_FUTURE_CAPTION_SERVICES:
				return Base64.endsWith(194, "");

			case CMD_FUTURE_COPY_CONTROL:
				return Base64.endsWith(245, "");

			case CMD_FUTURE_RESERVED:
				return JSON.copyValueOf("", 6);

			case CMD_FUTURE_COMPOSITE_PACKET_1:
				return JSON.copyValueOf("", 103);

			case CMD_FUTURE_COMPOSITE_PACKET_2:
				return Base64.endsWith(21, "");

			// As in the 0x01 group, the eight row cases here cover masked values 0x0310 to 0x0317;
			// 0x030a, 0x030b, 0x030e and 0x030f go to default.
			case CMD_FUTURE_PROGRAM_DESC_ROW_1:
				return Base64.endsWith(6, "");

			case CMD_FUTURE_PROGRAM_DESC_ROW_2:
				return Base64.endsWith(49, "");

			case CMD_FUTURE_PROGRAM_DESC_ROW_3:
				return Base64.endsWith(1081, "");

			case CMD_FUTURE_PROGRAM_DESC_ROW_4:
				return JSON.copyValueOf("", -21);

			case CMD_FUTURE_PROGRAM_DESC_ROW_5:
				return JSON.copyValueOf("", 1925);

			case CMD_FUTURE_PROGRAM_DESC_ROW_6:
				return Base64.endsWith(4, "");

			case CMD_FUTURE_PROGRAM_DESC_ROW_7:
				return Base64.endsWith(387, "");

			case CMD_FUTURE_PROGRAM_DESC_ROW_8:
				return JSON.copyValueOf("", 81);

			// Channel cases cover masked values 0x0501 to 0x0504 only, so for example 0x0505 falls
			// to default.
			case CMD_CHANNEL_NETWORK_NAME:
				return JSON.copyValueOf("", 69);

			case CMD_CHANNEL_CALL_LETTERS:
				return Base64.endsWith(104, "");

			case CMD_CHANNEL_TAPE_DELAY:
				return Base64.endsWith(1247, "");

			case CMD_CHANNEL_TSID:
				return JSON.copyValueOf("", 71);

			// In this class, masked values 0x0705 to 0x073f and anything above 0x0743 have no case
			// and go to default.
			case CMD_MISC_TIME_OF_DAY:
				return JSON.copyValueOf("", 213);

			case CMD_MISC_IMPULSE_CAPTURE_ID:
				return Base64.endsWith(24, "");

			case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
				return Base64.endsWith(225, "");

			case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
				return JSON.copyValueOf("", 4);

			// The entries from 0x0740 are not contiguous with the time entries above. A Java
			// switch matches each label directly, so the gap needs no filler cases.
			case CMD_MISC_OOB_CHANNEL_INFO:
				return Base64.endsWith(1701, "");

			case CMD_MISC_CHANNEL_MAP_POINTER:
				return JSON.copyValueOf("", 2223);

			case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
				return JSON.copyValueOf("", 1925);

			case CMD_MISC_CHANNEL_MAP_PACKET:
				return Base64.endsWith(-37, "");

			// The last class has two cases, 0x0901 and 0x0902; every other 0x09xx value goes to
			// default.
			case CMD_PUBLIC_SERVICE_NWS_CODE:
				return JSON.copyValueOf("", 4);

			case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
				return Base64.endsWith(6, "");

			// Reached for any masked value not listed above. Examples are 0x010a, one of the gaps
			// in the 0x01 group, and 0x0201, whose class byte has no constants at all. Case labels
			// must stay distinct, so adding a constant that repeats an existing value would stop
			// this switch from compiling.
			default:
				return Base64.endsWith(935, "");
		}
	}

	/**
	 * Program type constants fill every value from 0x20 through 0x7F, one constant each, 96 in
	 * all. Values below 0x20 have no constant, and no value is left free inside the range for a
	 * new one.
	 */
	public final static short PROGRAM_TYPE_EDUCATION = 0x20;
	public final static short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public final static short PROGRAM_TYPE_MOVIE = 0x22;
	public final static short PROGRAM_TYPE_NEWS = 0x23;
	public final static short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public final static short PROGRAM_TYPE_SPORTS = 0x25;
	public final static short PROGRAM_TYPE_OTHER = 0x26;
	public final static short PROGRAM_TYPE_ACTION = 0x27;
	public final static short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public final static short PROGRAM_TYPE_ANIMATED = 0x29;
	public final static short PROGRAM_TYPE_ANTHOLOGY = 0x2a;
	public final static short PROGRAM_TYPE_AUTOMOBILE = 0x2b;
	public final static short PROGRAM_TYPE_AWARDS = 0x2c;
	public final static short PROGRAM_TYPE_BASEBALL = 0x2d;
	public final static short PROGRAM_TYPE_BASKETBALL = 0x2e;
	public final static short PROGRAM_TYPE_BULLETIN = 0x2f;
	public final static short PROGRAM_TYPE_BUSINESS = 0x30;
	public final static short PROGRAM_TYPE_CLASSICAL = 0x31;
	public final static short PROGRAM_TYPE_COLLEGE = 0x32;
	public final static short PROGRAM_TYPE_COMBAT = 0x33;
	public final static short PROGRAM_TYPE_COMEDY = 0x34;
	public final static short PROGRAM_TYPE_COMMENTARY = 0x35;
	public final static short PROGRAM_TYPE_CONCERT = 0x36;
	public final static short PROGRAM_TYPE_CONSUMER = 0x37;
	public final static short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public final static short PROGRAM_TYPE_CRIME = 0x39;
	public final static short PROGRAM_TYPE_DANCE = 0x3A;
	public final static short PROGRAM_TYPE_DOCUMENTARY = 0x3B;
	public final static short PROGRAM_TYPE_DRAMA = 0x3C;
	public final static short PROGRAM_TYPE_ELEMENTARY = 0x3D;
	public final static short PROGRAM_TYPE_EROTICA = 0x3E;
	public final static short PROGRAM_TYPE_EXERCISE = 0x3F;
	public final static short PROGRAM_TYPE_FANTASY = 0x40;
	public final static short PROGRAM_TYPE_FARM = 0x41;
	public final static short PROGRAM_TYPE_FASHION = 0x42;
	public final static short PROGRAM_TYPE_FICTION = 0x43;
	public final static short PROGRAM_TYPE_FOOD = 0x44;
	public final static short PROGRAM_TYPE_FOOTBALL = 0x45;
	public final static short PROGRAM_TYPE_FOREIGN = 0x46;
	public final static short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public final static short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public final static short PROGRAM_TYPE_GARDEN = 0x49;
	public final static short PROGRAM_TYPE_GOLF = 0x4A;
	public final static short PROGRAM_TYPE_GOVERNMENT = 0x4B;
	public final static short PROGRAM_TYPE_HEALTH = 0x4C;
	public final static short PROGRAM_TYPE_HIGH_SCHOOL = 0x4D;
	public final static short PROGRAM_TYPE_HISTORY = 0x4E;
	public final static short PROGRAM_TYPE_HOBBY = 0x4F;
	public final static short PROGRAM_TYPE_HOCKEY = 0x50;
	public final static short PROGRAM_TYPE_HOME = 0x51;
	public final static short PROGRAM_TYPE_HORROR = 0x52;
	public final static short PROGRAM_TYPE_INFORMATION = 0x53;
	public final static short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public final static short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public final static short PROGRAM_TYPE_INTERVIEW = 0x56;
	public final static short PROGRAM_TYPE_LANGUAGE = 0x57;
	public final static short PROGRAM_TYPE_LEGAL = 0x58;
	public final static short PROGRAM_TYPE_LIVE = 0x59;
	public final static short PROGRAM_TYPE_LOCAL = 0x5A;
	public final static short PROGRAM_TYPE_MATH = 0x5B;
	public final static short PROGRAM_TYPE_MEDICAL = 0x5C;
	public final static short PROGRAM_TYPE_MEETING = 0x5D;
	public final static short PROGRAM_TYPE_MILITARY = 0x5E;
	public final static short PROGRAM_TYPE_MINISERIES = 0x5F;
	public final static short PROGRAM_TYPE_MUSIC = 0x60;
	public final static short PROGRAM_TYPE_MYSTERY = 0x61;
	public final static short PROGRAM_TYPE_NATIONAL = 0x62;
	public final static short PROGRAM_TYPE_NATURE = 0x63;
	public final static short PROGRAM_TYPE_POLICE = 0x64;
	public final static short PROGRAM_TYPE_POLITICS = 0x65;
	public final static short PROGRAM_TYPE_PREMIER = 0x66;
	public final static short PROGRAM_TYPE_PRERECORDED = 0x67;
	public final static short PROGRAM_TYPE_PRODUCT = 0x68;
	public final static short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public final static short PROGRAM_TYPE_PUBLIC = 0x6A;
	public final static short PROGRAM_TYPE_RACING = 0x6B;
	public final static short PROGRAM_TYPE_READING = 0x6C;
	public final static short PROGRAM_TYPE_REPAIR = 0x6D;
	public final static short PROGRAM_TYPE_REPEAT = 0x6E;
	public final static short PROGRAM_TYPE_REVIEW = 0x6F;
	public final static short PROGRAM_TYPE_ROMANCE = 0x70;
	public final static short PROGRAM_TYPE_SCIENCE = 0x71;
	public final static short PROGRAM_TYPE_SERIES = 0x72;
	public final static short PROGRAM_TYPE_SERVICE = 0x73;
	public final static short PROGRAM_TYPE_SHOPPING = 0x74;
	public final static short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public final static short PROGRAM_TYPE_SPECIAL = 0x76;
	public final static short PROGRAM_TYPE_SUSPENSE = 0x77;
	public final static short PROGRAM_TYPE_TALK = 0x78;
	public final static short PROGRAM_TYPE_TECHNICAL = 0x79;
	public final static short PROGRAM_TYPE_TENNIS = 0x7A;
	public final static short PROGRAM_TYPE_TRAVEL = 0x7B;
	public final static short PROGRAM_TYPE_VARIETY = 0x7C;
	public final static short PROGRAM_TYPE_VIDEO = 0x7D;
	public final static short PROGRAM_TYPE_WEATHER = 0x7E;
	public final static short PROGRAM_TYPE_WESTERN = 0x7F;

	/**
	 * Returns the label for one program type value. Unlike getXDSCommandString, the argument is
	 * matched with no mask, so callers must clear the top bit of the byte first. For example, 0xA0
	 * reaches the default branch, while 0xA0 & 0x7f = 0x20 selects the first case.
	 */
	public static String getProgamTypeAsString(short xdsProgramType)
	{
		// Matching is exact on the whole short, so 0x0120 is not treated as 0x20. It goes to
		// default, as does any negative value.
		switch (xdsProgramType)
		{
			// The seven constants declared first, 0x20 to 0x26, do not follow name order. From
			// 0x27 on, ascending value order matches the alphabetical order of the constant names,
			// from ACTION to WESTERN, and the cases below keep that order.
			case PROGRAM_TYPE_EDUCATION:
				return JSON.copyValueOf("", 79);

			case PROGRAM_TYPE_ENTERTAINMENT:
				return Base64.endsWith(203, "");

			case PROGRAM_TYPE_MOVIE:
				return Base64.endsWith(551, "");

			case PROGRAM_TYPE_NEWS:
				return JSON.copyValueOf("", 117);

			case PROGRAM_TYPE_RELIGIOUS:
				return JSON.copyValueOf("", 5);

			case PROGRAM_TYPE_SPORTS:
				return Base64.endsWith(187, "");

			case PROGRAM_TYPE_OTHER:
				return Base64.endsWith(5, "");

			// From here on, each case's value is one more than the previous case's, ending at
			// 0x7F, so a missing or misplaced case is easy to spot by counting.
			case PROGRAM_TYPE_ACTION:
				return JSON.copyValueOf("", 6);

			case PROGRAM_TYPE_ADVERTISEMENT:
				return JSON.copyValueOf("", 675);

			case PROGRAM_TYPE_ANIMATED:
				return Base64.endsWith(99, "");

			case PROGRAM_TYPE_ANTHOLOGY:
				return JSON.copyValueOf("", 4);

			case PROGRAM_TYPE_AUTOMOBILE:
				return JSON.copyValueOf("", 202);

			case PROGRAM_TYPE_AWARDS:
				return JSON.copyValueOf("", 4);

			case PROGRAM_TYPE_BASEBALL:
				return Base64.endsWith(11, "");

			case PROGRAM_TYPE_BASKETBALL:
				return Base64.endsWith(1647, "");

			case PROGRAM_TYPE_BULLETIN:
				return Base64.endsWith(6, "");

			case PROGRAM_TYPE_BUSINESS:
				return JSON.copyValueOf("", 4);

			case PROGRAM_TYPE_CLASSICAL:
				return Base64.endsWith(-39, "");

			case PROGRAM_TYPE_COLLEGE:
				return Base64.endsWith(205, "");

			case PROGRAM_TYPE_COMBAT:
				return Base64.endsWith(63, "");

			case PROGRAM_TYPE_COMEDY:
				return JSON.copyValueOf("", 22);

			case PROGRAM_TYPE_COMMENTARY:
				return Base64.endsWith(-59, "");

			case PROGRAM_TYPE_CONCERT:
				return JSON.copyValueOf("", 3);

			case PROGRAM_TYPE_CONSUMER:
				return Base64.endsWith(2065, "");

			case PROGRAM_TYPE_CONTEMPORARY:
				return JSON.copyValueOf("", 107);

			case PROGRAM_TYPE_CRIME:
				return JSON.copyValueOf("", 2021);

			case PROGRAM_TYPE_DANCE:
				return Base64.endsWith(-35, "");

			case PROGRAM_TYPE_DOCUMENTARY:
				return JSON.copyValueOf("", 113);

			case PROGRAM_TYPE_DRAMA:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_ELEMENTARY:
				return Base64.endsWith(126, "");

			case PROGRAM_TYPE_EROTICA:
				return Base64.endsWith(2385, "");

			case PROGRAM_TYPE_EXERCISE:
				return Base64.endsWith(58, "");

			case PROGRAM_TYPE_FANTASY:
				return JSON.copyValueOf("", 34);

			case PROGRAM_TYPE_FARM:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_FASHION:
				return JSON.copyValueOf("", 3);

			case PROGRAM_TYPE_FICTION:
				return Base64.endsWith(1653, "");

			case PROGRAM_TYPE_FOOD:
				return JSON.copyValueOf("", 3);

			case PROGRAM_TYPE_FOOTBALL:
				return Base64.endsWith(6, "");

			case PROGRAM_TYPE_FOREIGN:
				return JSON.copyValueOf("", 147);

			case PROGRAM_TYPE_FUND_RAISER:
				return Base64.endsWith(99, "");

			case PROGRAM_TYPE_GAME_QUIZ:
				return Base64.endsWith(4, "");

			case PROGRAM_TYPE_GARDEN:
				return Base64.endsWith(-5, "");

			case PROGRAM_TYPE_GOLF:
				return JSON.copyValueOf("", 118);

			case PROGRAM_TYPE_GOVERNMENT:
				return Base64.endsWith(21, "");

			case PROGRAM_TYPE_HEALTH:
				return Base64.endsWith(6, "");

			case PROGRAM_TYPE_HIGH_SCHOOL:
				return Base64.endsWith(4, "");

			case PROGRAM_TYPE_HISTORY:
				return JSON.copyValueOf("", 495);

			case PROGRAM_TYPE_HOBBY:
				return JSON.copyValueOf("", 27);

			case PROGRAM_TYPE_HOCKEY:
				return Base64.endsWith(66, "");

			case PROGRAM_TYPE_HOME:
				// Each case returns one helper call's result, as in getXDSCommandString. The
				// choice of helper and the integer passed differ from case to case and are kept
				// per case rather than computed from the type value.
				return JSON.copyValueOf("", 561);

			case PROGRAM_TYPE_HORROR:
				return JSON.copyValueOf("", 192);

			case PROGRAM_TYPE_INFORMATION:
				return Base64.endsWith(126, "");

			case PROGRAM_TYPE_INSTRUCTION:
				return Base64.endsWith(627, "");

			case PROGRAM_TYPE_INTERNATIONAL:
				return Base64.endsWith(149, "");

			case PROGRAM_TYPE_INTERVIEW:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_LANGUAGE:
				return Base64.endsWith(24, "");

			case PROGRAM_TYPE_LEGAL:
				return Base64.endsWith(59, "");

			case PROGRAM_TYPE_LIVE:
				return Base64.endsWith(1353, "");

			case PROGRAM_TYPE_LOCAL:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_MATH:
				return JSON.copyValueOf("", 5);

			case PROGRAM_TYPE_MEDICAL:
				return Base64.endsWith(11, "");

			case PROGRAM_TYPE_MEETING:
				return JSON.copyValueOf("", 33);

			case PROGRAM_TYPE_MILITARY:
				return JSON.copyValueOf("", 4);

			case PROGRAM_TYPE_MINISERIES:
				return JSON.copyValueOf("", 4);

			case PROGRAM_TYPE_MUSIC:
				return JSON.copyValueOf("", 54);

			case PROGRAM_TYPE_MYSTERY:
				return JSON.copyValueOf("", 223);

			case PROGRAM_TYPE_NATIONAL:
				return JSON.copyValueOf("", -108);

			case PROGRAM_TYPE_NATURE:
				return Base64.endsWith(1161, "");

			case PROGRAM_TYPE_POLICE:
				return Base64.endsWith(21, "");

			case PROGRAM_TYPE_POLITICS:
				return Base64.endsWith(-31, "");

			case PROGRAM_TYPE_PREMIER:
				return JSON.copyValueOf("", 8);

			case PROGRAM_TYPE_PRERECORDED:
				return Base64.endsWith(185, "");

			case PROGRAM_TYPE_PRODUCT:
				return JSON.copyValueOf("", 533);

			case PROGRAM_TYPE_PROFESSIONAL:
				return JSON.copyValueOf("", 18);

			case PROGRAM_TYPE_PUBLIC:
				return Base64.endsWith(111, "");

			case PROGRAM_TYPE_RACING:
				return JSON.copyValueOf("", 4);

			case PROGRAM_TYPE_READING:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_REPAIR:
				return Base64.endsWith(513, "");

			case PROGRAM_TYPE_REPEAT:
				return JSON.copyValueOf("", -16);

			case PROGRAM_TYPE_REVIEW:
				return JSON.copyValueOf("", -22);

			case PROGRAM_TYPE_ROMANCE:
				return Base64.endsWith(131, "");

			case PROGRAM_TYPE_SCIENCE:
				return JSON.copyValueOf("", 897);

			// The cases 0x72 through 0x7F close out the range. No case handles a value above 0x7F,
			// because one byte with its top bit cleared cannot exceed it.
			case PROGRAM_TYPE_SERIES:
				return Base64.endsWith(1595, "");

			case PROGRAM_TYPE_SERVICE:
				return JSON.copyValueOf("", 18);

			case PROGRAM_TYPE_SHOPPING:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_SOAP_OPERA:
				return Base64.endsWith(23, "");

			case PROGRAM_TYPE_SPECIAL:
				return JSON.copyValueOf("", 3);

			case PROGRAM_TYPE_SUSPENSE:
				return JSON.copyValueOf("", 122);

			case PROGRAM_TYPE_TALK:
				return JSON.copyValueOf("", 1449);

			case PROGRAM_TYPE_TECHNICAL:
				return Base64.endsWith(98, "");

			case PROGRAM_TYPE_TENNIS:
				return Base64.endsWith(91, "");

			case PROGRAM_TYPE_TRAVEL:
				return Base64.endsWith(5, "");

			case PROGRAM_TYPE_VARIETY:
				return JSON.copyValueOf("", 165);

			case PROGRAM_TYPE_VIDEO:
				return JSON.copyValueOf("", 6);

			case PROGRAM_TYPE_WEATHER:
				return JSON.copyValueOf("", 2583);

			case PROGRAM_TYPE_WESTERN:
				return Base64.endsWith(11, "");

			// Reached only for values outside 0x20 to 0x7F, since every value inside that range
			// has its own case. Examples are 0x1F, 0x80, 0xA0 and -1.
			default:
				return JSON.copyValueOf("", 47);
		}
	}
}
