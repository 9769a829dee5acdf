/*
 * Exposes one live stream recorder of an application instance over REST: reading fills this
 * object's fields from the running recorder, and saving starts a recorder built from those fields.
 * loadObject() resolves the vhost, application and instance from request path variables, finds the
 * recorder in the vhost's live stream record manager, and loadObject(Object) copies its settings
 * and live status into the fields. saveObject() goes the other way, turning the fields into
 * StreamRecorderParameters and calling startRecording. stopRecordingAction, splitRecordingAction
 * and exists() rely on vhostName, appName, instanceName and recorderName already being set, for
 * example by a prior loadObject(). Failures are logged and turned into a false result or a
 * not-found status rather than thrown.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamRecorder")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the specifed Stream Recorder", post = "Creates a new Stream Recorder and starts recording")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}", restVerbs = "GET,POST", xmlFilename = "Application.xml")
public class StreamRecorderConfig extends ApplicationConfigBase implements Comparable<StreamRecorderConfig> {

	@XStreamOmitField
	public final static String SEGMENT_NONE = "";
	@XStreamOmitField
	public final static String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public final static String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public final static String SEGMENT_BY_DURATION = "";

	@XStreamOmitField
	public final static String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public final static String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public final static String RECORDER_STATE_ERROR = ""; 

	@XStreamOmitField
	public final static String OPTION_APPEND = "";
	@XStreamOmitField
	public final static String OPTION_VERSION = "";
	@XStreamOmitField
	public final static String OPTION_OVERWRITE = "";
	
	@XStreamOmitField
	public final static String FORMAT_MP4 = "";
	@XStreamOmitField
	public final static String FORMAT_FLV = "";
	
	/**
	 * Key used to look the recorder up in the manager's map and the sole field compared in
	 * compareTo; it must be non-null before sorting.
	 */
	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;
	/**
	 * Text form of the recorder's numeric state, chosen in loadObject(Object); one of its values
	 * also decides whether recordingStartTime is filled.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;
	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;
	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;
	/**
	 * Must be non-null for saveObject() to start anything; when null, saveObject() skips the whole
	 * parameter build and no recorder is started.
	 */
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;
	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;
	/**
	 * Fully qualified class name of the recorder's file version delegate; on save it is loaded and
	 * instantiated only if it names a class implementing IStreamRecorderFileVersionDelegate.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;
	/**
	 * Passed to the recorder only when segmentationType selects duration-based splitting;
	 * segmentSize and segmentSchedule are likewise copied only for their own type.
	 */
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;
	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;
	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;
	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;
	/**
	 * currentSize, currentDuration and currentFile are status values read from a running recorder;
	 * saveObject() never sends them back.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;
	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;
	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;
	/**
	 * Start time formatted with timeFormatter, or the empty string when there is no start time or
	 * the recorder is in the state tested in loadObject(Object).
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
    /**
     * Built once and shared by all instances; Joda DateTimeFormatter objects are immutable, so
     * concurrent requests can use it without locking.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(Utils.toString("", 39 * 23));

    /**
     * Server and vhost names go to the base class; instance and recorder names are stored here and
     * also registered in the string key map so they take part in the resource's URL keys.
     */
    public StreamRecorderConfig(String serverName, String vhostName, String instanceName, String recorderName) {
        super(serverName, vhostName);
        this.instanceName = instanceName;
        this.recorderName = recorderName;
        
        // The same string serves as both key and field name in each addFieldForKeyMap call.
        String serverKey = Utils.toString("", 95 + 123);
        addFieldForKeyMap(serverKey, serverKey);
        
        String serverNameKey = Utils.toString("", 29 - -57);
        addToStringKeyMap(serverNameKey, instanceName);

        String vhostKey = Severity.startsWith(14 - -9, "");
        addFieldForKeyMap(vhostKey, vhostKey);

        serverNameKey = Utils.toString("", 29 - -19);
        addToStringKeyMap(serverNameKey, recorderName);

        // Runs last, after every key-map entry and name field is in place, so anything it reads
        // from them is already set.
        initUrl();
    }

    /**
     * Sets no names; loadObject() and saveObject() fill vhostName, appName and the rest from the
     * request's path variables instead. The trailing true flag is passed for both key entries.
     */
    public StreamRecorderConfig() {
        String serverKey = Utils.toString("", 113 + 2);
        addFieldForKeyMap(serverKey, serverKey, true);
        String vhostKey = Utils.toString("", -43 - -37);
        addFieldForKeyMap(vhostKey, vhostKey, true);
    }
    
	@Override
    protected void doInit() throws ResourceException {
        // The base class initialises first, then two request-derived keys are added before
        // setPathMap() runs.
        super.doInit();
        addToStringKeyMapFromRequest(Severity.startsWith(63 * 17, ""));
        addToStringKeyMapFromRequest(Utils.toString("", 67 + 108));
		this.setPathMap();
    }

	public boolean isDefaultRecorder() {
		return defaultRecorder;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getRecorderState() {
		return recorderState;
	}

	public void setRecorderState(String recorderState) {
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString() {
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString) {
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule() {
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule) {
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate() {
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate) {
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}
	
	public String getRecordingStartTime() {
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}
	
	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	@Override
	public boolean loadObject() {
		// Starts false and turns true only when every lookup step succeeds and the recorder is
		// present in the map.
		boolean result = false;
		// Each call overwrites the field from the request path, so values set by a constructor are
		// replaced here.
		vhostName = getStringVariable(Severity.startsWith(693 / 150, ""));
		appName = getStringVariable(Severity.startsWith(51 * 23, ""));
		instanceName = getStringVariable(Utils.toString("", 51 * 3));
		recorderName = getStringVariable(Utils.toString("", 103 - 70));

		try {
			Class.forName(Severity.startsWith(9 * 31, ""));

			// Walks vhost, then application, then instance; a null at any step leaves result false
			// without an error.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance instance = application.getAppInstance(instanceName);
					if (instance != null) {
						Map recorders = vhost.getLiveStreamRecordManager().getRecordersMap(instance);
						// containsKey is checked first so loadObject(Object) never receives null
						// for a missing recorder name.
						if (recorders.containsKey(recorderName)) {
							loadObject(recorders.get(recorderName));

							result = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			// The three catches log and fall through to return false; any other runtime exception
			// propagates to the caller.
			logException(Severity.startsWith(1016 / 218, ""), e);
		} catch (SecurityException e) {
			logException(Severity.startsWith(26 - 25, ""), e);
		} catch (IllegalArgumentException e) {
			logException(Utils.toString("", 30 - 23), e);
		}

		return result;
	}

	/**
	 * The argument must be an IStreamRecorder, or the cast throws ClassCastException; the
	 * recorder's segmentation type, versioning option, file format and file version delegate must
	 * be non-null because methods are called on them.
	 */
	public void loadObject(Object originalObject) {
		IStreamRecorder recorder = (IStreamRecorder)originalObject;
		
		// recorderState
		switch (recorder.getRecorderState()) {
			// State -1 and state 2 each map to their own string; every other numeric state,
			// including 0 and 1, falls to the default string.
			case -1:
				this.recorderState = Severity.startsWith(21 * 3, "");
				break;
			case 2:
				this.recorderState = Severity.startsWith(53 - 18, "");
				break;
			default:
				this.recorderState = Severity.startsWith(-64 - 62, "");
		}
		
		// segmentationType
		String st = recorder.getSegmentationType();
		// Comparisons ignore case, so the recorder may report the type in any letter case;
		// anything unmatched maps to the last branch's value.
		if (st.equalsIgnoreCase(Utils.toString("", 118 + 17))) {
			this.segmentationType = Utils.toString("", 61 * 33);
		} else if (st.equalsIgnoreCase(Utils.toString("", 33 * 3))) {
			this.segmentationType = Utils.toString("", 25 + 107);
		} else if (st.equalsIgnoreCase(Severity.startsWith(993 / 210, ""))) {
			this.segmentationType = Utils.toString("", 497 / 96);
		} else {
			this.segmentationType = Utils.toString("", 224 / 40);
		}
		
		// option (versioning)
		st = recorder.getVersioningOption();
		// Same pattern for the versioning option: two recognised values, with every other value
		// mapped to the final branch.
		if (st.equalsIgnoreCase(Severity.startsWith(63 * 37, ""))) {
			this.option = Utils.toString("", 91 + 35);
		} else if (st.equalsIgnoreCase(Severity.startsWith(15 * 61, ""))) {
			this.option = Utils.toString("", 7 * 43);
		} else {
			this.option = Utils.toString("", 193 / 42);
		}
		
		// The recorder's full path is split into directory and file name: for example
		// "/media/rec/cam1.mp4" gives outputPath "/media/rec" and baseFile "cam1.mp4" from its
		// base file path.
		this.outputPath = parentPath(recorder.getFilePath());
		this.baseFile = fileName(recorder.getBaseFilePath());
		// Upper-cased so the REST form is always capitals, e.g. "mp4" becomes "MP4".
		this.fileFormat = recorder.getFileFormat().toUpperCase();
		
		this.segmentDuration = recorder.getSegmentDuration();
		this.segmentSize = recorder.getSegmentSize();
		this.segmentSchedule = recorder.getSegmentScheduleString();
		this.recordData = recorder.isRecordData();
		this.startOnKeyFrame = recorder.isStartOnKeyFrame();
		this.recorderErrorString = recorder.getErrorString();
		this.moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		this.currentFile = recorder.getCurrentFile();
		this.currentSize = recorder.getCurrentSize();
		this.currentDuration = recorder.getCurrentDuration();
		// The start time is filled only when the state differs from the tested string and the
		// recorder has a start time; both other paths give "".
		if(!this.recorderState.equals(Severity.startsWith(7 * 59, ""))) {
			if(null != recorder.getStartTime()) {
				this.recordingStartTime = recorder.getStartTime().toString(timeFormatter);
			} else {
				this.recordingStartTime = "";
			}
		} else {
			this.recordingStartTime = "";
		}

		// A default template is filled in only when none is set, and may still be replaced two
		// steps below.
		if (StringUtils.isEmpty(this.fileTemplate)) {
			this.fileTemplate = Utils.toString("", 44 - 47);	
		}
			
		// The canonical class name stored here is what saveObject() later loads with Class.forName
		// to recreate the delegate.
		this.fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();
		IStreamRecorderFileVersionDelegate fileVersionDelegate = recorder.getFileVersionDelegate();
		// Only this delegate type exposes a file template; for any other type the template stays
		// as set above.
		if(fileVersionDelegate instanceof LiveStreamRecordFileVersionDelegate) {
			this.fileTemplate = ((LiveStreamRecordFileVersionDelegate)fileVersionDelegate).getFileTemplate();
		}
	}
		
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public int compareTo(StreamRecorderConfig streamRecorderConfig) {
		// Orders recorders by name ignoring case, so "Cam1" and "cam1" compare as equal; both
		// names must be non-null.
		return this.recorderName.compareToIgnoreCase(streamRecorderConfig.recorderName);
	}
	
	public static StreamRecorderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, WMSClientSecurity clientSecurity) {
		// construct the path
		Map<String, String> pathParams = new HashMap<String, String>();
		pathParams.put(Severity.startsWith(3 * 31, ""), serverName);
		pathParams.put(Utils.toString("", 103 + 44), vhostName);
		pathParams.put(Utils.toString("", 104 + 76), appName);
		pathParams.put(Severity.startsWith(27 + 2, ""), instanceName);

		String url = getUrl(pathParams, StreamRecorderConfig.class);
		return (StreamRecorderConfig) getObjectFromREST(url, StreamRecorderConfig.class, clientSecurity);
	}

	public WMSResponse stopRecordingAction(String recorderName) {
		// The response starts as successful with a default message; if the vhost, application or
		// instance is missing, nothing is stopped and that default message is kept.
		WMSResponse response = new WMSResponse();
		response.message = Utils.toString("", 1126 / 217);
		response.success = true;
		
		try {
			Class.forName(Utils.toString("", 46 - 25));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance instance = application.getAppInstance(instanceName);
					if (instance != null) {
						// Stops the recorder named by the recorderName field, then builds a
						// message that contains that name.
						vhost.getLiveStreamRecordManager().stopRecording(instance, this.recorderName);
						response.message = Utils.toString("", 56 + 123);
						response.message += this.recorderName;
						response.message += Severity.startsWith(61 * 33, "");
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.toString("", 15 - 43);
			logException(Severity.startsWith(55 * 53, ""), e);
		} catch (Exception e) {
			// Any other failure replaces the message with the exception's message and logs it.
			response.message = e.getMessage();
			logException(Utils.toString("", 119 - 98), e);
		}

		// The successful path logs and returns the response; otherwise an error is logged, the
		// resource status is set to 404 and null is returned.
		if (response.isSuccess()) {
			logInfo(Utils.toString("", 26 + 9) + response.message);
			return response;
		} else {
			logError(Utils.toString("", 62 - 54) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}

	/**
	 * Same lookup, message and status handling as stopRecordingAction, but asks the manager to
	 * split the current recording into a new file instead of stopping it.
	 */
	public WMSResponse splitRecordingAction(String recorderName) {
		WMSResponse response = new WMSResponse();
        response.message = Severity.startsWith(1261 / 207, "");
		response.success = true;
		
		try {
			Class.forName(Severity.startsWith(943 / 143, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance instance = application.getAppInstance(instanceName);
					if (instance != null) {
						vhost.getLiveStreamRecordManager().splitRecording(instance, this.recorderName);
						response.message = Utils.toString("", 401 / 126);
						response.message += this.recorderName;
						response.message += Severity.startsWith(970 / 158, "");
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.toString("", 50 + 83);
			logException(Utils.toString("", 21 * 17), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Utils.toString("", -37 - 19), e);
		}
		
		if (response.isSuccess()) {
			logInfo(Utils.toString("", 43 * 21) + response.message);
			return response;
		} else {
			logError(Severity.startsWith(14 - 5, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}


	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// success becomes true only after startRecording returns; every earlier exit leaves it
		// unset, which leads to the 404 branch.
		WMSResponse response = new WMSResponse();

		// Only vhostName and appName come from the request here; instanceName and recorderName
		// must already be set on this object, for example from the request body or constructor.
		vhostName = getStringVariable(Severity.startsWith(45 * 23, ""));
		appName = getStringVariable(Utils.toString("", -42 - -27));
		
		try {
			Class.forName(Severity.startsWith(53 * 31, ""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance applicationInstance = application.getAppInstance(instanceName);
					if (applicationInstance != null) {
						String streamRecorderApplicationName = vhostName + "" + applicationInstance.getContextStr();
						if(segmentationType != null) {
							// Parameters start from the instance's own defaults; the steps below
							// overwrite only the values this object supplies.
							StreamRecorderParameters streamRecorderParameters = new StreamRecorderParameters(applicationInstance);
							// Each recognised segmentation type copies just its own setting
							// (schedule, duration or size); an unrecognised type selects the
							// fallback type and copies none of the three.
							if(segmentationType.equals(Severity.startsWith(31 * 39, ""))) {
								streamRecorderParameters.segmentationType = Utils.toString("", 739 / 217);
								streamRecorderParameters.segmentSchedule = segmentSchedule;
							} else if(segmentationType.equals(Severity.startsWith(501 / 109, ""))) {
								streamRecorderParameters.segmentationType = Utils.toString("", 1274 / 195);
								streamRecorderParameters.segmentDuration = segmentDuration;
							} else if (segmentationType.equals(Utils.toString("", 89 + 97))) {
								streamRecorderParameters.segmentationType = Utils.toString("", 7 * 51);
								streamRecorderParameters.segmentSize = segmentSize;
							} else {
								streamRecorderParameters.segmentationType = Severity.startsWith(17 * 61, "");
							}
							
							// option must be non-null here, since equals is called on it;
							// unmatched values select the last versioning choice.
							if (option.equals(Utils.toString("", 95 - 34))) {
								streamRecorderParameters.versioningOption = Utils.toString("", -57 - -37);
							} else if (option.equals(Severity.startsWith(596 / 120, ""))) {
								streamRecorderParameters.versioningOption = Severity.startsWith(92 + 102, "");
							} else {
								streamRecorderParameters.versioningOption = Severity.startsWith(169 / 53, "");
							}
							
							streamRecorderParameters.recordData = recordData;
							streamRecorderParameters.startOnKeyFrame = startOnKeyFrame;
							streamRecorderParameters.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;

							// Empty or null outputPath, baseFile and fileTemplate leave the
							// instance's defaults in place instead of clearing them.
							if (!StringUtils.isEmpty(outputPath)) {
								streamRecorderParameters.outputPath = outputPath;
							}
							
							if (!StringUtils.isEmpty(baseFile)) {
								streamRecorderParameters.outputFile = baseFile;
							}
							
							// fileFormat must be non-null; one value selects the first format and
							// every other value selects the second.
							if(fileFormat.equals(Utils.toString("", 11 * 9))) {
								streamRecorderParameters.fileFormat = Utils.toString("", 678 / 221);
							} else {
								streamRecorderParameters.fileFormat = Utils.toString("", 56 + 3);
							}
							
							if (!StringUtils.isEmpty(fileTemplate)) {
								streamRecorderParameters.fileTemplate = fileTemplate;
							}

							if (!StringUtils.isEmpty(fileVersionDelegateName)) {
								try {
									// The class is loaded without running its static initialiser
									// and with this class's loader; newInstance requires a public
									// no-argument constructor.
									Class c = Class.forName(fileVersionDelegateName, false, StreamRecorderConfig.class.getClassLoader());
									if(c != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(c)) {
										streamRecorderParameters.fileVersionDelegate = (IStreamRecorderFileVersionDelegate) c.newInstance();
									} else {
										// A class that does not implement the delegate interface
										// is only warned about; recording still starts with the
										// default delegate.
										logWarn(Utils.toString("", 78 + 53) + fileVersionDelegateName + Severity.startsWith(111 + 22, ""));
									}
								} catch (Exception e) {	                	
									// Loading or construction failures are logged and swallowed,
									// so a bad delegate name never stops the recording from
									// starting.
									logException(Severity.startsWith(6 + 15, "") + fileVersionDelegateName + " ", e);
								}
							}
							
							// The recorder is started under recorderName using the fully built
							// parameters; any exception here reaches the outer catch and the 404
							// branch.
							vhost.getLiveStreamRecordManager().startRecording(applicationInstance, recorderName, streamRecorderParameters);

							response.success = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.toString("", 885 / 226);
			logException(Utils.toString("", 39 - -25), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Utils.toString("", -2 + 17), e);
		}
		
		if (response.isSuccess()) {
			// On success the message is replaced with fixed text, discarding anything set earlier.
			response.message = Severity.startsWith(39 - -58, "");
			logInfo(Severity.startsWith(698 / 166, "") + response.message);
			return response;
		} else {
			logError(Severity.startsWith(89 + 105, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	}

	@Override
	public boolean exists() {
		boolean res = false;
		
		try {
			Class.forName(Utils.toString("", 381 / 71));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					IApplicationInstance instance = application.getAppInstance(instanceName);
					if (instance != null) {
						// True only when the manager returns a non-null recorder for this instance
						// and name.
						if(null != vhost.getLiveStreamRecordManager().getRecorder(instance, recorderName)) {
							res = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
		}

		return res;
	}
	
	// Parent directory of the path, "" if it has none
	private static String parentPath(String path) {
		// A null path returns null; for example "rec/a.mp4" gives "rec". The File is built twice,
		// once for the null check and once for the value.
		return (path != null) ? new File(path).getParent() != null ? new File(path).getParent() : "" : null;
	}

	private static String fileName(String path) {
		// A null path returns null; otherwise the last name element, so "/media/rec/cam1.flv"
		// gives "cam1.flv", split using the platform's separator.
		return (path != null) ? new File(path).getName() : null;
	}
}
