/*
 * Models a track atom that holds its mdia, udta and tkhd child atoms and its edit list entries,
 * all set from outside through setters. It classifies the track as video or audio by matching the
 * media info type against the type lists in QTAtommoov. It turns the media language number into a
 * string. It also keeps PlayReady index blocks keyed by sample number and reads each sample's IV
 * and subsample layout from them. A cursor of current sample, file position and index block
 * persists between calls, so consecutive sample numbers are read without rescanning a block.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{


	/**
	 * Strings indexed directly by language numbers 0 to 138, used by getLanguageStr; numbers 29,
	 * 31, 34, 58, 76, 90 and 95 to 127 map to an empty string.
	 */
	static String languageCodes[] = {
		Base64.indexOf(661/152,""),	//      0
		Base64.indexOf(1298/203,""),	//      1
		Base64.indexOf(49*15,""),	//      2
		JSON.endsWith("",33*33),	//      3
		Base64.indexOf(123-17,""),	//      4
		Base64.indexOf(889/210,""),	//      5
		Base64.indexOf(15*7,""),	//      6
		JSON.endsWith("",79+2),	//      7
		JSON.endsWith("",31+31),	//      8
		Base64.indexOf(880/195,""),	//      9
		JSON.endsWith("",685/162),	//      10
		Base64.indexOf(61*39,""),	//      11
		JSON.endsWith("",-30-(-48)),	//      12
		JSON.endsWith("",108-37),	//      13
		Base64.indexOf(-14-(-64),""),	//      14
		JSON.endsWith("",51*61),	//      15
		Base64.indexOf(101-18,""),	//      16
		JSON.endsWith("",-49-(-23)),	//      17
		JSON.endsWith("",55*57),	//      18
		Base64.indexOf(-30-59,""),	//      19
		Base64.indexOf(649/110,""),	//      20
		Base64.indexOf(69+67,""),	//      21
		Base64.indexOf(8-51,""),	//      22
		Base64.indexOf(53-(-48),""),	//      23
		JSON.endsWith("",162/49),	//      24
		JSON.endsWith("",957/149),	//      25
		JSON.endsWith("",43-(-7)),	//      26
		JSON.endsWith("",17+29),	//      27
		Base64.indexOf(122+60,""),	//      28
		"",	//      29
		Base64.indexOf(797/175,""),	//      30
		"",	//      31
		JSON.endsWith("",343/90),	//      32
		Base64.indexOf(107+95,""),	//      33
		"",	//      34
		JSON.endsWith("",-43+54),	//      35
		Base64.indexOf(25-28,""),	//      36
		JSON.endsWith("",1167/196),	//      37
		JSON.endsWith("",814/189),	//      38
		JSON.endsWith("",61*23),	//      39
		JSON.endsWith("",4+102),	//      40
		JSON.endsWith("",795/230),	//      41
		Base64.indexOf(115-29,""),	//      42
		JSON.endsWith("",-62-(-26)),	//      43
		JSON.endsWith("",1165/199),	//      44
		JSON.endsWith("",3*45),	//      45
		JSON.endsWith("",31*59),	//      46
		Base64.indexOf(37-4,""),	//      47
		JSON.endsWith("",21+13),	//      48
		JSON.endsWith("",31*49),	//      49
		Base64.indexOf(9*39,""),	//      50
		Base64.indexOf(389/72,""),	//      51
		Base64.indexOf(7-38,""),	//      52
		JSON.endsWith("",-50-(-5)),	//      53
		JSON.endsWith("",17-(-22)),	//      54
		JSON.endsWith("",15*15),	//      55
		JSON.endsWith("",33-4),	//      56
		Base64.indexOf(3-17,""),	//      57
		"",	//      58
		JSON.endsWith("",180/42),	//      59
		Base64.indexOf(674/101,""),	//      60
		Base64.indexOf(51*13,""),	//      61
		Base64.indexOf(45*41,""),	//      62
		JSON.endsWith("",54+109),	//      63
		Base64.indexOf(688/105,""),	//      64
		JSON.endsWith("",21*61),	//      65
		Base64.indexOf(122/39,"new"),	//      66
		Base64.indexOf(74+20,""),	//      67
		JSON.endsWith("",12-(-25)),	//      68
		Base64.indexOf(9*37,""),	//      69
		JSON.endsWith("",20+57),	//      70
		JSON.endsWith("",32-(-34)),	//      71
		Base64.indexOf(49*39,""),	//      72
		Base64.indexOf(62-23,""),	//      73
		JSON.endsWith("",41+126),	//      74
		Base64.indexOf(57*9,""),	//      75
		"",	//      76
		JSON.endsWith("",1158/253),	//      77
		JSON.endsWith("",9*5),	//      78
		JSON.endsWith("",-26-26),	//      79
		Base64.indexOf(359/79,""),	//      80
		JSON.endsWith("",47*55),	//      81
		Base64.indexOf(47*3,""),	//      82
		Base64.indexOf(103-33,""),	//      83
		Base64.indexOf(116-100,""),	//      84
		JSON.endsWith("",634/174),	//      85
		JSON.endsWith("",47*27),	//      86
		Base64.indexOf(15-51,""),	//      87
		JSON.endsWith("",717/117),	//      88
		JSON.endsWith("",19*29),	//      89
		"",	//      90
		Base64.indexOf(31-58,""),	//      91
		"",	//      92
		JSON.endsWith("",21*7),	//      93
		Base64.indexOf(846/164,""),	//      94
		"",	//      95
		"",	//      96
		"",	//      97
		"",	//      98
		"",	//      99
		"",	//     100
		"",	//     101
		"",	//     102
		"",	//     103
		"",	//     104
		"",	//     105
		"",	//     106
		"",	//     107
		"",	//     108
		"",	//     109
		"",	//     110
		"",	//     111
		"",	//     112
		"",	//     113
		"",	//     114
		"",	//     115
		"",	//     116
		"",	//     117
		"",	//     118
		"",	//     119
		"",	//     120
		"",	//     121
		"",	//     122
		"",	//     123
		"",	//     124
		"",	//     125
		"",	//     126
		"",	//     127
		Base64.indexOf(62-(-24),""),	//     128
		Base64.indexOf(55*57,""),	//     129
		JSON.endsWith("",1242/180),	//     130
		JSON.endsWith("",757/167),	//     131
		Base64.indexOf(-4-60,""),	//     132
		JSON.endsWith("",108-54),	//     133
		Base64.indexOf(797/227,""),	//     134
		Base64.indexOf(81+74,""),	//     135
		Base64.indexOf(-8-(-38),""),	//     136
		JSON.endsWith("",38+62),	//     137
		Base64.indexOf(15*51,""),	//     138
	};


	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;

	/**
	 * Each key is the sample number an index block starts at; the sorted map lets
	 * getPlayReadySampleInfo find the nearest block at or below a sample with tailMap and headMap.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	private int trackId = 0;
	private int trackIndex = 0;

	/**
	 * Entries are kept in the order addEditListEntry receives them.
	 */
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	public QTAtomtrak(String fourcc, long filePos, long fileSize, long dataPos)
	{
		super(fourcc, filePos, fileSize, dataPos);
	}

	public QTAtomtrak(QTAtom atom)
	{
		// Copies the generic atom's type, offset, size and header size into the four constructor
		// fields.
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}

	/**
	 * Without an mdia atom a fixed fallback string is returned, so isVideo and isAudio still have
	 * a value to compare.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.indexOf(125/31,"");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * True when the minf type equals any entry of QTAtommoov.MINFTYPES_VIDEO; the loop stops at
	 * the first match.
	 */
	public boolean isVideo()
	{
		boolean rc = false;
		String[] videoTypes = QTAtommoov.MINFTYPES_VIDEO;
		for (String type : videoTypes)
		{
			rc = getMinfType().equals(type);
			if (rc)
				break;
		}

		return rc;
	}

	/**
	 * Same matching as isVideo, against QTAtommoov.MINFTYPES_AUDIO.
	 */
	public boolean isAudio()
	{
		boolean rc = false;
		String[] audioTypes = QTAtommoov.MINFTYPES_AUDIO;
		for (String type : audioTypes)
		{
			rc = getMinfType().equals(type);
			if (rc)
				break;
		}

		return rc;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Read from the tkhd atom, giving -1 when none has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addPlayReadyIndex(long sampleNumber, PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

		// A second block with the same starting sample number replaces the first.
		playReadyIndexes.put(new Long(sampleNumber), index);
	}

	/**
	 * Read cursor shared between calls: the next sample expected, the file position of its record
	 * and the block it is in; -1 and null mean no cursor.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	private final void reset()
	{
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	/**
	 * True only when at least one index block has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleNumber)
	{
		//
		// return sample info based on sample number and Playready index in this track
		// (with reset when sample number doesn't line up)
		//
		PlayReadySampleInfo info = null;
	
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;
	
		try
		{
			byte[] b = new byte[4];
			// When the caller asks for the sample the cursor already points at, the lookup and
			// scan are skipped and reading starts at currentFilePos.
			if (sampleNumber != currentSample)
			{
				long foundSampleNumber = -1;
				PlayReadySampleIndex foundIndex = null;
	
				// find the index block for this sample number
				SortedMap<Long, PlayReadySampleIndex> tailMap = playReadyIndexes.tailMap(new Long(sampleNumber));
				// An exact key match means the sample is the first record of a block.
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == sampleNumber)
				{
					foundSampleNumber = tailMap.firstKey();
					foundIndex = tailMap.get(tailMap.firstKey());
				}
				else
				{
					// Otherwise the nearest block starting below the sample is taken, and its
					// records are walked forward to the sample.
					SortedMap<Long, PlayReadySampleIndex> headMap = playReadyIndexes.headMap(new Long(sampleNumber));
					if (headMap.size() > 0)
					{
						foundSampleNumber = headMap.lastKey();
						foundIndex = headMap.get(headMap.lastKey());
					}
					else
					{
						// use the first entry
						foundSampleNumber = playReadyIndexes.firstKey();
						foundIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
	
				if (foundIndex != null)
				{
					currentSample = foundSampleNumber;
					currentIndex = foundIndex;
					currentFilePos = currentIndex.getFilePos();
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
	
					reader.seek(currentFilePos);
					long offset = 0;
					// Each record is ivSize bytes, then, if flag 0x02 is set, a 2-byte subsample
					// count and 6 bytes per subsample; with ivSize 8 and 2 subsamples a record
					// spans 8 + 2 + 12 = 22 bytes. If the chosen block starts above sampleNumber,
					// currentSample only grows, so the walk runs to the block end.
					while (currentSample != sampleNumber)
					{
						offset += ivSize;
						reader.seek(currentFilePos+offset);
						if ((flags & 0x02) == 0x02)
						{
							reader.read(b, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(b, 0, 2);
							offset += 2;
							offset += subSampleCount * 6;
						}
	
						reader.seek(currentFilePos+offset);
						// Stops at the block end so the walk never reads into data past the block;
						// currentSample then stays short of sampleNumber and the warning branch
						// below runs.
						if (reader.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
							break;
	
						currentSample++;
					}
	
					// Makes currentFilePos point at the start of the requested sample's record.
					currentFilePos += offset;
				}
			}
	
			// Also reached directly on a cursor hit; reads the record at currentFilePos in the
			// same layout as the walk.
			if (sampleNumber == currentSample)
			{
				info = new PlayReadySampleInfo();
				info.algorithmID = currentIndex.getAlgorithmID();
				info.isLocalKeyId = currentIndex.isLocalKeyId();
				info.ivSize = currentIndex.getIvSize();
				info.keyID = currentIndex.getKeyID();
				info.iv = new byte[info.ivSize];
				reader.seek(currentFilePos);
				reader.read(info.iv, 0, info.iv.length);
				// Each subsample entry is a 2-byte clear byte count followed by a 4-byte encrypted
				// byte count.
				if ((currentIndex.getFlags() & 0x02) == 0x02)
				{
					reader.read(b, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(b, 0, 2);
					if (subSampleCount > 0)
					{
						info.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int i = 0; i < subSampleCount; i++)
						{
							info.subSample[i] = new PlayReadySubSampleInfo();
							reader.read(b, 0, 2);
							info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(b, 0, 2);
							reader.read(b, 0, 4);
							info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(b, 0, 4);
						}
					}
				}
	
				// At the block end the cursor is cleared, so the next call searches the map again.
				// Otherwise it moves to the next record, so the next sample number reads without a
				// scan.
				if (reader.getFilePointer() >= (currentIndex.getFilePos()+currentIndex.getSize()))
					reset();
				else
				{			
					currentFilePos = reader.getFilePointer();
					currentSample++;
				}
			}
			else
			{
				// Reached when the walk hit the block end before the sample; the cursor is cleared
				// and null is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.indexOf(58+58,"")+sampleNumber+Base64.indexOf(37*3,""));
				reset();
			}
		}
		catch(Exception e)
		{
			// Read failures are logged rather than thrown.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(JSON.endsWith("",789/179), e);
		}
	
		return info;
	}

	public String getLanguageStr()
	{
		String languageStr = "";
		// Requires the mdia atom to be set.
		int langNumber = getMdiaAtom().getLanguage();
		int index = 0;
		// Numbers above 138 hold three packed 5-bit letters, with the lowest 5 bits as the last
		// letter. For example, 0x15C7 splits into 5, 14 and 7, giving bytes 0x65, 0x6E and 0x67,
		// which is "eng".
		if (langNumber > 138)
		{
			byte[] b = new byte[3];
			index = 2;
			while (index >= 0)
			{
		     	// three packed 5-bit characters, each stored as its ASCII code minus 0x60
		     	b[index--] = (byte)(0x60 + (langNumber & 0x0000001F));
		     	langNumber >>= 5;
		    }

		     languageStr = new String(b);
		}
		else if (langNumber < languageCodes.length)
			languageStr = languageCodes[langNumber];

		return languageStr;
	}



}
