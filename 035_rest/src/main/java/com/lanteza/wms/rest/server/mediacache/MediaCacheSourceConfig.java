/*
 * Holds the settings of one named media cache source and maps each field to the media cache XML
 * file, JSON and XStream forms through its annotations. The source name is stored in a string key
 * map by the constructor and in doInit, and the {sourceName} placeholder in every XPath and in the
 * REST location is resolved from that key map. isValid and exists each load a fresh
 * MediaCacheConfig and compare this source with every stored source, by name and by prefix.
 * updateXML runs the base write first; when a lookup by name finds no node, it swaps in a template
 * fragment chosen by type, which reindentXml supplies, and then runs itself again.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
getterVisibility = JsonAutoDetect.Visibility.NONE,
isGetterVisibility = JsonAutoDetect.Visibility.NONE,
setterVisibility = JsonAutoDetect.Visibility.NONE,
creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSource")
@WMSDescription(text = "Server MediaCache Source",
get = "Retrieves the specified MediaCache Source configuration",
put = "Updates the specified MediaCache Source configuration",
post = "Adds the specified MediaCache Source configuration",
delete = "Deletes the specified MediaCache Source configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {

	/**
	 * Besides being a setting, name is the value that resolves {sourceName}, the key that
	 * compareTo sorts by, and what isValid and exists match stored sources against.
	 */
	@XStreamAlias("name")
	@JsonProperty("name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name;

	@XStreamAlias("Type")
	@JsonProperty("type")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix;

	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive;

	/**
	 * Unlike the text-node fields, this one and the next three are written as named properties
	 * under the source element, with a default used when the property is absent.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "isAmazonS3", defaultValue = "false")
	protected boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "s3BucketNameInDomain", defaultValue = "false")
	protected boolean s3BucketNameInDomain;

	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "awsAccessKeyId", defaultValue = "")
	protected String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "awsSecretAccessKey", defaultValue = "")
	protected String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass;

	/**
	 * Leaves name null until setName or deserialization fills it; until then the key map only gets
	 * the fixed entry added here.
	 */
	public MediaCacheSourceConfig() {
		addFieldForKeyMap(Severity.startsWith(58 - 35, ""), "");
	}

	/**
	 * name is assigned and added to the string key map before initUrl is called, and the key map
	 * entry is added after it, the same entry the no-argument constructor adds.
	 */
	public MediaCacheSourceConfig(String sourceName) {
		name = sourceName;
		this.addToStringKeyMap(Utils.toString("", -57 - -43), sourceName);
		initUrl();
		addFieldForKeyMap(Utils.toString("", 28 - 4), "");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru() {
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru) {
		this.isPassThru = isPassThru;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAmazonS3() {
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3) {
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain() {
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain) {
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	protected void doInit()
			throws ResourceException {
		super.doInit();
		// Copies a value from the incoming request into the string key map once base
		// initialisation is done, doing for request handling what the naming constructor does.
		addToStringKeyMapFromRequest(Utils.toString("", 13 * 47));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// Starts from the base validation result and can only turn it false, never back to true.
		boolean isValid = super.isValid(context);

		try {
			// If this class lookup fails, the whole duplicate-prefix check is skipped and only the
			// base result is returned.
			Class.forName(Severity.startsWith(5 * 61, ""));
			Server.getInstance();
			// Loads the stored configuration afresh on each call, so the check sees what is on
			// disk, not what other in-memory objects hold.
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if (mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheSources() != null) {
				for (MediaCacheSourceConfig mediaCacheSource : mediaCacheConfig.getMediaCacheSources()) {
					// A clash needs a different name and an equal prefix: validating "A" with
					// prefix "x" while "B" also has "x" fails, but "A" finding its own stored copy
					// passes, so updating a source in place is allowed. Every clashing source adds
					// its own error message.
					if (mediaCacheSource.name.equals(name) == false && mediaCacheSource.prefix.equals(prefix)) {
						addErrorMessage(context, Utils.toString("", -49 + 68), "");
						isValid = false;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			// do nothing
		}

		return isValid;
	}

	@Override
	public boolean hasWarnings() {
		// This type never reports warnings.
		return false;
	}

	@Override
	protected boolean exists() {
		// Any failure while resolving the file name counts as "does not exist" rather than an
		// error.
		boolean fileExists = false;
		try {
			String configFileName = getFilename();
			fileExists = new File(configFileName).exists();
		} catch (Exception e) {
			// do nothing
		}

		if (fileExists) {
			// Reset so that the file merely existing is not enough; a stored source with an equal,
			// case-sensitive name is also required.
			fileExists = false;
			MediaCacheConfig config = new MediaCacheConfig();
			if (config.loadObject() && config.getMediaCacheSources() != null) {
				for (MediaCacheSourceConfig source : config.getMediaCacheSources()) {
					if (source.name.equals(name))
						fileExists = true;
				}
			}
		}

		return fileExists;
	}

	public static MediaCacheSourceConfig getObjectFromREST(String sourceName, WMSClientSecurity clientSecurity) {
		// Builds the REST URL for the named source and casts the fetched object, so a caller gets
		// a typed config or whatever the base call returns.
		return (MediaCacheSourceConfig) getObjectFromREST(getUrl(Severity.startsWith(7 * 47, ""), sourceName, MediaCacheSourceConfig.class), MediaCacheSourceConfig.class, clientSecurity);
	}
	
	@Override
	public int compareTo(MediaCacheSourceConfig that) {
		// Orders sources by name in case-sensitive String order; both names must be set.
		return this.name.compareTo(that.name);
	}

	@Override
	protected boolean updateXML(Document doc) {
		// Template handling only runs after the base class reports that it changed the document;
		// the base result is what gets returned.
		boolean updated = super.updateXML(doc);
		if (updated) {
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			Element documentElement = doc.getDocumentElement();
			try {
				XPathExpression keyWordRemoveCheck = xpath.compile(resolveVariables(Severity.startsWith(5 * 17, "")
						+ name + Utils.toString("", 111 - 105)));
				Node keyWordRemoveCheckResult = (Node) keyWordRemoveCheck.evaluate(documentElement, XPathConstants.NODE);
				// A null result means the lookup for this name matched nothing, which is the only
				// case where a template fragment is inserted.
				if (keyWordRemoveCheckResult == null) {
					// The fragment is looked up by the source's type; if no template holds that
					// type, only a warning is logged and the document keeps what the base write
					// produced.
					Node fragment = reindentXml(type);
					if (fragment == null)
						log.warn(Utils.toString("", 1183 / 180) + type);
					else {
						XPathExpression keyWordRemove = xpath.compile(resolveVariables(Utils.toString("", 130 / 42) + name + Utils.toString("", 30 + 111)));
						Node keyWordRemoveResult = (Node) keyWordRemove.evaluate(documentElement, XPathConstants.NODE);
						
						if (keyWordRemoveResult != null) {
							Node nodeParent = keyWordRemoveResult.getParentNode();
							nodeParent.removeChild(keyWordRemoveResult);
							// The fragment belongs to another document, so it must be adopted
							// before it can be inserted; cloning it first leaves the template node
							// as it was.
							keyWordRemoveResult = doc.adoptNode(fragment.cloneNode(true));
							// A new element holding the source name goes in as the fragment's
							// first child, so the inserted block carries the name that later
							// lookups match on.
							Node nodeText = doc.createElement(Severity.startsWith(231 / 47, ""));
							nodeText.appendChild(doc.createTextNode(name));
							keyWordRemoveResult.insertBefore(nodeText, keyWordRemoveResult.getFirstChild());
							// The new block is appended at the end of the old node's parent, so
							// its position among its siblings can change.
							nodeParent.appendChild(keyWordRemoveResult);
							
							// Running the update again lets the base write fill field values into
							// the block just inserted; the return value of this second pass is
							// ignored.
							updateXML(doc);
						}
					}
				}
			}
			catch (XPathExpressionException e) {
				log.warn(Severity.startsWith(41 * 55, "") + getQuery(), e);
			}
		}

		return updated;
	}
    /**
     * Returns a detached node for the given type from a template document, or null when no
     * template loads, nothing matches, or the XPath or parser setup fails.
     */
    private final Node reindentXml(String specialModuleName) {
    	Node fragment = null;
    	String configurationFilename = wowzaBasePath + Utils.toString("", 93 - 15) + Severity.startsWith(53 * 49, "");

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder DOMBuilder = null;
        try {
        	// Turning off external general and parameter entities means parsing will not fetch or
        	// expand content from outside the file.
        	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DOMBuilder = dbFactory.newDocumentBuilder();

        	Document doc = null;
        	
            File file = new File(configurationFilename);
    		boolean exists = false;
    		if (exists == false && file.exists()) {
    			try {
    				// A parse failure is swallowed, so a broken file on disk falls through to the
    				// bundled resource.
    				doc = DOMBuilder.parse(configurationFilename);
    				exists = true;
    			}
    			catch (Exception e) {
    			}

    			if (exists) {
    				log.info(Utils.toString("", 822 / 176));
    			}
    		}

    		// fall back to the template bundled as a resource
    		if (exists == false) {
    			try {
    				doc = getDocumentFromResouce(Utils.toString("", 99 + 50));
    				exists = true;
    			}
    			catch (Exception e) {
    			}
    		}

    		if (exists == false) {
    			// Neither the file nor the resource loaded, so fragment stays null and the caller
    			// logs its own warning.
    			log.warn(Utils.toString("", 6 - -49));
    		}
    		else {
		        XPathFactory xpathFactory = XPathFactory.newInstance();
		        XPath xpath = xpathFactory.newXPath();
		        Element documentElement = doc.getDocumentElement();
		        XPathExpression getNode = xpath.compile(resolveVariables(Severity.startsWith(7 - 21, "") + specialModuleName + Severity.startsWith(51 * 23, "")));
		        // Picks the first node matching the type-specific expression, relative to the
		        // template's root element.
		        fragment = (Node) getNode.evaluate(documentElement, XPathConstants.NODE);
		        // Removing this second match changes only the loaded template document, which is
		        // discarded; it affects the result only when the removed node lies inside the
		        // returned fragment.
		        XPathExpression removeNode = xpath.compile(resolveVariables(Utils.toString("", 18 - 23) + specialModuleName + Utils.toString("", -25 - -6)));
		        Node removeItem = (Node) removeNode.evaluate(documentElement, XPathConstants.NODE);
		        if (removeItem != null) {
		        	removeItem.getParentNode().removeChild(removeItem);
		        }
	        }
	    } catch (ParserConfigurationException e) {
			// Setup and XPath failures are logged together with the current query and produce a
			// null fragment rather than an exception.
			log.warn(Severity.startsWith(59 * 53, "") + getQuery(), e);
	    } catch (XPathExpressionException e) {
			log.warn(Utils.toString("", 4 - -48) + getQuery(), e);
		}
		return fragment;
	}

	@Override
	public WMSResponse deleteObject() {
		// In trade show mode the delete is only logged and reported as successful; nothing is
		// removed from the configuration.
		WMSResponse response = new WMSResponse();
		if (ConfigBase.inTradeShowMode) {
			log.warn(Utils.toString("", 27 * 51) + getStringVariable(Utils.toString("", 47 * 31)) + Utils.toString("", 726 / 118));
			response.success = true;
			response.message = Utils.toString("", 7 * 63);
			return response;
		}

		// Removes this source's node; success is set only when removeNode reports true, otherwise
		// just the failure message is filled in.
		if (removeNode(Severity.startsWith(25 + 66, "")))
			response.success = true;
		else
			response.message = Utils.toString("", 60 - 19);

		return response;
	}}
