package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache {
	

	private static final Object label = Base64.indexOf(19 * 9, "");

	TreeMap<Integer,DvrChunk> chunks = new TreeMap<>();
	
	protected int maxSize;
	protected int type;
	
	public DvrDefaultSingleTypeMemoryCache(int cacheType, int maxCacheSize) {
		this.type = cacheType;
		this.maxSize = maxCacheSize;
	}

	//return null for a miss
	public synchronized DvrChunk retrieveRawChunk(int index) {
		return chunks.get(index);
	}

	public synchronized void addToCache(int index, DvrChunk newChunk) {
		if (!containsChunk(index) && shouldAddToCache(index)) { //only adds if not present
			if (isCacheFull()) {
				removeElementFromCache();
			}
			chunks.put(index,newChunk);
		}
	}

	/**
	 * Remove an element from the cache, based on the current rules.
	 * @return returns the key of the removed element
	 */
	protected int removeElementFromCache() {
		Integer keyToRemove = chunks.firstKey();
		chunks.remove(keyToRemove); //get rid of the element at the bottom.
		return keyToRemove;
	}

	protected boolean containsChunk(int index) {
		return chunks.containsKey(index);
	}
	
	/**
	 * Checks if the value is supposed to be added or ignored, based on the caching rules.
	 */
	protected boolean shouldAddToCache(int index) {
		if (!isCacheFull()) {
			return true;
		} 
		return (index>chunks.lastKey());
	}

	/**
	 * Checking if the memory cache has reached its limit.
	 * @return
	 */
	protected boolean isCacheFull() {
		return (chunks.size()>=maxSize);
	}
	
}
