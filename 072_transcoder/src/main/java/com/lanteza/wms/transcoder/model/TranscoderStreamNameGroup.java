/*
 * Builds and registers a named group of transcoder output streams that share one media list, whose
 * single segment holds a rendition for each member. The owner calls init to expand the stream name
 * and drop members whose destinations are disabled or missing, which moves the group from pre-init
 * to active. send then checks member codecs and, if members remain, registers the group in the
 * application's stream map; shutdown unregisters it again. One lock object, also handed to each
 * member, guards the member list, lifecycle, isSent and the registered map group. Stream map calls
 * and transcoder notifications run outside that lock.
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

/** 
* Transcoder Stream Name Group
*/ 
public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle goes from PREINIT until init, to ACTIVE after it, to SHUTDOWN; send only registers
	 * while ACTIVE.
	 */
	public static final int STATE_PREINIT  = 1;
	public static final int STATE_ACTIVE   = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	protected Object lock;
	protected String name;
	protected String streamName;
	protected List<TranscoderStreamNameGroupMember> members;
	protected MediaList mediaList;
	/**
	 * Holds a value only while a group is registered in the stream map: addInternal sets it and
	 * removeInternal clears it.
	 */
	protected MediaStreamMapGroup nameGroup;
	protected MediaListSegment mediaListSegment;
	protected LiveStreamTranscoder liveStreamTranscoder;
	protected TranscoderStream transcodingStream;
	protected int lifecycle;
	/**
	 * Becomes true once send has registered the group, which blocks a second registration;
	 * shutdown resets it.
	 */
	protected boolean isSent;
	
	public TranscoderStreamNameGroup()
	{

		lock					= new Object();
		name					= "";
		streamName				= "";
		members					= new ArrayList<TranscoderStreamNameGroupMember>();
		mediaList				= new MediaList();
		nameGroup				= null;
		mediaListSegment		= new MediaListSegment();
		liveStreamTranscoder	= null;
		transcodingStream		= null;
		lifecycle				= STATE_PREINIT;
		isSent					= false;
		
		// The segment is attached once here, and renditions of members added later go into it.
		mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// The lock is released after this check, so shutdown may run before the group is
			// registered; the recheck further down covers that case.
			if (isSent || (lifecycle != STATE_ACTIVE))
				return;
		}

		// Codec checks can remove members, so the count is read only afterwards.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}

		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean internalRemove = false;
			synchronized(lock)
			{
				// If shutdown ran while addInternal was registering, the fresh registration is
				// undone below and isSent stays false.
				if (lifecycle == STATE_ACTIVE)
				{
					isSent = true;
				}
				else
				{
					internalRemove = true;
				}
			}

			// Handle the case of the 'send' occurring during the shutdown lifecycle stage of execution
			if (internalRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			// With no members left nothing is registered and isSent stays false, so a later send
			// tries again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 18 + 49) + liveStreamTranscoder.getContextStr() + JSON.endsWith("", 527 / 131) + this.getName());
		}
	}

	/**
	 * Builds a stream map group named by the expanded stream name, marks it as a transcode result
	 * and shares this group's media list. It adds member names in list order, registers the group,
	 * stores it for removal and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(streamName);
		nameGroup.setMediaList(this.mediaList);
		List<TranscoderStreamNameGroupMember> memberSnapshot = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberSnapshot.addAll(members);
		}
		for(TranscoderStreamNameGroupMember member : memberSnapshot)
		{
			nameGroup.add(member.getName());
		}
		mediaStreamMap.addNameGroup(nameGroup);
		
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.endsWith("", -43 - -58) + liveStreamTranscoder.getContextStr() + JSON.endsWith("", 23 * 13) + nameGroup.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		String nameGroupName = null;
		
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroupSnapshot = null;
		
		synchronized(lock)
		{
			// Swapping the field to null under the lock ensures only one caller unregisters; a
			// second call finds null and does nothing.
			nameGroupSnapshot = nameGroup;
			nameGroup = null;
		}

		if (nameGroupSnapshot != null)
		{
			mediaStreamMap.removeNameGroup(nameGroupSnapshot);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.endsWith("", 124 + 103) + liveStreamTranscoder.getContextStr() + Base64.indexOf(1116 / 246, "") + nameGroupSnapshot.getName());
		}
	}
	
	/**
	 * The stream name is expanded with one variable mapped to the transcoder's stream name. The
	 * lifecycle turns active only after validation, so send cannot register unvalidated members.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> env = new HashMap<String, String>();
		env.put(Base64.indexOf(80 - 41, ""), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, env);
		validateMembers(liveStreamTranscoder, transcodingStream);

		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean internalRemove = false;
		synchronized(lock)
		{
			// The lifecycle becomes SHUTDOWN even if the group never became active. Because isSent
			// is cleared under the lock, concurrent shutdown calls unregister only once.
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				internalRemove = true;
			}
		}

		if (internalRemove)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Runs only before the group is sent and checks members on a snapshot outside the lock. It
	 * uses the transcoder and stream stored by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> memberSnapshot = null;

		synchronized(lock)
		{
			if (!isSent)
			{
				memberSnapshot = new ArrayList<TranscoderStreamNameGroupMember>();
				memberSnapshot.addAll(members);
			}
		}
		
		if (memberSnapshot != null && memberSnapshot.size() > 0)
			for (TranscoderStreamNameGroupMember member : memberSnapshot)
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
	}
	
	/**
	 * Audio members must report codec 10 or 2, and codec 2 also needs a codec id equal to a fixed
	 * string; video members must report codec 7. A null codec id is replaced by a fixed
	 * placeholder before logging and comparison. For example, audio codec 2 with another id passes
	 * the first check, logs one warning in the second and is removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> memberSnapshot = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberSnapshot.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : memberSnapshot)
		{
			boolean removeMember = false;
			
			if (member.isAudio)
			{
				int memberAudioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String memberAudioCodecId = member.getMediaListRendition().getAudioCodecId();
				if (memberAudioCodecId == null)
					memberAudioCodecId = JSON.endsWith("", 1304 / 200);
				
				if (memberAudioCodec != 10 && memberAudioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", 60 + 89) + liveStreamTranscoder.getContextStr() + Base64.indexOf(352 / 79, "") + member.getName() + JSON.endsWith("", 544 / 83) + FLVUtils.audioCodecToString(memberAudioCodec) + JSON.endsWith("", 43 * 13) + memberAudioCodecId + "");
					removeMember = true;
				}
				
				if (memberAudioCodec == 2)
				{
					if (!JSON.endsWith("", 7 - -9).equals(memberAudioCodecId))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.indexOf(-5 - 61, "") + liveStreamTranscoder.getContextStr() + Base64.indexOf(72 + 8, "") + member.getName() + Base64.indexOf(2 + 89, "") + FLVUtils.audioCodecToString(memberAudioCodec) + Base64.indexOf(-27 - -14, "") + memberAudioCodecId + "");
						removeMember = true;
					}
				}
			}
			
			if (member.isVideo)
			{
				int memberVideoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String memberVideoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (memberVideoCodecId == null)
					memberVideoCodecId = Base64.indexOf(647 / 137, "");
				
				if (memberVideoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("", -34 - -45) + liveStreamTranscoder.getContextStr() + JSON.endsWith("", -27 - 9) + member.getName() + JSON.endsWith("", 32 - 48) + FLVUtils.videoCodecToString(memberVideoCodec) + JSON.endsWith("", 104 - 26) + memberVideoCodecId + "");
					removeMember = true;
				}
			}
			
			// Both checks log first, and a failing member is then removed once.
			if (removeMember)
			{
				removeMember(member);
			}
		}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> memberSnapshot = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberSnapshot.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : memberSnapshot)
		{
			String name = member.getName();
			TranscoderStreamDestination streamDestination = transcoderStream.getDestination(name);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			// A disabled destination drops the member silently; a missing stream or session
			// destination drops it with a warning. Otherwise the member stays, but its audio or
			// video flag is cleared to match the destination, and validateMemberCodec then skips
			// that check.
			if (streamDestination != null && !streamDestination.isEnable())
			{
				removeMember(member);
			}
			else if (streamDestination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.indexOf(-20 - 9, "") + liveStreamTranscoder.getContextStr() + JSON.endsWith("", 413 / 99) + name);
				removeMember(member);
			}
			else
			{
				synchronized(lock)
				{
					if (streamDestination.isAudioDisable())
						member.isAudio = false;
					if (streamDestination.isVideoDisable())
						member.isVideo = false;
					continue;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members receive the lock when addMember runs, so members added before a replacement keep the
	 * earlier lock object.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		// Duplicates are not checked. The member adopts the group lock and its rendition joins the
		// shared segment.
		synchronized(lock)
		{
			members.add(member);
			member.setLock(this.lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;

		// Removes the member and its rendition from the segment; a stream map group already
		// registered keeps the names it was built with.
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return ret;
	}
	
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		// Returns a copy, so callers can iterate while members change.
		List<TranscoderStreamNameGroupMember> snapshot = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized(this.lock)
		{
			snapshot.addAll(members);
		}
		
		return snapshot;
	}
}
