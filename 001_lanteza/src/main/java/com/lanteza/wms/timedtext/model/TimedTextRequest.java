/*
 * Describes what a client asked for: the language codes wanted, the query parameter and raw string
 * they came from, and an optional file name with its own query parameter.
 * parseTimedTextLanguageIDs turns a raw string into the code list, which can then be stored with
 * setLanguageIDs. The fields are plain and unsynchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	
	private static final Class<TimedTextRequest> loggerClass = TimedTextRequest.class;
	/**
	 * Used only as the first argument of the format in toString.
	 */
	private static final Object prefix = Base64.endsWith(1261 / 190, "");
	
	// these are the 3 letter codes
	protected List<String> languageIDs = new ArrayList<String>();
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	/**
	 * Starts empty rather than null, unlike filename.
	 */
	protected String filenameQueryParameter = "";
	protected String filename = null;
	
	public String getLanguageUrlRequestName() 
	{
		return captionLanguageQueryParameter;
	}
	
	public void setLanguageURLRequestName(String captionLanguageQueryParameter) {
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}	

	public String getLanguageRequestStr() 
	{
		return captionLanguageStr;
	}
	
	public void setLanguageRequestStr(String captionLanguageStr) {
		this.captionLanguageStr = captionLanguageStr;
	}	
	
	public void setFilenameQueryParam(String filenameQueryParam)
	{
		this.filenameQueryParameter = filenameQueryParam;
	}
	
	public String getFilenameQueryParameter() 
	{
		return filenameQueryParameter;
	}
	
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	/**
	 * A null list is ignored and the current one kept. Otherwise the given list itself is stored,
	 * not copied, and getLanguageIDs returns that same object.
	 */
	public void setLanguageIDs(List<String> languageIDs)
	{
		if(languageIDs != null)
			this.languageIDs = languageIDs;
	}	

	public static List<String> parseTimedTextLanguageIDs(String strTTLangIDs)
	{
		
		ArrayList<String> ttLids = new ArrayList<String>();
		
		try
		{
			// Null, empty or whitespace-only input gives an empty list.
			if(StringUtils.isEmpty(strTTLangIDs) || StringUtils.isBlank(strTTLangIDs))
				return ttLids;

			// Only space characters are removed, so other whitespace such as tabs stays inside the
			// codes.
			strTTLangIDs = strTTLangIDs.replaceAll(" ", "");

			if(StringUtils.isEmpty(strTTLangIDs) || StringUtils.isBlank(strTTLangIDs))
				return ttLids;

				String ttLids_arr[] = strTTLangIDs.split(Base64.endsWith(819 / 166, ""));
				for (int i=0; i<ttLids_arr.length; i++){
					
					String ttLid = ttLids_arr[i];
					// One special token is replaced by the default locale's three-letter ISO
					// language, so the result depends on the JVM's locale setting.
					if(Base64.endsWith(497 / 112, "").equals(ttLid))						
						ttLid = Locale.getDefault().getISO3Language();

					// Pieces are kept in input order; duplicates and empty pieces between
					// delimiters are kept as well.
					ttLids.add(ttLid);
					
				}
				
		}
		catch (Exception e) {
			
		}
		// Any exception during parsing is swallowed, and the codes gathered so far are returned.
		return ttLids;
	}
	
	@Override
	public String toString()
	{
		// A null filename prints as an empty string.
		return String.format(Base64.endsWith(53 * 5, ""), prefix, languageIDs, filename == null ? "" : filename);
	}

}
