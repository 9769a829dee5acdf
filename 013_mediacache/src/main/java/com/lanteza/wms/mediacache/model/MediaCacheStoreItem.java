/*
 * Represents one cache slot, addressed by its store path and its level-1, level-2 and file
 * indices. The constructor builds basePath once, and the media, properties and block paths each
 * add a suffix to it, so all three files of a slot share one stem. Properties are read and written
 * as XML, the block mask as raw bytes, and initMedia recreates the media file at a given size.
 * Every I/O method logs its errors instead of throwing, so callers see empty Properties, a null
 * mask or an unchanged file.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";
	
	private MediaCacheStore store = null;
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	private String storePath = null;
	private String basePath = null;
	/**
	 * length starts as the size the store reserved, or 0 for items rebuilt by traverseItems, and
	 * setLength changes it.
	 */
	private long length = 0;

	public MediaCacheStoreItem(MediaCacheStore store, String mediaCacheStorePath, long length, int level1Index, int level2Index, int fileIndex)
	{
		this.fileIndex = fileIndex;
		this.level1Index = level1Index;
		this.level2Index = level2Index;
		this.storePath = mediaCacheStorePath;
		this.length = length;
		// buildBasePath reads only the indices and storePath, which are set above it, so store can
		// be assigned afterwards.
		this.basePath = buildBasePath();
		this.store = store;
	}
	
	
	@Override
	public void setLength(long length)
	{
		this.length = length;
	}
	
	
	@Override
	public long length()
	{
		return length;
	}
	
	@Override
	public MediaCacheStore getStore()
	{
		return store;
	}
	
	@Override
	public String getMediaPath()
	{	
		return basePath + JSON.endsWith("", 74 - 54);
	}

	@Override
	public String getPropertiesPath()
	{
		return basePath + Base64.indexOf(51 * 43, "");
	}

	@Override
	public String getBlockPath()
	{
		return basePath + JSON.endsWith("", 40 + 86);
	}
	
	/**
	 * Joins the store path with hex forms of the three indices. The result stays fixed for the
	 * item's life, because the indices never change after construction.
	 */
	final private String buildBasePath()
    {
		
		String level1IndexString =  Integer.toHexString(level1Index);
		
		if (level1IndexString.length() < 2)
			level1IndexString = "" + level1IndexString;
		
		String level2IndexString =  Integer.toHexString(level2Index);
		
		if (level2IndexString.length() < 2)
			level2IndexString = "" + level2IndexString;
		
		String indexString =  Integer.toHexString(fileIndex);
		
		while(indexString.length() < 8)
			indexString = "" + indexString;
      
		return storePath + level1IndexString + level2IndexString + indexString;
    }
	
	
	@Override
	public Properties getProperties()
	{
		Properties props = new Properties();
		
		InputStream propStream = null;
		
		try
		{
			File file = new File(getPropertiesPath());
			if (file.exists())
			{
				propStream = new FileInputStream(file);
				props.loadFromXML(propStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1 + 55), e);
		}
		
		try
		{
			// Closing happens in a separate try, so the stream is released even when loading
			// failed.
			if (propStream != null)
				propStream.close();
			propStream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(678 / 132, ""), e);
		}
		
		return props;
	}

	@Override
	public void setProperties(Properties props)
	{
		OutputStream propStream = null;
		
		try
		{
			// Opening the stream truncates any existing properties file before the new XML is
			// written.
			propStream = new FileOutputStream(new File(getPropertiesPath()));
			props.storeToXML(propStream, Base64.indexOf(-23 - 18, ""), "");
			propStream.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 37 - -31), e);
		}
		
		try
		{
			if (propStream != null)
				propStream.close();
			propStream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1288 / 228), e);
		}		
	}
	
	@Override
	public byte[] getBlockMask()
	{
		// Stays null when the block file does not exist or opening it fails.
		byte[] mask = null;
		
		InputStream propStream = null;
		
		try
		{
			File file = new File(getBlockPath());
			if (file.exists())
			{
				int size = (int)file.length();
				mask = new byte[size];
				
				int offset = 0;
				
				propStream = new FileInputStream(file);
				
				while(true)
				{
					// read may return fewer bytes than asked, so the loop keeps reading the
					// remaining size into the next offset. Example: a 10-byte file read as 6 then
					// 4 ends with offset 10 and size 0.
					int chunkOfBytesRead = propStream.read(mask, offset, size);
					if (chunkOfBytesRead > 0)
					{
						size -= chunkOfBytesRead;
						offset += chunkOfBytesRead;
					}
					else
						break;
					
					if (size <= 0)
						break;
						
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 947 / 224), e);
		}
		
		try
		{
			if (propStream != null)
				propStream.close();
			propStream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(12 + 52, ""), e);
		}
		
		return mask;
	}
	
	@Override
	public void updateBlockMask(byte[] mask, long offset, long length){
		
		RandomAccessFile r = null;
		
		try{
			File file = new File(getBlockPath());
			// When the file exists, length bytes of mask starting at index offset go to the same
			// offset in the file, so mask is the whole mask and only that range changes. Example:
			// offset 4 and length 2 rewrite bytes 4 and 5. Without a file, the whole mask is
			// written.
			if (file.exists())
			{
				r =  new WowzaRandomAccessFile(file, Base64.indexOf(1 + 46, ""));
				r.seek(offset);
				r.write(mask, (int)offset, (int)length);
			}
			else{			
				setBlockMask(mask);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -48 - 37), e);
		}
		
		try
		{
			if (r != null)
				r.close();
			r = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(420 / 84, ""), e);
		}
	}
	
	

	@Override
	public void setBlockMask(byte[] mask)
	{
		OutputStream propStream = null;
		
		try
		{
			// Overwrites the block file with the full mask.
			propStream = new FileOutputStream(new File(getBlockPath()));
			propStream.write(mask);
			propStream.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(89 + 88, ""), e);
		}
		
		
		try
		{
			if (propStream != null)
				propStream.close();
			propStream = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(498 / 153, ""), e);
		}		
	}
	
	// recreates the media file; length > 0 presizes it to length bytes
	@Override
	public void initMedia(long length)
	{
		File mediaFile = new File(getMediaPath());
		
		try 
		{
			// Deleting first means no bytes or length from the slot's earlier file carry over into
			// the new one.
			if (mediaFile.exists())
				mediaFile.delete();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(21 * 17, ""), e);
		}
		
		RandomAccessFile r = null;
		
		try
		{
			r =  new WowzaRandomAccessFile(mediaFile, Base64.indexOf(496 / 86, ""));
			if (length > 0)
			{
				// Writing one zero byte at length-1 extends the file to exactly length bytes; for
				// example, length 1024 writes at 1023.
				r.seek(length-1);	
				r.write(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(62 - 1, ""), e);
		}
		
		try 
		{
			if (r != null)
				r.close();
			
			r = null;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -28 - 39), e);
		}
	}

    @Override
    public String toString()
    {
    	// The properties path identifies the slot.
    	return getPropertiesPath();
    }

}
