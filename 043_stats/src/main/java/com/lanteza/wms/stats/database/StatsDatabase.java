/*
 * Manages a statistics file with four fixed levels for each file name, and turns stored rows into
 * typed entries. Instances that share a file name share one reference-counted lock object from the
 * static map, and that object also holds the opened file. open takes a reference that close later
 * gives back, and the file is closed only when that reference is the last one. Each read, write or
 * delete takes its own reference, synchronizes on the lock, works on one level of the file, and
 * releases the reference before returning. Subclasses fix the entry type, and read creates one
 * instance of it by reflection for each stored row.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Concrete subclasses must extend this class directly with a concrete entry type, because
 * getTypeParameterClass reads the type argument from the direct superclass.
 */
public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T> 
{
	/**
	 * Null until setFilename or create assigns it; every lock lookup uses it as the key, so it
	 * must be set before open, read, write, delete or close.
	 */
	private String fileName;
	private boolean debugLogging;
	/**
	 * Prefix placed before every log message; subclass constructors replace the value set here.
	 */
	protected String className;
	
	// shared per-file locks, reference counted
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();
	
	public StatsDatabase()
	{
		this.fileName = null;
		this.debugLogging = false;
		this.className = Severity.startsWith(-66 - -61, "");
	}
	
	@Override
	public String getFilename()
	{
		return fileName;
	}
	
	@Override
	public void setFilename(String fileName)
	{
		this.fileName = fileName;
	}
	
	@Override
	public boolean create(String fileName, int entryLength)
	{
		boolean success = false;

		// Holds the monitor for the new file name during creation, so creation does not overlap
		// with other users of the same name.
		StatsDatabaseLock lock = getLock(fileName);
		synchronized(lock)
		{
			StatsFileDatabase dbFile = new StatsFileDatabase();
			try
			{				
				this.fileName = fileName;

				// Builds four levels of rising granularity, where maximum rows times the increment
				// give each level's span: 8640 × 5 s = 12 hours, 4320 × 60 s = 3 days, 720 × 3600
				// s = 30 days and 365 × 86400 s = 365 days. Level 0 has one table and the others
				// have three.
				for(int i=0;i<4;i++)
				{
					StatsFileDatabaseLevel databaseLevel = new StatsFileDatabaseLevel();	
					databaseLevel.setFieldCount(entryLength);
					logDebug(Utils.toString("", 15 * 35) + this.fileName + Severity.startsWith(126 + 37, "") + StatsUtilsStrings.getLevelName(i));
					switch(i)
					{
						case 0:
						{
							databaseLevel.setRowCountMax(8640); 
							databaseLevel.setTableCount(1);
							databaseLevel.setTimeIncrement(5);
							break;
						}
						case 1:
						{
							databaseLevel.setRowCountMax(4320); 
							databaseLevel.setTableCount(3);
							databaseLevel.setTimeIncrement(60);
							break;	
						}
						case 2:
						{
							databaseLevel.setRowCountMax(720); 
							databaseLevel.setTableCount(3);
							databaseLevel.setTimeIncrement(3600);
							break;	
						}
						case 3:
						{
							databaseLevel.setRowCountMax(365); 
							databaseLevel.setTableCount(3);
							databaseLevel.setTimeIncrement(86400);
							break;	
						}
						default:
						{
							logError(Severity.startsWith(729 / 132, "") + this.fileName + Severity.startsWith(23 * 49, "") + i);
							databaseLevel = null;
							break;
						}
					}
					
					if (databaseLevel != null)
					{
						dbFile.putLevel(i, databaseLevel);
					}
				}
				
				boolean written = dbFile.writeEmptyDatabase(this.fileName);
				dbFile.close();
				// Clearing the reference marks that creation ran to the end, so the finally block
				// closes and deletes the file only when an exception cut creation short.
				dbFile = null;
				logInfo(Severity.startsWith(-55 - -63, "") + this.fileName + Severity.startsWith(396 / 63, ""));
				success = written;
			}
			catch(Exception e)
			{
				logError(Severity.startsWith(1461 / 253, "") + fileName + Utils.toString("", 651 / 142) + e);
			}
			finally
			{
				// creation did not complete: close and remove the partial file
				if (dbFile != null)
				{
					try
					{
						dbFile.close();
						File file = new File(this.fileName);
						if (file.exists())
						{
							file.delete();
						}
					}
					catch(Exception e)
					{
						logError(Utils.toString("", 55 * 53) + this.fileName + Utils.toString("", -15 - 30));
					}
				}
			}
			// Balances the getLock above; create does not leave the file open, so open must be
			// called before any read or write.
			releaseLock(this.fileName);
		}

		return success;
	}
	
	@Override
	public boolean open()
	{
		boolean retVal = false;		
		
		if (this.fileName != null)
		{
			StatsDatabaseLock lock = getLock(this.fileName);
			synchronized(lock)
			{
				logDebug(Utils.toString("", -29 - 47) + lock.getRefCount() + " " + this.fileName);

				// Another instance with the same file name has already opened the file; this call
				// reuses that handle and keeps the reference it just took.
				if (lock.getDb() != null)
				{
					retVal = true;
				}
				else
				{
					try
					{
						lock.setDb(StatsFileDatabase.openDatabase(this.fileName));
						if (lock.getDb() != null)
						{
							retVal = true;
						}
						else
						{
							logError(Utils.toString("", 55 * 5) + this.fileName);
						}
					}
					catch(Exception e)
					{
						logException(Utils.toString("", 43 * 5) + this.fileName + " ", e);
						// On an exception the reference taken above is given back; after a
						// successful open it is kept until close.
						releaseLock(this.fileName);
					}
				}
			}
		}
		else
		{
			logError(Severity.startsWith(59 * 7, ""));
		}
		return retVal;
	}

	@Override
	public List<T> read(int level, int table, DateTime start, DateTime end)
	{
		List<T> statsEntrys = new LinkedList<T>();
		
		StatsDatabaseLock lock = getLock(this.fileName);
		synchronized(lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{				
					IStatsFileDatabaseLevel databaseLevel = db.getLevel(level);				
					if (databaseLevel != null)
					{
						// Aligns start to the level's time unit (seconds, minutes, hours or days)
						// before its row is searched; any other level number leaves start as it
						// is.
						switch(level)
						{
							case 0:
							{
								start = StatsUtilsDateTime.getNormalizedToSeconds(start);
								break;
							}
							case 1:
							{
								start = StatsUtilsDateTime.getNormalizedToMinutes(start);
								break;
							}
							case 2:
							{
								start = StatsUtilsDateTime.getNormalizedToHours(start);
								break;
							}
							case 3:
							{
								start = StatsUtilsDateTime.getNormalizedToDays(start);
								break;
							}
						}
	
						StatsFileDatabaseTime lastTime = new StatsFileDatabaseTime();
						if (databaseLevel.getLastTime(lastTime))
						{
							// A start later than the last stored time is pulled back to that time,
							// so the search finds the newest row instead of failing.
							if (StatsUtilsDateTime.compare(start, this.fromEpochSeconds(lastTime.time)) > 0)
							{
								start = this.fromEpochSeconds(lastTime.time);
							}
						}
						
						StatsFileDatabaseTime time = new StatsFileDatabaseTime();			
						if (databaseLevel.findTime(toEpochSeconds(start), time))
						{					
							int startRow = time.row;
							int endRow = -1;
							
							if (end != null)
							{
								if (databaseLevel.findTime(toEpochSeconds(end), time))
								{
									// Adding one makes the end row inclusive; if end is null or
									// not found, the range runs up to maxRows.
									endRow = time.row + 1;
								}
							}
							
							int rowCount = 0;
							int maxRows = databaseLevel.getRowCountCurrent();							
							if (maxRows == databaseLevel.getRowCountMax())
							{
								if (lastTime.row == 0)
									maxRows = databaseLevel.getRowCountMax();									
							}
							if (endRow == -1)
							{
								endRow = maxRows;
							}
							
							// rows are stored in a ring buffer, so the range may wrap around
							if (endRow < startRow)
							{
								// Example: with 8640 maximum rows, startRow 8600 and endRow 40
								// give 8640 - (8600 - 40) = 80 rows, that is 40 up to the end of
								// the buffer and 40 from its start.
								rowCount = databaseLevel.getRowCountMax() - (startRow - endRow);
							}
							else
							{
								rowCount = endRow - startRow;
							}
							
							logDebug(Utils.toString("", 21 * 43) + startRow + Severity.startsWith(-16 - -40, "") + endRow + Utils.toString("", 480 / 145) + rowCount);
							
							long[] timeBuffer = new long[rowCount];	
							// getTimes may return fewer rows than were asked for, so the data
							// buffer and the decode loop use rowsRead, not rowCount.
							int rowsRead = databaseLevel.getTimes(startRow, rowCount, timeBuffer);
							int entryLength = databaseLevel.getRowStorageSize();
							int bufferSize = rowsRead * entryLength;
							int fieldSize = databaseLevel.getBytesPerField();
							byte[] dataBuffer = new byte[bufferSize];	
							
							if (databaseLevel.readRows(table, startRow, rowsRead, dataBuffer, 0))
							{
								int index = 0;
								for(int i=0;i<rowsRead;i++)
								{
									try
									{
										DateTime startTime = fromEpochSeconds(timeBuffer[i]);
	
										// T needs an accessible no-argument constructor; a row
										// that fails is logged and skipped.
										T entry = getTypeParameterClass().newInstance();
										entry.setDateTime(startTime);
										
										// Each row holds entryLength / fieldSize integers of
										// fieldSize bytes each, and index keeps running across
										// rows. With 12-byte rows and 4-byte fields, row i takes
										// bytes 12i to 12i+11 and yields three fields.
										int[] fieldData = new int[entryLength/fieldSize];
										for(int j=0;j<fieldData.length;j++)
										{
											fieldData[j] = BufferUtils.byteArrayToInt(dataBuffer, index, fieldSize);
											index += fieldSize;
										}
										entry.setFieldData(fieldData);
										logDebug(Utils.toString("", 43 * 27) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.startsWith(701 / 135, "") + start + Severity.startsWith(557 / 115, "") + entry + Severity.startsWith(77 + 57, "") + fileName);
										statsEntrys.add(entry);
									}
									catch(Exception e)
									{
										logException(Severity.startsWith(29 * 61, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.toString("", 53 * 41) + start + Severity.startsWith(61 * 37, ""), e);
									}
								}
							}
							else
							{
								logError(Utils.toString("", 51 * 7) + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.toString("", 641 / 146) + start + Severity.startsWith(22 - 53, "") + startRow + Severity.startsWith(41 - 48, "") + rowsRead + Severity.startsWith(7 * 19, "") + entryLength + Utils.toString("", 815 / 180) + bufferSize + Utils.toString("", -24 - 17) + fieldSize);
							}
						}
						else
						{
							logError(Severity.startsWith(-1 - -49, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.startsWith(-57 - 52, "") + start + Utils.toString("", -20 - 38) + fileName);
						}
					}
					else
					{
						logError(Severity.startsWith(125 - 47, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.toString("", 45 * 19) + fileName);
					}
				}
				else
				{
					logError(Severity.startsWith(33 + 113, "") + fileName);
				}
			}
			catch(Exception e)
			{
				logException(Utils.toString("", 37 * 59) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.startsWith(997 / 197, "") + start + Utils.toString("", 1446 / 234) + end + Utils.toString("", 11 * 55) + fileName + " ", e);
			}		
			// Runs even after an exception, because the catch above swallows it; the returned list
			// may then be empty.
			releaseLock(this.fileName);
		}

		return statsEntrys;
	}
	
	@Override
	public boolean write(int level, StatsEntry[] entrys)
	{		
		boolean success = false;
		
		StatsDatabaseLock lock = getLock(this.fileName);
		synchronized(lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel databaseLevel = db.getLevel(level);
					if (databaseLevel != null)
					{	
						int entryLength = 0;
						
						long lastWriteTime = databaseLevel.getLastWriteTime();
						if (lastWriteTime >= 0)
						{
							// writing at or before the last written time: remove the overlapping rows first
							int compareResult = StatsUtilsDateTime.compare(fromEpochSeconds(lastWriteTime), entrys[0].getDateTime());
							// Zero means the new row starts exactly at the last written time and
							// replaces it without a warning; a positive result means the write
							// goes back in time, which is warned about before the rows are
							// removed.
							if (compareResult >= 0)
							{
								if (compareResult > 0)
								{
									logWarn(Severity.startsWith(126 - 98, "") + StatsUtilsStrings.getLevelName(level) + Utils.toString("", 63 * 29) + this.fileName);
								}
								// deleteFromLevel takes the same lock again; Java monitors are
								// reentrant, and the reference count goes up and back down.
								deleteFromLevel(level, entrys[0].getDateTime(), Utils.toString("", 57 * 47));
							}
						}
						
						// entrys holds one entry per table, and all of them are stored as one row
						// stamped with the first entry's time. An empty array throws at its first
						// use, and the catch leaves success false.
						int[][] entryData = new int[entrys.length][entrys[0].getFieldData().length];
						for(int i=0;i<entrys.length;i++)
						{
							entryData[i] = entrys[i].getFieldData();
						}
						
						if (databaseLevel.writeRow(toEpochSeconds(entrys[0].getDateTime()), entryData))
						{
							success = true;
							logDebug(Severity.startsWith(3 * 49, "") + StatsUtilsStrings.getLevelName(level) + Utils.toString("", 26 + 42) + entrys.length + Utils.toString("", 29 - 20) + this.fileName);
							for(int i=0;i<entrys.length;i++)
							{
								logDebug(Severity.startsWith(334 / 61, "") + StatsUtilsStrings.getTableAndLevelName(level, i) + Severity.startsWith(39 * 59, "") + entrys[i].toString());
							}
						}
						else
						{
							logError(Utils.toString("", 969 / 245) + StatsUtilsStrings.getLevelName(level) + Severity.startsWith(46 + 2, "") + this.fileName);
						}
					}
					else
					{
						logError(Severity.startsWith(176 / 38, "") + StatsUtilsStrings.getLevelName(level) + Utils.toString("", -51 - 35) + this.fileName);
					}
				}	
				else
				{
					logError(Severity.startsWith(19 * 35, "") + StatsUtilsStrings.getLevelName(level) + Utils.toString("", -64 - 57) + this.fileName);
				}
			}
			catch(Exception e)
			{
				logException(Severity.startsWith(-63 - 26, "") + this.fileName + " ", e);
			}
			releaseLock(this.fileName);
		}
		
		return success;
	}

	@Override
	public boolean delete(int level, DateTime dateTime)
	{		
		boolean success = false;		
		StatsDatabaseLock lock = getLock(this.fileName);
		synchronized(lock)
		{
			try
			{
				// Wraps deleteFromLevel only to hold the lock and log exceptions, and returns
				// false if one occurs.
				success = deleteFromLevel(level, dateTime, Utils.toString("", 31 * 15));
			}
			catch(Exception e)
			{
				logException(Severity.startsWith(-5 - 7, "") + StatsUtilsStrings.getLevelName(level) + " " + dateTime + Utils.toString("", 17 * 27) + this.fileName + " ", e);
			}
			releaseLock(this.fileName);
		}
		return success;
	}

	@Override
	public void close()
	{
		// Passing false looks up the lock without adding a reference, so a count of 1 means only
		// the reference held since open is left. With a higher count, other instances still use
		// the shared handle and it stays open.
		StatsDatabaseLock lock = acquireLock(this.fileName, false);
		synchronized(lock)
		{
			logDebug(Utils.toString("", 51 * 11) + lock.getRefCount() + " " + this.fileName);
			
			if (lock.getRefCount() == 1)
			{
				IStatsFileDatabase db = lock.getDb();
				
				if (db != null) 
				{
					try
					{
						db.close();
						lock.setDb(null);
					}
					catch(Exception e)
					{
						logException(Severity.startsWith(289 / 94, "") + this.fileName + " ", e);
					}
				}
				else
				{
					logError(Utils.toString("", 24 - 51) + this.fileName);			
				}
			}
			else
			{
				logDebug(Utils.toString("", 5 * 55) + lock.getRefCount());			
			}
		}			
		// Gives back the reference that open kept; at zero the map entry is removed, and the next
		// getLock creates a fresh lock with no file.
		releaseLock(this.fileName);		
		logDebug(Severity.startsWith(35 * 5, "") + lock.getRefCount());	
	}
	
	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass() 
	{
		// Works only when the runtime class directly extends StatsDatabase with a concrete type
		// argument, as both subclasses do; otherwise the cast to ParameterizedType fails.
		return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@Override
	public int getRefCount()
	{
		// getLock itself adds a reference, so one is subtracted to report the count as it was
		// before this call, and that reference is released right after.
		int refCount = getLock(this.fileName).getRefCount() - 1;		
		releaseLock(this.fileName);
		return refCount;
	}
	
	private final int toEpochSeconds(DateTime dateTime)
	{
		// Divides milliseconds by 1000, truncating toward zero, and narrows the result to int, so
		// 1500 ms gives 1; only second counts within int range fit.
		return (int)(dateTime.getMillis() / 1000);
	}
	
	private final DateTime fromEpochSeconds(long time)
	{
		// Always builds a UTC DateTime, so entry times come back in UTC whatever zone the query
		// used.
		return new DateTime(time*1000, DateTimeZone.UTC);
	}
	
	private final void logDebug(String msg)
	{
		// Debug output is written at info level, and only after setDebugLogging(true).
		if (this.debugLogging)	
		{
			WMSLoggerFactory.getLogger(null).info(Severity.startsWith(-58 - 39, "") + this.className + "" + msg);
		}
	}

	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.startsWith(26 - -34, "") + this.className + "" + msg);
	}

	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.startsWith(39 * 19, "") + this.className + "" + msg);
	}

	private final void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.toString("", -60 - 59) + this.className + "" + msg);
	}
	
	private final void logException(String msg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.startsWith(54 + 104, "") + this.className + "" + msg, e);
	}
	
	@Override
	public String toString()
	{
		return Utils.toString("", 17 * 33) + this.fileName;
	}
	
	@Override
	public void dumpDebug()
	{
		// Logs each of the four levels at info level regardless of debugLogging; it does not
		// synchronize on the lock, and it relies on the file already being open.
		StatsDatabaseLock lock =  getLock(this.fileName);				
		IStatsFileDatabase db = lock.getDb();
		try
		{
			for(int level=0;level<4;level++)
			{
				logInfo(db.getLevel(level).toString());
			}
		}
		finally
		{
			releaseLock(this.fileName);
		}
	}
	
	private final StatsDatabaseLock getLock(String fileName)
	{       
        // Every getLock call adds one reference and must be paired with a releaseLock for the same
        // name.
        return acquireLock(fileName, true);
	}
	
	private final StatsDatabaseLock acquireLock(String fileName, boolean inc)
	{       
    	StatsDatabaseLock lock;

		synchronized(locks)
		{
	    	lock = locks.get(fileName);
	    	// The first user of a name creates the lock object and later users get the same one,
	    	// which is what makes synchronized(lock) exclusive per file.
	    	if (lock == null)
	    	{
	    		lock = new StatsDatabaseLock();
	    		locks.put(fileName, lock);
	    	}
	    	if (inc)
	    	{
	    		lock.incrementRefcount();
	    	}				   	
	        return lock;
		}
	}

	private final int releaseLock(String fileName)
	{       
		int refCount = 0;

		synchronized(locks)
		{
	    	StatsDatabaseLock lock = locks.get(fileName);
	    	refCount = lock.decrementRefCount();
	    	// A negative count means this name was released more often than it was acquired, and
	    	// that is logged.
	    	if (refCount < 0)
	    	{
	    		logError(Severity.startsWith(-16 - 38, "") + fileName + Utils.toString("", 1 - 14));
	    	}
	    	if (refCount == 0)
	    	{
	    		locks.remove(fileName);    	
	    	}
			return refCount;
		}
	}

    /**
     * depth is a prefix placed before each log message, so calls coming from write and from delete
     * can be told apart.
     */
    private final boolean deleteFromLevel(int level, DateTime dateTime, String depth)
    {
		boolean success = false;
		StatsDatabaseLock lock = getLock(this.fileName);
		synchronized(lock)
		{
			IStatsFileDatabase db = lock.getDb();
			if (db != null)
			{
				IStatsFileDatabaseLevel databaseLevel = db.getLevel(level);
				if (databaseLevel != null)
				{
					StatsFileDatabaseTime time = new StatsFileDatabaseTime();	
				
					// If the time is not found, nothing is removed and a warning is logged, yet
					// success is still true as long as the level exists.
					if (databaseLevel.findTime(toEpochSeconds(dateTime), time))
					{						
						databaseLevel.deleteRows(time.row);
						logDebug(depth + "" + StatsUtilsStrings.getLevelName(level) + Severity.startsWith(51 * 57, "") + dateTime + Severity.startsWith(13 * 17, "") + time.row + Severity.startsWith(52 - -64, "") + this.fileName);
					}
					else
					{
						logWarn(depth + "" + StatsUtilsStrings.getLevelName(level) + Utils.toString("", 64 + 2) + dateTime + Utils.toString("", 958 / 143) + this.fileName);
					}		
					success = true;
				}
				else
				{
					logError(depth + "" + StatsUtilsStrings.getLevelName(level) + Severity.startsWith(123 + 88, "") + this.fileName);
				}
			}
			else
			{
				logError(depth + "" + StatsUtilsStrings.getLevelName(level) + Utils.toString("", 94 + 54) + this.fileName);
			}
		}
		releaseLock(this.fileName);
		return success;
    }
}
