/*
 * Manages one level of a ring-buffer statistics file: a header, a table of row times, a sparse
 * time index, and tableCount data tables that each hold rowCountMax fixed-size rows. readLevel
 * walks the level's child atoms to record where each section starts, and readHeader loads the
 * geometry and ring state from the header. writeLevelEmpty lays out a fresh level using the sizes
 * the getSize methods compute. writeRow stores one row per table in the slot after the newest row,
 * overwriting the oldest row when the ring is full, then rewrites the header. Readers map logical
 * rows (0 = oldest) to physical slots through ringStart, and time lookups binary-search the time
 * table, which is cached in memory on demand.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

/*
 * level
    rowCountMax (max data rows)
    fieldCount  (data columns per table)
    tableCount  (data tables)
    bytesPerField (max bytes per fieldCount value, up to 4 bytes(int))
    rowCountCurrent (current valid data rows) (rowCountCurrent=rowCountMax means a full ring)
 */
public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Owning database; supplies the seconds/dbTime conversions and the path used in log messages.
	 */
	protected StatsFileDatabase database = null;

	/**
	 * Positioned file access shared by every read and write; each operation seeks before it reads
	 * or writes.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;

	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;
	private int rowCountMax = 0;				// max data rows
	private int fieldCount = 0;					// data columns per table
	private int tableCount = 0;					// data tables
	/**
	 * Width of each stored value; writeRow encodes every value into exactly this many bytes.
	 */
	private int bytesPerField = StatsFileDatabaseStorageContext.UINT24_SIZE;			// max bytes per fieldCount value, up to 4 bytes(int)
	private int timeIncrement = 0;
	/**
	 * Physical slot holding the oldest row; it stays 0 until the ring fills, then advances by one
	 * with each further write.
	 */
	private int ringStart = 0;					// position of the first valid time entry
	private int rowCountCurrent = 0;			// current number of valid data rows (rowCountCurrent=rowCountMax means a full ring position)
	/**
	 * Every timeIndexFactor-th physical row also has its time written to the time index, so the
	 * index holds rowCountMax/timeIndexFactor+1 entries.
	 */
	private int timeIndexFactor = 10;
	/**
	 * dbTime of the newest row; writeRow accepts only strictly later times, which keeps the ring
	 * sorted by time in logical order.
	 */
	private long lastWriteDbTime = 0;

	// implementation data;
	private int headerPadding = 40;
	
	/**
	 * File position of the header fields, captured in readHeader so that writeRow and deleteRows
	 * can seek back and rewrite the header in place.
	 */
	private long headerOffset = 0;
	
	private long tableTimeOffset = 0;		// time table offset (integer time values)
	private long tableTimeIndexOffset = 0;

	/**
	 * Start offset of each data table, filled in file order by readTableData; it is allocated by
	 * init, so it exists only after the header has been read.
	 */
	private long[] tableDataOffsets = null;

	/**
	 * Scratch buffer reused for every table row in writeRow; it is allocated lazily, so dropping
	 * it is harmless.
	 */
	private byte[] rowBuffer = null;
	private byte[] headerBuffer = null;
	/**
	 * In-memory copy of the whole time table; writeRow clears it, and the next lookup reloads it
	 * from the file.
	 */
	private byte[] timeTableCache = null;
	private byte[] timeIndexCache = null;
	
	private static boolean debugLogging = false;

	@Override
	public int getLevelIndex()
	{
		return this.levelIndex;
	}
	
	/**
	 * Releases the buffers and caches; each is rebuilt lazily on its next use.
	 */
	@Override
	public void dropIndexData()
	{
		this.headerBuffer = null;
		this.rowBuffer = null;
		this.timeTableCache = null;
		this.timeIndexCache = null;		
	}
	
	/**
	 * Binary search over logical rows, translated to physical slots through toPhysicalRow; this
	 * relies on times rising in logical order, which writeRow enforces. It returns the logical row
	 * on a match, otherwise -(insertion point + 1). For example, with times 10, 20, 30 and a
	 * search for 25, minIndex ends at 2 and the method returns -3.
	 */
	private final int findRowIndex(long dbTime)
	{
		int minIndex = 0;
		int maxIndex = rowCountCurrent-1;
		
		// do a binary search of the the current index
		while(minIndex <= maxIndex)
		{
			int search = (minIndex + maxIndex) >>> 1;
			long searchTime = readRowTime(this.toPhysicalRow(search));
			
			if (searchTime < dbTime)
			{
				minIndex = search+1;
				continue;
			}
			
			if (searchTime > dbTime)
			{
				maxIndex = search-1;
				continue;
			}
			
			return search;
		}

		return -(minIndex + 1);  // key not found (logical row)
	}
	

	@Override
	public boolean findTime(long searchTime, StatsFileDatabaseTime time)
	{    	
		boolean ret = false;
		
		time.row = -1;
		time.time = -1L;
		
		// Empty levels and times the database rejects return false, with row and time left at -1.
		if (this.rowCountCurrent > 0 && this.database.isValidSecondsTime(searchTime))
		{
			long searchDbTime = this.database.secondsToDBTime(searchTime);
			// Loads the whole time table once so that the binary search reads from memory rather
			// than seeking for each probe.
			this.loadTimeTableCache();
			
			// Compares against the newest row first; any search time later than it returns false
			// without searching.
			long lastTime = this.readRowTime(toPhysicalRow(this.rowCountCurrent - 1));
			if (searchDbTime == lastTime)
			{
				time.row = this.rowCountCurrent - 1;
				time.time = this.database.dbTimeToSeconds(lastTime);
				ret = true;
			}
			else if (searchDbTime > lastTime)
				return ret;
			
			int rowIndex = findRowIndex(searchDbTime);
			// A miss becomes the insertion point, so the result is the first row with a later
			// time; for 25 among 10, 20, 30 this is row 2, time 30.
			if (rowIndex < 0)
				rowIndex = -rowIndex-1;
			
			time.row = rowIndex;
			time.time = this.database.dbTimeToSeconds(this.readRowTime(toPhysicalRow(time.row)));
			
			logDebug(Utils.toString("", 55 * 49) + searchTime + Utils.toString("", 35 - 27) + this.levelIndex + Utils.toString("", 558 / 152) + time.row + Severity.startsWith(107 - 38, "") + time.time+ " "+database.path);
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean getFirstTime(StatsFileDatabaseTime time)
	{
		boolean ret = false;    	
		time.row = -1;
		time.time = -1L;

		// Reports row 0 and its time when the level has any rows; otherwise returns false with
		// both fields at -1.
		if (this.rowCountCurrent > 0)
		{
			time.row = 0;
			time.time = this.database.dbTimeToSeconds(this.readRowTime(time.row));

			logDebug(Severity.startsWith(23 * 33, "") + this.levelIndex + Utils.toString("", 13 - 51) + time.row + Severity.startsWith(54 - 7, "") + time.time+ " "+database.path);
			ret = true;
		}

		return ret;
	}			

	@Override
	public long getLastWriteTime()
	{
		// Converts the stored dbTime to seconds; after deleteRowsAll the stored value is -1.
		long ret = this.database.dbTimeToSeconds(lastWriteDbTime);				
		logDebug(Severity.startsWith(60 - -44, "") + this.levelIndex + Severity.startsWith(117 + 72, "") + ret+ " "+database.path);
		return ret;
	}
	
	@Override
	public boolean deleteRowsAll()
	{
		// Truncates to zero rows; it returns false if the level is already empty.
		return deleteRows(0);
	}
	
	@Override
	public boolean deleteRows(int rowCount)
	{
		boolean ret = false;
		// Only shrinks: rowCount must be below the current count, and the oldest rows are kept.
		// With 5 rows, deleteRows(3) keeps logical rows 0 to 2, and lastWriteDbTime becomes the
		// time of row 2.
		if (this.rowCountCurrent > 0 && rowCount < this.rowCountCurrent)
		{
			this.rowCountCurrent = rowCount;
			if (this.rowCountCurrent <= 0)
				lastWriteDbTime = -1;
			else
				lastWriteDbTime = this.readRowTime(toPhysicalRow(this.rowCountCurrent - 1));
			// Persists the new count at once by rewriting the header fields at their recorded
			// offset.
			this.storageContext.seek(this.getHeaderOffset());
			this.writeHeaderData();
			
			logDebug(Severity.startsWith(452 / 85, "") + rowCount + Severity.startsWith(53 - 34, "") + this.levelIndex+ " "+database.path);
			ret = true;
		}
		return ret;
	}
	
	@Override
	public boolean getLastTime(StatsFileDatabaseTime time)
	{
		boolean ret = false;    	
		time.row = -1;
		time.time = -1L;

		if (this.rowCountCurrent > 0)
		{
			// Picks the slot of the newest row. When the ring is not full this is
			// rowCountCurrent-1. When it is full, it is the slot just before ringStart, wrapping
			// to rowCountMax-1 when ringStart is 0.
			if (this.rowCountCurrent < this.rowCountMax)
				time.row = this.rowCountCurrent-1;
			else if (this.ringStart == 0)
				time.row = this.rowCountMax-1;
			else
				time.row = this.ringStart-1;

			time.time = this.database.dbTimeToSeconds(this.readRowTime(time.row));

			logDebug(Utils.toString("", 3 * 45) + this.levelIndex + Severity.startsWith(512 / 87, "") + time.time+ " "+database.path);
			ret = true;
		}

		return ret;
	}	

	// TODO: Fix: Currently no validation that the full row estate is populated, only rowCount && rows
	@Override
	public boolean getTime(int rowOffset, StatsFileDatabaseTime time)
	{
		boolean ret = false;

		time.row = -1;
		time.time = -1;

		// Succeeds only for an offset below the current row count; the time is read at that row
		// index.
		if (rowCountCurrent > 0 && (rowOffset < rowCountCurrent))
		{
			time.row = rowOffset;
			time.time = this.database.dbTimeToSeconds(this.readRowTime(time.row));

			logDebug(Severity.startsWith(45 * 19, "") + rowOffset + Utils.toString("", 23 * 15) + this.levelIndex + Utils.toString("", 811 / 128) + time.row + Utils.toString("", -21 - 13) + time.time + " "+database.path);
			ret = true;
		}
		return ret;
	}

	// TODO: Fix: Currently no validation that the full row estate is populated, only rowCount && rows
	@Override
	public int getTimes(int firstOffset, int rowCount, long[] times)
	{
		int ret = 0;

		if (firstOffset < this.rowCountCurrent)
		{
			// A negative rowCount, or a range reaching the last row, is clamped to the rows from
			// firstOffset to the end; with 10 rows, offset 7 and count 5 becomes 3.
			if (rowCount < 0 || (firstOffset+rowCount) >= this.rowCountCurrent)
				rowCount = this.rowCountCurrent-firstOffset;

			// Nothing is copied unless times can hold every requested entry; the return value is
			// the number of entries filled.
			if (rowCount > 0 && rowCount <= times.length)
			{
				this.loadTimeTableCache();

				for(int i = 0; i < rowCount; i++)
				{
					// Each logical row is mapped through the ring before its time is read, so
					// times[0] is the row at firstOffset.
					int row = this.toPhysicalRow(i + firstOffset);					
					long lTime = this.readRowTime(row);
					times[i] = this.database.dbTimeToSeconds(lTime);
					if (i == 0)
						logDebug(Severity.startsWith(52 - -43, "") + firstOffset + Severity.startsWith(-59 - -50, "") + rowCount + Severity.startsWith(57 * 29, "") + this.levelIndex + Severity.startsWith(-65 - 43, "") + row + Severity.startsWith(51 + 115, "") + lTime + Severity.startsWith(-69 + 103, "") + times[i]+ " "+database.path);					
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * Reads from the cache when it is loaded, otherwise seeks into the time table in the file; it
	 * returns -1 if the file read throws.
	 */
	private final long readRowTime(int row)
	{
		long ret = -1;		
		if (this.timeTableCache != null)
			ret = BufferUtils.byteArrayToLong(this.timeTableCache, (int)getTimeIndexOffset(row,false), StatsFileDatabaseStorageContext.UINT32_SIZE);
		else
		{
			try
			{
				this.storageContext.seek(getTimeEntryOffset(row));
				ret = this.storageContext.readLong(StatsFileDatabaseStorageContext.UINT32_SIZE);
			}
			catch(Exception e)
			{
				logError(Severity.startsWith(88 + 44, "") + row + Severity.startsWith(53 * 33, "") + this.levelIndex+ " "+database.path, e);
			}
		}
		return ret;
	}

	/**
	 * Maps a logical row (0 = oldest) to its physical slot. With rowCountMax 5, ringStart 3 and
	 * logical row 4, the slot is (4+3)%5 = 2. Rows at or beyond the current count give -1.
	 */
	private final int toPhysicalRow(int row)
	{
		if (row >= this.rowCountCurrent)
			return -1;
		
		int temp = (row+this.ringStart) % this.rowCountMax;
		return temp;
	}

	/**
	 * Returns true only when this call allocated the cache; if it is already loaded, nothing is
	 * read.
	 */
	private final boolean loadTimeTableCache()
	{
		boolean ret = false;
		
		if (this.timeTableCache==null)
		{
			// One time entry per physical slot; the whole table is read in a single call from the
			// first entry.
			this.timeTableCache = new byte[this.rowCountMax * StatsFileDatabaseStorageContext.UINT32_SIZE];
			
			try
			{
				this.storageContext.seek(getTimeEntryOffset(0));
				this.storageContext.read(this.timeTableCache);
			}
			catch(Exception e)
			{
				logError(Utils.toString("", 2 + 81) + this.levelIndex + " "+database.path, e);
			}
			
			ret = true;
		}
		return ret;
	}

	private final void clearTimeTableCache()
	{
		this.timeTableCache = null;
	}
	
	private final void clearTimeIndexCache()
	{
		this.timeIndexCache = null;
	}

	/**
	 * Sizes the offset array from tableCount, so tableCount must be set before this runs.
	 */
	protected void init()
	{
		this.tableDataOffsets = new long[tableCount];
	}

	@Override
	public int getRowStorageSize()
	{
		// Bytes in one row of one table, the unit that data tables are laid out and read in.
		return this.fieldCount * this.bytesPerField;
	}

	protected void readHeader()
	{
		// The header fields start at the current position, which readLevel leaves just after the
		// header atom's own header.
		this.headerOffset = this.storageContext.getFilePointer();
		
		try
		{
			if (headerBuffer == null)
				this.headerBuffer = new byte[getSizeHeaderFields()];
			
			// Decodes the fields in the fixed order that writeHeaderData writes and
			// getSizeHeaderFields counts; changing one of these methods requires the same change
			// in the other two.
			this.storageContext.read(this.headerBuffer,0, this.headerBuffer.length);

			int offset = 0;
			this.version = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.flags = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.levelIndex = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.rowCountMax = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.fieldCount = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.tableCount = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.bytesPerField = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.timeIncrement = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;			
			this.ringStart = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.rowCountCurrent = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.timeIndexFactor = BufferUtils.byteArrayToInt(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			this.lastWriteDbTime = BufferUtils.byteArrayToLong(this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT64_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT64_SIZE;

			// Allocates tableDataOffsets from the tableCount just read, before any data-table atom
			// is recorded.
			init();
		}
		catch(Exception e)
		{
			logError(Utils.toString("", 69 + 103) + this.levelIndex + " "+database.path, e);
		}
	}
	
	/**
	 * Writes at the current file position, so callers must seek first; writeRow and deleteRows
	 * seek to the header offset.
	 */
	protected void writeHeaderData()
	{
		try
		{
			if (this.headerBuffer == null)
				this.headerBuffer = new byte[getSizeHeaderFields()];
			
			int offset = 0;
			BufferUtils.intToByteArray(this.version, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.flags, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.levelIndex, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.rowCountMax, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.fieldCount, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.tableCount, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.bytesPerField, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.timeIncrement, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;			
			BufferUtils.intToByteArray(this.ringStart, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.rowCountCurrent, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.intToByteArray(this.timeIndexFactor, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT32_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT32_SIZE;
			BufferUtils.longToByteArray(this.lastWriteDbTime, this.headerBuffer, offset, StatsFileDatabaseStorageContext.UINT64_SIZE);
			offset += StatsFileDatabaseStorageContext.UINT64_SIZE;

			// Writes only the bytes encoded here, leaving the padding after the header untouched.
			this.storageContext.write(this.headerBuffer, 0, offset);			
		}
		catch(Exception e)
		{
			logError(Utils.toString("", 1074 / 225) + this.levelIndex + " "+database.path, e);
		}
	}

	protected void writeHeader()
	{
		// HEADER
		int size = this.getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.toString("", 515 / 123), size);

			writeHeaderData();
			
			// padded
			this.storageContext.writePadding(this.headerPadding);
		}
		catch(Exception e)
		{
			logError(Utils.toString("", 611 / 100) + this.levelIndex + " "+database.path, e);
		}
	}

	/**
	 * Eleven 4-byte-class fields plus one 64-bit time, in the order readHeader and writeHeaderData
	 * use.
	 */
	static public int getSizeHeaderFields()
	{
		int ret = 0;
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// version
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// flags

		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// levelIndex
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// rowCountMax
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// fieldCount
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// tableCount
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// bytesPerField
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// timeIncrement
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// ringStart
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// rowCountCurrent
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE;		// timeIndexFactor
		ret += StatsFileDatabaseStorageContext.UINT64_SIZE;		// lastWriteDbTime

		return ret;
	}

	protected int getSizeHeader()
	{
		int ret = 0;
		
		ret += StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE;		// header atom size
		ret += getSizeHeaderFields();
		ret += this.headerPadding;

		return ret;
	}

	protected void readTableTimeIndex()
	{
		// Records only where the time index starts; its contents are not read here.
		this.tableTimeIndexOffset = this.storageContext.getFilePointer();
	}

	protected void writeEmptyTableTimeIndex()
	{
		int size = this.getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.toString("", 317 / 104), size);
			// The atom size includes its header, so only the remaining bytes are zero-filled.
			this.storageContext.writePadding(size-StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE);
		}
		catch(Exception e)
		{
			logError(Utils.toString("", -8 - -43) + this.levelIndex + " "+database.path, e);
		}
	}	

	protected int getSizeTableTimeIndex()
	{
		int ret = 0;
		ret += StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE;		// tableTimeIndex atom size
		// One entry per timeIndexFactor rows plus one; with rowCountMax 100 and factor 10 that is
		// 11 entries.
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE*((rowCountMax/this.timeIndexFactor)+1);		// time index size
		return ret;
	}
	
	protected void readTableTime()
	{
		// Records where the time table entries begin; every later time read or write is relative
		// to this offset.
		this.tableTimeOffset = this.storageContext.getFilePointer();
	}

	protected void writeEmptyTableTime()
	{
		int size = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.toString("", 49 + 122), size);
			this.storageContext.writePadding(size-StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE);
		}
		catch(Exception e)
		{
			logError(Utils.toString("", 69 - 25) + this.levelIndex + " "+database.path, e);
		}
	}
	
	protected int getSizeTableTime()
	{
		int ret = 0;
		ret += StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE;		// tableTime atom size
		// One time entry for each physical slot in the ring.
		ret += StatsFileDatabaseStorageContext.UINT32_SIZE*this.rowCountMax;		// time entries
		return ret;
	}

	protected void readTableData(int tableIndex)
	{    		    	
		// Table index comes from file order: the n-th data atom met by readLevel becomes table n.
		this.tableDataOffsets[tableIndex] = this.storageContext.getFilePointer();
	}	

	protected void writeEmptyTableData()
	{
		int size = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.toString("", 21 * 11), size);
			this.storageContext.writePadding(size-StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE);
		}
		catch(Exception e)
		{
			logError(Severity.startsWith(25 * 57, "") + this.levelIndex + " "+database.path, e);
		}
	}

	protected int getSizeTableData()
	{
		int ret = 0;
		ret += StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE;		// tableData atom size
		// Room for every slot of one table at the full row width, whether or not the slot is used
		// yet.
		ret += this.rowCountMax * this.fieldCount * this.bytesPerField;
		return ret;
	}

	/**
	 * Writes the level atom followed by its header, time table, time index and tableCount zeroed
	 * data tables; getSize must total exactly these parts.
	 */
	protected void writeLevelEmpty()
	{
		int levelSize = getSize();

        StatsFileDatabaseUtils.writeAtom(this.storageContext, Utils.toString("", 45 * 61), levelSize);
        writeHeader();
        writeEmptyTableTime();
        writeEmptyTableTimeIndex();
		for(int i = 0; i < this.tableCount; i++)
			this.writeEmptyTableData();
	}
	
    protected int getSize()
    {
        int ret = 0;
        ret += StatsFileDatabaseStorageContext.ATOM_HEADER_SIZE;
        // Sum of the level atom header, header section, time table, time index and every data
        // table.
        ret += getSizeHeader() + getSizeTableTime() + this.getSizeTableTimeIndex() + (this.tableCount * getSizeTableData());
        return ret;
    }

    /**
     * Walks the child atoms from the current position and dispatches on each atom id to record
     * section offsets or load the header. The header atom must come before the data atoms, because
     * readHeader's init allocates the offset array they fill.
     */
    protected long readLevel(StatsFileDatabaseAtomHeader atomLevel)
    {
    	long startOffset=this.storageContext.getFilePointer();
    	StatsFileDatabaseAtomHeader header = null;
    	int tableData = 0;
    	while((header=StatsFileDatabaseUtils.readAtom(this.storageContext))!=null)
        {
    		long nextAtomOffset=this.storageContext.getFilePointer();
        	if (Severity.startsWith(13 * 59, "").equals(header.atomId))
        		readHeader();
        	else if (Utils.toString("", 1 - -51).equals(header.atomId))
        		readTableTime();
        	else if (Severity.startsWith(7 * 23, "").equals(header.atomId))
        		readTableTimeIndex();
        	else if (Utils.toString("", 73 - 41).equals(header.atomId))
        		readTableData(tableData++);
        	
        	// Skips to the next atom by the recorded size, measured from where readAtom left the
        	// pointer.
        	nextAtomOffset+=header.size;
        	this.storageContext.seek(nextAtomOffset);
        	// Stops once the bytes consumed since the start reach the level atom's size.
        	if (this.storageContext.getFilePointer()-startOffset >= atomLevel.size)
                break;
        }
    	
    	return 0;
    }

    private final long getHeaderOffset()
	{
		return this.headerOffset;
	}
	
	private final long getRowOffset(int tableIndex, int rowIndex)
	{    	    	
		return getTableRowOffset(tableIndex, rowIndex, true);
	}
	
	private final long getTableRowOffset(int tableIndex, int rowIndex, boolean addTableOffset)
	{
		// Table start plus whole rows of fieldCount values at bytesPerField bytes each.
		return ((addTableOffset ? this.tableDataOffsets[tableIndex] : 0) + rowIndex*this.bytesPerField*this.fieldCount);
	}
	
	private final long getTimeEntryOffset(int rowIndex)
	{    	 	
		return getTimeTableOffset(rowIndex, true);
	}
	
	private final long getTimeTableOffset(int rowIndex, boolean addTableOffset)
	{
		// Shifting by 2 multiplies by four, giving four bytes per time entry.
		return ((addTableOffset ? this.tableTimeOffset : 0) + (rowIndex << 2));
	}
	
	private final long getTimeIndexEntryOffset(int rowIndex)
	{
		return getTimeIndexOffset(rowIndex, true);	
	}
	
	private final long getTimeIndexOffset(int rowIndex,boolean addTableOffset)
	{
		return ((addTableOffset ? this.tableTimeIndexOffset : 0) + (rowIndex << 2));
	}
	
	@Override
	public boolean readRows(int table, int rowOffset, int rowCount, byte[] data, int dataOffset)
	{				
		boolean ret = false;
		// The start row must exist; a negative rowCount means every row from rowOffset to the
		// newest.
		if (table < this.tableCount && rowOffset >= 0 && rowOffset < this.rowCountCurrent)
		{
			if (rowCount < 0)
				rowCount = this.rowCountCurrent-rowOffset;

			int lrowSize = this.fieldCount * this.bytesPerField;
			// Fails without reading if data cannot hold all the requested rows after dataOffset.
			if ((dataOffset + rowCount * lrowSize) <= data.length)
			{
				int rows1;
				int rows2;

				logDebug(Utils.toString("", -1 - -32) + rowOffset + Severity.startsWith(32 - 1, "") + rowCount + Utils.toString("", 792 / 151) + this.levelIndex);

				// rows1 counts the rows still to read, and rows2 is the write position in data.
				rows1 = rowCount;
				rows2 = dataOffset;             

				int row = toPhysicalRow(rowOffset);    		
				// the requested rows wrap around the end of the ring: read the tail part first
				if ((row + rowCount) >= rowCountMax)
				{
					long offset = getRowOffset(table, row);
					rows1 = rowCountMax - row;
					this.storageContext.seek(offset);
					this.storageContext.readRow(data, rows2, lrowSize * rows1);
					rows2 += lrowSize * (rowCountMax - row);
					row = 0;
					rows1 = rowCount - rows1;
				}

				long lrowOffset = getRowOffset(table, row);
				this.storageContext.seek(lrowOffset);    	  		

				this.storageContext.readRow(data,rows2,lrowSize * rows1);    	  		
				ret = true;
			}
		}
		return ret;
	}
    
	@Override
	public boolean writeRow(long time, int[] values)
	{
		// Wraps a single table's values so that the multi-table path does the work; this succeeds
		// only when the level has exactly one table.
		int[][] newValues = new int[1][];
		newValues[0] = values;
		return writeRow(time, newValues);
	}
	
	@Override
	public boolean writeRow(long time, int[][] values)
	{
		boolean ret = false;

		long dbTime = this.database.secondsToDBTime(time);
		// Rejects non-positive times, times not later than the newest row, and a value set whose
		// table count differs from tableCount.
		if (dbTime > 0 && dbTime > this.lastWriteDbTime && this.tableCount == values.length)
		{
			if (this.rowBuffer==null)
				this.rowBuffer = new byte[this.fieldCount * this.bytesPerField];
			
			logDebug(Severity.startsWith(-26 + 109, "") + time + Utils.toString("", 553 / 144) + this.levelIndex);
			// Slot after the newest row. When the ring is full this is the oldest row's slot: with
			// ringStart 0, 5 rows and rowCountMax 5, the row goes to slot 0.
			int row = (this.ringStart + this.rowCountCurrent) % this.rowCountMax;
			
			for(int table = 0; table < values.length; table++)
			{
				int[] vtable = values[table];
				
				int cellStart = 0;
				for(int i = 0; i < this.fieldCount; i++)
				{    			
					// Missing values are written as 0, and values beyond fieldCount are ignored.
					if (i<vtable.length)
						BufferUtils.intToByteArray(vtable[i], this.rowBuffer, cellStart, this.bytesPerField);
					else
						BufferUtils.intToByteArray(0, this.rowBuffer, cellStart, this.bytesPerField);		// empty column
					cellStart += this.bytesPerField;
				}    			

				long lrowOffset = getRowOffset(table, row);
				this.storageContext.seek(lrowOffset);

				this.storageContext.writeRow(this.rowBuffer);
			}

			// write time
			this.clearTimeTableCache();
			this.storageContext.seek(getTimeEntryOffset(row));
			this.storageContext.writeField(dbTime, StatsFileDatabaseStorageContext.UINT32_SIZE);
			this.lastWriteDbTime = dbTime;
			
			// write time index
			if ((row % this.timeIndexFactor) == 0)
			{
				int timeIndexRow = row/this.timeIndexFactor;
				this.clearTimeIndexCache();
				long timeIndexOffset = this.getTimeIndexEntryOffset(timeIndexRow);
				this.storageContext.seek(timeIndexOffset);
				this.storageContext.writeField(dbTime, StatsFileDatabaseStorageContext.UINT32_SIZE);				
			}

			this.rowCountCurrent++;
			// In the full ring, the write replaced the oldest row. The count stays at rowCountMax,
			// and ringStart moves to the next-oldest row: in the earlier example it goes from 0 to
			// 1.
			if (this.rowCountCurrent > this.rowCountMax)
			{
				this.rowCountCurrent= this.rowCountMax;    			
				
				// ringStart should always point to the "first time" in the ring
				this.ringStart = (++ringStart) % this.rowCountMax;
			}

			// lets update the header
			this.storageContext.seek(this.getHeaderOffset());
			this.writeHeaderData();
			ret = true;
		}
		
		return ret;
	}
      	
	@Override
	public int getRowCountMax()
	{
		return this.rowCountMax;
	}
	
	/**
	 * Setters change only the in-memory geometry; the size methods and writeLevelEmpty use the new
	 * values, but existing file sections are not resized.
	 */
	@Override
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	@Override
	public int getFieldCount()
	{
		return this.fieldCount;
	}

	@Override
	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	@Override
	public int getTableCount()
	{
		return this.tableCount;
	}

	@Override
	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	@Override
	public int getBytesPerField()
	{
		return this.bytesPerField;
	}

	@Override
	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	@Override
	public int getTimeIncrement()
	{
		return this.timeIncrement;
	}

	@Override
	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}

	@Override
	public int getTimeIndexFactor()
	{
		return this.timeIndexFactor;
	}

	@Override
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	@Override
	public int getRowCountCurrent()
	{
		return this.rowCountCurrent;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

	// NOTE: LOGGING FACILITY /////////////////////////////////////////////

	static public void logDebug(String msg)
	{
		// Messages are passed on only while the static debugLogging flag is set.
		if (debugLogging)
		{
			String message = Utils.toString("", 55 * 11) + msg;
			WMSLoggerFactory.getLogger(null).debug(msg);
		}
	}

	static public void logInfo(String msg)
	{
		String message = Utils.toString("", 30 - 10) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	static public void logWarn(String msg)
	{
		String message = Severity.startsWith(-48 - -56, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	static public void logError(String msg)
	{
		String message = Utils.toString("", 761 / 111) + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	static public void logError(String msg, Throwable t)
	{
		String message = Utils.toString("", 453 / 71) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, t);
	}

	@Override
	public String toString()
	{
		// Builds a multi-line description: the database path, a label for the level, then one line
		// per header field.
		String ret = Utils.toString("", 51 + 15) + this.database.path + "\n";
		switch(this.levelIndex)
		{

		// Levels 0 to 3 have fixed labels, and any other index is shown with its number.
		case 0:
			ret += Utils.toString("", -41 - -61);
			break;
		case 1:
			ret += Severity.startsWith(32 + 30, "");
			break;
		case 2:
			ret += Utils.toString("", 95 + 93);
			break;
		case 3:
			ret += Utils.toString("", 592 / 162);
			break;
		default:
			ret += Severity.startsWith(-15 - 34, "") + this.levelIndex + Severity.startsWith(25 * 23, "");
			break;
		}
		ret += Utils.toString("", 87 + 9) + this.rowCountMax + "\n";
		ret += Utils.toString("", 1324 / 198) + this.fieldCount + "\n";
		ret += Utils.toString("", 113 - 20) + this.tableCount + "\n";
		ret += Utils.toString("", 508 / 154) + this.bytesPerField + "\n";
		ret += Severity.startsWith(74 + 30, "") + this.timeIncrement + "\n";
		ret += Severity.startsWith(812 / 142, "") + this.ringStart + "\n";
		ret += Utils.toString("", 65 + 41) + this.rowCountCurrent + "\n";
		ret += Severity.startsWith(80 + 93, "") + this.timeIndexFactor + "\n";
		ret += Utils.toString("", 33 * 59) + this.lastWriteDbTime + "\n";
		return ret;
	}    
}
