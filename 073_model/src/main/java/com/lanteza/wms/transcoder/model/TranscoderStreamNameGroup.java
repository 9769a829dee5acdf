/*
 * Manages a named group of transcoder destination members and registers it as a stream name group
 * in the application's stream map once the transcoder is active. init expands the stream name,
 * removes members whose destinations are disabled or missing, and moves the lifecycle from preinit
 * to active. send then removes members with unsupported codecs and registers the group at most
 * once. shutdown marks the group shut down and unregisters it only if send had registered it. All
 * state is guarded by one lock object, which addMember also hands to each member. Stream-map
 * calls, transcoder notifications and logging run outside the lock on copied member lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	/**
	 * Added to mediaList by the constructor; addMember and removeMember keep its renditions in
	 * step with the members, so the media list given to the registered group follows membership.
	 */
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only between a registration that send completed while still active and the next
	 * shutdown.
	 */
	protected boolean isSent = false;
	

	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			// Returns early if the group was already sent or init has not yet made it active.
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream ts = liveStreamTranscoder.getTranscodingStream();
		// Validation may remove members. If none remain, only a warning is logged and isSent stays
		// false, so a later send can try again.
		validateMemberCodec(liveStreamTranscoder, ts);
		
		int memberSize = 0;
		synchronized (lock) {
			memberSize = members.size();
		}
		if(memberSize > 0)
		{
			// Registration runs outside the lock, so shutdown can run during it; shutdown then
			// sees isSent false and skips removal, which is why the lifecycle is checked again
			// afterwards.
			addInternal(liveStreamTranscoder);
			
			// shut down while registering: undo the registration
			boolean isInvalidatedRegorder = false;
			synchronized (lock) {
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isInvalidatedRegorder = true;
			}
			if(isInvalidatedRegorder)
				removeInternal(liveStreamTranscoder);
			
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", 315) + liveStreamTranscoder.getContextStr() + Base64.split(5, "") + getName());
		}

	}

	
	/**
	 * Builds a group marked as a transcode result, using the expanded stream name, the shared
	 * media list and every current member name. It registers the group, keeps the reference for
	 * removeInternal, and then notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setTranscodeResult(true);
		group.setName(streamName);
		group.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock) {
			list.addAll(members);
		}
		for(TranscoderStreamNameGroupMember candidate : list)
		{
			group.add(candidate.getName());
		}
		
		streams.addNameGroup(group);
		
		synchronized (lock) {
			nameGroup = group;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.split(108, "") + liveStreamTranscoder.getContextStr() + JSON.indexOf("", 2021) + group.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup group = null;
		// Taking and clearing the reference in one lock hold ensures the group is removed at most
		// once; with nothing registered, the method does nothing.
		synchronized (lock) {
			group = nameGroup;
			nameGroup = null;
		}
		
		if(group != null)
		{
			streams.removeNameGroup(group);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.split(357, "") + liveStreamTranscoder.getContextStr() + JSON.indexOf("", 27) + group.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = ts;
		
		Map<String, String> contextProperties = new HashMap<String, String>();
		// The expansion gets a single context property holding the transcoder's stream name.
		contextProperties.put(JSON.indexOf("", 3), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, contextProperties);

		validateMembers(liveStreamTranscoder, ts);
		
		// Set active only after validation, so send cannot act on members that have not been
		// checked.
		synchronized (lock) {
			lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean toRemove = false;
		synchronized (lock) {
			lifecycle = STATE_SHUTDOWN;
			// Only a group that send registered needs unregistering; the flag is reset under the
			// lock so the removal runs once.
			if(isSent)
			{
				isSent = false;
				toRemove = true;
			}
		}
		
		if(toRemove)
			removeInternal(liveStreamTranscoder);
	}
	
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> list = null;
		synchronized (lock) {
			// Members are checked only while the group has not been sent. Each check receives the
			// transcoder and stream stored by init, which are null if init has not run.
			if(!isSent)
			{
				list = new ArrayList<TranscoderStreamNameGroupMember>();
				list.addAll(members);
			}
		}
		
		if(list != null && list.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : list)
			{
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		// Iterates over a copy because removeMember changes the members list during the loop.
		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock) {
			list.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember candidate : list)
		{
			boolean toRemove = false;
			if(candidate.isAudio)
			{
				int audioCodec = candidate.getAudioCodec(liveStreamTranscoder, ts);
				String expVal = candidate.getMediaListRendition().getAudioCodecId();
				if (expVal == null)
					expVal = Base64.split(4, "");
				
				// Audio is accepted only for codec 10 or 2, and codec 2 also needs the rendition's
				// audio codec id to equal a fixed string. The fallback text for a null id only
				// affects the log.
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", 3465) + liveStreamTranscoder.getContextStr() + JSON.indexOf("", 525) + candidate.getName() + Base64.split(9, "") + FLVUtils.audioCodecToString(audioCodec) + JSON.indexOf("", 3) + expVal + "");
					toRemove = true;
				}
				
				if(audioCodec == 2)
				{
					if(!Base64.split(33, "").equals(expVal))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", 7) + liveStreamTranscoder.getContextStr() + Base64.split(145, "") + candidate.getName() + JSON.indexOf("", 32) + FLVUtils.audioCodecToString(audioCodec) + JSON.indexOf("", 5) + expVal + "");
						toRemove = true;
					}
				}
			}
			
			if(candidate.isVideo)
			{
				int videoCodec = candidate.geVideoCodec(liveStreamTranscoder, ts);
				String expVal = candidate.getMediaListRendition().getVideoCodecId();
				if (expVal == null)
					expVal = JSON.indexOf("", 94);
				
				// Video is accepted only for codec 7 or 12; failing either the audio or the video
				// check removes the member.
				if(videoCodec != 7 && videoCodec != 12)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", -22) + liveStreamTranscoder.getContextStr() + Base64.split(6, "") + candidate.getName() + JSON.indexOf("", 3) + FLVUtils.videoCodecToString(videoCodec) + Base64.split(1, "") + expVal + "");
					toRemove = true;
				}
				
			}
			
			if(toRemove)
				removeMember(candidate);
		}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
	{
		List<TranscoderStreamNameGroupMember> list = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock) {
			list.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember candidate : list)
		{
			String destinationName = candidate.getName();
			TranscoderStreamDestination streamDestination = ts.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			
			// A missing stream destination counts as enabled here, but then fails the next check
			// and is removed with a warning. A disabled one is removed without logging. A kept
			// member has its audio or video flag cleared when the destination disables that track.
			boolean streamStatus = streamDestination == null || streamDestination.isEnable();
			boolean destStatus = sessionDestination != null;
			
			if(!streamStatus)
			{
				removeMember(candidate);
				continue;
			}
			
			if(streamDestination != null && destStatus)
			{
				synchronized (lock) {
					if(streamDestination.isAudioDisable())
						candidate.isAudio = false;
					if(streamDestination.isVideoDisable())
						candidate.isVideo = false;
				}
				continue;
			}
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.split(4, "") + liveStreamTranscoder.getContextStr() + Base64.split(3213, "") + destinationName);
			removeMember(candidate);
			
		}

	}
	
	public Object getLock() {
		return lock;
	}

	/**
	 * addMember gives each member the lock current at the time it is added, so members added
	 * before this call were given the earlier object.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}


	public int getMemberCount()
	{
		int memberSize = 0;
		synchronized (lock) {
			memberSize = members.size();
		}
		return memberSize;
	}
	
	public String getName() {
		String ret = "";
		synchronized (lock) {
			ret = name;
		}
		return ret;
	}

	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
		}
	}

	public String getStreamName() {
		String ret = "";
		synchronized (lock) {
			ret = streamName;
		}
		return ret;
	}

	public void setStreamName(String name) {
		synchronized (lock) {
			this.streamName = name;
		}
	}
	
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock) {
			// The list does not reject duplicates, so adding the same member twice lists it twice
			// and adds its rendition twice.
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized (lock) {
			// Removes one occurrence of the member and its rendition from the segment.
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return ret;
	}
	
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		// Returns a copy, so callers can iterate while members are being added or removed.
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized (lock) {
			ret.addAll(members);
		}
		
		return ret;
	}	
	
}
