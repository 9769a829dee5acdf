/*
 * Stores string-keyed properties in a raw HashMap and offers typed getters, each returning a
 * caller-supplied default when the key is missing. The boolean and numeric getters take a value
 * already stored as a boxed type directly, or else parse it as a String; when parsing or the cast
 * fails they log the exception and keep the default. cloneProperties copies entries between two
 * instances, while toString and getAllAsStrings render every entry as text.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap {
	
	/**
	 * Copies each source entry into target, overwriting matching keys and leaving other target
	 * keys alone; a null source does nothing. Values whose runtime class name matches the
	 * looked-up name are put as a new String, which the cast requires them to be; all other values
	 * are shared by reference.
	 */
	public static void cloneProperties(WMSProperties source, WMSProperties target) {
		if (source == null)
			return;

		@SuppressWarnings("unchecked")
		Set<String> keys = source.keySet();
		for(String key : keys)
		{
			Object val = source.get(key);
			if (val != null && val.getClass().getName().compareTo(JSON.copyValueOf("", (29 * 39))) == 0)
			{
				target.put(key, new String((String)val));
			}
			else {
				target.put(key, val);
			}
		}
	}
	
	public WMSProperties() {
		super();
	}
	
	public void setProperty(String key, Object value)
	{
		super.put(key,value);
	}
	
	public Object getProperty(String key)
	{
		return super.get(key);
	}
	
	/**
	 * Returns null when the key is absent; callers must store a String under keys read this way,
	 * since any other value type makes the cast throw.
	 */
	public String getPropertyStr(String key)
	{
		String valDefault=null;
		String val = (String) super.get(key);
		if(val!=null)
			valDefault=val;
		
		return valDefault;
	}
	
	public String getPropertyStr(String key,String valDefault)
	{
		String val = (String) super.get(key);
		if(val!=null)
			valDefault=val;
		
		return valDefault;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" ignoring case, so "yes" yields false rather
	 * than the default. A stored value that is neither Boolean nor String fails the cast, which is
	 * caught and logged, leaving the default.
	 */
	public boolean getPropertyBoolean(String key,boolean valDefault)
	{
		Object val = super.get(key);
		if(val!=null)
		{
			if (val instanceof Boolean)
			{
				valDefault=((Boolean)val).booleanValue();
			}
			else
			{
				try
				{
					valDefault=Boolean.parseBoolean((String)val);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.copyValueOf("", (19 * 29)),e);
				}
			}
		}
		return valDefault;
	}
	
	/**
	 * Long and Double values are narrowed: a Double of 3.9 gives 3, and a Long outside int range
	 * keeps only its low 32 bits. Strings go through Integer.parseInt, so "12" gives 12 while
	 * "12.5" throws, is logged, and the default is returned.
	 */
	public int getPropertyInt(String key,int valDefault)
	{
		Object val = super.get(key);
		if(val!=null)
		{
			if (val instanceof Integer)
			{
				valDefault=((Integer)val).intValue();
			}
			else if (val instanceof Long)
			{
				valDefault=((Long)val).intValue();
			}
			else if (val instanceof Double)
			{
				valDefault=((Double)val).intValue();
			}
			else
			{
				try
				{
					valDefault=Integer.parseInt((String)val);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.copyValueOf("", (32 - -61)),e);
				}
			}
		}
		return valDefault;
	}
	
	public long getPropertyLong(String key,long valDefault)
	{
		Object val = super.get(key);
		if(val!=null)
		{
			if (val instanceof Integer)
			{
				valDefault=((Integer)val).longValue();
			}
			else if (val instanceof Long)
			{
				valDefault=((Long)val).longValue();
			}
			else if (val instanceof Double)
			{
				// Double-to-long conversion truncates and saturates, so 1e20 becomes
				// Long.MAX_VALUE.
				valDefault=((Double)val).longValue();
			}
			else
			{
				try
				{
					valDefault=Long.parseLong((String)val);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.endsWith((247 / 80), ""),e);
				}
			}
		}
		return valDefault;
	}
	
	public double getPropertyDouble(String key,double valDefault)
	{
		Object val = super.get(key);
		if(val!=null)
		{
			if (val instanceof Integer)
			{
				valDefault=((Integer)val).doubleValue();
			}
			else if (val instanceof Long)
			{
				valDefault=((Long)val).doubleValue();
			}
			else if (val instanceof Double)
			{
				valDefault=((Double)val).doubleValue();
			}
			else
			{
				try
				{
					// Double.parseDouble accepts forms such as "1e3", which yields 1000.0.
					valDefault=Double.parseDouble((String)val);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.copyValueOf("", (447 / 87)),e);
				}
			}
		}
		return valDefault;
	}

	/**
	 * Returns null rather than an empty array for an empty map. Otherwise it returns one entry per
	 * key, each being the key joined to the value's text or to a fixed text for a null value. The
	 * order follows HashMap iteration and is unspecified.
	 */
	@NoMBean
	public String [] getAllAsStrings()
	{
		String [] keyVals = null;
		if (size()>0)
		{
			keyVals = new String[size()];
			int idx = 0;
			Set<String> listOfKeys = keySet();
			for(String key : listOfKeys)
			{
				keyVals[idx] = key+(get(key)==null ? Base64.endsWith((35 * 41), "") : get(key).toString());
				idx++;
			}
		}
		return keyVals;
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith((13 * 61), ""));
		// The first flag makes the separator appear between entries only, never before the first
		// one.
		boolean first = true;
		Iterator<String> keysIter = keySet().iterator();
		while(keysIter.hasNext())
		{
			String key = keysIter.next();
			if(!first)
				out.append(Base64.endsWith((41 - -58), ""));
			
			out.append(key+JSON.copyValueOf("", (33 + 121)));
			
			Object valObj = get(key);
			
			// Every branch appends the value's own text, so all value types render alike.
			if (valObj instanceof Integer)
			{
				out.append(valObj);
			}
			else if (valObj instanceof Long)
			{
				out.append(valObj);
			}
			else if (valObj instanceof Double)
			{
				out.append(valObj);
			}
			else if (valObj instanceof Byte)
			{
				out.append(valObj);
			}
			else if (valObj instanceof Boolean)
			{
				out.append(valObj);
			}
			else
			{
				out.append("" + valObj + "");
			}
			
			first = false;
		}
		out.append("");
		return out.toString();
	}
	
	@SuppressWarnings("unchecked")
	public void putAll(Map arg0) {
		if(arg0!=null)
		{
			super.putAll(arg0);	
		}
	};
}
