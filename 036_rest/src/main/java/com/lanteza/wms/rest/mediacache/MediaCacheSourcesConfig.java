/*
 * Exposes the media cache sources as a REST collection and passes creation requests on to the
 * single-source config. On load, it reads the whole media cache configuration and rebuilds its
 * list of short entries, each pairing a source name with a child URI under this resource. A POST
 * builds a fresh single-source config, lets it handle the entity, then copies that object's status
 * and any recorded error onto this response.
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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSources")
@WMSConfig(restLocation = "/v1/{server}/mediacache/sources", restVerbs = "GET,POST", xmlFilename ="MediaCache.xml")
public class MediaCacheSourcesConfig extends ConfigBase
{
    
    @JsonProperty("sources")
    @XStreamImplicit(itemFieldName = "Sources")
    private List<ShortObject> sources = new ArrayList<ShortObject>();
    
    public MediaCacheSourcesConfig()
	{
		super();
	}
		
	public List<ShortObject> getSources()
	{
		return sources;
	}

	public void setSources(List<ShortObject> sources)
	{
		this.sources = sources;
	}	
	
    public boolean isValid(ConstraintValidatorContext cvContext)
    {
		return super.isValid(cvContext);
    }
  
	public boolean hasWarnings()
	{
		return false;
	}
	
	public boolean loadObject()
	{
		MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
				
		mediaCacheConfig.loadObject();
		
		// Clearing first keeps repeated loads from appending duplicate entries to the same list.
		sources.clear();
		
		// For a source named src1 and a restURI ending in mediacache/sources, the entry links to
		// mediacache/sources/src1.
		for(MediaCacheSourceConfig config : mediaCacheConfig.mediaCacheSources)
			sources.add(new ShortObject(config.name, restURI  + "/" + config.name));
		
		return true;
	}
	
	public Representation post(Representation entity)
	{
		MediaCacheSourceConfig sourceConfig = new MediaCacheSourceConfig(); 
		
		Representation representation = sourceConfig.post(entity, getRequest());
		
		setStatus(sourceConfig.getStatus());
		
		// When the delegate recorded an exception, its XML replaces the response entity as
		// application/xml.
		if(sourceConfig.currentException != null)
  			getResponse().setEntity(sourceConfig.currentException.getXML(), MediaType.APPLICATION_XML);
			
		return representation;
	}
	
    public static MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity clientSecurity)
    {
    	// Resolves this class's REST URL, fetches the object with the given client security and
    	// casts the generic result back to this type.
    	return (MediaCacheSourcesConfig)getObjectFromREST(getUrl(MediaCacheSourcesConfig.class), MediaCacheSourcesConfig.class, clientSecurity);
    }
}
