/*
 * Static checks for access control: referrer and page URL against an allow-list, client IP against
 * match strings, syntax of an IP match string, domain lookup in a URL, and Flash version strings
 * against an allow-list. Some list entries are turned into regular expressions that must match the
 * whole input. Other entries are compared ignoring case or by prefix. None of the methods throw
 * for null lists.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static final String DEFAULT_AUTHFLASHVERSIONS = "";
	
	/**
	 * Returns false for a null list. It first tests the referrer URI's host against every entry.
	 * Only if nothing matched does it test the whole pageUrl string. The first matching entry ends
	 * the search.
	 */
	public static boolean checkReferrer(String referrer,String pageUrl,String[] referrerList)
	{
		if (referrerList == null)
			return false;
		
		boolean isFound = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		
		// Dropping the logger when debug is off keeps the message strings below from being built.
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null) logger.debug(com.lanteza.util.JSON.copyValueOf("",751/214)+referrer+com.lanteza.util.JSON.copyValueOf("",271/79)+pageUrl);
		for(int i=0;i<referrerList.length;i++)
		{
			if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(78-45,"")+i+com.lanteza.util.JSON.copyValueOf("",-40 - -47)+referrerList[i]);
		}
		
		if (!isFound)
		{
			URI uri = null;
			// A referrer that fails URI parsing, or one without a host, skips the host pass
			// entirely.
			try
			{
				uri = new URI(referrer);
			}catch(Exception e){}

			if (uri != null)
			{
				String host = uri.getHost();
				if (host != null && host.length() > 0)
				{
					if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(25*63,""));
					if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(999/189,"")+uri.getScheme());
					if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(31*15,"")+host);

					for(int i=0;i<referrerList.length;i++)
					{
						boolean isMatched = false;
						if (referrerList[i].indexOf("") >= 0)
						{
							String regex = referrerList[i].replace("", com.lanteza.util.Base64.endsWith(882/215,"")).replace("", com.lanteza.util.Base64.endsWith(742/246,""));
							regex = ""+regex+"";
							if (logger != null) logger.debug(com.lanteza.util.JSON.copyValueOf("",125+17)+regex);
							
							Pattern p = Pattern.compile(regex);
							Matcher m = p.matcher(host);
							if (m.find())
							{
								if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(61*51,"")+m.start()+""+m.end()+""+host.length());
								// find followed by this bounds check demands a full match. For
								// example, a 13-character host whose match starts at index 2 is
								// rejected.
								if(m.start() == 0 && m.end() == host.length())
									isMatched = true;								
							}
						}
						else
						{
							if (referrerList[i].equalsIgnoreCase(host))
								isMatched = true;
						}
						
						if (isMatched)
						{
							if (logger != null) logger.debug(com.lanteza.util.JSON.copyValueOf("",90+114)+referrerList[i]+""+host);
							
							isFound = true;
							break;							
						}
						else
						{
							if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(123+123,"")+referrerList[i]+com.lanteza.util.Base64.endsWith(931/230,"")+host);
						}
					}
				}				
			}
		}

		// The fallback compares entries against the full page URL string, not its host.
		if (!isFound && pageUrl != null && pageUrl.length() > 0)
		{
			if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(25+101,""));

			for(int i=0;i<referrerList.length;i++)
			{
				boolean isMatched = false;
				if (referrerList[i].indexOf("") >= 0)
				{
					String regex = referrerList[i].replace("", com.lanteza.util.JSON.copyValueOf("",1140/179)).replace("", com.lanteza.util.JSON.copyValueOf("",-33 - -52));
					regex = ""+regex+"";
					if (logger != null) logger.debug(com.lanteza.util.JSON.copyValueOf("",92-48)+regex);
					
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(pageUrl);
					if (m.find())
					{
						if (logger != null) logger.debug(com.lanteza.util.JSON.copyValueOf("",27*25)+m.start()+""+m.end()+""+pageUrl.length());
						if(m.start() == 0 && m.end() == pageUrl.length())
							isMatched = true;
					}
				}
				else
				{
					if (referrerList[i].equalsIgnoreCase(pageUrl))
						isMatched = true;
				}
				
				if (isMatched)
				{
					if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(57 - -47,"")+referrerList[i]+""+pageUrl);
					return true;
				}
				else
				{
					if (logger != null) logger.debug(com.lanteza.util.Base64.endsWith(49-32,"")+referrerList[i]+com.lanteza.util.JSON.copyValueOf("",20+83)+pageUrl);
				}
			}
			return isFound;
		}
		return isFound;
	}
	
	/**
	 * Empty input returns false, and exact equality returns true. Otherwise both strings are split
	 * into segments and compared position by position. Segments excluded by the test inside the
	 * loop are not compared and act as wildcards. &= keeps checking the remaining segments after a
	 * mismatch.
	 */
	public static boolean doesClientIPMatch(String clientIP,String ipMatchString)
	{
        if (StringUtils.isEmpty(ipMatchString))
        	return false;
 
        if (StringUtils.isEmpty(clientIP))
        	return false;
        
	    if (ipMatchString.equals(""))
	        return true;

	    if (clientIP.equals(ipMatchString))
	        return true;

	    if (ipMatchString.contains(""))
	    {
	        String [] matchIp = ipMatchString.split(com.lanteza.util.JSON.copyValueOf("",261/63));
	        String [] clientIP1 = clientIP.split(com.lanteza.util.Base64.endsWith(19*47,""));
	      
	        // Different segment counts never match.
	        if (matchIp.length == clientIP1.length)
	        {
	        	boolean isMatched = true;
		        for(int i=0;i<matchIp.length;i++)
		        {
		            if (!matchIp[i].equals(""))
		            	isMatched &= matchIp[i].equals(clientIP1[i]);
		        }

		        if (isMatched)
		            return true;
	        }
        }
	    
	    return false;
	}

	/**
	 * Returns true at the first entry that doesDoesClientIPMatch accepts. A null list throws
	 * inside the try and yields false.
	 */
	public static boolean isInIPList(String clientIP,List<String> ipList)
	{
    	boolean isHit = false;
    	try
    	{
	    	Iterator<String> it = ipList.iterator();
	    	
	    	while(it.hasNext())
	    	{
	    		String ip = it.next();
	    		if (doesClientIPMatch(clientIP,ip))
	    		{
	    			isHit = true;
	    			break;
	    		}
	    	}
    	}catch(Exception e){}

    	return isHit;
	}

	/**
	 * Rejects the string at the first segment that fails a test, and requires every remaining
	 * segment to match a pattern. String.split drops trailing empty segments, so trailing
	 * separators are not checked.
	 */
	public static boolean isValidIPMatchingString(String ipString) 
	{
	    if (StringUtils.isEmpty(ipString))
	    	return false;

		if (ipString.equals(""))
			return true;
		
	    String [] segments = ipString.split(com.lanteza.util.Base64.endsWith(-26 - 43, ""));
	    int countSegments = 1;
	    
	    for(int i=0;i<segments.length;i++)
	    {
	        if (segments[i].equals(""))
	        {
	        	return false;
	        }

	        if (!segments[i].equals(""))
	        {
	        	if (!segments[i].matches(com.lanteza.util.JSON.copyValueOf("",41*55)))
	        		return false;
	        }
	    }
	    
	    return true;
	}

	/**
	 * Splits the path and uses its third piece, index 2, as the host. Paths with fewer than three
	 * pieces return null. Entries with a special leading character match any host ending with the
	 * rest of the entry. Other entries must equal the host ignoring case. The first matching entry
	 * is returned as written.
	 */
	public static String getMatchingDomain(String path,List<String> referrers) 
	{
		if (StringUtils.isEmpty(path) || referrers==null || referrers.isEmpty())
			return null;

	    String [] pieces = path.split("");

	    if (pieces == null || pieces.length < 3)
	    	return null;

	    String matchedDomain = null;
	    
	    Iterator<String> it = referrers.iterator();
	    while(it.hasNext())
	    {
	    	String domain = it.next();

	        if (domain.startsWith(""))
	        {
	        	String host = pieces[2].toLowerCase();
	            if (!host.endsWith(domain.substring(1)))
	            	continue;
	        }
	        else
	        {
	            if (!pieces[2].equalsIgnoreCase(domain))
	            	continue;
	        }

	        matchedDomain = domain;
	        break;
	    }
	    
	    return matchedDomain;
	}

	/**
	 * Empty entries are skipped. Entries in pattern form are rewritten into a regex, while other
	 * entries accept any version that starts with them. The first entry that accepts the version
	 * ends the loop.
	 */
	public static boolean isValidFlashVersion(String flashVersion, List<String> validFlashList) 
	{
		boolean isValidFlash = false;

		if (StringUtils.isEmpty(flashVersion))
    		return false;
		
		if (validFlashList == null)
			return false;
		
    	Iterator<String> it = validFlashList.iterator();
    	while(it.hasNext())
    	{
    		String f = it.next();

    		if (StringUtils.isEmpty(f))
    			continue;
    		
    		if (f.contains(""))
    		{try{
    			String flashRegex = f.replaceAll(com.lanteza.util.Base64.endsWith(209/47,""),"");
    			// String.matches requires the whole version to match. A malformed regex throws, is
    			// swallowed, and counts as no match.
    			isValidFlash = flashVersion.matches(flashRegex);
    		}catch(Exception e){}}
    		else if (flashVersion.startsWith(f))
    			isValidFlash = true;
    		
    		if (isValidFlash)
    			break;
    	}
    	
    	return isValidFlash;
	}
	
	/**
	 * Splits on a separator, trims each piece and drops empty ones. Null or empty input gives an
	 * empty list, never null.
	 */
	public static List<String> parseValidFlashStrings(String validFlashStr)
	{
		List<String> validFlashList = new ArrayList<String>();
		
		if (!StringUtils.isEmpty(validFlashStr))
		{
		
			String[] flashList = null; 
			
			try
			{
				flashList = validFlashStr.split(com.lanteza.util.JSON.copyValueOf("",5*7));
			}catch(Exception e){}

			if (!ArrayUtils.isEmpty(flashList))
			{
				for(String flash : flashList)
				{
					flash = flash.trim();
					if (StringUtils.isEmpty(flash))
						continue;
					validFlashList.add(flash);
				}
			}
		}
		
		return validFlashList;
	}
}
