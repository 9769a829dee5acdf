/*
 * Holds the settings and status of one stream's recording: a nested parameter object preset with
 * defaults, the recorder instance, the stream name and an integer state. All members are plain
 * getters and setters with no checks, so callers set and read each value directly.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	 /**
	  * Being a non-static inner class, it is created through an HTTPRecorder instance, as
	  * recordParams below does.
	  */
	 public class StartRecordParameters
	 {
		public boolean append=false;
		public String outputPath=null;
		public int format=2;
		public boolean versionFile=true;
		public boolean startOnKeyFrame=true;
		public boolean recordData=true;
		/**
		 * Evaluates to 10485760, computed in int and widened to long.
		 */
		public long segmentSize=10*1024*1024;
		/**
		 * Evaluates to 900000.
		 */
		public long segmentDuration=15*60*1000;
		public String segmentSchedule = null;
		public String action = "";
		public String fileTemplate=null;
		public String outputFile=null;
		public String fullStreamName=null;
		public IApplicationInstance appInstance=null;
	 }
	 public static int STATE_STOPPED  = 0;
	 public static int STATE_PENDING  = 1;
	 public static int STATE_RECORDING = 2;
	 public static int STATE_PAUSED = 3;
	 
	  
	 public StartRecordParameters recordParams=new StartRecordParameters();
	 private ILiveStreamRecord streamRecorder=null;
	 private String streamName=null;
	 /**
	  * Starts at STATE_STOPPED (0); setState stores any int without checking it against the four
	  * STATE_ values.
	  */
	 private int state=STATE_STOPPED;

	public ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder=streamRecorder;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}
}
