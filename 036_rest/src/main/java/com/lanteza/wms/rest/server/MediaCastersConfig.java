/*
 * Models the server's media caster list as a configuration object read over REST with GET and
 * mapped to JSON and XML. ConfigBase does the loading, and loadObject then sorts the list.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCasters")
@WMSConfig(
	restLocation = "/v1/{server}/server/mediacasters",
	restVerbs = "GET",
	xmlFilename = "MediaCasters.xml")
public class MediaCastersConfig extends ConfigBase
{
	/**
	 * In XML each entry appears as a bare MediaCaster element with no wrapper. The WMSXMLList
	 * annotation gives the list's xpath and the Name key of each item.
	 */
	@JsonProperty("mediaCasters")
	@XStreamImplicit(itemFieldName = "MediaCaster")
	@WMSXMLList(xpath = "/Root/MediaCasters", keyxpath = "/MediaCaster/Name", keyName = "mediacastername")
	protected List<MediaCasterConfig> mediaCastersList;

	public MediaCastersConfig()
	{
		super();
		// Setting this inherited flag in the constructor means it is already on when loadObject
		// runs.
		this.useLocalResourceIfAvailable = true;
	}

	public List<MediaCasterConfig> getMediaCastersList()
	{
		return mediaCastersList;
	}

	@Override
	protected boolean exists()
	{
		// Always reports true, whatever has been loaded.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();

		// The list stays null when nothing was loaded. Sorting relies on MediaCasterConfig's
		// natural ordering and does not change the returned result.
		if (mediaCastersList != null)
			Collections.sort(mediaCastersList);
		
		return(ret);
	}

	public static MediaCastersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Delegates to the generic ConfigBase helper with this class's URL and casts the result
		// back to this type.
		return (MediaCastersConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(MediaCastersConfig.class), MediaCastersConfig.class, clientSecurity);
	}
}
