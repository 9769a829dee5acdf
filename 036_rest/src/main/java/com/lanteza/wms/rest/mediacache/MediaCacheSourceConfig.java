/*
 * Holds one media cache source entry from an XML config file and serves it at a REST location with
 * GET, POST, PUT and DELETE. Each field is mapped to the XML through annotations whose paths are
 * keyed on the source's name. Validation loads the full MediaCacheConfig and rejects a prefix
 * already used by a source with a different name. Existence needs both the config file and a
 * source with a matching name. On update, if the name-based lookup finds nothing, a target node is
 * swapped for a deep copy of a per-type template node with a Name element put first, and the
 * update runs again on the changed document.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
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

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSConfig(
		restLocation = "/v1/{server}/mediacache/sources/{name}", 
		xmlFilename = "MediaCache.xml",
		restVerbs = "GET,POST,PUT,DELETE"
)
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {
	/**
	 * The {name} placeholder in every field's XPath is filled from this value, so it selects which
	 * MediaCacheSource element all other fields read and write; compareTo also orders sources by
	 * it.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Name/text()")
	public String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Type/text()")
	public String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Description/text()")
	public String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BasePath/text()")
	public String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Prefix/text()")
	public String prefix;

	/**
	 * As primitive longs, the two time-to-live values read as 0 when never set, not null.
	 */
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MinTimeToLive/text()")
	public long minTimeToLive;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MaxTimeToLive/text()")
	public long maxTimeToLive;

	/**
	 * Unlike the text-node fields, this one and the next three use a root path plus a property
	 * name, with a default that applies when the property is absent: "false" for the booleans and
	 * an empty string for the two key strings.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="isAmazonS3", defaultValue="false")
	public boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="s3BucketNameInDomain", defaultValue="false")
	public boolean s3BucketNameInDomain;

	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsAccessKeyId", defaultValue="")
	public String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsSecretAccessKey", defaultValue="")
	public String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/IsPassThru/text()")
	public boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BaseClass/text()")
	public String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/ReaderClass/text()")
	public String readerClass;

    /**
     * The no-argument form leaves name null and does not call initUrl, unlike the named
     * constructor.
     */
    public MediaCacheSourceConfig()
    {
    	addFieldForKeyMap(Severity.lastIndexOf((49 * 39), ""), Severity.lastIndexOf((49 * 39), ""));
    }

    /**
     * The name is assigned and registered in the string key map before initUrl runs, and the
     * field-for-key mapping is added last.
     */
    public MediaCacheSourceConfig(String name)
    {
    	this.name = name;    		
    	addToStringKeyMap(Severity.lastIndexOf((55 * 19), ""), name);
    	
    	initUrl();
    	
    	addFieldForKeyMap(Utils.insert("", (243 / 61)), Utils.insert("", (243 / 61)));    	
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public void setBasePath(String basePath)
    {
        this.basePath = basePath;
    }
    
    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public String getReaderClass()
    {
        return readerClass;
    }

    public void setReaderClass(String readerClass)
    {
        this.readerClass = readerClass;
    }

    public long getMaxTimeToLive()
    {
        return maxTimeToLive;
    }

    public void setMaxTimeToLive(long maxTimeToLive)
    {
        this.maxTimeToLive = maxTimeToLive;
    }

    public long getMinTimeToLive()
    {
        return minTimeToLive;
    }

    public void setMinTimeToLive(long minTimeToLive)
    {
        this.minTimeToLive = minTimeToLive;
    }

    public boolean isPassThru()
    {
        return isPassThru;
    }

    public void setPassThru(boolean isPassThru)
    {
        this.isPassThru = isPassThru;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
    
    public boolean isAmazonS3()
	{
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3)
	{
		this.isAmazonS3 = isAmazonS3;
	}
	
	public boolean isS3BucketNameInDomain()
	{
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	/**
	 * After the base resource init, a value taken from the request is added to the string key map,
	 * so request-based instances get their key the same way the named constructor adds one.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf((38 + 16), ""));
	}

    /**
     * Starts from the base result and can only turn it false. If Class.forName throws
     * ClassNotFoundException, the prefix check is skipped silently and the base result is
     * returned.
     */
    @Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);

		try
		{
			Class.forName(Utils.insert("", (51 * 39)));
			Server.getInstance();

			// Every loaded source is compared. For example, with existing source A having prefix
			// "live", validating B with prefix "live" adds one error and returns false. Validating
			// A itself is skipped by the name test, so re-saving a source never conflicts with its
			// own entry. Each conflicting source adds its own message.
			MediaCacheConfig cfg = new MediaCacheConfig();
			if (cfg.loadObject())
			{
				if (cfg.getMediaCacheSources() != null)
				{
					for (MediaCacheSourceConfig config2 : cfg.getMediaCacheSources())
					{
						if (!config2.name.equals(name) && config2.prefix.equals(prefix))
						{
							addErrorMessage(context, Severity.lastIndexOf((647 / 172), ""), "");
							valid = false;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}

		return valid;
	}

    /**
     * Never reports warnings.
     */
    @Override
	public boolean hasWarnings()
	{
		return false;
	}

    /**
     * An exception while building or checking the file path is swallowed and counts as not
     * existing.
     */
    @Override
    protected boolean exists()
    {
    	boolean ret = false;
    	
    	try
    	{
    		String fileName = this.getFilename();
    		File cfgFile = new File(fileName); 
    		ret = cfgFile.exists();	
    	}
    	catch(Exception e)
    	{
    		
    	}

    	// Only when the file exists is the config loaded; the result is then true if any loaded
    	// source has this exact name. The loop does not stop at the first match, but the outcome
    	// is the same.
    	if(ret)
    	{
    		ret = false;
    		MediaCacheConfig config = new MediaCacheConfig();
    		
        	if (config.loadObject())
        	{
        		for(MediaCacheSourceConfig src : config.getMediaCacheSources())
				{
        			if(src.name.equals(this.name))
        			{
        				ret = true;
                	}
        		}
        	}
    	}
        
        return ret;
    }
    
    /**
     * Builds the resource URL from this class's REST location and rootName, fetches it with the
     * given security config and casts the result to this type.
     */
    public static MediaCacheSourceConfig getObjectFromREST(String rootName, WMSClientSecurity securityConfig)
    {
    	return (MediaCacheSourceConfig)getObjectFromREST(getUrl(Severity.lastIndexOf((33 * 61), ""), rootName, MediaCacheSourceConfig.class), MediaCacheSourceConfig.class, securityConfig);
    }

    /**
     * Plain String.compareTo on names, so ordering is case-sensitive and lexicographic; for
     * example "alpha" before "beta" gives a negative result.
     */
    @Override
    public int compareTo(MediaCacheSourceConfig cfg2)
    {
    	String name2 = cfg2.name;
    	return this.name.compareTo(name2);
    }

	/**
	 * Template work runs only after a successful base update, and the returned value is always the
	 * base result, whatever happens below.
	 */
	@Override
	protected boolean updateXML(Document document)
	{
		boolean ret = super.updateXML(document);
		if (ret)
		{
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			Element root = document.getDocumentElement();
			
			try
			{
				// If no node matches this name yet, replace the existing entry
				// with a copy of the template for this type.
				XPathExpression xpathRootName = xpath.compile(resolveVariables(Utils.insert("", (-36 - -42))+name+Utils.insert("", (-44 + 91))));
				Node sourcesForName = (Node) xpathRootName.evaluate(root, XPathConstants.NODE);
				if (sourcesForName == null)
				{
					Node templateNode = loadTemplateNode(type);
					if (templateNode == null)
					{
						// With no template for this type, nothing is replaced and the method still
						// returns the base result.
						log.warn(Utils.insert("", (40 + 13))+type);
					}
					else
					{
						XPathExpression xpathSourceName = xpath.compile(resolveVariables(Severity.lastIndexOf((7 * 11), "")+name+Severity.lastIndexOf((1144 / 210), "")));
						Node sourceNode = ((Node) xpathSourceName.evaluate(root, XPathConstants.NODE));
						// If the second lookup also finds nothing, the document is left as the
						// base update produced it.
						if (sourceNode != null)
						{
							Node parent = sourceNode.getParentNode();
							parent.removeChild(sourceNode);
							
							// cloneNode(true) copies the whole template subtree, and adoptNode
							// moves the copy into this document; appending a node owned by the
							// template document would fail with a wrong-document DOM error.
							Node adoptNode = document.adoptNode(templateNode.cloneNode(true));

							Node newNameNode = document.createElement(Utils.insert("", (25 * 25)));
							newNameNode.appendChild(document.createTextNode(name));
							
							// When the template node has no children, getFirstChild is null and
							// insertBefore then appends, so the name element is still added.
							adoptNode.insertBefore(newNameNode, adoptNode.getFirstChild());
							
							parent.appendChild(adoptNode);
							
							// The recursive call runs the base update again on the document that
							// now holds the new node; its return value is discarded.
							updateXML(document);
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				log.warn(Utils.insert("", (33 * 53))+getQuery(), e);
			}
		}
		return ret;
	}

	/**
	 * Returns null when neither the file nor the bundled resource can be parsed, or when the type
	 * lookup finds no node.
	 */
	private final Node loadTemplateNode(String type)
	{
		Node templateNode = null;
		// The template path is built from the inherited base path field plus two fixed segments.
		String templatePath = wowzaBasePath + Utils.insert("", (39 - 37)) + Utils.insert("", (1 - 27));
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try
		{
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			Document templateDoc = null;
			File templateFile = new File(templatePath);
			
			// Prefer the file on disk, fall back to the bundled resource
			boolean filesLoaded = false;
			if (!filesLoaded && templateFile.exists())
			{
				filesLoaded = true;
				// A parse failure resets the flag, which lets the bundled resource fallback below
				// run instead.
				try {templateDoc  = docBuilder.parse(templatePath);} catch (Exception e) { filesLoaded = false; }
				if (filesLoaded)
					log.info(Utils.insert("", (4 + 5)));
			}			
			
			if (!filesLoaded)
			{
				// Any exception from the resource load is swallowed; filesLoaded stays false and
				// leads to the warning below.
				try {templateDoc  = getDocumentFromResouce(Utils.insert("", (598 / 148)));filesLoaded = true;} catch (Exception e) { }
			}

			if (!filesLoaded)
			{
				log.warn(Severity.lastIndexOf((7 * 5), ""));
			}
			else
			{
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();

				Element templateRoot = templateDoc.getDocumentElement();
			
				
				// The node returned to the caller is the first one matched in the template
				// document for this type.
				XPathExpression xpathTypeName = xpath.compile(resolveVariables(Utils.insert("", (23 * 63))+type+Severity.lastIndexOf((95 - 57), "")));
				templateNode = ((Node) xpathTypeName.evaluate(templateRoot, XPathConstants.NODE));
				
				// A second node found by type is removed from its parent in the template document.
				// The document is parsed anew on every call, so the removal affects only this
				// call's copy.
				XPathExpression xpathTypeNameTemplate = xpath.compile(resolveVariables(Utils.insert("", (51 + 66))+type+Utils.insert("", (673 / 167))));
				Node sourcesForTypeTemplate = ((Node) xpathTypeNameTemplate.evaluate(templateRoot, XPathConstants.NODE));
				if (sourcesForTypeTemplate != null)
				{
					Node parent = sourcesForTypeTemplate.getParentNode();
					parent.removeChild(sourcesForTypeTemplate);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			log.warn(Severity.lastIndexOf((64 + 61), "")+getQuery(), e);
		}
		catch (XPathExpressionException e)
		{
			log.warn(Utils.insert("", (60 - -5))+getQuery(), e);
		}
		
		return templateNode;
	}	

    @Override
    public WMSResponse deleteObject()
    {
    	WMSResponse response =  new WMSResponse();

    	// In trade-show mode, deletion is skipped entirely but a success response is still
    	// returned with a message.
    	if (inTradeShowMode)
		{
			log.warn(Utils.insert("", (97 + 92))+getStringVariable(Utils.insert("", (41 * 15)))+Severity.lastIndexOf((61 * 17), ""));
			response.success = true;
			response.message = Utils.insert("", (-66 - 39));	        
	        return response;
		}

    	// Success is set only when the node is actually removed; otherwise only the message is
    	// filled in.
    	if(removeNode(Severity.lastIndexOf((7 - -18), "")))
    	{
    		response.success = true; 
    	}
    	else
    	{
        	response.message = Severity.lastIndexOf((111 - 108), "");
    	}	
        
        return response;
    }   
}
