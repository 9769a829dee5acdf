/*
 * Holds advanced media cache settings: a garbage-collection frequency and several boolean
 * switches, each mapped to an XML path and listed under the mediaCache section of advanced
 * settings. The fields are left out of XStream output. Because Jackson auto-detection is off and
 * no field carries JsonProperty, Jackson does not write them directly either. The sub-constructor
 * stores one extra path in pathsForUndocumentedProperties. Loading, validation and warnings all
 * come from the base class, and objects are fetched over REST with an optional suffix on the URL.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheAdv")
@WMSConfig(restLocation="/v1/{server}/mediacache/adv", restVerbs="GET,PUT,POST",xmlFilename="MediaCache.xml")
public class MediaCacheConfigAdv extends ConfigBaseAdv
{
	public MediaCacheConfigAdv()
	{
		super();
		this.initUrl();
	}
	
	/**
	 * Runs after the base sub-constructor, so it overwrites any list that call created with a
	 * fresh one holding a single computed path.
	 */
	protected void subConstructor(boolean flag)
	{
		super.subConstructor(flag);
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.toString("", -20 - 2));
	}

	/**
	 * A plain int, so it reads as 0 until loaded or set.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="gcFrequency")
	@WMSXMLVariable(xpath="/Root/MediaCache/GCFrequency/text()")
	protected int gcFrequency;

	/**
	 * Like the other switches below, a boolean that reads as false until loaded or set.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="onStartReloadCache")
	@WMSXMLVariable(xpath="/Root/MediaCache/OnStartReloadCache/text()")
	protected boolean onStartReloadCache;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="onStartReloadCacheVerifySource")
	@WMSXMLVariable(xpath="/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
	protected boolean onStartReloadCacheVerifySource;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="addFileExtensionIfNeeded")
	@WMSXMLVariable(xpath="/Root/MediaCache/AddFileExtensionIfNeeded/text()")
	protected boolean addFileExtensionIfNeeded;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="urlEscapeStreamNameSpaces")
	@WMSXMLVariable(xpath="/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
	protected boolean urlEscapeStreamNameSpaces;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="mediaCache", name="urlEscapeStreamNameAll")
	@WMSXMLVariable(xpath="/Root/MediaCache/URLEscapeStreamNameAll/text()")
	protected boolean urlEscapeStreamNameAll;
	
	public int getGcFrequency()
	{
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isUrlEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isUrlEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	/**
	 * Unlike the basic media cache settings, warnings here come from the base class.
	 */
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	                                                                                       
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}

	public static MediaCacheConfigAdv getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheConfigAdv)getObjectFromREST(getUrl(MediaCacheConfigAdv.class), MediaCacheConfigAdv.class, security);
	}
	
	/**
	 * Appends paramString to the base URL exactly as given, with no separator added. Null or empty
	 * leaves the URL unchanged, so "" fetches the same object as the one-argument overload.
	 */
	public static MediaCacheConfigAdv getObjectFromREST(String paramString, WMSClientSecurity security)
	{
		String url = getUrl(MediaCacheConfigAdv.class);

		if (paramString != null && !paramString.isEmpty())
		{
			url += paramString;
		}

		return (MediaCacheConfigAdv)getObjectFromREST(url, MediaCacheConfigAdv.class, security);
	}
}
