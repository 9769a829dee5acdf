/*
 * Runs a live stream through a transcoding pipeline that is loaded from a template and tuned by
 * properties. init fills a TranscoderStream from the first template that loads, reads buffer,
 * sorting and frame-rate properties, and then initializes the TranscoderSession with that stream.
 * Packets and metadata are forwarded to the session only while the license holder reports valid.
 * close and shutdown tear down the stream before the session. Listeners are told about lifecycle
 * and encoder events through a copy of the listener set, so callbacks run outside the lock and one
 * failing listener does not stop the rest.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Each transcoder owns one session and one stream description. init fills the stream from a
	 * template and then hands it to the session, so neither is usable before init.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession(); 
	private TranscoderStream transcoderStream = new TranscoderStream();
	/**
	 * The four buffer counts are defaults only; init replaces each with a matching property when
	 * one is set.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Stays at this default unless init finds a property for it. There is no setter, so it cannot
	 * change after init.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting settings. As with the buffer counts, init overrides these defaults from
	 * properties.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both are taken from the application context in init. The directory is then expanded with
	 * vhost and application variables before any template lookup.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, it ignores a second add of the
	 * same listener, and callback order is unspecified.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Default frame rates, used unless init finds properties for them or a setter changes them.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	/**
	 * Checked on every packet and metadata call. While it is invalid, input is dropped without any
	 * error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set by init and by setStream. It is null until one of them runs.
	 */
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	/**
	 * Starts at 1 and changes only through setTranscoderType.
	 */
	private int transcoderType = 1;
	
	/**
	 * Same check as the overload, with a warning logged when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads two system properties and returns true only when both are present and match accepted
	 * values. When the result is false and showMessage is set, it logs a warning containing both
	 * values.
	 */
	public static boolean isTranscoderAvailable(boolean showMessage)
	{
		boolean isAvailable = false;
		
		String platformProperty = System.getProperty(Base64.indexOf(37 * 41, ""));
		String osName = System.getProperty(JSON.endsWith("", 18 - 29));
		// The operating-system value falls back to SystemUtils detection only when its property is
		// unset. On any OS other than the three tested it stays null, so the method returns false.
		if(osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = Base64.indexOf(101 - 80, "");
			else if (SystemUtils.IS_OS_LINUX)
				osName = JSON.endsWith("", 728 / 114);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = JSON.endsWith("", 920 / 198);
		}
		
		// False when either value is null, when the OS value matches neither of the two accepted
		// values, or when the platform value does not match its accepted value.
		if (platformProperty == null || osName == null || ((!osName.equals(JSON.endsWith("", 370 / 73)) && !osName.equals(JSON.endsWith("", 9 * 41))) || !platformProperty.equals(JSON.endsWith("", 1183 / 199))))
			isAvailable = false;
		else
			isAvailable = true;

		if(showMessage && !isAvailable)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(35 + 53, "")+osName+JSON.endsWith("", 45 * 29)+platformProperty);
		
		return isAvailable;
	}
	
	/**
	 * Decodes license information from MediaStreamBase.sinfo and requires two expected substrings
	 * to appear in it. Any exception raised while reading or checking the entries becomes a
	 * LicensingException, so callers only ever see that type.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if(licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", -31 - -61)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 34 + 90)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// This catch also receives the LicensingExceptions thrown inside the try and replaces
			// each with a new one carrying the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
		
	/**
	 * Order matters here. Listeners hear init start before the base class is set up, templates
	 * load before properties are read, and the session is initialized only after the stream holds
	 * the template. notifyInitStop fires last.
	 */
	@Override
	public void init(String appName, IMediaStream stream, String instanceName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStream)
	{
		notifyInitStart(appName, instanceName, appInstance, liveStream);
		
		super.init(appName, stream, instanceName, appInstance, liveStream);
		
		// Kept so getStream can return the stream that init was handed.
		this.stream = stream;

		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderContext.getTemplateName();
		templateDir = transcoderContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		// Variables used to expand templateDir: vhost name, vhost home path, application name and
		// instance name.
		Map<String,String> customParmsMap = new HashMap<String,String>();
		customParmsMap.put(JSON.endsWith("", 57 * 53), vhost.getName());
		customParmsMap.put(Base64.indexOf(21 * 11, ""), vhost.getHomePath());
		customParmsMap.put(JSON.endsWith("", 41 - 51), appInstance.getApplication().getName());
		customParmsMap.put(JSON.endsWith("", 1 + 16), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, customParmsMap);
		
		notifyInitBeforeLoadTemplate();

		// try each configured template name and stop at the first one that loads
		String[] templateNameList = templateName.split("");
		for(int t=0;t<templateNameList.length;t++)
		{
			String currentTemplateName = templateNameList[t];
			currentTemplateName = currentTemplateName.trim();
			
			// Blank entries, for example from stray separators, are skipped instead of being
			// resolved as a path.
			if(currentTemplateName.length()<=0)
				continue;
			
			// Puts the application name in place of a placeholder token, so one template name can
			// serve many applications.
			currentTemplateName = currentTemplateName.replace(Base64.indexOf(15 + 115, ""), appName);
			
			String templateFilePathUrl = null;
			if (templateFilePathUrl == null)
			{
				// A name containing the marker string is taken as a complete location and used
				// unchanged. Any other name is resolved against templateDir.
				if(currentTemplateName.indexOf(Base64.indexOf(20 - 49, "")) >= 0)
				{
					templateFilePathUrl = currentTemplateName;
				}
				else
				{
					// look for the template file in the template directory
					String source = templateDir + "" + currentTemplateName;
					File templateFile = new File(source);
					// Only a file that exists becomes a file URL. Otherwise the URL stays null and
					// the config-URL lookup below is tried.
					if (templateFile.exists())
						templateFilePathUrl = URLUtils.pathToFileURL(source);
				}
			}
			
			// Fallback when nothing was found locally. The server's configuration URL is asked
			// whether it holds the template, with vhost, a fixed value, application name and
			// template name all URL-encoded as query parameters.
			if (templateFilePathUrl == null)
			{
				// ask the configuration URL whether it has the template
		        String configUrl = Bootstrap.getConfigURL();
		        if (configUrl != null)
		        {
					String appName1 = appInstance.getApplication().getName();
		        	if(TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", -52 - -20)+URLUtils.encodeValue(vhost.getName()) +JSON.endsWith("", 37 + 93)+URLUtils.encodeValue(Base64.indexOf(523 / 140, ""))+JSON.endsWith("", 35 * 27)+URLUtils.encodeValue(appName1)+JSON.endsWith("", 23 * 53)+URLUtils.encodeValue(currentTemplateName)))) 
		        	{
		        		// The template URL is built only after doesTemplateExist confirms the
		        		// template, so loadTemplate is never pointed at a remote template that was
		        		// reported missing.
		        		templateFilePathUrl = URLUtils.appendParamsToUrl(
		        				configUrl,
		        				JSON.endsWith("", 25 * 63)+URLUtils.encodeValue(vhost.getName())+JSON.endsWith("", 30 - 49)+URLUtils.encodeValue(Base64.indexOf(30 - 60, "")) +JSON.endsWith("", 19 * 61) +URLUtils.encodeValue(appName1)+Base64.indexOf(-29 - 11, "")+URLUtils.encodeValue(currentTemplateName)
		        		);
		        	}
		        }
			}
			
			if(templateFilePathUrl != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(163 / 38, "")+appInstance.getContextStr()+""+appName+JSON.endsWith("", 13 + 64)+templateFilePathUrl);
				// Stop at the first successful load. A failed load moves on to the next name. If
				// none loads, transcoderStream keeps its prior content, which isTemplateLoaded
				// reports.
				if(TranscoderStreamUtils.loadTemplate(this, transcoderStream, templateFilePathUrl))
					break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// Checking the level first means transcoderStream.toString() is built only when debug
		// logging is on.
		if (logger.isDebugEnabled())
			logger.debug(JSON.endsWith("", 3 - -40)+appInstance.getContextStr()+""+appName+JSON.endsWith("", 106 + 116)+transcoderStream.toString());
		
		// Each property is read with the field's current value as its default, so an absent
		// property leaves the built-in default in place.
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", 605 / 90), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.indexOf(5 * 7, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.indexOf(39 * 53, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.endsWith("", 122 + 21), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(JSON.endsWith("", 460 / 103), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(JSON.endsWith("", 65 + 87), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.indexOf(10 - -46, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.indexOf(19 * 53, ""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.endsWith("", 7 - 18), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(JSON.endsWith("", -56 - -14), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.endsWith("", 8 - -64), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.indexOf(58 + 122, ""), extractSEIDataFromDecodedStream);

		// The session is initialized before the stream's own init, and both receive the stream
		// that now holds the loaded template.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);
		
		notifyInitStop();
	}	

	/**
	 * True once a template has filled transcoderStream. This also works as the check for whether
	 * any template load in init succeeded.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcoderStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the application instance context and the stream name into one string
	 * for identifying this transcoder in logs.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}
	
	/**
	 * A property keyed by the audio codec name can override the implementation set on the
	 * template's source audio. If no such property exists, the template value is returned
	 * unchanged.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		int decoderImplementation = 0;
		
		int implementation = transcoderStream.getSource().getAudio().getImplementation();

		String key =  Base64.indexOf(125 + 22, "")+FLVUtils.audioCodecToString(audioCodecId)+Base64.indexOf(1086 / 186, "");
		
		decoderImplementation = super.properties.getPropertyInt(key, implementation);
		
		return decoderImplementation;
	}
	
	/**
	 * Works like the audio version, using the video codec name for the key and the template's
	 * source video implementation as the default.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int decoderImplementation = 0;
		
		int implementation = transcoderStream.getSource().getVideo().getImplementation();

		String key =  Base64.indexOf(104 + 101, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.indexOf(39 * 27, "");
		decoderImplementation = super.properties.getPropertyInt(key, implementation);
		
		return decoderImplementation;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}
	
	/**
	 * With an invalid license the packet is dropped without error, so the session never sees it.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(!licenseHolder.isValid())
			return;
		
		transcoderSession.handlePacket(stream,packet);
	}
	
	/**
	 * Metadata follows the same license gate as packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket metaPacket, long timecode, boolean bReset)
	{
		if(!licenseHolder.isValid())
			return;
		
		transcoderSession.handleOnMetadata(stream, metaPacket, timecode, bReset);
	}
	
	/**
	 * Listeners are told first, then the session resets. Unlike packet handling, a reset is not
	 * gated by the license.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();

		transcoderSession.resetStream(stream);
	}
	
	/**
	 * The stream is closed before the session. No listener is notified here, unlike shutdown.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}
	
	/**
	 * Shutdown is wrapped in start and stop notifications, and the stream is shut down before the
	 * session.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();

		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);
		
		notifyShutdownStop();
	}
	

	// Properties
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}
	
	public void setSortPackets(boolean v)
	{
		this.sortPackets = v;
	}
	
	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int v)
	{
		this.sortBufferSize = v;
	}
	
	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int v)
	{
		this.sortFlushInterval = v;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init overwrites this with the application context's template name before loading, so a value
	 * set here does not choose the template init loads.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}
	
	/**
	 * init likewise replaces this with the context's directory and then expands it, so a value set
	 * before init is lost.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	
	// Notifications	
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
    	// Adding a listener that is already registered has no effect, because the set keeps one
    	// copy of each.
    	synchronized(actionListeners)
    	{
    		actionListeners.add(actionNotify);
    	}
	}
	
	/**
	 * Returns true only if the listener was registered and has now been removed.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		boolean retVal = false;
    	synchronized(actionListeners)
    	{
    		retVal = actionListeners.remove(actionNotify);
    	}
    	
    	return retVal;
	}
	
	/**
	 * Copies the set under its lock so the callbacks can run unlocked, and a listener may add or
	 * remove listeners while being notified. Returns null rather than an empty list when no
	 * listener is registered, which is why every notify method checks for null.
	 */
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = null;

		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				snapshot = new ArrayList<ILiveStreamTranscoderActionNotify>();
				snapshot.addAll(actionListeners);
			}
		}
		
		return snapshot;
	}

	/**
	 * init passes its appName as transcoderName. Each listener call is wrapped on its own, so an
	 * exception is logged as a warning and the remaining listeners are still notified.
	 */
	public void notifyInitStart(String transcoderName, String instanceName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStream)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onInitStart(this, transcoderName, instanceName, appInstance, liveStream);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(76 + 71, ""), e);}
	    	}
	    }
	}
	
	/**
	 * Fired at the very end of init, after the session and stream have been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onInitStop(this);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 6 + 16), e);}
	    	}
	    }
	}
	
	/**
	 * Fired before the stream and session are shut down, so listeners can still inspect them.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onShutdownStart(this);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 4 + 92), e);}
	    	}
	    }
	}
	
	/**
	 * Fired after both the stream and the session have been shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onShutdownStop(this);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 120 + 124), e);}
	    	}
	    }
	}
	
	/**
	 * Fired by resetStream before the session reset takes place.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onResetStream(this);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(39 * 7, ""), e);}
	    	}
	    }
	}
	
	/**
	 * Fired after templateDir has been expanded and before any template name is tried, so a
	 * listener can still change the template settings.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onInitBeforeLoadTemplate(this);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 19 * 59), e);}
	    	}
	    }
	}
	
	/**
	 * Fired once the template loop ends, whether or not any template loaded. Listeners can check
	 * isTemplateLoaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onInitAfterLoadTemplate(this);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 21 - 8), e);}
	    	}
	    }
	}

	/**
	 * Passes the bitrate value to each listener unchanged. Nothing in this class computes or
	 * stores it.
	 */
	public void notifyCalculateSourceVideoBitrate(long videoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onCalculateSourceVideoBitrate(this, videoBitrate);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(33 * 59, ""), e);}
	    	}
	    }
	}
	
	/**
	 * The audio counterpart of the video bitrate notification, also passed through unchanged.
	 */
	public void notifyCalculateSourceAudioBitrate(long audioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onCalculateSourceAudioBitrate(this, audioBitrate);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(61 - 58, ""), e);}
	    	}
	    }
	}

	/**
	 * Passes the destination object itself, so listeners receive the same instance the caller
	 * holds.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionDestinationCreate(this, destination);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1 + 105), e);}
	    	}
	    }
	}
	
	/**
	 * The notifications for creating, initializing and setting up encoders all follow one pattern.
	 * Each passes the encoder to every listener in a copy of the set and logs any listener
	 * exception as a warning.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionVideoEncodeCreate(this, videoEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 43 * 25), e);}
	    	}
	    }
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionAudioEncodeCreate(this, audioEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(14 - 40, ""), e);}
	    	}
	    }
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionDataEncodeCreate(this, dataEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 117 / 35), e);}
	    	}
	    }
	}
	
	/**
	 * Like the create notification, but for the init step of the same video encoder.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionVideoEncodeInit(this, videoEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 77 + 47), e);}
	    	}
	    }
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionAudioEncodeInit(this, audioEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-60 + 121, ""), e);}
	    	}
	    }
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionDataEncodeInit(this, dataEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(5 - 6, ""), e);}
	    	}
	    }
	}

	/**
	 * The setup step for a video encoder, passed on to listeners with the same per-listener
	 * exception handling.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionVideoEncodeSetup(this, videoEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(11 - -31, ""), e);}
	    	}
	    }
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionAudioEncodeSetup(this, audioEncode);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 33 - 55), e);}
	    	}
	    }
	}

	/**
	 * Passes both the encoder and its codec information, so listeners can relate the codec details
	 * to one specific output.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionVideoEncodeCodecInfo(this, videoEncode, codecInfoVideo);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(725 / 188, ""), e);}
	    	}
	    }
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionAudioEncodeCodecInfo(this, audioEncode, codecInfoAudio);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 326 / 86), e);}
	    	}
	    }
	}
	
	/**
	 * Decoder codec information has no encoder argument, because it describes the single source
	 * being decoded.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfoVideo);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 161 / 39), e);}
	    	}
	    }
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfoAudio);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(36 - 57, ""), e);}
	    	}
	    }
	}

	/**
	 * Registration and unregistration of stream name groups are reported to listeners, with the
	 * group passed through.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 33 * 27), e);}
	    	}
	    }
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> snapshot = snapshotActionListeners();
	    if (snapshot != null)
	    {
	    	for (ILiveStreamTranscoderActionNotify actionNotify : snapshot)
	    	{
				try{actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);}
				catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 63 * 51), e);}
	    	}
	    }
	}

	/**
	 * Comes only from the default or the property read in init, since this class has no setter for
	 * it.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * The activity test is left entirely to the session, which receives the timer value as given.
	 */
	public boolean isTranscoderActive(long timer)
	{
		return transcoderSession.isSessionActive(timer);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces the stream that init stored. Only the value returned by getStream changes.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	/**
	 * Returns the type value. It is 1 unless setTranscoderType has changed it.
	 */
	public int getTranscoderType()
	{
		return transcoderType;
	}

	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}

	/**
	 * Starts true, and init can override it from a property.
	 */
	public boolean isExtractSEIDataFromDecodedStream() {
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream) {
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
}
