/*
 * Logs the contents of a DVR manifest for debugging. dumpManifest fetches channel manifests for
 * the fixed ids 0, 999, 998, 9 and 8 and passes each one to dumpChannelManifest. That method walks
 * the channel's index map in its iteration order and logs entries through dumpManifestEntry. The
 * overloads without the abbreviate argument default it to true, which shortens long channels to
 * their first and last entries.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;

public class DvrManifestDebugUtils {
	private static final Class<DvrManifestDebugUtils> loggerClass = DvrManifestDebugUtils.class;
	
	
	
	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean abbreviate) {
		// dumpChannelManifest calls getIndexMap on the channel without a null check, so every id
		// listed here is expected to return a channel.
		IDvrChannelManifest cman = manifest.getManifestChannel(0);
		dumpChannelManifest(prefix, cman, abbreviate);
		
		cman = manifest.getManifestChannel(999);
		dumpChannelManifest(prefix, cman, abbreviate);
			
		cman = manifest.getManifestChannel(998);
		dumpChannelManifest(prefix, cman, abbreviate);
			
		cman = manifest.getManifestChannel(9);
		dumpChannelManifest(prefix, cman, abbreviate);
		
		cman = manifest.getManifestChannel(8);
		dumpChannelManifest(prefix, cman, abbreviate);
	}

	
	public static void dumpManifest(String prefix, IDvrManifest manifest) {
		dumpManifest(prefix, manifest, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest cman) {
		dumpChannelManifest(prefix, cman, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channeltManifest, boolean abbreviate) {
		boolean elide = false;
		// "First" and "last" mean first and last in this map's iteration order.
		java.util.Map<Integer, DvrManifestEntry> transactCache = channeltManifest.getIndexMap();
		Set<Entry<Integer, DvrManifestEntry>> entries = transactCache.entrySet();
		int size = entries.size();
		// Maps with one or two entries are always logged in full, because nothing lies between the
		// first entry and the last.
		if(abbreviate && size > 2) {
			elide = true;
		}
		int i = -1;
		for(Iterator<Entry<Integer, DvrManifestEntry>> it = entries.iterator(); it.hasNext();) {
			Entry<Integer, DvrManifestEntry> entry = it.next();
			i++;
			if(elide) {
				// Only the first and last entries are logged; the rest are replaced by one marker line
				if(i == 1) {
					WMSLoggerFactory.getLogger(loggerClass).info(prefix + com.lanteza.util.Base64.indexOf(43 + 34, ""));
					continue;
				}
				
				// Example with size 5: index 0 is logged, index 1 prints the marker, 2 and 3 are
				// skipped, and 4 (size - 1) is logged. With size 3 only the marker replaces index
				// 1.
				if(i >= 1 && i < size - 1) {
					continue;
				}
			}
			
			DvrManifestEntry manifestEntry = entry.getValue();
			dumpManifestEntry(prefix, manifestEntry);
		}
	}
	
	public static void dumpManifestEntry(String prefix, DvrManifestEntry manifestEntry) {
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(com.lanteza.util.Base64.indexOf(21 * 59, ""), prefix, manifestEntry));
	}
}
