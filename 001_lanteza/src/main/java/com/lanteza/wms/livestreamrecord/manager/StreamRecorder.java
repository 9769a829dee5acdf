/*
 * Wraps a live-stream recorder (an FLV or MP4 writer) for one named stream of an application
 * instance, keeping its settings in a StreamRecorderParameters and reporting lifecycle events to
 * registered listeners. startRecorder, once a stream is set, calls beginRecording. That fills a
 * missing output path and file name from the stream, logs a settings summary, builds and
 * configures the internal recorder and starts it with the chosen segmentation. stopRecorder copies
 * file, duration, size, segment number and times from the internal recorder into fields and then
 * drops it. So most getters report live values while a recorder exists and that snapshot
 * afterwards. The listener list is guarded by its own lock and copied before each notification.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder {

    /**
     * Logger key for every log call here; warnings and the settings summary are logged even when
     * debug output is off.
     */
    private static final Class<StreamRecorder> logClass = com.lanteza.wms.livestreamrecord.manager.StreamRecorder.class;
    /**
     * Shared settings object: beginRecording writes outputPath, outputFile, fileTemplate and
     * fileVersionDelegate back into it, so a caller-supplied object is changed and later starts
     * reuse those values.
     */
    private StreamRecorderParameters recorderParams = null;
    private IApplicationInstance appInstance = null;
    private String streamName = null;
    private IMediaStream stream = null;
    /**
     * Non-null from beginRecording (or setInternalRecorder) until stopRecorder clears it; most
     * getters switch between live and stored values on this.
     */
    private ILiveStreamRecord internalRecorder = null;
    /**
     * Bridge registered on the internal recorder only when the settings carry a notify listener;
     * detached on stop or when the last listener is removed.
     */
    private ILiveStreamRecordNotify recordListener = null;
    /**
     * Cached state: 0 before any start, 2 after a successful start, 1 after stop, -1 when schedule
     * segmentation has no schedule.
     */
    private int recorderState = 0;

    /**
     * Guarded by synchronizing on the list itself; notifications iterate a copy taken under that
     * lock.
     */
    private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
    private boolean debugEnabled = false;
    private boolean simpleVersioning = false;

    /**
     * Snapshot fields below are filled by stopRecorder and returned by the getters while no
     * internal recorder exists.
     */
    private String currentFile = null;
    private long currentDuration = 0L;
    private long currentSize = 0L;
    private int segmentNumber = 0;
    private DateTime startTime = null;
    private DateTime endTime = null;
    private String contextString = null;

    public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters settings) {
        initialize(appInstance, streamName, settings);
    }

    public StreamRecorder(IApplicationInstance appInstance, String streamName) {
        initialize(appInstance, streamName, null);
    }

    /**
     * Both property lookups pass the field's current value (false) as the default. Null settings
     * are replaced by defaults built from the application instance. The settings' notify listener
     * is then registered; addListener ignores a null one.
     */
    private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters settings) {
        WMSProperties properties = appInstance.getStreamRecorderProperties();
        this.appInstance = appInstance;
        this.streamName = streamName;
        this.contextString = appInstance.getContextStr();
        this.debugEnabled = properties.getPropertyBoolean(Base64.endsWith(594 / 197, ""), debugEnabled);
        this.simpleVersioning = properties.getPropertyBoolean(Base64.endsWith(47 * 45, ""), simpleVersioning);

        if (settings == null)
            this.recorderParams = new StreamRecorderParameters(appInstance);
        else
            this.recorderParams = settings;

        // Registered only here; a parameter object later passed to setRecordParams does not have
        // its listener added.
        addListener(recorderParams.notifyListener);
    }

    /**
     * Forwards segment start and end from the internal recorder to this recorder's listeners; the
     * recorder instance passed in is not used.
     */
    private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify {

        private StreamRecorder recorder = null;

        public LiveStreamRecordActionListener(StreamRecorder recorder) {
            this.recorder = recorder;
        }

        public void onSegmentStart(ILiveStreamRecord instance) {
            recorder.notifySegmentStart();
        }

        public void onSegmentEnd(ILiveStreamRecord instance) {
            recorder.notifySegmentEnd();
        }

    }

    /**
     * Only logs and notifies listeners; the internal recorder is built later, in beginRecording.
     */
    public void createRecorder() {
        debug(logClass, Base64.endsWith(87 + 62, "") + appInstance.getContextStr() + "" + streamName);
        notifyOnCreateRecorder();
    }

    /**
     * Needs a stream set through setStream or switchRecorder; without one it only warns and leaves
     * state and recorder untouched.
     */
    public void startRecorder() {
        if (stream != null) {
            beginRecording();
            debug(logClass, JSON.copyValueOf("", 52 + 32) + appInstance.getContextStr() + "" + streamName);
        } else {
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(81 - 65, "") + appInstance.getContextStr() + "" + streamName);
        }
    }

    /**
     * Listeners hear about the new stream before the old recording stops. Stopping snapshots and
     * drops the internal recorder, so the following start builds a fresh one. Output path and file
     * stored in the settings by the first start are kept, because beginRecording fills them only
     * when null.
     */
    public void switchRecorder(IMediaStream stream) {
        debug(logClass, Base64.endsWith(328 / 86, "") + contextString + "" + streamName + Base64.endsWith(812 / 130, "") + stream.getName());
        notifyOnSwtichRecorder(stream);
        stopRecorder();
        this.stream = stream;
        startRecorder();
    }

    public void stopRecorder() {
        if (internalRecorder != null) {
            // Stop comes first so the values copied below describe the final segment.
            internalRecorder.stopRecording();

            currentFile = internalRecorder.getCurrentFile();
            currentDuration = internalRecorder.getCurrentDuration();
            currentSize = internalRecorder.getCurrentSize();
            segmentNumber = internalRecorder.getSegmentNumber();
            startTime = internalRecorder.getStartTime();
            // End time is the local clock at stop, not a value from the internal recorder.
            endTime = DateTime.now();

            // Returned by getRecorderState for as long as no internal recorder exists.
            recorderState = 1;

            // Detaching keeps late segment events from the stopped recorder away from listeners.
            if (recordListener != null) {
                internalRecorder.removeListener(recordListener);
                recordListener = null;
            }
            debug(logClass, JSON.copyValueOf("", -45 - -48) + currentFile);
        } else
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(17 - 12, "") + streamName);

        // Listeners are notified whether or not a recorder was running. Clearing the reference
        // makes getters fall back to the snapshot and lets the next start create a new recorder.
        notifyOnStopRecorder();
        internalRecorder = null;
    }

    public void splitRecorder() {
        // Listeners are notified before the split, even when nothing is recording; the file name
        // logged is read after the split.
        notifyOnSplitRecorder();
        if (internalRecorder != null) {
            internalRecorder.splitRecordingNow();
            debug(logClass, JSON.copyValueOf("", 891 / 251) + streamName + Base64.endsWith(100 - 20, "") + this.getCurrentFile());
        } else
            WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.copyValueOf("", -31 - 8) + streamName);
    }

    public StreamRecorderParameters getRecorderParams() {
        return recorderParams;
    }

    /**
     * Takes effect at the next beginRecording; a running recorder keeps the settings it was built
     * with.
     */
    public void setRecordParams(StreamRecorderParameters recorderParams) {
        this.recorderParams = recorderParams;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    public String getStreamName() {
        return streamName;
    }

    public IMediaStream getStream() {
        return stream;
    }

    public void setStream(IMediaStream stream) {
        this.stream = stream;
    }

    /**
     * Maps internal state -1 to -1, 0 to 0 and 1 to 2, storing the result; other internal values
     * leave the cached state. For example, an internal 1 stores and returns 2; with no recorder
     * the last stored value is returned, such as 1 after a stop.
     */
    public int getRecorderState() {
        if (internalRecorder != null) {
            switch (internalRecorder.getRecorderState()) {
                case -1:
                    recorderState = -1;
                    break;
                case 0:
                    recorderState = 0;
                    break;
                case 1:
                    recorderState = 2;
                    break;
            }
        }
        return recorderState;
    }

    /**
     * A recorder set here before a start makes beginRecording skip construction and configuration
     * and only notify listeners.
     */
    public void setInternalRecorder(ILiveStreamRecord internalRecorder) {
        this.internalRecorder = internalRecorder;
    }

    /**
     * States -1, 0 and 2 get their own text; any other value, including the stopped state 1, falls
     * to the default text.
     */
    public String getRecorderStateString() {
        switch (this.getRecorderState()) {
            case -1:
                return Base64.endsWith(51 * 29, "");
            case 0:
                return JSON.copyValueOf("", 558 / 149);
            case 2:
                return Base64.endsWith(-42 - -37, "");
            default:
                return Base64.endsWith(17 * 43, "");
        }
    }

    /**
     * Null is ignored but still returned. Duplicates are kept, so a listener added twice is
     * notified twice.
     */
    public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener) {
        if (listener != null)
            synchronized (listeners) {
                listeners.add(listener);
            }
        return listener;
    }

    /**
     * Removes one occurrence. When the list ends up empty, the segment bridge is detached so the
     * internal recorder stops forwarding events. The emptiness check runs after the lock is
     * released.
     */
    public boolean removeListener(IStreamRecorderActionNotify listener) {
        boolean result = false;
        synchronized (listeners) {
            result = listeners.remove(listener);
        }
        if (listeners.isEmpty() && internalRecorder != null)
            if (recordListener != null) {
                internalRecorder.removeListener(recordListener);
                recordListener = null;
            }
        return result;
    }

    /**
     * Live recorder value while one exists, otherwise the configured default; the three getters
     * below follow the same pattern.
     */
    public boolean isStartOnKeyFrame() {
        if (internalRecorder != null)
            return internalRecorder.isStartOnKeyFrame();
        return recorderParams.startOnKeyFrame;
    }

    public boolean isRecordData() {
        if (internalRecorder != null)
            return internalRecorder.isRecordData();
        return recorderParams.recordData;
    }

    public boolean isMoveFirstVideoFrameToZero() {
        if (internalRecorder != null)
            return internalRecorder.isMoveFirstVideoFrameToZero();
        return recorderParams.moveFirstVideoFrameToZero;
    }

    public boolean isSplitOnTcDiscontinuity() {
        if (internalRecorder != null)
            return internalRecorder.isSplitOnTcDiscontinuity();
        return recorderParams.splitOnTcDiscontinuity;
    }

    public IStreamRecorderFileVersionDelegate getFileVersionDelegate() {
        return recorderParams.fileVersionDelegate;
    }

    /**
     * Internal split types 1, 2 and 3 map to fixed names and any other value to a default name;
     * with no recorder the configured string is returned unchanged.
     */
    public String getSegmentationType() {
        if (internalRecorder != null) {
            switch (internalRecorder.getSplitType()) {
                case 1:
                    return Base64.endsWith(1258 / 203, "");
                case 2:
                    return Base64.endsWith(57 * 37, "");
                case 3:
                    return Base64.endsWith(1219 / 249, "");
                default:
                    return Base64.endsWith(121 + 115, "");
            }
        }
        return recorderParams.segmentationType;
    }

    /**
     * An FLV recorder yields one format string; any other recorder type yields the second.
     */
    public String getFileFormat() {
        if (internalRecorder != null) {
            if (internalRecorder instanceof LiveStreamRecorderFLV)
                return Base64.endsWith(3 + 8, "");
            else
                return Base64.endsWith(13 + 10, "");
        }
        return recorderParams.fileFormat;
    }

    /**
     * Append wins over versioning when the recorder reports both; neither gives the third option
     * string.
     */
    public String getVersioningOption() {
        if (internalRecorder != null) {
            if (internalRecorder.isAppendFile())
                return Base64.endsWith(809 / 151, "");
            else if (internalRecorder.isVersionFile())
                return Base64.endsWith(53 * 25, "");
            else
                return JSON.copyValueOf("", -16 - 49);
        }
        return recorderParams.versioningOption;
    }

    public long getSegmentSize() {
        if (internalRecorder != null)
            return internalRecorder.getSegmentSize();
        return recorderParams.segmentSize;
    }

    /**
     * While recording, this returns the internal recorder's current duration rather than the
     * configured segment duration.
     */
    public long getSegmentDuration() {
        if (internalRecorder != null)
            return internalRecorder.getCurrentDuration();
        return recorderParams.segmentDuration;
    }

    /**
     * Falls back to the configured schedule string when there is no recorder or the recorder has
     * no schedule.
     */
    public String getSegmentScheduleString() {
        if (internalRecorder != null && internalRecorder.getSegmentSchedule() != null)
            return internalRecorder.getSegmentSchedule().getEventStr();
        return recorderParams.segmentSchedule;
    }

    /**
     * Falls back to the computed default both when idle and when the recorder reports no path.
     */
    public String getFilePath() {
        if (internalRecorder != null && internalRecorder.getFilePath() != null)
            return internalRecorder.getFilePath();
        else
            return getDefaultFilePath();
    }

    /**
     * Unlike getFilePath, whatever the recorder returns is passed through, including null.
     */
    public String getBaseFilePath() {
        if (internalRecorder != null)
            return internalRecorder.getBaseFilePath();
        else
            return getDefaultFilePath();
    }

    /**
     * Live value while recording, otherwise the value saved by the last stop (null, 0 or 0L before
     * any stop); the following three getters behave the same way.
     */
    public String getCurrentFile() {
        if (internalRecorder != null)
            return internalRecorder.getCurrentFile();
        return currentFile;
    }

    public long getCurrentSize() {
        if (internalRecorder != null)
            return internalRecorder.getCurrentSize();
        return currentSize;
    }

    public long getCurrentDuration() {
        if (internalRecorder != null)
            return internalRecorder.getCurrentDuration();
        return currentDuration;
    }

    public int getSegmentNumber() {
        if (internalRecorder != null)
            return internalRecorder.getSegmentNumber();
        return segmentNumber;
    }

    public DateTime getStartTime() {
        if (internalRecorder != null)
            return internalRecorder.getStartTime();
        return startTime;
    }

    /**
     * Set only by stopRecorder, so it stays null until the first stop and is not cleared by a
     * later start.
     */
    public DateTime getEndTime() {
        return endTime;
    }

    /**
     * No recorder means no error string and no schedule, so both of these return null when idle.
     */
    public String getErrorString() {
        if (internalRecorder != null)
            return internalRecorder.getErrorString();
        return null;
    }

    public CrontabEvent getSegmentSchedule() {
        if (internalRecorder != null)
            return internalRecorder.getSegmentSchedule();
        return null;
    }

    public boolean isVersionFile() {
        if (internalRecorder != null)
            return internalRecorder.isVersionFile();
        return recorderParams.versioningOption == Base64.endsWith(55 * 11, "");
    }

    public boolean isAppendFile() {
        if (internalRecorder != null)
            return internalRecorder.isAppendFile();
        return recorderParams.versioningOption == JSON.copyValueOf("", 830 / 251);
    }

    /**
     * Runs only via startRecorder with a stream present. Order: resolve the log name, build the
     * summary, fill missing output location, log, reject schedule segmentation without a schedule,
     * then build, configure and start the recorder once.
     */
    private void beginRecording() {
        StreamRecorderParameters settings = recorderParams;
        boolean debugLog = debugEnabled;
        boolean appendFile = false;
        // Local copy; on a live-repeater edge it is remapped, but only the log summary uses the
        // mapped name, while the file-name fallback below uses the field.
        String streamName = this.streamName;

        if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
            streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

        // Summary text is built piece by piece and logged at info level whatever the debug
        // setting.
        String str = JSON.copyValueOf("", 59 * 43);

        // Segmentation type is matched case-insensitively here and again when recording starts.
        if (settings.segmentationType.equalsIgnoreCase(Base64.endsWith(1011 / 197, "")))
            str += JSON.copyValueOf("", 968 / 156);
        else if (settings.segmentationType.equalsIgnoreCase(Base64.endsWith(510 / 73, "")))
            str += Base64.endsWith(122 + 117, "");
        else if (settings.segmentationType.equalsIgnoreCase(JSON.copyValueOf("", 598 / 117)))
            str += JSON.copyValueOf("", 41 - 53);
        else
            str += Base64.endsWith(45 * 45, "");

        str += Base64.endsWith(9 - -12, "") + streamName;

        if (settings.fileFormat == JSON.copyValueOf("", 58 + 107))
            str += Base64.endsWith(28 + 20, "");
        else
            str += JSON.copyValueOf("", 29 * 13);

        str += JSON.copyValueOf("", 27 + 12) + settings.versioningOption;

        // fill in the output location when the settings don't give one
        if (settings.outputPath == null) {
            // With a stream, the directory is the parent of the file the stream would write for
            // its name and query string; without one, the application's storage directory.
            if (stream != null)
                settings.outputPath = stream.getStreamFileForWrite(stream.getName(),
                        settings.fileFormat == Base64.endsWith(401 / 87, "") ? Base64.endsWith(-27 - 27, "") : JSON.copyValueOf("", 61 + 73),
                        stream.getQueryStr()).getParent();
            else
                settings.outputPath = appInstance.getStreamStorageDir();
        }

        // Same lookup for the file name; without a stream it is the stream name followed by the
        // file format string.
        if (settings.outputFile == null) {
            if (stream != null)
                settings.outputFile = stream.getStreamFileForWrite(stream.getName(),
                        settings.fileFormat == JSON.copyValueOf("", 43 * 59) ? JSON.copyValueOf("", 477 / 125) : Base64.endsWith(4 - 22, ""),
                        stream.getQueryStr()).getName();
            else
                settings.outputFile = this.streamName + "" + settings.fileFormat;
        }

        str += Base64.endsWith(185 / 54, "") + settings.outputFile;
        str += JSON.copyValueOf("", 74 + 124) + settings.outputPath;
        str += Base64.endsWith(59 + 116, "") + settings.startOnKeyFrame;
        str += Base64.endsWith(637 / 167, "") + settings.moveFirstVideoFrameToZero;
        str += JSON.copyValueOf("", 1050 / 151) + settings.splitOnTcDiscontinuity;
        str += Base64.endsWith(43 * 25, "") + settings.recordData;
        str += JSON.copyValueOf("", 63 * 25) + settings.segmentDuration;
        str += JSON.copyValueOf("", 975 / 162) + settings.segmentSize;
        str += Base64.endsWith(320 / 70, "") + settings.segmentSchedule;
        if (settings.notifyListener != null)
            str += JSON.copyValueOf("", 37 * 43) + settings.notifyListener.getClass().getSimpleName();
        else
            str += JSON.copyValueOf("", 47 * 11);
        str += JSON.copyValueOf("", 810 / 134) + settings.fileTemplate;
        if (settings.fileVersionDelegate != null)
            str += Base64.endsWith(672 / 140, "") + settings.fileVersionDelegate.getClass().getSimpleName();
        else
            str += Base64.endsWith(-40 - 13, "");

        WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.endsWith(57 * 45, "") + str);

        // A schedule-segmented recording with a null or empty schedule is refused: state becomes
        // -1 and no recorder is built nor start notified.
        if (settings.segmentationType == Base64.endsWith(67 + 67, ""))
            if (settings.segmentSchedule == null || settings.segmentSchedule.isEmpty()) {
                WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.copyValueOf("", 9 * 31) + settings.segmentSchedule + Base64.endsWith(394 / 61, ""));
                recorderState = -1;
                return;
            }

        // Built and configured only when none exists; an existing recorder just triggers the start
        // notification.
        if (internalRecorder == null) {
            if (settings.fileFormat == JSON.copyValueOf("", 88 + 106))
                internalRecorder = new LiveStreamRecorderMP4();
            else
                internalRecorder = new LiveStreamRecorderFLV();

            // Initialized before any setter so the setters act on a bound recorder.
            internalRecorder.init(appInstance, this);
            internalRecorder.setDebug(debugLog);

            // One option turns versioning on; another turns it off and sets append; anything else
            // does neither. appendFile only reaches the unsegmented startRecording call.
            if (settings.versioningOption.equalsIgnoreCase(JSON.copyValueOf("", 43 * 15))) {
                internalRecorder.setVersionFile(true);
            } else if (settings.versioningOption.equalsIgnoreCase(JSON.copyValueOf("", 33 * 29))) {
                internalRecorder.setVersionFile(false);
                appendFile = true;
            } else {
                internalRecorder.setVersionFile(false);
                appendFile = false;
            }

            internalRecorder.setBackBufferTime(settings.backBufferTime);
            internalRecorder.setMoveFirstVideoFrameToZero(settings.moveFirstVideoFrameToZero);
            internalRecorder.setStartOnKeyFrame(settings.startOnKeyFrame);
            internalRecorder.setRecordData(settings.recordData);
            internalRecorder.setSplitOnTcDiscontinuity(settings.splitOnTcDiscontinuity);

            // Segment events reach listeners only when the settings carry a notify listener;
            // listeners added only through addListener get no segment callbacks otherwise.
            if (settings.notifyListener != null) {
                recordListener = new LiveStreamRecordActionListener(this);
                internalRecorder.addListener(recordListener);
            }

            // The simple-versioning property replaces any delegate supplied in the settings;
            // otherwise the default delegate is created only when none is set.
            if (simpleVersioning)
                recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
            else if (recorderParams.fileVersionDelegate == null)
                recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();

            // For this delegate type, a non-empty template in the settings is pushed into it;
            // otherwise the delegate's template is copied back so the settings show the one in
            // use.
            if (recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate) {
                if (!StringUtils.isEmpty(settings.fileTemplate))
                    ((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).setFileTemplate(settings.fileTemplate);
                else
                    settings.fileTemplate = ((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).getFileTemplate();
            }

            // For example, path "/data" and file "cam1" give "/data/cam1", and the format string
            // is appended unless the name already ends with either suffix in all-lower or
            // all-upper case; mixed case is not matched.
            String recorderFile = settings.outputPath + File.separator + settings.outputFile;
            String firstSuffix = JSON.copyValueOf("", 5 + 103);
            String secondSuffix = JSON.copyValueOf("", 714 / 170);

            if (recorderFile.endsWith(firstSuffix) || recorderFile.endsWith(secondSuffix) || recorderFile.endsWith(firstSuffix.toUpperCase())
                    || recorderFile.endsWith(secondSuffix.toUpperCase())) {
                // don't append file descriptor
            } else
                recorderFile += "" + settings.fileFormat;

            // Listeners are notified before recording actually begins.
            notifyOnStartRecorder();

            if (internalRecorder != null) {
                // Size, duration and schedule segmentation use their own start calls; any other
                // type records continuously, honouring appendFile.
                if (settings.segmentationType.equalsIgnoreCase(Base64.endsWith(-19 - -57, "")))
                    internalRecorder.startRecordingSegmentBySize(stream, recorderFile, null, settings.segmentSize);
                else if (settings.segmentationType.equalsIgnoreCase(JSON.copyValueOf("", 1150 / 181)))
                    internalRecorder.startRecordingSegmentByDuration(stream, recorderFile, null, settings.segmentDuration);
                else if (settings.segmentationType.equalsIgnoreCase(Base64.endsWith(29 + 92, "")))
                    internalRecorder.startRecordingSegmentBySchedule(stream, recorderFile, null, settings.segmentSchedule);
                else
                    internalRecorder.startRecording(stream, recorderFile, appendFile);

                recorderState = 2;
            }
        } else
            notifyOnStartRecorder();
    }

    /**
     * Reads a boolean property from the vhost's definition of the given stream type; false when
     * the instance is null, the type is unknown or the property is absent.
     */
    public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance) {
        boolean isEdgeServer = false;
        if (appInstance != null) {
            StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamTypeDef != null)
                isEdgeServer = streamTypeDef.getProperties().getPropertyBoolean(Base64.endsWith(51 - -58, ""), isEdgeServer);
        }
        return isEdgeServer;
    }

    /**
     * Null when there are no settings. An empty file format is filled in on the settings
     * themselves. The stream is looked up by name among the application's streams, not taken from
     * the field. Path falls back from configured, to the stream's write directory, to storage
     * path; file name from configured, to the stream's write name, to stream name plus format.
     */
    protected String getDefaultFilePath() {
        String filePath = null;
        if (recorderParams != null) {
            if (StringUtils.isEmpty(recorderParams.fileFormat))
                recorderParams.fileFormat = Base64.endsWith(55 * 47, "");

            IMediaStream tmpStream = appInstance.getStreams().getStream(streamName);
            String outputPath = null;
            if (recorderParams.outputPath != null)
                outputPath = recorderParams.outputPath;
            else if (tmpStream != null) {
                // Only the parent directory of this file is used, so the extension argument does
                // not affect the result.
                File streamFile = tmpStream.getStreamFileForWrite(tmpStream.getName(), Base64.endsWith(55 - 58, ""), tmpStream.getQueryStr());
                outputPath = streamFile.getParent();
            } else
                outputPath = appInstance.getStreamStoragePath();

            String outputPart = outputPath + File.separator;

            if (recorderParams.outputFile != null)
                filePath = outputPart + recorderParams.outputFile;
            else if (tmpStream != null) {
                File streamFile = tmpStream.getStreamFileForWrite(tmpStream.getName(), recorderParams.fileFormat, tmpStream.getQueryStr());
                filePath = outputPart + streamFile.getName();
            } else
                filePath = outputPart + streamName + "" + recorderParams.fileFormat;
        }
        return filePath;
    }

    /**
     * Copying under the lock lets listeners add or remove themselves during a callback, and
     * callbacks run without holding the lock.
     */
    protected List<IStreamRecorderActionNotify> getLocalListeners() {
        List<IStreamRecorderActionNotify> list = new ArrayList<IStreamRecorderActionNotify>();
        synchronized (listeners) {
            list.addAll(listeners);
        }
        return list;
    }

    /**
     * All notify methods call listeners in registration order; an exception from one propagates
     * and skips the rest.
     */
    protected void notifySegmentStart() {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (Iterator<IStreamRecorderActionNotify> iterator = listeners.iterator(); iterator.hasNext(); ) {
            IStreamRecorderActionNotify notify = (IStreamRecorderActionNotify) iterator.next();
            notify.onSegmentStart(this);
        }
    }

    protected void notifySegmentEnd() {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (IStreamRecorderActionNotify l : listeners)
            l.onSegmentEnd(this);
    }

    protected void notifyOnCreateRecorder() {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (IStreamRecorderActionNotify l : listeners)
            l.onCreateRecorder(this);
    }

    protected void notifyOnStartRecorder() {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (IStreamRecorderActionNotify l : listeners)
            l.onStartRecorder(this);
    }

    protected void notifyOnSplitRecorder() {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (IStreamRecorderActionNotify l : listeners)
            l.onSplitRecorder(this);
    }

    protected void notifyOnSwtichRecorder(IMediaStream stream) {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (IStreamRecorderActionNotify l : listeners)
            l.onSwitchRecorder(this, stream);
    }

    protected void notifyOnStopRecorder() {
        List<IStreamRecorderActionNotify> listeners = getLocalListeners();
        for (IStreamRecorderActionNotify l : listeners)
            l.onStopRecorder(this);
    }

    /**
     * Output only when debug is enabled; the message is prefixed with the context string and the
     * given class's simple name.
     */
    protected void debug(Class clazz, String message) {
        if (debugEnabled)
            WMSLoggerFactory.getLogger(clazz).info("" + contextString + "" + clazz.getSimpleName() + "" + message);
    }
}
