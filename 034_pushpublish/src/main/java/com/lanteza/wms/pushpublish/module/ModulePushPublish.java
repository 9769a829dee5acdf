/*
 * Watches the published streams of one application instance and keeps a set of outbound
 * push-publish sessions for them, driven by an alias map file. A background StreamWatcher thread
 * compares the live publish streams and their media caster state against runningStreams and
 * records each difference as a ChangeStream. applyChanges then starts, restarts or stops that
 * stream's sessions. Session creation reads the map through getMap, builds the profile's publisher
 * class by reflection, registers the session and connects it. The same thread rebuilds group
 * playlists for redundancy pairs and adaptive groups and writes cloud tokens back into the map
 * file; code holding both locks takes mapLock before streamsLock.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.cloud.PushPublishWowzaCloud;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase
{
	/**
	 * Used as the logger category by the static WMSLoggerFactory calls throughout the module.
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";
	
	// Stream change types
	public static final int CHANGETYPE_UNKOWN = 0;
	/**
	 * Change kinds produced by checkStreamChanges: NEWSTREAM leads to startPublishSession,
	 * STREAMNOLONGEREXISTS to stopPublishSession, and the four remaining kinds (2, 4, 5, 6) all
	 * lead to restartPublishSession; UNKOWN is only the default field value.
	 */
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	
	// Placeholders
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";	
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	/**
	 * Snapshot of one difference found during a scan, so applyChanges acts on the values seen at
	 * scan time rather than rereading live stream or caster state.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCasterInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		
		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}
		
		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}
		
		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasMediaCasterInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = hasMediaCasterInfo;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}
		
		/**
		 * A null mediaCasterInfo leaves hasMediaCasterInfo false, running false and the index at
		 * -1, the same values RunningStream uses for a stream without a caster.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			
			this.hasMediaCasterInfo = (mediaCasterInfo != null);
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.streamRunning;
				this.mediaCasterRunningIndex = mediaCasterInfo.streamRunningIndex;
			}
		}
	}
	
	/**
	 * Running flag and running index of a media caster, read together under the caster's lock by
	 * getMediaCasterInfo; -1 means no index was read.
	 */
	class MediaCasterInfo
	{
		private boolean streamRunning = false;
		private long streamRunningIndex = -1;
	}
	
	/**
	 * Per-stream record stored in runningStreams under the stream name; it keeps the stream object
	 * and caster state last acted on, so the next scan can compare against them, plus the sessions
	 * started for it.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		private boolean active = false;	// true if sessions have been started
		
		/**
		 * Filled by createPushPublishSession and emptied by restartPublishSession; the playlist
		 * and cloud passes read it under streamsLock.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}
	
	/**
	 * Built by loadMapFile for each distinct combination of start server value, directory, profile
	 * and stream name group; memberNames is matched against the keys built by
	 * getAdaptiveGroupSessions, and playlist and lastUpdate record the last upload so unchanged
	 * playlists are not sent again.
	 */
	class AdaptiveGroup
	{
		private String key = null;
		private String baseName = null;
		private String playlist = null;
		private long lastUpdate = -1;
		
		private List<String> memberNames = new ArrayList<String>();
	}
	
	/**
	 * One redundancy pair per distinct pair id built in loadMapFile; groupName is the group name
	 * sent with the playlist, and lastPlaylist stops an identical playlist from being uploaded on
	 * every pass.
	 */
	class RedundancyPair
	{
		private String pairId = null;
		private String groupName = null;
		private String lastPlaylist = null;
		
		private List<String> memberNames = new ArrayList<String>();
	}
	
	/**
	 * Parsed map file. aliasMaps can hold several alias maps under one source stream name, one per
	 * push target; a redundancy line adds two entries under the same name.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String,String>> aliasMaps = new MultiMap<String,HashMap<String,String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
	}

	/**
	 * Time a stream last stopped publishing, used by startPublishSession to delay reconnects after
	 * a quick republish.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTime = -1;
	}
	
	
	// Module variables
	private IApplicationInstance appInstance = null;
	/**
	 * Sleep between watcher loop iterations; with the defaults of 250 and 1000 the passes run
	 * about every 1.25 seconds, because the gap must be strictly greater than runIntervalMillis
	 * and is checked only after each sleep.
	 */
	private int sleepMillis = 250;
	/**
	 * Minimum gap between the end of one watcher pass and the start of the next.
	 */
	private int runIntervalMillis = 1000;
	private StreamWatcher streamWatcher = null;
	/**
	 * Streams this module is acting on, keyed by stream name; guarded by streamsLock.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Default of 3000 ms, overridable in loadConfiguration; used both as the age at which stop
	 * times are purged and as the reconnect wait window after a restart or quick republish.
	 */
	private int stopTimeoutMillis = 3 * 1000;
	/**
	 * Guarded by its own monitor rather than by mapLock or streamsLock.
	 */
	private Map<String,PublishStopTime> stopTimes = new HashMap<String,PublishStopTime>();
	/**
	 * Default path, replaced by the configured path and then macro-expanded in loadConfiguration.
	 */
	private String mapFilePath = Base64.endsWith(31 * 29, "");
	private boolean debug = false;

	// Mapfile
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1 so the first getMap call after the file appears always loads it.
	 */
	private long mapFileModified = -1;
	
	// Thread management
	private boolean running = true;
	/**
	 * Serializes the watcher passes, map loading and the session start, restart and stop paths.
	 */
	private Object mapLock = new Object();
	/**
	 * Guards runningStreams; held only briefly, or nested inside mapLock.
	 */
	private Object streamsLock = new Object();
	
	// Adaptive Groups
	private boolean adaptiveGroupsPreferred = true;
	
	/**
	 * Configuration is loaded before the watcher starts so the thread sees the final settings; the
	 * daemon flag keeps the thread from holding the JVM open, and the name carries the URL-encoded
	 * instance context.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		loadConfiguration();
		
		streamWatcher = new StreamWatcher();
		streamWatcher.setDaemon(true);
		streamWatcher.setName(Base64.endsWith(11 * 31, "")+URLUtils.encodeValue(appInstance.getContextStr()));
		streamWatcher.start();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Clearing running under mapLock waits for any watcher pass segment in progress; after
		// that checkStreamChanges and applyChanges stop early, so no new sessions are started.
		synchronized (mapLock)
		{
			running = false;
		}
		
		if (streamWatcher != null)
			streamWatcher.running = false;
		streamWatcher = null;
		
		// Runs after both flags are cleared, so the watcher does not start sessions again for the
		// streams being shut down.
		shutdownAllStreams();
	}
	
	private final void loadConfiguration()
	{
		// The debug flag is read from two properties in turn: the second overrides the first when
		// present, otherwise the first one's value stands.
		WMSProperties props = appInstance.getProperties();
		debug = props.getPropertyBoolean(Base64.endsWith(118 - 102, ""), debug);
		debug = props.getPropertyBoolean(Base64.endsWith(17 * 17, ""), debug);
		adaptiveGroupsPreferred = props.getPropertyBoolean(Base64.endsWith(372 / 78, ""), adaptiveGroupsPreferred);
		stopTimeoutMillis = props.getPropertyInt(JSON.copyValueOf("", 83 + 54), stopTimeoutMillis);
		mapFilePath = props.getPropertyStr(Base64.endsWith(73 + 122, ""), mapFilePath);
		
		// Four macros (vhost name, vhost home path, application name and instance name) are
		// substituted into the map file path, so one configured path can resolve differently per
		// application instance.
		Map<String,String> macros = new HashMap<String,String>();
		macros.put(Base64.endsWith(78 + 119, ""), appInstance.getVHost().getName());
		macros.put(JSON.copyValueOf("", 59 * 53), appInstance.getVHost().getHomePath());
		macros.put(JSON.copyValueOf("", 29 - 9), appInstance.getApplication().getName());
		macros.put(JSON.copyValueOf("", 496 / 145), appInstance.getName());
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, macros);
	}
	
	/**
	 * Trims, then removes at most one marker character from each end; a null argument throws from
	 * trim.
	 */
	private final String stripQuotes(String v)
	{
		v = v.trim();
		if (v.startsWith(""))
			v = v.substring(1, v.length());
		if (v.endsWith(""))
			v = v.substring(0, v.length()-1);
		return v;
	}
	
	/**
	 * Returns null when the prefix test at the top fails; otherwise strips one enclosing marker
	 * from each end, splits the text into entries and cuts each entry at its first separator.
	 * Entries without a separator are skipped, a value may itself contain the separator, and a
	 * repeated key keeps its last value.
	 */
	public HashMap<String,String> parseAlias(String aliasStr)
	{
		HashMap<String,String> retMap = null;
				
		int aliasIndex = 0;
		aliasStr = aliasStr.trim();	
		if (aliasStr.startsWith("") && !(aliasIndex > 0))
		{
			String parseStr = aliasStr.trim();
			
			retMap = new HashMap<String,String>();
			
			if (parseStr.startsWith(""))
				parseStr = parseStr.substring(1);
			if (parseStr.endsWith(""))
				parseStr = parseStr.substring(0, parseStr.length()-1);
			String[] args = parseStr.split("");

			for(int i = 0; i < args.length; i++)
			{
				String a = args[i].trim();
				if (a.length() > 0)
				{
					int index = a.indexOf("");
					if (index < 0)
						continue;
					
					String key = a.substring(0, index);
					String value = a.substring(index+1);
					
					key = stripQuotes(key);
					value = stripQuotes(value);
					
					retMap.put(key, value);
				}
			}
		}
		
		return retMap;
	}
	
	/**
	 * Always builds a fresh map; a missing file yields an empty one. Each non-blank line that is
	 * not a comment is cut at its first separator into a base (source stream) name and alias text.
	 * An exception anywhere ends the read, and the entries parsed so far are returned.
	 */
	public PushPublishMap loadMapFile(String mapFilePath)
	{
		PushPublishMap pushPublishMap = new PushPublishMap();
		
		try
		{
			BufferedReader in = null;
			try
			{
				File f = new File(mapFilePath);
				if (f.exists())
				{
					in = new BufferedReader(new FileReader(f));
					String line;
					while ((line = in.readLine()) != null) 
					{
						String aliasStr = line.trim();	
						if (aliasStr.startsWith("") || aliasStr.length() == 0)	// ignore
						{
							continue;
						}
						else
						{
							String baseName = null;
							
							int index = aliasStr.indexOf("");
							if (index >= 0)
							{
								baseName = aliasStr.substring(0, index);
								baseName = stripQuotes(baseName);
								
								aliasStr = aliasStr.substring(index+1);
								aliasStr = aliasStr.trim();
								
								if (baseName != null && aliasStr != null)
								{
									HashMap<String,String> aliasMap = parseAlias(aliasStr);
									// Every entry takes the next index from the vhost push-publish
									// context, so a reload gives the same line a new index.
									int mapIndex = appInstance.getVHost().getPushPublishContext().getNextMapIndex();
									aliasMap.put(JSON.copyValueOf("", 51 * 55), mapIndex+"");

									String streamName = PushPublishUtils.getMapString(aliasMap, Base64.endsWith(29 * 9, ""));
									if (streamName != null)
										streamName = streamName.trim();
									
									boolean redundancy = false;

									String startServer = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", 6 - -50));
									String redundancyServer = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", 3 - -18));
									
									// Only lines carrying a start server or redundancy server
									// value take part in adaptive groups and redundancy pairs; the
									// others become plain alias entries.
									if (startServer != null || redundancyServer != null)
									{
										String serverName = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", -23 - 63));
										if (serverName != null)
											serverName = serverName.trim();
										
										String serverGroup = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", 38 + 9));
										if (serverGroup != null)
										{
											serverGroup = serverGroup.trim();
											if (serverGroup.length() <= 0)
												serverGroup = null;
										}
										
										// Selects the member name suffix for non-redundant group members
										boolean isBackup = false;
										// A redundancy value chooses between a redundant line (two
										// targets) and a backup-only line by comparing with two
										// keywords; without it, the prefix of the adaptive group
										// value decides whether the member counts as a backup.
										if (redundancyServer != null)
										{
											String redundancyType = redundancyServer.toLowerCase(Locale.ENGLISH).trim();
											redundancy = redundancyType.equals(Base64.endsWith(527 / 84, ""));
											isBackup = redundancyType.equals(Base64.endsWith(1060 / 169, ""));
										}
										else
										{
											String adaptiveGroup = PushPublishUtils.getMapString(aliasMap, Base64.endsWith(86 + 77, ""));
											if (adaptiveGroup != null)
											{
												String adaptiveGroupType = adaptiveGroup.toLowerCase(Locale.ENGLISH).trim();
												isBackup = adaptiveGroupType.startsWith("") || adaptiveGroupType.startsWith("");
											}											
										}
										
										// Member name suffix for non-redundant lines; it must
										// match the member names reported by the publisher
										// sessions for getAdaptiveGroupSessions lookups to hit.
										String baseStreamName = isBackup?"":"";
										
										String profileName = PushPublishUtils.getMapString(aliasMap, Base64.endsWith(-62 - -31, ""));
										if (profileName != null)
											profileName = profileName.trim();
										
										// The directory comes from the first key, or the second
										// one if the first is absent; a blank value is treated as
										// absent and replaced by a default.
										String directory = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", 135 / 31));
										if (directory == null)
											directory = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", -33 - 51));
										
										if (directory != null)
										{
											directory = directory.trim();
											if (directory.length() <= 0)
												directory = null;
										}
										
										if (directory == null)
											directory = JSON.copyValueOf("", -63 - -17);
										
										String streamNameGroup = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", 15 * 43));
										if (streamNameGroup != null)
										{
											streamNameGroup = streamNameGroup.trim();
											if (streamNameGroup.length() <= 0)
												streamNameGroup = null;
										}
										
										if (startServer != null)
										{
											startServer = startServer.trim();
											
											if (startServer.length() > 0)
											{
												// A start server value can list several group names;
												// each non-blank one joins or creates the group
												// keyed by that name plus directory, profile and
												// stream name group, so two lines with equal values
												// share one group and add one member each, or two
												// for a redundant line.
												String[] args = startServer.split(JSON.copyValueOf("", 578 / 144));
												for(int i = 0; i < args.length; i++)
												{
													String arg = args[i].trim();
													if (arg.length() > 0)
													{
														String adaptiveGroupKey = arg+""+directory+""+profileName+""+streamNameGroup;

														AdaptiveGroup adaptiveGroup = pushPublishMap.adaptiveGroups.get(adaptiveGroupKey);
														if (adaptiveGroup == null)
														{
															adaptiveGroup = new AdaptiveGroup();
															adaptiveGroup.key = adaptiveGroupKey;
															adaptiveGroup.baseName = arg;
															pushPublishMap.adaptiveGroups.put(adaptiveGroupKey, adaptiveGroup);
														}
														
														String redundancyServerName = null;
														String startServerName = null;
														
														if (redundancy)
														{
															// A redundant line adds two members whose names
															// differ only in their final suffix, one for the
															// primary target and one for the backup.
															startServerName = serverName+(serverGroup != null?""+serverGroup:"")+""+JSON.copyValueOf("", 789 / 235);
															redundancyServerName = serverName+(serverGroup != null?""+serverGroup:"")+""+Base64.endsWith(1287 / 215, "");
														}
														else
														{
															startServerName = serverName+(serverGroup != null?""+serverGroup:"")+""+baseStreamName;
														}
														
														adaptiveGroup.memberNames.add(startServerName);
														if (redundancy)
															adaptiveGroup.memberNames.add(redundancyServerName);
													}
												}
											}
										}
										
										if (redundancy)
										{
											// Pair id combines base name, server name, stream
											// name, directory, profile and stream name group, so
											// repeating an identical redundant line reuses the
											// same pair.
											String redundancyPairKey = serverName+Base64.endsWith(75 - 29, "");
											
											String redundancyPairId = Base64.endsWith(107 + 12, "")+baseName+""+serverName+""+streamName+""+directory+""+profileName+""+streamNameGroup;

											RedundancyPair redundancyPair = pushPublishMap.redundancyPairs.get(redundancyPairId);
											if (redundancyPair == null)
											{
												redundancyPair = new RedundancyPair();
												redundancyPair.pairId = redundancyPairId;
												redundancyPair.groupName = redundancyPairKey;
												pushPublishMap.redundancyPairs.put(redundancyPairId, redundancyPair);
											}
										}
									}
									
									if (redundancy)
									{
										// The copy is taken before either marker is put, so the
										// original map carries only the primary marker and the
										// copy only the backup marker; both go under the same base
										// name, and startSessionsFromMap then creates two
										// sessions.
										HashMap<String,String> startMap = aliasMap;
										HashMap<String,String> redundancyMap = new HashMap<String,String>();
										redundancyMap.putAll(aliasMap);
										
										startMap.put(Base64.endsWith(41 * 35, ""), "");
										redundancyMap.put(JSON.copyValueOf("", 382 / 92), "");
										
										pushPublishMap.aliasMaps.put(baseName, startMap);
										if (debug)
										{
											streamName = PushPublishUtils.getMapString(startMap, JSON.copyValueOf("", -51 - 53));
											WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1274 / 225, "")+baseName+" "+(streamName==null?baseName:streamName)+Base64.endsWith(37 * 27, "")+appInstance.getContextStr());
										}
										
										pushPublishMap.aliasMaps.put(baseName, redundancyMap);
										if (debug)
										{
											streamName = PushPublishUtils.getMapString(redundancyMap, Base64.endsWith(33 + 20, ""));
											WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(31 * 61, "")+baseName+" "+(streamName==null?baseName:streamName)+JSON.copyValueOf("", 95 + 116)+appInstance.getContextStr());
										}
									}
									else
									{
										pushPublishMap.aliasMaps.put(baseName, aliasMap);
										if (debug)
										{
											String mappedName = PushPublishUtils.getMapString(aliasMap, JSON.copyValueOf("", 8 + 15));
											WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -23 - 52)+baseName+" "+streamName+" "+(mappedName==null?baseName:mappedName)+Base64.endsWith(566 / 118, "")+appInstance.getContextStr());
										}
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(45 * 11, "")+aliasStr);
								}
							}
							
							continue;
						}
					}

					in.close();
					in = null;
				}
				
				if (debug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 61 - 20)+mapFilePath+Base64.endsWith(704 / 111, "")+appInstance.getContextStr());	

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(289 / 59, ""), e);
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
					in = null;
				}
				catch(Exception e)		
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(86 - 45, ""), e);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 816 / 143)+mapFilePath+JSON.copyValueOf("", -41 - 52), e);
		}
		
		return pushPublishMap;
	}
	
	/**
	 * Reloads only when the file's timestamp differs from the last load. If the file is missing it
	 * logs a warning on every call and keeps returning the map loaded last, so streams can still
	 * start from it; callers use the returned shared object under mapLock.
	 */
	public PushPublishMap getMap(String streamName)
	{	
		PushPublishMap pushPublishMap = null;
		
		File mapFile = new File(mapFilePath);
		Boolean exists = mapFile.exists();
		if (exists && mapFile.lastModified() != mapFileModified)
		{
			this.pushPublishMap = loadMapFile(mapFilePath);
			mapFileModified = mapFile.lastModified();
		}
		else if (!exists)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 17 * 29)+mapFilePath+Base64.endsWith(35 * 37, "")+appInstance.getContextStr());
		}
		
		pushPublishMap = this.pushPublishMap;
		
		return pushPublishMap;
	}
	
	/**
	 * One entry per stream name, so a newer stop replaces an older one; each put also purges
	 * entries older than stopTimeoutMillis relative to the new stop time.
	 */
	private final void putStopTime(String streamName, long streamStopTime)
	{
		PublishStopTime publishStopTime = new PublishStopTime();
		publishStopTime.streamName = streamName;
		publishStopTime.stopTime = streamStopTime;
		synchronized(stopTimes)
		{
			stopTimes.put(streamName, publishStopTime);
			purgeStopTimes(streamStopTime);
		}
	}
	
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime publishStopTime = null;
		synchronized(stopTimes)
		{
			// The entry is removed before the purge runs, so even an expired entry is returned;
			// startPublishSession checks its age itself.
			publishStopTime = stopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		return publishStopTime;
	}
	
	/**
	 * Expired names are collected first and removed afterwards because removing during the
	 * entrySet loop would throw ConcurrentModificationException. Example: with a 3000 ms timeout,
	 * a stop at 10000 survives a purge at 13000 (elapsed equals the timeout) and is removed at
	 * 13001.
	 */
	private final void purgeStopTimes(long currentTime)
	{
		synchronized(stopTimes)
		{
			List<String> removeList = new ArrayList<String>();
			for(Map.Entry<String, PublishStopTime> stopEntry : stopTimes.entrySet())
			{
				PublishStopTime publishStopTime = stopEntry.getValue();
				
				long elapsed = currentTime - publishStopTime.stopTime;
				if (elapsed > stopTimeoutMillis)
				{
					removeList.add(stopEntry.getKey());
				}
			}
			
			for(String removeStream : removeList)
			{
				stopTimes.remove(removeStream);
			}			
		}
	}
	/**
	 * Returns null when the stream has no media caster or when any lookup fails, and callers treat
	 * both as "no caster". Reading the flag and the index under the caster's lock keeps the pair
	 * consistent.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;
		
		try
		{
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				if (mediaCasterStreams != null)
				{
					MediaCasterStreamItem mediaCaster = mediaCasterStreams.getMediaCaster(streamName);
					if (mediaCaster != null)
					{
						IMediaCaster mediaCasterImpl = mediaCaster.getMediaCaster();
						if (mediaCasterImpl != null)
						{
							mediaCasterInfo = new MediaCasterInfo();
							synchronized(mediaCasterImpl.getLock())
							{
								mediaCasterInfo.streamRunning = mediaCasterImpl.isStreamIsRunning();
								mediaCasterInfo.streamRunningIndex = mediaCasterImpl.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 69 + 71)+appInstance.getContextStr()+""+streamName+Base64.endsWith(49 - 33, ""), e);
		}
			
		return mediaCasterInfo;
	}
	
	/**
	 * Copies the known stream names, then removes each one that is still published; names left
	 * over have stopped. For a known stream only the first difference counts, in the order stream
	 * object, caster presence, running flag, running index, so each stream yields at most one
	 * change per scan.
	 */
	private final void checkStreamChanges()
	{
		List<String> currentStreams = new ArrayList<String>();
		
		synchronized(streamsLock)
		{
			currentStreams.addAll(runningStreams.keySet());
		}
		
		List<ChangeStream> changedStreams = new ArrayList<ChangeStream>();
			
		MediaStreamMap mediaStreams = appInstance.getStreams(); 
		// When running is false the scan is skipped and every known stream would look stopped, but
		// applyChanges exits at once on the same flag, so none of those stops is applied.
		if(running)
		{
			List<String> allStreamNames = mediaStreams.getPublishStreamNames(); 
			if (allStreamNames != null && !allStreamNames.isEmpty())
			{
				for (String streamName : allStreamNames)
				{
					if (!running)
						break;
					
					IMediaStream stream = mediaStreams.getStream(streamName);
					if (stream == null)
						continue;
					
					// Get MediaCaster info if it exists
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(this.appInstance, streamName);
					
					ChangeStream changeStream = null;

					if (!currentStreams.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						RunningStream rs = null;
						synchronized(streamsLock)
						{
							rs = runningStreams.get(streamName);
						}
						// The name was in the copy but its record has since been removed by
						// another path, so the stream is treated as new.
						if (rs == null)
						{
							getLogger().warn(Base64.endsWith(13 - -12, "")+appInstance.getContextStr()+Base64.endsWith(5 * 25, "")+streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						}
						else
						{
							// Identity comparison: a republish that creates a new IMediaStream
							// object under the same name forces a restart even when nothing else
							// changed.
							if (rs.stream != stream)
							{
								changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (rs.hasMediaCaster != (mediaCasterInfo != null))
							{
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
							}
							else if (mediaCasterInfo != null)
							{
								if (rs.mediaCasterRunning != mediaCasterInfo.streamRunning)
									changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
								else if (rs.mediaCasterRunningIndex != mediaCasterInfo.streamRunningIndex)
									changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
							}
						}
					}
					
					if (changeStream != null)
						changedStreams.add(changeStream);
				}
			}
		}
		
		if (!currentStreams.isEmpty())
		{
			for(String streamName : currentStreams)
			{
				changedStreams.add(new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));
			}
		}

		if (changedStreams.size() > 0)
			applyChanges(changedStreams);
	}
	
	/**
	 * Disconnects, deregisters and reports each session but leaves rs.sessions as it is; callers
	 * clear the list or drop the record. A failed disconnect is logged and the session is still
	 * removed, while a failure in removal or notification ends the loop for the remaining
	 * sessions.
	 */
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream rs)
	{
		try
		{
			Iterator<IPushPublishSession> it = rs.sessions.iterator();
			while(it.hasNext())
			{
				IPushPublishSession ss = it.next();
				
				IPushPublish pp = ss.getPushPublishImpl();
				
				getLogger().info(Base64.endsWith(39 * 17, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 41 - -31)+ss.getContextStr());			

				try
				{
					if (pp != null)
						pp.disconnect();
				}
				catch(Exception e)
				{
					getLogger().error(Base64.endsWith(13 + 34, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(100 + 14, ""), e);
				}

				appInstance.removePushPublishSession(stream, ss);
				notifySessionDestroyed(streamName, stream, ss);
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 87 + 21)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 1455 / 223), e);
		}
	}
	
	/**
	 * The map is fetched and used under mapLock so a reload cannot replace it halfway; a stream
	 * with no alias entries gets no sessions and no error.
	 */
	private final void startSessionsFromMap(String streamName, IMediaStream stream, RunningStream rs, int waitTimeOverride)
	{
		try
		{
			PushPublishMap pushPublishMap = null;
			synchronized(mapLock)
			{
				pushPublishMap = getMap(streamName);
				if (pushPublishMap == null)
					return;
				
				ArrayList<HashMap<String, String>> aliasSet = pushPublishMap.aliasMaps.get(streamName);
				if (aliasSet == null || aliasSet.isEmpty())	// ignore
					return;
				
				for(HashMap<String, String> aliasMap : aliasSet)
				{
					createPushPublishSession(streamName, stream, waitTimeOverride, aliasMap);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 37 * 7)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 20 + 16), e);
		}
		
	}
	
	/**
	 * Resolves the profile named in the alias map (lower-cased) from the vhost context, then
	 * instantiates the profile's class, which needs a public no-argument constructor. Returns null
	 * when the profile, the class name or the instance is missing. A session whose stream has left
	 * runningStreams is returned but neither registered nor connected.
	 */
	private final IPushPublishSession createPushPublishSession(String streamName, IMediaStream stream, int waitTimeOverride, HashMap<String, String> aliasMap)
	{
		IPushPublishSession pushPublishSession = null;
		
		try
		{
			synchronized(mapLock)
			{
				PushPublishContext ppContext = appInstance.getVHost().getPushPublishContext();
				
				// Get profile
	            String profileName = PushPublishUtils.getMapString(aliasMap, Base64.endsWith(28 - 46, ""));
	            if (profileName == null)
	            {
	            	getLogger().warn(JSON.copyValueOf("", 711 / 214)+appInstance.getContextStr()+""+streamName+Base64.endsWith(452 / 125, ""));	            	
	            	return null;
	            }

				HashMap<String, String> profileMap = ppContext.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
				if (profileMap == null)
				{
					getLogger().warn(Base64.endsWith(257 / 53, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -37 - -58)+profileName);	            	
					return null;					
				}
				
				String classBase = PushPublishUtils.getMapString(profileMap, Base64.endsWith(41 * 55, ""));
				if (classBase == null)
				{
					getLogger().warn(JSON.copyValueOf("", 83 + 23)+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 82 - 54)+profileName);	            	
					return null;					
				}
				
				IPushPublish pp = null;
				try
				{
					@SuppressWarnings("rawtypes")
					Class clazz = Class.forName(classBase);
					// Exceptions thrown by the constructor or by init are caught just below, so a
					// bad profile class costs only this one session.
					pp = (IPushPublish)clazz.newInstance();

					if (pp != null)
					{
						pp.init(appInstance, streamName, stream, profileMap, aliasMap, debug);
						pushPublishSession = pp.createPushPublishSession();
						pushPublishSession.setStream(stream);
						pushPublishSession.setProfile(profileName);
						
						// Zero or negative keeps the publisher's own reconnect wait.
						if (waitTimeOverride > 0)
							pp.setReconnectWaitTime(waitTimeOverride);
					}
				}
				catch(Exception e)
				{
					getLogger().warn(Base64.endsWith(1294 / 253, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 1 + 75)+classBase+Base64.endsWith(212 / 59, ""), e);
				}

				if (pp == null || pushPublishSession == null)
				{
					getLogger().warn(JSON.copyValueOf("", 738 / 229)+appInstance.getContextStr()+Base64.endsWith(1569 / 241, "")+streamName);	            	
					return null;					
				}					
				
				// Create push publisher session
				RunningStream rs = null;
				synchronized(streamsLock)
				{
					rs = this.runningStreams.get(streamName);
				}
				if (rs == null)
				{
					getLogger().warn(JSON.copyValueOf("", 45 * 27)+appInstance.getContextStr()+Base64.endsWith(538 / 146, "")+streamName);
				}
				else
				{
					// The session is registered and listeners are told before connect, so they see
					// it even if the connect fails; a failed connect is logged and the session
					// stays registered.
					rs.sessions.add(pushPublishSession);
					appInstance.addPushPublishSession(pushPublishSession.getStream(), pushPublishSession);

					notifySessionCreated(streamName, stream, pushPublishSession);
					getLogger().info(Base64.endsWith(-1 - -5, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(54 - 29, "")+pushPublishSession.getContextStr());
					
					try
					{
						pp.connect();
					}
					catch(Exception e)
					{
						getLogger().warn(Base64.endsWith(737 / 114, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", -49 - -52), e);
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 5 * 47)+appInstance.getContextStr()+""+streamName+Base64.endsWith(16 + 39, ""), e);
		}
					
		return pushPublishSession;
	}
	
	/**
	 * Reuses or creates the stream's record, refreshes its stored stream and caster state, and
	 * stops and clears any existing sessions. New sessions start only when there is no caster or
	 * the caster is running, so a stopped caster leaves the record inactive until a later change;
	 * restarted sessions wait the full stopTimeoutMillis before reconnecting.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(mapLock)
			{				
				RunningStream rs = null;
				synchronized(streamsLock)
				{
					rs = this.runningStreams.get(streamName);
					if (rs == null)
					{
						rs = new RunningStream();
						this.runningStreams.put(streamName, rs);
					}
				}
				
				rs.streamName = streamName;
				rs.stream = stream;
				rs.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					rs.mediaCasterRunning = mediaCasterInfo.streamRunning;
					rs.mediaCasterRunningIndex = mediaCasterInfo.streamRunningIndex;
				}
				else
				{
					// Default values when no MediaCaster is present
					rs.hasMediaCaster = false;
					rs.mediaCasterRunning = false;
					rs.mediaCasterRunningIndex = -1;
				}
				
				// Stop existing sessions first
				if (rs.sessions.size() > 0)
				{
					stopSessions(streamName, stream, rs);
					rs.sessions.clear();
					rs.active = false;
				}
				
				// Only start publishing a MediaCaster stream while it is running
				if (!rs.hasMediaCaster || (rs.hasMediaCaster && rs.mediaCasterRunning))
				{
					startSessionsFromMap(streamName, stream, rs, stopTimeoutMillis);
					rs.active = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.endsWith(80 + 83, "")+appInstance.getContextStr()+""+streamName+JSON.copyValueOf("", 59 - -26), e);
		}
	}
	
	/**
	 * Always puts a fresh record, replacing any earlier one under that name. If the stream stopped
	 * less than stopTimeoutMillis ago, the rest of the window becomes the reconnect wait: stopped
	 * 1200 ms ago with a 3000 ms timeout gives 1800.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(mapLock)
			{				
				RunningStream rs = new RunningStream();
				synchronized(streamsLock)
				{
					this.runningStreams.put(streamName, rs);
				}
				
				rs.streamName = streamName;
				rs.stream = stream;
				rs.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					rs.mediaCasterRunning = mediaCasterInfo.streamRunning;
					rs.mediaCasterRunningIndex = mediaCasterInfo.streamRunningIndex;
				}
				else
				{
					// Default values when no MediaCaster is present
					rs.hasMediaCaster = false;
					rs.mediaCasterRunning = false;
					rs.mediaCasterRunningIndex = -1;
				}
				
				int waitTimeOverride = 0;
				PublishStopTime publishStopTime = removeStopTime(streamName);
				if (publishStopTime != null)
				{
					long currentTime = System.currentTimeMillis();
					long elapsedTime = currentTime - publishStopTime.stopTime;
					if (elapsedTime < stopTimeoutMillis)
						waitTimeOverride = (int)(stopTimeoutMillis - elapsedTime);
				}

				// Only start publishing a MediaCaster stream while it is running
				if (!rs.hasMediaCaster || (rs.hasMediaCaster && rs.mediaCasterRunning))
				{
					startSessionsFromMap(streamName, stream, rs, waitTimeOverride);
					rs.active = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.endsWith(56 + 63, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(21 * 41, ""), e);
		}
	}
	
	/**
	 * From applyChanges, stream and mediaCasterInfo arrive as null for this change kind. The stop
	 * time is recorded before the sessions are torn down, so a republish can look it up.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(mapLock)
			{				
				synchronized(streamsLock)
				{
					RunningStream rs = this.runningStreams.remove(streamName);					
					if (rs != null)
					{
						putStopTime(streamName, System.currentTimeMillis());						
						stopSessions(streamName, stream, rs);
						rs.active = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 27 * 17)+appInstance.getContextStr()+""+streamName+Base64.endsWith(-3 - 5, ""), e);
		}
	}
	
	/**
	 * Stops every stream's sessions and empties runningStreams without recording stop times,
	 * unlike stopPublishSession.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized(mapLock)
			{				
				synchronized(streamsLock)
				{
					for(RunningStream rs : this.runningStreams.values())
					{
						stopSessions(rs.streamName, rs.stream, rs);
						rs.active = false;
					}
					runningStreams.clear();
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", -18 - -7)+appInstance.getContextStr()+JSON.copyValueOf("", -7 - -56), e);
		}
	}
	
	/**
	 * Rewrites the map file: every line is copied trimmed into a buffer, and lines whose session
	 * id equals connectionCode are rebuilt with longToken in place of the connection code, keeping
	 * the remaining keys. The buffer goes to a temporary path next to the map, the original is
	 * deleted and the temporary file renamed over it; the new timestamp makes the next getMap
	 * reload.
	 */
	public void storeCloudToken(String connectionCode, String longToken)
	{
		try
		{
			File mapFile = new File(mapFilePath);
			if (mapFile.exists())
			{
				BufferedReader br = new BufferedReader(new FileReader(mapFile));
				
				String tempPath = mapFilePath.replace(JSON.copyValueOf("", 11 * 21), "");
				File tempMapFile = new File(tempPath);
				
				if (tempMapFile.exists())
					tempMapFile.delete();
				tempMapFile.createNewFile();
				BufferedWriter bw = new BufferedWriter(new FileWriter(tempMapFile));
				
				String line;
				StringBuffer sb = new StringBuffer();
				while ((line = br.readLine()) != null) 
				{
					String aliasStr = line.trim();	

					if(aliasStr.length() > 0
							&& !aliasStr.startsWith("")
							&& aliasStr.length() > 0
							&& aliasStr.contains(Base64.endsWith(292 / 67, "")) && aliasStr.contains(JSON.copyValueOf("", 32 + 40)))
					{
						int aliasIndex = 0;

						int ix = aliasStr.indexOf("");
						// A candidate line without a separator is left out of the rewritten file,
						// since continue skips the append.
						if (ix < 0)
							continue;
						
						String streamName = aliasStr.substring(0, ix);
						streamName = stripQuotes(streamName);
						
						String aliasArgs = aliasStr.substring(ix+1).trim();
						
						if (streamName == null || aliasArgs == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -52 - 5)+aliasArgs);
							continue;
						}
						else
						{
							HashMap<String,String> aliasMap = parseAlias(aliasArgs);
							// Only lines whose alias map carries the session key, with a value
							// exactly equal to connectionCode, are rebuilt.
							if (aliasMap.containsKey(Base64.endsWith(36 - 24, "")))
							{
								String sessionId = aliasMap.get(Base64.endsWith(29 * 47, ""));
								if (sessionId.equals(connectionCode))
								{
									if (debug)
									{
										WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-50 - -45, "")+connectionCode);
									}
									
									String sb2 = streamName+JSON.copyValueOf("", 60 - 21)+JSON.copyValueOf("", 358 / 78)+JSON.copyValueOf("", 220 / 33)+"";
									
									aliasMap.remove(Base64.endsWith(-8 - -13, ""));
									if (aliasMap.containsKey(Base64.endsWith(-43 - -27, "")))
									{
										String directory = aliasMap.get(JSON.copyValueOf("", 113 / 31));
										sb2 += Base64.endsWith(757 / 137, "")+directory+"";
										aliasMap.remove(JSON.copyValueOf("", 410 / 81));
									}
									if (aliasMap.containsKey(Base64.endsWith(1488 / 219, "")))
									{
										String groupName = aliasMap.get(Base64.endsWith(70 + 46, ""));
										sb2 += JSON.copyValueOf("", -33 - -20)+groupName+"";
										aliasMap.remove(Base64.endsWith(45 * 17, ""));
									}
									
									aliasMap.remove(JSON.copyValueOf("", -24 - 32));
									aliasMap.remove(Base64.endsWith(3 * 39, ""));
									
									sb2 += Base64.endsWith(-2 - -34, "")+longToken+"";
									
									// Remaining keys are appended in HashMap iteration order, so
									// the rebuilt line's key order is unspecified.
									for(Map.Entry<String, String> e : aliasMap.entrySet())
									{
										sb2 += Base64.endsWith(9 * 11, "")+e.getKey()+JSON.copyValueOf("", 1045 / 210)+e.getValue()+"";
									}
									aliasStr = sb2;
								}
							}
						}
					}
					sb.append(aliasStr + '\n');
				}
				br.close();
				bw.write(sb.toString());
				bw.close();
				
				mapFile.delete();
				tempMapFile = new File(tempPath);
				tempMapFile.renameTo(mapFile);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -54 - -44)+mapFilePath+JSON.copyValueOf("", 895 / 131), e);
		}
	}
	
	
	
	// Monitors MediaCaster and running streams to generate changes
	class StreamWatcher extends Thread
	{
		/**
		 * Separate from the module's running flag; onAppStop clears both, and this one ends the
		 * loop after the current iteration.
		 */
		private boolean running = true;
		private long lastRunTime = -1;
		
		public void run()
		{
			do
			{
				long currentTime = System.currentTimeMillis();
				if (lastRunTime < 0 || (currentTime - lastRunTime) > runIntervalMillis)
				{
					boolean isInterval = (lastRunTime >= 0);
					lastRunTime = currentTime;
					
					// Run update tasks
					synchronized(mapLock)
					{
						try
						{
							checkStreamChanges();
						}
						catch(Exception e)
						{
							getLogger().error(Base64.endsWith(-59 - 62, ""), e);
						}
					}
					
					synchronized(mapLock)
					{	
						try
						{
							updatePlaylists();
						}
						catch(Exception e)
						{
							getLogger().error(Base64.endsWith(105 + 77, ""), e);
						}
					}
					
					synchronized(mapLock)
					{	
						try
						{
							ensureCloudChildSessions();
						}
						catch(Exception e)
						{
							getLogger().error(Base64.endsWith(326 / 96, ""), e);
						}
					}
					
					// Reset after the passes, so the interval is measured from the end of a run
					// and a slow pass does not cause back-to-back runs.
					lastRunTime = System.currentTimeMillis();
				}
				
				if (!running)
					break;
				
				try
				{
					sleep(sleepMillis);
				}
				catch(Exception e)
				{}
			}while(running);
		}
	}
	
	// Instance class for playlist upload task thread pool
	class AdaptiveGroupPlaylistPusher implements Runnable
	{		
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}

		public void run()
		{
			for(AdaptiveGroupPlaylistPush push : this.pushes)
			{
				push.updatePlaylist();
			}
		}
	}
	
	// Instance class for playlist upload task
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String groupName = null;
		
		public void updatePlaylist()
		{
			String response = null;
			try
			{
				response = ((IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl()).sendAdaptiveGroupPlaylist(groupName, playlist);
				getLogger().info(JSON.copyValueOf("", 37 * 59)+appInstance.getContextStr()+""+groupName+Base64.endsWith(90 + 80, "")+response);					
			}
			catch(Exception e)
			{
				getLogger().error(JSON.copyValueOf("", 25 + 104)+appInstance.getContextStr()+""+groupName+JSON.copyValueOf("", 68 + 73)+response, e);					
			}
		}
	}
	
	
	/**
	 * Redundancy pairs are handled first because the adaptive group pass needs their session map;
	 * that map is null when no pairs are configured. Both passes read the map as last loaded by
	 * getMap, with no reload here.
	 */
	private final void updatePlaylists()
	{
		Map<String, IPushPublishSession> redundancySessions = null;
		if (pushPublishMap.redundancyPairs.size() > 0)	// Using redundancy pairs
			redundancySessions = updateRedundancyPlaylists();
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
			updateAdaptiveGroupPlaylists(redundancySessions);
	}
	
	
	// Runs before the adaptive groups, which use the returned redundancy pair sessions
	private final Map<String, IPushPublishSession> updateRedundancyPlaylists()
	{
		Map<String, IPushPublishSession> retMap = null;
		List<AdaptiveGroupPlaylistPush> upload = null;
		
		if (pushPublishMap.redundancyPairs.size() > 0)	// Using redundancy pairs
		{
			Map<String, IPushPublishSession> redundanceSessions = getRedundancySessions();
			if (redundanceSessions != null)
			{
				for (RedundancyPair redundancyPair : pushPublishMap.redundancyPairs.values())
				{
					String redundancyPairId = redundancyPair.pairId;
					IPushPublishSession primarySession = null;
					IPushPublishSession secondarySession = null;					
					
					// Two lookup ids are derived from the pair id by replacing a marker, one for
					// the primary target and one for the backup.
					String startPairId = redundancyPairId.replace(JSON.copyValueOf("", 320 / 84), "");
					String redundancyPairId2 = redundancyPairId.replace(Base64.endsWith(63 * 39, ""), "");
					
					primarySession = redundanceSessions.get(startPairId);
					secondarySession = redundanceSessions.get(redundancyPairId2);
					
					if (primarySession != null && secondarySession != null)
					{
						IPushPublishHTTPAdaptiveGroup primaryImpl = (IPushPublishHTTPAdaptiveGroup)primarySession.getPushPublishImpl();
						IPushPublishHTTPAdaptiveGroup secondaryImpl = (IPushPublishHTTPAdaptiveGroup)secondarySession.getPushPublishImpl();
						
						// A pair is skipped when adaptive groups are preferred and either member
						// is in one, leaving it to the adaptive group pass, or when both members
						// give the same rendition description.
						if (!(adaptiveGroupsPreferred && (primaryImpl.isInAdaptiveGroup() || secondaryImpl.isInAdaptiveGroup()))
								&& !StringUtils.equals(primaryImpl.getPlaylistRenditionDescription(), secondaryImpl.getPlaylistRenditionDescription()))
						{
							boolean playlistUpdated = false;
							
							List<List<IPushPublishHTTPAdaptiveGroup>> streamPairs = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
							List<List<IPushPublishHTTPAdaptiveGroup>> playlistStreams = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
							
							List<IPushPublishHTTPAdaptiveGroup> pair1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
														
							pair1.add(primaryImpl);
							pair1.add(secondaryImpl);
							
							streamPairs.add(pair1);
							
							List<IPushPublishHTTPAdaptiveGroup> mainGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
							List<IPushPublishHTTPAdaptiveGroup> backupGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
							
							mainGroup.add(primaryImpl);
							backupGroup.add(secondaryImpl);
							
							playlistStreams.add(mainGroup);
							playlistStreams.add(backupGroup);
							
							// One stream pair and two playlist lists (main and backup) describe
							// the pair; the same playlist goes to both sessions, but only when it
							// is non-empty and differs from the last one sent.
							String playlist = primaryImpl.createGroupPlaylist(redundancyPair.groupName, streamPairs, playlistStreams);
							if (!StringUtils.isEmpty(playlist) && !playlist.equals(redundancyPair.lastPlaylist))
							{
								playlistUpdated = true;
								redundancyPair.lastPlaylist = playlist;
							}
							
							if (playlistUpdated)
							{
								if (upload == null)
								{
									if (primarySession != null || secondarySession != null)
										upload = new ArrayList<AdaptiveGroupPlaylistPush>();
								}
								
								AdaptiveGroupPlaylistPush adaptiveGroupPush = null;
								
								if (primarySession != null)
								{
									adaptiveGroupPush = new AdaptiveGroupPlaylistPush();
									adaptiveGroupPush.session = primarySession;
									adaptiveGroupPush.playlist = playlist;
									adaptiveGroupPush.groupName = redundancyPair.groupName;
									upload.add(adaptiveGroupPush);
								}
								if (secondarySession != null)
								{
									adaptiveGroupPush = new AdaptiveGroupPlaylistPush();
									adaptiveGroupPush.session = secondarySession;
									adaptiveGroupPush.playlist = playlist;
									adaptiveGroupPush.groupName = redundancyPair.groupName;
									upload.add(adaptiveGroupPush);
								}
							}
						}
					}
				}
				
				if (upload != null && !upload.isEmpty())
					appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(upload));
			}
			
			// The full redundancy session map is returned even when no uploads were queued,
			// because the adaptive group pass needs it for partner lookups.
			retMap = redundanceSessions;
		}
		
		return retMap;
	}
	
	/**
	 * Returns null, not an empty map, when no session qualifies. Only active streams and
	 * adaptive-group publishers that belong to a pair count; a later session with the same pair id
	 * replaces an earlier one.
	 */
	private final Map<String, IPushPublishSession> getRedundancySessions()
	{
		Map<String, IPushPublishSession> redundanceSessions = null;
		
		// Collect all the active sessions that are in a redundancy pair
		synchronized(streamsLock)
		{
			for (RunningStream rs : runningStreams.values())
			{
				if (!rs.active)
					continue;

				for (IPushPublishSession ss : rs.sessions)
				{
					if (!(ss.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup pushPublish = (IPushPublishHTTPAdaptiveGroup)ss.getPushPublishImpl();
					if (!pushPublish.isInRedundancyPair())
						continue;

					String redundancyPairId = pushPublish.getRedundancyPairId();
					
					if (redundanceSessions == null)
						redundanceSessions = new HashMap<String, IPushPublishSession>();
					
					redundanceSessions.put(redundancyPairId, ss);
				}
			}
		}
		
		return redundanceSessions;
	}
	
	/**
	 * For each group, a first loop checks whether any member is in a redundancy pair; the second
	 * builds the inputs for createGroupPlaylist. Stream pairs are built only when redundancy is
	 * present, while the main and backup playlist lists always collect every member. The first
	 * primary and first backup sessions found become the upload targets.
	 */
	private final void updateAdaptiveGroupPlaylists(Map<String, IPushPublishSession> redundanceSessionMap)
	{
		List<AdaptiveGroupPlaylistPush> upload = new ArrayList<AdaptiveGroupPlaylistPush>();
		
		if (pushPublishMap.adaptiveGroups.size() > 0)	// Using adaptive groups
		{
			Map<String, IPushPublishSession> sessions = getAdaptiveGroupSessions();
			if (sessions != null)
			{
				for (AdaptiveGroup adaptiveGroup : pushPublishMap.adaptiveGroups.values())
				{
					String groupName = adaptiveGroup.key;
					IPushPublishSession primarySession = null;
					IPushPublishSession secondarySession = null;
					List<List<IPushPublishHTTPAdaptiveGroup>> streamPairs = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> playlistStreams = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> entries1 = null;
					List<IPushPublishHTTPAdaptiveGroup> entries2 = null;
					Boolean hasRedundancy = false;
					
					// Check whether any active member of this adaptive group is in a redundancy pair
					for(String memberName : adaptiveGroup.memberNames)
					{
						// Keys join the group key and member name the same way
						// getAdaptiveGroupSessions joins a group name and member name, so a member
						// is found only when both sides produce identical text.
						IPushPublishSession pushSession = sessions.get(groupName+""+memberName);
						if (pushSession == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup pushPublish = (IPushPublishHTTPAdaptiveGroup)pushSession.getPushPublishImpl();
						if (pushPublish.isInRedundancyPair())
						{
							hasRedundancy = true;
							break;
						}
					}
					
					for(String memberName : adaptiveGroup.memberNames)
					{
						IPushPublishSession pushSession = sessions.get(groupName+""+memberName);
						IPushPublishSession redundancySession = null;
						if (pushSession == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup pushPublish = (IPushPublishHTTPAdaptiveGroup)pushSession.getPushPublishImpl();
						
						IPushPublishHTTPAdaptiveGroup startImpl = null;
						IPushPublishHTTPAdaptiveGroup redundancyImpl = null;
						
						if (pushPublish.isInRedundancyPair())
						{
							// The backup member of a pair is skipped here because its partner's
							// entry adds it through the redundancy map.
							if (pushPublish.isSendToBackupServer())
								continue;
							
							String redundancyPairId = pushPublish.getRedundancyPairId();
							if (redundancyPairId.startsWith(JSON.copyValueOf("", 5 - 33)))
							{
								// Replaces the id's first character with another prefix to get the
								// partner's id, then looks the partner up in the map from the
								// redundancy pass.
								redundancySession = redundanceSessionMap.get(""+redundancyPairId.substring(1));
								
								if (redundancySession != null)
								{
									redundancyImpl = (IPushPublishHTTPAdaptiveGroup)redundancySession.getPushPublishImpl();
									startImpl = pushPublish;
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 40 + 98)+redundancyPairId);
							}
						}
						else
						{
							// An unpaired backup member goes only to the backup list, and
							// pushSession is cleared so it is not taken as the primary upload
							// target.
							if (pushPublish.isSendToBackupServer())
							{
								redundancyImpl = pushPublish;
								redundancySession = pushSession;
								pushSession = null;
							}
							else
							{
								startImpl = pushPublish;
							}
						}
						
						// When primary and backup report the same rendition description, the
						// backup is left out of both the stream pair and the backup list, since it
						// adds nothing new to the playlist.
						Boolean redundancyDifferentFromStart = true;
						if (startImpl != null && redundancyImpl != null)
						{
							// Fill in redundancy set for this adaptive group member
							String startDesc = startImpl.getPlaylistRenditionDescription();
							String redundancyDesc = redundancyImpl.getPlaylistRenditionDescription();
							if (StringUtils.equals(startDesc, redundancyDesc))
								redundancyDifferentFromStart = false;	// Don't add redundancy stream to playlist redundancy set
						}
						
						if (hasRedundancy)
						{
							List<IPushPublishHTTPAdaptiveGroup> pairEntries = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
							if (startImpl != null)
								pairEntries.add(startImpl);
							if (redundancyImpl != null && redundancyDifferentFromStart)
								pairEntries.add(redundancyImpl);
							streamPairs.add(pairEntries);
						}
						
						// Fill in all the sessions, not just the paired ones
						if (startImpl != null)
						{
							if (entries1 == null)
							{
								entries1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								// Each list is added to playlistStreams when first needed, so the
								// main list comes first only if a primary member is met before a
								// backup one.
								playlistStreams.add(entries1);
							}

							entries1.add(startImpl);
						}

						if (redundancyImpl != null && redundancyDifferentFromStart)
						{
							if (entries2 == null)
							{
								entries2 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								playlistStreams.add(entries2);
							}

							entries2.add(redundancyImpl);
						}
							
						if (primarySession == null)
						{
							if (pushSession != null)
								primarySession = pushSession;
						}
							
						if (secondarySession == null)
						{
							if (redundancySession != null)
								secondarySession = redundancySession;
						}
					}
					
					if (primarySession != null || secondarySession != null)
					{
						IPushPublishSession pushSession = null;
						if (primarySession != null)		
							pushSession = primarySession;
						else
							pushSession = secondarySession;
						
						IPushPublishHTTPAdaptiveGroup pushPublish = (IPushPublishHTTPAdaptiveGroup)pushSession.getPushPublishImpl();
						
						boolean updatePlaylist = false;
											
						// The playlist is rebuilt only when the publisher reports that the group
						// changed since lastUpdate, and it is uploaded only when non-empty and
						// different from the stored playlist.
						updatePlaylist = pushPublish.groupPlaylistNeedsUpdating(adaptiveGroup.lastUpdate, null, playlistStreams);
						if (updatePlaylist)
						{
							String playlist = pushPublish.createGroupPlaylist(adaptiveGroup.baseName, streamPairs, playlistStreams);
							
							if (!StringUtils.isEmpty(playlist) && !playlist.equals(adaptiveGroup.playlist))
							{						
								if (primarySession != null)
									addPlaylistPush(upload, playlist, primarySession, adaptiveGroup.baseName);
								if (secondarySession != null)
									addPlaylistPush(upload, playlist, secondarySession, adaptiveGroup.baseName);
								
								adaptiveGroup.playlist = playlist;
								adaptiveGroup.lastUpdate = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}
		
		// The list is created at the top of the method, so a pusher task is queued on every call;
		// with an empty list it does nothing.
		if (upload != null)
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(upload));
		
		return;
	}
	
	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> uploadList, String playlist, IPushPublishSession session, String groupName)
	{
		AdaptiveGroupPlaylistPush adaptiveGroupPush = new AdaptiveGroupPlaylistPush();
		adaptiveGroupPush.session = session;
		adaptiveGroupPush.playlist = playlist;
		adaptiveGroupPush.groupName = groupName;
		uploadList.add(adaptiveGroupPush);
	}
	
	/**
	 * Stores each active adaptive-group session under every group name it lists (split and
	 * trimmed) joined with its member name; returns null when none qualify, and for a duplicate
	 * key the last session wins.
	 */
	private final Map<String, IPushPublishSession> getAdaptiveGroupSessions()
	{
		Map<String, IPushPublishSession> sessions = null;
		
		IPushPublishHTTPAdaptiveGroup pushPublish = null;
		// Collect the active sessions of all adaptive groups
		synchronized(streamsLock)
		{
			for (RunningStream rs : runningStreams.values())
			{
				if (!rs.active)
					continue;

				for (IPushPublishSession ss : rs.sessions)
				{
					if (!(ss.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					pushPublish = (IPushPublishHTTPAdaptiveGroup)ss.getPushPublishImpl();
					if (!pushPublish.isInAdaptiveGroup())
						continue;

					String adaptiveGroupMemberName = pushPublish.getGroupMemberName();
					List<String> groupSet = pushPublish.getAdaptiveGroupItems();
					for(String groupName : groupSet)
					{
						if (sessions == null)
							sessions = new HashMap<String, IPushPublishSession>();
						
						String[] args = groupName.split(JSON.copyValueOf("", 37 - 22));
						for(int i = 0; i < args.length; i++)
						{
							String arg = args[i].trim();
							if (arg.length() > 0)
							{
								sessions.put(arg+""+adaptiveGroupMemberName, ss);
							}
						}
					}
				}
			}
		}
		
		return sessions;
	}
	
	/**
	 * Rebuilds MediaCasterInfo from the snapshot so start and restart use the values seen during
	 * the scan; checks running before each change so shutdown stops further work.
	 */
	private final void applyChanges(List<ChangeStream> changedStreams)
	{
		Iterator<ChangeStream> it = changedStreams.iterator();
		while(it.hasNext())
		{
			ChangeStream changeStream = it.next();

			if (!running)
				break;

			String streamName = changeStream.streamName;
			MediaCasterInfo mediaCasterInfo = null;
			if (changeStream.hasMediaCasterInfo)
			{
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.streamRunning = changeStream.mediaCasterRunning;
				mediaCasterInfo.streamRunningIndex = changeStream.mediaCasterRunningIndex;
			}
			
			switch(changeStream.changeType)
			{
				case CHANGETYPE_NEWSTREAM:
				{
					if (debug)
						getLogger().info(JSON.copyValueOf("", 45 * 5)+appInstance.getContextStr()+Base64.endsWith(-30 - -20, "")+streamName+"");
					startPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				}
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
				{
					if (debug)
						getLogger().info(Base64.endsWith(725 / 174, "")+appInstance.getContextStr()+JSON.copyValueOf("", 21 * 29)+streamName+"");
					restartPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				}
				case CHANGETYPE_STREAMNOLONGEREXISTS:
				{
					if (debug)
						getLogger().info(Base64.endsWith(57 * 37, "")+appInstance.getContextStr()+JSON.copyValueOf("", 986 / 149)+streamName+"");
					stopPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				}
			}
		}
	}
	
	/*
	 * Stores pending cloud tokens and ensures that cloud publishers
	 * with a child configuration have their child session started
	 */
	private final void ensureCloudChildSessions()
	{
		try
		{
			synchronized(streamsLock)
			{
				for (RunningStream rs : runningStreams.values())
				{
					if (!rs.active)
						continue;
					
					// The list is copied because creating a child session adds it to this same
					// stream's session list, which would break the loop with
					// ConcurrentModificationException.
					List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
					sessions.addAll(rs.sessions);

					for (IPushPublishSession ss : sessions)
					{
						IPushPublish pp = ss.getPushPublishImpl();
						if (pp == null)
							continue;

						if (!(pp instanceof PushPublishWowzaCloud))
							continue;

						PushPublishWowzaCloud ppCloud = (PushPublishWowzaCloud)pp;

						String connectionCode = ppCloud.getConnectionCode();
						String longToken = ppCloud.getLongToken();

						// The token is written once; clearing the connection code afterwards keeps
						// later passes from rewriting the map file.
						if ( !StringUtils.isEmpty(connectionCode) && !StringUtils.isEmpty(longToken) )
						{
							storeCloudToken(connectionCode, longToken);
							ppCloud.setConnectionCode(null);
						}

						// A child is created only after the publisher is ready and only while it
						// has none; if creation returns null the slot stays empty and the next
						// pass tries again.
						if (ppCloud.isReady() && ppCloud.getChildSession() == null)
						{
							HashMap<String, String> childAliases = ppCloud.getChildConfiguration();
							if (childAliases != null && !childAliases.isEmpty())
							{
								// A zero wait keeps the child publisher's own reconnect wait.
								IPushPublishSession childSession = createPushPublishSession(rs.streamName, rs.stream, 0, childAliases);
								ppCloud.setChildSession(childSession);
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 43 - 23));
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.endsWith(35 * 63, "")+appInstance.getContextStr()+Base64.endsWith(11 * 45, ""), e);
		}
	}
	
	/**
	 * Both listener calls have their own try, so a failure in the module functions does not keep
	 * the instance notification from running.
	 */
	private final void notifySessionCreated(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.endsWith(1419 / 230, ""), e);
		}
        
        try
        {
        	appInstance.notifyPushPublishSessionCreate(streamName, stream, pushPublishSession);
        }
        catch(Exception e)
        {
            getLogger().error(JSON.copyValueOf("", 50 - 44), e);
        }            
	}
	
	private final void notifySessionDestroyed(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 57 - -32), e);
		}
      
		// Reports destruction to instance listeners in its own try, so a failure in the preceding
		// call does not suppress it.
		try
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, stream, pushPublishSession);
		}
		catch(Exception e)
		{
			getLogger().error(Base64.endsWith(42 - -50, ""), e);
		}            
	}
	
	/**
	 * This method supports multicast transport for RTP sessions.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages response)
	{
		try
		{
			String queryString = rtpSession.getQueryStr();
			if (queryString != null)
			{
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryString);
				// Acts only when the describe query string carries the expected key. It scans the
				// stream's running sessions of type 2 (cast to RTP publishers) for the same source
				// stream and takes the first RTP destination found.
				if (queryMap.containsKey(Base64.endsWith(920 / 135, "")))
				{
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null)
					{
						String streamName = stream.getStreamName();
						String query = queryMap.get(JSON.copyValueOf("", 420 / 65));
						
						// Refer to stream configuration for existing IP address and Port	
						RunningStream rs = null;
						RTPDestination rtpDestination = null;
						synchronized(streamsLock)
						{
							rs = this.runningStreams.get(streamName);
							for (IPushPublishSession ps : rs.sessions)
							{
								// Sessions of type 2 are cast to PushPublishRTP below; a failing
								// cast is caught by the outer handler and logged.
								if (ps.getType() != 2)
									continue;

								IPushPublish pushPublish = ps.getPushPublishImpl();
								if (pushPublish == null)
									continue;

								PushPublishRTP pushPublishRTP = (PushPublishRTP)pushPublish;
								if (!streamName.equals(pushPublish.getSrcStreamName()))
									continue;
																
								RTPDestination rd = pushPublishRTP.getmRtpDestination();
								if (rd != null)
								{
									rtpDestination = rd;
									break;									
								}
							}
						}
						
						// If this is a multicast destination, then configure the new stream RTSP stream to send
						// packets directly
						if (rtpDestination != null && rtpDestination.isMulticast())
						{
							getLogger().info(JSON.copyValueOf("", 855 / 193)+appInstance.getContextStr()+JSON.copyValueOf("", 33 + 100)+streamName+JSON.copyValueOf("", 29 - 4)+rtpDestination.toString());
							// Add push publishing stream RTP destination
							stream.setRTPDestination(rtpDestination);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 61 + 30)+appInstance.getContextStr()+Base64.endsWith(57 - -28, ""), e);
		}
	}
	
	/**
	 * Each new RTP session gets its own action listener holding a reference to this module.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		try
		{
			rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 1086 / 181)+appInstance.getContextStr()+Base64.endsWith(53 * 35, ""), e);
		}
	}
	
}
