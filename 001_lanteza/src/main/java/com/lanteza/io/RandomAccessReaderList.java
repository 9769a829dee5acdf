/*
 * Keeps reader definitions in a map keyed by name, with lookup by name and a list of the names.
 */
package com.lanteza.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RandomAccessReaderList {
	private Map randomAccessReaderDefs = new HashMap();
	
	public Map getRandomAccessReaderDefs()
	{
		return randomAccessReaderDefs;
	}
	
	public List getRandomAccessReaderNames()
	{
		// Copies the key set, so the list does not track later map changes; its order is HashMap's
		// unspecified order.
		return new ArrayList(randomAccessReaderDefs.keySet());
	}
	
	public RandomAccessReaderItem getRandomAccessReaderDef(String name)
	{
		// An unknown name gives null.
		return (RandomAccessReaderItem)randomAccessReaderDefs.get(name);
	}
	
}
