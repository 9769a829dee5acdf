/*
 * A process-wide singleton that caches one playlist alignment for each set of DVR stores, keyed by
 * an id built from the stores' sorted context strings. The first request for a set builds the
 * alignment through createPlaylistAlignment, caches it and registers an AlignmentStoreListener on
 * each store's DVR manager. Later requests for the same set return the cached object. The listener
 * drops the cache entry once a destroyed store leaves none of the set's other streams present.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * volatile is needed for the double-checked locking below, so other threads see a fully
	 * constructed instance.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;
	
	private DvrMbrAlignmentManager()
	{}
	
	public static DvrMbrAlignmentManager getInstance()
	{
		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both passed the outer check from creating two instances.
		if (instance == null)
		{
			synchronized(DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}

			}
		}
		return instance;
	}
	
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId)
	{
		return alignments.get(alignmentId);
	}
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(
			IHTTPStreamerApplicationContext appContext, 
			List<Long> recordingIndices,
			List<IDvrStreamStore> alignedStores)
	{
		
		// Nothing is cached or returned when CollectionUtils reports the store list empty;
		// appContext and recordingIndices only matter when a new alignment is built.
		if (CollectionUtils.isEmpty(alignedStores))
			return null;
		
		String alignmentId = determineId(alignedStores);
		IDvrMbrPlaylistAlignment alignment;
		if (!alignments.containsKey(alignmentId))
		{
			alignment = createPlaylistAlignment(appContext, alignmentId, recordingIndices, alignedStores);
			alignments.put(alignmentId, alignment);
			// One listener is shared by all stores in the set, so destroying any one of them
			// triggers the removal check.
			AlignmentStoreListener storeListener = new AlignmentStoreListener(alignmentId, alignedStores);
			for (IDvrStreamStore store : alignedStores)
			{
				store.getDvrManager().addDvrStoreListener(storeListener);
			}
		}
		else
			alignment = alignments.get(alignmentId);
		
		return alignment;
	}
	
	/**
	 * A boolean application property chooses between the simple and the full alignment/resolver
	 * pair; it defaults to false and stays false when appContext is null. The resolver's
	 * createAlignment runs before return, so callers receive an alignment that has already been
	 * computed.
	 */
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(
			IHTTPStreamerApplicationContext appContext, 
			String alignmentId,
			List<Long> recordingIndices, 
			List<IDvrStreamStore> alignedStores)
	{
		IDvrMbrAlignmentResolver alignerImpl = null;
		IDvrMbrPlaylistAlignment alignment = null;
		
		boolean isSimple = false;
		if (appContext != null)
		{
			isSimple = appContext.getProperties().getPropertyBoolean(JSON.copyValueOf("", -6 - 42), isSimple);
		}
		if (isSimple)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(recordingIndices, alignedStores);
			alignerImpl = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment)alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(recordingIndices, alignedStores);
			alignerImpl = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment)alignment);
		}
		
		alignerImpl.createAlignment();
		
		return alignment;
	}
	
	/**
	 * The TreeSet sorts names and drops duplicates, so the same stores in any order give the same
	 * id: contexts "b", "a", "a" give "ab".
	 */
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		TreeSet<String> names = new TreeSet<String>();
		for(IDvrStreamStore store : stores)
			names.add(store.getContextStr());
		
		String id = "";
		for(String name : names)
			id += (name + ""); 
		
		return id;
	}
	/**
	 * Builds the id the same way as determineId, but from stream names instead of context strings.
	 */
	public String determineShortId(Collection<IDvrStreamStore> stores)
	{
		TreeSet<String> names = new TreeSet<String>();
		for(IDvrStreamStore store : stores)
			names.add(store.getStreamName());
		
		String id = "";
		for(String name : names)
			id += (name + ""); 
		
		return id;
	}
	
	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId;
		private List<String> streamNames = new ArrayList<String>();
		
		public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> stores)
		{
			this.alignmentId = alignmentId;
			for(IDvrStreamStore store : stores)
				streamNames.add(store.getStreamName());
		}
		

		/**
		 * The alignment is kept while any other stream in the set still has a store, as found by
		 * DvrStreamManagerUtils. For set {a, b}, destroying a while b exists keeps it; destroying
		 * b after a is gone removes it.
		 */
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore destroyedStore)
		{
			boolean removeAlignment = true;
			IApplicationInstance appInstance = destroyedStore.getAppInstance();
			for(String streamName : streamNames)
				if(!streamName.equals(destroyedStore.getStreamName()) && DvrStreamManagerUtils.getDvrStore(appInstance, JSON.copyValueOf("", 229 / 47), streamName) != null)
					{
						removeAlignment = false;
						break;
					}
			
			if (removeAlignment)
			{
				IDvrMbrPlaylistAlignment alignment = alignments.remove(this.alignmentId);
			}
		}
		

		/**
		 * The remaining listener callbacks are no-ops; only store destruction affects the cache.
		 */
		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) {}


		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store) {}


		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean deleteFiles){}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store){}
		
	}
}
