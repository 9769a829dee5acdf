/*
 * Reads fixed-width big-endian int and long values from a table of equal-sized entries, held
 * either whole in a byte array or paged in one chunk at a time from a random-access reader. The
 * value in slot s of entry e starts at byte e*entrySize + s*dataSize. In paged mode,
 * allocateBuffer sizes the chunk array and entriesPerBuffer, and loadChunkForEntry reads the chunk
 * that holds an entry and returns the entry's index inside it. All paged reads go through the
 * shared lock. The index generators map each chunk's last key to that chunk's first entry, so the
 * binary searches only scan one chunk. Paged use therefore needs setTotalSize, the reader and its
 * start position, and allocateBuffer before any read, and an index before searching.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("rawtypes")
public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 65536;
	
	/**
	 * Holds the whole table when no reader is set, otherwise the bytes of one chunk; setData also
	 * makes totalSize its length.
	 */
	protected byte data[] = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	/**
	 * Byte length of the whole table; with the default of -1, length() gives -1/4 = 0 entries.
	 */
	protected int totalSize = -1;

	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	protected int entriesPerBuffer = 0;
	/**
	 * Index of the chunk now held in data; -1 means none, so the first paged access always reads.
	 */
	protected int currChunk = -1;
	
	/**
	 * Maps the last key of each chunk to the first entry number of that chunk, filled by
	 * generateIntIndex or generateLongIndex.
	 */
	protected SortedMap searchIndex = null;
	/**
	 * Replaced by the reader in setRandomAccessReader, so every buffer sharing one reader
	 * serializes its seeks and reads on it.
	 */
	protected Object lock = new Object();
	
	protected String name = JSON.subSequence("", 21 * 3);
	
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte data[])
	{
		this.data = data;
		totalSize = data.length;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public long getLong(int entryPos)
	{
		return getLong(entryPos, 0);
	}

	/**
	 * The 8-byte case shifts in one byte at a time, most significant first; other widths are
	 * handed to BufferUtils.
	 */
	private final long readBigEndianLong(byte[] b, int off, int len)
	{
		long value = 0;
		if (len == 8)
		{
			value = (((((((value | (b[off + 0] & 255)) << 8 | (b[off + 1] & 255)) << 8 | (b[off + 2] & 255)) << 8
					| (b[off + 3] & 255)) << 8 | (b[off + 4] & 255)) << 8 | (b[off + 5] & 255)) << 8 | (b[off + 6] & 255)) << 8
					| (b[off + 7] & 255);
		}
		else
			value = BufferUtils.byteArrayToLong(b, off, len);
		return value;
	}

	/**
	 * For example, with entrySize 16 and dataSize 8, entry 3 slot 1 starts at 3*16 + 1*8 = 56. In
	 * paged mode the entry is first turned into its index within the loaded chunk; a null data
	 * array yields 0.
	 */
	public long getLong(int entryPos, int dataPos)
	{
		long returnValue = 0;
		if(data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized (lock)
				{
					entryPos = loadChunkForEntry(entryPos);
					returnValue = readBigEndianLong(data, entryPos * entrySize + dataPos * dataSize, dataSize);
				}
			}
			else
				returnValue = readBigEndianLong(data, entryPos * entrySize + dataPos * dataSize, dataSize);
		}
		return returnValue;
	}
	
	public long getIntSum()
	{
		return getIntSum(0);
	}
	
	/**
	 * A count of zero or less sums all entries. ByteBuffer.getInt reads consecutive big-endian
	 * 4-byte values from the start, so each summed value is one entry only when entrySize is 4.
	 */
	public long getIntSum(int count)
	{
		long sum = 0;
		int len = length();
		if(count > 0)
			len = Math.min(len, count);
		
		if(randomAccessReader!=null)
		{
			int readlen = len * entrySize;
			// Below 500 KiB the range is read in one seek and read into a temporary array, which
			// leaves data and currChunk untouched.
			if(readlen < 500*1024)
			{
				byte bytes[] = new byte[readlen];
				synchronized (lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(bytes, 0, bytes.length);
				}
				ByteBuffer b = ByteBuffer.wrap(bytes);
				for(int i=0;i<len;i++)
				{
					sum += b.getInt();
				}
					
			}
			else
			{
				synchronized (lock)
				{
					int currEntryPos1 = 0;
					ByteBuffer b = ByteBuffer.wrap(data);
					do
					{
						loadChunkForEntry(currEntryPos1);
						// The last chunk is trimmed so that no more than len entries are summed.
						int chunkLen = entriesPerBuffer;
						if(currEntryPos1+chunkLen>len)
							chunkLen = len-currEntryPos1;
						
						b.position(0);
						for(int i=0;i<chunkLen;i++)
						{
							sum += b.getInt();
						}
						currEntryPos1+=chunkLen;
					}
					while(currEntryPos1 < len);
				}
			}
		}
		else
		{
			ByteBuffer b = ByteBuffer.wrap(data);
			for(int i=0;i<len;i++)
			{
				sum += b.getInt();
			}
		}
		return sum;
	}	
	
	public long getLongSum()
	{
		return getLongSum(0);
	}
	
	/**
	 * Sums consecutive 8-byte big-endian values, paging chunk by chunk when a reader is set; a
	 * count of zero or less means all entries.
	 */
	public long getLongSum(int count)
	{
		long sum = 0;
		int len = length();
		if(count > 0)
			len = Math.min(len, count);
		
		if(randomAccessReader!=null)
		{
			synchronized (lock)
			{
				int currEntryPos1 = 0;
				ByteBuffer b = ByteBuffer.wrap(data);
				do
				{
					loadChunkForEntry(currEntryPos1);
					int chunkLen = entriesPerBuffer;
					if(currEntryPos1+chunkLen>len)
						chunkLen = len-currEntryPos1;
					
					b.position(0);
					for(int i=0;i<chunkLen;i++)
					{
						sum += b.getLong();
					}
					currEntryPos1+=chunkLen;
				}
				while(currEntryPos1 < len);
			}
		}
		else
		{
			ByteBuffer b = ByteBuffer.wrap(data);
			for(int i=0;i<len;i++)
			{
				sum += b.getLong();
			}
		}		return sum;
	}

	public int getInt(int bufferPosition)
	{
		return getInt(bufferPosition, 0);
	}

	/**
	 * The 4-byte case shifts in one byte at a time, most significant first; other widths are
	 * handed to BufferUtils.
	 */
	private final int readBigEndianInt(byte[] b, int off, int len)
	{
		int value = 0;
		if (len == 4)
		{
			value = (((value | (b[off + 0] & 255)) << 8 | (b[off + 1] & 255)) << 8 | (b[off + 2] & 255)) << 8 | (b[off + 3] & 255);
		}
		else
			value = BufferUtils.byteArrayToInt(b, off, len);
		return value;
	}

	public int getInt(int i, int offset)
	{
		int returnValue = 0;
		if(data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized (lock)
				{
					i = loadChunkForEntry(i);
					returnValue = readBigEndianInt(data, i * entrySize + offset * dataSize, dataSize);
				}
			}
			else
				returnValue = readBigEndianInt(data, i * entrySize + offset * dataSize, dataSize);
		}
		return returnValue;
	}
	
	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}

	/**
	 * Integer division, e.g. totalSize 100 with entrySize 8 gives 12 entries.
	 */
	public int length()
	{
		return totalSize / entrySize;
	}
	
	public int binarySearchInt(int key)
	{
		return binarySearchInt(key, 0);
	}
	
	/**
	 * Without an index the search runs over data from entry 0 directly. With one, tailMap picks
	 * the first chunk whose last key is not below the key, and results are offset by that chunk's
	 * first entry (keypos). A miss returns -(insertion point + 1): searching 25 in 10, 20, 30
	 * passes 20, then at 30 high drops below low and it returns -(0+2+1) = -3.
	 */
	public int binarySearchInt(int key, int offset)
	{
		int len = length();
		int low = 0;
		int high = len - 1;
		int keypos = 0;
		
		synchronized (lock)
		{
			if(searchIndex!=null)
			{
				SortedMap tm = searchIndex.tailMap(new Integer(key));
				if(tm.isEmpty())
					return -(len + 1);  // key not found.
				
				keypos = ((Integer)tm.get((Integer)tm.firstKey())).intValue();
				loadChunkForEntry(keypos);
				// Limits the search to the loaded chunk, clamped for a short last chunk: len 250,
				// 100 per chunk, keypos 200 gives high 49.
				high = entriesPerBuffer-1;
				if(keypos+high > len)
					high = len-keypos-1;				
			}

			
			while (low <= high)
			{
	            int mid = (low + high) / 2;
				int midval = BufferUtils.byteArrayToInt(data, mid*entrySize + offset * dataSize, dataSize);
				
				if(key < midval)
				{
					high = mid - 1;
					if(high < low)
					{
						return -(keypos + mid + 1); // key not found
					}
				}
				else
				{
					if(key > midval)
					{
						low = mid + 1;
						if(low > high)
						{
							return -(keypos + mid + 2); // key not found
						}
					}
					else
						return keypos+mid; // key found
				}
	        }
			// Reached only when the range starts empty, e.g. a zero-length table.
			return -1;  // key not found.
		}
	}
	
	public int binarySearchLong(long key)
	{
		return binarySearchLong(key, 0);
	}
	
	/**
	 * Same search as binarySearchInt, with long keys and a Long-keyed index.
	 */
	public int binarySearchLong(long key, int offset)
	{
		int len = length();
		int low = 0;
		int high = len - 1;
		int keypos = 0;
		
		synchronized (lock)
		{
			if(searchIndex!=null)
			{
				SortedMap tm = searchIndex.tailMap(new Long(key));
				if(tm.isEmpty())
					return -(len + 1);  // key not found.
				
				keypos = ((Integer)tm.get((Long)tm.firstKey())).intValue();
				loadChunkForEntry(keypos);
				high = entriesPerBuffer-1;
				if(keypos+high > len)
					high = len-keypos-1;				
			}

			
			while (low <= high)
			{
	            int mid = (low + high) / 2;
	            long midval = BufferUtils.byteArrayToLong(data, mid*entrySize + offset * dataSize, dataSize);
				
				if(key < midval)
				{
					high = mid - 1;
					if(high < low)
					{
						return -(keypos + mid + 1); // key not found
					}
				}
				else
				{
					if(key > midval)
					{
						low = mid + 1;
						if(low > high)
						{
							return -(keypos + mid + 2); // key not found
						}
					}
					else
						return keypos+mid; // key found
				}
	        }
			return -1;  // key not found.
		}
	}

	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.randomAccessReader = randomAccessReader;
		if(this.randomAccessReader!=null)
			lock = this.randomAccessReader;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * For each chunk, reads only its last entry from the reader into the start of data and records
	 * that key against the chunk's first entry. With 250 entries and 100 per chunk, it reads
	 * entries 99, 199 and 249, the last clamped by lastEntryPos. It needs a reader and
	 * allocateBuffer first.
	 */
	public void generateIntIndex(int offset)
	{
		searchIndex = new TreeMap();
		int chunkpos = 0;
		int entrypos = 0;
		
		int len = length();
		synchronized (lock)
		{
			do
			{
				int lastEntryPos = entriesPerBuffer-1;
				if(entrypos+lastEntryPos >= len)
					lastEntryPos = len-entrypos-1;

				randomAccessReader.seek(randomAccessReaderStartPos + chunkpos + lastEntryPos * entrySize);
				randomAccessReader.read(data, 0, entrySize);
				int x = BufferUtils.byteArrayToInt(data, offset * dataSize, dataSize);
				searchIndex.put(new Integer(x), new Integer(entrypos));
				entrypos+=entriesPerBuffer;
				chunkpos+=data.length;
			}
			while(chunkpos<totalSize);
		}
	}	

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	public void generateLongIndex(int offset)
	{
		searchIndex = new TreeMap();
		int chunkpos = 0;
		int entrypos = 0;
		
		int len = length();
		synchronized (lock)
		{
			do
			{
				int lastEntryPos = entriesPerBuffer-1;
				if(entrypos+lastEntryPos >= len)
					lastEntryPos = len-entrypos-1;

				randomAccessReader.seek(randomAccessReaderStartPos + chunkpos + lastEntryPos * entrySize);
				randomAccessReader.read(data, 0, entrySize);
				long x = BufferUtils.byteArrayToLong(data, offset * dataSize, dataSize);
				searchIndex.put(new Long(x), new Integer(entrypos));
				entrypos+=entriesPerBuffer;
				chunkpos+=data.length;
			}
			while(chunkpos<totalSize);
		}
	}		
	
	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public int itemsPerChunk()
	{
		if(data != null)
			return data.length / entrySize;
		return totalSize / entrySize;
	}
	
	/**
	 * Ceiling division: 250 entries at 100 per chunk gives 2, plus 1 for the remainder, which
	 * makes 3.
	 */
	public int chunkCount()
	{
		int chunkCount = totalSize / entrySize / entriesPerBuffer;
		if ((totalSize/entrySize)%entriesPerBuffer>0)
			chunkCount++;
		return chunkCount;
	}
	
	/**
	 * Entry 250 at 100 per chunk maps to chunk 2, index 50. The read is cut to the bytes left in
	 * the table, and no read happens if that chunk is already loaded. Without a reader the entry
	 * is returned unchanged.
	 */
	private final int loadChunkForEntry(int entryPos)
	{
		if (randomAccessReader != null)
		{
			int chunkPos = entryPos / entriesPerBuffer;
			entryPos = entryPos % entriesPerBuffer;
			if (currChunk != chunkPos)
			{
				int readSize = data.length;
				if (chunkPos*data.length + readSize > totalSize)
					readSize = totalSize - chunkPos*data.length;
				randomAccessReader.seek(randomAccessReaderStartPos + chunkPos*data.length);
				randomAccessReader.read(data, 0, readSize);
				currChunk = chunkPos;
			}
		}
		return entryPos;
	}
	
	/**
	 * Rounds the size down to whole entries, e.g. 65536 with entrySize 12 gives 5461*12 = 65532,
	 * capped at totalSize.
	 */
	public void allocateBuffer()
	{
		int bufferSize = this.bufferSize / entrySize * entrySize;
		if (bufferSize > totalSize)
			bufferSize = totalSize;
		data = new byte[bufferSize];
		entriesPerBuffer = bufferSize / entrySize;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
