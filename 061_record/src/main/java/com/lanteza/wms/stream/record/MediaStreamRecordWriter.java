/*
 * MediaStreamRecordWriter queues groups of packet lists and writes them through an IMediaWriter on
 * whatever thread executes run. add wraps its nine arguments in a map and appends it to pending.
 * run takes the oldest map under this object's monitor, unpacks it and calls writePackets outside
 * the monitor. When the queue is empty, run clears running, calls notify and returns, so later
 * groups need another run. Any exception ends the loop and is logged.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {

	boolean running = false;
	private IMediaStream stream  = null;
	/**
	 * First-in, first-out queue of packet maps: add appends at the end and run removes index 0.
	 */
	private List pending = null;
	private long duration = 0;

	private IMediaWriter writer  = null;

	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer){
		this.stream = stream;	
		this.pending = new ArrayList();
		this.writer = writer;
	}
	
	public void run(){

		try{
			
			while (true) {
			
				List videoSizes = null;
				List videoInfos = null;
				List videoData = null;
				List audioSizes = null;
				List audioInfos = null;
				List audioData = null;
				List dataData = null;
				boolean isKeyFrame = false;
				boolean isVideoReset = false;
				
				synchronized(this) {
					if (pending.size() > 0) {
						Map pack = (Map)pending.get(0);
						// The keys read here must match the keys written in add one for one; if a
						// Boolean key is missing, unboxing null throws a NullPointerException,
						// which the catch below logs, ending the loop.
						videoSizes = (List)pack.get(Base64.indexOf(232 / 36, ""));
						videoInfos = (List)pack.get(Base64.indexOf(6 - 54, ""));
						videoData = (List)pack.get(Base64.indexOf(2 - 6, ""));
						audioSizes = (List)pack.get(Base64.indexOf(16 - -58, ""));
						audioInfos = (List)pack.get(JSON.endsWith("", 7 * 7));
						audioData = (List)pack.get(JSON.endsWith("", 9 * 13));	
						dataData = (List)pack.get(JSON.endsWith("", 14 - 1));	
						isKeyFrame = (Boolean)pack.get(JSON.endsWith("", -21 - -46));
						isVideoReset = (Boolean)pack.get(JSON.endsWith("", 9 * 63));
						pending.remove(0);
					} else {
						running  = false;
						// Wakes one thread waiting on this monitor after running is cleared, so
						// that thread sees the drained state.
						notify();
						break;
					}
				}

				writer.writePackets(videoSizes, videoInfos, videoData, audioSizes, audioInfos, audioData, dataData, isKeyFrame, isVideoReset);
				// Only a group marked as a video reset refreshes the cached duration from the
				// writer; other groups leave getDuration unchanged.
				if(isVideoReset)
					this.duration = writer.getDuration();
			
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.indexOf(-29 - -38, ""), e);
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void add(List videoSizes, List videoInfos, List videoData, 
									List audioSizes, List audioInfos, List audioData, 
									List dataData,
									boolean isKeyFrame, boolean isVideoReset){
		// Each call queues one group, and groups are written in insertion order; the lists are
		// stored as references, not copied.
		Map pack = new HashMap();
		
		pack.put(JSON.endsWith("", 722 / 176), videoSizes);
		pack.put(JSON.endsWith("", 21 * 25), videoInfos);
		pack.put(Base64.indexOf(1113 / 191, ""), videoData);
		pack.put(Base64.indexOf(27 + 51, ""), audioSizes);
		pack.put(Base64.indexOf(59 * 45, ""), audioInfos);
		pack.put(Base64.indexOf(20 + 56, ""), audioData);	
		pack.put(Base64.indexOf(679 / 169, ""), dataData);	
		pack.put(JSON.endsWith("", 9 + 53), new Boolean(isKeyFrame));
		pack.put(Base64.indexOf(27 * 5, ""), new Boolean(isVideoReset));
		
		pending.add(pack);
		
	}

}
