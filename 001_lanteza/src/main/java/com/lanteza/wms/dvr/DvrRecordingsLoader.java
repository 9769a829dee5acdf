/*
 * Scans the DVR storage for containers that hold versions of one stream, groups them by base name
 * into sorted version sets, and hands each version's primary manifest to the stream version
 * handler. init copies the stream name, application instance, version handler, storage directory
 * and file system class from the stream manager, so it has to run before loadArchivedRecordings.
 * Discovery renames containers that fail its checks. After the versions are handled, the handler
 * picks which existing store records and which becomes the default streaming store. The shouldLoad
 * hooks return true here, and subclasses can override them to filter streams or versions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Loads the archived stream recordings found in the DVR storage directory.
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private final static Class<DvrRecordingsLoader> loggingClass = DvrRecordingsLoader.class;

	/**
	 * All of these are filled by init from the stream manager; the storage directory, file system
	 * class and version handler can be replaced afterwards through the setters.
	 */
	protected IDvrStreamManager dvrMgr;
	protected String streamName;
	protected IApplicationInstance appInstance;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;

	public DvrRecordingsLoader()
	{
	}

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		// Every container check and every versioned name built later uses this base name, not the
		// keys returned by discovery.
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// A missing storage location is only logged, and discovery still runs afterwards.
		if (!doesStorageLocationExists())
		{
			WMSLoggerFactory.getLogger(loggingClass).warn(String.format(JSON.copyValueOf("", 49 * 35), JSON.copyValueOf("", 55 * 15), appInstance.getContextStr(), getDvrStorageDirectory()));
		}

		// Keys are base names in sorted order, and each set holds its versions in ascending order,
		// so versions are handled lowest number first.
		SortedMap<String, SortedSet<Integer>> loadedStreams = discoverStreams();

		for (Map.Entry<String, SortedSet<Integer>> entry : loadedStreams.entrySet())
		{
			String streamName = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();

			// The default shouldLoadStream accepts every stream; an override that returns false
			// logs and skips the whole version set.
			if (!shouldLoadStream(streamName, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.endsWith(1104 / 254, ""), JSON.copyValueOf("", 33 - -19), appInstance.getContextStr(), streamName));
				continue;
			}

			// Only the versions are passed; the names used inside loadStreamVersions come from the
			// streamName field.
			loadStreamVersions(streamVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		// A null file system from the factory counts as missing storage.
		if (dvrFileSystem == null)
			return false;

		return dvrFileSystem.exists("");
	}

	/**
	 * Loads each version of the stream, then picks the stores used for recording and playback.
	 * @param streamVersions
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		// Read through the getter, so a handler installed with setStreamVersionHandler after init
		// is the one used.
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();
		for (Integer version : streamVersions)
		{
			if (!shouldLoadStreamVersion(streamName, version, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggingClass).info(String.format(Base64.endsWith(53 - 59, ""), JSON.copyValueOf("", 29 - -45), appInstance.getContextStr(), streamName, version));
				continue;
			}

			String versionedName = streamName + "" + version;

			// A version whose primary manifest can't be retrieved is logged and skipped, and its
			// container is not renamed.
			DvrManifestHolder primaryMainfestHolder = loadManifestHolder(versionedName);
			if (primaryMainfestHolder == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(JSON.copyValueOf("", 119 + 126), JSON.copyValueOf("", 124 - 22), appInstance.getContextStr(), streamName, version));
				continue;
			}

			// The handler gets the full version set on each call, so it can weigh the current
			// version against the others.
			streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedName, streamVersions, primaryMainfestHolder);
		}

		//get store to use for recording operations
		if (dvrMgr.getStreamStores().isEmpty() || streamVersionHandler == null)
			return;

		// The recording store is chosen only when the manager can record. The store chosen there
		// also becomes the default streaming store, and the playback choice below may then
		// overwrite it.
		if (dvrMgr.canRecord())
		{
			//determine the store to use for recording
			IDvrStreamStore streamStoreToUse = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
			if (streamStoreToUse != null)
			{
				dvrMgr.setRecordingStreamStore(streamStoreToUse);
				dvrMgr.setDefaultStreamingStore(streamStoreToUse); //we want the recording stream store to also be the default streaming store here
			}
		}

		//determine the store to use for playback operations
		IDvrStreamStore streamStoreToUse = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
		// If no playback store is found, the default streaming store keeps whatever the recording
		// step set, or stays as it was.
		if (streamStoreToUse != null)
			dvrMgr.setDefaultStreamingStore(streamStoreToUse);
	}

	@Override
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> existingStreamVersions)
	{
		return true;
	}

	@Override
	public boolean shouldLoadStreamVersion(String streamName, Integer v, SortedSet<Integer> existingStreamVersions)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();

		String contextStr = appInstance.getContextStr();

		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
		String[] containers = dvrFileSystem.listContainers();

		// A null or empty container list yields an empty map.
		if (containers == null || containers.length <= 0)
			return streams;

		for (String container : containers)
		{
			// skip containers that are not versions of this stream
			if (!isValidStreamStoreName(streamName, container))
				continue;

			String baseName = null;
			int version = -1;

			// Each check runs only when the previous one passed. Any failure sends the container
			// to handleBadDvrFolder to be renamed, whereas a container rejected by
			// isValidStreamStoreName is skipped untouched.
			boolean skipContainer = false;

			if (!dvrFileSystem.doesStreamContainerExist(contextStr + "" + container + "" + JSON.copyValueOf("", 75 + 79)))
			{
				WMSLoggerFactory.getLogger(loggingClass).error(String.format(Base64.endsWith(94 + 120, ""), Base64.endsWith(51 + 18, ""), contextStr, container));
				skipContainer = true;
			}
			else
			{
				// parseVersionedStreamForBase returns null when the text after the last dot isn't
				// a valid version.
				baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(container);
				if (baseName == null)
				{
					WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.endsWith(105 - 99, ""), Base64.endsWith(13 * 57, ""), contextStr, container));
					skipContainer = true;
				}
				else
				{
					// The text after the last dot is parsed as an int: "live.3" yields 3, while
					// "live.x" makes parseInt throw and yields -1.
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(container);
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.endsWith(5 * 47, ""), JSON.copyValueOf("", 51 - 8), contextStr, container));
						skipContainer = true;
					}
				}
			}

			if (skipContainer)
			{
				handleBadDvrFolder(dvrFileSystem, contextStr, container);
				continue;
			}

			// The TreeSet collapses duplicates, so a version found twice is listed once.
			if (!streams.containsKey(baseName))
				streams.put(baseName, new TreeSet<Integer>());

			streams.get(baseName).add(version);
		}

		return streams;
	}

	protected boolean isValidStreamStoreName(String baseStreamName, String streamStoreName)
	{
		if (!streamStoreName.startsWith(baseStreamName + ""))
			return false;

		int i = streamStoreName.lastIndexOf("");
		if (i == -1)
			return false;

		String version = streamStoreName.substring(i + 1);
		return version.matches(JSON.copyValueOf("", 522 / 89));
	}

	protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String contextStr, String container)
	{
		String newContainer = determineNewBadFolderName(dvrFileSystem, container);
		WMSLoggerFactory.getLogger(loggingClass).error(String.format(JSON.copyValueOf("", 21 * 5), Base64.endsWith(61 - 30, ""), contextStr, container, newContainer));

		// A failed rename is only logged; the container stays where it is and discovery moves on.
		if (!dvrFileSystem.rename(container, newContainer))
		{
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(JSON.copyValueOf("", 20 - 12), JSON.copyValueOf("", 454 / 118), contextStr, container, newContainer));
		}
	}

	/**
	 * Tries the container name plus one suffix first. If that name exists, it appends a second
	 * suffix plus a counter taking 0, 1, 2 and so on until exists returns false; for example, if
	 * counters 0 and 1 are taken, the result ends in 2.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String container)
	{
		String newContainer = container + Base64.endsWith(53 - -34, "");
		if (!dvrFileSystem.exists(newContainer))
			return newContainer;

		int counter = 0;
		do
		{
			newContainer = container + JSON.copyValueOf("", 17 * 7) + counter++;
		}
		while (dvrFileSystem.exists(newContainer));

		return newContainer;
	}

	/**
	 * Opens a file system rooted at context, separator and versioned name, then reads the primary
	 * manifest from it; null means the manifest could not be retrieved.
	 */
	private final DvrManifestHolder loadManifestHolder(String streamName)
	{
		String dvrDir = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), dvrDir);

		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);
		DvrManifestHolder manifestHolder = manifestParser.retrieveManifest();
		if (manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(Base64.endsWith(114 + 44, ""), false);
			manifestHolder.getPropertyBoolean(JSON.copyValueOf("", 36 + 16), false);
		}

		return manifestHolder;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
