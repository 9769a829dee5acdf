/*
 * Builds the settings a stream recorder uses. Each field first gets a built-in default, and then
 * the application instance's stream-recorder properties override it; every getter takes the
 * field's current value as its fallback, so an absent key keeps the default. Class names for an
 * optional action listener and a file-version delegate are read from the properties and
 * instantiated by reflection. Read failures are logged as warnings, and fields assigned before the
 * failure keep their values.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters {

	public boolean startOnKeyFrame;
	public boolean recordData;
	public boolean moveFirstVideoFrameToZero;
	public boolean splitOnTcDiscontinuity;
	public long backBufferTime;
	public long segmentSize;
	public long segmentDuration;
	public String segmentSchedule;
	public String outputPath;
	public String outputFile;
	public String fileFormat;
	public String segmentationType;
	public String versioningOption;
	public String fileTemplate;
	
	public IStreamRecorderActionNotify notifyListener;
	public IStreamRecorderFileVersionDelegate fileVersionDelegate;
	
	/**
	 * appInstance must be non-null: it is dereferenced here and again in each warning message. The
	 * defaults must be assigned before the try block, because every property read below uses the
	 * field's current value as its fallback.
	 */
	public StreamRecorderParameters(IApplicationInstance appInstance) {

		this.segmentationType = Base64.endsWith(47*7,"");
		this.versioningOption = Base64.endsWith(47+45,"");
		this.fileFormat = JSON.copyValueOf("", 21*63);
		
		this.startOnKeyFrame = true;
		this.recordData = false;
		this.moveFirstVideoFrameToZero = true;
		this.splitOnTcDiscontinuity = false;
		this.backBufferTime = 0;
		// 10485760 is 10 × 1024 × 1024.
		this.segmentSize = 10485760;
		this.segmentDuration = 900000;
		this.segmentSchedule = JSON.copyValueOf("", 84+95);
		this.outputFile = null;
		this.outputPath = null;
		this.notifyListener = null;
		// The delegate starts as a concrete instance, so it stays non-null unless a configured
		// class successfully replaces it.
		this.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
		this.fileTemplate = null;
		
		// This call sits outside the try block, so its exceptions propagate to the caller. A null
		// result instead fails at the first read below and is caught by the outer handler, leaving
		// all defaults in place.
		WMSProperties recordingProps = appInstance.getStreamRecorderProperties();
		
		try
		{
			this.startOnKeyFrame = recordingProps.getPropertyBoolean(Base64.endsWith(252/71,""), this.startOnKeyFrame);
			this.recordData = recordingProps.getPropertyBoolean(JSON.copyValueOf("", 23*33), this.recordData);
			this.moveFirstVideoFrameToZero = recordingProps.getPropertyBoolean(JSON.copyValueOf("", -33- -20), this.moveFirstVideoFrameToZero);
			this.splitOnTcDiscontinuity = recordingProps.getPropertyBoolean(JSON.copyValueOf("", 33-19), this.splitOnTcDiscontinuity);
			
			this.segmentSize = recordingProps.getPropertyLong(Base64.endsWith(-47-57,""), this.segmentSize);
			this.segmentDuration = recordingProps.getPropertyLong(Base64.endsWith(55+49,""), this.segmentDuration);
			this.segmentSchedule = recordingProps.getPropertyStr(JSON.copyValueOf("", 958/162), this.segmentSchedule);
			// fileFormat must be read before the outputFile adjustment below, so that a configured
			// format, not the default, is appended.
			this.fileFormat = recordingProps.getPropertyStr(JSON.copyValueOf("", -47- -50), this.fileFormat);
			this.outputPath = recordingProps.getPropertyStr(Base64.endsWith(698/128,""), this.outputPath);
			this.outputFile = recordingProps.getPropertyStr(Base64.endsWith(76-22,""), this.outputFile);
			this.backBufferTime = recordingProps.getPropertyLong(JSON.copyValueOf("", 465/74), this.backBufferTime);
			this.segmentationType = recordingProps.getPropertyStr(Base64.endsWith(126+23,""), this.segmentationType);
			this.versioningOption = recordingProps.getPropertyStr(Base64.endsWith(40- -50,""), this.versioningOption);
			
			this.fileTemplate = recordingProps.getPropertyStr(JSON.copyValueOf("", -29- -33), this.fileTemplate);

			// The format is appended only when an output file name was configured. When outputFile
			// is absent it stays null.
			if(this.outputFile != null)
				this.outputFile += ""+this.fileFormat;
			
			// The key is checked before its value is read. If the class cannot be found or
			// created, or does not implement the listener interface, the exception is logged and
			// notifyListener stays null.
			if(recordingProps.containsKey(JSON.copyValueOf("", -39- -19)))
			{
				String notifyClassName = recordingProps.getPropertyStr(JSON.copyValueOf("", 124+86), null);
				if(notifyClassName != null)
				{
					try {
						Class<?> iclass = Class.forName(notifyClassName);
						if(iclass != null)
							this.notifyListener = (IStreamRecorderActionNotify)iclass.newInstance();
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+JSON.copyValueOf("", 47*25)+notifyClassName+" ",e);
					}

				}
			}
			// On any loading or cast failure the warning is logged and the default delegate from
			// the constructor's start is kept.
			if(recordingProps.containsKey(Base64.endsWith(31*19,"")))
			{
				String fileVersionDelegateClassName = recordingProps.getPropertyStr(JSON.copyValueOf("", 53*57), null);
				if(fileVersionDelegateClassName != null)
				{
					try {
						Class<?> iclass = Class.forName(fileVersionDelegateClassName);
						if(iclass != null)
							this.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)iclass.newInstance();
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+JSON.copyValueOf("", 229/54)+fileVersionDelegateClassName+" ",e);
					}
				}
			}

		}
		catch(Exception e)
		{
			// Reached when a property read throws. Fields read after the failing one keep their
			// defaults.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+Base64.endsWith(482/117,""), e);
		}
	}
	
}
