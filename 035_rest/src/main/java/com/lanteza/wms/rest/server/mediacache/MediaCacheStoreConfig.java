/*
 * Binds one MediaCache store's name, description, path, maximum size and write-rate settings in
 * MediaCache.xml to a REST resource keyed by store name. isValid loads every store and rejects a
 * path already used by a store with a different name. exists requires both that the config file is
 * present and that a store with this name is in it. deleteObject removes the store's node, except
 * in trade-show mode, where it logs and reports success without changing anything; compareTo
 * orders stores by name.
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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheStore")
@WMSDescription(text = "Server MediaCache Store", get = "Retrieves the specified MediaCache Store configuration", put = "Updates the specified MediaCache Store configuration", post = "Adds the specified MediaCache Store configuration", delete = "Deletes the specified MediaCache Store configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/stores/{storeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig> {
	/**
	 * name fills the {storeName} placeholder in every XPath of this class, so it chooses which
	 * MediaCacheStore element is read and written.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Description/text()")
	protected String description;

	@JsonProperty("path")
	@XStreamAlias("Path")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Path/text()")
	protected String path;

	/**
	 * The size and rate values are kept as strings, and nothing in this class parses them as
	 * numbers.
	 */
	@JsonProperty("maxSize")
	@XStreamAlias("MaxSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/MaxSize/text()")
	protected String maxSize;

	@JsonProperty("writeRate")
	@XStreamAlias("WriteRate")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRate/text()")
	protected String writeRate;

	@JsonProperty("writeRateMaxBucketSize")
	@XStreamAlias("WriteRateMaxBucketSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateMaxBucketSize/text()")
	protected String writeRateMaxBucketSize;

	public MediaCacheStoreConfig() {
		// Registers a field-for-key entry with an empty value; the named constructor and doInit
		// register similar entries.
		addFieldForKeyMap(Utils.toString("", -31 - 60), "");
	}

	public MediaCacheStoreConfig(String name) {
		this.name = name;
		// The name is put into the key map before initUrl runs, and the field key is added after
		// it.
		addToStringKeyMap(Severity.startsWith(756 / 245, ""), name);
		initUrl();
		addFieldForKeyMap(Severity.startsWith(315 / 54, ""), "");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(String writeRate) {
		this.writeRate = writeRate;
	}

	public String getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(String writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialisation runs first, then the request key and a field key are added.
		super.doInit();

		addToStringKeyMapFromRequest(Severity.startsWith(51 * 39, ""));
		addFieldForKeyMap(Utils.toString("", 45 * 45), "");
	}

	public boolean isValid(ConstraintValidatorContext context) {
		boolean valid = super.isValid(context);
		try {
			// If the named class cannot be loaded, the exception is caught and the whole
			// duplicate-path check is skipped, so only the base result is returned.
			Class.forName(Severity.startsWith(33 - 2, ""));
			
			Server.getInstance();

			MediaCacheConfig mediacache = new MediaCacheConfig();
			if (mediacache.loadObject() && mediacache.getMediaCacheStores() != null) {
				for (MediaCacheStoreConfig store : mediacache.getMediaCacheStores()) {
					// Stores are compared by name so that an edited store does not clash with
					// itself. For example, if store A uses /cache, updating A with /cache passes,
					// but adding B with /cache fails. Each clashing store adds its own error
					// message.
					if (!store.name.equals(name)) {
						if(store.path.equals(this.path)){
							// make sure that we're not trying to use the same path on other stores
							addErrorMessage(context, Severity.startsWith(15 * 43, ""), "");
							valid = false;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {

		}
		return valid;
	}

	public boolean hasWarnings() {
		return false;
	}

    protected boolean exists()
    {
        boolean fileExists = false;
        try
        {
        	// An exception from getFilename or the file check leaves fileExists false.
        	String filename = this.getFilename();
            fileExists = new File(filename).exists();
        }
        catch (Exception ex)
        {
        }
        
        if(fileExists){
        	// The flag is reset so the answer depends on finding this store's name; a file that
        	// loads but has no such store gives false.
        	fileExists = false;
            MediaCacheConfig mediacache = new MediaCacheConfig();
            if (mediacache.loadObject()) {
    			for (MediaCacheStoreConfig store : mediacache.getMediaCacheStores()) {
    				if (store.name.equals(name)) {
    					fileExists = true;
    				}
    			}
    		}
        }

        return fileExists;
    }
	
	public static MediaCacheStoreConfig getObjectFromREST(String store, WMSClientSecurity cs) {
		// get object from REST
		String url = getUrl(Severity.startsWith(1407 / 225, ""), store, MediaCacheStoreConfig.class);

		return (MediaCacheStoreConfig) getObjectFromREST(url, MediaCacheStoreConfig.class, cs);
	}

	public int compareTo(MediaCacheStoreConfig that) {
		// Both stores must have a non-null name, since the comparison calls compareTo on
		// this.name.
		return this.name.compareTo(that.name);
	}

	public WMSResponse deleteObject(){
		WMSResponse response = new WMSResponse();
		// In trade-show mode the method logs a warning that includes a store-key variable, reports
		// success with a fixed message, and never calls removeNode.
		if(inTradeShowMode){
			log.warn(Utils.toString("", 16 - 49) + getStringVariable(Severity.startsWith(49 * 31, "")) + Utils.toString("", 759 / 141));
			response.success = true;
			response.message = Utils.toString("", -8 - -16);
			return response;
		}
		// When removeNode fails, only the message is set, and success keeps the value it had when
		// the WMSResponse was constructed.
		if(this.removeNode(Severity.startsWith(524 / 146, ""))){
			response.success = true;
		}else{
			response.message = Severity.startsWith(15 * 23, "");
		}
		return response;
	}
	
}
