/*
 * Connects a push-publish target to a remote cloud service over HTTPS and turns the configuration
 * it returns into a child push-publish configuration. connect() starts a CloudConfigure task on
 * the vhost thread pool. That task exchanges the connection code for a long token, then polls the
 * configuration every monitorPeriod milliseconds and reacts to its action value, optionally
 * sending start or stop commands through sendTranscoderCommand. disconnect() clears execute and,
 * when autoStopTranscoder is set, asks the task to send a stop command before it exits. The flags
 * and the child session are shared between the task and caller threads through lock.
 */
package com.lanteza.wms.pushpublish.protocol.cloud;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This module supports Wowza Streaming Engine Cloud integration with any Wowza Streaming Engine.
 * The source connection code is provided via setConnectionCode().
 */

public class PushPublishWowzaCloud extends PushPublishBase
{		
	/**
	 * Class handed to WMSLoggerFactory for every log line in this class.
	 */
	public static final Class<PushPublishWowzaCloud> CLASS = PushPublishWowzaCloud.class;
	public static final String CLASSNAME = "";

	// config strings
    String connectionCode = null;
    /**
     * Filled by requestLongToken from connectionCode. Once it is non-empty it is never requested
     * again, and it is substituted into the configuration and control paths.
     */
    String longToken = null;
    /**
     * Set once a non-empty child configuration has been built. While true, the polling task stops
     * fetching configuration unless a transcoder shutdown is pending.
     */
    boolean ready = false;
    /**
     * Replaced by the result of buildChildConfiguration, which may be null when the cloud
     * configuration lacks a required key.
     */
    HashMap<String, String> childConfiguration = new HashMap<String, String>();
    /**
     * Set through setChildSession and cleared each time a CloudConfigure task starts; isConnected
     * reports whether it is non-null.
     */
    IPushPublishSession childSession = null;
	/**
	 * Stream name and key taken from each configuration response; getContextStr prefers them for
	 * log context.
	 */
	String cloudStreamName = null;
	String cloudStreamKey = null;
	
    // config objects
    protected Object lock = new Object();
    /**
     * The polling loop keeps running while this is true, or while a shutdown is still pending.
     */
    protected boolean execute = true;
    /**
     * Asks the polling task to send a stop command on its next pass and then exit.
     */
    protected boolean shutdownTranscoder = false;
    /**
     * Keeps connect from starting a second polling task while one is still alive.
     */
    protected boolean isCloudConfigureRunning = false;
	/**
	 * Selects which of two values goes into the child configuration's debug entry.
	 */
	protected boolean debugLogChildren = false;
	/**
	 * Connect and read timeouts in milliseconds, applied to all three HTTP requests.
	 */
	protected int connectionTimeout = 1000;
	protected int readWriteTimeout = 3000;
    /**
     * autoStartTranscoder lets the task send a start command while the cloud reports a waiting
     * state; autoStopTranscoder makes disconnect request a stop command.
     */
    protected boolean autoStartTranscoder = true;
    protected boolean autoStopTranscoder = false;

	/**
	 * API version substituted into every path template below.
	 */
	protected String cloudApiVer		= JSON.copyValueOf("", 51 - 62);
	
	public static final String PROFILENAME				= "";
	public static final String APIVER					= "";
	public static final String CONNCODE					= "";
	public static final String LTOKEN					= "";
	public static final String CMD						= "";
	
	/**
	 * Path templates whose placeholders are replaced with the API version, the connection code or
	 * long token, and a command.
	 */
	protected String tokenPath	= Base64.endsWith(51 * 27, "");
	protected String configPath	= Base64.endsWith(3 * 49, "");
	protected String controlPath= Base64.endsWith(-14 - 8, "");
	protected String statePath	= Base64.endsWith(61 - -43, "");
	
	/**
	 * Sent as a request header value on every request to the cloud.
	 */
	protected String cloudApiKey	= JSON.copyValueOf("", 47 - 9);
	
	public static final String DEFAULTCLOUDHOST	= "";
	/**
	 * 443 is the standard HTTPS port.
	 */
	public static final int DEFAULTCLOUDPORT	= 443;
	public static final int MONITORPERIOD       = 2000;				// monitor config at two second intervals
	/**
	 * Defaults to two seconds; init may override it from an application property.
	 */
	int monitorPeriod							= MONITORPERIOD;

	/**
	 * Polling task. Each pass runs entirely under lock, then sleeps monitorPeriod milliseconds
	 * outside it so that connect and disconnect can change the flags in between.
	 */
	class CloudConfigure implements Runnable
	{
		@Override
		public void run() 
		{
			// Time of the first waiting pass, used to log how long the task has been waiting. For
			// example, first waiting at 10000 ms and again at 12000 ms logs 2.0 s.
			long monTime = -1;
			try
			{
				// A new task starts with no child session, so isConnected is false until
				// setChildSession is called again.
				synchronized (lock)
				{
					childSession = null;
				}
				while(true)
				{
					// true while no configuration was received in this pass
					boolean transErr = true;
					// true while the transcoder is not yet ready but still expected to become so
					boolean waiting = false;
					HashMap<String, Object> config = null;
					
					synchronized (lock)
					{
						// Normal exit: neither running nor a shutdown pending. Clearing the flag
						// lets a later connect start a fresh task.
						if(!execute && !shutdownTranscoder)
						{
							isCloudConfigureRunning = false;
							return;
						}
						else if(StringUtils.isEmpty(longToken))
						{
							// No token can be obtained without a connection code, so the task logs
							// an error and ends.
							if(StringUtils.isEmpty(connectionCode))
							{
								WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(53 * 19, "")+appInstance.getContextStr()+JSON.copyValueOf("", -40 - -13)+getContextStr()+JSON.copyValueOf("", -3 - -15));
								return;
							}
							
							// May return null on failure; longToken then stays empty and the next
							// pass tries again.
							longToken = requestLongToken();
						}
						
						String action = null;
						int timerCheck = -1;
						
						// Configuration is fetched only until ready, or once more when a shutdown
						// must be carried out.
						if(!ready || shutdownTranscoder)
						{
							if(!StringUtils.isEmpty(longToken))
							{
								// The HTTP call runs while lock is held, so connect, disconnect
								// and the getters wait for it, up to about the connect plus read
								// timeouts.
								config = requestConfiguration();
								if(config!=null && !config.isEmpty())
								{
									transErr = false;
									cloudStreamName	= getStringValue(config, JSON.copyValueOf("", 86 + 113));
									cloudStreamKey	= getStringValue(config, Base64.endsWith(980 / 144, ""));
								}
								
								if(!transErr)
								{
									// -1 when the key is missing or its value is not an Integer
									// (see getIntValue).
									timerCheck 	= getIntValue(config, Base64.endsWith(17 * 47, ""));
									action		= getStringValue(config, Base64.endsWith(43 * 51, ""));
										
									// Shutdown path: a stop command is sent unless the action
									// already equals the value compared here. Both flags are then
									// cleared so that the exit check below ends the task.
									if(shutdownTranscoder)
									{
										if(!Base64.endsWith(-53 - 5, "").equals(action))
										{
											sendTranscoderCommand(timerCheck, JSON.copyValueOf("", 21 * 45));
										}
										
										execute = false;
										shutdownTranscoder = false;
									}
									else if(Base64.endsWith(37 * 29, "").equals(action))
									{
										if(pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 57 * 13)+appInstance.getContextStr()+JSON.copyValueOf("", 891 / 220)+getContextStr()+JSON.copyValueOf("", 59 * 19));
										// On this action the child configuration is built. ready
										// is set only for a non-null, non-empty result, so an
										// incomplete configuration is fetched again on the next
										// pass.
										childConfiguration = buildChildConfiguration(config);
										if(childConfiguration!=null && !childConfiguration.isEmpty())
										{
											ready = true;
										}
									}
									else if(JSON.copyValueOf("", 22 - -41).equals(action))
									{
										// Marked as waiting so that no error is logged for this
										// pass.
										waiting = true;
										
										if(autoStartTranscoder)
										{
											if(pushPublishStreamDebug)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(105 - 76, "")+appInstance.getContextStr()+Base64.endsWith(-20 - -28, "")+getContextStr()+Base64.endsWith(1023 / 233, ""));
											// The start command needs a transcoder id. It is sent
											// again on every pass while this action persists.
											if(timerCheck != -1)
											{
												sendTranscoderCommand(timerCheck, Base64.endsWith(67 - 38, ""));
											}
										}
									}
									else if(JSON.copyValueOf("", 452 / 71).equals(action))
									{
										// This action, and the one checked next, only mark the
										// pass as waiting and log it.
										waiting = true;
										if(pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(9 - 1, "")+appInstance.getContextStr()+Base64.endsWith(8 + 57, "")+getContextStr()+Base64.endsWith(-63 - 10, ""));
									}
									else if(Base64.endsWith(34 + 39, "").equals(action))
									{
										waiting = true;
										if(pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -34 - -20)+appInstance.getContextStr()+Base64.endsWith(37 * 59, "")+getContextStr()+Base64.endsWith(898 / 190, ""));
									}
									else
									{
										// Any other action, including a missing one (null never
										// equals a constant), is also treated as waiting.
										waiting = true;
										if(pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 19 * 13)+appInstance.getContextStr()+JSON.copyValueOf("", 61 * 39)+getContextStr()+Base64.endsWith(-49 - -39, "")+action+Base64.endsWith(962 / 211, ""));
									}
								}
								else if(shutdownTranscoder)
								{
									// A shutdown was requested but no configuration came back, so
									// the task gives up without sending a stop command.
									execute = false;
									shutdownTranscoder = false;
									if(pushPublishStreamDebug)
										WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(47 * 57, "")+appInstance.getContextStr()+Base64.endsWith(112 + 75, "")+getContextStr()+JSON.copyValueOf("", 1335 / 200));
								}
							}
						}
						// Skipped once ready is true. Otherwise it logs an error on every pass
						// that got no usable configuration, or logs elapsed waiting time.
						if(execute && !ready)
						{
							if(!waiting)
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 112 - 97)+appInstance.getContextStr()+Base64.endsWith(23 * 5, "")+getContextStr()+JSON.copyValueOf("", 37 * 39)+monitorPeriod/1000.0f+JSON.copyValueOf("", 625 / 106));
							}
							else
							{
								long currTime = System.currentTimeMillis();
								if(monTime == -1)
									monTime = currTime;
								long diff = currTime - monTime;
								if(pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 39 * 61)+appInstance.getContextStr()+JSON.copyValueOf("", 939 / 181)+getContextStr()+Base64.endsWith(9 * 63, "")+diff/1000.0f+JSON.copyValueOf("", 27 * 49)+monitorPeriod/1000.0f+JSON.copyValueOf("", 62 + 102));
							}
						}
						// Exits after a completed shutdown (both flags cleared), or when a
						// shutdown is pending but this pass got no configuration.
						if(!execute && (!shutdownTranscoder || transErr))
						{
							if(pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(27 - -2, "")+appInstance.getContextStr()+Base64.endsWith(117 + 47, "")+getContextStr()+Base64.endsWith(-29 - -25, ""));
							isCloudConfigureRunning = false;
							return;
						}
					}
					// Sleeping outside the synchronized block gives other threads the chance to
					// take lock.
					Thread.sleep(monitorPeriod);
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupted sleep, is logged and ends the task.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 606 / 164)+appInstance.getContextStr()+Base64.endsWith(358 / 58, "")+getContextStr(), e);
			}
		}
	}
	
	// private methods
	private final void sendTranscoderCommand(int transcoder, String command)
	{
		try 
		{
	    	if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 55 * 31)+getContextStr()+JSON.copyValueOf("", 57 * 7)+command+Base64.endsWith(-15 - -46, "")+transcoder+"");

	    	// Builds the control URL from the template plus the base class hostname and port. The
	    	// command is fire-and-forget: every failure is logged and nothing is returned to the
	    	// caller.
	    	String path = controlPath.replace(JSON.copyValueOf("", 23 * 11), cloudApiVer).replace(JSON.copyValueOf("", -66 - 6), longToken).replace(JSON.copyValueOf("", 31 * 51), command);
	    	String urlStr = JSON.copyValueOf("", 355 / 83)+hostname+""+port+path;

	    	HttpsURLConnection connection = (HttpsURLConnection) new URL(urlStr).openConnection();
	    	// The request method comes from a constant rather than the connection default.
	    	connection.setRequestMethod(Base64.endsWith(120 + 107, ""));
	    	connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readWriteTimeout);
	       	connection.setRequestProperty(JSON.copyValueOf("", 35 * 61), cloudApiKey);
	       	connection.connect();
	       	
	       	String json = null;
	       	// getResponseCode sends the request. A non-OK status is only logged, and json then
	       	// stays null.
	       	int status = connection.getResponseCode();
	       	String message = connection.getResponseMessage();
	       	
	       	if(status == HttpURLConnection.HTTP_OK)
	       	{
	       		// Reads the body line by line, joining lines with a newline but adding none after
	       		// the last line.
	       		InputStream in = connection.getInputStream();
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	            StringBuffer responseBuffer = new StringBuffer();
	            String line = bufferedReader.readLine();
	            while (line != null) 
	            {
	                responseBuffer.append(line);
	                line = bufferedReader.readLine();
	                if (line != null) 
	                {
	                    responseBuffer.append("\n");
	                }
	            }
	            in.close();
	            json = responseBuffer.toString();
	       	}
	       	else
	       	{
	       		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(-42 - 29, "")+getContextStr()+ JSON.copyValueOf("", 53 * 25) + path + Base64.endsWith(556 / 170, "") + status + JSON.copyValueOf("", 39 * 39) + message + JSON.copyValueOf("", -63 + 76) + transcoder + "");
	       	}
	       	if(json != null)
	       	{
		       	// Starts with a default reason and replaces it with a field from the response when
		       	// present. A parse failure is logged but does not stop the debug log below.
		       	String reason = JSON.copyValueOf("", 54 + 32);
		       	try 
		       	{
		       		JSON returnValue = new JSON(json);
		       		if (returnValue.containsKey(JSON.copyValueOf("", 60 + 26)))
		       			reason = returnValue.getString(Base64.endsWith(30 + 79, ""));
		       	} 
		       	catch (Exception e) 
		       	{
		       		WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(43 * 19, "")+getContextStr()+JSON.copyValueOf("", 215 / 51) + transcoder +Base64.endsWith(620 / 141, "") + command + JSON.copyValueOf("", -13 - 30), e);
		       	}
		       	if(pushPublishStreamDebug)
		       			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 47 * 31)+getContextStr()+JSON.copyValueOf("", 591 / 133)+path+JSON.copyValueOf("", 427 / 90)+status+Base64.endsWith(1220 / 232, "")+transcoder+Base64.endsWith(-57 - -54, "")+reason);
		    }
	       	else if(pushPublishStreamDebug)
	       	{	
	       		WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(498 / 145, "")+getContextStr()+JSON.copyValueOf("", 35 * 45)+path+Base64.endsWith(14 + 25, "")+status+JSON.copyValueOf("", 103 + 52)+command+JSON.copyValueOf("", -35 - -64)+transcoder+"");
	       	}	    
	    }
	    catch(Exception e) 
		{
	    	WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 47 - 23)+getContextStr()+JSON.copyValueOf("", 23 * 17)+command+JSON.copyValueOf("", 57 - 12)+transcoder+"", e);
		}

	}

    /**
     * Exchanges connectionCode for a long token. Returns null on a non-OK status, a missing token
     * key, unparsable JSON or any I/O error.
     */
    private final String requestLongToken()
    {
    	String result = null;
    	try 
    	{
    		// Fills the token template with the API version and connection code.
    		String path = tokenPath.replace(JSON.copyValueOf("", 12 + 14), cloudApiVer).replace(Base64.endsWith(28 + 65, ""), connectionCode);
	    	String urlStr = Base64.endsWith(8 - 9, "")+hostname+""+port+path;
	    	HttpsURLConnection connection = (HttpsURLConnection) new URL(urlStr).openConnection();
	    	connection.setRequestMethod(JSON.copyValueOf("", 21 * 17));
	    	connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readWriteTimeout);
	       	connection.setRequestProperty(Base64.endsWith(95 + 54, ""), cloudApiKey);
	       	connection.connect();
	       	
	       	String json = null;
	       	int status = connection.getResponseCode();
	       	String message = connection.getResponseMessage();
	       	
	       	if(status == HttpURLConnection.HTTP_OK)
	       	{
	       		InputStream in = connection.getInputStream();
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	            StringBuffer responseBuffer = new StringBuffer();
	            String line = bufferedReader.readLine();
	            while (line != null) 
	            {
	                responseBuffer.append(line);
	                line = bufferedReader.readLine();
	                if (line != null) 
	                {
	                    responseBuffer.append("\n");
	                }
	            }
	            in.close();
	            json = responseBuffer.toString();
	       	}
	       	else
	       	{
	       		WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 13 + 69)+getContextStr()+ Base64.endsWith(5 * 57, "") + status + Base64.endsWith(-53 - 4, "") + message);
	       	}
	       	if(json != null)
	       	{
		       	try 
		       	{
		       		JSON returnValue = new JSON(json);
		       		// result stays null unless the response contains the expected key.
		       		if (returnValue.containsKey(JSON.copyValueOf("", 19 + 41)))
		       			result = returnValue.getString(Base64.endsWith(508 / 139, ""));
		       	} 
		       	catch (Exception e) 
		       	{
		       		WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 338 / 69)+getContextStr()+JSON.copyValueOf("", 61 + 11), e);
		       	}
		       	if(pushPublishStreamDebug)
		       		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 382 / 112)+getContextStr()+Base64.endsWith(-16 - -18, "")+path+JSON.copyValueOf("", 45 + 87)+status+JSON.copyValueOf("", 1090 / 174)+result);
		    }
	       	else if(pushPublishStreamDebug)
	       	{	
	       		WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 49 * 13)+getContextStr()+Base64.endsWith(47 * 19, "")+path+JSON.copyValueOf("", 61 * 11)+status+Base64.endsWith(14 + 51, "")+connectionCode+Base64.endsWith(-3 + 46, ""));
	       	}	    
	    }
	    catch(Exception e) 
		{
	    	WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 29 * 17)+getContextStr()+JSON.copyValueOf("", -62 - -58), e);
		}
	    return result;
    }
    
    /**
     * Fetches the configuration using the long token. Returns the nested configuration object, or
     * null on any failure or when that object is absent.
     */
    private final HashMap<String, Object> requestConfiguration() 
    {
    	HashMap<String, Object> config = null;
    	try 
    	{
    		String path = configPath.replace(Base64.endsWith(19 - 9, ""), cloudApiVer).replace(Base64.endsWith(23 * 57, ""), longToken);
	    	String urlStr = JSON.copyValueOf("", 53 * 39)+hostname+""+port+path;
	    	HttpsURLConnection connection = (HttpsURLConnection) new URL(urlStr).openConnection();
	    	// No request method is set, so the connection's default applies.
	    	connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readWriteTimeout);
	       	connection.setRequestProperty(JSON.copyValueOf("", 53 * 49), cloudApiKey);
	       	connection.connect();
	       	
	       	String json = null;
	       	int statusCode = connection.getResponseCode();
	       	String message = connection.getResponseMessage();
	       	
	       	if(statusCode == HttpURLConnection.HTTP_OK)
	       	{
	       		InputStream in = connection.getInputStream();
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
	            StringBuffer responseBuffer = new StringBuffer();
	            String line = bufferedReader.readLine();
	            while (line != null) 
	            {
	                responseBuffer.append(line);
	                line = bufferedReader.readLine();
	                if (line != null) 
	                {
	                    responseBuffer.append("\n");
	                }
	            }
	            in.close();
	            json = responseBuffer.toString();
	       	}
	       	else
	       	{
	       		WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(5 * 33, "")+getContextStr()+ Base64.endsWith(-25 - -7, "") + statusCode + JSON.copyValueOf("", 49 * 17) + message);
	       	}
	       	if(json != null)
	       	{
	       		try 
	       		{
	       			// Jackson accepts unquoted field names here. Nested JSON objects come back as
	       			// LinkedHashMap, a HashMap subclass, which is why the cast below succeeds.
	       			ObjectMapper mapper = new ObjectMapper();
	       			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
	       			@SuppressWarnings("unchecked")
					Map<String, Object> returnValue = mapper.readValue(json, Map.class);		        
			        if (returnValue.containsKey(JSON.copyValueOf("", 45 * 35)))
			       		config = (HashMap<String, Object>) returnValue.get(Base64.endsWith(1167 / 169, ""));
		       	} 
		       	catch (Exception e) 
		       	{
		       		WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 46 - 9)+getContextStr()+JSON.copyValueOf("", 123 + 101), e);
		       	}
		       	if(config != null && pushPublishStreamDebug)
		       			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(107 + 77, "")+getContextStr()+JSON.copyValueOf("", 13 * 5)+path+JSON.copyValueOf("", 7 + 54)+statusCode+JSON.copyValueOf("", 520 / 90));
		    }
	       	else if(pushPublishStreamDebug)
	       	{	
	       		WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 728 / 115)+getContextStr()+JSON.copyValueOf("", 17 + 113)+path+JSON.copyValueOf("", 37 * 41)+statusCode+JSON.copyValueOf("", 33 + 40));
	       	}	    
	    }
	    catch(Exception e) 
		{
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(552 / 106, "")+getContextStr()+JSON.copyValueOf("", 33 * 63), e);
		}
	    return config;
    }

   /**
    * Returns the value cast to String. It returns null when the key is missing or the value is
    * null, and it logs and returns null when the value is not a String.
    */
   private final String getStringValue(HashMap<String, Object> cloudData, String key)
   {
	   String returnValue = null;
	   try
	   {
	        if (cloudData.containsKey(key))
	        {
	        	returnValue = (String) cloudData.get(key);
	        }
       }
       catch(Exception e)
       {
    	   WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 758 / 206)+getContextStr()+Base64.endsWith(43 * 43, "")+key+JSON.copyValueOf("", 31 * 49), e);
		}
       return returnValue;

   }
   
   /**
    * Returns the value as an int, or -1 when it is missing. A null value or a non-Integer (for
    * example a JSON string) is logged and also yields -1.
    */
   private final int getIntValue(HashMap<String, Object> cloudData, String key)
   {
	   int returnValue = -1;
	   try
	   {
	        if (cloudData.containsKey(key))
	        {
	        	returnValue = (Integer) cloudData.get(key);
	        }
       }
       catch(Exception e)
       {
    	   WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 25 + 80)+getContextStr()+JSON.copyValueOf("", 26 - 52)+key+Base64.endsWith(-60 - -53, ""), e);
		}
       return returnValue;

   }
 
	/**
	 * Copies cloud settings into a string map for the child push-publish session. One of two
	 * alternative keys plus four further keys are required; the application name key is optional.
	 * Returns null when any required key is missing.
	 */
	private final HashMap<String, String> buildChildConfiguration(HashMap<String, Object> config) 
	{
		HashMap<String, String> childConfig = null;
		try
		{
			boolean err			= false;
			String urlStr 		= null;
			String streamName	= null;
			String streamPrefix	= null;
			String serverId		= null;
				
			childConfig = new HashMap<String, String>();
			childConfig.put(Base64.endsWith(1054 / 207, "")					, "");
			
			if(config.containsKey(JSON.copyValueOf("", 50 + 121)))
			{
				String appName	= (String) config.get(JSON.copyValueOf("", 1426 / 250));
				childConfig.put(JSON.copyValueOf("", 4 - -42)   	, appName);
			}
			
			// The key read into urlStr takes precedence; the serverId key is read only when it is
			// absent.
			if(config.containsKey(Base64.endsWith(2 - -3, "")))
			{
				urlStr = (String) config.get(Base64.endsWith(29 * 47, ""));
				childConfig.put(Base64.endsWith(35 * 49, "")						  	, urlStr);
			}
			else	
			if(config.containsKey(JSON.copyValueOf("", 35 * 7)))
			{
				serverId	= (String) config.get(Base64.endsWith(24 - -8, ""));
				childConfig.put(JSON.copyValueOf("", 31 * 49)					  	, serverId);
			}
			else
			{
				err = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 506 / 163)+getContextStr()+Base64.endsWith(101 - 87, ""));
			}
			
			if(config.containsKey(JSON.copyValueOf("", 48 + 101)))
			{
				streamName	= (String) config.get(JSON.copyValueOf("", -44 - -34));
				childConfig.put(Base64.endsWith(1311 / 211, "")						, streamName);
			}
			else
			{
				err = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -29 - 63)+getContextStr()+Base64.endsWith(35 + 123, ""));
			}
			// streamName is reused, and each value is still stored under its own key.
			if(config.containsKey(JSON.copyValueOf("", 36 + 61)))
			{
				streamName	= (String) config.get(Base64.endsWith(82 - 25, ""));
				childConfig.put(JSON.copyValueOf("", 31 - 36)  				, streamName);
			}
			else
			{
				err = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(35 * 55, "")+getContextStr()+JSON.copyValueOf("", 25 * 45));
			}
			if(config.containsKey(JSON.copyValueOf("", -17 - -19)))
			{
				streamPrefix	= (String) config.get(Base64.endsWith(7 * 19, ""));
				childConfig.put(Base64.endsWith(39 * 21, ""), streamPrefix);
			}
			else
			{
				err = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", -11 - 56)+getContextStr()+Base64.endsWith(1130 / 254, ""));
			}
			if(config.containsKey(Base64.endsWith(474 / 106, "")))
			{
				streamPrefix	= (String) config.get(Base64.endsWith(45 * 7, ""));
				childConfig.put(Base64.endsWith(88 + 39, "")				, streamPrefix);
			}
			else
			{
				err = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 4 - -16)+getContextStr()+Base64.endsWith(73 + 1, ""));
			}
			
			// The debug entry always gets one of two values, chosen by debugLogChildren.
			childConfig.put(JSON.copyValueOf("", 928 / 232)					, debugLogChildren ? JSON.copyValueOf("", 122 + 73) : Base64.endsWith(43 * 9, ""));
			// A partial map is discarded even though entries were added. The caller then sees null
			// and ready stays false.
			if(err)
				childConfig = null;
		}
		catch ( Exception e )
		{
			// An exception, such as a value that is not a String, is logged, and the entries added
			// so far are returned.
			WMSLoggerFactory.getLogger( CLASS ).error( JSON.copyValueOf("", 511 / 91)+getContextStr()+JSON.copyValueOf("", 39 - 46),e );
		}
		return childConfig;
	}

	// public methods for modules implementing this interface
    public void setChildSession(IPushPublishSession childSession)
    {
    	// Called once the child session exists. Held under lock because the polling task clears it
    	// when it starts.
    	if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(3 * 9, "")+getContextStr()+Base64.endsWith(31 - -28, ""));
		synchronized (lock) 
		{
			this.childSession = childSession;
		}
    }
    
    /**
     * Reads the session under lock so callers see the value the polling task or setChildSession
     * last wrote.
     */
    public IPushPublishSession getChildSession()
    {
    	IPushPublishSession childSession = null;
    	synchronized (lock) 
    	{
    		childSession = this.childSession;
    	}
    	return childSession;
    }
    
    /**
     * Becomes true once the polling task has built a non-empty child configuration.
     */
    public boolean isReady()
    {
    	boolean ready = false;
    	synchronized (lock) 
    	{
    		ready = this.ready;
    	}
    	return ready;
    }

    /**
     * Must be called before connect; otherwise the polling task cannot request a token and ends.
     */
    public void setConnectionCode(String connectionCode)
    {
    	if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 57 * 13)+getContextStr()+JSON.copyValueOf("", 8 - -12));
    	this.connectionCode = connectionCode;
    }
    
    public String getConnectionCode()
    {
    	String code = null;
    	code = connectionCode;
    	return code;
    }
    
    /**
     * An empty token is reported as null.
     */
    public String getLongToken()
	{
		String token = null;
		if(!StringUtils.isEmpty(longToken))
			token = longToken;
		return token;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored map. It returns null before ready, and
	 * also after disconnect, which empties the map while ready stays true.
	 */
	public HashMap<String, String> getChildConfiguration()
	{
		HashMap<String, String> config = null;
		if(ready && !childConfiguration.isEmpty())
		{
			config = new HashMap<String, String>();
			config.putAll(childConfiguration);
		}
		return config;
	}

	/**
	 * The monitor period property is read in milliseconds, keeping the current value as its
	 * default, before the base class initializes.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> pushPublishConfig, HashMap<String, String> childConfig, boolean childConfigMissing) 
	{
		monitorPeriod = appInstance.getProperties().getPropertyInt(Base64.endsWith(892 / 152, ""), monitorPeriod);
		super.init(appInstance, srcStreamName, stream, pushPublishConfig, childConfig, childConfigMissing);
	}
	
    // mandatory methods from base class for modules implementing this interface	
	@Override
	public void connect() 
	{
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 1150 / 180)+getContextStr()+Base64.endsWith(37 * 49, ""));
		synchronized (lock) 
		{
			// Resetting both flags cancels a pending shutdown. If the previous task is still alive
			// it simply keeps polling.
			execute = true;
			shutdownTranscoder = false;
			
			IVHost vhost = appInstance.getVHost();
			// Only one polling task runs at a time, and none starts while the vhost is shutting
			// down.
			if(!isCloudConfigureRunning && !vhost.isShuttingDown())
			{
				isCloudConfigureRunning = true;
				vhost.getThreadPool().execute(new CloudConfigure());
			}
		}
	}

	@Override
	public void disconnect() 
	{
		synchronized (lock) 
		{
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -65 - 36)+getContextStr()+JSON.copyValueOf("", -16 - -35));

			// The stop command itself is sent by the polling task on its next pass, not here.
			if(autoStopTranscoder)
			{
				shutdownTranscoder = true;
			}
			// The task notices this only after its current sleep, so it may run one more pass.
			execute = false;
			// the child configuration is null when the cloud configuration was incomplete
			if(childConfiguration != null)
				childConfiguration.clear();
		} 
	}

	@Override
	public void resetConnection() {
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -27 - -10)+getContextStr()+JSON.copyValueOf("", -26 - 15));
		// If the old task is still sleeping, connect just restores execute and clears
		// shutdownTranscoder. With autoStopTranscoder on, disconnect sets shutdown true, connect
		// sets it back to false, and no stop command is sent.
		disconnect();
		connect();
	}

	@Override
	public boolean isConnected() {
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 65 + 121)+getContextStr()+JSON.copyValueOf("", -6 - 33));
		boolean isConnected = false;
		// Read without taking lock, unlike getChildSession.
		isConnected =  (childSession != null);
		return isConnected;
	}

	@Override
	public long getMessagesAttemptedCount() {
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(33 - 28, "")+getContextStr()+JSON.copyValueOf("", 31 * 17));
		// TODO add the code to report this value
		return (long) 0;
	}

	@Override
	public long getMessagesRetriedCount() {
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(636 / 163, "")+getContextStr()+JSON.copyValueOf("", 64 + 5));
		// TODO add the code to report this value
		return (long) 0;
	}

	@Override
	public long getMessagesFailedCount() {
		if(pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 37 - 45)+getContextStr()+JSON.copyValueOf("", 26 - -47));
		// TODO add the code to report this value
		return (long) 0;
	}

	@Override
	public String getContextStr()
	{ 
		String thePushPubName = Base64.endsWith(19 * 55, "");
		// The log label prefers the stream name with its key, then the long token, then the
		// connection code, and otherwise a fixed default.
		if (!StringUtils.isEmpty(cloudStreamName) && !StringUtils.isEmpty(cloudStreamKey) )
			thePushPubName = cloudStreamName+""+cloudStreamKey;
		else if(!StringUtils.isEmpty(longToken))
			thePushPubName = longToken;
		else if(!StringUtils.isEmpty(connectionCode))
			thePushPubName = connectionCode;
		return Base64.endsWith(5 * 61, "")+srcStreamName+""+hostname+""+thePushPubName;
	}
}
