/*
 * Exercises DVR code against interface proxies made by stub. The cases are clamping a player's
 * start time to the storage window, notifying the stream manager of a time map record on the first
 * stored chunk, intersecting index ranges that do not meet, and aligning bitrates when one has no
 * store. Each test maps method names to fixed return values or to Functions of the call's
 * arguments, so only the calls a case relies on need entries.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrSimpleAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;

/**
 * DVR store, player adapter, index range and multi-bitrate alignment cases, run on stand-ins
 * for the store, manifest and manager that answer what each case needs.
 */
public class DvrStoreTest
{
	/**
	 * A stand-in for an interface: a method named in the map returns the value there (a
	 * java.util.function.Function gets the call's arguments), any other returns 0, false or null;
	 * equals and hashCode are those of the stand-in's identity.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			// The proxy handles equals and hashCode by identity before the map lookup, so proxies
			// compare and hash without map entries.
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			Object answer = answers.get(method.getName());
			if (answer instanceof java.util.function.Function)
				return ((java.util.function.Function<Object[], Object>)answer).apply(args);
			// A null answer can be returned only for a reference return type; for a primitive
			// return type a proxy must return a boxed value, so the lines below supply false, 0L
			// or 0.
			if (answer != null || !method.getReturnType().isPrimitive())
				return answer;
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == void.class)
				return null;
			if (r == long.class)
				return 0L;
			if (r == int.class)
				return 0;
			return null;
		});
	}

	@Test
	public void startTimeOlderThanTheStorageWindowIsClampedToTheWindow()
	{
		Map<String, Object> purge = new HashMap<String, Object>();
		// With a 60 second window at 600000 ms, the earliest start allowed is 600000 - 60 * 1000 =
		// 540000.
		purge.put("getCurrentTime", 600000L); // ten minutes of DVR time, in milliseconds
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getDvrStorageWindowSeconds", 60);
		store.put("getPurgeController", stub(IDvrPurgeController.class, purge));
		// Returns the asked-for time unchanged, so the result shows the clamping alone.
		store.put("getClosestStartTime", (java.util.function.Function<Object[], Object>)args -> args[1]);

		DvrPlayerAdapterBase adapter = new DvrPlayerAdapterBase() {};
		// A requested start of 0 lies before 540000, so it is raised to the window's start.
		assertEquals(540000L, adapter.determineDvrStartTime(9, 0L, stub(IDvrStreamStore.class, store)));
	}

	@Test
	public void firstChunkNotifiesTheNewTimeMapRecord()
	{
		// A one-element array lets the lambda record the argument, because captured locals must be
		// effectively final.
		final TimeMapRecord[] notified = new TimeMapRecord[1];
		Map<String, Object> manager = new HashMap<String, Object>();
		manager.put("notifyTimeReset", (java.util.function.Function<Object[], Object>)args -> {
			notified[0] = (TimeMapRecord)args[3];
			return null;
		});
		final IDvrManifest emptyManifest = stub(IDvrManifest.class, new HashMap<String, Object>());
		// The overrides skip properties, caching, storage and purge setup, and createManifest
		// installs an empty manifest proxy, so init needs no storage.
		DvrStreamStoreBase store = new DvrStreamStoreBase(stub(IDvrStreamManager.class, manager), "stream") {
			protected void initProperties() {}
			protected void initChunkCaching() {}
			protected void initializeStorageSystem() {}
			protected void initPurgeController() {}
			public void createManifest() { this.manifest = emptyManifest; }
			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry) { return null; }
			protected void removeArtifacts(Collection<DvrManifestEntry> entries) {}
		};
		store.init();
		store.startRecording();

		DvrPacketHolder video = new DvrPacketHolder();
		video.setPacketTimecode(5000L);
		store.storeChunks(2000, video, 0, null, 0, null);

		assertNotNull(notified[0]);
		// The notified record carries the 5000 ms timecode of the first video packet stored.
		assertEquals(5000L, notified[0].packetTimecode);
	}

	@Test
	public void intersectionOfRangesThatDoNotMeetIsEmpty()
	{
		assertTrue(IndexRange.intersection(new IndexRange(0, 2), new IndexRange(5, 7)).isEmpty());
	}

	@Test
	public void alignmentSkipsABitrateWithoutAStore()
	{
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getStreamName", "high");
		store.put("getManifest", stub(IDvrManifest.class, new HashMap<String, Object>()));
		final IDvrStreamStore highStore = stub(IDvrStreamStore.class, store);

		final List<DvrPlaylistAlignmentEntry> added = new ArrayList<DvrPlaylistAlignmentEntry>();
		Map<String, Object> alignment = new HashMap<String, Object>();
		alignment.put("getProperties", new WMSProperties());
		alignment.put("getAlignmentType", 9);
		alignment.put("getBitRates", new TreeSet<Long>(Arrays.asList(100L, 200L)));
		// Only bitrate 200 has a store; a request for 100 gets null.
		alignment.put("getStore", (java.util.function.Function<Object[], Object>)args -> Long.valueOf(200L).equals(args[0]) ? highStore : null);
		alignment.put("add", (java.util.function.Function<Object[], Object>)args -> added.add((DvrPlaylistAlignmentEntry)args[0]) ? null : null);

		new DvrMbrSimpleAlignmentResolver(stub(IDvrMbrPlaylistAlignment.class, alignment)).createAlignment();

		// The only entry added is for bitrate 200, holding highStore, so the bitrate without a
		// store is left out.
		assertEquals(1, added.size());
		assertEquals(Long.valueOf(200L), added.get(0).getBitRate());
		assertSame(highStore, added.get(0).getStore());
	}
}
