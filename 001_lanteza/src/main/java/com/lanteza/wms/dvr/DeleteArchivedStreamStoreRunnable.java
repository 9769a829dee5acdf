/*
 * Deletes one archived store's files as a Runnable task and reports the outcome back to the stream
 * manager. run asks the file system to delete itself, logs the result, then passes it to
 * notifyDvrStreamStorageDeleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	private IDvrStreamManager streamManager = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	/**
	 * An exception from deleteFileSystem is logged as an error and counted as a failed delete, so
	 * deleteDir stays false and the warning is logged as well. The manager is notified whether the
	 * delete succeeded or failed.
	 */
	@Override
	public void run()
	{
		boolean deleteDir = false;
		try
		{
			deleteDir = fileSystem.deleteFileSystem();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 47 * 47), Base64.endsWith(118 + 1, ""), streamManager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
		}

		if (deleteDir)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-6 - 59, ""), Base64.endsWith(23 * 29, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 66 - 29), Base64.endsWith(55 + 107, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleteDir);
	}

}
