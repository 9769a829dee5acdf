/*
 * Small replacement for jid3lib (org.farng.mp3), which no Maven registry serves.
 * Only the members the MP3 reader calls: the body of an ID3v2 frame, its brief description and
 * its named fields (jid3lib names them "Text Encoding", "Text", "Description", "Language",
 * "MIME Type", "Picture Type", "Picture Data", "URL", "Data").
 */
package org.farng.mp3;

import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	protected Map<String, Object> objects = new LinkedHashMap<String, Object>();
	protected String briefDescription = "";

	public AbstractMP3FragmentBody()
	{
	}

	public void setObject(String identifier, Object value)
	{
		objects.put(identifier, value);
	}

	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}

	public String getBriefDescription()
	{
		return briefDescription;
	}

	public void setBriefDescription(String briefDescription)
	{
		this.briefDescription = briefDescription;
	}
}
