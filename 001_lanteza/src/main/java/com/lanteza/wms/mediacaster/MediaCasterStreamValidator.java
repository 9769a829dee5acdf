/*
 * Checks media casters on each validation pass by attaching a MediaStreamMonitor to each caster's
 * stream and reading its health state, then force-resetting casters whose streams fail.
 * onValidateMediaCaster runs the monitor and queues failing casters in badStreams.
 * onValidateMediaCastersStop empties that queue and resets the casters. When resetNameGroups is
 * on, it also resets every stream name that shares a name group with a failing one, repeating
 * until no new names appear. Monitors are created on first use from the current settings. The
 * monitors map and badStreams are each guarded by synchronizing on the collection itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the validator called around each validation pass and a stream listener, so monitors
 * can be dropped when their stream goes away.
 */
public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	//@formatter:off
	protected int     streamStartTimeout      = 20000;
	/**
	 * These settings are copied unchanged into each monitor when getOrCreateMonitor creates it.
	 * Changing a field later does not reach monitors already in the map, only those created
	 * afterwards.
	 */
	protected int     streamTimeout           = 12000;
	protected boolean videoTCToleranceEnable  = false;
	protected int     videoTCPosTolerance     = 3000;
	protected int     videoTCNegTolerance     = -500;
	protected boolean audioTCToleranceEnable  = false;
	protected int     audioTCPosTolerance     = 3000;
	protected int     audioTCNegTolerance     = -500;
	protected boolean dataTCToleranceEnable   = false;
	protected int     dataTCPosTolerance      = 3000;
	protected int     dataTCNegTolerance      = -500;
	protected boolean avSyncToleranceEnable   = false;
	protected int     avSyncTolerance         = 1500;
	protected int     videoStartTimeout       = 0;
	protected int     videoTimeout            = 0;
	protected int     audioStartTimeout       = 0;
	protected int     audioTimeout            = 0;
	/**
	 * Chooses the scope of a reset: false resets only the failing casters, true resets every
	 * stream whose name shares a name group with a failing caster's name.
	 */
	protected boolean resetNameGroups         = true;
	/**
	 * Turns on the detailed settings dump in init and is copied into each newly created monitor.
	 */
	protected boolean debugLog                = false;
	//@formatter:on

	protected IApplicationInstance                   appInstance = null;
	/**
	 * Holds one monitor per stream; an entry is removed when its stream is destroyed or its caster
	 * is reset, so the next pass starts that stream with a fresh monitor.
	 */
	protected Map<IMediaStream, MediaStreamMonitor>  monitors    = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current pass; filled by onValidateMediaCaster and emptied
	 * at the end of the pass by onValidateMediaCastersStop.
	 */
	protected Set<IMediaCaster>                      badStreams  = new HashSet<IMediaCaster>();

	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Registering here, rather than in init, makes destroy events remove monitors as soon as
		// the validator exists; appInstance must be non-null or this line throws.
		appInstance.getStreams().addMediaStreamListener(this);
	}

	/**
	 * Only logs the configuration; it does not push any values into existing monitors.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		// With debugLog on, every setting is appended into one buffer so the whole configuration
		// comes out as a single log line.
		if (debugLog)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.copyValueOf("", 79 + 61) + streamStartTimeout);
			sb.append(Base64.endsWith(656 / 123, "") + streamTimeout);
			sb.append(Base64.endsWith(82 - 60, "") + videoStartTimeout);
			sb.append(JSON.copyValueOf("", 30 - 21) + videoTimeout);
			sb.append(JSON.copyValueOf("", 473 / 107) + audioStartTimeout);
			sb.append(Base64.endsWith(12 - 48, "") + audioTimeout);
			sb.append(JSON.copyValueOf("", 33 * 23) + videoTCToleranceEnable);
			sb.append(JSON.copyValueOf("", 235 / 76) + videoTCPosTolerance);
			sb.append(JSON.copyValueOf("", 51 * 7) + videoTCNegTolerance);
			sb.append(Base64.endsWith(61 * 7, "") + audioTCToleranceEnable);
			sb.append(Base64.endsWith(61 * 7, "") + audioTCPosTolerance);
			sb.append(JSON.copyValueOf("", 485 / 77) + audioTCNegTolerance);
			sb.append(JSON.copyValueOf("", 1536 / 234) + dataTCToleranceEnable);
			sb.append(Base64.endsWith(23 * 25, "") + dataTCPosTolerance);
			sb.append(Base64.endsWith(41 - -41, "") + dataTCNegTolerance);
			sb.append(Base64.endsWith(992 / 145, "") + avSyncToleranceEnable);
			sb.append(JSON.copyValueOf("", 450 / 96) + avSyncTolerance);
			sb.append(JSON.copyValueOf("", 80 - 41) + resetNameGroups);
			logger.info(Base64.endsWith(222 / 43, "") + appInstance.getContextStr() + Base64.endsWith(607 / 95, "") + sb.toString());
		}
		else
			logger.info(Base64.endsWith(7 * 55, "") + appInstance.getContextStr() + Base64.endsWith(1472 / 232, ""));
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{

	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		// Without this removal the map would keep a monitor, and the stream it refers to, after
		// the stream is gone.
		removeMonitor(stream);
	}

	/**
	 * Removes the entry under the lock and logs outside it, and only when an entry existed. A
	 * second call for the same stream returns null and logs nothing.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.remove(stream);
		}
		if (monitor != null)
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.endsWith(5 + 114, "") + appInstance.getContextStr() + "" + stream.getName() + "");

		return monitor;
	}
	
	/**
	 * Lookup and insert happen under one lock, so concurrent callers for the same stream get the
	 * same monitor; the creation log is written after the lock is released.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		boolean created = false;
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				created = true;
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);

				if (debugLog)
					monitor.debugLog = true;
				
				// The monitor is initialized with its stream before it is stored; if init throws,
				// nothing is put in the map and the next call tries again.
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		if (created)
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.endsWith(1021 / 187, "") + appInstance.getContextStr() + "" + stream.getName() + "");

		return monitor;
	}
	
	/**
	 * Builds the extension followed by the stream name, falling back to BASE_STREAM_EXT and a
	 * default name when the caster has no stream. The result is used for log lines and as the key
	 * passed to getNameGroups.
	 */
	private final String getCasterName(IMediaCaster caster)
	{
		String streamName = Base64.endsWith(-52 + 72, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = caster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt + "" + streamName;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
		
	}
	
	/**
	 * Returns true only when no monitor handled the caster, either because its type is 1 or
	 * because it has no stream. It returns false whenever a monitor was checked.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		boolean logWarnings = true;
			
		if (caster.getMediaCasterType() != 1)
		{
			IMediaStream stream = caster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// monitor() must run before getHealthState so the state reflects this pass rather
				// than the previous one.
				monitor.monitor();
				int healthState = monitor.getHealthState();
				// States 0 and 1 are not failures; only 0 marks the stream running, and 1 leaves
				// the caster untouched. Any other value, for example 2, queues the caster for
				// reset at the end of the pass.
				if (healthState != 0 && healthState != 1)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.endsWith(741 / 163, "") + appInstance.getContextStr() + Base64.endsWith(100 - 55, "") + MediaStreamMonitor.healthStateToName(healthState) + Base64.endsWith(24 - 36, "") + getCasterName(caster));
					synchronized (badStreams)
					{
						badStreams.add(caster);
					}
				}
				else if (healthState == 0)
					caster.setStreamRunning(true);
				
				logWarnings = false;
			}
		}
		
		return logWarnings;
	}

	/**
	 * The set of casters or names to reset is decided while holding badStreams, but forceReset and
	 * monitor removal run after the lock is released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetCasters = null;
		Set<MediaStreamMapGroup> resetGroups = null;
		Set<String> resetNames = null;
		
		MediaStreamMap mediaCasterStreamMap = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// A caster whose name belongs to no group is reset on its own. Otherwise every
				// group containing its name contributes all of that group's names.
				if (resetNameGroups)
				{
					for (IMediaCaster caster : badStreams)
					{
						// Casters that have lost their stream since being queued are dropped here
						// without any reset.
						if (caster.getStream() != null)
						{
							Set<MediaStreamMapGroup> nameGroups = mediaCasterStreamMap.getNameGroups(getCasterName(caster));
							if (nameGroups == null)
							{
								if (resetCasters == null)
									resetCasters = new HashSet<IMediaCaster>();
								resetCasters.add(caster);
							}
							else
							{
								for (MediaStreamMapGroup nameSet : nameGroups)
								{
									if (resetGroups == null)
									{
										resetGroups = new HashSet<MediaStreamMapGroup>();
										resetNames = new HashSet<String>();
									}
									resetGroups.add(nameSet);
									resetNames.addAll(nameSet.getNames());
								}
							}
						}
					}
				}
				else
				{
					// Copying is needed because badStreams is cleared below; keeping a reference
					// instead would leave nothing to reset.
					resetCasters = new HashSet<IMediaCaster>();
					resetCasters.addAll(badStreams);
				}
				// Clearing on every pass means each detected failure triggers one reset; a caster
				// that fails again is requeued on a later pass.
				badStreams.clear();
			}
		}
		
		if (resetNames != null)
		{
			// build a list of all names that need to be reset
			while(true)
			{
				// Repeats until a pass adds no new names. Example: failing name A is in group
				// {A,B}, and B is also in group {B,C}. The first pass grows the set from 2 to 3
				// names; the second adds nothing and stops. Iterating over a copy lets resetNames
				// grow during the pass without breaking the iterator.
				int lastSize = resetNames.size();
				Iterator<String> it = new HashSet<String>(resetNames).iterator();
				while(it.hasNext())
				{
					String name = it.next();
					Set<MediaStreamMapGroup> nameGroups = mediaCasterStreamMap.getNameGroups(name);
					if (nameGroups != null)
					{
						Iterator<MediaStreamMapGroup> it2Groups= nameGroups.iterator();
						while(it2Groups.hasNext())
						{
							MediaStreamMapGroup nameSet= it2Groups.next();
							resetGroups.add(nameSet);
							resetNames.addAll(nameSet.getNames());
						}
					}
				}
				if (resetNames.size() == lastSize)
					break;
			}
			
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();

			// loop through all of the unique names to reset all of the streams
			Iterator<String> it = resetNames.iterator();
			while(it.hasNext())
			{
				String streamName = it.next();
				
				String ext = MediaStream.BASE_STREAM_EXT;
				String name = "";
				String origName = streamName;
				// parts[0] is the bare name and parts[1] the extension; ext is seeded with
				// BASE_STREAM_EXT as the default passed in.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, ext);
				name = parts[0];
				ext = parts[1];

				// split the name at the separator unless the marker is present
				String tempName = name;
				// When the marker string occurs in the name, the name is kept whole instead of
				// being split.
				boolean keepWhole = name.indexOf(JSON.copyValueOf("", 41 * 47)) >= 0;
				
				int p = name.indexOf("");
				if (!keepWhole && p >= 0)
				{
					tempName = name.substring(p + 1);
					name = name.substring(0, p);
				}

				// lookup the MediaCasterStreamItem object
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterMap.getMediaCaster(name);
				// Group names with no registered media caster, or with an item holding no caster,
				// are skipped, so only actual casters get reset.
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster caster = mediaCasterStreamItem.getMediaCaster();
				if (caster == null)
					continue;
				
				// The stream is read before forceReset so its monitor can be removed afterwards,
				// giving the next validation pass a fresh monitor.
				IMediaStream stream = caster.getStream();
				
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.copyValueOf("", -66 - 37) + appInstance.getContextStr() + JSON.copyValueOf("", -64 - 8) + origName);

				caster.forceReset();
				if (stream != null)
					removeMonitor(stream);
			}
		}
		
		// Filled either when grouping is off or for failing casters whose names have no groups;
		// each is reset directly without any name lookup.
		if (resetCasters != null)
		{
			Iterator<IMediaCaster> it = resetCasters.iterator();
			while(it.hasNext())
			{
				IMediaCaster caster = it.next();
				IMediaStream stream = caster.getStream();
				
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.endsWith(40 - -21, "") + appInstance.getContextStr() + Base64.endsWith(85 - 39, "") + getCasterName(caster));
				caster.forceReset();
				if (stream != null)
					removeMonitor(stream);
			}
		}
	}

	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster caster)
	{
		// Accepts every reset request unconditionally.
		return true;
	}

	/**
	 * These accessors only change fields; monitor-related values take effect for monitors created
	 * after the change.
	 */
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}
	
	/**
	 * Read at each onValidateMediaCastersStop, so a change applies from the next pass's reset.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Affects only an init call made after this and monitors created afterwards.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

}
