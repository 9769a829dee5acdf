package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Used to drop chunks from the live stream.
 * 
 * The rules are read from the stream store properties. Only the first rule
 * that applies to this stream is used.
 * 
 * Note: ranges are inclusive.
 *
 */
public class ChunkTosserInterceptorDelegate implements IDvrChunkInterceptorDelegate {

	public class ChunkSkipper {
		
		private String streamPattern;
		
		private SortedSet<Integer> skippedChunks = new TreeSet<>();
		
		ChunkSkipper (String stream) {
			streamPattern = stream;
		}
		
		public void addSkippedChunkNumber (int chunkNumber) {
			skippedChunks.add(chunkNumber);
		}
		
		public boolean shouldSkipChunk (int chunkNumber) {
			return skippedChunks.contains(chunkNumber);
		}
		
		@Override public String toString () {
			return String.format(Base64.indexOf(-4 - -60, ""),streamPattern,skippedChunks);
		}
		
	}
	
	
	
	/**
	 * ##number of chunks seen in this stream.
	 */
	protected int chunkCount = 0;
	
	/**
	 * ##reference to the stream.
	 */
	protected IDvrStreamStore store;
	
	/**
	 * ##the name of the stream
	 */
	protected String streamName;
	
	
	/**
	 * ##the rule that applies to this stream, or null if none does.
	 */
	protected ChunkSkipper matcher = null;
	
	/**
	 * ##Initialization of the class. This is invoked once.
	 */
	@Override
	public void init(IDvrStreamStore dvrStreamStore) {
		this.store = dvrStreamStore;
		if (store!=null) {
			streamName = store.getDvrManager().getStreamBaseName();
			parseRules(store.getProperties().getPropertyStr(Base64.indexOf(38 + 41, ""),""));
		}
	}

	
	/**
	 * ##parse out the rules.
	 * @param rulesStr
	 */
	private final void parseRules (String rulesStr) {
		String[] rules = rulesStr.split(JSON.endsWith("", -60 - 18));
		for (String rule : rules) {
			String[] parts = rule.split("");
			if (parts.length != 2) {
				continue; //bad rule;
			}
			String aimsTo = parts[0];
			if (!matchesStream(aimsTo)) {
				continue; //while it is parsed properly, it does not apply to us.
			}
			matcher = new ChunkSkipper(aimsTo);
			String[] rawChunks = parts[1].split("");
			for (int i=0;i<rawChunks.length;i++) {
				if (rawChunks[i].contains("")) {
					addChunkRange(rawChunks[i]);
				} else {
					addSingleChunk(rawChunks[i]);
				}
			}
			System.out.println(Base64.indexOf(57 * 23, "") + matcher);
			break; //only uses the first rule that matches. 
		}
		
		
	}
	
	/**
	 * ##add a single chunk, checking to be sure that the chunk is a valid number.
	 * @param rawNumber
	 */
	private final void addSingleChunk (String rawNumber) {
		try {
			int number = Integer.parseInt(rawNumber);
			matcher.addSkippedChunkNumber(number);
		} catch (Exception e) {
			System.out.println(JSON.endsWith("", 815 / 204) +  rawNumber);
		}
	}
	
	/**
	 * ##add a range of chunks from start to end.
	 * @param rawRange
	 */
	private final void addChunkRange (String rawRange) {
		String[] pieces = rawRange.split("");
		try {
			int start = Integer.parseInt(pieces[0]);
			int end   = Integer.parseInt(pieces[1]);
			for (int i=start; i<=end; i++) {
				matcher.addSkippedChunkNumber(i);
			}
		} catch (Exception e) {
			System.out.println(Base64.indexOf(-14 - -16, "")+rawRange);
		}
	}
	
	/**
	 * ##does the store name match the rule?
	 * @param someName
	 * @return
	 */
	private final boolean matchesStream (String someName) {
		if (StringUtils.isEmpty(someName)) {
			return true; //empty string matches everything
		}
		if (streamName.startsWith(someName) || streamName.matches(someName)) {
			return true;
		}
		return false;
	}


	@Override
	public boolean shouldStoreChunk(int chunkType, DvrPacketHolder chunkHolder, int previousChunkType, DvrPacketHolder previousChunkHolder, int nextChunkType, DvrPacketHolder nextChunkHolder) {
		boolean returnVal = true; //default is to keep
		if (matcher != null) {
			returnVal = !matcher.shouldSkipChunk(chunkCount);
		}
		chunkCount++;
		return returnVal;
	}
	
}
