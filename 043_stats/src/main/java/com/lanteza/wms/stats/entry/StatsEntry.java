package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/**
 * One statistics sample: its time and its field values (the subclasses name the fields).
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
public class StatsEntry
{
	/**
	 * Auto detection is off for the class, so only the annotated members reach JSON.
	 */
	protected DateTime dateTime = null;

	@JsonProperty("data")
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	/**
	 * The time as ISO 8601 text, as it is shown in JSON.
	 */
	@JsonProperty("dateTime")
	public String getDateTimeText()
	{
		// A missing time is written as a null value.
		return dateTime == null ? null : dateTime.toString();
	}

	public int getFieldCount()
	{
		return data == null ? 0 : data.length;
	}

	public int[] getFieldData()
	{
		return data;
	}

	/**
	 * Copies the values into this entry's fields (as many as both hold).
	 */
	public void setFieldData(int[] fieldData)
	{
		// An empty entry takes a copy of all the values, which fixes its field count; later calls
		// never resize it.
		if (data == null || data.length == 0)
		{
			data = fieldData.clone();
			return;
		}
		// Extra values are dropped and missing ones keep their old values: 5 fields set from 3
		// values keeps fields 3 and 4.
		int n = Math.min(data.length, fieldData.length);
		System.arraycopy(fieldData, 0, data, 0, n);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(dateTime);
		if (data != null)
		{
			for (int value : data)
				sb.append(' ').append(value);
		}
		return sb.toString();
	}
}
