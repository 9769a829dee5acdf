/*
 * Exposes the decode-side overlay of a transcoder template at its REST path with GET, PUT and
 * DELETE, stored in the template's XML file. It reuses every parent field and changes only how
 * fields are discovered and how each XPath is prefixed.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The URL holds no encode name, so the vhost, template and overlay names identify the resource;
 * the XML filename comes from the template name.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text = "VHost Trancoder Overlay Decode",
		get = "Retrieves the specified Trancoder Overlay Decode configuration",
		put = "Updates the specified Trancoder Overlay Decode configuration",
		delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
		restVerbs = "GET,PUT,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig
		extends TranscoderOverlayConfig
{
	public TranscoderOverlayDecodeConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeConfig(String vhostName,
			String templateName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
	}

	/**
	 * Same three-key lookup as the parent's factory, but the REST result is cast to the decode
	 * type.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(
			String vhostName, String templateName, String overlayName,
			WMSClientSecurity security)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.startsWith(-62 - -40, ""), vhostName);
		keyMap.put(Severity.startsWith(77 + 38, ""), templateName);
		keyMap.put(Utils
				.toString("", 32 - -21), overlayName);

		return (TranscoderOverlayDecodeConfig) getObjectFromREST(
				getUrl(keyMap, TranscoderStreamNameGroupConfig.class),
				TranscoderOverlayDecodeConfig.class, security);
	}

	/**
	 * Hands the reflective field scan the parent's declared fields, since this class declares
	 * none. Because getClass() is used, a further subclass would get this class's fields instead.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Prepends a fixed prefix to the parent's relative Video/Overlays/... paths, so they resolve
	 * from that starting point.
	 */
	@Override
	protected String getXPath(WMSXMLVariable variable)
	{
		return Utils.toString(
				"", 479 / 126) + variable.xpath();
	}
}
