package com.lanteza.wms.client;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

/**
 * A connected client as modules, applications and streams see it. Client is the implementation.
 */
public interface IClient
{
	public void reparentClient(IVHost vHost);

	/**
	 * Gets the unique internal id.
	 *
	 * @return The unique internal id.
	 */
	public int getClientId();

	/**
	 * Each media type has its own response object per stream: audio, video and data.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	/**
	 * Get the flash version of the attached client.
	 *
	 * @return The flash version of the attached client.
	 */
	public String getFlashVer();

	/**
	 * Set the flash version of the attached client.
	 *
	 * @param flashVer The flash version of the attached client.
	 */
	public void setFlashVer(String flashVer);

	/**
	 * Get all the response functions that will be sent to the client as a byte
	 * stream.
	 *
	 * @return The response functions.
	 */
	public ResponseFunctions getRespFunctions();

	/**
	 * Gets the total IO performance counter.
	 *
	 * @return The total IO performance counter.
	 */
	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	/**
	 * Gets the application instance to which the client is connected.
	 *
	 * @return The application instance which the client is connected.
	 */
	public IApplicationInstance getAppInstance();

	/**
	 * Gets the IApplication to which the client is connected.
	 *
	 * @return The IApplication to which the client is connected.
	 */
	public IApplication getApplication();

	public int getPlayStreamCount();

	public int getPublishStreamCount();

	/**
	 * Removes a play stream where the stream was created by doing a "play"
	 * command.
	 *
	 * @param stream The stream to remove.
	 */
	public void removePlayStreams(IMediaStream stream);

	/**
	 * Gets the play streams that were created by doing "play" command.
	 *
	 * @return The play streams.
	 */
	public List getPlayStreams();

	/**
	 * Removes a published stream where the stream was created by doing a
	 * "publish" command.
	 *
	 * @param stream The stream to remove.
	 */
	public void removePublishStreams(IMediaStream stream);

	/**
	 * Gets the publish streams that were created by doing "publish" command.
	 *
	 * @return The publish streams.
	 */
	public List getPublishStreams();

	/**
	 * Shuts down client, deferred by queueing a response function.
	 */
	public void shutdownClient();

	/**
	 * Keep the client alive by setting a time in which it was last touched
	 * (e.g. received or sent data).
	 */
	public void touch();

	/**
	 * Is the client connected?
	 *
	 * @return true means the client is connected.
	 */
	public boolean isConnected();

	/**
	 * Returns the send chunk size used by this client connection.
	 *
	 * @return int Send Chunk Size
	 */
	public int getSendChunkSize();

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	/**
	 * isAcceptConnection and setAcceptConnection hold a flag; the acceptConnection,
	 * rejectConnection and redirectConnection forms that follow differ in what they carry:
	 * nothing, a description, a code or an AMF object.
	 */
	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	public void acceptConnection();

	public void acceptConnection(String desc);

	public void acceptConnection(AMFData obj);

	public void rejectConnection();

	public void rejectConnection(String desc);

	public void rejectConnection(AMFData obj);

	public void rejectConnection(String code, String desc);

	public void rejectConnection(String code, AMFData obj);

	/**
	 * Every redirect form takes the target URL first; the longer forms add a description and then
	 * a message as a String or an AMF object.
	 */
	public void redirectConnection(String url);

	public void redirectConnection(String url, String desc);

	public void redirectConnection(String url, String desc, String msg);

	public void redirectConnection(String url, String desc, AMFData obj);

	/**
	 * Gets the virtual host which this client is connected to.
	 *
	 * @return The virtual host which this client is connected to.
	 */
	public IVHost getVHost();

	/**
	 * Perform a RPC to the client with a result handler.
	 */
	public void call(String command, IModuleCallResult callResultHandler, Object... params);

	/**
	 * Perform a RPC to the client.
	 *
	 * @param command The RPC command.
	 */
	public void call(String command);

	/**
	 * Takes the parameters already as AMFData, unlike the call form whose varargs take plain
	 * objects.
	 */
	public void callInternal(String command, IModuleCallResult handler, AMFData[] params);

	public void unregisterStream(IMediaStream stream);

	public String getIp();

	/**
	 * @return Returns the fastPlaySettings.
	 */
	public FastPlaySettings getFastPlaySettings();

	/**
	 * @param fastPlaySettings The settings to set.
	 */
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public void clearFastPlaySettings();

	public void setThreadContext();

	public int ping(IModulePingResult pingCompleteHandler);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public void setShutdownClient(boolean shutdownClient);

	public long getConnectTime();

	public long getPingRoundTripTime();

	public String getDateStarted();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	/**
	 * The overloads add an optional extension and a deep folder path flag to the stream name.
	 */
	public File getStreamFile(String streamName);

	public File getStreamFile(String streamName, String extension);

	public File getStreamFile(String streamName, String extension, boolean deepFolderPath);

	public int getBufferTime();

	/**
	 * Sets the buffer time requested by the client.
	 *
	 * @param bufferTime Buffer time
	 */
	public void setBufferTime(int bufferTime);

	public AMFObj getResponseAMFObj(int index);

	public String getQueryStr();

	public String getReferrer();

	public String getPageUrl();

	public String getUri();

	public int getProtocol();

	public HostPort getServerHostPort();

	public boolean isSecure();

	public boolean isSSL();

	public int getIdleFrequency();

	public void setIdleFrequency(int idleFrequency);

	/**
	 * Each access getter pairs with a setter taking a String; this interface does not fix the
	 * format of the value.
	 */
	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public ClientWriteListener getWriteListener();

	public void addAcceptConnectionAttribute(String key, AMFDataObj attribute);

	public void addAcceptConnectionAttribute(String key, String attribute);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public int getPingTimeout();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public boolean isLiveRepeater();

	public boolean isFlashVersionH264Capable();

	public boolean isFlashVersion90115();

	public boolean isFlashVersion10();

	public boolean isFlashMediaLiveEncoder();

	/**
	 * Takes the minimum version as an int array and returns an int, not a boolean.
	 */
	public int testFlashVersion(int[] minimumVersion);

	public boolean isObjectEncodingAMF3();

	public boolean isObjectEncodingAMF0();

	/**
	 * The AMF0 and AMF3 checks above read the encoding that is set here as an int.
	 */
	public void setObjectEncoding(int objectEncoding);

	public int getObjectEncoding();

	public RTPStream getRTPStream();

	public boolean isEncrypted();

	public void setAcceptConnectionObj(AMFData acceptConnectionObj);

	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj);

	public void setAcceptConnectionDescription(String acceptConnectionDescription);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public ElapsedTimer getElapsedTime();

	public int getLiveRepeaterCapabilities();

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);

	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String mediaCasterName);

	public void fcUnSubscribeAll();

	public void fcUnSubscribe(String streamName);

	public boolean isValidateFMLEConnections();

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public boolean isSendCloseOnRejectConnection();

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection);

	public boolean isAcceptConnectionSendClientId();

	public void setAcceptConnectionSendClientId(boolean acceptConnectionSendClientId);
}
