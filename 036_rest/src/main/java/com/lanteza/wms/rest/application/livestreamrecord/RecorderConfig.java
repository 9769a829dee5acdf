/*
 * Exposes one live stream recorder of an application instance as a configuration object that can
 * be read and written over REST and XML. loadObject() takes the vhost, application, instance and
 * recorder names from the request path and walks vhost, application and instance to the live
 * stream record manager's recorder map. It then copies the matching recorder's settings and
 * runtime status into the fields through loadObject(Object). saveObject() goes the other way: it
 * turns the fields into StreamRecorderParameters and starts recording. The stop and split actions
 * reuse the same lookup chain and rely on vhost, appName, instanceName and recorderName already
 * holding values.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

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
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@XStreamAlias("Recorder")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(  xmlFilename = "Application.xml", 
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}"  , 
		restVerbs = "GET,PUT"
		)
public class RecorderConfig extends ApplicationConfigBase implements
		Comparable<RecorderConfig> {
	
	@XStreamOmitField public static final String SEGMENT_NONE =  "";
	@XStreamOmitField public static final String SEGMENT_BY_SCHEDULE =  "";
	@XStreamOmitField public static final String SEGMENT_BY_SIZE =  "";
	@XStreamOmitField public static final String SEGMENT_BY_DURATION =  "";
	
	@XStreamOmitField public static final String RECORDER_STATE_RECORDING =  "";
	@XStreamOmitField public static final String RECORDER_STATE_WAITING =  "";
	@XStreamOmitField public static final String RECORDER_STATE_ERROR =  "";
	
	@XStreamOmitField public static final String OPTION_APPEND =  "";
	@XStreamOmitField public static final String OPTION_VERSION =  "";
	@XStreamOmitField public static final String OPTION_OVERWRITE =  "";
	
	@XStreamOmitField public static final String FORMAT_MP4 =  "";
	@XStreamOmitField public static final String FORMAT_FLV =  "";
	
	
	/**
	 * Together with instanceName, this identifies the recorder. compareTo orders on it, so it must
	 * be non-null wherever instances are sorted.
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
	 * Filled by loadObject(Object) from the recorder's numeric state. Each numeric state maps to
	 * one of three fixed strings.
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
	 * Stored in the REST-facing form. loadObject(Object) translates the recorder's own value into
	 * it, and saveObject translates it back; a null value makes saveObject skip starting the
	 * recorder.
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
	
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;
	
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;
	
	/**
	 * saveObject forwards this value only when segmentationType selects duration segmenting.
	 */
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;
	
	/**
	 * saveObject forwards this value only when segmentationType selects size segmenting.
	 */
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;
	
	/**
	 * saveObject forwards this value only when segmentationType selects schedule segmenting.
	 */
	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;
	
	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;
	
	/**
	 * Versioning option in REST form. saveObject calls equals on it, so it must be non-null on
	 * save. A null value ends in the generic exception handler and takes the failure path.
	 */
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;
	
	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;
	
	
	/**
	 * These current* fields and recordingStartTime are runtime status copied from the recorder on
	 * load. saveObject never reads them.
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
	 * Set to an empty string when the recorder has no start time or its state maps to one
	 * particular state string; otherwise it holds the start time formatted with DATE_FORMATTER.
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
	/**
	 * The Joda formatter is built once from a pattern returned by Utils.insert and is used only to
	 * render the recorder's start time.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat
			.forPattern(Utils.insert("", 27 + 41));

	/**
	 * Stores the instance and recorder names and registers each of them in the key maps through a
	 * pair of calls. The fields and map entries are all set before initUrl() runs.
	 */
	public RecorderConfig(String serverName, String vhostName,
			String instanceName, String recorderName) {
		super(serverName, vhostName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;

		this.addFieldForKeyMap(Severity.lastIndexOf(7 * 43, ""), "");
		this.addToStringKeyMap(Utils.insert("", 53 * 63), instanceName);
		
		this.addFieldForKeyMap(Utils.insert("", 18 + 38), "");
		this.addToStringKeyMap(Severity.lastIndexOf(6 + 51, ""), recorderName);
		
		initUrl();
		
	}

	/**
	 * The no-argument form used for deserialization takes no server or vhost. It registers two
	 * field keys with the extra true flag.
	 */
	public RecorderConfig() {
		this.addFieldForKeyMap(Severity.lastIndexOf(27 * 33, ""), "", true);
		this.addFieldForKeyMap(Severity.lastIndexOf(47 * 59, ""), "", true);
	}

	/**
	 * After the base initialization, this adds two request values to the string key map before
	 * setPathMap() runs.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.insert("", 105 + 4));
		this.addToStringKeyMapFromRequest(Utils.insert("", -43 - -54));
		setPathMap();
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
	
	
	/**
	 * Returns true only when every link in the vhost, application, instance and recorder-map chain
	 * is found. A missing vhost, application or instance, or a recorder name absent from the map,
	 * leaves the object unfilled and returns false. The three caught exception types are logged
	 * and also yield false.
	 */
	@Override
	public boolean loadObject() {
		
		
		boolean isLoaded = false;
		
		// The four names come from path variables, so a later saveObject or action on this object
		// addresses the same recorder.
		vhost = getStringVariable(Severity.lastIndexOf(19 * 51, ""));
		appName = getStringVariable(Utils.insert("", 31 * 9));
		instanceName = getStringVariable(Utils.insert("", 23 * 17));
		recorderName = getStringVariable(Severity.lastIndexOf(45 * 25, ""));
		
		try {
			// Class.forName loads a class by a fixed name. If that class is absent, the
			// ClassNotFoundException handler logs it and the method returns false.
			Class.forName(Severity.lastIndexOf(170 / 45, ""));
			IVHost vh = VHostSingleton.getInstance(vhost);
			if (vh != null) {
				IApplication app = vh.getApplication(appName);
				if (app != null) {
					IApplicationInstance ai = app.getAppInstance(instanceName);
					if (ai != null) {
						Map<String, IStreamRecorder> recordersMap = vh
								.getLiveStreamRecordManager().getRecordersMap(ai);
						if (recordersMap.containsKey(recorderName)) {
							IStreamRecorder recorder = recordersMap.get(recorderName);
							loadObject(recorder);
							isLoaded = true;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			this.logException(Utils.insert("", 29 * 7), e);
		} catch (SecurityException e) {
			this.logException(Utils.insert("", -8 - -45), e);
		} catch (IllegalArgumentException e) {
			this.logException(Severity.lastIndexOf(61 * 55, ""), e);
		}
		return isLoaded;
	}
	
	/**
	 * The argument must be an IStreamRecorder, or the cast throws ClassCastException. Each field
	 * is overwritten from the recorder, except fileTemplate, which is defaulted or replaced as
	 * described below.
	 */
	public void loadObject(Object obj) {
		IStreamRecorder recObj = (IStreamRecorder) obj;

			// State -1 and state 2 each get their own string. Every other value, for example 0 or
			// 1, falls to the default string.
			switch (recObj.getRecorderState()) {
			case -1:
				this.recorderState = Severity.lastIndexOf(-1 - 57, "");
				break;
			case 2:
				this.recorderState = Severity.lastIndexOf(9 * 5, "");
				break;
			default:
				this.recorderState = Severity.lastIndexOf(22 + 61, "");
				break;
			}

			String segmentationType = recObj.getSegmentationType();
			// Matching ignores case, so a recorder value in any letter case maps to the same REST
			// string. Any value that matches none of the three branches maps to the fallback
			// string.
			if (segmentationType.equalsIgnoreCase(Utils.insert("", 1294 / 213))) {
				this.segmentationType = Severity.lastIndexOf(15 - -23, "");
			} else if (segmentationType.equalsIgnoreCase(Severity.lastIndexOf(23 * 21, ""))) {
				this.segmentationType = Severity.lastIndexOf(31 - 42, "");
			} else if (segmentationType.equalsIgnoreCase(Severity.lastIndexOf(12 + 20, ""))) {
				this.segmentationType = Utils.insert("", 422 / 84);
			} else {
				this.segmentationType = Utils.insert("", -23 - 8);
			}
			
			// This uses the same case-insensitive, three-way mapping for the versioning option,
			// with a fallback for unmatched values.
			String versioningOption = recObj.getVersioningOption();
			if (versioningOption.equalsIgnoreCase(Severity.lastIndexOf(90 + 16, ""))) {
				option = Severity.lastIndexOf(57 * 19, "");
			} else if (versioningOption.equalsIgnoreCase(Utils.insert("", 55 - 43))) {
				option = Utils.insert("", 9 - 36);
			} else {
				this.option = Utils.insert("", 35 * 55);
			}

			// Splits the recorder paths. For "/content/rec/a.mp4", outputPath becomes
			// "/content/rec". For "/content/rec/base.mp4", baseFile becomes "base.mp4". A bare
			// "a.mp4" has no parent, so outputPath becomes "". fileFormat is upper-cased, so "mp4"
			// becomes "MP4".
			outputPath = getParentDirectory(recObj.getFilePath());
			baseFile = getFileName(recObj.getBaseFilePath());
			fileFormat = recObj.getFileFormat().toUpperCase();
			
			this.segmentDuration = recObj.getSegmentDuration();
			this.segmentSize = recObj.getSegmentSize();
			this.segmentSchedule = recObj.getSegmentScheduleString();
			this.recordData = recObj.isRecordData();
			this.startOnKeyFrame = recObj.isStartOnKeyFrame();
			this.recorderErrorString = recObj.getErrorString();
			this.moveFirstVideoFrameToZero = recObj.isMoveFirstVideoFrameToZero();
			
			this.currentFile = recObj.getCurrentFile();
			this.currentSize = recObj.getCurrentSize();
			this.currentDuration = recObj.getCurrentDuration();
			// The state string compared here is one of the strings assigned by the switch above.
			// That is why the switch must run first.
			if(this.recorderState.equals(Severity.lastIndexOf(867 / 124, "")) || recObj.getStartTime() == null)
				this.recordingStartTime = "";
			else
				this.recordingStartTime = recObj.getStartTime().toString(DATE_FORMATTER);
			
			// A default template is set only when none is present. It is then replaced whenever
			// the recorder's delegate is a LiveStreamRecordFileVersionDelegate, so that delegate's
			// template always takes precedence.
			if(StringUtils.isEmpty(this.fileTemplate))
				this.fileTemplate = Severity.lastIndexOf(47 * 39, "");
			// The delegate's canonical class name is stored so that saveObject can load and
			// instantiate the same delegate type by name.
			this.fileVersionDelegateName = recObj.getFileVersionDelegate().getClass().getCanonicalName();
			if(recObj.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
				this.fileTemplate = ((LiveStreamRecordFileVersionDelegate)recObj.getFileVersionDelegate()).getFileTemplate();

	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		
		return super.isValid(context);
	}

	/**
	 * Compares recorderName ignoring case, so "Rec1" and "rec1" give 0. Both names must be
	 * non-null.
	 */
	@Override
	public int compareTo(RecorderConfig that) {
		return this.recorderName.compareToIgnoreCase(that.recorderName);
	}

	/**
	 * Fills the class's REST path template from four named values and fetches the resulting
	 * resource as a RecorderConfig.
	 */
	public static RecorderConfig getObjectFromREST(String serverName,
			String vhost, String appName, String instanceName,
			WMSClientSecurity clientSecurity) {

		HashMap<String, String> vals = new HashMap<String, String>();
		vals.put(Severity.lastIndexOf(103 - 42, ""), serverName);
		vals.put(Severity.lastIndexOf(23 - 4, ""), vhost);
		vals.put(Utils.insert("", -27 - 1), appName);
		vals.put(Utils.insert("", 81 + 103), instanceName);
		String url = getUrl(vals, RecorderConfig.class);
		
		return ((RecorderConfig) getObjectFromREST(url,
				RecorderConfig.class, clientSecurity));

	}
	
	/**
	 * The response starts as success with a default message. If any link in the lookup chain is
	 * null, nothing is stopped and that default message remains. The catch blocks only replace the
	 * message. Whether the failure branch runs depends on response.isSuccess().
	 */
	public WMSResponse stopRecordingAction(String object) {

		WMSResponse response = new WMSResponse();
		response.message = Utils.insert("", 1469 / 248);
		response.success = true;
		
		try {
			Class.forName(Utils.insert("", 120 - 59));
			IVHost vh = VHostSingleton.getInstance(vhost);
			if (vh != null) {
				IApplication app = vh.getApplication(appName);
				if (app != null) {
					IApplicationInstance ai = app.getAppInstance(instanceName);
					if (ai != null) {
						vh.getLiveStreamRecordManager().stopRecording(
								ai, this.recorderName);
						// The success message is built around the recorder name only after
						// stopRecording returns without throwing.
						response.message = Utils.insert("", 27 * 25)
								+ this.recorderName
								+ Severity.lastIndexOf(43 * 11, "");
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Severity.lastIndexOf(1313 / 207, "");
			this.logException(Severity.lastIndexOf(218 / 60, ""),
					e);
		} catch (Exception e) {
			response.message = e.getMessage();
			this.logException(Utils.insert("", 688 / 162),
					e);
		}

		if(response.isSuccess()) {
			this.logInfo(Severity.lastIndexOf(3 + 99, "") + response.message);
		}
		else {
			this.logError(Severity.lastIndexOf(124 - 6, "") + response.message);
			// On failure, this logs the message, sets a 404 status and returns null instead of the
			// response.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Mirrors stopRecordingAction but asks the manager to split the current recording. It has the
	 * same default-success response, lookup chain and failure handling.
	 */
	public WMSResponse splitRecordingAction(String object) {

		WMSResponse response = new WMSResponse();
		response.message = Utils.insert("", 655 / 184);
		response.success = true;
		
		try {
			Class.forName(Utils.insert("", 269 / 54));
			IVHost vh = VHostSingleton.getInstance(vhost);
			if (vh != null) {
				IApplication app = vh.getApplication(appName);
				if (app != null) {
					IApplicationInstance ai = app.getAppInstance(instanceName);
					if (ai != null) {
						vh.getLiveStreamRecordManager().splitRecording(
								ai, this.recorderName);
						response.message = Utils.insert("", 11 * 15)
								+ this.recorderName
								+ Severity.lastIndexOf(79 + 52, "");
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.insert("", 3 - -37);
			this.logException(Utils.insert("", 35 * 29),
					e);
		} catch (Exception e) {
			response.message = e.getMessage();
			this.logException(Utils.insert("", 549 / 126),
					e);
		}

		if(response.isSuccess()) {
			this.logInfo(Severity.lastIndexOf(52 + 96, "") + response.message);
		}
		else {
			this.logError(Utils.insert("", 1328 / 212) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Only vhost and appName are re-read from the path. instanceName and recorderName must already
	 * be set by the constructor, by deserialization or by an earlier load. response.success is set
	 * to true only after startRecording returns. On any earlier exit it keeps the value
	 * WMSResponse was constructed with.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {

		WMSResponse response = new WMSResponse();
		vhost = getStringVariable(Utils.insert("", 49 - 18));
		appName = getStringVariable(Severity.lastIndexOf(-51 - 36, ""));
		try {
			Class.forName(Utils.insert("", 51 * 29));
			IVHost vh = VHostSingleton.getInstance(vhost);
			if (vh != null) {
				

				IApplication app = vh.getApplication(appName);
				if (app != null) {
					IApplicationInstance ai = app.getAppInstance(instanceName);
					if (ai != null) {
						
						String streamName = vhost + "" + ai.getContextStr();

						// A null segmentationType skips building parameters, so no recording is
						// started.
						if(this.segmentationType != null) {
							StreamRecorderParameters recorderParameters = new StreamRecorderParameters(ai);
							
							// Only the setting that belongs to the chosen segmentation type is
							// copied. For duration segmenting, only segmentDuration is forwarded,
							// and segmentSize and segmentSchedule keep the
							// StreamRecorderParameters defaults.
							if(this.segmentationType.equals(Utils.insert("", 31 * 7))) {
								recorderParameters.segmentationType = Severity.lastIndexOf(57 * 15, "");
								recorderParameters.segmentSchedule = this.segmentSchedule;
							}
							else if(this.segmentationType.equals(Severity.lastIndexOf(32 + 27, ""))) {
								recorderParameters.segmentationType = Severity.lastIndexOf(28 + 75, "");
								recorderParameters.segmentDuration = this.segmentDuration;
							}
							else if(this.segmentationType.equals(Severity.lastIndexOf(37 - -57, ""))) {
								recorderParameters.segmentationType = Severity.lastIndexOf(1701 / 251, "");
								recorderParameters.segmentSize = this.segmentSize;
							}
							else  {
								recorderParameters.segmentationType = Utils.insert("", 61 - 24);	
							}
							
							// Maps the REST option back to a recorder versioning option. Anything
							// unmatched falls through to the last branch.
							if(this.option.equals(Severity.lastIndexOf(3 * 9, ""))) {
								recorderParameters.versioningOption = Utils.insert("", 253 / 61);		
							}
							else if(this.option.equals(Severity.lastIndexOf(-31 - -18, ""))) {
								recorderParameters.versioningOption = Utils.insert("", 35 * 49);	
							}
							else {
								recorderParameters.versioningOption = Utils.insert("", 159 / 40);	
							}
							
							recorderParameters.recordData = this.recordData;
							recorderParameters.startOnKeyFrame = this.startOnKeyFrame;
							recorderParameters.moveFirstVideoFrameToZero = this.moveFirstVideoFrameToZero;
							
							// Empty output path, base file or template values leave the
							// StreamRecorderParameters defaults in place instead of blanking them.
							if(!StringUtils.isEmpty(this.outputPath))
								recorderParameters.outputPath = this.outputPath;
							
							if(!StringUtils.isEmpty(this.baseFile))
								recorderParameters.outputFile = this.baseFile;
							
							// This comparison is case-sensitive, and fileFormat must be non-null
							// here. Every value that does not equal the compared string, in any
							// letter case, selects the other format.
							if(this.fileFormat.equals(Utils.insert("", -59 - -60)))
								recorderParameters.fileFormat = Severity.lastIndexOf(-29 - -51, "");
							else
								recorderParameters.fileFormat = Severity.lastIndexOf(-66 - -15, "");
							
							if(!StringUtils.isEmpty(this.fileTemplate))
								recorderParameters.fileTemplate = this.fileTemplate;
							
							// Loads the delegate class by name through this class's loader without
							// initializing it, checks that it implements
							// IStreamRecorderFileVersionDelegate, and creates it through its
							// no-argument constructor. A class of the wrong type only logs a
							// warning. A failure to load or instantiate is logged too. In both
							// cases recording still starts without a custom delegate.
							if(!StringUtils.isEmpty(this.fileVersionDelegateName)) {
								try {
									Class<?> compiled = Class.forName(this.fileVersionDelegateName, false, RecorderConfig.class.getClassLoader());
									if(compiled != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(compiled)) {
										recorderParameters.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)compiled.newInstance();
										
									}
									else{
										logWarn(Severity.lastIndexOf(110 + 2, "")+this.fileVersionDelegateName+Severity.lastIndexOf(60 + 82, ""));
									}
								}
								catch(Exception e) {
									logException(Severity.lastIndexOf(599 / 139, "")+this.fileVersionDelegateName+" ", e);
								}
							}
							
							// The recorder is started under recorderName with the assembled
							// parameters.
							vh.getLiveStreamRecordManager().startRecording(ai, recorderName, recorderParameters);
							
							response.success = true;
							
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.insert("", 9 + 17);
			this.logException(Utils.insert("", -56 - -30), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			this.logException(Severity.lastIndexOf(350 / 89, ""), e);
		}

		// On success, the message is replaced with a fixed string. On failure, this logs, sets a
		// 404 status and returns null.
		if(response.isSuccess()) {
			response.message = Utils.insert("", 118 - 6);
			this.logInfo(Severity.lastIndexOf(51 * 31, "") + response.message);
		}
		else {
			this.logError(Severity.lastIndexOf(45 * 5, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}


		return response;
	}


	/**
	 * Reports the recorder as present without checking the server.
	 */
	@Override
	public boolean exists() {
		return true;
	}
	
	/**
	 * A null path gives null, and a path with no parent directory gives an empty string.
	 */
	private static String getParentDirectory(String path) {
		if(path != null) {
			File  file  = new File(path);
			String parent = file.getParent();
			if(parent == null)
				return "";
			return parent;
		}
		return null;
	}
	
	/**
	 * A null path gives null; otherwise this returns the last name component, for example "x.flv"
	 * for "/a/x.flv".
	 */
	private static String getFileName(String path) {
		if(path != null) {
			File  file  = new File(path);
			return file.getName();
		}
		return null;
	}

}
