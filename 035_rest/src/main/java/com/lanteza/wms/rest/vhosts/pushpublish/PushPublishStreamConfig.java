/*
 * Represents one source-stream entry of a virtual host's push-publish map as a REST resource,
 * stored as one line of a text map file. Each line that is not blank or a comment and that splits
 * into at least two parts holds a source stream name followed by a JSON object of options, and an
 * entry is addressed by its zero-based position among those lines, kept in index. Loading reads
 * the line at that position into sourceStreamName and extraOptions, then moves each option onto
 * the field whose WMSJSONVariable name matches it, leaving any unmatched keys in extraOptions.
 * Saving and deleting rewrite the whole file, replacing, appending or dropping the line at that
 * position. Instances compare and test equal by index alone.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is switched off for fields, getters, setters and creators, so only
 * members marked JsonProperty take part in JSON, and unknown incoming properties are ignored; the
 * REST path carries the vhost name and the entry index as placeholders.
 */
@JsonAutoDetect(fieldVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("PushPublishStream")
@WMSDescription(
		text = "VHost PushPublish Stream",
		get = "Retrieves the specified PushPublish Stream configuration",
		put = "Updates the specified PushPublish Stream configuration",
		post = "Adds the specified PushPublish Stream configuration",
		delete = "Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{index}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{
	/**
	 * Not written by XStream; getBaseDir and saveObjectToFile refill it from request variables, so
	 * it reflects the current request rather than construction.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * -1 means no position is assigned, and exists returns false for it; compareTo and equals rely
	 * only on this value.
	 */
	@JsonProperty("index")
	@XStreamAlias("Index")
	protected int index = -1;
	
	/**
	 * Has no WMSJSONVariable, so it is never an option key; it is stored as the first part of the
	 * map line and is filled by reindentXml.
	 */
	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;
	
	/**
	 * Each field with WMSJSONVariable is read from, and written back to, the JSON options of the
	 * map line under that annotation's name.
	 */
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name="profile")
	protected String profile;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name="streamName")
	protected String streamName;

	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name="host")
	protected String host;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name="port")
	protected String port;
	
	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name="application")
	protected String applicationName;
	
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name="applicationInstance")
	protected String applicationInstance;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name="userName")
	protected String userName;
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name="password")
	protected String password;
	
	@JsonProperty("akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name="akamai.network")
	protected String akamai_network;
	
	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name="akamai.streamId")
	protected String akamai_streamId;

	/**
	 * With hasDefault set, saveObjectToFile leaves the option out when the value equals
	 * defaultBoolean, so false here is never written.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name="akamai.sendToBackupServer", hasDefault=true, defaultBoolean=false)
	protected boolean akamai_sendToBackupServer = false;

	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name="akamai.HDNetwork", hasDefault=true, defaultBoolean=true)
	protected boolean akamai_HDNetwork = true;

	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name="akamai.hostId")
	protected String akamai_hostId;
	
	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name="akamai.eventName")
	protected String akamai_eventName;

	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name="adaptiveGroups")
	protected String adaptiveGroups;

	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name="cupertino.renditions")
	protected String cupertino_renditions;
	
	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name="sendStreamCloseCommands", hasDefault=true, defaultBoolean=false)
	protected boolean sendStreamCloseCommands = false;
	
	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name="sendOriginalTimecodes", hasDefault=true, defaultBoolean=false)
	protected boolean sendOriginalTimecodes = false;

	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name="originalTimecodeThreshold")
	protected String originalTimecodeThreshold;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name="videoPort")
	protected String videoPort;
	
	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name="audioPort")
	protected String audioPort;

	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name="streamWaitTimeout")
	protected String streamWaitTimeout;
	
	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name="rtpWrap")
	protected String rtpWrap;
	
	/**
	 * The default of 63 is not written on save; a value of 64 would be written as the option value
	 * "64".
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name="timeToLive", hasDefault=true, defaultInt=63)
	protected int timeToLive = 63;
	
	/**
	 * Holds the parsed options of the map line; after loading, only keys that no annotated field
	 * claimed remain, and an empty result becomes null.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;

	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name="debugLog", hasDefault=true, defaultBoolean=false)
	protected boolean debugLog = false;
	
	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name="debugPackets", hasDefault=true, defaultBoolean=false)
	protected boolean debugPackets = false;

	/**
	 * Registers two field keys with addFieldForKeyMap, each mapped to itself; the names come from
	 * Severity.startsWith.
	 */
	public PushPublishStreamConfig()
	{
		String firstFieldName = Severity.startsWith(-36 - 6, "");
		addFieldForKeyMap(firstFieldName, firstFieldName);
		String secondFieldName = Severity.startsWith(60 - 36, "");
		addFieldForKeyMap(secondFieldName, secondFieldName);
	}

	/**
	 * Puts the vhost name and the index, as text, into the string key map before initUrl runs, so
	 * both values are already present when it is called.
	 */
	public PushPublishStreamConfig(String vhostName, int index)
	{
		this.vhostName = vhostName;
		this.index = index;
		addToStringKeyMap(Utils.toString("", 64 + 93), vhostName);
		addToStringKeyMap(Severity.startsWith(805 / 122, ""), index+"");
		initUrl();
		String firstFieldName = Severity.startsWith(55 + 36, "");
		addFieldForKeyMap(firstFieldName, firstFieldName);
		String secondFieldName = Severity.startsWith(29 * 55, "");
		addFieldForKeyMap(secondFieldName, secondFieldName);
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String targetPublishStreamName)
	{
		this.profile = targetPublishStreamName;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getSourceStreamName()
	{
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String targetPort)
	{
		this.port = targetPort;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String targetUser)
	{
		this.userName = targetUser;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String targetPassword)
	{
		this.password = targetPassword;
	}

	public String getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}

	public String getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}

	public String getRtpWrap()
	{
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance()
	{
		return applicationInstance;
	}
	public void setApplicationInstance(String applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network()
	{
		return akamai_network;
	}
	public void setAkamai_network(String akamai_network)
	{
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId()
	{
		return akamai_streamId;
	}
	public void setAkamai_streamId(String akamai_streamId)
	{
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer()
	{
		return akamai_sendToBackupServer;
	}
	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer)
	{
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork()
	{
		return akamai_HDNetwork;
	}
	public void setAkamai_HDNetwork(boolean akamai_HDNetwork)
	{
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}
	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout()
	{
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout)
	{
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	public HashMap<String, Object> getExtraOptions()
	{
		return extraOptions;
	}
	public void setExtraOptions(HashMap<String, Object> extraOptions)
	{
		this.extraOptions = extraOptions;
	}
	public boolean isDebugLog()
	{
		return debugLog;
	}
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	public boolean isDebugPackets()
	{
		return debugPackets;
	}
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId()
	{
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId)
	{
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName()
	{
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName)
	{
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups()
	{
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups)
	{
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions()
	{
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions)
	{
		this.cupertino_renditions = cupertino_renditions;
	}


	/**
	 * After the base initialisation, copies two request values into the string key map so they can
	 * be read later as string variables.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", 106 - 30));
		addToStringKeyMapFromRequest(Utils.toString("", 372 / 93));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Overwrites the vhostName field from a request variable on every call, then appends a fixed
	 * suffix to that vhost's directory from VHostsConfig.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.startsWith(33 - -28, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		return baseDir+Utils.toString("", 55 * 41);
	}

	/**
	 * Calling this also refreshes vhostName, because getBaseDir does so before the file name from
	 * the WMSConfig annotation is appended.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir()+""+this.getXMLFilename();
	}
	
	
	/**
	 * Loads the vhost's list of source streams and reports whether any entry's id equals index as
	 * text; for example, index 2 matches an id of "2". An unset index, a failed load or a null
	 * list all give false.
	 */
	@Override
	protected boolean exists()
	{
		boolean exists = false;
		
		if (index != -1)
		{
			PushPublishStreamsConfig config = new PushPublishStreamsConfig(vhostName);
			exists = config.loadObject();
			if (exists)
			{
				exists = false;
				if (config.getSourceStreams() != null)
				{
					for(ShortObject target : config.getSourceStreams())
						exists |= target.getId().equals(index+"");
				}
			}
		}

		return exists;
	}

	/**
	 * Always returns true; reindentXml runs first to fill sourceStreamName and extraOptions, and
	 * any exception raised while mapping the fields is logged rather than propagated.
	 */
	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		Field[] fields;
		
		reindentXml(filename);

		try
		{
			fields = this.getDeclaredFields();
			for(Field f : fields)
			{
				Object valObj = null;
				WMSJSONVariable jsonvar = f.getAnnotation(WMSJSONVariable.class);
				if (jsonvar != null)
				{
					String key = jsonvar.name();
					// xkey, derived from the field name, serves as the fallback key and is the
					// name recorded in missingVariables when no option is found.
					String xkey = f.getName().replace("", "");
					if (key.isEmpty())
						key = xkey;

					// The stored key that PushPublishUtils.GetMapStringKey finds for key is
					// removed from the map, and its value is taken for this field.
					String jkey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), key);
					if (jkey != null)
						valObj = extraOptions.remove(jkey);
					if (valObj != null)
					{
						String val = valObj+"";
						// Values are converted through their text form, so the JSON number 64
						// becomes "64" and then 64, and "true" becomes true; field types other
						// than int, long, String and boolean are left unset, and a parse failure
						// ends the loop through the outer catch.
						if (f.getType() == int.class)
							f.setInt(this, Integer.parseInt(val));
						else if (f.getType() == long.class)
							f.setLong(this, Long.parseLong(val));
						else if (f.getType() == String.class)
							f.set(this, val);
						else if (f.getType() == boolean.class)
							f.setBoolean(this, Boolean.parseBoolean(val));
						
						// remove from hash so we know which vars are remaining
						extraOptions.remove(key);
					}
					else
						missingVariables.add(xkey);
				}
			}

			// Leftover options are kept for the client only when some exist; an empty map is
			// reported as null.
			if (extraOptions.size() == 0)
				extraOptions = null;
		}
		catch(Exception e)
		{
			logException(Utils.toString("", 527 / 105), e);
		}

		return true;
	}

	// Reads the map file entry at this index into sourceStreamName and extraOptions
	private final void reindentXml(String filename)
	{
		// Counts only data lines, so the count matches the entry's position rather than the line
		// number in the file.
		int count = 0;

		try
		{
			File file = new File(filename);
			if (file.exists())
			{
				// The file's modification time in milliseconds, as text, becomes the object's
				// version.
				version = file.lastModified()+"";

				FileInputStream fileInputStream = new FileInputStream(filename);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataInputStream));

				String strLine;
				while ((strLine = bufferedReader.readLine()) != null)
				{
					strLine = strLine.trim();
					// Blank lines and lines starting with '-' or '#' are skipped and are not
					// counted as entries.
					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
						continue;

					String[] data = strLine.split("");
					// Lines that split into fewer than two parts are skipped without advancing the
					// count.
					if(data.length > 1)
					{
						// position
						if (index != count++)
							continue;
						
						sourceStreamName = data[0];
						ObjectMapper mapper = new ObjectMapper();
						// Lenient parsing accepts unquoted field names and single-quoted strings
						// in the options part of the line.
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
						// If no line matches the index, sourceStreamName and extraOptions keep
						// their earlier values.
						extraOptions = mapper.readValue(data[1].replace("", ""), HashMap.class);
					}
				}
				bufferedReader.close();
			}
		}
		catch (Exception e)
		{
			// Read and parse errors are logged here and are not passed to the caller.
			logException(Utils.toString("", 973 / 227), e);
		}
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String fileName)
	{
		WMSResponse response = new WMSResponse();

		// In trade show mode the write is skipped, yet the response reports success.
		if (inTradeShowMode)
		{
			log.warn(Severity.startsWith(23 * 37, "") + fileName + Utils.toString("", -56 - 55));
			response.success = true;
			response.message = Severity.startsWith(-71 + 86, "");
			return response;
		}

		int count = 0;
		// The vhost name and index come from request variables; an index that is not a number
		// throws from Integer.valueOf before the try block is reached.
		vhostName = getStringVariable(Utils.toString("", 550 / 85));
		index = Integer.valueOf(getStringVariable(Severity.startsWith(-17 - 43, "")));
		// Starts from an empty map, which stays empty for a new position; for an existing line,
		// reindentXml replaces it with that line's options and also resets sourceStreamName to the
		// stored name, so unknown options survive the save.
		extraOptions = new HashMap<String, Object>();
		reindentXml(fileName);
		extraOptions.remove(Severity.startsWith(-39 - -58, ""));
		ObjectMapper objectMapper = new ObjectMapper();
		
		try
		{
			Field[] fields;
			fields = this.getDeclaredFields();
			for(Field f : fields)
			{
				Object valObj = null;
				WMSJSONVariable jsonvar = f.getAnnotation(WMSJSONVariable.class);
				if (jsonvar != null)
				{
					String xkey = f.getName();
					String key = jsonvar.name();
					if (key.isEmpty())
						key = xkey;

					// When saveFieldList is set, only the fields it names are written; when it is
					// null, every annotated field is considered.
					if (saveFieldList != null && !saveFieldList.contains(xkey))
						continue;
					
					String val = null;
					if (f.get(this) != null)
						val = f.get(this).toString();
					// Null or empty values are skipped, so any value already in extraOptions for
					// that key from the existing line stays in place.
					if (val == null || val.isEmpty())
						continue;

					// only save if the value is different than the default; other types with a default are not saved
					boolean save = !jsonvar.hasDefault();
					if (!save)
					{
						// For example, debugLog set to true differs from its default of false and
						// is written as "true".
						if (f.getType() == int.class)
							save = jsonvar.defaultInt() != f.getInt(this);
						else if (f.getType() == boolean.class)
							save = jsonvar.defaultBoolean() != f.getBoolean(this);
					}
					
					if (save)
						extraOptions.put(key, val);
				}
			}
			// Builds the replacement line as the source stream name followed by the options
			// serialised as JSON.
			String newIndex = sourceStreamName+""+objectMapper.writeValueAsString(extraOptions);
			
			// The separator placed after each kept line comes from a system property.
			String newLine = System.getProperty(Severity.startsWith(41 * 5, ""));
			String strLine;
			boolean found = false;
			String fileContents = "";

			File file = new File(fileName);
			// A new file holds only the new line, without a trailing separator.
			if (!file.exists())
			{
				file.createNewFile();
				fileContents = newIndex;
			}
			else
			{
				FileInputStream fileInputStream = new FileInputStream(fileName);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataInputStream));

				while ((strLine = bufferedReader.readLine()) != null)
				{
					strLine = strLine.trim();
					// Blank and comment lines are copied through unchanged apart from trimming,
					// and they do not advance the count.
					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
						;
					else
					{
						String[] data = strLine.split("");
						if(data.length > 1)
						{
							if (index == count++)
							{
								found = true;
								strLine = newIndex;
							}
						}
					}
						
					fileContents += strLine+newLine;
				}
				bufferedReader.close();
				
				// When no entry exists at that position, the line is appended; with three entries
				// and index 5, it becomes the fourth entry, so its position on reload is 3, not 5.
				if (!found)
					fileContents += newIndex;
			}

			// Opened with append set to false, so the rebuilt contents replace the whole file.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(fileName), false));
			bufferedWriter.write(fileContents);
			bufferedWriter.close();

			response.success = true;			
		}
		catch (Exception e)
		{
			// On failure, response.success stays false and the error is logged together with the
			// file name.
			log.error(Severity.startsWith(25 * 23, "") + fileName, e);
		}

		return response;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In trade show mode nothing is removed, yet the response reports success.
		if (inTradeShowMode)
		{
			logWarn(Severity.startsWith(1032 / 244, "") + sourceStreamName+ Severity.startsWith(767 / 157, ""));
			response.success = true;
			response.message = Severity.startsWith(7 * 3, "");
			return response;
		}

		// Deletes that synchronise on readWriteLockObj run one at a time, because the read and the
		// rewrite both happen inside the lock.
		synchronized (readWriteLockObj)
		{
			try
			{
				String newLine = System.getProperty(Severity.startsWith(9 + 82, ""));
				String strLine;
				String fileContents = "";
				
				// getFilename also refreshes vhostName from the request; a missing file throws
				// here, and the response then stays unsuccessful.
				FileInputStream fileInputStream = new FileInputStream(getFilename());
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataInputStream));
				int count = 0;
				while ((strLine = bufferedReader.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.length() == 0 || strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
						;
					else
					{
						String[] data = strLine.split("");
						if(data.length > 1)
						{
							// Dropping the matching line shifts later entries down by one;
							// deleting index 1 of the entries 0, 1 and 2 makes the old entry 2
							// become entry 1.
							if (index == count++)
								strLine = null;
						}
					}

					if (strLine == null)
						continue;
					
					fileContents += strLine+newLine;
				}
				bufferedReader.close();
	
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				bufferedWriter.write(fileContents);
				bufferedWriter.close();
				
				response.success = true;
			}
			catch (Exception e)
			{
				log.error(Severity.startsWith(547 / 121, "") + sourceStreamName, e);
			}
		}
		
		return response;
	}
	
	/**
	 * Fills a key map with the vhost name and the index as text, builds the resource URL from the
	 * class's REST location, and fetches the object through the base class using the given
	 * security settings.
	 */
	public static PushPublishStreamConfig getObjectFromREST(
			String vhostName, int index,
			WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.toString("", 22 + 91), vhostName);
		stringKeyMap.put(Utils.toString("", 48 - -49), index+"");
		return (PushPublishStreamConfig)PushPublishStreamConfig.getObjectFromREST(getUrl(stringKeyMap,PushPublishStreamConfig.class), PushPublishStreamConfig.class, security);
	}

	/**
	 * Orders configurations by ascending index.
	 */
	@Override
	public int compareTo(PushPublishStreamConfig target)
	{
		return Integer.valueOf(index).compareTo(target.index);
	}
	
	/**
	 * Equal to another configuration with the same index, or to an Integer holding that index; an
	 * object of any other class gives false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equals = false;
		if (obj.getClass() == PushPublishStreamConfig.class)
			equals = index == ((PushPublishStreamConfig)obj).index;
		else if (obj.getClass() == Integer.class)
			equals = index == ((Integer)obj).intValue();
		return equals;
	}
}
