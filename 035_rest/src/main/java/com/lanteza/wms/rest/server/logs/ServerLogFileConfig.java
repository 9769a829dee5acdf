/*
 * Serves a REST GET that returns one page of lines from a named server log, along with the byte
 * offsets that bound the page, the total file length and header values read from the top of the
 * log. loadObject first runs parseParams, which turns query parameters into a requested byte
 * offset and a signed line count. loadPage then resolves the file, rejecting any path outside the
 * logs directory, reads the header lines once and hands byte-by-byte scanning to the inner
 * LogFileReader. A positive count reads forward from the offset and a negative count reads
 * backward; tail becomes a negative count from the end of the file. Every candidate line passes
 * through reindentXml, which applies the filter tokens and the literal or regex search.
 * buildQueryString and getObjectFromREST build and send the matching client request.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFile")
@WMSDescription(
	text = "Operations for a Server Log",
	get = "Retrieves the contents of a Server Log with the specified log name"
    )
@WMSConfig(
	xmlFilename = "",
	restLocation = "/v2/servers/{serverName}/logfiles/{logName}",
	restVerbs = "GET"
    )
public class ServerLogFileConfig extends ServerLogFilesConfigAbstractBase
{
	@WMSQueryParameter(description = "The number of log lines requested, where a postive number indicates log lines after startOffset and a negative number indicate log lines before startOffset", value = "100")
    public static final String QUERY_PARAM_LINE_COUNT = "";
	@WMSQueryParameter(description = "The byte offset in the file at which to begin getting log lines")
    public static final String QUERY_PARAM_START_OFFSET = "";
	@WMSQueryParameter(description = "A string containing a list of predefined search filters separated by | where valid strings are noDebug,noInfo,noWarn,noError,noHeader,noColumnHeadings")
    public static final String QUERY_PARAM_FILTER = "";
    
	@WMSQueryParameter(description = "A string containing a literal string on which to filter or a regex")
    public static final String QUERY_PARAM_SEARCH = "";
	@WMSEnumQueryParameter(description = "Indicates if the 'search' parameter is a regex or a literal string ", values = "false,true")
    public static final String QUERY_PARAM_REGEX_SEARCH = "";
    
    @WMSQueryParameter(description = "Returns the first x lines from the requested log file, the overrides the startoffset and linecount values")
    public static final String QUERY_PARAM_HEAD = "";
    @WMSQueryParameter(description = "Returns the last x lines from the requested log file, the overrides the startoffset and linecount values")
    public static final String QUERY_PARAM_TAIL = "";
	
	public static final String FILTER_NO_COLUMNHEADINGS = "";
	public static final String FILTER_NO_DEBUG = "";
	public static final String FILTER_NO_INFO = "";
	public static final String FILTER_NO_WARN = "";
	public static final String FILTER_NO_ERROR = "";
	public static final String FILTER_NO_HEADER = "";
	
	/**
	 * parseParams restores these defaults on every call, so a missing or unparsable count or
	 * offset falls back to 100 lines from byte 0.
	 */
	public static final int DEFAULT_LINECOUNT_REQUEST = 100;
	public static final long DEFAULT_STARTOFFSET_REQUEST = 0;
		
	@XStreamOmitField
	@WMSPathVariable(description = "The name of the log")
    protected String logName;    
	/**
	 * Negative after a backward read, because LogFileReader negates its own count in that case and
	 * loadPage adds those counts up.
	 */
	@JsonProperty("retLineCount")
	@XStreamAlias("RetLineCount")
	protected long retLineCount;
	/**
	 * Absolute offset of the first byte of the first returned line, measured across all files in
	 * getLogFiles order.
	 */
	@JsonProperty("startOffset")
	@XStreamAlias("StartOffset")
	protected long startOffset;
	/**
	 * Exclusive end: LogFileReader adds one to the offset of the last byte it covered.
	 */
	@JsonProperty("endOffset")
	@XStreamAlias("EndOffset")
	protected long endOffset;
	/**
	 * Sum of the sizes of the files returned by getLogFiles, added up in loadPage.
	 */
	@JsonProperty("fileLength")
	@XStreamAlias("FileLength")
	protected long fileLength;
	@JsonProperty("filterStr")
	@XStreamAlias("FilterStr")
	protected String filterStr;
	@JsonProperty("logFields")
	@XStreamAlias("LogFields")
	protected String logFields;
	@JsonProperty("logVersion")
	@XStreamAlias("LogVersion")
	protected String logVersion;
	@JsonProperty("logStartDate")
	@XStreamAlias("LogStartDate")
	protected String logStartDate;
	@JsonProperty("logSoftware")
	@XStreamAlias("LogSoftware")
	protected String logSoftware;
	@JsonProperty("logDate")
	@XStreamAlias("LogDate")
	protected String logDate;
	/**
	 * Stays null until loadPage runs; loadPage then replaces it with a fresh list in file order.
	 */
	@JsonProperty("logLines")
	@XStreamAlias("LogLines")
	@XStreamImplicit(itemFieldName="logLines")
	protected List<String> logLines = null;
	@JsonProperty("searchStr")
	@XStreamAlias("SearchStr")
	protected String searchStr;
	@JsonProperty("regexSearch")
	@XStreamAlias("RegexSearch")
	protected boolean regexSearch;
	@JsonProperty("startDate")
	@XStreamAlias("StartDate")
	protected String startDate;
	@JsonProperty("endDate")
	@XStreamAlias("EndDate")
	protected String endDate;
	
	/**
	 * Position of the tab-separated column matched by parseHeaderLine. At -1, hasColumnValue
	 * returns false, so the level filters let every line through.
	 */
	@XStreamOmitField
	private int filterColumnIndex = -1;
	/**
	 * Compiled only when regexSearch is true and compilation succeeds; if compilation fails,
	 * regexSearch is set back to false, so reindentXml never matches against a stale pattern for
	 * this request.
	 */
	@XStreamOmitField
	private Pattern searchPattern = null;	
	@XStreamOmitField
	protected Map<String,String> params = null;
	/**
	 * Inputs to loadPage produced by parseParams; the response offsets and count above are its
	 * outputs.
	 */
	@XStreamOmitField
	protected long requestedOffset = DEFAULT_STARTOFFSET_REQUEST;
	@XStreamOmitField
	protected long requestedCount = DEFAULT_LINECOUNT_REQUEST;

	/**
	 * Builds the resource URL and registers one field key that maps to itself.
	 */
	public ServerLogFileConfig()
    {
		super();
		initUrl();
		String fieldKey = Utils.toString("", 116-5);
		addFieldForKeyMap(fieldKey,fieldKey);
    }

    /**
     * After base initialisation, copies one request value into the string key map.
     */
    protected void doInit() throws ResourceException
    {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", 259/38));
    }

	public String getLogName()
	{
		return logName;
	}

	public void setLogName(String logName)
	{
		this.logName = logName;
	}

	public long getRetLineCount()
	{
		return retLineCount;
	}

	public String getLogFields()
	{
		return logFields;
	}
	
	public void setLogFields(String logFields)
	{
		this.logFields = logFields;
	}

	public List<String> getLogLines()
	{
		return logLines;
	}
	
	public void setLogLines(List<String> logLines)
	{
		this.logLines = logLines;
	}

	
	public long getStartOffset()
	{
		return startOffset;
	}

	public void setStartOffset(long startOffset)
	{
		this.startOffset = startOffset;
	}

	public long getEndOffset()
	{
		return endOffset;
	}

	public void setEndOffset(long endOffset)
	{
		this.endOffset = endOffset;
	}

	public void setRetLineCount(long retLineCount)
	{
		this.retLineCount = retLineCount;
	}

	public String getFilterStr()
	{
		return filterStr;
	}

	public void setFilterStr(String filterStr)
	{
		this.filterStr = filterStr;
	}
	
	
	public String getLogVersion()
	{
		return logVersion;
	}

	public void setLogVersion(String logVersion)
	{
		this.logVersion = logVersion;
	}

	public String getLogStartDate()
	{
		return logStartDate;
	}

	public void setLogStartDate(String logStartDate)
	{
		this.logStartDate = logStartDate;
	}

	public String getLogSoftware()
	{
		return logSoftware;
	}

	public void setLogSoftware(String logSoftware)
	{
		this.logSoftware = logSoftware;
	}

	public String getLogDate()
	{
		return logDate;
	}

	public void setLogDate(String logDate)
	{
		this.logDate = logDate;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public void setFileLength(long fileLength)
	{
		this.fileLength = fileLength;
	}

	/**
	 * Rejects files that resolve outside the logs directory before it checks the disk, so a
	 * crafted logName cannot reveal whether such a file exists.
	 */
	@Override
	public boolean exists()
	{
		String fn = getCanonicalFile();
		if (!isInLogsDir(fn))
			return false;
		File f = new File(fn);
		return f.exists();
	}

	/**
	 * Both paths are canonicalised first, so ".." segments and symlinks are resolved before the
	 * prefix check. For example, "../other.log" resolves beside the logs directory and fails. The
	 * directory itself and any IOException also return false.
	 */
	private boolean isInLogsDir(String fileName)
	{
		try
		{
			File base = new File(getLogsDir()+File.separator).getCanonicalFile();
			File target = new File(fileName).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Joins the logs directory and logName without resolving them; callers pass the result through
	 * isInLogsDir before they use it.
	 */
	public String getCanonicalFile()
	{
		return getLogsDir()+File.separator+logName;
	}

	/**
	 * parseParams must run first, since loadPage reads requestedOffset and requestedCount, which
	 * parseParams sets.
	 */
	@Override
	public boolean loadObject()
	{
		this.parseParams();
		return loadPage(requestedOffset,requestedCount);
	}
	
	/**
	 * Returns zero or one file. An empty list, caused by a path outside the logs directory or by a
	 * constructor exception, makes loadPage return false.
	 */
	protected List<DateEncodedLogFile> getLogFiles()
	{
		List<DateEncodedLogFile> logFiles = new ArrayList<DateEncodedLogFile>();
		try
		{
			String fn = getCanonicalFile();
			if (isInLogsDir(fn))
				logFiles.add(new DateEncodedLogFile(fn));
		}
		catch (Exception e)
		{

		}
		return logFiles;
	}
	
	/**
	 * Returns false only when there is no file to read. Otherwise it maps the absolute offset onto
	 * the files, asks each reader for the lines still wanted and turns the readers' relative
	 * offsets into absolute ones.
	 */
	protected boolean loadPage(long reqStartOffset,long reqLineCount)
	{
		boolean retv = false;
		List<DateEncodedLogFile> logFiles = getLogFiles();
		if (logFiles == null || logFiles.size() == 0)
			return retv;
		logLines = new LinkedList<String>();
		retLineCount = 0;
		// Both values zero or negative means an empty page at offset 0. Tail never reaches this
		// branch, because it sets the offset to Long.MAX_VALUE.
		if (reqStartOffset <= 0 && reqLineCount <= 0)
		{
			startOffset = 0;
			endOffset = 0;
			retv = true;
			return retv;
		}
		
		if (logFiles!=null)
		{        
			LinkedList<LogFileReader> logFileReaders = new LinkedList<LogFileReader>();
			for (DateEncodedLogFile logFile : logFiles)
			{
				LogFileReader logFileReader = new LogFileReader(logFile);
				logFileReaders.add(logFileReader);
				fileLength += logFileReader.getSize();
			}
			
			// A forward request that starts at or past the last byte returns no lines and pins
			// both offsets there. For example, with fileLength 1000, offset 5000 and count 100,
			// both offsets become 999.
			if (reqStartOffset >= fileLength-1 && reqLineCount >0)
			{
				startOffset = fileLength-1;
				endOffset = fileLength-1;
				retv = true;
				return retv;	
			}
			// Only backward requests get here with a large offset. For example, tail's
			// Long.MAX_VALUE is clamped to the last byte, and reading then goes backward from it.
			if (reqStartOffset > fileLength-1)
				reqStartOffset = fileLength-1;
			
			
			int logReaderNum = 0;
			long logFileSize = 0;
			long logFileStartOffset = 0;
			int startFound = 0;
			int endFound = 0;
			int headersScanned = 0;
			
			LogFileReader logReader = null;
			// find the first file that contains reqStartOffset
			if (reqLineCount >= 0)
			{
				logFileStartOffset = 0;
				// Adds up file sizes until it finds the file whose range [base, base+size) holds
				// the offset. With a single 1000-byte file and offset 200, the loop stops at index
				// 0 with base 0.
				for (logReaderNum = 0;logReaderNum < logFileReaders.size(); logReaderNum++)
				{
	        		logReader = logFileReaders.get(logReaderNum);					
	        		logFileSize = logReader.getSize();
	        		if (logFileStartOffset <= reqStartOffset && (logFileStartOffset + logFileSize) > reqStartOffset)
	        			break;
	        		logFileStartOffset += logFileSize;
				}
			}
			else
			{
				// The backward search starts the base at the total length and subtracts each size,
				// walking from the last file toward the first.
				logFileStartOffset = fileLength;
				for (logReaderNum = logFileReaders.size()-1;logReaderNum >= 0; logReaderNum--)
				{
					logReader = logFileReaders.get(logReaderNum);	
					logFileSize = logReader.getSize();
					logFileStartOffset -= logFileSize;
					if (logFileStartOffset <= reqStartOffset && (logFileStartOffset + logFileSize) > reqStartOffset)
						break;
				}
			}
			
			// Moves across files until the requested count is reached or the index runs off either
			// end of the list.
			while (logReaderNum <= logFileReaders.size()-1 && logReaderNum >= 0)
			{
				logReader = logFileReaders.get(logReaderNum);
				// Offset inside the current file. Later files in a forward read get a negative
				// value, clamped to 0 so they are read from their start. Earlier files in a
				// backward read get a value past their end, which LogFileReader clamps to their
				// last byte.
				long skipBytes = reqStartOffset - logFileStartOffset;
				if (skipBytes < 0)
					skipBytes = 0;
				
				// Header fields are taken from the first file visited only.
				if (0 == headersScanned)
				{
					loadHeaders(logReader.getFile());
					headersScanned = 1;
				}
				
				
				// A backward page is inserted at index 0, so the combined list stays in file
				// order. Only the remaining count is requested: if -100 were asked for and -30 are
				// already held, -70 is passed on.
				logLines.addAll(reqLineCount<0?0:logLines.size(),logReader.loadPage(skipBytes,reqLineCount-retLineCount));
				// Forward reads fix the start from the first file visited; backward reads fix the
				// end from it instead.
				if (reqLineCount >= 0 && startFound == 0)
				{
					startOffset = logFileStartOffset + logReader.getStartOffset();
					startFound = 1;
				}
				if (reqLineCount < 0 && endFound == 0)
				{
					endOffset = logFileStartOffset + logReader.getEndOffset();
					endFound = 1;
				}
				
				retLineCount += logReader.getRetLineCount();
				// This equality works for both directions because retLineCount carries the same
				// sign as the request.
				if (retLineCount == reqLineCount)
					break;
				
				if (reqLineCount >= 0)
				{
					logFileStartOffset += logReader.getSize();	
					logReaderNum++;

				}
				else
				{
					logReaderNum--;
					if (logReaderNum >= 0)
						logFileStartOffset -= logFileReaders.get(logReaderNum).getSize();
						
				}
			}
			
			// The bound not yet set is taken from the last reader visited, since that reader holds
			// the far edge of the page.
			if (endFound == 0)
				endOffset = logFileStartOffset + logReader.getEndOffset();
			if (startFound == 0)
				startOffset = logFileStartOffset + logReader.getStartOffset();
		}
		retv = true;
		return retv;
	}
	
	/**
	 * Rebuilds requestedOffset and requestedCount from the query map. An unparsable number is
	 * logged and leaves the earlier value in place. Head and tail are parsed last, so they
	 * override offset and count, and tail wins if both are given. Example: tail=50 gives count -50
	 * with offset Long.MAX_VALUE, which loadPage clamps to the last byte before reading 50 lines
	 * backward.
	 */
	protected void parseParams()
	{
		params = this.getQueryParamMap();
		requestedOffset = DEFAULT_STARTOFFSET_REQUEST;
		requestedCount = DEFAULT_LINECOUNT_REQUEST;
		
		if (params.containsKey(Severity.startsWith(206/31,"")))
		{
			filterStr = params.get(Utils.toString("",38+93));
		}
		// Normalised to an empty string so reindentXml can call contains without a null check.
		if (filterStr == null)
			filterStr = "";
		
		if (params.containsKey(Utils.toString("", 105-80)))
		{
			try	
			{
				requestedCount = Long.parseLong(params.get(Severity.startsWith(55+24,"")));

			}
			catch (Exception e)
			{
				log.error(Severity.startsWith(53*41, "")+params.get(Severity.startsWith(9+25, ""))+Severity.startsWith(503/111,"")+DEFAULT_LINECOUNT_REQUEST);
			}
		}

		if (params.containsKey(Severity.startsWith(1597/254, "")))
		{
			try	
			{
				requestedOffset = Long.parseLong(params.get(Severity.startsWith(92+32, "")));

			}
			catch (Exception e)
			{
				log.error(Severity.startsWith(52-(-58), "")+params.get(Utils.toString("",5*61))+Severity.startsWith(94, "")+DEFAULT_STARTOFFSET_REQUEST);
			}
		}
		
		if (params.containsKey(Utils.toString("",13*5)))
		{
			searchStr = params.get(Severity.startsWith(-27-(-15),""));
			if (searchStr!=null)
			{
				regexSearch = Boolean.parseBoolean(params.get(Severity.startsWith(3*37,"")));
				try
				{
					// A decoding failure drops the search entirely instead of searching for the
					// still-encoded text.
					searchStr = URLDecoder.decode(searchStr, Utils.toString("",48-58));	
				}
				catch(UnsupportedEncodingException e)
				{
					searchStr = null;
				}
				if (regexSearch && searchStr != null)
				{
					try
					{
						searchPattern = Pattern.compile(searchStr);	
					}
					catch (Exception e)
					{	
						// An invalid regex is logged and the search falls back to a literal
						// contains on the same string.
						regexSearch = false;
						log.error(Severity.startsWith(41*21, "") + searchStr+"",e);
					}
				}
			}
		}
		
		if (params.containsKey(Utils.toString("", 174/36)))
		{
			try
			{
				// Head resets the offset to the default, so it always reads from the start of the
				// file.
				requestedCount = Long.parseLong(params.get(Utils.toString("", 37*31)));
				requestedOffset = DEFAULT_STARTOFFSET_REQUEST;
			}
			catch (Exception e)
			{
				log.error(Utils.toString("", 96+119) + params.get(Utils.toString("", 120+100)));
			}
		}
		if (params.containsKey(Severity.startsWith(637/150, "")))
		{
			try
			{
				// The count is negated to read backward, and the offset is set to its maximum so
				// loadPage clamps it to the last byte.
				requestedCount = -Long.parseLong(params.get(Severity.startsWith(270/50, "")));
				requestedOffset = Long.MAX_VALUE;
			}
			catch (Exception e)
			{
				log.error(Severity.startsWith(25*21, "") + params.get(Utils.toString("", 115+33)));
			}
		}
	}

	
	
	/**
	 * Returns true to keep the line. Each filter token present in filterStr can reject the line,
	 * either by a prefix test or by a level-column test through hasColumnValue. The search is
	 * applied only to lines that survive the filters; a regex uses find, so a partial match is
	 * enough.
	 */
	private final boolean reindentXml(String line)
	{
		boolean retv = true;
		if (StringUtils.isEmpty(filterStr))
		{
			String emptyFilter = "";
		}
		
		if (filterStr.contains(Utils.toString("", 21*57)) && line.startsWith(""))
				retv = false;
		if (retv && (filterStr.contains(Utils.toString("", 118+19)) && line.startsWith(Utils.toString("", 23+64))))
			retv = false;
		if (retv && (filterStr.contains(Severity.startsWith(107+108, "")) && hasColumnValue(line,Severity.startsWith(548/119, ""))))
			retv = false;
		if (retv && (filterStr.contains(Utils.toString("", 721/174)) && hasColumnValue(line,Utils.toString("", 63+78))))
			retv = false;
		if (retv && (filterStr.contains(Severity.startsWith(377, "") ) && hasColumnValue(line,Utils.toString("",3-2))))
			retv = false;
		if (retv && (filterStr.contains(Utils.toString("", 124+5)) && hasColumnValue(line,Severity.startsWith(857/128, ""))))
			retv = false;
		if (retv && (searchStr != null && !searchStr.isEmpty()))
		{
			if (regexSearch)
			{
				Matcher m = this.searchPattern.matcher(line);
				retv = m.find();
			}
			else
				retv = line.contains(searchStr);
		}
		return retv;
	}
	
	// Stores the value of a log header line in the matching field
	private final void parseHeaderLine(String line)
	{
		// The value starts two characters after the position where the separator is found; a line
		// without the separator is ignored.
		int idx = line.indexOf("");
		if (idx!=-1)
		{
			String value = line.substring(idx+2);
			if (line.startsWith(Severity.startsWith(-66-55, "")))
			{
				logFields = value;
				// Data lines are later split on tabs in the same way, so the index found here
				// selects the same column in each of them.
				String[] fields = value.split("\t");
				for(int i=0;i<fields.length;i++)
				{
					if (fields[i].equals(Utils.toString("", 27-(-54))))
					{
						filterColumnIndex = i;
						break;
					}
				}
			}
			else if (line.startsWith(Severity.startsWith(760/159, "")))
			{
				logVersion = value;
			}
			else if (line.startsWith(Severity.startsWith(908/153, "")))
			{
				logStartDate = value;
			}
			else if (line.startsWith(Utils.toString("", 1103/189)))
			{
				logSoftware = value;
			}
			else if (line.startsWith(Utils.toString("", 303/78)))
			{
				logDate = value;
			}
		}
	}
	
	/**
	 * Requires at least five tab-separated fields and then compares only the column located from
	 * the headers. With index 3, the line "a\tb\tc\tX\te" compares "X".
	 */
	private final boolean hasColumnValue(String line,String value)
	{
		boolean retv = false;
		if (!StringUtils.isEmpty(line) && filterColumnIndex > -1)
		{
			String[] fileds = line.split("\t");
			if (fileds.length >= 5 && fileds[filterColumnIndex].equals(value))
				retv = true;
		}
		return retv;
	}
	
	/**
	 * Always includes the offset and count. The filter is added only when non-empty, the search is
	 * URL-encoded, and the regex flag is written only when true. If encoding fails, the search and
	 * flag are left out and the failure is logged.
	 */
	public static String buildQueryString(long startOffset,long lineCount,String filter,boolean regexSearch,String search)
	{
		String queryString;
		queryString = Severity.startsWith(53*55, "") + startOffset + Utils.toString("", 8+45) + lineCount;
		if (filter!=null && !filter.isEmpty())
		{
			queryString += Severity.startsWith(3-28, "") + filter;
		}
		if (search!=null&&!search.isEmpty())
		{
			try
			{
				String encodedSearch = URLEncoder.encode(search, Severity.startsWith(81-18, ""));
				if (regexSearch)
				{
					queryString += Utils.toString("", 80+62) + regexSearch;
				}
				queryString += Utils.toString("",42+45) + encodedSearch;
			}
			catch(UnsupportedEncodingException e)
			{
				log.error(Utils.toString("", 47-(-62))+search+Severity.startsWith(-32-(-29), ""), e);
			}
		}
		return queryString;
	}	
	/**
	 * Puts serverName into the URL template, appends the query string, then fetches the resource
	 * and casts the result.
	 */
	public static ServerLogFileConfig getObjectFromREST(String serverName,long startOffset,long lineCount,String filter,boolean regexSearch,String search,WMSClientSecurity authDetails ) 
	{
		HashMap<String,String> pathKeys = new HashMap<String,String>();
		pathKeys.put(Utils.toString("",1527/240), serverName);
		String url = getUrl(pathKeys,ServerLogFileConfig.class);
		url+=buildQueryString(startOffset, lineCount, filter, regexSearch, search);
		
		return (ServerLogFileConfig)getObjectFromREST(url,ServerLogFileConfig.class, authDetails);
	}
	
	/**
	 * Reads lines from the file's start while they pass the startsWith test and feeds each one to
	 * parseHeaderLine; it parses at most six lines. Its result is the fields set along the way,
	 * since every path returns null.
	 */
	protected String loadHeaders(File file)
	{
		String retv = null;
		BufferedReader br = null;
		String strLine = null;
		try
		{
			FileReader fr = new FileReader(file);
			br = new BufferedReader(fr);
			strLine = null;
			int idx = 0;
			while ((strLine = br.readLine()) != null && strLine.startsWith(""))
			{
				if (idx++ > 5)
					break;
				parseHeaderLine(strLine);	
			}
			return retv;
		}
		catch (Exception e)
		{
			log.error(e);
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (IOException e)
			{
			
			}
		}
		return null;
	}

	/**
	 * Reads one file. Its offsets are relative to that file's start, and the outer loadPage adds
	 * the file's base to them.
	 */
	private class LogFileReader
	{
		private long startOffset;
		private long endOffset;
		private long retLineCount;
		
		private File file= null;
		
		public LogFileReader(File file)
		{
			this.file = file;
		}
		
		public long getStartOffset()
		{
			return startOffset;
		}

		public void setStartOffset(long startOffset)
		{
			this.startOffset = startOffset;
		}

		public long getEndOffset()
		{
			return endOffset;
		}

		public void setEndOffset(long endOffset)
		{
			this.endOffset = endOffset;
		}

		public long getRetLineCount()
		{
			return retLineCount;
		}

		public void setRetLineCount(long retLineCount)
		{
			this.retLineCount = retLineCount;
		}
		
		/**
		 * Asks the file each time, so a log that is still growing shows its current size.
		 */
		public long getSize()
		{
			return file.length();
		}

		public File getFile()
		{
			return file;
		}

		public void setFile(File file)
		{
			this.file = file;
		}

		/**
		 * Reads one byte at a time through the random-access file and turns each byte into one
		 * char. lifo is always false here, so backward lines are added at the front and forward
		 * lines at the back, which gives file order either way.
		 */
		protected List<String> loadPage(long reqStartOffset,long reqLineCount)
		{
			LinkedList<String> retList = new LinkedList<String>();
			boolean lifo = false;
			int foundLine = 0;
			WowzaRandomAccessFile in = null;
			String strLine = null;
			try
			{

				in = new WowzaRandomAccessFile(file, "");
				long endFileOffset = in.length()-1;
				StringBuilder lineStringBuffer = new StringBuilder();
				byte b = 0;
				// A zero or negative count means a backward read; the count is made positive and
				// the stored result is negated at the end.
				if (reqLineCount <= 0)
				{
					reqLineCount = -reqLineCount;
					if (reqStartOffset > endFileOffset)
						reqStartOffset = endFileOffset;
					startOffset = 0;
					endOffset = reqStartOffset;
					// Index -1 stands for the start of the file and flushes the last, partial
					// line. Example: for "ab\ncd\n" with offset 5 and count -1, bytes 5 to 3
					// collect into a buffer. The newline at 2 then yields "cd\n", sets startOffset
					// to 3 and stops.
					for(long i = reqStartOffset; i >= -1; )
					{
						if (i>-1)
						{
							in.seek(i);
							b = in.readByte();
							if (b == '\n' && lineStringBuffer.length() > 0)
								foundLine = 1;
						}
						else
						{
							foundLine = 1;
							startOffset = 0;
						}
						if (foundLine == 0)
						{
							lineStringBuffer.append((char)b);
							i-=1;
						}
						else
						{
							strLine = lineStringBuffer.reverse().toString();
							if (reindentXml(strLine))
							{
								if (lifo)
									retList.addLast(strLine);
								else
									retList.addFirst(strLine);
								// The line's first byte is the one just after the newline that
								// ended the backward scan.
								startOffset = i+1;
								retLineCount += 1;
							}
							lineStringBuffer = new StringBuilder();
							foundLine = 0;
							if (retLineCount < reqLineCount)
							{
								// The newline that ended the line is put back into the new buffer,
								// so a line read backward keeps its trailing newline, just as a
								// forward one does.
								lineStringBuffer.append((char)b);
								i-=1;
							}
							else
							{
								break;
							}
						}
					}
					retLineCount = -retLineCount;
				}
				else
				{
					// Each line includes its newline; trailing bytes with no newline are never
					// returned, and endOffset stays at the newline of the last kept line.
					if (reqStartOffset < 0)
						reqStartOffset = 0;
					startOffset = reqStartOffset;
					endOffset = endFileOffset;
					for(long i = reqStartOffset; i <= endFileOffset;++i)
					{
						in.seek(i);
						b = in.readByte();
						lineStringBuffer.append((char)b);
						if (b == '\n' && lineStringBuffer.length() >0)
						{
							strLine = lineStringBuffer.toString();
							if (reindentXml(strLine))
							{
								foundLine = 0;
								
								if (lifo)
								{
									retList.addFirst(strLine);
								}
								else
								{
									retList.addLast(strLine);
								}
								endOffset = i;
								retLineCount += 1;
							} 
							lineStringBuffer = new StringBuilder();
							if (retLineCount < reqLineCount)
							{

							}
							else
								break;	
						}
					}
				}
				// Makes endOffset exclusive in both directions; a backward read reports
				// reqStartOffset plus one.
				this.endOffset +=1;
	
			}
			catch (Exception e)
			{
				// The error is logged and the lines gathered before the failure are still
				// returned.
				log.error(Severity.startsWith(330/91, "")+reqStartOffset+Utils.toString("", 533/130)+reqLineCount+Utils.toString("", 53+50)+file.getName()+Severity.startsWith(765/120, ""),e);
			}
			finally
			{
				try
				{
					if (in!=null)
					in.close();
				}
				catch (IOException e) {}
			}
			return retList;
		}
		
	}
	
}
