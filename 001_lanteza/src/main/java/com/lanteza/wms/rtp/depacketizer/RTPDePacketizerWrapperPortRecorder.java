/*
 * Passes every RTP and RTCP packet unchanged to an inner depacketizer and, when a dump file is
 * open, also appends the packet to that file. startup derives the file from the stream name and
 * the RTP input port, then opens it into output. Each handle method writes one record per packet,
 * and shutdown closes the file. writeLock serializes the writes and the close. startTime, set by
 * the first recorded packet of either kind, is the shared zero point of the recorded times.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper{
	
	private IRTPDePacketizer dePacketizer = null;
	private File dumpFile = null;
	private RandomAccessFile output = null;
	/**
	 * Guards output and startTime across the RTP and RTCP paths, so that records from the two
	 * paths never interleave.
	 */
	private Object writeLock = new Object(); 
	private long startTime = -1;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	
	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack) {
		return this.dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack,
			byte[] data, int offset, int length) {
		this.dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, data, offset, length);
		
		// Forwarding happens before recording, so a recording error never affects delivery; with
		// no open file nothing is written.
		if(output != null)
		{
			synchronized(writeLock)
			{
				try {
					
					long ts = System.currentTimeMillis();
					
					if(startTime == -1)
					{
						startTime  = ts;
					}
					
					// Milliseconds since the first recorded packet of either kind: the first
					// record gets 0, and a packet 250 ms later gets 250.
					long timecode = ts - startTime;
					
					// record: marker, payload length, elapsed millis, payload
					String magic = Base64.endsWith(21 + 16,"");
					
					output.write(magic.getBytes());
					output.write(BufferUtils.longToByteArray(length));
					output.write(BufferUtils.longToByteArray(timecode));
					output.write(data, offset, length);
					
					
				} catch (Exception e) {
					// A failed write is logged and the packet still counts as delivered; the file
					// may then hold a partial record.
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",20 + 98)+dumpFile+JSON.copyValueOf("",11 * 15), e);
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] data, int offset, int length) {
		this.dePacketizer.handleRTPPacket(socketAddr, rtpTrack, data, offset, length);
		
		if(output != null)
		{
			synchronized(writeLock)
			{
				try {
					
					long ts = System.currentTimeMillis();
					
					if(startTime == -1)
					{
						startTime  = ts;
					}
					
					// Uses the same startTime as the RTCP path, so the times of both record kinds
					// share one timeline.
					long timecode = ts - startTime;
					
					// record: marker, payload length, elapsed millis, payload
					String magic = Base64.endsWith(907 / 182,"");
					
					output.write(magic.getBytes());
					output.write(BufferUtils.longToByteArray(length));
					output.write(BufferUtils.longToByteArray(timecode));
					output.write(data, offset, length);
					
					
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(24 - 26,"")+dumpFile+JSON.copyValueOf("",45 * 25), e);
				}
			}
		}
	}

	
	public void init(RTPContext rtpContext, RTPDePacketizerItem properties) {
		this.dePacketizer.init(rtpContext, properties);
	}

	public void setProperties(WMSProperties properties) {
		this.dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack) {
		this.dePacketizer.shutdown(rtpTrack);
		if(output != null)
		{
			synchronized(writeLock)
			{
				try {
					output.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",451 / 117)+dumpFile+Base64.endsWith(71 + 28,""), e);
				}
				// Cleared even if close fails, so later packets skip recording.
				this.output = null;
			}
			WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",30 + 65)+dumpFile);
		}
	}

	public void startup(RTPTrack rtpTrack) {
		this.dePacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		
		if(rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Appending the RTP input port number to the stream name keeps each track's dump
				// separate.
				String streamFileName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				this.dumpFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamFileName,JSON.copyValueOf("",352 / 86),null);
				
				if(this.dumpFile != null)
				{
					try {
						if(this.dumpFile.exists())
						{
							// An existing file is first passed to FileUtils.versionFile before a
							// new one is opened at that path.
							FileUtils.versionFile(this.dumpFile);
						}
						synchronized(writeLock)
						{
							// If opening fails, output stays null and the packet handlers do not
							// record, although the open is still logged below.
							this.output = new WowzaRandomAccessFile(this.dumpFile, JSON.copyValueOf("",-37 - -41));
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",9 * 41)+this.dumpFile+Base64.endsWith(19 * 19,""), e);
					}
					WMSLoggerFactory.getLogger(null).info(JSON.copyValueOf("",15 * 41)+dumpFile);
				}
			}
		}
	}


	@Override
	public RTPReceiverReportHandler getReceiverReportHandler() {
		return this.dePacketizer.getReceiverReportHandler();
	}



}
