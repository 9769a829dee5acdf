/*
 * Plays a live media stream to one client while also sending its video and audio to RTP outputs.
 * On its first call, playAll builds an RTPStream with one video track and one audio track and
 * stores it on the parent stream; later calls reuse that stream. Each call then runs under the
 * player lock. It picks where to resume in the queued packets, works out how far behind the client
 * is, writes packets to the output stream and hands video and audio packets to the track
 * packetizers. Fields carry state from one call to the next, so playAll is meant to be called
 * repeatedly: lastSeq, firstPacketTC, sendFirstKeyFrame, waitForKeyFrame and the live trackers.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.transport.udp.UDPTransportManager;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits the buffering, throttling and key-frame state from LivePlayer, and adds RTP packetizing
 * of the same packets it writes to the client.
 */
public class RTPPlayer extends LivePlayer
{
	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}
	
	@Override
	protected int playAll(IMediaStream mediaStream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesCounts)
	{		
		int totalLen = 0;
		
		if (!stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;

		// This local shadows the field: `stream` is the parent media stream, while `this.stream`
		// stays the play wrapper used further down.
		IMediaStream stream = this.stream.getParent();
		
		RTPStream rtpStream = stream.getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
				
		// The RTP stream is created only once. setRTPStream at the end of this block makes every
		// later call skip it.
		if (rtpStream == null)
		{
			// Every output goes to a fixed local destination: video on the base port and audio on
			// the base port plus two, for example 1234 and 1236.
			String destAddress = "127.0.0.1";
			int destPort = 1234;

			IApplicationInstance appInstance = stream.getClient().getAppInstance();
			
			IVHost vhost = stream.getClient().getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
	
			// The name joins application, instance and stream name with slashes, for example
			// "live/_definst_/cam".
			String streamName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + stream.getName();
	
			rtpStream = new RTPStream(rtpContext, streamName);
			rtpStream.setPublish(false);
			
			videoTrack = new RTPTrack("video");
			rtpStream.addTrack(videoTrack);
			// 9 is the video track type
			videoTrack.setTrackType(9);
		
			RTPPort rtpSocket1 = new RTPPort(destAddress, destPort);
			rtpSocket1.connect(udpTransportManager.getUnicastOutgoing());
			videoTrack.setRTPOutPort(rtpSocket1);
	
			RTPPacketizerRFC3984H264 rtpPacketizerH264 = null;
			// If a packetizer constructor throws, the error is only logged and the track keeps a
			// null packetizer. That track is then skipped at packetizing and flushing time, while
			// the other track still works.
			try
			{
				rtpPacketizerH264 = new RTPPacketizerRFC3984H264();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.playAll[licensing]: "+e.toString());
			}
			videoTrack.setRTPPacketizer(rtpPacketizerH264);

			audioTrack = new RTPTrack("audio");
			rtpStream.addTrack(audioTrack);
			// 8 is the audio track type
			audioTrack.setTrackType(8);
	
			RTPPort rtpSocket2 = new RTPPort(destAddress, destPort + 2);
			rtpSocket2.connect(udpTransportManager.getUnicastOutgoing());
			audioTrack.setRTPOutPort(rtpSocket2);
	
			RTPPacketizerMPEG4AAC rtpPacketizerMPEG4 = null;
			try
			{
				rtpPacketizerMPEG4 = new RTPPacketizerMPEG4AAC();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error("RTPPlayer.playAll[licensing]: "+e.toString());
			}
			audioTrack.setRTPPacketizer(rtpPacketizerMPEG4);

			stream.setRTPStream(rtpStream);
		}

		videoTrack = rtpStream.getVideoTrack();
		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		
		audioTrack = rtpStream.getAudioTrack();
		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();
		
		// Everything from here on reads and updates player fields shared across calls, so it must
		// stay inside the lock.
		synchronized (lock)
		{		
			List<AMFPacket> packets = getPlayPackets(mediaStream);
			AMFPacket lastKeyFramePacket = mediaStream.getLastKeyFrame();
			
			// These values are captured only before the first key frame is sent. Later changes to
			// receive audio or video are detected by comparing with them inside the loop.
			if (sendFirstKeyFrame)
			{
				lastReceiveAudio = this.stream.getParent().isReceiveAudio();
				lastReceiveVideo = this.stream.getParent().isReceiveVideo();
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			}
			
			int size = 0;

			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			
			size = packets.size();
			
			// video frame filter level: 7 passes every frame, lower values drop frames when the client falls behind
			int newVideoFrameFiltered = 7;
			
			int dropAudio = 0;
			long tcOffset = 0;
			
			LiveTracker lt = null;

			ClientWriteListener clientWriteListener = client.getWriteListener();
			String lastTrackerKey = ("stream"+this.stream.getParent().getSrc());

			// The label lets the buffer-fill checks below leave the whole send block early. The
			// debug log and tracker update at the end still run.
			sendPackets:
			if (size == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = packets.get(0);
				long endBufferTime = firstPacket.getAbsTimecode();
				boolean waitingForBuffer = true;
				
				// While the initial buffer is filling, nothing is sent. bufferTime is capped at
				// maximumLiveLatency, and the first call only records the start time. Waiting ends
				// once that time has passed, but not while waitForBufferKeyFrame is set. Example:
				// bufferTime 3000 and queued packets spanning 2000 ms means this call sends
				// nothing.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					long now = System.currentTimeMillis();
					long bufferTime = this.stream.getParent().getBufferTime();
					bufferTime = Math.min(bufferTime,maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = now;
					else if ((now - waitForBufferFillStarTime) > bufferTime && waitForBufferKeyFrame == false) 
						waitingForBuffer = false;
					
					if (waitingForBuffer && bufferTime > 0)
					{
						AMFPacket lastBufferPacket = packets.get(size-1);
						long lastPacketTime = lastBufferPacket.getAbsTimecode();
						long totalBufferTime = (lastPacketTime - endBufferTime);
						if (totalBufferTime < bufferTime)
							break sendPackets;
									
						// With no key frame known on the stream, sending is skipped once more than
						// two video packets are found in the queue.
						if (waitForBufferKeyFrame && lastKeyFramePacket == null)
						{
							int ii = 0;
							int nkf = 0;
							while(ii < size)
							{
								AMFPacket packet = packets.get(ii);
								if (packet.getType() == 9)
								{
									nkf++;
									if (nkf > 2)
										break;
								}
								ii++;
							}
							if (nkf > 2)
								break sendPackets;
						}
					}
				}

				long seq = firstPacket.getSeq();
				
				// The queue starts at sequence seq, so lastSeq - seq + 1 is the index just after
				// the last packet already sent. Example: lastSeq 104 and seq 100 give offset 5. A
				// gap where lastSeq is older than seq - 1 gives a negative offset, which is
				// clamped to 0.
				int startOffset = lastSeq == -1 ? 0 : (int)(lastSeq - seq + 1);
				if (startOffset < 0) startOffset = 0;

				AMFPacket packet = null;
				AMFPacket firstKeyFramePacket = null;

				if (startOffset < size)
				{
					// Instant-on start: walk back from the newest audio or video packet until the
					// span reaches the buffer time. Example: buffer 2000 and newest timecode
					// 10000; a packet at 7900 gives a span of 2100 and becomes bufferStartIndex.
					// With enhanced seek, the walk goes on back to the first key frame at or
					// before that index. Otherwise it keeps the last key frame it passed and stops
					// at that index.
					if ((bufferEmptyOnce == false || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						// walk back from the newest audio/video packet until the buffer time is covered
						long endFrameTime = -1;
						int bufferStartIndex = -1;
						trackerBufferTime = 0;
						long liveMaxBufferTime = this.stream.getParent().getBufferTime();
						for(int ii=size-1;ii>=0;ii--)
						{
							packet = packets.get(ii);
							int type = packet.getType();
							if (type != 9 && type != 8)
								continue;

							long frameTime = packet.getAbsTimecode();
							if (endFrameTime == -1)
							{
								endFrameTime = frameTime;
							}
							else if (bufferStartIndex == -1)
							{
								trackerBufferTime = endFrameTime - frameTime;
								if (trackerBufferTime > liveMaxBufferTime)
									bufferStartIndex = ii;
							}
							
							if (type == 9)
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								if (isEnhancedSeekCapable)
								{
									if (bufferStartIndex != -1 && isKeyFrame)
									{
										firstKeyFramePacket = packet;
										break;
									}
								}
								else
								{
									if (isKeyFrame)
										firstKeyFramePacket = packet;
								}
							}
							
							if (isEnhancedSeekCapable == false && bufferStartIndex != -1)
								break;
						}
		
						// If the span never exceeds the buffer time, playback starts from the
						// oldest queued packet.
						startOffset = bufferStartIndex < 0 ? 0 : bufferStartIndex;
					}

					if (startOffset == 0)
					{
						// Starting at index 0 after a sequence gap means packets were lost, so
						// video resumes only at the next key frame.
						if (lastSeq != -1 && packets.get(startOffset).getSeq() != lastSeq+1)
						{
							waitForKeyFrame = true;
						}
					}
					
					ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
					LiveTracker sentLiveTracker = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(lastTrackerKey);
					// Throttling uses trackers only from after the first key frame was sent
					// (trackerStartSeq). It estimates how far the client has read by interpolating
					// the last acknowledged tracker by bytes sent over bytes written. Example:
					// firstTC 1000, lastTC 2000, 300 of 600 bytes sent gives sentTC 1500. With a
					// last written TC of 5000 and a buffer of 1000, tcOffset is 2500.
					if (sentLiveTracker != null && lastSentLiveTracker != null && sentLiveTracker.trackerSeq >= trackerStartSeq)
					{
						long lastSent = lastTracker.getSent();
						long lastSize = lastTracker.getSize();
						long sentTC = sentLiveTracker.firstTC + ((sentLiveTracker.lastTC - sentLiveTracker.firstTC) * lastSent / lastSize);
		
						tcOffset = lastSentLiveTracker.lastTC - sentTC - trackerBufferTime;
		
						// tcOffset is checked against the behindDrop thresholds from largest to
						// smallest. The largest gap that applies sets how much gets dropped:
						// audio, or a video filter level of 0, 1 or 3.
						if (tcOffset > behindDropAudio)
						{
							dropAudio = 1;
						}
		
						if (tcOffset > behindDropKFrames)
						{
							newVideoFrameFiltered = 0;
						}
						else if (tcOffset > behindDropPFrames)
						{
							newVideoFrameFiltered = 1;
						}
						else if (tcOffset > behindDropDFrames)
						{
							newVideoFrameFiltered = 3;
						}
						else
							newVideoFrameFiltered = 7;
						
						
						if (lastTCFilter != newVideoFrameFiltered)
						{
							String logStr = "filter:(" + (lastTCFilter) + "-" + (newVideoFrameFiltered) + ") offset:"+tcOffset+" sentTC:"+lastSentLiveTracker.lastTC+" receivedTC:"+sentLiveTracker.lastTC+" bufferTime:"+trackerBufferTime+" tc:"+lastTC;
							WMSLoggerFactory.getLogger(LivePlayer.class).debug("Filter["+lastTrackerKey+"]: "+logStr);
						}
						lastTCFilter = newVideoFrameFiltered;
						
						// The filter level is still worked out and logged for diagnostics, but
						// full video is forced back on when throttling is disabled.
						if (disableLowBandwidthThrottling)
							newVideoFrameFiltered = 7;
					}
					lastTCOffset = tcOffset;
					
					// A negative receive-video frame rate lowers the filter level further. -2
					// turns full video into level 3; -3 turns level 7 or 3 into level 1 and waits
					// for a key frame.
					int frameRate = this.stream.getParent().getReceiveVideoFPS();
					if (frameRate < -1)
					{
						if (frameRate == -2 && newVideoFrameFiltered == 7)
						{
							newVideoFrameFiltered = 3;
						}
						else if (frameRate == -3 && (newVideoFrameFiltered == 7 || newVideoFrameFiltered == 3))
						{
							newVideoFrameFiltered = 1;
							waitForKeyFrame = true;
						}
					}		
		
					checkWorkBuffer(sendChunkSize);
					long lastSentSeq = -1;
									
					for (int ii = startOffset; ii < size; ii++)
					{
						packet = packets.get(ii);
						
						// When the client turns video back on, the first video packet sent must be
						// a key frame.
						if (lastReceiveVideo != this.stream.getParent().isReceiveVideo())
						{
							if (this.stream.getParent().isReceiveVideo())
								waitForKeyFrame = true;
						}
						
						AMFObj amfObj = null;
						
						long tc = 0;
						long absoluteTc = packet.getAbsTimecode();
						int size2 = 0;
						int type = packet.getType();
						switch (type)
						{
							case 8:
							{
								if (this.stream.getParent().isReceiveAudio() == false)
									break;
								
								if (dropAudio != 0)
									break;
		
								// Timecodes are relative to the first packet this player emitted,
								// and negative results are clamped to 0. Example: first packet at
								// 50000 and this one at 50040 give tc 40.
								if (firstPacketTC == -1L)
								{
									firstPacketTC = absoluteTc;
									tc = 0;
								}
								else
								{
									tc = absoluteTc - firstPacketTC;
									if (tc < 0) tc = 0;
								}

								amfObj = audioObj;
								
								lastTC = tc;
								lastAudioTC = tc;
		
								bytesCounts[0] += packet.getSize();
								bytesCounts[1]++;
								break;
							}
							case 9:
							{
								if (this.stream.getParent().isReceiveVideo() == false)
									break;
	
								int vBlockA = packet.getFirstByte();
								FLVUtils.getFrameType(vBlockA);
	
								// Below level 7, testVideoFrame decides from the frame's first
								// byte whether it passes. Rejected frames are counted in indexes 6
								// and 7 and not sent.
								boolean sendVideoFrame = newVideoFrameFiltered == 7;
								if (sendVideoFrame == false)
									sendVideoFrame = testVideoFrame(newVideoFrameFiltered, vBlockA);
								if (sendVideoFrame == false)
								{
									bytesCounts[6] += packet.getSize();
									bytesCounts[7]++;
									break;
								}
	
								// Until a key frame arrives, the video frames that come before it
								// are dropped without being counted.
								if (waitForKeyFrame)
								{
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug("waitForKeyFrame: found");
										waitForKeyFrame = false;
									}
									else
										break;
								}
								
								if (firstPacketTC == -1L)
								{
									firstPacketTC = absoluteTc;
									tc = 0;
								}
								else
								{
									tc = absoluteTc - firstPacketTC;
									if (tc < 0) tc = 0;
								}
		
								amfObj = videoObj;
								
								lastTC = tc;
								lastVideoTC = tc;
		
								bytesCounts[2] += packet.getSize();
								bytesCounts[3]++;
					
								break;
							}
							
							case 15:
							case 18:
							{
								if (firstPacketTC == -1L)
								{
									firstPacketTC = absoluteTc;
									tc = 0;
								}
								else
								{
									tc = absoluteTc - firstPacketTC;
									if (tc < 0) tc = 0;
								}

								amfObj = dataObj;
								lastTC = tc;
								lastDataTC = tc;
		
								bytesCounts[4] += packet.getSize();
								bytesCounts[5]++;
								break;
							}
							default :
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info("Info: WMSRespStreams: outputSingle: unkown packet type: " + packet.getType());
						}

						// amfObj stays null for packets that were dropped above, so only accepted
						// packets reach the sending steps below.
						if (amfObj != null)
						{
							// The first accepted packet triggers the play-start handshake. A
							// pending play stop from an earlier play goes out first. After the
							// handshake, all three AMF objects are marked new so the next packets
							// carry full headers.
							if (sentPlayStart == false)
							{
								if (sendPlayStop)
								{
									size2 = this.stream.getParent().sendPlayStop(outputStream, tc, this.stream.getParent().getName());
									sendPlayStop = false;
									totalLen += size2;
								}
								size2 = this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), tc, firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue("x-spos", 0L);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), "stream", "play", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playReset);
								totalLen += size2;
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}
							
							// The tracker records the timecodes of the first and last packets
							// written in this call. The throttling step on a later call uses it to
							// estimate how far the client has read.
							if (lt == null)
							{
								lt = new LiveTracker();
								lt.firstTC = absoluteTc;
							}
							lt.lastTC = absoluteTc;
							
							boolean outputWVideoFrame = false;
							
							// The initial send happens once per play. It writes metadata start
							// packets (after a NetStream.Data.Start status if there are any), then
							// the video codec config, then a key frame so decoding can begin.
							if (sendFirstKeyFrame)
							{
								// Notify the metadata that we're about to start sending packets as part of the initial buffering
								IMediaStreamMetaDataProvider metaDataProvider = mediaStream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(startPackets,packet.getAbsTimecode());
									if (startPackets.size() > 0)
									{
										// send NetStream.Data.Start status
										ResponseFunction respFunc = null;
										AMFDataObj statusObj = null;
										AMFDataItem statusCode = null;
										
										respFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										respFunc.createSeekMessage("onStatus");
										respFunc.setSrc(this.stream.getParent().getSrc());
										respFunc.setType(18);
										respFunc.setTimecode(tc);
										
										statusObj = new AMFDataObj();
										statusCode = new AMFDataItem("NetStream.Data.Start");
										statusObj.put("code", statusCode);
										respFunc.addBody(statusObj);
		
										totalLen += respFunc.write(outputStream, true, sendChunkSize);
										
										for(AMFPacket metaDataPacket:startPackets)
										{
											totalLen += StreamUtils.packetOutput(outputStream, this.stream.getParent(), metaDataPacket, tc, dataObj, workBuffer, sendChunkSize);
										}
									}
								}
						
								// sendNow is 1 when the key frame came from the instant-on walk,
								// so it lies inside the current queue. Otherwise the stream's last
								// key frame is used and sendNow is 0.
								int sendNow = 1;

								if (firstKeyFramePacket == null)
								{
									firstKeyFramePacket = getLastKeyFrame(mediaStream);
									sendNow = 0;
								}
	
								if (this.stream.getParent().isReceiveVideo() == false)
									firstKeyFramePacket = null;
	
								if (firstKeyFramePacket != null)
								{
									if (sendFirstVideoFrame)
									{
										AMFPacket cpacket = mediaStream.getVideoCodecConfigPacket(firstKeyFramePacket.getAbsTimecode());
										if (cpacket != null)
										{
											size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), cpacket, tc, amfObj, workBuffer, sendChunkSize);
											totalLen += size2;
										}
	
										sendFirstVideoFrame = false;
										outputWVideoFrame = true;
									}
									
									if (outputWVideoFrame && isEnhancedSeekCapable)
									{
										size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),firstKeyFramePacket.getFirstByte(),true), tc, amfObj, workBuffer, sendChunkSize);
										totalLen += size2;
									}
									
									bytesCounts[2] += firstKeyFramePacket.getSize();
									bytesCounts[3]++;

									size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), firstKeyFramePacket, tc, videoObj, workBuffer, sendChunkSize);
									videoObj.setNew(true);
									totalLen += size2;
									
									if (isEnhancedSeekCapable)
									{
										// startSend is the queue index just after the key frame.
										// Example: seq 100 and key frame seq 103 give 4. The video
										// packets from there up to the current packet are sent so
										// the decoder has the frames that follow the key frame.
										int startSend = (int)(firstKeyFramePacket.getSeq() - seq + 1);
										if (sendNow != 0)
											waitForKeyFrame = false;
										if (sendNow != 0 && startSend >= 0 && startSend < size)
										{
											// also send the video frames between the key frame and the current packet
											for(int iii = startSend;iii<ii;iii++)
											{
												AMFPacket pkt = packets.get(iii);
												if (pkt.getType() == 9)
												{
													bytesCounts[2] += pkt.getSize();
													bytesCounts[3]++;
													size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), pkt, tc, videoObj, workBuffer, sendChunkSize);
													totalLen += size2;
												}
											}
										}
									}

									if (outputWVideoFrame && isEnhancedSeekCapable)
									{
										size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),firstKeyFramePacket.getFirstByte(),false), tc, amfObj, workBuffer, sendChunkSize);
										totalLen += size2;
									}
									outputWVideoFrame = false;
								}

								// Trackers written before this point predate the key frame. The
								// throttling check skips them because it requires trackerSeq to be
								// at least trackerStartSeq.
								trackerStartSeq = lt.trackerSeq;
								sendFirstKeyFrame = false;
							}
							else if (lastReceiveAudio != this.stream.getParent().isReceiveAudio())
							{
								// when the client toggles the receive audio state we must send an audio event before the audio stream begins.
								if (this.stream.getParent().isReceiveAudio())
								{
									size2 = this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), tc);
									totalLen += size2;
								}
								AMFPacket emptyPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
								if (emptyPacket != null)
								{
									bytesCounts[0] += 0;
									bytesCounts[1]++;
									size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), emptyPacket, tc, audioObj, workBuffer, sendChunkSize);
									totalLen += size2;
								}
							}
							
							// The first audio or video packet after a start is preceded by its
							// codec config packet. Audio also gets an empty audio packet first.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (type == 8 && sendFirstAudioFrame)
								{
									AMFPacket emptyPacket = new AMFPacket(8, mediaStream.getSrc(), 0);
									if (emptyPacket != null)
									{
										bytesCounts[0] += 0;
										bytesCounts[1]++;
										size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), emptyPacket, tc, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);
										totalLen += size2;
									}

									AMFPacket cpacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (cpacket != null)
									{
										size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), cpacket, tc, amfObj, workBuffer, sendChunkSize);
										totalLen += size2;
									}

									sendFirstAudioFrame = false;
									
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
									AMFPacket cpacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (cpacket != null)
									{
										size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), cpacket, tc, amfObj, workBuffer, sendChunkSize);
										totalLen += size2;
									}

									sendFirstVideoFrame = false;
									outputWVideoFrame = true;
								}
							}
							
							if (outputWVideoFrame && isEnhancedSeekCapable)
							{
								size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),packet.getFirstByte(),true), tc, amfObj, workBuffer, sendChunkSize);
								totalLen += size2;
							}

							// Audio packets are not written to the client stream here; they reach
							// only the audio packetizer below. Video and data packets are written.
							if (type != 8)
							{
								size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), packet, tc, amfObj, workBuffer, sendChunkSize);
								totalLen += size2;
							}
							

							// Each accepted video or audio packet is passed to its track's
							// packetizer with the same relative timecode. Flushing happens once
							// after the loop.
							if (type == 9)
							{
								if (videoPacketizer != null)
									videoPacketizer.handleAMFPacket(mediaStream, videoTrack, packet, tc);
							}
							else if (type == 8)
							{
								if (audioPacketizer != null)
									audioPacketizer.handleAMFPacket(mediaStream, audioTrack, packet, tc);
							}

							if (outputWVideoFrame && isEnhancedSeekCapable)
							{
								size2 = StreamUtils.packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(),packet.getFirstByte(),false), tc, amfObj, workBuffer, sendChunkSize);
								totalLen += size2;
							}
							outputWVideoFrame = false;
						}
						
						lastReceiveAudio = this.stream.getParent().isReceiveAudio();
						lastReceiveVideo = this.stream.getParent().isReceiveVideo();

						lastSentSeq = packet.getSeq();
						
						// Once the relative timecode reaches the requested play length, the stop
						// is logged and notified only once. A complete status and a play stop are
						// sent, and playlistEnd makes every later call return 0.
						if(playLen > 0 && tc >= Math.round(playLen))
						{
							if (mediaStream.isSendPlayStopLogEvent())
							{
								mediaStream.setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, "stream", "stop", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							// 2 is the play complete status
							size2 = this.stream.getParent().sendPlayStatus(outputStream, tc, 2, 0, 0);
							totalLen += size2;
							size2 = this.stream.getParent().sendPlayStop(outputStream, tc, this.stream.getParent().getName());
							playlistEnd = true;
							totalLen += size2;
							break;
						}
	
					}
					
					// At filter levels 0 and 1 the next call has to restart video at a key frame.
					if (newVideoFrameFiltered == 0 || newVideoFrameFiltered == 1)
						waitForKeyFrame = true;

					// lastSeq moves only when at least one packet was processed, so an empty pass
					// keeps the resume point.
					if (lastSentSeq != -1)
						lastSeq = lastSentSeq;
					
					// Both packetizers are flushed after the loop, so any RTP packets still held
					// for the processed frames are sent before the method returns.
					if (videoPacketizer != null)
						videoPacketizer.flushPackets(mediaStream, videoTrack);
					
					if (audioPacketizer != null)
						audioPacketizer.flushPackets(mediaStream, audioTrack);
				}
			}
			
			if (isDebugLog)
			{
				long now = System.currentTimeMillis();
				long pt = lastSendTime == -1L ? 0 : (now - lastSendTime);
				lastSendTime = now;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug("send["+this.stream.getParent().getClientId()+"]: size:"+totalLen+" filter:"+newVideoFrameFiltered+" time:"+pt+" tOffset:"+tcOffset);
			}
			
			// The tracker is stored as pending info under this stream's key. A later call reads it
			// back through getLastTracker to measure lag.
			if (lt != null)
			{
				lt.totalLen = totalLen;
				lastSentLiveTracker = lt;
				clientWriteListener.getPendingTracker().putInfo(lastTrackerKey, lt);
			}
		}
		
		return totalLen;
	}

}
