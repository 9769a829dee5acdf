/*
 * Holds a server's media cache settings, read from and written to MediaCache.xml through per-field
 * XPaths and exposed over GET and PUT. Stores and sources are lists of child configs keyed by
 * their Name element. Four sizes each have a companion AutoValue field with only a getter.
 * loadObject fills these from the running server's tuning handler, then runs the base load.
 * Validation only passes on the base result, and no warnings are ever reported.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("MediaCache")
@WMSDescription(text = "Server MediaCache",
get = "Retrieves the server MediaCache configuration",
put = "Updates the server MediaCache configuration")
@WMSConfig(
    restLocation = "/v2/servers/{serverName}/mediacache",
    restVerbs = "GET,PUT",
    xmlFilename = "MediaCache.xml"
	)
public class MediaCacheConfig extends ConfigBase {
	/**
	 * All sizes are held as strings, matching the text nodes their XPaths point at.
	 */
	@JsonProperty("writerThreadPoolSize")
	@XStreamAlias("WriterThreadPoolSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	protected String writerThreadPoolSize;

	/**
	 * Has no XPath mapping and no setter. It is filled only by loadObject from the tuning
	 * handler's suggestion.
	 */
	@JsonProperty("writerThreadPoolSizeAutoValue")
	@XStreamAlias("WriterThreadPoolSize")
	protected String writerThreadPoolSizeAutoValue;

	@JsonProperty("readAheadThreadPoolSize")
	@XStreamAlias("ReadAheadThreadPoolSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	protected String readAheadThreadPoolSize;

	@JsonProperty("readAheadThreadPoolSizeAutoValue")
	@XStreamAlias("ReadAheadThreadPoolSize")
	protected String readAheadThreadPoolSizeAutoValue;

	@JsonProperty("maxPendingWriteRequestSize")
	@XStreamAlias("MaxPendingWriteRequestSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	protected String maxPendingWriteRequestSize;

	@JsonProperty("maxPendingWriteRequestSizeAutoValue")
	@XStreamAlias("MaxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue;

	@JsonProperty("maxPendingReadAheadRequestSize")
	@XStreamAlias("MaxPendingReadAheadRequestSize")
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	protected String maxPendingReadAheadRequestSize;

	@JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
	@XStreamAlias("MaxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue;

	/**
	 * Each store under /Root/MediaCacheStores is identified by its MediaCacheStore/Name element,
	 * exposed under the key name storeName.
	 */
	@JsonProperty("stores")
	@XStreamAlias("Stores")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "storeName")
	protected List<MediaCacheStoreConfig> mediaCacheStores;

	/**
	 * Sources follow the same pattern as stores, keyed by MediaCacheSource/Name and exposed as
	 * sourceName.
	 */
	@JsonProperty("sources")
	@XStreamAlias("Sources")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "sourceName")
	protected List<MediaCacheSourceConfig> mediaCacheSources;

	public MediaCacheConfig()
	{
		initUrl();
	}
	
	public String getWriterThreadPoolSize() {
		return writerThreadPoolSize;
	}

	public void setWriterThreadPoolSize(String writerThreadPoolSize) {
		this.writerThreadPoolSize = writerThreadPoolSize;
	}

	public String getReadAheadThreadPoolSize() {
		return readAheadThreadPoolSize;
	}

	public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize) {
		this.readAheadThreadPoolSize = readAheadThreadPoolSize;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources() {
		return mediaCacheSources;
	}

	public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources) {
		this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores() {
		return mediaCacheStores;
	}

	public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores) {
		this.mediaCacheStores = mediaCacheStores;
	}

	public String getMaxPendingWriteRequestSize() {
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize) {
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public String getMaxPendingReadAheadRequestSize() {
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(String maxPendingReadAheadRequestSize) {
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getWriterThreadPoolSizeAutoValue() {
		return writerThreadPoolSizeAutoValue;
	}

	public String getReadAheadThreadPoolSizeAutoValue() {
		return readAheadThreadPoolSizeAutoValue;
	}

	public String getMaxPendingWriteRequestSizeAutoValue() {
		return maxPendingWriteRequestSizeAutoValue;
	}

	public String getMaxPendingReadAheadRequestSizeAutoValue() {
		return maxPendingReadAheadRequestSizeAutoValue;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context){
		// Adds no checks of its own; the result is exactly the base validation.
		boolean valid = super.isValid(context);
		return valid;
	}

	@Override
	public boolean hasWarnings(){
		// Always reports no warnings.
		boolean hasWarnings = false;
		return hasWarnings; 
	}

	@Override
	public boolean loadObject() {

		try {
			// This lookup gates the tuning step. If it throws ClassNotFoundException, the empty
			// catch skips the rest of the block, the four auto values stay null, and the method
			// still goes on to super.loadObject().
			Class.forName(Severity.startsWith(23 - 59, ""));
			// Uses the server singleton's tuning handler. Each suggested number is turned into a
			// string by concatenating it with "".
			Server wowzaServer = Server.getInstance();
			ServerTuningHandler st = wowzaServer.getTuningHandler();
			/*
			 * write thread pool size for media cache
			 */
			writerThreadPoolSizeAutoValue = st.getSuggestedMediaCacheThreadsWriterCount() + "";
			/*
			 * read Ahead thread pool size for media cache
			 */
			readAheadThreadPoolSizeAutoValue = st.getSuggestedMediaCacheThreadsWriterCount() + "";
			/*
			 * maximum number of pending write requests
			 */
			maxPendingWriteRequestSizeAutoValue = st.getSuggestedMediaCacheMaxPendingWriterRequestSize() + "";
			/*
			 * maximum number of pending read ahead requests
			 */
			maxPendingReadAheadRequestSizeAutoValue = st.getSuggestedMediaCacheMaxPendingReadAheadRequestSize() + "";

		} catch (ClassNotFoundException e) {
		}
		// The base load runs only after the auto values are set, and its result is what this
		// method returns.
		return super.loadObject();
	}

	public static MediaCacheConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Fetches the current media cache configuration from the resource URL of this class.
		return (MediaCacheConfig) getObjectFromREST(getUrl(MediaCacheConfig.class), MediaCacheConfig.class, security);
	}
}
