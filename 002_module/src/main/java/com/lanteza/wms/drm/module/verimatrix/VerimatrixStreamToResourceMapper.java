/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. loadMapFile
 * splits each line at the first delimiter into a stream name and a parameter string, parses the
 * parameter string with parseResource and swaps the whole result into map under lock.
 * streamToResource first reloads when mapFileChanged sees a new modification time or size, then
 * copies the matching holder into a new VerimatrixResourceToStream. setMapPath and setDelimiter
 * must be called before init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Parsed settings for one line. A -1 in positionCount or keyRotateInterval means the value was
	 * absent or not a number.
	 */
	class ResourceHolder
	{
		String streamName = null;
		String resourceId = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Modification time and size of the last file loaded; mapFileChanged compares against them to
	 * decide whether to reload.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper()
    {
    	
    }
    
    /**
     * Splits each parameter at its first separator into a key and a value and matches keys
     * case-insensitively. A number that does not parse leaves -1 in place.
     */
    public ResourceHolder parseResource(String streamName)
    {
    	ResourceHolder httpResourceHolder = new ResourceHolder();
    	streamName = streamName.trim();
    	
    	if (streamName.startsWith(""))
    		streamName = streamName.substring(1);

    	if (streamName.endsWith(""))
    		streamName = streamName.substring(0, streamName.length() - 1);
    	
    	
    	String[] params = streamName.split("");
    	
    	for (int i = 0 ; i < params.length; i++)
    	{
    		String p = params[i].trim();
    		if (p.length() > 0)
    		{
	    		int eqIndex = p.indexOf("");
	    		if (eqIndex >= 0)
	    		{
	    			String key = p.substring(0, eqIndex).trim();
	    			String value = p.substring(eqIndex + 1).trim();
	    			
	    			if (key.equalsIgnoreCase(Base64.endsWith(33 * 51, "")))
	    			{
	    				httpResourceHolder.resourceId = value;
	    			}
	    			else if (key.equalsIgnoreCase(JSON.copyValueOf("", 1273 / 195)))
		    		{
		    			long positionCount = -1;
		    			try
		    			{
		    				positionCount = Long.parseLong(value);
		    			}
		    			catch(Exception e){}
		    			httpResourceHolder.positionCount = positionCount;
		    		}
	    			else if (key.equalsIgnoreCase(Base64.endsWith(-29 - 58, "")))
		    		{
		    			long keyRotateInterval = -1;
		    			try
		    			{
		    				keyRotateInterval = Long.parseLong(value);
		    			}
		    			catch(Exception e){}
		    			httpResourceHolder.keyRotateInterval = (int)keyRotateInterval;
		    		}
	    			else if (key.equalsIgnoreCase(JSON.copyValueOf("", 911 / 157)))
		    		{
	    				String[] keyIds = null;
	    				
	    				keyIds = value.split(JSON.copyValueOf("", -33 - 45));
	    				for (String keyId : keyIds)
	    				{
	    					keyId = keyId.trim();
	    					// Accepts only 36-character ids with dashes at indexes 8, 13, 18 and
	    					// 27; other ids are dropped without a log entry.
	    					if (keyId.length() == 36 && keyId.charAt(8) == '-' && keyId.charAt(13) == '-' && keyId.charAt(18) == '-' && keyId.charAt(27) == '-')
	    					{
	    						String keyPosition = keyId.substring(28);
	    						long position = -1L;
	    						try
	    						{
	    							// The last eight characters are turned into an int by
	    							// BufferUtils and masked as unsigned, so an int of -1 gives
	    							// position 4294967295. If decoding throws, the id is still
	    							// kept with position -1, which keeps keyIds and positions
	    							// aligned by index.
	    							position = BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(keyPosition)) & 0x00000000ffffffffL;
	    						}
	    						catch(Exception e){}
	    						
	    						httpResourceHolder.keyIds.add(keyId);
	    						httpResourceHolder.positions.add(position);
	    					}
	    				}
		    		}
	    		}
    		}
    	}
    	
    	// positionCount is capped at the number of key ids: 5 ids with a count of 8 give 5. A
    	// count of 3 or -1 is left alone, and so is any count when no ids were found.
    	int count = httpResourceHolder.keyIds.size();
    	if (count > 0 && httpResourceHolder.positionCount > count)
    		httpResourceHolder.positionCount = count;
    	
    	return httpResourceHolder;
    }	
    
    /**
     * Builds a new map on the side, so readers never see a half-loaded one. If the file is missing
     * or reading throws, isLoaded stays false and the old map, time and size are kept.
     * mapFileChanged then keeps reporting a change, and the next lookup tries again.
     */
    public void loadMapFile()
    {
		Map<String, ResourceHolder> localMap = new HashMap<String, ResourceHolder>();
		
		long lastModDate = -1;
		long lastSize = -1;
		boolean isLoaded = false;
		BufferedReader bufferedReader = null;
		
		try
		{
			File mapFile = new File(mapPath);
			if (!mapFile.exists())
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.copyValueOf("", 49 * 63) + mapPath + Base64.endsWith(21 * 39, ""));
			else
			{
				bufferedReader = new BufferedReader(new FileReader(mapFile));
				String line = null;
				
				while(true)
				{
					line = bufferedReader.readLine();
					if (line == null)
						break;
					
					line = line.trim();
					if (line.startsWith("") || line.length()==0)
						continue;
					
					String streamName = null;
					String httpResourceId = null;

					// Lines without the delimiter are skipped. Only the first occurrence splits,
					// so the parameter string may itself contain the delimiter.
					int index = line.indexOf(delimiter);
					if (index >= 0)
					{
						streamName = line.substring(0, index).trim();
						httpResourceId = line.substring(index+1).trim();
						if (streamName != null && httpResourceId != null)
						{
							ResourceHolder httpResourceHolder = parseResource(httpResourceId);
							httpResourceHolder.streamName = streamName;
	
							// Entries with no resource id are logged and left out; for a repeated
							// stream name the later line wins.
							if (httpResourceHolder.resourceId != null)
								localMap.put(streamName, httpResourceHolder);
							else
							{
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.copyValueOf("", -53 - 39) + streamName);
							}
						}
					}
				}
				
				bufferedReader.close();
				bufferedReader = null;
				
				lastModDate = mapFile.lastModified();
				lastSize = mapFile.length();
				isLoaded = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.copyValueOf("", 934 / 236), e);
		}
			
		// Closes the reader here when an exception left it open.
		try
		{
			if (bufferedReader!=null)
				bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.copyValueOf("", 27 * 13), e);
		}
			
		if (isLoaded)
		{
			int mapSize = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(localMap);
				
				// A modification time of zero leaves the stored time and size unchanged.
				if (lastModDate > 0)
				{
					mapFileLastModDate = lastModDate;
					mapFileLastSize = lastSize;
				}
				
				mapSize = map.size();
			}
				
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.copyValueOf("", -9 - -4) + mapSize);
		}
    }
	
    /**
     * Returns false when the file is absent or when both values read as zero or less. For example,
     * a stored time of 1000 and a current time of 2000 give true even if the size is the same.
     */
    public boolean mapFileChanged()
    {
		long lastModDate = -1;
		long lastSize = -1;
		
		try
		{
			File mapFile = new File(mapPath);
			if (mapFile.exists())
			{
				lastModDate = mapFile.lastModified();
				lastSize = mapFile.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.copyValueOf("", 21 * 45), e);
		}
		
		if ((lastModDate>0 && lastModDate!=mapFileLastModDate) || 
				(lastSize>0 && lastSize!=mapFileLastSize))
			return true;
		
		return false;
    }
    
    public void init(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
    	loadMapFile();
    }

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

    public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		// The check runs outside lock, so two callers may both reload; each reload swaps the map
		// in under lock.
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder httpResourceHolder = null;
		synchronized(lock)
		{
			httpResourceHolder = map.get(streamName);
		}
		
		VerimatrixResourceToStream resourceToStream = null;
			
		// Returns null for an unmapped name. Optional values are copied only when set, so
		// otherwise VerimatrixResourceToStream keeps its own defaults.
		if (httpResourceHolder != null)
		{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = httpResourceHolder.streamName;
			resourceToStream.b = httpResourceHolder.resourceId;
			
			if (httpResourceHolder.positionCount >= 0)
				resourceToStream.positionCount = httpResourceHolder.positionCount;
			if (httpResourceHolder.keyRotateInterval >= 0)
				resourceToStream.keyRotateInterval = httpResourceHolder.keyRotateInterval;
			if (!httpResourceHolder.keyIds.isEmpty())
				resourceToStream.keyIds.addAll(httpResourceHolder.keyIds);
			if (!httpResourceHolder.positions.isEmpty())
				resourceToStream.positions.addAll(httpResourceHolder.positions);
		}
		
		return resourceToStream;
	}
}
