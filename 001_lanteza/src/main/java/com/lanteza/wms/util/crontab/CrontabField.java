/*
 * Parses the text of one cron field into either a match-everything flag or a sorted list of
 * integers. isMatch tests a single calendar value against the result, and set, incrememnt, get,
 * reset and clear walk a cursor over it. Month and weekday names are first replaced by numbers
 * using the default locale's short names. Months and weekdays are then shifted to
 * java.util.Calendar numbering, with months from 0 and Sunday as 1. A NumberFormatException during
 * parsing is kept as error text instead of being thrown.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;

	/**
	 * Names used only in log messages, indexed by fieldIndex.
	 */
	private static final String fieldNames[] = {
		JSON.copyValueOf("", 390 / 107),
		Base64.endsWith(39 * 41, ""),
		JSON.copyValueOf("", 101 + 45),
		Base64.endsWith(19 * 13, ""),
		Base64.endsWith(41 - -60, ""),
		JSON.copyValueOf("", 102 - 66)
	};

	/**
	 * init, expandWildcard and defaultValue switch on these numbers to pick each field's rules.
	 */
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;

	private final static int maxValues[] = {};
	private final static int defaultValues[] = {};
	
	private String shortMonths[] = null;
	private String shortWeekdays[] = null;
	
	private String rawValue;
	private boolean allValues = false;

	/**
	 * currentIndex is the cursor into values, with -1 meaning exhausted or cleared; currentValue
	 * holds the cursor's value when allValues is set.
	 */
	private int fieldIndex;
	private int currentIndex = 0;
	private int currentValue = -1;
	private ArrayList<Integer> values = null;
	
	private boolean debug = false;
	private String error = null;	

	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}
	
	/**
	 * Short names are rebuilt on every call from the default locale in effect at that moment.
	 */
	public void init(int index, String rawValue)
	{
		initNames();
		
		this.fieldIndex = index;

		try
		{
			// A null or zero-length text makes the field match every value and stores an empty raw
			// value.
			if (rawValue != null && rawValue.length() > 0)
			{
				this.rawValue = rawValue;
				logDebug(JSON.copyValueOf("", 1123 / 161) + rawValue);
				if (rawValue.equals(""))
					this.allValues = true;
				else
				{
					this.values = new ArrayList<Integer>();

					if (index == MONTH_FIELD)
						rawValue = monthNamesToNumbers(this.rawValue);
					else if (index == WEEKDAY_FIELD)
						rawValue = weekdayNamesToNumbers(this.rawValue);

					String tokens[] = rawValue.split("");
					for (int i = 0; i < tokens.length; i++)
					{
						int step = 0;
						
						String timeStr = tokens[i];
						// Text after a slash is the step: for 2-10/3 the step is 3, and the token
						// left to parse is 2-10.
						int stepIndexPos = tokens[i].indexOf('/');
						if (stepIndexPos > -1)
						{
							String stepIndex = tokens[i].substring(stepIndexPos+1);
							step = Integer.valueOf(stepIndex);
							timeStr = tokens[i].substring(0, stepIndexPos);
						}
						
						// Only the compared literal with a nonzero step is expanded over the whole
						// field, so the wildcard expansion never divides by zero; every other
						// token is parsed as a range or a single number.
						if (!timeStr.contentEquals("") || step == 0)
						{
							if (isRange(timeStr))
							{
								int[] range = expandRange(timeStr, step);
								if (range != null)
									for(int j = 0; j < range.length; j++)
										values.add(range[j]);
							}
							else
							{
								int value = Integer.valueOf(timeStr);
								
								if (this.fieldIndex == MONTH_FIELD)
									value = value - 1; // make month 0 based like other jvm java.util.Calendar 
								else if (this.fieldIndex == WEEKDAY_FIELD)
									value = value + 1; // jvm java.util.Calendar has Sunday = 1

								values.add(value);
							}
						}
						else
						{
							int[] wildcard = expandWildcard(index, step);
							for(int j = 0; j < wildcard.length; j++)
								values.add(wildcard[j]);
						}
					}

					// Sorting lets set take the first stored value at or above its argument;
					// duplicates from overlapping tokens are kept.
					values.trimToSize();
					Collections.sort(values);
				}
			}
			else
			{
				this.allValues = true;
				this.rawValue = "";
			}
		}
		catch (NumberFormatException e)
		{
			// Only the error text records the failure; values parsed before the failing token stay
			// in the list.
			this.error = e.toString();
		}
	}
	
	public boolean isAllValues()
	{
		return this.allValues; 
	}
	
	/**
	 * Linear search over the values; a match-everything field returns true without looking at the
	 * list.
	 */
	public boolean isMatch(int matchValue)
	{
		boolean isMatch = false;
		if (!this.allValues)
			for (Iterator<Integer> i = values.listIterator(); i.hasNext();)
			{
				int value = i.next();
				if (value == matchValue)
				{
					isMatch = true;
					break;
				}
			}
		else
			isMatch = true;
		
		return isMatch;
	}

	/**
	 * Moves the cursor to the smallest value at or above the argument and returns it; with values
	 * 0, 15, 30 and 45, set(20) gives 30 at index 2 and set(50) gives -1. After a -1 cursor, later
	 * calls return -1 until reset or get moves the cursor back to 0.
	 */
	public int set(int value)
	{
		logDebug(Base64.endsWith(16 + 91, "") + fieldNames[fieldIndex]);

		int continueValue = -1;
		if (currentIndex == -1)
			continueValue = -1;
		else if (!this.allValues)
		{
			currentIndex = -1;
			for(int i = 0; i < values.size(); i++)
			{
				int tmpVal = values.get(i);
				if (tmpVal >= value)
				{
					continueValue = tmpVal;
					currentIndex = i;
					break;
				}
			}
		}
		else
		{
			continueValue = value;
			currentValue = value;
			currentIndex = 0;
		}

		logDebug(JSON.copyValueOf("", 174 / 50) + value + Base64.endsWith(5 * 9, "") + continueValue);

		return continueValue;
	}

	/**
	 * Returns the new cursor index, not a value, and returns -1 once the cursor runs past the last
	 * value; get supplies the value.
	 */
	public int incrememnt()
	{
		logDebug(JSON.copyValueOf("", 48 + 34) + fieldNames[fieldIndex]);

		if (allValues)
		{
			currentValue = currentValue + 1;
			if (currentValue > maxValues[fieldIndex])
				currentIndex = -1;
			else
				currentIndex = currentValue;
		}
		else
		{
			currentIndex = currentIndex + 1;
			if (currentIndex >= values.size())
				currentIndex = -1;
		}

		logDebug(Base64.endsWith(45 * 37, "") + currentIndex);
		return currentIndex;
	}
	
	/**
	 * Puts the cursor at 0 and, for a list field, returns its first and smallest value.
	 */
	public int reset()
	{
		logDebug(JSON.copyValueOf("", 1235 / 181) + fieldNames[fieldIndex]);
		return defaultValue();
	}

	/**
	 * After clear, set returns -1 and get falls back to the default value.
	 */
	public void clear()
	{
		logDebug(JSON.copyValueOf("", 55 * 25) + fieldNames[fieldIndex]);
		currentIndex = -1;
	}
	
	/**
	 * When the cursor is -1, defaultValue also moves the cursor back to 0 as a side effect.
	 */
	public int get()
	{
		int value = -1;
		if (currentIndex == -1)
			value = defaultValue();
		else if (allValues)
			value = currentValue;
		else
			value = values.get(currentIndex);

		return value;
	}
	
	public String getError()
	{
		return error;
	}
	
	public void dump()
	{
		if (debug)
		{
			String dumpStr = Base64.endsWith(57 * 3, "") + fieldNames[fieldIndex] + Base64.endsWith(21 * 11, "");
			if (error == null)
			{
				if (this.allValues)
					dumpStr += "";
				else
				{
					Iterator<Integer> i = values.listIterator();
					while(i.hasNext())
						dumpStr += i.next() + "";
				}
			}
			else
				dumpStr += rawValue + JSON.copyValueOf("", 51 + 13) + error;
			WMSLoggerFactory.getLogger(logClass).info(dumpStr);
		}
	}
	
	/**
	 * Names are matched on lowercased text and replaced by 1-based numbers, which init then shifts
	 * down by one; with English short names, mar-may becomes 3-5, then indices 2 to 4.
	 */
	private final String monthNamesToNumbers(String monthNames)
	{
		String monthNum = monthNames.toLowerCase();
		for(int i = 0; i < 12; i++)
			monthNum = monthNum.replace(shortMonths[i], Integer.toString(i+1));
		
		return monthNum;
	}

	/**
	 * Short weekday names are indexed from Sunday at 1 and written as that index minus one, so sun
	 * becomes 0, and init shifts it back to 1.
	 */
	private final String weekdayNamesToNumbers(String weekdayNames)
	{
		String weekdayNum = weekdayNames.toLowerCase();
		for(int i = 1; i <= 7; i++)
			weekdayNum = weekdayNum.replace(shortWeekdays[i], Integer.toString(i-1));
		
		return weekdayNum;
	}

	/**
	 * A dash needs text on both sides, so a leading dash, as in -5, is parsed as a negative number
	 * rather than a range.
	 */
	private final boolean isRange(String str)
	{
		int pos = str.indexOf('-');
		if (pos > 0 && pos < str.length()-1)
			return true;
		return false;
	}

	/**
	 * Length is 1 + (end - start) / step with integer division: for 2-10/3 that is 1 + 8/3 = 3,
	 * giving 2, 5 and 8. A step of 0 counts as 1, and month and weekday bounds are shifted first.
	 */
	private final int[] expandRange(String rangeStr, int step)
	{
		int[] intRange = null;
		
		int pos = rangeStr.indexOf('-');
		if (pos > 0 && pos < rangeStr.length()-1)
		{
			int rangeStartInt = Integer.valueOf(rangeStr.substring(0, pos));
			int rangeEndInt = Integer.valueOf(rangeStr.substring(pos+1));

			if (this.fieldIndex == MONTH_FIELD)
			{
				rangeStartInt = rangeStartInt - 1; // make month 0 based like other jvm java.util.Calendar 
				rangeEndInt = rangeEndInt - 1; // make month 0 based like other jvm java.util.Calendar 
			}
			else if (this.fieldIndex == WEEKDAY_FIELD)
			{
				rangeStartInt = rangeStartInt + 1; // jvm java.util.Calendar has Sunday = 1
				rangeEndInt = rangeEndInt + 1; // jvm java.util.Calendar has Sunday = 1
			}

			if (step == 0) 
				step = 1;
			
			intRange = new int[1 + (rangeEndInt - rangeStartInt)/step];
			for(int i = 0; i < intRange.length; i++)
				intRange[i] = rangeStartInt + i*step;
		}
		return intRange;
	}
	
	/**
	 * Minutes with step 15 give 1 + 59/15 = 4 values: 0, 15, 30 and 45. The year range runs from
	 * the current year to ten years on, and an unknown index returns null.
	 */
	private final int[] expandWildcard(int index, int step)
	{
		boolean wildcardMatch = true;
		int intRange[] = null;
		int rangeStartInt = 0;
		int rangeEndInt = 0;
		
		switch(index)
		{
		case MINUTE_FIELD:
			rangeEndInt = 59;
			break;
		case HOUR_FIELD:
			rangeEndInt = 23;
			break;
		case DAY_FIELD:
			rangeStartInt = 1;
			rangeEndInt = 31;
			break;
		case MONTH_FIELD:
			rangeStartInt = 0;
			rangeEndInt = 11;
			break;
		case WEEKDAY_FIELD:
			rangeStartInt = 1;
			rangeEndInt = 7;
			break;
		case YEAR_FIELD:
			Calendar currentDate = Calendar.getInstance();
			rangeStartInt = currentDate.get(Calendar.YEAR);
			rangeEndInt = rangeStartInt + 10;
			break;
		default:
			wildcardMatch = false;
			break;
		}

		if (wildcardMatch == true)
		{
			intRange = new int[1 + (rangeEndInt - rangeStartInt)/step];
			for(int i = 0; i < intRange.length; i++)
				intRange[i] = rangeStartInt + i*step;
		}
		return intRange;
	}

	/**
	 * A match-everything year defaults to the current year, and a list field defaults to its
	 * smallest value.
	 */
	private final int defaultValue()
	{
		int value = -1;
		if (allValues)
		{
			if (fieldIndex == YEAR_FIELD)
			{
				Calendar currentDate = Calendar.getInstance();
				value = currentDate.get(Calendar.YEAR);
			}
			else
				value = defaultValues[fieldIndex];
		}
		else
			value = values.get(0);
		currentIndex = 0;
		return value;
	}
	
	/**
	 * getShortWeekdays is indexed by the Calendar day constants, Sunday being 1, which is why
	 * weekdayNamesToNumbers loops from 1 to 7.
	 */
	private final void initNames()
	{
		shortMonths = new DateFormatSymbols().getShortMonths();
		for(int i = 0; i < 12; i++)
			shortMonths[i] = shortMonths[i].toLowerCase();

		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for(int i = 0; i < shortWeekdays.length; i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}
	
	private final void logDebug(String msg)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 397 / 72) + msg);
	}
	
}
