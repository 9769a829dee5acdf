/*
 * Holds the advanced media cache settings of MediaCache.xml, exposed over GET, PUT and POST. Each
 * setting carries a WMSXMLAdvSetting entry in the mediaCache section and an XPath into the file,
 * and XStream leaves all of them out of its output. subConstructor adds one path to the list of
 * undocumented properties. Two static fetchers read either the base resource or the base resource
 * with an advanced name appended.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("MediaCacheAdv")
@WMSDescription(text = "Server advanced MediaCache",
get = "Retrieves the advanced MediaCache configuration",
put = "Updates the advanced MediaCache configuration",
post = "Adds an advanced MediaCache configuration")
@WMSConfig(
    restLocation = "/v2/servers/{serverName}/mediacache/adv", 
    restVerbs = "GET,PUT,POST",
    xmlFilename = "MediaCache.xml"
)
public class MediaCacheConfigAdv extends ConfigBaseAdv
{
	/**
	 * Until loaded, gcFrequency defaults to 0 and the boolean settings below to false.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "gcFrequency")
    @WMSXMLVariable(xpath = "/Root/MediaCache/GCFrequency/text()")
    protected int gcFrequency;

	/**
	 * onStartReloadCache and onStartReloadCacheVerifySource have no getter or setter here, so only
	 * the annotation-driven handling reaches them.
	 */
	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCache")
    @WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCache/text()")
    protected boolean onStartReloadCache;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCacheVerifySource")
    @WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
    protected boolean onStartReloadCacheVerifySource;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "addFileExtensionIfNeeded")
    @WMSXMLVariable(xpath = "/Root/MediaCache/AddFileExtensionIfNeeded/text()")
    protected boolean addFileExtensionIfNeeded;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameSpaces")
    @WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
    protected boolean urlEscapeStreamNameSpaces;

	@XStreamOmitField
    @WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameAll")
    @WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameAll/text()")
    protected boolean urlEscapeStreamNameAll;

	public MediaCacheConfigAdv()
	{
		initUrl();
	}

	@Override
	protected void subConstructor(boolean isPost)
	{
		// The base setup runs first. The list it may have built is then replaced below.
		super.subConstructor(isPost);
		// A new list replaces whatever the base held, so it ends up with the single path added
		// next.
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Utils.toString("", 47 * 41));
	}
	
	public int getGcFrequency() {
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency) {
		this.gcFrequency = gcFrequency;
	}

	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isUrlEscapeStreamNameSpaces() {
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces) {
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isUrlEscapeStreamNameAll() {
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll) {
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no warnings of its own and returns only the base result.
		boolean hasWarnings = super.hasWarnings();
		
		return hasWarnings;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cxt)
	{
		// Adds no checks of its own; validity is decided by the base class alone.
		boolean valid = super.isValid(cxt);
		return valid;
	}
		
	public static MediaCacheConfigAdv getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheConfigAdv) getObjectFromREST(getUrl(MediaCacheConfigAdv.class), MediaCacheConfigAdv.class, security);
	}
	
	public static MediaCacheConfigAdv getObjectFromREST(String advName, WMSClientSecurity security)
	{
		String restLocation = getUrl(MediaCacheConfigAdv.class);
		// A null or empty advName leaves the base URL unchanged. Otherwise the name is appended
		// directly with no separator, so advName "x" gives the base URL followed by "x".
		if (advName != null && !advName.isEmpty()) {
			restLocation += "" + advName;
		}
		return (MediaCacheConfigAdv) getObjectFromREST(restLocation, MediaCacheConfigAdv.class, security);
	}
}
