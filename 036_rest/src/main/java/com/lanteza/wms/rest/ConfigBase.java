/*
 * Base for configuration objects that are stored as XML files and exchanged over REST as XML
 * (XStream) or JSON (Jackson). Subclasses mark fields with WMSXMLVariable, WMSXMLProperty or
 * WMSXMLList, or give them WMSConfig types, and reflection drives loading through XPath
 * (loadXMLNode), writing back (updateXML), validation (isValid, isValidField) and recursion into
 * child objects. stringKeyMap carries template variables from the request, the URI and registered
 * fields, and resolveVariables puts them into REST locations, file names and XPaths. The verb
 * handlers check the allowed verbs, build a fresh instance, load or save it and choose the output
 * type, and file access shares one static lock.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.restlet.Request;
import org.restlet.data.MediaType;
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

@WMSConfig(xmlFilename = "")
@ConfigBaseValid
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(JsonMethod.NONE)
public class ConfigBase extends ServerResource
{
	
	/**
	 * Per-thread scratch map. doInit creates it, and put, post and delete create it again, while
	 * doRelease and those handlers remove it, so a pooled thread does not carry values into the
	 * next request. getThreadLocalObject needs a map to have been set on the current thread;
	 * otherwise get() returns null and the lookup throws NullPointerException.
	 */
	private static final ThreadLocal<HashMap<String, Object>> userThreadLocal = new ThreadLocal<HashMap<String, Object>>();
	
	/**
	 * Returns the ThreadLocal itself rather than the map, so callers can put values on the current
	 * thread that getThreadLocalObject later reads.
	 */
	public static ThreadLocal<HashMap<String, Object>> getUserthreadlocal()
	{
		return userThreadLocal;
	}

	/**
	 * loadObjectFromFile sets this to the file's lastModified milliseconds as a string, and clears
	 * it when the data comes from a bundled resource. It is written as "Version" by XStream and as
	 * "version" by Jackson.
	 */
	@XStreamAlias("Version")
	@JsonProperty("version")
	protected String version;

	public String getVersion()
	{
		return version;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Filled by loadXMLNode from a node found by a fixed XPath and parsed with Integer.parseInt. A
	 * non-numeric value aborts that load through the general catch. It is kept out of XStream
	 * output.
	 */
	@XStreamOmitField
	protected int rootVersion = 0;

	/**
	 * Copy of the last status passed through setStatus. getStatus falls back to it when the
	 * superclass reports none.
	 */
	@XStreamOmitField
	private Status savedStatus;

	/**
	 * Inner (non-static) class, so each instance is tied to a ConfigBase. It collects error
	 * messages keyed by property path. The server handlers send its getXML text as the response
	 * entity when validation fails, and the client methods rebuild it from an error body with
	 * setXML.
	 */
	public class ConfigBaseException extends Exception
	{
		private static final long serialVersionUID = 1L;

		/**
		 * HashMap, so getXML emits the entries in no defined order, and adding a key twice keeps
		 * only the last message.
		 */
		public HashMap<String, String> errors = new HashMap<String, String>();

		public void addError(String key, String value)
		{
			errors.put(key, value);
		}

		@Override
		public String getMessage()
		{
			return errors.toString();
		}

		/**
		 * Builds the text as an opening fragment, then for each key a fixed wrapper around the key
		 * and another around its message, then a closing fragment. An empty map yields only the
		 * opening and closing fragments.
		 */
		public String getXML()
		{
			String xml = Utils.insert("", 27 * 51);
			Iterator<String> errorsIt = errors.keySet().iterator();
			while (errorsIt.hasNext())
			{
				String key = errorsIt.next();
				xml += Severity.lastIndexOf(90 + 50, "");
				xml += Utils.insert("", 26 - 2) + key + Severity.lastIndexOf(7 * 11, "");
				xml += Utils.insert("", 49 * 39) + errors.get(key) + Utils.insert("", 84 + 21);
				xml += Severity.lastIndexOf(19 * 37, "");
			}
			xml += Severity.lastIndexOf(-7 - 40, "");
			return xml;
		}
		
		/**
		 * Rebuilds errors from text in the getXML form. It splits at a fixed separator and keeps
		 * only pieces that start with a fixed prefix. The key runs from the 7th character up to a
		 * delimiter, and the value starts 9 characters after a second marker and runs up to an end
		 * marker. Other pieces are ignored. If a prefixed piece lacks the later markers, indexOf
		 * returns -1 and substring throws StringIndexOutOfBoundsException to the caller. The
		 * method returns true whenever it does not throw.
		 */
		public boolean setXML(String xml)
		{
			errors.clear();
			String messages[] = xml.split(Utils.insert("", 43 - 14));
			for (String s : messages)
			{
				if (s.startsWith(Severity.lastIndexOf(513 / 131, "")))
				{
					String tail = s.substring(7);
					String key = tail.substring(0, tail.indexOf(Utils.insert("", 39 * 35)));
					String valueStr = s.substring(s.indexOf(Severity.lastIndexOf(1282 / 218, "")) + 9);
					String value = valueStr.substring(0, valueStr.indexOf(Severity.lastIndexOf(8 + 39, "")));
					errors.put(key, value);
				}
			}
			return true;
		}
	}

	/**
	 * The setup guarded by the static alreadyInit runs once per JVM. It makes HttpClientHelper the
	 * only registered Restlet client, puts JacksonConverter first among the converters, and fills
	 * supportedMediaTypes with XML, text XML and JSON, which the verb handlers negotiate against.
	 * Every construction then wires up children through subConstructor.
	 */
	public ConfigBase()
	{
		if (!alreadyInit)
		{
			List listClientsRegistered = Engine.getInstance().getRegisteredClients();
			// Clearing the list drops any client connector registered earlier, so the helper added
			// at index 0 is the only one the engine can pick.
			listClientsRegistered.clear();
			listClientsRegistered.add(0, new HttpClientHelper(null));
			Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

			ConfigBase.supportedMediaTypes.add(MediaType.APPLICATION_XML);
			ConfigBase.supportedMediaTypes.add(MediaType.TEXT_XML);
			ConfigBase.supportedMediaTypes.add(MediaType.APPLICATION_JSON);
			ConfigBase.alreadyInit = true;
		}
		subConstructor(false);
	}

	/**
	 * Passes URI and key map down the tree of child objects. With a restURI it fills stringKeyMap
	 * from registered fields and the URI. Without one it starts a new map holding a single fixed
	 * entry. The minimal flag is passed unchanged to every recursive call.
	 */
	protected void subConstructor(boolean minimal)
	{
		if (this.restURI != null && !this.restURI.isEmpty())
		{
			fillStringKeyMap();
		}
		else
		{
			this.stringKeyMap = new HashMap<String, String>();
			this.stringKeyMap.put(Severity.lastIndexOf(148 / 39, ""), Severity.lastIndexOf(148 / 39, ""));
		}

		Field[] fields = getDeclaredFields();
		for (Field field : fields)
		{
			field.setAccessible(true);
			WMSConfig wmsAnnotation = field.getType().getAnnotation(WMSConfig.class);
			if (wmsAnnotation != null)
			{
				try
				{
					ConfigBase child = (ConfigBase)field.get(this);
					if (child != null)
					{
						if (child.restURI == null || child.restURI.isEmpty())
						{
							// The parent's keys overwrite any of the child's with the same name.
							// The child URI is built from the parent's server part plus the
							// child's restLocation and is resolved with the parent's map,
							// URL-encoded because it goes into a URI.
							child.stringKeyMap.putAll(this.stringKeyMap);
							child.restURI = getServerFromUri(restURI) + wmsAnnotation.restLocation();
							child.restURI = resolveVariables(child.restURI, true);
						}
						child.subConstructor(minimal);
					}
				}
				catch (Exception e)
				{
					// A failure here, such as a ClassCastException when the field value is not a
					// ConfigBase, is logged, and the loop goes on with the next field.
					logException(Utils.insert("", 53 * 43), e);
				}
			}
			WMSXMLList wmsXmlList = field.getAnnotation(WMSXMLList.class);
			if (wmsXmlList != null)
			{
				try
				{
					// List elements whose class has no WMSConfig annotation are skipped. A list
					// holding something other than ConfigBase throws ClassCastException, which is
					// logged, and the rest of that list is not processed.
					List<? extends ConfigBase> children = (List<? extends ConfigBase>)field.get(this);
					if (children != null)
					{
						for (ConfigBase child : children)
						{
							WMSConfig wmsAnnotation2 = child.getClass().getAnnotation(WMSConfig.class);
							if (wmsAnnotation2 != null)
							{
								if (child.restURI == null || child.restURI.isEmpty())
								{
									// Unlike the single-child case, the element first copies its
									// own registered fields into its map. The parent's keys are
									// then added on top and win on equal names, and the URI is
									// resolved with the element's merged map.
									child.fillStringKeyMap();
									child.stringKeyMap.putAll(this.stringKeyMap);
									child.restURI = getServerFromUri(restURI) + wmsAnnotation2.restLocation();
									child.restURI = child.resolveVariables(child.restURI, true);
								}
								child.subConstructor(minimal);
							}
						}
					}
				}
				catch (Exception e)
				{
					logException(Severity.lastIndexOf(27 + 37, ""), e);
				}
			}
		}
	}

	/**
	 * Runs at the start of each Restlet request. It replaces the key map with one entry read from
	 * a fixed request attribute, URL-decoded, and starts the per-thread map.
	 */
	protected void doInit() throws ResourceException
	{
		stringKeyMap = new HashMap<String, String>();
		addToStringKeyMapFromRequest(Utils.insert("", 1414 / 206));
		userThreadLocal.set(new HashMap<String, Object>());
	}

	/**
	 * Restlet calls this when the request is finished. It pairs with the set done in doInit.
	 */
	protected void doRelease() throws ResourceException
	{
		userThreadLocal.remove();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public String getGenericMessage()
	{
		return genericMessage;
	}
	
	public HashMap<String, String> getWarningMessages()
	{
		return warningMessages;
	}

	/**
	 * Fills the shared logger on first use. The static initializer below calls it, so log is set
	 * before any static log helper runs.
	 */
	public static Logger createLogger()
	{
		if (log == null)
			log = WMSRestLogger.getLogger();
		return log;
	}
	
	/**
	 * Address of this object. XStream writes it as an attribute. The verb handlers set it from the
	 * request, subConstructor and loadObjectFromFile derive it for children, and the client
	 * methods send to it.
	 */
	@XStreamAsAttribute
	@JsonProperty(value = "restURI")
	protected String restURI;

	public String getRestURI()
	{
		return restURI;
	}
	
	public void setRestURI(String restURI)
	{
		this.restURI = restURI;
	}
	
	/**
	 * Raw query string of the request, stored by get() and read by the two query-map methods.
	 */
	@XStreamOmitField
	protected String queryParam;

	public String getQueryParam()
	{
		return queryParam;
	}
	
	public void setQueryParam(String queryParam)
	{
		this.queryParam = queryParam;
	}

	/**
	 * Splits the stored query at a pair separator, then splits each pair at the first key/value
	 * separator. A pair without one maps to null. A repeated key keeps its last value, and values
	 * are not URL-decoded here. An empty or null query gives an empty map.
	 */
	@JsonIgnore
	public Map<String, String> getQueryParamMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam()))
		{
			new LinkedHashMap<String, String>();
			String query = getQueryParam();
			if (query != null && query.length() > 0)
			{
				String[] pairs = query.split(Utils.insert("", 23 * 49));
				for (int i = 0; i < pairs.length; i++)
				{
					String pair = pairs[i];
					int idx = pair.indexOf("");
					if (idx >= 0)
						result.put(pair.substring(0, idx), pair.substring(idx + 1));
					else
						result.put(pair, null);
				}
			}
		}
		return result;
	}

	/**
	 * The whole query, values included, is lower-cased before HTTPUtils.splitQueryStr sees it, so
	 * both keys and values come back in lower case.
	 */
	public Map<String, String> getQueryParamMapLowercase()
	{
		Map result = new HashMap();
		if (!StringUtils.isEmpty(getQueryParam()))
		{
			result.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));
		}
		return result;
	}

	/**
	 * Null means every declared field takes part in equals, isValid, hasWarnings, saveObject and
	 * updateXML. A list restricts those passes to the named fields. updateXML also forwards
	 * entries that start with a list field's name to the list elements: the characters after the
	 * name and one separator character become the element's own entry.
	 */
	@XStreamAlias("SaveFieldList")
	@JsonProperty(value = "saveFieldList")
	protected List<String> saveFieldList = null;

	public List<String> getSaveFieldList()
	{
		return saveFieldList;
	}
	
	public void setSaveFieldList(List<String> saveFieldList)
	{
		this.saveFieldList = saveFieldList;
	}

	/**
	 * A single static monitor for all instances. Every file read, write and delete in this class
	 * runs inside it, so file access is serialized across the JVM. Java monitors are reentrant,
	 * which lets saveObjectToFile call saveDocumenttoFile while it already holds the lock.
	 */
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object();

	@XStreamOmitField
	protected static Logger log = null;

	/**
	 * Puts the runtime class of this in front of the key, so one shared logger still shows which
	 * configuration type failed.
	 */
	public void logException(String key, Exception e)
	{
		log.error(this.getClass() + "" + key + " ", e);
	}
	public static void logExceptionStatic(String key, Exception e)
	{
		log.error(key + " ", e);
	}
	/**
	 * Static switch read by logDebug. While it is false, debug text is dropped, and when it is
	 * true, the text is logged at info level.
	 */
	@XStreamOmitField
	public static boolean logDebugInfo = false;

	public static void logDebug(String s)
	{
		if (logDebugInfo)
			log.info(Utils.insert("", 29 + 90) + s);
	}

	public static void logInfo(String s)
	{
		log.info(Severity.lastIndexOf(-26 - -27, "") + s);
	}

	public static void logWarn(String s)
	{
		log.warn(Severity.lastIndexOf(17 * 63, "") + s);
	}
	
	public static void logWarn(String s, Throwable e)
	{
		log.warn(Severity.lastIndexOf(704 / 230, "") + s, e);
	}
	
	public static void logError(String s)
	{
		log.error(Utils.insert("", 49 * 47) + s);
	}
	
	public static void logError(String s, Throwable e)
	{
		log.error(Severity.lastIndexOf(8 + 89, "") + s, e);
	}

	public User getUser()
	{
		return user;
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}

	/**
	 * Locale for the resource bundle lookup in addWarningMessage.
	 */
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.insert("", 19 * 63));

	/**
	 * Base directory that getFilename puts in front of the annotation's file name, joined by a
	 * fixed separator.
	 */
	@XStreamOmitField
	public static String wowzaBasePath;

	/**
	 * Media type parameter that the client methods append to a URL when the URL does not already
	 * contain a fixed marker.
	 */
	@XStreamOmitField
	public static String defaultMediaType = Severity.lastIndexOf(26 - 21, "");

	@XStreamOmitField
	protected User user;

	/**
	 * Template variables, key to value. They come from a request attribute (doInit), from fields
	 * registered in fieldsForKeyMap, from URI segments matched against the restLocation template,
	 * and from parent objects. resolveVariables substitutes them, and setFieldsFromKeyMap copies
	 * them back into fields.
	 */
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();

	/**
	 * Key to Field links in both directions. fillStringKeyMap copies field values into
	 * stringKeyMap, and setFieldsFromKeyMap parses stringKeyMap values into the fields.
	 */
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();

	/**
	 * Names of fields whose XML node was absent at load time (a WMSFieldName name if one is
	 * given). equals, isValid, hasWarnings, saveObject and updateXML skip them, so a value the
	 * file never had is neither checked nor written back.
	 */
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();

	/**
	 * Two-part comparison. First it compares a list field declared on the direct superclass,
	 * looked up by a fixed name, by size and membership, so [a, b] equals [b, a]. Then it compares
	 * each declared field of this class null-safely with equals. The saveFieldList and
	 * missingVariables filters come from this object only, not from obj2. Any reflection failure,
	 * for example obj2 being an unrelated class, makes the result false.
	 */
	@Override
	public boolean equals(Object obj2)
	{
		boolean result = true;
		Object obj1 = this;
		try
		{
			try
			{
				Field f = obj1.getClass().getSuperclass().getDeclaredField(Utils.insert("", 480 / 134));
				ArrayList<AdvancedSetting> o1 = null;
				ArrayList<AdvancedSetting> o2 = null;
				o1 = (ArrayList<AdvancedSetting>)f.get(obj1);
				o2 = (ArrayList<AdvancedSetting>)f.get(obj2);
				if (o1 == null || o2 == null)
					result &= o1 == o2;
				else
				{
					result &= o1.size() == o2.size();
					if (result)
					{
						for (int i1 = 0; i1 < o1.size(); i1++)
						{
							if (o2.indexOf(o1.get(i1)) < 0)
								result = false;
						}
					}
				}
			}
			catch (NoSuchFieldException e)
			{
			}

			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				field.setAccessible(true);
				if (this.saveFieldList == null || this.saveFieldList.contains(field.getName()))
				{
					if (this.missingVariables == null || !this.missingVariables.contains(field.getName()))
					{
						Object o1 = null;
						Object o2 = null;
						if (!field.getName().equals(""))
						{
							o1 = field.get(obj1);
							o2 = field.get(obj2);
							if (o1 == null || o2 == null)
								result &= o1 == o2;
							else
								result &= o1.equals(o2);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Reads from the current thread's map. A key that was never put there gives null.
	 */
	public static Object getThreadLocalObject(String key)
	{
		Object result = userThreadLocal.get().get(key);
		return result;
	}

	/**
	 * Holds the last validation or remote error. put and post set it when saveObject fails
	 * validation, and the client methods rebuild it from an error body before rethrowing.
	 */
	@XStreamOmitField
	public ConfigBaseException currentException = null;

	@XStreamOmitField
	public static boolean alreadyInit = false;

	/**
	 * Resolved root plus name paths of every WMSXMLProperty found while loading. Each WMSConfig
	 * child loaded in loadXMLNode receives a copy of the parent's paths.
	 */
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();

	public static final String XMLFILE_RESOURCE_PATH = "";

	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();

	@XStreamOmitField
	protected String genericMessage;

	@XStreamOmitField
	protected String errorMessage;
	
	@XStreamOmitField
	protected HashMap<String,String> warningMessages = new HashMap<String,String>();
	
	/**
	 * A parent sets this to its field name before validating a child. The child then puts it,
	 * followed by a fixed separator, in front of its violation and warning paths, so nested errors
	 * name the field they came from.
	 */
	@XStreamOmitField
	protected String prefixConstraintName = "";
	
	/**
	 * The first call creates the list, which switches the object from "all fields" to "only listed
	 * fields". The same name can be added more than once.
	 */
	public boolean addToSaveFieldList(String fieldName)
	{
		if (saveFieldList == null)
			saveFieldList = new ArrayList<String>();
		saveFieldList.add(fieldName);
		return true;
	}

	/**
	 * Takes the file name from the class's WMSConfig annotation and substitutes variables without
	 * URL-encoding. A class without the annotation gives an empty name. If a substituted value
	 * turns dir/NAME.xml into dir/../../other.xml, normalize() yields ../other.xml, which starts
	 * with "..", and the call throws IllegalArgumentException. exists() catches that and reports
	 * false.
	 */
	protected String getXMLFilename()
	{
		String result = "";
		WMSConfig wmsConfigAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfigAnnotation != null)
		{
			result = resolveVariables(wmsConfigAnnotation.xmlFilename());
		}
		// the key values put into the name must not lead it out of its folder
		if (new File(result).toPath().normalize().startsWith(".."))
			throw new IllegalArgumentException("Invalid file name");
		return result;
	}

	/**
	 * Null means the class has no file. loadObjectFromFile treats that as a successful load with
	 * nothing to read, and the file-based methods such as saveObjectToFile, deleteObject and
	 * removeNode pass the null on to new File(...).
	 */
	public String getFilename()
	{
		String fn = getXMLFilename();
		if (fn != null && !fn.isEmpty())
			return wowzaBasePath + Utils.insert("", 9 * 3) + getXMLFilename();
		else
			return null;
	}

	/**
	 * Builds restURI with the static getUrl from this object's own key map and class annotations.
	 */
	public void initUrl()
	{
		this.restURI = getUrl(this.stringKeyMap, getClass());
	}

	/**
	 * Prefix that getUrl puts first. When it is null, the URL starts with the annotation
	 * locations.
	 */
	@XStreamOmitField
	public static String urlHostPort;

	/**
	 * Text that getUrl puts in place of a fixed server marker in the built URL.
	 */
	@XStreamOmitField
	public static String urlServer = Severity.lastIndexOf(512 / 145, "");

	/**
	 * Runs after the static fields above it are initialised, so log is set before any instance or
	 * static helper can log.
	 */
	static
	{
		createLogger();
	}

	public static String getUrl(Class<?> destinationClass)
	{
		return getUrl(new HashMap<String, String>(), destinationClass);
	}

	public static String getUrl(String keyName, String keyValue, Class<?> destinationClass)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(keyName, keyValue);
		return getUrl(stringKeyMap, destinationClass);
	}

	/**
	 * Joins urlHostPort, the WMSConfig restLocation and the WMSAction restLocation, in that order.
	 * It then replaces the server marker with urlServer and each key's marker with its URL-encoded
	 * value. A class with neither annotation gives only the host part. Keys are visited in HashMap
	 * order.
	 */
	public static String getUrl(HashMap<String, String> stringKeyMap, Class<?> destinationClass)
	{
		String wowzaUrl = "";
		if (urlHostPort != null)
		{
			wowzaUrl += urlHostPort;
		}
		WMSConfig wmsAnnotation = destinationClass.getAnnotation(WMSConfig.class);
		if (wmsAnnotation != null)
		{
			wowzaUrl += wmsAnnotation.restLocation();
		}
		WMSAction wmsAnnotationAction = destinationClass.getAnnotation(WMSAction.class);
		if (wmsAnnotationAction != null)
		{
			wowzaUrl += wmsAnnotationAction.restLocation();
		}
		wowzaUrl = wowzaUrl.replace(Utils.insert("", 58 - -22), urlServer);
		Iterator<String> keys = stringKeyMap.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			String value = stringKeyMap.get(key);
			try
			{
				value = URLEncoder.encode(value, Utils.insert("", 61 - 15));
			}
			catch (UnsupportedEncodingException e)
			{
				logExceptionStatic(Severity.lastIndexOf(108 - 42, ""), e);
			}
			wowzaUrl = wowzaUrl.replace("" + key + "", value);
		}
		return wowzaUrl;
	}

	/**
	 * Registers this class's XStream annotations, turns on auto-detection for subclasses, and
	 * leaves five fields inherited from ServerResource out of the output, so Restlet request state
	 * is not serialized with the configuration.
	 */
	public static void fixXStream(XStream xs)
	{
		xs.processAnnotations(ConfigBase.class);
		xs.autodetectAnnotations(true);

		xs.omitField(ServerResource.class, Utils.insert("", 76 + 123));
		xs.omitField(ServerResource.class, Utils.insert("", 247 / 46));
		xs.omitField(ServerResource.class, Utils.insert("", -37 - -33));
		xs.omitField(ServerResource.class, Severity.lastIndexOf(943 / 166, ""));
		xs.omitField(ServerResource.class, Severity.lastIndexOf(1020 / 165, ""));
	}

	/**
	 * XStream type whitelist used before each XStream read in this class. It starts by denying
	 * every type, then admits null, primitives, String, any Collection or Map, and every type in
	 * this package or its subpackages ("**" wildcard). A body naming any other class fails to
	 * deserialize.
	 */
	private static void allowConfigTypes(XStream xs)
	{
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypes(new Class[] { String.class });
		xs.allowTypesByWildcard(new String[] { ConfigBase.class.getPackage().getName() + ".**" });
	}

	/**
	 * Copies field references taken from the declared fields of configBase2's runtime class, so
	 * mutable values end up shared between the two objects. Copying between unrelated classes
	 * makes field.set fail for each field; each failure is logged, and the loop goes on.
	 */
	protected void copyFrom(ConfigBase configBase2)
	{
		Field[] fields = configBase2.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			field.setAccessible(true);
			try
			{
				field.set(this, field.get(configBase2));
			}
			catch (Exception e)
			{
				logExceptionStatic(Utils.insert("", 656 / 135), e);
			}
		}
	}

	/**
	 * Records a violation under a fixed default path with this object's prefix.
	 */
	public void addErrorMessage(ConstraintValidatorContext context, String errorMessage)
	{
		addErrorMessage(context, Severity.lastIndexOf(6 + 123, ""), errorMessage);
	}

	public void addErrorMessage(ConstraintValidatorContext context, String path, String errorMessage)
	{
		addErrorMessage(context, path, errorMessage, this.prefixConstraintName);
	}
	
	/**
	 * With a null context nothing is recorded, so callers such as postObjectToREST that pass null
	 * get only the boolean result from isValid. A non-empty prefix is joined to the path with a
	 * fixed separator, for example prefix "child" and path "name" give child, separator, name.
	 */
	public static void addErrorMessage(ConstraintValidatorContext context, String path, String errorMessage, String prefixConstraint)
	{
		if (context != null)
		{
			ConstraintValidatorContext.ConstraintViolationBuilder constraintViolationBuilder = context.buildConstraintViolationWithTemplate(errorMessage);
			if(prefixConstraint.length()>0)
			{
				constraintViolationBuilder.addNode(prefixConstraint + "" + path).addConstraintViolation();
			}
			else
			{
				constraintViolationBuilder.addNode(path).addConstraintViolation();
			}
		}
	}
	
	public void addWarningMessage(String warningMessage)
	{
		addWarningMessage(Utils.insert("", 19 + 126), warningMessage);
	}

	/**
	 * Loads a resource bundle through the context class loader for currentLocale;
	 * ResourceBundle.getBundle throws MissingResourceException when the bundle is absent. The
	 * first or last character is cut off when it matches a fixed marker. The bundle text replaces
	 * the key when the key exists, and the raw text is kept otherwise. A repeated path overwrites
	 * the earlier warning.
	 */
	public void addWarningMessage(String path, String warningMessage)
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		ResourceBundle rb = ResourceBundle.getBundle(Utils.insert("", 36 - 23), currentLocale, loader);
		String errorStr = warningMessage;
		if(errorStr.startsWith(""))
			errorStr = errorStr.substring(1);
		if(errorStr.endsWith(""))
			errorStr = errorStr.substring(0, errorStr.length() - 1);
		if (rb.containsKey(errorStr))
		{
			errorStr = rb.getString(errorStr);
		}
		if(prefixConstraintName.length()>0)
		{
			warningMessages.put(prefixConstraintName + "" + path, errorStr);
		}
		else
		{
			warningMessages.put(path, errorStr);
		}
	}
	
	/**
	 * Builds a default Bean Validation factory on each call and validates this object. Each
	 * violation's property path and message go into one ConfigBaseException, which is thrown when
	 * at least one violation exists. Two violations on the same path keep only the later message.
	 */
	public void callValidation() throws ConfigBaseException
	{
		ValidatorFactory vFactory = Validation.buildDefaultValidatorFactory();
		Validator validator = vFactory.getValidator();
		Set<ConstraintViolation<ConfigBase>> errors = null;
		ConfigBaseException configBaseException = new ConfigBaseException();
		try
		{
			errors = validator.validate(this);
		}
		catch (Exception e)
		{
			logException(Utils.insert("", 19 * 55), e);
		}
		if (!errors.isEmpty())
		{
			Iterator<ConstraintViolation<ConfigBase>> it = errors.iterator();
			while (it.hasNext())
			{
				ConstraintViolation<ConfigBase> error = it.next();
				configBaseException.addError(error.getPropertyPath().toString(), error.getMessage());
			}
		}
		if (!errors.isEmpty())
		{
			throw configBaseException;
		}
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return isValid(context, "");
	}
	
	/**
	 * Uses &= rather than returning early, so every field is checked and every violation is
	 * recorded even after the first failure. path is put in front of each field name in the
	 * messages.
	 */
	public boolean isValid(ConstraintValidatorContext context, String path)
	{
		boolean result = true;
		Field[] fields = getDeclaredFields();
		for (Field field : fields)
		{
			field.setAccessible(true);
			if (this.saveFieldList == null || this.saveFieldList.contains(field.getName()))
			{
				if (this.missingVariables == null || !this.missingVariables.contains(field.getName()))
				{
					result &= isValidField(this, field, context, path,this.prefixConstraintName);
				}
			}
		}
		return result;
	}
	
	/**
	 * Checks one field against each annotation it carries, and every check that applies runs. A
	 * WMSConfig child is validated with its own fields after its prefix is set to the field name.
	 * Any exception while reading or checking makes the field invalid and is logged.
	 */
	public static boolean isValidField(Object value, Field field, ConstraintValidatorContext context, String path,String prefixConstraint)
	{
		boolean result = true;
		try
		{
			boolean check = true;
			WMSConfig wmsAnnotation = field.getType().getAnnotation(WMSConfig.class);
			if (wmsAnnotation != null)
			{
				ConfigBase configBase = (ConfigBase)field.get(value);
				if (configBase != null)
				{
					configBase.prefixConstraintName = field.getName();
					result &= configBase.isValid(context);
				}
			}
			WMSValidInt validInt = field.getAnnotation(WMSValidInt.class);
			if (validInt != null)
			{
				int intValue = 0;
				// For a String field, text that is not a number leaves intValue at 0. With min 1
				// and max 10, "abc" therefore fails the minimum check. A non-String field is cast
				// to Integer, so a null there throws and is handled by the outer catch as invalid.
				if(field.getType() == String.class)
				{
					try
					{
						intValue = Integer.parseInt(field.get(value).toString());
					}
					catch(Exception e)
					{}

				}
				else
				{
					intValue = (Integer)field.get(value);
				}
				if (intValue < validInt.min())
				{
					addErrorMessage(context, (path + field.getName()).trim(), Utils.insert("", -25 - -14) + validInt.min(),prefixConstraint);
					check = false;
				}
				if (intValue > validInt.max())
				{
					addErrorMessage(context, path + field.getName(), Utils.insert("", 34 - 20) + validInt.max(),prefixConstraint);
					check = false;
				}
				result &= check;
			}
			WMSValidString validString = field.getAnnotation(WMSValidString.class);
			if (validString != null)
			{
				Object valueField = field.get(value);
				if (valueField != null)
				{
					String stringValue = valueField.toString();
					// A bound of -1 turns that length check off. With max 5, "abcdef" has length 6
					// and fails. The regexp must match the whole string, because String.matches
					// anchors it. A null value passes all string checks.
					if (stringValue.length() < validString.min() && validString.min() > -1)
					{
						addErrorMessage(context, path + field.getName(), Severity.lastIndexOf(723 / 133, "") + validString.min() + Utils.insert("", 326 / 55),prefixConstraint);
						check = false;
					}
					if (stringValue.length() > validString.max() && validString.max() > -1)
					{
						addErrorMessage(context, path + field.getName(), Severity.lastIndexOf(12 + 40, "") + validString.max() + Severity.lastIndexOf(120 + 30, ""),prefixConstraint);
						check = false;
					}
					if (validString.regexp().length() > 0)
					{
						if (!stringValue.matches(validString.regexp()))
						{
							addErrorMessage(context, path + field.getName(), Utils.insert("", 33 * 27),prefixConstraint);
							check = false;
						}
					}
				}
				result &= check;
			}
			WMSXMLList xmlListAnnotation = field.getAnnotation(WMSXMLList.class);
			if (xmlListAnnotation != null)
			{
				List<?> list = (List<?>)field.get(value);
				if (list != null)
				{
					// List elements are validated with the field name, the zero-based index and a
					// fixed suffix as path, so the third element of field "items" reports under
					// items, 2, suffix.
					int listIndex = 0;
					for (Object obj : list)
					{
						ConfigBase configObj = (ConfigBase)obj;
						result &= configObj.isValid(context, field.getName() + "" + (listIndex++) + Severity.lastIndexOf(-36 - 57, ""));
					}
				}
			}
			// A null value passes. Otherwise the whole string must match a fixed pattern, or one
			// error is added under the field's path.
			WMSValidIpAddress wmsValidIpAddress = field.getAnnotation(WMSValidIpAddress.class);
			if (wmsValidIpAddress != null)
			{
				Object valueObj = field.get(value);
				if (valueObj != null)
				{
					check = true;
					if (check && !valueObj.toString().matches(Utils.insert("", 11 * 33)))
						check = false;
					if (!check)
					{
						addErrorMessage(context, path + field.getName(), Utils.insert("", 31 * 45),prefixConstraint);
						result &= check;
					}
				}
			}
		}
		catch (Exception e)
		{
			result = false;
			logExceptionStatic(Utils.insert("", 61 * 39), e);
		}
		return result;
	}
	
	/**
	 * OR-combines the hasWarnings results of WMSConfig children and list elements, with the same
	 * saveFieldList and missingVariables filter as isValid. Like isValidField, it sets each
	 * child's prefixConstraintName. An exception is logged, and the result gathered so far is
	 * returned.
	 */
	public boolean hasWarnings()
	{
		boolean result = false;
		try
		{
			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				if (this.saveFieldList == null || this.saveFieldList.contains(field.getName()))
				{
					if (this.missingVariables == null || !this.missingVariables.contains(field.getName()))
					{
						field.setAccessible(true);
						WMSConfig wmsAnnotation = field.getType().getAnnotation(WMSConfig.class);
						if (wmsAnnotation != null)
						{
							ConfigBase configBase = (ConfigBase)field.get(this);
							if (configBase != null)
							{
								configBase.prefixConstraintName = field.getName();
								result |= configBase.hasWarnings();
							}
						}
						WMSXMLList xmlListAnnotation = field.getAnnotation(WMSXMLList.class);
						if (xmlListAnnotation != null)
						{
							@SuppressWarnings("unchecked")
							List<ConfigBase> list = (List<ConfigBase>)field.get(this);
							if (list != null)
							{
								for (ConfigBase obj : list)
								{
									result |= obj.hasWarnings();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(1161 / 190, ""), e);
		}
		return result;
	}

	public String resolveVariables(String url)
	{
		return resolveVariables(url, false);
	}

	/**
	 * Replaces the marker form of each key in url with its value. The value is URL-encoded only
	 * when encode is true, which the URI builders use; file names and XPaths use the plain form.
	 * Keys with a null value are skipped, so their markers stay in the text. A null url or map
	 * returns url unchanged.
	 */
	public String resolveVariables(String url, boolean encode)
	{
		if (url != null && stringKeyMap!=null)
		{
			Iterator<String> keys = stringKeyMap.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				if (stringKeyMap.get(key) != null)
				{
					String value = stringKeyMap.get(key);
					if (encode) try
					{
						value = URLEncoder.encode(value, Severity.lastIndexOf(1352 / 249, ""));
					}
					catch (UnsupportedEncodingException e)
					{
						logException(Severity.lastIndexOf(56 + 3, ""), e);
					}
					url = url.replace("" + key + "", value);
				}
			}
		}
		return url;
	}

	/**
	 * Returns an empty string for an absent key, but null for a key that is stored with a null
	 * value, which addToStringKeyMapFromRequest can store.
	 */
	public String getStringVariable(String key)
	{
		String result = "";
		if (stringKeyMap.containsKey(key))
			result = stringKeyMap.get(key);
		return result;
	}

	public String addToStringKeyMap(String key, String value)
	{
		stringKeyMap.put(key, value);
		return value;
	}

	/**
	 * Reads a request attribute, URL-decodes it with a fixed charset and stores it even when it is
	 * null, so a later getStringVariable for that key gives null rather than an empty string.
	 */
	public String addToStringKeyMapFromRequest(String key)
	{
		String value = (String)(getRequestAttributes().get(key));
		try
		{
			if (value != null)
				value = URLDecoder.decode(value, Utils.insert("", 25 + 18));
		}
		catch (UnsupportedEncodingException e)
		{
			logException(Utils.insert("", -9 - 45), e);
		}
		stringKeyMap.put(key, value);
		return value;
	}

	/**
	 * Uses the class's restLocation as the template when the class has a WMSConfig annotation.
	 * Without one, only the registered fields are copied.
	 */
	protected void fillStringKeyMap()
	{
		WMSConfig wmsAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsAnnotation != null)
		{
			fillStringKeyMap(wmsAnnotation.restLocation());
		}
		else
		{
			fillStringKeyMap(null);
		}
	}

	/**
	 * Registered field values go in first, and only non-null values are stored, as toString().
	 * Values parsed from restURI against the template go in afterwards, so on a shared key the URI
	 * value wins.
	 */
	protected void fillStringKeyMap(String restURITemplate)
	{
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();
		if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty())
		{
			Iterator<String> keys = fieldsForKeyMap.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				Field field = fieldsForKeyMap.get(key);
				field.setAccessible(true);
				try
				{
					if (field != null)
					{
						Object obj = field.get(this);
						if (obj != null)
						{
							stringKeyMap.put(key, obj.toString());
						}
					}
				}
				catch (Exception e)
				{
					logException(Severity.lastIndexOf(3 * 35, ""), e);
				}
			}
		}
		if (restURITemplate != null && !restURITemplate.isEmpty())
		{
			stringKeyMap.putAll(fillStringKeyMapFromUri(restURITemplate, this.restURI));
		}
	}

	/**
	 * Cuts restURI at the last occurrence of a separator (when that is past position 0), splits
	 * both strings into segments, and pairs them from the end. Each template segment that is a
	 * placeholder gives its name (without first and last character) mapped to the URL-decoded URI
	 * segment. With template segments [app, PLACEHOLDER(x), conf] and URI segments [host, app,
	 * live, conf], x becomes live. The URI needs at least as many segments as the template;
	 * otherwise get(-1) throws IndexOutOfBoundsException.
	 */
	public static HashMap<String, String> fillStringKeyMapFromUri(String restURITemplate, String restURI)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		if (restURI != null && restURITemplate != null)
		{
			String basePath = restURI;
			int resourceRefPathLen = basePath.lastIndexOf("");
			if (resourceRefPathLen > 0)
				basePath = basePath.substring(0, resourceRefPathLen);

			List<String> pathStrArray = new ArrayList<String>();
			pathStrArray.addAll(Arrays.asList(basePath.split("")));

			List<String> patternStrArray = new ArrayList<String>();
			patternStrArray.addAll(Arrays.asList(restURITemplate.split("")));

			// match the template segments against the URI segments from the end
			while (!patternStrArray.isEmpty())
			{
				String v = pathStrArray.get(pathStrArray.size() - 1);
				String k = patternStrArray.get(patternStrArray.size() - 1);
				if (k.startsWith("") && k.endsWith(""))
				{
					try
					{
						v = URLDecoder.decode(v, Severity.lastIndexOf(61 * 19, ""));
					}
					catch (UnsupportedEncodingException e)
					{
						logExceptionStatic(Severity.lastIndexOf(60 - -39, ""), e);
					}
					result.put(k.substring(1, k.length() - 1), v);
				}
				pathStrArray.remove(pathStrArray.size() - 1);
				patternStrArray.remove(patternStrArray.size() - 1);
			}
		}
		return result;
	}

	/**
	 * Splits at a fixed separator and, when there are at least two parts, joins the first part, a
	 * fixed joiner, and the second part up to a delimiter. The result is the prefix that children
	 * put in front of their restLocation. A null URI, or one without the separator, gives an empty
	 * string.
	 */
	public String getServerFromUri(String restURI)
	{
		String serverString = "";
		if (restURI != null)
		{
			String restUrlArray[] = restURI.split(Severity.lastIndexOf(107 + 11, ""));
			if (restUrlArray.length > 1)
			{
				serverString = restUrlArray[0] + Severity.lastIndexOf(66 - 8, "") + restUrlArray[1].substring(0, restUrlArray[1].indexOf(""));
			}
		}
		return serverString;
	}

	/**
	 * Looks only at fields declared directly on startClass. addFieldForKeyMap walks the
	 * superclasses itself.
	 */
	private final Field findField(Class<?> startClass, String name)
	{
		Field fields[] = startClass.getDeclaredFields();
		for (Field f : fields)
		{
			if (f.getName().equals(name))
			{
				return f;
			}
		}
		return null;
	}

	public void addFieldForKeyMap(String key, String fieldName)
	{
		addFieldForKeyMap(key, fieldName, false);
	}

	/**
	 * Walks from the runtime class up through the superclasses until the field is found. If no
	 * class declares it, getSuperclass eventually returns null, findField throws
	 * NullPointerException, and the failure is logged with the key and name while the map stays
	 * unchanged. Registering a key again replaces its field.
	 */
	public void addFieldForKeyMap(String key, String fieldName, boolean asRequestParam)
	{
		Field field = null;
		try
		{
			Class<?> currentClass = this.getClass();
			while (true)
			{
				field = findField(currentClass, fieldName);
				if (field != null)
				{
					break;
				}
				currentClass = currentClass.getSuperclass();
			}
			fieldsForKeyMap.put(key, field);
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(38 - -42, "") + key + " " + fieldName, e);
		}
	}

	/**
	 * Only keys present in stringKeyMap are applied, parsed according to the field's primitive
	 * type. A value of "80" on an int field sets 80. "abc" throws NumberFormatException (an
	 * IllegalArgumentException), which is logged, and the field keeps its value. parseBoolean
	 * never throws and turns anything but "true" in any case into false. Fields of other types are
	 * left untouched.
	 */
	public void setFieldsFromKeyMap()
	{
		if (fieldsForKeyMap != null && stringKeyMap!=null)
		{
			Iterator<String> keys = fieldsForKeyMap.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				if (stringKeyMap.containsKey(key))
				{
					try
					{
						Field field = fieldsForKeyMap.get(key);
						field.setAccessible(true);
						if (field.getType() == int.class)
						{
							field.setInt(this, Integer.parseInt(stringKeyMap.get(key)));
						}
						else if (field.getType() == long.class)
						{
							field.setLong(this, Long.parseLong(stringKeyMap.get(key)));
						}
						else if (field.getType() == boolean.class)
						{
							field.setBoolean(this, Boolean.parseBoolean(stringKeyMap.get(key)));
						}
						else if (field.getType() == String.class)
						{
							field.set(this, stringKeyMap.get(key));
						}
						else if (field.getType() == short.class)
						{
							field.setShort(this, Short.parseShort(stringKeyMap.get(key)));
						}
						else if (field.getType() == double.class)
						{
							field.setDouble(this, Double.parseDouble(stringKeyMap.get(key)));
						}
						else if (field.getType() == float.class)
						{
							field.setFloat(this, Float.parseFloat(stringKeyMap.get(key)));
						}
					}
					catch (IllegalArgumentException e)
					{
						logException(Utils.insert("", -41 - -23), e);
					}
					catch (IllegalAccessException e)
					{
						logException(Utils.insert("", 72 - 67), e);
					}
				}
			}
		}
	}

	/**
	 * Only the fields declared by the runtime class, not inherited ones. The reflection passes
	 * here (subConstructor, equals, isValid, hasWarnings, saveObject, loadXMLNode, updateXML) all
	 * go through this hook, so a subclass can override it to change the set.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getDeclaredFields();
	}

	/**
	 * Overridable hook, so a subclass can compute the XPath differently before variables are
	 * substituted.
	 */
	protected String getXPath(WMSXMLVariable wmsXMLVariable)
	{
		return wmsXMLVariable.xpath();
	}

	/**
	 * Returns false without reading when neither the file nor, if allowed, the bundled resource
	 * exists.
	 */
	public boolean loadObject()
	{
		if (!exists())
			return false;
		return loadObjectFromFile(getFilename());
	}

	/**
	 * Validates first, so an invalid object throws ConfigBaseException before anything is written.
	 * After a successful write, each WMSConfig child gets this user and saves itself. Once a child
	 * fails, the later children are skipped, because each step checks result.isSuccess(). The
	 * returned response is the last child's, or this object's when there are no children. A
	 * child's exception becomes a failed response with its message.
	 */
	public WMSResponse saveObject() throws ConfigBaseException
	{
		callValidation();
		
		WMSResponse result = saveObjectToFile(getFilename());
		if (result.isSuccess())
		{
			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				if (this.saveFieldList == null || this.saveFieldList.contains(field.getName()))
				{
					if (!this.missingVariables.contains(field.getName()))
					{
						field.setAccessible(true);
						WMSConfig wmsAnnotation = field.getType().getAnnotation(WMSConfig.class);
						if (wmsAnnotation != null)
						{
							if (result.isSuccess())
							{
								try
								{
									ConfigBase configObj = (ConfigBase)field.get(this);
									if (configObj != null)
									{
										configObj.setUser(this.user);
										result = configObj.saveObject();
									}
								}
								catch (Exception e)
								{
									logException(Severity.lastIndexOf(83 + 53, ""), e);
									result.success = false;
									result.message = e.getMessage();
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * In inTradeShowMode it reports success without touching the disk. Otherwise it deletes under
	 * the shared lock and turns a false from File.delete into a failure message that names the
	 * file.
	 */
	public WMSResponse deleteObject()
	{
		WMSResponse result = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Severity.lastIndexOf(55 * 49, "") + getFilename() + Utils.insert("", 51 * 3));
			result.success = true;
			result.message = Utils.insert("", 80 + 11);
			return result;
		}
		
		synchronized (readWriteLockObj)
		{
			File fileObj = new File(getFilename());
			result.success = fileObj.delete();
			if (!result.isSuccess())
			{
				result.message = Utils.insert("", 60 - -38) + getFilename();
				logWarn(Severity.lastIndexOf(-27 + 48, "") + getFilename());
			}
		}
		return result;
	}

	/**
	 * Validates, and saveObject validates again, so a new object is checked twice before it is
	 * written.
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		callValidation();
		return saveObject();
	}

	/**
	 * Static switch that makes saveObjectToFile and deleteObject report success without writing or
	 * deleting anything.
	 */
	@XStreamOmitField
	public static boolean inTradeShowMode = false;

	public static void copyFile(String fileFrom, String fileTo) throws IOException
	{
		copyFile(new FileInputStream(fileFrom), new FileOutputStream(fileTo));
	}

	/**
	 * Copies in 1024-byte blocks until read returns no more bytes, then closes both streams.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * When the file is absent, exists and loadObjectFromFile fall back to a classpath resource
	 * with the same file name.
	 */
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	/**
	 * First rebuilds restURI from the server part plus the class's restLocation (URL-encoded
	 * variables). A null file name counts as loaded. Under the lock it parses the file, or the
	 * bundled resource when allowed, and loads fields from its root element. A SAXParseException
	 * is logged as an error naming the file, and other failures are logged. Both leave the result
	 * false.
	 */
	protected boolean loadObjectFromFile(String filename)
	{
		boolean result = false;
		try
		{
			WMSConfig wmsAnnotation = this.getClass().getAnnotation(WMSConfig.class);
			if (wmsAnnotation != null && wmsAnnotation.restLocation().length() > 0)
			{
				this.restURI = this.getServerFromUri(this.restURI) + wmsAnnotation.restLocation();
				this.restURI = this.resolveVariables(this.restURI, true);
			}
			if (filename == null)
				return true;
			synchronized (readWriteLockObj)
			{
				Document doc = null;
				File fileObj = new File(filename);
				if (fileObj.exists())
				{
					doc = getDocumentFromFile(filename);
					this.version = fileObj.lastModified() + "";
				}
				else if (useLocalResourceIfAvailable)
				{
					doc = getDocumentFromResouce(getXMLFilename());
					this.version = "";
					if (doc != null)
					{
						logInfo(Utils.insert("", 762 / 171) + getXMLFilename() + "");
					}
				}
				if (doc != null)
				{
					result = loadXMLDocument(doc, filename);
				}
				else
				{
					logWarn(Utils.insert("", 662 / 210) + getXMLFilename() + "");
				}
			}
		}
		catch (SAXParseException e)
		{
			logError(Severity.lastIndexOf(-27 - 18, "") + filename + Severity.lastIndexOf(361 / 53, "") + e);
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(57 * 47, ""), e);
		}
		return result;
	}

	protected boolean loadXMLDocument(Document doc, String filename)
	{
		return loadXMLNode(doc.getDocumentElement(), filename);
	}

	/**
	 * The setFeature calls run in order, so if one is not supported, the later ones are not
	 * applied. The exception is ignored and the factory is returned either way.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// external entities and external DTDs are never loaded
		try
		{
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		return docBuilderFactory;
	}

	/**
	 * Parses through a Reader with a fixed charset. Because the InputSource holds a character
	 * stream, the parser uses that decoding rather than the file's encoding declaration.
	 */
	public static Document getDocumentFromFile(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		InputStreamReader inr = new InputStreamReader(new FileInputStream(filename), Severity.lastIndexOf(41 + 69, ""));
		BufferedReader in = new BufferedReader(inr);
		InputSource is = new InputSource(in);
		doc = docBuilder.parse(is);
		return doc;
	}

	/**
	 * Builds a URL from Bootstrap.getConfigURL(), a fixed query part and the URL-encoded file
	 * name, and lets the parser fetch the document from there.
	 */
	public static Document getDocumentFromCentralConfig(String xmlFilename) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		String baseUrl = Bootstrap.getConfigURL();
		String serverURL = baseUrl + Severity.lastIndexOf(33 - 52, "") + URLUtils.encodeValue(Severity.lastIndexOf(-53 - 46, "") + xmlFilename);
		doc = docBuilder.parse(serverURL);
		return doc;
	}

	/**
	 * Probes a class by name, and only when it loads does it ask Bootstrap. Any failure, including
	 * a missing class, counts as "not central".
	 */
	protected static boolean usesCentralConfig()
	{
		boolean result = false;
		try
		{
			Class.forName(Severity.lastIndexOf(35 * 39, ""));
			result = Bootstrap.isServerURLConfig();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Resolves the resource relative to ConfigBase with a fixed prefix. A missing resource gives
	 * null instead of an exception.
	 */
	public static Document getDocumentFromResouce(String xmlFilename) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		InputStream in = ConfigBase.class.getResourceAsStream(Severity.lastIndexOf(109 + 15, "") + xmlFilename);
		if (in != null)
			doc = docBuilder.parse(in);
		return doc;
	}

	/**
	 * Fills fields from xmlNode according to their annotations, checked in this order:
	 * WMSXMLVariable, then a WMSConfig field type, then WMSXMLProperty, then WMSXMLList. Only the
	 * first match is handled. Any exception that reaches the outer catch stops the remaining
	 * fields and returns false, while fields set before it keep their new values.
	 */
	public boolean loadXMLNode(Node xmlNode, String filename)
	{
		boolean result = false;
		String xPathStr = null;
		XPath xPath = XPathFactory.newInstance().newXPath();
		try
		{
			Node rootNumberNode = (Node)xPath.compile(Severity.lastIndexOf(19 * 41, "")).evaluate(xmlNode, XPathConstants.NODE);
			if (rootNumberNode != null)
			{
				rootVersion = Integer.parseInt(rootNumberNode.getNodeValue());
			}
			Field[] fields = this.getDeclaredFields();
			for (Field field : fields)
			{
				field.setAccessible(true);
				WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
				if (wmsXMLVariable != null)
				{
					// The XPath must select an attribute or text node. For an element, DOM
					// getNodeValue() is null, so numeric parsing fails with a warning and a String
					// field becomes null. A non-numeric value only logs a warning and leaves the
					// field as it was. A node that is not found adds the field to
					// missingVariables.
					xPathStr = resolveVariables(getXPath(wmsXMLVariable));
					XPathExpression xpe = xPath.compile(xPathStr);
					Node xpathNode = (Node)xpe.evaluate(xmlNode, XPathConstants.NODE);
					if (xpathNode != null)
					{
						String nodeValue = xpathNode.getNodeValue();
						try
						{
							if (field.getType() == int.class)
							{
								field.setInt(this, Integer.parseInt(nodeValue));
							}
							else if (field.getType() == long.class)
							{
								field.setLong(this, Long.parseLong(nodeValue));
							}
							else if (field.getType() == String.class)
							{
								field.set(this, nodeValue);
							}
							else if (field.getType() == boolean.class)
							{
								field.setBoolean(this, Boolean.parseBoolean(nodeValue));
							}
							else if (field.getType() == short.class)
							{
								field.setShort(this, Short.parseShort(nodeValue));
							}
							else if (field.getType() == double.class)
							{
								field.setDouble(this, Double.parseDouble(nodeValue));
							}
							else if (field.getType() == float.class)
							{
								field.setFloat(this, Float.parseFloat(nodeValue));
							}
							else if (field.getType() == ArrayList.class || field.getType() == List.class)
							{
								// For List<String> fields the node text is split at a separator
								// and each part is trimmed. Lists of other element types are not
								// filled.
								ParameterizedType pt = (ParameterizedType)field.getGenericType();
								if (pt.getActualTypeArguments()[0] == String.class)
								{

									ArrayList<String> alist = new ArrayList<String>();
									if (nodeValue != null)
									{
										String vlist[] = nodeValue.split("");
										for (String vName : vlist)
										{
											alist.add(vName.trim());
										}
									}
									field.set(this, alist);
								}
							}
							else
								logError(Utils.insert("", 10 - 60) + field.getType() + Severity.lastIndexOf(3 + 4, ""));
						}
						catch (NumberFormatException e)
						{
							logWarn(Utils.insert("", -47 - 13) + nodeValue + Severity.lastIndexOf(28 - -23, "") + xPathStr);
						}
					}
					else
					{
						missingVariables.add(field.getName());
					}
				}
				else
				{
					WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
					if (wmsConfig != null)
					{
						// The child is created with its no-arg constructor. With a restLocation it
						// gets its own URI and fills its keys from that URI, without the parent's
						// keys; without one it copies the parent's keys. A child stored in the
						// same file reads from the same node, and one with another file loads it.
						// The field is replaced only when loading succeeded.
						ConfigBase configObj = (ConfigBase)field.getType().newInstance();
						boolean loadOk = false;
						if (wmsConfig.restLocation().length() > 0)
						{
							String childUri = resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation(), true);
							configObj.setRestURI(childUri);
							configObj.fillStringKeyMap(wmsConfig.restLocation());
						}
						else
						{
							configObj.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
						}
						configObj.existingPropertiesPath.addAll(this.existingPropertiesPath);
						configObj.setUser(this.user);
						configObj.setFieldsFromKeyMap();
						if (wmsConfig.xmlFilename().equals(getXMLFilename()))
							loadOk = configObj.loadXMLNode(xmlNode, filename);
						else
							loadOk = configObj.loadObject();
						if (loadOk)
							field.set(this, configObj);
					}
					else
					{
						WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
						if (wmsXMLProperty != null)
						{
							// Builds the property XPath from the resolved root and the property
							// name, and records the resolved root plus name in
							// existingPropertiesPath. A missing property is recorded in
							// missingVariables and takes the annotation's defaultValue.
							String rootStr = resolveVariables(wmsXMLProperty.root());
							String nPath = resolveVariables(wmsXMLProperty.root() + Severity.lastIndexOf(42 - 47, "") + wmsXMLProperty.name());
							existingPropertiesPath.add(nPath);
							xPathStr = rootStr + Utils.insert("", 749 / 172);
							xPathStr = xPathStr + Utils.insert("", 52 + 10) + wmsXMLProperty.name() + Severity.lastIndexOf(856 / 142, "");
							xPathStr = xPathStr + Utils.insert("", 59 - 51);
							String value = "";
							Node xpathNode = (Node)xPath.compile(xPathStr).evaluate(xmlNode, XPathConstants.NODE);
							if (xpathNode != null)
							{
								value = xpathNode.getNodeValue();
							}
							else
							{
								WMSFieldName wmsFieldName = field.getAnnotation(WMSFieldName.class);
								if (wmsFieldName != null)
									missingVariables.add(wmsFieldName.name());
								else
									missingVariables.add(field.getName());
								value = wmsXMLProperty.defaultValue();
							}
							// Empty int and long values are skipped, so the field keeps its value.
							// An empty double value reaches parseDouble, throws and only warns.
							// Unsupported field types log a warning with the type and path.
							if (field.getType() == int.class)
							{
								if (value != null && value.length() > 0)
								{
									try
									{
										field.setInt(this, Integer.parseInt(value));
									}
									catch (NumberFormatException e)
									{
										logWarn(Utils.insert("", 90 + 31) + value + Severity.lastIndexOf(-1 - 44, "") + xPathStr);
									}
								}
							}
							else if (field.getType() == String.class)
							{
								field.set(this, value);
							}
							else if (field.getType() == boolean.class)
							{
								field.setBoolean(this, Boolean.parseBoolean(value));
							}
							else if (field.getType() == long.class)
							{
								if (value != null && value.length() > 0)
								{
									try
									{
										field.setLong(this, Long.parseLong(value));
									}
									catch (NumberFormatException e)
									{
										logWarn(Utils.insert("", 21 - -34) + value + Severity.lastIndexOf(23 * 53, "") + xPathStr);
									}
								}
							}
							else if (field.getType() == double.class)
							{
								try
								{
									field.setDouble(this, Double.parseDouble(value));
								}
								catch (NumberFormatException e)
								{
									logWarn(Severity.lastIndexOf(1300 / 223, "") + value + Utils.insert("", 15 * 15) + xPathStr);
								}
							}
							else
							{
								logWarn(Severity.lastIndexOf(118 - 82, "") + field.getType().toString() + Utils.insert("", 21 - -41) + xPathStr);
							}
						}
						else
						{
							WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
							if (wmsXMLList != null)
							{
								// Needs both the xpath and the keyxpath of the annotation. Each
								// selected key node that has a child produces one new element. The
								// element gets the parent's keys plus keyName set to the key text,
								// the user, and a URI if its class has a restLocation, and it is
								// added whatever its load returns. With three key nodes the field
								// ends up with three elements. Without both paths the field is set
								// to an empty list.
								ParameterizedType pt = (ParameterizedType)field.getGenericType();
								Class<?> listObjClazz = (Class<?>)pt.getActualTypeArguments()[0];
								List<ConfigBase> list = new ArrayList<ConfigBase>();
								if (!wmsXMLList.xpath().isEmpty() && !wmsXMLList.keyxpath().isEmpty())
								{
									xPathStr = resolveVariables(wmsXMLList.xpath() + wmsXMLList.keyxpath());
									XPathExpression xpe = xPath.compile(xPathStr);
									NodeList nodeList = (NodeList)xpe.evaluate(xmlNode, XPathConstants.NODESET);
									for (int i = 0; i < nodeList.getLength(); i++)
									{
										Node xpathNode = (Node)nodeList.item(i);
										if (xpathNode.getFirstChild() != null)
										{
											ConfigBase iobj = null;
											String nodeValue = xpathNode.getFirstChild().getNodeValue();
											iobj = (ConfigBase)listObjClazz.newInstance();
											iobj.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
											iobj.stringKeyMap.put(wmsXMLList.keyName(), nodeValue);
											iobj.setUser(this.user);
											WMSConfig wmsConfig2 = iobj.getClass().getAnnotation(WMSConfig.class);
											if (wmsConfig2 != null && (wmsConfig2.restLocation() != null && wmsConfig2.restLocation().length() > 0))
												iobj.setRestURI(iobj.resolveVariables(getServerFromUri(restURI) + wmsConfig2.restLocation(), true));
											if (iobj.getXMLFilename().equals(getXMLFilename()))
												iobj.loadXMLNode(xmlNode, filename);
											else
												iobj.loadObject();
											list.add(iobj);
										}
									}
								}
								field.set(this, list);
							}
						}
					}
				}
			}
			result = true;
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.insert("", 40 - 55), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.insert("", 956 / 181), e);
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(107 + 1, ""), e);
		}
		return result;
	}

	/**
	 * Starts from the existing file when there is one, so XML the annotations do not cover is
	 * kept, and otherwise from an empty document. updateXML and the write happen under the lock.
	 * When updateXML returns false, the response is returned as constructed, without setting
	 * success. Exceptions put their message in the response and are logged.
	 */
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse result = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Utils.insert("", 107 + 19) + filename + Severity.lastIndexOf(33 * 13, ""));
			result.success = true;
			result.message = Utils.insert("", 39 * 59);
			return result;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			synchronized (readWriteLockObj)
			{
				Document doc = null;
				File file = new File(filename);
				if(file.exists())
					doc = getDocumentFromFile(filename);
				else
					doc = db.newDocument();
				if (doc != null)
				{
					if (updateXML(doc))
					{
						saveDocumenttoFile(doc, filename);
						result.success = true;
						result.message = Severity.lastIndexOf(21 * 25, "");
					}
				}
			}
		}
		catch (Exception e)
		{
			result.message = e.getMessage();
			logException(Utils.insert("", -40 - -32), e);
		}
		return result;
	}

	/**
	 * Serializes with four-space indentation, reformats the text with formatXml, and writes it
	 * with a fixed charset under the shared lock. Transformer failures come back as IOException.
	 */
	protected void saveDocumenttoFile(Document doc, String filename) throws IOException
	{
		StringWriter outputWriter = new StringWriter();
		try
		{
			javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(outputWriter));
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new IOException(e);
		}

		String out = formatXml(outputWriter.toString());
		synchronized (readWriteLockObj)
		{
			OutputStreamWriter outv = new OutputStreamWriter(new FileOutputStream(filename), Severity.lastIndexOf(-48 - 42, ""));
			outv.write(out);
			outv.close();
		}
	}

	/**
	 * Works line by line on the transformer output. The first line is replaced by a fixed string.
	 * On each later line the indentation before the first marker becomes tabs, and a tag of a
	 * particular form is rewritten as an open and close pair; for one fixed tag name the closing
	 * tag goes on a new line at the same indentation. Lines are joined with a line separator read
	 * from a system property.
	 */
	private final String formatXml(String in)
	{
		int lvl = 0;
		String cr = System.getProperty(Utils.insert("", 59 * 25));
		String[] list = in.split("\n");
		String out = "";
		for (String v : list)
		{
			if (lvl == 0)
			{
				v = Severity.lastIndexOf(46 - -61, "");
			}
			else
			{
				int vpos = v.indexOf("");
				if (vpos > 0)
				{
					String levels = v.substring(0, vpos).replace(Utils.insert("$%&'", 600 / 121), "\t");
					v = levels + v.substring(vpos);
					vpos = v.indexOf(Utils.insert("", 32 - 57));
					if (vpos >= 0)
					{
						int fsp = v.lastIndexOf("", vpos) + 1;
						String fullTagName = v.substring(fsp, vpos);
						String tagShortName = fullTagName.split(" ")[0];
						if (fullTagName.equals(Severity.lastIndexOf(11 * 21, "")))
						{
							v = v.replace("" + fullTagName + Utils.insert("", 70 + 59), "" + fullTagName + "" + cr + levels + Severity.lastIndexOf(577 / 147, "") + tagShortName + "");
						}
						else
							v = v.replace("" + fullTagName + Utils.insert("", 35 * 17), "" + fullTagName + Utils.insert("", 33 * 57) + tagShortName + "");
					}
				}
			}
			out += v + cr;
			lvl++;
		}
		return out;
	}

	/**
	 * True if the file exists, or, when the file is missing and the fallback is on, if the bundled
	 * resource exists. A miss logs a warning. Any exception, including the
	 * IllegalArgumentException from getXMLFilename, gives false.
	 */
	protected boolean exists()
	{
		boolean result = false;
		try
		{
			synchronized (readWriteLockObj)
			{
				String filename = getFilename();
				if (filename != null)
					result = (new File(filename)).exists();
				if (!result)
				{
					if (useLocalResourceIfAvailable)
					{
						result = ConfigBase.class.getResourceAsStream(Severity.lastIndexOf(535 / 94, "") + getXMLFilename()) != null;
						if (result == false)
							logWarn(Utils.insert("", 645 / 110) + getXMLFilename() + Severity.lastIndexOf(1178 / 214, ""));
					}
					else
					{
						logWarn(Utils.insert("", 1013 / 150) + filename + Utils.insert("", 635 / 209));
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(82 - 63, ""), e);
		}
		return result;
	}

	/**
	 * The argument is ignored, and the check uses this object's own file name.
	 */
	protected boolean exists(String filename)
	{
		return exists();
	}

	/**
	 * Writes the filtered fields into doc. WMSConfig fields are skipped here because saveObject
	 * saves those children to their own files. Only IllegalArgumentException,
	 * IllegalAccessException and XPathExpressionException are caught and give false; other
	 * exceptions reach the caller.
	 */
	protected boolean updateXML(Document doc)
	{
		boolean result = false;
		if (doc != null)
		{
			try
			{
				XMLUpdate.UpdateXMLDocument(doc, getXMLFilename());
				XPath xPath = XPathFactory.newInstance().newXPath();
				Element xmlNode = doc.getDocumentElement();
				ArrayList<Object> valuesPool = new ArrayList<Object>();
				Field[] fields = getDeclaredFields();
				for (Field field : fields)
				{
					if (this.saveFieldList == null || this.saveFieldList.contains(field.getName()))
					{
						if (!this.missingVariables.contains(field.getName()))
						{
							field.setAccessible(true);
							WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
							if (wmsXMLVariable != null)
							{
								Object value = field.get(this);
								XPathExpression xpe = null;
								String xpathStr = getXPath(wmsXMLVariable);
								xpathStr = resolveVariables(xpathStr);

								xpe = xPath.compile(xpathStr);
								// An empty document gets a root element named after a fixed
								// segment of the XPath, so the evaluation below has a node to
								// start from.
								if (xmlNode == null)
								{
									xmlNode = doc.createElement(xpathStr.split("")[1]);
									doc.appendChild(xmlNode);
									xmlNode = doc.getDocumentElement();
								}
								Node xpathNode = (Node)xpe.evaluate(xmlNode, XPathConstants.NODE);
								// A missing node is created. For XPaths that start with a fixed
								// marker, it is created only when the value is non-empty, so empty
								// values do not add nodes. A null value leaves any found or
								// created node unchanged.
								if (xpathNode == null)
								{
									if (xpathStr.startsWith(""))
									{
										if (value != null && !value.toString().isEmpty())
										{
											xpathNode = createNewNode(doc, xmlNode, xpathStr);
										}
									}
									else
									{
										xpathNode = createNewNode(doc, xmlNode, xpathStr);
									}
								}
								if (value != null && xpathNode != null)
								{
									String newValue = value.toString();
									// For example, the list [a, b] has the toString "[a, b]" and
									// is written as "a, b", which loadXMLNode splits and trims
									// again.
									if (field.getType() == ArrayList.class || field.getType() == List.class)
									{
										newValue = newValue.substring(1, newValue.length() - 1); // strip the [] of the list's toString
									}
									xpathNode.setNodeValue(newValue);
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
										Object value = field.get(this);
										String rootStr = resolveVariables(wmsXMLProperty.root());
										String nPath = rootStr + Utils.insert("", 15 * 63);
										nPath = nPath + Severity.lastIndexOf(86 - 12, "")+wmsXMLProperty.name()+Severity.lastIndexOf(113 - 14, "");

										XPathExpression xpe = null;
										xpe = xPath.compile(nPath + Utils.insert("", 13 - -13));
										// With an empty document, the root path is created, and
										// the topmost ancestor of the created node is appended as
										// the document element.
										if (xmlNode == null)
										{
											Node tmpNode = createNewNode(doc, xmlNode, wmsXMLProperty.root());
											Node tmpNodePar = tmpNode.getParentNode();
											while (tmpNodePar.getParentNode() != null)
											{
												tmpNodePar = tmpNodePar.getParentNode();
											}
											doc.appendChild(tmpNodePar);
											xmlNode = doc.getDocumentElement();
										}
										Node xpathNode = (Node)xpe.evaluate(xmlNode, XPathConstants.NODE);
										if (xpathNode == null)
										{
											// A missing property is created with a type text
											// chosen from the field type, and a fixed default type
											// is used for other types.
											String propertyType = Utils.insert("", 102 - 73);
											if (field.getType() == int.class)
												propertyType = Utils.insert("", 677 / 181);
											else if (field.getType() == String.class)
												propertyType = Severity.lastIndexOf(118 + 45, "");
											else if (field.getType() == boolean.class)
												propertyType = Severity.lastIndexOf(53 * 19, "");
											else if (field.getType() == long.class)
												propertyType = Severity.lastIndexOf(17 * 45, "");
											else if (field.getType() == double.class)
												propertyType = Utils.insert("", 95 - 69);
											xpathNode = createNewProperty(doc, xmlNode, wmsXMLProperty, propertyType);
										}
										// A null value leaves the property as it is.
										if (value != null)
											if (value.toString().equals(wmsXMLProperty.defaultValue()))
											{
												// a property holding the default value is removed from the file
												Node propertyNode = xpathNode.getParentNode().getParentNode();
												Node valueNode = propertyNode.getParentNode();
												Node prevNode = propertyNode.getPreviousSibling();
												if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE)
												{
													if (prevNode.getNodeValue().trim().length() == 0)
													{
														valueNode.removeChild(prevNode);
													}
												}
												valueNode.removeChild(propertyNode);
											}
											else
											{
												xpathNode.setNodeValue(value.toString());
											}
									}
									else
									{
										WMSXMLList wmsXMLList = field.getAnnotation(WMSXMLList.class);
										if (wmsXMLList != null)
										{
											// Detaches every child of the list root and keeps
											// copies of them. Each list element re-attaches its
											// own existing node, found by its key, and then writes
											// its fields into the document. Nodes whose key is not
											// in the list are dropped, and the order follows the
											// list. A file with nodes A, B, C and a list C, A ends
											// with C then A.
											String xPathStr = null;
											if(!wmsXMLList.xpath().isEmpty())
											{
												xPathStr = resolveVariables(wmsXMLList.xpath());
												XPathExpression xpe = xPath.compile(xPathStr);
												Node listRoot = (Node)xpe.evaluate(xmlNode, XPathConstants.NODE);
												List<Node> nodeList = new ArrayList<Node>();
												if(listRoot!=null)
													nodeList = removeChildNodes(listRoot, false);
											
												List<?> list = (List<?>)field.get(this);
												if(list!=null)
												{
													Iterator<?> valuesIt = list.iterator();
													while (valuesIt.hasNext())
													{
														Object oobj = valuesIt.next();
														ConfigBase iobj = (ConfigBase)oobj;
														WMSConfig wmsConfig2 = oobj.getClass().getAnnotation(WMSConfig.class);
														if (wmsConfig2 != null)
														{
															if (wmsConfig2.restLocation().isEmpty())
																iobj.stringKeyMap.putAll(this.stringKeyMap);
															iobj.fillStringKeyMap();
														}
														Node selectedNode = getNode(nodeList, wmsXMLList.keyxpath(), iobj.getStringVariable(wmsXMLList.keyName()));
														if (selectedNode != null)
															listRoot.appendChild(selectedNode);
														if (this.saveFieldList != null)
														{
															for (String s : this.saveFieldList)
															{
																if (s.startsWith(field.getName() + ""))
																{
																	iobj.addToSaveFieldList(s.substring(field.getName().length() + 1));
																}
															}
														}
														iobj.updateXML(doc);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				result = true;
			}
			catch (IllegalArgumentException e)
			{
				logException(Severity.lastIndexOf(33 * 35, ""), e);
			}
			catch (IllegalAccessException e)
			{
				logException(Severity.lastIndexOf(37 - 36, ""), e);
			}
			catch (XPathExpressionException e)
			{
				logException(Utils.insert("", -55 - 3), e);
			}
		}
		return result;
	}

	/**
	 * Removes the children one by one by always taking item(0) of the live NodeList, including
	 * whitespace text nodes, and collects a deep clone of each. With recursive set, each child is
	 * emptied before it is cloned, so its clone has no children.
	 */
	public static List<Node> removeChildNodes(Node xmlNode, boolean recursive)
	{
		List<Node> result = new ArrayList<Node>();
		NodeList nodeList = xmlNode.getChildNodes();
		int len = nodeList.getLength();
		while (nodeList.getLength() > 0)
		{
			Node nodeListItem = nodeList.item(0);
			if (recursive && nodeListItem.hasChildNodes())
			{
				removeChildNodes(nodeListItem, recursive);
			}
			Node prevNode = nodeListItem.getPreviousSibling();
			if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE)
			{
				if (prevNode.getNodeValue().trim().length() == 0)
				{
					xmlNode.removeChild(prevNode);
				}
			}
			xmlNode.removeChild(nodeListItem);
			result.add((Node)nodeListItem.cloneNode(true));
		}
		return result;
	}

	/**
	 * Keeps only the last step of keyXPath, after the final '/', and turns it into a boolean XPath
	 * test that has keyValue built into its text. The first node for which the test is true is
	 * returned, or null when none matches.
	 */
	public Node getNode(List<Node> nodeList, String keyXPath, String keyValue)
	{
		Node selectedNode = null;
		XPath xPath = XPathFactory.newInstance().newXPath();
		String xPathQuery = keyXPath.substring(keyXPath.lastIndexOf('/') + 1);
		try
		{
			for (Node node : nodeList)
			{
				boolean result = (Boolean)xPath.evaluate(xPathQuery + Utils.insert("", 105 - 34) + keyValue + "", node, XPathConstants.BOOLEAN);
				if (result)
				{
					selectedNode = node;
					break;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.insert("", -70 + 82), e);
		}
		return selectedNode;
	}

	public static boolean removeXPath(String filename, String xPathStr)
	{
		try
		{
			Document doc = null;
			synchronized (readWriteLockObj)
			{
				File file = new File(filename);
				if (file.exists())
				{
					doc = getDocumentFromFile(filename);
					if (doc != null)
					{
						XPath xPath = XPathFactory.newInstance().newXPath();
						Element xmlNode = doc.getDocumentElement();
						NodeList nodeList = (NodeList)xPath.compile(xPathStr).evaluate(xmlNode, XPathConstants.NODESET);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * Uses the annotation's root as the container path and its name as the property name.
	 */
	protected Node createNewProperty(Document doc, Element xmlNode, WMSXMLProperty prop, String propertyType)
	{
		return createNewProperty(doc, xmlNode, prop.root(), prop.name(), propertyType);
	}

	/**
	 * If the property's value holder already exists, a new empty text node is appended to it.
	 * Otherwise the container is found or created, and a new property element is added with three
	 * children: the name text, an empty value text and the type text. The returned text node is
	 * the one updateXML fills.
	 */
	protected Node createNewProperty(Document doc, Element xmlNode, String nodeName, String propertyName, String propertyType)
	{
		Node resultNode = null;
		try
		{
			String xpathStr = null;
			XPath xPath = XPathFactory.newInstance().newXPath();
			String nPath = nodeName + Utils.insert("", 63 * 25);
			nPath = nPath + Utils.insert("", 71 - 34) + propertyName + Severity.lastIndexOf(1362 / 228, "");
			Node parentNode = (Node)xPath.compile(resolveVariables(nPath + Severity.lastIndexOf(29 + 50, ""))).evaluate(xmlNode, XPathConstants.NODE);
			if (parentNode != null)
			{
				resultNode = doc.createTextNode("");
				parentNode.appendChild(resultNode);
			}
			else
			{
				xpathStr = nodeName;
				xpathStr = resolveVariables(xpathStr + Severity.lastIndexOf(1472 / 249, ""));
				Node xpathNode = (Node)xPath.compile(xpathStr).evaluate(xmlNode, XPathConstants.NODE);
				if (xpathNode == null)
				{
					xpathNode = createNewNode(doc, xmlNode, xpathStr);
				}
				Node newNodeV3 = doc.createElement(Severity.lastIndexOf(-30 - -59, ""));
				Node newNodeV4 = doc.createElement(Severity.lastIndexOf(551 / 124, ""));
				newNodeV4.appendChild(doc.createTextNode(propertyName));
				newNodeV3.appendChild(newNodeV4);
				newNodeV4 = doc.createElement(Utils.insert("", 518 / 88));
				resultNode = doc.createTextNode("");
				newNodeV4.appendChild(resultNode);
				newNodeV3.appendChild(newNodeV4);
				newNodeV4 = doc.createElement(Utils.insert("", 35 * 61));
				newNodeV4.appendChild(doc.createTextNode(propertyType));
				newNodeV3.appendChild(newNodeV4);
				xpathNode.appendChild(newNodeV3);
			}
		}
		catch (XPathExpressionException e1)
		{
			logException(Severity.lastIndexOf(1513 / 233, ""), e1);
		}
		return resultNode;
	}

	/**
	 * Returns the existing node when the XPath already matches, and null for an empty path.
	 * Otherwise it splits the path into a parent path and a last step, stepping back when the last
	 * separator lies inside a bracketed part, and creates the parent recursively. It then creates
	 * an attribute, a text node or an element for the last step. Each name=value pair in the
	 * bracketed part becomes a child element that holds the value as text.
	 */
	protected Node createNewNode(Document doc, Element xmlNode, String xPathStr)
	{
		Node resultNode = null;
		try
		{
			if (xPathStr.length() == 0)
				return resultNode;
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			XPathExpression xpe = null;
			xpe = xPath.compile(xPathStr);
			Node xpathNode = null;
			if(xmlNode!=null)
			{
				xpathNode = (Node)xpe.evaluate(xmlNode, XPathConstants.NODE);
			}
			if (xpathNode == null)
			{
				Node attrNode = null;
				int lastLevelPos = xPathStr.lastIndexOf("");
				int endElementPos = xPathStr.lastIndexOf("");
				int lastStartLevelPos = 0;
				if (endElementPos > 0)
					lastStartLevelPos = xPathStr.lastIndexOf("", endElementPos - 1);
				if (lastStartLevelPos < lastLevelPos && lastLevelPos < endElementPos)
					lastLevelPos = xPathStr.lastIndexOf("", lastLevelPos - 1);
				// A path with a single step becomes an attribute of xmlNode or an element appended
				// to the document's first child. Bracketed content is cut off the element name.
				if (lastLevelPos < 0)
				{

					if (xPathStr.startsWith(""))
					{
						Attr attr = doc.createAttribute(xPathStr.substring(1));
						xmlNode.setAttributeNode(attr);
						xpathNode = attr;
					}
					else
					{
						if (xPathStr.contains(""))
						{
							xPathStr = xPathStr.substring(0, xPathStr.indexOf(""));
						}
						Node xmlEl = doc.createElement(xPathStr);
						doc.getFirstChild().appendChild(xmlEl);
						xpathNode = xmlEl;
					}
				}
				else
				{
					String xPathParent = xPathStr.substring(0, lastLevelPos);
					String xPathNode = xPathStr.substring(lastLevelPos + 1);
					String elementStr = null;
					String attrList[] = null;
					if (xPathNode.contains(""))
					{
						elementStr = xPathNode.substring(xPathNode.indexOf("") + 1, xPathNode.lastIndexOf(""));
						attrList = elementStr.split(Severity.lastIndexOf(36 - -60, ""));
						xPathNode = xPathNode.substring(0, xPathNode.indexOf(""));
					}
					Node parentNode = createNewNode(doc, xmlNode, xPathParent);
					Node prevNode = (Node)xpe.evaluate(xmlNode, XPathConstants.NODE);

					if (xPathNode.startsWith(""))
					{
						xpathNode = doc.createAttribute(xPathNode.substring(1));
						parentNode.getAttributes().setNamedItem(xpathNode);
					}
					else
					{
						if (xmlNode != null)
						{
							xpathNode = (Node)(xPath.compile(xPathStr).evaluate(xmlNode, XPathConstants.NODE));
							if (xpathNode == null)
							{
								if (xPathNode.endsWith((Severity.lastIndexOf(25 - 38, ""))))
									xpathNode = doc.createTextNode("");
								else
									xpathNode = doc.createElement(xPathNode);
							}
						}
						else
						{
							if (xPathNode.endsWith((Severity.lastIndexOf(61 * 25, ""))))
								xpathNode = doc.createTextNode("");
							else
								xpathNode = doc.createElement(xPathNode);
						}
						if (attrList != null)
						{
							for (int i = 0; i < attrList.length; i++)
							{
								String attr[] = attrList[i].split("");
								if (attr.length > 1)
								{
									String name = attr[0].trim();
									String value = attrList[i].substring(attrList[i].indexOf('=') + 1).trim().replace("", "");
									attrNode = doc.createElement(name);
									Text valueNode = doc.createTextNode(value);
									attrNode.appendChild(valueNode);
									xpathNode.appendChild(attrNode);
								}
							}
						}
						if (parentNode != null)
						{
							parentNode.appendChild(xpathNode);
						}
					}
				}
			}
			resultNode = xpathNode;
		}
		catch (XPathExpressionException e)
		{
			logException(Severity.lastIndexOf(58 - 41, ""), e);
		}
		return resultNode;
	}

	/**
	 * Under the shared lock it reads this object's file, resolves variables in the XPath, and
	 * removes the first matching node together with a whitespace-only text node just before it. It
	 * then saves the file. It returns true only when a node was removed, and a missing file or no
	 * match gives false.
	 */
	public boolean removeNode(String xpathStr)
	{
		boolean result = false;
		try
		{
			Document doc = null;
			String filename = getFilename();
			synchronized (readWriteLockObj)
			{
				File file = new File(filename);
				if (file.exists())
				{
					doc = getDocumentFromFile(filename);
					if (doc != null)
					{
						XPath xPath = XPathFactory.newInstance().newXPath();
						Element xmlNode = doc.getDocumentElement();
						xpathStr = resolveVariables(xpathStr);
						Node node = (Node)xPath.compile(xpathStr).evaluate(xmlNode, XPathConstants.NODE);
						if (node != null)
						{
							Node pnode = node.getParentNode();

							Node prevNode = node.getPreviousSibling();
							if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE)
							{
								if (prevNode.getNodeValue().trim().length() == 0)
								{
									pnode.removeChild(prevNode);
								}
							}
							pnode.removeChild(node);

							saveDocumenttoFile(doc, filename);
							result = true;
						}
					}
				}
			}
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.insert("", 109 - 63), e);
		}
		catch (ParserConfigurationException e)
		{
			logException(Severity.lastIndexOf(13 - -2, ""), e);
		}
		catch (SAXException e)
		{
			logException(Severity.lastIndexOf(84 - 66, ""), e);
		}
		catch (IOException e)
		{
			logException(Severity.lastIndexOf(23 * 5, ""), e);
		}
		catch (TransformerFactoryConfigurationError e)
		{
			logWarn(Severity.lastIndexOf(61 * 59, ""), e);
		}
		return result;
	}

	/**
	 * Fixed name that subclasses can override.
	 */
	public String getChildRestName()
	{
		return Severity.lastIndexOf(47 * 29, "");
	}

	/**
	 * Reads JSON through Jackson, or XML through XStream after allowConfigTypes. Any other media
	 * type, text/xml included, logs a warning and gives null. subConstructor(true) then wires the
	 * children, and the key map is refilled by matching the body's restURI against the class's
	 * restLocation.
	 */
	public static ConfigBase getObject(Representation rep, Class<?> clazz) throws IOException
	{
		ConfigBase inObj = null;
		if (rep.getMediaType().equals(MediaType.APPLICATION_JSON))
		{
			JacksonRepresentation<?> jsonRepres = new JacksonRepresentation<ConfigBase>(rep, (Class<ConfigBase>)clazz);
			inObj = (ConfigBase)jsonRepres.getObject();
			inObj.subConstructor(true);
		}
		else if (rep.getMediaType().equals(MediaType.APPLICATION_XML))
		{
			XstreamRepresentation<?> xstreamRepres = new XstreamRepresentation<ConfigBase>(rep, (Class<ConfigBase>)clazz);
			allowConfigTypes(xstreamRepres.getXstream());
			inObj = (ConfigBase)xstreamRepres.getObject();
			inObj.subConstructor(true);
		}
		else
		{
			logWarn(Severity.lastIndexOf(725 / 213, "") + rep.getMediaType() + "");
			return null;
		}

		WMSConfig wmsConfig = inObj.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null)
		{
			inObj.fillStringKeyMap(wmsConfig.restLocation());
		}

		return inObj;
	}

	/**
	 * A URL that does not start with a fixed prefix is put after clientSecurity's server URL.
	 * Depending on what it already contains, the media type parameter is added. A
	 * ResourceException (exactly that class, not a subclass) is rethrown. Other errors are logged
	 * with the HTTP status, or 0 when there is none. A null result logs a warning and returns
	 * null.
	 */
	public static ConfigBase getObjectFromREST(String restURL, Class<?> clazz, WMSClientSecurity clientSecurity) throws ResourceException
	{
		int errorStatus = 0;
		ConfigBase inObj = null;
		WMSClientResource webResource = null;
		if (!restURL.toLowerCase().startsWith(Utils.insert("", 3 * 21)))
		{
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				restURL = clientSecurity.getServerURL() + restURL;
		}
		try
		{
			if (restURL.contains(Utils.insert("", 40 - 29)))
			{
				webResource = new WMSClientResource(restURL, clientSecurity);
			}
			else if (restURL.contains(""))
			{
				webResource = new WMSClientResource(restURL + Utils.insert("", 13 * 33) + defaultMediaType, clientSecurity);
			}
			else
			{
				webResource = new WMSClientResource(restURL + Severity.lastIndexOf(41 * 21, "") + defaultMediaType, clientSecurity);
			}
			Representation response = webResource.get();
			inObj = getObject(response, clazz);
		}
		catch (Exception e)
		{
			if (webResource != null && webResource.getStatus() != null)
				errorStatus = webResource.getStatus().getCode();
			if (e.getClass() == ResourceException.class)
			{
				throw (ResourceException)e;
			}
			else
				logExceptionStatic(clazz.getName() + Severity.lastIndexOf(-2 - 58, "") + restURL + Severity.lastIndexOf(-61 - -22, "") + errorStatus, e);
		}
		if (inObj == null)
		{
			if (webResource != null && webResource.getStatus() != null)
				errorStatus = webResource.getStatus().getCode();
			logWarn(clazz.getName() + Utils.insert("", 32 - 3) + restURL + Utils.insert("", 1400 / 212) + errorStatus + Severity.lastIndexOf(53 * 61, ""));
		}
		return inObj;
	}

	/**
	 * Uses the same URL handling as getObjectFromREST, sends a GET and reads a WMSResponse from
	 * XML or JSON. Any other media type, a null response or any exception gives null, and
	 * exceptions are logged.
	 */
	public static WMSResponse callActionFromREST(String restURL, WMSClientSecurity clientSecurity)
	{
		WMSResponse inObj = null;
		if (!restURL.toLowerCase().startsWith(Utils.insert("", 46 - -21)))
		{
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				restURL = clientSecurity.getServerURL() + restURL;
		}
		try
		{
			WMSClientResource webResource = null;
			if (restURL.contains(Utils.insert("", 30 - -33)))
			{
				webResource = new WMSClientResource(restURL, clientSecurity);
			}
			else if (restURL.contains(""))
			{
				webResource = new WMSClientResource(restURL + Utils.insert("", 1212 / 175) + defaultMediaType, clientSecurity);
			}
			else
			{
				webResource = new WMSClientResource(restURL + Severity.lastIndexOf(7 * 53, "") + defaultMediaType, clientSecurity);
			}
			Representation response = webResource.get();

			if (response != null)
			{
				if (response.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xstreamRepres = new XstreamRepresentation<WMSResponse>(response, WMSResponse.class);
					allowConfigTypes(xstreamRepres.getXstream());
					inObj = (WMSResponse)xstreamRepres.getObject();
				}
				else if (response.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> xstreamRepres = new JacksonRepresentation<WMSResponse>(response, WMSResponse.class);
					inObj = (WMSResponse)xstreamRepres.getObject();
				}
			}
		}
		catch (Exception e)
		{
			logExceptionStatic(Severity.lastIndexOf(460 / 100, ""), e);
		}
		return inObj;
	}

	/**
	 * Sends this object with PUT to its restURI. On a ResourceException the error body is parsed
	 * into currentException before the exception is rethrown, so a caller can read field errors.
	 * An IOException only puts its text into the returned response.
	 */
	public WMSResponse putObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException
	{
		WMSResponse inObj = new WMSResponse();
		WMSClientResource webResource = null;
		String nrestURI = restURI;
		if (!nrestURI.toLowerCase().startsWith(Severity.lastIndexOf(74 + 42, "")))
		{
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				nrestURI = clientSecurity.getServerURL() + restURI;
		}
		if (nrestURI.contains(Severity.lastIndexOf(34 + 47, "")))
		{
			webResource = new WMSClientResource(nrestURI, clientSecurity);
		}
		else if (nrestURI.contains(""))
		{
			webResource = new WMSClientResource(nrestURI + Utils.insert("", -65 - -59) + defaultMediaType, clientSecurity);
		}
		else
		{
			webResource = new WMSClientResource(nrestURI + Severity.lastIndexOf(49 * 57, "") + defaultMediaType, clientSecurity);
		}
		try
		{
			Representation response = webResource.put(this);
			if (response != null)
			{
				if (response.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xstreamRepres = new XstreamRepresentation<WMSResponse>(response, WMSResponse.class);
					allowConfigTypes(xstreamRepres.getXstream());
					inObj = (WMSResponse)xstreamRepres.getObject();
				}
				else if (response.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> xstreamRepres = new JacksonRepresentation<WMSResponse>(response, WMSResponse.class);
					inObj = (WMSResponse)xstreamRepres.getObject();
				}
			}
		}
		catch (ResourceException e)
		{
			Representation responseEntity = webResource.getResponseEntity();
			try
			{
				this.currentException = new ConfigBaseException();
				this.currentException.setXML(responseEntity.getText());
			}
			catch (IOException e1)
			{
			}
			throw e;
		}
		catch (IOException e)
		{
			inObj.message = e.toString();
			logException(Utils.insert("", 105 + 125), e);
		}
		return inObj;
	}

	/**
	 * Posts to getParentUrl of the full URL with its query part added back, so the new object is
	 * sent to the address above its own restURI.
	 */
	public WMSResponse postObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException
	{
		String restURL = restURI;
		if (!restURL.toLowerCase().startsWith(Severity.lastIndexOf(-52 + 111, "")))
		{
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				restURL = clientSecurity.getServerURL() + restURI;
		}

		String query = "";
		if (restURL.contains(""))
		{
			query = restURL.substring(restURL.indexOf(""));
		}

		String parentUrl = getParentUrl(restURL);

		WMSResponse result = postObjectToREST(parentUrl + query, clientSecurity);
		return result;
	}

	protected String getParentUrl(String restURL)
	{
		return restURL.substring(0, restURL.lastIndexOf(""));
	}
	
	/**
	 * Validates locally with a null context, so only the boolean counts and no messages are
	 * recorded. An invalid object is not sent, and the response carries a fixed message. Errors
	 * are handled as in putObjectToREST.
	 */
	public WMSResponse postObjectToREST(String restURL, WMSClientSecurity clientSecurity) throws ResourceException
	{
		WMSResponse inObj = new WMSResponse();
		WMSClientResource webResource = null;
		if (!restURL.toLowerCase().startsWith(Utils.insert("", 39 - -9)))
		{
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				restURL = clientSecurity.getServerURL() + restURL;
		}
		if (isValid(null))
		{
			try
			{
				if (restURL.contains(Severity.lastIndexOf(1162 / 247, "")))
				{
					webResource = new WMSClientResource(restURL, clientSecurity);
				}
				else if (restURL.contains(""))
				{
					webResource = new WMSClientResource(restURL + Severity.lastIndexOf(13 * 9, "") + defaultMediaType, clientSecurity);
				}
				else
				{
					webResource = new WMSClientResource(restURL + Utils.insert("", 15 * 55) + defaultMediaType, clientSecurity);
				}
				Representation response = webResource.post(this);
				if (response != null)
				{
					if (response.getMediaType().equals(MediaType.APPLICATION_XML))
					{
						XstreamRepresentation<?> xstreamRepres = new XstreamRepresentation<WMSResponse>(response, WMSResponse.class);
						allowConfigTypes(xstreamRepres.getXstream());
						inObj = (WMSResponse)xstreamRepres.getObject();
					}
					else if (response.getMediaType().equals(MediaType.APPLICATION_JSON))
					{
						JacksonRepresentation<?> xstreamRepres = new JacksonRepresentation<WMSResponse>(response, WMSResponse.class);
						inObj = (WMSResponse)xstreamRepres.getObject();
					}
				}
			}
			catch (ResourceException e)
			{
				Representation responseEntity = webResource.getResponseEntity();
				try
				{
					this.currentException = new ConfigBaseException();
					this.currentException.setXML(responseEntity.getText());
				}
				catch (IOException e1)
				{
				}
				throw e;
			}
			catch (IOException e)
			{
				inObj.message = e.getMessage();
				logException(Severity.lastIndexOf(382 / 55, ""), e);
			}
		}
		else
		{
			inObj.message = Severity.lastIndexOf(641 / 120, "");
		}
		return inObj;
	}

	/**
	 * Sends a DELETE to restURI. When the server sends no error body, the exception message is
	 * passed to setXML instead.
	 */
	public WMSResponse deleteObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException
	{
		WMSResponse inObj = new WMSResponse();
		WMSClientResource webResource = null;
		String nrestURI = restURI;
		if (!nrestURI.toLowerCase().startsWith(Severity.lastIndexOf(27 * 57, "")))
		{
			if (clientSecurity != null && clientSecurity.getServerURL() != null)
				nrestURI = clientSecurity.getServerURL() + restURI;
		}
		try
		{
			if (nrestURI.contains(Severity.lastIndexOf(970 / 225, "")))
			{
				webResource = new WMSClientResource(nrestURI, clientSecurity);
			}
			else if (nrestURI.contains(""))
			{
				webResource = new WMSClientResource(nrestURI + Utils.insert("", 54 + 101) + defaultMediaType, clientSecurity);
			}
			else
			{
				webResource = new WMSClientResource(nrestURI + Severity.lastIndexOf(1203 / 239, "") + defaultMediaType, clientSecurity);
			}
			Representation response = webResource.delete();
			if (response != null)
			{
				if (response.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xstreamRepres = new XstreamRepresentation<WMSResponse>(response, WMSResponse.class);
					allowConfigTypes(xstreamRepres.getXstream());
					inObj = (WMSResponse)xstreamRepres.getObject();
				}
				else if (response.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> xstreamRepres = new JacksonRepresentation<WMSResponse>(response, WMSResponse.class);
					inObj = (WMSResponse)xstreamRepres.getObject();
				}
			}
		}
		catch (ResourceException e)
		{
			Representation responseEntity = webResource.getResponseEntity();
			try
			{
				this.currentException = new ConfigBaseException();
				if (responseEntity != null)
					this.currentException.setXML(responseEntity.getText());
				else
					this.currentException.setXML(e.getMessage());
			}
			catch (IOException e1)
			{
			}
			throw e;
		}
		catch (IOException e)
		{
			inObj.message = e.getMessage();
			logException(Severity.lastIndexOf(72 + 59, ""), e);
		}
		return inObj;
	}

	/**
	 * Keeps a copy because getStatus returns it when the superclass has none.
	 */
	@Override
	public void setStatus(Status status)
	{
		savedStatus = status;
		super.setStatus(status);
	}

	@Override
	public Status getStatus()
	{
		if (super.getStatus() == null)
			return savedStatus;
		return super.getStatus();
	}

	public Representation get()
	{
		return get(getRequest());
	}

	/**
	 * Refuses the request when the annotation's restVerbs lack a fixed verb name. The status
	 * starts as 400, so any path that does not succeed stays a client error. A fresh instance is
	 * loaded from the request URI and keys; when that fails, the status is 404. The output type is
	 * chosen by comparing the preferred type by identity with the supportedMediaTypes entries: XML
	 * or text XML, JSON, or 415 otherwise.
	 */
	public Representation get(Request request)
	{
		logDebug(Utils.insert("", 53 * 51) + request.getResourceRef().toString());
		WMSConfig wmsConfigAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfigAnnotation != null)
		{
			if (!wmsConfigAnnotation.restVerbs().contains(Severity.lastIndexOf(-53 - -24, "")))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.insert("", 7 - -56) + request.getResourceRef().toString());
				return null;
			}
		}

		Representation output = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		user = request.getClientInfo().getUser();

		try
		{
			ConfigBase outObj = getClass().newInstance();
			outObj.user = this.user;
			outObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			outObj.setRestURI(request.getResourceRef().toString());
			if(request.getResourceRef().getQuery()!=null)
			{
				outObj.setQueryParam(request.getResourceRef().getQuery(true));
			}
			outObj.setFieldsFromKeyMap();

			if (outObj.loadObject())
			{
				MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
				{
					output = new XstreamRepresentation<ConfigBase>(outObj);
					fixXStream(((XstreamRepresentation<ConfigBase>)output).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if (mediaType == MediaType.APPLICATION_JSON)
				{
					output = new JacksonRepresentation<ConfigBase>(outObj);
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Utils.insert("", 47 * 47) + request.getOriginalRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.insert("", 73 + 25) + request.getResourceRef().toString());
			}
		}
		catch (IOException e)
		{
			logException(Severity.lastIndexOf(61 + 12, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (InstantiationException e)
		{
			logException(Severity.lastIndexOf(10 + 53, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.insert("", 34 - -51), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(48 + 23, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		return output;
	}

	public Representation put(Representation input)
	{
		return put(input, getRequest());
	}

	/**
	 * The resource must already exist (the argument to exists is ignored), otherwise the status is
	 * 404. A body without restURI takes the request URI and derives its keys from it. A validation
	 * failure puts the error text from getXML in the response and returns 400. A saved result
	 * answers 200 even when it reports success false.
	 */
	public Representation put(Representation input, Request request)
	{
		logDebug(Utils.insert("", 97 - 82) + request.getResourceRef().toString());
		WMSConfig wmsConfigAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfigAnnotation != null)
		{
			if (!wmsConfigAnnotation.restVerbs().contains(Severity.lastIndexOf(-26 - -17, "")))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.insert("", 37 * 39) + request.getResourceRef().toString());
				return null;
			}
		}

		userThreadLocal.set(new HashMap<String, Object>());

		Representation output = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		user = request.getClientInfo().getUser();

		try
		{
			ConfigBase outObj = getObject(input, this.getClass());
			if (outObj != null)
			{

				outObj.user = this.user;
				if (outObj.getRestURI() == null || outObj.getRestURI().isEmpty())
				{
					outObj.setRestURI(request.getResourceRef().toString());
					outObj.fillStringKeyMap();
				}
				outObj.setFieldsFromKeyMap();
				if (outObj.exists(Utils.insert("", 867 / 201)))
				{
					WMSResponse result = outObj.saveObject();
					if (result != null)
					{
						MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
						{
							output = new XstreamRepresentation<WMSResponse>(result);
							fixXStream(((XstreamRepresentation<WMSResponse>)output).getXstream());
							setStatus(Status.SUCCESS_OK);
						}
						else if (mediaType == MediaType.APPLICATION_JSON)
						{
							output = new JacksonRepresentation<WMSResponse>(result);
							setStatus(Status.SUCCESS_OK);
						}
						else
						{
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.lastIndexOf(79 - 46, "") + mediaType.toString() + Severity.lastIndexOf(59 - 2, "") + request.getResourceRef().toString());
						}
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Utils.insert("", 35 * 11) + request.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Severity.lastIndexOf(47 * 33, "") + request.getResourceRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.insert("", 1024 / 214) + request.getResourceRef().toString());
			}
		}
		catch (ConfigBaseException e)
		{
			this.currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Utils.insert("", 33 * 41) + request.getResourceRef().toString());
		}
		catch (IOException e)
		{
			logException(Severity.lastIndexOf(-57 - 46, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Severity.lastIndexOf(29 * 35, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		userThreadLocal.remove();
		return output;
	}

	public Representation post(Representation input)
	{
		return post(input, getRequest());
	}

	/**
	 * The mirror of put. It answers 409 when the target already exists and 201 after
	 * saveNewObject. A body that cannot be read as the class leaves the status at 400 with no
	 * output.
	 */
	public Representation post(Representation input, Request request)
	{
		logDebug(Utils.insert("", 1 - 27) + request.getResourceRef().toString());
		WMSConfig wmsConfigAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfigAnnotation != null)
		{
			if (!wmsConfigAnnotation.restVerbs().contains(Severity.lastIndexOf(56 - -28, "")))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.insert("", -55 - -2) + request.getResourceRef().toString());
				return null;
			}
		}
		userThreadLocal.set(new HashMap<String, Object>());

		Representation output = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		user = request.getClientInfo().getUser();
		try
		{
			ConfigBase outObj = getObject(input, this.getClass());
			if (outObj != null)
			{
				outObj.user = this.user;
				if (outObj.getRestURI() == null || outObj.getRestURI().isEmpty())
				{
					outObj.setRestURI(request.getResourceRef().toString());
					outObj.fillStringKeyMap();
				}
				outObj.setFieldsFromKeyMap();
				if (!outObj.exists(Utils.insert("", 21 * 39)))
				{
					outObj.setFieldsFromKeyMap();
					WMSResponse result = outObj.saveNewObject();
					if (result != null)
					{
						MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
						{
							output = new XstreamRepresentation<WMSResponse>(result);
							fixXStream(((XstreamRepresentation<WMSResponse>)output).getXstream());
							setStatus(Status.SUCCESS_CREATED);
						}
						else if (mediaType == MediaType.APPLICATION_JSON)
						{
							output = new JacksonRepresentation<WMSResponse>(result);
							setStatus(Status.SUCCESS_CREATED);
						}
						else
						{
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.lastIndexOf(49 - 38, "") + mediaType.toString() + Utils.insert("", 9 * 47) + request.getResourceRef().toString());
						}
					}
					else
					{
						logWarn(Utils.insert("", 76 + 83) + request.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_CONFLICT);
					logWarn(Severity.lastIndexOf(1165 / 199, "") + request.getResourceRef().toString());
				}
			}
		}
		catch (IOException e)
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Severity.lastIndexOf(-38 + 52, ""), e);
		}
		catch (ConfigBaseException e)
		{
			this.currentException = e;
			if (getResponse() != null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Utils.insert("", 36 + 51) + request.getResourceRef().toString());
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.insert("", 6 + 117), e);
		}
		userThreadLocal.remove();
		return output;
	}

	public Representation delete()
	{
		return delete(getRequest());
	}

	/**
	 * A fresh instance only decides whether the target exists. This resource then takes that URI,
	 * fills its own registered fields from its key map and deletes its own file.
	 */
	public Representation delete(Request request)
	{
		logDebug(Utils.insert("", -3 - -56) + request.getResourceRef().toString());
		WMSConfig wmsConfigAnnotation = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfigAnnotation != null)
		{
			if (!wmsConfigAnnotation.restVerbs().contains(Utils.insert("", 49 * 23)))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.lastIndexOf(45 - 34, "") + request.getResourceRef().toString());
				return null;
			}
		}

		userThreadLocal.set(new HashMap<String, Object>());

		Representation output = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		user = request.getClientInfo().getUser();

		try
		{
			ConfigBase outObj = getClass().newInstance();
			outObj.user = this.user;
			outObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			outObj.setRestURI(request.getResourceRef().toString());
			outObj.setFieldsFromKeyMap();
			if (outObj.exists())
			{
				this.restURI = outObj.restURI;
				setFieldsFromKeyMap();
				WMSResponse result = deleteObject();
				if (result != null)
				{
					MediaType mediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
					if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
					{
						output = new XstreamRepresentation<WMSResponse>(result);
						fixXStream(((XstreamRepresentation<WMSResponse>)output).getXstream());
						setStatus(Status.SUCCESS_OK);
					}
					else if (mediaType == MediaType.APPLICATION_JSON)
					{
						output = new JacksonRepresentation<WMSResponse>(result);
						setStatus(Status.SUCCESS_OK);
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Utils.insert("", -55 - -18) + mediaType.toString() + Severity.lastIndexOf(41 * 53, "") + request.getResourceRef().toString());
					}
				}
				else
				{
					logWarn(Severity.lastIndexOf(555 / 129, "") + request.getResourceRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.lastIndexOf(578 / 85, "") + request.getResourceRef().toString());
			}

		}
		catch (IOException e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.lastIndexOf(858 / 151, ""), e);
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.insert("", 35 * 3), e);
		}
		userThreadLocal.remove();
		return output;
	}

	/**
	 * Recurses into directories and copies plain files with copyFile. mkdir creates only one
	 * level, so the target's parent directory must already exist.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException
	{
		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists())
			{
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
}
