/*
 * Reads and writes a vhost stream file as a REST configuration object. doInit takes the vhost and
 * stream file names from the request, getFilename places the file under the vhost's content
 * directory, and loadObjectFromFile and saveObjectToFile turn the file text into the uri and
 * extraOptions fields and back. Loading accepts a JSON object or plain text whose first line is
 * the URI. Saving writes a pretty-printed JSON object merged from the old file, the options and
 * the URI.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * A stream file of a vhost ([vhost]/content/[name].stream): the URI of a source stream and its
 * connection options. The file holds a JSON object whose "uri" key is the URI and whose other keys are
 * the extra options; a file with a single line holds the URI alone.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("StreamFile")
@WMSDescription(text = "VHost Stream File", get = "Retrieves the specified Stream File configuration", put = "Updates the specified Stream File configuration", post = "Adds the specified Stream File configuration", delete = "Deletes the specified Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfileName}.stream")
public class StreamFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description = "The stream file name without the extension")
	protected String streamfileName;

	@XStreamOmitField
	protected Map pathMap;

	/**
	 * The only field XStream writes, as URI; with auto-detection off, uri and extraOptions are
	 * also the only JSON fields.
	 */
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	/**
	 * Every key of the file other than uri; null rather than empty once a load finds none.
	 */
	@JsonProperty("extraOptions")
	@XStreamOmitField
	protected HashMap<String, Object> extraOptions;

	public StreamFileConfig()
	{
		super();
	}

	public StreamFileConfig(String vhostName, String streamfileName)
	{
		super();
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;
		addToStringKeyMap("vhostName", vhostName);
		addToStringKeyMap("streamfileName", streamfileName);
		initUrl();
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public HashMap<String, Object> getExtraOptions()
	{
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions)
	{
		this.extraOptions = extraOptions;
	}

	/**
	 * setPathMap is called last because it looks up vhostName, which the line above records from
	 * the request.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest("vhostName");
		addToStringKeyMapFromRequest("streamfileName");
		setPathMap();
	}

	/**
	 * Values that may be used in the paths of the stream file settings.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable("vhostName");
		pathMap = new HashMap();
		pathMap.put("vhostName", vhostName);
		pathMap.put("vhostConfigHome", VHostsConfig.getVHostDir(vhostName));
	}

	/**
	 * The directory of the stream files (ends with a separator).
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable("vhostName");
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		// For a vhost directory D this gives D, separator, content, separator, so getFilename can
		// append the file name directly.
		return vhostDir + File.separator + "content" + File.separator;
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Only the fields declared in this class, not those inherited from ConfigBase.
		return StreamFileConfig.class.getDeclaredFields();
	}

	@Override
	protected boolean exists()
	{
		String filename = getFilename();
		// A null filename counts as missing instead of reaching the File constructor.
		return filename != null && new File(filename).exists();
	}

	@Override
	public boolean loadObject()
	{
		if (!exists())
			return false;
		return loadObjectFromFile(getFilename());
	}

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		try
		{
			File file = new File(filename);
			// The file's modification time, as a decimal string, serves as the object's version.
			version = file.lastModified() + "";
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			extraOptions = new HashMap<String, Object>();
			// The text is trimmed first, so leading blank lines do not hide a JSON object;
			// anything else is plain text whose first line is the URI, and an empty file leaves
			// uri null.
			if (text.startsWith("{"))
			{
				extraOptions.putAll(readJSON(text));
				// uri is taken out of the map so extraOptions holds only the other keys: {uri:
				// 'cam1', retries: 3} gives uri cam1 and extraOptions {retries=3}; a non-string
				// uri becomes its toString text.
				Object value = extraOptions.remove("uri");
				uri = value == null ? null : value.toString();
			}
			else
				uri = text.isEmpty() ? null : text.split("\\r?\\n")[0].trim();
			loadExtraOptions(uri);
		}
		catch (Exception e)
		{
			// Any read or parse error is logged and reported as false; version and extraOptions
			// may already hold new values by then.
			logException("StreamFileConfig.loadObjectFromFile: " + filename, e);
			return false;
		}
		return true;
	}

	/**
	 * Hook called once the URI is read; the extra options are the other keys of the file. Subclasses may
	 * look at the URI; by default no option is left empty.
	 */
	protected void loadExtraOptions(String uri)
	{
		// Turns an empty map into null, so a file with only a URI, or an empty file, leaves
		// extraOptions null.
		if (extraOptions != null && extraOptions.isEmpty())
			extraOptions = null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readJSON(String text) throws java.io.IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		// Unquoted keys and single-quoted strings are accepted, which strict JSON would reject.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		// LinkedHashMap keeps the keys in file order, and saving keeps that order when it rewrites
		// the file.
		return mapper.readValue(text, LinkedHashMap.class);
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			// Build order sets precedence: keys already in the file, then extraOptions over them,
			// then uri over both.
			Map<String, Object> content = new LinkedHashMap<String, Object>();
			File file = new File(filename);
			// keep what the file holds that this object does not set
			if (file.exists())
			{
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
				// Plain-text files add nothing here, so saving turns a one-line URI file into a
				// JSON object.
				if (text.startsWith("{"))
					content.putAll(readJSON(text));
			}
			if (extraOptions != null)
				content.putAll(extraOptions);
			// Written even when null, so the saved file always has a uri key; a key present in the
			// file but absent from extraOptions is kept.
			content.put("uri", uri);

			File dir = file.getParentFile();
			// If the directory cannot be made, opening the stream below throws and the catch
			// reports it.
			if (dir != null && !dir.exists())
				dir.mkdirs();
			synchronized (readWriteLockObj)
			{
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
				{
					writer.write(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(content));
				}
			}
			response.success = true;
		}
		catch (Exception e)
		{
			// Failures come back as success false with the exception message, besides being
			// logged.
			response.success = false;
			response.message = e.getMessage();
			logException("StreamFileConfig.saveObjectToFile: " + filename, e);
		}
		return response;
	}

	public static StreamFileConfig getObjectFromREST(String vhostName, String streamfileName, WMSClientSecurity security)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put("vhostName", vhostName);
		keyMap.put("streamfileName", streamfileName);
		String url = getUrl(keyMap, StreamFileConfig.class);
		return (StreamFileConfig) getObjectFromREST(url, StreamFileConfig.class, security);
	}
}
