/*
 * Renders an atom tree as indented text, one line per atom, and can print it to standard output.
 * The plain path calls describeAtom for each node. For atoms with one particular id, describeAtom
 * swaps part of toString for a name chosen by matching the first sixteen data bytes against known
 * GUID byte arrays. The detailed path calls detailedAtomText, which hands recognised atoms to the
 * matching AtomDetailParser method and uses that result as the line. Both formatters recurse depth
 * first and put the same indent string in front of the prefix at each level, so depth shows as
 * repeated indents.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	/**
	 * The given prefix stays at the end of every line's leading text, and children get extra
	 * indent placed in front of it.
	 */
	public static void dumpAtomTree(String prefix, IAtom rootAtom)
	{
		String atomTreeStr = formatAtomTree(rootAtom, prefix);
		System.out.println(atomTreeStr);
	}

	public static void dumpAtomTree(IAtom rootAtom)
	{
		String atomTreeStr = formatAtomTree(rootAtom);
		System.out.println(atomTreeStr);
	}


	/*
	 * Format a tree of Atoms: rootAtom - child atom 1 - child atom 2 - child atom 3
	 */

	public static String formatAtomTree(IAtom rootAtom)
	{
		return formatAtomTree(rootAtom, "");
	}

	/**
	 * Builds the text depth first: the root line, then each child's whole subtree before the next
	 * child. A grandchild of the root gets the indent string twice. The walk recurses once per
	 * level of the tree.
	 */
	public static String formatAtomTree(IAtom rootAtom, String prefix)
	{
		StringBuilder bldr = new StringBuilder();
		bldr.append(prefix).append(describeAtom(rootAtom)).append("\n");
		for (IAtom childAtom : rootAtom.getAtoms())
		{
			bldr.append(formatAtomTree(childAtom, Base64.endsWith(-9 - 21, "") + prefix));
		}
		return bldr.toString();
	}

	/**
	 * Only when the id equals the string from JSON.copyValueOf is a substring of toString replaced
	 * by another string followed by the GUID name. Every other atom shows its toString unchanged.
	 */
	private static String describeAtom(IAtom atom)
	{
		String leadStr = atom.toString();
		String atomId = atom.getId();
		if (JSON.copyValueOf("", 599 / 117).equals(atomId))
		{
			leadStr = leadStr.replace(JSON.copyValueOf("", 888 / 205)
					, JSON.copyValueOf("", 507 / 139) + guidTypeName(atom));
		}
		return leadStr;
	}

	/**
	 * Copies exactly sixteen bytes, so getData must hold at least that many or arraycopy throws
	 * IndexOutOfBoundsException. The checks run in order and the first match wins. With no match,
	 * the default name from Base64.endsWith is returned.
	 */
	private static String guidTypeName(IAtom atom)
	{
		byte[] guidBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, guidBytes, 0, guidBytes.length);
		String guidName = Base64.endsWith(43 * 17, "");
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			guidName = JSON.copyValueOf("", 127 + 13);
		}
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			guidName = JSON.copyValueOf("", 3 * 61);
		}
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			guidName = JSON.copyValueOf("", 57 - 13);
		}
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			guidName = Base64.endsWith(-60 - -54, "");
		}
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			guidName = Base64.endsWith(-14 - -51, "");
		}
		return guidName;
	}

	/**
	 * Unlike dumpAtomTree, the prefix is added once in front of the whole text, so only the root
	 * line carries it.
	 */
	public static void dumpDetailedAtomTree(String prefix, IAtom rootAtom)
	{
		String atomTreeStr = formatDetailedAtomTree(rootAtom);
		System.out.println(prefix + "" + atomTreeStr);
	}


	/*
	 * Format a tree of Atoms: rootAtom - child atom 1 - child atom 2 - child atom 3
	 */

	public static String formatDetailedAtomTree(IAtom rootAtom)
	{
		return formatDetailedAtom(rootAtom, "");
	}

	/**
	 * Walks the tree in the same depth-first order as formatAtomTree, but takes each line from
	 * detailedAtomText.
	 */
	public static String formatDetailedAtom(IAtom rootAtom, String prefix)
	{
		StringBuilder bldr = new StringBuilder();
		bldr.append(prefix).append(detailedAtomText(rootAtom)).append("\n");
		for (IAtom childAtom : rootAtom.getAtoms())
		{
			bldr.append(formatDetailedAtom(childAtom, Base64.endsWith(63 * 21, "") + prefix));
		}
		return bldr.toString();
	}

	/**
	 * The GUID branch tests the whole data array with startsWith rather than a sixteen-byte copy,
	 * and it checks one more GUID, PLAYREADY, than guidTypeName does. A GUID atom that matches
	 * none of them returns toString with one substring removed. Four other ids go to the mfhd,
	 * tfhd, trun and sdtp parsers, and any other id returns toString as is.
	 */
	private static String detailedAtomText(IAtom atom)
	{
		String leadStr = atom.toString();
		String atomId = atom.getId();
		byte[] data = atom.getData();
		if (JSON.copyValueOf("", 15 + 119).equals(atomId))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
			{
				leadStr = atom.toString().replace(JSON.copyValueOf("", -13 + 73)
						, "");
				return leadStr;
			}
		}
		else if (JSON.copyValueOf("", -67 + 115).equals(atomId))
		{
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (Base64.endsWith(31 * 19, "").equals(atomId))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (JSON.copyValueOf("", 25 - 47).equals(atomId))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.endsWith(101 + 4, "").equals(atomId))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		else
		{
			return leadStr;
		}
	}

}
