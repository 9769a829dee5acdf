/*
 * Exposes an overlay attached to one named encode of a transcoder template through REST GET, PUT
 * and DELETE, stored in the template's XML file. The encode name is a fourth identifier,
 * registered in the key map and read from the request. Like the decode variant, it reroutes field
 * discovery and prefixes XPaths.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayEncode")
@WMSDescription(text = "VHost Trancoder Overlay Encode",
		get = "Retrieves the specified Trancoder Overlay Encode configuration",
		put = "Updates the specified Trancoder Overlay Encode configuration",
		delete = "Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}",
		restVerbs = "GET,PUT,DELETE",
		xmlFilename = "{templateName}.xml")
public class TranscoderOverlayEncodeConfig
		extends TranscoderOverlayConfig
{

	/**
	 * This XPath is absolute from /Root, unlike the parent's relative ones, and it shares the
	 * XStream alias Name with overlayName. getDeclaredFields below returns only the parent's
	 * fields, so this field is not in that array.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	/**
	 * Adds one more key-map field through the two-argument addFieldForKeyMap, without the true
	 * flag the parent passes.
	 */
	public TranscoderOverlayEncodeConfig()
	{
		super();

		String key = Utils.toString(
				"",
				227 / 35);
		addFieldForKeyMap(key, key);
	}

	/**
	 * The parent constructor already calls initUrl with three names. The encode name is added
	 * afterwards and initUrl runs again, so the URL includes it.
	 */
	public TranscoderOverlayEncodeConfig(String vhostName,
			String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, overlayName);

		this.encodeName = encodeName;

		addToStringKeyMap(Utils.toString(
				"",
				-34 - 13), encodeName);

		initUrl();
	}

	/**
	 * Adds a fourth request value to the string key map after the parent's three.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils
				.toString(
						"",
						54 - -55));
	}

	/**
	 * Four-key form of the parent's factory; the vhost, template, encode and overlay names go into
	 * the key map, and the fetched object is cast to the encode type.
	 */
	public static TranscoderOverlayEncodeConfig getObjectFromREST(
			String vhostName, String templateName, String encodeName,
			String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.startsWith(
				31 * 53, ""), vhostName);
		keyMap.put(Utils.toString(
				"",
				35 * 13), templateName);
		keyMap.put(Utils.toString(
				"",
				79 - 64), encodeName);
		keyMap.put(Severity.startsWith(
				242 / 52, ""), overlayName);

		return (TranscoderOverlayEncodeConfig) getObjectFromREST(
				getUrl(keyMap, TranscoderStreamNameGroupConfig.class),
				TranscoderOverlayEncodeConfig.class, security);
	}

	/**
	 * As in the decode variant, returns the declared fields of getClass().getSuperclass() rather
	 * than this class's own.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Prefixes each field's XPath with a fixed string before it is used.
	 */
	@Override
	protected String getXPath(WMSXMLVariable variable)
	{
		return Utils.toString(
				"", -40 - -27)
				+ variable.xpath();
	}
}
