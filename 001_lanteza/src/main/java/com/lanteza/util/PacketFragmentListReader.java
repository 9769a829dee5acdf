/*
 * Reads bytes one after another across a list of packet fragments, each a buffer slice with offset
 * and length, as though they were one stream. getByte moves through fragments in list order,
 * keeping the current fragment's buffer, offset and length plus a position inside it; skip and get
 * are built on getByte. remaining and count measure progress against the total length passed to
 * the constructor, and the static trim cuts a fragment list to a new length in place.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, which forces the first getByte to advance to fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLen = 0;
	private int totalLength = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragmentList, int totalLength)
	{
		fragments = fragmentList;
		this.totalLength = totalLength;
	}

	/**
	 * Sums fragment lengths in order; the fragment that crosses newLength is shortened with setLen
	 * and every fragment after the limit is removed. Example: lengths 4, 4, 4 with newLength 6
	 * become 4, 2. Removal waits until after the loop so the list is not changed while its
	 * iterator runs.
	 */
	public static void trim(List<IPacketFragment> fragmentList, int newLength)
	{
		List<IPacketFragment> removeList = null;
		int orgLength = 0;

		for (Iterator<IPacketFragment> iter = fragmentList.iterator(); iter.hasNext();)
		{
			IPacketFragment packetFragment = (IPacketFragment)iter.next();

			if (orgLength >= newLength)
			{
				if (removeList == null)
				{
					removeList = new ArrayList<IPacketFragment>();
				}
				removeList.add(packetFragment);
			}
			else
			{
				int fragLen = packetFragment.getLen();

				if (orgLength + fragLen <= newLength)
				{
					orgLength += fragLen;
				}
				else
				{
					packetFragment.setLen(newLength - orgLength);
					orgLength += (newLength - orgLength);
				}
			}
		}

		if (removeList != null)
		{
			fragmentList.removeAll(removeList);
		}
	}

	public int remaining()
	{
		return totalLength - bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}

	/**
	 * Skips zero-length fragments until one has data or a null buffer. Once the list is used up
	 * currentBuffer stays null, so reads past the end return 0 and do not raise bytesRead.
	 */
	public int getByte()
	{
		int b = 0;

		if (fragmentIndex == -1 || fragmentPos >= currentLen)
		{
			while (true)
			{
				fragmentIndex++;

				currentBuffer = null;

				if (fragmentIndex < fragments.size())
				{
					IPacketFragment packetFragment = (IPacketFragment)fragments.get(fragmentIndex);
					currentBuffer = packetFragment.getBuffer();
					currentOffset = packetFragment.getOffset();
					currentLen = packetFragment.getLen();

					if (currentBuffer == null || currentLen > 0)
						break;
				}
				else
					break;
			}

			fragmentPos = 0;
		}

		if (currentBuffer != null)
		{
			b = currentBuffer[(currentOffset + fragmentPos)] & 0xFF;
			fragmentPos++;
			bytesRead++;
		}

		return b;
	}

	public void skip()
	{
		getByte();
	}

	/**
	 * The first byte goes through getByte so a fragment is loaded, then the position jumps inside
	 * the current fragment; when more is left than it holds, the tail is consumed and getByte
	 * loads the next. Example: fragments of 3 and 5, skip(5) from the start: read 1, jump 2,
	 * getByte reads 1 from the second (4 total), jump 1 more.
	 */
	public void skip(int skipBytes)
	{
		if (skipBytes > 0)
		{
			int totalSkipped = 0;

			getByte();
			totalSkipped++;

			while (true)
			{
				int skipBytesLeft = skipBytes - totalSkipped;

				if (skipBytesLeft != 0)
				{
					if (skipBytesLeft > currentLen - fragmentPos)
					{
						int skipBytesInBuffer = currentLen - fragmentPos;

						totalSkipped += skipBytesInBuffer;
						fragmentPos += skipBytesInBuffer;
						bytesRead += skipBytesInBuffer;
						getByte();
						totalSkipped++;
					}
					else
					{
						totalSkipped += skipBytesLeft;
						fragmentPos += skipBytesLeft;
						bytesRead += skipBytesLeft;
					}
				}

				if (totalSkipped == skipBytes) break;
			}
		}
		else if (skipBytes < 0)
		{
			// Negative counts only log a warning and move nothing.
			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(JSON.copyValueOf("",(-17)-1) + skipBytes);
		}
	}

	public void get(byte[] bytes)
	{
		get(bytes, 0, bytes.length);
	}

	/**
	 * Fills len bytes from offset one getByte call at a time, keeping the low eight bits of each
	 * value.
	 */
	public void get(byte[] bytes, int offset, int len)
	{
		int c = offset;

		for (int i = 0; i < len; i++)
		{
			bytes[c] = (byte)getByte();
			c += 1;
		}
	}
}
