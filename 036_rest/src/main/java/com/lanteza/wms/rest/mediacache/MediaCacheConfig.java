/*
 * Holds the media cache settings that are exchanged over REST as JSON or XML and stored in an XML
 * file, with each simple value kept as a string. The four size fields map to XML paths. Each
 * paired auto value has no path and no setter, and only loadObject fills it from the server's
 * tuning handler before the base class loads the rest. Stores and sources are lists keyed by their
 * Name element. Validation goes unchanged to the base class, and this group never reports
 * warnings.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With auto-detection turned off, Jackson reads and writes only the fields marked with
 * JsonProperty, not the getters below.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Mediacache")
@WMSConfig(restLocation="/v1/{server}/mediacache", restVerbs="GET,PUT",xmlFilename="MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	public MediaCacheConfig()
	{
		super();
		this.initUrl();
	}
	
	@JsonProperty("writerThreadPoolSize")
	@XStreamAlias("WriterThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	protected String writerThreadPoolSize = null;
	/**
	 * Suggested value computed by the server. Outside code can only read it because there is no
	 * setter, and it stays null if loadObject skips the tuning step.
	 */
	@JsonProperty("writerThreadPoolSizeAutoValue")
	@XStreamAlias("WriterThreadPoolSize")
	protected String writerThreadPoolSizeAutoValue = null;

	@JsonProperty("readAheadThreadPoolSize")
	@XStreamAlias("ReadAheadThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	protected String readAheadThreadPoolSize = null;
	@JsonProperty("readAheadThreadPoolSizeAutoValue")
	@XStreamAlias("ReadAheadThreadPoolSize")
	protected String readAheadThreadPoolSizeAutoValue = null;

	@JsonProperty("maxPendingWriteRequestSize")
	@XStreamAlias("MaxPendingWriteRequestSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	protected String maxPendingWriteRequestSize = null;
	@JsonProperty("maxPendingWriteRequestSizeAutoValue")
	@XStreamAlias("MaxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue = null;

	@JsonProperty("maxPendingReadAheadRequestSize")
	@XStreamAlias("MaxPendingReadAheadRequestSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	protected String maxPendingReadAheadRequestSize = null;
	@JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
	@XStreamAlias("MaxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue = null;

	@JsonProperty("stores")
	@XStreamAlias("Stores")
	@WMSXMLList(xpath="/Root/MediaCacheStores",keyxpath="/MediaCacheStore/Name",keyName="name")
	protected List<MediaCacheStoreConfig> mediaCacheStores = null;

	@JsonProperty("sources")
	@XStreamAlias("Sources")
	@WMSXMLList(xpath="/Root/MediaCacheSources",keyxpath="/MediaCacheSource/Name",keyName="name")
	protected List<MediaCacheSourceConfig> mediaCacheSources = null;
	
	public String getWriterThreadPoolSize()
	{
		return this.writerThreadPoolSize;
	}
	public void setWriterThreadPoolSize(String writerThreadPoolSize)
	{
		this.writerThreadPoolSize = writerThreadPoolSize;
	}
	
	public String getReadAheadThreadPoolSize()
	{
		return this.readAheadThreadPoolSize;
	}
	public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize)
	{
		this.readAheadThreadPoolSize = readAheadThreadPoolSize;
	}
	
	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return this.mediaCacheSources;
	}
	public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources)
	{
		this.mediaCacheSources = mediaCacheSources;
	}
	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return this.mediaCacheStores;
	}
	public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores)
	{
		this.mediaCacheStores = mediaCacheStores;
	}
	
	public String getMaxPendingWriteRequestSize()
	{
		return this.maxPendingWriteRequestSize;
	}
	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	
	public String getMaxPendingReadAheadRequestSize()
	{
		return this.maxPendingReadAheadRequestSize;
	}
	public void setMaxPendingReadAheadRequestSize(String maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}
	
	public String getWriterThreadPoolSizeAutoValue()
	{
		return this.writerThreadPoolSizeAutoValue;
	}
	public String getReadAheadThreadPoolSizeAutoValue()
	{
		return this.readAheadThreadPoolSizeAutoValue;
	}
	public String getMaxPendingWriteRequestSizeAutoValue()
	{
		return this.maxPendingWriteRequestSizeAutoValue;
	}
	public String getMaxPendingReadAheadRequestSizeAutoValue()
	{
		return this.maxPendingReadAheadRequestSizeAutoValue;
	}

	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}
	/**
	 * Always false, unlike the advanced media cache settings, which defer to their base class.
	 */
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Fills the four auto values before delegating to the base loadObject, whose result is
	 * returned. The first step looks up a class named by a computed string. If that class is not
	 * found, the catch swallows the error, the auto fields keep their previous values (null on a
	 * fresh object), and the base load still runs.
	 */
	public boolean loadObject()
	{
		try
		{
			Class.forName(Utils.toString("", 52 + 1));
			ServerTuningHandler sth = Server.getInstance().getTuningHandler();
			// Numeric suggestions become strings by appending an empty string, so a count of 8 is
			// stored as "8".
			this.writerThreadPoolSizeAutoValue = sth.getSuggestedMediaCacheThreadsWriterCount()+"";
			this.readAheadThreadPoolSizeAutoValue = sth.getSuggestedMediaCacheThreadsWriterCount()+"";
			this.maxPendingWriteRequestSizeAutoValue = sth.getSuggestedMediaCacheMaxPendingWriterRequestSize()+"";
			this.maxPendingReadAheadRequestSizeAutoValue = sth.getSuggestedMediaCacheMaxPendingReadAheadRequestSize()+"";
		}
		catch(ClassNotFoundException e)
		{
		}
		// Runs whether or not the tuning step succeeded, so callers always get the base class
		// result.
		return super.loadObject();
	}
	
	/**
	 * Fetches this settings group over REST from the URL registered for this class, passes the
	 * caller's security object through, and casts the generic result.
	 */
	public static MediaCacheConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheConfig)ConfigBase.getObjectFromREST(getUrl(MediaCacheConfig.class), MediaCacheConfig.class, security);
	}
}
