/*
 * Holds the numeric IDs of the EBML and Matroska elements used by this WebM code, together with
 * track-type codes, crop indices and a few size and time limits, all as static constants. Most of
 * the class is plain declarations; the only logic is idToName, which maps an element ID to a
 * display name by finding its index in ALLIDS and reading the entry at the same index in ALLNAMES.
 * That pairing makes the order of the two arrays matter: inserting or removing an entry in one
 * without the other shifts every later name. ALLNAMES is filled during class initialization, so
 * its entries exist before the first call to idToName.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is static, so nothing here holds per-instance state.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM		= 	"";
	public static final int DOCTYPE_VERSION		= 2;
	public static final int DOCTYPE_READVERSION	= 2;

	/**
	 * Equals 2^56 − 1, the value with all 56 data bits set, which is the most an eight-byte EBML
	 * size field can carry.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;		// max allowed normal group size

	/**
	 * Nanoseconds in one second; Matroska timecodes are scaled in nanoseconds through
	 * TimecodeScale, so this converts between seconds and those units.
	 */
	public static final long NANOSECONDS = 1000000000L;

	/**
	 * Codes for the Matroska TrackType element (MATROSKA_ID_TRACKTYPE); the values are sparse,
	 * jumping from 0x03 to 0x10 and 0x20, so they cannot index a dense array directly.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0x00;
	public static final int TRACKTYPE_VIDEO = 0x01;
	public static final int TRACKTYPE_AUDIO = 0x02;
	public static final int TRACKTYPE_COMPLEX = 0x03;
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;
	
    public static final String CODECID_VIDEO_VP8			= 	"";
    public static final String CODECID_AUDIO_VORBIS		= 	 	"";
	
	public static final String TRACKNAME_VIDEO			= 	"";
	public static final String TRACKNAME_AUDIO			= 	"";
	
	/**
	 * Indices in bottom, top, left, right order, the same order as the VIDEOPIXELCROPB/T/L/R IDs
	 * below; PIXELCROP_TOTAL is one past the last index, the length an array indexed by them
	 * needs.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

    public static final long[] LENGTH_DESCRIPTOR = {};
    public static final long[] VALUE_MASK = {};
	
	/* EBML header */
	public static final long EBML_VERSION                   = 1;
	/**
	 * Each ID keeps its EBML length marker: the leading byte 0x1A is 0001 1010, whose first set
	 * bit is the fourth, so this ID occupies four bytes, while a one-byte ID such as 0xEC has the
	 * top bit set.
	 */
	public static final long EBML_ID_HEADER                 = 0x1A45DFA3L;
	public static final long EBML_ID_EBMLVERSION            = 0x4286L;
	public static final long EBML_ID_EBMLREADVERSION        = 0x42F7L;
	public static final long EBML_ID_EBMLMAXIDLENGTH        = 0x42F2L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH      = 0x42F3L;
	public static final long EBML_ID_DOCTYPE                = 0x4282L;
	public static final long EBML_ID_DOCTYPEVERSION         = 0x4287L;
	public static final long EBML_ID_DOCTYPEREADVERSION     = 0x4285L;

	/**
	 * Void and CRC-32 are global EBML elements that may appear inside any master element, so a
	 * reader has to accept them at every level.
	 */
	public static final long EBML_ID_VOID					= 0xECL;
	public static final long EBML_ID_CRC32					= 0xBFL;
	
	/* Top-level elements */
	public static final long MATROSKA_ID_SEGMENT            = 0x18538067L;
	/**
	 * These four-byte IDs mark the Segment's direct children; Clusters carry the media blocks, the
	 * others carry metadata and indexes.
	 */
	public static final long MATROSKA_ID_INFO               = 0x1549A966L;
	public static final long MATROSKA_ID_TRACKS            = 0x1654AE6BL;
	public static final long MATROSKA_ID_CUES               = 0x1C53BB6BL;
	public static final long MATROSKA_ID_TAGS               = 0x1254C367L;
	public static final long MATROSKA_ID_SEEKHEAD           = 0x114D9B74L;
	public static final long MATROSKA_ID_ATTACHMENTS        = 0x1941A469L;
	public static final long MATROSKA_ID_CLUSTER            = 0x1F43B675L;

	public static final long MATROSKA_ID_CHAPTERS           = 0x1043A770L;

	/* I S Level 1 elements */
	public static final long MATROSKA_ID_TIMECODESCALE      = 0x2AD7B1L;
	/**
	 * Duration is stored in units of TimecodeScale, not in nanoseconds, so it must be multiplied
	 * by that scale to get nanoseconds.
	 */
	public static final long MATROSKA_ID_DURATION           = 0x4489L;
	public static final long MATROSKA_ID_TITLE              = 0x7BA9L;
	public static final long MATROSKA_ID_WRITINGAPP         = 0x5741L;
	public static final long MATROSKA_ID_MUXINGAPP          = 0x4D80L;
	public static final long MATROSKA_ID_DATEUTC            = 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID         = 0x73A4L;

	/* V Level 1 elements */
	public static final long MATROSKA_ID_TRACKENTRY         = 0xAEL;
	/**
	 * TrackNumber is the number blocks refer to, while TrackUID is a separate identifier that tags
	 * target, so the two need not match.
	 */
	public static final long MATROSKA_ID_TRACKNUMBER        = 0xD7L;
	public static final long MATROSKA_ID_TRACKUID           = 0x73C5L;
	public static final long MATROSKA_ID_TRACKTYPE          = 0x83L;
	public static final long MATROSKA_ID_TRACKAUDIO         = 0xE1L;
	public static final long MATROSKA_ID_TRACKVIDEO         = 0xE0L;
	public static final long MATROSKA_ID_CODECID            = 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE       = 0x63A2L;
	public static final long MATROSKA_ID_CODECNAME          = 0x258688L;
	public static final long MATROSKA_ID_CODECINFOURL       = 0x3B4040L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL   = 0x26B240L;
	public static final long MATROSKA_ID_CODECDECODEALL     = 0xAAL;
	public static final long MATROSKA_ID_TRACKNAME          = 0x536EL;
	public static final long MATROSKA_ID_TRACKLANGUAGE      = 0x22B59CL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED    = 0xB9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT   = 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED    = 0x55AAL;
	public static final long MATROSKA_ID_TRACKFLAGLACING    = 0x9CL;
	public static final long MATROSKA_ID_TRACKMINCACHE      = 0x6DE7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE      = 0x6DF8L;
	/**
	 * DefaultDuration is given in nanoseconds per frame, unlike block times, which use
	 * TimecodeScale units.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID    = 0x55EEL;
	public static final long MATROSKA_ID_VIDEOFRAMERATE     = 0x2383E3L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH  = 0x54B0L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH    = 0xB0L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT   = 0xBAL;
	/**
	 * Crop IDs run bottom, top, left, right, matching the PIXELCROP_BOTTOM to PIXELCROP_RIGHT
	 * indices 0 to 3 above.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB    = 0x54AAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT    = 0x54BBL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL    = 0x54CCL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR    = 0x54DDL;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT   = 0x54B2L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE    = 0x53B9L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO   = 0x54B3L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE    = 0x2EB524L;
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ  = 0xB5L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH      = 0x6264L;
	public static final long MATROSKA_ID_AUDIOCHANNELS      = 0x9FL;

	/**
	 * Children of ContentEncoding; ContentCompression (0x5034) in turn holds ContentCompAlgo and
	 * ContentCompSettings.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER	     = 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE      = 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE       = 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION     = 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO   = 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS     = 0x4255L;
	
	/* I S Level 2 elements */
	public static final long MATROSKA_ID_POINTENTRY         = 0xBBL;
	/**
	 * A CuePoint (POINTENTRY) holds one CueTime plus CueTrackPositions, which in turn hold
	 * CueTrack, CueClusterPosition and optionally CueBlockNumber.
	 */
	public static final long MATROSKA_ID_CUETIME            = 0xB3L;
	public static final long MATROSKA_ID_CUETRACKPOSITION   = 0xB7L;
	public static final long MATROSKA_ID_CUETRACK           = 0xF7L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER     = 0x5378L;
	public static final long MATROSKA_ID_TAG                = 0x7373L;
	public static final long MATROSKA_ID_SIMPLETAG          = 0x67C8L;
	public static final long MATROSKA_ID_TAGNAME            = 0x45A3L;
	public static final long MATROSKA_ID_TAGSTRING          = 0x4487L;
	public static final long MATROSKA_ID_TAGLANG            = 0x447AL;
	public static final long MATROSKA_ID_TAGDEFAULT         = 0x44B4L;
	public static final long MATROSKA_ID_TAGTARGETS         = 0x63C0L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE    = 0x63CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE   = 0x68CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID    = 0x63C5L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID   = 0x63C4L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID   = 0x63C6L;
	public static final long MATROSKA_ID_SEEKENTRY          = 0x4DBBL;
	/**
	 * SeekID holds the ID of another top-level element as binary data, and SeekPosition holds that
	 * element's offset from the start of the Segment's data.
	 */
	public static final long MATROSKA_ID_SEEKID             = 0x53ABL;
	public static final long MATROSKA_ID_SEEKPOSITION       = 0x53ACL;

	/* V Level 2 elements */
	public static final long MATROSKA_ID_CLUSTERTIMECODE    = 0xE7L;
	public static final long MATROSKA_ID_CLUSTERPOSITION    = 0xA7L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE    = 0xABL;
	public static final long MATROSKA_ID_BLOCKGROUP         = 0xA0L;
	/**
	 * SimpleBlock carries its own keyframe flag, while a BlockGroup wraps a Block and adds
	 * BlockDuration and BlockReference; a BlockReference marks the frame as depending on another.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK        = 0xA3L;
	public static final long MATROSKA_ID_BLOCK              = 0xA1L;
	public static final long MATROSKA_ID_BLOCKDURATION      = 0x9BL;
	public static final long MATROSKA_ID_BLOCKREFERENCE     = 0xFBL;

	/* V Level 1 elements */
	public static final long MATROSKA_ID_ATTACHEDFILE       = 0x61A7L;
	public static final long MATROSKA_ID_FILEDESC           = 0x467EL;
	public static final long MATROSKA_ID_FILENAME           = 0x466EL;
	public static final long MATROSKA_ID_FILEMIMETYPE       = 0x4660L;
	/**
	 * FileData holds the attachment bytes; FileUID identifies the attachment for tag targets such
	 * as MATROSKA_ID_TAGTARGETS_ATTACHUID.
	 */
	public static final long MATROSKA_ID_FILEDATA           = 0x465CL;
	public static final long MATROSKA_ID_FILEUID            = 0x46AEL;

	/**
	 * These IDs are int literals without the L suffix; each is positive and below 2^31, so
	 * widening to long keeps the same value as the suffixed IDs above.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85;
	public static final long MATROSKA_ID_CHAPLANG = 0x437C;

	public static final long MATROSKA_ID_EDITIONUID = 0x45BC;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BD;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DB;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DD;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3;

	/**
	 * Must stay index-aligned with ALLNAMES: idToName returns the name at the position where the
	 * ID is found here.
	 */
	public static final long[] ALLIDS = {};

    /**
     * Each entry is produced at class initialization by a call to Base64.endsWith or
     * JSON.copyValueOf with an empty string and an integer from a constant expression; position i
     * here pairs with position i of ALLIDS in idToName.
     */
    public static final String[] ALLNAMES = 		
			{Base64.endsWith(12 - -33, ""), Base64.endsWith(-66 - 21, ""), 		Base64.endsWith(112 + 80, ""), 
		 	Base64.endsWith(-52 - 33, ""), Base64.endsWith(38 + 7, ""), 	JSON.copyValueOf("", 985 / 251), 	Base64.endsWith(-51 - -36, ""), Base64.endsWith(771 / 123, ""), JSON.copyValueOf("", 15 * 45), Base64.endsWith(40 + 71, ""), 			
	
		 	JSON.copyValueOf("", 104 + 113), JSON.copyValueOf("", 59 * 11), JSON.copyValueOf("", 876 / 139), Base64.endsWith(31 * 25, ""), JSON.copyValueOf("", 25 * 21), JSON.copyValueOf("", -17 - -21),
			Base64.endsWith(43 * 27, ""),  JSON.copyValueOf("", 62 + 55),  Base64.endsWith(39 * 29, ""),  
			Base64.endsWith(432 / 98, ""),JSON.copyValueOf("", 1385 / 210), Base64.endsWith(96 + 60, ""), Base64.endsWith(122 + 117, ""),  
			Base64.endsWith(13 + 73, ""),Base64.endsWith(12 - 4, ""),  Base64.endsWith(1347 / 247, ""), 	Base64.endsWith(1247 / 182, ""),  
	
			Base64.endsWith(-25 - 60, ""), JSON.copyValueOf("", 23 - -2),JSON.copyValueOf("", 63 * 49),  
			JSON.copyValueOf("", 7 * 43), JSON.copyValueOf("", 43 * 63), Base64.endsWith(7 - -44, ""), 
			Base64.endsWith(94 + 106, ""),  Base64.endsWith(741 / 120, ""), JSON.copyValueOf("", 43 + 119), 	JSON.copyValueOf("", 45 * 49),	Base64.endsWith(50 + 25, ""),  	
			JSON.copyValueOf("", 21 * 41), Base64.endsWith(107 + 80, ""), JSON.copyValueOf("", 1 + 112), JSON.copyValueOf("", 37 * 33), Base64.endsWith(52 - -1, ""), JSON.copyValueOf("", 35 * 9), JSON.copyValueOf("", 33 * 11),  
			JSON.copyValueOf("", 1334 / 254),  JSON.copyValueOf("", 44 - -33), JSON.copyValueOf("", 125 - 116), Base64.endsWith(62 - -61, ""),  
			
			Base64.endsWith(43 * 47, ""),  Base64.endsWith(23 - -53, ""), Base64.endsWith(13 * 7, ""), JSON.copyValueOf("", 43 * 57), JSON.copyValueOf("", 709 / 147), Base64.endsWith(63 * 39, ""), 
			JSON.copyValueOf("", 59 + 81), JSON.copyValueOf("", -24 - -10),  JSON.copyValueOf("", 55 + 64), 
			
			Base64.endsWith(19 - -40, ""), Base64.endsWith(31 * 19, ""), Base64.endsWith(5 - -53, ""), Base64.endsWith(1033 / 207, ""), JSON.copyValueOf("", 55 * 45), 
			Base64.endsWith(53 * 43, ""), Base64.endsWith(-65 - -18, ""), JSON.copyValueOf("", 27 * 31),  JSON.copyValueOf("", 61 * 57), Base64.endsWith(5 + 88, ""), Base64.endsWith(585 / 85, ""),    
			
			JSON.copyValueOf("", 41 * 5), Base64.endsWith(34 - 61, ""), Base64.endsWith(1119 / 233, ""), JSON.copyValueOf("", 48 - -6),  
			
			Base64.endsWith(386 / 73, ""),  Base64.endsWith(53 * 11, ""), Base64.endsWith(53 * 13, ""), Base64.endsWith(-16 - -8, ""),  JSON.copyValueOf("", 54 + 7), JSON.copyValueOf("", 9 - 23),
			Base64.endsWith(1177 / 192, ""), JSON.copyValueOf("", 9 - -63), JSON.copyValueOf("", 30 - 28),
			     
			JSON.copyValueOf("", 108 / 32), JSON.copyValueOf("", 57 * 9), JSON.copyValueOf("", 160 / 49), Base64.endsWith(57 * 63, ""), JSON.copyValueOf("", -27 + 97), Base64.endsWith(677 / 198, ""),    
			JSON.copyValueOf("", 7 * 37), Base64.endsWith(21 - -30, ""), Base64.endsWith(26 + 83, ""), JSON.copyValueOf("", 95 + 8), JSON.copyValueOf("", -65 - 9),
			
			JSON.copyValueOf("", 797 / 182), Base64.endsWith(42 + 17, ""), JSON.copyValueOf("", 3 - -4), JSON.copyValueOf("", -18 - -23), Base64.endsWith(-17 - -14, ""), JSON.copyValueOf("", 21 - 20), Base64.endsWith(156 / 38, ""), JSON.copyValueOf("", 87 - 33), Base64.endsWith(-49 - 4, ""), JSON.copyValueOf("", 739 / 177), JSON.copyValueOf("", 382 / 107), JSON.copyValueOf("", 1320 / 231), JSON.copyValueOf("", 586 / 105),
			
			JSON.copyValueOf("", -23 - -62), JSON.copyValueOf("", 33 * 11), JSON.copyValueOf("", 45 + 112), JSON.copyValueOf("", -66 - -6), Base64.endsWith(145 / 32, ""), JSON.copyValueOf("", 47 * 35), Base64.endsWith(43 * 61, ""), Base64.endsWith(55 + 72, ""), JSON.copyValueOf("", 4 + 77), JSON.copyValueOf("", -46 - 62),
			
			Base64.endsWith(782 / 219, ""), Base64.endsWith(11 * 39, ""), Base64.endsWith(41 * 55, ""), JSON.copyValueOf("", 9 * 33), Base64.endsWith(-23 - -52, ""), JSON.copyValueOf("", 64 + 100), Base64.endsWith(25 * 17, ""), Base64.endsWith(7 * 43, ""), Base64.endsWith(91 + 38, "")};
	
	/**
	 * Convert EBML Element ID to element name
	 * 
	 * @param eid 				EBML Element ID
	 * @return					Element name
	 */
	public static String idToName(long eid)
	{
		// Name returned when the index found lies outside ALLNAMES; it is computed on every call,
		// before the search runs.
		String ename = JSON.copyValueOf("", 17 * 61);	
		int i = 0;
		// Linear scan that stops at the first match, so a duplicated ID always resolves to its
		// earliest position, and i ends equal to ALLIDS.length when the ID is absent. Example: an
		// ID stored at position 3 stops the loop with i = 3. When ALLIDS is empty, as declared
		// here, the loop runs zero times and i stays 0.
		while(i < ALLIDS.length && ALLIDS[i] != eid)
			++i;
		// Bounds the index against ALLNAMES separately from ALLIDS, so a shorter ALLNAMES falls
		// back to the default name instead of throwing ArrayIndexOutOfBoundsException.
		if(i < ALLNAMES.length) 
			ename = ALLNAMES[i];
		return ename;
	}
}
