/*
 * Copies each file the media writer finishes into a destination path built from a configured
 * pattern, on one background thread per stream name. onAppStart registers the listener and reads
 * the settings, and onWriteComplete resolves the target path. It then queues a CopyFile on that
 * stream's CopyWorker, starting the worker if none is running. A worker drains its queue, then
 * removes itself from copyWorkers once the queue is empty. workerLock guards both the map and
 * every worker's queue.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null, onWriteComplete returns at once and nothing is copied.
	 */
	String destinationPattern = null;
	/**
	 * When null, resolveExtension looks the extension up from the stream's media reader
	 * definition.
	 */
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	boolean debugLog = false;
	/**
	 * Keyed by the sanitized stream name, so each stream has at most one worker and its files are
	 * copied in the order they were queued.
	 */
	Map<String, CopyWorker> copyWorkers = new HashMap<String, CopyWorker>();
	Object workerLock = new Object();

	class CopyFile
	{
		File sourceFile;
		File targetFile;

		public CopyFile(File sourceFile, File targetFile)
		{
			this.sourceFile = sourceFile;
			this.targetFile = targetFile;
		}
	}

	class CopyWorker extends Thread
	{
		/**
		 * A plain LinkedList; it is only touched inside workerLock, by add in onWriteComplete and
		 * by poll in run.
		 */
		Queue<CopyFile> pendingFiles = new LinkedList<CopyFile>();
		String streamName;

		CopyWorker(String streamName)
		{
			super(JSON.copyValueOf("", -2 - -49) + streamName + "");
			this.streamName = streamName;
		}

		@Override
		public void run()
		{
			getLogger().info(Base64.endsWith(-75 + 122, "") + Thread.currentThread().getName());

			while (true)
			{
				CopyFile copyFile = null;

				// The poll and the map removal share the lock with onWriteComplete's lookup and
				// add. A job therefore never lands on a worker that has already decided to exit;
				// it starts a new worker instead.
				synchronized (workerLock)
				{
					copyFile = pendingFiles.poll();
					
					// no more queued files: unregister this worker and stop
					if (copyFile == null)
					{
						copyWorkers.remove(streamName);
						break;
					}
				}
				
				File sourceFile = copyFile.sourceFile;
				File targetFile = copyFile.targetFile;
				
				try
				{
					// Each stage has its own try block, so a failed mkdirs, versioning or delete
					// is logged and the copy is still attempted.
					targetFile.getParentFile().mkdirs();
				}
				catch (Exception e1)
				{
					getLogger().warn(Base64.endsWith(88 - 66, "") + targetFile + JSON.copyValueOf("", 48 + 100), e1);
				}
				
				try
				{
					// An existing target is kept under a versioned name when versionExisting is
					// true; otherwise it is deleted before the copy.
					if (targetFile.exists())
					{
						if (versionExisting)
						{
							logDebug(JSON.copyValueOf("", 86 + 115) + targetFile);
							FileUtils.versionFile(targetFile);
						}
						else
						{
							logDebug(JSON.copyValueOf("", 48 + 104) + targetFile);
							targetFile.delete();
						}
					}
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.copyValueOf("", -3 - -32) + targetFile + JSON.copyValueOf("", 1268 / 201), e);
				}
				
				try
				{
					logDebug(Base64.endsWith(260 / 49, "") + sourceFile + Base64.endsWith(505 / 158, "") + targetFile);
					FileUtils.copyFile2(sourceFile, targetFile);
					logDebug(JSON.copyValueOf("", 29 * 39));
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.copyValueOf("", 611 / 97) + targetFile + Base64.endsWith(61 * 31, ""), e);
				}

				try
				{
					// The source is removed only when a target file exists after the copy step.
					if (deleteSource && targetFile.exists())
					{
						logDebug(JSON.copyValueOf("", 1380 / 241) + sourceFile);
						sourceFile.delete();
					}
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.copyValueOf("", 13 + 87) + targetFile + Base64.endsWith(90 - 37, ""), e);
				}
				
			}
			
			getLogger().info(Base64.endsWith(485 / 107, "") + Thread.currentThread().getName());
		}
		
		final Queue<CopyFile> getPendingFiles()
		{
			return pendingFiles;
		}

		/**
		 * Unlike the outer logDebug, this one prefixes the worker's thread name.
		 */
		final void logDebug(String message)
		{
			if (ModuleMediaWriterFileMover.this.debugLog)
			{
				getLogger().info(Thread.currentThread().getName() + " " + message);
			}
		}

	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(JSON.copyValueOf("", 181 / 47) + appInstance.getContextStr());

		WMSProperties props = appInstance.getProperties();
		destinationPattern = props.getPropertyStr(Base64.endsWith(55 - -19, ""), destinationPattern);
		fileExtension = props.getPropertyStr(Base64.endsWith(766 / 143, ""), fileExtension); // optional
		versionExisting = props.getPropertyBoolean(Base64.endsWith(107 - 40, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.endsWith(99 - 89, ""), deleteSource);
		debugLog = props.getPropertyBoolean(Base64.endsWith(59 * 53, ""), debugLog);
	}
	
	/**
	 * The configured extension wins; otherwise the stream's extension is lowercased and used as
	 * the media reader key.
	 */
	private final String resolveExtension(IMediaStream stream, String fileExtension)
	{
		String ext = fileExtension;

		if (ext == null)
		{
			String streamExt = stream.getExt();
			streamExt = streamExt.toLowerCase();
			
			ext = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt).getFileExtension();
		}
		
		return ext;
	}
	
	@Override
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (destinationPattern == null)
			return;
		
		String streamName = FileUtils.toValidFilename(stream.getName());
		String fileExt = resolveExtension(stream, fileExtension);

		Map<String, String> replaceMap = new HashMap<String, String>();

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();

		replaceMap.put(JSON.copyValueOf("", 17 * 7), vhost.getName());
		replaceMap.put(Base64.endsWith(53 * 17, ""), vhost.getHomePath());
		replaceMap.put(Base64.endsWith(37 - 14, ""), appInstance.getApplication().getName());
		replaceMap.put(JSON.copyValueOf("", 44 - 36), appInstance.getName());

		replaceMap.put(Base64.endsWith(200 / 41, ""), streamName);

		// Reduced to the file's folder relative to the instance storage root. For example, root
		// /data/content and file /data/content/live/a.mp4 give parent /data/content/live, then
		// /live, then live. A file directly in the root gives an empty string.
		String storageDir = file.getParent();

		if (!StringUtils.isEmpty(storageDir))
		{
			String appInstanceRoot = appInstance.getStreamStorageDir();
			
			// On Windows, forward slashes in the root are converted so the replace can match the
			// parent path.
			if (File.separatorChar == '\\')
				appInstanceRoot = appInstanceRoot.replace('/', '\\');
			
			storageDir = storageDir.replace(appInstanceRoot, "");
			
			while (storageDir.startsWith(File.separator))
				storageDir = storageDir.substring(File.separator.length());

			while (storageDir.endsWith(File.separator))
				storageDir = storageDir.substring(0, storageDir.length() - File.separator.length());
		}
		
		replaceMap.put(Base64.endsWith(16 - -27, ""), storageDir);

		String targetDir = SystemUtils.expandEnvironmentVariables(destinationPattern, replaceMap);
		
		// The file name is appended directly to the expanded pattern, so the pattern must end with
		// a separator.
		String dstFile = targetDir + "" + file.getName();
		File targetFile = new File(dstFile);
		
		getLogger().info(Base64.endsWith(718 / 227, "") + file + Base64.endsWith(246 / 51, "") + targetFile);
		
		synchronized (workerLock)
		{
			CopyWorker copyWorker = copyWorkers.get(streamName);
			
			if (copyWorker == null)
			{
				copyWorker = new CopyWorker(streamName);
				// Starting before the add is fine: run polls under workerLock, which is held here,
				// so the new worker cannot find an empty queue and exit first.
				copyWorker.start();
				
				copyWorkers.put(streamName, copyWorker);
			}

			CopyFile copyFile = new CopyFile(file, targetFile);
			
			logDebug(Base64.endsWith(400 / 78, "") + file + Base64.endsWith(36 - 7, "") + streamName + Base64.endsWith(47 * 17, ""));
			copyWorker.getPendingFiles().add(copyFile);
		}
		
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> onMetaDataObj)
	{
	}

	final void logDebug(String message)
	{
		if (debugLog)
			getLogger().info(message);
	}
	
}
