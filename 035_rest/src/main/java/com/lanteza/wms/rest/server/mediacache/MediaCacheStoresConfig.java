/*
 * Lists the media cache stores of a server and accepts new ones. loadObject loads a fresh
 * MediaCacheConfig and turns each of its stores into a ShortObject holding the store name and a
 * URI under this resource. post hands the request body to a new MediaCacheStoreConfig, then copies
 * its status and any recorded error into this response. getObjectFromREST fetches the list from
 * the URL built for this class.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, 
				getterVisibility = JsonAutoDetect.Visibility.NONE, 
				isGetterVisibility = JsonAutoDetect.Visibility.NONE, 
				setterVisibility = JsonAutoDetect.Visibility.NONE, 
				creatorVisibility = JsonAutoDetect.Visibility.NONE)

@XStreamAlias("MediaCacheStores")
@WMSDescription(	text="Server MediaCache Stores",
					get="Retrieves the list of MediaCache Stores",
					post="Adds the specified MediaCache Store to the list",
					postModel="MediaCacheStoreConfig"
					)
@WMSConfig
(
		restLocation="/v2/servers/{serverName}/mediacache/stores",
		restVerbs="GET,POST",
		xmlFilename="MediaCache.xml"
)

public class MediaCacheStoresConfig extends ConfigBase 
{
	// Written as "stores" in JSON; in XML each entry appears as a repeated Stores element with no
	// wrapping element.
	@JsonProperty("stores")
	@XStreamImplicit(itemFieldName="Stores")
	private List<ShortObject> stores = new ArrayList<ShortObject>();
	
	public List<ShortObject> getStores()
	{
		return stores;
	}
	
	public void setStores(List<ShortObject> stores)
	{
		// Keeps the given list reference itself, so later loadObject calls clear and refill that
		// same list.
		this.stores = stores;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}


	@Override
	public boolean hasWarnings()
	{
		// Returns false every time, without asking the base class.
		return false;
	}


	@Override
	public boolean loadObject() 
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
		mediaCacheConfig.loadObject();
		
		// The list is emptied first so that repeated loads do not add a store twice.
		stores.clear();
		for (MediaCacheStoreConfig storeConfig : mediaCacheConfig.mediaCacheStores)
		{
            // For a store named abc, the URI is restURI followed by "/abc".
            stores.add(new ShortObject(storeConfig.getName(), restURI + "/" + storeConfig.getName()));
		}
		
		// The result of mediaCacheConfig.loadObject() is not checked; this method returns true
		// every time.
		return true;
	}


	@SuppressWarnings("deprecation")
	@Override
	public Representation post(Representation entity)
	{
		MediaCacheStoreConfig mediaCacheStore = new MediaCacheStoreConfig();
		// The delegate's returned representation replaces the incoming entity and is what this
		// method returns.
		entity = mediaCacheStore.post(entity, getRequest());
		setStatus(mediaCacheStore.getStatus());
		
		// When the delegate recorded an exception, its XML becomes the response body, while the
		// returned value is still the delegate's representation.
		if (mediaCacheStore.currentException != null)
		{
            getResponse().setEntity(mediaCacheStore.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return entity;
	}
	
	//----------------------------------------------------------------- getObjectFromREST -------------------
	public static MediaCacheStoresConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		String url = getUrl(MediaCacheStoresConfig.class);
		
		return (MediaCacheStoresConfig)getObjectFromREST(url, MediaCacheStoresConfig.class, clientSecurity);
	}

}
