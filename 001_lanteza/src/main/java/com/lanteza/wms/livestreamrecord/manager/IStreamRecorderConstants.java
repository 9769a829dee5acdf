/*
 * Collects the property names that configure a stream recorder, together with the fixed values
 * some of those properties accept. It also defines the numeric recorder states and their display
 * strings. The segmentation type, file format and versioning option properties each take one of
 * the value constants declared just after them.
 */
package com.lanteza.wms.livestreamrecord.manager;

public abstract interface IStreamRecorderConstants
{
	public static final String PROPERTY_DEBUG_ENABLE = "streamRecorderDebugEnable";
	public static final String PROPERTY_USE_SIMPLE_FILE_VERSION_NAMING = "streamRecorderUseSimpleFileVersionNaming";
	public static final String PROPERTY_SEGMENTATION_TYPE = "streamRecorderSegmentationType";
	
	/**
	 * Accepted values of PROPERTY_SEGMENTATION_TYPE; each mode other than none has a matching
	 * PROPERTY_SEGMENT_* key further down.
	 */
	public static final String SEGMENT_NONE 			= "none";
	public static final String SEGMENT_BY_SCHEDULE 		= "schedule";
	public static final String SEGMENT_BY_SIZE 			= "size";
	public static final String SEGMENT_BY_DURATION 		= "duration";

	public static final String PROPERTY_FILE_FORMAT = "streamRecorderFileFormat";
	public static final String FORMAT_FLV = "";
	public static final String FORMAT_MP4 = "";

	public static final String PROPERTY_VERSIONING_OPTION = "streamRecorderVersioningOption";
	/**
	 * Accepted values of PROPERTY_VERSIONING_OPTION.
	 */
	public static final String VERSION_FILE = "version";
	public static final String APPEND_FILE = "append";
	public static final String OVERWRITE_FILE = "overwrite";
	
	public static final String PROPERTY_START_ON_KEYFRAME = "streamRecorderStartOnKeyFrame";
	public static final String PROPERTY_RECORD_DATA = "streamRecorderRecordData";
	public static final String PROPERTY_MOVE_FIRST_VIDEO_FRAME_TO_ZERO = "streamRecorderMoveFirstVideoFrameToZero";
	public static final String PROPERTY_SPLIT_ON_TC_DISCONTINUITY = "streamRecorderSplitOnTcDiscontinuity";
	public static final String PROPERTY_SEGMENT_SIZE = "streamRecorderSegmentSize";
	public static final String PROPERTY_SEGMENT_DURATION = "streamRecorderSegmentDuration";
	public static final String PROPERTY_SEGMENT_SCHEDULE = "streamRecorderSegmentSchedule";
	public static final String PROPERTY_OUTPUT_PATH = "streamRecorderOutputPath";
	public static final String PROPERTY_OUTPUT_FILE = "streamRecorderOutputFile";
	
	public static final String PROPERTY_BACK_BUFFER_TIME = "streamRecorderBackBufferTime";
	
	public static final String PROPERTY_NOTIFY_LISTENER = "streamRecorderNotifyListener";

	public static final String PROPERTY_FILE_VERSION_DELEGATE = "streamRecorderFileVersionDelegate";
	public static final String PROPERTY_FILE_VERSION_TEMPLATE = "streamRecorderFileVersionTemplate"; 
	
	/**
	 * State codes run from -1 for an error, through 0 pending and 1 waiting, up to 2 recording.
	 * Each code has a display string below with the same name suffix, so any mapping from code to
	 * text must be updated together with the codes when a state is added.
	 */
	public static final int RECORDER_STATE_ERROR 	= -1;
	public static final int RECORDER_STATE_PENDING 	= 0;
	public static final int RECORDER_STATE_WAITING 	= 1;
	public static final int RECORDER_STATE_RECORDING = 2;

	/**
	 * Display text for the state codes above, paired by name; for example RECORDER_STATE_WAITING,
	 * which is 1, shows as Waiting for Stream.
	 */
	public static final String RECORDER_STATE_ERROR_STRING 		= "Recorder Error";
	public static final String RECORDER_STATE_PENDING_STRING 	= "Pending";
	public static final String RECORDER_STATE_WAITING_STRING 	= "Waiting for Stream";
	public static final String RECORDER_STATE_RECORDING_STRING 	= "Recording"; 
}
