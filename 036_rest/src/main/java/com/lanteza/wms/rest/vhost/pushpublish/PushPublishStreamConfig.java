/*
 * Models one push-publish source stream of a virtual host as a REST resource, stored as a single
 * line in a map file under that host's directory. Loading parses the JSON part of the line whose
 * key matches sourceStreamName into extraOptions, then moves each value belonging to a field
 * marked WMSJSONVariable into that field by reflection, so only unclaimed keys stay in the map.
 * Saving goes the other way: it reloads the stored options, overlays the annotated field values,
 * serialises the map with Jackson and rewrites the file with the matching line replaced or
 * appended. Deleting rewrites the file without the matching lines, and exists checks the stream
 * list loaded by PushPublishStreamsConfig.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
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

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

/**
 * With auto-detection turned off, Jackson maps only the fields marked JsonProperty, and unknown
 * JSON properties are ignored on read instead of failing the request.
 */
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SourceStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{

	/**
	 * Kept out of XStream output; besides the constructor and setter, it is overwritten from a
	 * request variable by getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Identity of the entry: compareTo, equals and the line matching in load, save and delete all
	 * use it. It has no WMSJSONVariable, so the reflective loops never copy it into the stored
	 * JSON.
	 */
	@JsonProperty("sourceStreamName")
    @XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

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
	 * Fields with hasDefault are written only when they differ from the annotation default, so
	 * each initialiser must equal its defaultBoolean or defaultInt for an untouched object to save
	 * as nothing.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name="akamai.sendToBackupServer", hasDefault=true, defaultBoolean=false)
	protected boolean akamai_sendToBackupServer=false;
	
	/**
	 * Unlike the other flags, this one defaults to true, so only false is ever written for it.
	 */
	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name="akamai.HDNetwork", hasDefault=true, defaultBoolean=true)
	protected boolean akamai_HDNetwork=true;
	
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
	protected boolean sendStreamCloseCommands=false;
	
	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name="sendOriginalTimecodes", hasDefault=true, defaultBoolean=false)
	protected boolean sendOriginalTimecodes=false;
	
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
	 * A value of 63 equals defaultInt and is never written; any other value, such as 30, is stored
	 * as the string "30".
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name="timeToLive", hasDefault=true, defaultInt=63)
	protected int timeToLive=63;

	/**
	 * Not annotated with WMSJSONVariable, so the reflective loops skip it; it carries the parsed
	 * JSON of the stream's line, and after loading only the keys no field claimed.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String,Object> extraOptions;
	
	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name="debugLog", hasDefault=true, defaultBoolean=false)
	protected boolean debugLog=false;
	
	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name="debugPackets", hasDefault=true, defaultBoolean=false)
	protected boolean debugPackets=false;
    
    /**
     * Leaves vhostName and sourceStreamName null until a setter or a request variable fills them;
     * it registers two key-map entries through the base class.
     */
    public PushPublishStreamConfig()
    {
    	addFieldForKeyMap(Severity.lastIndexOf(96 + 74, ""), "");
    	String sourceStreamKey = Utils.insert("", 894 / 224);
    	addFieldForKeyMap(sourceStreamKey, sourceStreamKey);
    }

    /**
     * initUrl is called only after both names have been placed in the string key map.
     */
    public PushPublishStreamConfig(String vhostName, String sourceStreamName)
    {
    	this.vhostName = vhostName;
    	this.sourceStreamName = sourceStreamName;
    	
    	this.addToStringKeyMap(Utils.insert("", 7 * 7), vhostName);
    	this.addToStringKeyMap(Severity.lastIndexOf(-15 - 39, ""), sourceStreamName);
    	
    	initUrl();
    	
    	addFieldForKeyMap(Severity.lastIndexOf(686 / 170, ""), "");
    	String sourceStreamKey = Utils.insert("", 1094 / 202);
    	addFieldForKeyMap(sourceStreamKey, sourceStreamKey);
    }
    
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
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

	public void setPort(String port) 
	{
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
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
     * Base initialisation runs first, then two values from the incoming request are copied into
     * the string key map.
     */
    @Override
    protected void doInit() throws ResourceException
    {
		super.doInit();
    	
    	addToStringKeyMapFromRequest(Severity.lastIndexOf(49 * 13, ""));
    	addToStringKeyMapFromRequest(Utils.insert("", 63 * 27));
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
	 * Has a side effect: vhostName is replaced by the request variable before the directory is
	 * looked up, so any value set earlier is lost. The result is the vhost directory followed by a
	 * fixed suffix.
	 */
	protected String getBaseDir() 
	{
		vhostName = getStringVariable(Severity.lastIndexOf(76 + 64, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		
		return vhostDir+Utils.insert("", 38 - -31);
	}

	/**
	 * Because it goes through getBaseDir, every call also refreshes vhostName from the request.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}
	
	/**
	 * True only when the stream list loads and at least one entry's id equals sourceStreamName; a
	 * failed load or a null list gives false. The loop keeps scanning after a match, which does
	 * not change the result.
	 */
	@Override
	protected boolean exists()
	{
		PushPublishStreamsConfig streams = new PushPublishStreamsConfig(vhostName);
		
		boolean success = streams.loadObject();

		if (success)
		{
			success = false;
			
			if (streams.getSourceStreams() != null)
			{
				for (ShortObject streamObj : streams.getSourceStreams())
				{
					if (streamObj.getId().equals(sourceStreamName))
					{
						success |= true;
					}
				}
			}
		}

		return success;
	}
	
	/**
	 * Returns true in every case; reflection or parse errors are only logged. Example: a stored
	 * line with {timeToLive:'30', debugLog:'true'} sets timeToLive to 30 and debugLog to true and
	 * removes both keys from extraOptions.
	 */
	@Override
	protected boolean loadObjectFromFile(String filePath)
	{
		loadExtraOptionsFromFile(filePath);
		
		try
		{
			Field[] declaredFields = this.getDeclaredFields();
			for (Field field : declaredFields)
			{
				WMSJSONVariable annotationJSON = field.getAnnotation(WMSJSONVariable.class);
				if (annotationJSON != null)
				{
					String variableName = annotationJSON.name();
					String rawFieldName = field.getName().replace("", "");
					if (variableName.isEmpty())
						variableName = rawFieldName;

					// The matching map key is found by PushPublishUtils, so it may differ from
					// variableName; the value is taken out of the map so it is not kept as an
					// extra option.
					String key = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), variableName);
					Object fieldJsonObj = null;
					
					if (key != null)
						fieldJsonObj = extraOptions.remove(key);
					
					if (fieldJsonObj != null)
					{
						// Jackson may yield Integer, Boolean or String values, so everything goes
						// through its string form and is parsed for the field type, e.g.
						// Boolean.TRUE becomes "true" and then true. Field types other than int,
						// long, String and boolean are left unset.
						String fieldValue = fieldJsonObj+""; //force a string
						
						if (field.getType() == int.class)
						{
							field.setInt(this, Integer.parseInt(fieldValue));
						}
						else if (field.getType() == long.class)
						{
							field.setLong(this, Long.parseLong(fieldValue));
						}
						else if (field.getType() == String.class)
						{
							field.set(this, fieldValue);
						}
						else if (field.getType() == boolean.class)
						{
							field.setBoolean(this, Boolean.parseBoolean(fieldValue));
						}
						
						// Also removes the exact variable name, in case the key matched above was
						// spelled differently.
						extraOptions.remove(variableName);
					}
					else
					{
						// A field with no stored value keeps its initialiser and is recorded as
						// missing.
						missingVariables.add(rawFieldName);
					}
				}
			}

			// An empty remainder becomes null, so no extra options are reported.
			if (extraOptions.size() == 0)
				extraOptions = null;
			
		}
		catch (Exception ex)
		{
			logException(Severity.lastIndexOf(-12 - 43, ""), ex);
		}

		return true;
	}

	/**
	 * Scans the whole file and skips blank lines and lines starting with '-' or '#'. When several
	 * lines match the stream, the last one wins. A missing file or any exception leaves
	 * extraOptions as it was, the exception only being logged.
	 */
	private void loadExtraOptionsFromFile(String filePath)
	{
		try
		{
			File configFile = new File(filePath);
			if (configFile.exists())
			{
				// The file's modification time in milliseconds, as text, serves as the object's
				// version.
				version = configFile.lastModified()+"";

				FileInputStream fstream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				String strLine;
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.length() == 0)
						continue;
					
					if (strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{
						continue;
					}

					String keyValue[] = strLine.split("");
					if (keyValue.length <= 1)
					{
						continue;
					}

					String optionKey = keyValue[0];
					
					if (optionKey.equals(sourceStreamName))
					{
						String jsonStr = keyValue[1];
						
						ObjectMapper mapper = new ObjectMapper();
						// Lets the stored JSON use relaxed syntax, such as {host:'a'} with an
						// unquoted name and single quotes.
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
						 
						extraOptions = mapper.readValue(jsonStr, HashMap.class);
					}
				}
				
				br.close();
			}
		}
		catch (Exception ex)
		{
			logException(Severity.lastIndexOf(5 * 23, ""), ex);
		}
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}

	/**
	 * Stores this source stream as one line of the map file, replacing an existing line for the same name.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is written, yet success is reported with a message.
		if (inTradeShowMode)
		{
			log.warn(Utils.insert("", 742 / 107) + filePath + Severity.lastIndexOf(22 + 99, ""));
			response.success = true;
			response.message = Utils.insert("", 1268 / 244);
			return response;    	
		}
		
		// Both names are refreshed from request variables, replacing any values set through
		// setters.
		vhostName = getStringVariable(Severity.lastIndexOf(25 * 11, ""));
		sourceStreamName = getStringVariable(Utils.insert("", 45 - -30));
		
		// A fresh map first, so a missing file or line still leaves an empty map; when a stored
		// line exists its options replace it, which keeps unknown keys through the save.
		extraOptions = new HashMap<String, Object>();
		loadExtraOptionsFromFile(filePath);
		extraOptions.remove(Utils.insert("", 513 / 99));
		ObjectMapper mapper = new ObjectMapper();
		
		try
		{
			Field[] declaredFields = this.getDeclaredFields();
			for (Field field : declaredFields)
			{
				WMSJSONVariable annotationJSON = field.getAnnotation(WMSJSONVariable.class);
				if (annotationJSON != null)
				{
					String fieldName = field.getName();
					String key = annotationJSON.name();
					if (key.isEmpty())
						key = fieldName;
					
					// When a save field list is given, only listed fields are overlaid; the others
					// keep whatever value was loaded from the file.
					if (saveFieldList != null && !saveFieldList.contains(fieldName))
						continue;

					String fieldJsonObj = null;
					
					if (field.get(this) != null)
						fieldJsonObj = field.get(this).toString();
					
					// Null and empty strings are skipped, so clearing a text field to "" does not
					// remove its stored value.
					if (fieldJsonObj == null || fieldJsonObj.isEmpty())
						continue;

					boolean includeInXML = false;
					
					if (!annotationJSON.hasDefault())
					{
						includeInXML = true;
					}
					else
					{
						// fields with a default are only written when they differ from it; other types are never written
						if (field.getType() == int.class)
						{
							// For example, timeToLive 63 is left out because it equals defaultInt,
							// while 30 is put into the map.
							includeInXML = annotationJSON.defaultInt() != field.getInt(this);
						}
						else if (field.getType() == boolean.class)
						{
							includeInXML = annotationJSON.defaultBoolean() != field.getBoolean(this);
						}
					}

					// Values are stored as strings from toString, which loadObjectFromFile parses
					// back by field type.
					if (includeInXML)
						extraOptions.put(key, fieldJsonObj);
				}
			}
			
			String saveToLine = sourceStreamName+""+mapper.writeValueAsString(extraOptions);

			String newline = System.getProperty(Utils.insert("", 40 + 97));
			String newFileContent = "";
			
			File configFile = new File(filePath);
			
			// A new file gets just the one line, with no trailing newline.
			if (!configFile.exists())
			{
				configFile.createNewFile();
				newFileContent = saveToLine;
			}
			else
			{
				String strLine;
				boolean found = false;

				FileInputStream fstream = new FileInputStream(filePath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				// Blank, comment and unparsed lines are copied through, but trimmed; every
				// matching line is replaced by the new one.
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.length() == 0)
					{
						newFileContent = newFileContent + strLine+newline;
						continue;
					}
					
					if (strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{
						newFileContent = newFileContent + strLine+newline;
						continue;
					}

					String keyValue[] = strLine.split("");
					if (keyValue.length <= 1)
					{
						newFileContent = newFileContent + strLine+newline;
						continue;
					}

					String optionKey = keyValue[0];
					
					if (optionKey.equals(sourceStreamName))
					{
						found = true;
						newFileContent = newFileContent + saveToLine+newline;
					}
					else
						newFileContent = newFileContent + strLine+newline;
				}
				
				br.close();

				// With no match, the line is appended after the last copied line, again without a
				// trailing newline.
				if (!found)
					newFileContent = newFileContent + saveToLine;
			}
			
			// The file is rewritten whole rather than appended to.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filePath), false));
			bw.write(newFileContent);
			bw.close();

			response.success = true;
		}
		catch (Exception ex)
		{
			// On failure the error is logged and the response is returned without success set.
			log.error(Utils.insert("", 12 + 122) + filePath, ex);
		}

		return response;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// Trade-show mode reports success without touching the file.
		if (inTradeShowMode)
		{
			logWarn(Severity.lastIndexOf(10 + 81, "") + sourceStreamName + Utils.insert("", 4 + 76));
			response.success = true;
			response.message = Utils.insert("", 49 - -46);
			return response;    	
		}

		// The whole read-modify-write holds readWriteLockObj, so another holder of that lock
		// cannot interleave with it.
		synchronized(readWriteLockObj)
		{
			try
			{
				String newline = System.getProperty(Utils.insert("", 4 + 97));
				String newFileContent = "";

				String strLine;

				// getFilename also refreshes vhostName from the request, here and again when the
				// file is written.
				FileInputStream fstream = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				while ((strLine = br.readLine()) != null)
				{
					strLine = strLine.trim();
					if (strLine.length() == 0)
					{
						newFileContent = newFileContent + strLine+newline;
						continue;
					}
					
					if (strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
					{
						newFileContent = newFileContent + strLine+newline;
						continue;
					}

					String keyValue[] = strLine.split("");
					if (keyValue.length <= 1)
					{
						newFileContent = newFileContent + strLine+newline;
						continue;
					}

					String optionKey = keyValue[0];
					
					// Every line whose key matches is dropped; all other lines are kept, trimmed.
					if (optionKey.equals(sourceStreamName))
						continue;
					else
						newFileContent = newFileContent + strLine+newline;
				}
				
				br.close();

				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				bw.write(newFileContent);
				bw.close();
				
				response.success = true;
			}
			catch (Exception ex)
			{
				// A missing file or an I/O error is logged here, and the response is returned
				// without success set.
				log.error(Utils.insert("", 8 - 51)+sourceStreamName, ex);
			}
		}
		
		return response;
	}

	/**
	 * Fills the class's REST location template from the two names and fetches the object through
	 * the base helper.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String sourceStreamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.lastIndexOf(5 + 125, ""), vhostName);
		params.put(Severity.lastIndexOf(55 * 49, ""), sourceStreamName);
		
		String restURL = getUrl(params, PushPublishStreamConfig.class);
		
		return (PushPublishStreamConfig) getObjectFromREST(restURL, PushPublishStreamConfig.class, clientSecurity);
	}

	/**
	 * Orders configs by source stream name; both names must be non-null or a NullPointerException
	 * is thrown.
	 */
	public int compareTo(PushPublishStreamConfig svrObj)
	{
		return this.sourceStreamName.compareTo(svrObj.sourceStreamName);
	}
	
	/**
	 * Equal to another config with the same name, or to a String equal to the name; a null
	 * argument throws NullPointerException at getClass.
	 */
	public boolean equals(Object svrObj)
	{
		if(svrObj.getClass() == PushPublishStreamConfig.class)
			return this.sourceStreamName.equals(((PushPublishStreamConfig)svrObj).sourceStreamName);
		else if(svrObj.getClass() == String.class)
			return this.sourceStreamName.equals((String)svrObj);
		else
			return false;
	}
}
