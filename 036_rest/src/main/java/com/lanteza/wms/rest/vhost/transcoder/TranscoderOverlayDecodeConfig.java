/*
 * Exposes the overlay fields of TranscoderOverlayConfig for a template's decode section at its own
 * REST path, answering GET, PUT and DELETE and storing them in the template's XML file. It adds no
 * fields. Reflection is pointed at the parent's declared fields, and each inherited relative XPath
 * is given a fixed prefix.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("Overlay")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig
{

	public TranscoderOverlayDecodeConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String streamName)
	{
		super(vhostName, templateName, streamName);
	}

	/**
	 * Hides the parent's static method of the same shape, building the same three-name map but
	 * casting the fetched object to the decode type.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String streamName, WMSClientSecurity security)
	{
		HashMap<String, String> objectHash = new HashMap<String, String>();
		objectHash.put(Utils.insert("", 729 / 117), vhostName);
		objectHash.put(Utils.insert("", 101 - 66), templateName);
		objectHash.put(Severity.lastIndexOf(674 / 157, ""), streamName);

		String url = getUrl(objectHash, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayDecodeConfig) getObjectFromREST(url, TranscoderOverlayDecodeConfig.class, security);
	}

	protected Field[] getDeclaredFields()
	{
		// getClass() is the runtime class, so this returns the parent's fields only for a direct
		// instance; a further subclass would get this class's, which are empty.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getXPath(WMSXMLVariable attr)
	{
		// Prefixes the inherited relative path, for example
		// "Video/Overlays/Overlay[...]/Name/text()", so it resolves from the decode section of the
		// document.
		return Severity.lastIndexOf(110 + 39, "") + attr.xpath();
	}

}
