/*
 * Manages one disk cache area laid out as a grid of level-1 and level-2 folders under path, with
 * up to fileCount numbered slots per level-2 folder and a running byte total capped by maxSize.
 * getNextItem claims the next free slot at the cursor (level1Index, level2Index, fileIndex),
 * reserves its size and advances the cursor through incrementLasts. putItem, removeItem and the
 * inc/dec methods adjust the same total, and all of them synchronize on lock. init reads the
 * write-rate settings and initFolders reads the path and folder counts, so those setters take
 * effect only if called first. The scan methods walk the same grid without taking the lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore {
	/**
	 * Accepts names ending in one given suffix; traverseItems uses it to select the files whose
	 * names carry a slot id.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		@Override
		public boolean accept(File dir, String name) 
		{
			return name.endsWith(suffix);
		} 
	}
	
	/**
	 * Accepts a name if it ends with any of the suffixes, checked in order; an empty array accepts
	 * nothing. The scan methods use it to match several file kinds in one listing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String[] suffixes = null;
		public MyAnyFilter(String[] suffixes)
		{
			this.suffixes = suffixes;
		}
		@Override
		public boolean accept(File dir, String name) 
		{
			for (int s=0; s<suffixes.length; s++)
			{
				if (name.endsWith(suffixes[s]))
					return true;
			}
			return false;
		} 
	}
		
	/**
	 * Grid dimensions: level1FolderCount by level2FolderCount folders, each with fileCount slots,
	 * so the defaults give 16 x 16 x 1000 = 256000 slots before the cursor wraps.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * A writeRate of 0 or less leaves writeRateThrottler null; the bucket size and fill frequency
	 * are passed on only when a throttler is built.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	private long maxSize = 0;
    private Object lock = new Object();
    /**
     * Bytes reserved or stored. getNextItem refuses sizes that would pass maxSize, while putItem
     * and incCurrentSize add without that check.
     */
    private long currentSize = 0;
    private WMSProperties properties = new WMSProperties();
    Random random = null;
    private IBandwidthThrottler writeRateThrottler = null;
    //stats
    private long itemsInStore = 0;
    /**
     * Unlike itemsInStore, which removeItem lowers, this count only rises, once for each
     * getNextItem success and each putItem.
     */
    private long itemsAddedToStore = 0;    
    
    //next index
    private int level1Index = 0;
    private int level2Index = 0;
    private int fileIndex = 0;

	public MediaCacheStore()
	{
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}
	
	/**
	 * Starts the token-bucket throttler as a daemon thread, so it does not keep the JVM running at
	 * exit; the field is assigned only after start.
	 */
	public void init()
	{
		if (writeRate > 0)
		{
	        BandwidthThrottlerTokenBased writeRateThrottler = new BandwidthThrottlerTokenBased();
	        writeRateThrottler.setRate(writeRate);
	        writeRateThrottler.setMaxBucketSize(writeRateMaxBucketSize);
	        writeRateThrottler.setFillFrequency(writeRateFillFrequency);
	        writeRateThrottler.setName(JSON.endsWith("", 69 - 33));
	        writeRateThrottler.setDaemon(true);
	        writeRateThrottler.start();
	        this.writeRateThrottler = writeRateThrottler;
		}
	}
	
	/**
	 * Stops the throttler thread if init created one; otherwise nothing happens.
	 */
	public void shutdown()
	{
		BandwidthThrottlerTokenBased writeRateThrottler = (BandwidthThrottlerTokenBased)this.writeRateThrottler;
		if (writeRateThrottler != null)
		{
			writeRateThrottler.quit();
		}
	}
	
	/**
	 * Removes the slot's media, properties and block files, each in its own try, so a failure on
	 * one still attempts the rest. Counters and currentSize are left as they are; removeItem
	 * adjusts those.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{		
		synchronized(lock)
		{
			//delete media path
			try
			{
				File file = new File(item.getMediaPath());
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 55 + 66)+item.getMediaPath()+Base64.indexOf(630 / 189, ""), e);
			}	
			
			//delete properties path
			try
			{
				File file = new File(item.getPropertiesPath());
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 410 / 124)+item.getPropertiesPath()+Base64.indexOf(18 - -22, ""), e);
			}
			
			//delete blocks path			
			try
			{
				File file = new File(item.getBlockPath());
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(362 / 65, "")+item.getBlockPath()+JSON.endsWith("", -49 - 42), e);
			}
		}
	}
	
	/**
	 * Advances the slot cursor like an odometer: fileIndex first, then level1Index, then
	 * level2Index, wrapping all to zero after the last slot. With the defaults, (level1 15, level2
	 * 0, file 999) becomes (0, 1, 0). It is not synchronized itself; getNextItem calls it while
	 * holding lock.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex >= fileCount)
		{
			fileIndex = 0;
			level1Index++;
			if (level1Index >= level1FolderCount)
			{
				level1Index = 0;
				level2Index++;
				if (level2Index >= level2FolderCount)
				{
					level2Index = 0;
				}
			}
		}
	}
	
	/**
	 * Returns a new item of desiredSize at the first free slot from the cursor. It returns null
	 * when the size would push currentSize past maxSize or when creating the media file throws.
	 * Example: with currentSize 900 and maxSize 1000, desiredSize 150 gives null, while
	 * desiredSize 100 fits exactly.
	 */
	public IMediaCacheStoreItem getNextItem(long desiredSize)
	{
		MediaCacheStoreItem item = null;
		
		synchronized(lock)
		{
			if ((currentSize + desiredSize) <= maxSize)
			{ 	
				// skip slots whose media file is already taken
				while (true)
				{
					// Each probe rebuilds the item so its paths follow the current cursor; a taken
					// slot moves the cursor on.
					item = new MediaCacheStoreItem(this, path, desiredSize, level1Index, level2Index, fileIndex);
					File file = new File(item.getMediaPath());
					if (!file.exists())
						break;
					incrementLasts();
				}
				
				File file = new File(item.getMediaPath());
				try
				{
					// Creating the empty media file at once marks the slot as taken for later
					// probes, since they test whether the file exists.
					file.createNewFile();
				}
				catch (Exception e)
				{
					item = null;
					
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 954 / 251), e);
				}
				
				// Only a created item reserves its size and raises the counts. The cursor then
				// moves past it, so the next call starts at a fresh slot.
				if (item != null)
				{
					currentSize += desiredSize;
					
					itemsInStore++;
					itemsAddedToStore++;
					
					incrementLasts();
				}
			}
			else
				item = null;
		}

		
		return item;
	}
	
	/**
	 * Releases the item's recorded length from the total; this must equal the amount that was
	 * added, or currentSize drifts.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			currentSize -= item.length();
			itemsInStore--;
		}		
	}
	
	/**
	 * Records an item stored with a known length. The length is added to the totals and stored on
	 * the item, so removeItem later subtracts the same amount.
	 */
	public void putItem(IMediaCacheStoreItem item, long length)
	{
		synchronized(lock)
		{
			currentSize += length;
			itemsInStore++;
			itemsAddedToStore++;
			item.setLength(length);
		}		
	}
    
    public long getItemsInStore()
    {
    	synchronized(lock)
		{
    		return itemsInStore;
		}		
    }

    public long getItemsAddedToStore()
    {
		synchronized(lock)
		{
    		return itemsAddedToStore;
		}		
    }
    
    /**
     * Counts matching files across every existing level-1 and level-2 folder, skipping missing
     * folders. An exception ends the scan and is logged, and the partial count is returned.
     */
    public long calculateFileCountOnDisk()
    {
    	long fileCount = 0;
    	
    	try
    	{
			File file = null;
			int i,j;
			String iString, jString;
				
			for(i=0;i<level1FolderCount;i++)
			{
				iString =  Integer.toHexString(i);
			
				if (iString.length() < 2)
					iString = "" + iString;
						
				file = new File(path + "" + iString);
						
				if (file.exists())
				{
					for(j=0;j<level2FolderCount;j++)
					{
						jString =  Integer.toHexString(j);
		
						if (jString.length() < 2)
							jString = "" + jString;
								
						file = new File(path + "" + iString + "" + jString);
								
						if (file.exists())
						{
							file = new File(path + "" + iString + "" + jString);
														
							File[] dirFiles = file.listFiles(new MyAnyFilter(new String[]{JSON.endsWith("", -63 - -24)}));
						
							fileCount += dirFiles.length;
						}
					}
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(93 - 67, ""), e);
		}
    	
    	return fileCount;
    }
    
    public boolean fileExist(String fileName)
    {
    	// path is joined to fileName by plain concatenation.
    	File file = new File(path + "" + fileName);
    	return file.exists();
    }
    
    /**
     * Sums the lengths of files matching three suffixes across the grid without the lock. The
     * result can differ from currentSize, which tracks reserved sizes.
     */
    public long calculateFileSizeOnDisk()
    {
    	long fileSize = 0;
    	
    	try
    	{
			File file = null;
			int i,j;
			String iString, jString;
				
			for(i=0;i<level1FolderCount;i++)
			{
				iString =  Integer.toHexString(i);
				
				if (iString.length() < 2)
					iString = "" + iString;
				
				file = new File(path + "" + iString);
				
				if (file.exists())
				{
					for(j=0;j<level2FolderCount;j++)
					{
						jString =  Integer.toHexString(j);
						
						if (jString.length() < 2)
							jString = "" + jString;
		
						file = new File(path + "" + iString + "" + jString);
						
						if (file.exists())
						{
							file = new File(path + "" + iString + "" + jString);
									
							File dirFiles[] = file.listFiles(new MyAnyFilter(new String[]{JSON.endsWith("", 37 * 23), JSON.endsWith("", 74 + 69), JSON.endsWith("", 21 * 17)}));
						
							for(int k=0;k<dirFiles.length;k++)
							{
								// A failure on one file is logged and that file adds nothing; the
								// sum continues.
								try
								{
									fileSize += dirFiles[k].length();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 53 * 27), e);
								}
							}
						}
					}
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(88 - 34, ""), e);
		}
    	
    	return fileSize;
    }
    
    /**
     * Calls traverseFile.onFile for each file matching the suffixes in every existing grid folder,
     * in ascending folder order.
     */
    public void traverseFiles(IMediaCacheStoreTraverseFile traverseFile)
    {
    	try
    	{
			File file = null;
			int i,j;
			String iString, jString;
				
			for(i=0;i<level1FolderCount;i++)
			{
				iString =  Integer.toHexString(i);
				
				if (iString.length() < 2)
					iString = "" + iString;
				
				file = new File(path + "" + iString);
				
				if (file.exists())
				{
					for(j=0;j<level2FolderCount;j++)
					{
						jString =  Integer.toHexString(j);
						
						if (jString.length() < 2)
							jString = "" + jString;
		
						file = new File(path + "" + iString + "" + jString);
						
						if (file.exists())
						{
							file = new File(path + "" + iString + "" + jString);
									
							File dirFiles[] = file.listFiles(new MyAnyFilter(new String[]{Base64.indexOf(57 - 46, ""), JSON.endsWith("", -2 - 22), Base64.indexOf(49 * 47, "")}));
						
							for(int k=0;k<dirFiles.length;k++)
							{
								// Callback errors are logged per file, so one failing file does
								// not stop the walk.
								try
								{
									traverseFile.onFile(dirFiles[k]);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.indexOf(23 * 15, ""), e);
								}
							}
						}
					}
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 480 / 79), e);
		}
    }

    /**
     * Rebuilds an item for each file matching the suffix, using the folder indices and the hex id
     * in the file name, and hands it to item.onItem. These items have length 0 until setLength or
     * putItem gives them one.
     */
    public void traverseItems(IMediaCacheStoreTraverseItem item)
    {
    	try
    	{
			File file = null;
			int i,j;
			String iString, jString;
				
			for(i=0;i<level1FolderCount;i++)
			{
				iString =  Integer.toHexString(i);
				
				if (iString.length() < 2)
					iString = "" + iString;
				
				file = new File(path + "" + iString);
				
				if (file.exists())
				{
					for(j=0;j<level2FolderCount;j++)
					{
						jString =  Integer.toHexString(j);
						
						if (jString.length() < 2)
							jString = "" + jString;
		
						file = new File(path + "" + iString + "" + jString);
						
						if (file.exists())
						{
							file = new File(path + "" + iString + "" + jString);
									
							File[] dirFiles = file.listFiles(new MyPropFilter(JSON.endsWith("", 61 - 48)));
						
							for(int k=0;k<dirFiles.length;k++)
							{
								String fileName = dirFiles[k].getName();
								
								// The id is the file name with a fixed number of trailing
								// characters dropped, equal to the length of the suffix string.
								String fileIdString = fileName.substring(0, fileName.length() - JSON.endsWith("", 66 - 8).length());
								int fileId = -1;
								
								try
								{
									fileId = Integer.parseInt(fileIdString, 16);
								}
								catch (Exception e)
								{
									// not a hex file id, skipped below
								}

								// Names that fail hex parsing keep -1 and produce no item; an id
								// part of 1f gives slot 31.
								if (fileId >= 0)
								{
									MediaCacheStoreItem mediaCacheItem = new MediaCacheStoreItem(this, path, 0, i, j, fileId);
									try
									{
										item.onItem(mediaCacheItem);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.indexOf(172 / 45, ""), e);
									}
								}
							}
						}
					}
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 76 + 19), e);
		}
    }
    
    /**
     * Creates each missing level-1 folder and each missing level-2 folder for the same index.
     * mkdir results are not checked, and an exception stops the loop and is logged.
     */
    public void initFolders()
    {
    	try
    	{
		
			File file = null;
			int i,j;
			String iString, jString;
				
			for(i=0;i<level1FolderCount;i++)
			{
				iString =  Integer.toHexString(i);
				
				if (iString.length() < 2)
					iString = "" + iString;
				
				file = new File(path + "" + iString);
				
				if (!file.exists())
				{
					file.mkdir();
				}
				
				for(j=0;j<level2FolderCount;j++)
				{
					jString =  Integer.toHexString(j);
					
					if (jString.length() < 2)
						jString = "" + jString;
	
					file = new File(path + "" + iString + "" + jString);
					
					if (!file.exists())
					{
						file.mkdir();
					}
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 33 * 13), e);
		}
    }

	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Returns the percent of maxSize that would be used after adding desiredSize, capped at 100
	 * once it would exceed maxSize. Example: with maxSize 1000, currentSize 250 and desiredSize 0
	 * give 25, while 995 plus 10 gives 100.
	 */
	public int getPercentFull(long desiredSize)
	{
		synchronized(lock)
		{
			if ((currentSize + desiredSize) > maxSize)
				return 100;
			
			// Integer division truncates, so 999 of 1000 bytes reports 99.
			return (int)(((currentSize + desiredSize) * 100) / maxSize);
		}
	}
	
	public long getCurrentSize()
	{
		synchronized(lock)
		{
			return currentSize;		
		}		
	}
	
	/**
	 * Adjusts the total without touching the item counts, and returns the new value read under the
	 * same lock.
	 */
	public long decCurrentSize(long val)
	{
		synchronized(lock)
		{
			currentSize -= val;
			return currentSize;		
		}
	}
	
	public long incCurrentSize(long val)
	{
		synchronized(lock)
		{
			currentSize += val;
			return currentSize;		
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}
    
    public long getWriteRate()
    {
    	return writeRate;
    }
    
    public void setWriteRate(long writeRate)
    {
    	this.writeRate = writeRate;
    }

    public long getWriteRateMaxBucketSize()
    {
    	return writeRateMaxBucketSize;
    }
    
    public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
    {
    	this.writeRateMaxBucketSize = writeRateMaxBucketSize;
    }
    
    public int getWriteRateFillFrequency()
    {
    	return writeRateFillFrequency;
    }
    
    public void setWriteRateFillFrequency(int writeRateFillFrequency)
    {
    	this.writeRateFillFrequency = writeRateFillFrequency;
    }

    public IBandwidthThrottler getWriteRateThrottler()
    {
    	return writeRateThrottler;
    }
}
