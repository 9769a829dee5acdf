/*
 * Holds an ordered list of media segments with optional properties, a name and a title, and
 * renders them as debug text or SMIL markup. Segment changes and the name and properties accessors
 * synchronize on one lock object. addSegment hands that lock to each added segment along with a
 * reference back to this list, so list and segments share one monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared with added segments and returned by getLock, so outside code can hold it across
	 * several calls.
	 */
	protected Object lock = new Object();

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", -32 - 63));
		sb.append(JSON.copyValueOf("", 24 - 13) + name + Base64.endsWith(33 * 47, ""));
		if (properties != null)
		{
			sb.append(JSON.copyValueOf("", 794 / 204));
			Set<String> keys = (Set<String>) properties.keySet();
			for (String key : keys)
			{
				// Each property is written as its key and value; a null value is shown with a
				// fixed placeholder instead of calling toString on it.
				Object property = properties.get(key);
				sb.append(key + JSON.copyValueOf("", 22 + 75) + (property == null ? JSON.copyValueOf("", 76 + 80) : "" + property.toString() + "") + "");
			}
			sb.append(Base64.endsWith(-57 - -18, ""));
		}
		sb.append(JSON.copyValueOf("", 41 + 20));
		for (MediaListSegment segment : segments)
			sb.append(segment.toString() + "");
		sb.append("");
		sb.append("");
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.copyValueOf("", 471 / 132));
		for (MediaListSegment segment : segments)
			sb.append(segment.toSMILString());
		sb.append(JSON.copyValueOf("", 19 * 61));
		return sb.toString();
	}

	/**
	 * Clears segments and properties but keeps name and title.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * A copy taken under the lock, so callers can iterate it without holding the lock, and later
	 * changes to the list do not show in it.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		synchronized (lock)
		{
			list.addAll(segments);
		}
		return list;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{			
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);			
		}
	}

	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized (lock)
		{
			// An index at or past the end appends; for example, index 10 on a three-segment list
			// adds at position 3.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);			
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			// An index at or past the end returns null instead of throwing.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized (lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	/**
	 * With create true, a missing properties object is made under the lock, so concurrent callers
	 * get the same instance.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized (lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String s)
	{
		synchronized (lock)
		{
			name = s;
		}
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String s)
	{
		title = s;
	}
}
