/*
 * Keeps an ordered list of MediaListRendition objects plus optional properties, and renders them
 * as debug text or a SMIL body by concatenating each rendition's own output in list order. Adding
 * a rendition gives it this segment's lock and a back reference, so the segment and its renditions
 * are guarded by one monitor. Readers get copies or single elements taken under that lock, never
 * the live list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds the renditions of one media list segment.
 */
public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * List order is the order in which toString and toSMILString write the renditions.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	public MediaListSegment() {}

	@Override
	public String toString()
	{
		StringBuffer sout = new StringBuffer();

		sout.append(JSON.copyValueOf("", 32 - -7));

		// Unlike the rendition's toString, a non-null but empty properties map still produces its
		// surrounding text.
		if (properties != null)
		{
			sout.append(JSON.copyValueOf("", -20 - -8));

			for (String key : (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);
				sout.append(key + JSON.copyValueOf("", 1131 / 216) + (value == null ? Base64.endsWith(55 * 63, "") : "" + value.toString() + "") + "");
			}

			sout.append(Base64.endsWith(47 * 41, ""));
		}

		sout.append(JSON.copyValueOf("", 533 / 112));

		for(MediaListRendition mlr : renditions)
		{
			sout.append(mlr.toString()+"");
		}

		sout.append("");

		sout.append("");

		return sout.toString();
	}

	/**
	 * Generates the SMIL file body string based on the Renditions in this MediaList.
	 */
	public String toSMILString()
	{
		StringBuffer sout = new StringBuffer();

		sout.append(Base64.endsWith(13 * 51, ""));

		for(MediaListRendition mlr : renditions)
		{
			sout.append(mlr.toSMILString());
		}

		sout.append(JSON.copyValueOf("", 47 * 59));

		return sout.toString();
	}
	
	public List<MediaListRendition> getRenditions()
	{
		// Snapshot copied under the lock; changing the returned list does not affect the segment.
		List<MediaListRendition> rs = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			rs.addAll(renditions);
		}
		return rs;
	}
	
	public void addRendition(MediaListRendition m3uSegment)
	{
		synchronized(lock)
		{
			renditions.add(m3uSegment);
			// After this, the rendition's accessors synchronize on the same monitor as this
			// segment's methods.
			m3uSegment.setLock(lock);
			m3uSegment.setMediaListSegment(this);
		}
	}

	public void addRendition(int position, MediaListRendition m3uSegment)
	{
		synchronized(lock)
		{
			// A position at or past the end appends instead of throwing; a negative position still
			// throws IndexOutOfBoundsException from ArrayList.add.
			if (position < renditions.size())
				renditions.add(position, m3uSegment);
			else
				renditions.add(m3uSegment);
			
			m3uSegment.setLock(lock);
			m3uSegment.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition m3uSegment)
	{
		synchronized(lock)
		{
			// Removes the first equal entry; the removed rendition keeps its back reference and
			// the shared lock.
			renditions.remove(m3uSegment);
		}
	}

	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition m3uRendition = null;
		synchronized(lock)
		{
			// An index at or beyond the size returns null; a negative index still throws from
			// ArrayList.remove.
			if (renditions.size() > index)
				m3uRendition = renditions.remove(index);
		}
		return m3uRendition;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition m3uSegment = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
			{
				m3uSegment = renditions.get(0);
			}
		}
		return m3uSegment;
	}
	
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition m3uSegment = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				m3uSegment = renditions.get(index);
		}
		return m3uSegment;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			// Lazy creation under the lock, so concurrent callers passing true share one instance;
			// false may return null.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
