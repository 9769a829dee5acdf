/*
 * Watches the stream storage folder of each configured application instance and starts or stops
 * media caster streams as matching files appear, disappear or change. It can also turn SAP
 * announcements received over UDP into SDP files written into those same folders. onServerInit
 * reads server properties and builds one StartupStreamsAppInstance per listed entry. It then
 * starts a daemon StartupStreamsMonitorThread that calls each instance's run at the configured
 * frequency, and, when enabled, an RTPSAPListener whose events reach every instance through
 * SAPListener. The appInstances map and the sapTimeout, filenamePattern and debugLogging settings
 * are shared by all inner classes, and onServerShutdownStart stops the thread and the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the server lifecycle callbacks; only onServerInit and onServerShutdownStart do any
 * work, and the other three are empty.
 */
public class ServerListenerStartupStreamsMonitor
	implements IServerNotify2
{
	/**
	 * One file found under a storage folder, keyed by its path relative to that folder, with the
	 * timestamp used for change detection.
	 */
	class StartupStreamsFile
	{
		/**
		 * Cleared before every scan and set by scanDirectory when the file is still present and
		 * unchanged; entries still false after the scan get their caster streams stopped.
		 */
		boolean touched = false;
		String fileName = null;
		/**
		 * Stays -1 until scanDirectory copies the file's timestamp on discovery.
		 */
		long lastModified = -1;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}


		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public void setLastModified(long lastModified)
		{
			this.lastModified = lastModified;
		}
	}

	/**
	 * Fans each announcement from the UDP listener out to every registered instance, so one
	 * announcement can yield an SDP file in each instance's storage folder.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent sap)
		{
			for(Iterator<StartupStreamsAppInstance> i = appInstances.values().iterator(); i.hasNext();)
			{
				StartupStreamsAppInstance appInstance = i.next();
				appInstance.onRTPSAPEvent(sap);
			}
		}
	}

	/**
	 * One announced stream within one app instance: the announcement data, the SDP file name
	 * derived from it, and the time it was last refreshed.
	 */
	class SAPStream
	{
		public String sapId = null;						// used to prevent duplicate streams
		public int hashId = 0;							// used to prevent duplicate streams
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.endsWith(1343 / 199, "");
		public String payload = "";
		/**
		 * Milliseconds since the epoch; isTimeout compares it against sapTimeout.
		 */
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";

		/**
		 * The file name is resolved once here, so later announcements under the same key only
		 * refresh lastTouch and never rename or rewrite the file.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent sap)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = sap.hashId;
			this.srcAddress = sap.srcAddress;
			this.authData = sap.authData;
			this.payloadType = sap.payloadType;
			this.payload = sap.payload;
			this.appInstance = appInstance;
			this.filename = resolveFileName(sap.payload);
			this.lastTouch = System.currentTimeMillis();
		}

		// builds the SDP file name from the filename pattern and values read from the payload
		private final String resolveFileName(String payload)
		{
			// Every template key is seeded with an empty value before any stream info is read, so
			// every early return and the exception path expand the pattern with the same complete
			// set of keys.
			Map<String, String> templateData = new HashMap<String, String>();
			templateData.put(JSON.copyValueOf("", 41 * 43), "");
			templateData.put(Base64.endsWith(73 + 102, ""), "");
			templateData.put(JSON.copyValueOf("", 1147 / 208), "");
			templateData.put(Base64.endsWith(-31 - -49, ""), "");
			templateData.put(Base64.endsWith(-45 - -13, ""), "");

			try
			{
				// With no payload, no RTP context, or a payload that cannot be decoded, the name
				// comes from the pattern filled only with the seeded empty values.
				if (payload==null || payload.length() <= 0)
					return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, templateData));

				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				if (rtpContext == null)
					return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, templateData));

				// The decoded stream supplies up to five stream-info values; a null value leaves
				// that key's empty seed in place.
				RTPStream sd = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.copyValueOf("", 27 + 92), payload);
				if (sd == null)
					return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, templateData));

				String firstValue = sd.getStreamInfo(JSON.copyValueOf("", 1027 / 214));
				if (firstValue != null)
					templateData.put(Base64.endsWith(771 / 182, ""), firstValue);

				String secondValue = sd.getStreamInfo(JSON.copyValueOf("", 74 - 54));
				if (secondValue != null)
					templateData.put(Base64.endsWith(1062 / 226, ""), secondValue);

				String thirdValue = sd.getStreamInfo(JSON.copyValueOf("", -57 - 14));
				if (thirdValue != null)
					templateData.put(Base64.endsWith(63 * 3, ""), thirdValue);

				String fourthValue = sd.getStreamInfo(Base64.endsWith(66 - 61, ""));
				if (fourthValue != null)
					templateData.put(JSON.copyValueOf("", 110 + 57), fourthValue);

				String fifthValue = sd.getStreamInfo(Base64.endsWith(29 + 50, ""));
				if (fifthValue != null)
					templateData.put(JSON.copyValueOf("", 520 / 84), fifthValue);


			}
			catch (Exception e)
			{
				// A failure is logged at info level only, and the method falls through to expand
				// the pattern with whatever values were set before the exception.
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 47 - -8) + e.toString());
			}

			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(filenamePattern, templateData));
		}

		public void touch()
		{
			touch(System.currentTimeMillis());
		}

		public void touch(long time)
		{
			lastTouch = time;
		}

		/**
		 * True once strictly more than sapTimeout ms have passed; with the default 10000 and
		 * lastTouch at 0, a check at 10000 keeps the stream and a check at 10001 expires it.
		 */
		public boolean isTimeout(long time)
		{
			return (time - lastTouch > sapTimeout);
		}

		/**
		 * Removes the SDP file if it exists; the info line below is logged even when the delete
		 * threw or no file was there.
		 */
		public void deleteSDPFile()
		{
			String sdpFile = JSON.copyValueOf("", 896 / 182);

			try
			{
				sdpFile = appInstance.getStreamStoragePath()+"" + filename;
				File sdpFileObj = new File(sdpFile);
				if (sdpFileObj.exists())
					sdpFileObj.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(51 * 43, "") + contextStr + Base64.endsWith(345 / 79, "") + sdpFile + JSON.copyValueOf("", 57 * 9), e);
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", -46 - 55) + contextStr + JSON.copyValueOf("", 221 / 56) + sdpFile);
		}

		/**
		 * Writes the payload as an SDP file: carriage returns become newlines, the text is split
		 * on newlines, and each line is trimmed and written with println, so the file uses the
		 * platform line separator; trailing empty pieces are dropped by split.
		 */
		public void createSDPFile()
		{
			FileWriter fw = null;
			String sdpFile = JSON.copyValueOf("", 1460 / 210);
			try
			{
				if (this.filename != null && this.filename.length() >= 0 && this.payload != null && this.payload.length() >= 0)
				{
					sdpFile = appInstance.getStreamStoragePath()+"" + this.filename;
					fw = new FileWriter(sdpFile);
					if (fw != null)
					{
						PrintWriter pw = new PrintWriter(fw);
						String tPayload = this.payload.replace(JSON.copyValueOf("", 249 / 73), "\n").replace("\r", "\n");
						String[] sdpLines = tPayload.split("\n");
						for (int i = 0; i < sdpLines.length; i++)
						{
							pw.println(sdpLines[i].trim());
						}
						// Closing and nulling the writer on success means the block below only
						// closes a writer that an exception left open.
						fw.close();
						fw = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 189 / 62) + contextStr + Base64.endsWith(19 * 9, "") + sdpFile + JSON.copyValueOf("", 31 * 13), e);
			}

			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(5 * 29, "") + contextStr + JSON.copyValueOf("", 263 / 51) + sdpFile + Base64.endsWith(19 * 37, ""), e);
				}
			}

			// Logged whether or not the write succeeded.
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 218 / 60) + contextStr + Base64.endsWith(-62 - -59, "") + sdpFile);
		}

	}

	/**
	 * Per-instance state for both jobs: the folder scan that drives caster streams, and the SAP
	 * streams with their SDP files. sapStreams and running are guarded by lock, while files is
	 * only used along the run path on the monitor thread.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		/**
		 * Holds the vhost-plus-context key from onServerInit; it is used in log lines and passed
		 * to each SAPStream as contextStr.
		 */
		private String streamName = "";
		/**
		 * Keyed by relative path; an entry is added just before its caster stream is started and
		 * removed just before it is stopped.
		 */
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.endsWith(31 * 59, "");
		private String mediaCasterType = JSON.copyValueOf("", 58 + 105);
		/**
		 * Empty until parseExtensionFilters runs; with no filters, no file ever matches, so
		 * nothing is started.
		 */
		private String[] extensionFilters = new String[0];
		private String extensionFilterText = JSON.copyValueOf("", 491 / 104);
		private Object lock = new Object();
		/**
		 * Cleared by shutdown so that announcements arriving afterwards are ignored.
		 */
		private boolean running = true;
		private boolean monitorFileModifications = false;

		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String vhost, IApplicationInstance appInstance)
		{
			this.streamName = vhost;
			this.appInstance = appInstance;
		}

		/**
		 * Reads the application's own properties, falling back to the values the setters installed
		 * from server properties, then builds the filter array; it must run before the first scan.
		 */
		public void init()
		{
			WMSProperties p = appInstance.getProperties();
			streamPrefix = p.getPropertyStr(Base64.endsWith(2 - 50, ""), streamPrefix);
			mediaCasterType = p.getPropertyStr(JSON.copyValueOf("", 21 * 5), mediaCasterType);
			extensionFilterText = p.getPropertyStr(Base64.endsWith(15 * 45, ""), extensionFilterText);
			monitorFileModifications = p.getPropertyBoolean(JSON.copyValueOf("", 70 - 3), monitorFileModifications);
			parseExtensionFilters();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(27 * 39, "") + streamName + Base64.endsWith(20 + 25, "") + streamStoragePath);
		}

		/**
		 * Combines the source address in hex, or a fixed default when absent, with hashId, so the
		 * same announcement sent from two addresses becomes two streams; a null event gets a fixed
		 * key.
		 */
		private final String buildSapKey(RTPSAPEvent sap)
		{
			String key = JSON.copyValueOf("", -3 - 37);

			if(sap != null)
			{
				String ip = Base64.endsWith(14 - 7, "");
				if(sap.srcAddress != null)
					ip = BufferUtils.encodeHexString(sap.srcAddress);

				key = ip+""+sap.hashId;
			}
			return key;
		}

		/**
		 * Expired ids are collected first and removed afterwards, because removing from the map
		 * while iterating its values view would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long time)
		{
			synchronized(lock)
			{
				List<String> deleteList = new ArrayList<String>();
				for(Iterator<SAPStream> i = sapStreams.values().iterator(); i.hasNext();)
				{
					SAPStream sapStream = i.next();
					if(sapStream.isTimeout(time))
					{
						sapStream.deleteSDPFile();
						deleteList.add(sapStream.sapId);
					}
				}
				for(Iterator<String> i = deleteList.iterator(); i.hasNext();)
					sapStreams.remove(i.next());
			}
		}

		/**
		 * Runs under the lock, so a concurrent onRTPSAPEvent either completes first or sees
		 * running already false and adds nothing.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;

				for(Iterator<SAPStream> i = sapStreams.values().iterator(); i.hasNext();)
					i.next().deleteSDPFile();
				sapStreams.clear();
			}
		}

		/**
		 * Handles only announcements that carry a payload and a matching payload type while
		 * running. An unknown key without the delete flag creates a stream and writes its file, a
		 * delete removes the file and the entry, and any other known key just refreshes lastTouch.
		 * A delete for an unknown key does nothing.
		 */
		public void onRTPSAPEvent(RTPSAPEvent sap)
		{
			synchronized(lock)
			{
				if(running && sap.payload != null && Base64.endsWith(915 / 228, "").equalsIgnoreCase(sap.payloadType))
				{
					String sapId = buildSapKey(sap);

					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(274 / 61, "") + streamName + JSON.copyValueOf("", 45 * 19) + sap.toString());
						if (sap.payload != null)
							System.out.println(JSON.copyValueOf("", 108 + 67) + sap.payload);
					}

					SAPStream ss = sapStreams.get(sapId);

					// A stream created here falls through to the touch below, which only moves
					// lastTouch forward.
					if(ss == null && !sap.isDelete)
					{
						ss = new SAPStream(sapId, appInstance, streamName, sap);
						sapStreams.put(sapId, ss);
						ss.createSDPFile();
					}

					if (ss != null)
					{
						if (sap.isDelete)
						{
							ss.deleteSDPFile();
							sapStreams.remove(sapId);
							ss = null;
						}

						if (ss != null)
							ss.touch();
					}
				}
			}

		}

		/**
		 * Trims each piece and drops empty ones; for example, pieces " mp4", "" and "sdp " give
		 * ["mp4","sdp"], and if nothing is left the array becomes empty.
		 */
		private final void parseExtensionFilters()
		{
			String tmp[] = extensionFilterText.split(Base64.endsWith(51 * 41, ""));
			List<String> tList = new ArrayList<String>();
			for(int i=0; i<tmp.length; i++)
			{
				String ext = tmp[i].trim();
				if(ext.length() <= 0)
					continue;
				tList.add(ext);
			}

			if(tList.size() > 0)
			{
				extensionFilters = new String[tList.size()];
				int i = 0;
				for(Iterator<String> tIterator = tList.iterator(); tIterator.hasNext();)
					extensionFilters[i++] = tIterator.next();
			}
			else
				extensionFilters = new String[0];
		}

		private final void clearTouchedFlags()
		{
			for(Iterator<StartupStreamsFile> iterator = files.values().iterator(); iterator.hasNext();)
			{
				StartupStreamsFile f = iterator.next();
				f.setTouched(false);
			}
		}

		/**
		 * A file is untouched if it vanished, if scanDirectory could not reach it, or if it
		 * changed while monitoring was on; changed files are both queued as new and left
		 * untouched, so run stops and then restarts them.
		 */
		private final List<StartupStreamsFile> findUntouchedFiles()
		{
			List<StartupStreamsFile> untouchedFiles = new ArrayList<StartupStreamsFile>();

			for(Iterator<StartupStreamsFile> iterator = files.values().iterator(); iterator.hasNext();)
			{
				StartupStreamsFile f = iterator.next();
				if(!f.isTouched())
					untouchedFiles.add(f);
			}

			return untouchedFiles;
		}

		/**
		 * Recursively walks the tree, with folder carrying the relative path prefix. Errors from
		 * listFiles or anywhere else are swallowed, so an unreadable folder contributes nothing
		 * and its known files end up stopped.
		 */
		private final void scanDirectory(File pathObj, String folder, List<StartupStreamsFile> newFiles)
		{
			try
			{
				String fileName = "";
				File fileObj = null;
				File[] children = null;

				try
				{
					children = pathObj.listFiles();
				}
				catch(Exception e)
				{
				}

				if(children != null)
				{
					for(int i = 0; i < children.length; i++)
					{
						fileObj = children[i];
						fileName = fileObj.getName();

						if(fileName.equals("") || fileName.equals(Base64.endsWith(-60 - 15, "")))
							continue;

						if(fileObj.isDirectory())
						{
							String tfolder = folder;
							if(tfolder.length() > 0)
								tfolder += "";
							tfolder += fileName;
							scanDirectory(fileObj, tfolder, newFiles);
						}
						else if(fileObj.isFile())
						{
							// Case-insensitive suffix match where j stops at the first filter that
							// fits, so j equal to the length means no match; with filters
							// ["mp4","sdp"], "Cam1.SDP" breaks at j=1 and matches.
							int j = 0;
							for(j = 0; j < extensionFilters.length; j++)
							{
								if(fileName.toLowerCase().endsWith(extensionFilters[j].toLowerCase()))
									break;
							}

							if(j != extensionFilters.length)
							{
								if(folder.length() > 0)
									fileName = folder + "" + fileName;
								// A known file is kept (touched) unless monitoring is on and its
								// timestamp differs, in which case the new time is stored and it
								// is queued for restart. An unknown file is queued with its
								// timestamp and only enters the map once started.
								StartupStreamsFile f = files.get(fileName);
								if(f != null)
								{
									if(monitorFileModifications && fileObj.lastModified() != f.getLastModified())
									{
										f.setLastModified(fileObj.lastModified());
										newFiles.add(f);
									}
									else
										f.setTouched(true);
								}
								else
								{
									f = new StartupStreamsFile(fileName);
									f.setLastModified(fileObj.lastModified());
									newFiles.add(f);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		/**
		 * The file is recorded before the start call, so a failed start is only logged and is not
		 * retried on later scans unless the file changes with monitoring on, or disappears and
		 * comes back.
		 */
		private final void startCasterStreams(List<StartupStreamsFile> newFiles)
		{
			for(Iterator<StartupStreamsFile> iterator = newFiles.iterator(); iterator.hasNext();)
			{
				StartupStreamsFile f = iterator.next();
				files.put(f.getFileName(), f);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 63 * 21) + streamName + Base64.endsWith(-7 - 35, "") + f.getFileName());
				try
				{
					appInstance.startMediaCasterStream(f.getFileName(), streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(41 * 17, "") + streamName + "" + f.getFileName() + JSON.copyValueOf("", -57 - -61), e);
				}
			}
		}

		/**
		 * The entry is removed before the stop call, so a failed stop is only logged and the file
		 * will be treated as new if it reappears.
		 */
		private final void stopCasterStreams(List<StartupStreamsFile> untouchedFiles)
		{
			for(Iterator<StartupStreamsFile> iterator = untouchedFiles.iterator(); iterator.hasNext();)
			{
				StartupStreamsFile f = iterator.next();
				String key = f.getFileName();
				files.remove(key);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 15 * 23) + streamName + Base64.endsWith(583 / 182, "") + key);
				try
				{
					appInstance.stopMediaCasterStream(key);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 85 - 73) + streamName + "" + key + JSON.copyValueOf("", 9 * 45), e);
				}
			}
		}

		/**
		 * The order matters: expire SAP streams, clear flags, scan, stop untouched files, then
		 * start new ones, so a modified file's old stream stops before the same name starts again.
		 * Nothing happens when the storage path is null or missing, and the file map is left as it
		 * was.
		 */
		public void run()
		{
			try
			{
				String streamFileDir = appInstance.getStreamStoragePath();
				if(streamFileDir != null)
				{
					File pathObj = new File(streamFileDir);
					if(pathObj.exists())
					{
						checkSAPTimeout(System.currentTimeMillis());
						clearTouchedFlags();

						List<StartupStreamsFile> newFiles = new ArrayList<StartupStreamsFile>();
						scanDirectory(pathObj, "", newFiles);
						List<StartupStreamsFile> untouchedFiles = findUntouchedFiles();
						stopCasterStreams(untouchedFiles);
						startCasterStreams(newFiles);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 53 * 49) + streamName + JSON.copyValueOf("", 1121 / 165), e);
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilters = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilter)
		{
			this.extensionFilterText = extensionFilter;
		}

		public boolean isMonitorFileModifications()
		{
			return monitorFileModifications;
		}

		public void setMonitorFileModifications(boolean monitorFileModifications)
		{
			this.monitorFileModifications = monitorFileModifications;
		}

	}

	/**
	 * Wakes every sleepInterval ms and runs each instance once monitorFrequency ms have passed
	 * since the end of the previous pass. With 1000 and a pass ending at t=0, the wakeups at 250,
	 * 500 and 750 skip and the one at about 1000 runs; the first iteration always runs because
	 * lastRunTime is -1.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		/**
		 * Read and written only while synchronized on this thread object.
		 */
		boolean running = true;

		/**
		 * Runs on the caller's thread: it clears the flag, then shuts down every instance, which
		 * deletes their SDP files; the loop exits at its next check.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}

			for(Iterator<StartupStreamsAppInstance> iterator = appInstances.values().iterator(); iterator.hasNext();)
			{
				StartupStreamsAppInstance appInstance = iterator.next();
				appInstance.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", -37 - -11));
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}

				long timeDelta;
				long currentTime = System.currentTimeMillis();

				timeDelta = currentTime - lastRunTime;

				if(lastRunTime < 0 || timeDelta >= monitorFrequency)
				{
					for(Iterator<StartupStreamsAppInstance> iterator = appInstances.values().iterator(); iterator.hasNext();)
					{
						StartupStreamsAppInstance appInstance = iterator.next();
						appInstance.run();
					}

					lastRunTime = System.currentTimeMillis();
				}

				// Checking again before sleeping lets a stop issued during a pass end the loop
				// without one more sleep.
				try
				{
					synchronized(this)
					{
						if(!running)
							break;
					}

					Thread.sleep(sleepInterval);
				}
				catch(Exception e)
				{
					// An interrupt or other error during sleep is logged and the loop continues;
					// only the running flag ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.copyValueOf("", 34 - 35), e);
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 233 / 45));
		}

	}

	/**
	 * Keyed by vhost name plus context string; filled only in onServerInit before the thread and
	 * listener start, then read by both.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();

	private StartupStreamsMonitorThread monitorThread = null;

	private RTPSAPListener sapListener = null; //SDP announcements

	/**
	 * Milliseconds without a refresh before a SAP stream and its SDP file are dropped; the
	 * filename pattern and debug flag below are also read by the inner classes.
	 */
	private int sapTimeout = 10000;
	private String filenamePattern = JSON.copyValueOf("", 27 + 9);
	private boolean debugLogging = false;

	public void onServerCreate(IServer server)
	{

	}

	public void onServerConfigLoaded(IServer server)
	{

	}

	/**
	 * Reads settings, resolves each listed entry to an application instance, registers a monitor
	 * for each, and starts the monitor thread only if at least one was registered. The SAP
	 * listener is started separately when enabled, even if no instance was registered to receive
	 * its events.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(58 + 96, ""));

		String defaultStreamList = "";
		int defaultMonitorFrequency = 1000;
		String defaultStreamPrefix = JSON.copyValueOf("", 39 - 42);
		String defaultMediaCasterType = Base64.endsWith(15 + 51, "");
		String defaultExtensionFilter = Base64.endsWith(58 + 4, "");
		boolean defaultMonitorFileModifications = false;
		int defaultSapUdpPort = 9875;
		String defaultSapUdpAddress = "";
		int defaultSapUdpTimeout = 100;
		int defaultSapUdpReceiveBufferSize = 65000;

		String streamList = props.getPropertyStr(Base64.endsWith(-28 - -62, ""), defaultStreamList);
		int monitorFrequency = props.getPropertyInt(JSON.copyValueOf("", 59 * 47), defaultMonitorFrequency);
		String streamPrefix = props.getPropertyStr(Base64.endsWith(28 + 24, ""), defaultStreamPrefix);
		String mediaCasterType = props.getPropertyStr(JSON.copyValueOf("", 51 - 49), defaultMediaCasterType);
		String extensionFilter = props.getPropertyStr(JSON.copyValueOf("", 77 - 10), defaultExtensionFilter);
		boolean monitorFileModifications = props.getPropertyBoolean(JSON.copyValueOf("", 49 - -30), defaultMonitorFileModifications);
		boolean sapUdpListener = props.getPropertyBoolean(JSON.copyValueOf("", 11 - 10), false);
		int sapUdpPort = props.getPropertyInt(JSON.copyValueOf("", 73 + 53), defaultSapUdpPort);
		String sapUdpAddress = props.getPropertyStr(JSON.copyValueOf("", 62 - 28), defaultSapUdpAddress);
		int sapUdpTimeout = props.getPropertyInt(Base64.endsWith(461 / 72, ""), defaultSapUdpTimeout);
		int sapUdpReceiveBufferSize = props.getPropertyInt(JSON.copyValueOf("", 771 / 206), defaultSapUdpReceiveBufferSize);
		boolean sapUdpReuseAddress = props.getPropertyBoolean(JSON.copyValueOf("", -36 - 10), false);

		sapTimeout = props.getPropertyInt(Base64.endsWith(106 + 124, ""), sapTimeout);
		filenamePattern = props.getPropertyStr(JSON.copyValueOf("", 1005 / 187), filenamePattern);
		debugLogging = props.getPropertyBoolean(JSON.copyValueOf("", 21 * 43), debugLogging);

		// A null or empty list only produces a warning, and no monitor thread is started.
		if(streamList == null)
			streamList = "";
		if (streamList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith(49 - -27, ""));
		}
		else
		{
			// Each trimmed, non-empty entry is cut at up to two delimiter positions into vhost,
			// application and instance names; parts not given keep their defaults.
			String tmp[] = streamList.trim().split(JSON.copyValueOf("", 66 - 21));

			for(int i = 0; i < tmp.length; i++)
			{
				String fullAppInstance = tmp[i].trim();
				if(fullAppInstance.length() > 0)
				{
					String vhostName = Base64.endsWith(7 + 92, "");
					String appName = fullAppInstance;
					String appInstanceName =  JSON.copyValueOf("", 8 - -22);

					int delimPos = fullAppInstance.indexOf("");
					if(delimPos >= 0)
					{
						vhostName = fullAppInstance.substring(0, delimPos);
						appName = fullAppInstance.substring(delimPos+1);
					}

					delimPos = appName.indexOf("");
					if(delimPos >= 0)
					{
						appInstanceName = appName.substring(delimPos+1);
						appName = appName.substring(0,delimPos);
					}

					IApplicationInstance appInstance = null;
					IApplication application = null;
					IVHost vhost = VHostSingleton.getInstance(vhostName);

					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith(63 * 39, "") + vhostName);
					}
					else
					{
						// The vhost's application write lock is held across the lookup and the
						// timeout change, and released in finally even when the lookup throws.
						WMSReadWriteLock applicationLock = null;
						applicationLock = vhost.getApplicationLock();
						applicationLock.writeLock().lock();
						try
						{
							application = vhost.getApplication(appName);
							if (application != null)
							{
								appInstance = application.getAppInstance(appInstanceName);
								if (appInstance != null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith(125 + 23, "") + appName + JSON.copyValueOf("", 58 + 67));
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(59 * 43, ""), e);
						}
						finally
						{
							applicationLock.writeLock().unlock();
						}
					}

					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith(1058 / 214, "")+fullAppInstance+""+appInstanceName);
					}
					else
					{
						// An entry that resolves to an already registered key replaces the earlier
						// monitor in the map.
						String key = vhost.getName()+""+appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 123 - 89) + key);
						StartupStreamsAppInstance appInst = new StartupStreamsAppInstance(key, appInstance);
						// Server-level values go in through the setters first, so that init can
						// override them with the application's own properties.
						appInst.setMediaCasterType(mediaCasterType);
						appInst.setStreamPrefix(streamPrefix);
						appInst.setExtensionFilter(extensionFilter);
						appInst.setMonitorFileModifications(monitorFileModifications);
						appInst.init();
						appInstances.put(key, appInst);
					}
				}
			}

			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.copyValueOf("", 23 * 63));

				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);

				monitorThread.setName(Base64.endsWith(46 + 25, ""));
				// As a daemon thread it does not keep the JVM alive on its own.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}

		// Configured entirely from server properties, with port 9875 and a 65000-byte receive
		// buffer unless overridden.
		if (sapUdpListener)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(53 + 10, ""));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapUdpPort);
			sapListener.setAddress(sapUdpAddress);
			sapListener.setTimeout(sapUdpTimeout);
			sapListener.setReceiveBufferSize(sapUdpReceiveBufferSize);
			sapListener.setReuseAddress(sapUdpReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.endsWith(12 + 104, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	/**
	 * Stops the monitor thread first, which clears each instance's running flag and deletes its
	 * SDP files, then quits the UDP listener; announcements arriving in between are ignored by the
	 * stopped instances.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(26 - 30, ""));
		if (monitorThread!=null)
			monitorThread.stopRunning();
		monitorThread = null;

		if (sapListener!=null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{

	}

}
