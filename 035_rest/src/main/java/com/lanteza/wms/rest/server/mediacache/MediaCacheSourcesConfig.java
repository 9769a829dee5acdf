/*
 * Lists the configured MediaCache sources as name and URI pairs, and passes requests to add a
 * source on to the single-source resource. loadObject reads MediaCacheConfig again and rebuilds
 * the list from its sources. post hands the entity to a new MediaCacheSourceConfig, then copies
 * that object's status and any error XML onto this resource's response.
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

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSources")
@WMSDescription(text = "MediaCache Sources", get = "Retrieves the list of MediaCache Sources", post = "Adds the specified MediaCache Source to the list", postModel = "MediaCacheSourceConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources", restVerbs = "GET,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourcesConfig extends ConfigBase {
	/**
	 * Each entry holds a source name and its child URI, written under "sources" in JSON and as
	 * repeated items in XStream.
	 */
	@JsonProperty("sources")
	@XStreamImplicit(itemFieldName = "Sources")
	private List<ShortObject> sources = new ArrayList<ShortObject>();

	public MediaCacheSourcesConfig() {
	}

	public List<ShortObject> getSources() {
		return sources;
	}

	public void setSources(List<ShortObject> sources) {
		this.sources = sources;
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		// Warnings are never reported for the list resource.
		return false;
	}
	
	
	public boolean loadObject() {
		MediaCacheConfig streamsConfig = new MediaCacheConfig();
		streamsConfig.loadObject();

		// The list is cleared first so that calling loadObject again does not duplicate entries.
		// The result of streamsConfig.loadObject is not checked, and this method returns true in
		// every case.
		sources.clear();

		for (MediaCacheSourceConfig config : streamsConfig.mediaCacheSources) {
			// For example, source "src1" gets restURI + "/src1" as its URI.
			sources.add(new ShortObject(config.name, this.restURI + "/" + config.name));
		}

		return true;
	}

	public Representation post(Representation entity) {
		MediaCacheSourceConfig symConfig = new MediaCacheSourceConfig();
		Representation rep = symConfig.post(entity, this.getRequest());
		// The status is copied in every case, but the response entity is replaced with error XML
		// only when the delegate recorded an exception.
		this.setStatus(symConfig.getStatus());
		if(symConfig.currentException!=null){
			this.getResponse().setEntity(symConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

	public static MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity cs)
	{
		// get object from REST
		String url = getUrl(MediaCacheSourcesConfig.class);

		return (MediaCacheSourcesConfig) getObjectFromREST(url, MediaCacheSourcesConfig.class, cs);
	}

}
