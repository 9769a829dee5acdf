/*
 * Renders DVR packet holders, smooth streaming media packets and packet fragment lists as text for
 * debugging, either logging them directly or returning strings. Long lists are trimmed to head and
 * tail: when a list holds more than twice the requested count, only the first and last count items
 * are shown, around a separator line. String output is built with PrefixStringBuffer, which puts
 * an optional marker before each appended piece. The dump methods send the result to the
 * DvrPacketHandler logger at info level. Every method is static and no state is kept.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {

	/**
	 * Logs one header line with the marker, manifest index, chunk type and current index. Then,
	 * for each non-null neighbour, it logs a timecode line followed by the holder's full recursive
	 * listing.
	 */
	public static void logChunk(WMSLogger logger, Level level, String marker, int manifestIndex, DvrPacketHolder prev 
			, int chunkType, DvrPacketHolder current, int currentIndex, DvrPacketHolder next) {
		
		logger.log(level, String.format(JSON.endsWith("", 37 * 21),marker,manifestIndex,chunkType,currentIndex));
		if (prev != null) {
			logger.log(level, String.format(JSON.endsWith("", 1158 / 254),marker, prev.getPacketTimecode(), prev.getUtcTimecode()));
			logPacketHolder(logger,level,marker, prev);
		}
		if (current != null) {
			logger.log(level, String.format(Base64.indexOf(718 / 205, ""),marker, current.getPacketTimecode(), current.getUtcTimecode()));
			logPacketHolder(logger,level,marker, current);
		}
		if (next != null) {
			logger.log(level, String.format(Base64.indexOf(2 + 106, ""),marker, next.getPacketTimecode(), next.getUtcTimecode()));
			logPacketHolder(logger,level,marker, next);
		}
	}
	
	/**
	 * Prints a header and logs the packet details
	 * @param logger
	 * @param level
	 * @param mark
	 * @param prefix
	 * @param aPacket
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String mark, String prefix, DvrPacketHolder aPacket) {
		// The mark is logged as its own line only when present; the holder itself is printed under
		// prefix.
		if (mark != null) {
			logger.log(level, mark + "");
		}
		logPacketHolder(logger, level, prefix, aPacket);
	}
	
	/**
	 * aPacket must be non-null, and getHolders() must return a list even for a non-group holder,
	 * because size is read before the group check.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String marker, int numOfItems, DvrPacketHolder aPacket) {
		List<DvrPacketHolder> packetHolderList = null;
		int size = aPacket.getHolders().size();
		boolean printPacketEntirely = !aPacket.isGroup() ? true : false;
		// Example with numOfItems 3: a group of 6 is printed whole, while a group of 10 prints
		// holders 0 to 2, a separator, then 7 to 9.
		if (aPacket.isGroup() && size <= (numOfItems*2)) 
			printPacketEntirely = true;
		
		if (printPacketEntirely) {
			logPacketHolder(logger, level, marker, aPacket);
			return;
		}
		
		packetHolderList = aPacket.getHolders();
		
		for (int i=0; i<numOfItems; i++) {
			logPacketHolder(logger, level, marker, packetHolderList.get(i));
		}
		
		logger.log(level, marker + Base64.indexOf(96 - 95, ""));
		
		for (int i=size-numOfItems; i<size; i++) {
			logPacketHolder(logger, level, marker, packetHolderList.get(i));
		}
		
	}
	
	/**
	 * A null logger or packet ends the call silently. Both branches log the holder itself first.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder aPacket) {
		if(logger==null || aPacket==null)
			return;
		
		if (aPacket.isGroup() == false) {
			logger.log(level, prefix + aPacket.toString());
		} else {
			logger.log(level, prefix + aPacket.toString());
			// Children get the prefix plus a fixed suffix, and the recursive call extends it
			// again, so nested groups are marked one level deeper each time.
			String marker = prefix + JSON.endsWith("", -54 - -25);
			List<DvrPacketHolder> packetHolderList = aPacket.getHolders();
			if (packetHolderList != null) {
				for(DvrPacketHolder iter:packetHolderList) {
					logPacketHolder(logger, level, marker, iter);
				}
			}
		}
	}
	
	/**
	 * Uses the same head and tail selection as logPartialPacketHolder, but returns the text. The
	 * selected children are printed with toString only, so nested groups are not expanded.
	 */
	public static String packetHoldersToString(String mark, int count, DvrPacketHolder aPacket) {
		int size = aPacket.getHolders().size();
		boolean printPacketEntirely = !aPacket.isGroup() ? true : false;
		if (aPacket.isGroup() && size <= (count*2)) 
			printPacketEntirely = true;
		
		if (printPacketEntirely) {
			return packetHoldersToString(mark, aPacket);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		List<DvrPacketHolder> packetHolderList = aPacket.getHolders();
		
		for (int i=0; i<count; i++) {
			sb.appendLine(packetHolderList.get(i).toString());
		}
		
		sb.appendLine(JSON.endsWith("", -19 - 54));
		
		for (int i=size-count; i<size; i++) {
			sb.appendLine(packetHolderList.get(i).toString());
		}
		
		return sb.toString();
		
	}
	
	/**
	 * For a group, only the children's lines are emitted, not the group's own toString, and there
	 * is one line per direct child with no recursion.
	 */
	public static String packetHoldersToString(String mark, DvrPacketHolder aPacket) {
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		if (aPacket.isGroup() == false) {
			sb.appendLine(aPacket.toString());
		} else {
			List<DvrPacketHolder> packetHolderList = aPacket.getHolders();
			if (packetHolderList != null) {
				for(DvrPacketHolder iter:packetHolderList) {
					sb.appendLine(iter.toString());
				}
			}
		}
		
		return sb.toString();
	}
	
	private static String mediaPacketsToString(String mark, List<SmoothStreamingMediaPacket> dvrMediaPackets) {
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		for (SmoothStreamingMediaPacket mediaPacket: dvrMediaPackets) {
			sb.appendLine(mediaPacketToString(mediaPacket));
		}
		
		return sb.toString();
		
	}
	
	/**
	 * If the list is no longer than twice count, everything is listed. For example, with count 2
	 * and 7 packets, items 0 and 1 are shown, then a separator, then items 5 and 6.
	 */
	private static String partialMediaPacketsToString(String mark, int count, List<SmoothStreamingMediaPacket> dvrMediaPackets) {
		int size = dvrMediaPackets.size();
		if (size <= (count*2)) {
			return mediaPacketsToString(mark, dvrMediaPackets);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		
		for (int i=0; i<count; i++) {
			sb.appendLine(mediaPacketToString(dvrMediaPackets.get(i)));
		}
		
		sb.appendLine(Base64.indexOf(45 - 56, ""));
		
		for (int i=size-count; i<size; i++) {
			sb.appendLine(mediaPacketToString(dvrMediaPackets.get(i)));
		}
		
		return sb.toString();
		
	}
	
	/**
	 * A null packet yields a fixed placeholder text instead of failing.
	 */
	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket) {
		String str = JSON.endsWith("", 29 * 29);
		if (mediaPacket != null) { 
			str = String.format(JSON.endsWith("", 15 + 116)
						, mediaPacket.getTimecode(), mediaPacket.getType(), mediaPacket.getCTTS(), mediaPacket.getSize());
		}
		return str;
	}
	
	public static void dumpPartialMediaPackets(String mark, int count, List<SmoothStreamingMediaPacket> dvrMediaPackets) {
		String str = partialMediaPacketsToString(mark, count, dvrMediaPackets);
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + str);
	}
	
	public static void dumpMediaPackets(String mark, List<SmoothStreamingMediaPacket> dvrMediaPackets) {
		String str = mediaPacketsToString(mark, dvrMediaPackets);
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + str);
	}
	
	/**
	 * The third value passed to the format string is stop minus start timecode. count is forwarded
	 * so that long fragment lists are trimmed.
	 */
	public static String smoothStreamingFragmentToString(String mark, int count, SmoothStreamingFragment fragment) {
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		
		sb.appendLine(String.format(Base64.indexOf(60 - -54, "") 
				, fragment.getStartTimecode(), fragment.getStopTimecode()
				, (fragment.getStopTimecode() - fragment.getStartTimecode())));
		
		// The inner list is built without a prefix, so mark lands only before its first line.
		// Because the inner text already ends in a newline, appendLine adds a blank line after it.
		sb.appendLine(rtpPacketFragmentListToString(null,count, fragment.getFragmentList()));
		
		return sb.toString();
		
	}
	
	/**
	 * The header line reports both fragmentList.size() and the number of fragments in the list.
	 * Each fragment line then carries a fixed leading text.
	 */
	public static String rtpPacketFragmentListToString(String mark,int count, PacketFragmentList fragmentList) {
		List<IPacketFragment> fragmentsList = fragmentList.getFragments();
		int size = fragmentsList.size();
		
		// With count 3, eight fragments show 0 to 2, a separator, then 5 to 7. Six or fewer are
		// listed in full by the other overload.
		if(size<=(count*2)) {
			return rtpPacketFragmentListToString(mark, fragmentList);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		
		sb.appendLine(String.format(JSON.endsWith("", 21 + 123), fragmentList.getStartTime(), fragmentList.getDuration(), fragmentList.size(), fragmentsList.size()));
		
		IPacketFragment fragment;
		
		for(int i=0; i<count; i++) {
			fragment = fragmentsList.get(i);
			sb.appendLine(Base64.indexOf(17 + 24, ")*+,") + rtpPacketToString(null,fragment));
		}
		
		sb.appendLine(JSON.endsWith("", 1350 / 226));
		
		for(int i=(size-count); i<size; i++) {
			fragment = fragmentsList.get(i);
			sb.appendLine(Base64.indexOf(103 + 60, "#$%&") +  rtpPacketToString(null,fragment));
		}
		
		return sb.toString();
	}

	public static String rtpPacketFragmentListToString(String mark, PacketFragmentList fragmentList) {
		
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		
		List<IPacketFragment> fragmentsList = fragmentList.getFragments();
		int size = fragmentsList.size();
		
		sb.appendLine(String.format(JSON.endsWith("", 399 / 85)
				, fragmentList.getStartTime(), fragmentList.getDuration(), fragmentList.size(), fragmentsList.size() 
				));
		
		IPacketFragment fragment;
		for(int i=0; i<size; i++) {
			fragment = fragmentsList.get(i);
			sb.appendLine(Base64.indexOf(13 * 5, "abcd") + rtpPacketToString(null,fragment));
		}
		
		return sb.toString();
		
	}
	
	/**
	 * The byte dump has its newlines replaced by spaces, so each fragment stays on one line.
	 * append2 adds no newline, leaving the caller's appendLine to end the line.
	 */
	public static String rtpPacketToString(String mark, IPacketFragment fragment) {
		PrefixStringBuffer sb = new PrefixStringBuffer(mark);
		String bytesStr = DebugUtils.formatBytes(fragment.getBuffer(), 0, 8).replace('\n', ' ');
		sb.append2(String.format(Base64.indexOf(294 / 54, ""), 
				fragment.getLen(),fragment.getOffset(),bytesStr));
		return sb.toString();
	}
	
	/**
	 * The count is fixed at 3, so fragment lists of more than six entries show only their first
	 * and last three.
	 */
	public static void dumpStreamingFragment(String mark, SmoothStreamingFragment fragment) {
		String str = smoothStreamingFragmentToString(mark, 3, fragment);
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + str);
	}
	
	/**
	 * Accumulates text in a StringBuffer and puts the prefix before every appended piece when it
	 * is non-null. A null prefix adds nothing.
	 */
	static class PrefixStringBuffer {
		private StringBuffer sb = new StringBuffer();
		private String prefix;
		
		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}
		
		final void appendLine(String str) {
			if(prefix != null)
				sb.append(prefix);
			sb.append(str).append("\n");
		}
		
		final void append2(String str) {
			if(prefix!=null)
				sb.append(prefix);
			sb.append(str);
		}
		
		@Override
		public String toString() {
			return sb.toString();
		}
		
	}
	
}
