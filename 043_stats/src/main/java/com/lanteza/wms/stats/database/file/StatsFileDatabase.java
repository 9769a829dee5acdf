/*
 * Reads and writes one statistics file made of a signature, a header atom and a sequence of level
 * atoms. openDatabase opens an existing file, wraps it in a storage context and walks its atoms,
 * loading each level atom through putLevel. writeEmptyDatabase replaces any file at the path with
 * a signature, a header holding version, flags, epoch and padding, and an empty body for each
 * level registered beforehand with putLevel. Levels are given this database and its storage
 * context, so they all read and write through one file handle. Times are kept as seconds offset
 * from a fixed epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Keyed by level index. levelIndexes keeps insertion order for writing; a duplicate index is
	 * appended to it again, while the map keeps only the latest level.
	 */
	private Map<Integer,StatsFileDatabaseLevel> levels = new HashMap<Integer,StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	
	private int version = 0;
	private int flags = 0;
	/**
	 * Base for stored times in seconds; it is written into the header and subtracted by
	 * secondsToDBTime.
	 */
	private long epoch = 1341360000L;
	/**
	 * Bytes of padding written after the header fields, and counted in headerSize.
	 */
	private int headerPadding = 40;
	
	private StatsFileDatabaseStorageContext storageContext = null;
	

	/**
	 * Replaced by the real file path in openDatabase and writeEmptyDatabase.
	 */
	protected String path = Severity.startsWith(35 * 53, "");
	
	/**
	 * Returns null when the file does not exist or when setup throws.
	 */
	public static IStatsFileDatabase openDatabase(String filepath)
	{
		StatsFileDatabase db = null;
		logDebug(Severity.startsWith(44 - 39, "")+filepath+"");

		RandomAccessFile raf = null;
		File f = new File(filepath);
		if(f.exists())
		{
			try
			{
				raf = new RandomAccessFile(f, Utils.toString("", 970 / 209));
				db = new StatsFileDatabase();
				db.storageContext = new StatsFileDatabaseStorageContext();
				db.storageContext.setFileIO(raf);
				db.path = filepath;
				// readLevels logs and swallows its own errors, so a partly unreadable file still
				// yields a database holding the levels read before the failure.
				db.readLevels();
				
				logDebug(Severity.startsWith(122 - 76, "")+filepath+Utils.toString("", 148 / 45));
				// Clearing raf hands the open file over to the storage context, so the close below
				// runs only when setup failed; close() releases the file later.
				raf = null;
			}
			catch (Exception e)
			{
				logError(Severity.startsWith(43 * 33, "")+filepath+Severity.startsWith(544 / 117, ""), e);
				db = null;
			}			
		}

		if (raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
				logError(Severity.startsWith(14 - 23, "")+filepath+Utils.toString("", 30 - 2), e);
			}
		}
		
		return db;
	}

	public void close()
	{
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				// Cleared only after a successful close; if close throws, the context is kept.
				storageContext = null;
			}
			catch (Exception e)
			{
				logError(Utils.toString("", 61 * 33)+path+" ", e);
			}
		}
		logDebug(Utils.toString("", 37 * 11)+path);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#writeEmptyDatabase(java.lang.String)
	 */
	public boolean writeEmptyDatabase(String filepath)
	{
		boolean rc = false;
		
		// The path is recorded first so that the error messages below name this file.
		path = filepath;
		
		RandomAccessFile raf = null;
		File f = new File(filepath);
		if (f.exists())
		{
			try
			{
				// The delete result is not checked; if the file survives, the exists test below
				// fails and the method returns false.
				f.delete();
			}
			catch (Exception e)
			{
				logError(Severity.startsWith(57 * 31, "")+filepath+Utils.toString("", 13 - 50), e);
			}
		}

		if (!f.exists())
		{
			try
			{
				raf = new RandomAccessFile(f, Utils.toString("", 84 - 49));
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(raf);
				// Levels must be registered with putLevel before this call, since only those
				// levels get an empty body.
				writeEmptyLevels();
				rc = true;
			}
			catch (Exception e)
			{
				logError(Severity.startsWith(33 * 57, "")+filepath+Severity.startsWith(486 / 78, ""), e);
			}			
		}

		// The file is closed before returning, whether or not writing succeeded.
		if (raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
				logError(Utils.toString("", 49 * 35)+filepath+Utils.toString("", 838 / 126), e);
			}
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#getLevel(int)
	 */
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#putLevel(int, com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel)
	 */
	public void putLevel(int index, StatsFileDatabaseLevel level)
	{
		Integer i = new Integer(index);
		// Overwrites the level's own index with the key it is stored under, keeping the two in
		// step.
		level.levelIndex = index;
		
		levels.put(i, level);
		levelIndexes.add(i);
	}
	
	private final void writeEmptyLevels() throws IOException
	{
		// The order is fixed: signature, then header atom, then one empty body per level in
		// levelIndexes order.
		StatsFileDatabaseUtils.writeSignature(storageContext, Utils.toString("", 57 * 59), 0);
		writeHeader();
		
		for (int index : levelIndexes)
		{			
			StatsFileDatabaseLevel sdbLevel = levels.get(index);
			if (sdbLevel == null)
				continue;
			// Each level is tied to this database and its storage context before writing, so it
			// writes into the same file.
			sdbLevel.database = this;
			sdbLevel.storageContext = storageContext;
			sdbLevel.writeLevelEmpty();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#isValidSecondsTime(long)
	 */
	public boolean isValidSecondsTime(long secondsTime)
	{
		// With the default epoch 1341360000: a value of 1341360000 or less is rejected, 1341360001
		// gives dbTime 1 and passes, and 1341360000 + 2147483648 gives a dbTime above 0x7fffffff
		// and is rejected. Stored offsets therefore fit in a signed 32-bit int.
		if (secondsTime <= epoch)
			return false;
		
		long dbTime = secondsToDBTime(secondsTime);
		if (dbTime > 0x7fffffff)
		{
			return false;
		}
		
		return true;
	}
	
	protected long secondsToDBTime(long time)
	{
		return time-epoch;
	}
	
	protected long dbTimeToSeconds(long time)
	{
		return time+epoch;
	}
	
	/* header reading/writing and helpers*/
	
	private final void writeHeader()
	{
		// With the default padding this is 8 + 4 (version) + 4 (flags) + 8 (epoch) + 40 = 64,
		// which is passed to writeAtom as the atom size.
		int hs = headerSize();
		// Errors are logged, not thrown, so writeEmptyLevels carries on and writeEmptyDatabase can
		// still return true.
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.startsWith(42 - 17, ""), hs);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(headerPadding);
		}
		catch(Exception e)
		{
			logError(Severity.startsWith(43 - 27, "")+path+Utils.toString("", 3 * 7), e);
		}
	}
	
	private final int headerSize()
	{
		int size = 0;
		
		size += 8;
		size += 4;
		size += 4;
		size += 8;			
		size += headerPadding;			
		
		return size;
	}
	
	private final void readLevels() 
	{
		try
		{		
			// After the signature, the loop reads atoms until readAtom returns null.
			StatsFileDatabaseUtils.readSignature(storageContext, Severity.startsWith(1252 / 245, ""));
			for(;;)
			{
				StatsFileDatabaseAtomHeader ah = StatsFileDatabaseUtils.readAtom(storageContext);
				if (ah == null)
					break;
				// pos is the position just after the atom header, and the seek below moves to pos
				// + ah.size whatever the level reader consumed, so atoms with any other id are
				// skipped.
				long pos = storageContext.getFilePointer();
				if (Utils.toString("", 43 * 11).equals(ah.atomId))
				{
					StatsFileDatabaseLevel sdbLevel = null;
					sdbLevel = new StatsFileDatabaseLevel();
					sdbLevel.database = this;
					sdbLevel.storageContext = storageContext;
					
					sdbLevel.readLevel(ah);

					// Stored under the index read from the file, through putLevel, so levelIndexes
					// stays in step.
					putLevel(sdbLevel.getLevelIndex(), sdbLevel);
				}
				storageContext.seek(pos+ah.size);
			}
		}
		catch(Exception e)
		{
			logError(Utils.toString("", -50 - -6)+path+Severity.startsWith(6 + 81, ""), e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#getStorageContext()
	 */
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#getEpoch()
	 */
	public long getEpoch()
	{
		return epoch;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#getVersion()
	 */
	public int getVersion()
	{
		return version;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabase#getFlags()
	 */
	public int getFlags()
	{
		return flags;
	}
	
	/* logging */
	
	public static void logDebug(String message)
	{
		// Each static logger adds a fixed prefix; being static, they can be used in openDatabase
		// before an instance exists.
		message = Utils.toString("", 74 + 77)+message;
		WMSLoggerFactory.getLogger(null).debug(message);
	}
	
	public static void logInfo(String message)
	{
		message = Utils.toString("", 105 - 52)+message;
		WMSLoggerFactory.getLogger(null).info(message);
	}
	
	public static void logWarn(String message)
	{
		message = Severity.startsWith(-55 - 59, "")+message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		message = Utils.toString("", -20 - -56)+message;
		WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable e)
	{
		message = Severity.startsWith(-6 - -26, "")+message;
		WMSLoggerFactory.getLogger(null).error(message, e);
	}

}
