/*
 * Packetizes a live stream into Smooth Streaming fragments for audio and video, keeps a rolling
 * playlist of finished fragments and builds the client manifest XML from it. Incoming packets go
 * through the packet handler, which drives the per-track calls in the order start, add media
 * packets, end, then set header; the header call turns the pending fragment into a playable one
 * and rebuilds the manifest. Pending fragments are keyed by their start timecode, so every call
 * for one fragment must pass the same timecode. Each of those events is also appended to a
 * per-track repeater list, and both lists share one lock and one running sequence counter.
 * Manifest pieces are cached in fields guarded by one lock so readers always see one consistent
 * build.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Multiplier from milliseconds to the timecode units stored in the fragment lists: a 20000 ms
	 * playlist window becomes 200,000,000 units in updateISMCXML, and getPlaylistDuration divides
	 * by the same factor to get back to milliseconds.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	
	// playlist state
	private SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Finished fragments per track, keyed by start timecode; the constructor argument 8 is used
	 * for every audio structure in this class and 9 for every video one.
	 */
	private SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	
	// working state for new fragments
	private Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * Fragments that have been started but not yet given a header; an entry leaves the map only
	 * through the header call or a clear, not through the end call.
	 */
	private Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * Manifest returned by getXMLISMC until a rebuild happens with at least one finished fragment;
	 * it holds only an empty root element.
	 */
	private String xmlISMC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	/**
	 * Pieces of the last built manifest, kept so callers can assemble their own variant; all are
	 * written together in updateISMCXML and read only under ismcXMLLock.
	 */
	private String xmlSmoothStreamingMedia = "";
	private boolean xmlIsVideo = false;
	private String xmlStreamIndexVideo = "";
	private String xmlQualityLevelVideo = "";
	private String xmlSamplesVideo = "";
	private boolean xmlIsAudio = false;
	private String xmlStreamIndexAudio = "";
	private String xmlQualityLevelAudio = "";
	private String xmlSamplesAudio = "";
	/**
	 * Guards xmlISMC and every cached manifest piece so a reader never mixes pieces from two
	 * builds.
	 */
	private Object ismcXMLLock = new Object();
    /**
     * Receives every stream start, reset and packet and calls back into the fragment methods
     * below.
     */
    private SmoothStreamingPacketHandler packetHandler=new SmoothStreamingPacketHandler();
	
	/**
	 * Target audio fragment length in milliseconds; it is only read from properties here.
	 */
	protected int chunkDurationAudioTarget = 2000;
	/**
	 * Written into the manifest as LookAheadFragmentCount.
	 */
	protected int readAheadSize = 2;
	/**
	 * Manifest format version; a major version of 2 or more selects the newer StreamIndex and
	 * QualityLevel layout in updateISMCXML.
	 */
	protected int smoothStreamingMediaMajorVersion = 1;
	protected int smoothStreamingMediaMinorVersion = 0;
	
	private int maxFragmentDuration = 30000;		// max allowable fragment duration in MS
	private int fragmentMinCount = 3;				// minimum fragments to keep on a list
	private int playlistFragmentDuration = 20000;	// duration of fragments to make available in the playlist in MS
	private int playlistFragmentMinCount = 3;		// minimum fragments to keep on a playlist
	
	private int repeaterFragmentDuration = 20000;	// duration of fragments to keep on the repeater lists in MS
	private int repeaterFragmentMinCount = 3;		// minimum fragments to keep on the repeater lists
	
	/**
	 * Per-track counters giving each started fragment an increasing id that is copied into every
	 * repeater item for that fragment.
	 */
	private long nextFragmentIdVideo = 0;
	private long nextFragmentIdAudio = 0;
	
	/**
	 * Shared by both repeater lists and repeaterSeq, so adding an item and bumping the sequence
	 * happen as one step.
	 */
	private Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list, so readers can tell if anything changed since
	 * their last poll.
	 */
	private long repeaterSeq = 0;
	private SmoothStreamingRepeaterList repeaterListAudio = null;
	private SmoothStreamingRepeaterList repeaterListVideo = null;

	
	/**
	 * Fails with LicensingException when the check on the values held in MediaStreamBase.sinfo
	 * does not pass, and also when any exception occurs during it, such as a missing entry; the
	 * repeater lists are only created after the check succeeds.
	 */
	public LiveStreamPacketizerSmoothStreaming() throws LicensingException
	{
		super();
		
		try
		{   
			String s = (String)MediaStreamBase.sinfo.get("s");
			BigInteger n0 = (BigInteger) MediaStreamBase.sinfo.get("k");
			if (RTMPRequestAdapter.fS(n0.toByteArray(), s).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e){throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));}
		
		// Both lists get the same lock object so trims and reads on either are serialized with
		// repeaterSeq.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/**
	 * Reads settings from this packetizer's properties, with the current field values as defaults,
	 * and pushes the limits into both fragment lists before the packet handler is set up.
	 */
	public void init(String appName, String instanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem lspItem)
	{
		super.init(appName, instanceName, appInstance, lspItem);
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		chunkDurationAudioTarget = props.getPropertyInt("chunkDurationAudioTarget", chunkDurationAudioTarget);
		readAheadSize = props.getPropertyInt("readAheadSize", readAheadSize);
		
		maxFragmentDuration = props.getPropertyInt("maxFragmentDuration", maxFragmentDuration);
		playlistFragmentDuration = props.getPropertyInt("playlistFragmentDuration", playlistFragmentDuration);
		repeaterFragmentDuration = props.getPropertyInt("repeaterFragmentDuration", repeaterFragmentDuration);
		
		fragmentMinCount = props.getPropertyInt("fragmentMinCount", fragmentMinCount);
		playlistFragmentMinCount = props.getPropertyInt("playlistFragmentMinCount", playlistFragmentMinCount);
		repeaterFragmentMinCount = props.getPropertyInt("repeaterFragmentMinCount", repeaterFragmentMinCount);
		
		// Audio and video lists get identical trimming limits, so both tracks keep roughly the
		// same time span.
		videoFragments.setMaxFragmentDuration(maxFragmentDuration);
		videoFragments.setPlaylistFragmentDuration(playlistFragmentDuration);
		videoFragments.setFragmentMinCount(fragmentMinCount);
		videoFragments.setPlaylistFragmentMinCount(playlistFragmentMinCount);
		
		audioFragments.setMaxFragmentDuration(maxFragmentDuration);
		audioFragments.setPlaylistFragmentDuration(playlistFragmentDuration);
		audioFragments.setFragmentMinCount(fragmentMinCount);
		audioFragments.setPlaylistFragmentMinCount(playlistFragmentMinCount);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt("smoothStreamingMediaMajorVersion", smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt("smoothStreamingMediaMinorVersion", smoothStreamingMediaMinorVersion);
		
		// Application-level properties are read after the packetizer's own, so they take
		// precedence for the manifest version.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt("smoothStreamingMediaMajorVersion", smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt("smoothStreamingMediaMinorVersion", smoothStreamingMediaMinorVersion);
		
        // Done last so the handler sees the final configuration.
        packetHandler.init(this);
		
	}
    
   
	/**
	 * Stream lifecycle is handled entirely by the packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
	    this.packetHandler.startStream(stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
        this.packetHandler.resetStream(stream);
	}

	/**
	 * Wall-clock time is used both to mark the packetizer as active and as the arrival time handed
	 * to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// set current time as "last active time"
		long timecode=System.currentTimeMillis();
		this.touch(timecode);
		this.packetHandler.handlePacket(timecode, stream, packet);
	}
	
	/**
	 * Sequence of the most recent audio repeater item, as kept by the audio list.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	/**
	 * Appends to repeaterItems the audio items the list holds after lastSequence.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSequence)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, lastSequence);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Total items added to either repeater list, read under the shared lock.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSequence)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, lastSequence);
	}
	
	/**
	 * Adds the item and bumps the shared sequence in one locked step; trimming is requested only
	 * by endFragmentAudio, and it uses the earliest last start timecode of the two tracks so the
	 * audio list is never cut past what video still needs.
	 */
	private void addRepeaterItemAudio(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			
			repeaterSeq++;
			
			if (trim)
				repeaterListAudio.trim(repeaterFragmentMinCount, repeaterFragmentDuration, this.getLastStartTimecode());
		}
	}
	
	/**
	 * Video counterpart of addRepeaterItemAudio with the same lock, sequence and trim rule.
	 */
	private void addRepeaterItemVideo(SmoothStreamingRepeaterHolder repeaterHolder, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			
			repeaterSeq++;
			
			if (trim)
				repeaterListVideo.trim(repeaterFragmentMinCount, repeaterFragmentDuration, this.getLastStartTimecode());
		}
	}
	
	/**
	 * Builds a finished fragment from a pending one: the stop timecode is start plus the duration
	 * set by the end call, the header bytes go first and every buffered frame's fragment list
	 * follows in arrival order. For start 1,000,000 and duration 20,000,000 the stop is
	 * 21,000,000.
	 */
	private void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long lastfragmentStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		
		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		
		// add Smooth Streaming header
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		
		// fragment packets using RTPPacket fragment lists
		for (SmoothStreamingMediaPacket sssmp : pendingFragment.frames)
			fragmentList.addPacketFragments(sssmp.getFragmentList());

		// Stored under its start timecode, the same key getAudioPacket and getVideoPacket look up.
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		
		// Callers compute lastfragmentStartTimecode before this fragment is added, so trimming
		// works from the state of both tracks just before the addition.
		fragments.trim(lastfragmentStartTimecode);
		
		// The manifest is rebuilt on every finished fragment so it always lists the current
		// window.
		this.updateISMCXML();
	}
	
	/**
	 * Drops all pending and finished audio fragments, rebuilds the manifest and records a repeater
	 * item of type 5 with no fragment id, so repeaters learn the audio track was reset.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		this.updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		this.addRepeaterItemAudio(repeaterHolder, false);
	}
	
	/**
	 * Opens a pending audio fragment and records a start item of repeater type 1; a second start
	 * with the same timecode replaces the earlier pending entry in the map and takes a new id.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment newFragment = new SmoothStreamingPendingFragment();	
		newFragment.startTime = startTimecode;
		newFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), newFragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(newFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		this.addRepeaterItemAudio(repeaterHolder, false);
	}
	
	/**
	 * A null packet is ignored; a packet for a timecode with no pending fragment is logged and
	 * dropped without a repeater item.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket smoothStreamingMediaPacket)
	{
		if (smoothStreamingMediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
			
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(smoothStreamingMediaPacket);
				
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(smoothStreamingMediaPacket);
				
				this.addRepeaterItemAudio(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket[" + this.getContextStr() + "]: Timecode missing: " + startTimecode);
		}
	}
	
	/**
	 * Returns the smaller of the two tracks' last stop timecodes, ignoring a track whose value is
	 * not positive, and -1 when neither is positive; for audio 300 and video 250 it returns 250.
	 */
	private long getLastStopTimecode()
	{
		long videoAudioStopTimecode = -1;

		long audioStopTimecode = audioFragments.getLastStopTimecode();
		long videoStopTimecode = videoFragments.getLastStopTimecode();
		
		if (audioStopTimecode > 0 && videoStopTimecode > 0)
			videoAudioStopTimecode = Math.min(audioStopTimecode, videoStopTimecode);
		else if (audioStopTimecode > 0)
			videoAudioStopTimecode = audioStopTimecode;
		else if (videoStopTimecode > 0)
			videoAudioStopTimecode = videoStopTimecode;
		
		return videoAudioStopTimecode;
	}
	
	/**
	 * Same rule as getLastStopTimecode applied to last start timecodes: audio 50,000 and video
	 * 40,000 give 40,000, audio 50,000 and video -1 give 50,000.
	 */
	private long getLastStartTimecode()
	{
		long videoAudioStartTimecode = -1;

		long audioStartTimecode = audioFragments.getLastStartTimecode();
		long videoStartTimecode = videoFragments.getLastStartTimecode();
		
		if (audioStartTimecode > 0 && videoStartTimecode > 0)
			videoAudioStartTimecode = Math.min(audioStartTimecode, videoStartTimecode);
		else if (audioStartTimecode > 0)
			videoAudioStartTimecode = audioStartTimecode;
		else if (videoStartTimecode > 0)
			videoAudioStartTimecode = videoStartTimecode;
		
		return videoAudioStartTimecode;
	}
		
	/**
	 * Removing the pending entry publishes the fragment: it joins the playlist, the manifest is
	 * rebuilt and a header item of type 3 carrying the header and media info is recorded. An
	 * unknown timecode does nothing and logs nothing.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;

			this.addFragment(audioFragments, pendingFragment, fragmentHeader, getLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);

			this.addRepeaterItemAudio(repeaterHolder, false);
		}

	}
	
	/**
	 * Sets the duration from the next fragment's start, e.g. start 1,000,000 and next 21,000,000
	 * give 20,000,000, and records an end item of type 4; this is the only audio event that trims
	 * the repeater list. The pending entry stays until the header call.
	 */
	public void endFragmentAudio(long startTimecode, long nextStartTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			
			pendingFragment.duration = nextStartTimecode - startTimecode;
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(nextStartTimecode);
			this.addRepeaterItemAudio(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.endFragmentAudio[" + this.getContextStr() + "]: Timecode missing: " + startTimecode);

	}
	
	/**
	 * Video counterpart of clearFragmentAudio.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		this.updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		this.addRepeaterItemVideo(repeaterHolder, false);
	}
	
	/**
	 * Video counterpart of startFragmentAudio, using the video id counter.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment newFragment = new SmoothStreamingPendingFragment();	
		newFragment.startTime = startTimecode;
		newFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), newFragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(newFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		this.addRepeaterItemVideo(repeaterHolder, false);
	}
	
	/**
	 * Video counterpart of addFragmentAudioMediaPacket.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket smoothStreamingMediaPacket)
	{
		if (smoothStreamingMediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
			
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(smoothStreamingMediaPacket);
				
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTimecode);
				repeaterHolder.setMediaPacket(smoothStreamingMediaPacket);
				
				this.addRepeaterItemVideo(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket[" + this.getContextStr() + "]: Timecode missing: " + startTimecode);
		}
	}
	
	/**
	 * Video counterpart of setFragmentAudioHeader; media info goes into the video slot of the
	 * pending fragment.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			
			this.addFragment(videoFragments, pendingFragment, fragmentHeader, getLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			this.addRepeaterItemVideo(repeaterHolder, false);
		}	
	}
	
	/**
	 * Video counterpart of endFragmentAudio; the end item trims the video repeater list.
	 */
	public void endFragmentVideo(long startTimecode, long nextStartTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = nextStartTimecode - startTimecode;
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(nextStartTimecode);
			this.addRepeaterItemVideo(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.endFragmentVideo[" + this.getContextStr() + "]: Timecode missing: " + startTimecode);
	}
	
	/**
	 * Rebuilds the manifest from the current fragment lists. When both lists are empty nothing is
	 * rebuilt and the previous manifest and pieces stay in place. First a time window is chosen,
	 * then per-track XML is generated for the fragments inside it, and finally all pieces are
	 * swapped in under ismcXMLLock.
	 */
	public void updateISMCXML()
	{
		try
		{
			
			String myXmlISMC;
			
			String newXmlStreamIndexVideo = "";
			String newXmlQualityLevelVideo = "";
			
			StringBuffer newXmlSamplesVideoSB = new StringBuffer();
			
			String newXmlStreamIndexAudio = "";
			String newXmlQualityLevelAudio = "";
			
			StringBuffer newXmlSamplesAudioSB = new StringBuffer();
			
			int videoSize = videoFragments.size();
			int audioSize = audioFragments.size();
			
			if (videoSize > 0 || audioSize > 0)
			{
				long[] audioStartStopTimecodes = audioFragments.getStartStopTimecodes();
				long[] videoStartStopTimecodes = videoFragments.getStartStopTimecodes();
				
				long sliceStartTimecode = -1;
				long sliceEndTimecode = -1;
				// Both operands are widened to long before multiplying so a large configured
				// playlist duration cannot overflow int.
				long slicePlaylistDuration = (long)playlistFragmentDuration * (long)MILLISTOSILVERLIGHT;
				
				// Index 0 of each array is used as the track's start and index 1 as its stop; with
				// both tracks present the window is fitted to their overlap.
				if (audioStartStopTimecodes != null && videoStartStopTimecodes != null)
				{
					long sliceStart = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);	// get max start of audio and video
					long sliceStop = Math.min(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);		// get min stop of audio and video
					
					long sliceDuration = sliceStop - sliceStart;
					
					// Overlap at least a full window: take the newest window ending at the
					// overlap's stop, e.g. audio 0 to 300,000,000 and video 10,000,000 to
					// 250,000,000 with a 200,000,000 window give 50,000,000 to 250,000,000.
					if (sliceDuration >= slicePlaylistDuration)
					{
						sliceEndTimecode = sliceStop;
						sliceStartTimecode = sliceEndTimecode - slicePlaylistDuration;
						if (sliceStartTimecode < 0) {sliceStartTimecode = 0; sliceEndTimecode = sliceStartTimecode + slicePlaylistDuration;}
					}
					else if (sliceDuration > 0)
					{
						sliceStartTimecode =  sliceStart;
						sliceEndTimecode = sliceStartTimecode + slicePlaylistDuration;
						if (sliceEndTimecode > Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1])) {sliceEndTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]); sliceStartTimecode = sliceEndTimecode - slicePlaylistDuration; if (sliceStartTimecode < 0) {sliceStartTimecode = 0; sliceEndTimecode = sliceStartTimecode + slicePlaylistDuration;}}
					}
					else 
					{
						sliceEndTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
						sliceStartTimecode = sliceEndTimecode - slicePlaylistDuration;
						if (sliceStartTimecode < 0) {sliceStartTimecode = 0; sliceEndTimecode = sliceStartTimecode + slicePlaylistDuration;}
					}
					
				}
				else if (audioStartStopTimecodes != null)
				{
					sliceEndTimecode = audioStartStopTimecodes[1];
					sliceStartTimecode = sliceEndTimecode - slicePlaylistDuration;
					if (sliceStartTimecode < 0) {sliceStartTimecode = 0; sliceEndTimecode = sliceStartTimecode + slicePlaylistDuration;}
				}
				else if (videoStartStopTimecodes != null)
				{
					sliceEndTimecode = videoStartStopTimecodes[1];
					sliceStartTimecode = sliceEndTimecode - slicePlaylistDuration;
					if (sliceStartTimecode < 0) {sliceStartTimecode = 0; sliceEndTimecode = sliceStartTimecode + slicePlaylistDuration;}
				}
							
				String xmlSmoothStreamingMedia;
				// Version 2 and later put size limits on the video StreamIndex and sampling
				// details on the audio QualityLevel; older versions use Subtype attributes and a
				// WaveFormatEx attribute instead.
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					xmlSmoothStreamingMedia = "<SmoothStreamingMedia MajorVersion=\"" + smoothStreamingMediaMajorVersion + "\" MinorVersion=\"" + smoothStreamingMediaMinorVersion + "\" Duration=\"" + "0" + "\" LookAheadFragmentCount=\"" + readAheadSize + "\" IsLive=\"True\">\n";
					
					if (videoSize > 0)
					{
						// The list lock is held while media info and fragment times are read so
						// they come from the same state of the list.
						synchronized(videoFragments.getLock())
						{
							SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
							// The brace placeholders in Url and Bitrate stay literal in the
							// generated and cached strings.
							newXmlStreamIndexVideo = "<StreamIndex Type=\"video\" Chunks=\"" + "0" + "\" QualityLevels=\"1\" MaxWidth=\"" + mediaInfoVideo.getVideoWidth() + "\" MaxHeight=\"" + mediaInfoVideo.getVideoHeight() + "\" DisplayWidth=\"" + mediaInfoVideo.getVideoWidth() + "\" DisplayHeight=\"" + mediaInfoVideo.getVideoHeight() + "\" Url=\"v_w"+ "{sessionid}" + "_b{bitrate}_s{start time}.ismv\">\n";
							String fmtp = "";
							// CodecPrivateData is written only when the codec data is present.
							if (mediaInfoVideo.getVideoCodecPrivateData() != null)
								fmtp = " CodecPrivateData=\"" + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+ "\"";

							newXmlQualityLevelVideo = "<QualityLevel Index=\"0\" Bitrate=\"{videobitrate}\" FourCC=\"" + mediaInfoVideo.getVideoFourCC() + "\" MaxWidth=\"" + mediaInfoVideo.getVideoWidth() + "\" MaxHeight=\"" + mediaInfoVideo.getVideoHeight() + "\"" + fmtp +" />\n";

							// Each fragment pair in the window becomes one c element with d as
							// stop minus start, e.g. 100,000,000 and 120,000,000 give
							// t="100000000" d="20000000".
							for(long[] ts : videoFragments.getTimeInfo(sliceStartTimecode, sliceEndTimecode))
								newXmlSamplesVideoSB.append("<c t=\"" + ts[0] + "\" d=\"" + (ts[1]-ts[0]) + "\"/>\n");
						}
					}
					
					if (audioSize > 0)
					{
						synchronized(audioFragments.getLock())
						{							
							SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
							newXmlStreamIndexAudio = "<StreamIndex Type=\"audio\" Index=\"0\" FourCC=\"WmaPro\" Chunks=\"" + "0" + "\" QualityLevels=\"1\" Url=\"a_w{sessionid}_b{bitrate}_s{start time}.ismv\">\n";
							
							String fmtp = "";
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
								fmtp = " CodecPrivateData=\"" + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+ "\"";
							
							newXmlQualityLevelAudio = "<QualityLevel Bitrate=\"{audiobitrate}\" SamplingRate=\"" + mediaInfoAudio.getAudioSamplingRate() + "\" Channels=\"" + mediaInfoAudio.getAudioChannels() + "\" BitsPerSample=\"" + mediaInfoAudio.getAudioBitsPerSample() + "\" PacketSize=\"" + mediaInfoAudio.getAudioPacketSize() + "\" AudioTag=\"" + mediaInfoAudio.getAudioTag() + "\"" + fmtp + " />\n";

							for(long[] ts : audioFragments.getTimeInfo(sliceStartTimecode, sliceEndTimecode))
								newXmlSamplesAudioSB.append("<c t=\"" + ts[0] + "\" d=\"" + (ts[1]-ts[0]) + "\"/>\n");
						}
					}

				}
				else
				{
					// Older layout: IsLive is written as TRUE rather than True.
					xmlSmoothStreamingMedia = "<SmoothStreamingMedia MajorVersion=\"" + smoothStreamingMediaMajorVersion + "\" MinorVersion=\"" + smoothStreamingMediaMinorVersion + "\" Duration=\"" + "0" + "\" LookAheadFragmentCount=\"" + readAheadSize + "\" IsLive=\"TRUE\">\n";

					if (videoSize > 0)
					{
						synchronized(videoFragments.getLock())
						{							
							SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
							newXmlStreamIndexVideo = "<StreamIndex Type=\"video\" Subtype=\"" + mediaInfoVideo.getVideoFourCC() + "\" Chunks=\"" + "0" + "\" Url=\"v_w"+ "{sessionid}" + "_b{bitrate}_s{start time}.ismv\">\n";
							String fmtp = "";
							if (mediaInfoVideo.getVideoCodecPrivateData() != null)
								fmtp = " CodecPrivateData=\"" + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+ "\"";

							newXmlQualityLevelVideo = "<QualityLevel" + " Bitrate=\"{videobitrate}\" FourCC=\"" + mediaInfoVideo.getVideoFourCC() + "\" Width=\"" + mediaInfoVideo.getVideoWidth() + "\" Height=\"" + mediaInfoVideo.getVideoHeight() + "\"" + fmtp + " />\n";

							for(long[] ts : videoFragments.getTimeInfo(sliceStartTimecode, sliceEndTimecode))
								newXmlSamplesVideoSB.append("<c t=\"" + ts[0] + "\" d=\"" + (ts[1]-ts[0]) + "\"/>\n");
						}
					}
					
					if (audioSize > 0)
					{
						synchronized(audioFragments.getLock())
						{							
							SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
							newXmlStreamIndexAudio = "<StreamIndex Type=\"audio\" Subtype=\"WmaPro\" Chunks=\"" + "0" + "\" Url=\"a_w{sessionid}_b{bitrate}_s{start time}.ismv\">\n";
							newXmlQualityLevelAudio = "<QualityLevel Bitrate=\"{audiobitrate}\" WaveFormatEx=\""+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"\"/>\n";

							for(long[] ts : audioFragments.getTimeInfo(sliceStartTimecode, sliceEndTimecode))
								newXmlSamplesAudioSB.append("<c t=\"" + ts[0] + "\" d=\"" + (ts[1]-ts[0]) + "\"/>\n");
						}
					}

				}
				
				// All pieces are written under one lock, so readers of the getters below see a
				// single consistent build.
				StringBuffer xmlISMCSB = new StringBuffer();

				synchronized(ismcXMLLock)
				{

					xmlISMCSB.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
					xmlISMCSB.append(xmlSmoothStreamingMedia);
					this.xmlSmoothStreamingMedia = xmlSmoothStreamingMedia.toString();
					
					// A track's StreamIndex block is appended only when it has fragments, but its
					// cached pieces are always overwritten, becoming empty strings when the track
					// is empty.
					xmlIsVideo = videoSize > 0;
					
					if (xmlIsVideo)
					{
						xmlISMCSB.append(newXmlStreamIndexVideo);
						xmlISMCSB.append(newXmlQualityLevelVideo);
						xmlISMCSB.append(newXmlSamplesVideoSB);
						xmlISMCSB.append("</StreamIndex>\n");
					}
					
					this.xmlStreamIndexVideo = newXmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = newXmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = newXmlSamplesVideoSB.toString();
					
					xmlIsAudio = audioSize > 0;
					
					if (xmlIsAudio)
					{
						xmlISMCSB.append(newXmlStreamIndexAudio);
						xmlISMCSB.append(newXmlQualityLevelAudio);
						xmlISMCSB.append(newXmlSamplesAudioSB);
						xmlISMCSB.append("</StreamIndex>\n");
					}
					
					this.xmlStreamIndexAudio = newXmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = newXmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = newXmlSamplesAudioSB.toString();
					
					xmlISMCSB.append("</SmoothStreamingMedia>\n");
					
					// xmlISMC is assigned last, after every piece has been written.
					myXmlISMC = xmlISMCSB.toString();
					this.xmlISMC = myXmlISMC;
				} 
			}
		}
		catch (Exception e)
		{
			// Any exception raised before the locked block leaves the previous manifest and all
			// cached pieces unchanged.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("LiveStreamPacketizerSmoothStreaming.updateISMCXML: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when video media info is not available yet.
	 */
	public int getVideoBitrate()
	{
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				return mediaInfoVideo.getVideoBitrate();
		}
		
		return 0;
	}
	
	/**
	 * Returns 0 when audio media info is not available yet.
	 */
	public int getAudioBitrate()
	{
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				return mediaInfoAudio.getAudioBitrate();
		}
		
		return 0;
	}
	
	/**
	 * Looks up the served bytes of an audio fragment by the start timecode it was stored under.
	 */
	public RTPPacketFragmentList getAudioPacket(long startTimecode)
	{
		return audioFragments.getFragmentBytes(startTimecode);
	}
	
	/**
	 * Defaults to sub-layer 0.
	 */
	public RTPPacketFragmentList getVideoPacket(long startTimecode)
	{
		return getVideoPacket(startTimecode, 0);
	}
	
	public RTPPacketFragmentList getVideoPacket(long startTimecode, int subLayerIndex)
	{
		return videoFragments.getFragmentBytes(startTimecode, subLayerIndex);
	}

	/**
	 * Returns the SmoothStreamingMedia opening tag from the last rebuild, empty until the first
	 * one.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	/**
	 * True only if the last rebuild had video fragments.
	 */
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	/**
	 * True only if the last rebuild had audio fragments.
	 */
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	/**
	 * Full manifest from the last rebuild, or the initial empty-root document before any.
	 */
	public String getXMLISMC()
	{	
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Longer of the two tracks' durations converted by the same factor as MILLISTOSILVERLIGHT,
	 * e.g. 200,000,000 units give 20000 ms.
	 */
	public long getPlaylistDuration()
	{
		// returns milliseconds
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/10000l;
	}
	
}
