/*
 * Estimates the audio and video bitrates of an incoming stream during a short start-up window.
 * init loads the window length and duration limits from the transcoder properties. handlePacket
 * sends non-config video (type 9) and audio (type 8) packets to per-track CalculatorValues
 * accumulators, and sends metadata (type 18) to inspectOnMetaData. The getters prefer a data rate
 * declared in metadata over a measured one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator {

	
	/**
	 * Cleared by handlePacket once the window ends. handlePacket itself never checks this flag and
	 * keeps accumulating.
	 */
	protected boolean calculating = true;
	/**
	 * Wall-clock milliseconds of the first packet, or -1 before any packet has arrived.
	 */
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;

	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	
	
	public TranscoderSessionBitrateCalculator()
	{
	}

	/**
	 * Each property falls back to the current field value when it is absent. Without this call,
	 * the accumulators keep their own defaults of 30 and 1000.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();

		bitrateCalculatorDuration = props.getPropertyInt(JSON.endsWith("", -47 - -53), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(JSON.endsWith("", 25 + 82), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(JSON.endsWith("", 49 - -3), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(JSON.endsWith("", -61 - -11), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.indexOf(2 + 99, ""), bitrateCalculatorMaxVideoDuration);
		
		String debugContext = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.label = debugContext + JSON.endsWith("", 31 * 47);

		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.label = debugContext + JSON.endsWith("", 1089 / 206);
	}
	
	/**
	 * Rates that are zero or negative are ignored. A positive rate is scaled by 1024, so
	 * videodatarate 500 becomes 512000.
	 */
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic md = FLVUtils.getOnMetadataData(packet);
		if (md!=null)
		{
			if (md.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				audioDataRate = (int)(md.audiodatarate * 1024);
			}
			
			if (md.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(md.videodatarate * 1024);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
    	// The window is measured in wall-clock time, not in packet timecodes.
    	long curTimecodeMS = System.currentTimeMillis();        	

    	if (startTimecode < 0)
    	{
    		startTimecode = curTimecodeMS;
    	}
    	
    	switch(packet.getType())
    	{
	        case 9: // video
	        	if (!FLVUtils.isVideoCodecConfig(packet))
	        	{
	        		videoValues.handlePacket(stream, packet);
	        	}
	        	break;
	        	
	        case 8: // audio
	        	if (!FLVUtils.isAudioCodecConfig(packet))
	        	{
	        		audioValues.handlePacket(stream, packet);	        		
	        	}
	        	break;
	        
    		case 18: // metadata
    		{
    			inspectOnMetaData(stream, packet);
    			break;
    		}
    	}
    	
    	// Stops early only when both metadata rates are known. Otherwise, with the default 3000,
    	// calculation ends on the first packet handled more than 3000 ms after the first one.
    	if ( (haveVideoDataRate && haveAudioDataRate) || (curTimecodeMS - startTimecode) > bitrateCalculatorDuration )
    	{
    		calculating = false;
    	}
	}

	public boolean isCalculating() {
		return calculating;
	}

	public void setCalculating(boolean calculating) {
		this.calculating = calculating;
	}


	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return this.videoDataRate; 
		else
			return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return this.audioDataRate; 
		else
			return audioValues.getBitrate();
	}
	
	/**
	 * Accumulates byte counts and inter-packet gaps for one track.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		
		int lastSize = -1;
		
		long totalBytes = -1;
		long totalDuration = -1;

		int defaultDuration = 30;
		int maxDuration = 1000; 
		
		String label = "";
		
		/**
		 * Each packet's size is counted together with the gap to the next packet, so the newest
		 * packet's size is added only when another packet arrives. Gaps that are negative or above
		 * maxDuration are replaced by defaultDuration. With max 1000 and default 30, timecodes 0,
		 * 23 and 2000 add gaps of 23 and then 30.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long curTimecode = packet.getAbsTimecode();
			int curSize = packet.getSize();
			long curDuration;
			
			if (firstTimecode < 0)
			{
				firstTimecode = curTimecode;
			}
			else
			{
				curDuration = curTimecode-lastTimecode;
				if (curDuration >= 0)
				{
					if (curDuration > maxDuration)
					{
						curDuration = defaultDuration;
					}
				}
				else
				{
					curDuration = defaultDuration;
				}				
											
				totalDuration += curDuration;
				totalBytes += lastSize;
			}
			lastTimecode = curTimecode;
			lastSize = curSize;												
		}
		
		/**
		 * Converts bytes per millisecond to bits per second. For example, 12500 bytes over 1000 ms
		 * gives 12500 * 8 * 1000 / 1000 = 100000. The result is 0 until a positive duration has
		 * been accumulated.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0 )
			{
				return (totalBytes * 8) * 1000 / totalDuration;
			}
			else
			{
				return 0;
			}
		}
	}
	
	
	
}
