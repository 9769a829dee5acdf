/*
 * Abstract live-stream packetizer that owns the DVR stream stores of one stream, keyed by the
 * integer version parsed from each store name, and tracks which store is recording and which is
 * the default for playback. init merges application, packetizer and store properties, reads the
 * window and chunk limits, sets up Cupertino and PlayReady encryption, then checks or creates the
 * storage file system. Recording goes through startRecording, stopRecording, pauseRecording and
 * resumeRecording; storeChunks and storeOnMetadata start recording on their own when it is not
 * running. Store creation, removal, state, manifest and purge events are also appended as
 * sequenced DvrRepeaterHolder items to a queue that readers poll with getRepeaterItemsDvr.
 * Subclasses supply the concrete store through constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager {

	/**
	 * Class handed to WMSLoggerFactory for every log call in this manager, so all output shares
	 * one logger.
	 */
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	
	/**
	 * Per-instance debug switch for method tracing; initProperties reloads it from the merged
	 * properties with a default of false.
	 */
	protected boolean debugMethods = false;
	/**
	 * Per-instance switch for repeater-queue tracing; initProperties reloads it, keeping the
	 * current value as the default, and init passes it on to the repeater items holder.
	 */
	protected boolean debugRepeater = false;
	/**
	 * Static switches shared by all managers; only read here, never assigned, so they stay false
	 * unless other code sets them.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * Store currently recording; setRecordingStreamStore only accepts a value when this manager is
	 * a recorder, and stop or removal clears it to null.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store used for playback by default; startRecording points it at the recorder, and
	 * initialManifest fills it only while it is still null.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Stores ordered by version number, so lastKey is always the highest version; most readers and
	 * writers hold this object's monitor.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Store listeners; add, remove and the copy taken before each notification all synchronize on
	 * the list itself, so callbacks run on a snapshot.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	/**
	 * Recording listeners, guarded the same way as the store listeners through
	 * copyRecordingListeners.
	 */
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	// Configuration properties: 
	protected String dvrStorageDirectory = JSON.copyValueOf("", 23 - 56);
	protected String archiveStrategy = Base64.endsWith(107 - 89, "");
	/**
	 * Window length in seconds; init takes it from the DVR context and then lets a property
	 * override it.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * Minimum number of chunks, never below 3; initProperties raises any smaller configured value
	 * to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	
	/**
	 * Class-name settings that initProperties overwrites with the property value, or an empty
	 * string when the property is absent; dvrFileSystemClass goes to DvrFileSystemFactory.
	 */
	protected String chunkReaderClass = JSON.copyValueOf("", -21 - -22);
	protected String chunkWriterClass = JSON.copyValueOf("", 44 + 46);
	protected String dvrFileSystemClass = JSON.copyValueOf("", 4 + 47);
	protected String manifestPersisterClass = JSON.copyValueOf("", 500 / 126);
	protected String manifestWriterClass = Base64.endsWith(-2 - -11, "");
	protected String manifestReaderClass = JSON.copyValueOf("", -37 - -5);
	protected String chunkMemoryCacheClass = Base64.endsWith(343 / 101, "");
	protected String dvrRecordingsLoaderClass = JSON.copyValueOf("", -2 + 122);
	
	/**
	 * Strategy that picks an existing store to resume recording into and decides which other
	 * stores to delete once recording starts.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	/**
	 * Only read by toString in this class.
	 */
	protected int nextVersion = 0;

	/**
	 * Monitor for the repeater queue and for store lookups made by the repeater and reset methods.
	 */
	protected Object lock = new Object();
	
	/**
	 * Queue of sequenced repeater items; every event here takes a new number from
	 * getNextRepeaterSequence before it is added.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();	

	/**
	 * Set in init when the application instance has a non-empty recorder list; every recording
	 * method returns early or refuses when it is false.
	 */
	protected boolean isRecorder;
	
	/**
	 * Store definition looked up by name in init; when null, initStorage leaves hasStorage false.
	 */
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	
	protected String storeItemName;
	/**
	 * Result of initStorage; loadArchivedStore returns null while it is false.
	 */
	protected boolean hasStorage;
	
	/**
	 * Passed to DvrManifestReader when an archived store is loaded; a property can turn it off.
	 */
	private boolean verifyArtifactExistence = true;

	/**
	 * Guards replacement and reading of cupertinoEncInfo, which is rebuilt on chunk storage while
	 * other threads read it.
	 */
	protected Object encLock = new Object();
	/**
	 * Counts storeChunks calls that reach a recording store and is passed to key rotation, so the
	 * first chunk gets id 1.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Default delegate, replaced in initProperties when a provider class property is non-empty.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	public DvrStreamManagerBase()
	{
        // Timeouts in milliseconds used by checkTimeout: 300000 ms (five minutes) without an
        // update, or 60000 ms (one minute) with no first update after startup.
        streamTimeout = 300000;
        streamStartupTimeout = 60000;		
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(85 + 9, ""), Base64.endsWith(1106 / 254, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
		
		properties.putAll(appInstance.getDvrProperties());
		super.init(streamName, packetizerName, appInstance, packItem);
		
		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
	
		// Variables from the virtual host and application are used to expand environment-style
		// references in the storage directory property.
		Map<String, String> expansionMap = buildExpansionVariables();
		
		String defaultStorageDir = dvrCtx.getStorageDir();
		// A property value takes precedence over the context's default storage directory, and both
		// pass through the same expansion.
		String storageDirectory = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.endsWith(27 * 39, ""), defaultStorageDir), expansionMap);
		dvrStorageDirectory = storageDirectory;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 754 / 148), JSON.copyValueOf("", 325 / 66), getContextStr(), storageDirectory));
		
		// With an empty store name no store definition is looked up, dvrStoreItem stays null, and
		// initStorage will report no storage.
		storeItemName = dvrCtx.getStoreName();
		if (!StringUtils.isEmpty(storeItemName)) {
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null) {
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
			
				// A name with no matching definition is only logged; init carries on with
				// dvrStoreItem null.
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(25 * 33, ""), Base64.endsWith(13 * 51, ""), getContextStr(), storeItemName));
			}
		}
		
		// This manager counts as a recorder only when the application lists recorders.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		archiveStrategy = dvrCtx.getArchiveStrategy();
		// The context supplies the default archive strategy, and a property with the same role
		// overrides it.
		archiveStrategy = properties.getPropertyStr(Base64.endsWith(49 - 9, ""), archiveStrategy);
		
		dvrWindowSeconds = dvrCtx.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(JSON.copyValueOf("", 21 * 61), dvrWindowSeconds);
		
		// The packetizer definition is looked up again by name from the virtual host and replaces
		// the field; the packItem argument only goes to super.init.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// initProperties must run before initEncryption and initStorage, because it loads the
		// encryption settings and the file system class name they use.
		initProperties();
		
		initEncryption();
		
		initStorage();		
		
		if (repeaterItemsHolder != null) {
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
				
	}

	/**
	 * Works out whether DVR storage is usable: without a store definition there is none, a
	 * recorder creates the file system when it is missing, and a non-recorder only checks for it.
	 */
	protected void initStorage() {
		
		hasStorage = false;
		
		if (dvrStoreItem == null) {
			hasStorage = false;
		}
		else {
			String appInstanceStr = appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass , dvrStorageDirectory, appInstanceStr);
			if (isRecorder) {
				// Create filesystem if it doesn't exist
				synchronized (appInstance) {
					if (fs.doesFileSystemExist()) {
						hasStorage = true;
					} else {
						// hasStorage takes the creation result directly, so a failed create leaves
						// the manager without storage and only logs a warning.
						hasStorage = fs.createFileSystem();
						if (!hasStorage) 
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(23 * 5, ""), Base64.endsWith(37 * 59, ""), getContextStr(), fs.getBasePath()));
					}
				}
			}
			else {
				// Just check if it exists
				hasStorage = fs.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(JSON.copyValueOf("", 47 - -56), Base64.endsWith(47 * 43, ""), getContextStr(), fs.getBasePath(), dvrStoreItem.getName()));	
			}
				
		}
		// Logged on every path, including the one without a store definition, with the store name,
		// recorder flag and storage result.
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(756 / 112, ""), Base64.endsWith(112 + 95, ""), getContextStr(), storeItemName, isRecorder, hasStorage));		
	}

	/**
	 * Builds the final property set and reads every per-stream setting from it; the order of
	 * putAll calls is packetizer, store definition, then application DVR properties.
	 */
	protected void initProperties() {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
	    // Add packetizer properties to end of property list
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		
		// Add dvr store properties to end of property list
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		// Add application dvr properties
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.endsWith(1039 / 244, ""), Base64.endsWith(31 * 33, ""), getContextStr(), properties));		
		
		// Example: a configured value of 1 is logged and replaced by 3, while 5 is kept; a missing
		// value gives 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.endsWith(39 * 49, ""), 3);
		if (dvrMinimumAvailableChunks < 3) {
			logger.warn(String.format(Base64.endsWith(15 * 11, ""), JSON.copyValueOf("", 35 - 24), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		// Only a non-empty provider name swaps the encryption delegate; otherwise the default
		// DvrBaseEncryptionInfoDelegate stays.
		String providerProp = properties.getPropertyStr(JSON.copyValueOf("", 39 * 3), "");
		if (!StringUtils.isEmpty(providerProp))
			this.encryptionDelegate = (DvrEncryptionInfoDelegateFactory.createInstance(providerProp));
		
		// Each of these reads uses the current field value as its default, so an absent property
		// keeps the previous setting.
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(JSON.copyValueOf("", 53 * 29), this.dvrEncryptionRepeaterSharedSecret);
		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.copyValueOf("", 90 + 117), this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.copyValueOf("", 57 * 57), this.cupertinoEncryptionAPIBased);
		
        // The application instance's general properties are read last for these two encryption
        // settings and so override the merged DVR properties.
        if(appInstance != null && appInstance.getProperties() != null) {
        	cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(JSON.copyValueOf("", 591 / 112), this.cupertinoEncryptionBaseURL);
        	cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(Base64.endsWith(1278 / 203, ""), this.cupertinoEncryptionAPIBased);
        }
		
		// Absent class properties become empty strings rather than null, so callers receive "" for
		// classes that were not configured.
		this.chunkReaderClass = properties.getPropertyStr(Base64.endsWith(39 * 59, ""), "");
		this.chunkWriterClass = properties.getPropertyStr(JSON.copyValueOf("", 861 / 225), "");
		this.dvrFileSystemClass = properties.getPropertyStr(Base64.endsWith(682 / 111, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.copyValueOf("", -16 - -64), "");
		this.manifestWriterClass = properties.getPropertyStr(JSON.copyValueOf("", -17 - 58), "");
		this.manifestReaderClass = properties.getPropertyStr(Base64.endsWith(488 / 73, ""), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.endsWith(7 * 61, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.endsWith(61 - 21, ""), ""); 
		this.verifyArtifactExistence = properties.getPropertyBoolean(Base64.endsWith(13 * 43, ""), verifyArtifactExistence);
		
		// debugMethods falls back to false rather than to its current value, unlike debugRepeater
		// below.
		this.debugMethods = properties.getPropertyBoolean(Base64.endsWith(54 - 1, ""), false);
		this.debugRepeater = properties.getPropertyBoolean(JSON.copyValueOf("", 569 / 106), this.debugRepeater);
	}
	


	/**
	 * Map of four expansion variables: virtual host name, virtual host home path, application name
	 * and application instance name.
	 */
	private final Map<String, String> buildExpansionVariables() {
		IVHost vhost = this.appInstance.getVHost();
		
		Map<String, String> retval = new HashMap<String, String>();
		
		retval.put(Base64.endsWith(52 - 13, ""), vhost.getName());
		retval.put(Base64.endsWith(51 * 37, ""), vhost.getHomePath());
		retval.put(JSON.copyValueOf("", 257 / 46), appInstance.getApplication().getName());
		retval.put(JSON.copyValueOf("", -24 - 11),
				appInstance.getName());
		
		return retval;
	}
	
	@Override
	public String getStreamBaseName()
	{
		return this.streamName;
	}
	
	@Override
	public String getPacketizerName() {
		return this.packetizerName;
	}

	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}
	
	@Override
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if(this.isRecorder)
			this.recordingStore = store;
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(25 + 75, ""), JSON.copyValueOf("", 106 - 82), getContextStr()));
		}
	}
	
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore store) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(39 * 27, ""), Base64.endsWith(28 - -36, ""), getContextStr(), store));
		this.streamingStore = store;
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 562 / 139), JSON.copyValueOf("", 912 / 177), getContextStr(), this.streamingStore));
		return this.streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its name; a null store is ignored, a
	 * negative version is rejected with a warning, and a version already present keeps the
	 * existing store.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
			return;
		
		String streamName = store.getStreamName();

		// The version is the numeric part the utility extracts from a versioned stream name, and
		// it becomes the key in streams.
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(23 * 63, ""), Base64.endsWith(-45 - -55, ""), getContextStr(), version, streamName));
			return;
		}
		
		if (streams.containsKey(version)) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 684 / 104), JSON.copyValueOf("", 47 * 27), getContextStr(), streamName));
		}
		else {
			synchronized(streams) {
				streams.put(version, store);
			}
		}
		
		
	}

	/**
	 * Removes a store by name on behalf of a repeater: touches the stream to keep it alive,
	 * rejects a null name, and resolves the store under lock.
	 */
	@Override
	public void removeStreamStore(String storeName)
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(43 * 41, ""), JSON.copyValueOf("", 85 - 33), getContextStr(), storeName));
		
		if (storeName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(62 - -64, ""), JSON.copyValueOf("", 45 * 51), getContextStr(), storeName));
			return;
		}
			
		synchronized (lock) {
			IDvrStreamStore store = getStreamStore(storeName);

			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(55 * 21, ""), JSON.copyValueOf("", 5 * 61), getContextStr(), storeName));
			}
			else 
				removeStreamStore(store);
		}
		
	}

	/**
	 * Drops the store from the version map, clears the recording and default streaming references
	 * when they have the same name, then queues a removal item for repeater readers.
	 */
	protected void removeStreamStore(IDvrStreamStore store) {
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(4 - -21, ""), JSON.copyValueOf("", 6 + 57), getContextStr(), store));
		if (store == null)
			return;
		
		String streamName = store.getStreamName();
		// The store is removed by parsed version, so any store sharing that version number is the
		// one that goes.
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		synchronized (this) {
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(36 - -33, ""), JSON.copyValueOf("", -19 - 21), getContextStr(), streamName));
			
			if (this.getRecordingStreamStore() != null) {
				if (streamName.equals(this.getRecordingStreamStore().getStreamName()))
					this.setRecordingStreamStore(null);
			}
			
			if (this.getDefaultStreamingStore() != null) {
				if (streamName.equals(this.getDefaultStreamingStore().getStreamName()))
					this.setDefaultStreamingStore(null);
			}
		}
		// The removal item gets the next sequence number but is added with index -1, like most
		// repeater events here.
		long repeaterSeqNo = this.repeaterItemsHolder.getNextRepeaterSequence();
		
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(10, repeaterSeqNo, streamName);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-27 - 50, ""), JSON.copyValueOf("", 1367 / 214), getContextStr(), repeaterHolder));
		this.repeaterItemsHolder.addItem(-1L, repeaterHolder);
		
	}

	/**
	 * Returns a new list, so callers can modify it or iterate while stores are added or removed.
	 */
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * Uses the TreeMap ordering; for versions {0, 2, 5} it returns the store at 5, and null when
	 * there are no stores.
	 */
	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		else
			return streams.get(streams.lastKey());
	}
	
	// Return the index of the version of the highest id, negative 1 if no versions.
	public synchronized int getHighestVersion() {
		// Example: with versions {0, 3} the result is 3; createVersionedStreamName then uses 4.
		int maxVersion = -1;
		if (streams != null && !streams.isEmpty())
			maxVersion = streams.lastKey();
		return maxVersion;
	}
	
	/**
	 * Resolves a store name by parsing its version and looking that number up, so lookups depend
	 * on the naming scheme of createVersionedStreamName; a null name returns null before any
	 * touch.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String storeName)
	{
		if (storeName == null)
			return null;
		synchronized(this) {
			touch();
			
			if (this.streams == null)
				return null;
	
			int id = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
			return this.streams.get(id);
		}
		
	}
	
	/**
	 * Starts recording when this manager is a recorder and is not already recording, reusing the
	 * current recording store, one the version handler suggests, or a new store named with the
	 * next version.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 11 - 36), Base64.endsWith(40 - 61, ""), getContextStr(), this));

		if(!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-54 - 57, ""), JSON.copyValueOf("", -5 - -41), getContextStr()));
			return null;
		}
		
		if(isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(9 - 5, ""), JSON.copyValueOf("", 1337 / 239), getContextStr()));
			return null;
		}
		
		IDvrStreamStore recorder = null;
		
		synchronized (this)
		{
			
			recorder = getRecordingStreamStore();
			// Check for an open recording.
			if (recorder == null) {
				// First check is to see the stream version handler recommends a stream for recording
				recorder = this.getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);				
			}
	
			// A new store only appears when neither the current recording store nor the version
			// handler provides one; a failed construction aborts with null.
			if(recorder == null)
			{ 
				// We don't have a recording to return to
				// Create a new store and record.
				String fileName = createVersionedStreamName();
				
				recorder = createStreamStore(fileName);
				if(recorder == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(39 + 105, ""), Base64.endsWith(6 + 40, ""), getContextStr(), fileName));
					return null;
				}
			}			
			
			// The store may refuse to start; the manager's references are then left unchanged.
			if (!recorder.startRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(13 * 25, ""), JSON.copyValueOf("", 1549 / 227), getContextStr(), recorder.getStreamName()));
				return null;
			}
			
			// The recording store also becomes the default streaming store, so playback follows
			// the live recording.
			this.setRecordingStreamStore(recorder);
			this.setDefaultStreamingStore(recorder);
			// Now that store is recording, set encryption if set in the manager
			recorder.setHasEncryption(hasEncryption());
			
			if (this.streamVersionHandler != null) {
				// Works on the snapshot from getStreamStores minus the recorder, so the recording
				// store is never offered for deletion.
				List<IDvrStreamStore> removeList = getStreamStores();
				removeList.remove(recorder);
				removeStoresOnRecord(removeList);
			}
			
		}
		
		// Listeners are notified after the monitor is released, so a listener that calls back into
		// the manager does not run while holding it.
		notifyRecordingStarted(recorder);
		return recorder;
	}
	
	/**
	 * Offers each store to the version handler and deletes the archived store whenever the handler
	 * says so; with no handler nothing is deleted.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storeList) {
		
		if (this.streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore store : storeList) {
			 
			String s = store.getStreamName();
			if (this.streamVersionHandler.shouldDeleteArchivedStream(this, store))
				deleteArchivedStore(s);
		}
		
	}

	/**
	 * Names the next store with the stream name and one more than the highest version; with no
	 * stores getHighestVersion gives -1, so the first store gets version 0.
	 */
	private final String createVersionedStreamName() {
		
		int maxVersion = this.getHighestVersion();
		
		String fileName = String.format(Base64.endsWith(48 + 13, ""), this.streamName, maxVersion+1);
		return fileName;
	}

	/**
	 * Stops the active recording and clears the recording reference; it returns null without
	 * notifying when there is no recorder, recording is not running, or the store refuses.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 31 * 5), JSON.copyValueOf("", 45 * 59), getContextStr(), this));

		if(!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(59 * 43, ""), JSON.copyValueOf("", 35 * 31), getContextStr()));
			return null;
		}
		
		IDvrStreamStore recorder = null;
		
		synchronized (this)
		{
			recorder = getRecordingStreamStore();
			if(recorder == null)
				return null;
			if(!isRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(1072 / 177, ""), JSON.copyValueOf("", 25 * 15), getContextStr()));
				return null;
			}
					
			if (!recorder.stopRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", -19 - -39), JSON.copyValueOf("", 731 / 120), getContextStr(), recorder.getStreamName()));
				return null;
			}
			
			// Only the recording reference is cleared; the default streaming store still points at
			// the stopped store for playback.
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(recorder);
		
		return recorder;
	}
	
	@Override 
	public IDvrStreamStore pauseRecording() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(1097 / 178, ""), Base64.endsWith(4 - -50, ""), this.getContextStr(), this));
		
		if (!this.isRecorder) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(11 * 49, ""), Base64.endsWith(-51 - -12, ""), this.getContextStr()));
			return null;
		}
			
		
		IDvrStreamStore recorder = null;
		synchronized (this) {

			recorder = this.getRecordingStreamStore();
			if (recorder == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 112 + 58), Base64.endsWith(48 - 7, ""), this.getContextStr()));
				return null;
			}
			
			if (!recorder.pauseRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(66 - 6, ""), Base64.endsWith(440 / 97, ""), this.getContextStr(), recorder.getStreamName()));
				return null;
			}
		}

		notifyRecordingPaused(recorder);
		return recorder;
	}
	
	@Override 
	public IDvrStreamStore resumeRecording() {
		if (this.debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 1484 / 227), JSON.copyValueOf("", 110 + 30), this.getContextStr(), this));
		
		if (!this.isRecorder) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-13 - 11, ""), JSON.copyValueOf("", 59 * 27), this.getContextStr()));
			return null;
		}					
		
		IDvrStreamStore recorder = null;
		synchronized (this) {

			recorder = this.getRecordingStreamStore();
			if (recorder == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 115 - 69), JSON.copyValueOf("", 29 * 53), this.getContextStr()));
				return null;
			}
			
			if (!recorder.resumeRecording()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 90 - 1), Base64.endsWith(51 * 21, ""), this.getContextStr(), recorder.getStreamName()));
				return null;
			}
		}

		this.notifyRecordingResumed(recorder);

		return recorder;
		
	}
	
	@Override
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder proxyManifest) {
		
		IDvrStreamStore compStore = null;
		
		if (!this.hasStorage) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-11 - -10, ""), Base64.endsWith(44 - 46, ""), this.getContextStr()));
			return null;
		}
		
		boolean canRecord = proxyManifest.getPropertyBoolean(JSON.copyValueOf("", 23 * 41), false);
		boolean canPlay = proxyManifest.getPropertyBoolean(Base64.endsWith(36 + 109, ""), false);
		boolean hasEncryption = proxyManifest.getPropertyBoolean(JSON.copyValueOf("", 1238 / 225), false);
		
		synchronized (this) {
			IDvrStreamStore newStore = createStreamStore(storeName);
			if (newStore != null) {
				
				IDvrManifest manifestToLoad = newStore.getManifest();
				// Manifest refresh is turned off while the import runs and turned on again
				// afterwards, so the manifest is not refreshed half-loaded.
				if (manifestToLoad instanceof DvrManifestBase)
					((DvrManifestBase)manifestToLoad).disableManifestRefresh(true);
				
				IDvrFileSystem fs = newStore.getFileSystem();
			
				// Get and import manifest from file system
				DvrManifestReader reader = new DvrManifestReader(fs, this.appInstance);
				reader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistence);
				// If the manifest cannot be read the store is still kept with its flags set, only
				// without imported entries.
				if (reader.loadManifestFromFileSystem()) {
					IDvrManifest manifestFromFS = reader.getManifest();
					DvrManifestHolder mainManifest = reader.getMainManifestInfo();
					
					manifestToLoad.importManifest(manifestFromFS, false);
					
					// A chunk group duration of 0 or below in the main manifest leaves the
					// chunker's own setting unchanged.
					int chunkGroupDuration = mainManifest.getPropertyInt(JSON.copyValueOf("", 33 - 63), 0);
					if (chunkGroupDuration > 0) {
						newStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}
				}
					    
				// Set all the stream store flags;
				newStore.setCanRecord(canRecord);
				newStore.setCanPlay(canPlay);
				newStore.setHasEncryption(hasEncryption);
				compStore = newStore;
				
				if (manifestToLoad != null && manifestToLoad instanceof DvrManifestBase)
					((DvrManifestBase)manifestToLoad).disableManifestRefresh(false);
				
			}
			
		}
		
		// The loaded notification is sent only when a store was created, and outside the monitor.
		if (compStore != null)
			notifyDvrStreamStoreLoaded(compStore);
		return compStore;
	}	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#deleteArchivedStore(java.lang.String)
	 */
	@Override
	public void deleteArchivedStore(String storeName) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-11 - -55, ""), JSON.copyValueOf("", 59 * 57), getContextStr(), storeName));

		// Remove archive store loaded in memory if it exists
		IDvrStreamStore store = getStreamStore(storeName);
		if (store != null) 
			this.removeStreamStore(store);
		
		String ctxtStr = "";
		try { 
			ctxtStr = appInstance.getContextStr();
			
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), ctxtStr);
			
			String deleteFolderName = determineUniqueDeleteFolderName(fs, storeName);
			
			// Rename facilitates deletion of artifacts in a transactional manner
			if (fs.rename(storeName, deleteFolderName)) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(400 / 115, ""), JSON.copyValueOf("", 15 * 7), getContextStr(), storeName, deleteFolderName));	
			}
			else {
				deleteFolderName = storeName;
			}
			
			// Delete asynchronously
			IDvrFileSystem fs2 = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), ctxtStr + IDvrFileSystem.separator + deleteFolderName);
			// Deletion runs asynchronously, so this method returns before the files are gone; the
			// runnable gets the removed store, which may be null when none was loaded.
			this.appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, fs2));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(583 / 124, ""), Base64.endsWith(19 * 31, ""), getContextStr()));
		}

	}
	
	/**
	 * Picks a delete-folder name that does not exist yet: first the folder plus a fixed suffix,
	 * then the folder plus an index starting at 0 plus another suffix, counting up until a free
	 * name is found.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String folder) {
		
		String deleteFolder = folder + Base64.endsWith(15 * 15, "");
		if (!fs.exists(deleteFolder))
			return deleteFolder;

		boolean uniqueFound = false;
		int index = 0;
		// Example: if the plain candidate and the index 0 candidate both exist but the index 1
		// candidate does not, the loop returns the index 1 name.
		while (!uniqueFound) {
			deleteFolder = folder + "" + index + JSON.copyValueOf("", 946 / 193);
			if (!fs.exists(deleteFolder)) {
				uniqueFound = true;
			}	
			else {
				index++;
			}
		}
		
		return deleteFolder;
		
	}

	@Override 
	public void resetStream(IMediaStream stream) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 826 / 136), Base64.endsWith(55 * 17, ""), getContextStr(), stream));
		
		super.resetStream(stream);
	}

	@Override
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", -32 - 47)+getContextStr()+"");
		resetStream();
	}
	
	@Override
	public void resetStream() {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(333 / 86, ""), JSON.copyValueOf("", 107 + 120), getContextStr()));
		
		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if (recordingStore != null) {
			synchronized (lock) {
				recordingStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStore);
		
	}
	
	@Override
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	@Override
	public boolean isRecording()
	{
		if(!canRecord()) {
			return false;
		}
		IDvrStreamStore store = this.getRecordingStreamStore();
		if(store == null) {
			return false;
		}
		
		return store.isRecording();
	}	
	
	@Override 
	public boolean isRecordingPaused() {
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = this.getRecordingStreamStore();
		if (store == null)
			return false;
		
		return store.isRecordingPaused();
	}
	
	/**
	 * Creates and registers a store: construction and registration happen under this object's
	 * monitor, exceptions are logged and give null, then listeners, store init and four repeater
	 * items follow outside the monitor.
	 */
	protected IDvrStreamStore createStreamStore(String streamName) {
		IDvrStreamStore store = null;
		
		synchronized (this) {
			
			try {
				store = constructStreamStore(streamName);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(164 / 40, ""), JSON.copyValueOf("", 884 / 155), getContextStr(), this.streamName,e.toString()), e);
			}
			
			if (store != null) {
				this.addStreamStore(store);
			}
		}
		if (store != null) {
			// Create listeners run before store.init and init listeners after it, so listeners see
			// the store both before and after initialization.
			notifyDvrStreamStoreCreate(store);

			store.init();
			notifyDvrStreamStoreInit(store);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(709 / 104, ""), Base64.endsWith(27 * 7, ""), getContextStr(), store));
				
			// Place a message on the queue
			IDvrManifest manifest = store.getManifest();
			if (debugRepeater) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 9 * 49), Base64.endsWith(1337 / 217, ""), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(Base64.endsWith(1268 / 232, ""), getContextStr()), manifest);
		    }

			String pName = store.getStreamName();
			// The state snapshot is taken right after init and sent to repeater readers with the
			// manifest.
			DvrStreamStoreState state = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());
			
			// Four consecutive sequence numbers are used, one per item, and each item is added
			// under its own number as index rather than -1.
			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder manifestRepeaterHolder = new DvrRepeaterHolder(4, seqNo, pName, manifest);
			
			repeaterItemsHolder.addItem(seqNo, manifestRepeaterHolder);
			
			seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(9, seqNo, pName, store.getDvrStorageWindowSeconds());
			repeaterItemsHolder.addItem(seqNo, repeaterHolder);
			
			seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolderState = new DvrRepeaterHolder(7, seqNo, pName, state);
			repeaterItemsHolder.addItem(seqNo, repeaterHolderState);
			
			seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterEndMarkerHeartBeat = new DvrRepeaterHolder(8, seqNo, pName);
			repeaterItemsHolder.addItem(seqNo, repeaterEndMarkerHeartBeat);

		}
		
		return store;
	}
	
	/**
	 * Subclasses build the concrete store for a name; createStreamStore catches anything it
	 * throws.
	 */
	abstract protected IDvrStreamStore constructStreamStore(String storeName);
	
	@Override
	public  void shutdown() {
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -56 - -40), Base64.endsWith(837 / 171, ""), getContextStr()));
		
		try {
			super.shutdown();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(19 * 33, ""), JSON.copyValueOf("", 51 - 25), getContextStr()), e);
		}
		
		IDvrStreamStore recordStore = null;
		try {
			recordStore = this.getRecordingStreamStore();
			if(recordStore != null)
				shutdownStore(recordStore);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 49 - -11), Base64.endsWith(120 + 120, ""), getContextStr()), e);
		}
		
		// Iterates a snapshot because shutdownStore removes each store from the map while the loop
		// runs.
		List<IDvrStreamStore> streams = this.getStreamStores();
		if(!streams.isEmpty()) {
			for (IDvrStreamStore store : streams) {
				try {
					// we don't want to shutdown the recording stream store twice
					if (store != recordStore)
						shutdownStore(store);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(43 * 35, ""), Base64.endsWith(2 - 25, ""), getContextStr(), store), e);
				}
			}
		}
		try {
			appInstance.getStreams().removeDvrRecorder(this.streamName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 29 * 29), Base64.endsWith(360 / 91, ""), getContextStr()), e);
		}
	}
	
	@Override
	protected void checkTimeout(long currentTime)
	{
		boolean timeout = false;
		
		if (isRepeater) {
			return;
		}
		if (isRepeaterEdge)
			return;
		
		synchronized (timeoutLock)
		{
			// Example: with no update yet, the first check records the start time, and a check
			// more than 60000 ms later sets timeout; once updated, a gap above 300000 ms does.
			if(lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTime;
				else if (currentTime-lastStreamStartTime > streamStartupTimeout)
					timeout = true;
			}
			else if ((currentTime-lastStreamUpdate) > streamTimeout)
			{
				timeout = true;
			}
		}
		
		if (timeout)
		{
			// On timeout the recorder entry is removed when a recording store exists, and the
			// packetizer is removed when the application still lists it.
			if (this.recordingStore != null) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 566 / 179), JSON.copyValueOf("", 72 + 100), getContextStr()));
				this.appInstance.getStreams().removeDvrRecorder(streamName);
			}
			
			if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(59 * 59, ""), Base64.endsWith(12 - -48, ""), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}	

	/**
	 * Shutdown the specific store
	 */
	protected void shutdownStore(IDvrStreamStore store) {
		// Shuts the store down, drops it from the manager and queues its removal for repeaters,
		// then tells store listeners it was destroyed.
		store.shutdown();
		this.removeStreamStore(store);
		this.notifyDvrStreamStoreDestroy(store);
		
	}
	@Override
	public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder vPktHolder, int audioTrackId,
			DvrPacketHolder aPktHolder, int dataTrackId,
			DvrPacketHolder dPktHolder)
	{
		touch();
		DvrChunkStorageInfo retval = new DvrChunkStorageInfo(-1L);
		
		// Pause is checked first, so a paused recording is not restarted by the auto-start below.
		if (this.isRecordingPaused())
			return retval;
		
		if(!this.isRecording())
			this.startRecording();
		
		if(!this.isRecording())
			return retval;
		
		IDvrStreamStore store = this.getRecordingStreamStore();
		if(store == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 9 * 53), JSON.copyValueOf("", 32 + 104), getContextStr()));
			return retval;
		}
		
		
		// The chunk id is advanced and keys rotated before the current encryptions are read, so
		// these chunks carry keys matching their id.
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		
		// Encryptions are attached to the audio and video holders only; the data holder gets none.
		if (aPktHolder != null)
			aPktHolder.addEncryptions(encryptions);
		if (vPktHolder != null)
			vPktHolder.addEncryptions(encryptions);
		
		
		retval = store.storeChunks(videoTrackId, vPktHolder, audioTrackId, aPktHolder, dataTrackId, dPktHolder);
		
		return retval;
	}
	
	@Override
	public boolean storeOnMetadata(long fileDuration, long utcRecordTimeSec, AMFPacket amfPacket) {

		touch();
		
		if (this.isRecordingPaused())
			return false;
		
		if (amfPacket == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(-25 - -22, ""), JSON.copyValueOf("", -22 - -15), Base64.endsWith(980 / 153, ""), getContextStr()));
			return false;
		}
		
		if(!this.isRecording())
			this.startRecording();
		
		if(!this.isRecording())
			return false;
		
		IDvrStreamStore store = this.getRecordingStreamStore();
		if(store == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(88 + 75, ""), Base64.endsWith(24 - -17, ""), Base64.endsWith(33 - 11, ""), getContextStr()));
			return false;
		}
		
		return store.storeOnMetadata(fileDuration, utcRecordTimeSec, amfPacket);
	}
	
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener listener) {
		synchronized(dvrRecordingListeners) {
			dvrRecordingListeners.add(listener);
		}
	}
	
	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener listener) {
		synchronized(dvrRecordingListeners) {
			dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listener list under its monitor so notification loops never hold that monitor
	 * while calling listeners.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners() {
		ArrayList<IDvrRecordingListener> targetListeners = null;
		synchronized (dvrRecordingListeners) {
			targetListeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		return targetListeners;
	}
	
	/**
	 * Each notify method iterates a copy, so listeners may add or remove listeners during a
	 * callback; a listener exception stops the remaining callbacks.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore store) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 45 * 47), getContextStr(), store));
		ArrayList<IDvrRecordingListener> targetListeners =  copyRecordingListeners();
		
		for (IDvrRecordingListener listener : targetListeners) {
			listener.recordingStarted(store);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore store) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(62 + 100, ""), getContextStr(), store));
		ArrayList<IDvrRecordingListener> targetListeners =  copyRecordingListeners();
		
		for (IDvrRecordingListener listener : targetListeners) {
			listener.recordingPaused(store);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore store) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(23 * 53, ""), getContextStr(), store));
		ArrayList<IDvrRecordingListener> targetListeners =  copyRecordingListeners();
		
		for (IDvrRecordingListener listener : targetListeners) {
			listener.recordingResumed(store);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore store) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(382 / 123, ""), getContextStr(), store));
		ArrayList<IDvrRecordingListener> targetListeners =  copyRecordingListeners();
		
		for (IDvrRecordingListener listener : targetListeners) {
			listener.recordingReset(store);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore store) {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 50 - -27), getContextStr(), store));
		ArrayList<IDvrRecordingListener> targetListeners =  copyRecordingListeners();
		
		for (IDvrRecordingListener listener : targetListeners) {
			listener.recordingStopped(store);
		}
	}
	
	@Override
	public void notifyTimeReset(IDvrStreamStore store, long oldTcBase,
			long newTcBase, TimeMapRecord timeMapRecord) {
		
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(17 + 3, ""), getContextStr(), newTcBase, oldTcBase, timeMapRecord));
		ArrayList<IDvrRecordingListener> targetListeners =  copyRecordingListeners();
		
		for (IDvrRecordingListener listener : targetListeners) {
			listener.timeReset(store, oldTcBase, newTcBase, timeMapRecord);
		}
		
	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener listener) {
		synchronized(dvrStoreListeners) {
			this.dvrStoreListeners.add(listener);
		}
		
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener listener) {
		synchronized(dvrStoreListeners) {
			this.dvrStoreListeners.remove(listener);
		}		
	}

	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(-32 - 17, "") + store);
		
		ArrayList<IDvrStoreListener> targetListeners =  copyStoreListeners();
		
		for (IDvrStoreListener listener : targetListeners) {
			listener.dvrStreamStoreCreate(store);
		}
		
	}
	
	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore store) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 5 * 53)+store);
		
		ArrayList<IDvrStoreListener> targetListeners =  copyStoreListeners();
		
		for (IDvrStoreListener listener : targetListeners) {
			listener.dvrStreamStoreInit(store);
		}
		
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(23 + 36, "")+store);
		ArrayList<IDvrStoreListener> targetListeners =  copyStoreListeners();
		
		for (IDvrStoreListener listener : targetListeners) {
			listener.dvrStreamStoreDestroy(store);
		}
		
	}

	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(42 + 27, "")+store);
		ArrayList<IDvrStoreListener> targetListeners =  copyStoreListeners();
		
		for (IDvrStoreListener listener : targetListeners) {
			listener.dvrStreamStorageLoaded(this, store);
		}
		
	}

	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean success) {
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(569 / 120, "")+success+Base64.endsWith(25 - -14, "")+store+Base64.endsWith(63 * 45, "")+fs);
		
		ArrayList<IDvrStoreListener> targetListeners =  copyStoreListeners();
		
		for (IDvrStoreListener listener : targetListeners) {
			listener.dvrStreamStorageDeleted(store, fs, success);
		}
		
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners() {
		ArrayList<IDvrStoreListener> targetListeners = null;
		synchronized (dvrStoreListeners) {
			targetListeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		
		return targetListeners;
	}
	
	@Override
	public IApplicationInstance getApplicationInstance() {
		return this.appInstance;
	}
	
	@Override
	public WMSProperties getProperties() {
		return this.properties;
	}
	
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	@Override
	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}
	
	@Override
	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler() {
		return streamVersionHandler;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler) {
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass() {
		return chunkReaderClass;
	}

	public String getChunkWriterClass() {
		return chunkWriterClass;
	}
	
	@Override
	public String getDvrFileSystemClass() {
		return dvrFileSystemClass;
	}

	
	@Override 	
	public void startStream(IMediaStream stream) {
		super.startStream(stream);
	}
	
	/** LiveStreamPacketizer base override **/
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}

	/**
	 * Only logs when method tracing is on; the stream is started by the base class.
	 */
	@Override 
	public void internalStartStream(IMediaStream stream) {
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(102 - 62, ""), JSON.copyValueOf("", 33 * 17), getContextStr(), stream.getName()));
	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket) {
		// If the encoder publishing stream isn't touched, it will time out.
		touch();
	}

	/** Repeater API**/

	@Override
	public long getRepeaterLastSeqence() 
	{
		// Read under lock so the value matches the queue contents seen by getRepeaterItemsDvr.
		synchronized (lock) {
			return this.repeaterItemsHolder.getRepeaterLastSequence();
		}
	}

	@Override
	public void addRepeaterHeartBeatItem() 
	{
		touch();
		
		synchronized (lock) {
			long seqNo = this.repeaterItemsHolder.getNextRepeaterSequence();
		
			DvrRepeaterHolder item = DvrRepeaterHolder.createRepeaterMessage(seqNo, JSON.copyValueOf("", 907 / 144));
			
			if (debugRepeater) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-47 - -58, ""), Base64.endsWith(75 + 62, ""), getContextStr(), item));					
			}
			
			this.repeaterItemsHolder.addItem(-1L, item);
		}
	}	
	
	@Override
	public void stateChange(String storeName, DvrStreamStoreState state) 
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(1251 / 241, ""), Base64.endsWith(63 * 11, ""), getContextStr(), storeName, state));
		
		if (state == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(395 / 63, ""), JSON.copyValueOf("", -13 + 28), getContextStr()));
			return;
		}
		
		if (storeName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(37 * 59, ""), JSON.copyValueOf("", 698 / 149), getContextStr(), storeName));
			return;
		}
		
		synchronized (lock) {
			IDvrStreamStore store = getStreamStore(storeName);
			
			if (store == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(4 + 84, ""), JSON.copyValueOf("", -8 - 33), getContextStr(), storeName));
			}
			else if (store != null && state != null) {
				if (store instanceof DvrRepeaterStreamStore)
					((DvrRepeaterStreamStore)store).setIsLive(state.isLive());  // manually set the live state of the store
			}

			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(7, seqNo, storeName, state);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 57 * 35), JSON.copyValueOf("", 21 - 18), getContextStr(), repeaterHolder));			
			
			this.repeaterItemsHolder.addItem(-1L, repeaterHolder);
		}
	}	
	
	@Override
	public void initialManifest(String storeName, IDvrManifest manifest) {
		if (this.debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 838 / 127), Base64.endsWith(29 * 49, ""), getContextStr(), this.isRepeater));
		touch();
		
		synchronized (lock) {
		
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null) {
				IDvrStreamStore newStore = createStreamStore(storeName);
				newStore.setCanRecord(this.isRecorder);
				newStore.setCanPlay(true);
				
				if (this.getDefaultStreamingStore() == null)
					setDefaultStreamingStore(newStore);
			}
			
			
			else {
				store.reset();
			}
			
			// Attach manifest to repeater holder for transfer
			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, seqNo, storeName, manifest);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 7 * 17), Base64.endsWith(8 + 24, ""), getContextStr(), repeaterHolder));
								
			this.repeaterItemsHolder.addItem(-1L, repeaterHolder);
			
			DvrRepeaterHolder attrRepeaterHolder = new DvrRepeaterHolder(9, seqNo, storeName, this.dvrWindowSeconds);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 540 / 123), JSON.copyValueOf("", 252 / 41), getContextStr(), attrRepeaterHolder));
								
			this.repeaterItemsHolder.addItem(-1L, attrRepeaterHolder);
		}
	}

	@Override
	public void initialManifestEnd(String storeName) {
		if (this.debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 80 - 31), Base64.endsWith(626 / 114, ""), getContextStr(), this.isRepeater));
		touch();
		
		synchronized (lock) {
			
			IDvrStreamStore store = getStreamStore(storeName);
			if (store instanceof DvrStreamStoreBase) {
				((DvrStreamStoreBase)store).isManifestLoaded = true;
			}
			
			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(8, seqNo, storeName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(-19 - -28, ""), Base64.endsWith(7 * 63, ""), getContextStr(), repeaterHolder));
			this.repeaterItemsHolder.addItem(-1L, repeaterHolder);						
		}
	}
	
	@Override
	public void initialAttributes(String storeName, int recordingWindow) {
		if (this.debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 764 / 182), JSON.copyValueOf("", 965 / 215), getContextStr(), recordingWindow, this.isRepeater));
		touch();
		
		synchronized (lock) {
			IDvrStreamStore store = getStreamStore(storeName);
			if (store instanceof DvrStreamStoreBase) {
				((DvrStreamStoreBase)store).setDvrStorageWindowSeconds(recordingWindow);
			}
			
			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(9, seqNo, storeName, recordingWindow);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 87 + 101), JSON.copyValueOf("", 1451 / 254), getContextStr(), repeaterHolder));
			this.repeaterItemsHolder.addItem(-1L, repeaterHolder);
		}
	}	

	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> onDVRStreamHolders) {
				
		// Without a default streaming store the list is left untouched apart from a warning.
		IDvrStreamStore store = this.getDefaultStreamingStore();
		if (store == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(13 * 27, ""), JSON.copyValueOf("", 254 / 62), getContextStr()));
			return;
		}
		IDvrManifest manifest = store.getManifest();
		
		long repeaterLastSequence = getRepeaterLastSeqence();
		
		if (debugRepeater) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(106 + 63, ""), Base64.endsWith(5 * 25, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.copyValueOf("", 61 - 37), getContextStr()), manifest);
		}
		
		String storeName = store.getStreamName();
		
		// Entries are tagged with a name made from the server identifier and this manager's
		// context string.
		String tempStreamName = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();
		
		DvrRepeaterHolder manifestRepeaterHolder = new DvrRepeaterHolder(4, repeaterLastSequence, storeName, manifest);
		onDVRStreamHolders.add(manifestRepeaterHolder);
		
		DvrRepeaterHolder attribRepeaterHolder = new DvrRepeaterHolder(9, repeaterLastSequence, storeName, store.getDvrStorageWindowSeconds());
		onDVRStreamHolders.add(attribRepeaterHolder);
		
		// Add the recorded entries of each entry type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterLastSequence, onDVRStreamHolders, manifest.getRecordedEntries(999), tempStreamName);

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterLastSequence, onDVRStreamHolders, manifest.getRecordedEntries(0), tempStreamName);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterLastSequence, onDVRStreamHolders, manifest.getRecordedEntries(998), tempStreamName);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterLastSequence, onDVRStreamHolders, manifest.getRecordedEntries(8), tempStreamName);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterLastSequence, onDVRStreamHolders, manifest.getRecordedEntries(9), tempStreamName);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, repeaterLastSequence, onDVRStreamHolders, manifest.getRecordedEntries(18), tempStreamName);
					
		DvrStreamStoreState state = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());
		
		DvrRepeaterHolder repeaterHolderState = new DvrRepeaterHolder(7, repeaterLastSequence, storeName, state);
		onDVRStreamHolders.add(repeaterHolderState);
		
		DvrRepeaterHolder repeaterManifestEnd = new DvrRepeaterHolder(8, repeaterLastSequence, storeName);
		onDVRStreamHolders.add(repeaterManifestEnd);
		
	}	

	@Override
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup dvrManifestEntryRange) 
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(46 + 45, ""), JSON.copyValueOf("", 287 / 63), getContextStr(), storeName));
		
		// An empty or null range is rejected before the name check, so neither the store nor the
		// queue changes.
		if (dvrManifestEntryRange == null || dvrManifestEntryRange.isEmpty()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(37 * 11, ""), Base64.endsWith(547 / 138, ""), getContextStr()));
			return;
		}
		
		if (storeName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.copyValueOf("", 101 - 99), JSON.copyValueOf("", 742 / 222), getContextStr(), storeName));
			return;
		}
		
		synchronized (lock) {
		
			IDvrStreamStore store = getStreamStore(storeName);
			
			if (store == null) {
				
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(25 - -36, ""), JSON.copyValueOf("", -62 - 23), getContextStr(), storeName));
			}
			else {
				store.purgeEntries(dvrManifestEntryRange);
			}
			
			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, seqNo, storeName, dvrManifestEntryRange);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 514 / 118), Base64.endsWith(4 - 50, ""), getContextStr(), holder));
			
			this.repeaterItemsHolder.addItem(-1L, holder);
			
			// Purge the items in the underlying queue
			long itemBased = DvrRepeaterItemsHolder.getLowestAVIndex(dvrManifestEntryRange);
			this.repeaterItemsHolder.purgeItems(itemBased);
			
		}
		
	}


	@Override
	public void addManifestEntries(String storeName, List<DvrManifestEntry> newManifestEntries, String tempStreamName) {
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", -41 - -49), Base64.endsWith(55 * 11, ""), getContextStr(), storeName, newManifestEntries));
		
		if (newManifestEntries == null || newManifestEntries.isEmpty()) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 6 - -2), Base64.endsWith(496 / 153, ""), getContextStr()));
			return;
		}
		
		if (storeName == null) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(83 + 76, ""), JSON.copyValueOf("", -37 - 13), getContextStr(), storeName));
			return;
		}
		
		synchronized (lock) {
		
			IDvrStreamStore store = getStreamStore(storeName);
			
			if (store == null) {
				
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.copyValueOf("", 430 / 118), Base64.endsWith(306 / 59, ""), getContextStr(), storeName));
			}
			else {
				store.addManifestEntries(newManifestEntries);
			}
			
			// Use the entries to determine the lowest av index
			long itemIndex = DvrRepeaterItemsHolder.getLowestAVIndex(newManifestEntries);
			long seqNo = repeaterItemsHolder.getNextRepeaterSequence();
			
			// With no caller-supplied name the entries are tagged like getInitialRepeaterItems
			// does, from the server identifier and context.
			if (tempStreamName == null)
				tempStreamName = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
			
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, seqNo, storeName, newManifestEntries, tempStreamName);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 11 * 21), JSON.copyValueOf("", -21 - 55), getContextStr(), holder));
			
			this.repeaterItemsHolder.addItem(itemIndex, holder);
			
			
		}
		
	}

	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holderList, long seqNo)
	{
		synchronized (lock) {
			repeaterItemsHolder.getRepeaterItems(holderList, seqNo);
		}
	}	
	
	/**
	 * Updates the last-activity time used by checkTimeout with the current wall-clock time.
	 */
	protected void touch() {
		touch(System.currentTimeMillis());
	}

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
		return encryptionDelegate;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret() {
		return dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Returns a new list with the Cupertino info and then the PlayReady info, each only if
	 * present; empty when neither is set.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions() {
		List<IDvrEncryptionInfo> retval = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo !=null)
			retval.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			retval.add(playReadyKeyInfo);
		return retval;
	}
	
	/**
	 * Cupertino is set up before PlayReady; both read settings loaded by initProperties.
	 */
	protected void initEncryption() {
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys rotate per chunk; PlayReady info stays as set at init.
	 */
	protected void rotateEncryptionKeys(long chunkId) {
		refreshCupertinoEncryption(chunkId);
	}
	
	protected boolean hasEncryption() {
		return (hasCupertinoEncryption() || hasPlayReadyEncryption());
	}
	
	/**
	 * True when API mode or a base URL is configured even if no valid key info exists yet, so
	 * stores can be flagged before the first key arrives.
	 */
	protected boolean hasCupertinoEncryption() {
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
			return true;
		else
			return false;
	}

	/**
	 * Builds the initial Cupertino key info in one of three ways in this priority order: from the
	 * API callback, from a generated key plus the configured base URL, or from the packetizer
	 * utilities.
	 */
	private final void initCupertinoEncryption() {
    
		CupertinoEncInfo encInfo = null;
		
        if (cupertinoEncryptionAPIBased)
        {
            encInfo = new CupertinoEncInfo();
            // The callback fills encInfo with chunk -1; the result is kept only when valid, and
            // its method is filled in when the callback left it unset.
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
       
            // We don't update if the provider made subsequent calls.
    		synchronized (encLock) {
    			
	            if (encInfo.isValid())
	            {
	            	encInfo.setEncMethodIfNotSet();
	                this.cupertinoEncInfo = encInfo;
	            }
    		}
        }
        else if(this.cupertinoEncryptionBaseURL != null)
        {
            // When the HTTP streamer context returns no key bytes, no info is set in base URL
            // mode.
            byte[] keyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if(keyBytes != null)
            {
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, keyBytes);
                String encPrefix = cupertinoEncryptionBaseURL;
                if(!encPrefix.endsWith("")) encPrefix += "";
                String encUrl = encPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName)
                		+ Base64.endsWith(-23 - 59, "") + Base64.endsWith(954 / 223, "")
                		+ JSON.copyValueOf("", 1418 / 222) + JSON.copyValueOf("", 79 - 25)
                		+ JSON.copyValueOf("", 25 * 43) + JSON.copyValueOf("", 35 + 55)
                		+ JSON.copyValueOf("", -45 - 38);

                // The key id is the hex encoding of the key bytes, and the info is marked
                // internal.
                String keyid = BufferUtils.encodeHexString(keyBytes);
                encInfo = new CupertinoEncInfo(keyid, keyBytes, encUrl);
                encInfo.setInternal(true);
                
                // We don't update if the provider made subsequent calls.
        		synchronized (encLock) {
        			
                    this.cupertinoEncInfo = encInfo;
        		}
            }
        }
        else
        {
            encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

            if (encInfo != null) {
                synchronized (encLock) {
                    this.cupertinoEncInfo = encInfo;
                }
			}

        }

		// Reads the final info under encLock, since the callback may have set it from another
		// thread.
		synchronized (encLock) {
			encInfo = this.cupertinoEncInfo;
		}
		
        if (encInfo != null)
        {
            if(encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(29 * 9, "")+getContextStr()+JSON.copyValueOf("", 122 - 117)+encInfo.getEncKey().substring(28)+JSON.copyValueOf("", 235 / 43)+encInfo.getEncUrl());
            else if(encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101 || encInfo.getEncMethod() == 102)
    			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 35 * 47)+getContextStr()+JSON.copyValueOf("", -21 - -32)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
                    
        }
            
	}
	/**
	 * For API mode only, gives the callback a copy of the current info for this chunk and replaces
	 * the info only when the result is valid and differs.
	 */
	private final void refreshCupertinoEncryption(long chunkNo) {
		   
        if (cupertinoEncryptionAPIBased)
        {
        	CupertinoEncInfo encInfo = null;
        	// The callback works on a clone, so an invalid or partial result never replaces the
        	// info chunks are already using.
        	synchronized (encLock) {
        		if(this.cupertinoEncInfo == null)
        			encInfo = new CupertinoEncInfo();
        		else
        			encInfo = this.cupertinoEncInfo.clone();
        	}
        	
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkNo, 3);

            synchronized (encLock) {
            	
            	if (encInfo.isValid()) {
            		encInfo.setEncMethodIfNotSet();
            		if (!encInfo.equals(this.cupertinoEncInfo)) {
            				this.cupertinoEncInfo = encInfo;
            		}
            	}
			}

        }
	}


	
	/**
	 * Starts from the packetizer's PlayReady info or an empty one, lets the application's callback
	 * complete it, and keeps it only when isComplete is true.
	 */
	private final void initPlayReadyEncryption() {
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

		if (!keyInfo.isComplete())
			keyInfo = null;
		
		if (keyInfo != null) {
        	this.playReadyKeyInfo = keyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 31 * 43)+getContextStr()+JSON.copyValueOf("", 223 / 51)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.endsWith(46 - 62, "")+keyInfo.getKeyIdAsString());
		}	
	}
	
	/**
	 * Set only by initPlayReadyEncryption, so it stays fixed after init.
	 */
	protected boolean hasPlayReadyEncryption() {
		return (this.playReadyKeyInfo != null);
	}

	@Override
	public String toString() {
		// Lists the stream name, default streaming store, recording store, version map and
		// nextVersion.
		return String.format(JSON.copyValueOf("", 1128 / 199), Base64.endsWith(110 + 56, ""), streamName, this.streamingStore, this.recordingStore, this.streams, this.nextVersion);
	}

}
