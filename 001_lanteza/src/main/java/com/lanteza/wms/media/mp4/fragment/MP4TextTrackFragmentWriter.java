/*
 * Sizes and writes boxes for a text track fragment. getFragmentSize adds up fixed box sizes plus
 * 16 bytes per read-ahead duration. Each write method opens a box with startAtom at the given
 * index, writes a zero version byte, three zero flag bytes and its body, then closes the box with
 * stopAtom. It returns the index past the bytes it wrote, and on any exception it prints a message
 * and returns the index reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		int mediaSize = 0;

		// fixed-size boxes
		size += 8;
		size += 8 + 8;
		size += 8;
		size += 8 + 8;
		size += 8 + 8;
		size += 8 + 5;
		size += 44;
		// Example: two read-ahead durations make this term 8 + 21 + 32 = 61 bytes.
		size += 8 + 21 + (16 * media.readAheadDurations.length); // 16 bytes per read-ahead entry

		size += 8 + mediaSize; // header plus media data

		return size;
	}

	public static int writeAtomTRUN(byte[] buffer, int index,MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startpos = index = startAtom(buffer, index, context);
			buffer[index++] = 0;
			BufferUtils.intToByteArray(0, buffer, index, 3);
			index += 3;

			BufferUtils.intToByteArray(1, buffer, index, 4);
			index += 4;

			stopAtom(buffer, index, context, JSON.copyValueOf("", 291 / 64), startpos); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 45 - -6) + e.toString()); //$NON-NLS-1$
		}

		return index;
	}

	public static int writeAtomSDTP(byte[] buffer, int index, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int startpos = index = startAtom(buffer, index, context);
			buffer[index++] = 0;
			BufferUtils.intToByteArray(0, buffer, index, 3);
			index += 3;

			BufferUtils.longToByteArray(0x2a, buffer, index, 1);
			index++;

			stopAtom(buffer, index, context, Base64.endsWith(-42 - -4, ""), startpos); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(944 / 144, "") + e.toString()); //$NON-NLS-1$
		}

		return index;
	}

}
