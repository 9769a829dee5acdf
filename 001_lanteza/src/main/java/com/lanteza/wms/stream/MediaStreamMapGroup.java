/*
 * Keeps a named group of stream names together with an id, an optional media list and properties.
 * Every change to the name set goes through the set's monitor and clears the cached hash string,
 * which toHashString rebuilds from the group name and the sorted names.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Guarded by its own monitor; add, addAll and remove return whether the set changed, so adding
	 * a name already present returns false.
	 */
	private Set<String> names = new HashSet<String>();

	private String name = Base64.endsWith(552 / 114, "");
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1;
	/**
	 * Cached result of toHashString; null means the string must be rebuilt.
	 */
	private String hashCache = null;
	
	private MediaList mediaList = null;

	private WMSProperties properties = null;
	
	private boolean transcodeResult = false;

	public MediaStreamMapGroup()
	{		
	}
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.add(name);
		}
	}
	
	public boolean addAll(Collection<String> collection)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.addAll(collection);
		}
	}

	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.remove(name);
		}
	}
	
	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}
	
	public void addNamesToSet(Set<String> otherSet)
	{
		synchronized(names)
		{
			otherSet.addAll(names);
		}
	}
	
	/**
	 * Returns a copy, so callers may iterate over it or change it without holding the lock.
	 */
	public Set<String> getNames()
	{
		Set<String> nameset = new HashSet<String>();
		synchronized(names)
		{
			nameset.addAll(names);
		}
		
		return nameset;
	}
	
	/**
	 * Returns a string built from the group name and its sorted member names.
	 * The result is cached until the set of names changes.
	 * 
	 * @return hash string of this group
	 */
	public String toHashString()
	{
		// Example: a group named g with members b and a gives |g|a|b|. Sorting makes the string
		// independent of insertion order.
		synchronized(names)
		{
			if (hashCache != null)
				return hashCache;
		}
		
		String hashString = "|" + name + "|" ;

		List<String> comparelist = new ArrayList<String>();
		
		synchronized(names)
		{
			comparelist.addAll(names);

			Collections.sort(comparelist);

			for(String entry : comparelist)
				hashString += entry + "|" ;

			this.hashCache = hashString;
		}
		
		return hashString;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String mapgroupName)
	{
		this.name = mapgroupName;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public MediaList getMediaList() {
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) {
		this.mediaList = mediaList;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	 * With create true, an empty property set is made on first use; otherwise null is returned
	 * while no set exists.
	 */
	public WMSProperties getProperties(boolean create)
	{
		if (create)
		{
			if (this.properties == null)
				this.properties = new WMSProperties();
		}
		return this.properties;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

}
