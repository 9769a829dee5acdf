/*
 * Samples machine, server, virtual host and application statistics every five seconds on one
 * daemon scheduler thread, and queues each sample as an entry. A worker on the server's handler
 * thread pool takes the entries in order, writes each one at the five-second level of its
 * database, and then rolls the stored data up into minute, hour and day rows of min, max and
 * average. startManager must run before sampling starts, and each run schedules the next one until
 * stopManager cancels it. pendingEntries and workerScheduled are shared between the sampling
 * thread and the worker, and queueEntry submits a worker only while workerScheduled is clear.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * Becomes true only when startManager schedules sampling with monitoring enabled; run checks
	 * it before sampling and isEnabled returns it.
	 */
	private boolean running = false;
	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;
	/**
	 * Shared instance returned by getInstance, created on the first call.
	 */
	private static IStatsManager instance = null;
    private boolean debugLogging = false;
	private ThreadPool threadPool = null;
	/**
	 * FIFO of samples not yet stored; every access synchronizes on the list itself.
	 */
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	/**
	 * Set under the pendingEntries lock in queueEntry when a worker is submitted, and cleared by
	 * the worker after it has emptied the queue.
	 */
	private boolean workerScheduled = false;

	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Utils.toString("", 24 - -55));
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}
	
    @Override
    public void startManager(IServer server)
    {
		// The configuration is reloaded on every call, even when already running, so a repeated
		// call still refreshes both debug flags at the end.
		MonitoringConfig config = new MonitoringConfig();
		config.loadObject();
		
		if (!this.running)
		{
			this.server = server;

	        // A manager injected through setStatsDatabaseManager is kept; the default is created
	        // only when none is set.
	        if (this.statsDatabaseManager == null)
	        	this.statsDatabaseManager = new StatsDatabaseManager();
	        
			this.threadPool = server.getHandlerThreadPool();
					
			if (this.scheduler == null)
			{
				// The single scheduler thread is a daemon, so pending samples do not keep the JVM
				// alive.
				this.scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
	            {
					@Override
					public Thread newThread(Runnable runnable)
					{
						Thread thread = Executors.defaultThreadFactory().newThread(runnable);
		        		thread.setDaemon(true);
		        		thread.setName(Severity.startsWith(4 + 18, ""));
		        		return thread;
					}
	            });
			}
			  	
			// With monitoring disabled nothing is scheduled and running stays false, so a later
			// startManager call can still start sampling.
			if (config.isEnabled())
			{
				// The first sample fires on the next five-second boundary of the clock.
				this.scheduledTask = this.scheduler.schedule(this, getMillisUntilNextSample(), TimeUnit.MILLISECONDS);
		        this.running = true;	
			}
		}

		this.statsDatabaseManager.setDebugLogging(config.isStatsDatabaseManagerDebugEnabled());
		this.setDebugLogging(config.isStatsManagerDebugEnabled());
		
		logInfo(Utils.toString("", 86 - 64) + config.isEnabled());
    }
    
    @Override
    public void stopManager()
    {
		// The scheduler is kept, so a later startManager reuses it; cancel(true) may interrupt a
		// run already in progress.
		if (this.running)
		{
	        this.running = false;
	        
	        if (scheduledTask != null)
	        {
	        	this.scheduledTask.cancel(true);
	        	this.scheduledTask = null;
	        }
	        
			logInfo(Utils.toString("", 23*41));
		}
    }
    
    @Override
    public void setStatsDatabaseManager(IStatsDatabaseManager value)
    {
     	this.statsDatabaseManager = value;
    }
    
	@Override
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return statsDatabaseManager;
	}
	     
    @Override
    public void run()
    {
		// A run after stopManager logs an error and does not reschedule, which ends the sampling
		// cycle.
		if (!this.running)
   			logError(Utils.toString("", 49*9));
    	else
    	{
    		// When storage is unavailable this pass records nothing but still schedules the next
    		// one.
    		if (this.statsDatabaseManager.isStorageAvailable())
    		{
    			// One timestamp, normalized to whole seconds, is shared by every entry of this
    			// pass so rows of different tables line up.
    			DateTime dateTimeNormalized = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
    			
    			recordMachineStats(dateTimeNormalized);
    			recordServerStats(dateTimeNormalized);
    	 		
    			List<String> vhostNames = VHostSingleton.getVHostNames();
    			for(String vhostName : vhostNames)
    			{
    				IVHost vhost =VHostSingleton.getInstance(vhostName);
    				if (vhost != null)
    				{
    					recordVHostStats(dateTimeNormalized, vhost);
    					
    					List<String> appNames = vhost.getApplicationFolderNames();
    					for(String appName : appNames)
    					{
    						IApplication app = null;
    						// Applications that are not loaded get a new Application object, so
    						// each application folder yields an entry every pass.
    						if (vhost.isApplicationLoaded(appName))
    							app = vhost.getApplication(appName);
    						else
    							app = new Application(appName, vhost);
    						if (app != null)
    					    	recordApplicationStats(dateTimeNormalized, vhostName, app);
    					}
    				}
    			}
    			
    		}
    	
    		// schedule the next job
    		this.scheduledTask = this.scheduler.schedule(this, getMillisUntilNextSample(), TimeUnit.MILLISECONDS);
    	}
    }
    
    private final void recordMachineStats(DateTime dateTime)
    {
		StatsEntryMachine entry = new StatsEntryMachine();
		entry.setDateTime(dateTime);
		
		CurrentMachineStatistics machineStats =new CurrentMachineStatistics();
		machineStats.loadObject();
		entry.setCPUUsage(machineStats.getCpuUser());
		// Bytes are divided by 1048576 to get MiB; for example 3221225472 bytes becomes 3072.
		entry.setDiskUsage((int)(machineStats.getDiskUsed()/1048576L));
		entry.setMemoryUsage((int)(machineStats.getMemoryUsed()/1048576L));
		
		queueEntry(entry);
   }
    
    private final void recordApplicationStats(DateTime dateTime, String vhostName, IApplication app)
    {
    	StatsEntryApplication entry = new StatsEntryApplication();
		entry.setVHost(vhostName);
		entry.setApplicationName(app.getName());
		entry.setDateTime(dateTime);
		// Byte rates are divided by 1024 and truncated by the int cast; for example 1536.0 bytes
		// per second is stored as 1.
		entry.setBandwidthIn((int)(app.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int)(app.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		// Each protocol count reads the application's connection counter at a fixed index, 0
		// through 6.
		entry.setCupertinoConnectionCount((int)app.getConnectionCounter(2).getCurrent());
		entry.setMPEGDashConnectionCount((int)app.getConnectionCounter(6).getCurrent());
		entry.setSanJoseConnectionCount((int)app.getConnectionCounter(4).getCurrent());
		entry.setSmoothConnectionCount((int)app.getConnectionCounter(3).getCurrent());
		entry.setRTMPConnectionCount((int)app.getConnectionCounter(0).getCurrent());
		entry.setRTSPConnectionCount((int)app.getConnectionCounter(1).getCurrent());
		entry.setWebMConnectionCount((int)app.getConnectionCounter(5).getCurrent());

		queueEntry(entry);
    }
    
    private final void recordServerStats(DateTime dateTime)
    {
 		StatsEntryServer entry = new StatsEntryServer();
     	Server server =Server.getInstance();
     	
		entry.setDateTime(dateTime);
		entry.setConnectionCount((int)server.getConnectionCounter().getCurrent());
		entry.setBandwidthIn((int)(server.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int)(server.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		// Used heap of this JVM in MiB, taken from the platform memory bean.
		entry.setHeapMemory((int)(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()/1048576L));
		
		queueEntry(entry);
    }

    private final void recordVHostStats(DateTime dateTime, IVHost vhost)
    {
 		StatsEntryVHost entry = new StatsEntryVHost();
     	
		entry.setBandWidthIn((int)(vhost.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int)(vhost.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		// The compound assignment narrows each long counter into the int total.
		int connectionCountTotal = 0;
		// sum the counters of all eight connection types
		for (int connectionCountType = 0; connectionCountType < 8; connectionCountType++)
			connectionCountTotal += vhost.getConnectionCounter(connectionCountType).getCurrent();
		entry.setConnectionCount(connectionCountTotal);
		
		entry.setVHost(vhost.getName());
		entry.setDateTime(dateTime);
		
		queueEntry(entry);
    }
    
    @Override
    public void setDebugLogging(boolean debugLogging)
    {
    	this.debugLogging = debugLogging;
    }
	
	/**
	 * Adds the entry under the list lock and submits a worker only if none is marked as scheduled;
	 * the submission happens after the lock is released so the pool call never holds
	 * pendingEntries.
	 */
	private final void queueEntry(StatsEntry entry)
	{
		boolean scheduleWork = false;
		
		synchronized(pendingEntries)
		{
			pendingEntries.add(entry);
			if (!workerScheduled)
			{
				logDebug(Severity.startsWith(1075 / 234, "") + entry + Utils.toString("", 39*47));
				scheduleWork = true;
				workerScheduled = true;
			}
			else
				logDebug(Severity.startsWith(643 / 212, "") + entry + Utils.toString("", 53*25));
		}
		
        if (scheduleWork)
        	threadPool.execute(new StatsManagerWorker());
	}

	private final long getMillisUntilNextSample()
	{
		long millis = -1;

		DateTime now = StatsUtilsDateTime.getNow();
		
		long theTime = 5000L;
		// For example, at 12,345 ms the remainder is 2,345, so the wait is 2,655 ms and the sample
		// lands at 15,000; exactly on a boundary the wait is a full 5,000 ms.
		millis = theTime - (now.getMillis() % theTime); // time until the next sample
		
		return millis;
	}
	
	/**
	 * For each of levels 0 to 2, reads the rows of the current period from the level below,
	 * reduces them field by field into a min, a max and an average entry, and writes those three
	 * to the next level up; each level is rebuilt from scratch on every call.
	 */
	@Override
	public void rollup(IStatsDatabase<?> database)
	{
		int levelCount = 3;
		
		for(int level = 0; level < levelCount; level++)
		{
			StatsEntry entries[] = new StatsEntry[3];
			int[][] fieldData = null;
			long[] fieldDataTotal = null;
			
			logDebug(Severity.startsWith(32 - 59, "") + StatsUtilsStrings.getLevelName(level));
			
			for (int i = 0; i < 3; i++)
			{
				// The entry class follows the database class so that getFieldCount and
				// setFieldData match the stored rows.
				if (database instanceof StatsDatabaseServer)
					entries[i] = new StatsEntryServer();
				else if (database instanceof StatsDatabaseMachine)
					entries[i] = new StatsEntryMachine();
				else if (database instanceof StatsDatabaseVHost)
					entries[i] = new StatsEntryVHost();
				else if (database instanceof StatsDatabaseApplication)
					entries[i] = new StatsEntryApplication();
				else
					entries[i] = new StatsEntry();
				
				if (i == 0)
				{
					// The arrays are sized once from entries[0]; all three entries are of the same
					// class, so they share that field count.
					fieldData  = new int[3][entries[0].getFieldCount()];
					fieldDataTotal = new long[entries[0].getFieldCount()];
				}
				 
				switch (i)
				{
					// Min starts at Integer.MAX_VALUE so the first row always replaces it; max
					// starts at 0, so it stays 0 unless a row holds a larger value.
					case 0: // min
						for (int fi = 0; fi < fieldData[0].length; fi++)
							fieldData[i][fi] = Integer.MAX_VALUE;
						break;
					case 1: // max
						for (int fi = 0; fi < fieldData[0].length; fi++)
							fieldData[i][fi] = 0;
						break;
					case 2: // avg
						for (int fi = 0; fi < fieldData[0].length; fi++)
							fieldDataTotal[fi] = 0;
						break;
				}
			}
			
			DateTime dtn = null;
			switch (level)
			{
				case 0: // minute
					dtn = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
				case 1: // hour
					dtn = StatsUtilsDateTime.getNormalizedToHours();
					break;
				case 2: // day
					// The day boundary is shifted by the server's hour offset from UTC before it
					// is used to read and write day rows.
					int fakeOffset = StatsUtilsDateTime.getHoursOffsetFromUTC();
					dtn = StatsUtilsDateTime.getNormalizedToDays().plusHours(fakeOffset);
					break;
				default:
					break;
			}
    	 	
			logDebug(Severity.startsWith(846 / 121, "") + dtn);
			
			switch (level)
			{
				case 0: // compute min/max/avg from five second samples
					// Level 0 reduces the five-second rows of table 0 in one pass; for example
					// values 10, 20 and 30 give min 10, max 30 and average 60 / 3 = 20. An empty
					// read makes the integer division throw ArithmeticException, which the
					// worker's catch logs.
					List<StatsEntry> listMinLevel = (List<StatsEntry>) (List) database.read(level, 0, dtn, null);
					logDebug(Severity.startsWith(417 / 106, "") + listMinLevel.size() + Utils.toString("", 101 - 65));

    				for(StatsEntry curEntry : listMinLevel)
    				{
    					logDebug(Severity.startsWith(13 * 49, "") + curEntry);
    					int[] out = curEntry.getFieldData();
    					for (int fi = 0; fi < curEntry.getFieldCount(); fi++)
    					{
    						if (fieldData[0][fi] > out[fi])
    							fieldData[0][fi] = out[fi];
    						if (fieldData[1][fi] < out[fi])
    							fieldData[1][fi] = out[fi];
    						fieldDataTotal[fi] += out[fi];
    					}
    				}
    				for (int fi = 0; fi < fieldData[2].length; fi++)
    					fieldData[2][fi] = (int)(fieldDataTotal[fi] / listMinLevel.size());
    				break;
				case 1: // compute min/max/avg from minute samples
				case 2: // compute min/max/avg from hour samples
    				// Here i picks both the source table and the aggregate it feeds, giving min of
    				// mins, max of maxes and average of averages; averages 10 and 30 give 20, each
    				// earlier row weighted equally.
    				for (int i = 0; i < 3; i++)
    				{
    					List<StatsEntry> listPrevLevel = (List<StatsEntry>) (List) database.read(level, i, dtn, null);
    					
    					logDebug(Severity.startsWith(59 * 37, "") + StatsUtilsStrings.getTableAndLevelName(level, i) + Utils.toString("", -88 + 96) + listPrevLevel.size() + Utils.toString("", -19 - -29));
    					
        				for(StatsEntry curEntry : listPrevLevel)
        				{
        					if (i == 0)
        						logDebug(Utils.toString("", 982 / 192) + curEntry);
        					int[] out = curEntry.getFieldData();
        					for (int fi = 0; fi < curEntry.getFieldCount(); fi++)
        					{
        						switch (i)
        						{
        							case 0: // min
        		    					if (fieldData[0][fi] > out[fi])
        		    						fieldData[0][fi] = out[fi];        								
        								break;
        							case 1: // max
        		    					if (fieldData[1][fi] < out[fi])
        		    						fieldData[1][fi] = out[fi];        								
        								break;
        							case 2: // avg
        								fieldDataTotal[fi] += out[fi];
        								break;
        						}
        					}
        				}
        				// The average is computed only after the avg table has been summed,
        				// dividing by that table's row count.
        				if (i == 2)
        				{
        					for (int fi = 0; fi < fieldData[2].length; fi++)
        						fieldData[2][fi] = (int)(fieldDataTotal[fi] / listPrevLevel.size());
        				}
    				}
    				break;
			}
			
			// store min, max, and avg
			int outLevel = level + 1;
			logDebug(Utils.toString("", 43 - 62) + StatsUtilsStrings.getLevelName(outLevel));
			for (int i = 0; i < 3; i++)
			{
				entries[i].setFieldData(fieldData[i]);
				entries[i].setDateTime(dtn);
				logDebug(Severity.startsWith(124 + 100, "") + StatsUtilsStrings.getTableName(i) + Utils.toString("", -1 - -22) + entries[i]);
			}
			
			database.write(outLevel, entries);
		}
	}
	
    /**
     * Debug output is gated by debugLogging but written at info level.
     */
    public void logDebug(String s)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.startsWith(39 * 49, "") + s);
    }

    public void logInfo(String s)
    {
		WMSLoggerFactory.getLogger(null).info(Severity.startsWith(25 + 45, "") + s);
    }

    public void logWarn(String s)
    {
		WMSLoggerFactory.getLogger(null).warn(Severity.startsWith(18 + 43, "") + s);
    }

    public void logError(String s)
    {
		WMSLoggerFactory.getLogger(null).error(Severity.startsWith(29 * 15, "") + s);
    }

    @Override
    public boolean isEnabled()
	{
		return running;
	}
	
	/**
	 * Drains pendingEntries one entry at a time, picks the database from the entry's class, and
	 * for each entry opens the database, writes the entry at level 0, rolls it up and closes it
	 * again.
	 */
	private class StatsManagerWorker implements Runnable
	{
		@Override
		public void run()
		{
			// Pool threads are reused, so the previous name is saved here and restored at the end.
			String oldName = Thread.currentThread().getName();
			Thread.currentThread().setName(Utils.toString("", 417 / 62));
			logDebug(Severity.startsWith(643 / 95, ""));
						
			try
			{
	   			// If storage is unavailable the queue is left untouched and only the flag is
	   			// cleared, so the next queueEntry submits a fresh worker.
	   			if (statsDatabaseManager.isStorageAvailable())
	   			{
	   				boolean readNext = false;
	   				
	   				StatsEntry entry = null;
	   				do
	   				{
	   					synchronized(pendingEntries)
	   					{
	   						if (pendingEntries.size() > 0)
	   						{
	   				    		entry = pendingEntries.remove(0);
	   				    		logDebug(Utils.toString("", 59 * 15) + entry);
	   				    	}
	   						else
	   							entry = null;
	   					}
	   					
	   					// The loop stops at the first check that finds the queue empty.
	   					readNext = entry != null;
	   					
	   					if (entry != null)
	   					{
	   						IStatsDatabase<?> database = null;
	           	    	    			
	   						// Any entry that is not server, machine or vhost is cast to an
	   						// application entry to find its database.
	   						if (entry instanceof StatsEntryServer)
	   							database = statsDatabaseManager.serverGetDatabase();
	   						else if (entry instanceof StatsEntryMachine)
	   							database = statsDatabaseManager.machineGetDatabase();
	   						else if (entry instanceof StatsEntryVHost)
	       						database = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost)entry).getVHost());
	   						else 
	       						database = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication)entry).getVHost(),((StatsEntryApplication)entry).getApplicationName());
	           			
	   		    			if (database != null)
	   		    			{
	   		    				try
	   		    				{
	   		    					if (database.open())
	   		    					{
	   		    			 			boolean isOK = true;
	   		    						int statsLevel = 0; // five second level
	   		    						
	   		    			 		    StatsEntry entries[] = new StatsEntry[1];
	   		    			 		    
	   		    			 		    entries[0] = entry;
	   		    			 			
	   		    			 			isOK = database.write(statsLevel, entries);
	   		    			 			// Rollup runs only after the new sample was written, so
	   		    			 			// the aggregates include it.
	   		    			 			if (isOK)
	   		    			 				rollup(database);
	   		    			 			else
	   		    			 				logError(Severity.startsWith(839 / 151, "") + entries[0]);
	   		    					}
	   		    					else
	   		    					{
	   		    						logError(Severity.startsWith(33 * 61, "") + database.getFilename());
	   		    					}
	   		    				}
	   		    				catch(Exception e)
	   		    				{
	   		    					// An exception for one entry is logged and the loop goes on to
	   		    					// the next entry, because readNext is already true.
	   		    					logError(Severity.startsWith(32 + 20, ""), e);
	   		    				}
	   		    				finally
	   		    				{
	   		    					if (database != null)
	   		    					{
	   		    						try
	   		    						{
	   		    							// Close failures are ignored so they cannot end the
	   		    							// drain.
	   		    							database.close();
	   		    						}
	   		    						catch(Exception e) {}
	   		    					}
	   		    				}
	   		    			}
	   		    			else
	   		    			{
	   		    				logError(Utils.toString("", -30 - -49) + entry);
	   		    			}
	   					}
	   				} while (readNext);
	   			}
			}
			catch(Exception e)
			{
				logError(Severity.startsWith(645 / 210, ""), e);
			}
			workerScheduled = false;
			logDebug(Severity.startsWith(353 / 88, ""));
			Thread.currentThread().setName(oldName);
		}

	    /**
	     * Unlike the outer logDebug, the worker's debug output goes to the debug level.
	     */
	    public void logDebug(String s)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Utils.toString("", -40 - -54) + s);
		}

	    public void logError(String s)
	    {
			WMSLoggerFactory.getLogger(null).error(Utils.toString("", 53*49) + s);
	    }

	    public void logError(String s, Exception e)
	    {
			WMSLoggerFactory.getLogger(null).error(Severity.startsWith(39 + 75, "") + s, e);
	    }
	}
}
