/*
 * Serves as the base for configuration objects that are exposed over REST and stored as XML files.
 * Subclasses declare fields with annotations naming XPath locations, nested configs or lists, and
 * this class walks those fields by reflection. A GET, PUT, POST or DELETE builds a fresh instance,
 * fills its variable map from the request URI and copies those variables onto fields. It then
 * loads, validates, saves or deletes the XML file under one process-wide lock. Variables in
 * stringKeyMap are substituted into file names, resource locations and XPaths, so the map must be
 * filled before any of them is resolved; nested configs and list elements inherit the parent's
 * variables and user.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@ConfigBaseValid
@JsonInclude(JsonInclude.Include.NON_NULL) // jackson
@JsonIgnoreProperties(value = { "context" }, ignoreUnknown = true) // jackson
@WMSConfig(xmlFilename = "")
@WMSFilterWhiteSpace
@JsonSerialize // jackson
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class ConfigBase extends ServerResource
{
	// Per-thread scratch map for the request being handled. doInit, put, post and delete install a
	// new empty map, and doRelease, put, post and delete remove it. getThreadLocalObject reads
	// from it, so it must only be called while a map is installed; otherwise get() returns null
	// and the lookup throws NullPointerException.
	@SuppressWarnings("rawtypes")
	private static final ThreadLocal<HashMap> userThreadLocal = new ThreadLocal<HashMap>();
	
	private static final Method allowedMethods[] = { Method.OPTIONS, Method.GET, Method.PUT, Method.POST };
	private static final String allowedMethodNames = (Method.OPTIONS.toString() + "" + Method.GET.toString() + "" + Method.PUT.toString() + "" + Method.POST.toString());

	// One converter is shared by every instance. Each create call builds its own ObjectMapper, so
	// the sharing carries no mapper state from one request to the next.
	private static final JacksonCustomConverter jacksonConverter = new JacksonCustomConverter();

	// Shared by all resources in the process. The static setters switch capture on or off for
	// everyone, and get, put and post pass it each exchange, including failed ones.
	private static final MessageCapture messageCapture = new MessageCapture();

	// Address of this object. It is taken from the request or rebuilt from the server part plus
	// the @WMSConfig restLocation with variables filled in. fillStringKeyMapFromUri matches it
	// against a template to pull out variables.
	@JsonProperty("restURI")
	@XStreamAsAttribute
	protected String restURI;

	// After a load from disk this holds the file's last-modified time in milliseconds, as a
	// string. After a load from a classpath resource it is an empty string.
	@JsonProperty("version")
	@XStreamAlias("Version")
	protected String version;
	// Read from a fixed XPath at the start of loadXMLNode. A non-integer value raises
	// NumberFormatException, which that method catches as IllegalArgumentException, so the whole
	// load reports failure before any field is read.
	@XStreamOmitField
	protected int rootVersion = 0;

	// Query part of the request URI, decoded, as stored by get. getQueryParamMap and
	// getQueryParamMapLowercase parse it again on every call.
	@XStreamOmitField
	protected String queryParam;
	// Copy of the last status given to setStatus. It lets getStatus answer even when the Restlet
	// superclass has no response to read a status from.
	@XStreamOmitField
	private Status lastStatus;

	@JsonProperty("serverName")
	@XStreamAsAttribute
	@WMSPathVariable(description = "Reserved for future use")
	protected String serverName;

	// Whitelist of field names. When non-null, equals, isValid, hasWarnings, saveObject and
	// updateXML skip every field not listed. Null means every field takes part.
	@JsonProperty("saveFieldList")
	@XStreamAlias("SaveFieldList")
	protected List<String> saveFieldList = null;

	// One monitor for every file read, write, delete and existence check across all instances and
	// subclasses, so file access is serialised process-wide. Java monitors are reentrant, which
	// lets saveObjectToFile call saveDocumenttoFile while already holding it.
	@XStreamOmitField
	protected final static Object readWriteLockObj = new Object();

	// Set once by createLogger, which the static initializer below runs at class load.
	@XStreamOmitField
	static protected Logger log = null;

	// Gate for logDebug: while false, logDebug writes nothing.
	@XStreamOmitField
	static public boolean logDebugInfo = false;

	// Selects the language of the resource bundle that addWarningMessage uses to translate message
	// keys.
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.toString("", -35 - 7));

	// Directory prefix that getFilename puts in front of every resolved XML file name. Being
	// static, one value serves all config classes.
	@XStreamOmitField
	static public String wowzaBasePath = null;

	// Appended by the client-side REST methods to URLs that lack a fixed marker, so the remote
	// server is told which representation to send.
	@XStreamOmitField
	static public String defaultMediaType = Severity.startsWith(55 * 33, "");

	// Copied onto every child object these methods create, so nested loads and saves run with the
	// same Restlet user as the request.
	@XStreamOmitField
	protected User restletUser;

	// Variable name to value map. resolveVariables uses it to fill placeholders in restLocation,
	// xmlFilename and XPaths. It is filled from request attributes, from URI template matches and
	// from fields registered in fieldsForKeyMap.
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();

	// Maps a variable name to the field that carries it, as registered by addFieldForKeyMap.
	// fillStringKeyMap copies field values into stringKeyMap, and setFieldsFromKeyMap copies map
	// values back into the fields.
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();

	// Names of fields whose XML node was absent at load. equals and isValid skip them. saveObject
	// and updateXML skip them as well, and they skip every field when this list is null.
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();

	// When true, saveObjectToFile and deleteObject report success without touching the disk.
	@XStreamOmitField
	public static boolean inTradeShowMode = false;

	@XStreamOmitField
	protected String errorMessage;

	// Holds the field errors of the last failed request. put and post set it from a validation
	// failure, and the client-side REST methods set it from the error body of a rejected call.
	@XStreamOmitField
	public ConfigBaseException currentException = null;

	// Set by the first constructor call, after the Restlet engine has been set up, so later
	// constructions skip that setup.
	@XStreamOmitField
	public static boolean alreadyInit = false;

	// Resolved XPaths of every @WMSXMLProperty visited during load, whether or not the node was
	// found. Child configs start with a copy of the parent's list.
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();
	
	public static final String XMLFILE_RESOURCE_PATH = "";

	// Candidates for content negotiation in get, put, post and delete. It is filled only by the
	// first constructor; with an empty list, negotiation finds no type and the handlers answer
	// 415.
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();

	// Inner, non-static exception, so it needs an enclosing ConfigBase instance. callValidation
	// fills it with one message per violating property, and the REST handlers turn it into an XML
	// error body through getXML.
	public class ConfigBaseException extends Exception
	{
		private static final long serialVersionUID = 1L;
		/**
		 * A HashMap, so each field keeps one message: a later addError for the same name replaces
		 * the earlier one, and iteration order is unspecified.
		 */
		public HashMap<String, String> errors;

		public ConfigBaseException()
		{
			super();
			errors = new HashMap<String, String>();
		}

		public void addError(String fieldname, String message)
		{
			errors.put(fieldname, message);
		}

		/**
		 * Uses HashMap.toString, so the message lists every name=message pair in hash order inside
		 * braces.
		 */
		@Override
		public String getMessage()
		{
			return errors.toString();
		}

		/**
		 * Builds the error body by wrapping each field name and message in fixed text fragments,
		 * one block per entry in map iteration order, then appends a closing fragment.
		 */
		public String getXML()
		{
			String respString = Severity.startsWith(87 + 74, "");

			for (String fieldname : errors.keySet())
			{
				respString += Utils.toString("", 990 / 246);
				respString += Severity.startsWith(17 * 55, "") + fieldname + Severity.startsWith(23 * 39, "");
				respString += Utils.toString("", 605 / 165) + errors.get(fieldname) + Severity.startsWith(4 - -28, "");
				respString += Utils.toString("", 18 - -30);
			}
			respString += Utils.toString("", 22 + 60);
			return respString;
		}

		/**
		 * Reverses getXML line by line. Lines starting with a fixed marker yield the name (text
		 * after the first 7 characters, up to a delimiter) and the message (from 9 characters past
		 * another delimiter, up to a closing fragment). The fixed offsets assume the fragment
		 * layout that getXML writes. A matching line that lacks a delimiter makes substring throw.
		 * Otherwise the method returns true.
		 */
		public boolean setXML(String xml)
		{
			errors.clear();
			String[] lines = xml.split(Utils.toString("", 34 + 110));
			for (String line : lines)
			{
				if (line.startsWith(Severity.startsWith(694 / 145, "")))
				{
					String temp = line.substring(7);
					String name = temp.substring(0, temp.indexOf(Severity.startsWith(-6 - 38, "")));
					temp = line.substring(line.indexOf(Severity.startsWith(1061 / 250, "")) + 9);
					String message = temp.substring(0, temp.indexOf(Utils.toString("", 98 + 72)));
					errors.put(name, message);
				}
			}
			return true;
		}
	}

	@Override
	public void setStatus(Status status)
	{
		// Recorded before delegating, so getStatus can still report it if the superclass later has
		// no response.
		this.lastStatus = status;
		super.setStatus(status);
	}

	@Override
	public Status getStatus()
	{
		// The superclass answers null when no response is attached, for example on an object built
		// with newInstance instead of through a request.
		if (super.getStatus() == null)
			return lastStatus;

		return super.getStatus();
	}

	// Runs for every instance, including those made by newInstance in get, delete and loadXMLNode.
	// The engine setup happens only on the first call, and subConstructor always runs afterwards.
	public ConfigBase()
	{
		if (!ConfigBase.alreadyInit)
		{
			// register the HTTP client connector and the Jackson converter ahead of the defaults
			List registeredClients = Engine.getInstance().getRegisteredClients();
			// clear drops every client connector registered earlier, so only the HttpClientHelper
			// added next remains.
			registeredClients.clear();
			registeredClients.add(0, new HttpClientHelper(null));
			List<org.restlet.engine.converter.ConverterHelper> registeredConverters = Engine.getInstance().getRegisteredConverters();
			registeredConverters.add(0, new JacksonConverter());
			// The list order does not rank the types: getPreferredMediaType picks by the client's
			// preferences among them.
			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);

			ConfigBase.alreadyInit = true;
		}
		// At this point field initializers have run and restURI is normally still null, so
		// subConstructor takes its reset branch.
		subConstructor(false);
	}

	// Prepares this object and its children. A non-empty restURI refills stringKeyMap from mapped
	// fields and the URI template; otherwise the map is reset to one fixed key mapped to itself
	// and missingVariables is cleared. It then visits every declared field whose type carries
	// @WMSConfig, and every element of @WMSXMLList fields. Each such child gets a URI from this
	// object's server part plus its own restLocation with variables filled in, and is then
	// prepared recursively. The flag is only passed down.
	protected void subConstructor(boolean bAutoCreate)
	{
		if (restURI != null && !restURI.isEmpty())
		{
			fillStringKeyMap();
		}
		else
		{
			stringKeyMap = new HashMap<String, String>();
			String initialKey = Severity.startsWith(7 + 72, "");
			stringKeyMap.put(initialKey, initialKey);
			missingVariables = new ArrayList<String>();
		}

		for (Field field : getDeclaredFields())
		{
			field.setAccessible(true);
			// The annotation is read from the field's type, not from the field, so any field whose
			// class is annotated counts as a nested config.
			WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
			if (wmsConfig != null)
			{
				try
				{
					ConfigBase subObj = (ConfigBase) field.get(this);
					if (subObj != null)
					{
						// A child URI is derived only when empty, so a URI that arrived in a
						// deserialised body is kept.
						if (subObj.restURI == null || subObj.restURI.isEmpty())
						{
							// The parent's keys are copied before resolveVariables so the child's
							// location can use them. A parent key with the same name as a child
							// key overwrites the child's value.
							subObj.stringKeyMap.putAll(stringKeyMap);
							subObj.restURI = getServerFromUri(restURI) + wmsConfig.restLocation();
							// The second argument URL-encodes each substituted value, because the
							// result is a URL.
							subObj.restURI = resolveVariables(subObj.restURI, true);
						}
						subObj.subConstructor(bAutoCreate);
					}
				}
				catch (Exception e)
				{
					// A failure on one field is logged, and the loop goes on with the next field.
					logException(Severity.startsWith(-66 - 8, ""), e);
				}
			}

			// Unlike the nested-config check, the list annotation is read from the field itself.
			WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
			if (wmsXMLList != null)
			{
				try
				{
					List<?> subObjList = (List<?>) field.get(this);
					if (subObjList != null)
					{
						for (Object obj : subObjList)
						{
							// Every element must be a ConfigBase. A ClassCastException here is
							// caught below and ends the walk of this list, so later elements are
							// not prepared.
							ConfigBase subObj = (ConfigBase) obj;
							wmsConfig = subObj.getClass().getAnnotation(WMSConfig.class);
							if (wmsConfig != null)
							{
								if (subObj.restURI == null || subObj.restURI.isEmpty())
								{
									// List elements fill their own keys first, and the parent's
									// keys then override any of the same name.
									subObj.fillStringKeyMap();
									subObj.stringKeyMap.putAll(stringKeyMap);
									subObj.restURI = getServerFromUri(restURI) + wmsConfig.restLocation();
									subObj.restURI = subObj.resolveVariables(subObj.restURI, true);
								}
								subObj.subConstructor(bAutoCreate);
							}
						}
					}
				}
				catch (Exception e)
				{
					logException(Utils.toString("", 21 + 109), e);
				}
			}

		}

	}

	// Restlet calls this before handing the request to get, put, post or delete. It gives the
	// resource a fresh key map holding one fixed request attribute, and installs an empty
	// per-thread map.
	@Override
	protected void doInit() throws ResourceException
	{
		// Replacing the map drops the initial key that subConstructor placed, so only request data
		// is left.
		stringKeyMap = new HashMap<String, String>();
		addToStringKeyMapFromRequest(Severity.startsWith(624 / 135, ""));
		userThreadLocal.set(new HashMap<String, Object>());
	}

	@Override
	protected void doRelease() throws ResourceException
	{
		// Clears the per-thread map when Restlet releases the resource. It also covers the paths
		// in put, post and delete that rethrow before reaching their own remove call.
		userThreadLocal.remove();
	}

	// Static, so it switches capture for every resource in the process.
	public static void setMessageCapture(boolean enable)
	{
		messageCapture.setEnable(enable);
	}

	public static void setMessageCaptureFileName(String filename)
	{
		messageCapture.setFileName(filename);
	}

	public static MessageCapture getMessageCapture()
	{
		return messageCapture;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@XStreamOmitField
	protected String genericMessage;

	public String getGenericMessage()
	{
		return genericMessage;
	}

	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();

	public HashMap<String, String> getWarningMessages()
	{
		return warningMessages;
	}

	public String getRestURI()
	{
		return restURI;
	}

	public void setRestURI(String restURI)
	{
		this.restURI = restURI;
	}

	public String getQueryParam()
	{
		return queryParam;
	}

	public void setQueryParam(String queryParam)
	{
		this.queryParam = queryParam;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	// Splits the stored query string into parts on a fixed separator, then splits each part into
	// key and value at a delimiter. A part where the delimiter is not found is stored with a null
	// value, and a repeated key keeps its last value. The result is empty when no query was
	// stored.
	@JsonIgnore
	public Map<String, String> getQueryParamMap()
	{
		Map<String, String> map = new HashMap<String, String>();

		if (!StringUtils.isEmpty(getQueryParam()))
		{
			String queryParamsString = getQueryParam();
			if (queryParamsString != null && queryParamsString.length() > 0)
			{
				String[] tmpQueryVars = queryParamsString.split(Severity.startsWith(350 / 101, ""));
				for (int i = 0; i < tmpQueryVars.length; i++)
				{
					String key = tmpQueryVars[i];
					int delimiterIdx = key.indexOf("");
					if (delimiterIdx >= 0)
					{
						String value = key.substring(delimiterIdx + 1);
						map.put(key.substring(0, delimiterIdx), value);
					}
					else
					{
						map.put(key, null);
					}
				}
			}
		}

		return map;
	}

	// Lowercases the whole query string, keys and values alike, before HTTPUtils splits it.
	// Case-insensitive lookups therefore see lowercase values as well.
	public Map<String, String> getQueryParamMapLowercase()
	{
		Map<String, String> map = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam()))
			map.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));

		return map;
	}

	public List<String> getSaveFieldList()
	{
		return saveFieldList;
	}

	public void setSaveFieldList(List<String> saveFieldList)
	{
		this.saveFieldList = saveFieldList;
	}

	public User getUser()
	{
		return this.restletUser;
	}

	public void setUser(User user)
	{
		this.restletUser = user;
	}
	
	@SuppressWarnings("rawtypes")
	public static ThreadLocal<HashMap> getUserthreadlocal() {
		return userThreadLocal;
	}

	// log4j
	public static Logger createLogger()
	{
		// The logger is fetched only once. The static block below calls this at class load, so log
		// is set before any instance or static method writes to it.
		if (log == null)
			log = WMSRestLogger.getLogger();

		return log;
	}

	static
	{
		ConfigBase.createLogger();
	}

	// Prefixes the runtime class, so a message from a shared base method shows which subclass
	// failed.
	public void logException(String msg, Exception e)
	{
		log.error(this.getClass() + "" + msg + " ", e);
	}

	static public void logExceptionStatic(String msg, Exception e)
	{
		log.error(msg + " ", e);
	}

	// Written at info level, behind the logDebugInfo flag.
	static public void logDebug(String msg)
	{
		if (ConfigBase.logDebugInfo)
			log.info(Severity.startsWith(-48 - 32, "") + msg);
	}

	static public void logInfo(String msg)
	{
		log.info(Severity.startsWith(941 / 135, "") + msg);
	}

	static public void logWarn(String msg)
	{
		log.warn(Severity.startsWith(27 * 49, "") + msg);
	}

	static public void logWarn(String msg, Throwable t)
	{
		log.warn(Utils.toString("", 48 - -48) + msg, t);
	}

	static public void logError(String msg)
	{
		log.error(Utils.toString("", 85 + 28) + msg);
	}

	static public void logError(String msg, Throwable t)
	{
		log.error(Utils.toString("", 38 - -23) + msg, t);
	}

	// Compares by reflection rather than identity. It first compares a list held by a field of
	// fixed name on the direct superclass, if that field exists. It then compares every declared
	// field of the runtime class, skipping those that this object's saveFieldList excludes or that
	// are in this object's missingVariables. Any exception, such as obj being null or of an
	// unrelated class, makes the result false.
	@Override
	public boolean equals(Object obj)
	{
		boolean bCompare = true;

		try
		{
			try
			{
				// Only the direct superclass is searched. When it lacks the field, the
				// NoSuchFieldException is swallowed and the list comparison is skipped.
				Field fieldAdvancedSettings = this.getClass().getSuperclass().getDeclaredField(Severity.startsWith(45 - -44, ""));
				ArrayList<?> advancedSettings1 = null;
				ArrayList<?> advancedSettings2 = null;
				advancedSettings1 = (ArrayList<?>) fieldAdvancedSettings.get(this);
				advancedSettings2 = (ArrayList<?>) fieldAdvancedSettings.get(obj);
				if (advancedSettings1 != null && advancedSettings2 != null)
				{
					// The sizes must match, and each element of the first list must be found in
					// the second through indexOf, which uses equals. Order is ignored: [a, b]
					// equals [b, a]. [a, a] also counts as equal to [a, b], since only containment
					// is checked.
					bCompare &= advancedSettings1.size() == advancedSettings2.size();
					if (bCompare)
					{
						for (int i = 0; i < advancedSettings1.size(); i++)
						{
							if (advancedSettings2.indexOf((AdvancedSetting) advancedSettings1.get(i)) < 0)
								bCompare = false;
						}
					}
				}
				else
				{
					bCompare &= advancedSettings1 == advancedSettings2;
				}
			}
			catch (NoSuchFieldException e)
			{

			}
			// The filters below use only this object's saveFieldList and missingVariables, not
			// those of obj.
			for (Field field : getDeclaredFields())
			{
				field.setAccessible(true);

				if ((saveFieldList != null && !saveFieldList.contains(field.getName())) || (missingVariables != null && missingVariables.contains(field.getName())))
				{
					continue;
				}

				Object val1 = null;
				Object val2 = null;

				if (!field.getName().equals(""))
				{
					val1 = field.get(this);
					val2 = field.get(obj);
					// Two nulls count as equal, and one null against a value counts as different.
					if (val1 != null && val2 != null)
					{
						bCompare &= val1.equals(val2);
					}
					else
					{
						bCompare &= val1 == val2;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Covers IllegalArgumentException from reading a field of this class on an object of
			// another class.
			bCompare = false;
		}
		return bCompare;
	}

	// Deserialises a request or response body into the given class. JSON goes through the custom
	// Jackson converter, and application/xml goes through XStream; text/xml falls to the last
	// branch. The new object is prepared by subConstructor and then gets variables matched from
	// its class's restLocation against its restURI. Other media types are logged, and the method
	// returns null, which put and post treat as not found.
	public static ConfigBase getObject(Representation entity, Class<?> clazz) throws IOException
	{
		ConfigBase obj = null;
		if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
		{
			JacksonRepresentation<?> jacksonRep = jacksonConverter.create(entity, clazz);
			obj = (ConfigBase) jacksonRep.getObject();
			// Prepares nested configs and list elements of the freshly built object before any
			// variables are read from the URI.
			obj.subConstructor(true);
		}
		else if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
		{
			XstreamRepresentation<?> xstreamRep = new XstreamRepresentation(entity, clazz);
			// XStream refuses unlisted types, so only the ConfigBase and AdvancedSetting
			// hierarchies are allowed to be built from the body.
			xstreamRep.getXstream().allowTypeHierarchy(ConfigBase.class);
			xstreamRep.getXstream().allowTypeHierarchy(AdvancedSetting.class);
			obj = (ConfigBase) xstreamRep.getObject();
			obj.subConstructor(true);
		}
		else
		{
			ConfigBase.logWarn(Utils.toString("", 59 * 13) + entity.getMediaType() + "");
			return null;
		}

		if (entity.getLocationRef() != null)
		{
		}

		// Runs after subConstructor, so variables taken from the URI template are added to, and
		// win over, those set during preparation.
		WMSConfig wmsConfig = obj.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null)
		{
			obj.fillStringKeyMap(wmsConfig.restLocation());
		}

		return obj;
	}

	public static Object getThreadLocalObject(String name)
	{
		// Valid only between the install and the remove of the per-thread map. Outside that window
		// get() returns null and this line throws NullPointerException.
		return (Object) ConfigBase.userThreadLocal.get().get(name);
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	// Creates the whitelist on first use, which from then on limits comparison, validation and
	// saving to the listed names. Duplicates are kept, and the result is always true.
	public boolean addToSaveFieldList(String name)
	{
		if (saveFieldList == null)
		{
			saveFieldList = new ArrayList<String>();
		}
		saveFieldList.add(name);
		return true;
	}

	// Fills the annotation's xmlFilename with the current variables, without URL encoding, and
	// returns an empty string when the class has no @WMSConfig. The check below works on the
	// normalized path, so a/../../b normalizes to ../b and is rejected, while a/../b normalizes to
	// b and passes.
	protected String getXMLFilename()
	{
		String filenameStr = "";

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null)
			filenameStr = resolveVariables(wmsConfig.xmlFilename());

		// the key values put into the name must not lead it out of its folder
		if (new File(filenameStr).toPath().normalize().startsWith(".."))
			throw new IllegalArgumentException("Invalid file name");

		return filenameStr;
	}

	// Returns null when there is no file name, which loadObjectFromFile takes as nothing to read
	// and exists() takes as no file. Otherwise it returns the base path, a fixed separator and the
	// name. getXMLFilename is evaluated twice, so both calls see the same variables only if
	// nothing changes them in between.
	public String getFilename()
	{
		String xmlfilename = this.getXMLFilename();
		if (xmlfilename == null || xmlfilename.isEmpty())
			return null;

		return (wowzaBasePath + Utils.toString("", 92 - 1) + getXMLFilename());
	}

	public void initUrl()
	{
		// Rebuilds restURI from the class annotations and this object's current variables.
		restURI = getUrl(stringKeyMap, this.getClass());
	}

	@XStreamOmitField
	public static String urlHostPort;

	// With an empty map, placeholders in the path stay unreplaced.
	public static String getUrl(Class<?> clazz)
	{
		return getUrl(new HashMap<String, String>(), clazz);
	}

	public static String getUrl(String key, String value, Class<?> clazz)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(key, value);
		return getUrl(keyMap, clazz);
	}

	// Concatenates urlHostPort, the @WMSConfig location and the @WMSAction location. It replaces a
	// fixed server token with urlServer, then replaces each key's placeholder with its URL-encoded
	// value. A key mapped to null makes the encoding throw NullPointerException, which only an
	// outer caller would catch.
	public static String getUrl(Map<String, ?> keyMap, Class<?> clazz)
	{
		String pathUrl = "";
		if (urlHostPort != null)
			pathUrl += urlHostPort;

		WMSConfig wmsConfig = clazz.getAnnotation(WMSConfig.class);
		if (wmsConfig != null)
			pathUrl += wmsConfig.restLocation();

		WMSAction wmsAction = clazz.getAnnotation(WMSAction.class);
		if (wmsAction != null)
			pathUrl += wmsAction.restLocation();

		pathUrl = pathUrl.replace(Utils.toString("", 946 / 143), urlServer);

		for (String key : keyMap.keySet())
		{
			// Non-string values are turned into text with toString before encoding.
			String value = keyMap.get(key) == null ? null : keyMap.get(key).toString();
			try
			{
				value = URLEncoder.encode(value, Utils.toString("", 11 + 72));
			}
			catch (UnsupportedEncodingException e)
			{
				logExceptionStatic(Utils.toString("", 53 * 15), e);
			}
			pathUrl = pathUrl.replace("" + key + "", value);
		}

		return pathUrl;
	}

	// Must be applied to every XStream used for output, as get, put, post and delete do. It reads
	// ConfigBase annotations, turns on annotation detection for subclasses met during
	// serialisation, and leaves out five fields of ServerResource, so Restlet request state does
	// not reach the XML.
	public static void fixXStream(XStream xstream)
	{
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);
		xstream.omitField(ServerResource.class, Utils.toString("", 13 * 63));
		xstream.omitField(ServerResource.class, Severity.startsWith(101 + 53, ""));
		xstream.omitField(ServerResource.class, Utils.toString("", 332 / 106));
		xstream.omitField(ServerResource.class, Severity.startsWith(689 / 201, ""));
		xstream.omitField(ServerResource.class, Severity.startsWith(933 / 173, ""));
	}

	// Shallow copy: every field declared on the subject's class is set on this object, so lists
	// and child objects end up shared. This object must be of the same class or a subclass;
	// otherwise each set throws IllegalArgumentException, which is logged per field before moving
	// on.
	protected void copyFrom(ConfigBase subject)
	{
		Field[] fields = subject.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			field.setAccessible(true);

			try
			{
				field.set(this, field.get(subject));
			}
			catch (Exception e)
			{
				logExceptionStatic(Severity.startsWith(303 / 56, ""), e);
			}
		}
	}

	// Put by getUrl in place of a fixed server token in every URL it builds.
	@XStreamOmitField
	public static String urlServer = Utils.toString("", -7 - -64);

	// When true, a file missing from disk may be replaced by a classpath resource of the same
	// name, both in exists and in loadObjectFromFile.
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	@Override
	public Representation get()
	{
		return get(getRequest());
	}

	// Serves a read. It rejects the call with 405 unless the class's restVerbs contain a fixed
	// verb token. It then loads a new instance built for this request and writes it as XStream XML
	// or Jackson JSON, whichever the client prefers. Status starts at 400 so that any path that
	// sets nothing else reports a bad request.
	public Representation get(Request request)
	{
		ConfigBase.logDebug(Utils.toString("", 12 + 100) + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null && !wmsConfig.restVerbs().contains(Utils.toString("", 27 * 61)))
		{
			this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			ConfigBase.logWarn(Severity.startsWith(9 + 91, "") + request.getResourceRef().toString());
			return null;
		}

		Representation entity = null;
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		this.restletUser = request.getClientInfo().getUser();

		try
		{
			// A new instance of the runtime class is loaded instead of this resource, so the class
			// needs a public no-argument constructor. Its constructor resets its variables, which
			// the next lines replace.
			ConfigBase obj = (ConfigBase) this.getClass().newInstance();
			obj.restletUser = this.restletUser;
			// Copied rather than shared, so variables the loaded object adds do not leak back into
			// the resource.
			obj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			obj.setRestURI(request.getResourceRef().toString());

			if (request.getResourceRef().getQuery() != null)
			{
				obj.setQueryParam(request.getResourceRef().getQuery(true));
			}

			// Pushes URI variables onto mapped fields before the load, because file names and
			// XPaths may depend on those fields.
			obj.setFieldsFromKeyMap();
			if (obj.loadObject())
			{
				MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				// Identity comparison works because getPreferredMediaType returns one of the
				// constants held in supportedMediaTypes. A null result falls to the 415 branch.
				if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
				{
					entity = new XstreamRepresentation<Object>(obj);
					fixXStream(((XstreamRepresentation<?>) entity).getXstream());
					this.setStatus(Status.SUCCESS_OK);
				}
				else if (mediaType == MediaType.APPLICATION_JSON)
				{
					entity = jacksonConverter.create(mediaType, obj);
					this.setStatus(Status.SUCCESS_OK);
				}
				else
				{
					this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.startsWith(-36 - 42, "") + request.getOriginalRef().toString());
				}
			}
			else
			{
				// A status set by the failed load, when there is one, is passed on; otherwise the
				// answer is 404.
				if (obj.getStatus() != null)
					this.setStatus(obj.getStatus());
				else
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				ConfigBase.logWarn(Utils.toString("", 867 / 146) + this.getStatus() + Severity.startsWith(981 / 211, "") + request.getResourceRef().toString());
			}
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (UncheckedIOException e)
		{
			logException(Severity.startsWith(956 / 147, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (InstantiationException e)
		{
			logException(Utils.toString("", 484 / 100), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.toString("", 7 * 63), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Utils.toString("", 115 / 36), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		}

		// Written for every outcome, with a null entity when nothing was produced.
		messageCapture.writeMsg(request, this.getResponse(), entity, Utils.toString("", 49 * 5));

		return entity;
	}

	@Override
	public Representation put(Representation entity)
	{
		return put(entity, getRequest());
	}

	// Serves an update. The body is parsed into a new object, which takes the request URI when the
	// body lacks one, and URI variables override mapped fields. The target must already exist
	// (otherwise 404), and saveObject validates before writing. A validation failure answers 400
	// with the ConfigBaseException XML as body. Status 200 only says a response object was
	// produced; its success flag travels in the body.
	public Representation put(Representation entity, Request request)
	{
		ConfigBase.logDebug(Utils.toString("", -56 - 38) + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null && !wmsConfig.restVerbs().contains(Severity.startsWith(575 / 175, "")))
		{
			this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			ConfigBase.logWarn(Severity.startsWith(31 - 27, "") + request.getResourceRef().toString());
			return null;
		}

		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());

		Representation rep = null;
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		this.restletUser = request.getClientInfo().getUser();

		try
		{
			// A body of an unsupported media type yields null here, handled below as 404.
			ConfigBase obj = getObject(entity, this.getClass());
			if (obj != null)
			{
				obj.restletUser = this.restletUser;
				// the object may have arrived without a restURI; take it from the request
				if (obj.getRestURI() == null || obj.getRestURI().isEmpty())
				{
					obj.setRestURI(request.getResourceRef().toString());
					obj.fillStringKeyMap();
				}
				// Runs after the body is parsed, so values from the URI path win over the same
				// fields in the body.
				obj.setFieldsFromKeyMap();
				// The argument is ignored, and existence depends only on getFilename and the
				// resource fallback.
				if (obj.exists(Severity.startsWith(27 - 18, "")))
				{
					WMSResponse wmsResponse = obj.saveObject();
					if (wmsResponse != null)
					{
						MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
						{
							rep = new XstreamRepresentation<Object>(wmsResponse);
							fixXStream(((XstreamRepresentation<?>) rep).getXstream());
							this.setStatus(Status.SUCCESS_OK);
						}
						else if (mediaType == MediaType.APPLICATION_JSON)
						{
							rep = jacksonConverter.create(mediaType, wmsResponse);
							this.setStatus(Status.SUCCESS_OK);
						}
						else
						{
							this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							ConfigBase.logWarn(Utils.toString("", 1 + 45) + mediaType.toString() + Utils.toString("", 63 * 17) + request.getResourceRef().toString());
						}
					}
					else
					{
						this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						ConfigBase.logWarn(Severity.startsWith(185 / 38, "") + request.getResourceRef().toString());
					}
				}
				else
				{
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					ConfigBase.logWarn(Severity.startsWith(61 + 44, "") + request.getResourceRef().toString());
				}
			}
			else
			{
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				ConfigBase.logWarn(Utils.toString("", 53 - 30) + request.getResourceRef().toString());
			}
			// Reached only when no exception escaped, so failed exchanges are not captured here.
			messageCapture.writeMsg(request, obj, this.getResponse(), rep, Utils.toString("", 69 + 44));
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (ConfigBaseException e1)
		{
			// Kept on the resource so the caller can still read the field errors after the
			// response is sent.
			this.currentException = e1;
			if (getResponse() != null)
				this.getResponse().setEntity(e1.getXML(), MediaType.APPLICATION_XML);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			ConfigBase.logWarn(Utils.toString("", 25 - 48) + request.getResourceRef().toString());
		}
		catch (IOException e2)
		{
			logException(Utils.toString("", 6 - -1), e2);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e2.getMessage());
		}
		catch (Exception e3)
		{
			logException(Severity.startsWith(701 / 112, ""), e3);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		}

		// Not in a finally block, so an exception that escapes leaves the cleanup to doRelease.
		ConfigBase.userThreadLocal.remove();

		return rep;
	}

	@Override
	public Representation post(Representation entity)
	{
		return post(entity, getRequest());
	}

	// Serves a create. It follows put, but the target must not exist yet (otherwise 409) and
	// success answers 201. When saveNewObject returns null, status stays at the initial 400.
	public Representation post(Representation entity, Request request)
	{
		ConfigBase.logDebug(Severity.startsWith(17 * 37, "") + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null && !wmsConfig.restVerbs().contains(Utils.toString("", -30 - -41)))
		{
			this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			ConfigBase.logWarn(Utils.toString("", 11 * 17) + request.getResourceRef().toString());
			return null;
		}

		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());

		Representation rep = null;
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		this.restletUser = request.getClientInfo().getUser();

		try
		{
			ConfigBase obj = getObject(entity, this.getClass());

			if (obj != null)
			{
				obj.restletUser = this.restletUser;
				if (obj.getRestURI() == null || obj.getRestURI().isEmpty())
				{
					obj.setRestURI(request.getResourceRef().toString());
					obj.fillStringKeyMap();
				}

				obj.setFieldsFromKeyMap();
				// exists() then sees the POST method. For POST, a classpath resource never counts
				// as existing, and an existing file is logged as a warning.
				obj.setRequest(request);
				if (!obj.exists(Utils.toString("", 2 + 60)))
				{
					obj.setFieldsFromKeyMap();
					// Validation runs here and again inside saveObject, so constraint checks run
					// twice on success.
					WMSResponse wmsResponse = obj.saveNewObject();
					if (wmsResponse != null)
					{
						MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
						{
							rep = new XstreamRepresentation<Object>(wmsResponse);
							fixXStream(((XstreamRepresentation<?>) rep).getXstream());
							this.setStatus(Status.SUCCESS_CREATED);
						}
						else if (mediaType == MediaType.APPLICATION_JSON)
						{
							rep = jacksonConverter.create(mediaType, wmsResponse);
							this.setStatus(Status.SUCCESS_CREATED);
						}
						else
						{
							this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							ConfigBase.logWarn(Severity.startsWith(-26 - -17, "") + mediaType.toString() + Severity.startsWith(51 * 45, "") + request.getResourceRef().toString());
						}
					}
					else
					{
						ConfigBase.logWarn(Utils.toString("", 44 + 102) + request.getResourceRef().toString());
					}
				}
				else
				{
					this.setStatus(Status.CLIENT_ERROR_CONFLICT);
					ConfigBase.logWarn(Utils.toString("", 35 * 37) + request.getResourceRef().toString());
				}
			}
			// Unlike put, the status is passed from lastStatus rather than from the response.
			messageCapture.writeMsg(request, obj, this.lastStatus, rep, Utils.toString("", 55 * 59));
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (IOException e2)
		{
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e2.toString());
			logException(Utils.toString("", 3 * 61), e2);
		}
		catch (ConfigBaseException e3)
		{
			this.currentException = e3;
			if (getResponse() != null)
				this.getResponse().setEntity(e3.getXML(), MediaType.APPLICATION_XML);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			ConfigBase.logWarn(Utils.toString("", 54 - 40) + request.getResourceRef().toString());
		}
		catch (Exception e4)
		{
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.toString("", 128 / 41), e4);
		}

		ConfigBase.userThreadLocal.remove();

		return rep;
	}

	@Override
	public Representation delete()
	{
		return delete(getRequest());
	}

	// Serves a delete. A probe instance built from the request URI decides whether the target
	// exists. This resource then takes the probe's restURI, maps its own variables onto its fields
	// and deletes its own file. The file name therefore comes from this resource's stringKeyMap,
	// which doInit filled.
	public Representation delete(Request request)
	{
		ConfigBase.logDebug(Severity.startsWith(45 * 11, "") + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null && !wmsConfig.restVerbs().contains(Severity.startsWith(55 * 25, "")))
		{
			this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			ConfigBase.logWarn(Severity.startsWith(797 / 131, "") + request.getResourceRef().toString());
			return null;
		}

		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());

		Representation rep = null;
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		this.restletUser = request.getClientInfo().getUser();

		try
		{
			// The probe needs a public no-argument constructor, like the instance in get.
			ConfigBase obj = (ConfigBase) this.getClass().newInstance();
			obj.restletUser = this.restletUser;
			obj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			obj.setRestURI(request.getResourceRef().toString());
			obj.setFieldsFromKeyMap();
			if (obj.exists())
			{
				// Only the URI is taken from the probe; the file to delete is resolved from this
				// resource's variables.
				restURI = obj.restURI;
				this.setFieldsFromKeyMap();
				WMSResponse wmsResponse = deleteObject();
				if (wmsResponse != null)
				{
					MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
					if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
					{
						rep = new XstreamRepresentation<Object>(wmsResponse);
						fixXStream(((XstreamRepresentation<?>) rep).getXstream());
						this.setStatus(Status.SUCCESS_OK);
					}
					else if (mediaType == MediaType.APPLICATION_JSON)
					{
						rep = jacksonConverter.create(mediaType, wmsResponse);
						this.setStatus(Status.SUCCESS_OK);
					}
					else
					{
						this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						ConfigBase.logWarn(Utils.toString("", -20 - 48) + mediaType.toString() + Utils.toString("", 1247 / 199) + request.getResourceRef().toString());
					}
				}
				else
				{
					ConfigBase.logWarn(Severity.startsWith(-13 - 59, "") + request.getResourceRef().toString());
				}
			}
			else
			{
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				ConfigBase.logWarn(Utils.toString("", 49 * 35) + request.getResourceRef().toString());
			}
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (UncheckedIOException e)
		{
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.toString("", 60 - 42), e);
		}
		catch (Exception e)
		{
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.toString("", 239 / 52), e);
		}

		ConfigBase.userThreadLocal.remove();

		return rep;
	}

	// Uses the fixed default name for the violation node.
	public void addErrorMessage(ConstraintValidatorContext context, String msg)
	{
		addErrorMessage(context, Severity.startsWith(63 - -1, ""), msg);
	}

	public void addErrorMessage(ConstraintValidatorContext context, String name, String msg)
	{
		addErrorMessage(context, name, msg, prefixConstraintName);
	}

	// Does nothing when context is null, which lets isValid(null) run every check without
	// reporting. Otherwise it adds one violation with msg as its template and a node name that
	// carries prefixConstraintName in front when that prefix is non-empty.
	public static void addErrorMessage(ConstraintValidatorContext context, String name, String msg, String prefixConstraintName)
	{
		if (context != null)
		{
			ConstraintValidatorContext.ConstraintViolationBuilder cvb = context.buildConstraintViolationWithTemplate(msg);
			if (prefixConstraintName.length() > 0)
			{
				cvb.addNode(prefixConstraintName + "" + name).addConstraintViolation();
			}
			else
			{
				cvb.addNode(name).addConstraintViolation();
			}
		}
	}

	public void addWarningMessage(String msg)
	{
		addWarningMessage(Severity.startsWith(27 * 39, ""), msg);
	}

	// Translates and stores a warning. Enclosing marker characters are stripped from msg, which is
	// then looked up as a key in a fixed resource bundle for currentLocale; when found, the
	// localized text replaces it. getBundle throws MissingResourceException when no bundle of that
	// base name exists, and this method does not catch it. A warning for the same prefixed name
	// replaces the earlier one.
	public void addWarningMessage(String name, String msg)
	{
		// The context class loader is used so bundles bundled with the application are found even
		// when ConfigBase was loaded by another loader.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		ResourceBundle localeBundle = ResourceBundle.getBundle(Severity.startsWith(401 / 87, ""), currentLocale, loader);
		if (msg.startsWith(""))
			msg = msg.substring(1);
		if (msg.endsWith(""))
			msg = msg.substring(0, msg.length() - 1);

		if (localeBundle.containsKey(msg))
			msg = localeBundle.getString(msg);

		if (prefixConstraintName.length() > 0)
		{
			warningMessages.put(prefixConstraintName + "" + name, msg);
		}
		else
		{
			warningMessages.put(name, msg);
		}
	}

	// Runs Bean Validation over this object and turns every violation into an entry of property
	// path to message. If any violation is found it throws one ConfigBaseException holding them
	// all, and otherwise it returns normally. A new ValidatorFactory is built on every call.
	public void callValidation() throws ConfigBaseException
	{
		Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

		Set<ConstraintViolation<ConfigBase>> constraintViolations = null;
		ConfigBaseException ee = new ConfigBaseException();

		try
		{
			constraintViolations = validator.validate(this);
		}
		catch (Exception e)
		{
			logException(Severity.startsWith(33 - 35, ""), e);
		}

		if (!constraintViolations.isEmpty())
		{
			Iterator<ConstraintViolation<ConfigBase>> iter = constraintViolations.iterator();
			while (iter.hasNext())
			{
				ConstraintViolation<ConfigBase> cv = iter.next();
				// Two violations on the same path keep only the later message, because errors is a
				// map.
				ee.addError(cv.getPropertyPath().toString(), cv.getMessage());
			}
		}
		if (!constraintViolations.isEmpty())
			throw ee;
	}

	// Set by the parent to the child's field name before the child is validated, so the child's
	// violation nodes carry that name in front.
	@XStreamOmitField
	protected String prefixConstraintName = "";

	// Validates with an empty name prefix. postObjectToREST calls it with a null context to test
	// validity without collecting messages.
	public boolean isValid(ConstraintValidatorContext context)
	{
		return isValid(context, "");
	}

	// Checks each declared field that the whitelist and missingVariables do not exclude. Results
	// are combined with &= so that every field is still checked and every error reported after the
	// first failure. The argument becomes the name prefix, while this object's own
	// prefixConstraintName prefixes the constraint node.
	public boolean isValid(ConstraintValidatorContext context, String prefixConstraintName)
	{
		boolean isCorrect = true;

		for (Field field : getDeclaredFields())
		{
			field.setAccessible(true);
			if ((saveFieldList != null && !saveFieldList.contains(field.getName())) || (missingVariables != null && missingVariables.contains(field.getName())))
			{
				continue;
			}

			isCorrect &= isValidField(this, field, context, prefixConstraintName, this.prefixConstraintName);
		}
		return isCorrect;
	}

	// Runs up to five independent checks on one field: a nested config is validated recursively,
	// an int range, a string length and pattern, each element of a list, and an IP address
	// pattern. Each failure adds a violation through the static addErrorMessage and clears the
	// result. Any exception marks the field invalid, is logged and skips the remaining checks for
	// that field.
	public static boolean isValidField(Object obj, Field field, ConstraintValidatorContext context, String prefixName, String prefixConstraintName)
	{
		boolean isCorrect = true;

		try
		{
			WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
			if (wmsConfig != null)
			{
				ConfigBase subConfig = (ConfigBase) field.get(obj);
				if (subConfig != null)
				{
					// The child then prefixes its own violation nodes with this field's name.
					subConfig.prefixConstraintName = field.getName();
					isCorrect &= subConfig.isValid(context);
				}
			}

			WMSValidInt anInt = field.getAnnotation(WMSValidInt.class);
			if (anInt != null)
			{
				// A string that is null or not an integer leaves 0, which is then checked against
				// the range. With min 1 and value abc, 0 < 1 reports an error.
				int valInt = 0;
				if (field.getType() == String.class)
				{
					try
					{
						String valStr = field.get(obj).toString();
						valInt = Integer.parseInt(valStr);
					}
					catch (Exception e)
					{

					}
				}
				else
				{
					// Non-string fields are read boxed and cast to Integer, so an int or Integer
					// field is expected; a null value throws and is caught below.
					valInt = (Integer) field.get(obj);
				}
				if (valInt < anInt.min())
				{
					addErrorMessage(context, (prefixName + field.getName()).trim(), Utils.toString("", 39 * 55) + anInt.min(), prefixConstraintName);
					isCorrect = false;
				}
				if (valInt > anInt.max())
				{
					addErrorMessage(context, prefixName + field.getName(), Severity.startsWith(510 / 81, "") + anInt.max(), prefixConstraintName);
					isCorrect = false;
				}
			}

			WMSValidString aStr = field.getAnnotation(WMSValidString.class);
			if (aStr != null)
			{
				Object fieldValue = field.get(obj);
				if (fieldValue != null)
				{
					String val = fieldValue.toString();
					// A bound of -1 or lower turns that side off. With max 4, the value hello
					// (length 5) is rejected; with max -1, any length passes.
					if (val.length() < aStr.min() && aStr.min() > -1)
					{
						addErrorMessage(context, prefixName + field.getName(), Utils.toString("", 19 * 13) + aStr.min() + Utils.toString("", 17 + 97), prefixConstraintName);
						isCorrect = false;
					}
					if (val.length() > aStr.max() && aStr.max() > -1)
					{
						addErrorMessage(context, prefixName + field.getName(), Severity.startsWith(370 / 103, "") + aStr.max() + Utils.toString("", -63 - -50), prefixConstraintName);
						isCorrect = false;
					}
					// String.matches needs the whole value to match the expression, not just a
					// part of it.
					if (aStr.regexp().length() > 0)
					{
						if (!val.matches(aStr.regexp()))
						{
							addErrorMessage(context, prefixName + field.getName(), Utils.toString("", -58 - 57), prefixConstraintName);
							isCorrect = false;
						}
					}
				}
			}

			WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
			if (wmsXMLList != null)
			{
				List<?> subObjList = (List<?>) field.get(obj);
				if (subObjList != null)
				{
					int i = 0;
					for (Object listItem : subObjList)
					{
						ConfigBase subObj = (ConfigBase) listItem;
						// Each element is validated under the prefix field name, position counted
						// from 0 and a fixed suffix, so errors point at one element.
						isCorrect &= subObj.isValid(context, field.getName() + "" + i++ + Severity.startsWith(82 + 88, ""));
					}
				}
			}

			WMSValidIpAddress wMSValidIpAddress = field.getAnnotation(WMSValidIpAddress.class);
			if (wMSValidIpAddress != null)
			{
				Object ipObj = field.get(obj);
				if (ipObj != null)
				{
					String ip = ipObj.toString();
					// A null address skips this check, so presence must be enforced elsewhere.
					if (!ip.matches(Utils.toString("", 47 * 25)))
					{
						addErrorMessage(context, prefixName + field.getName(), Utils.toString("", 25 + 25), prefixConstraintName);
						isCorrect = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			isCorrect = false;
			logExceptionStatic(Utils.toString("", -34 - -53), e);
		}
		return isCorrect;
	}

	// Visits the same fields as isValid. It combines with |= the answers of each nested config
	// field and each list element, and gives nested configs this field's name as their prefix
	// first. An exception is logged, and the value gathered so far is returned.
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;

		try
		{
			for (Field field : getDeclaredFields())
			{
				if ((saveFieldList != null && !saveFieldList.contains(field.getName())) || (missingVariables != null && missingVariables.contains(field.getName())))
				{
					continue;
				}

				field.setAccessible(true);

				WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
				if (wmsConfig != null)
				{
					ConfigBase obj = (ConfigBase) field.get(this);
					if (obj != null)
					{
						obj.prefixConstraintName = field.getName();
						hasWarnings |= obj.hasWarnings();
					}
				}

				WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
				if (wmsXMLList != null)
				{
					List<?> subObjList = (List<?>) field.get(this);
					if (subObjList != null)
					{
						for (Object obj : subObjList)
						{
							ConfigBase subObj = (ConfigBase) obj;
							hasWarnings |= subObj.hasWarnings();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Utils.toString("", 26 + 33), e);
		}
		return hasWarnings;
	}

	public String resolveVariables(String str)
	{
		return resolveVariables(str, false);
	}

	// Replaces every key of stringKeyMap that has a non-null value by that value, URL-encoded when
	// asked. Keys with null values leave their placeholders in place, and a null str is returned
	// as is. Replacement follows HashMap iteration order, which is unspecified.
	public String resolveVariables(String str, boolean urlEncoded)
	{
		String newStr = str;
		if (newStr != null && stringKeyMap != null)
		{
			for (String key : stringKeyMap.keySet())
			{
				if (stringKeyMap.get(key) != null)
				{
					String value = stringKeyMap.get(key);
					if (urlEncoded)
					{
						try
						{
							// Encoding is needed when the result is a URL, so a value containing
							// separators cannot change the path.
							value = URLEncoder.encode(value, Severity.startsWith(87 - 49, ""));
						}
						catch (UnsupportedEncodingException e)
						{
							logException(Utils.toString("", 66 + 58), e);
						}
					}
					newStr = newStr.replace("" + key + "", value);
				}
			}
		}
		return newStr;
	}

	// Returns an empty string when the key is absent, but null when the key is present with a null
	// value.
	public String getStringVariable(String key)
	{
		String var = "";

		if (stringKeyMap.containsKey(key))
			var = stringKeyMap.get(key);

		return var;
	}

	public String addToStringKeyMap(String key, String value)
	{
		stringKeyMap.put(key, value);
		return value;
	}

	// Reads a Restlet request attribute, such as a path variable from the route, and URL-decodes
	// it. The key is stored even when the value is null: setFieldsFromKeyMap then sees the key,
	// sets a String field to null and logs a parse error for an int field.
	public String addToStringKeyMapFromRequest(String key)
	{
		String value = (String) getRequestAttributes().get(key);
		try
		{
			if (value != null)
				value = URLDecoder.decode(value, Severity.startsWith(5 - -5, ""));
		}
		catch (UnsupportedEncodingException e1)
		{
			logException(Severity.startsWith(1133 / 231, ""), e1);
		}
		stringKeyMap.put(key, value);
		return value;
	}

	// Uses the class's restLocation as the template, or only field values when the class has no
	// @WMSConfig.
	protected void fillStringKeyMap()
	{
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null)
			fillStringKeyMap(wmsConfig.restLocation());
		else
			fillStringKeyMap(null);
	}

	// Builds the map if needed, copies the non-null value of each registered field as text, then
	// adds what the template matches in restURI. Template values are added last, so they override
	// field values of the same name.
	protected void fillStringKeyMap(String uri)
	{
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();

		if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty())
		{
			for (String key : fieldsForKeyMap.keySet())
			{
				Field field = fieldsForKeyMap.get(key);
				field.setAccessible(true);
				try
				{
					if (field.get(this) != null)
					{
						stringKeyMap.put(key, field.get(this).toString());
					}
				}
				catch (Exception e)
				{
					logException(Utils.toString("", 108 - 92), e);
				}
			}
		}

		if (uri != null && !uri.isEmpty())
		{
			stringKeyMap.putAll(fillStringKeyMapFromUri(uri, restURI));
		}
	}

	// Pairs template segments with actual URI segments from the end and records each template
	// placeholder's name with the decoded actual segment. For template A, P, B, where P is a
	// placeholder, and actual h, s, A, 7, B: three steps pair B with B, P with 7 and A with A, so
	// P's name maps to 7, and h and s are never read. Anything from a fixed marker on is cut from
	// the actual URI first. The actual URI must have at least as many segments as the template;
	// otherwise get(-1) throws.
	public static HashMap<String, String> fillStringKeyMapFromUri(String uri, String restURI)
	{
		HashMap<String, String> newKeyStringMap = new HashMap<String, String>();
		if (restURI != null && uri != null)
		{
			String restURIAlt = restURI;
			int queryIdx = restURIAlt.lastIndexOf("");
			if (queryIdx > 0)
				restURIAlt = restURIAlt.substring(0, queryIdx);

			List<String> restList = new ArrayList<String>();
			restList.addAll(Arrays.asList(restURIAlt.split("")));

			List<String> uriList = new ArrayList<String>();
			uriList.addAll(Arrays.asList(uri.split("")));

			// walk the template and the actual URI from the end, segment by segment
			while (!uriList.isEmpty())
			{
				String paramVal = restList.get(restList.size() - 1);
				String paramKey = uriList.get(uriList.size() - 1);
				if (paramKey.startsWith("") && paramKey.endsWith(""))
				{
					try
					{
						paramVal = URLDecoder.decode(paramVal, Utils.toString("", 135 / 36));
					}
					catch (UnsupportedEncodingException e)
					{
						logExceptionStatic(Severity.startsWith(1294 / 229, ""), e);
					}
					// The placeholder's first and last characters are dropped to form the key.
					newKeyStringMap.put(paramKey.substring(1, paramKey.length() - 1), paramVal);
				}
				uriList.remove(uriList.size() - 1);
				restList.remove(restList.size() - 1);
			}
		}
		return newKeyStringMap;
	}

	// Returns an empty string for null input or for input that the split leaves in one piece.
	// Otherwise it joins the first piece, a fixed fragment and the start of the second piece up to
	// a delimiter, giving the server part that child restLocations are appended to.
	public String getServerFromUri(String str)
	{
		String serverStr = "";

		if (str == null)
			return serverStr;

		String[] splitVals = str.split(Utils.toString("", -48 - -25));
		if (splitVals.length > 1)
		{
			serverStr = splitVals[0] + Utils.toString("", 10 - 27) + splitVals[1].substring(0, splitVals[1].indexOf(""));
		}

		return serverStr;
	}

	// Searches only the given class's own fields, not inherited ones, and returns null when none
	// has that name.
	private final Field findDeclaredField(Class clazz, String getterStr)
	{
		Field retField = null;
		for (Field candidateField : clazz.getDeclaredFields())
		{
			if (candidateField.getName().equals(getterStr))
			{
				retField = candidateField;
				break;
			}
		}
		return retField;
	}

	public void addFieldForKeyMap(String keyStr, String fieldStr)
	{
		this.addFieldForKeyMap(keyStr, fieldStr, false);
	}

	// Registers the field that carries a variable, walking up from the runtime class until a class
	// declares the name. If no class does, getSuperclass eventually returns null, the next lookup
	// throws, and the error is logged without registering anything. Registering the same key again
	// replaces the field.
	public void addFieldForKeyMap(String keyStr, String fieldStr, boolean useFinalized)
	{
		try
		{
			Field field = null;

			Class lookupClass = this.getClass();
			while ((field = findDeclaredField(lookupClass, fieldStr)) == null)
			{
				lookupClass = lookupClass.getSuperclass();
			}

			fieldsForKeyMap.put(keyStr, field);
		}
		catch (Exception e)
		{
			logException(Utils.toString("", 80 - 2) + keyStr + " " + fieldStr, e);
		}
	}

	// Parses each variable present in the map into its registered field. It handles int, long,
	// boolean, String, short, double and float; fields of other types are left unchanged. A parse
	// failure is an IllegalArgumentException, so it is logged and only that key is skipped.
	public void setFieldsFromKeyMap()
	{
		if (fieldsForKeyMap == null || stringKeyMap == null)
			return;
		for (String key : fieldsForKeyMap.keySet())
		{
			if (stringKeyMap.containsKey(key))
			{
				try
				{
					Field field = fieldsForKeyMap.get(key);
					field.setAccessible(true);
					if (field.getType() == int.class)
					{
						int value = Integer.parseInt(stringKeyMap.get(key));
						field.setInt(this, value);
					}
					else if (field.getType() == long.class)
					{
						long value = Long.parseLong(stringKeyMap.get(key));
						field.setLong(this, value);
					}
					else if (field.getType() == boolean.class)
					{
						// parseBoolean never fails: only true, in any case, gives true, so yes or
						// 1 give false.
						boolean value = Boolean.parseBoolean(stringKeyMap.get(key));
						field.setBoolean(this, value);
					}
					else if (field.getType() == java.lang.String.class)
					{
						String value = stringKeyMap.get(key);
						field.set(this, value);
					}
					else if (field.getType() == short.class)
					{
						short value = Short.parseShort(stringKeyMap.get(key));
						field.setShort(this, value);
					}
					else if (field.getType() == double.class)
					{
						double value = Double.parseDouble(stringKeyMap.get(key));
						field.setDouble(this, value);
					}
					else if (field.getType() == float.class)
					{
						float value = Float.parseFloat(stringKeyMap.get(key));
						field.setFloat(this, value);
					}

				}
				catch (IllegalArgumentException e)
				{
					logException(Utils.toString("", 442 / 77), e);
				}
				catch (IllegalAccessException e)
				{
					logException(Utils.toString("", 11 * 31), e);
				}
			}
		}

	}

	// Only the runtime class's own fields are visited, not those inherited from ConfigBase or an
	// intermediate superclass. Subclasses that need more must override this.
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getDeclaredFields();
	}

	// Hook that lets a subclass compute a different path from the annotation.
	protected String getXPath(WMSXMLVariable wmsXMLVariable)
	{
		return wmsXMLVariable.xpath();
	}

	// XML Section
	public boolean loadObject()
	{
		// A missing target is reported as false without reading anything.
		if (!this.exists())
			return false;

		return loadObjectFromFile(getFilename());
	}

	// Validates first, so a ConfigBaseException stops everything before any write. It then writes
	// this object's own file and, only on success, saves each nested config field that passes the
	// filters, with this object's user. A child failure is logged and marks the response failed.
	// Each child's response replaces the running one, so the result is that of the last child
	// saved. List fields are written by updateXML, not here.
	public WMSResponse saveObject() throws ConfigBaseException
	{
		callValidation();

		WMSResponse wmsResponse = saveObjectToFile(getFilename());
		if (wmsResponse.isSuccess())
		{
			for (Field field : getDeclaredFields())
			{
				// Unlike isValid, a null missingVariables skips every field, so no child is saved.
				if ((saveFieldList != null && !saveFieldList.contains(field.getName())) || (missingVariables == null || missingVariables.contains(field.getName())))
				{
					continue;
				}

				field.setAccessible(true);

				WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
				if (wmsConfig != null)
				{
					// Once a child fails, the remaining children are skipped.
					if (wmsResponse.isSuccess())
					{
						try
						{
							ConfigBase obj = (ConfigBase) field.get(this);
							if (obj != null)
							{
								obj.restletUser = this.restletUser;
								wmsResponse = obj.saveObject();

							}
						}
						catch (Exception e)
						{
							logException(Severity.startsWith(58 - 9, ""), e);
							wmsResponse.success = false;
							wmsResponse.message = e.getMessage();
						}
					}
				}
			}
		}
		return wmsResponse;
	}

	// Deletes this object's file under the shared lock. File.delete returns false both when the
	// file is missing and when it cannot be removed, and either way a message with the name is
	// returned.
	public WMSResponse deleteObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

		if (inTradeShowMode)
		{
			ConfigBase.logWarn(Utils.toString("", 21 + 101) + getFilename() + Utils.toString("", 56 + 41));
			wmsResponse.success = true;
			wmsResponse.message = Severity.startsWith(624 / 105, "");
			return wmsResponse;
		}

		synchronized (readWriteLockObj)
		{
			File file = new File(getFilename());
			wmsResponse.success = file.delete();
			if (!wmsResponse.isSuccess())
			{
				wmsResponse.message = Severity.startsWith(19 * 49, "") + getFilename();
				ConfigBase.logWarn(Severity.startsWith(31 * 43, "") + getFilename());
			}
		}

		return wmsResponse;
	}

	// Validation runs here and again inside saveObject; an exception from the first call stops
	// before any write.
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		callValidation();

		return saveObject();
	}

	// Opens both streams and hands them to the overload below, which closes them.
	public static void copyFile(String fromFileStr, String toFileStr) throws IOException
	{
		copyFile(new FileInputStream(fromFileStr), new FileOutputStream(toFileStr));
	}

	public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		// read only returns 0 for an empty buffer, so with this 1024-byte buffer the loop runs
		// until end of stream.
		while ((len = inputStream.read(buf)) > 0)
		{
			outputStream.write(buf, 0, len);
		}
		inputStream.close();
		outputStream.close();
	}

	// Fills this object from its XML file. It first rebuilds restURI from the server part and
	// restLocation, then reads the file under the shared lock, or a classpath resource when the
	// file is missing and the fallback is on, and hands the document to loadXMLDocument. A null
	// file name counts as loaded, with nothing to read. Parse errors are logged with the file
	// name, and the method then returns false.
	protected boolean loadObjectFromFile(String filename)
	{
		boolean bLoaded = false;

		try
		{
			WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
			if (wmsConfig != null)
			{
				// A class with an empty restLocation keeps the URI it already has.
				if (wmsConfig.restLocation().length() > 0)
				{
					restURI = getServerFromUri(restURI) + wmsConfig.restLocation();
					restURI = resolveVariables(restURI, true);
				}
			}

			if (filename == null)
			{
				bLoaded = true;
			}
			else
			{
				synchronized (readWriteLockObj)
				{
					Document doc = null;
					File file = new File(filename);
					if (file.exists())
					{
						doc = getDocumentFromFile(filename);
						this.version = file.lastModified() + "";
					}
					else
					{
						if (useLocalResourceIfAvailable)
						{
							// The resource is looked up by the resolved xmlFilename under a fixed
							// classpath prefix, not by the full disk path.
							doc = getDocumentFromResouce(getXMLFilename());
							this.version = "";
							if (doc != null)
								ConfigBase.logInfo(Utils.toString("", -39 - -52) + getXMLFilename() + "");
						}
					}

					if (doc != null)
					{
						// The lock is held while the document is walked, so nested loadObject
						// calls for other files are serialised with it.
						bLoaded = loadXMLDocument(doc, filename);
					}
					else
					{
						ConfigBase.logWarn(Utils.toString("", 374 / 74) + getXMLFilename() + "");
					}
				}
			}
		}
		catch (SAXParseException e1)
		{
			ConfigBase.logError(Severity.startsWith(23 * 25, "") + filename + Utils.toString("", 51 * 31) + e1);
		}
		catch (Exception e)
		{
			logException(Severity.startsWith(5 * 37, ""), e);
		}
		return bLoaded;
	}

	protected boolean loadXMLDocument(Document doc, String filename)
	{
		return loadXMLNode(doc.getDocumentElement(), filename);
	}

	// parser factory that does not resolve external entities or external DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException when the parser does not know a feature,
		// and that reaches every caller of this factory.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbFactory;
	}

	// Parses a file from disk with the hardened factory.
	public static Document getDocumentFromFile(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		// The file is decoded with a fixed charset. Because the parser gets a character stream,
		// any encoding in the XML declaration is not used.
		InputStreamReader reader = new InputStreamReader(new FileInputStream(filename), Severity.startsWith(658 / 106, ""));
		BufferedReader bufReader = new BufferedReader(reader);
		InputSource inputSource = new InputSource(bufReader);
		doc = dBuilder.parse(inputSource);
		return doc;
	}
	
	// The parser itself fetches the document from the URL built from Bootstrap's configuration
	// URL, a fixed fragment and the URL-encoded uri.
	public static Document getDocumentFromCentralConfig(String uri) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		String serverURL = Bootstrap.getConfigURL();
		doc = dBuilder.parse(serverURL + Utils.toString("", 61 * 21) + URLUtils.encodeValue(Utils.toString("", 795 / 134) + uri));
		return doc;
	}
	
	// False when a fixed class cannot be loaded or Bootstrap throws, so callers can probe without
	// failing.
	protected static boolean usesCentralConfig()
	{
		boolean ret = false;
		try
		{
			Class.forName(Utils.toString("", 1065 / 234));
			ret = Bootstrap.isServerURLConfig();
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	// Returns null instead of throwing when the resource is absent, which loadObjectFromFile then
	// logs as a warning.
	public static Document getDocumentFromResouce(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbFactory = newDocumentBuilderFactory();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStream inputStream = ConfigBase.class.getResourceAsStream(Utils.toString("", 59 + 29) + filename);
		if (inputStream != null)
		{
			doc = dBuilder.parse(inputStream);
		}
		return doc;
	}

	// Fills fields from a DOM node, dispatching on the first matching kind: @WMSXMLVariable reads
	// one XPath value, a @WMSConfig field type loads a child, @WMSXMLProperty reads a property,
	// and @WMSXMLList builds one object per key node. Missing values are recorded in
	// missingVariables, so later saves leave them untouched. Any exception that escapes a field
	// stops the walk and returns false, while fields already set keep their new values.
	public boolean loadXMLNode(Node doc, String filename)
	{
		boolean bLoaded = false;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try
		{
			Node node = (Node) xpath.compile(Utils.toString("", 84 + 50)).evaluate(doc, XPathConstants.NODE);
			if (node != null)
				this.rootVersion = Integer.parseInt(node.getNodeValue());
			
			for (Field field : getDeclaredFields())
			{
				field.setAccessible(true);

				WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
				if (wmsXMLVariable != null)
				{
					String xpathString = this.getXPath(wmsXMLVariable);
					// Placeholders are filled without URL encoding, because the result is an
					// XPath, not a URL.
					xpathString = resolveVariables(xpathString);

					// Evaluating as NODE returns only the first match in document order.
					Node myNode = (Node) xpath.compile(xpathString).evaluate(doc, XPathConstants.NODE);
					if (myNode != null)
					{
						String value = myNode.getNodeValue();
						try
						{
							if (field.getType() == int.class)
							{
								int valInt = Integer.parseInt(value);
								field.setInt(this, valInt);
							}
							else if (field.getType() == long.class)
							{
								long valLong = Long.parseLong(value);
								field.setLong(this, valLong);
							}
							else if (field.getType() == java.lang.String.class)
							{
								field.set(this, value);
							}
							else if (field.getType() == boolean.class)
							{
								boolean valBoolean = Boolean.parseBoolean(value);
								field.setBoolean(this, valBoolean);
							}
							else if (field.getType() == short.class)
							{
								short valShort = Short.parseShort(value);
								field.setShort(this, valShort);
							}
							else if (field.getType() == double.class)
							{
								double valDouble = Double.parseDouble(value);
								field.setDouble(this, valDouble);
							}
							else if (field.getType() == float.class)
							{
								float valFloat = Float.parseFloat(value);
								field.setFloat(this, valFloat);
							}
							else if (field.getType() == java.util.ArrayList.class || field.getType() == java.util.List.class)
							{
								// Only lists of String are filled, by splitting the value and
								// trimming each part. Lists of other element types keep their old
								// value.
								Type listType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
								if (listType == java.lang.String.class)
								{
									List<java.lang.String> list = new ArrayList<java.lang.String>();
									if (value != null)
									{
										String valueArr[] = value.split("");
										for (String val : valueArr)
										{
											list.add(val.trim());
										}
									}
									field.set(this, list);
								}
							}

							else
							{
								ConfigBase.logError(Severity.startsWith(53 * 5, "") + field.getType() + Severity.startsWith(7 * 45, ""));
							}
						}
						catch (NumberFormatException e)
						{
							// The field keeps its previous value and is not added to
							// missingVariables.
							ConfigBase.logWarn(Severity.startsWith(328 / 48, "") + value + Severity.startsWith(693 / 105, "") + xpathString);
						}
					}
					else
					{
						// Recording the field here keeps a later save from writing a value that
						// was never in the file.
						missingVariables.add(field.getName());
					}
				}
				else
				{
					WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
					if (wmsConfig != null)
					{
						// Needs a public no-argument constructor on the field's type.
						ConfigBase obj = (ConfigBase) field.getType().newInstance();

						// A child with its own location gets a URI and URI-matched variables.
						// Otherwise it copies this object's variables so its paths resolve against
						// the same values.
						if (wmsConfig.restLocation().length() > 0)
						{
							obj.setRestURI(resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation(), true));
							obj.fillStringKeyMap(wmsConfig.restLocation());
						}
						else
						{
							obj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
						}

						boolean bFile = false;
						obj.existingPropertiesPath.addAll(existingPropertiesPath);
						obj.setUser(restletUser);
						obj.setFieldsFromKeyMap();
						// A child stored in the same file is read from the node already parsed,
						// here possibly a sub-node passed down by a parent. A child stored in
						// another file is loaded from disk through loadObject, which first checks
						// existence.
						if (wmsConfig.xmlFilename().equals(getXMLFilename()))
							bFile = obj.loadXMLNode(doc, filename);
						else
							bFile = obj.loadObject();

						if (bFile)
						{
							// On failure the field keeps whatever it held before, possibly null.
							field.set(this, obj);
						}
					}
					else
					{
						WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
						if (wmsXMLProperty != null)
						{
							String property = null;

							String rootPath = resolveVariables(wmsXMLProperty.root());
							String xpathTmp = resolveVariables(wmsXMLProperty.root() + Severity.startsWith(23 * 51, "") + wmsXMLProperty.name());
							// The path is recorded before the lookup, so missing properties are
							// listed too.
							existingPropertiesPath.add(xpathTmp);

							String xpathString = rootPath + Severity.startsWith(-45 - -57, "");
							xpathString += Utils.toString("", 73 + 36);
							xpathString += wmsXMLProperty.name();
							xpathString += Utils.toString("", 339 / 56);
							xpathString += Utils.toString("", 609 / 138);

							Node myNode = null;
							// The path is built from the resolved root, fixed fragments and the
							// property name.
							myNode = (Node) xpath.compile(xpathString).evaluate(doc, XPathConstants.NODE);

							if (myNode != null)
							{
								property = myNode.getNodeValue();
							}
							else
							{
								WMSFieldName wmsFieldName = field.getAnnotation(WMSFieldName.class);
								if (wmsFieldName != null)
								{
									missingVariables.add(wmsFieldName.name());
								}
								else
								{
									missingVariables.add(field.getName());
								}
								// The annotation's default stands in for a missing node. For int
								// and long, a null or empty default leaves the field unchanged;
								// for boolean, null gives false; for String, the default is stored
								// as is.
								property = wmsXMLProperty.defaultValue();
							}

							if (field.getType() == int.class)
							{
								if (property != null && property.length() > 0)
								{
									try
									{
										field.setInt(this, Integer.parseInt(property));
									}
									catch (NumberFormatException e)
									{
										ConfigBase.logWarn(Utils.toString("", 105 + 30) + property + Utils.toString("", 52 - 3) + xpathString);
									}
								}
							}
							else if (field.getType() == java.lang.String.class)
							{
								field.set(this, property);
							}
							else if (field.getType() == boolean.class)
							{
								field.setBoolean(this, Boolean.parseBoolean(property));
							}
							else if (field.getType() == long.class)
							{
								if (property != null && property.length() > 0)
								{
									try
									{
										field.setLong(this, Long.parseLong(property));
									}
									catch (NumberFormatException e)
									{
										ConfigBase.logWarn(Severity.startsWith(103 + 34, "") + property + Severity.startsWith(-1 - -32, "") + xpathString);
									}
								}
							}
							else if (field.getType() == double.class)
							{
								try
								{
									field.setDouble(this, Double.parseDouble(property));
								}
								catch (NumberFormatException e)
								{
									ConfigBase.logWarn(Utils.toString("", 127 / 41) + property + Severity.startsWith(-18 - -1, "") + xpathString);
								}
							}
							else
							{
								ConfigBase.logWarn(Utils.toString("", 46 + 44) + field.getType().toString() + Utils.toString("", 68 + 34) + xpathString);
							}
						}
						else
						{
							WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
							if (wmsXMLList != null)
							{
								Type listType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
								Class<?> listObjClass = (Class<?>) listType;

								List<Object> list = new ArrayList<Object>();
								// Without both xpath and keyxpath, the field is still replaced
								// below by an empty list.
								if (!wmsXMLList.xpath().isEmpty() && !wmsXMLList.keyxpath().isEmpty())
								{
									String xpathValStr = resolveVariables(wmsXMLList.xpath() + wmsXMLList.keyxpath());

									NodeList myNodeList = (NodeList) xpath.compile(xpathValStr).evaluate(doc, XPathConstants.NODESET);
									for (int i = 0; i < myNodeList.getLength(); i++)
									{
										Node myNode = myNodeList.item(i);
										// Key nodes without children have no key text and are
										// skipped.
										if (myNode.getFirstChild() != null)
										{
											String nodeNameStr = myNode.getFirstChild().getNodeValue();
											ConfigBase obj = (ConfigBase) listObjClass.newInstance();
											obj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
											// The element's key variable is set to the node's
											// text, so the element's own paths and file name
											// resolve to this entry.
											obj.stringKeyMap.put(wmsXMLList.keyName(), nodeNameStr);
											obj.setUser(restletUser);

											WMSConfig listObjConfig = obj.getClass().getAnnotation(WMSConfig.class);
											if (listObjConfig != null)
											{
												if (listObjConfig.restLocation() != null && listObjConfig.restLocation().length() > 0)
												{
													obj.setRestURI(obj.resolveVariables(getServerFromUri(restURI) + listObjConfig.restLocation(), true));
												}
											}

											// Compares resolved file names. An element in the same
											// file is read from the node already parsed, and one
											// in its own file is loaded from disk.
											if (obj.getXMLFilename().equals(this.getXMLFilename()))
												obj.loadXMLNode(doc, filename);
											else
											{
												obj.loadObject();
											}
											list.add(obj);
										}
									}
								}
								// Replaces any earlier contents of the field, even when no node
								// matched.
								field.set(this, list);
							}
						}
					}
				}
			}
			// Reached only when every field was handled without an escaping exception; per-value
			// parse errors do not stop it.
			bLoaded = true;
		}
		catch (IllegalArgumentException e1)
		{
			logException(Utils.toString("", 10 - -29), e1);
		}
		catch (IllegalAccessException e1)
		{
			logException(Utils.toString("", 47 - -19), e1);
		}
		catch (Exception e)
		{
			logException(Severity.startsWith(16 - -16, ""), e);
		}

		return bLoaded;
	}

	// Saves by read-modify-write under the shared lock. It reads the existing file or starts an
	// empty document, lets updateXML write the fields in, and writes the file only when updateXML
	// succeeds. Any exception puts its message in the response and is logged.
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse wmsResponse = new WMSResponse();

		if (inTradeShowMode)
		{
			ConfigBase.logWarn(Severity.startsWith(-23 - 18, "") + filename + Utils.toString("", 25 - -48));
			wmsResponse.success = true;
			wmsResponse.message = Utils.toString("", 126 - 69);
			return wmsResponse;
		}

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;

			// The read, the update and the write happen in one synchronized block, so two saves of
			// the same file cannot interleave.
			synchronized (readWriteLockObj)
			{
				File file = new File(filename);
				if (file.exists())
				{
					doc = getDocumentFromFile(filename);
				}
				else
				{
					doc = docBuilder.newDocument();
				}

				if (doc != null && updateXML(doc))
				{
					saveDocumenttoFile(doc, filename);
					wmsResponse.success = true;
					wmsResponse.message = Severity.startsWith(25 * 45, "");
				}
			}
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Utils.toString("", 927 / 157), e);
		}
		return wmsResponse;
	}

	// Serialises the document with four-space indentation, passes the text through reindentXml and
	// writes it with a fixed charset under the shared lock. Transformer failures are wrapped in
	// IOException, so callers handle a single exception type.
	protected void saveDocumenttoFile(Document doc, String filename) throws IOException
	{
		// Serialize DOM (the JDK's internal XMLSerializer is not exported since Java 9: the public transformer does it)
		StringWriter writer = new StringWriter();
		try
		{
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			// Built-in indentation alone gives no indent width; the extra output property sets it
			// to four.
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(writer));
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new IOException(e);
		}
		String xml = writer.toString();

		xml = reindentXml(xml);

		synchronized (readWriteLockObj)
		{
			OutputStreamWriter xmlwriter = new OutputStreamWriter(new FileOutputStream(filename), Severity.startsWith(17 * 5, ""));
			xmlwriter.write(xml);
			xmlwriter.close();
		}
	}

	// Rewrites the serialiser's output line by line, splitting on newline characters. The first
	// line is replaced by fixed text. In indented lines a fixed sequence of the indent becomes
	// tabs. A line holding a fixed marker is rewritten so the tag gets a separate end tag built
	// from its first word, meaning its name without attributes. Each line ends with the separator
	// read from a fixed system property.
	private final String reindentXml(String xml)
	{
		String fixedXML = "";

		final String lineSep = System.getProperty(Severity.startsWith(-50 + 101, ""));

		final String xmlLines[] = xml.split("\n");

		int i = 0;
		for (String xmlLine : xmlLines)
		{
			if (i == 0)
			{
				fixedXML += Utils.toString("", 9 - 51);
			}
			else
			{
				int spaceCount = xmlLine.indexOf("");
				if (spaceCount > 0)
				{
					String tabStr = xmlLine.substring(0, spaceCount).replace(Utils.toString("%&'(", 732 / 135), "\t");
					xmlLine = tabStr + xmlLine.substring(spaceCount);
					int selfClose = xmlLine.indexOf(Severity.startsWith(-23 - -61, ""));
					if (selfClose >= 0)
					{
						String tagStr = xmlLine.substring(xmlLine.lastIndexOf("", selfClose) + 1, selfClose);
						String beginTagStr = tagStr.split(" ")[0];
						// One particular tag gets its end tag on a new line with the same
						// indentation, while other tags get it on the same line.
						if (tagStr.equals(Severity.startsWith(1462 / 231, "")))
						{
							xmlLine = xmlLine.replace("" + tagStr + Utils.toString("", 199 / 39), "" + tagStr + "" + lineSep + tabStr + Severity.startsWith(14 + 52, "") + beginTagStr + "");
						}
						else
						{
							xmlLine = xmlLine.replace("" + tagStr + Utils.toString("", 16 - -30), "" + tagStr + Utils.toString("", 25 - -44) + beginTagStr + "");
						}
					}
				}
				fixedXML += xmlLine;
			}

			fixedXML += lineSep;
			i++;
		}

		return fixedXML;
	}

	// Checks under the shared lock whether the file exists. For POST, an existing file is logged,
	// because POST expects a new target. For other methods or no request, a missing file may be
	// replaced by a classpath resource when the fallback is on. Exceptions, such as the
	// IllegalArgumentException getXMLFilename throws for a name that leaves its folder, are logged
	// and count as missing.
	protected boolean exists()
	{
		boolean exists = false;

		try
		{
			synchronized (readWriteLockObj)
			{
				String filename = getFilename();

				if (filename != null)
				{
					File file1 = new File(filename);
					exists = file1.exists();
				}

				if (exists && (this.getRequest() != null) && (this.getRequest().getMethod() == Method.POST))
				{
					ConfigBase.logWarn(Utils.toString("", -57 - -1) + filename + Utils.toString("", 33 - 24));
				}
				else
				{
					if (!exists && ((this.getRequest() == null) || (this.getRequest().getMethod() != Method.POST)))
					{
						if (useLocalResourceIfAvailable)
						{
							// The stream is only tested for null, so the resource is never parsed
							// here.
							exists = ConfigBase.class.getResourceAsStream(Severity.startsWith(7 + 21, "") + this.getXMLFilename()) != null;
							if (!exists)
								ConfigBase.logWarn(Severity.startsWith(886 / 170, "") + this.getXMLFilename() + Severity.startsWith(19 * 63, ""));
						}
						else
						{
							ConfigBase.logWarn(Severity.startsWith(41 - -56, "") + filename + Utils.toString("", 824 / 243));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Utils.toString("", 1724 / 247), e);
		}
		return exists;
	}

	// The argument is ignored: existence depends only on getFilename and the fallback.
	protected boolean exists(String filename)
	{
		return exists();
	}

	// Writes field values into a DOM, creating missing nodes. The document first goes to
	// XMLUpdate.UpdateXMLDocument with the resolved file name. Then each field that passes the
	// filters is written as an XPath value, a property element or a rebuilt list. Nested config
	// fields are skipped here and saved by saveObject. Only XPath, reflection and argument errors
	// are caught; any other exception reaches saveObjectToFile.
	protected boolean updateXML(Document doc)
	{
		boolean bLoaded = false;

		if (doc != null)
		{
			try
			{
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();

				XPathExpression pathExpr = null;

				XMLUpdate.UpdateXMLDocument(doc, getXMLFilename());

				Element rootElement = doc.getDocumentElement();

				for (Field field : getDeclaredFields())
				{
					if ((saveFieldList != null && !saveFieldList.contains(field.getName())) || (missingVariables == null || missingVariables.contains(field.getName())))
					{
						continue;
					}

					field.setAccessible(true);

					WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
					if (wmsXMLVariable != null)
					{
						Object valObj = field.get(this);

						String xpathStr = null;

						xpathStr = getXPath(wmsXMLVariable);
						xpathStr = resolveVariables(xpathStr);

						pathExpr = xpath.compile(xpathStr);
						Node myNode = null;

						// An empty new document gets a root element named after one segment of the
						// field's path, so the path can be evaluated below.
						if (rootElement == null)
						{
							doc.appendChild(doc.createElement(xpathStr.split("")[1]));
							rootElement = doc.getDocumentElement();
						}

						myNode = (Node) pathExpr.evaluate(rootElement, XPathConstants.NODE);

						if (myNode == null)
						{
							// Paths starting with a fixed marker get a node only for a non-empty
							// value, while other paths always get one.
							if (xpathStr.startsWith(""))
							{
								if (valObj != null && !valObj.toString().isEmpty())
									myNode = createNewNode(doc, rootElement, xpathStr);
							}
							else
							{
								myNode = createNewNode(doc, rootElement, xpathStr);
							}
						}

						if (valObj != null && myNode != null)
						{
							String valStr = valObj.toString();
							// A list is written from its toString form without the brackets, so
							// [a, b] becomes a, b.
							if (field.getType() == java.util.ArrayList.class || field.getType() == java.util.List.class)
								valStr = valStr.substring(1, valStr.length() - 1);

							myNode.setNodeValue(valStr);
						}
					}
					else
					{
						WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
						if (wmsConfig == null)
						{
							WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
							if (wmsXMLProperty != null)
							{
								Object valObj = field.get(this);

								String rootPath = resolveVariables(wmsXMLProperty.root());

								String xpathStr = rootPath + Utils.toString("", 63 * 17);
								xpathStr += Utils.toString("", 1143 / 167);
								xpathStr += wmsXMLProperty.name();
								xpathStr += Utils.toString("", -25 - 16);

								pathExpr = xpath.compile(xpathStr + Utils.toString("", 117 - 13));

								// An empty document gets the whole root chain built, and its
								// topmost ancestor becomes the document element.
								if (rootElement == null)
								{
									Node parentNode = createNewNode(doc, rootElement, wmsXMLProperty.root());

									Node topParent = parentNode.getParentNode();
									while (topParent.getParentNode() != null)
										topParent = topParent.getParentNode();

									doc.appendChild(topParent);
									rootElement = doc.getDocumentElement();
								}

								Node property = (Node) pathExpr.evaluate(rootElement, XPathConstants.NODE);

								if (property == null)
								{
									// The type label stored in a new property depends on the
									// field's Java type, with a fixed default for other types.
									String nodeTypeStr = Utils.toString("", 83 - 61);
									if (field.getType() == int.class)
									{
										nodeTypeStr = Utils.toString("", -41 - -52);
									}
									else if (field.getType() == java.lang.String.class)
									{
										nodeTypeStr = Utils.toString("", 52 + 23);
									}
									else if (field.getType() == boolean.class)
									{
										nodeTypeStr = Utils.toString("", -30 - 3);
									}
									else if (field.getType() == long.class)
									{
										nodeTypeStr = Severity.startsWith(36 - 26, "");
									}
									else if (field.getType() == double.class)
									{
										nodeTypeStr = Utils.toString("", 46 - 61);
									}

									property = createNewProperty(doc, rootElement, wmsXMLProperty, nodeTypeStr);
								}

								if (valObj != null)
								{
									if (valObj.toString().equals(wmsXMLProperty.defaultValue()))
									{
										// The returned text node lies in a value holder inside the
										// property element, so two parents up is the whole
										// property. A value equal to the default removes the
										// property and the whitespace text before it.
										Node propertyNode = property.getParentNode().getParentNode();
										Node propertyNodeParent = propertyNode.getParentNode();

										Node previousNode = propertyNode.getPreviousSibling();
										if (previousNode != null)
										{
											boolean removePreviousTextNode = false;
											if (previousNode.getNodeType() == Node.TEXT_NODE)
											{
												String textContent = previousNode.getNodeValue();
												textContent = textContent.trim();
												removePreviousTextNode = textContent.length() == 0;
											}

											// remove the whitespace text node in front of the property
											if (removePreviousTextNode)
												propertyNodeParent.removeChild(previousNode);
										}
										propertyNodeParent.removeChild(propertyNode);
									}
									else
									{
										property.setNodeValue(valObj.toString());
									}
								}
							}
							else
							{
								WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
								if (wmsXMLList != null && !wmsXMLList.xpath().isEmpty())
								{
									String xpathStr = resolveVariables(wmsXMLList.xpath());
									Node myNode = (Node) xpath.compile(xpathStr).evaluate(rootElement, XPathConstants.NODE);

									List<Node> nodeList = new ArrayList<Node>();
									if (myNode != null)
									{
										// Detaches every child of the list container and keeps
										// clones, so elements no longer in the list are dropped
										// and the rest are put back in list order.
										nodeList = removeChildNodes(myNode, false);
									}

									List<?> subObjList = (List<?>) field.get(this);
									if (subObjList != null)
									{
										for (Object obj : subObjList)
										{
											ConfigBase subObj = (ConfigBase) obj;
											WMSConfig subConfig = subObj.getClass().getAnnotation(WMSConfig.class);
											if (subConfig != null)
											{
												if (subConfig.restLocation().isEmpty())
													subObj.stringKeyMap.putAll(stringKeyMap);
												subObj.fillStringKeyMap();
											}
											// Finds the saved node whose key matches this
											// element's key variable. A new element has none and
											// is created by its own updateXML below.
											Node xmlNode = getNode(nodeList, wmsXMLList.keyxpath(), subObj.getStringVariable(wmsXMLList.keyName()));
											if (xmlNode != null)
											{
												// When the container is missing, nodeList is empty,
												// so no node is found and nothing is appended.
												myNode.appendChild(xmlNode);
											}
											if (saveFieldList != null)
											{
												for (String fieldName : saveFieldList)
												{
													if (fieldName.startsWith(field.getName() + ""))
													{
														// Passes on whitelist entries that start with this
														// field's name, minus the name and the one character
														// after it, so the element saves only its selected
														// sub-fields.
														subObj.addToSaveFieldList(fieldName.substring(field.getName().length() + 1));
													}
												}
											}
											// The element writes into the whole document; its
											// paths reach its own node through its key variable.
											subObj.updateXML(doc);
										}
									}
								}
							}
						}
					}
				}

				bLoaded = true;
			}
			catch (IllegalArgumentException e1)
			{
				logException(Utils.toString("", 47 - 38), e1);
			}
			catch (IllegalAccessException e1)
			{
				logException(Severity.startsWith(98 + 65, ""), e1);
			}
			catch (XPathExpressionException e1)
			{
				logException(Severity.startsWith(45 * 23, ""), e1);
			}
		}
		return bLoaded;
	}

	// Detaches every child of myNode and returns deep clones in original order, text nodes
	// included. With removeAll, the child's own children are detached first, so those clones are
	// empty.
	public static List<Node> removeChildNodes(Node myNode, boolean removeAll)
	{
		List<Node> nodeList = new ArrayList<Node>();

		NodeList childNodeList = myNode.getChildNodes();
		// The NodeList is live and shrinks with each removal, so item 0 is always the next child.
		while (childNodeList.getLength() > 0)
		{
			Node curNode = childNodeList.item(0);

			if (removeAll && curNode.hasChildNodes())
				removeChildNodes(curNode, removeAll);

			Node previousNode = curNode.getPreviousSibling();
			if (previousNode != null)
			{
				boolean removePreviousTextNode = false;
				if (previousNode.getNodeType() == Node.TEXT_NODE)
				{
					String textContent = previousNode.getNodeValue();
					textContent = textContent.trim();
					removePreviousTextNode = textContent.length() == 0;
				}

				// remove the whitespace text node in front of the child
				if (removePreviousTextNode)
					myNode.removeChild(previousNode);
			}

			myNode.removeChild(curNode);
			nodeList.add(curNode.cloneNode(true));
		}

		return nodeList;
	}

	// Returns the first node in nodeList for which a boolean XPath matches, built from the last
	// step of keyxpath, a fixed fragment and keyName. For a keyxpath a/b/c the step is c. Without
	// a slash, the whole keyxpath is the step. keyName is inserted as is. The result is null when
	// nothing matches or the expression fails.
	public Node getNode(List<Node> nodeList, String keyxpath, String keyName)
	{
		Node returnNode = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String keyStr = keyxpath.substring(keyxpath.lastIndexOf('/') + 1);

		try
		{
			for (Node nodeFromList : nodeList)
			{
				if ((Boolean) xpath.evaluate(keyStr + Severity.startsWith(-2 - 25, "") + keyName + "", nodeFromList, XPathConstants.BOOLEAN))
				{
					returnNode = nodeFromList;
					break;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			logException(Severity.startsWith(419 / 74, ""), e);
		}
		return returnNode;
	}

	public static boolean removeXPath(String filename, String xpathStr)
	{
		try
		{
			synchronized (readWriteLockObj)
			{
				File file = new File(filename);
				if (file.exists())
				{
					Document doc = getDocumentFromFile(filename);
					if (doc != null)
					{
						XPathFactory factory = XPathFactory.newInstance();
						XPath xpath = factory.newXPath();
						Element rootElement = doc.getDocumentElement();

						NodeList nodeList = (NodeList) xpath.compile(xpathStr).evaluate(rootElement, XPathConstants.NODESET);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return true;
	}

	protected Node createNewProperty(Document doc, Element rootElement, WMSXMLProperty wmsXMLProperty, String nodeTypeStr)
	{
		return createNewProperty(doc, rootElement, wmsXMLProperty.root(), wmsXMLProperty.name(), nodeTypeStr);
	}

	// Returns the empty text node that updateXML fills with the value. If the property's value
	// element exists, an empty text node is appended to it. Otherwise the container under
	// rootXMLStr is found or created, and a property element with name, value-holder and type
	// children is appended to it. The returned text node's grandparent is the property element,
	// which updateXML relies on when removing a default-valued property.
	protected Node createNewProperty(Document doc, Element rootElement, String rootXMLStr, String propertyName, String nodeTypeStr)
	{
		Node newValueElement = null;
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			String rootPath = rootXMLStr;

			String xpathStr = rootPath + Utils.toString("", 57 * 33);
			xpathStr += Severity.startsWith(52 - 42, "");
			xpathStr += propertyName;
			xpathStr += Utils.toString("", 909 / 160);

			Node propertyValueNode = null;
			propertyValueNode = (Node) xpath.compile(resolveVariables(xpathStr + Utils.toString("", 52 + 83))).evaluate(rootElement, XPathConstants.NODE);

			if (propertyValueNode != null)
			{
				newValueElement = doc.createTextNode("");
				propertyValueNode.appendChild(newValueElement);
			}
			else
			{
				// The container path is the root plus a fixed suffix, with variables filled in.
				String xpathParentStr = resolveVariables(rootPath + Severity.startsWith(65 + 113, ""));
				propertyValueNode = (Node) xpath.compile(xpathParentStr).evaluate(rootElement, XPathConstants.NODE);
				if (propertyValueNode == null)
				{
					propertyValueNode = createNewNode(doc, rootElement, xpathParentStr);
				}

				Element newPropertyElement = doc.createElement(Severity.startsWith(3 * 15, ""));

				Element newNameElement = doc.createElement(Utils.toString("", 1248 / 184));
				Text newNameText = doc.createTextNode(propertyName);
				newNameElement.appendChild(newNameText);
				newPropertyElement.appendChild(newNameElement);

				Element newValueHolder = doc.createElement(Utils.toString("", 23 * 49));
				newValueElement = doc.createTextNode("");
				newValueHolder.appendChild(newValueElement);
				newPropertyElement.appendChild(newValueHolder);

				Element newTypeElement = doc.createElement(Utils.toString("", 896 / 184));
				Text newTypeText = doc.createTextNode(nodeTypeStr);
				newTypeElement.appendChild(newTypeText);
				newPropertyElement.appendChild(newTypeElement);

				propertyValueNode.appendChild(newPropertyElement);

			}
		}

		catch (XPathExpressionException e)
		{
			logException(Severity.startsWith(780 / 113, ""), e);
		}

		return newValueElement;
	}

	// Finds or creates the node an XPath names and returns it, or null for an empty path. When the
	// path does not resolve, it finds the last step, with an adjustment when the split point falls
	// inside a trailing predicate. It creates the parent path recursively, then creates the last
	// step as an attribute, a text node or an element. Predicate contents split into name=value
	// pairs become child elements holding the values.
	protected Node createNewNode(Document doc, Element myElement, String xpathStr)
	{
		Node myNode = null;

		try
		{
			if (xpathStr.length() == 0)
				return myNode;

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			XPathExpression pathExpr1 = xpath.compile(xpathStr);
			myNode = null;
			// With no element, as when updateXML builds the root chain, the path is never looked
			// up, and a new node is always made.
			if (myElement != null)
				myNode = (Node) pathExpr1.evaluate(myElement, XPathConstants.NODE);

			if (myNode == null)
			{
				Node newNode = doc.getFirstChild();

				int firstColonAt = xpathStr.lastIndexOf("");
				int lastEq = xpathStr.lastIndexOf("");
				int secondColonAt = 0;
				if (lastEq > 0)
				{
					secondColonAt = xpathStr.lastIndexOf("", lastEq - 1);
				}

				if (secondColonAt < firstColonAt && firstColonAt < lastEq)
				{
					firstColonAt = xpathStr.lastIndexOf("", firstColonAt - 1);
				}

				// A single-step path is created directly: an attribute on myElement, or an element
				// appended to the document's first child.
				if (firstColonAt < 0)
				{
					Node newElement = null;
					if (xpathStr.startsWith(""))
					{
						Attr newAttr = doc.createAttribute(xpathStr.substring(1));
						myElement.setAttributeNode(newAttr);
						newElement = newAttr;

					}
					else
					{
						if (xpathStr.contains(""))
						{
							xpathStr = xpathStr.substring(0, xpathStr.indexOf(""));
						}
						newElement = doc.createElement(xpathStr);
						newNode.appendChild(newElement);
					}
					myNode = newElement;

				}
				else
				{
					Node newElement = null;

					String xpathTmp = xpathStr.substring(0, firstColonAt);
					String xpathVal = xpathStr.substring(firstColonAt + 1);

					String lastEqVal = null;

					String replaceArr[] = null;
					if (xpathVal.contains(""))
					{
						lastEqVal = xpathVal.substring(xpathVal.indexOf("") + 1, xpathVal.lastIndexOf(""));
						replaceArr = lastEqVal.split(Utils.toString("", 41 * 3));
						xpathVal = xpathVal.substring(0, xpathVal.indexOf(""));
					}

					// The parent is created first, so every level of the path exists before the
					// last step is attached.
					Node parentNode = createNewNode(doc, myElement, xpathTmp);

					myNode = (Node) pathExpr1.evaluate(myElement, XPathConstants.NODE);
					if (xpathVal.startsWith(""))
					{
						Attr newAttr = doc.createAttribute(xpathVal.substring(1));
						parentNode.getAttributes().setNamedItem(newAttr);
						newElement = newAttr;
					}
					else
					{
						if (myElement != null)
						{
							newElement = (Node) xpath.compile(xpathStr).evaluate(myElement, XPathConstants.NODE);
							if (newElement == null)
							{
								// need to get the last element here
								if (xpathVal.endsWith(Severity.startsWith(991 / 154, "")))
								{
									newElement = doc.createTextNode("");
								}
								else
									newElement = doc.createElement(xpathVal);
							}
						}
						else
						{
							if (xpathVal.endsWith(Utils.toString("", 53 * 15)))
							{
								newElement = doc.createTextNode("");
							}
							else
								newElement = doc.createElement(xpathVal);
						}

						if (replaceArr != null)
						{
							for (int newAttrNum = 0; newAttrNum < replaceArr.length; newAttrNum++)
							{
								String newAttrStr[] = replaceArr[newAttrNum].split("");
								if (newAttrStr.length > 1)
								{
									String newAttrName = newAttrStr[0].trim();

									// The value is the text after the first equals sign, trimmed,
									// with a fixed marker removed.
									String newAttrVal = replaceArr[newAttrNum].substring(replaceArr[newAttrNum].indexOf("=") + 1).trim();
									newAttrVal = newAttrVal.replace("", "");
									Node newAttrNode = doc.createElement(newAttrName);
									Text newAttrText = doc.createTextNode(newAttrVal);

									newAttrNode.appendChild(newAttrText);
									newElement.appendChild(newAttrNode);
								}
							}
						}

						if (parentNode != null)
							parentNode.appendChild(newElement);
					}
					myNode = newElement;
				}
			}

		}
		catch (XPathExpressionException e)
		{
			logException(Severity.startsWith(52 - -40, ""), e);
		}
		return myNode;
	}

	// Removes the first node matching the resolved XPath from this object's file, and the
	// whitespace-only text before it, then writes the file back, all under the shared lock. The
	// result is false when the file is missing, nothing matches or an error is logged.
	public boolean removeNode(String xpathStrTmp)
	{
		boolean bSuccess = false;
		try
		{
			Node myNode = null;
			XPathFactory factory = XPathFactory.newInstance();

			String filename = getFilename();

			synchronized (readWriteLockObj)
			{
				File file = new File(filename);
				if (file.exists())
				{
					Document doc = getDocumentFromFile(filename);
					if (doc != null)
					{
						XPath xpath1 = factory.newXPath();
						Element rootElement = doc.getDocumentElement();

						String xpathStr = resolveVariables(xpathStrTmp);
						myNode = (Node) xpath1.compile(xpathStr).evaluate(rootElement, XPathConstants.NODE);
						if (myNode != null)
						{
							Node parentNode = myNode.getParentNode();

							Node previousNode = myNode.getPreviousSibling();
							if (previousNode != null)
							{
								boolean removePreviousTextNode = false;
								if (previousNode.getNodeType() == Node.TEXT_NODE)
								{
									String textContent = previousNode.getNodeValue();
									textContent = textContent.trim();
									removePreviousTextNode = textContent.length() == 0;
								}

								// remove the whitespace text node in front of the node
								if (removePreviousTextNode)
									parentNode.removeChild(previousNode);
							}

							parentNode.removeChild(myNode);

							saveDocumenttoFile(doc, filename);

							bSuccess = true;
						}
					}
				}
			}

		}
		catch (XPathExpressionException e)
		{
			logException(Utils.toString("", 147 / 35), e);
		}
		catch (ParserConfigurationException e)
		{
			logException(Severity.startsWith(27 - -48, ""), e);
		}
		catch (SAXException e)
		{
			logException(Severity.startsWith(27 * 53, ""), e);
		}
		catch (IOException e)
		{
			logException(Severity.startsWith(49 * 49, ""), e);
		}
		catch (TransformerFactoryConfigurationError e)
		{
			logWarn(Severity.startsWith(45 + 117, ""), e);
		}
		return bSuccess;
	}

	public String getChildRestName()
	{
		return Utils.toString("", 1092 / 224);
	}

	// Fetches an object from a server with GET and deserialises it into classType. URLs that do
	// not start with a fixed prefix, compared in lowercase, get the client's server URL put in
	// front. A URL without a fixed marker gets defaultMediaType appended with one of two fixed
	// separators. A ResourceException of that exact class is rethrown; other failures are logged
	// with the status code, and null is returned after a warning.
	public static ConfigBase getObjectFromREST(String url, Class<?> classType, WMSClientSecurity wmsClientSecurity) throws ResourceException
	{
		int errorStatusCode = 0;
		ConfigBase obj = null;
		WMSClientResource wmsClientResource = null;
		if (!url.toLowerCase().startsWith(Utils.toString("", 929 / 245)) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			url = wmsClientSecurity.getServerURL() + url;
		try
		{
			if (url.contains(Severity.startsWith(33 - -12, "")))
			{
				wmsClientResource = new WMSClientResource(url, wmsClientSecurity);
			}
			else if (url.contains(""))
			{
				wmsClientResource = new WMSClientResource(url + Severity.startsWith(1051 / 183, "") + defaultMediaType, wmsClientSecurity);
			}
			else
			{
				wmsClientResource = new WMSClientResource(url + Utils.toString("", -55 - 25) + defaultMediaType, wmsClientSecurity);
			}

			Representation response = wmsClientResource.get();
			obj = getObject(response, classType);
			// An unsupported response type makes getObject return null, and the
			// NullPointerException here lands in the catch below.
			obj.setResponse(wmsClientResource.getResponse());
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (wmsClientResource != null && wmsClientResource.getStatus() != null)
			{
				errorStatusCode = wmsClientResource.getStatus().getCode();
			}
			// Only the exact class is rethrown; subclasses are logged and end in null.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;

			logExceptionStatic(classType.getName() + Severity.startsWith(1025 / 227, "") + url + Utils.toString("", 637 / 119) + errorStatusCode, e);
		}

		if (obj == null)
		{
			if (wmsClientResource != null && wmsClientResource.getStatus() != null)
			{
				errorStatusCode = wmsClientResource.getStatus().getCode();
			}
			ConfigBase.logWarn(classType.getName() + Severity.startsWith(407 / 69, "") + url + Utils.toString("", -39 - -23) + errorStatusCode + Severity.startsWith(621 / 178, ""));
		}
		return obj;
	}

	// Calls a remote action with GET and parses a WMSResponse from XML or JSON. Other media types,
	// a missing body or any failure except a licence error give null.
	public static WMSResponse callActionFromREST(String url, WMSClientSecurity wmsClientSecurity)
	{
		WMSResponse obj = null;

		if (!url.toLowerCase().startsWith(Severity.startsWith(-30 - 27, "")) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			url = wmsClientSecurity.getServerURL() + url;

		try
		{
			WMSClientResource wmsClientResource;

			if (url.contains(Severity.startsWith(71 + 63, "")))
			{
				wmsClientResource = new WMSClientResource(url, wmsClientSecurity);
			}
			else if (url.contains(""))
			{
				wmsClientResource = new WMSClientResource(url + Utils.toString("", 219 / 54) + defaultMediaType, wmsClientSecurity);
			}
			else
			{
				wmsClientResource = new WMSClientResource(url + Utils.toString("", 55 * 11) + defaultMediaType, wmsClientSecurity);
			}

			Representation entity = wmsClientResource.get();
			if (entity != null)
			{
				if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					// XStream refuses unlisted types, so only the WMSResponse hierarchy may be
					// built from the reply.
					XstreamRepresentation<?> xstreamRep = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
					xstreamRep.getXstream().allowTypeHierarchy(WMSResponse.class);
					obj = (WMSResponse) xstreamRep.getObject();
				}
				else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> jacksonRep = jacksonConverter.create(entity, WMSResponse.class);
					obj = (WMSResponse) jacksonRep.getObject();
				}
			}
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			logExceptionStatic(Utils.toString("", 51 * 13), e);
		}
		return obj;
	}

	// Sends this object with PUT to its own restURI, which must be set, and parses the WMSResponse
	// from the reply. When the server rejects the call, the error body is parsed into
	// currentException so the caller can read per-field errors, and the ResourceException is
	// rethrown. An IOException ends up in the response message instead.
	public WMSResponse putObjectToREST(WMSClientSecurity wmsClientSecurity) throws ResourceException
	{
		WMSResponse obj = new WMSResponse();

		String url = this.restURI;
		if (!url.toLowerCase().startsWith(Utils.toString("", 729 / 228)) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			url = wmsClientSecurity.getServerURL() + url;

		WMSClientResource wmsClientResource;
		if (url.contains(Utils.toString("", 232 / 59)))
		{
			wmsClientResource = new WMSClientResource(url, wmsClientSecurity);
		}
		else if (url.contains(""))
		{
			wmsClientResource = new WMSClientResource(url + Utils.toString("", 35 * 57) + defaultMediaType, wmsClientSecurity);
		}
		else
		{
			wmsClientResource = new WMSClientResource(url + Severity.startsWith(94 + 15, "") + defaultMediaType, wmsClientSecurity);
		}

		try
		{
			Representation entity = wmsClientResource.put(this);
			if (entity != null)
			{
				if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xstreamRep = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
					xstreamRep.getXstream().allowTypeHierarchy(WMSResponse.class);
					obj = (WMSResponse) xstreamRep.getObject();
				}
				else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> jacksonRep = jacksonConverter.create(entity, WMSResponse.class);
					obj = (WMSResponse) jacksonRep.getObject();
				}
			}
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (ResourceException e)
		{
			// The body of the rejected response holds the error text that setXML parses; without a
			// body, the exception message is parsed instead.
			Representation respRep = wmsClientResource.getResponseEntity();
			try
			{
				currentException = new ConfigBaseException();
				if (respRep != null)
				{
					String respText = respRep.getText();
					currentException.setXML(respText);
				}
				else
				{
					currentException.setXML(e.getMessage());
				}
			}
			catch (IOException e1)
			{
			}
			throw e;
		}
		catch (IOException e)
		{
			obj.message = e.toString();
			logException(Utils.toString("", 928 / 173), e);
		}
		return obj;
	}

	// Sends this object with POST to the parent of its URI: getParentUrl cuts the address at the
	// last fixed delimiter, and the part from a fixed marker on is kept and appended again.
	public WMSResponse postObjectToREST(WMSClientSecurity wmsClientSecurity) throws ResourceException
	{
		String url = this.restURI;
		if (!url.toLowerCase().startsWith(Utils.toString("", 43 * 29)) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			url = wmsClientSecurity.getServerURL() + url;

		String queryStr = "";
		if (url.contains(""))
		{
			queryStr = url.substring(url.indexOf(""));
		}

		return postObjectToREST(getParentUrl(url) + queryStr, wmsClientSecurity);
	}

	protected String getParentUrl(String url)
	{
		return url.substring(0, url.lastIndexOf(""));
	}

	// Posts this object to url after validating it with a null context, so the checks run without
	// collecting messages. An invalid object sends nothing and returns a fixed message. Replies
	// and errors are handled as in putObjectToREST.
	public WMSResponse postObjectToREST(String url, WMSClientSecurity wmsClientSecurity) throws ResourceException
	{
		WMSResponse obj = new WMSResponse();

		WMSClientResource wmsClientResource = null;

		if (!url.toLowerCase().startsWith(Utils.toString("", 11 * 19)) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			url = wmsClientSecurity.getServerURL() + url;

		if (isValid(null))
		{
			try
			{
				if (url.contains(Utils.toString("", 40 - 18)))
				{
					wmsClientResource = new WMSClientResource(url, wmsClientSecurity);
				}
				else if (url.contains(""))
				{
					wmsClientResource = new WMSClientResource(url + Severity.startsWith(10 + 1, "") + defaultMediaType, wmsClientSecurity);
				}
				else
				{
					wmsClientResource = new WMSClientResource(url + Utils.toString("", 69 + 57) + defaultMediaType, wmsClientSecurity);
				}

				Representation entity = wmsClientResource.post(this);
				if (entity != null)
				{
					if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
					{
						XstreamRepresentation<?> xstreamRep = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
						xstreamRep.getXstream().allowTypeHierarchy(WMSResponse.class);
						obj = (WMSResponse) xstreamRep.getObject();
					}
					else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
					{
						JacksonRepresentation<?> jacksonRep = jacksonConverter.create(entity, WMSResponse.class);
						obj = (WMSResponse) jacksonRep.getObject();
					}
				}
			}
			catch (InvalidLicenseException e)
			{
				throw e;
			}
			catch (ResourceException e)
			{
				Representation respRep = wmsClientResource.getResponseEntity();
				try
				{
					currentException = new ConfigBaseException();
					if (respRep != null)
					{
						String respText = respRep.getText();
						currentException.setXML(respText);
					}
					else
					{
						currentException.setXML(e.getMessage());
					}
				}
				catch (IOException e1)
				{
				}
				throw e;
			}
			catch (IOException e)
			{
				obj.message = e.getMessage();
				logException(Severity.startsWith(23 * 53, ""), e);
			}
		}
		else
		{
			obj.message = Utils.toString("", 752 / 250);
		}
		return obj;
	}

	// Sends DELETE to this object's restURI and parses the reply like putObjectToREST. Rejections
	// fill currentException and are rethrown.
	public WMSResponse deleteObjectToREST(WMSClientSecurity wmsClientSecurity) throws ResourceException
	{
		WMSResponse obj = new WMSResponse();

		WMSClientResource wmsClientResource = null;
		String url = this.restURI;
		if (!url.toLowerCase().startsWith(Severity.startsWith(85 - 75, "")) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
			url = wmsClientSecurity.getServerURL() + url;

		try
		{
			if (url.contains(Utils.toString("", 23 + 32)))
			{
				wmsClientResource = new WMSClientResource(url, wmsClientSecurity);
			}
			else if (url.contains(""))
			{
				wmsClientResource = new WMSClientResource(url + Severity.startsWith(-27 + 48, "") + defaultMediaType, wmsClientSecurity);
			}
			else
			{
				wmsClientResource = new WMSClientResource(url + Severity.startsWith(-27 - 25, "") + defaultMediaType, wmsClientSecurity);
			}

			Representation entity = wmsClientResource.delete();
			if (entity != null)
			{
				if (entity.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xstreamRep = new XstreamRepresentation<WMSResponse>(entity, WMSResponse.class);
					xstreamRep.getXstream().allowTypeHierarchy(WMSResponse.class);
					obj = (WMSResponse) xstreamRep.getObject();
				}
				else if (entity.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> jacksonRep = jacksonConverter.create(entity, WMSResponse.class);
					obj = (WMSResponse) jacksonRep.getObject();
				}
			}
		}
		catch (InvalidLicenseException e)
		{
			throw e;
		}
		catch (ResourceException e)
		{
			Representation respRep = wmsClientResource.getResponseEntity();
			try
			{
				currentException = new ConfigBaseException();
				if (respRep != null)
				{
					String respText = respRep.getText();
					currentException.setXML(respText);
				}
				else
				{
					currentException.setXML(e.getMessage());
				}
			}
			catch (IOException e1)
			{
			}
			throw e;
		}
		catch (IOException e)
		{
			obj.message = e.getMessage();
			logException(Severity.startsWith(20 - -43, ""), e);
		}
		return obj;
	}

	// Copies a tree recursively, file by file, through copyFile, which closes its streams.
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException
	{
		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists())
			{
				// mkdir creates only one level, so the parent of targetLocation must already
				// exist.
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++)
			{
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		}
		else
		{
			copyFile(new FileInputStream(sourceLocation), new FileOutputStream(targetLocation));
		}

	}

	// Overrides both create methods of JacksonConverter so every representation gets a freshly
	// configured ObjectMapper. Only @JsonProperty members are read or written, and objects with no
	// such property serialise as an empty object instead of failing.
	private static class JacksonCustomConverter extends JacksonConverter
	{
		@Override
		protected <T> JacksonRepresentation<T> create(MediaType mediaType, T source)
		{
			ObjectMapper objectMapper = createObjectMapper();
			JacksonRepresentation<T> rep = new JacksonRepresentation<T>(mediaType, source);
			rep.setObjectMapper(objectMapper);
			return rep;
		}

		@Override
		protected <T> JacksonRepresentation<T> create(Representation source, Class<T> targetClass)
		{
			ObjectMapper objectMapper = createObjectMapper();
			JacksonRepresentation<T> rep = new JacksonRepresentation<T>(source, targetClass);
			rep.setObjectMapper(objectMapper);
			return rep;
		}

		private final ObjectMapper createObjectMapper()
		{
			JsonFactory jf = new JsonFactory();
			ObjectMapper ret = new ObjectMapper(jf);
			// Empty-bean failures are turned off, so an object with no annotated property still
			// gives output.
			ret.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			ret.configure(MapperFeature.USE_ANNOTATIONS, true);
			ret.configure(MapperFeature.AUTO_DETECT_CREATORS, false);
			ret.configure(MapperFeature.AUTO_DETECT_FIELDS, false);
			ret.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
			ret.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
			ret.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
			// The setVisibility calls below set the same NONE levels again and also cover
			// is-getters, which this checker chain leaves out.
			ret.setVisibilityChecker(ret.getSerializationConfig().getDefaultVisibilityChecker()
					.withFieldVisibility(JsonAutoDetect.Visibility.NONE)
					.withGetterVisibility(JsonAutoDetect.Visibility.NONE)
					.withSetterVisibility(JsonAutoDetect.Visibility.NONE)
					.withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
			ret.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
			ret.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.NONE);
			ret.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
			ret.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
			ret.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
			return ret;
		}
	}

}
