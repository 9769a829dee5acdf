/*
 * Converts an MPEG-2 transport stream, arriving either as bare 188-byte packets or behind an RTP
 * header, into timed audio and video packets written to RTP tracks. handleRTPPacket removes any
 * detected RTP header and passes the bytes to an MPEG2MPTS parser, which calls back into
 * patAvailable and pmtAvailable to pick one program, one video PID and one audio PID, and into
 * videoAvailable and audioAvailable with each packet's payload. Video payload collects in
 * videoPacket between beginVideoFrame and flushVideoFrame, which turns start codes into lengths
 * and sends codec config before any frame; audio collects per PES until flushPendingAudio splits
 * it into AAC, MP3 or AC3 frames. PIDs, 33-bit rollover timestamps, continuity counters and
 * carry-over buffers are instance state shared by these callbacks, and startup loads the settings
 * and filters they read.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Depacketizer and MPEG-2 stream listener in one object: the parser it creates calls back into it,
 * so table handling, payload assembly and track output all share the fields declared further down.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Defaults for the settings that applyContextSettings may replace from the depacketizer
	 * properties or the stream context.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_HASM2TSTIMECODES = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;

	/**
	 * Window in milliseconds; tryMapTimeToSystemTime multiplies it by 90, so the default 2000 ms
	 * becomes 180000 ticks of the 90 kHz clock.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	/**
	 * Thirty-three one bits, the width of a PTS or DTS and of the RolloverLong counters below.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x01FFFFFFFFL;
	/**
	 * Keeps bits 33 through 43 of a 90 kHz wall-clock value, the part above the 33-bit stream
	 * clock that is copied into the rollover counters.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Size in bytes of the fixed RTP header; skipRTPExtensions starts from this length and adds
	 * any header extension.
	 */
	public static final int TS_RTPHEADER = 12;
	
	// Log prefix cache
	private String logPrefix = null; // lazy initialization
	/**
	 * Parse failures in handleTransportStreamBlock and frame errors in flushVideoFrame are logged
	 * only when this throttle allows, so a damaged stream produces a limited number of messages.
	 */
	@Override
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}
	
	/**
	 * Built once from the application, instance and stream names of currentTrack; while no track
	 * is known it returns an empty prefix and leaves the cache null, so a later call still builds
	 * it.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null)
		{
			if (currentTrack == null)
				return "";
			
			logPrefix = "" + 
				currentTrack.getStream().getAppName() + 
				"" + currentTrack.getStream().getAppInstanceName() + 
				"" + currentTrack.getStream().getStreamName() + 
				Base64.endsWith(43 + 44, "");
		}
		return logPrefix;
	}
	
	/**
	 * Each logging method splits the message on a separator read from a system property and logs
	 * every piece with the stream prefix, so multi-line dumps such as the table strings keep the
	 * prefix on each line.
	 */
	@Override
	public void logFatal(String msg) 
	{
		for(String m : msg.split(System.getProperty(JSON.copyValueOf("", 1729 / 249)))) 
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix() + m);
	}
	
	@Override
	public void logError(String msg) 
	{
		for(String m : msg.split(System.getProperty(Base64.endsWith(7 + 43, "")))) 
			WMSLoggerFactory.getLogger(null).error(getLogPrefix() + m);
	}

	/**
	 * The exception is attached only to the last piece, so its stack trace is printed once, after
	 * the whole message.
	 */
	@Override
	public void logError(String msg, Exception ex) 
	{
		String msgArray[] = msg.split(System.getProperty(Base64.endsWith(155 / 44, "")));
		for(int i = 0; i < msgArray.length; i++)
			if (i == msgArray.length-1)
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + msgArray[i], ex);
			else
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + msgArray[i]);

	}

	@Override
	public void logWarn(String msg) 
	{
		for(String m : msg.split(System.getProperty(JSON.copyValueOf("", 2 + 36)))) 
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix() + m);
	}

	@Override
	public void logInfo(String msg) 
	{
		for(String m : msg.split(System.getProperty(JSON.copyValueOf("", -15 - -38)))) 
			WMSLoggerFactory.getLogger(null).info(getLogPrefix() + m);
	}

	@Override
	public void logDebug(String msg) 
	{
		for(String m : msg.split(System.getProperty(Base64.endsWith(1571 / 230, "")))) 
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix() + m);
	}

	/**
	 * Called by the parser for each program association table; selects the first program whose
	 * number matches filteredProgramId, or any program when the filter is negative, and moves PMT
	 * listening to it.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(JSON.copyValueOf("", 27 * 45));
		logInfo(pat.toString());

		ProgramAssociationTable.ProgramEntry matchedProgram = null;
		for(ProgramAssociationTable.ProgramEntry program : pat.programs.values())
		{
			// Entries numbered 0 are passed over and never chosen as the program.
			if(program.programNo != 0)
			{
				if(filteredProgramId < 0 || program.programNo == filteredProgramId)
				{
					matchedProgram = program;
					break;
				}
				else
					logInfo(Base64.endsWith(35 + 119, "") + program.programNo + JSON.copyValueOf("", 56 - 11) + filteredProgramId);
			}
		}
		// No matching program but one was selected before: its PMT and every PID started for it
		// are stopped, and videoPid and audioPid return to -1 so a later PMT starts fresh.
		if(matchedProgram == null && selectedProgram != null)
		{
			logInfo(JSON.copyValueOf("", 58 + 51));
			transportStream.stopStreamPMT(selectedProgram);
			if(videoPid != -1)
			{
				transportStream.stopStream(videoPid);
				videoPid = -1;
			}
			if(audioPid != -1)
			{
				transportStream.stopStream(audioPid);
				audioPid = -1;
			}
			if(pidDescriptors.size() != 0)
			{
				for (Integer pid : pidDescriptors.keySet()) {
					transportStream.stopStream(pid);
				}
			}
		}
		else if(selectedProgram != null && !selectedProgram.equals(matchedProgram))
		{
			// A different program matched, so only the old PMT is stopped here; its elementary
			// PIDs are replaced when the new PMT arrives.
			transportStream.stopStreamPMT(selectedProgram);
		}
		// Starting the PMT again for the same program is harmless to this code and keeps
		// selectedProgram current.
		if(matchedProgram != null)
		{
			transportStream.startStreamPMT(matchedProgram);
			selectedProgram = matchedProgram;
		}
	}

	/**
	 * Called for each program map table of the selected program; chooses at most one video and one
	 * audio stream, creates their tracks on first use, and starts or stops parser streams for PIDs
	 * that carry descriptors of tags 138 or 82.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.endsWith(1046 / 180, ""));
		logInfo(pmt.toString());

		// Set per table, so only the first accepted video and first accepted audio stream in each
		// PMT are used.
		boolean foundVideo = false;
		boolean foundAudio = false;

		boolean hasRegistrationDescriptor = false;
		
		// Descriptor lists gathered from this PMT alone; they replace pidDescriptors at the end of
		// the method.
		Map<Integer, ArrayList<Descriptor>> tmpDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		// Registration descriptors are looked up under tag 5 of the program descriptors only when
		// the setting requires them.
		if(requireRegistrationDescriptor & pmt.programDescriptors.size() > 0)
		{
			ArrayList<Descriptor> registrationDescriptors = pmt.programDescriptors.get(5);
			if(registrationDescriptors != null && registrationDescriptors.size() != 0)
			{
				for(Descriptor deActive : registrationDescriptors)
				{
					RegistrationDescriptor rd = (RegistrationDescriptor) deActive;
					// Any one registration descriptor with this format identifier is enough to set
					// the flag.
					hasRegistrationDescriptor |= (rd.formatIdentifier == 1129661769);
				}
			}
			if(hasRegistrationDescriptor)
				logInfo(JSON.copyValueOf("", -6 - 8));
		}
		// The parser receives the PCR PID announced by this table each time a PMT arrives.
		transportStream.setPCRPid(pmt.PCR_PID);

		// PID descriptors are collected unless a registration descriptor is required and missing
		boolean allowTransportDescriptors = !requireRegistrationDescriptor || hasRegistrationDescriptor;

		// Streams are visited in the order the PMT's map returns them; a stream that fails a
		// filter is skipped with continue, so a later stream of the same kind can still be chosen.
		for(ProgramMapTable.StreamInfo info : pmt.streams.values())
		{
			if(info.isVideoStreamType() && !foundVideo)
			{
				int videoCodec = info.getVideoCodec();
				// A configured video PID filter rejects every other video stream, which is logged
				// and skipped.
				if(filteredVideoPid != -1 && info.PID != filteredVideoPid)
				{
					logInfo(String.format(JSON.copyValueOf("", 49 - -39), info.PID, filteredVideoPid));
					continue;
				}
				else if(this.videoPid >= 0 && this.videoPid != info.PID)
				{
					// A different video PID was already running: the old parser stream is stopped
					// and the new PID is started with the codec chosen when the track was first
					// created.
					if(this.videoPid >= 0)
						transportStream.stopStream(this.videoPid);
					transportStream.startStreamVideo(info.PID, this.videoCodec);

					logInfo(Base64.endsWith(35 * 47, "")
								+ Integer.toHexString(filteredProgramId)
								+ JSON.copyValueOf("", 579 / 100)
								+ Integer.toHexString(info.PID)
								+ JSON.copyValueOf("", -57 - -60)
								+ (filteredVideoPid >= 0 ? JSON.copyValueOf("", 7 * 45) + Integer.toHexString(filteredVideoPid) : Base64.endsWith(13 * 25, ""))
								+ JSON.copyValueOf("", 15 - -43)
								+ FLVUtils.videoCodecToString(videoCodec)
								+ ""
								+ info.streamType);

					currentTrack.getStream().setMPEGTSVideoPID(this.videoPid);
					this.videoPid = info.PID;
				}
				else if(this.videoPid == -1)
				{
					logInfo(JSON.copyValueOf("", 145 / 44)
							+ Integer.toHexString(filteredProgramId)
							+ JSON.copyValueOf("", 28 - 14)
							+ Integer.toHexString(info.PID)
							+ Base64.endsWith(745 / 183, "")
							+ (filteredVideoPid >= 0 ? JSON.copyValueOf("", 79 + 45) + Integer.toHexString(filteredVideoPid) : JSON.copyValueOf("", 38 - -54))
							+ JSON.copyValueOf("", 75 + 86)
							+ FLVUtils.videoCodecToString(videoCodec)
							+ ""
							+ info.streamType);
					
					// First video PID for this depacketizer: the codec is kept for frame assembly
					// and a track of type 9 is created and attached to the current stream.
					this.videoCodec = videoCodec;

					currentTrack.getStream().setMPEGTSVideoPID(this.videoPid);
					this.videoPid = info.PID;

					// create the video track
					this.videoTrack = new RTPTrack(JSON.copyValueOf("", 32 - -4));
					currentTrack.getStream().addTrackInternal(videoTrack);
					videoTrack.setStream(currentTrack.getStream());
					videoTrack.setTrackType(9);
					setVideoCodecId(currentTrack, this.videoCodec);
					// videoPacket starts with the startup default codec, so it is switched to the
					// codec taken from the PMT here.
					this.videoPacket.setCodec(this.videoCodec);

					// copy the track info of an existing track to the new video track
					RTPTrack existingTrack = currentTrack.getStream().getTrack(Base64.endsWith(43 * 47, ""));
					// Track info found on the named existing track is copied across, and the new
					// track then derives its codec config from it.
					if (existingTrack != null)
					{
						for (String key : existingTrack.getTrackInfoKeys())
						{
							String value = existingTrack.getTrackInfo(key);
							videoTrack.addTrackInfo(key, value);
						} 

						videoTrack.extractCodecConfigFromTrackInfo();
					}
					
					// The parser begins delivering this PID's payload to videoAvailable only from
					// this point.
					transportStream.startStreamVideo(info.PID, this.videoCodec);
				}

				// Also reached when the PID is unchanged, so a repeated PMT leaves the running
				// video stream alone.
				foundVideo = true;
			}

			else if(info.isAudioStreamType() && !foundAudio)
			{
				// Audio streams pass through language, PID and codec checks before one is
				// accepted.
				int audioCodec = info.getAudioCodec();

				boolean foundLanguage = false;

				String audioLanguages = null;
				// Tag 10 descriptors are read as language descriptors; every code found is joined
				// into audioLanguages for the log, and a case-insensitive match against
				// filteredAudioLanguage sets foundLanguage.
				ArrayList<Descriptor> languageDescriptors = info.descriptors.get(10);
				if(languageDescriptors != null)
				{
					for(Descriptor deActive : languageDescriptors)
					{
						LanguageDescriptor ld = (LanguageDescriptor) deActive;
						for(LanguageDescriptor.LanguageCode languageCode : ld.codes.values())
						{
							if(audioLanguages == null)
								audioLanguages = languageCode.code;
							else
								audioLanguages += "" + languageCode.code;

							if(filteredAudioLanguage == null || languageCode.code.toLowerCase().equals(filteredAudioLanguage.toLowerCase()))
								foundLanguage = true;
						}
					}
				}

				// Streams with no language codes get a fixed label so the log message always has
				// text.
				if(languageDescriptors == null || audioLanguages == null)
					audioLanguages = JSON.copyValueOf("", 33 + 3);

				// With a language filter set, a stream with no matching code is skipped even if it
				// would pass the PID filter.
				if(filteredAudioLanguage != null && !foundLanguage)
				{
					logInfo(Base64.endsWith(61 - -23, "") + info.PID + JSON.copyValueOf("", 29 * 21) + filteredAudioLanguage);
					continue;
				}
				else if(filteredAudioPid != -1 && filteredAudioPid != info.PID)
				{
					// A configured audio PID filter rejects every other audio stream.
					logInfo(JSON.copyValueOf("", 50 - -61) + info.PID + Base64.endsWith(1567 / 244, "") + filteredAudioPid);
					continue;
				}
				else if(audioCodec == 1 && !importAC3)
				{
					// Codec 1 is the AC3 branch in flushPendingAudio; such streams are skipped
					// unless importAC3 is enabled.
					logInfo(JSON.copyValueOf("", 32 - -35) + info.PID + Base64.endsWith(37 * 29, ""));
					continue;
				}
				else if(this.audioPid >= 0 && this.audioPid != info.PID)
				{
					// A different audio PID was already running: the old stream is stopped and the
					// new PID started with the codec recorded when the audio track was created.
					if(this.audioPid >= 0)
						transportStream.stopStream(this.audioPid);
					transportStream.startStreamAudio(info.PID, this.audioCodec);

					logInfo(JSON.copyValueOf("", 9 - 1)
								+ Integer.toHexString(selectedProgram.programNo)
								+ JSON.copyValueOf("", 337 / 94)
								+ Integer.toHexString(info.PID)
								+ Base64.endsWith(32 - -9, "")
								+ (filteredAudioPid >= 0 ? JSON.copyValueOf("", 16 - -55) + Integer.toHexString(filteredAudioPid) : (filteredAudioLanguage != null ? Base64.endsWith(41 - -62, "") + filteredAudioLanguage : JSON.copyValueOf("", 37 * 57)))
								+ JSON.copyValueOf("", 55 * 17)
								+ FLVUtils.audioCodecToString(audioCodec)
											+ ""
											+ info.streamType
											+ JSON.copyValueOf("", 1413 / 217)
											+ audioLanguages);

					currentTrack.getStream().setMPEGTSAudioPID(this.audioPid);
					this.audioPid = info.PID;
				}
				else if(this.audioPid == -1)
				{
					// First audio PID for this depacketizer: codec kept and a track of type 8
					// created, mirroring the video case above.
					logInfo(Base64.endsWith(9 * 7, "")
								+ Integer.toHexString(selectedProgram.programNo)
								+ Base64.endsWith(25 * 35, "")
								+ Integer.toHexString(info.PID)
								+ JSON.copyValueOf("", 488 / 116)
								+ (filteredAudioPid >= 0 ? Base64.endsWith(43 - -34, "") + Integer.toHexString(filteredAudioPid) : (filteredAudioLanguage != null ? JSON.copyValueOf("", 98 - 65) + filteredAudioLanguage : JSON.copyValueOf("", -14 - -20)))
								+ JSON.copyValueOf("", 11 * 55)
								+ FLVUtils.audioCodecToString(audioCodec)
											+ ""
											+ info.streamType
											+ Base64.endsWith(39 * 49, "")
											+ audioLanguages);
					
					this.audioCodec = audioCodec;

					currentTrack.getStream().setMPEGTSAudioPID(this.audioPid);
					this.audioPid = info.PID;

					// create the audio track
					this.audioTrack = new RTPTrack(Base64.endsWith(276 / 59, ""));
					currentTrack.getStream().addTrackInternal(audioTrack);
					audioTrack.setStream(currentTrack.getStream());
					audioTrack.setTrackType(8);
					setAudioCodecId(currentTrack, this.audioCodec);
					this.audioPacket.setCodec(this.audioCodec);

					// copy the track info of an existing track to the new audio track
					RTPTrack existingTrack = currentTrack.getStream().getTrack(Base64.endsWith(864 / 205, ""));
					if (existingTrack != null)
					{
						for (String key : existingTrack.getTrackInfoKeys())
						{
							String value = existingTrack.getTrackInfo(key);
							audioTrack.addTrackInfo(key, value);
						} 
						
						audioTrack.extractCodecConfigFromTrackInfo();
					}

					transportStream.startStreamAudio(info.PID, this.audioCodec);
				}

				// Like video, set also when the PID is unchanged, which keeps the current audio
				// stream running.
				foundAudio = true;
			}
			else // find and build the map of PID descriptors
			{
				// Streams that are neither the chosen video nor audio are searched for descriptors
				// of tags 138 and 82, unless a required registration descriptor is missing.
				if (allowTransportDescriptors)
				{
					// collect descriptors with tag 138
					ArrayList<Descriptor> descriptors = info.descriptors.get(138);
					if (descriptors != null)
					{
						for(Descriptor deActive : descriptors)
						{
							ArrayList<Descriptor> list = tmpDescriptors.get(info.PID);
							if(list == null)
								list = new ArrayList<Descriptor>();
							list.add(deActive);
							tmpDescriptors.put(info.PID,list);
							logInfo(JSON.copyValueOf("", 469 / 90) + info.PID);
						}
					}
						
					// collect descriptors with tag 82
					descriptors = info.descriptors.get(82);
					if (descriptors != null)
					{
						for(Descriptor deActive : descriptors)
						{
							ArrayList<Descriptor> list = tmpDescriptors.get(info.PID);
							if(list == null)
								list = new ArrayList<Descriptor>();
							list.add(deActive);
							tmpDescriptors.put(info.PID,list);
						}

					}
					
					// Any PID that yielded at least one of those descriptors is started as an SCTE
					// stream in the parser.
					if (tmpDescriptors.containsKey(info.PID))
						transportStream.startStreamSCTE(info.PID);
				}
			}

			// The loop ends early only when descriptors are not being collected, since otherwise
			// later streams may still carry them.
			if (foundVideo && foundAudio && !allowTransportDescriptors)
				break;
		}

		// A video PID absent from this PMT is stopped and cleared, so the next PMT that lists
		// video takes the first-track path again.
		if(!foundVideo && videoPid != -1)
		{
			logInfo(Base64.endsWith(1146 / 221, "") + videoPid + JSON.copyValueOf("", 31 * 17));
			transportStream.stopStream(videoPid);
			videoPid = -1;
		}

		// Same cleanup for an audio PID that the PMT no longer lists.
		if(!foundAudio && audioPid != -1)
		{
			logInfo(JSON.copyValueOf("", 120 + 87) + audioPid + JSON.copyValueOf("", -5 - 5));
			transportStream.stopStream(audioPid);
			audioPid = -1;
		}

		// New lists overwrite old ones by PID, then PIDs missing from this PMT are stopped and
		// removed; e.g. old {500, 501} and new {501, 502} give {501, 502} with 500 stopped.
		if (tmpDescriptors.size() > 0)
		{
			pidDescriptors.putAll(tmpDescriptors);
			Iterator<Integer> pidIterator = pidDescriptors.keySet().iterator();
			while (pidIterator.hasNext())
			{
				int pid = pidIterator.next();
				if (!tmpDescriptors.containsKey(pid))
				{
					transportStream.stopStream(pid);
					pidIterator.remove();
				}
			}
		}
		else if (pidDescriptors.size() > 0)
		{
			// This PMT had no such descriptors, so every PID kept from earlier tables is stopped
			// and removed.
			Iterator<Integer> pidIterator = pidDescriptors.keySet().iterator();
			while (pidIterator.hasNext())
			{
				int pid = pidIterator.next();
				transportStream.stopStream(pid);
				pidIterator.remove();
			}
		}
	}

	/**
	 * Splice information tables are only logged here.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sit) {
		logInfo(Base64.endsWith(50 - 30, ""));
		logInfo(sit.toString());
	}
	
	/**
	 * Adaptation fields are ignored; timing comes from PES headers alone.
	 */
	@Override
	public void adaptationFieldAvailable(AdaptationField adaptationField)
	{
	}

	/**
	 * Receives each transport packet's payload on the video PID; header is non-null only when the
	 * packet starts a PES, and frame boundaries are found either from PES headers (aligned) or by
	 * searching for start codes (not aligned).
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header)
	{
		if(!videoLogged)
		{
			logInfo(Base64.endsWith(-49 - 11, ""));
			videoLogged = true;
		}
		
		// Check the video continuity counter
		if (packet.continuityCounter >= 0)
		{
			// videoContinuityCounter grows without bound and is compared modulo 16: first counter
			// 14 sets it to 15, then 15 matches and it becomes 16, then 0 matches 16 % 16; any
			// mismatch clears videoContinuityOk until flushVideoFrame resets it.
			if (videoContinuityCounter >= 0)
			{
				if (videoContinuityCounter % 16 != packet.continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = packet.continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		
		// With time mapping enabled, video is dropped until a packet carrying a PES header lets
		// tryMapTimeToSystemTime succeed.
		if (mapTimeToSystemTime)
		{
			if (!systemTimeMapped)
			{
				if (header == null || !tryMapTimeToSystemTime(header.PTS, header.DTS))
					return;
			}
		}
		
		// A new array per call, because appendVideoPayload may keep a reference to it inside a
		// fragment until the frame is flushed.
		byte payloadBuffer[] = new byte[length];
		packet.payloadRead(payloadBuffer, 0, length);

		// currentVideoPts keeps the last valid PTS, so a header without PTS is compared against
		// the previous one.
		if (header != null && header.PTS >= 0)
			currentVideoPts = header.PTS;
		

		// Aligned mode trusts PES headers: a header whose PTS equals the current frame's extends
		// that frame, otherwise the open frame is flushed and a new one begins.
		if(videoAligned)
		{
			if (header != null)
			{
				// Extensions are allowed while the count is at most videoExtensionCountMax; with
				// the default 30, 31 same-PTS headers extend one frame and the 32nd starts a new
				// frame.
				if (videoExtensionCount <= videoExtensionCountMax && previousVideoPort == currentVideoPts) // is video still part of same frame
				{
					if (videoFrameStarted)
						extendVideoLength(currentTrack, header.length);

					videoExtensionCount++;
				}
				else
				{
					// The previous frame is flushed before beginVideoFrame resets videoPacket,
					// because the reset discards its fragments.
					if (videoFrameStarted)
						flushVideoFrame(currentTrack);
					
					beginVideoFrame(currentTrack, header.length, header.PTS, header.DTS);
					videoFrameStarted = true;
					previousVideoPort = currentVideoPts;
					videoExtensionCount = 0;
				}
			}

			// Every payload, including the one that carried the header, is appended to the frame
			// now open.
			appendVideoPayload(currentTrack, packet.continuityCounter, payloadBuffer, 0, length);
		}
		else
		{
			// A new PES was seen on the previous packet; its payload waits here until the next
			// packet arrives, so a start code split between the two payloads can still be found.
			if (this.pendingVideoBuffer != null)
			{
				// Append the current payload to pending buffer
				System.arraycopy(payloadBuffer, 0, this.pendingVideoBuffer, this.pendingVideoLength, length);
				this.pendingVideoLength += length;
				
				this.pendingVideoPackets++;
				// After two payloads the buffer is scanned for the first 00 00 01; two payloads of
				// at most 184 bytes each fit in the 1024-byte buffer.
				if (pendingVideoPackets >= 2)
				{
					// If neither payload holds a start code, the loop ends without appending and
					// the held bytes are discarded with the buffer.
					for(int i = 0; i < this.pendingVideoLength-2; i++)
					{
						if (this.pendingVideoBuffer[i+0] == 0x00 &&
								this.pendingVideoBuffer[i+1] == 0x00 &&
								this.pendingVideoBuffer[i+2] == 0x01)
						{
							int startCodeIndex = i;

							// include the leading zero of a four-byte start code
							if (startCodeIndex > 0 && this.pendingVideoBuffer[startCodeIndex-1] == 0x00)
								startCodeIndex--;
							
							// Bytes before the start code belong to the frame still open and are
							// added to it before it is flushed.
							if (startCodeIndex > 0 && videoFrameStarted)
								appendVideoPayload(currentTrack, -1, this.pendingVideoBuffer, 0, startCodeIndex);
							
							if (videoFrameStarted)
								flushVideoFrame(currentTrack);

							// Expected size 0 turns off the length check in flushVideoFrame for
							// frames found this way; timing comes from the header saved when the
							// buffer was started.
							beginVideoFrame(currentTrack, 0, this.pendingPts, this.pendingDts);
							videoFrameStarted = true;
							
							appendVideoPayload(currentTrack, -1, this.pendingVideoBuffer, startCodeIndex, this.pendingVideoLength-startCodeIndex);
							break;
						}
					}
					
					// release the buffer
					this.pendingVideoBuffer = null;
					// Resetting here ensures that later packets take the direct-append path below
					// until the next PES header.
					this.pendingVideoPackets = 0;
					this.pendingVideoLength = 0;
				}
			}
			else
			{
				if (header != null)
				{
					// A header repeating the current PTS extends the frame by 0 bytes, so only the
					// extension count changes in this mode.
					if (videoExtensionCount <= videoExtensionCountMax && previousVideoPort == currentVideoPts) // is video still part of same frame
					{
						if (videoFrameStarted)
							extendVideoLength(currentTrack, 0);

						videoExtensionCount++;
					}
					else
					{
						// A new PTS: header values and this payload are held back instead of
						// appended, and the frame still open stays open until the start code
						// search runs.
						pendingHeaderLength = header.length;
						pendingPts = header.PTS;
						pendingDts = header.DTS;
						
						// Sized for two payloads, as appended in the branch above.
						pendingVideoBuffer = new byte[1024];
						pendingVideoPackets = 0;
						pendingVideoLength = 0;
						
						System.arraycopy(payloadBuffer, 0, pendingVideoBuffer, pendingVideoLength, length);
						pendingVideoLength += length;
						
						pendingVideoPackets++;

						previousVideoPort = currentVideoPts;
						videoExtensionCount = 0;
					}
				}
				
				// Skipped when a pending buffer was just started, because this payload is already
				// stored in it.
				if (pendingVideoBuffer == null)
					appendVideoPayload(currentTrack, -1, payloadBuffer, 0, length);
			}
		}
	}

	/**
	 * Receives each transport packet's payload on the audio PID; a PES header closes the previous
	 * PES and opens a new one of the announced length.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int length, MPEG2PESPacket.PESHeader header)
	{
		if(!audioLogged)
		{
			logInfo(JSON.copyValueOf("", -45 - -1));
			audioLogged = true;
		}

		if (mapTimeToSystemTime)
		{
			if (!systemTimeMapped)
			{
				// Audio waits for the same clock mapping as video before anything is stored.
				if (header == null || !tryMapTimeToSystemTime(header.PTS, header.DTS))
					return;
			}
		}

		if(header != null)
		{
			// Writes the previous PES only if it was completely filled; a partial one is discarded
			// by the reset inside flushPendingAudio.
			flushPendingAudio(currentTrack);
			beginAudioPes(currentTrack, header.length, header.PTS, header.DTS);
		}

		// A fresh copy per packet, since audio fragments may keep a reference to it until the PES
		// is flushed.
		byte payloadBuffer[] = new byte[length];
		packet.payloadRead(payloadBuffer, 0, length);
		
		appendAudioPayload(currentTrack, packet.continuityCounter, payloadBuffer, 0, length);
	}
	
	
	/**
	 * Feeds one block of transport packets to the parser, creating it on first use; the parser
	 * then calls the listener methods above synchronously for this block.
	 */
	protected void  handleTransportStreamBlock(SocketAddress address, RTPTrack rtpTrack, final byte[] data, final int offset, final int length)
	{
		// Only while no track is known yet, the sender's host address is recorded on the session;
		// any error in doing so is ignored.
		if (this.currentTrack == null)
		{
			String ip = null;
			if (address instanceof InetSocketAddress)
			{
				InetSocketAddress socketAddress = (InetSocketAddress) address;
				try
				{
					ip = socketAddress.getAddress().getHostAddress();
					RTPStream stream = rtpTrack.getStream();
					if (stream != null)
					{
						RTPSession session = stream.getSession();
						if (session != null)
						{
							// record the sender's address on the session
							session.setIp(ip);
						}
					}
				}
				catch(Exception e) {}
			}
		}
		// Replaced on every block, so the listener callbacks always write through the track that
		// delivered the latest data.
		this.currentTrack = rtpTrack;
		
		// The parser and its listener registration are made once; PAT listening has to be on
		// before any bytes are processed or no program would ever be found.
		if (transportStream == null)
		{
			logInfo(Base64.endsWith(61 + 110, ""));
			
			transportStream = new MPEG2MPTS();
			transportStream.setHasM2TSTimeCodes(this.hasM2TSTimeCodes);
			transportStream.listen(this);
						
			// Register PAT prior to processing any data
			transportStream.startStreamPAT();
		}

		try
		{
			// A block that fails to parse is logged under the throttle and dropped, while the same
			// parser instance keeps going with the next block.
			transportStream.processNewBuffer(data, offset, length);
		}
		catch(IllegalArgumentException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.endsWith(1037 / 195, "") + e.toString());
		}
		catch(IOException e)
		{
			if (logThrottleDoLog())
				logWarn(JSON.copyValueOf("", 217 / 36) + e.toString());
		}	
		catch (Exception e)
		{
			if (logThrottleDoLog())
				logError(Base64.endsWith(994 / 172, "") + e.toString());
		}
		
	}

	/**
	 * Ties the 33-bit stream clock to the wall clock in 90 kHz ticks by copying the wall clock's
	 * bits above bit 32 into all four rollover counters; it succeeds only when no value is near a
	 * 33-bit wrap, so the high bits cannot be off by one rollover.
	 */
	private final boolean tryMapTimeToSystemTime(long pts, long dts)
	{
		boolean mapClock = false;
		
		long currentTimeMillis = System.currentTimeMillis();
		// Milliseconds times 90 gives the 90 kHz tick count used by PTS and DTS.
		long currentTimeMillis90kHz = currentTimeMillis * 90L;
		long currentTimeMillis90kHzShort = currentTimeMillis90kHz & SYSTEMTIME_ROLLOVERMASK;
		
		long originalTime = dts >= 0 ? dts : pts;
		// Equals the wall clock's high part plus the stream time, because currentTimeMillis90kHz
		// minus its own low 33 bits leaves only the bits above them.
		long offsetTimeMillis90kHz = currentTimeMillis90kHz + (originalTime - currentTimeMillis90kHzShort);
		long offsetTimeMillis90kHzShort = offsetTimeMillis90kHz & SYSTEMTIME_ROLLOVERMASK;
		 
		long rolloverWindow90kHz = systemTimeWindow * 90;
		// Each of the three values must sit at least the window away from both ends of the 33-bit
		// range; with the default window a DTS must lie between 180000 and 8589754591.
		if (originalTime >= 0 && originalTime >= rolloverWindow90kHz && originalTime <= SYSTEMTIME_ROLLOVERMASK - rolloverWindow90kHz &&
			offsetTimeMillis90kHzShort >= rolloverWindow90kHz && offsetTimeMillis90kHzShort <= SYSTEMTIME_ROLLOVERMASK - rolloverWindow90kHz &&
			currentTimeMillis90kHzShort >= rolloverWindow90kHz && currentTimeMillis90kHzShort <= SYSTEMTIME_ROLLOVERMASK - rolloverWindow90kHz)
		{
			systemTimeMapped = true;
			mapClock = true;

			// Once mapped, systemTimeMapped stays true and this method is not called again by the
			// payload handlers.
			long highTime = offsetTimeMillis90kHz & SYSTEMTIME_HIGHMASK;
			logInfo(JSON.copyValueOf("", -42 - -47) + Long.toHexString(highTime));
			videoTimestamp.setHighBits(highTime);
			frameTimestamp.setHighBits(highTime);
			ptsRollover.setHighBits(highTime);
			dtsRollover.setHighBits(highTime);
		}

		return mapClock;
	}
	
	/**
	 * Slice of a byte array; the list holding these is emptied on every frame start and flush.
	 */
	class TempChunk
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte bytes[], int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Fragment slice plus a marker value, cleared together on frame start and flush.
	 */
	class PendingFragment
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public int marker = 0;

		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.marker = 0;
		}
	}

	/**
	 * Registered on the RTCP handler in startup with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	
	/**
	 * -1 means no sync timecode, and getAdjTimecode then returns -1.
	 */
	private long syncTimecode = -1;

	private MPEG2MPTS transportStream = null;

	/**
	 * PIDs of the chosen streams, -1 when none; the filter fields below use -1 or null for "no
	 * filter".
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	private int filteredVideoPid = -1;
	private int filteredAudioPid = -1;
	private String filteredAudioLanguage = null;
	private int filteredProgramId = -1;
	/**
	 * Program whose PMT is currently being listened to.
	 */
	private ProgramAssociationTable.ProgramEntry selectedProgram = null;

	private RTPTrack currentTrack = null;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * PTS at which the current video frame began, compared with each new header to tell an
	 * extension from a new frame.
	 */
	private long previousVideoPort = -1;
	private long currentVideoPts = -1;

	private int audioCodec = -1;
	/**
	 * Announced length of the audio PES being filled, -1 when none is open; pendingFilled counts
	 * bytes stored so far.
	 */
	private int pendingLength = -1;
	private int pendingFilled = 0;
	private boolean codecConfigMissing = true;
	/**
	 * Holds the DTS, or PTS when DTS is absent, of the current audio PES; set in beginAudioPes and
	 * read by flushPendingAudio.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33); // 33 bit rolloverBits
	private RTPPacket audioPacket = new RTPPacket();
	private int headerBytesToSkip = 0;
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	private boolean codecConfigChanged = false;
	/**
	 * 0 until the first payload of an aligned PES is probed; 1 buffers the PES and splits it into
	 * frames, -1 passes its payload through as fragments.
	 */
	private int frameFitState = 0;
	private boolean audioAligned = DEFAULT_AUDIOISALIGNED;
	private boolean videoAligned = DEFAULT_VIDEOISALIGNED;
	/**
	 * Count of same-PTS headers folded into the current video frame, limited by
	 * videoExtensionCountMax.
	 */
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;
	private boolean videoFrameStarted = false;
	/**
	 * Holds payload after a new PES header in the not-aligned video mode until the start code
	 * search runs.
	 */
	private byte pendingVideoBuffer[] = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingHeaderLength = 0;
	/**
	 * Whole-PES buffer for split audio, sized pendingLength plus any carry-over placed at its
	 * start.
	 */
	private byte audioBuffer[] = null;
	/**
	 * Bytes left over after the last complete frame of a PES, prepended to the next PES in the
	 * not-aligned path.
	 */
	private byte audioCarryOver[] = null;
	/**
	 * Largest frame seen so far, used to limit how much carry-over is kept.
	 */
	private int maxFrameSize = -1;
	private boolean loggedRtpTransportStream = false;
	/**
	 * Audio continuity counter, handled like videoContinuityCounter and reset on each audio flush.
	 */
	private int expectedContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;

	private int videoCodec = -1;
	/**
	 * Sum of PES lengths for the current frame; values of 0 or less turn off the size check in
	 * flushVideoFrame.
	 */
	private int expectedVideoSize = -1;
	private int videoBytesReceived = 0;
	/**
	 * Stays true until a codec config has been written; frames are not written before that.
	 */
	private boolean codecConfigPendingVideo = true;
	/**
	 * Four 33-bit rollover counters for the frame timestamp, PTS and DTS; hasPts and hasDts tell
	 * whether the current frame carried each.
	 */
	private RolloverLong frameTimestamp = new RolloverLong(33); // 33 bit rolloverBits
	private RolloverLong ptsRollover = new RolloverLong(33); // 33 bit rolloverBits
	private boolean hasPts = false;
	private RolloverLong dtsRollover = new RolloverLong(33); // 33 bit rolloverBits
	private boolean hasDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoPacketCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingChunkCount = 0;
	private boolean pendingFlag = false;
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkSize = 0;
	/**
	 * When enabled, each H.264 or H.265 packet is held in bufferedVideoPacket until the next frame
	 * so its timecode can be adjusted.
	 */
	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	private RTPPacket bufferedVideoPacket = null;
	private long lastBufferedTimecode = -1;

	/**
	 * Descriptors per PID from the latest PMT; each key is a PID started with startStreamSCTE.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	
	private boolean videoLogged = false;
	private boolean audioLogged = false;
	private boolean requireRegistrationDescriptor = false;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private MP3HeaderData mp3Header = null;
	private byte mp3HeaderBytes[] = null;
	
	/**
	 * Settings read by startup; systemTimeMapped becomes true once tryMapTimeToSystemTime
	 * succeeds.
	 */
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;
	private boolean importAC3 = DEFAULT_IMPORTAC3;
	private boolean removeRepeatStartCodes = DEFAULT_REMOVEREPEATSTARTCODES;
	private boolean hasM2TSTimeCodes = DEFAULT_HASM2TSTIMECODES;
	
	class AC3Holder
	{
		PacketFragment fragment = null;
		long pts = -1;
		long estimatedTime = -1;
		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}
	/**
	 * AC3 frames parsed but not yet written, kept across PES packets so frames can be grouped from
	 * one key frame to the next.
	 */
	private List<AC3Holder> ac3Holders = null;
	/**
	 * True while the matching warning has not been logged yet; cleared after the first log.
	 */
	private boolean ac3HolderWarned = true;
	private boolean ac3DropWarned = true;
	
	public RTPDePacketizerMPEGTS()
	{
	}

	@Override
	public void init(RTPContext appContext, RTPDePacketizerItem dePacketizerObj)
	{
		// Only the base initialisation and a debug log; settings are read later in startup.
		super.init(appContext, dePacketizerObj);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 24 - -32));
	}

	
	/**
	 * Loads settings from the depacketizer properties, then lets the stream's own context override
	 * them, and sets the PID, program and language filters before any data is handled.
	 */
	@Override
	public void startup(RTPTrack videoTrack)
	{
		RTPDePacketizerMPEGTSContext settingsContext = new RTPDePacketizerMPEGTSContext();
		settingsContext.loadSettings(properties);
		applyContextSettings(settingsContext);
		
		// Read directly from properties, not through the settings context.
		requireRegistrationDescriptor = properties.getPropertyBoolean(Base64.endsWith(12 - 39, ""), this.requireRegistrationDescriptor);
		
		RTPStream stream = videoTrack.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext rtpRtpStreamMPEGTSContext = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applyContextSettings(rtpRtpStreamMPEGTSContext);
			
			// Each context filter returns its configured value or the stream's value as default;
			// if the context cannot be obtained the stream's values are used as they are.
			this.filteredAudioPid = rtpRtpStreamMPEGTSContext.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			this.filteredVideoPid = rtpRtpStreamMPEGTSContext.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			this.filteredProgramId = rtpRtpStreamMPEGTSContext.programIDFilter.get(stream.getMPEGTSProgramID());
			this.filteredAudioLanguage = rtpRtpStreamMPEGTSContext.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		}
		catch(Exception e)
		{
			if (stream != null)
			{
				this.filteredAudioPid = stream.getMPEGTSAudioPID();
				this.filteredVideoPid = stream.getMPEGTSVideoPID();
				this.filteredProgramId = stream.getMPEGTSProgramID();
				this.filteredAudioLanguage = stream.getMPEGTSAudioLanguage();
			}
		}

		WMSLogger wmsLogger = WMSLoggerFactory.getLogger(null);
		if(audioAligned)
			wmsLogger.info(JSON.copyValueOf("", 1073 / 166) + audioAligned);
		if(videoAligned)
			wmsLogger.info(Base64.endsWith(2 + 31, "") + videoAligned);
		if(adjustBFrameTimecodes)
			wmsLogger.info(JSON.copyValueOf("", 1378 / 248) + adjustBFrameTimecodes);
		if(dropIncompleteVideoFrames)
			wmsLogger.info(Base64.endsWith(63 - -15, ""));
		if(logIncompleteVideoFrames)
			wmsLogger.info(JSON.copyValueOf("", 1052 / 226));
		if (removeRepeatStartCodes)
			wmsLogger.info(JSON.copyValueOf("", 27 - -56));
		if (hasM2TSTimeCodes)
			wmsLogger.info(Base64.endsWith(1119 / 237, ""));
		

		// Defaults of type 8 with codec 10 for audio and type 9 with codec 7 for video;
		// pmtAvailable replaces the codecs when it creates the tracks.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		this.videoPacket.setType(9);
		this.videoPacket.setCodec(7);
		this.videoPacket.setDebugLog(debugLog);
		
		// Lets the RTCP listener ask this object for an adjusted timecode.
		this.rtcpListener.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}
	
	/**
	 * Each get returns the configured value or the current field as default, so a second call only
	 * changes settings that its context sets.
	 */
	private final void applyContextSettings(RTPDePacketizerMPEGTSContext settingsContext)
	{
		this.audioAligned = settingsContext.audioIsAligned.get(this.audioAligned);
		this.videoAligned = settingsContext.videoIsAligned.get(this.videoAligned);
		this.adjustBFrameTimecodes = settingsContext.adjustBFrameTimecodes.get(this.adjustBFrameTimecodes);
		this.dropIncompleteVideoFrames = settingsContext.dropIncompleteVideoFrames.get(this.dropIncompleteVideoFrames);
		this.logIncompleteVideoFrames = settingsContext.logIncompleteVideoFrames.get(this.logIncompleteVideoFrames);
		this.videoExtensionCountMax = settingsContext.videoExtensionCountMax.get(this.videoExtensionCountMax);
		this.mapTimeToSystemTime = settingsContext.mapTimeToSystemTime.get(this.mapTimeToSystemTime);
		this.systemTimeWindow = settingsContext.mapTimeToSystemTimeWindow.get(this.systemTimeWindow);
		this.importAC3 = settingsContext.importAC3.get(this.importAC3);
		this.removeRepeatStartCodes = settingsContext.removeRepeatStartCodes.get(this.removeRepeatStartCodes);
		this.hasM2TSTimeCodes = settingsContext.hasM2TSTimeCodes.get(this.hasM2TSTimeCodes);
	}

	@Override
	public boolean canHandle(RTPTrack videoTrack)
	{
		// Matches when the sample type, lower-cased in English rules, starts with either of two
		// prefixes; a null sample type does not match.
		String sampleType = videoTrack.getSampleType();
		if (sampleType !=null && (
							sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(27 * 33, "")) ||
									sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(39 - 40, "")) ))
			return true;
			
		return false;
	}

	@Override
	public long getAdjTimecode(RTPTrack videoTrack) 
	{
		// if we received a sync packet, adjust the timecode and return a valid value, otherwise return -1
		if(this.syncTimecode != -1L && this.rtcpHandler.isTimeSyncReady(videoTrack, this.syncTimecode))
			return this.rtcpHandler.convertTimeSyncTimecode(this.syncTimecode, videoTrack.getTimescale());
		// -1 tells the caller that no sync point is available.
		return -1L;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack videoTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, videoTrack, buffer, offset, length);
	}

	@Override
	public void shutdown(RTPTrack videoTrack)
	{
	}

	private long packetCount = 0;
	private long byteCount = 0;
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] data, final int offset, final int length)
	{
		super.handleRTPPacket(address, rtpTrack, data, offset, length);
		packetCount++;
		byteCount += length - offset;

		int startOffset = offset;
		int payloadLength = length;

		// strip the RTP header when the transport stream packets follow one
		if (data[startOffset+(hasM2TSTimeCodes?4:0)] != (byte)0x47 && length >= startOffset + TS_RTPHEADER + 188 + (hasM2TSTimeCodes?4:0) &&
			(data[startOffset+TS_RTPHEADER+(hasM2TSTimeCodes?4:0)] == (byte)0x47 &&
			data[startOffset+TS_RTPHEADER+188+(hasM2TSTimeCodes?8:0)] == (byte)0x47))
		{
			// Reached when byte 0, after an optional 4-byte M2TS timecode, is not the 0x47 sync
			// byte but bytes at 12 and 200 on are; with timecodes the second probe adds 8, one
			// 4-byte prefix per packet, since 12 + 188 + 8 is where the next 192-byte packet's
			// sync byte sits.
			payloadLength = removeRTPPadding(data, startOffset, length);
			int rtpHeaderLength = skipRTPExtensions(data, startOffset, payloadLength, TS_RTPHEADER);
			// Padding is removed before extensions are skipped, so payloadLength already excludes
			// it when the header length is subtracted.
			startOffset += rtpHeaderLength;
			payloadLength -= rtpHeaderLength;

			if (!this.loggedRtpTransportStream)
			{
				logInfo(JSON.copyValueOf("", 11 - -10));
				this.loggedRtpTransportStream = true;
			}
		}

		
		// Bare transport data reaches this call with its offset unchanged.
		handleTransportStreamBlock(address, rtpTrack, data, startOffset, payloadLength);
	}
	
	/**
	 * Writes a completely filled audio PES as one or more packets and then resets all per-PES
	 * state; a PES that is not full is discarded by the reset alone.
	 */
	private final void flushPendingAudio(RTPTrack track)
	{
		try
		{
			if (this.pendingLength > 0 && this.pendingFilled == this.pendingLength)
			{
				int timescale = track.getTimescale();
				// Ticks to milliseconds: 180000 ticks at a 90000 timescale give 2000 ms.
				long audioTimestamp = Math.round(videoTimestamp.get() * 1000.0 / timescale);

				// Not-aligned audio: the PES is scanned for whole frames, each written with its
				// own timecode and any unused tail saved as carry-over.
				if (!audioAligned && (audioBuffer != null))
				{
					// Add the carry over to the buffer being processed
					if (audioCarryOver != null)
					{
						try
						{
							// appendAudioPayload placed the PES bytes after room for the
							// carry-over, so it is copied into the front of the same buffer.
							System.arraycopy(audioCarryOver, 0, audioBuffer, 0, audioCarryOver.length);
						}
						catch(Exception e) {}

						audioCarryOver = null;
					}

					// find the first audio header
					int bufferOffset = 0;
					int bytesUsed = 0;

					long currentAudioStamp = videoTimestamp.get();
					
					// AAC: slides one byte at a time until an ADTS header decodes with a positive
					// size.
					if (audioCodec == 10)
					{
						int frameCount = 0;
						
						while (true)
						{
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, bufferOffset);
							if (frame == null)
							{
								bufferOffset++;
								continue;
							}
							
							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								bufferOffset++;
								continue;
							}

							// A frame needs its end plus two more bytes inside the buffer so the
							// next sync word can be checked; otherwise the scan stops and the
							// frame stays in the carry-over.
							if ((bufferOffset + frameSize) + 2 >= audioBuffer.length)
								break;

							// only accept the frame when another ADTS sync word follows it
							if (((audioBuffer[(bufferOffset + frameSize) + 0] & 0xFF) == 0xFF) &&
								((audioBuffer[(bufferOffset + frameSize) + 1] & 0xF0) == 0xF0))
							{
								// The codec config is rewritten when the first frame is seen or
								// when sample rate or channel index change.
								boolean writeAudioConfig = false;
								if (lastRateIndex >= 0)
									writeAudioConfig = !AACUtils.compareFrameParams(audioBuffer, bufferOffset, lastRateIndex, lastChannelIndex);
								else
									writeAudioConfig = true;
								
								// The ADTS header is 7 bytes, plus 2 more when a CRC is present,
								// and that header is cut from the frame written.
								int headerSize = frame.isErrorBitsAbsent() ? 0 : 2;
								
								if (writeAudioConfig)
								{
									lastRateIndex = frame.getRateIndex();
									lastChannelIndex = frame.getChannelIndex();
									
									byte codecBytes[] = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, codecBytes, 0);
									audioTrack.setCodecConfig(codecBytes);
									track.getStream().resetSentMetadataFlag();
									this.codecConfigChanged = true;
								}
								
								// Every frame gets its own timecode from the running sample clock,
								// not from the PES time alone.
								audioTimestamp = Math.round(currentAudioStamp * 1000.0 / timescale);
								if (this.codecConfigChanged)
								{
									if (this.audioCodec == 10)
									{
										byte codecConfigBytes[] = this.audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(Base64.endsWith(3 * 43, "")
													+ DebugUtils.formatBytesShort(codecConfigBytes));
										RTPUtils.writeCodecConfig(this.audioTrack, audioTimestamp, codecConfigBytes);
									}
									this.codecConfigChanged = false;											
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimestamp);
								// Fragment refers into audioBuffer, which is why a new buffer is
								// made per PES instead of reused.
								PacketFragment audioFragment = new PacketFragment(audioBuffer, bufferOffset + (7 + headerSize), frameSize - (7 + headerSize));
								audioPacket.addFragment(audioFragment);
								audioPacket.write(audioTrack, audioTimestamp);
								
								// Advances by the frame's duration in timescale units: 1024
								// samples at 48000 Hz with a 90000 timescale add 1920 ticks.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									currentAudioStamp += (long)(frame.getSampleCount() * timescale / sampleRate);
								else
									currentAudioStamp += (long)frame.getSampleCount();
								
								bufferOffset += frameSize;
								bytesUsed = bufferOffset;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								
								frameCount++;
							}
							else
							{
								bufferOffset++;
							}
	
							// Fewer than 7 bytes cannot hold another ADTS header.
							if (bufferOffset >= audioBuffer.length - 7)
								break;
						}
						
					}
					else if (audioCodec == 2)
					{
						// MP3: frames are counted as frameSize plus the 4 header bytes; the header
						// is decoded from a 4-byte copy at the scan position.
						int frameCount = 0;
						
						while (bufferOffset + 4 < audioBuffer.length)
						{
							if (this.mp3Header == null)
							{
								this.mp3Header = new MP3HeaderData();
								this.mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(audioBuffer, bufferOffset, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
							}
							catch(Exception e) {}
							
							int syncLower = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
							if (syncLower == 0)
							{
								bufferOffset++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(syncLower, 0, this.mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
							if (frameSize <= 0)
							{
								bufferOffset++;
								continue;
							}
								
							// A frame running past the buffer ends the scan once a frame has been
							// found; before that the scan keeps moving byte by byte.
							if ((bufferOffset + frameSize + 4) > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								bufferOffset++;
							}
							else
							{
								audioTimestamp = Math.round(currentAudioStamp * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimestamp);
								PacketFragment audioFragment = new PacketFragment(audioBuffer, bufferOffset, frameSize + 4);
								audioPacket.addFragment(audioFragment);
								audioPacket.write(audioTrack, audioTimestamp);
							
								int frequency = MP3BufferedDecoder.frequency(this.mp3Header);
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(this.mp3Header);

								if (frequency > 0)
									currentAudioStamp += (long)(samples_per_frame * timescale / frequency);
								else
									currentAudioStamp += (long)samples_per_frame;
								
								bufferOffset += (frameSize + 4);
								bytesUsed = bufferOffset;

								maxFrameSize = Math.max(maxFrameSize, frameSize);
								
								frameCount++;
							}
						}
					}
					else if (audioCodec == 1)
					{
						// AC3: frames are queued instead of written; only the first frame of this
						// PES gets the PES time, later ones get -1 and rely on estimates.
						boolean noSyncFrame = true;
						int frameCount = 0;
						
						while (bufferOffset + 8 < audioBuffer.length)
						{
							// Each decode is given the remaining length so it cannot read past the
							// buffer.
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, bufferOffset, audioBuffer.length-bufferOffset);
							if (frame == null)
							{
								bufferOffset++;
								continue;
							}
							
							int frameSize = frame.getFrameSize();
							if (frameSize <= 0)
							{
								bufferOffset++;
								continue;
							}
								
							if ((bufferOffset + frameSize) > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								bufferOffset++;
							}
							else
							{
								audioTimestamp = Math.round(currentAudioStamp * 1000.0 / timescale);
								
								AC3Holder ac3Holder = new AC3Holder();
								ac3Holder.fragment = new PacketFragment(audioBuffer, bufferOffset, frameSize);
								ac3Holder.pts = noSyncFrame ? currentAudioStamp : -1;
								ac3Holder.keyFrame = frame.isKeyFrame();
								ac3Holder.samplesPerFrame = frame.getSamplesPerFrame();
								ac3Holder.sampleRate = frame.getSampleRate();
								noSyncFrame = false;
								
								if (ac3Holders == null)
									ac3Holders = new ArrayList<AC3Holder>();
								ac3Holders.add(ac3Holder);
								
								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
									
								if (sampleRate > 0)
									currentAudioStamp += (long)(samplesPerFrame * timescale / sampleRate);
								else
									currentAudioStamp += (long)samplesPerFrame;
								
								bufferOffset += frameSize;
								bytesUsed = bufferOffset;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								
								frameCount++;
							}
						}
						
						long keyFrameTimestamp = -1;
						long nextTimestamp = -1;
						
						// Grouping runs only while more than 7 frames are queued; a group runs
						// from a key frame up to the next key frame and is written as one packet.
						while (ac3Holders.size() > 7)
						{
							AC3Holder ac3Holder = ac3Holders.get(0);
							// Leading frames that are not key frames are dropped; the time just
							// after the first dropped frame with a PTS is kept as a fallback
							// timestamp.
							if (!ac3Holder.keyFrame)
							{
								while(ac3Holders.size() > 0)
								{
									// remember the time following the skipped frame
									if (keyFrameTimestamp < 0 && ac3Holder.pts >= 0)
										keyFrameTimestamp = ac3Holder.pts + (ac3Holder.samplesPerFrame * timescale / ac3Holder.sampleRate);
									
									// skip holder
									ac3Holders.remove(0);
									if (ac3Holders.size() <= 0)
									{
										ac3Holder = null;
										break;
									}
									
									// try to get the first keyframe
									ac3Holder = ac3Holders.get(0);
									if (ac3Holder.keyFrame)
										break;
								}
							}
							
							if (ac3Holder == null)
								break;
							
							// get the PTS for the first frame in this frame
							if (nextTimestamp < 0 && ac3Holder.pts >= 0)
								nextTimestamp = ac3Holder.pts;
							
							// find the next keyframe
							int packetFrameCount = 0;
							// Searches for the next key frame; if none is queued yet, the group is
							// left for a later PES.
							for(packetFrameCount = 1; packetFrameCount < ac3Holders.size(); packetFrameCount++)
							{
								AC3Holder ac3FrameHolder = ac3Holders.get(packetFrameCount);
								if (ac3FrameHolder.keyFrame)
									break;

								if (nextTimestamp < 0 && ac3FrameHolder.pts >= 0)
									nextTimestamp = ac3FrameHolder.pts;
							}

							if (packetFrameCount >= ac3Holders.size())
								break;
							
							AC3Holder ac3FrameHolder = ac3Holders.get(packetFrameCount);
							
							// Time order for the group: a PTS from any frame in it, else the time
							// after skipped frames, else the estimate left by the previous group.
							long currentStamp = -1;

							// give priority to the timestamp of the frames in this packet
							if (currentStamp < 0 && nextTimestamp >= 0)
								currentStamp = nextTimestamp;
							
							// then the time following skipped frames
							if (currentStamp < 0 && keyFrameTimestamp >= 0)
								currentStamp = keyFrameTimestamp;
							
							// if we don't have a timecode use the estimated time
							if (currentStamp < 0 && ac3Holder.estimatedTime >= 0)
								currentStamp = ac3Holder.estimatedTime;

							// only write the packet when a timestamp was found 
							if (currentStamp >= 0)
							{
								// e.g. queue K a b K c d e f: the group K a b is written, three
								// frames are removed, and five remain, which stops the loop.
								audioTimestamp = Math.round(currentStamp * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimestamp);
								
								// write the audio
								for(int i = 0; i < packetFrameCount; i++)
								{
									AC3Holder deActive = ac3Holders.get(i);
									audioPacket.addFragment(deActive.fragment);
								}
								// The next key frame then receives an estimated time: this group's
								// time plus one frame duration of its first frame.
								audioPacket.write(audioTrack, audioTimestamp);
								
								// set the estimate for the next keyframe
								ac3FrameHolder.estimatedTime = currentStamp + (ac3Holder.samplesPerFrame * timescale / ac3Holder.sampleRate);
							}
							else if (ac3DropWarned)
							{
								logWarn(JSON.copyValueOf("", 1334 / 252));
								ac3DropWarned = false;
							}
							
							// remove the frames used in this packet 
							for(int i = 0; i < packetFrameCount; i++)
							{
								ac3Holders.remove(0);
							}
						}
						
						// Keeps at most 50 queued frames by dropping the oldest, with a single
						// warning.
						while (ac3Holders.size() > 50)
						{
							ac3Holders.remove(0);
							if (ac3HolderWarned)
							{
								logWarn(Base64.endsWith(19 * 37, ""));
								ac3HolderWarned = false;
							}
						}
					}
					
					// The unused tail becomes carry-over only if it is no longer than three of the
					// largest frames seen, or no frame size is known yet; with a largest frame of
					// 400 bytes up to 1200 bytes are kept.
					int newCarryOverSize = audioBuffer.length - bytesUsed;
					if ((newCarryOverSize > 0) && (maxFrameSize <= 0 || newCarryOverSize <= maxFrameSize*3))
					{
						byte pendingCarryOver[] = new byte[newCarryOverSize];
						try
						{
							System.arraycopy(audioBuffer, bytesUsed, pendingCarryOver, 0, pendingCarryOver.length);
						}
						catch(Exception e) {}
						
						audioCarryOver = pendingCarryOver;
					}

					audioBuffer = null;
				}

				// Cleared once the codec is not AAC or the AAC track has a codec config; aligned
				// frames are not written while it is set.
				if(codecConfigMissing)
				{
					if(!(this.audioCodec == 10 && audioTrack.isCodecConfig() == false))
						codecConfigMissing = false;
				}
	
				// A config change found while probing aligned AAC is written here, before the
				// frames of this PES.
				if (this.codecConfigChanged)
				{
					if (this.audioCodec == 10)
					{
						byte codecConfigBytes[] = this.audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(Base64.endsWith(1318 / 248, "")
										+ DebugUtils.formatBytesShort(codecConfigBytes));
						RTPUtils.writeCodecConfig(this.audioTrack, audioTimestamp, codecConfigBytes);
					}
					this.codecConfigChanged = false;
				}
		
				// Aligned audio: either the collected fragments go out as one packet, or the
				// buffered PES is split frame by frame.
				if(!codecConfigMissing && audioAligned)
				{
					// No buffer means the PES went through the fragment path, so audioPacket
					// already holds its payload without headers.
					if(audioBuffer == null)
					{
						if (debugLog)
							logDebug(Base64.endsWith(43 * 33, "") + audioTimestamp);
						
						audioPacket.setTimecode(audioTimestamp);
						audioPacket.write(audioTrack, audioTimestamp);
					}
					else
					{
						// Buffered path: frames are cut from the start of the PES and timed by the
						// sample clock, starting from the PES time.
						long currentAudioStamp = videoTimestamp.get();
						int packetOffset = 0;
						int packetLength = this.pendingFilled;
						if (audioCodec == 10)
						{
							// The 7-byte ADTS header is stepped over before the size check, so the
							// remaining payload is compared with size minus 7.
							while (packetLength > 7)
							{
								// calculate proper audio timestamp for either next frame or current frame
								audioTimestamp = Math.round(currentAudioStamp * 1000.0 / timescale);
								AACFrame aacFrame = AACUtils.decodeFrame(this.audioBuffer, packetOffset);
								if(aacFrame != null)
								{
									packetOffset += 7; 
									packetLength -= 7;
								}
								else
									break;

								int bufferHeaderSize = aacFrame.getSize();
								if ((bufferHeaderSize <= 7) || (packetLength < (bufferHeaderSize-7)))
									break;
								else if (debugLog)
									logDebug(Base64.endsWith(190 / 48, "") + audioTimestamp);

								// The CRC bytes, when present, follow the 7 header bytes and are
								// left out of the fragment.
								int headerSize = aacFrame.isErrorBitsAbsent() ? 0 : 2;
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimestamp);
								PacketFragment audioFragment = new PacketFragment(audioBuffer, packetOffset + headerSize, bufferHeaderSize - 7 - headerSize);
								audioPacket.addFragment(audioFragment);
								audioPacket.write(audioTrack, audioTimestamp);

								packetLength -= (bufferHeaderSize-7);
								packetOffset += (bufferHeaderSize-7);
								
								if (packetLength <= 0)
									break;
								
								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									currentAudioStamp += (long)(aacFrame.getSampleCount() * timescale / sampleRate);
								else
									currentAudioStamp += (long)aacFrame.getSampleCount();
							}
							
						} 
						else if (audioCodec == 2)
						{
							// Unlike the not-aligned scan, the first position without an MP3 sync
							// ends the loop.
							while (packetOffset + 4 < audioBuffer.length)
							{
								if (this.mp3Header == null)
								{
									this.mp3Header = new MP3HeaderData();
									this.mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(audioBuffer, packetOffset, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
								}
								catch(Exception e) {}
								
								int syncLower = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
								if (syncLower == 0)
									break;
							
								MP3BufferedDecoder.decodeHeader(syncLower, 0, this.mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
								if (frameSize <= 0 || (packetOffset + frameSize + 4) > audioBuffer.length)
									break;
							
								audioTimestamp = Math.round(currentAudioStamp * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimestamp);

								PacketFragment audioFragment = new PacketFragment(audioBuffer, packetOffset, frameSize + 4);
								audioPacket.addFragment(audioFragment);
								audioPacket.write(audioTrack, audioTimestamp);

								int frequency = MP3BufferedDecoder.frequency(this.mp3Header);
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(this.mp3Header);

								if (frequency > 0)
									currentAudioStamp += (long)(samples_per_frame * timescale / frequency);
								else
									currentAudioStamp += (long)samples_per_frame;

								packetLength -= (frameSize + 4);
								packetOffset += (frameSize + 4);
								
								if (packetLength <= 0)
									break;
							}
						}
						else if (audioCodec == 1)
						{
							// AC3 frames are written one by one here, without the key-frame
							// grouping used in the not-aligned path.
							while (packetOffset + 8 < audioBuffer.length)
							{
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(this.audioBuffer, packetOffset, audioBuffer.length-packetOffset);
								if (ac3Frame == null)
									break;
								
								int frameSize = ac3Frame.getFrameSize();
								if (frameSize <= 0 || (packetOffset + frameSize) > audioBuffer.length)
									break;
							
								audioTimestamp = Math.round(currentAudioStamp * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimestamp);

								PacketFragment audioFragment = new PacketFragment(audioBuffer, packetOffset, frameSize);
								audioPacket.addFragment(audioFragment);
								audioPacket.write(audioTrack, audioTimestamp);

								int sampleRate = ac3Frame.getSampleRate();
								int samplesPerFrame = ac3Frame.getSamplesPerFrame();
								
								if (sampleRate > 0)
									currentAudioStamp += (long)(samplesPerFrame * timescale / sampleRate);
								else
									currentAudioStamp += (long)samplesPerFrame;

								packetLength -= frameSize;
								packetOffset += frameSize;
								
								if (packetLength <= 0)
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		// Reset runs after both success and any caught exception, so the next PES always starts
		// from an empty state.
		this.pendingLength = -1;
		this.pendingFilled = 0;

		this.audioPacket.clearFragments();
		this.frameFitState = 0;
		this.audioBuffer = null;
		this.expectedContinuityCounter = -1;
		this.audioContinuityOk = true;
	}

	/**
	 * Writes the assembled video frame, or drops it when its size differs from the PES lengths or
	 * continuity was broken with dropping enabled; per-frame state is reset in every case.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{
		try
		{
			// The size test applies only when an expected size is known, i.e. in aligned mode with
			// a non-zero PES length.
			if((expectedVideoSize > 0 && videoBytesReceived != expectedVideoSize) || (dropIncompleteVideoFrames && !videoContinuityOk))
			{
				if(logIncompleteVideoFrames)
					logWarn(JSON.copyValueOf("", 38 - 17)
								+ videoBytesReceived
								+ ""
								+ expectedVideoSize
								+ ""
								+ videoContinuityOk
								+ Base64.endsWith(86 - 2, "")
								+ frameTimestamp.get());
			}
			else
			{
				int timescale = track.getTimescale();
				
				// Uses the frame time, the DTS when present; with both PTS and DTS the timecode is
				// the DTS and the offset is the difference, e.g. DTS 900000 and PTS 903600 at
				// 90000 give 10000 ms and a 40 ms offset.
				long videoTimecode = Math.round(frameTimestamp.get() * 1000.0 / timescale);
				long timeOffset = 0;
				if (hasDts && hasPts)
				{
					long ptsTimestamp = Math.round(ptsRollover.get() * 1000.0 / timescale);
					long dtsTimestamp = Math.round(dtsRollover.get() * 1000.0 / timescale);

					videoTimecode = dtsTimestamp;
					timeOffset = ptsTimestamp - dtsTimestamp;
				}
				
				
				// Codecs 7 and 12, whose config is built from H.264 and H.265 parameter sets
				// below, are converted from start codes to length prefixes.
				if (this.videoCodec == 7 || videoCodec == 12)
				{
					// replace the start codes with four-byte NAL unit lengths
					normalizeStartCodes(videoPacket);
				}

				
				// Until a codec config is found, the track's own config is tried first and then
				// one built from parameter sets in this frame; frames seen before that are not
				// written.
				if (codecConfigPendingVideo)
				{
					byte codecConfigBytes[] = null;
					
					switch (this.videoCodec)
					{
						case 7:
							
							codecConfigBytes = videoTrack.getCodecConfig();
							if (codecConfigBytes == null)
							{
								RTPPacketCodecConfigInfo h264CodecConfigInfo = this.videoPacket.getH264CodecConfigInfo(videoTrack);
								if (h264CodecConfigInfo != null)
								{
									byte profileLevelIdBytes[] = track.getProfileLevelIdBytes();
									
									codecConfigBytes = RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, profileLevelIdBytes);
									if (debugLog)
										logWarn(JSON.copyValueOf("", 53 - 15) + DebugUtils.formatBytesShort(codecConfigBytes));
								}
							}
							break;
						case 10:
							
							codecConfigBytes = MPEG4Utils.extractCodecBytes(this.videoPacket);
							
							break;
						case 12:
							
							codecConfigBytes = videoTrack.getCodecConfig();
							if (codecConfigBytes == null)
							{
								RTPPacketCodecConfigInfo h265CodecConfigInfo = this.videoPacket.getH265CodecConfigInfo(videoTrack);
								if (h265CodecConfigInfo != null)
								{
									track.getProfileLevelIdBytes();
									
									codecConfigBytes = H265Utils.codecConfigInfoToHVCC(h265CodecConfigInfo);
									if (debugLog)
										logWarn(Base64.endsWith(908 / 155, "") + DebugUtils.formatBytesShort(codecConfigBytes));
								}
							}
							break;
						case 11:
							
							codecConfigBytes = MPEG2Utils.extractCodecBytes(this.videoPacket);

							break;
					}		
					
					if (codecConfigBytes != null)
					{
						videoTrack.setCodecConfig(codecConfigBytes);
						track.getStream().resetSentMetadataFlag();
	
						// Config is written with this frame's timecode and the stream's metadata
						// flag reset, so it is sent again.
						RTPUtils.writeCodecConfig(videoTrack, this.videoCodec, videoTimecode, codecConfigBytes);
						codecConfigPendingVideo = false;
					}
				}

				if (!codecConfigPendingVideo) 
				{
					if (debugLog)
						logInfo(Base64.endsWith(697 / 157, "") + videoTimecode);
					
					this.videoPacket.setTimecode(videoTimecode);
					this.videoPacket.setTimeoffset(timeOffset);
					
					// Each H.264 or H.265 packet is held back one frame: when the new decode time
					// is earlier than the held one, the held packet is moved to the midpoint and
					// its offset keeps its presentation time.
					if ((videoCodec == 7 || videoCodec == 12) && adjustBFrameTimecodes)
					{
						if (bufferedVideoPacket != null)
						{
							long bufferedTimecode = bufferedVideoPacket.getTimecode();
							if (videoTimecode < bufferedTimecode)
							{
								// e.g. last written 1000, held 1080, new 1040: the held packet
								// gets 1020 with offset 60, so it still presents at 1080.
								long adjustedTimecode = (videoTimecode + lastBufferedTimecode)/2;
								long adjustedTimeOffset = bufferedTimecode - adjustedTimecode;
								bufferedVideoPacket.setTimecode(adjustedTimecode);
								bufferedVideoPacket.setTimeoffset(adjustedTimeOffset);
							}
							
							lastBufferedTimecode = Math.max(lastBufferedTimecode, (long)this.bufferedVideoPacket.getTimecode());
							this.bufferedVideoPacket.write(videoTrack, this.bufferedVideoPacket.getTimecode());
							
						}
						// A copy is kept because videoPacket is cleared at the end of this method.
						this.bufferedVideoPacket = this.videoPacket.clone();
					}
					else
					{
						// Other codecs go out immediately; MPEG-4 formatting may reject the
						// packet, and MPEG-2 formatting returns a list of packets, where an empty
						// list writes nothing.
						boolean useRTPPacket = true;
						
						this.videoPacket.setTimecodeMillis(videoTimecode);
						
						List<RTPPacket> rtpPacketList = null;
						switch(this.videoCodec)
						{
							case 10:
								useRTPPacket = MPEG4Utils.formatPacket(this.videoPacket, null);

								break;
							case 11:
								
								rtpPacketList = MPEG2Utils.formatPacket(this.videoPacket, videoTimecode);
								useRTPPacket = (rtpPacketList.size() > 0);
								break;
						}
						if (useRTPPacket)
						{
							if (rtpPacketList != null)
							{
								for(RTPPacket rtpPacket : rtpPacketList)
								{
									rtpPacket.setFixH264WrappingProblems(false);
									rtpPacket.write(videoTrack, rtpPacket.getTimecodeMillis());
								}
							}
							else
							{
								this.videoPacket.setFixH264WrappingProblems(false);
								this.videoPacket.write(videoTrack, this.videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			if (this.logThrottle.doLog())
				logError(Base64.endsWith(1528 / 225, "") 	+ track.getTrackId() + 			JSON.copyValueOf("", 98 + 28), e);
		}
		// Per-frame state is cleared even when the frame was dropped or writing failed.
		expectedVideoSize = -1;
		videoBytesReceived = 0;
		this.videoPacketCount = 0;
		
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingChunkCount = 0;
		tempChunks.clear();
		tempChunkSize = 0;
		this.videoContinuityCounter = -1;
		this.videoContinuityOk = true;
	}

	/**
	 * Opens an audio PES of the given length; a length of 0 makes appendAudioPayload clip every
	 * payload to 0 bytes and flush straight away, which only resets.
	 */
	private final void beginAudioPes(RTPTrack audioTrack, int pesLength, long pts, long dts)
	{
		pendingLength = pesLength;
		pendingFilled = 0;
		
		// For AAC the 7-byte ADTS header is skipped in the pass-through path.
		headerBytesToSkip = (audioCodec == 10) ? 7 : 0;
		audioPacket.clearFragments();
		videoTimestamp.set(dts >= 0 ? dts : pts); // use DTS, falling back to PTS if not available
		frameFitState = 0;
		audioBuffer = null;
	}
	
	/**
	 * e.g. a frame begun with PES length 2000 and extended by 1500 expects 3500 bytes.
	 */
	private final void extendVideoLength(RTPTrack videoTrack, int pesLength)
	{
		expectedVideoSize += pesLength;
	}
	
	/**
	 * Resets the frame and takes its timing; when both PTS and DTS are negative the frame
	 * timestamp keeps the previous frame's value, while hasPts and hasDts go false.
	 */
	private final void beginVideoFrame(RTPTrack videoTrack, int pesLength, long pts, long dts)
	{
		expectedVideoSize = pesLength;
		videoBytesReceived = 0;
		
		videoPacket.clearFragments();
		videoPacketCount = 0;

		if(dts >= 0 || pts >= 0)
			frameTimestamp.set(dts >= 0 ? dts : pts); // use DTS, falling back to PTS if not available

		hasPts = false;
		if(pts >= 0)
		{
			ptsRollover.set(pts);
			hasPts = true;
		}

		hasDts = false;
		if(dts >= 0)
		{
			dtsRollover.set(dts);
			hasDts = true;
		}
		
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingChunkCount = 0;
		tempChunks.clear();
		tempChunkSize = 0;
	}

	/**
	 * Adds one payload to the open audio PES, probing the first payload of an aligned PES to
	 * choose between buffering and pass-through, and flushes when the announced length is reached.
	 */
	private final void appendAudioPayload(RTPTrack track, int mpegtsContinuityCounter, byte[] buffer, int bufferOffset, int bufferLength)
	{
		if (mpegtsContinuityCounter >= 0) 
		{
			if (expectedContinuityCounter >= 0) 
			{
				if (expectedContinuityCounter % 16 != mpegtsContinuityCounter) 
					audioContinuityOk = false;
				expectedContinuityCounter++;
			} 
			else 
			{
				expectedContinuityCounter = mpegtsContinuityCounter + 1;
				audioContinuityOk = true;
			}
		}
		
		// Payload arriving with no PES open (pendingLength -1) or before the audio track exists is
		// ignored.
		if(audioTrack != null && pendingLength >= 0)
		{
			// Bytes beyond the announced length are cut: with length 500, 400 filled and a
			// 184-byte payload, only 100 bytes are used.
			if(pendingFilled + bufferLength > pendingLength)
				bufferLength = pendingLength - pendingFilled;
			int length = bufferLength;

			int offset = bufferOffset;
			// Probing happens only on the first payload of a PES, when pendingFilled is 0 and
			// enough bytes for a header are present.
			if (audioAligned) //only probe for codec information if the audio is aligned
			{
				if (audioCodec == 10)
				{
					boolean writeAudioConfig = false;

					AACFrame aacFrame = null;
					if (pendingFilled == 0 && length >= 7)
					{
						aacFrame = AACUtils.decodeFrame(buffer, offset);
						if (lastRateIndex >= 0)
							writeAudioConfig = !AACUtils.compareFrameParams(buffer, offset, lastRateIndex, lastChannelIndex);
						else
							writeAudioConfig = true;

						headerBytesToSkip = 7;
						if (aacFrame != null)
							headerBytesToSkip += aacFrame.isErrorBitsAbsent() ? 0 : 2;
					}
				
					if (frameFitState == 0 && aacFrame != null)
					{
						// A PES longer than its first frame is buffered and split later; otherwise
						// the payload passes through as fragments.
						frameFitState = (pendingLength > aacFrame.getSize()) ? 1 : -1;
					}
				
					if (writeAudioConfig && aacFrame != null)
					{
						lastRateIndex = aacFrame.getRateIndex();
						lastChannelIndex = aacFrame.getChannelIndex();
	
						byte codecBytes[] = new byte[2];
						AACUtils.encodeAACCodecConfig(aacFrame, codecBytes, 0);
						audioTrack.setCodecConfig(codecBytes);
						track.getStream().resetSentMetadataFlag();
						this.codecConfigChanged = true;
					}
				} 
				else if (audioCodec == 2)
				{
					if (pendingFilled == 0 && length >= 4)
					{
						if (this.mp3Header == null)
						{
							this.mp3Header = new MP3HeaderData();
							this.mp3HeaderBytes = new byte[4];
						}

						try
						{
							System.arraycopy(buffer, offset, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
						}
						catch(Exception e) {}
						
						int syncLower = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
						if (syncLower != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncLower, 0, this.mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
							// For MP3 the frame span compared includes the 4 header bytes, as in
							// flushPendingAudio.
							frameFitState = (pendingLength > (frameSize + 4)) ? 1 : -1;
						}
					}
				}
				else if (audioCodec == 1)
				{
					if (pendingFilled == 0 && length >= 8)
					{
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(buffer, offset, length-offset);
						if (ac3Frame != null)
						{
							ac3Frame.getFrameSize();
							// Any decodable AC3 frame selects the buffered path.
							frameFitState = 1;
						}
					}
				}
			} 
			
			// Not-aligned audio is always buffered; aligned audio only when the probe chose
			// splitting.
			if (!audioAligned || frameFitState > 0)
			{
				int carryOverLength = (audioCarryOver != null) ? audioCarryOver.length : 0;
				// The buffer is made on the first stored payload and later payloads fill it at
				// carryOverLength plus pendingFilled.
				if (audioBuffer == null)
					audioBuffer = new byte[pendingLength + carryOverLength];
				
				try
				{
					System.arraycopy(buffer, bufferOffset, audioBuffer, carryOverLength + pendingFilled, bufferLength);
				}
				catch(Exception e) {}
			}
			else
			{
				// Pass-through: header bytes are skipped across payloads if the first one is
				// shorter than the header.
				if (headerBytesToSkip > 0)
				{
					if (headerBytesToSkip <= length)
					{
						length -= headerBytesToSkip;
						offset += headerBytesToSkip;
						headerBytesToSkip = 0;
					}
					else
					{
						headerBytesToSkip -= length;
						offset += length;
						length = 0;
					}
				}
				
				if (length > 0)
				{
					PacketFragment audioFragment = new PacketFragment(buffer, offset, length);
					audioPacket.addFragment(audioFragment);
				}
			}
			
			// Counted with the clipped length, so the PES completes exactly when the announced
			// length is reached.
			this.pendingFilled += bufferLength;
			if(this.pendingFilled == this.pendingLength)
				flushPendingAudio(track);
		}
	}
	
	/**
	 * Caller must keep offset + 2 inside the buffer; the normalizeStartCodes scan checks this
	 * before calling.
	 */
	private final boolean hasStartCodeAt(byte buffer[], int offset)
	{
		boolean h264StartCode = false;
		if ((buffer[offset+0] == 0x00) &&
			(buffer[offset+1] == 0x00) && 
			(buffer[offset+2] == 0x01))
		{
			h264StartCode = true;
		}
		return h264StartCode;
	}

	// Replaces every start code with the four-byte length of the NAL unit that follows it
	private final void normalizeStartCodes(RTPPacket videoPacket)
	{
		// len totals the fragment bytes before the current one; the startPrefix values mark where
		// the previous start code sits so its four bytes can be overwritten once the next start
		// code or the packet end gives the NAL length.
		int len = 0;
		int startPrefixOffset = -1;
		int startPrefixInnerOffset = -1;
		int startPrefixBufferOffset = -1;
		byte startPrefixBuffer[] = null;
		
		for(IPacketFragment videoFragment : videoPacket.getFragments())
		{
			byte buffer[] = videoFragment.getBuffer();
			int bufferOffset = videoFragment.getOffset();
			int bufferLength = videoFragment.getLen();
			
			boolean updatedBuffer = false;
			
			int packetLength = 0;
			// Stepping by three works because every three-byte start code 00 00 01 has a byte of 0
			// or 1 in any window of three; such a byte triggers a look back of up to two
			// positions.
			while(packetLength < bufferLength)
			{
				if ((buffer[bufferOffset + packetLength + 0] & 0xFF) <= 0x01)
				{
					// step back up to two bytes to find the beginning of a 0x00 0x00 0x01 sequence
					int innerOffset = packetLength;
					boolean foundStartSequence = false;
					int searchCount = 0;
					// Walks back only over bytes of 0 or 1, and at most two steps, to find where
					// the sequence begins.
					while((buffer[bufferOffset + innerOffset] & 0xFF) <= 0x01)
					{
						if (innerOffset < bufferLength-2)
						{
							if (hasStartCodeAt(buffer, bufferOffset + innerOffset))
							{
								foundStartSequence = true;
								break;
							}
						}
						
						searchCount++;
						if (searchCount > 2 || innerOffset <= 0)
							break;
						
						innerOffset--;
					}
					
					if (foundStartSequence)
					{
						// a preceding zero byte makes it a four-byte start code
						boolean badStartSequence = true;
						// A zero before the three bytes already forms a four-byte start code, so
						// no byte needs inserting.
						if (innerOffset > 0 && buffer[bufferOffset + innerOffset - 1] == 0x00)
						{
							innerOffset--;
							badStartSequence = false;
						}
						
						if (removeRepeatStartCodes)
						{
							// When another start code immediately follows, this one is removed by
							// copying the fragment without its 3 or 4 bytes.
							int extraCount = badStartSequence ? 3 : 4;
							if ((buffer.length > (bufferOffset + innerOffset + extraCount)) && 
								hasStartCodeAt(buffer, (bufferOffset + innerOffset + extraCount)+(badStartSequence ? 0 : 1)))
							{
								int newBufferLength = bufferLength - extraCount;
								byte newBuffer[] = new byte[newBufferLength];
								int newBufferOffset = 0;
								
								if (innerOffset > 0)
								{
									try
									{
										System.arraycopy(buffer, bufferOffset, newBuffer, newBufferOffset, innerOffset);
									}
									catch(Exception e) {}
									newBufferOffset += innerOffset;
								}
								
								try
								{
									System.arraycopy(buffer, bufferOffset + innerOffset + extraCount, newBuffer, newBufferOffset, bufferLength-innerOffset-extraCount);
								}
								catch(Exception e) {}
								
								buffer = newBuffer;
								bufferOffset = 0;
								bufferLength = newBufferLength;
								updatedBuffer = true;
							}
						}

						// write the length of the previous NAL unit over its start code
						if (startPrefixOffset >= 0)
							BufferUtils.intToByteArray(len + innerOffset - (startPrefixOffset + startPrefixInnerOffset) - 4, startPrefixBuffer, startPrefixBufferOffset + startPrefixInnerOffset, 4);
		
						// rewrite the 0 0 1 to 0 0 0 1 (add extra zero)
						if (badStartSequence)
						{
							// A three-byte start code becomes four bytes by inserting a zero, so
							// the fragment is copied into an array one byte longer.
							int newBufferLength = bufferLength + 1;
							byte newBuffer[] = new byte[newBufferLength];
							int newBufferOffset = 0;
							
							if (innerOffset > 0)
							{
								try
								{
									System.arraycopy(buffer, bufferOffset, newBuffer, newBufferOffset, innerOffset);
								}
								catch(Exception e) {}
								newBufferOffset += innerOffset;
							}
							
							newBuffer[newBufferOffset] = 0x00;
							newBufferOffset += 1;
							
							try
							{
								System.arraycopy(buffer, bufferOffset + innerOffset, newBuffer, newBufferOffset, bufferLength-innerOffset);
							}
							catch(Exception e) {}
							
							buffer = newBuffer;
							bufferOffset = 0;
							bufferLength = newBufferLength;
							updatedBuffer = true;
						}
						
						// e.g. prefix at absolute byte 0 and the next start code at byte 30: the
						// length 26 is later written over bytes 0 to 3.
						startPrefixOffset = len;
						startPrefixInnerOffset = innerOffset;
						startPrefixBufferOffset = bufferOffset;
						startPrefixBuffer = buffer;
						// Together with the step below, scanning resumes just past the four-byte
						// prefix.
						packetLength = innerOffset + 2;
					}
				}
				
				packetLength += 3;
			}
			
			// Fragments are pointed at the new array only when bytes were inserted or removed.
			if (updatedBuffer)
			{
				videoFragment.setBuffer(buffer);
				videoFragment.setOffset(bufferOffset);
				videoFragment.setLen(bufferLength);
			}
			
			len += bufferLength;
		}
		
		// The last NAL unit runs to the end of the packet, so its length is written only after all
		// fragments are done.
		if (startPrefixOffset >= 0)
			BufferUtils.intToByteArray(len - (startPrefixOffset + startPrefixInnerOffset) - 4, startPrefixBuffer, startPrefixBufferOffset + startPrefixInnerOffset, 4);
		
		// Size recomputed from the fragments, since inserted and removed bytes change the total.
		videoPacket.setSize(len);
	}
	
	/**
	 * Adds payload to the current video frame; when the last fragment ends in a byte of 0 or 1,
	 * the new data is merged into a copy of it so a start code split across packets stays
	 * contiguous for normalizeStartCodes.
	 */
	private final void appendVideoPayload(RTPTrack videoTrack, int mpegtsContinuityCounter, byte[] buffer, int bufferOffset, int bufferLength)
	{
		PacketFragment videoFragment = null;
		
		IPacketFragment lastPacketFragment = videoPacket.getLastFragment();
		if (lastPacketFragment != null)
		{
			byte packetBuffer[] = lastPacketFragment.getBuffer();
			int packetLength = lastPacketFragment.getLen();
			int packetOffset = lastPacketFragment.getOffset();

			boolean endsWithStartCode = false;
			if (packetLength > 0)
			{
				// A final byte of 0 or 1 may be the start of a start code, so the fragments are
				// joined.
				int lastByte = packetBuffer[packetOffset + (packetLength-1)] & 0xFF;
				if (lastByte <= 0x01)
					endsWithStartCode = true;
			}
			
			if (endsWithStartCode)
			{
				int newLength = packetLength + bufferLength;
				byte newBuffer[] = new byte[newLength];
				
				// copy in the old packet fragment data
				int newBufferOffset = 0;
				try
				{
					System.arraycopy(packetBuffer, packetOffset, newBuffer, newBufferOffset, packetLength);
				}
				catch(Exception e) {}
				newBufferOffset += packetLength;
				
				// copy the new data after the old 
				try
				{
					System.arraycopy(buffer, bufferOffset, newBuffer, newBufferOffset, bufferLength);
				}
				catch(Exception e) {}
				newBufferOffset += bufferLength;
				
				// update the fragment
				lastPacketFragment.setBuffer(newBuffer);
				lastPacketFragment.setOffset(0);
				lastPacketFragment.setLen(newBufferOffset);

				// update the total length
				videoBytesReceived += bufferLength;
				// The merged bytes join an existing fragment, so the packet size is raised by hand
				// here.
				videoPacket.incSize(bufferLength);

				return;
			}
		}

		// Otherwise the payload becomes a new fragment that refers to the caller's array without
		// copying it.
		videoFragment = new PacketFragment(buffer, bufferOffset, bufferLength);
		videoPacket.addFragment(videoFragment);
		videoBytesReceived += bufferLength;
		
		return;
	}
}
