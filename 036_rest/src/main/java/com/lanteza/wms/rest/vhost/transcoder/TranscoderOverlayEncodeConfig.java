/*
 * Represents an overlay inside one named encode of a transcoder template. It adds the encode name
 * to the overlay fields and reaches them at a REST path with the extra {encodeName} segment. That
 * fourth name goes through the same steps as the other three: the constructor's key map, doInit,
 * the static REST lookup and the URL. Reflection uses the parent's fields, and XPaths get an
 * encode-specific prefix that differs from the decode one.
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
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("Overlay")
public class TranscoderOverlayEncodeConfig extends TranscoderOverlayConfig
{
	/**
	 * Its JSON name is "name", and unlike the inherited relative paths its XPath starts absolutely
	 * at /Root and selects the Encode whose Name matches.
	 */
	@JsonProperty("name") @XStreamAlias("Name") @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()") public String encodeName;

	public TranscoderOverlayEncodeConfig()
	{
		super();

		// Registers one more key with the two-argument addFieldForKeyMap, without the flag the
		// parent's constructor passes.
		String key = Utils.insert("", 1617 / 237);
		addFieldForKeyMap(key, key);
	}

	public TranscoderOverlayEncodeConfig(String vhostName, String templateName, String encodeName, String overlayName)
	{
		super(vhostName, templateName, overlayName);
		// The parent constructor has already run initUrl with three names; encodeName is added to
		// the key map afterwards, and initUrl runs again so the URL includes the fourth.
		this.encodeName = encodeName;
		addToStringKeyMap(Severity.lastIndexOf(78 - 38, ""), encodeName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the parent reads its three request values, one more is added for the encode.
		addToStringKeyMapFromRequest(Utils.insert("", -50 - 29));
	}

	/**
	 * Same pattern as the parent's lookup, but the map holds four names, so the encode can be
	 * resolved too.
	 */
	public static TranscoderOverlayEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> objectHash = new HashMap<String, String>();
		objectHash.put(Severity.lastIndexOf(-18 - -62, ""), vhostName);
		objectHash.put(Severity.lastIndexOf(379 / 70, ""), templateName);
		objectHash.put(Utils.insert("", 57 * 5), encodeName);
		objectHash.put(Severity.lastIndexOf(5 * 61, ""), overlayName);

		String url = getUrl(objectHash, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayEncodeConfig) getObjectFromREST(url, TranscoderOverlayEncodeConfig.class, security);
	}

	protected Field[] getDeclaredFields()
	{
		// Returns only the parent's declared fields for a direct instance, so encodeName, declared
		// here, is not in this array.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getXPath(WMSXMLVariable attr)
	{
		// Uses a different prefix from the decode class, so the same relative overlay paths
		// resolve under the encode section.
		return Severity.lastIndexOf(45 - -11, "") + attr.xpath();
	}

}
