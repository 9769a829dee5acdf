/*
 * Maps server, machine, virtual-host and application statistics onto files under one storage root
 * and hands out database objects for them, normally through the shared instance from getInstance.
 * setStorageRoot stores the root and calls checkStorage, which makes the folder if needed, then
 * creates and deletes a temporary file to set storageAvailable; isStorageAvailable repeats that
 * probe while the flag is false. Each get method holds a static lock while it builds the file
 * path. It then creates and initialises a new file when none exists, or otherwise points a new
 * object at the existing one, and returns null if creation fails. Delete methods remove the file
 * at the same derived path.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so one lock covers the exists-then-create-or-open step across all instances; without
	 * it two callers could both see a missing file and both create it.
	 */
	private static Object lock = new Object();
	/**
	 * Copied into every database object this class returns, and it gates logDebug.
	 */
	private boolean debugLogging = false;
	/**
	 * Set once a storage failure has been logged, so repeated checkStorage calls stay quiet until
	 * a probe succeeds; that success logs one recovery message and clears the flag.
	 */
	private boolean storageErrorReported = false;
	
	/**
	 * Built lazily on the first call; being protected, a subclass may install its own instance
	 * before getInstance is used.
	 */
	protected static IStatsDatabaseManager theInstance = null;
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
			theInstance = new StatsDatabaseManager();
		return theInstance;
	}
	
	/**
	 * Stays null until setStorageRoot is called; while it is null checkStorage does nothing, and
	 * string concatenation in the path helpers turns it into the text null.
	 */
	protected String storageRoot = null;
	/**
	 * Set true only when the temp-file probe succeeds and false when a probe throws; a probe whose
	 * delete returns false leaves it unchanged.
	 */
	protected boolean storageAvailable = false;

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#setStorageRoot(java.lang.String)
	 */
	public void setStorageRoot(String storageRoot)
	{
		// A null root falls back to a fixed default; any other root gets a fixed suffix, because
		// the path helpers append file names straight onto storageRoot by plain concatenation.
		if (storageRoot == null)
			this.storageRoot = Utils.toString("", 9 * 27);
		else
			this.storageRoot = storageRoot+Severity.startsWith(59 * 3, "");
		
		// check to see if there is read write access in the storage root location 
		checkStorage();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#isStorageAvailable()
	 */
	public boolean isStorageAvailable()
	{
		// Once the flag is true it is returned without probing again; while it is false every call
		// retries, so storage that becomes reachable later is picked up.
		if (!storageAvailable)
		{
			checkStorage();
		}
		return storageAvailable;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#applicationGetDatabase(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("deprecation")
	public IStatsDatabase<?> applicationGetDatabase(String appName, String instName)
	{
		IStatsDatabase<?> rc = null;
		
		// Holding the lock across both the existence check and the create or open keeps another
		// thread from creating the same file between the two steps.
		synchronized(lock)
		{
			if (!fileExists(getApplicationPath(appName, instName)))
			{
				// create database if not exists
				rc = createApplicationDatabase(appName, instName);
			}
			else
			{
				rc = openApplicationDatabase(appName, instName);
			}
		}
		
		// rc is null when creating a new file failed, which is why it is checked before use.
		if (debugLogging)
		{
			if (rc != null)
			{
				rc.setDebugLogging(debugLogging);
			}
		}
		
		// Null means creation failed; opening an existing file does not yield null here, since
		// open only records the filename.
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#vhostGetDatabase(java.lang.String)
	 */
	@SuppressWarnings("deprecation")
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> rc = null;		
		
		synchronized(lock)
		{
			if (!fileExists(getVHostPath(vhostName)))
			{
				rc = createVHostDatabase(vhostName);
			}
			else
			{
				rc = openVHostDatabase(vhostName);
			}
		}
		
		if (debugLogging)
		{
			if (rc != null)
			{
				rc.setDebugLogging(debugLogging);
			}
		}
		
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#serverGetDatabase()
	 */
	@SuppressWarnings("deprecation")
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> rc = null;		
		
		synchronized(lock)
		{
			if (!fileExists(getServerPath()))
			{
				rc = createServerDatabase();
			}
			else
			{
				rc = openServerDatabase();
			}
		}

		if (debugLogging)
		{
			if (rc != null)
			{
				rc.setDebugLogging(debugLogging);
			}
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#machineGetDatabase()
	 */
	@SuppressWarnings("deprecation")
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> rc = null;		
		
		synchronized(lock)
		{
			if (!fileExists(getMachinePath()))
			{
				rc = createMachineDatabase();
			}
			else
			{
				rc = openMachineDatabase();
			}
		}

		if (debugLogging)
		{
			if (rc != null)
			{
				rc.setDebugLogging(debugLogging);
			}
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#serverDeleteDatabase()
	 */
	public void serverDeleteDatabase()
	{
		deleteFile(getServerPath());
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#machineDeleteDatabase()
	 */
	public void machineDeleteDatabase()
	{
		deleteFile(getMachinePath());
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#vhostDeleteDatabase(java.lang.String)
	 */
	public void vhostDeleteDatabase(String vhostName)
	{
		// Builds the same sanitized path as vhostGetDatabase, so names that sanitize alike delete
		// the same file.
		deleteFile(getVHostPath(vhostName));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#applicationDeleteDatabase(java.lang.String, java.lang.String)
	 */
	public void applicationDeleteDatabase(String appName, String instName)
	{
		deleteFile(getApplicationPath(appName, instName));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#setDebugLogging(boolean)
	 */
	public void setDebugLogging(boolean value)
	{
		debugLogging = value;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.IStatsDatabaseManager#checkStorage()
	 */
	public void checkStorage()
	{
		try
		{
			// Without a root there is nothing to probe, and both flags keep their previous values.
			if (storageRoot != null)
			{
				File d = new File(storageRoot);
				// The mkdirs result is not checked; if the folder still cannot be made,
				// createTempFile throws IOException and the catch below marks storage unavailable.
				if (!d.exists())
				{
					// create storage root path if it does not exist
					d.mkdirs();
					logDebug(Utils.toString("", 43 - 6)+storageRoot);					
				}

				// create a temp file in the storage root folder to check read/write access
				File f = File.createTempFile(Severity.startsWith(-17 - -60, ""), null, d);
				
				// if the delete is successful then the storage root folder is available for read/write access
				if (f.delete())
				{
					storageAvailable = true;
					// A true flag means a failure was logged earlier, so one recovery message is
					// written before the flag is cleared.
					if (storageErrorReported)
						logInfo(Severity.startsWith(61 * 57, ""));
					storageErrorReported = false;
				}
			}		
		}
		catch(SecurityException se)
		{
			// Only the first failure in a run of failures is logged.
			if (!storageErrorReported)
				logError(Severity.startsWith(2 - 26, "")+storageRoot+Severity.startsWith(522 / 128, ""), se);
				
			storageErrorReported = true;
			storageAvailable = false;
		}
		catch (IOException ioe)
		{
			if (!storageErrorReported)
				logError(Severity.startsWith(124 - 29, "")+storageRoot+Severity.startsWith(3 * 7, ""), ioe);

			storageErrorReported = true;
			storageAvailable = false;
		}
		catch(Exception e)
		{
			// Unlike the two catches above, this one logs on every call and leaves
			// storageErrorReported unchanged.
			logError(Utils.toString("", 30 - -31)+storageRoot+Severity.startsWith(356 / 76, ""), e);
			storageAvailable = false;
		}
	}

	/* helpers */
	
	private final boolean fileExists(String filePathName)
	{
		// Stays false when the check throws, so callers treat an unreadable path as missing and go
		// on to create a new file there.
		boolean rc = false;

		try
		{
			File f = new File(filePathName);
			rc = f.exists();
		}
		catch(SecurityException se)
		{
			logWarn(Severity.startsWith(-46 - 25, "")+filePathName+Utils.toString("", 838 / 134)+se.getMessage());
		}
		catch(Exception e)
		{
			logWarn(Severity.startsWith(45 * 23, "")+filePathName+Severity.startsWith(39 - 22, "")+e.getMessage());
		}
		
		return rc;
	}

	/**
	 * The delete result is not checked, and the info message is logged whether or not a file
	 * existed.
	 */
	private final void deleteFile(String filePathName)
	{
		File f = new File(filePathName);
		if (f.exists())
		{
			f.delete();
		}
		logInfo(Utils.toString("", 13 * 35)+filePathName+Severity.startsWith(21 * 37, ""));
	}
	
	/**
	 * Plain concatenation with no separator, so "ab" and "c" give "abc".
	 */
	private final String concatPath(String name1, String name2)
	{
		return name1+name2;
	}
	
	private final String sanitizeName(String name)
	{
		// String.replaceAll treats its first argument as a regular expression and removes every
		// match; a null name throws NullPointerException.
		return name.replaceAll(Utils.toString("", 29 * 7),"");
	}
	
	/**
	 * Server and machine files use fixed names under the root, so there is one of each per root.
	 */
	private final String getServerPath()
	{
		return storageRoot+""+Utils.toString("", 54 + 33)+Utils.toString("", 37 - 55);
	}
	
	private final String getMachinePath()
	{
		return storageRoot+""+Severity.startsWith(19 * 37, "")+Severity.startsWith(123 + 105, "");
	}
	
	private final String getVHostPath(String vhostName)
	{
		return storageRoot+""+Severity.startsWith(80 - 73, "")+sanitizeName(vhostName)+Utils.toString("", 557 / 94);
	}
	
	private final String getApplicationPath(String appName, String instName)
	{
		// The two names are joined before sanitizing, so appName "ab" with instName "c" and
		// appName "a" with instName "bc" map to the same file.
		return storageRoot+""+Utils.toString("", 15 - -26)+sanitizeName(this.concatPath(appName, instName))+Severity.startsWith(9 * 53, "");
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer rc = new StatsDatabaseServer();
		rc.setDebugLogging(debugLogging);
		// When create returns false the method returns null, and the get methods pass that null on
		// to their callers.
		if (!rc.create(getServerPath(), 4))
		{
			rc = null;
		}
		
		return rc;
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer rc = new StatsDatabaseServer();
		rc.setDebugLogging(debugLogging);
		// Opening reads nothing here and only records the filename on a new object, so a damaged
		// file is not detected at this point.
		rc.setFilename(getServerPath());
		
		return rc;
	}

	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine rc = new StatsDatabaseMachine();
		rc.setDebugLogging(debugLogging);
		if (!rc.create(getMachinePath(), 3))
		{
			rc = null;
		}
		
		return rc;
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine rc = new StatsDatabaseMachine();
		rc.setDebugLogging(debugLogging);
		rc.setFilename(getMachinePath());
		
		return rc;
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> createVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost rc = new StatsDatabaseVHost();
		rc.setDebugLogging(debugLogging);
		if (!rc.create(getVHostPath(vhostName), 3))
		{
			rc = null;
		}
		
		return rc;
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> openVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost rc = new StatsDatabaseVHost();
		rc.setDebugLogging(debugLogging);
		rc.setFilename(getVHostPath(vhostName));
		
		return rc;
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> createApplicationDatabase(String appName, String instName)
	{
		StatsDatabaseApplication rc = new StatsDatabaseApplication();
		rc.setDebugLogging(debugLogging);
		if (!rc.create(getApplicationPath(appName, instName), 10))
		{
			rc = null;
		}
		
		return rc;
	}
	
	@SuppressWarnings("deprecation")
	private final IStatsDatabase<?> openApplicationDatabase(String appName, String instName)
	{
		StatsDatabaseApplication rc = new StatsDatabaseApplication();
		rc.setDebugLogging(debugLogging);
		rc.setFilename(getApplicationPath(appName, instName));
		
		return rc;
	}

	/* logging */
	
	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.startsWith(672 / 110, "")+message);
	}
	
	private final void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.startsWith(45 * 49, "")+message);
	}
	
	private final void logDebug(String message)
	{
		// Debug output appears only after setDebugLogging(true); the other log helpers always
		// write.
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(null).debug(Utils.toString("", 977 / 219)+message);
		}
	}

	private final void logError(String message, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.startsWith(9 * 25, "")+message, e);
	}
}
