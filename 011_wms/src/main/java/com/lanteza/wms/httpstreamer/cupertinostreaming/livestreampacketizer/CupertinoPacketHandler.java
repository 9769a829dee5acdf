/*
 * Turns a live sequence of audio (type 8) and video (type 9) packets into timed chunks handed to
 * an ICupertinoChunkWriter. handlePacket learns the codecs, drops video until the first keyframe,
 * re-bases timecodes so output continues across stream resets, converts them to a 90 kHz clock,
 * groups audio packets and passes the results as CupertinoPacketHolder objects to handleHolder.
 * handleHolder runs handleHolderInternal, which decides for each holder whether it joins the open
 * chunk, waits in savedHolders or is dropped, and asks for the saved list to be replayed once the
 * codecs are locked or a chunk boundary is found. A chunk's end reaches the writer only when the
 * next accepted holder arrives, with that holder's timecode as the end. All state lives in
 * unsynchronized instance fields, and the results depend on packets arriving in timecode order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHandler
{
	/**
	 * -1 means not yet computed; doStreamReset sets it back so the next processed packet fixes a
	 * new offset.
	 */
	private long streamTimecodeAdjust = -1;										// timecode added to each timecode for stream
	/**
	 * Starts at 0, so the very first processed packet maps to 0; it is kept across resets so
	 * output timecodes continue.
	 */
	private long streamLastAdjustTimecode = 0;									// last correct timecode for stream
	private boolean waitForKeyFrame = true;										// used to start on first video keyframe		
	private long lastAudioTimecode = -1;											// last received audio timecode after adjustments
	private long lastVideoTimecode = -1;											// last received video timecode after adjustments
	// stream information info
	private boolean reportVideoCodecInfo = true;									// flag to report codec information for the stream
	private boolean reportAudioCodecInfo = true;									// flag to report codec information for the stream
	private AACFrame aacFrame = null;												// aac info found in the codec initialization packet
	private int lastAACSampleRate = -1;											// last aac sample rate used to calculate non-standard timecodes
	private long lastAACTimecode = -1;											// last aac timecode computed using the aac sampling rate
	/**
	 * Open audio group; null until the next audio packet arrives after a full group was passed on.
	 */
	private CupertinoPacketHolder audioGroupPacket = null;						// AAC packet group

	private int videoCodec = -1;													// video codec used in the stream
	private int audioCodec = -1;													// audio codec used in the stream
	/**
	 * Once set it is never cleared here, so codec detection and the lock wait happen once per
	 * handler, not once per reset.
	 */
	private boolean codecIsLocked = false;											// stream codec selection locked
	private long codecLockStartTimecode = -1;										// timecode when the codec lock process started
	/**
	 * Becomes 2 only when the lock finds codec 2 audio with no video; it is also passed to the
	 * writer in startChunk.
	 */
	private int streamMode = 1;													// 1 = audio/video 2 = audio only
	/**
	 * Holds every holder until the codec lock, then those that belong after a found chunk
	 * boundary; handleHolder replays and trims it.
	 */
	private List<CupertinoPacketHolder> savedHolders = new ArrayList<CupertinoPacketHolder>();;		// holders buffered prior to chunk creation
	
	
	private int audioGroupCount = 3;												// packets to group together
	private int waitForCodecTime = 9000;											// ms to save holders waiting for codec information
	private int chunkDurationTarget = 10000;										// ms to wait for key frame to start a new chunk
	private int chunkDurationTolerance = 500;										// ms above or below chunkDurationTarget okay
	private int maxSaveHolderSize = 500;											// maximum numbers of holders saved before starting a new chunk
	private boolean debugAACTimecodes = false;										// write debug messages when calculating AAC timecodes

	// chunk information
	private long chunkLastAudioTimecode = -1;										// end timecode of previous added audio packet
	private long chunkHitEndKeyTimecode = -1;										// timecode of the key frame that ends the current chunk
	private boolean chunkHitEndKey = false;												// key frame that ends the current chunk was found
	private long chunkStartTimecode = -1;										// start timecode of current chunk
	/**
	 * True from the first holder added to a chunk until its end is scheduled; the next added
	 * holder opens a new chunk.
	 */
	private boolean isChunkOpen = false;
	/**
	 * Pending chunk end; endChunk runs at the start of the next valid holder, using that holder's
	 * timecode as the end.
	 */
	private boolean sendEndChunk = false;
	
	/**
	 * When null the chunk decisions still run but nothing is written.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Latest video codec configuration seen while waiting for a keyframe; it is emitted just ahead
	 * of that keyframe with the keyframe's timecode.
	 */
	private AMFPacket saveVideoCodecConfig = null;

	private boolean isFirstFrame = true;
	private String contextStr = null;
	
	private IMediaReader getMediaReader(IApplicationInstance appInstance, IMediaStream stream, String exten, String streamName)
	{	
		String lowerExten = exten.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lowerExten);
		if (mediaReader != null)
		{
			String storageDir = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, stream, exten, storageDir, streamName);
			mediaReader.open(storageDir, streamName);
		}
		return mediaReader;
	}
	private long audioSampleCount = -1;											
	private long audioSampleTimecode = -1;											
	private long audioSampleLast = -1;											
	
	private void doPreroll(IMediaStream stream)
	{
		try
		{
			IMediaReader mediaReader = null;
			String streamName = "preroll.mov";
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			mediaReader = getMediaReader(appInstance, stream, "mp4", streamName);
			
			PlaylistCursor playlistCursor = new PlaylistCursor();
			long[] keepOnDeckRef = new long[8];

			PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
			PlaylistReaderWriteResults playlistWriteResult = playlistCursor.getWriteResults();

			playlistWriteControl.setMaxTC(10000);

			mediaReader.seek(0, 3);
			
			List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
			mediaReader.writePackets(amfPackets, playlistCursor, playlistWriteControl, playlistWriteResult, keepOnDeckRef, null);
			
			long tcAdd = 0;
			int loop = 5;
			for (int l=0;l<loop;l++ )
			{
				long lastTC = 0;
				
				System.out.println("****START: "+l);
				
				int packetCount = amfPackets.size();
				for (int i=0;i<packetCount;i++)
				{
					AMFPacket amfPacket = (AMFPacket)amfPackets.get(i);
					lastTC = amfPacket.getAbsTimecode();
					amfPacket.setAbsTimecode(lastTC+tcAdd);
					
					int type = amfPacket.getType();
					// only video packets are passed on
					if (type == 9)
					{
						handlePacket(stream,amfPacket,false);
					}

					amfPacket.setAbsTimecode(lastTC);
				}
	
				tcAdd+=lastTC;
			}
			
			mediaReader.close();
			this.streamTimecodeAdjust = -1;
			this.waitForKeyFrame = true;

			this.reportVideoCodecInfo = true;
			this.reportAudioCodecInfo = true;

			System.out.println("****DONE: ");

		}
		catch (Exception ex)
		{
			System.out.println("doPreroll: "+ex.toString());
		}
	}
	/**
	 * Performs the same reset as resetStream; the two differ only in the log line.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("CupertinoPacketHandler.startStream[" + getContextStr(stream) + "]");
	}
	
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info("CupertinoPacketHandler.resetStream[" + getContextStr(stream) + "]");
	}
	
	/**
	 * Only the timecode base and the keyframe wait are cleared. Because streamLastAdjustTimecode
	 * is kept, a last output of 5000 followed by a new input at 120000 gives an offset of -115000
	 * and an output of 5000. Codec lock, saved holders, the audio group and chunk state are left
	 * as they are.
	 */
	private void doStreamReset()
	{
		streamTimecodeAdjust = -1;
		waitForKeyFrame = true;	
	}
	
	/**
	 * Builds application/instance/stream for log lines.
	 */
	private String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+"/"+stream.getStreams().getAppInstance().getName()+"/"+stream.getName();
	}
	/**
	 * Stores the context string, then forwards with isLive false.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket)
	{
		contextStr = getContextStr(stream);
		handlePacket(stream,amfPacket,false);
	}

	/**
	 * Classifies one packet, re-bases its timecode and turns it into holders for handleHolder.
	 * Packets of size 0, types other than 8 and 9, and video before the first keyframe are
	 * dropped. Any exception is logged and the packet is skipped.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket, boolean isLive)
	{
		try
		{
			long absTimecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			
			if (amfPacket.getSize() > 0)
			{			
				boolean processPacket = true;
				boolean isCodecConfig = false;
				boolean isKey = false;
				
				int codecId = -1;
				
				{
				// Until the lock, each codec is taken from the stream's publish info the first
				// time it is known; the lock itself happens in handleHolderInternal.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						int streamVideoCodec = stream.getPublishVideoCodecId();
						if (streamVideoCodec != -1)
						{
							videoCodec = streamVideoCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Video codec: "+FLVUtils.videoCodecToString(streamVideoCodec));
						}
					}
					
					if (audioCodec == -1)
					{
						int streamAudioCodec = stream.getPublishAudioCodecId();
						if (streamAudioCodec != -1)
						{
							audioCodec = streamAudioCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Audio codec: "+FLVUtils.audioCodecToString(streamAudioCodec));
						}					
					}
				}

				switch (type)
				{
					case 9: // video
						isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
						isKey = FLVUtils.isVideoKeyFrame(amfPacket);
						codecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
						if (isCodecConfig && reportVideoCodecInfo)
						{
							if (codecId == 7) // H.264
							{
								try
								{
									// The AVC configuration record is read starting at offset 5 of
									// the packet data; decode errors are swallowed because the
									// result is only logged.
									H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5); 
									if (h264CodecConfigInfo != null)
									{
										if (h264CodecConfigInfo.profileIDC != 66 || h264CodecConfigInfo.levelIDC > 30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handlePacket: Video encoding settings are beyond iPhone/iPod touch recommendations (Baseline/3.0) ["+getContextStr(stream)+"]: "+h264CodecConfigInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Video info["+getContextStr(stream)+"]: "+h264CodecConfigInfo.toString());
									}
								}
								catch(Exception ex)
								{}
							}
							// Cleared after any video config packet, so the info is reported at
							// most once, even for codecs other than 7.
							reportVideoCodecInfo = false;
						}
						
						// Before the first keyframe all video is dropped, but a config packet seen
						// in that time is kept, the latest one winning. Audio is not held back by
						// this wait.
						if (this.waitForKeyFrame)
						{
							if (isKey)
								this.waitForKeyFrame = false;
							else
							{
								processPacket = false;
								if (isCodecConfig)
									saveVideoCodecConfig = amfPacket;
							}
						}
						break;
						
					case 8 : // audio
						isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
						codecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
						if (isCodecConfig)
						{
							if (codecId == 10) // AAC
							{
								// Decoded on every AAC config packet, not only the first, so
								// aacFrame follows later configuration changes.
								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
							}
							
							if (reportAudioCodecInfo)
							{
								if (codecId == 10)
								{
									if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handlePacket: Audio encoding settings are beyond iPhone/iPod touch recommendations (48KHz/stereo) ["+getContextStr(stream)+"]: "+aacFrame.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.handlePacket: Audio info["+getContextStr(stream)+"]: "+aacFrame.toString());
								}

								reportAudioCodecInfo = false;
							}
						}
						break;
						
					default :
						processPacket = false;
				}
				
				
				if (processPacket)
				{
					long absTimecodeAdjusted = -1;
					if (streamTimecodeAdjust == -1)
					{
						// First processed packet after a reset: choose the offset that maps it
						// onto the last output timecode.
						streamTimecodeAdjust = streamLastAdjustTimecode - absTimecode;
						absTimecodeAdjusted = streamLastAdjustTimecode;
					}
					else
						absTimecodeAdjusted = absTimecode+streamTimecodeAdjust;
					
					// Packets that fall below zero after re-basing are dropped, except codec
					// configuration.
					if (absTimecodeAdjusted >= 0 || isCodecConfig)
					{
						streamLastAdjustTimecode = absTimecodeAdjusted;

						if (type == 9)
						{
							// Video whose timecode goes backwards is dropped; equal timecodes
							// pass.
							if (lastVideoTimecode < 0 || absTimecodeAdjusted >= lastVideoTimecode)
							{
								lastVideoTimecode = absTimecodeAdjusted;
								
								if (processPacket)
								{
									if (saveVideoCodecConfig != null)
									{
										// The 90 kHz timecode is milliseconds times 90, so 1000 ms
										// becomes 90000.
										CupertinoPacketHolder holder = new CupertinoPacketHolder(saveVideoCodecConfig, 9, codecId, true, absTimecodeAdjusted,absTimecodeAdjusted*90);
										saveVideoCodecConfig = null;
										handleHolder(holder);
									}
									
									CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 9, codecId, isCodecConfig, absTimecodeAdjusted,absTimecodeAdjusted*90);
									holder.setKey(isKey);
									handleHolder(holder);
								}
							}
						}
						else if (type == 8)
						{
							// Audio whose timecode goes backwards is dropped; equal timecodes
							// pass.
							if (lastAudioTimecode < 0 || absTimecodeAdjusted >= lastAudioTimecode)
							{
								lastAudioTimecode = absTimecodeAdjusted;
	
								long tc90 = absTimecodeAdjusted*90;
								
								// derive the AAC timecode from the sample count while it stays within 1 ms of the stream timecode
								if (!isCodecConfig && codecId == 10 && aacFrame != null)
								{
									// A first or changed sample rate restarts the sample counter
									// from the stream timecode: 1000 ms at 44100 Hz gives 44100.
									if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
									{
										lastAACSampleRate = aacFrame.getSampleRate();
										lastAACTimecode = Math.round(absTimecodeAdjusted * lastAACSampleRate / 1000.0);
									}
									else
									{
										// The frame's start is predicted by adding the configured
										// sample count to the previous start: 44100 + 1024 =
										// 45124, which rounds to 1023 ms.
										long aacTimecode = lastAACTimecode + aacFrame.getSampleCount(); 
										long aacEstTimecode = Math.round(aacTimecode * 1000.0 / lastAACSampleRate);
										
										int aacDelta = (int)Math.abs(aacEstTimecode - absTimecodeAdjusted);
										if (debugAACTimecodes)	
											System.out.println("tc["+aacDelta+"]: "+aacEstTimecode+":"+absTimecodeAdjusted+":"+lastAACSampleRate);					
										
										// If the stream says 1022 to 1024 ms, tc90 is taken from
										// the sample count, round(45124 * 90000 / 44100) = 92090,
										// instead of 1023 * 90. Otherwise the counter is re-synced
										// to the stream timecode and tc90 stays milliseconds times
										// 90.
										if (aacDelta <= 1)
										{
											long tc90delta = Math.round((double)(aacTimecode *  90000) / lastAACSampleRate);
											tc90 = tc90delta;
											lastAACTimecode = aacTimecode;
										}
										else
										{
											lastAACTimecode = Math.round(absTimecodeAdjusted * lastAACSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println("reset: "+lastAACTimecode);					
										}
									}
								}
								
								if (processPacket)
								{
									// The group takes its packet and timecodes from its first
									// member, and its packet count skips codec config, so a config
									// packet does not use up a slot.
									CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 8,codecId,isCodecConfig, absTimecodeAdjusted,tc90);
									if (audioGroupPacket == null)
										audioGroupPacket = new CupertinoPacketHolder(null, 8,codecId,false, absTimecodeAdjusted,tc90);
									
									audioGroupPacket.addHolder(holder);
									// hand the group on once it has reached the group size
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										// With the default of 3, the third non-config packet
										// passes the group on; a partial group stays open until
										// more audio arrives.
										handleHolder(audioGroupPacket);
										audioGroupPacket = null;
									}
								}
	
							}
						}
					}
				}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.handlePacket: "+ex.toString());
			ex.printStackTrace();
		}
	}

	//
	// Chunks
	//
	public void handleHolder(CupertinoPacketHolder holder)
	{
		// The new holder is judged against the current saved count; if asked to be saved it is
		// appended before any flush, so the replay below includes it in arrival order.
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.saveHolder)
				savedHolders.add(holder);
			
			if (result.flushSavedHolders)
			{
				// Saved holders are replayed in order with a saved count of 0, so the size limit
				// cannot fire during replay. A pending chunk end is sent by the first replayed
				// holder that is valid, and those still asked to be saved form the new list.
				List<CupertinoPacketHolder> noneSavedPackets = new ArrayList<CupertinoPacketHolder>();
				
				for (CupertinoPacketHolder h : savedHolders)
				{
					result = handleHolderInternal(h, true, 0);
					// keep holders that have to wait for the next chunk
					if (result.saveHolder)
						noneSavedPackets.add(h);
				}
				savedHolders.clear();
				savedHolders = noneSavedPackets;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.handleHolder: "+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Decides for one holder whether it goes into the open chunk, is saved for later or is
	 * dropped, and whether the saved list should be replayed. Before the codec lock every holder
	 * is saved and nothing is written.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean flushPackets, int savedListSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long holderTimecode = holder.getTimecode();
		// A group's duration is its last member's start minus its first member's, so for audio
		// this is the start of the group's last packet; single holders have duration 0.
		long endHolderTimecode = holderTimecode+holder.getDuration();
		
		int type = holder.getType();
		int codec = holder.getCodec();
		
		boolean clearSaved = false;

		// if the stream is not ready
		if (!codecIsLocked)
		{				
			// The codec lock wait is measured from the timecode of the first holder seen.
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = holderTimecode;
			
			// lock the codec combination once both codecs are known
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				clearSaved = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
				
			}
			// lock the stream using audio only (MP3)
			else if (videoCodec == -1 && audioCodec == 2)
			{
				codecIsLocked = true;
				clearSaved = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
			}
			// lock anyway once too many holders are saved or the wait for codec information is over
			else if (savedListSize > maxSaveHolderSize || (holderTimecode-codecLockStartTimecode) > waitForCodecTime)
			{
				// With the defaults, locking waits until a holder is more than 9000 ms after the
				// first one or more than 500 holders are saved.
				codecIsLocked = true;
				clearSaved = true;
				result.saveHolder = true;
				result.flushSavedHolders = true;
			}
			else 
			{
				// Not ready yet: keep the holder; clearSaved only leads to the early return below.
				result.saveHolder = true;
				clearSaved = true;
			}
						
			// if this stream is just starting
			if (clearSaved)
			{
				// Codec warnings are logged once, at the moment of locking.
				if (codecIsLocked)
				{
					if (videoCodec != -1 && videoCodec != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid video codec for iPhone/iPod: "+videoCodec);

					if (videoCodec == 7 &&  audioCodec != -1 && audioCodec != 10)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid video/audio codec combination for iPhone/iPod: video:"+videoCodec+" audio:"+audioCodec);

					if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.handleHolder: Invalid audio codec for iPhone/iPod: "+audioCodec);
					
					// Audio-only mode makes every later video holder invalid.
					if (audioCodec == 2 && videoCodec == -1)
					{
						streamMode = 2; // audio only
						return result;
					}
				}
				// Every path before the lock returns here, so no holder is chunked until the
				// replay runs with the lock in place.
				return result;
			}
		}
		
		boolean validCodec = true;
		if (type == 8)
		{
			// After the lock only audio with codec 10 or 2 and video with codec 7 are chunked. Any
			// other holder returns with both flags false and is discarded, even when it comes from
			// the saved list.
			validCodec = codec == 10 || codec == 2;
		}
		else if (type == 9)
		{
			validCodec = codec == 7 && streamMode != 2;
		}
		
		if (!validCodec)
		{
			return result;
		}

		// end a pending chunk
		if (sendEndChunk)
		{
			// The previous chunk's end is sent on the next valid holder with that holder's
			// timecode, then all chunk markers are cleared.
			endChunk(holderTimecode);
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkHitEndKey = false;
			sendEndChunk = false;
		}

		// The first holder after a boundary sets the new chunk's start.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = holderTimecode;
		
		boolean chunkEnded = false;

		// handle normal chunk handling
		if (videoCodec != -1 && audioCodec != -1)
		{
			boolean saveAudioHolder = false;
			if (type == 9)
			{
				// begin waiting for end key frame
				if (chunkHitEndKey)
				{
					// After the boundary all video waits for the next chunk; a further keyframe
					// forces the current chunk to end.
					result.saveHolder = true;
					saveAudioHolder = holder.isKey();
				}
				else if (holder.isKey() && (holderTimecode - chunkStartTimecode) > (chunkDurationTarget - chunkDurationTolerance))
				{
					// A keyframe more than target minus tolerance after the start (9500 ms by
					// default) becomes the boundary. It and later video are saved while audio
					// keeps filling this chunk.
					chunkHitEndKeyTimecode = holderTimecode;
					chunkHitEndKey = true;
					result.saveHolder = true;
				}
			}
			else if (type == 8)
				chunkLastAudioTimecode = endHolderTimecode;

			// end of chunk audio
			if (chunkHitEndKey && (savedListSize > maxSaveHolderSize || saveAudioHolder || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
			{
				// The chunk ends once audio reaches the boundary. For example, with a boundary at
				// 10000, an audio group ending at 10046 ends it and is saved, so it opens the next
				// chunk. A second keyframe or an oversized saved list also ends the chunk.
				chunkEnded = true;
				if (type == 8)
					result.saveHolder = true;
			}
		}
		// handle video only
		else if( videoCodec != -1)
		{
			// Video only: the boundary keyframe ends the chunk at once and is saved to start the
			// next one. A keyframe is required even when the saved list is over the limit.
			if (holder.isKey() && (savedListSize > maxSaveHolderSize || (holderTimecode-chunkStartTimecode) > (chunkDurationTarget-chunkDurationTolerance)))
			{
				chunkHitEndKeyTimecode = holderTimecode;
				chunkHitEndKey = true;
				chunkEnded = true;
				result.saveHolder = true;
			}

		}
		// handle audio only
		else if (savedListSize > maxSaveHolderSize || ((endHolderTimecode - chunkStartTimecode) >= chunkDurationTarget))
		{
			// Audio only: the holder whose end reaches the target (at least 10000 ms after the
			// start by default) is still added to this chunk, and the end is sent with the next
			// holder.
			chunkEnded = true;
		}
			
		// if we are not saving this packet then add it to the chunk
		if (!result.saveHolder)
		{
			// The chunk is opened lazily at the chunk start timecode, so startChunk runs only when
			// something is added.
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			addToChunk(holder);
		}
		
		// if the next keyframe is found then send the current chunk and start saving packets for the next chunk
		if (chunkEnded)
		{
			if (!isChunkOpen)
					System.out.println("*********** Why is chunk not open");
					
			// This only schedules the end; the replay that follows sends it with the first valid
			// saved holder.
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			result.flushSavedHolders = true;
		}
		
		return result;
	}
	
	/**
	 * Passes the current stream mode and both codec ids with the start timecode.
	 */
	private void startChunk(long startTimecode)
	{
		if (chunkWriter != null)
			chunkWriter.startChunk(streamMode, videoCodec, audioCodec, startTimecode);;
	}

	private void endChunk(long endTimecode)
	{
		if (chunkWriter != null)
			chunkWriter.endChunk(endTimecode);;
	}

	private void addToChunk(CupertinoPacketHolder holder)
	{
		if (chunkWriter != null)
			chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Counts only non-config packets and is read on each audio packet, so a change applies to the
	 * group already open.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of holder timecode, measured from the first holder seen.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * A chunk may end at a keyframe more than target minus tolerance in, so for video streams the
	 * tolerance only lowers the threshold; audio-only chunks use the target alone.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Compared with the saved count only for fresh holders, never during replay.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	/**
	 * saveHolder keeps the holder in savedHolders and flushSavedHolders replays the saved list;
	 * both false means the holder was added to a chunk or dropped.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}
}
