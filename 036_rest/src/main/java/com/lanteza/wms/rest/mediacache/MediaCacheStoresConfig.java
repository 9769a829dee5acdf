/*
 * Lists the media cache stores as a REST resource and creates new stores through POST. loadObject
 * reloads the full media cache configuration and rebuilds the store list from it as name/URI
 * pairs. POST hands the request body to a fresh single-store configuration, then copies that
 * object's status and any error onto this response.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@XStreamAlias(value = "MediaCacheStores")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restVerbs = "GET,POST", restLocation = "/v1/{server}/mediacache/stores", xmlFilename = "MediaCache.xml")
public class MediaCacheStoresConfig extends ConfigBase
{

	/**
	 * Serialized as "stores" in JSON, and in XML as repeated "Stores" elements with no wrapping
	 * element.
	 */
	@JsonProperty("stores")
	@XStreamImplicit(itemFieldName = "Stores")
	private List<ShortObject> stores = new ArrayList<ShortObject>();

	public List<ShortObject> getStores()
	{
		return stores;
	}

	public void setStores(List<ShortObject> stores)
	{
		this.stores = stores;
	}

	public MediaCacheStoresConfig()
	{
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
		mediaCacheConfig.loadObject();

		// Setup the object
		stores.clear();

		for (MediaCacheStoreConfig store : mediaCacheConfig.mediaCacheStores)
		{
			// A store named "a" gets the link restURI + "/a", under this resource's own path.
			stores.add(new ShortObject(store.name, restURI + "/" + store.name));
		}

		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		MediaCacheStoreConfig storeConfig = new MediaCacheStoreConfig();
		Representation repConfig = storeConfig.post(entity, getRequest());
		setStatus(storeConfig.getStatus());
		// When the delegate records an exception, its XML is set as the response body.
		if (storeConfig.currentException != null)
		{
			getResponse().setEntity(storeConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return repConfig;

	}
	
	public static MediaCacheStoresConfig getObjectFromREST(WMSClientSecurity clientAuth)
	{
		return (MediaCacheStoresConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(MediaCacheStoresConfig.class), MediaCacheStoresConfig.class, clientAuth);
	}
}
