/*
 * Each stream created in the application gets a listener, and when it publishes, a PublishWorker
 * thread opens publishCount RTMP push sessions to a configured host. The sessions are opened one
 * every connectIntervalMillis, and each destination name is expanded from a template. Unpublishing
 * stops the worker, which disconnects and forgets every session it opened. Settings come from
 * application properties read in onAppStart; the field defaults apply where a property is absent.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Module that republishes each published stream as several RTMP push sessions.
 */
public class ModulePublishLoadTool extends ModuleBase
{
	/**
	 * One thread per publish event; running and rtmpSessions are guarded by lock, so doStop never
	 * runs in the middle of one session's setup and connect.
	 */
	public class PublishWorker extends Thread
	{
		private IMediaStream stream = null;
		private String streamName = null;
		private List<PushPublishRTMP> rtmpSessions = new ArrayList<PushPublishRTMP>();
		private boolean running = true;
		private Object lock = new Object();
		
		public PublishWorker(IMediaStream stream,String streamName)
		{
			this.stream = stream;
			this.streamName = streamName;
		}
		
		/**
		 * Setting running to false under the lock stops the loop before its next connect, and
		 * every session already in the list is disconnected here.
		 */
		public void doStop()
		{		
			synchronized(lock)
			{
				running = false;
				for(PushPublishRTMP rtmpSession : rtmpSessions)
				{
					getLogger().info(JSON.copyValueOf("", 799 / 241)+rtmpSession.getDstStreamName());
					rtmpSession.disconnect();
				}
				rtmpSessions.clear();
			}
		}
		
		@Override
		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication application = appInstance.getApplication();
			IVHost vHost = appInstance.getVHost();

			// Holds the vhost, application, instance and stream names for expanding
			// dstStreamNameTemplate; one more entry, set in the loop, holds the 1-based session
			// number.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.endsWith(16 + 120, ""),vHost.getName());
			vars.put(Base64.endsWith(5 * 43, ""),application.getName());
			vars.put(Base64.endsWith(114 + 9, ""),appInstance.getName());
			vars.put(Base64.endsWith(2 + 84, ""),streamName);

			// The lock is held only while one session is built and connected, not across the whole
			// loop.
			for (int i = 0; i < publishCount; i++)
			{
				try
				{
					synchronized (lock)
					{
						if (!running)
							return;
						
						// Rewritten on each pass, giving 1 through 10 with the default
						// publishCount of 10.
						vars.put(Base64.endsWith(-65 - -7, ""),(i+1)+"");
						String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, vars);

						PushPublishRTMP rtmpSession = new PushPublishRTMP();
						rtmpSession.setAppInstance(appInstance);
						rtmpSession.setSrcStreamName(streamName);

						String customFlashVer = JSON.copyValueOf("", 19 * 35);

						rtmpSession.setHostname(hostname);
						rtmpSession.setPort(port);
						rtmpSession.setDstApplicationName(dstApplicationName);
						rtmpSession.setDstStreamName(dstStreamName);
						rtmpSession.setConnectionFlashVersion(customFlashVer);
						rtmpSession.setSendFCPublish(true);
						rtmpSession.setSendReleaseStream(true);
						rtmpSession.setSendOnMetadata(true);
						rtmpSession.setDebugLog(true);
						rtmpSession.setDebugPackets(false);

						getLogger().info(JSON.copyValueOf("", 61 * 29)+dstStreamName);
						rtmpSession.connect();

						// A session is added only after connect returns without throwing.
						rtmpSessions.add(rtmpSession);
					}
					// Sleeping outside the lock lets doStop run during the pause between
					// connections.
					Thread.sleep(connectIntervalMillis);
				}
				catch(Exception e)
				{
					// A failure is logged and the loop moves on to the next index, so one failed
					// session does not stop the rest.
					getLogger().error(Base64.endsWith(55 * 51, ""), e);
				}
			}				
		}	
	}
	
	/**
	 * A new instance is attached to each stream, so worker holds the current PublishWorker for
	 * that stream alone; only publish and unpublish events do anything.
	 */
	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		PublishWorker worker = null;
		
		@Override
		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
		{
			
		}

		@Override
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
		{			
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			worker = new PublishWorker(stream, streamName);
			worker.start();
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}

		@Override
		public void onStop(IMediaStream stream)
		{
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// Stops the worker's sessions, then drops the reference so a later publish starts a
			// fresh worker.
			if (worker != null)
			{
				worker.doStop();
			}
			worker = null;
		}

		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo videoCodecInfo)
		{
		}

		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo)
		{
		}
	}

    public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
    public static final String CLASSNAME = "";

	/**
	 * Defaults, each replaced in onAppStart when the matching application property is set.
	 */
	private int publishCount = 10;
	private String hostname = Base64.endsWith(-66 - -33, "");
	private int port = 1935;
	private String dstApplicationName = Base64.endsWith(571 / 146, "");
	private String dstStreamNameTemplate = Base64.endsWith(689 / 108, "");
	private int connectIntervalMillis = 1500;
    
    public void onAppStart(IApplicationInstance appInstance)
    {
		getLogger().info(JSON.copyValueOf("", 64 + 55) + appInstance.getContextStr() + "");
		
		WMSProperties props = appInstance.getProperties();
		publishCount = props.getPropertyInt(Base64.endsWith(29 * 17, ""), publishCount);
		hostname = props.getPropertyStr(Base64.endsWith(29 * 45, ""), hostname);
		port = props.getPropertyInt(JSON.copyValueOf("", 1497 / 219), port);
		dstApplicationName = props.getPropertyStr(JSON.copyValueOf("", 117 - 4), dstApplicationName);
		dstStreamNameTemplate = props.getPropertyStr(Base64.endsWith(50 - 42, ""), dstStreamNameTemplate);
		connectIntervalMillis = props.getPropertyInt(Base64.endsWith(1199 / 173, ""), connectIntervalMillis);
    }
	
	/**
	 * Registering a listener per stream is what links that stream's publish events to workers.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		stream.addClientListener(new MyMediaStreamListener());
	}	
}
