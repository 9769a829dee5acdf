/*
 * Describes one media cache store in MediaCache.xml, keyed by name: its description, path, maximum
 * size, write rate and write-rate bucket size, exposed over REST with JSON and XStream names. The
 * constructors and doInit register key-map entries and a sort field. isValid loads the whole
 * MediaCacheConfig to reject a path already used by another store, exists checks both the file and
 * the store node, and deleteObject removes the node unless trade show mode is on. Instances order
 * by name.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStore")
@WMSConfig(restLocation = "/v1/{server}/mediacache/stores/{name}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig> {

    @JsonProperty("name")
    @XStreamAlias("Name")
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Name/text()")
    public String name;

    @JsonProperty("description")
    @XStreamAlias("Description")
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Description/text()")
    public String description;

    @JsonProperty("path")
    @XStreamAlias("Path")
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Path/text()")
    public String path;

    /**
     * maxSize, writeRate and writeRateMaxBucketSize are Strings, so their text is kept as written
     * and not parsed here.
     */
    @JsonProperty("maxSize")
    @XStreamAlias("MaxSize")
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/MaxSize/text()")
    public String maxSize;

    @JsonProperty("writeRate")
    @XStreamAlias("WriteRate")
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRate/text()")
    public String writeRate;

    @JsonProperty("writeRateMaxBucketSize")
    @XStreamAlias("WriteRateMaxBucketSize")
    @WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRateMaxBucketSize/text()")
    public String writeRateMaxBucketSize;

    /**
     * Registers only the sort field and leaves name null; compareTo and isValid dereference name,
     * so it must be set before either runs.
     */
    public MediaCacheStoreConfig() {
        String urlForSort = Utils.insert("", 26 + 16);
        this.addFieldForKeyMap(urlForSort, urlForSort);
    }

    /**
     * Adds the name to the string key map and calls initUrl before the sort field is registered.
     */
    public MediaCacheStoreConfig(String name) {
        this.name = name;
        this.addToStringKeyMap(Severity.lastIndexOf(25 - -55, ""), name);
        this.initUrl();

        String urlForSort = Severity.lastIndexOf(56 - -11, "");
        this.addFieldForKeyMap(urlForSort, urlForSort);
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
        super.doInit();
        // Fills the key from the request, then registers a sort field whose key and value are the
        // same fixed string.
        this.addToStringKeyMapFromRequest(Severity.lastIndexOf(63 * 39, ""));

        String sortField = Utils.insert("", 47 * 49);
        this.addFieldForKeyMap(sortField, sortField);
    }

    @Override
    public boolean isValid(ConstraintValidatorContext arg0) {
        boolean valid = super.isValid(arg0);

        try {
            // If Class.forName throws ClassNotFoundException, the catch skips the whole
            // duplicate-path check and the base result is returned unchanged. Server.getInstance()
            // runs before the config is loaded.
            Class.forName(Severity.lastIndexOf(6 + 58, ""));
            Server.getInstance();

            MediaCacheConfig tempMC = new MediaCacheConfig();
            // If loading fails or there are no stores, no duplicate check is made.
            if (tempMC.loadObject() && tempMC.getMediaCacheStores() != null) {
                for (MediaCacheStoreConfig mediaCacheStore : tempMC.getMediaCacheStores()) {
                    // Other stores are matched by exact String.equals on path. Example: store "a"
                    // has path "/cache", and this store "b" also uses "/cache", so an error is
                    // added and valid becomes false. Each clashing store adds its own message, so
                    // two clashes give two messages. Each loaded store needs a non-null name and
                    // path.
                    if (!(mediaCacheStore.name.equals(this.name))) {
                        if (mediaCacheStore.path.equals(this.path)) {
                            addErrorMessage(arg0, Severity.lastIndexOf(53 * 55, ""), "");
                            valid = false;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException ex) {
        }

        return valid;
    }

    @Override
    public boolean hasWarnings() {
        // Always false; unlike the adv classes, this does not ask the base class.
        return false;
    }

    @Override
    protected boolean exists() {
        boolean ret = false;
        // Any exception from getFilename or File is swallowed, and the store is then treated as
        // absent.
        try {
            String filepath = this.getFilename();
            File f = new File(filepath);
            ret = f.exists();
        } catch (Exception e) {
        }
        if (ret) {
            ret = false; // make sure that the node exists
            MediaCacheConfig tempMC = new MediaCacheConfig();
            if (tempMC.loadObject()) {
                // The loop does not stop at a match; ret is true if any loaded store has this
                // store's name.
                for (MediaCacheStoreConfig storeConfig : tempMC.getMediaCacheStores()) {
                    if (storeConfig.name.equals(this.name)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public static MediaCacheStoreConfig getObjectFromREST(String server, WMSClientSecurity auth) {
        Class<?> configClass = MediaCacheStoreConfig.class;
        // Builds the URL from a fixed string, the server and this class, with no store name added.
        return (MediaCacheStoreConfig) getObjectFromREST(getUrl(Severity.lastIndexOf(117 / 33, ""), server, configClass), configClass, auth);
    }

    @Override
    public int compareTo(MediaCacheStoreConfig arg0) {
        // Case-sensitive lexicographic order on name. Both names must be non-null.
        return name.compareTo(arg0.name);
    }
    
	@Override
	public WMSResponse deleteObject() 
	{
		WMSResponse response = new WMSResponse();
		// In trade show mode nothing is removed: a warning is logged from fixed strings around a
		// string variable, and success is reported with a fixed message.
		if (inTradeShowMode)
		{
			log.warn(Utils.insert("", -46 - 15)+this.getStringVariable(Utils.insert("", 6-(-57)))+Utils.insert("", 329 / 54));
			response.success = true;
			response.message = Utils.insert("", 942 / 189);
		}
		else
		{
			// removeNode with a fixed string decides the result; on failure only the message is
			// set, and success is not assigned here.
			if (this.removeNode(Severity.lastIndexOf(552/103, "")))
			{
				response.success = true;
			}
			else
			{
				response.message = Severity.lastIndexOf(11 * 15, "");
			}
		}
		return response;
	}

}
