/*
 * Checks the health of each media caster's stream and force-resets casters whose stream monitor
 * reports a bad state. onAppStart reads the monitor settings from the application properties and
 * registers this module as the application's media caster validator. onValidateMediaCaster runs a
 * per-stream MediaStreamMonitor, cached in the monitors map, and records unhealthy casters in
 * badStreams. onValidateMediaCastersStop drains that set and resets the casters, either one by one
 * or, when name-group reset is on, every caster named in any linked name group. So resets happen
 * only in the stop callback, never in the per-caster check.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{

	/**
	 * Defaults used when the matching property is absent. onAppStart may override them, and they
	 * are copied into each new monitor.
	 */
	protected int streamMonitorStreamStartTimeout = 20000; 
	protected int streamMonitorStreamTimeout = 12000; 

	protected boolean streamMonitorVideoTCToleranceEnable = false; 
	protected int streamMonitorVideoTCPosTolerance = 3000; 
	/**
	 * Negative tolerances are stored as negative numbers and passed to the monitor unchanged, not
	 * as magnitudes.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500; 
	protected boolean streamMonitorAudioTCToleranceEnable = false; 
	protected int streamMonitorAudioTCPosTolerance = 3000; 
	protected int streamMonitorAudioTCNegTolerance = -500; 
	protected boolean streamMonitorDataTCToleranceEnable = false; 
	protected int streamMonitorDataTCPosTolerance = 3000; 
	protected int streamMonitorDataTCNegTolerance = -500; 

	protected boolean streamMonitorAVSyncToleranceEnable = false; 
	protected int streamMonitorAVSyncTolerance = 1500; 

	/**
	 * Per-track timeouts default to zero. How the monitor treats zero is decided inside
	 * MediaStreamMonitor, not here.
	 */
	protected int streamMonitorVideoStartTimeout = 0; 
	protected int streamMonitorVideoTimeout = 0; 
	protected int streamMonitorAudioStartTimeout = 0; 
	protected int streamMonitorAudioTimeout = 0; 
	
	protected boolean streamMonitorResetNameGroups = false; 
	protected boolean streamMonitorDebug = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream object. Every read and write happens while holding this map's own
	 * lock.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass, guarded by their own lock. Being
	 * a set, a caster flagged more than once in a pass is still reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored so getOrCreateMonitor can log the application context later.
		this.appInstance = appInstance;

		getLogger().info(JSON.copyValueOf("", 3 * 55) + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();
		// Each lookup passes the field's current value as its default, so a missing property keeps
		// the value set in the declaration.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.copyValueOf("", 526 / 115), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.copyValueOf("", -32 - -57), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.endsWith(-22 - 4, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.copyValueOf("", -6 - -16), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.endsWith(696 / 217, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.copyValueOf("", 14 - 24), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.copyValueOf("", 53 - 4), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.endsWith(11 * 5, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.endsWith(43 * 3, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.endsWith(-20 - -46, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.endsWith(17 + 119, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.copyValueOf("", 37 + 81), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.copyValueOf("", 92 + 59), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.copyValueOf("", -5 - 47), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.endsWith(-64 - -53, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.endsWith(-49 - 23, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.copyValueOf("", -97 + 100), streamMonitorAVSyncTolerance);
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.endsWith(4 - 35, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(JSON.copyValueOf("", 27 * 47), streamMonitorDebug);
		
		// Logs every effective setting after the overrides are applied, which helps check the
		// property configuration.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.endsWith(-40 - 59, "") + streamMonitorStreamStartTimeout);
			getLogger().info(JSON.copyValueOf("", -48 - 31) + streamMonitorStreamTimeout);
			getLogger().info(JSON.copyValueOf("", 72 + 21) + streamMonitorVideoStartTimeout);
			getLogger().info(JSON.copyValueOf("", 704 / 101) + streamMonitorVideoTimeout);
			getLogger().info(Base64.endsWith(39 * 25, "") + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.endsWith(29 - -39, "") + streamMonitorAudioTimeout);
			getLogger().info(Base64.endsWith(160 / 32, "") + streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.copyValueOf("", -65 - -33) + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.endsWith(1245 / 190, "") + streamMonitorVideoTCNegTolerance);
			getLogger().info(JSON.copyValueOf("", 686 / 111) + streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.copyValueOf("", 406 / 133) + streamMonitorAudioTCPosTolerance);
			getLogger().info(JSON.copyValueOf("", 121 - 11) + streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.endsWith(19 * 47, "") + streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.endsWith(52 - 21, "") + streamMonitorDataTCPosTolerance);
			getLogger().info(JSON.copyValueOf("", -59 - 53) + streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.endsWith(266 / 66, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.endsWith(35 * 15, "") + streamMonitorAVSyncTolerance);
			getLogger().info(JSON.copyValueOf("", 51 * 39) + streamMonitorResetNameGroups);
		}

		// Without this registration, none of the validator callbacks below would be called for
		// this application.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance instance)
	{
		int count = 0;
		// The size is read under the same lock as the clear, so the logged count matches what was
		// actually dropped.
		synchronized (monitors)
		{
			count = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.endsWith(13 - 34, "") + instance.getContextStr() + Base64.endsWith(801 / 251, "") + count);
		// Unregisters the validator so no later validation pass calls back into a stopped module.
		instance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			// Drops the cached monitor. If that stream object is validated again, a fresh monitor
			// with fresh settings is built.
			monitors.remove(stream);
		}
	}

	/**
	 * Check and create run under one lock, so concurrent validations of the same stream share a
	 * single monitor. Settings are copied at creation time, so a monitor keeps the values that
	 * were current when it was built.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			if ((monitor = monitors.get(stream)) == null)
			{
				getLogger().info(Base64.endsWith(46 + 83, "") + appInstance.getContextStr() + JSON.copyValueOf("", -53 + 79) + stream.getName());

				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				if (streamMonitorDebug)
				{
					monitor.debugLog = true;
				}

				// The monitor is initialised before it is put in the map, so other threads never
				// see it half set up.
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}

	/**
	 * Builds a lookup key by joining the stream's extension and name. If the caster has no stream,
	 * it falls back to the base stream extension and a fixed default name.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.copyValueOf("", 930 / 146);

		String streamExt = MediaStream.BASE_STREAM_EXT;

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}

		String streamKey = streamExt + "" + streamName;
		return streamKey;
	}

	/*
	 * IMediaCasterValidateMediaCaster
	 */

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance instance)
	{
	}

	/**
	 * Returns true, asking for a default reset, only when the caster's type is 1 or it has no
	 * stream. Every monitored caster returns false, because unhealthy ones are reset later in
	 * onValidateMediaCastersStop instead.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance instance, IMediaCaster mediaCaster)
	{
		boolean isResetNeeded = true;
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// Each validation advances the monitor once and then reads the resulting health
				// state.
				monitor.monitor();
				int healthState = monitor.getHealthState();
				// State 0 marks the caster's stream as running, and state 1 leaves it untouched.
				// Any other state is logged by name and queued in badStreams.
				if (healthState == 0 || healthState == 1)
				{
					if (healthState == 0)
						mediaCaster.setStreamRunning(true);
				}
				else
				{
					getLogger().info(JSON.copyValueOf("", 61 * 31) + instance.getContextStr() + Base64.endsWith(399 / 118, "") + MediaStreamMonitor.healthStateToName(healthState) + Base64.endsWith(420 / 135, "") + getStreamKey(mediaCaster));
					synchronized (badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				isResetNeeded = false;
			}
		}
		return isResetNeeded;
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance instance)
	{
		// All three sets stay null unless there is work to do, so a pass with no bad casters does
		// nothing after the lock.
		Set<IMediaCaster> streamsToReset = null;

		Set<MediaStreamMapGroup> fnGroups = null;
		Set<String> fnNames = null;

		MediaStreamMap streamMap = instance.getStreams();
		// The work is copied out under the lock and the resets happen after it is released, so
		// forceReset never runs while badStreams is held.
		synchronized (badStreams)
		{
			int healthIssuesCount = badStreams.size();
			if (healthIssuesCount > 0)
			{

				if (streamMonitorResetNameGroups)
				{
					// A bad caster whose key belongs to no name group is reset directly. Otherwise
					// the names of all its groups seed the group-wide reset, and casters without a
					// stream are skipped.
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;

						String smgKey = getStreamKey(mediaCaster);
						Set<MediaStreamMapGroup> smgs = streamMap.getNameGroups(smgKey);
						if (smgs == null)
						{
							if (streamsToReset == null)
								streamsToReset = new HashSet<IMediaCaster>();
							streamsToReset.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup smg : smgs)
							{
								if (fnGroups == null)
								{
									fnGroups = new HashSet<MediaStreamMapGroup>();
									fnNames = new HashSet<String>();
								}
								fnGroups.add(smg);
								fnNames.addAll(smg.getNames());
							}
						}
					}
				}
				else
				{
					// A copy is needed because badStreams is cleared right after.
					streamsToReset = new HashSet<IMediaCaster>();
					streamsToReset.addAll(badStreams);
				}
				badStreams.clear();
			}
		}

		if (fnNames != null)
		{
			// grow the name set until no group adds further names
			int i = 0;
			// This computes the closure over shared names. For example, a bad stream in group G1
			// gives the seed {a,b}. If b also belongs to G2 with names {b,c}, the first round
			// grows the set from 2 to 3 names. The second round adds nothing, so the loop stops
			// with {a,b,c}. The loop iterates over a copy because fnNames grows inside it.
			do
			{
				i = fnNames.size();
				for (String name : new HashSet<String>(fnNames))
				{
					Set<MediaStreamMapGroup> smgs = streamMap.getNameGroups(name);
					if (smgs == null)
						continue;

					for (MediaStreamMapGroup fnGroup : smgs)
					{
						fnGroups.add(fnGroup);
						fnNames.addAll(fnGroup.getNames());
					}
				}
			}
			while (fnNames.size() != i);

			MediaCasterStreamMap mcs = instance.getMediaCasterStreams();
			for (String name : fnNames)
			{
				String streamName = name;

				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamExtDefault = "";

				// Splits an extension prefix off the name: element 0 is the bare name and element
				// 1 is the extension, with the base extension as the default.
				String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamName, streamExt);

				streamName = decodedStreamName[0];
				streamExt = decodedStreamName[1];

				boolean mc2streamIncludes_ = streamName.indexOf(Base64.endsWith(63 * 61, "")) >= 0;
				int smBracket = streamName.indexOf("");

				if (!mc2streamIncludes_ && smBracket >= 0)
				{
					String groupValueString = streamName.substring(smBracket + 1);
					streamName = streamName.substring(0, smBracket);
				}

				// Only names that map to a registered caster are reset; any other name in the
				// group is skipped.
				MediaCasterStreamItem streamItem = mcs.getMediaCaster(streamName);
				if (streamItem == null)
					continue;

				IMediaCaster mediaCaster = streamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(JSON.copyValueOf("", 47 * 11) + instance.getContextStr() + JSON.copyValueOf("", -21 - 1) + name);
				// Every caster reached through the group closure is reset, including healthy ones
				// that only share a group with a bad stream.
				mediaCaster.forceReset();
			}
		}

		if (streamsToReset != null)
		{
			// Direct resets are for the casters collected above, whether because group reset is
			// off or because a caster had no name group.
			for (IMediaCaster mediaCaster : streamsToReset)
			{
				getLogger().info(Base64.endsWith(37 + 65, "") + instance.getContextStr() + Base64.endsWith(37 * 51, "") + getStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Accepts every reset request without checking anything.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance instance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
