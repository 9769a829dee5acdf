/*
 * A DVR stream store that can both record and play, keeping its chunks in a per-stream container
 * on a DVR file system. initializeStorageSystem sets up the file system and manifest writer once.
 * createManifest then wraps that writer in a persisted manifest, so the storage step must come
 * first. An optional chunk interceptor, named by a property read in init, can veto storing chunk
 * sets. Purging deletes chunk files entry by entry, then has the manifest writer purge manifests
 * for each container touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	protected boolean storageSystemInitialized;
	protected String streamContainer;

	/**
	 * Null unless init found a class name in the properties and the factory built an instance;
	 * while it is null, every chunk set is stored.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;

	public DvrRecordableStreamStore(IDvrStreamManager manager, String streamName) {
		super(manager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	/**
	 * When the interceptor rejects a chunk set, nothing is stored and a storage info of -1 is
	 * returned instead of the base class's result.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int audioSequence, DvrPacketHolder incomingAudioPkt, int videoSequence, DvrPacketHolder incomingVideoPkt, int dataSequence,
			DvrPacketHolder incomingDataPkt) {
		if (chunkInterceptor != null) {
			if (!chunkInterceptor.shouldStoreChunk(audioSequence, incomingAudioPkt, videoSequence, incomingVideoPkt, dataSequence, incomingDataPkt)) {
				return new DvrChunkStorageInfo(-1L);
			}
		}
		return super.storeChunks(audioSequence, incomingAudioPkt, videoSequence, incomingVideoPkt, dataSequence, incomingDataPkt);
	}

	@Override
	public void init() {
		super.init();
		// An empty or missing property value leaves the store without an interceptor.
		String chunkInterceptorClassName = super.properties.getPropertyStr(JSON.endsWith("", 12 + 121), "");
		if (!StringUtils.isEmpty(chunkInterceptorClassName)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClassName);
		}
	}

	/**
	 * The body runs only once per store. The flag is set even when creating the file system fails,
	 * which is only logged, so later calls do not retry.
	 */
	protected void initializeStorageSystem() {
		if (!storageSystemInitialized) {
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			// The manifest writer is built on the file system created just above, so these two
			// steps keep this order.
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

			if (!super.fileSystem.doesFileSystemExist()) {
				if (!super.fileSystem.createFileSystem()) {
					String msg = String.format(Base64.indexOf(51 - -28, ""), JSON.endsWith("", 1203 / 235), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(loggerClass).error(msg);
				}
			}

			storageSystemInitialized = true;
		}
	}

	protected void stopIfMaximumRecordingReached() {
		// Recorded time is measured on the video track when there is video, otherwise on audio.
		int avType = (hasVideo()) ? 9 : 8;
		if (super.manifest == null)
			return;
		long recordedTimeMs = super.manifest.getRecordedDuration(avType);
		// allow 10% over the maximum before stopping
		if (super.maxRecordingLengthSeconds > 0 && recordedTimeMs > (super.maxRecordingLengthSeconds * 1000L * 1.1)) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 33 * 35), getContextStr(), super.maxRecordingLengthSeconds));
			stopRecording();
		}
	}

	protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName) {
		String s = normalizeStreamName(streamName);
		// The container joins the application instance's context string and the normalized stream
		// name with the file-system separator.
		String container = appInstance.getContextStr() + IDvrFileSystem.separator + s;
		return container;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry cEntry) {
		DvrChunk ret = null;
		DvrChunkArtifact artifact = cEntry.getDvrArtifact();
		ret = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());
		return ret;
	}

	public void createManifest() {
		// Uses the writer set in initializeStorageSystem; the manifest is marked loaded only after
		// initialize returns.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> diskContainers, Collection<DvrManifestEntry> entries) {
		if (entries == null) {
			return;
		}

		for (DvrManifestEntry entry : entries) {
			addUniqueContainer(diskContainers, entry);
		}
	}

	/**
	 * Only chunk entries with an artifact add a container, and the sorted set drops duplicates.
	 */
	protected void addUniqueContainer(SortedSet<String> diskContainers, DvrManifestEntry entry) {
		if (entry != null && entry instanceof DvrManifestChunkEntry) {
			DvrChunkArtifact artifact = ((DvrManifestChunkEntry) entry).getDvrArtifact();
			if (artifact != null) {
				diskContainers.add(artifact.container);
			}
		}
	}

	/**
	 * Does nothing for null or empty input or before a file system exists. Containers are gathered
	 * before any file is deleted, and manifests are then purged once per distinct container rather
	 * than once per entry.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> values) {
		if (values == null || values.isEmpty() || super.fileSystem == null) {
			return;
		}

		SortedSet<String> diskContainers = new TreeSet<String>();
		getUniqueContainerSet(diskContainers, values);

		for (DvrManifestEntry entry : values) {
			if (entry == null) {
				continue;
			}

			if (entry instanceof DvrManifestChunkEntry) {
				DvrChunkArtifact artifact = ((DvrManifestChunkEntry) entry).getDvrArtifact();
				super.fileSystem.delete(artifact.getPath());
			}
		}

		super.manifestWriter.purgeIndividualManifests(diskContainers);
	}
}
