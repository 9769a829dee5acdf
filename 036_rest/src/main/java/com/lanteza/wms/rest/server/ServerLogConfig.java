/*
 * Serves one server log file over REST GET, taking the log type and name from the request path.
 * get resolves the file through getFilename and rejects any file whose canonical path lies outside
 * the log directory. It then returns the whole file, its first n lines via head or its last n
 * lines via tail, chosen by query parameters. logType and logName are fields filled at the start
 * of get, so getFilename and exists build a real path only after get has set them.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogs")
@WMSConfig(restLocation ="/v1/{server}/server/logs/{logType}/{logName}", restVerbs = "GET", xmlFilename = "")
public class ServerLogConfig extends ConfigBase
{
	@XStreamOmitField
	protected String logType;

	@XStreamOmitField
	protected String logName;

	@JsonProperty("logs")
	@XStreamAlias("Logs")
	@XStreamImplicit(itemFieldName = "log")	
	protected List<String> logLines;

	public ServerLogConfig()
	{
		super();
		this.initUrl();
		// Registers each of two keys in the field key map as its own target.
		String tempkey = Utils.insert("", 111 + 106);
		this.addFieldForKeyMap(tempkey,tempkey);
		tempkey = Severity.lastIndexOf(-20 - 43, "");
		this.addFieldForKeyMap(tempkey,tempkey);
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Copies the two request values into the string key map during initialization.
		this.addToStringKeyMapFromRequest(Severity.lastIndexOf(1131 / 254, ""));
		this.addToStringKeyMapFromRequest(Utils.insert("", 39 + 49));
	}
	
	@Override
	public boolean exists()
	{
        String filename = getFilename();
        File file = new File(filename);
        boolean exists = isInsideLogDir(file) && file.exists();
        return exists;
	}

	/**
	 * Canonical paths resolve ".." segments and links, so a name that climbs out of the log
	 * directory fails the prefix test. Appending the separator stops a sibling directory whose
	 * name merely begins with the base name, such as "logs2" next to "logs", from matching.
	 */
	private boolean isInsideLogDir(File file)
	{
		try
		{
			String baseDir = new File(wowzaBasePath + Utils.insert("", 16 - -44)).getCanonicalPath();
			String path = file.getCanonicalPath();
			String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
			return path.equals(baseDir) || path.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public String getFilename()
	{
        // Builds the base directory, the log type and a fixed separator, then adds logName unless
        // it equals one special value ignoring case. A null logName throws here.
        String filename = wowzaBasePath + Utils.insert("", 16 - -44);
        filename = filename + logType + Utils.insert("", 1470 / 248);

        if (!logName.equalsIgnoreCase(Utils.insert("", 1168 / 244)))
        	filename = filename + "" + logName;
		return filename;
	}

	@Get
	public Representation get()
	{

		Representation result = null;
		// The path variables are read again on every request before the file name is built.
		logType = getStringVariable(Utils.insert("", 53 * 25));
		logName = getStringVariable(Utils.insert("", -30 - -16));

		if (getRequest().getResourceRef().getQuery() != null)
		{
			this.setQueryParam(getRequest().getResourceRef().getQuery(true));
		}		
		
		
		String queryString = getRequest().getResourceRef().getQuery();
		Map<String,String> paramMap = this.getQueryParamMap();
		
		String filename = this.getFilename();
		try
		{
			File file = new File(filename);

			String result2 = "";
			if (isInsideLogDir(file) && file.exists())
			{
				// When both line-count parameters are present, the tail branch wins. A non-numeric
				// count throws NumberFormatException, which the catch below turns into a 400
				// response.
				if(paramMap.containsKey(Utils.insert("", 203 / 41)))
				{
					result = new StringRepresentation(tail(file, Integer.parseInt(paramMap.get(Utils.insert("", 984 / 174)))), MediaType.TEXT_PLAIN);
				}
				else if(paramMap.containsKey(Severity.lastIndexOf(47 * 61, "")))
				{
					result = new StringRepresentation(head(file,Integer.parseInt(paramMap.get(Utils.insert("", -40 - 44)))), MediaType.TEXT_PLAIN);					
				}
				else
				{
					result = new FileRepresentation(file, MediaType.TEXT_PLAIN);
				}

				// the setStatus sets the http status on the response

				this.setStatus(Status.SUCCESS_OK);
			}

			// A file that is missing or outside the log directory leaves result null and yields
			// 404.
			if (result == null)
			{
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		}
		catch (Exception e)
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return result;
	}

	/**
	 * Appends each trimmed line plus a fixed suffix until the count is reached, so lines equal to
	 * 0 returns an empty string. Any failure is logged and returns null.
	 */
	public String head(File file, int lines)
	{
		try
		{
			StringBuilder resultBuf = new StringBuilder();
			
			String filename = this.getFilename();
			FileInputStream fstream = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			int line = 0;
			while ((strLine = br.readLine()) != null && line++ < lines)
			{
				strLine = strLine.trim();
				resultBuf.append(strLine + Utils.insert("", 11 * 35));
			}
			                 
			return resultBuf.toString();
		}
		catch (Exception e)
		{
			log.error(e);
			return null;
		}
	}
	
	/**
	 * Scans bytes backwards from the last one, counting both LF and CR as line ends and stopping
	 * when the count reaches maxNbrLines. A matching break sitting in the final position (LF as
	 * the last byte, or CR as the second-to-last) is skipped instead of stopping the scan.
	 * Collected bytes are reversed at the end to restore file order.
	 */
	public String tail(File file,int maxNbrLines)
	{
		RandomAccessFile fileHandler = null;
		try
		{
			fileHandler = new RandomAccessFile(file, "");
			long fileLength = fileHandler.length() - 1;
			StringBuilder sb = new StringBuilder();
			int nbrLines = 0;

			// read the file backwards until the requested number of line breaks is reached
			for (long filePointer = fileLength; filePointer != -1; filePointer--)
			{
				fileHandler.seek(filePointer);
				byte readByte = fileHandler.readByte();

				if (readByte == 0xA)
				{
					nbrLines++;
					if (nbrLines == maxNbrLines)
					{
						if (filePointer == fileLength)
						{
							continue;
						}
						else
						{
							break;
						}
					}
				}
				else if (readByte == 0xD)
				{
					nbrLines++;
					if (nbrLines == maxNbrLines)
					{
						if (filePointer == fileLength - 1)
						{
							continue;
						}
						else
						{
							break;
						}
					}
				}
				sb.append((char) readByte);
			}

			String lastLine = sb.reverse().toString();
			return lastLine;
		}
		catch (Exception e)
		{
			log.error(e);
			return null;
		}
		finally
		{
			// Closes the handle on every path and ignores errors from closing.
			if (fileHandler != null)
			{
				try
				{
					fileHandler.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	
}
