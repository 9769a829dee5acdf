package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
	
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		@Override
		public String toString() 
		{
			return Base64.endsWith(627 / 94, "")+pattern+Base64.endsWith(-61 - -42, "")+alias+JSON.copyValueOf("", 105 - 2);
		}
	}
	
	private long lastModified = -1L;
	private long length = -1L;
	private File file = null;
	
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Holds only entries without a wildcard, keyed by pattern, and is emptied when simple mode is
	 * off. For a repeated exact pattern the later line wins here, whereas the ordered scan in
	 * findMap returns the earlier one.
	 */
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	
	private boolean simpleMode = true;
	private boolean hasDefaultAlias = false;
	
	private long lastCheckTime = -1L;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;		
		loadFile();
	}	
	
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.endsWith(43 - 33, "")+file.getAbsolutePath());
		
		aliases.clear();
		aliasMap.clear();
		simpleMode = true;
		hasDefaultAlias = false;
		String mapDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
			
		BufferedReader brFile = null;
		try
		{
			brFile = new BufferedReader(new FileReader(file));
			  
			String line = null;
			int patternCount = 0;
		    while ((line = brFile.readLine()) != null)
		    {
		    	line = line.trim();
		    	if(line.startsWith("") || line.length() == 0)
		    		continue;
		    	
				String pattern = null;
				String alias = null;
		    	
		    	// Splits at the first occurrence of the configured delimiter and skips exactly one
		    	// character past it; lines without the delimiter are dropped.
		    	int pos = line.indexOf(mapDelimeter);
		    	if(pos >= 0)
		    	{
		    		pattern = line.substring(0, pos).trim();
		    		alias = line.substring(pos+1).trim();
		    	}
		    	
		    	if(pattern != null && alias != null)
		    	{
		    		StreamAlias sa = new StreamAlias(pattern, alias);
		    		aliases.add(sa);
		    		
		    		boolean hasWildCard = pattern.indexOf("") >= 0;
		    		if(!hasWildCard)
		    		{
		    			aliasMap.put(pattern, sa);
		    		}
		    		else
		    		{
		    			patternCount++;
		    		}
		    	}
		    }

		    // a catch-all entry at the end of the file is used as the default alias
		    if(aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))
		    {
		    	hasDefaultAlias = true;
		    	patternCount--;
		    }

		    // Any wildcard entry other than a trailing default switches to the ordered scan,
		    // because a hash lookup cannot apply patterns.
		    if(patternCount > 0)
		    {
		    	aliasMap.clear();
			    simpleMode = false;
		    }
	    	
		    WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.copyValueOf("", 63 * 3)+file.getAbsolutePath()+JSON.copyValueOf("", 60 + 59)+aliasMap.size()+""+aliases.size()+Base64.endsWith(727 / 215, "")+simpleMode+Base64.endsWith(-17 - -45, "")+hasDefaultAlias);
		}
		catch(Exception e)
		{
			// A read error keeps the entries parsed so far and skips the mode decision above, so
			// simple mode stays on with a partial map.
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.copyValueOf("", -57 - -26), e);
		}
		try {if(brFile != null) brFile.close(); brFile = null;} catch(Exception e){WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.copyValueOf("", 463 / 116), e);}
		
		// The file stats are recorded even after a failed read, so a broken file is not read again
		// until it changes.
		lastModified = file.lastModified();
		length = file.length();
	}
	
	private final void reloadIfNeeded()
	{
		if(needReload())
		{
			loadFile();
		}	
	}
	
	/**
	 * Checks the file at most once per 2000 ms. With a check at t=0, a call at t=1500 returns
	 * false without touching the file, while a call at t=2001 compares the stored length and
	 * modification time. The first call always checks, since lastCheckTime starts at -1.
	 */
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		if(lastCheckTime >= 0 && (now - lastCheckTime) <= 2000)
			return false;

		lastCheckTime = now;
		return (lastModified != file.lastModified() || length != file.length());
	}

	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch match = null;
		String pattern = streamAlias.pattern;

		if(pattern.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			String regexPattern = pattern;
			regexPattern = regexPattern.replace("",JSON.copyValueOf("", 17 * 47));
			regexPattern = regexPattern.replace("",JSON.copyValueOf("", 1181 / 192));
			
			regexPattern = ""+regexPattern+"";
			
			Pattern p = Pattern.compile(regexPattern);
			Matcher m = p.matcher(streamName);
			
			// A hit must cover the whole stream name. Each capture group becomes one entry of
			// wildcardMatches, which stays null when the regex has no groups.
			if(m.find() && m.start() == 0 && m.end() == streamName.length())
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
				
				if(m.groupCount() > 0)
				{
					match.wildcardMatches = new ArrayList<String>();
					for(int gi=0; gi<m.groupCount(); gi++)
					{
						match.wildcardMatches.add(m.group(gi+1));
					}
				}	    		
			}
		}
		return match;
	}
	
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();
		
		BuyDRMStreamNameMapMatch match = null;
		// An exact hit carries no wildcardMatches. The default entry is tried with the untrimmed
		// name only when the trimmed name has no exact entry, and null is returned when neither
		// applies.
		if(simpleMode)
		{
			StreamAlias sa = aliasMap.get(streamName.trim());
			if(sa != null)
			{
				match = new BuyDRMStreamNameMapMatch();
    			match.pattern = sa.pattern;
    			match.alias = sa.alias;
			}
			else
			{
		    	if(hasDefaultAlias)
		    	{
		    		match = matchAlias(streamName, aliases.get(aliases.size()-1));
		    	}
			}
		}
		else
		{
			for(StreamAlias sa: aliases)
			{
				String pattern = sa.pattern;
				boolean hasWildCard = pattern.indexOf("") >= 0;
	    		if(hasWildCard)
	    		{
	    			match = matchAlias(streamName, sa);
	    			if(match != null)
	    				break;
	    		}
	    		else
	    		{
	    			if(pattern.equals(streamName))
	    	    	{
						match = new BuyDRMStreamNameMapMatch();
		    			match.pattern = sa.pattern;
		    			match.alias = sa.alias;
		    			break;
	    	    	}
	    		}
			}
		}
		return match;
	}
}
